/*
 * The level map screen. onCreate inflates the layout, shifts the HUD out of the cutout with a
 * growing band, and reads episode names from assets. It points the shop, lives and chest buttons
 * at Dialogs with refresh as the callback, then starts the banner and scrolls to the frontier
 * level. onResume restarts menu music, refreshes the map and HUD, and runs a once-per-second
 * ticker for the lives countdown. It also recentres the map and may show an episode card or rating
 * prompt. A tapped level opens the pre-level dialog, which launches GameActivity only if the
 * player has lives.
 */
package com.welrevik.bakeryblast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.LevelLoader;
import com.welrevik.bakeryblast.economy.Prefs;

import java.io.InputStream;

import org.json.JSONArray;

/** Level map screen with a HUD for lives, coins and the star chest. */
public class MapActivity extends BaseActivity implements MapView.Listener {

  private MapView map;
  private ScrollView scroll;
  private TextView coins;
  private TextView lives;
  private TextView chestText;
  private String[] episodeNames = new String[0];

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(com.welrevik.bakeryblast.ui.Ui.inflate(this, R.layout.activity_map, null));
    map = findViewById(R.id.map_view);
    scroll = findViewById(R.id.map_scroll);
    coins = findViewById(R.id.coin_text);
    lives = findViewById(R.id.life_text);
    chestText = findViewById(R.id.chest_text);
    // The hud_band grows by the inset, and the back button, pills and chest button move down by
    // it.
    keepOutOfCutoutWithBand(
        R.id.hud_band, R.id.btn_back, R.id.life_pill, R.id.coin_pill, R.id.btn_chest);

    // Episode names from the level library.
    try (InputStream is = getAssets().open("levels/episodes.json")) {
      // If anything fails before the array is sized, the names stay an empty array; a failure
      // mid-loop leaves later entries null.
      JSONArray arr = new JSONArray(LevelLoader.readAll(is));
      episodeNames = new String[arr.length()];
      for (int i = 0; i < arr.length(); i++)
        episodeNames[i] = arr.getJSONObject(i).getString("name");
    } catch (Exception ignored) {
    }
    map.setEpisodeNames(episodeNames);
    map.setListener(this);

    findViewById(R.id.btn_back)
        .setOnClickListener(
            v -> {
              click();
              finish();
            });
    findViewById(R.id.btn_shop).setOnClickListener(v -> {
      click();
      // Each dialog gets refresh as its callback, so the HUD updates after a purchase or claim.
      Dialogs.shop(this, this::refresh);
    });
    findViewById(R.id.btn_lives)
        .setOnClickListener(v -> {
          click();
          Dialogs.lives(this, this::refresh);
        });
    findViewById(R.id.btn_chest)
        .setOnClickListener(v -> {
          click();
          Dialogs.starChest(this, this::refresh);
        });
    ViewGroup banner = findViewById(R.id.banner_container);
    // Posted so the banner is shown after the container has been laid out.
    banner.post(() -> AdManager.get().showBanner(this, banner));
    // Land on the player's current frontier level, not the top of the map.
    scroll.post(this::scrollToCurrent);
  }

  private void scrollToCurrent() {
    // Centres the frontier node: nodeY 2400 with a 1000 px scroll view gives 1900, and results
    // below 0 clamp to the top.
    int y = map.nodeY(Prefs.get(this).maxLevel()) - scroll.getHeight() / 2;
    scroll.scrollTo(0, Math.max(0, y));
  }

  /**
   * Re-posts itself on the lives view every second until onPause removes it.
   */
  private final Runnable ticker =
      new Runnable() {
        @Override
        public void run() {
          refresh();
          lives.postDelayed(this, 1000);
        }
      };

  @Override
  protected void onResume() {
    super.onResume();
    SoundManager.get(this).playMusic(R.raw.music_menu);
    map.refresh();
    refresh();
    // Removing first keeps a second resume from starting a parallel ticker chain.
    lives.removeCallbacks(ticker);
    lives.postDelayed(ticker, 1000);
    scroll.post(() -> {
      // The same centring as scrollToCurrent, but animated, since the frontier may have moved
      // while away.
      scroll.smoothScrollTo(0, Math.max(0, map.nodeY(Prefs.get(this).maxLevel()) - scroll.getHeight() / 2));
      maybeShowEpisodeCard();
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    lives.removeCallbacks(ticker);
  }

  /** One-time unlock card per new episode, plus a one-time rate-us nudge. */
  private void maybeShowEpisodeCard() {
    Prefs p = Prefs.get(this);
    // Thirty levels per episode: maxLevel 30 gives episode 1, 31 gives 2, 61 gives 3.
    int ep = (p.maxLevel() - 1) / GameConfig.LEVELS_PER_EPISODE + 1;
    // Episode 1 gets no card. The tip is marked seen before the dialog opens, so each card shows
    // once even if dismissed at once.
    if (ep > 1 && !p.tipSeen("episode_" + ep)) {
      p.setTipSeen("episode_" + ep);
      // If the name list is too short, an empty name is passed.
      String name = ep - 1 < episodeNames.length ? episodeNames[ep - 1] : "";
      Dialogs.episodeUnlocked(this, ep, name);
    } else if (p.maxLevel() > GameConfig.RATE_US_AFTER_LEVEL && !p.rateAsked()) {
      // A seasoned player — nudge once for a rating.
      p.setRateAsked();
      Dialogs.rateUs(this);
    }
  }

  private void refresh() {
    Prefs p = Prefs.get(this);
    coins.setText(Ui.coins(p.coins()));
    int l = p.lives();
    // Unlimited lives show infinity, five or more show the count alone, and fewer show the count
    // with a countdown to the next life.
    if (p.unlimitedLives()) lives.setText(R.string.infinity);
    else if (l >= GameConfig.MAX_LIVES) lives.setText(String.valueOf(l));
    else lives.setText(getString(R.string.lives_timer, l, Ui.countdown(p.nextLifeIn())));
    // The shown progress is capped at 25 of 25 even when more stars are stored.
    chestText.setText(getString(R.string.progress_n,
        Math.min(GameConfig.STAR_CHEST_STARS, p.chestStars()), GameConfig.STAR_CHEST_STARS));
    // The chest icon goes to full opacity once 25 stars are collected.
    findViewById(R.id.chest_icon).setAlpha(p.chestStars() >= GameConfig.STAR_CHEST_STARS ? 1f : 0.85f);
  }

  @Override
  public void onLevelTapped(int level) {
    click();
    Dialogs.preLevel(
        this,
        level,
        (extraMoves, striped, rainbow) -> {
          Prefs p = Prefs.get(this);
          // Lives are checked when the pre-level dialog confirms, not at the tap, and the lives
          // dialog opens instead if none are left.
          if (p.lives() <= 0) {
            Dialogs.lives(this, this::refresh);
            return;
          }
          Intent intent = new Intent(this, GameActivity.class);
          // The level and the three values from the pre-level dialog go to GameActivity as intent
          // extras.
          intent.putExtra(GameActivity.EXTRA_LEVEL, level);
          intent.putExtra(GameActivity.EXTRA_PRE_MOVES, extraMoves);
          intent.putExtra(GameActivity.EXTRA_PRE_STRIPED, striped);
          intent.putExtra(GameActivity.EXTRA_PRE_RAINBOW, rainbow);
          startActivity(intent);
        });
  }
}
