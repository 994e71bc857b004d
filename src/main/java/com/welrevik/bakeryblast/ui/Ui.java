/*
 * Shared screen helpers. Layouts and dialogs are written in design units for a screen 1080 units
 * wide: scale turns one unit into pixels for the current screen width, px rounds that, and
 * inflate/scaleTree resize an inflated layout written in those units as dp. It also formats numbers,
 * coin amounts and countdowns, applies the game font and hides the system bars of a window.
 */
package com.welrevik.bakeryblast.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.welrevik.bakeryblast.R;

import java.util.Locale;

/** Design-unit scaling, formatting, font and window helpers. */
public final class Ui {

    /** Width of the design canvas in units. */
    private static final float DESIGN_WIDTH = 1080f;

    private Ui() {}

    /** Pixels per design unit on this screen. */
    public static float scale(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    /** Design units to whole pixels. */
    public static int px(Context c, float units) {
        return Math.round(scale(c) * units);
    }

    /**
     * Inflates a layout with the parent's layout params but does not attach it, then scales it the
     * way GameDialog scales dialog_base, since layouts give design units as dp.
     */
    public static View inflate(Activity a, int layout, ViewGroup parent) {
        View v = a.getLayoutInflater().inflate(layout, parent, false);
        scaleTree(v, scale(a) / a.getResources().getDisplayMetrics().density);
        return v;
    }

    /** Multiplies the fixed sizes, margins, paddings and text sizes of a view tree by f. */
    public static void scaleTree(View v, float f) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
            if (lp.width > 0) lp.width = Math.round(lp.width * f);
            if (lp.height > 0) lp.height = Math.round(lp.height * f);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                // Start and end are read first: once unset, they report the left and right margins.
                // The fields are set directly, so margins the layout left unset stay unset.
                boolean relative = m.isMarginRelative();
                int start = m.getMarginStart(), end = m.getMarginEnd();
                m.leftMargin = Math.round(m.leftMargin * f);
                m.topMargin = Math.round(m.topMargin * f);
                m.rightMargin = Math.round(m.rightMargin * f);
                m.bottomMargin = Math.round(m.bottomMargin * f);
                if (relative) {
                    m.setMarginStart(Math.round(start * f));
                    m.setMarginEnd(Math.round(end * f));
                }
            }
        }
        v.setPadding(Math.round(v.getPaddingLeft() * f), Math.round(v.getPaddingTop() * f),
                Math.round(v.getPaddingRight() * f), Math.round(v.getPaddingBottom() * f));
        v.setMinimumWidth(Math.round(v.getMinimumWidth() * f));
        v.setMinimumHeight(Math.round(v.getMinimumHeight() * f));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * f);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scaleTree(g.getChildAt(i), f);
        }
    }

    /** Grouped thousands: 12500 gives "12,500". */
    public static String num(int n) {
        return String.format(Locale.US, "%,d", n);
    }

    /** A coin balance, grouped like num. */
    public static String coins(int n) {
        return num(n);
    }

    /** m:ss, or h:mm:ss when there are hours; negative times read 0:00. */
    public static String countdown(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = s / 60 % 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    public static void applyGameFont(TextView t) {
        t.setTypeface(ResourcesCompat.getFont(t.getContext(), R.font.game_font));
    }

    public static void applyGameFont(Context c, Paint p) {
        p.setTypeface(ResourcesCompat.getFont(c, R.font.game_font));
    }

    /** Hides the system bars of this window; a swipe shows them for a moment only. */
    public static void immersive(Window w) {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
