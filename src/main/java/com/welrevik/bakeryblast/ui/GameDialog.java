/*
 * Builds an in-game modal from the dialog_base layout. The constructor inflates and scales the
 * layout, looks up the title, content, button and close views, and makes the window transparent
 * and full screen. Callers then chain title, message, content, button and size before show. show
 * skips finishing activities, applies Ui.immersive to the dialog's own window before allowing
 * focus, and plays a pop-in. The activity's banner is hidden while the dialog is up, and px turns
 * design units into pixels through Ui.scale.
 */
package com.welrevik.bakeryblast.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrevik.bakeryblast.R;

/**
 * Code-assembled in-game modal built on the dialog_base layout. Sizes are given in design px and
 * scaled by {@link Ui#scale}.
 */
public class GameDialog extends Dialog {

  private final Activity activity;
  private final View root;
  private final LinearLayout content;
  private final LinearLayout buttons;
  private final GameButton title;
  private final View closeButton;
  private final View activityBanner;

  public GameDialog(Activity ctx) {
    super(ctx, R.style.GameDialog);
    this.activity = ctx;
    // This must run before setContentView, or the window feature cannot be requested.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    View layout = ctx.getLayoutInflater().inflate(R.layout.dialog_base, null);
    float s = Ui.scale(ctx);
    // The factor passed is Ui.scale divided by display density; a scale of 1.5 on a density of 3
    // gives 0.5.
    Ui.scaleTree(layout, s / ctx.getResources().getDisplayMetrics().density);
    setContentView(layout);
    root = layout.findViewById(R.id.dialog_root);
    title = layout.findViewById(R.id.dialog_title);
    content = layout.findViewById(R.id.dialog_content);
    buttons = layout.findViewById(R.id.dialog_buttons);
    closeButton = layout.findViewById(R.id.dialog_close);
    // Dismissing also runs onStop below, which shows the banner again.
    closeButton.setOnClickListener(v -> dismiss());

    // Hide the activity's banner while the dialog is showing. A Dialog keeps one show listener,
    // so a caller setting its own would replace this one; the banner comes back in onStop, which
    // leaves the dismiss listener to the callers.
    activityBanner = ctx.findViewById(com.welrevik.bakeryblast.R.id.banner_container);
    if (activityBanner != null) {
      setOnShowListener(d -> activityBanner.setVisibility(View.INVISIBLE));
    }

    Window w = getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The window fills the screen; size then centres the panel inside it.
      w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Not focusable until show() has applied immersive mode to the dialog's own window.
      w.setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      // The activity behind is dimmed to 35% brightness.
      w.setDimAmount(0.65f);
    }
  }

  public GameDialog title(int titleRes, int ribbonRes) {
    title.setText(titleRes);
    // The ribbon artwork is the title button's background.
    title.setBackgroundResource(ribbonRes);
    return this;
  }

  public GameDialog title(CharSequence t, int ribbonRes) {
    title.setText(t);
    title.setBackgroundResource(ribbonRes);
    return this;
  }

  public GameDialog closable(boolean closable) {
    closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
    // Hides the close button and also blocks back-press and outside-tap cancelling.
    setCancelable(closable);
    return this;
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    if (closeButton == null) return; // may be called before the close button is set up
    closeButton.setEnabled(cancelable);
    // When not cancelable the close button is dimmed and cannot be pressed.
    closeButton.setAlpha(cancelable ? 1f : 0.4f);
  }

  public GameDialog message(CharSequence text) {
    // The message is a non-clickable GameButton, so it uses the game font and outline with no
    // press effect. Having no background, it is skipped by fitText unless limited to one line.
    GameButton msg = new GameButton(activity);
    msg.setClickable(false);
    msg.setText(text);
    msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(34));
    msg.setLineSpacing(px(6), 1f);
    content.addView(
        msg,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return this;
  }

  public GameDialog content(View v) {
    // The view is added with its own layout params, or LinearLayout defaults if it has none.
    content.addView(v);
    return this;
  }

  public LinearLayout contentArea() {
    return content;
  }

  public GameButton button(int bgRes, CharSequence text, View.OnClickListener l) {
    // Returns the button, so callers can disable or relabel it later.
    GameButton b = new GameButton(activity);
    b.setBackgroundResource(bgRes);
    b.setText(text);
    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(36));
    // Raises the label by px(10) above centre within the button.
    b.setPadding(0, 0, 0, (int) px(10));
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams((int) px(300), (int) px(128));
    lp.setMargins((int) px(14), 0, (int) px(14), 0);
    b.setOnClickListener(l);
    buttons.addView(b, lp);
    return b;
  }

  public GameDialog size(float wDp, float hDp) {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
    // Width and height go through px like every other size here.
    lp.width = (int) px(wDp);
    lp.height = (int) px(hDp);
    lp.gravity = Gravity.CENTER;
    root.setLayoutParams(lp);

    ViewGroup.LayoutParams tl = title.getLayoutParams();
    // The ribbon is at most 720 units wide, or 74% of the dialog if less, and keeps a 720:161
    // shape. A width of 800 gives 592 wide and about 132 high.
    float rw = Math.min(720, 0.74f * wDp);
    tl.width = (int) px(rw);
    tl.height = (int) px(161f * rw / 720f);
    title.setLayoutParams(tl);
    return this;
  }

  public float px(float v) {
    // The scale is read from Ui.scale on each call rather than cached.
    return Ui.scale(activity) * v;
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (activityBanner != null) activityBanner.setVisibility(View.VISIBLE);
  }

  @Override
  public void show() {
    // Adding a window for a finishing or destroyed activity fails, so show does nothing then.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    super.show();
    Window w = getWindow();
    if (w != null) {
      // Apply immersive mode to the dialog's own window, then let it take focus.
      Ui.immersive(w);
      w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    // The panel starts at 70% size and fully transparent, then grows with a slight overshoot over
    // 220 ms.
    root.setScaleX(0.7f);
    root.setScaleY(0.7f);
    root.setAlpha(0f);
    root.animate()
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(220)
        .setInterpolator(new OvershootInterpolator(1.4f))
        .start();
  }
}
