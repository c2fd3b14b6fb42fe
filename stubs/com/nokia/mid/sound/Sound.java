/*
 * Stand-in for the phone's Nokia Sound API (com.nokia.mid.sound.Sound), which no registry serves.
 * It checks the tone data and keeps the playing state; it makes no sound, as there is no speaker here.
 */
package com.nokia.mid.sound;

public class Sound {
    /** Tone data in the Nokia smart-messaging ringtone format. */
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data.length == 0) {
            throw new IllegalArgumentException("no tone data");
        }
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
