import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// A run (GameScreen2) on the generated data, through the MIDlet's loop: overlays, riding, goals.
public class RunTest {
    static final int LEFT_SOFT = -9996, RIGHT_SOFT = -9997;
    private Skate skate;
    private Game game;

    @Before
    public void start() {
        System.setProperty("microedition.locale", "en-GB");
        skate = TestHost.start(new TestHost());
        game = Rider.engine.game;
        skate.startGame(game);
        Rider.primaryBlock().loaded = false;
        TestHost.run(skate, 7400);
        TestHost.press(skate, '5');
        TestHost.run(skate, 11000);
        Rider.setState((byte) 0, game);
        TestHost.run(skate, 2000);
    }

    private GameScreen2 run() {
        return (GameScreen2) game.controller;
    }

    // Track intro, goal list, the focused goal's details, ride.
    private void pickGoal(int goal) {
        TestHost.press(skate, LEFT_SOFT);
        for (int i = 0; i < goal; i++) TestHost.press(skate, 6);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 500);
    }

    @Test
    public void theOverlaysLeadFromTheTrackIntroToTheChosenGoal() {
        assertEquals(0, run().overlay2.type);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(1, run().overlay2.type);
        TestHost.press(skate, RIGHT_SOFT);
        assertEquals(3, run().overlay2.type);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 500);
        assertNull(run().overlay2);
        assertEquals(0, game.rider.current);
        assertEquals(0, game.rider.phase);
        assertEquals(0, run().controller.level - 56);
    }

    private String message() {
        return Rider.toJavaString(run().panelA.text);
    }

    // Whether the HUD's message line shows text within ms.
    private boolean shows(String text, int ms) {
        for (int t = 0; t < ms && !text.equals(message()); t += 40) TestHost.run(skate, 40);
        return text.equals(message());
    }

    // Riding the first goal's level: '5' gets the skater up, then he rolls.
    private Rider ride() {
        pickGoal(0);
        TestHost.press(skate, '5');
        TestHost.run(skate, 500);
        return game.rider.parent;
    }

    @Test
    public void theRiderGetsUpAndRollsAlongTheTrack() {
        pickGoal(0);
        Rider player = game.rider.parent;
        assertEquals(5, player.mode);
        int x = player.delay;
        TestHost.press(skate, '5');
        TestHost.run(skate, 1000);
        assertEquals(0, player.mode);
        assertTrue(player.delay > x + 65536);
    }

    @Test
    public void aJumpLeavesTheGroundAndLands() {
        Rider player = ride();
        int ground = player.airTime;
        TestHost.press(skate, '5');
        TestHost.run(skate, 200);
        assertEquals(2, player.mode);
        assertTrue(player.airTime > ground + 16384);
        TestHost.run(skate, 1000);
        assertEquals(0, player.mode);
        assertTrue(player.airTime < ground + 2234);
    }

    @Test
    public void downAndUpMoveTheRiderToTheNextRowAndBack() {
        ride();
        TestHost.press(skate, 6);
        TestHost.run(skate, 400);
        assertEquals(1, game.rider.velocity);
        TestHost.press(skate, 1);
        TestHost.run(skate, 400);
        assertEquals(0, game.rider.velocity);
    }

    @Test
    public void anAirTrickShowsItsNameAndScores() {
        Rider player = ride();
        Rider.enqueueEvent('5', 0, skate);
        TestHost.run(skate, 400);
        Rider.enqueueEvent('5', 1, skate);
        TestHost.run(skate, 80);
        TestHost.press(skate, 5);
        assertEquals(3, player.trick);
        assertTrue(shows("Kickflip 10 X1", 1000));
        assertTrue(shows("10/100", 2000));
        assertEquals(10, game.rider.slots[0].count);
    }

    void show(String what) {
        GameScreen2 s = run();
        System.out.println(what + ": overlay " + (s.overlay2 == null ? "-" : "" + s.overlay2.type) + " current " + s.world.current
            + " phase " + s.world.phase + " row " + s.world.velocity + " x " + s.player.delay + " y " + s.player.airTime + " mode " + s.player.mode
            + " trick " + s.player.trick + " seg " + s.player.pendingAction + " fr " + s.player.friction + " panel " + Rider.toJavaString(s.panelA.text));
    }

    @Test
    public void ridingOntoTheRailGrindsIt() {
        Rider player = ride();
        while (player.delay < 8 * 65536) TestHost.run(skate, 40);
        TestHost.run(skate, 200);
        assertEquals(1, player.mode);
        assertEquals(2, player.trick);
        assertEquals(0x40, player.anchor.flags);
    }
}
