/*
 * Plays short game sounds through one shared SoundPool and a single looping music track, checking
 * the player's sound, music and vibration settings on every call. All effects are loaded once when
 * the instance is built and indexed by enum ordinal, so a play only looks up an id. The requested
 * track is remembered in musicRes even while music is off or stopped, so resumeMusic can start it
 * again later.
 */
package com.welrevik.bakeryblast.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.economy.Prefs;

/** SoundPool one-shots + looping background MediaPlayer, both gated by prefs. */
public final class SoundManager {

    /**
     * Each constant carries its raw resource; the declaration order sets its slot in ids.
     */
    public enum Sfx {
        BUTTON(R.raw.sfx_button), SWAP(R.raw.sfx_swap), INVALID_SWAP(R.raw.sfx_invalid_swap),
        POP_1(R.raw.sfx_pop_1), POP_2(R.raw.sfx_pop_2), POP_3(R.raw.sfx_pop_3),
        POP_4(R.raw.sfx_pop_4), POP_5(R.raw.sfx_pop_5),
        SPECIAL_CREATE(R.raw.sfx_special_create),
        STRIPED_BLAST(R.raw.sfx_striped_blast), PUFF_BLAST(R.raw.sfx_puff_blast),
        COLOR_BOMB(R.raw.sfx_color_bomb), ICING_CLEAR(R.raw.sfx_icing_clear),
        CRATE_BREAK(R.raw.sfx_crate_break), SYRUP_SPREAD(R.raw.sfx_syrup_spread),
        LOCK_BREAK(R.raw.sfx_lock_break), INGREDIENT_COLLECT(R.raw.sfx_ingredient_collect),
        INGREDIENT_DROP(R.raw.sfx_ingredient_drop), SHUFFLE(R.raw.sfx_shuffle),
        HINT(R.raw.sfx_hint), LEVEL_WIN(R.raw.sfx_level_win),
        LEVEL_LOSE(R.raw.sfx_level_lose), STAR(R.raw.sfx_star), COIN(R.raw.sfx_coin),
        SPIN_TICK(R.raw.sfx_spin_tick), SPIN_WIN(R.raw.sfx_spin_win),
        CHEST_OPEN(R.raw.sfx_chest_open), LIFE_REFILL(R.raw.sfx_life_refill);

        final int res;
        Sfx(int res) { this.res = res; }
    }

    private static final Sfx[] POPS = {Sfx.POP_1, Sfx.POP_2, Sfx.POP_3, Sfx.POP_4, Sfx.POP_5};

    private static SoundManager instance;
    /**
     * Singleton; only the application context of the first caller is kept.
     */
    public static synchronized SoundManager get(Context c) {
        if (instance == null) instance = new SoundManager(c);
        return instance;
    }

    private final Context app;
    private final SoundPool pool;
    /**
     * Sized from values(), so a new constant always gets a slot.
     */
    private final int[] ids = new int[Sfx.values().length];
    private MediaPlayer music;
    private int musicRes;

    private SoundManager(Context c) {
        app = c.getApplicationContext();
        // At most 8 effects play at the same time.
        pool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        for (Sfx s : Sfx.values()) {
            // Loads run asynchronously, each with priority 1.
            ids[s.ordinal()] = pool.load(app, s.res, 1);
        }
    }

    public void play(Sfx s) { play(s, 1f); }

    public void play(Sfx s, float volume) {
        // The setting is read on every call, so a toggle takes effect at once.
        if (!Prefs.get(app).sound()) return;
        // load is async — if it has not finished yet the play call is a harmless no-op
        pool.play(ids[s.ordinal()], volume, volume, 1, 0, 1f);
    }

    /** Cascade pop: one sample per chain step (chain 1..5, clamped). */
    public void pop(int chain) {
        // chain 0 or less maps to POP_1, chain 3 to POP_3, and chain 9 to POP_5.
        play(POPS[Math.max(0, Math.min(POPS.length - 1, chain - 1))]);
    }

    public void vibrate(int ms) {
        if (!Prefs.get(app).vibration()) return;
        Vibrator v = app.getSystemService(Vibrator.class);
        // Devices without a vibrator stay silent.
        if (v == null || !v.hasVibrator()) return;
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void playMusic(int resId) {
        // With music off, any track is stopped but the requested id is kept for a later
        // resumeMusic.
        if (!Prefs.get(app).music()) { stopMusic(); musicRes = resId; return; }
        // The same track already loaded is resumed if paused, not restarted.
        if (music != null && musicRes == resId) {
            if (!music.isPlaying()) music.start();
            return;
        }
        stopMusic();
        musicRes = resId;
        music = MediaPlayer.create(app, resId);
        if (music == null) return; // track could not be created: stay silent instead of crashing
        music.setLooping(true);
        // Music plays at a fixed volume of 0.38 on both channels.
        music.setVolume(0.38f, 0.38f);
        music.start();
    }

    public void pauseMusic() {
        if (music != null && music.isPlaying()) music.pause();
    }

    public void resumeMusic() {
        // musicRes 0 means no track was ever requested.
        if (musicRes != 0) playMusic(musicRes);
    }

    public void stopMusic() {
        if (music != null) {
            // Releasing frees the player; musicRes is kept, so the next playMusic call builds a
            // new player.
            music.release();
            music = null;
        }
    }
}
