/*
 * Plays short sound resources through a pool of MediaPlayer objects kept per resource id. A player
 * is reused once its completion listener marks it available; otherwise a new player is created and
 * added to the pool. Playback is skipped when the "sound" preference is off or the app is not in
 * the foreground.
 */
package com.eltatec.managers;

import android.media.MediaPlayer;

import com.eltatec.app.EltaTecApp;
import com.eltatec.config.Globals;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundManager {

    /**
     * Maps a sound resource id to every player created for it. Players are added and never
     * released, so the pool grows to the largest number of overlapping plays of that sound.
     */
    private static HashMap<Integer, ArrayList<Sound>> mHashMap = new HashMap<>();

    public static void playSound(int soundResId) {
        // The default volume is 0.7 on both channels.
        playSound(soundResId, 0.7f);
    }
    public static void playSound(int soundResId, float volume) {
        // sounds enabled ?
        Boolean avoidSounds = !Globals.m_preferences.getBoolean("sound", true) || !EltaTecApp.isApplicationInForeground();
        if (avoidSounds) {
            return;
        }
        // play it
        if(soundResId > 0) {
            Sound sound = getAvailableSound(soundResId);
            if (sound.sound != null) {
                sound.sound.setVolume(volume, volume);
            }
            sound.play();
        }
    }

    private static Sound getAvailableSound(int soundResId) {
        // Reuse takes the first player whose last play finished and marks it busy at once. If the
        // same sound plays again before the first finishes, a second player is created.
        ArrayList<Sound> sounds = mHashMap.get(new Integer(soundResId));
        if (sounds != null) {
            for (Sound sound : sounds) {
                if (sound.available) {
                    sound.available = false;
                    return sound;
                }
            }
        }

        // MediaPlayer.create can return null, and the Sound is still kept in the pool; its play
        // call then does nothing.
        Sound s = new Sound(MediaPlayer.create(Globals.getAppContext(), soundResId));
        s.available = true;

        if (sounds == null) {
            sounds = new ArrayList<Sound>();
            sounds.add(s);
            mHashMap.put(new Integer(soundResId), sounds);
        }
        else {
            sounds.add(s);
        }
        return s;
    }

    /**
     * Pairs one MediaPlayer with an availability flag that is cleared when play starts and set
     * again by the completion listener.
     */
    private static class Sound {
        public boolean available = false;
        public MediaPlayer sound = null;

        public Sound(MediaPlayer sound_) {
            sound = sound_;
            if (sound != null) {
                sound.setOnCompletionListener(onCompletionListener);
            }
        }

        public void play() {
            if (sound != null) {
                // The flag is cleared before starting, so the player is not handed out again until
                // playback completes.
                available = false;
                sound.start();
            }
        }

        private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion returns this player to the pool; playSound starts it again from the
                // beginning.
                available = true;
            }
        };
    }
}
