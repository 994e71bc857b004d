/*
 * Renders a match-three board and turns the engine's event lists into timed animations, while
 * turning taps and drags into swaps and booster targets. A touch calls the engine's swap, and the
 * returned events go into a queue that next() drains one at a time until an event schedules an
 * Anim. stepAnims runs from onDraw, advances those Anims, and pulls more events once every Anim
 * has ended. Tiles are drawn from Sprite objects keyed by tile id, and icing, crate and syrup come
 * from local planes that events update, so the picture follows event playback rather than the
 * engine's live board. setEngine must be called before drawing or touch do anything, and bitmaps
 * can only be drawn during the pass wrapped by the draw override.
 */
package com.welrevik.bakeryblast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.Board;
import com.welrevik.bakeryblast.core.BoardEngine;
import com.welrevik.bakeryblast.core.BoardEvent;
import com.welrevik.bakeryblast.core.Cell;
import com.welrevik.bakeryblast.core.HintFinder;
import com.welrevik.bakeryblast.core.Pos;
import com.welrevik.bakeryblast.core.Special;
import com.welrevik.bakeryblast.core.Tile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardView extends View {

    /**
     * NORMAL swaps tiles; HAMMER and ROLLING_PIN report one tapped cell, and SPOON reports a pair
     * of cells through onBoosterTarget.
     */
    public enum Mode { NORMAL, HAMMER, ROLLING_PIN, SPOON }

    /**
     * onEvent fires as each queued event starts playing, and onQueueDone fires once the queue is
     * empty. onInvalidMove fires before a rejected swap animates, and onPlayerActive fires on
     * every finger-down.
     */
    public interface Listener {
        void onEvent(BoardEvent e);
        void onQueueDone();
        void onInvalidMove();
        void onBoosterTarget(Mode mode, Pos a, Pos b);
        void onPlayerActive();
    }

    // ── state ────────────────────────────────────────────────────────────────
    private BoardEngine engine;
    private Board board;
    private Mode mode = Mode.NORMAL;
    private Listener listener;

    /**
     * cell is the side of one grid square in pixels and originX/originY is the grid's top-left
     * corner; all three are set in onSizeChanged and stay 0 until the first layout.
     */
    private float cell, originX, originY;
    /**
     * selected is the tile picked for a normal swap; spoonFirst is the first pick while SPOON mode
     * waits for a second cell.
     */
    private Pos selected, spoonFirst;
    /**
     * Finger-down position, compared against later MOVE events to turn a drag into a swap
     * direction.
     */
    private float downX, downY;
    private boolean dragging;

    /**
     * Visual copy of a tile taken when the sprite is made; later tile changes reach it only
     * through events. x and y are fractional while a move is in progress.
     */
    private static final class Sprite {
        final int id; int color; Special special; boolean locked; int ingredient;
        float x, y, scale = 1f, alpha = 1f; // x,y in cell coords
        /**
         * Set when a removal fade starts so spriteAt no longer matches this sprite, even though it
         * stays in the map until its fade ends.
         */
        boolean dead;
        Sprite(Tile t, float x, float y) {
            id = t.id; color = t.color; special = t.special; locked = t.locked;
            ingredient = t.ingredient; this.x = x; this.y = y;
        }
    }
    /**
     * Keyed by tile id so FALL_STEP can find a moving tile by identity instead of by its current
     * cell.
     */
    private final Map<Integer, Sprite> sprites = new HashMap<>();

    // obstacle planes (mirror of engine board)
    private int[][] icing, crate;
    /**
     * These planes are copied from the board only in rebuildFromBoard; after that, only hit and
     * spread events change them, so an obstacle change shows when its event plays.
     */
    private boolean[][] syrup;

    // event queue & animation
    private final ArrayDeque<BoardEvent> queue = new ArrayDeque<>();
    /**
     * True from the start of playback until the queue empties. While it is set, taps and drags are
     * ignored and showHint does nothing.
     */
    private boolean busy;
    private boolean inputLocked;
    /**
     * Playback of further events waits until this list is empty.
     */
    private final List<Anim> anims = new ArrayList<>();

    private interface Updater { void update(float t); }
    /**
     * start is read at construction, so an Anim made inside another Anim's end callback starts at
     * that moment. The updater gets progress from 0 to 1, then onEnd runs once.
     */
    private static final class Anim {
        final long start = AnimationUtils.currentAnimationTimeMillis();
        final long dur;
        final Updater updater;
        final Runnable onEnd;
        boolean ended;
        /**
         * A duration of at least 1 ms keeps the division in stepAnims from dividing by zero.
         */
        Anim(long d, Updater u, Runnable e) { dur = Math.max(1, d); updater = u; onEnd = e; }
    }

    // particles / floaters
    private static final class Particle { float x,y,vx,vy,life,maxLife,size,rot,vr; Bitmap bmp; int color; }
    /**
     * Particles live outside anims, so they never hold up event playback.
     */
    private final List<Particle> particles = new ArrayList<>();
    private static final class FloatText { String text; float x,y; long start; int color; }
    private final List<FloatText> texts = new ArrayList<>();
    /**
     * Effects are drawn until their own duration ends, and that can be longer than the Anim that
     * holds the queue for them.
     */
    private static final class Effect { String kind; Pos center; List<Pos> cells; long start; long dur; }
    private final List<Effect> effects = new ArrayList<>();

    // bitmaps
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Indexed by tile color 0 to 5, in the same order as CRUMBS.
     */
    private static final int[] TILE_COLORS = {
        0xFFFF5C8A, 0xFF8E6CFF, 0xFF4ED3B0, 0xFFD98A2B, 0xFFFFD23F, 0xFFFF8A3D
    };
    /**
     * Maps the logical bitmap names used throughout the view to drawable ids; bmp() looks names up
     * here.
     */
    private static final Map<String, Integer> RES = new HashMap<>();
    private static final String[] CRUMBS = {
        "fx_crumb_pink", "fx_crumb_purple", "fx_crumb_mint", "fx_crumb_brown", "fx_crumb_yellow", "fx_crumb_orange"
    };
    static {
        // Rows are tile colors 0 to 5, and columns follow the order of kinds below.
        int[][] tile = {
            {R.drawable.tile_0_normal, R.drawable.tile_0_h, R.drawable.tile_0_v, R.drawable.tile_0_puff},
            {R.drawable.tile_1_normal, R.drawable.tile_1_h, R.drawable.tile_1_v, R.drawable.tile_1_puff},
            {R.drawable.tile_2_normal, R.drawable.tile_2_h, R.drawable.tile_2_v, R.drawable.tile_2_puff},
            {R.drawable.tile_3_normal, R.drawable.tile_3_h, R.drawable.tile_3_v, R.drawable.tile_3_puff},
            {R.drawable.tile_4_normal, R.drawable.tile_4_h, R.drawable.tile_4_v, R.drawable.tile_4_puff},
            {R.drawable.tile_5_normal, R.drawable.tile_5_h, R.drawable.tile_5_v, R.drawable.tile_5_puff}
        };
        String[] kinds = {"normal", "h", "v", "puff"};
        // Builds keys such as "tile_3_h", which spriteBitmap produces again.
        for (int c = 0; c < 6; c++) for (int k = 0; k < 4; k++) RES.put("tile_" + c + "_" + kinds[k], tile[c][k]);
        RES.put("tile_rainbow", R.drawable.tile_rainbow);
        RES.put("blk_icing_1", R.drawable.blk_icing_1); RES.put("blk_icing_2", R.drawable.blk_icing_2);
        RES.put("blk_crate_1", R.drawable.blk_crate_1); RES.put("blk_crate_2", R.drawable.blk_crate_2);
        RES.put("blk_crate_3", R.drawable.blk_crate_3);
        RES.put("blk_syrup", R.drawable.blk_syrup); RES.put("blk_lock", R.drawable.blk_lock);
        RES.put("blk_stone", R.drawable.blk_stone);
        RES.put("blk_portal_in", R.drawable.blk_portal_in); RES.put("blk_portal_out", R.drawable.blk_portal_out);
        RES.put("ing_cherry", R.drawable.ing_cherry); RES.put("ing_egg", R.drawable.ing_egg);
        RES.put("cell_light", R.drawable.cell_light); RES.put("cell_dark", R.drawable.cell_dark);
        RES.put("cell_selected", R.drawable.cell_selected); RES.put("cell_hint", R.drawable.cell_hint);
        RES.put("fx_crumb_pink", R.drawable.fx_crumb_pink); RES.put("fx_crumb_purple", R.drawable.fx_crumb_purple);
        RES.put("fx_crumb_mint", R.drawable.fx_crumb_mint); RES.put("fx_crumb_brown", R.drawable.fx_crumb_brown);
        RES.put("fx_crumb_yellow", R.drawable.fx_crumb_yellow); RES.put("fx_crumb_orange", R.drawable.fx_crumb_orange);
        RES.put("fx_star", R.drawable.fx_star); RES.put("fx_sparkle", R.drawable.fx_sparkle);
        RES.put("fx_sugar", R.drawable.fx_sugar); RES.put("fx_ring", R.drawable.fx_ring);
        RES.put("fx_beam", R.drawable.fx_beam);
    }

    /**
     * Shared by every bitmap draw; draw() overwrites its alpha on each call.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint for floating text; strokePaint draws the same text as an outline underneath it.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();

    public BoardView(Context c) { this(c, null); }
    /**
     * Both paints share the game typeface so the outline lines up with the fill.
     */
    public BoardView(Context c, AttributeSet a) {
        super(c, a);
        Ui.applyGameFont(c, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTypeface(textPaint.getTypeface());
        strokePaint.setColor(0xFF3B2314);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setListener(Listener l) { listener = l; }
    public Mode mode() { return mode; }

    /**
     * Allocates obstacle planes sized to the board, then fills them and the sprites. If the view
     * already has a size, cell stays at its old value until onSizeChanged runs again.
     */
    public void setEngine(BoardEngine e) {
        engine = e; board = e.board();
        icing = new int[board.rows][board.cols];
        crate = new int[board.rows][board.cols];
        syrup = new boolean[board.rows][board.cols];
        rebuildFromBoard();
        requestLayout();
        invalidate();
    }
    /**
     * Clearing both picks stops a half-made spoon choice or a swap selection from carrying into
     * the new mode.
     */
    public void setMode(Mode m) { mode = m; selected = null; spoonFirst = null; invalidate(); }

    public boolean isBusy() { return busy; }
    public void setInputLocked(boolean b) { inputLocked = b; }

    /**
     * While hint is non-null, onDraw keeps redrawing so the pulse continues; play() and any
     * finger-down clear it.
     */
    private HintFinder.Hint hint;
    private long hintStart;
    public void showHint() {
        if (engine == null || busy) return;
        hint = engine.hint();
        hintStart = AnimationUtils.currentAnimationTimeMillis();
        invalidate();
    }
    public void clearHint() { hint = null; invalidate(); }
    public void clearSelection() { selected = null; spoonFirst = null; invalidate(); }

    /**
     * Discards every sprite, including ones still moving, and recreates them at whole-cell
     * positions from the board as it is now. SHUFFLE uses this too.
     */
    private void rebuildFromBoard() {
        sprites.clear();
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Cell cl = board.at(r, c);
            icing[r][c] = cl.icing; crate[r][c] = cl.crate;
            syrup[r][c] = cl.syrup;
            if (cl.tile != null) sprites.put(cl.tile.id, new Sprite(cl.tile, c, r));
        }
    }

    /**
     * Decodes lazily and caches by name. The sample size is taken from cell when the bitmap is
     * decoded: a cell of 96 px gives half resolution, while 0 before layout gives full size.
     */
    private Bitmap bmp(String name) {
        Bitmap b = bitmaps.get(name);
        if (b == null) {
            Integer resId = RES.get(name);
            // Names missing from RES fall back to the rainbow tile drawable rather than failing.
            if (resId == null) resId = R.drawable.tile_rainbow;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = cell > 0 && cell < 110 ? 2 : 1;
            b = BitmapFactory.decodeResource(getResources(), resId, o);
            bitmaps.put(name, b);
        }
        return b;
    }

    /**
     * Fits the board inside the view with a margin of 6% of the shorter side. For example, a
     * 1080x1400 view with 8 columns and 9 rows gives a pad of 64.8 and a cell of min(118.8, 141.2)
     * = 118.8. The origin is then centered at (64.8, 165.4).
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (board == null) return;
        float pad = Math.min(w, h) * 0.06f;
        cell = Math.min((w - pad * 2) / board.cols, (h - pad * 2) / board.rows);
        originX = (w - cell * board.cols) / 2f;
        originY = (h - cell * board.rows) / 2f;
        // Grid bounds plus 2 px. Tiles are clipped to it, so a tile spawned one row above the top
        // edge stays hidden until it slides in.
        clipRect.set((int) originX - 2, (int) originY - 2,
                (int) (originX + cell * board.cols) + 2,
                (int) (originY + cell * board.rows) + 2);
        // Cached bitmaps are thrown away so bmp() decodes them again with the sample size for the
        // new cell.
        bitmaps.clear();
        textPaint.setTextSize(cell * 0.42f);
        strokePaint.setTextSize(cell * 0.42f);
        strokePaint.setStrokeWidth(cell * 0.06f);
    }

    private final Rect clipRect = new Rect();

    /**
     * Matches by rounded sprite position, so a sprite still sliding counts for the cell it is
     * nearest to. The caller must check that hint is non-null first.
     */
    private boolean isHinted(Sprite s) {
        for (Pos p : hint.cells) {
            if (Math.round(s.x) == p.c && Math.round(s.y) == p.r) return true;
        }
        return false;
    }

    /**
     * Returns a new rectangle on each call, in view pixels.
     */
    public RectF cellRect(Pos p) {
        return new RectF(originX + p.c * cell, originY + p.r * cell,
                originX + (p.c + 1) * cell, originY + (p.r + 1) * cell);
    }

    public float cellSize() { return cell; }

    // ── event playback ──────────────────────────────────────────────────────
    public void play(List<BoardEvent> events) {
        // An empty or null list does nothing, so onQueueDone is not fired for a move that produced
        // no events.
        if (events == null || events.isEmpty()) return;
        // Events are appended, so a batch arriving during playback runs after the current one.
        queue.addAll(events);
        hint = null;
        // Starts the pump only when idle; otherwise stepAnims picks up the new events when the
        // running Anims finish.
        if (!busy) { busy = true; next(); }
        postInvalidateOnAnimation();
    }

    /**
     * Handles events back to back until one schedules an Anim. Events that only change a plane or
     * add particles, such as ICING_HIT or LOCK_BROKEN, therefore show in the same frame as the
     * following event.
     */
    private void next() {
        while (anims.isEmpty()) {
            BoardEvent e = queue.poll();
            // An empty queue ends playback; busy is cleared before onQueueDone so the listener
            // sees the view as idle.
            if (e == null) { busy = false; if (listener != null) listener.onQueueDone(); return; }
            // The listener sees the event before handle() runs, so it can update scores in step
            // with the animation.
            if (listener != null) listener.onEvent(e);
            handle(e);
        }
    }

    /**
     * Linear scan over all sprites by rounded position; dead sprites are skipped.
     */
    private Sprite spriteAt(Pos p) {
        for (Sprite s : sprites.values())
            if (!s.dead && Math.round(s.x) == p.c && Math.round(s.y) == p.r) return s;
        return null;
    }

    /**
     * The start position is captured when the move is scheduled. The end callback snaps to the
     * exact target so later rounded lookups find the sprite.
     */
    private void moveSprite(Sprite s, float tx, float ty, long dur, boolean ease) {
        final float sx = s.x, sy = s.y;
        anims.add(new Anim(dur, t -> {
            // With easing, movement speeds up: going from y=2 to y=5, halfway through time gives
            // k=0.25 and y=2.75.
            float k = ease ? t * t : t;
            s.x = sx + (tx - sx) * k;
            s.y = sy + (ty - sy) * k;
        }, () -> { s.x = tx; s.y = ty; }));
    }

    private void handle(BoardEvent e) {
        switch (e.type) {
            case SWAP:
            case SWAP_BACK: {
                // Both sprites are looked up before either moves, so neither lookup sees the
                // other's new position. SWAP_BACK reuses this code because the tiles sit in
                // swapped cells.
                Sprite a = spriteAt(e.a), b = spriteAt(e.b);
                if (a != null) moveSprite(a, e.b.c, e.b.r, GameConfig.ANIM_SWAP_MS, false);
                if (b != null) moveSprite(b, e.a.c, e.a.r, GameConfig.ANIM_SWAP_MS, false);
                break;
            }
            case MATCH:
                for (Pos p : e.cells) {
                    Sprite s = spriteAt(p);
                    if (s != null) {
                        // sin(t·π) rises from 0 to 1 and back, so the tile peaks at 1.15 times its
                        // size halfway through the 90 ms.
                        anims.add(new Anim(90, t -> s.scale = 1f + 0.15f * (float) Math.sin(t * Math.PI),
                                () -> s.scale = 1f));
                    }
                }
                if (e.value > 0 && e.a != null) {
                    // Chains of three or more use a second text color.
                    floatText("+" + e.value, e.a, e.chain >= 3 ? 0xFFFFC93C : 0xFFFFFFFF);
                }
                break;
            case SPECIAL_CREATED: {
                Sprite s = spriteAt(e.a);
                if (s != null) {
                    s.special = e.special;
                    // A rainbow sprite gets color -1; spriteBitmap checks the special before the
                    // color, and REMOVE maps a negative color to crumb index 4.
                    if (e.special == Special.RAINBOW) s.color = -1;
                    anims.add(new Anim(220, t -> s.scale = 1f + 0.5f * (float) Math.sin(t * Math.PI),
                            () -> s.scale = 1f));
                    burst(e.a, 10, "fx_sparkle", 0xFFFFFFFF, 0.9f);
                }
                break;
            }
            case BAKERS_BONUS_CONVERT: {
                Sprite s = spriteAt(e.a);
                if (s != null) {
                    s.special = e.special;
                    anims.add(new Anim(140, t -> s.scale = 1f + 0.35f * (float) Math.sin(t * Math.PI),
                            () -> s.scale = 1f));
                    burst(e.a, 6, "fx_sparkle", 0xFFFFFFFF, 0.8f);
                }
                break;
            }
            case BLAST: {
                Effect fx = new Effect();
                fx.kind = e.kind; fx.cells = e.cells; fx.center = e.a;
                fx.start = AnimationUtils.currentAnimationTimeMillis();
                // Rainbow blasts last longer as effects; the paired Anim below is shorter, so the
                // effect keeps drawing while later events start.
                fx.dur = e.kind.startsWith("rainbow") ? 420 : 260;
                effects.add(fx);
                // The empty updater is only a pause that holds the queue.
                anims.add(new Anim(e.kind.startsWith("rainbow") ? 300 : 160, t -> {}, null));
                break;
            }
            case REMOVE:
                for (Pos p : e.cells) {
                    Sprite s = spriteAt(p);
                    if (s == null) continue;
                    // Marking the sprite dead at once means a cell repeated in the same event does
                    // not start a second fade.
                    s.dead = true;
                    anims.add(new Anim(GameConfig.ANIM_POP_MS, t -> { s.scale = 1f + 0.5f * t; s.alpha = 1f - t; },
                            () -> sprites.remove(s.id)));
                    // Rainbow sprites have color -1, so they use index 4.
                    int col = s.color >= 0 ? s.color : 4;
                    // Special tiles throw 12 particles, ordinary ones 7.
                    burst(p, s.special != Special.NONE ? 12 : 7, CRUMBS[col], TILE_COLORS[col], 1f);
                }
                if (e.value > 0 && !e.cells.isEmpty()) {
                    // The score floater sits on the middle entry of the cell list; five cells give
                    // index 2.
                    floatText("+" + e.value, e.cells.get(e.cells.size() / 2), 0xFFFFE49A);
                }
                break;
            case ICING_HIT:
                // value carries the remaining icing layers. No Anim is added, so playback moves
                // straight on to the next event.
                icing[e.a.r][e.a.c] = e.value;
                burst(e.a, 8, "fx_sugar", 0xFFFFFFFF, 0.8f);
                break;
            case CRATE_HIT:
                crate[e.a.r][e.a.c] = e.value;
                burst(e.a, 9, "fx_crumb_brown", 0xFFD98A2B, 1f);
                // A 60 ms pause spaces out consecutive crate hits.
                anims.add(new Anim(60, t -> {}, null));
                break;
            case SYRUP_HIT:
                syrup[e.a.r][e.a.c] = false;
                burst(e.a, 10, "fx_crumb_brown", 0xFF5A3A1E, 0.9f);
                break;
            // The tile in the cell, if any, fades over 260 ms. The syrup plane is set only when
            // the fade ends, so syrup appears where the tile was.
            case SYRUP_SPREAD: {
                Sprite s = spriteAt(e.a);
                final Pos p = e.a;
                anims.add(new Anim(260, t -> { if (s != null) s.alpha = 1f - t; },
                        () -> { if (s != null) sprites.remove(s.id); syrup[p.r][p.c] = true; }));
                if (s != null) s.dead = true;
                break;
            }
            case LOCK_BROKEN: {
                Sprite s = spriteAt(e.a);
                if (s != null) s.locked = false;
                burst(e.a, 10, "fx_sparkle", 0xFFCFEAFF, 0.9f);
                break;
            }
            case INGREDIENT_COLLECTED: {
                Sprite s = spriteAt(e.a);
                if (s != null) {
                    s.dead = true;
                    // The ingredient drops 0.9 of a cell while fading and growing by 20%.
                    final float sy = s.y;
                    anims.add(new Anim(260, t -> { s.y = sy + 0.9f * t; s.alpha = 1f - t; s.scale = 1f + 0.2f * t; },
                            () -> sprites.remove(s.id)));
                }
                // This floater always shows a fixed amount, whatever the event's value.
                floatText("+10000", e.a, 0xFFFFC93C);
                burst(e.a, 10, "fx_star", 0xFFFFC93C, 1f);
                break;
            }
            // Each move either spawns a tile (no source cell) or moves an existing sprite found by
            // tile id. A sprite not in the map is first recreated at its source cell.
            case FALL_STEP:
                for (BoardEvent.Move m : e.moves) {
                    if (m.from == null) {
                        // A new tile starts one row above its target and slides down in 70 ms;
                        // above the grid edge the clip hides it.
                        Sprite s = new Sprite(m.tile, m.to.c, m.to.r - 1);
                        sprites.put(s.id, s);
                        moveSprite(s, m.to.c, m.to.r, GameConfig.ANIM_FALL_CELL_MS, false);
                    } else {
                        Sprite s = sprites.get(m.tile.id);
                        if (s == null) { s = new Sprite(m.tile, m.from.c, m.from.r); sprites.put(s.id, s); }
                        // A portal move fades out over the first half, jumps to the target, then
                        // fades in. t=0.25 gives alpha 0.5 at the source, and t=0.75 gives alpha
                        // 0.5 at the destination.
                        if (m.throughPortal) {
                            final Sprite sp = s; final Pos to = m.to;
                            anims.add(new Anim(140, t -> {
                                if (t < 0.5f) sp.alpha = 1f - 2f * t;
                                else { sp.x = to.c; sp.y = to.r; sp.alpha = (t - 0.5f) * 2f; }
                            }, () -> { sp.x = to.c; sp.y = to.r; sp.alpha = 1f; }));
                        } else {
                            moveSprite(s, m.to.c, m.to.r, GameConfig.ANIM_FALL_CELL_MS, false);
                        }
                    }
                }
                break;
            // The current sprites are copied first so the fade-out touches only the set that
            // existed when the event started.
            case SHUFFLE: {
                List<Sprite> all = new ArrayList<>(sprites.values());
                anims.add(new Anim(250, t -> { for (Sprite s : all) s.alpha = 1f - t; }, () -> {
                    // On end, sprites are rebuilt from the board's current layout and start fully
                    // transparent before a 250 ms fade-in.
                    rebuildFromBoard();
                    List<Sprite> fresh = new ArrayList<>(sprites.values());
                    for (Sprite s : fresh) s.alpha = 0f;
                    anims.add(new Anim(250, t -> { for (Sprite s : fresh) s.alpha = t; },
                            () -> { for (Sprite s : fresh) s.alpha = 1f; }));
                }));
                break;
            }
            // A plain 700 ms pause before the bonus events that follow.
            case BAKERS_BONUS_START:
                anims.add(new Anim(700, t -> {}, null));
                break;
            case BOOSTER_USED:
                // No burst for the shuffle booster or when no target cell is given.
                if (e.a != null && !"shuffle".equals(e.kind)) {
                    burst(e.a, 8, "fx_star", 0xFFFFC93C, 1f);
                }
                break;
        }
    }

    // ── fx helpers ──────────────────────────────────────────────────────────
    private void floatText(String t, Pos p, int color) {
        // The pixel position is fixed here from the current layout; drawTexts then raises the text
        // 1.2 cells over 700 ms.
        FloatText f = new FloatText();
        f.text = t;
        f.x = originX + (p.c + 0.5f) * cell;
        f.y = originY + (p.r + 0.5f) * cell;
        f.start = AnimationUtils.currentAnimationTimeMillis();
        f.color = color;
        texts.add(f);
    }

    /**
     * Particles start at the cell center with a random direction. All particles from one call
     * share the same bitmap.
     */
    private void burst(Pos p, int n, String bmpName, int color, float speed) {
        Bitmap b = bmp(bmpName);
        float cx = originX + (p.c + 0.5f) * cell;
        float cy = originY + (p.r + 0.5f) * cell;
        for (int i = 0; i < n; i++) {
            Particle q = new Particle();
            double a = Math.random() * Math.PI * 2;
            // Speed is 3 to 8 cells per second times the speed factor; with a cell of 100 px and
            // factor 1, that is 300 to 800 px/s.
            float v = (float) (cell * (3 + Math.random() * 5) * speed);
            q.x = cx; q.y = cy;
            q.vx = (float) Math.cos(a) * v;
            // An extra upward kick of 3 cells per second makes the burst rise before gravity in
            // drawParticles pulls it down.
            q.vy = (float) Math.sin(a) * v - cell * 3f;
            // Lifetime is 0.45 to 0.75 seconds.
            q.maxLife = q.life = 0.45f + (float) Math.random() * 0.3f;
            q.size = cell * (0.14f + (float) Math.random() * 0.16f);
            q.rot = (float) (Math.random() * 360);
            q.vr = (float) ((Math.random() - 0.5) * 720);
            q.color = color;
            q.bmp = b;
            particles.add(q);
        }
    }

    // ── touch ───────────────────────────────────────────────────────────────
    private Pos cellAt(float x, float y) {
        // floor, not truncation, so a touch just left of the grid gives -1 instead of 0. For
        // example, with originX 50 and cell 100, x=49 gives column -1.
        int c = (int) Math.floor((x - originX) / cell);
        int r = (int) Math.floor((y - originY) / cell);
        // Returns null for touches outside the board bounds or before an engine is set.
        return board != null && board.in(r, c) ? new Pos(r, c) : null;
    }

    /**
     * Always returns true so the view keeps getting the rest of the gesture, even when the touch
     * is ignored because input is locked or the engine is not in PLAYING.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (engine == null || inputLocked || engine.state() != BoardEngine.State.PLAYING) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Activity is reported even while playback is busy, before the busy check.
                if (listener != null) listener.onPlayerActive();
                hint = null;
                if (busy) return true;
                Pos p = cellAt(ev.getX(), ev.getY());
                downX = ev.getX(); downY = ev.getY(); dragging = false;
                if (p == null) return true;
                // Single-target boosters only report the tap; applying the booster is left to the
                // listener.
                if (mode == Mode.HAMMER || mode == Mode.ROLLING_PIN) {
                    if (listener != null) listener.onBoosterTarget(mode, p, null);
                    return true;
                }
                // Spoon picks need two swappable cells, which do not have to be adjacent. Tapping
                // the first cell again keeps it selected, and a different second cell reports the
                // pair and clears the pick.
                if (mode == Mode.SPOON) {
                    if (!engine.swappable(p)) return true;
                    if (spoonFirst == null) spoonFirst = p;
                    else if (!spoonFirst.equals(p)) {
                        Pos a = spoonFirst; spoonFirst = null;
                        if (listener != null) listener.onBoosterTarget(Mode.SPOON, a, p);
                    }
                    invalidate();
                    return true;
                }
                // A tap on a cell next to the current selection swaps them. Any other tap replaces
                // the selection, or clears it if the cell is not swappable, and arms a drag.
                if (selected != null && selected.adjacent(p)) {
                    trySwap(selected, p);
                    selected = null;
                } else {
                    selected = engine.swappable(p) ? p : null;
                    dragging = selected != null;
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Drags count only from a fresh selection and only once per finger-down, because
                // dragging is cleared after the first swap attempt.
                if (!dragging || selected == null || busy) return true;
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // Dead zone of 30% of a cell; with a cell of 100 px, moving 25 px in both axes
                // does nothing.
                if (Math.abs(dx) < cell * 0.3f && Math.abs(dy) < cell * 0.3f) return true;
                Pos target;
                // The larger axis wins, and a tie goes vertical: dx=40, dy=-40 targets the cell
                // above.
                if (Math.abs(dx) > Math.abs(dy)) target = new Pos(selected.r, selected.c + (dx > 0 ? 1 : -1));
                else target = new Pos(selected.r + (dy > 0 ? 1 : -1), selected.c);
                dragging = false;
                // A target off the board cancels the drag, and the selection is still cleared.
                if (board.in(target)) trySwap(selected, target);
                selected = null;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return true;
    }

    /**
     * Both cells must be swappable before the engine is asked. A rejected swap is recognised by a
     * SWAP_BACK in the returned events, and the listener hears about it before playback starts.
     */
    private void trySwap(Pos a, Pos b) {
        if (!engine.swappable(a) || !engine.swappable(b)) return;
        List<BoardEvent> ev = engine.swap(a, b);
        boolean invalid = false;
        for (BoardEvent e : ev) if (e.type == BoardEvent.Type.SWAP_BACK) { invalid = true; break; }
        if (invalid && listener != null) listener.onInvalidMove();
        play(ev);
    }

    // ── rendering ───────────────────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame first advances Anims to the current time, then draws in layers: panel, cell
        // backgrounds, selection and hint marks, clipped tiles, hint outline, crates and syrup,
        // effects, particles, and texts.
        super.onDraw(canvas);
        if (board == null) return;
        long now = AnimationUtils.currentAnimationTimeMillis();
        stepAnims(now);

        // baked panel behind the grid
        drawBoardPanel(canvas);

        // cells
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            Cell cl = board.at(r, c);
            // Cells that do not exist are left empty; stone cells get only the stone image.
            if (!cl.exists) continue;
            dst.set(originX + c * cell, originY + r * cell,
                    originX + (c + 1) * cell, originY + (r + 1) * cell);
            if (cl.stone) { draw(bmp("blk_stone"), dst, 1f); continue; }
            // Checkerboard pattern from row plus column parity.
            draw(bmp((r + c) % 2 == 0 ? "cell_light" : "cell_dark"), dst, 1f);
            if (cl.portalOut != null) draw(bmp("blk_portal_in"), dst, 0.9f);
            // The exit marker appears only on spawner cells that some portal points to.
            if (cl.spawner && isPortalExit(r, c)) draw(bmp("blk_portal_out"), dst, 0.9f);
            // Icing levels above 2 reuse the level-2 image.
            if (icing[r][c] > 0) draw(bmp("blk_icing_" + Math.min(2, icing[r][c])), dst, 1f);
        }
        if (selected != null) draw(bmp("cell_selected"), cellRect(selected), 1f);
        if (spoonFirst != null) draw(bmp("cell_selected"), cellRect(spoonFirst), 1f);
        float hintPulse = 0f;
        // The pulse swings between 0 and 1 with a period of 2π·160, about 1 second.
        if (hint != null) hintPulse = 0.5f + 0.5f * (float) Math.sin((now - hintStart) / 160.0);
        if (hint != null) for (Pos p : hint.cells) draw(bmp("cell_hint"), cellRect(p), 0.6f + 0.4f * hintPulse);

        // tiles
        canvas.save();
        // The clip stops tiles that are sliding in from above from drawing over the panel.
        canvas.clipRect(clipRect);
        for (Sprite s : sprites.values()) {
            float cx = originX + (s.x + 0.5f) * cell;
            float cy = originY + (s.y + 0.5f) * cell;
            float sc = s.scale;
            // Hinted tiles grow by up to 10% in step with the pulse.
            if (hint != null && isHinted(s)) sc *= 1f + 0.1f * hintPulse;
            float half = cell * 0.5f * sc;
            dst.set(cx - half, cy - half, cx + half, cy + half);
            draw(bmp(spriteBitmap(s)), dst, s.alpha);
            // The lock overlay follows the tile's fade at 42% of its alpha.
            if (s.locked) draw(bmp("blk_lock"), dst, s.alpha * 0.42f);
        }
        canvas.restore();

        // A second, stronger pulse is drawn over the tiles so the hint stays visible on top of
        // them.
        if (hint != null) for (Pos p : hint.cells) {
            draw(bmp("cell_selected"), cellRect(p), 0.35f + 0.65f * hintPulse);
        }

        // overlay obstacles
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            // Crates and syrup are drawn over tiles; when a cell has both, only the crate shows.
            if (crate[r][c] == 0 && !syrup[r][c]) continue;
            dst.set(originX + c * cell, originY + r * cell, originX + (c + 1) * cell, originY + (r + 1) * cell);
            if (crate[r][c] > 0) draw(bmp("blk_crate_" + Math.min(3, crate[r][c])), dst, 1f);
            else draw(bmp("blk_syrup"), dst, 1f);
        }

        drawEffects(canvas, now);
        drawParticles(canvas, now);
        drawTexts(canvas, now);

        // Keeps redrawing while anything time-based is still running.
        if (busy || !particles.isEmpty() || !texts.isEmpty() || !effects.isEmpty() || hint != null) {
            postInvalidateOnAnimation();
        }
        if (!busy && !anims.isEmpty()) postInvalidateOnAnimation();
        // If events were queued while idle, playback starts from here.
        if (!busy && !queue.isEmpty()) { busy = true; next(); }
    }

    private interface CellOp { void at(float x, float y); }

    /**
     * Draws four layers of rounded squares, one per existing cell. The squares overlap their
     * neighbours, so together they form one panel that follows the board's shape, including gaps.
     * With a cell of 100 px, the rim is 16 px and the shadow is offset 4 px across and 10 px down.
     */
    private void drawBoardPanel(Canvas canvas) {
        float rim = cell * 0.16f;
        float inlay = cell * 0.08f;
        float rr = cell * 0.28f;
        // drop shadow
        panelPaint.setColor(0x55000000);
        forEachCell((l, t) -> canvas.drawRoundRect(l - rim + cell * 0.04f, t - rim + cell * 0.1f,
                l + cell + rim, t + cell + rim + cell * 0.1f, rr, rr, panelPaint));
        // outer frame
        panelPaint.setColor(0xFFF2B54A);
        forEachCell((l, t) -> canvas.drawRoundRect(l - rim, t - rim, l + cell + rim, t + cell + rim,
                rr, rr, panelPaint));
        panelPaint.setColor(0xFFFFE3A0);
        forEachCell((l, t) -> canvas.drawRoundRect(l - rim * 0.75f, t - rim * 0.75f,
                l + cell + rim * 0.75f, t + cell + rim * 0.75f, rr, rr, panelPaint));
        panelPaint.setColor(0xF0603038);
        forEachCell((l, t) -> canvas.drawRoundRect(l - inlay, t - inlay, l + cell + inlay, t + cell + inlay,
                rr * 0.7f, rr * 0.7f, panelPaint));
    }

    /**
     * Passes the top-left pixel of each existing cell, row by row.
     */
    private void forEachCell(CellOp op) {
        for (int r = 0; r < board.rows; r++) for (int c = 0; c < board.cols; c++) {
            if (board.at(r, c).exists) op.at(originX + c * cell, originY + r * cell);
        }
    }

    /**
     * Scans the whole board each time, and onDraw calls it for every spawner cell on every frame.
     */
    private boolean isPortalExit(int r, int c) {
        for (Cell[] row : board.cells) for (Cell cl : row) {
            if (cl.portalOut != null && cl.portalOut.r == r && cl.portalOut.c == c) return true;
        }
        return false;
    }

    /**
     * Ingredients come first, then rainbow, then the color's image for the special type. Color is
     * clamped to 0 to 5 so a negative color still maps to a bitmap.
     */
    private String spriteBitmap(Sprite s) {
        if (s.ingredient == Tile.INGREDIENT_CHERRY) return "ing_cherry";
        if (s.ingredient == Tile.INGREDIENT_EGG) return "ing_egg";
        if (s.special == Special.RAINBOW) return "tile_rainbow";
        int c = Math.max(0, Math.min(5, s.color));
        switch (s.special) {
            case H_STRIPED: return "tile_" + c + "_h";
            case V_STRIPED: return "tile_" + c + "_v";
            case PUFF: return "tile_" + c + "_puff";
            default: return "tile_" + c + "_normal";
        }
    }

    /**
     * Alpha from 0 to 1 is scaled to 0 to 255 and clamped; 0.42 gives 107. A null bitmap is
     * skipped.
     */
    private void draw(Bitmap b, RectF r, float alpha) {
        if (b == null) return;
        paint.setAlpha(Math.max(0, Math.min(255, (int) (255 * alpha))));
        drawBitmap(b, r);
    }

    /**
     * Draws onto the canvas stored by the draw override; outside a draw pass dstCanvas is null and
     * nothing is drawn.
     */
    private void drawBitmap(Bitmap b, RectF r) {
        dst.set(r);
        Canvas c = dstCanvas;
        if (c != null) c.drawBitmap(b, null, r, paint);
    }
    private Canvas dstCanvas;

    /**
     * Stores the canvas for the whole pass so the bitmap helpers, which take no canvas argument,
     * draw with its current clip and rotation.
     */
    @Override
    public void draw(Canvas canvas) {
        dstCanvas = canvas;
        super.draw(canvas);
        dstCanvas = null;
    }

    /**
     * Progress is computed from elapsed time. A finished Anim gets one last update at exactly 1,
     * is removed, then has its end callback run.
     */
    private void stepAnims(long now) {
        boolean changed = false;
        // A copy is walked, so an end callback may add the next Anim (SHUFFLE's fade-in).
        for (Anim a : new ArrayList<>(anims)) {
            // Starting at 1000 with a duration of 140, a frame at 1070 gives t=0.5.
            float t = (float) (now - a.start) / a.dur;
            if (t >= 1f) {
                a.updater.update(1f);
                anims.remove(a);
                a.ended = true;
                if (a.onEnd != null) a.onEnd.run();
                changed = true;
            } else {
                a.updater.update(t);
            }
        }
        // When the last Anim ends during playback, the next events are pulled from inside this
        // draw pass.
        if (changed && anims.isEmpty() && busy) next();
    }

    /**
     * Each effect is drawn in one of three styles picked by its kind and removed once its own
     * duration ends.
     */
    private void drawEffects(Canvas canvas, long now) {
        java.util.Iterator<Effect> it = effects.iterator();
        while (it.hasNext()) {
            Effect fx = it.next();
            float t = (float) (now - fx.start) / fx.dur;
            if (t >= 1f) { it.remove(); continue; }
            float alpha = 1f - t;
            String k = fx.kind;
            if (k.startsWith("rainbow")) {
                // lightning from center to each swept cell
                strokePaint.setStrokeWidth(cell * 0.08f);
                // The bolts fade from alpha 220 to 0 over the effect's life.
                strokePaint.setColor(Color.argb((int) (220 * alpha), 0xFF, 0xFF, 0xFF));
                float cx = originX + (fx.center.c + 0.5f) * cell;
                float cy = originY + (fx.center.r + 0.5f) * cell;
                for (Pos p : fx.cells) {
                    float px = originX + (p.c + 0.5f) * cell;
                    float py = originY + (p.r + 0.5f) * cell;
                    // The bend comes from sin and cos of the cell coordinates, not from random
                    // numbers, so each bolt keeps the same shape from frame to frame.
                    float mx = (cx + px) / 2f + (float) Math.sin(p.r * 3 + p.c) * cell * 0.3f;
                    float my = (cy + py) / 2f + (float) Math.cos(p.c * 2) * cell * 0.3f;
                    canvas.drawLine(cx, cy, mx, my, strokePaint);
                    canvas.drawLine(mx, my, px, py, strokePaint);
                }
                // Restores the outline color and width that drawTexts expects.
                strokePaint.setColor(0xFF3B2314);
                strokePaint.setStrokeWidth(cell * 0.06f);
                // The ring's half-width grows from half a cell to 2.5 cells.
                dst.set(cx - cell * (0.5f + t * 2), cy - cell * (0.5f + t * 2),
                        cx + cell * (0.5f + t * 2), cy + cell * (0.5f + t * 2));
                draw(bmp("fx_ring"), dst, alpha);
            } else if (k.equals("puff") || k.equals("big_puff") || k.equals("hammer")) {
                float cx = originX + (fx.center.c + 0.5f) * cell;
                float cy = originY + (fx.center.r + 0.5f) * cell;
                // big_puff uses a 2.6-cell scale and the others 1.6. The radius grows from 0.3 to
                // 1.3 times that scale.
                float rad = cell * (k.equals("big_puff") ? 2.6f : 1.6f) * (0.3f + t);
                dst.set(cx - rad, cy - rad, cx + rad, cy + rad);
                draw(bmp("fx_ring"), dst, alpha);
            } else {
                // beams for h / v / cross / big_cross / rolling_pin / bonus
                boolean rows = k.equals("h") || k.equals("cross") || k.equals("big_cross") || k.equals("rolling_pin") || k.equals("bonus");
                // cross, big_cross and rolling_pin draw both axes, h and bonus draw rows only, and
                // v draws columns only.
                boolean cols = k.equals("v") || k.equals("cross") || k.equals("big_cross") || k.equals("rolling_pin");
                Bitmap beam = bmp("fx_beam");
                // Each row or column beam is drawn once, however many of the effect's cells lie on
                // it.
                List<Integer> rSeen = new ArrayList<>();
                List<Integer> cSeen = new ArrayList<>();
                for (Pos p : fx.cells) {
                    // Only lines within one of the center are used, and only big_cross accepts the
                    // neighbouring lines, which gives it beams three cells wide.
                    if (rows && fx.center != null && Math.abs(p.r - fx.center.r) <= 1
                            && !rSeen.contains(p.r) && (k.equals("big_cross") || p.r == fx.center.r)) {
                        rSeen.add(p.r);
                        float y = originY + (p.r + 0.5f) * cell;
                        // The beam reaches one cell past each side of the grid.
                        dst.set(originX - cell, y - cell * 0.5f, originX + cell * board.cols + cell, y + cell * 0.5f);
                        draw(beam, dst, alpha);
                    }
                    if (cols && fx.center != null && Math.abs(p.c - fx.center.c) <= 1
                            && !cSeen.contains(p.c) && (k.equals("big_cross") || p.c == fx.center.c)) {
                        cSeen.add(p.c);
                        float x = originX + (p.c + 0.5f) * cell;
                        // draw vertical beam by rotating
                        canvas.save();
                        // Rotating 90 degrees about the column's midpoint turns a horizontal
                        // rectangle centered there into a vertical beam as long as the board plus
                        // a cell at each end.
                        canvas.rotate(90f, x, originY + board.rows * cell / 2f);
                        float len = board.rows * cell;
                        dst.set(x - len / 2f - cell, originY + board.rows * cell / 2f - cell * 0.5f,
                                x + len / 2f + cell, originY + board.rows * cell / 2f + cell * 0.5f);
                        draw(beam, dst, alpha);
                        canvas.restore();
                    }
                }
                // bonus always highlights its cells; a v effect that drew no beam, such as one
                // without a center, falls back to the same highlight.
                if (k.equals("bonus") || (k.equals("v") && rSeen.isEmpty() && cSeen.isEmpty())) {
                    for (Pos p : fx.cells) draw(bmp("cell_hint"), cellRect(p), 0.6f * alpha);
                }
            }
        }
    }

    private void drawParticles(Canvas canvas, long now) {
        // Steps by a fixed 1/60 s per drawn frame rather than by elapsed time, so at lower frame
        // rates particles move and expire more slowly.
        float dt = 1f / 60f;
        java.util.Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle q = it.next();
            q.life -= dt;
            if (q.life <= 0) { it.remove(); continue; }
            // Gravity of 22 cells per second squared.
            q.vy += cell * 22f * dt;
            q.x += q.vx * dt;
            q.y += q.vy * dt;
            q.rot += q.vr * dt;
            // Particles stay fully opaque for the first half of their life, then fade linearly;
            // with maxLife 0.6 and life 0.15, alpha is 0.5.
            float a = Math.min(1f, q.life / (q.maxLife * 0.5f));
            canvas.save();
            canvas.rotate(q.rot, q.x, q.y);
            dst.set(q.x - q.size, q.y - q.size, q.x + q.size, q.y + q.size);
            draw(q.bmp, dst, a);
            canvas.restore();
        }
    }

    /**
     * Each text rises for 700 ms and is then removed.
     */
    private void drawTexts(Canvas canvas, long now) {
        java.util.Iterator<FloatText> it = texts.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            float t = (now - f.start) / 700f;
            if (t >= 1f) { it.remove(); continue; }
            float y = f.y - cell * 1.2f * t;
            // Text is fully opaque until halfway, then fades; at t=0.75, alpha is 127.
            int a = (int) (255 * (1f - Math.max(0, t - 0.5f) * 2f));
            strokePaint.setAlpha(a);
            textPaint.setColor(f.color);
            textPaint.setAlpha(a);
            // The outline is drawn first so the fill sits on top of it.
            canvas.drawText(f.text, f.x, y, strokePaint);
            canvas.drawText(f.text, f.x, y, textPaint);
        }
        // Restores stroke opacity so the next frame starts from full alpha.
        strokePaint.setAlpha(255);
    }
}
