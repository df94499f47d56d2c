/*
 * Drives the MIDlet headlessly through TestHost. start boots it, answers the sound question and
 * waits until game.state is 4, the main menu. open presses DOWN item times and then FIRE. Each
 * test checks the game.state it lands on and what the screen's widgets show. The item indices
 * depend on whether MoreGames_Impl is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The screens of the main menu, opened from their items and run from the generated data as the MIDlet runs them.
public class MenuScreensTest {
    /**
     * Key codes handed to TestHost.press; the soft key uses a negative code.
     */
    static final int DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8, RIGHT_SOFT = -9997;
    // main menu items (More Games is item 4 when MoreGames_Impl is set, and removed otherwise)
    static final int OPTIONS = 1, CUSTOMISE = 2, STATS = 3, MORE_GAMES = 4, REWARDS = 4, ABOUT = 6, RESET = 7, QUIT = 8;
    private final TestHost host = new TestHost();
    private Skate skate;
    private Game game;

    // The game started on host up to the main menu, the sound question answered yes (or no).
    private void start() {
        start(false);
    }

    /**
     * The locale is set before start so the English texts the tests compare are used. The runs
     * wait 7400 ms and 11000 ms for the screens before and after the sound question. DOWN before
     * FIRE picks the second answer, no.
     */
    private void start(boolean soundOff) {
        System.setProperty("microedition.locale", "en-GB");
        skate = TestHost.start(host);
        game = Rider.engine.game;
        skate.startGame(game);
        TestHost.run(skate, 7400);
        if (soundOff) TestHost.press(skate, DOWN);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 11000);
        assertEquals(4, game.state);
    }

    /**
     * Each DOWN moves the highlight one item from the first, so item n takes n presses; the 400 ms
     * run lets the new screen open before its state is read.
     */
    private void open(int item) {
        for (int i = 0; i < item; i++) {
            TestHost.press(skate, DOWN);
        }
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 400);
    }

    private GameScreen screen() {
        return (GameScreen) game.controller;
    }

    /**
     * Reads the Leaf at slot entry of the current menu frame and turns its byte text into a Java
     * string.
     */
    private String text(int entry) {
        return Rider.toJavaString(((Leaf) Rider.slotAt(entry, screen().menu)).text);
    }

    @Test
    public void playWithTheSoundOffStartsTheRun() {
        // Item 0, Play, goes straight to the run (state 0) with its first overlay, type 0, open.
        start(true);
        open(0);
        TestHost.run(skate, 1000);
        assertEquals(0, game.state);
        assertEquals(0, ((RunScreen) game.controller).overlayMenu.type);
    }

    @Test
    public void optionsShowAndKeepTheirChoice() {
        start();
        open(OPTIONS);
        assertEquals(12, game.state);
        // The sound selector is node 1 in the first child of the focused widget; it starts at 0,
        // RIGHT steps it to 1, and the choice applies at once (steering false).
        Node sound = (Node) Rider.nodeAt(1, Rider.childAt(0, (Node) screen().focus));
        assertEquals(0, sound.selected);
        TestHost.press(skate, RIGHT);
        assertEquals(1, sound.selected);
        assertFalse(game.rider.steering);
        // Two DOWNs reach another selector and RIGHT changes it; the right soft key leaves to the
        // main menu. A fresh start that loads the save then shows the kept choice as rider.active
        // false.
        TestHost.press(skate, DOWN);
        TestHost.press(skate, DOWN);
        TestHost.press(skate, RIGHT);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 400);
        assertEquals(4, game.state);
        TestHost.start(host);
        Rider.loadSave(new GameScreen(Rider.engine.game, (byte) 6, 68, 6));
        assertFalse(Rider.engine.game.rider.active);
    }

    @Test
    public void leftStepsASelectorBackAndShowsAndRunsItsChoice() {
        start();
        open(OPTIONS);
        Node sound = (Node) Rider.nodeAt(1, Rider.childAt(0, (Node) screen().focus));
        // LEFT after RIGHT brings the selector back to 0, scrolls its viewport back to where it
        // was, and re-applies that choice, setting steering again.
        int shown = sound.viewport.scrollX;
        TestHost.press(skate, RIGHT);
        TestHost.press(skate, LEFT);
        assertEquals(0, sound.selected);
        assertEquals(shown, sound.viewport.scrollX);
        assertTrue(game.rider.steering);
    }

    @Test
    public void customisingRebuildsTheRigFromTheChosenPack() {
        start();
        // Slot 45 is loaded before Customise opens. After leaving, frames 45 and 42 are released
        // and 43 is kept. Reloading 45 rebuilds the rig from the chosen pack, whose frame is 22.
        Rider.getSlot(45, true, game);
        TestHost.run(skate, 400);
        open(CUSTOMISE);
        assertEquals(22, game.state);
        TestHost.press(skate, RIGHT);
        assertEquals(1, game.rider.frame);
        assertSame(Rider.slotAt(13, screen().menu), ((Leaf) Rider.slotAt(9, screen().menu)).image);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.run(skate, 400);
        assertNull(game.frames[45]);
        assertNull(game.frames[42]);
        assertNotNull(game.frames[43]);
        Frame rig = Rider.getSlot(45, true, game);
        TestHost.run(skate, 400);
        assertEquals(22, game.frames[42].children[0].index);
        assertSame(Rider.slotAt(0, game.frames[22]), Rider.slotAt(4, rig));
    }

    @Test
    public void statsShowTheRidersBests() {
        start();
        // A bonus of 4321 shows as the best score. Two ready goals show as 8%, which matches 2 of
        // 24 goals (6 zones of 4 each), rounded down.
        game.rider.parent.bonus = 4321;
        game.rider.slots[0].ready = true;
        game.rider.slots[1].ready = true;
        open(STATS);
        assertEquals(8, game.state);
        assertEquals("4321", text(3));
        assertEquals("8%", text(7));
    }

    @Test
    public void rewardsLightTheUnlockedIcons() {
        start();
        // Zone 0 cleared with kind 1 lights icon 0 (frame 1) while icon 2 stays dark (frame 0);
        // FIRE then moves on to state 8.
        game.rider.zones[0].enabled = true;
        game.rider.zones[0].kind = 1;
        open(REWARDS);
        assertEquals(24, game.state);
        Node icons = (Node) Rider.nodeAt(0, (Node) screen().focus);
        assertEquals(1, ((Leaf) Rider.nodeAt(0, icons)).frame);
        assertEquals(0, ((Leaf) Rider.nodeAt(2, icons)).frame);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 400);
        assertEquals(8, game.state);
    }

    @Test
    public void aboutShowsTheVersionAndFlagsAnotherOne() {
        // The About text quotes MIDlet-Version. With the property set to 1.0.0 instead, the text
        // shows 1.18.59 followed by -Error.
        host.properties.put("MIDlet-Version", "1.18.59");
        start();
        open(ABOUT);
        assertEquals(14, game.state);
        assertTrue(text(4).contains("version 1.18.59."));
        host.properties.put("MIDlet-Version", "1.0.0");
        start();
        open(ABOUT);
        assertTrue(text(4).contains("1.18.59-Error"));
    }

    @Test
    public void resetClearsTheProgressAfterYes() {
        start();
        // Progress is set before Reset: slot 3 ready and rig frame 2. Yes (FIRE) wipes both and
        // returns to the main menu.
        game.rider.slots[3].ready = true;
        game.rider.frame = 2;
        open(RESET);
        assertEquals(7, game.state);
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 400);
        assertEquals(4, game.state);
        assertFalse(game.rider.slots[3].ready);
        assertEquals(0, game.rider.frame);
    }

    @Test
    public void moreGamesFollowsItsProperties() {
        // static stays on an in-game page (17). wap, with a URI and browser launch enabled, opens
        // state 26, and FIRE there asks the host for the URI and destroys the MIDlet.
        host.properties.put("MoreGames_Impl", "static");
        start();
        open(MORE_GAMES);
        assertEquals(17, game.state);
        host.properties.put("MoreGames_Impl", "wap");
        host.properties.put("MoreGames_WAP_URI", "http://localhost/games");
        host.properties.put("Browser-Launch-Enabled", "1");
        start();
        open(MORE_GAMES);
        assertEquals(26, game.state);
        TestHost.press(skate, FIRE);
        assertEquals("http://localhost/games", host.requested);
        assertTrue(skate.destroyed);
    }

    @Test
    public void quitShowsTheLastPageThenEnds() {
        // Quit asks first (state 5). Yes shows the last page (15), and the MIDlet is destroyed
        // only after about 12.5 s more.
        start();
        open(QUIT);
        assertEquals(5, game.state);
        assertEquals("Quit the game?", text(6));
        TestHost.press(skate, FIRE);
        TestHost.run(skate, 400);
        assertEquals(15, game.state);
        assertFalse(skate.destroyed);
        TestHost.run(skate, 12500);
        assertTrue(skate.destroyed);
    }
}
