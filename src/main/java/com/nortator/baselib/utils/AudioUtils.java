/*
 * A lazily made singleton holding at most one MediaPlayer. play releases any current player, then
 * opens the asset, prepares it synchronously and starts it. The static release frees and clears
 * that player, so calling it when nothing plays does nothing.
 */
package com.nortator.baselib.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file from assets at a time; a new play stops the previous one.
 */
public class AudioUtils {
    private static AudioUtils instance;
    private MediaPlayer player;

    public static AudioUtils getInstance() {
        if (instance == null) {
            instance = new AudioUtils();
        }
        return instance;
    }

    public void play(Context context, String assetName) {
        // Callers pass getActivity() from delayed posts, which is null once detached.
        if (context == null) {
            return;
        }
        release();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.prepare();
            player.start();
        } catch (IOException e) {
            // An unreadable asset only logs; nothing plays, and any earlier sound has already been
            // stopped.
            e.printStackTrace();
        }
    }

    public static void release() {
        if (instance != null && instance.player != null) {
            instance.player.release();
            instance.player = null;
        }
    }
}
