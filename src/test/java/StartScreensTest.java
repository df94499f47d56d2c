/*
 * Starts the MIDlet with a given phone locale and checks the screens that follow by reading
 * game.state and the menu texts of the current GameScreen. start() sets the locale, starts a fresh
 * MIDlet and runs 400 ms, so each later run adds to that. The language test calls start() a second
 * time, replacing the English game that the setup started.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The screens the game starts with, run from the generated data as the MIDlet runs them.
public class StartScreensTest {
    static final int DOWN = 6, FIRE = 8, KEY5 = '5', RIGHT_SOFT = -9997;
    private Skate skate;
    private Game game;

    private void start(String phoneLocale) {
        System.setProperty("microedition.locale", phoneLocale);
        skate = TestHost.start(new TestHost());
        game = Rider.engine.game;
        skate.startGame(game);
        TestHost.run(skate, 400);
    }

    private GameScreen screen() {
        return (GameScreen) game.controller;
    }

    private String text(int entry) {
        // Reads menu entry number entry of the current screen as a Leaf and turns its text into a
        // Java string.
        return Rider.toJavaString(((Leaf) Rider.slotAt(entry, screen().menu)).text);
    }

    @Before
    public void english() {
        start("en-GB");
    }

    @Test
    public void splashesLastThreeSecondsEachThenTheSoundQuestion() {
        // Counting the first 400 ms, the game is still in state 1 at 2900 ms, in state 2 at 3700
        // ms and in state 6 at 7100 ms.
        assertEquals(1, game.state);
        TestHost.run(skate, 2500);
        assertEquals(1, game.state);
        TestHost.run(skate, 800);
        assertEquals(2, game.state);
        TestHost.run(skate, 3400);
        assertEquals(6, game.state);
        assertEquals("Turn the sound on?", text(6));
    }

    @Test
    public void theLanguageMenuSwitchesTheStringPack() {
        // This locale makes the game open on the language menu (state 25) instead of the first
        // splash.
        start("ja-JP");
        assertEquals(25, game.state);
        TestHost.press(skate, DOWN);
        TestHost.press(skate, DOWN);
        TestHost.press(skate, FIRE);
        // The third entry, reached with two DOWNs, sets tier 5 and French texts; the splashes then
        // run again.
        assertEquals(5, game.rider.tier);
        assertEquals(1, game.state);
        TestHost.run(skate, 7000);
        assertEquals(6, game.state);
        assertEquals("Activer le son ?", text(6));
    }

    @Test
    public void aKeySkipsTheIntroToTheMainMenu() {
        TestHost.run(skate, 7000);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 1500);
        assertEquals(3, game.state);
        TestHost.press(skate, KEY5);
        assertEquals(4, game.state);
    }

    @Test
    public void theMainMenuMovesItsCursorAndRunsTheChosenItem() {
        TestHost.run(skate, 7000);
        TestHost.press(skate, DOWN);
        TestHost.press(skate, FIRE);
        assertFalse(game.rider.steering);
        TestHost.run(skate, 11000);
        assertEquals(4, game.state);
        // One DOWN moves the selection to index 1 and the cursor overlay 22 pixels down.
        Node list = (Node) screen().focus;
        int cursor = screen().overlay.posY;
        TestHost.press(skate, DOWN);
        assertEquals(1, list.selected);
        assertEquals(cursor + 22, screen().overlay.posY);
        TestHost.press(skate, RIGHT_SOFT);
        assertEquals(5, game.state);
    }
}
