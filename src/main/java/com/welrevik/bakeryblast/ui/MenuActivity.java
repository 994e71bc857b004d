/*
 * The launcher: the main menu. onCreate starts billing and, behind the consent step, the ads with
 * the menu banner, then wires Play to the map and the other buttons to their Dialogs, each with a
 * refresh of the pills as callback where the call takes one. Buttons of features switched off in
 * GameConfig are hidden. onResume plays the menu music and refreshes the coin and life pills and
 * the badges that show while a daily reward can be claimed or a free spin is waiting.
 */
package com.welrevik.bakeryblast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.billing.BillingManager;
import com.welrevik.bakeryblast.config.AdConfig;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.economy.Prefs;

/** Main menu screen. */
public class MenuActivity extends BaseActivity {

  private TextView coins;
  private TextView lives;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(Ui.inflate(this, R.layout.activity_menu, null));
    coins = findViewById(R.id.coin_text);
    lives = findViewById(R.id.life_text);
    keepOutOfCutout(R.id.coin_pill, R.id.life_pill);

    if (BillingManager.get().isEnabled()) BillingManager.get().init(this);
    ViewGroup banner = findViewById(R.id.banner_container);
    if (AdConfig.ADS_ENABLED) {
      AdManager.get().init(this, () -> {
        if (AdConfig.BANNER_ON_MENU) AdManager.get().showBanner(this, banner);
      });
    }

    findViewById(R.id.btn_play).setOnClickListener(v -> {
      click();
      startActivity(new Intent(this, MapActivity.class));
    });
    bind(R.id.btn_daily, GameConfig.DAILY_REWARD_ENABLED, () -> Dialogs.daily(this, this::refresh));
    bind(R.id.btn_spin, GameConfig.LUCKY_WHEEL_ENABLED, () -> Dialogs.spin(this, this::refresh));
    bind(R.id.btn_shop, true, () -> Dialogs.shop(this, this::refresh));
    bind(R.id.btn_lives, true, () -> Dialogs.lives(this, this::refresh));
    bind(R.id.btn_achievements, GameConfig.ACHIEVEMENTS_ENABLED, () -> Dialogs.achievements(this));
    bind(R.id.btn_settings, true, () -> Dialogs.settings(this, this::refresh));
    bind(R.id.btn_how_to_play, true, () -> Dialogs.howToPlay(this));
  }

  private void bind(int id, boolean enabled, Runnable open) {
    View v = findViewById(id);
    v.setVisibility(enabled ? View.VISIBLE : View.GONE);
    v.setOnClickListener(x -> {
      click();
      open.run();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    SoundManager.get(this).playMusic(R.raw.music_menu);
    refresh();
  }

  /** Dialogs that take no callback (achievements) close into a focus gain: the pills catch up. */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) refresh();
  }

  private void refresh() {
    Prefs p = Prefs.get(this);
    coins.setText(Ui.coins(p.coins()));
    if (p.unlimitedLives()) lives.setText(R.string.infinity);
    else lives.setText(String.valueOf(p.lives()));
    findViewById(R.id.badge_daily).setVisibility(
        GameConfig.DAILY_REWARD_ENABLED && p.dailyIndexAvailable() >= 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.badge_spin).setVisibility(
        GameConfig.LUCKY_WHEEL_ENABLED && p.freeSpinAvailable() ? View.VISIBLE : View.GONE);
  }
}
