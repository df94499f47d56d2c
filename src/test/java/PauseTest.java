/*
 * Each test starts from a run in progress: the MIDlet is booted, Play is chosen, the first goal is
 * picked and the skater gets up and rolls. The right soft key pauses into state 18, where
 * player.delay, the skater's position, stops growing until FIRE resumes. The tests also cover
 * pausing through pauseApp/startApp, a key code that completes the goal, and restarting a goal
 * from the pause menu. Quitting goes through a confirm (11) to the main menu (4), and after a
 * restart the same goal and level frame 56 come back.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// A run paused from its soft key or by the phone, resumed where it stood, left for the main menu; the codes of
// the pause menu.
public class PauseTest {
    static final int DOWN = 6, FIRE = 8, LEFT_SOFT = -9996, RIGHT_SOFT = -9997;
    private final TestHost host = new TestHost();
    private Skate skate;
    private Game game;
    private Rider player;

    // The MIDlet started on the host, the sound question answered, Play chosen in the main menu.
    private void play() {
        System.setProperty("microedition.locale", "en-GB");
        skate = TestHost.start(host);
        game = Rider.engine.game;
        skate.startGame(game);
        TestHost.run(skate, 7400);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 11000);
        // The first FIRE answers the sound question and the second picks Play.
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 2000);
    }

    // Play from the main menu, the first goal chosen in the overlays, the skater up and rolling.
    @Before
    public void ride() {
        play();
        // Left soft opens the goal list, right soft the goal's details, left soft starts it; '5'
        // gets the skater up.
        TestHost.press(skate, LEFT_SOFT);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 2500);
        TestHost.press(skate, '5');
        TestHost.run(skate, 1000);
        player = game.rider.parent;
        assertEquals(0, game.state);
    }

    @Test
    public void aPausedRunResumesWhereItStoodAndQuitsToTheMainMenu() {
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 200);
        assertEquals(18, game.state);
        // While paused the position stays where it was; after resume it grows again and the rider
        // is drawn right of 0.
        int x = player.delay;
        TestHost.run(skate, 1000);
        assertEquals(x, player.delay);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 1000);
        assertEquals(0, game.state);
        assertTrue(player.delay > x);
        assertTrue(((RunScreen) game.controller).sceneView.player.posX > 0);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 200);
        // Four DOWNs reach the item that asks to leave; state 11 is its confirm, and FIRE lands on
        // the main menu.
        for (int i = 0; i < 4; i++) {
            TestHost.press(skate, DOWN);
        }
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 200);
        assertEquals(11, game.state);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 200);
        assertEquals(4, game.state);
    }

    @Test
    public void aGoalChosenAgainFromThePauseMenuIsRiddenOnANewScreen() {
        RunScreen first = (RunScreen) game.controller;
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 200);
        // DOWN then FIRE picks the pause menu's second item; the goal then starts on a new
        // RunScreen, not the paused one.
        TestHost.press(skate, DOWN);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 200);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 500);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 2500);
        RunScreen second = (RunScreen) game.controller;
        assertNotSame(first, second);
        int x = player.delay;
        TestHost.press(skate, '5');
        TestHost.run(skate, 1000);
        assertEquals(0, player.mode);
        assertTrue(player.delay > x + 65536);
        assertEquals(56, second.sceneView.levelFrame);
    }

    @Test
    public void hidingTheMidletPausesTheRun() {
        // Hiding the app doesn't change the state at once; the pause menu shows when the app comes
        // back.
        skate.pauseApp();
        TestHost.run(skate, 200);
        assertEquals(0, game.state);
        skate.startApp();
        TestHost.run(skate, 200);
        assertEquals(18, game.state);
    }

    @Test
    public void aCodeInThePauseMenuCompletesTheGoal() {
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 200);
        Objective goal = game.rider.slots[game.rider.action * 4 + game.rider.current];
        assertFalse(goal.ready);
        // Typing * 1 3 # in the pause menu marks the current goal (track action, column current)
        // done, and the pause menu stays open.
        for (int key : new int[] {'*', '1', '3', '#'}) {
            TestHost.press(skate, key);
        }
        assertTrue(goal.ready);
        assertEquals(18, game.state);
    }

    @Test
    public void aGoalLeftForTheMainMenuIsRiddenOnItsLevelAfterARestart() {
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 200);
        for (int i = 0; i < 4; i++) {
            TestHost.press(skate, DOWN);
        }
        TestHost.press(skate, FIRE);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 200);
        assertEquals(4, game.state);
        // After leaving to the main menu and exiting, a fresh start and Play ride goal 0 again on
        // level frame 56.
        Rider.exit(skate);
        play();
        assertEquals(0, game.rider.current);
        assertEquals(56, ((RunScreen) game.controller).sceneView.levelFrame);
    }
}
