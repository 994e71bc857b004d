/*
 * The lucky-spin wheel of Dialogs.spin. It draws one slice per GameConfig.WHEEL_PRIZES row with the
 * prize's words on the rotating face, with a fixed frame behind it and a hub and a pointer (at the
 * top) over it. spinTo turns the wheel from its current angle by WheelMath.travel with several full
 * turns, ticks as slices pass the pointer, and when it stops calls back with WheelMath.sliceAt of
 * the final angle, which is the slice asked for. Slice i is under the pointer at rotation -i*360/n.
 */
package com.welrevik.bakeryblast.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.WheelMath;

import java.util.Random;

/** Prize wheel that spins to a chosen slice. */
public class WheelView extends View {

    /** Receives the slice under the pointer once the wheel has stopped. */
    public interface Callback { void onSpun(int slice); }

    private static final int TURNS = 5;
    private static final long SPIN_MS = 4200;
    private static final int[] SLICE_COLORS = {0xFFFFE3A0, 0xFFFFB3C8};

    private final Drawable face, frame, hub, pointer;
    private final String[] labels = new String[GameConfig.WHEEL_PRIZES.length];
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private boolean spinning;
    private int lastSlice;

    public WheelView(Activity a) {
        super(a);
        face = ResourcesCompat.getDrawable(getResources(), R.drawable.wheel_face, null);
        frame = ResourcesCompat.getDrawable(getResources(), R.drawable.wheel_frame, null);
        hub = ResourcesCompat.getDrawable(getResources(), R.drawable.wheel_hub, null);
        pointer = ResourcesCompat.getDrawable(getResources(), R.drawable.wheel_pointer, null);
        for (int i = 0; i < labels.length; i++) {
            int[] rw = GameConfig.WHEEL_PRIZES[i];
            // Rows are {coins, boosterId, lives}, one booster at most, as Dialogs.spin grants them.
            labels[i] = Dialogs.rewardText(a, rw[0], rw[1], 1, rw[2]);
        }
        Ui.applyGameFont(a, text);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(a.getColor(R.color.text_dark));
    }

    public boolean isSpinning() { return spinning; }

    public void spinTo(int slice, Callback cb) {
        int n = labels.length;
        // A little play inside the slice, well short of its edges.
        float jitter = (new Random().nextFloat() - 0.5f) * 0.6f * 360f / n;
        float start = angle;
        float travel = WheelMath.travel(start, slice, n, TURNS, jitter);
        spinning = true;
        lastSlice = WheelMath.sliceAt(start, n);
        ValueAnimator va = ValueAnimator.ofFloat(0f, travel);
        va.setDuration(SPIN_MS);
        va.setInterpolator(new DecelerateInterpolator(2f));
        va.addUpdateListener(v -> {
            angle = start + (float) v.getAnimatedValue();
            int at = WheelMath.sliceAt(angle, n);
            if (at != lastSlice) {
                lastSlice = at;
                SoundManager.get(getContext()).play(SoundManager.Sfx.SPIN_TICK);
            }
            invalidate();
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                angle = start + travel;
                spinning = false;
                cb.onSpun(WheelMath.sliceAt(angle, n));
            }
        });
        va.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = labels.length;
        float sliceDeg = 360f / n;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) * 0.44f;
        // The frame sits behind the face, so it shows as a rim around it.
        put(frame, cx, cy, r * 2.1f, canvas);
        canvas.save();
        canvas.rotate(angle, cx, cy);
        put(face, cx, cy, r * 2, canvas);
        oval.set(cx - r * 0.94f, cy - r * 0.94f, cx + r * 0.94f, cy + r * 0.94f);
        for (int i = 0; i < n; i++) {
            // Slice i is centred i slices clockwise from the top; drawArc counts from 3 o'clock.
            fill.setColor(SLICE_COLORS[i % 2]);
            canvas.drawArc(oval, -90 + i * sliceDeg - sliceDeg / 2, sliceDeg, true, fill);
            // The words run along the slice's radius, from the hub outward.
            canvas.save();
            canvas.rotate(i * sliceDeg - 90, cx, cy);
            // Long words shrink to fit between the hub and the rim.
            text.setTextSize(r * 0.12f);
            text.setTextSize(Math.min(r * 0.12f, r * 0.12f * r * 0.68f / text.measureText(labels[i])));
            canvas.drawText(labels[i], cx + r * 0.58f, cy + text.getTextSize() / 3, text);
            canvas.restore();
        }
        canvas.restore();
        put(hub, cx, cy, r * 0.3f, canvas);
        put(pointer, cx, cy - r, r * 0.28f, canvas);
    }

    private void put(Drawable d, float cx, float cy, float size, Canvas canvas) {
        d.setBounds(Math.round(cx - size / 2), Math.round(cy - size / 2),
                Math.round(cx + size / 2), Math.round(cy + size / 2));
        d.draw(canvas);
    }
}
