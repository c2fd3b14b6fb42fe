package app.util;

import com.nokia.mid.sound.Sound;

import jalraLin.MainMIDlet;

/**
 * Sound player based on the Nokia Sound API.
 *
 */
public class SoundPlayer {
    // Class attributes
    /** Array of sounds. */
    private Sound[] sounds;

    /** Current sound. */
    private int currentIndex;

    /** The next index for loading sounds.*/
    private int nextIndex;

    /**
     * Constructor.
     *
     * @param numSounds -
     *            Total number of sounds that can be loaded.
     */
    public SoundPlayer(int numSounds) {
        // Slots are filled in load order and the array never grows.
        sounds = new Sound[numSounds];
    }

    /**
     * Loads tone sequence data.
     *
     * @param soundBytes -
     *            The tone data in bytes.
     * @return -
     *            The index of the loaded sound, -1 if the data is not valid,
     *            -10 if the data is null.
     */
    public int load(byte[] soundBytes) {
        try {
            sounds[nextIndex] = new Sound(soundBytes, Sound.FORMAT_TONE);

            // The index only advances after the Sound is built, so rejected or null data does not
            // use up a slot.
            nextIndex++;
            return nextIndex - 1;
        } catch (IllegalArgumentException e) {
            return -1;
        }catch (java.lang.NullPointerException e) {
            return -10;
        }
    }

    /**
     * Stops the current sound and plays the sound at the given index once,
     * if sound is on.
     *
     * @param index -
     *            The index of the sound.
     */
    public void play(int index) {
        // The current sound is stopped even when sound is off. soundOn is read on every call, so
        // toggling it applies to the next play.
        stopCurrent();
        try {
	        if (MainMIDlet.soundOn) {
	            sounds[index].play(1);
	            currentIndex = index;
	        }
        } catch (IllegalArgumentException e){}
    }

    /**
     * Stops the current sound being played.
     */
    public void stopCurrent() {
        if (sounds[currentIndex].getState() == Sound.SOUND_PLAYING) {
            sounds[currentIndex].stop();
        }
    }

}
