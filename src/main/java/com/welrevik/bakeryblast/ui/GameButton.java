/*
 * A text view that acts as a game button. Its constructor applies the game font, centres the text
 * and makes it white unless the XML says otherwise, and records the starting text size. After a
 * layout change or text change it posts fitText, which shrinks the size so the widest line fits
 * the width. The fitting flag keeps that shrink from replacing the recorded base, so the label can
 * grow back later. Light text gets a stroke outline drawn under the normal fill, and presses scale
 * the view and play a sound.
 */
package com.welrevik.bakeryblast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.welrevik.bakeryblast.audio.SoundManager;

/**
 * Text button in the game font. Its artwork comes from the background drawable; light labels get
 * a coloured outline drawn beneath the fill.
 */
public class GameButton extends AppCompatTextView {

  public GameButton(Context context) {
    this(context, null);
  }

  public GameButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    com.welrevik.bakeryblast.ui.Ui.applyGameFont(this);
    // Center the label and use white text unless the XML sets gravity or textColor.
    final String ns = "http://schemas.android.com/apk/res/android";
    // getAttributeValue sees only attributes written on the XML tag itself; a gravity or textColor
    // coming from a style is not detected.
    if (attrs == null || attrs.getAttributeValue(ns, "gravity") == null)
      setGravity(android.view.Gravity.CENTER);
    setIncludeFontPadding(false);
    if (attrs == null || attrs.getAttributeValue(ns, "textColor") == null) setTextColor(0xFFFFFFFF);
    // The base size is in pixels and is the size fitText shrinks from; setTextSize updates it.
    baseTextSize = getTextSize();
    // Shadow scales with the text: for 40 px text the radius is 2.4 px and the offset is 2 px
    // down.
    setShadowLayer(getTextSize() * 0.06f, 0f, getTextSize() * 0.05f, 0x55000000);
  }

  private boolean fitting;
  private float baseTextSize;

  @Override
  public void setTextSize(int unit, float size) {
    super.setTextSize(unit, size);
    // A size set from outside becomes the new base. A size applied by fitText must not, or the
    // label could only ever shrink.
    if (!fitting) baseTextSize = getTextSize();
  }

  @Override
  protected void onTextChanged(
      @androidx.annotation.Nullable CharSequence t, int s, int b, int c) {
    super.onTextChanged(t, s, b, c);
    // Before the first layout the width is 0, and the onLayout path fits the text anyway. Posting
    // lets the text change finish first.
    if (getWidth() > 0) post(this::fitText);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (changed) post(this::fitText);
  }

  /** Shrink the label (only) so the longest line never overflows the button's width. */
  private void fitText() {
    // A wrap_content width grows with the text, so there is nothing to fit.
    if (getLayoutParams() == null || getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
      return;
    if (getBackground() == null && getMaxLines() != 1) return; // plain multi-line text keeps its size
    // Keeps a margin of 30% of the base size: a 300 px wide button with no padding and a 40 px
    // base gives 288 px.
    float avail = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()
        - baseTextSize * 0.3f;
    if (avail <= 0 || baseTextSize <= 0) return;
    // Measures with a copy, so setting the base size does not change the paint used to draw.
    Paint p = new Paint(getPaint());
    p.setTextSize(baseTextSize);
    float widest = 0;
    for (String line : getText().toString().split("\n"))
      widest = Math.max(widest, p.measureText(line));
    // Scales the size roughly in proportion to width: widest 360 px, avail 288 px and base 40 px
    // give 32 px. A fitting label stays at base.
    float target = widest > avail ? baseTextSize * avail / widest : baseTextSize;
    // The 0.5 px tolerance skips needless resizes. Each resize relayouts and can post fitText
    // again.
    if (Math.abs(target - getTextSize()) > 0.5f) {
      fitting = true;
      // Goes straight to super with the flag set, so baseTextSize keeps the unshrunk value.
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
      fitting = false;
    }
  }

  private static boolean isLight(int c) {
    // Weighted brightness on a 0 to 255 scale. White gives 255 and counts as light; pure red gives
    // about 76 and does not.
    return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c) > 150;
  }

  private int outlineColor = 0xFF2A1A05;

  public void setOutlineColor(int c) {
    outlineColor = c;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Layout layout = getLayout();
    int color = getCurrentTextColor();
    boolean light = isLight(color);
    // The outline pass runs only for a light colour and a laid-out, non-empty label.
    if (layout != null && getText().length() > 0 && light) {
      android.text.TextPaint paint = getPaint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      // A stroke of 8.5% of the size, 3.4 px for 40 px text, centred on the glyph edges.
      paint.setStrokeWidth(getTextSize() * 0.085f);
      paint.setColor(outlineColor);
      int tb = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
      // Repeats TextView's vertical centring offset, so the outline lines up with the fill drawn
      // by super.onDraw.
      float dy = (getGravity() & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.CENTER_VERTICAL
          ? (tb - layout.getHeight()) / 2f
          : 0;
      canvas.save();
      canvas.translate(getCompoundPaddingLeft() + getScrollX(), getExtendedPaddingTop() + dy);
      layout.draw(canvas);
      canvas.restore();
      // Puts the style back to FILL, so super.onDraw paints the normal glyphs over the stroke.
      paint.setStyle(Paint.Style.FILL);
    }
    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Non-clickable or disabled instances, such as dialog messages, get no press animation or
    // sound.
    if (!isClickable() || !isEnabled()) return super.onTouchEvent(ev);
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        animate().scaleX(0.93f).scaleY(0.93f).setDuration(70).start();
        break;
      // Falls through on purpose: a release plays the sound and then shares the scale-back with
      // cancel, which only scales back.
      case MotionEvent.ACTION_UP:
        SoundManager.get(getContext()).play(SoundManager.Sfx.BUTTON);
      case MotionEvent.ACTION_CANCEL:
        animate().scaleX(1f).scaleY(1f).setDuration(110).start();
        break;
    }
    // Click dispatch is still left to the base class.
    return super.onTouchEvent(ev);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabled buttons are drawn at 45% opacity.
    setAlpha(enabled ? 1f : 0.45f);
  }
}
