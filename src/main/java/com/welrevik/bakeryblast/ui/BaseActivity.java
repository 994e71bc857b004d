/*
 * Base for the game's screens. On creation it keeps the display awake and lets content draw behind
 * the system bars, and each time the window regains focus it hides the bars again. Subclasses call
 * keepOutOfCutout or keepOutOfCutoutWithBand after setContentView to push chosen views below the
 * cutout. Resume, pause and destroy drive music through SoundManager and the banner_container view
 * through AdManager.
 */
package com.welrevik.bakeryblast.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.welrevik.bakeryblast.audio.SoundManager;

/** Shared screen behaviour: immersive fullscreen, cutout insets, banner and music lifecycle. */
public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Content is laid out under the status bar and cutout from here on, which is why views that
    // must stay visible are shifted by keepOutOfCutoutWithBand.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
  }

  /**
   * Keep the given views below the display cutout / status bar by shifting them down. The
   * optional band view grows in height by the same amount.
   */
  protected void keepOutOfCutout(int... viewIds) {
    // A bandId of 0 means no band is resized.
    keepOutOfCutoutWithBand(0, viewIds);
  }

  protected void keepOutOfCutoutWithBand(int bandId, int... viewIds) {
    // The listener sits on the content root and looks views up inside the callback, so the ids
    // only need to exist when insets are dispatched.
    View root = findViewById(android.R.id.content);
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      // Takes the larger of the two insets, so a cutout of 80 px with a 63 px status bar gives 80.
      // getInsets reports insets for bars that are currently shown, so hidden bars add nothing
      // beyond the cutout.
      int top =
          Math.max(
              insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout()).top,
              insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars()).top);
      View band = bandId == 0 ? null : findViewById(bandId);
      if (band != null) {
        // The original height is cached in a tag on the first pass, so repeated inset passes add
        // to that base and do not accumulate: a 120 px band with top 80 becomes 200 px on every
        // pass, never 280.
        Object bandBase = band.getTag(com.welrevik.bakeryblast.R.id.tag_base_top);
        if (bandBase == null) {
          bandBase = band.getLayoutParams().height;
          band.setTag(com.welrevik.bakeryblast.R.id.tag_base_top, bandBase);
        }
        band.getLayoutParams().height = (int) bandBase + top;
        band.requestLayout();
      }
      for (int id : viewIds) {
        View view = findViewById(id);
        if (view == null) continue;
        Object base = view.getTag(com.welrevik.bakeryblast.R.id.tag_base_top);
        // Views with margin params are shifted by top margin; other views get extra top padding.
        // Either way the first value seen is kept as the base.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
          if (base == null) {
            base = mp.topMargin;
            view.setTag(com.welrevik.bakeryblast.R.id.tag_base_top, base);
          }
          mp.topMargin = (int) base + top;
          // Setting the params again is what triggers a relayout with the new margin.
          view.setLayoutParams(mp);
        } else {
          if (base == null) {
            base = view.getPaddingTop();
            view.setTag(com.welrevik.bakeryblast.R.id.tag_base_top, base);
          }
          view.setPadding(view.getPaddingLeft(), (int) base + top, view.getPaddingRight(),
              view.getPaddingBottom());
        }
      }
      // Insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    // Forces a dispatch now, so the shift applies even if insets were already delivered before the
    // listener was attached.
    androidx.core.view.ViewCompat.requestApplyInsets(root);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars can come back after a swipe or a dialog, so they are hidden again on every focus gain.
    if (hasFocus) hideSystemBars();
  }

  protected void hideSystemBars() {
    View decor = getWindow().getDecorView();
    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), decor);
    c.hide(WindowInsetsCompat.Type.systemBars());
    // A swipe shows the bars only temporarily; they hide again by themselves.
    c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SoundManager.get(this).resumeMusic();
    com.welrevik.bakeryblast.ads.AdManager.get()
        .resumeBanner(this, findViewById(com.welrevik.bakeryblast.R.id.banner_container));
  }

  @Override
  protected void onPause() {
    super.onPause();
    SoundManager.get(this).pauseMusic();
    com.welrevik.bakeryblast.ads.AdManager.get()
        .pauseBanner(findViewById(com.welrevik.bakeryblast.R.id.banner_container));
  }

  @Override
  protected void onDestroy() {
    com.welrevik.bakeryblast.ads.AdManager.get()
        .hideBanner(findViewById(com.welrevik.bakeryblast.R.id.banner_container));
    super.onDestroy();
  }

  /**
   * Only plays the button sound; used from click listeners on views.
   */
  protected void click() {
    SoundManager.get(this).play(SoundManager.Sfx.BUTTON);
  }
}
