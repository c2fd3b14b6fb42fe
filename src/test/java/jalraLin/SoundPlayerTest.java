/*
 * Checks SoundPlayer through the stub Sound. load hands out slots 0, 1 and so on, returns -1 for
 * empty data and -10 for null, and uses no slot on rejection. play stops the sound that was
 * playing and starts the new one only while MainMIDlet.soundOn is set.
 */
package jalraLin;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import app.util.SoundPlayer;

public class SoundPlayerTest {
    private static final byte[] TONE = { 2, 74, 58, -128, 64, 0, 36, 40, 0 };

    /**
     * Reads SoundPlayer's private sounds array by reflection, so each loaded Sound's state can be
     * checked.
     */
    private static Sound sound(SoundPlayer player, int index) throws Exception {
        Field sounds = SoundPlayer.class.getDeclaredField("sounds");
        sounds.setAccessible(true);
        return ((Sound[]) sounds.get(player))[index];
    }

    @After
    public void soundOn() {
        // soundOn is static and shared by every test, so it is reset here. Otherwise the false set
        // below would carry into later tests.
        MainMIDlet.soundOn = true;
    }

    @Test
    public void loadGivesTheNextIndexOrMinusOneForNoToneOrMinusTenForNull() {
        SoundPlayer player = new SoundPlayer(2);
        assertEquals(0, player.load(TONE));
        assertEquals(-1, player.load(new byte[] {}));
        assertEquals(-10, player.load(null));
        assertEquals("rejected data uses up no slot", 1, player.load(TONE));
    }

    @Test
    public void playStopsTheSoundBeforeAndPlaysOnlyWithSoundOn() throws Exception {
        SoundPlayer player = new SoundPlayer(2);
        player.load(TONE);
        player.load(TONE);
        player.play(1);
        assertEquals(Sound.SOUND_PLAYING, sound(player, 1).getState());
        player.play(0);
        assertEquals(Sound.SOUND_STOPPED, sound(player, 1).getState());
        assertEquals(Sound.SOUND_PLAYING, sound(player, 0).getState());

        MainMIDlet.soundOn = false;
        // Sound 0 was playing and is stopped even though nothing new starts.
        player.play(1);
        assertEquals(Sound.SOUND_STOPPED, sound(player, 0).getState());
        assertEquals(Sound.SOUND_STOPPED, sound(player, 1).getState());
    }
}
