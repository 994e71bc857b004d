/*
 * Shared set-up for the screen tests: clears the Prefs, SoundManager, AdManager and BillingManager
 * singletons before each test, and gives the tests a player's hands: tapping a view by its text in
 * a screen or dialog, touching board cells, letting the main looper run while the BoardView draws
 * frames, and reading private state by reflection.
 */
package com.welrevik.bakeryblast.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.billing.BillingManager;
import com.welrevik.bakeryblast.core.BoardEngine;
import com.welrevik.bakeryblast.core.Pos;
import com.welrevik.bakeryblast.economy.Prefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welrevik.bakeryblast.economy") // Prefs reads the test clock
public abstract class ScreenTestBase {

    Prefs prefs;

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {Prefs.class, SoundManager.class, AdManager.class,
                BillingManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        prefs = Prefs.get(RuntimeEnvironment.getApplication());
        // Frames come only as the test moves the clock; otherwise an endless animation (the
        // daily reward's pulsing card) would keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Dialog dialog() {
        idle(10);
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** The first TextView in the tree whose text is t, or null. */
    static TextView find(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = find(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        return null;
    }

    static TextView find(Dialog d, String t) {
        return find(d.getWindow().getDecorView(), t);
    }

    /** Taps the view showing text t, or the row holding it when the row takes the click. */
    static void tap(View root, String t) {
        View v = find(root, t);
        assertNotNull("no view reads '" + t + "'", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(10);
    }

    static void tap(Dialog d, String t) {
        tap(d.getWindow().getDecorView(), t);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts a screen as Android would and lets its first frames (layout) run. */
    static <T extends Activity> T start(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle(50);
        return a;
    }

    static GameActivity startGame(int level) {
        return start(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GameActivity.class).putExtra(GameActivity.EXTRA_LEVEL, level));
    }

    static BoardEngine engine(GameActivity g) {
        return get(g, "engine");
    }

    static BoardView board(GameActivity g) {
        return g.findViewById(R.id.board);
    }

    /** A finger down and up at the centre of a cell. */
    static void touch(BoardView b, Pos p) {
        RectF r = b.cellRect(p);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0);
            b.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Swaps two cells by tapping one then the other, and plays the move out. */
    static void swap(GameActivity g, Pos a, Pos b) {
        touch(board(g), a);
        touch(board(g), b);
        drain(board(g));
    }

    /** Draws frames while the clock runs until the board's event playback is over. */
    static void drain(BoardView b) {
        for (int i = 0; i < 5000 && b.isBusy(); i++) {
            b.draw(new Canvas()); // a fresh canvas: Robolectric's keeps a log of every draw
            idle(16);
        }
        idle(400);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            return (T) field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new AssertionError("no field " + name);
    }
}
