/*
 * Picks a swap for automated play. choose pairs every cell once with its right and its lower
 * neighbour, keeps only the swaps HintFinder accepts, and scores each one with evaluate. evaluate
 * swaps tiles on the live engine board and then swaps them back, so nothing else may use that
 * board during a call. The Rng seeded in the constructor drives both the random-pick chance and
 * the score jitter, so runs repeat for the same seed.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Move-choosing bot. It tries every legal swap on the engine's board (swapping back
 * afterwards), scores the resulting matches, and plays the best move. A
 * {@code randomness} chance sometimes picks a random move instead.
 */
public final class Bot {
    private final Rng rng;
    private final float randomness;

    public Bot(long seed, float randomness) {
        this.rng = new Rng(seed);
        this.randomness = randomness;
    }

    public static final class Move {
        public final Pos a, b;
        public final double score;
        Move(Pos a, Pos b, double score) { this.a = a; this.b = b; this.score = score; }
    }

    public Move choose(BoardEngine e) {
        Board b = e.board();
        List<Move> moves = new ArrayList<>();
        for (int r = 0; r < b.rows; r++)
            for (int c = 0; c < b.cols; c++) {
                Pos p = new Pos(r, c);
                if (!HintFinder.swappable(b, p)) continue;
                // Only right and lower partners are tried, so each pair is scored once.
                for (Pos q : new Pos[]{new Pos(r, c + 1), new Pos(r + 1, c)}) {
                    if (!b.in(q) || !HintFinder.validSwap(b, p, q)) continue;
                    moves.add(new Move(p, q, evaluate(e, p, q)));
                }
            }
        if (moves.isEmpty()) return null;
        // Even a random pick pays for scoring every move first.
        if (rng.chance(randomness)) return rng.pick(moves);
        Move best = moves.get(0);
        // Strict comparison keeps the earliest move when scores tie.
        for (Move m : moves) if (m.score > best.score) best = m;
        return best;
    }

    private double evaluate(BoardEngine e, Pos a, Pos b) {
        Board board = e.board();
        Tile ta = board.at(a).tile, tb = board.at(b).tile;
        double score = 0;
        // Special combos are nearly always strong; rainbow combos strongest.
        if (HintFinder.isSpecialCombo(ta, tb)) {
            // Combos return before any trial swap: 40, plus 30 if either tile is a rainbow, plus
            // jitter.
            score += 40;
            if (ta.isRainbow() || tb.isRainbow()) score += 30;
            return score + rng.nextInt(5);
        }
        // This trial swap is undone by the matching swap at the end, and every path in between
        // must reach it.
        HintFinder.swap(board, a, b);
        List<MatchFinder.Match> matches = MatchFinder.find(board, b, a);
        for (MatchFinder.Match m : matches) {
            // Example: a 4-cell match forming H_STRIPED scores 12 + 12 = 24 before the per-cell
            // bonuses.
            score += m.cells.size() * 3;
            switch (m.special) {
                case RAINBOW: score += 30; break;
                case PUFF: score += 18; break;
                case H_STRIPED: case V_STRIPED: score += 12; break;
                default: break;
            }
            for (Pos p : m.cells) {
                Cell cell = board.at(p);
                // After the trial swap, board.at(p).tile is the tile that would sit there after
                // the move.
                if (cell.icing > 0 && e.level.hasGoal(Goal.Type.ICING)) score += cell.icing * 6;
                if (cell.tile != null && cell.tile.isSpecial()) score += 10;
                // A crate or syrup cell next to two matched cells is counted twice.
                for (Pos n : board.neighbors(p)) {
                    Cell nc = board.at(n);
                    if (nc.crate > 0) score += 7;
                    if (nc.syrup) score += 8;
                }
                // A cell on row 8 adds 3.2.
                score += p.r * 0.4; // mild preference for matches lower on the board
            }
            // Collect goal: prefer matches of goal colors.
            for (Goal g : e.goals())
                if (g.type == Goal.Type.COLLECT && g.color == m.color && !g.done())
                    score += m.cells.size() * 2.5;
        }
        HintFinder.swap(board, a, b);
        return score + rng.nextInt(3); // tiny jitter to break ties
    }
}
