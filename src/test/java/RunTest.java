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
}
