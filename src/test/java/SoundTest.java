/*
 * Drives the MIDlet with queued key events at 40 ms ticks and collects every non-null entry of
 * Rider.pending as a player the game made. Separate tests check that a ride makes players only
 * with the sound on, that a cue playing after the sound is turned on is gone once the MIDlet is
 * paused, and that a crash asks for a 1000 ms vibration only when the vibration flag is set.
 * TestHost records each vibration request in a static list, so the test clears that list before
 * each pass.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// The game's sounds, played through MicroEmulator's Manager (on the silent sound card of stubs/), and the
// phone's vibration.
public class SoundTest {
    /**
     * Key codes handed to Rider.enqueueEvent; the two soft keys are negative.
     */
    static final int DOWN = 6, LEFT = 2, FIRE = 8, LEFT_SOFT = -9996, RIGHT_SOFT = -9997;
    private Skate skate;
    private Game game;
    // the players the game made while it ran
    private final Set<Object> players = new HashSet<Object>();

    /**
     * Runs 40 ms at a time and scans Rider.pending after each tick, so a player that is added and
     * then removed between two longer runs is still counted. The loop rounds up: run(100) makes
     * three ticks, at 0, 40 and 80, which is 120 ms.
     */
    private void run(int ms) {
        for (int t = 0; t < ms; t += 40) {
            TestHost.run(skate, 40);
            for (int i = 0; i < Rider.pending.size(); i++) {
                if (Rider.pending.elementAt(i) != null) {
                    players.add(Rider.pending.elementAt(i));
                }
            }
        }
    }

    /**
     * Press (type 0) and release (type 1), each followed by two ticks, so the game handles them in
     * separate ticks.
     */
    private void press(int key) {
        Rider.enqueueEvent(key, 0, skate);
        run(80);
        Rider.enqueueEvent(key, 1, skate);
        run(80);
    }

    // Started up to the main menu, with the sound question answered.
    private void start(boolean sound) {
        System.setProperty("microedition.locale", "en-GB");
        skate = TestHost.start(new TestHost());
        game = Rider.engine.game;
        skate.startGame(game);
        // 7400 ms covers both splash screens and reaches the sound question. DOWN moves to the
        // other answer before FIRE.
        run(7400);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        run(11000);
        // Drops the players made while starting up, so the checks after ride() see only the ride's
        // players; in the first test this also empties the set between the two starts.
        players.clear();
    }

    // Play, through the continue question and the tips when the code asks them, the first goal, riding.
    private void ride() {
        press(FIRE);
        run(400);
        if (game.state == 9) {
            press(DOWN);
            press(FIRE);
            run(400);
            press(FIRE);
        }
        run(2000);
        // The ride goes on only once the game has reached state 0.
        assertEquals(0, game.state);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        run(500);
        press('5');
        run(2000);
    }

    @Test
    public void aRunPlaysItsSoundsOnlyWhenTheSoundIsOn() {
        start(true);
        ride();
        assertFalse(players.isEmpty());
        start(false);
        ride();
        assertTrue(players.isEmpty());
    }

    @Test
    public void turningTheSoundOnPlaysItAndHidingTheMidletStopsIt() {
        start(false);
        press(DOWN);
        press(FIRE);
        run(400);
        press(LEFT);
        // The cue's handle is its index in Rider.pending, so a non-null entry there is its player.
        int playing = game.soundBank.cues[0].sound.handle;
        assertNotNull(Rider.pending.elementAt(playing));
        skate.pauseApp();
        run(200);
        assertNull(Rider.pending.elementAt(playing));
    }

    @Test
    public void aCrashVibratesOnlyWhenTheVibrationIsOn() {
        // Two passes, with vibration on and then off, each from a fresh start.
        for (int on = 1; on >= 0; on--) {
            start(true);
            Rider.primaryBlock().loaded = on == 1;
            TestHost.vibrations.clear();
            ride();
            // Polls every 200 ms, for at most 60 s, until the rider's mode is 3 or 4, pressing '5'
            // whenever the mode is 5.
            for (int t = 0; t < 60000 && game.rider.parent.mode != 3 && game.rider.parent.mode != 4; t += 200) {
                run(200);
                if (game.rider.parent.mode == 5) {
                    press('5');
                }
            }
            run(400);
            assertEquals(on == 1, TestHost.vibrations.contains(Integer.valueOf(1000)));
        }
    }
}
