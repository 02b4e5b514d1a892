import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player over the packed sound file (the layout GameCanvas.loadResources reads; type 0 is
 * WAV, any other MIDI). One looping music plays at a time; effects play their count of times.
 */
public final class Launcher {

    /**
     * All state is static, so every Launcher instance shares one music player and one effect
     * player.
     */
    private static byte[][] sounds = null;
    private static int[] types = null;
    private static Player music = null;
    private static Player effect = null;

    /**
     * Reads the whole header (the count, then a type and a length for each sound) before any sound
     * bytes. A failure is printed, not thrown.
     */
    public static void loadSounds(String resName) {
        try {
            InputStream is = new ByteArrayInputStream(GameCanvas.readResource(resName));
            int count = GameCanvas.readLittleEndian24(is);
            sounds = new byte[count][];
            types = new int[count];
            for (int i = 0; i < count; i++) {
                types[i] = GameCanvas.readLittleEndian24(is);
                sounds[i] = new byte[GameCanvas.readLittleEndian24(is)];
            }
            for (int i = 0; i < count; i++) {
                is.read(sounds[i], 0, sounds[i].length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loop 0 repeats the sound until stopMusic and replaces the music playing; any other loop
     * count plays it that many times. Volume runs 0 to 100, and 0 plays nothing.
     */
    public void play(int id, int loop, int volume) {
        // Returning before createPlayer means a muted or unknown id never stops the current music
        // or effect.
        if (volume <= 0 || sounds == null || id < 0 || id >= sounds.length) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]),
                    types[id] == 0 ? "audio/x-wav" : "audio/midi");
            if (loop == 0) {
                stopMusic();
                music = player;
            } else {
                close(effect);
                effect = player;
            }
            // MMAPI throws from getControl on an unrealized player, so realize must come first.
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            // A loop count of -1 asks the player to repeat without end.
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        close(music);
        music = null;
    }

    public static void exit() {
        stopMusic();
        close(effect);
        effect = null;
    }

    private static void close(Player player) {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
