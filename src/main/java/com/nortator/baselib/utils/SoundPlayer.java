/*
 * A lazily made singleton around one SoundPool of up to two streams. Each play call loads the
 * asset again, and the load-complete listener plays every sound that loaded with status 0, once at
 * full volume. The static release frees the pool and clears it, so the next play builds a new one.
 */
package com.nortator.baselib.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * Plays short sound effects from assets; each sound plays once it has loaded.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private SoundPool soundPool;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void play(Context context, String assetName) {
        // Callers pass getActivity() from delayed posts, which is null once detached.
        if (context == null) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
                if (status == 0) {
                    pool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            });
        }
        try (AssetFileDescriptor clip = context.getAssets().openFd(assetName)) {
            // Loading is asynchronous, so the sound starts from the listener, not here. The
            // descriptor is closed when this block ends.
            soundPool.load(clip, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (instance != null && instance.soundPool != null) {
            instance.soundPool.release();
            instance.soundPool = null;
        }
    }
}
