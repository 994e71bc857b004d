/*
 * Runs one level of the match-3 board: onCreate spends a life, loads the level (clamped to
 * 1..150), builds a seeded BoardEngine and gives it to BoardView, which animates the engine's
 * event lists and reports back through the Listener methods. The HUD (moves or countdown, score
 * bar with stars, up to three goals, four booster buttons) is redrawn from engine state by
 * refreshHud after events and when the board's queue drains. One main-thread Handler carries the
 * one-second timer tick, the idle hint and the delayed win dialog, and the flags paused, finished
 * and ended gate all of them. The win, out-of-moves and loss paths update Prefs and route every
 * exit through AdManager before finishing or starting another GameActivity.
 */
package com.welrevik.bakeryblast.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.BoardEngine;
import com.welrevik.bakeryblast.core.BoardEvent;
import com.welrevik.bakeryblast.core.Goal;
import com.welrevik.bakeryblast.core.HintFinder;
import com.welrevik.bakeryblast.core.Level;
import com.welrevik.bakeryblast.core.LevelLoader;
import com.welrevik.bakeryblast.core.Pos;
import com.welrevik.bakeryblast.core.Special;
import com.welrevik.bakeryblast.economy.Prefs;

import java.util.List;
import java.util.Random;

/**
 * Implements BoardView.Listener so the board can report played events, queue completion, rejected
 * swaps, player activity and chosen booster targets back here.
 */
public class GameActivity extends BaseActivity implements BoardView.Listener {

    /**
     * Intent extras. The three pre-booster flags are read only when the activity is created fresh,
     * not when it is recreated.
     */
    public static final String EXTRA_LEVEL = "level";
    public static final String EXTRA_PRE_MOVES = "pre_moves";
    public static final String EXTRA_PRE_STRIPED = "pre_striped";
    public static final String EXTRA_PRE_RAINBOW = "pre_rainbow";

    private BoardView board;
    private BoardEngine engine;
    private Level level;

    private TextView movesText, movesLabel, scoreText, toastText, bannerText;
    private View scoreFillClip;
    private LinearLayout goalsRow;
    private final ImageView[] stars = new ImageView[3];
    /**
     * Holds each shown goal's progress as captured by buildGoals; sized three because at most
     * three goals are displayed.
     */
    private final int[] shownGoal = new int[3];
    /**
     * Index b is both the Prefs booster slot (0..3) and the key used by boardModeFor.
     */
    private final View[] boosterButtons = new View[GameConfig.IN_GAME_BOOSTER_COUNT];

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * paused means the pause dialog is up; finished blocks boosters, hints, the timer and back
     * handling; ended keeps onWin and onOutOfMoves from running after the outcome is settled.
     */
    private boolean paused, ended, extraMovesAdUsed, finished;
    private int levelNumber;
    /**
     * Chain depth of the last match sound played; reset to 0 when a move's event queue ends.
     */
    private int lastChainSound;
    /**
     * Set in onPause for a running timed level so the next onResume opens the pause dialog instead
     * of restarting the countdown.
     */
    private boolean autoPause;
    private ValueAnimator scoreAnim;
    /**
     * Score currently drawn, which trails engine.score() while scoreAnim runs.
     */
    private int shownScore;

    /**
     * timeLeft is in seconds; timerPending is true while a tick is posted, so at most one tick
     * chain exists.
     */
    private int timeLeft;
    private boolean timerPending;
    /**
     * Each tick clears timerPending, removes one second, redraws the countdown and either ends the
     * level via engine.timeUp() at zero or reposts itself; e.g. timeLeft 2 becomes 1 and reposts,
     * then 0 triggers timeUp.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            timerPending = false;
            // A tick that lands while paused, finished or during a cascade (state not PLAYING)
            // just stops; onQueueDone or the resume callback restarts it through startTimer.
            if (finished || paused || engine.state() != BoardEngine.State.PLAYING) return;
            timeLeft--;
            movesText.setText(Ui.countdown(timeLeft * 1000L));
            if (timeLeft <= 0) {
                board.play(engine.timeUp());
            } else {
                startTimer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fresh is false on recreation from saved state, so a life and pre-boosters are spent once
        // per level start, not on every configuration change.
        boolean fresh = savedInstanceState == null;

        // With no life to spend the activity closes before inflating anything; the return matters
        // because no field below is set up.
        if (fresh && !Prefs.get(this).useLife()) {
            finish();
            return;
        }

        setContentView(Ui.inflate(this, R.layout.activity_game, null));

        // Bad extras are clamped: 0 becomes 1, 200 becomes 150, and a missing extra defaults to 1.
        levelNumber = Math.max(1, Math.min(GameConfig.LEVEL_COUNT,
                getIntent().getIntExtra(EXTRA_LEVEL, 1)));
        level = LevelLoader.load(this, levelNumber);
        // A fresh random seed each launch means a retry gets a different board.
        engine = new BoardEngine(level, new Random().nextLong());
        engine.start();

        board = findViewById(R.id.board);
        board.setListener(this);
        board.setEngine(engine);

        movesText = findViewById(R.id.moves_text);
        movesLabel = findViewById(R.id.moves_label);
        scoreText = findViewById(R.id.score_text);
        toastText = findViewById(R.id.toast_text);
        bannerText = findViewById(R.id.banner_text);
        scoreFillClip = findViewById(R.id.score_fill_clip);
        goalsRow = findViewById(R.id.goals_row);
        stars[0] = findViewById(R.id.star_1);
        stars[1] = findViewById(R.id.star_2);
        stars[2] = findViewById(R.id.star_3);

        ((TextView) findViewById(R.id.level_title)).setText(
                getString(R.string.level_n, levelNumber));
        ImageView gameBg = findViewById(R.id.game_bg);
        gameBg.setImageResource(Dialogs.GAME_BGS
                [Math.max(0, Math.min(4, level.episode - 1))]);
        findViewById(R.id.btn_pause).setOnClickListener(v -> { click(); pause(); });
        // The callback stays enabled, so back never leaves the screen directly: it pauses while
        // playing and does nothing once finished.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!finished) pause();
            }
        });

        keepOutOfCutout(R.id.hud_top);
        buildGoals();
        buildBoosters();
        placeStars();

        // Timed levels reuse the moves field for the countdown, relabel it, show the starting time
        // and shrink the text to 72% to fit the longer time string.
        if (level.timed()) {
            timeLeft = level.timeLimit;
            movesLabel.setText(R.string.time);
            movesText.setText(Ui.countdown(timeLeft * 1000L));
            movesText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    movesText.getTextSize() * 0.72f);
        }
        refreshHud(false);

        // les preboosters demandes via l'intent
        if (fresh) {
            Intent i = getIntent();
            Prefs p = Prefs.get(this);
            // Each pre-booster applies only if its flag is set and Prefs consumes one from slot 4,
            // 5 or 6; when useBooster fails, nothing changes.
            if (i.getBooleanExtra(EXTRA_PRE_MOVES, false)
                    && p.useBooster(GameConfig.BOOSTER_EXTRA_MOVES)) {
                engine.addMoves(GameConfig.PRE_LEVEL_EXTRA_MOVES);
            }
            if (i.getBooleanExtra(EXTRA_PRE_STRIPED, false)
                    && p.useBooster(GameConfig.BOOSTER_STRIPED)) {
                // addStartingSpecial returns events that the board animates like any other move.
                board.play(engine.addStartingSpecial(Special.V_STRIPED));
            }
            if (i.getBooleanExtra(EXTRA_PRE_RAINBOW, false)
                    && p.useBooster(GameConfig.BOOSTER_RAINBOW)) {
                board.play(engine.addStartingSpecial(Special.RAINBOW));
            }
        }
        // Second refresh so the moves count shows the five pre-booster moves added above.
        refreshHud(false);
        scheduleHint();

        // niveau a tuto : pop-up explicatif puis tuto main au premier niveau
        hand = findViewById(R.id.tutorial_hand);
        // Input stays locked while the tip dialog is open and unlocks in its callback; when
        // Dialogs.tip reports it was not shown, the unlock and hand tutorial happen at once.
        if (level.tutorial != null) {
            board.setInputLocked(true);
            final boolean shown = Dialogs.tip(this, level.tutorial, () -> {
                board.setInputLocked(false);
                startHandTutorial();
            });
            if (!shown) { board.setInputLocked(false); startHandTutorial(); }
        }
    }

    // ---------- cycle de vie ----------

    @Override
    protected void onResume() {
        super.onResume();
        SoundManager.get(this).playMusic(R.raw.music_game);
        // autoPause is consumed once, so only the first resume after a timed exit forces the pause
        // dialog.
        if (autoPause) {
            autoPause = false;
            pause();
        } else {
            startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // minuterie a temps : toute sortie de l'app met automatiquement le jeu en pause
        if (level != null && level.timed() && !finished && !paused
                && engine.state() == BoardEngine.State.PLAYING) {
            autoPause = true;
        }
        // Cancelling the tick and resetting timerPending lets startTimer post again on return.
        stopTimer();
        handler.removeCallbacks(hintRunnable);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable, including the delayed win dialog, so none runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------- timer ----------

    private void startTimer() {
        // The timerPending check prevents a second tick chain when onResume, onQueueDone and the
        // pause callback all call this.
        if (!level.timed() || finished || paused || timerPending || timeLeft <= 0
                || engine.state() != BoardEngine.State.PLAYING) return;
        timerPending = true;
        handler.postDelayed(timerTick, 1000);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerTick);
        timerPending = false;
    }

    // ---------- hud ----------

    private void buildGoals() {
        // Cleared first so a rebuild never duplicates goal views.
        goalsRow.removeAllViews();
        List<Goal> goals = engine.goals();
        // Goals past the third are not shown, matching the three-slot shownGoal array.
        for (int k = 0; k < goals.size() && k < 3; k++) {
            Goal g = goals.get(k);
            View v = Ui.inflate(this, R.layout.view_goal, goalsRow);
            ImageView icon = v.findViewById(R.id.goal_icon);
            icon.setImageResource(goalIcon(g));
            goalsRow.addView(v);
            shownGoal[k] = g.progress;
        }
    }

    /**
     * SCORE goals and any other unlisted type fall through to the star icon; COLLECT uses the tile
     * drawable for the goal's color.
     */
    private int goalIcon(Goal g) {
        switch (g.type) {
            case ICING: return R.drawable.blk_icing_1;
            case CRATE: return R.drawable.blk_crate_1;
            case INGREDIENT: return R.drawable.ing_cherry;
            case COLLECT: return Dialogs.tileDrawable(g.color);
            default: return R.drawable.ic_star;
        }
    }

    private void buildBoosters() {
        LinearLayout bar = findViewById(R.id.booster_bar);
        bar.removeAllViews();
        int[] icons = {R.drawable.booster_hammer, R.drawable.booster_rolling_pin,
                R.drawable.booster_spoon, R.drawable.booster_shuffle};
        for (int b = 0; b < GameConfig.IN_GAME_BOOSTER_COUNT; b++) {
            // Copied into a final local so each click lambda captures its own index.
            final int id = b;
            View v = Ui.inflate(this, R.layout.view_booster, bar);
            ((ImageView) v.findViewById(R.id.booster_icon)).setImageResource(icons[b]);
            v.setOnClickListener(x -> onBoosterClick(id));
            bar.addView(v);
            boosterButtons[b] = v;
        }
        refreshBoosters();
    }

    /**
     * Shows the count when the player holds some, or the plus badge at zero (tapping then opens
     * the shop). A button is highlighted only when its mode is armed; shuffle maps to NORMAL, so
     * it never highlights. Buttons are dimmed to half alpha once the level is finished.
     */
    private void refreshBoosters() {
        Prefs p = Prefs.get(this);
        for (int b = 0; b < GameConfig.IN_GAME_BOOSTER_COUNT; b++) {
            View v = boosterButtons[b];
            int n = p.booster(b);
            TextView count = v.findViewById(R.id.booster_count);
            View plus = v.findViewById(R.id.booster_plus);
            count.setText(String.valueOf(n));
            count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
            plus.setVisibility(n <= 0 ? View.VISIBLE : View.GONE);
            boolean active = boardModeFor(b) == board.mode()
                    && board.mode() != BoardView.Mode.NORMAL;
            v.setBackgroundResource(active ? R.drawable.hud_booster_active : R.drawable.hud_booster);
            v.setAlpha(finished ? 0.5f : 1f);
        }
    }

    private BoardView.Mode boardModeFor(int booster) {
        switch (booster) {
            case GameConfig.BOOSTER_HAMMER: return BoardView.Mode.HAMMER;
            case GameConfig.BOOSTER_ROLLING_PIN: return BoardView.Mode.ROLLING_PIN;
            case GameConfig.BOOSTER_SPOON: return BoardView.Mode.SPOON;
            default: return BoardView.Mode.NORMAL;
        }
    }

    private void placeStars() {
        FrameLayout bar = findViewById(R.id.score_bar);
        // Posted so the bar has been laid out and getWidth is not zero.
        bar.post(() -> {
            int w = bar.getWidth();
            for (int k = 0; k < 3; k++) {
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) stars[k].getLayoutParams();
                // Each star sits at its threshold's fraction of the third-star threshold, moved
                // left by its own width and never below 0; e.g. width 600, thresholds
                // 1000/2000/4000 and star width 40 give margins 110, 260 and 560.
                float frac = (float) level.stars[k] / level.stars[2];
                lp.setMarginStart(Math.max(0, (int) (w * frac) - stars[k].getLayoutParams().width));
                stars[k].setLayoutParams(lp);
            }
        });
    }

    private void refreshHud(boolean animateScore) {
        // Timed levels skip this; their countdown is written by timerTick.
        if (!level.timed()) {
            movesText.setText(String.valueOf(engine.moves()));
        }

        int target = engine.score();
        // Animates from the score on screen to the engine score over 350 ms; a running animation
        // is cancelled first so two never fight over shownScore.
        if (animateScore && shownScore != target) {
            if (scoreAnim != null) scoreAnim.cancel();
            scoreAnim = ValueAnimator.ofInt(shownScore, target);
            scoreAnim.setDuration(350);
            scoreAnim.addUpdateListener(a -> applyScore((int) a.getAnimatedValue()));
            scoreAnim.start();
        } else {
            shownScore = target;
            applyScore(shownScore);
        }

        List<Goal> goals = engine.goals();
        for (int k = 0; k < goalsRow.getChildCount() && k < goals.size(); k++) {
            Goal g = goals.get(k);
            View v = goalsRow.getChildAt(k);
            TextView t = v.findViewById(R.id.goal_text);
            View check = v.findViewById(R.id.goal_check);
            // SCORE goals use Ui.num formatting; other goals show a plain remaining count.
            if (g.type == Goal.Type.SCORE) t.setText(Ui.num(g.remaining()));
            else t.setText(String.valueOf(g.remaining()));
            boolean done = g.done();
            check.setVisibility(done ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the goal view's width when the check replaces the
            // count.
            t.setVisibility(g.done() ? View.INVISIBLE : View.VISIBLE);
        }

        refreshBoosters();
    }

    /**
     * Fill width is the score's fraction of the third-star threshold, capped at 1 and at least 1
     * px; e.g. score 3000, threshold 4000, bar 600 gives 450. Each star lights once the score
     * reaches its threshold.
     */
    private void applyScore(int score) {
        shownScore = score;
        scoreText.setText(Ui.num(score));
        FrameLayout bar = findViewById(R.id.score_bar);
        int w = bar.getWidth();
        float frac = Math.min(1f, (float) score / level.stars[2]);
        ViewGroup.LayoutParams lp = scoreFillClip.getLayoutParams();
        lp.width = Math.max(1, (int) (w * frac));
        scoreFillClip.setLayoutParams(lp);
        for (int k = 0; k < 3; k++) {
            boolean lit = score >= level.stars[k];
            stars[k].setImageResource(lit ? R.drawable.ic_star : R.drawable.ic_star_empty);
        }
    }

    // ---------- feedback ----------

    private void showToast(String text) {
        toastText.setText(text);
        toastText.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 on every call so a new message restarts the fade: 200 ms in, 1200 ms
        // hold, 300 ms out, then hidden.
        toastText.setAlpha(0f);
        toastText.animate().alpha(1f).setStartDelay(0).setDuration(200)
                .withEndAction(() -> toastText.animate().alpha(0f).setStartDelay(1200)
                        .setDuration(300)
                        .withEndAction(() -> toastText.setVisibility(View.GONE)).start()).start();
    }

    private void showBanner(String text) {
        bannerText.setText(text);
        bannerText.setVisibility(View.VISIBLE);
        // Banner pops from 40% scale with an overshoot, holds 900 ms, then fades and hides.
        bannerText.setScaleX(0.4f);
        bannerText.setScaleY(0.4f);
        bannerText.setAlpha(0f);
        bannerText.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(0).setDuration(350)
                .setInterpolator(new OvershootInterpolator(1.5f))
                .withEndAction(() -> bannerText.animate().alpha(0f).setStartDelay(900)
                        .setDuration(300)
                        .withEndAction(() -> bannerText.setVisibility(View.GONE)).start()).start();
    }

    /**
     * Skipped when finished, when hints are off in Prefs or while the board is animating; it does
     * not repost itself, so the next hint waits for scheduleHint.
     */
    private final Runnable hintRunnable = () -> {
        if (finished || !Prefs.get(this).hints() || board.isBusy()) return;
        board.showHint();
    };

    private void scheduleHint() {
        // Removing first restarts the six-second idle window on every call.
        handler.removeCallbacks(hintRunnable);
        if (!finished) handler.postDelayed(hintRunnable, GameConfig.HINT_DELAY_SEC * 1000L);
    }

    // ---------- boosters ----------

    private void onBoosterClick(final int id) {
        // Booster taps are ignored while the board animates or after the level ends.
        if (finished || board.isBusy()) return;
        click();
        Prefs p = Prefs.get(this);
        // With none in stock the shop opens, and the buttons refresh when it closes.
        if (p.booster(id) <= 0) {
            Dialogs.shop(this, this::refreshBoosters);
            return;
        }
        // Shuffle needs no target: it is consumed and played at once, and any armed targeting mode
        // is dropped.
        if (id == GameConfig.BOOSTER_SHUFFLE) {
            p.useBooster(id);
            board.setMode(BoardView.Mode.NORMAL);
            board.play(engine.useShuffle());
            refreshBoosters();
            return;
        }
        BoardView.Mode m = boardModeFor(id);
        // Other boosters toggle targeting mode; tapping the armed one again disarms it. Nothing is
        // consumed until onBoosterTarget succeeds.
        board.setMode(board.mode() == m ? BoardView.Mode.NORMAL : m);
        refreshBoosters();
        if (board.mode() != BoardView.Mode.NORMAL) {
            // The spoon gets its own hint because it takes two cells rather than one tap.
            showToast(getString(id == GameConfig.BOOSTER_SPOON ? R.string.booster_hint_spoon
                    : R.string.booster_hint_tap));
        }
    }

    @Override
    public void onBoosterTarget(BoardView.Mode mode, Pos a, Pos b) {
        int id;
        List<BoardEvent> events;
        switch (mode) {
            case HAMMER:
                id = GameConfig.BOOSTER_HAMMER;
                events = engine.useHammer(a);
                break;
            case ROLLING_PIN:
                id = GameConfig.BOOSTER_ROLLING_PIN;
                events = engine.useRollingPin(a);
                break;
            case SPOON:
                id = GameConfig.BOOSTER_SPOON;
                events = engine.useSpoon(a, b);
                break;
            default:
                return;
        }
        if (events.isEmpty()) {
            SoundManager.get(this).play(SoundManager.Sfx.INVALID_SWAP);
            return;
        }
        // Consumed only after the engine accepted the target, then the mode returns to NORMAL.
        Prefs.get(this).useBooster(id);
        board.setMode(BoardView.Mode.NORMAL);
        board.play(events);
        refreshBoosters();
    }

    // ---------- reactions aux evenements ----------

    @Override
    public void onEvent(BoardEvent e) {
        // Plays the sound for each event as the board animates it.
        SoundManager s = SoundManager.get(this);
        switch (e.type) {
            case SWAP:
                s.play(SoundManager.Sfx.SWAP);
                break;
            case MOVES_CHANGED:
                // The first MOVES_CHANGED ends the hand tutorial.
                stopHandTutorial(); // le joueur a fait son premier coup
                if (!level.timed()) {
                    movesText.setText(String.valueOf(e.value));
                }
                break;
            case MATCH:
                // The pop plays when the chain depth changes, or always at depth 1; e.g. chains
                // 1,1,2,2,3 play pops for 1,1,2,3. Cascades of depth 3 or more also vibrate.
                if (e.chain != lastChainSound || e.chain == 1) s.pop(e.chain);
                lastChainSound = e.chain;
                if (e.chain >= 3) s.vibrate(15);
                break;
            case SPECIAL_CREATED:
                s.play(SoundManager.Sfx.SPECIAL_CREATE);
                break;
            case BLAST:
                // The blast's kind string picks the sound: a "rainbow" prefix gives the color
                // bomb, any "puff" the puff blast, everything else the striped blast.
                if (e.kind.startsWith("rainbow")) s.play(SoundManager.Sfx.COLOR_BOMB);
                else if (e.kind.contains("puff")) s.play(SoundManager.Sfx.PUFF_BLAST);
                else s.play(SoundManager.Sfx.STRIPED_BLAST);
                s.vibrate(25);
                break;
            case ICING_HIT:
                s.play(SoundManager.Sfx.ICING_CLEAR, 0.7f);
                break;
            case CRATE_HIT:
                s.play(SoundManager.Sfx.CRATE_BREAK);
                break;
            case SYRUP_HIT:
                s.play(SoundManager.Sfx.CRATE_BREAK, 0.6f);
                break;
            case SYRUP_SPREAD:
                s.play(SoundManager.Sfx.SYRUP_SPREAD);
                break;
            case LOCK_BROKEN:
                s.play(SoundManager.Sfx.LOCK_BREAK);
                break;
            case INGREDIENT_COLLECTED:
                s.play(SoundManager.Sfx.INGREDIENT_COLLECT);
                break;
            case SHUFFLE:
                s.play(SoundManager.Sfx.SHUFFLE);
                showToast(getString(R.string.no_moves_shuffle));
                break;
            case BAKERS_BONUS_START:
                s.play(SoundManager.Sfx.SPIN_WIN);
                showBanner(getString(R.string.bakers_bonus));
                break;
            default:
                break;
        }
        // Every event except FALL_STEP triggers an animated HUD refresh.
        if (e.type != BoardEvent.Type.FALL_STEP) refreshHud(true);
    }

    @Override
    public void onQueueDone() {
        // Runs when the board has played out a move's events; the engine's final state decides
        // what follows. lastChainSound is reset so the next move's first match always pops.
        refreshHud(true);
        lastChainSound = 0;
        if (engine.state() == BoardEngine.State.WON) {
            onWin();
        } else if (engine.state() == BoardEngine.State.LOST) {
            onOutOfMoves();
        } else {
            // Still playing: the idle hint and the countdown, which stop during cascades, start
            // again.
            scheduleHint();
            startTimer();
        }
    }

    @Override
    public void onInvalidMove() {
        SoundManager.get(this).play(SoundManager.Sfx.INVALID_SWAP);
    }

    @Override
    public void onPlayerActive() {
        // Any touch hides the current hint and restarts the idle delay.
        board.clearHint();
        scheduleHint();
    }

    // ---------- fin de niveau ----------

    private void pause() {
        if (finished) return;
        paused = true;
        stopTimer();
        handler.removeCallbacks(hintRunnable);
        // Resume clears paused and restarts hint and timer; retry and quit are handed to the
        // dialog as callbacks.
        Dialogs.pause(this, () -> { paused = false; scheduleHint(); startTimer(); },
                this::retry, this::quitLevel);
    }

    private void quitLevel() {
        // finish is passed as the continuation, so an ad may show before the level closes.
        AdManager.get().onLevelFinished(this, levelNumber, this::finish);
    }

    private void retry() {
        // Without lives, pause() shows the pause dialog again with the timer stopped, and the
        // lives dialog restarts only if a life was gained.
        if (Prefs.get(this).lives() <= 0) {
            pause();
            Dialogs.lives(this, () -> { if (Prefs.get(this).lives() > 0) restart(); });
            return;
        }
        AdManager.get().onLevelFinished(this, levelNumber, this::restart);
    }

    private void restart() {
        // The new instance gets no pre-booster extras and, being fresh, spends a life in its own
        // onCreate.
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra(EXTRA_LEVEL, levelNumber);
        startActivity(i);
        finish();
    }

    private void onWin() {
        // ended makes a second WON queue end harmless.
        if (ended) return;
        ended = true;
        finished = true;
        stopTimer();
        handler.removeCallbacks(hintRunnable);
        board.setInputLocked(true);
        SoundManager.get(this).play(SoundManager.Sfx.LEVEL_WIN);

        Prefs p = Prefs.get(this);
        // Gives back the life spent in onCreate; lose has no matching refund.
        p.refundLife(); // une victoire rend sa vie
        // At least one star is awarded. Coins are WIN_COINS[stars - 1], doubled on a first win;
        // e.g. if WIN_COINS[1] were 60, a first two-star win pays 120.
        int stars = Math.max(1, engine.stars());
        // isFirstWin and bestScore are read before recordWin so they compare against the state
        // before this result is stored.
        boolean first = p.isFirstWin(levelNumber);
        int coins = GameConfig.WIN_COINS[stars - 1] * (first ? GameConfig.FIRST_WIN_MULTIPLIER : 1);
        boolean newBest = engine.score() > p.bestScore(levelNumber);
        // The star gain returned by recordWin feeds the star chest.
        int delta = p.recordWin(levelNumber, stars, engine.score());
        p.addCoins(coins);
        p.addChestStars(delta);

        p.addStat("rainbows", engine.rainbowsCreated);
        p.addStat("striped", engine.stripedCreated);
        p.addStat("puff", engine.puffCreated);
        p.addStat("icing", engine.icingCleared);
        p.setStatMax("max_chain", engine.maxChain);
        if (engine.maxChain >= 5) p.addStat("chain5", 1);
        if (stars == 3) p.addStat("three_stars", 1);

        // The win dialog opens after 900 ms. Next goes to the following level unless this is 150,
        // then closes; both buttons pass through AdManager first.
        handler.postDelayed(() -> Dialogs.levelWon(this, levelNumber, stars, engine.score(),
                coins, newBest,
                () -> AdManager.get().onLevelFinished(this, levelNumber, () -> {
                    if (levelNumber < GameConfig.LEVEL_COUNT) {
                        Intent i = new Intent(this, GameActivity.class);
                        i.putExtra(EXTRA_LEVEL, levelNumber + 1);
                        startActivity(i);
                    }
                    finish();
                }),
                () -> AdManager.get().onLevelFinished(this, levelNumber, this::finish)), 900);
    }

    private void onOutOfMoves() {
        // finished is not set here, so a paid continue returns to normal play.
        if (ended) return;
        stopTimer();
        handler.removeCallbacks(hintRunnable);
        Prefs p = Prefs.get(this);
        // The rewarded-ad continue is offered once per level and only when an ad is ready.
        boolean canAd = !extraMovesAdUsed && AdManager.get().isRewardedReady();
        Dialogs.outOfMoves(this, level.timed(), GameConfig.EXTRA_MOVES_COST,
                p.coins() >= GameConfig.EXTRA_MOVES_COST, canAd,
                () -> { if (p.spendCoins(GameConfig.EXTRA_MOVES_COST)) continueWithExtra(); },
                () -> AdManager.get().showRewarded(this, earned -> {
                    // The ad counts as used whether or not it paid out; an unearned ad reopens the
                    // options without the ad button.
                    extraMovesAdUsed = true;
                    if (earned) continueWithExtra();
                    else onOutOfMoves(); // pas de recompense : on rouvre les options
                }),
                this::lose);
    }

    private void continueWithExtra() {
        SoundManager.get(this).play(SoundManager.Sfx.LIFE_REFILL);
        // Timed levels get 15 more seconds and a restarted countdown; move levels get 5 moves,
        // whose events the board plays.
        if (level.timed()) {
            timeLeft += GameConfig.EXTRA_TIME_AMOUNT;
            movesText.setText(Ui.countdown(timeLeft * 1000L));
            engine.addMoves(0);
            startTimer();
        } else {
            board.play(engine.addMoves(GameConfig.EXTRA_MOVES_AMOUNT));
        }
        refreshHud(false);
        scheduleHint();
    }

    private ImageView hand;
    private boolean handActive;

    private void startHandTutorial() {
        // tuto main seulement tant que le joueur n'a pas depasse le premier niveau
        if ("swap".equals(level.tutorial)
                && Prefs.get(this).maxLevel() <= 1) {
            handActive = true;
            showToast(getString(R.string.tutorial_swap));
            board.post(this::animateHand);
        }
    }

    // la main glisse d'une case du coup conseille vers l'autre, en boucle
    private void animateHand() {
        // Slides the hand from the hint's first cell to its second, then loops every 200 ms. While
        // the board is busy it retries after 500 ms; with no hint it stops looping.
        if (handActive && !finished && !board.isBusy()) {
            HintFinder.Hint h = engine.hint();
            if (h == null) return;
            RectF ra = board.cellRect(h.a);
            RectF rb = board.cellRect(h.b);
            int[] loc = new int[2];
            board.getLocationInWindow(loc);
            View root = findViewById(android.R.id.content);
            int[] rootLoc = new int[2];
            root.getLocationInWindow(rootLoc);
            // Cell rects are in board coordinates, so the board's window position minus the
            // content root's converts them to root coordinates.
            float ox = loc[0] - rootLoc[0];
            float oy = loc[1] - rootLoc[1];
            hand.setVisibility(View.VISIBLE);
            // Offsets of 30% of the width and 10% of the height put the fingertip, not the image
            // corner, on the cell center.
            hand.setX(ra.centerX() + ox - hand.getWidth() * 0.3f);
            hand.setY(ra.centerY() + oy - hand.getHeight() * 0.1f);
            hand.animate().x(rb.centerX() + ox - hand.getWidth() * 0.3f)
                    .y(rb.centerY() + oy - hand.getHeight() * 0.1f)
                    .setDuration(900).setStartDelay(300)
                    .withEndAction(() -> {
                        if (handActive && !finished) board.postDelayed(this::animateHand, 200);
                    }).start();
            return;
        }
        if (handActive && !finished) board.postDelayed(this::animateHand, 500);
    }

    private void stopHandTutorial() {
        // Also cancels the running slide; the pending repost then sees handActive false and stops.
        if (!handActive) return;
        handActive = false;
        hand.animate().cancel();
        hand.setVisibility(View.GONE);
    }

    private void lose() {
        // Unlike onWin, no life is refunded, so the life spent in onCreate stays spent.
        ended = true;
        finished = true;
        board.setInputLocked(true);
        Prefs p = Prefs.get(this);
        p.addStat("levels_lost", 1);
        SoundManager.get(this).play(SoundManager.Sfx.LEVEL_LOSE);
        showFailed();
    }

    private void showFailed() {
        // Retry restarts through AdManager if lives remain. Otherwise, as in retry(), the failed
        // dialog shows again under the lives dialog, which restarts only after a life is gained;
        // quit closes via AdManager.
        Dialogs.levelFailed(this, levelNumber, Prefs.get(this).lives(), () -> {
            if (Prefs.get(this).lives() > 0) {
                AdManager.get().onLevelFinished(this, levelNumber, this::restart);
            } else {
                showFailed();
                Dialogs.lives(this, () -> { if (Prefs.get(this).lives() > 0) restart(); });
            }
        }, () -> AdManager.get().onLevelFinished(this, levelNumber, this::finish));
    }
}
