/*
 * Runs a match-3 level on a Board: each public action replaces the shared events list, mutates the
 * board, and returns that list for the UI to replay in order. A valid swap goes through beginMove,
 * then runCascade, then endMove. runCascade repeats match finding, special creation, destroy (with
 * chained detonations) and gravity (with spawning and ingredient collection). endMove handles
 * syrup spread, the win/lose check and reshuffling. Score, goal progress, the chain counter and
 * ingredient pacing live in engine fields that all these helpers share, so helpers only make sense
 * inside a public action that has just reset events. All randomness comes from the seeded rng.
 */
package com.welrevik.bakeryblast.core;

import com.welrevik.bakeryblast.config.GameConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The match-3 rules engine. Pure Java, deterministic for a given (level,
 * seed, swap sequence). The UI drives it by calling {@link #swap}; every state
 * change comes back as a {@link BoardEvent} list that doubles as an
 * animation script.
 *
 * Order of operations per move:
 *  1. validate swap (adjacent, both swappable, resulting match — or special combo)
 *  2. apply swap
 *  3. destroy matched / combined cells, spawn specials
 *  4. gravity + respawn, repeat while cascades exist (chain multiplier grows)
 *  5. bookkeeping at move end: goal checks, syrup spread, win/lose
 */
public final class BoardEngine {

    /**
     * PLAYING is the only state in which swaps, boosters and timeUp do anything; addMoves is the
     * only way back from LOST to PLAYING, and WON is never left.
     */
    public enum State { PLAYING, WON, LOST }

    public final Level level;
    private final Board board;
    /**
     * Fill colors, shuffles, rainbow tie-breaks, syrup spread, spawned colors and bonus
     * conversions all draw from this one generator, so the same seed and the same call sequence
     * replay identically.
     */
    private final Rng rng;
    /**
     * The engine mutates these goals' progress and, in the constructor, their targets.
     */
    private final List<Goal> goals;
    /**
     * Remaining move budget: decremented once per accepted swap in beginMove, never by boosters,
     * raised by addMoves and forced to zero by bakersBonus.
     */
    private int moves;
    private int score;
    private State state = State.PLAYING;

    // per-move scratch
    private List<BoardEvent> events = new ArrayList<>();
    /**
     * Pass counter within the current action; mult() clamps it to 1..5 for scoring. A normal swap
     * starts it at 0, so its first cascade pass scores at 1; combos and boosters start at 1, so
     * the first cascade pass after them scores at 2.
     */
    private int chain;
    /**
     * Set by hitSyrup; if a swap clears no syrup at all, endMove lets the syrup spread by one
     * cell.
     */
    private boolean syrupHitThisMove;
    /**
     * Decided once per swap in beginMove and consumed by the first spawnTile call that returns an
     * ingredient, so at most one ingredient spawns per move.
     */
    private boolean spawnIngredientThisMove;
    /**
     * Swaps since the last spawned ingredient, compared against level.ingredientEvery; spawnTile
     * resets it.
     */
    private int movesSinceIngredient;
    /**
     * Counts every ingredient placed, including those from the layout, and stops spawnTile once it
     * reaches ingredientGoalTotal.
     */
    private int ingredientsSpawned;
    /**
     * Incremented per new ingredient so kinds alternate 1, 2, 1, 2.
     */
    private int ingredientKindToggle;

    // level-result stats
    public int piecesCleared;
    /**
     * These public counters accumulate over the whole level and are never reset by the engine.
     */
    public int cratesBroken;
    public int icingCleared;
    public int maxChain;
    public int stripedCreated;
    public int puffCreated;
    public int rainbowsCreated;

    /**
     * The constructor builds the board but places no tiles; start fills the empty cells.
     */
    public BoardEngine(Level level, long seed) {
        this.level = level;
        this.board = new Board(level);
        this.rng = new Rng(seed);
        this.goals = level.copyGoals();
        this.moves = level.moves;
        // resolve freeform targets (0 => count the tiles on the board)
        for (Goal g : goals) {
            // A target of zero or less means "every such tile on the board": for example, an ICING
            // goal with target 0 on a board where countIcing() returns 12 gets target 12.
            if (g.type == Goal.Type.ICING && g.target <= 0) g.target = board.countIcing();
            if (g.type == Goal.Type.CRATE && g.target <= 0) g.target = board.countCrates();
        }
    }

    // ---- Accessors ----

    public Board board() { return board; }
    public int moves() { return moves; }
    public int score() { return score; }
    public State state() { return state; }
    public int chain() { return chain; }
    public List<Goal> goals() { return goals; }

    /**
     * An empty goal list counts as done, so such a level is won at the first checkEnd.
     */
    public boolean allGoalsDone() {
        for (Goal g : goals) if (!g.done()) return false;
        return true;
    }

    /**
     * Thresholds are tested highest first, so they are expected in ascending order: with
     * 1000/3000/6000, a score of 4500 yields 2 stars.
     */
    public int stars() {
        if (score >= level.stars[2]) return 3;
        if (score >= level.stars[1]) return 2;
        if (score >= level.stars[0]) return 1;
        return 0;
    }

    public boolean swappable(Pos p) { return HintFinder.swappable(board, p); }

    public boolean canSwap(Pos a, Pos b) {
        // The state test makes this false for any pair once the level is over.
        return state == State.PLAYING && HintFinder.validSwap(board, a, b);
    }

    public HintFinder.Hint hint() { return HintFinder.find(board); }

    // ---- Setup ----

    /** Fill the board and reshuffle until a move is available. */
    public List<BoardEvent> start() {
        // Running fillInitial and then ensureMoveAvailable means the first board may be reshuffled
        // up to five times; every resulting SHUFFLE lands in the returned list.
        events = new ArrayList<>();
        fillInitial();
        ensureMoveAvailable();
        return events;
    }

    private void fillInitial() {
        // Only this many ingredients are placed at random: with ingredientMaxOnBoard 2 and a goal
        // total of 3, two are placed.
        int needIngredients = Math.min(level.ingredientMaxOnBoard, level.ingredientGoalTotal());
        // If any layout row holds 'C' or 'E', the layout alone decides the starting ingredients
        // and random placement is skipped.
        boolean layoutHasIngredients = false;
        if (level.tiles != null) {
            for (String row : level.tiles) {
                if (row.indexOf('C') >= 0 || row.indexOf('E') >= 0) layoutHasIngredients = true;
            }
        }
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Cell cell = board.at(r, c);
            // Cells that already hold a tile keep it, so only empty playable, unblocked cells are
            // filled.
            if (!cell.playable() || cell.blocked() || cell.tile != null) continue;
            char t = level.at(level.tiles, r, c, '.');
            Tile tile;
            if (t >= '0' && t <= '5') {
                // Digits are fixed colors clamped to the level's palette: '5' in a 4-color level
                // becomes color 3.
                tile = new Tile(Math.min(t - '0', level.colors - 1));
            } else if (t == 'R') {
                tile = Tile.rainbow();
            } else if (t == 'C' || t == 'E') {
                tile = Tile.ingredient(t == 'C' ? Tile.INGREDIENT_CHERRY : Tile.INGREDIENT_EGG);
                ingredientsSpawned++;
            } else {
                // Any other layout character gets a color from Shuffler.pickNoMatchColor, drawn
                // through rng.
                tile = new Tile(Shuffler.pickNoMatchColor(board, new Pos(r, c), rng, level.colors));
            }
            // The lock layer is applied after the tile is chosen, and ingredients are never
            // locked.
            if (level.at(level.lock, r, c, '0') == '1' && !tile.isIngredient()) tile.locked = true;
            cell.tile = tile;
        }
        // no ingredients in the layout: place them on random spawner cells
        if (!layoutHasIngredients && needIngredients > 0) {
            // Only spawner cells holding an unlocked, non-special tile qualify; after a shuffle,
            // the first needIngredients of them get ingredients, or all of them if there are
            // fewer.
            List<Pos> spawners = new ArrayList<>();
            for (Pos p : board.playableCells()) {
                if (board.at(p).spawner && board.at(p).tile != null
                        && !board.at(p).tile.locked && !board.at(p).tile.isSpecial()) spawners.add(p);
            }
            rng.shuffle(spawners);
            for (int i = 0; i < Math.min(needIngredients, spawners.size()); i++) {
                board.at(spawners.get(i)).tile = newIngredient();
            }
        }
    }

    // ---- Specials & move budget ----

    /** Turn a random plain tile into the given special. */
    public List<BoardEvent> addStartingSpecial(Special special) {
        // If no plain tile exists, the list comes back empty and no special is added.
        events = new ArrayList<>();
        List<Pos> plain = plainTiles();
        if (plain.isEmpty()) return events;
        Pos p = rng.pick(plain);
        Tile t = board.at(p).tile;
        t.special = special;
        // A color of -1 marks the rainbow as colorless; countCollect and blastEvent treat negative
        // colors that way.
        if (special == Special.RAINBOW) t.color = -1;
        BoardEvent e = BoardEvent.of(BoardEvent.Type.SPECIAL_CREATED, p);
        e.special = special; e.color = t.color;
        events.add(e);
        // Adding a special can change which moves exist, so availability is rechecked and a
        // reshuffle may follow.
        ensureMoveAvailable();
        return events;
    }

    /** Add move budget and reopen a lost level. */
    public List<BoardEvent> addMoves(int n) {
        events = new ArrayList<>();
        moves += n;
        // Only LOST is reopened; a WON level stays won, and moves is raised even when the state
        // does not change.
        if (state == State.LOST) state = State.PLAYING;
        events.add(new BoardEvent(BoardEvent.Type.MOVES_CHANGED).value(moves));
        return events;
    }

    // ---- Player actions ----

    public List<BoardEvent> swap(Pos a, Pos b) {
        // A non-adjacent pair, an unswappable cell or a finished level all return an empty list
        // with the board untouched.
        events = new ArrayList<>();
        if (state != State.PLAYING || !a.adjacent(b)) return events;
        if (!swappable(a) || !swappable(b)) return events;

        Tile ta = board.at(a).tile;
        Tile tb = board.at(b).tile;
        // The combo test uses the tiles as they sit before the exchange.
        boolean combo = HintFinder.isSpecialCombo(ta, tb);
        HintFinder.swap(board, a, b);
        events.add(BoardEvent.of(BoardEvent.Type.SWAP, a, b));

        // normal swaps must produce a match; special combos always fire
        if (!combo && !MatchFinder.hasMatchAt(board, a) && !MatchFinder.hasMatchAt(board, b)) {
            // Only matches through the two swapped cells count. A failed swap is undone, emits
            // SWAP then SWAP_BACK, and costs no move because beginMove has not run.
            HintFinder.swap(board, a, b);
            events.add(BoardEvent.of(BoardEvent.Type.SWAP_BACK, a, b));
            return events;
        }
        beginMove();
        if (combo) {
            // resolveCombo has already destroyed cells, so runCascade runs gravity before looking
            // for matches; its first pass raises chain to 2.
            chain = 1;
            resolveCombo(a, b);
            runCascade(null, null, true);
        } else {
            chain = 0;
            // The swapped positions guide MatchFinder on the first pass only; b now holds the tile
            // that was dragged from a.
            runCascade(b, a, false);
        }
        endMove();
        return events;
    }

    /** Booster: destroy a single cell's content (tile, crate layer or syrup). */
    public List<BoardEvent> useHammer(Pos p) {
        // The hammer refuses a cell with no tile, crate or syrup, and any ingredient; boosters
        // never cost a move and skip syrup spread.
        events = new ArrayList<>();
        if (state != State.PLAYING || !board.in(p) || !board.at(p).playable()) return events;
        Cell c = board.at(p);
        if (c.tile == null && c.crate == 0 && !c.syrup) return events;
        if (c.tile != null && c.tile.isIngredient()) return events;
        events.add(BoardEvent.of(BoardEvent.Type.BOOSTER_USED, p).kind("hammer"));
        chain = 1;
        // The empty scored set means the hit tile earns the per-tile 60 × mult points in apply.
        destroy(Collections.singleton(p), Collections.emptySet(), "hammer");
        runCascade(null, null, true);
        afterBooster();
        return events;
    }

    /** Booster: destroy a plus-shaped blast of tiles. */
    public List<BoardEvent> useRollingPin(Pos p) {
        events = new ArrayList<>();
        if (state != State.PLAYING || !board.in(p) || !board.at(p).playable()) return events;
        events.add(BoardEvent.of(BoardEvent.Type.BOOSTER_USED, p).kind("rolling_pin"));
        chain = 1;
        // The full row and column through p; any specials inside detonate in destroy.
        Set<Pos> cells = cross(p);
        BoardEvent e = BoardEvent.cells(BoardEvent.Type.BLAST, cells).kind("rolling_pin");
        e.a = p;
        events.add(e);
        destroy(cells, Collections.emptySet(), "rolling_pin");
        runCascade(null, null, true);
        afterBooster();
        return events;
    }

    /** Booster: swap two tiles without match validation. */
    public List<BoardEvent> useSpoon(Pos a, Pos b) {
        events = new ArrayList<>();
        // Any two distinct swappable cells may be exchanged: there is no adjacency or match
        // requirement, and if nothing matches, runCascade simply stops after one pass.
        if (state != State.PLAYING || a.equals(b)) return events;
        if (!swappable(a) || !swappable(b)) return events;
        events.add(BoardEvent.of(BoardEvent.Type.BOOSTER_USED, a, b).kind("spoon"));
        HintFinder.swap(board, a, b);
        events.add(BoardEvent.of(BoardEvent.Type.SWAP, a, b));
        chain = 0;
        runCascade(b, a, false);
        afterBooster();
        return events;
    }

    /** Booster: reshuffle the board. */
    public List<BoardEvent> useShuffle() {
        events = new ArrayList<>();
        // A shuffle booster neither checks for a win or loss nor calls ensureMoveAvailable.
        if (state != State.PLAYING) return events;
        events.add(new BoardEvent(BoardEvent.Type.BOOSTER_USED).kind("shuffle"));
        Shuffler.shuffle(board, rng, level.colors);
        events.add(new BoardEvent(BoardEvent.Type.SHUFFLE));
        return events;
    }

    /** The timer ran out. */
    public List<BoardEvent> timeUp() {
        events = new ArrayList<>();
        if (state != State.PLAYING) return events;
        // At time-up, only goal completion matters; the bakers' bonus is never awarded here.
        if (allGoalsDone()) {
            state = State.WON;
            events.add(new BoardEvent(BoardEvent.Type.LEVEL_WON).value(score));
        } else {
            state = State.LOST;
            events.add(new BoardEvent(BoardEvent.Type.LEVEL_LOST).value(score));
        }
        return events;
    }

    // ---- Move flow ----

    private void beginMove() {
        // The move is charged before any cascade, so checkEnd sees the budget left after this
        // move.
        moves--;
        events.add(new BoardEvent(BoardEvent.Type.MOVES_CHANGED).value(moves));
        syrupHitThisMove = false;
        spawnIngredientThisMove = false;
        int total = level.ingredientGoalTotal();
        if (total > 0) {
            movesSinceIngredient++;
            int collected = 0;
            for (Goal g : goals) if (g.type == Goal.Type.INGREDIENT) collected += g.progress;
            int onBoard = board.countIngredients();
            // Ingredients still to bring in. For example, with a total of 4, 1 collected and 1 on
            // the board, needed is 2, and with 5 moves left, urgent is true because 5 ≤ 6.
            int needed = total - collected - onBoard;
            boolean due = movesSinceIngredient >= level.ingredientEvery;
            // Timed levels never force an urgent spawn; they rely on ingredientEvery alone.
            boolean urgent = !level.timed() && moves <= needed * 3;
            // Even when due or urgent, nothing spawns while the board already holds
            // ingredientMaxOnBoard ingredients.
            if (needed > 0 && onBoard < level.ingredientMaxOnBoard && (due || urgent)) {
                spawnIngredientThisMove = true;
            }
        }
    }

    private void endMove() {
        if (state != State.PLAYING) return;
        // Syrup spreads before the end check, so it also spreads on a winning move that cleared no
        // syrup.
        if (board.hasSyrup() && !syrupHitThisMove) spreadSyrup();
        checkEnd();
        if (state == State.PLAYING) ensureMoveAvailable();
    }

    private void afterBooster() {
        if (state != State.PLAYING) return;
        checkEnd();
        if (state == State.PLAYING) ensureMoveAvailable();
    }

    private void checkEnd() {
        if (allGoalsDone()) {
            // The bonus runs before WON is set, so the LEVEL_WON value includes the bonus score;
            // timed levels get no bonus.
            if (moves > 0 && !level.timed()) bakersBonus();
            state = State.WON;
            events.add(new BoardEvent(BoardEvent.Type.LEVEL_WON).value(score));
        } else if (!level.timed() && moves <= 0) {
            state = State.LOST;
            events.add(new BoardEvent(BoardEvent.Type.LEVEL_LOST).value(score));
        }
    }

    private void ensureMoveAvailable() {
        // At most five shuffles are tried; if none yields a move, the board is left as the last
        // shuffle made it.
        for (int i = 0; i < 5 && !HintFinder.anyMove(board); i++) {
            Shuffler.shuffle(board, rng, level.colors);
            events.add(new BoardEvent(BoardEvent.Type.SHUFFLE));
        }
    }

    // ---- Cascade loop ----

    private void runCascade(Pos prefA, Pos prefB, boolean afterGravityFirst) {
        // The guard caps a cascade at 200 passes. A pass stops the loop only when it finds no
        // match and no armed puff, and chain is then stepped back so it names the last productive
        // pass.
        if (afterGravityFirst) { gravity(); }
        int guard = 0;
        while (guard++ < 200) {
            chain++;
            List<MatchFinder.Match> matches = MatchFinder.find(board,
                guard == 1 ? prefA : null, guard == 1 ? prefB : null);
            // Armed puffs are gathered before this pass's destroy, so a puff armed during this
            // pass detonates on the next one.
            List<Pos> armed = armedPuff();
            if (matches.isEmpty() && armed.isEmpty()) { chain--; break; }
            maxChain = Math.max(maxChain, chain);

            Set<Pos> toDestroy = new LinkedHashSet<>();
            Set<Pos> scored = new HashSet<>();
            for (MatchFinder.Match m : matches) {
                // Base points are 60 for three, 120 for four and 200 for five or more, times the
                // multiplier: a four-match on pass 3 scores 120 × 3 = 360.
                int pts = matchPoints(m.cells.size()) * mult();
                BoardEvent e = BoardEvent.cells(BoardEvent.Type.MATCH, m.cells).value(pts);
                e.color = m.color; e.chain = chain;
                // The animation anchor is the new special's cell if there is one, else the first
                // matched cell.
                e.a = m.specialPos != null ? m.specialPos : m.cells.iterator().next();
                events.add(e);
                addScore(pts);
                if (m.special != Special.NONE && m.specialPos != null) {
                    // The special replaces a tile that stays on the board, so that tile is counted
                    // once toward its COLLECT goal here instead of in apply.
                    Tile t = board.at(m.specialPos).tile;
                    t.special = m.special; t.puffArmed = false;
                    if (m.special == Special.RAINBOW) t.color = -1;
                    BoardEvent s = BoardEvent.of(BoardEvent.Type.SPECIAL_CREATED, m.specialPos);
                    s.special = m.special; s.color = m.color;
                    events.add(s);
                    if (m.special == Special.RAINBOW) rainbowsCreated++;
                    else if (m.special == Special.PUFF) puffCreated++;
                    else stripedCreated++;
                    countCollect(m.color, 1); // the tile it replaced
                }
                // Every other matched cell is destroyed and marked scored, so apply does not add
                // the per-tile 60 on top of the match points.
                for (Pos p : m.cells) {
                    if (p.equals(m.specialPos)) continue;
                    toDestroy.add(p); scored.add(p);
                }
            }
            // armed pastry bombs detonate on any cascade pass
            toDestroy.addAll(armed);
            // destroy also expands the set with the blasts of any specials in it.
            destroy(toDestroy, scored, null); // chases & detonates specials in the set
            // Gravity runs before the next pass so new matches from falling and spawned tiles are
            // found.
            gravity();
        }
    }

    private List<Pos> armedPuff() {
        List<Pos> l = new ArrayList<>();
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Tile t = board.at(r, c).tile;
            // Locked armed puffs wait; they detonate on a pass after their lock has popped.
            if (t != null && t.special == Special.PUFF && t.puffArmed && !t.locked) l.add(new Pos(r, c));
        }
        return l;
    }

    private int matchPoints(int size) {
        return size >= 5 ? GameConfig.SCORE_MATCH_5
                : size == 4 ? GameConfig.SCORE_MATCH_4 : GameConfig.SCORE_MATCH_3;
    }
    private int mult() { return Math.max(1, Math.min(chain, GameConfig.MAX_CHAIN_MULTIPLIER)); }

    private void addScore(int pts) {
        score += pts;
        // The SCORE goal mirrors the running total rather than counting increments.
        for (Goal g : goals) if (g.type == Goal.Type.SCORE) g.progress = score;
    }

    private void countCollect(int color, int n) {
        // Colorless tiles, such as a rainbow with color -1, never advance COLLECT goals.
        if (color < 0) return;
        for (Goal g : goals) if (g.type == Goal.Type.COLLECT && g.color == color) g.progress += n;
    }

    // ---- Destruction (with explosion chaining) ----

    private void destroy(Set<Pos> initial, Set<Pos> scored, String boosterKind) {
        // Breadth-first detonation: each unlocked special reached is activated once, and its blast
        // cells join toClear. Only newly added cells are queued, so chained specials also fire.
        // For example, a striped tile in a 3-match adds its row, and a puff in that row adds its
        // 3×3. A puff blasts here and is then only armed by apply, so it blasts again on a later
        // pass.
        LinkedHashSet<Pos> toClear = new LinkedHashSet<>(initial);
        ArrayDeque<Pos> queue = new ArrayDeque<>(initial);
        Set<Pos> activated = new HashSet<>();
        while (!queue.isEmpty()) {
            Pos p = queue.poll();
            if (!board.in(p)) continue;
            Tile t = board.at(p).tile;
            if (t == null || !t.isSpecial() || t.locked) continue;
            // The activated set makes a special that appears twice in the queue detonate only
            // once.
            if (!activated.add(p)) continue;
            List<Pos> blast = blastCells(p, t);
            if (blast.isEmpty()) continue;
            BoardEvent e = BoardEvent.cells(BoardEvent.Type.BLAST, blast).kind(blastKind(t));
            e.a = p; e.color = t.color;
            events.add(e);
            for (Pos q : blast) if (toClear.add(q)) queue.add(q);
        }
        apply(toClear, scored);
    }

    private String blastKind(Tile t) {
        switch (t.special) {
            case H_STRIPED: return "h";
            case V_STRIPED: return "v";
            case PUFF: return "puff";
            case RAINBOW: return "rainbow";
            default: return "none";
        }
    }

    /** What a special tile destroys when it detonates. */
    private List<Pos> blastCells(Pos p, Tile t) {
        List<Pos> l = new ArrayList<>();
        switch (t.special) {
            case H_STRIPED:
                for (int c = 0; c < board.cols; c++) if (board.at(p.r, c).exists) l.add(new Pos(p.r, c));
                break;
            case V_STRIPED:
                for (int r = 0; r < board.rows; r++) if (board.at(r, p.c).exists) l.add(new Pos(r, p.c));
                break;
            case PUFF:
                for (int r = p.r - 1; r <= p.r + 1; r++) for (int c = p.c - 1; c <= p.c + 1; c++)
                    if (board.in(r, c) && board.at(r, c).exists) l.add(new Pos(r, c));
                break;
            case RAINBOW: {
                // an unswapped rainbow picks the most common color and clears it
                int color = mostCommonColor();
                // On a board with no matchable, unlocked colored tile, the rainbow has no blast,
                // and apply clears it like a plain tile.
                if (color < 0) break;
                l.add(p);
                l.addAll(cellsOfColor(color));
                break;
            }
            default: break;
        }
        return l;
    }

    private int mostCommonColor() {
        // Counts only matchable, unlocked tiles across six color slots. Ties go to each later
        // equal color with probability one half: with counts 4, 7, 7, color 1 is taken first, and
        // color 2 replaces it on a coin flip.
        int[] n = new int[6];
        for (Cell[] row : board.cells) for (Cell c : row) {
            if (c.tile != null && c.tile.matchable() && !c.tile.locked) n[c.tile.color]++;
        }
        int best = -1;
        for (int i = 0; i < 6; i++)
            if (n[i] > 0 && (best < 0 || n[i] > n[best] || (n[i] == n[best] && rng.chance(0.5f)))) best = i;
        return best;
    }

    private List<Pos> cellsOfColor(int color) {
        // Unlike mostCommonColor, this includes locked tiles; apply then pops their locks instead
        // of clearing them.
        List<Pos> l = new ArrayList<>();
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Tile t = board.at(r, c).tile;
            if (t != null && t.matchable() && t.color == color) l.add(new Pos(r, c));
        }
        return l;
    }

    private Set<Pos> cross(Pos p) {
        // Because the set keeps insertion order and ignores duplicates, the intersection cell
        // appears only once.
        Set<Pos> s = new LinkedHashSet<>();
        for (int c = 0; c < board.cols; c++) if (board.at(p.r, c).exists) s.add(new Pos(p.r, c));
        for (int r = 0; r < board.rows; r++) if (board.at(r, p.c).exists) s.add(new Pos(r, p.c));
        return s;
    }

    /** Remove tiles, apply blocker damage. Cells not in `scored` earn per-tile points. */
    private void apply(Set<Pos> toClear, Set<Pos> scored) {
        // adjacentHit is shared across the whole call, so a crate or syrup next to several cleared
        // tiles takes only one hit per apply.
        Set<Pos> adjacentHit = new HashSet<>();
        List<Pos> removed = new ArrayList<>();
        int pts = 0;
        for (Pos p : toClear) {
            Cell cell = board.at(p);
            if (!cell.playable()) continue;
            if (cell.tile == null) {
                // An empty cell in the blast damages its crate first and reaches syrup only when
                // no crate is left.
                if (cell.crate > 0) hitCrate(p);
                else if (cell.syrup) hitSyrup(p);
                continue;
            }
            Tile t = cell.tile;
            if (t.isIngredient()) continue; // ingredients are untouchable
            if (t.locked) { // a lock pops instead of the tile clearing
                t.locked = false;
                events.add(BoardEvent.of(BoardEvent.Type.LOCK_BROKEN, p));
                continue;
            }
            // An unarmed puff survives this clear: it is armed and damages icing and neighbours,
            // and armedPuff makes it detonate on the next cascade pass.
            if (t.special == Special.PUFF && !t.puffArmed) {
                // pastry bombs arm first and detonate on the next cascade pass
                t.puffArmed = true;
                hitIcing(p); hitNeighbors(p, adjacentHit);
                continue;
            }
            cell.tile = null;
            removed.add(p);
            piecesCleared++;
            countCollect(t.color, 1);
            hitIcing(p);
            hitNeighbors(p, adjacentHit);
            // Cells reached by blasts, boosters or combos earn 60 × mult each: for example, six
            // unscored cells on pass 2 add 6 × 120 = 720.
            if (!scored.contains(p)) pts += mult() * GameConfig.SCORE_SPECIAL_PIECE;
        }
        if (!removed.isEmpty()) {
            BoardEvent e = BoardEvent.cells(BoardEvent.Type.REMOVE, removed).value(pts);
            e.chain = chain;
            events.add(e);
        }
        if (pts > 0) addScore(pts);
    }

    private void hitNeighbors(Pos p, Set<Pos> alreadyHit) {
        // Only neighbouring crates and syrup are damaged, with a crate taking precedence over
        // syrup in the same cell.
        for (Pos q : board.neighbors(p)) {
            Cell c = board.at(q);
            if (!c.playable() || (c.crate == 0 && !c.syrup)) continue;
            if (!alreadyHit.add(q)) continue;
            if (c.crate > 0) hitCrate(q); else hitSyrup(q);
        }
    }

    private void hitIcing(Pos p) {
        Cell c = board.at(p);
        // Each clear removes one icing layer and adds one to ICING progress per layer, worth 1000
        // × mult.
        if (c.icing <= 0) return;
        c.icing--;
        icingCleared++;
        events.add(BoardEvent.of(BoardEvent.Type.ICING_HIT, p).value(c.icing));
        for (Goal g : goals) if (g.type == Goal.Type.ICING) g.progress++;
        addScore(mult() * GameConfig.SCORE_ICING_LAYER);
    }

    private void hitCrate(Pos p) {
        Cell c = board.at(p);
        // One layer per hit, worth 500 × mult, with CRATE progress counted per layer.
        if (c.crate <= 0) return;
        c.crate--;
        cratesBroken++;
        events.add(BoardEvent.of(BoardEvent.Type.CRATE_HIT, p).value(c.crate));
        for (Goal g : goals) if (g.type == Goal.Type.CRATE) g.progress++;
        addScore(mult() * GameConfig.SCORE_CRATE_LAYER);
    }

    private void hitSyrup(Pos p) {
        Cell c = board.at(p);
        if (!c.syrup) return;
        // Clearing syrup only sets the flag that suppresses this move's spread; there is no goal
        // counter for it.
        c.syrup = false;
        syrupHitThisMove = true;
        events.add(BoardEvent.of(BoardEvent.Type.SYRUP_HIT, p));
        addScore(mult() * 500);
    }

    private void spreadSyrup() {
        // Candidates are the playable neighbours of any syrup cell that hold a plain, unlocked,
        // non-ingredient tile. contains keeps duplicates out, so a cell next to two syrup cells is
        // not weighted twice.
        List<Pos> candidates = new ArrayList<>();
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Cell cell = board.at(r, c);
            if (!cell.syrup) continue;
            for (Pos q : board.neighbors(new Pos(r, c))) {
                Cell n = board.at(q);
                Tile t = n.tile;
                if (n.playable() && t != null && !t.isSpecial() && !t.isIngredient()
                        && !t.locked && !candidates.contains(q)) candidates.add(q);
            }
        }
        if (candidates.isEmpty()) return;
        Pos p = rng.pick(candidates);
        // The engulfed tile vanishes without points or goal credit.
        board.at(p).tile = null;
        board.at(p).syrup = true;
        events.add(BoardEvent.of(BoardEvent.Type.SYRUP_SPREAD, p));
    }

    // ---- Special combos ----

    private void resolveCombo(Pos a, Pos b) {
        // Combos produce no match points; scored stays empty so every cleared cell earns per-tile
        // points in apply.
        Tile ta = board.at(a).tile, tb = board.at(b).tile;
        Set<Pos> cells = new LinkedHashSet<>();
        Set<Pos> scored = Collections.emptySet();

        // Two rainbows take every non-ingredient tile. Only the two rainbows are made plain, so
        // other specials on the board still detonate inside destroy.
        if (ta.isRainbow() && tb.isRainbow()) {
            for (Pos p : board.playableCells()) if (board.at(p).tile != null && !board.at(p).tile.isIngredient())
                cells.add(p);
            ta.special = Special.NONE; tb.special = Special.NONE;
            blastEvent(cells, b, "rainbow_rainbow", -1);
            destroy(cells, scored, null);
            return;
        }
        if (ta.isRainbow() || tb.isRainbow()) {
            Pos rainbowPos = tb.isRainbow() ? b : a;
            Tile other = tb.isRainbow() ? ta : tb;
            Pos otherPos = tb.isRainbow() ? a : b;
            // The rainbow is made plain first so destroy does not fire its own most-common-color
            // blast.
            board.at(rainbowPos).tile.special = Special.NONE;
            cells.add(rainbowPos);
            if (other.special.isStriped()) {
                // rainbow + striped: every tile of that color becomes a striped tile
                for (Pos p : cellsOfColor(other.color)) {
                    Tile t = board.at(p).tile;
                    if (!t.isSpecial()) t.special = rng.chance(0.5f) ? Special.H_STRIPED : Special.V_STRIPED;
                    BoardEvent s = BoardEvent.of(BoardEvent.Type.SPECIAL_CREATED, p);
                    s.special = t.special; s.color = t.color;
                    events.add(s);
                    cells.add(p);
                }
                blastEvent(cells, rainbowPos, "rainbow_striped", other.color);
            } else if (other.special == Special.PUFF) {
                // rainbow + puff: the color, plus a second random color
                int second = -1;
                // The second color is drawn only from colors still on the board; if there is none,
                // only the partner's color is cleared.
                List<Integer> others = new ArrayList<>();
                for (int col = 0; col < level.colors; col++)
                    if (col != other.color && !cellsOfColor(col).isEmpty()) others.add(col);
                if (!others.isEmpty()) second = rng.pick(others);
                cells.addAll(cellsOfColor(other.color));
                if (second >= 0) cells.addAll(cellsOfColor(second));
                other.special = Special.NONE;
                cells.add(otherPos);
                blastEvent(cells, rainbowPos, "rainbow_puff", other.color);
            } else {
                // For any other partner, the rainbow clears the partner's color, including the
                // partner itself.
                cells.addAll(cellsOfColor(other.color));
                blastEvent(cells, rainbowPos, "rainbow", other.color);
            }
            destroy(cells, scored, null);
            return;
        }
        if (ta.special == Special.PUFF && tb.special == Special.PUFF) {
            ta.special = Special.NONE; tb.special = Special.NONE;
            ta.puffArmed = false; tb.puffArmed = false;
            // Two puffs clear a 5×5 square centred on b, clipped to the board.
            for (int r = b.r - 2; r <= b.r + 2; r++) for (int c = b.c - 2; c <= b.c + 2; c++)
                if (board.in(r, c) && board.at(r, c).exists) cells.add(new Pos(r, c));
            blastEvent(cells, b, "big_puff", -1);
            destroy(cells, scored, null);
            return;
        }
        if (ta.special.isStriped() && tb.special.isStriped()) {
            ta.special = Special.NONE; tb.special = Special.NONE;
            ta.puffArmed = false; tb.puffArmed = false;
            // Two striped tiles clear the row and column through b, plus cell a.
            cells.addAll(cross(b)); cells.add(a);
            blastEvent(cells, b, "cross", -1);
            destroy(cells, scored, null);
            return;
        }
        // mixed pair: three rows and three columns through b
        ta.special = Special.NONE; tb.special = Special.NONE;
        ta.puffArmed = false; tb.puffArmed = false;
        for (int d = -1; d <= 1; d++) {
            if (board.in(b.r + d, 0)) for (int c = 0; c < board.cols; c++)
                if (board.at(b.r + d, c).exists) cells.add(new Pos(b.r + d, c));
            if (board.in(0, b.c + d)) for (int r = 0; r < board.rows; r++)
                if (board.at(r, b.c + d).exists) cells.add(new Pos(r, b.c + d));
        }
        cells.add(a);
        blastEvent(cells, b, "big_cross", -1);
        destroy(cells, scored, null);
    }

    private void blastEvent(Set<Pos> cells, Pos center, String kind, int color) {
        BoardEvent e = BoardEvent.cells(BoardEvent.Type.BLAST, cells).kind(kind);
        e.a = center; e.color = color;
        events.add(e);
    }

    // ---- Gravity & spawning ----

    /** Settle all tiles into empty cells, refill spawners, collect at exits. */
    private void gravity() {
        // The loop repeats fall steps until nothing moves and nothing is collected, bounded by
        // rows × cols × 4 steps. Collecting after each step lets an ingredient that reaches an
        // exit free its cell for the next step.
        int safety = board.rows * board.cols * 4;
        while (safety-- > 0) {
            List<BoardEvent.Move> step = fallStep();
            // The step's event comes first, so an ingredient is collected where it has landed.
            if (!step.isEmpty()) {
                BoardEvent e = new BoardEvent(BoardEvent.Type.FALL_STEP);
                e.moves = step;
                events.add(e);
            }
            boolean collected = collectIngredients();
            if (step.isEmpty() && !collected) break;
        }
    }

    /** One synchronized fall step; diagonal slides only where the straight path below is blocked. */
    private List<BoardEvent.Move> fallStep() {
        // Rows are scanned bottom-up. used stops any tile from moving twice and any vacated cell
        // from refilling within one step, so each step is one cell of animation per tile.
        List<BoardEvent.Move> moves = new ArrayList<>();
        boolean[][] used = new boolean[board.rows][board.cols];
        for (int r = board.rows - 1; r >= 0; r--) {
            for (int c = 0; c < board.cols; c++) {
                Cell cell = board.at(r, c);
                if (!cell.playable() || cell.blocked() || cell.tile != null || used[r][c]) continue;
                Pos target = new Pos(r, c);
                Pos src = board.sourceAbove(r, c);
                boolean filled = false;
                if (src != null) {
                    Cell s = board.at(src);
                    if (s.hasMovableTile() && !used[src.r][src.c]) {
                        // When the source cell has portalOut set, the move is flagged as a portal
                        // move.
                        moveTile(src, target, moves, used, s.portalOut != null);
                        filled = true;
                    } else if (s.playable() && !s.blocked() && s.tile == null) {
                        // An empty source above holds this cell back: it neither spawns nor takes
                        // a diagonal slide until the column has filled.
                        continue; // the source above is still empty; wait for it to fill
                    }
                }
                if (!filled) {
                    // A spawner fills itself only when no tile came from its source.
                    if (cell.spawner) {
                        Tile t = spawnTile();
                        cell.tile = t;
                        used[r][c] = true;
                        moves.add(new BoardEvent.Move(null, target, t, false));
                    } else {
                        // diagonal slide
                        for (int d = -1; d <= 1; d += 2) {
                            // The upper-left neighbour is tried first, then the upper-right. A
                            // tile slides only if its own straight path down is blocked, so
                            // straight falls always win, and portal exits never slide.
                            int rr = r - 1, cc = c + d;
                            if (!board.in(rr, cc)) continue;
                            Cell s = board.at(rr, cc);
                            if (!s.playable() || !s.hasMovableTile() || used[rr][cc] || s.portalOut != null) continue;
                            Pos below = board.below(rr, cc);
                            boolean straightBlocked = below == null || board.at(below).blocked()
                                                      || board.at(below).tile != null;
                            if (straightBlocked) {
                                moveTile(new Pos(rr, cc), target, moves, used, false);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return moves;
    }

    private void moveTile(Pos from, Pos to, List<BoardEvent.Move> moves, boolean[][] used, boolean portal) {
        // Both cells are marked used so the source is not refilled and the target is not moved
        // again in this step.
        Tile t = board.at(from).tile;
        board.at(from).tile = null;
        board.at(to).tile = t;
        used[from.r][from.c] = true;
        used[to.r][to.c] = true;
        moves.add(new BoardEvent.Move(from, to, t, portal));
    }

    private Tile spawnTile() {
        // An ingredient spawns only when this move was flagged, the lifetime total is not yet
        // reached and the on-board cap has room; otherwise a random color in 0..colors-1 is drawn.
        int total = level.ingredientGoalTotal();
        if (spawnIngredientThisMove && ingredientsSpawned < total
                && board.countIngredients() < level.ingredientMaxOnBoard) {
            spawnIngredientThisMove = false;
            movesSinceIngredient = 0;
            return newIngredient();
        }
        return new Tile(rng.nextInt(level.colors));
    }

    private Tile newIngredient() {
        // The first call yields kind 1 and the second kind 2, alternating from then on.
        ingredientsSpawned++;
        ingredientKindToggle++;
        return Tile.ingredient(ingredientKindToggle % 2 == 1 ? Tile.INGREDIENT_CHERRY : Tile.INGREDIENT_EGG);
    }

    private boolean collectIngredients() {
        boolean any = false;
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Cell cell = board.at(r, c);
            // Any ingredient on an exit cell leaves the board, adding one to INGREDIENT progress
            // and a flat 10000 points that ignore the multiplier.
            if (cell.exit && cell.tile != null && cell.tile.isIngredient()) {
                BoardEvent e = BoardEvent.of(BoardEvent.Type.INGREDIENT_COLLECTED, new Pos(r, c));
                e.tile = cell.tile;
                events.add(e);
                cell.tile = null;
                for (Goal g : goals) if (g.type == Goal.Type.INGREDIENT) g.progress++;
                addScore(GameConfig.SCORE_INGREDIENT);
                any = true;
            }
        }
        return any;
    }

    // ---- Baker's bonus: leftover moves become striped specials ----

    private void bakersBonus() {
        // Each leftover move turns one random plain tile into a striped tile, and the loop stops
        // early if no plain tile remains. Moves is then forced to zero either way.
        events.add(new BoardEvent(BoardEvent.Type.BAKERS_BONUS_START).value(moves));
        while (moves > 0) {
            List<Pos> plain = plainTiles();
            if (plain.isEmpty()) break;
            Pos p = rng.pick(plain);
            Tile t = board.at(p).tile;
            t.special = rng.chance(0.5f) ? Special.H_STRIPED : Special.V_STRIPED;
            BoardEvent e = BoardEvent.of(BoardEvent.Type.BAKERS_BONUS_CONVERT, p);
            e.special = t.special; e.color = t.color;
            events.add(e);
            moves--;
        }
        moves = 0;
        events.add(new BoardEvent(BoardEvent.Type.MOVES_CHANGED).value(0));
        // detonate every special on the board, round by round
        for (int i = 0; i < 25; i++) {
            // Up to 25 rounds detonate every unlocked special. chain is set to the round number,
            // capped at 5, and runCascade then raises it further for each cascade pass within the
            // round.
            Set<Pos> specials = new LinkedHashSet<>();
            for (Pos p : board.playableCells()) {
                Tile t = board.at(p).tile;
                if (t != null && t.isSpecial() && !t.locked) specials.add(p);
            }
            if (specials.isEmpty()) break;
            chain = Math.min(GameConfig.MAX_CHAIN_MULTIPLIER, i + 1);
            destroy(specials, Collections.emptySet(), "bonus");
            runCascade(null, null, true);
        }
    }

    private List<Pos> plainTiles() {
        List<Pos> l = new ArrayList<>();
        for (Pos p : board.playableCells()) {
            // Plain here means a non-special, non-ingredient, unlocked tile; only such tiles are
            // given starting specials or bonus stripes.
            Tile t = board.at(p).tile;
            if (t != null && !t.isSpecial() && !t.isIngredient() && !t.locked) l.add(p);
        }
        return l;
    }

    // ---- Dump ----

    public String dump() {
        // A text snapshot of moves, score, state and goals, followed by the board's own string
        // form.
        return "moves=" + moves + " score=" + score + " state=" + state
            + " goals=" + goalsDump() + "\n" + board;
    }

    private String goalsDump() {
        List<String> l = new ArrayList<>();
        // A goal with a color prints as, for example, "COLLECT#2 14/30"; a negative color is
        // omitted.
        for (Goal g : goals)
            l.add("" + g.type + (g.color >= 0 ? "#" + g.color : "") + " " + g.progress + "/" + g.target);
        return Arrays.toString(l.toArray());
    }
}
