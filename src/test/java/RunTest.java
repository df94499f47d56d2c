/*
 * Boots the MIDlet and forces state 0 so each test starts on a fresh run with its track intro
 * open. The tests step through the overlays with the soft keys and then ride through the game
 * loop. They check overlay types, rider modes and goal slots. Overlay types seen: 0 intro, 1 goal
 * list, 3 details, 4 track list, 5 failed, 6 result, 7 summary and 9 goal info. Rider modes seen:
 * 5 waiting to get up, 0 rolling, 1 grinding, 2 in the air and 3 bailing.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// A run (RunScreen) on the generated data, through the MIDlet's loop: overlays, riding, goals.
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
        Rider.primaryBlock().loaded = false;          // vibration off: the headless host has no Display
        TestHost.run(skate, 7400);
        // '5' answers the sound question; setState(0) then enters the run without going through
        // the main menu.
        TestHost.press(skate, '5');
        TestHost.run(skate, 11000);
        Rider.setState((byte) 0, game);
        TestHost.run(skate, 2000);
    }

    private RunScreen run() {
        return (RunScreen) game.controller;
    }

    // Track intro, goal list, the focused goal's details, ride.
    private void pickGoal(int goal) {
        TestHost.press(skate, LEFT_SOFT);
        // Key 6 moves the list cursor down once per goal; the 2500 ms run lets the ride start.
        for (int i = 0; i < goal; i++) TestHost.press(skate, 6);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 2500);
    }

    @Test
    public void theOverlaysLeadFromTheTrackIntroToTheChosenGoal() {
        // Left soft leads from the intro to the goal list, right soft to the details, left soft
        // closes the overlays and rides goal 0 of track 0 on level frame 56.
        assertEquals(0, run().overlayMenu.type);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(1, run().overlayMenu.type);
        TestHost.press(skate, RIGHT_SOFT);
        assertEquals(3, run().overlayMenu.type);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 500);
        assertNull(run().overlayMenu);
        assertEquals(0, game.rider.current);
        assertEquals(0, game.rider.phase);
        assertEquals(56, run().sceneView.levelFrame);
    }

    private String message() {
        return Rider.toJavaString(run().panelA.text);
    }

    // Whether the HUD's message line shows text within ms.
    private boolean shows(String text, int ms) {
        // Polls in 40 ms steps for up to ms so a message that appears late is still caught; the
        // last check decides.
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
        // In mode 5 the rider waits for '5'. A second after getting up he is rolling (mode 0) and
        // delay has grown by more than one unit of 65536.
        int x = player.delay;
        TestHost.press(skate, '5');
        TestHost.run(skate, 1000);
        assertEquals(0, player.mode);
        assertTrue(player.delay > x + 65536);
    }

    @Test
    public void aJumpLeavesTheGroundAndLands() {
        Rider player = ride();
        // 200 ms after the jump he is in the air (mode 2), airTime is more than 16384 above ground
        // and the animator runs; after landing, airTime is back within 2234 of ground.
        int ground = player.airTime;
        TestHost.press(skate, '5');
        TestHost.run(skate, 200);
        assertEquals(2, player.mode);
        assertTrue(player.airTime > ground + 16384);
        assertTrue(run().sceneView.player.animator.time > 0);
        TestHost.run(skate, 1000);
        assertEquals(0, player.mode);
        assertTrue(player.airTime < ground + 2234);
    }

    @Test
    public void downAndUpMoveTheRiderToTheNextRowAndBack() {
        ride();
        // Key 6 moves the rider to row 1 (velocity 1) and key 1 back to row 0.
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
        // Two queued '5' events 400 ms apart make the jump; the key press 80 ms later is the
        // trick, trick 3, shown as Kickflip scoring 10 at ×1 and counted toward the goal's 20.
        Rider.enqueueEvent('5', 0, skate);
        TestHost.run(skate, 400);
        Rider.enqueueEvent('5', 1, skate);
        TestHost.run(skate, 80);
        TestHost.press(skate, 5);
        assertEquals(3, player.trick);
        assertTrue(shows("Kickflip 10 X1", 1000));
        assertTrue(shows("10/20", 2000));
        assertEquals(10, game.rider.slots[0].count);
    }

    @Test
    public void ridingOntoTheRailGrindsIt() {
        // Past 8 × 65536 the rider reaches the rail segment (flags 0x40) and grinds: mode 1 with
        // trick 2.
        Rider player = ride();
        while (player.delay < 8 * 65536) TestHost.run(skate, 40);
        TestHost.run(skate, 200);
        assertEquals(1, player.mode);
        assertEquals(2, player.trick);
        assertEquals(0x40, player.anchor.flags);
    }

    @Test
    public void aBailOnAnUpSlopeEndsAndTheRiderCanGetUp() {
        Rider player = ride();
        // On row 1, 13.5 × 65536 is on an up-slope (flags 8). A bail forced there ends within 3 s
        // with the rider waiting to get up (mode 5).
        TestHost.press(skate, 6);
        while (player.delay < 27 * 65536 / 2) TestHost.run(skate, 40);
        assertEquals(8, player.anchor.flags);
        Rider.beginState(3, player);
        TestHost.run(skate, 3000);
        assertEquals(5, player.mode);
    }

    // Rides on, getting up after bails, until an overlay opens.
    private Menu rideUntilAnOverlay() {
        TestHost.press(skate, '5');
        // Polls for up to 60 s in 400 ms steps, pressing '5' whenever the rider is down (mode 5)
        // so bails don't stall the ride.
        for (int t = 0; t < 60000 && run().overlayMenu == null; t += 400) {
            TestHost.run(skate, 400);
            if (game.rider.parent.mode == 5) TestHost.press(skate, '5');
        }
        return run().overlayMenu;
    }

    // Clears the first track: its other goals done, the grind goal ridden to the level end, the summary confirmed.
    private void clearTheFirstTrack() {
        // With goals 0, 1 and 3 ready, picking the first goal lands on the one left, goal 2.
        // Riding it to the end shows its result (6) and then the summary (7). Confirming clears
        // zone 0 and sets reducedLargeBoost to 1.
        for (int goal : new int[] {0, 1, 3}) game.rider.slots[goal].ready = true;
        pickGoal(0);
        assertEquals(2, game.rider.current);
        assertEquals(6, rideUntilAnOverlay().type);
        assertTrue(game.rider.slots[2].ready);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(7, run().overlayMenu.type);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 1000);
        assertTrue(game.rider.zones[0].enabled);
        assertEquals(1, game.rider.reducedLargeBoost);
    }

    // OK on the screen after clearing goes back to the run, on the next track's intro.
    private void okRidesOn() {
        // The run resumes on the second track (action 1) with its intro overlay open.
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 1000);
        assertEquals(0, game.state);
        assertEquals(0, run().overlayMenu.type);
        assertEquals(1, game.rider.action);
    }

    @Test
    public void clearingATrackOfKind1ShowsTheRewardsThenRidesOn() {
        clearTheFirstTrack();
        // A cleared track of kind 1 leads to state 23.
        assertEquals(23, game.state);
        okRidesOn();
    }

    @Test
    public void clearingATrackOfKind2OffersItsNewItemThenRidesOn() {
        game.rider.zones[0].kind = 2;                // the first track is of kind 1 in the data; the second, of kind 2, has no level a test can finish
        clearTheFirstTrack();
        assertEquals(21, game.state);
        // The new-item list is node 1 of the focused widget's second child; item 1 is selected and
        // flagged, item 2 is not.
        Node items = (Node) Rider.nodeAt(1, Rider.childAt(1, (Node) ((GameScreen) game.controller).focus));
        assertEquals(1, items.selected);
        assertTrue(Rider.childAt(1, items).flag);
        assertFalse(Rider.childAt(2, items).flag);
        okRidesOn();
    }

    @Test
    public void anUnmetGoalAtTheLevelEndIsNotDoneAndLeadsBackToTheGoalList() {
        // Goal 3 ridden to the end without being met still shows the result (6), but slot 3 stays
        // not ready and OK leads to the goal list (1).
        pickGoal(3);
        assertEquals(6, rideUntilAnOverlay().type);
        assertFalse(game.rider.slots[3].ready);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(1, run().overlayMenu.type);
    }

    @Test
    public void afterAGoalsResultTheNextGoalIsRidden() {
        ride();
        // Goal 0 is marked done mid-ride; after its result the overlays move on to goal 1, which
        // rolls.
        game.rider.slots[0].ready = true;
        assertEquals(6, rideUntilAnOverlay().type);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 2500);
        assertEquals(1, game.rider.current);
        Rider player = game.rider.parent;
        int x = player.delay;
        TestHost.press(skate, '5');
        TestHost.run(skate, 1000);
        assertTrue(player.delay > x + 65536);
    }

    @Test
    public void aBailFailsARepeatableGoalAndOpensItsOverlay() {
        // Goal 1 fails on a bail: overlay 5 opens and slot 1 is locked.
        pickGoal(1);
        assertEquals(5, rideUntilAnOverlay().type);
        assertTrue(game.rider.slots[1].locked);
    }

    @Test
    public void tryAgainRidesTheFailedGoalAgainAndGoalsOpensTheGoalList() {
        pickGoal(1);
        assertEquals(5, rideUntilAnOverlay().type);
        // Left soft retries the goal: overlays close, the lock clears and the rider can get up and
        // fail again. DOWN and left soft then pick the other choice, which opens the goal list.
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 2500);
        assertNull(run().overlayMenu);
        assertFalse(game.rider.slots[1].locked);
        TestHost.press(skate, '5');
        TestHost.run(skate, 500);
        assertEquals(0, game.rider.parent.mode);
        assertEquals(5, rideUntilAnOverlay().type);
        TestHost.press(skate, 6);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(1, run().overlayMenu.type);
    }

    @Test
    public void theCursorStaysOffALockedTrack() {
        // Four DOWNs and right soft open the track list (4); DOWN there keeps the selection on 0
        // because the next track is locked.
        TestHost.press(skate, LEFT_SOFT);
        for (int i = 0; i < 4; i++) TestHost.press(skate, 6);
        TestHost.press(skate, RIGHT_SOFT);
        assertEquals(4, run().overlayMenu.type);
        TestHost.press(skate, 6);
        assertEquals(0, ((Node) run().overlayMenu.focus).selected);
    }

    @Test
    public void theChosenTrackLoadsItsOwnLevel() {
        // With reducedLargeBoost at 1, as clearing the first track sets it, DOWN reaches track 1,
        // its Medium label shows, and riding it gives action 1, phase 2 and level frame 58.
        game.rider.reducedLargeBoost = 1;
        TestHost.press(skate, LEFT_SOFT);
        for (int i = 0; i < 4; i++) TestHost.press(skate, 6);
        TestHost.press(skate, RIGHT_SOFT);
        assertEquals(4, run().overlayMenu.type);
        TestHost.press(skate, 6);
        TestHost.press(skate, RIGHT_SOFT);
        assertTrue(game.rider.lanes[1].label.visible);    // its difficulty, Medium
        TestHost.press(skate, RIGHT_SOFT);
        TestHost.press(skate, LEFT_SOFT);
        TestHost.run(skate, 500);
        assertEquals(1, game.rider.action);
        assertEquals(2, game.rider.phase);
        assertEquals(58, run().sceneView.levelFrame);
    }

    @Test
    public void theGoalInfoLeadsToTheGoalListWithTheMeterFull() {
        ride();
        // A cooldown of 500 fills the meter; '#' opens goal info (9), and left soft goes on to
        // overlay type 2.
        game.rider.cooldown = 500;
        TestHost.press(skate, '#');
        assertEquals(9, run().overlayMenu.type);
        TestHost.press(skate, LEFT_SOFT);
        assertEquals(2, run().overlayMenu.type);
    }

    @Test
    public void starSlowsTheRunWhenTheMeterIsFullAndHashShowsTheGoal() {
        Rider player = ride();
        // The full meter draws the bar at width 200. '*' sets slowMode and halves friction, and
        // slow motion ends within 7.5 s. Afterwards unitC is hidden and '#' still opens goal info
        // (9).
        game.rider.cooldown = 500;
        TestHost.run(skate, 80);
        assertEquals(200, run().progressBar.width);
        int speed = player.friction;
        TestHost.press(skate, '*');
        assertTrue(game.rider.slowMode);
        assertEquals(speed / 2, player.friction);
        TestHost.run(skate, 7500);
        assertFalse(game.rider.slowMode);
        TestHost.run(skate, 600);
        assertFalse(run().unitC.visible);
        TestHost.press(skate, '#');
        assertEquals(9, run().overlayMenu.type);
    }

    // Rides "Reach the end" to the end of the last segment and jumps off it.
    private Rider jumpOverTheEndOfTheLevel() {
        pickGoal(3);
        Rider player = game.rider.parent;
        TestHost.press(skate, '5');
        // Rides until the rider rolls on the last segment within 50000 of its end, under one unit
        // of 65536, pressing '5' after any bail, then jumps.
        for (int t = 0; t < 60000 && !(player.pendingAction == player.segmentCount - 1 && player.mode == 0
                && Rider.extentY(player.anchor) - player.delay < 50000); t += 40) {
            TestHost.run(skate, 40);
            if (player.mode == 5) TestHost.press(skate, '5');
        }
        TestHost.press(skate, '5');
        return player;
    }

    @Test
    public void aJumpOverTheEndOfTheLevelStillEndsIt() {
        // Leaving the level in the air still ends it with the result overlay (6).
        jumpOverTheEndOfTheLevel();
        TestHost.run(skate, 8000);
        assertEquals(6, run().overlayMenu.type);
    }

    @Test
    public void aBailPastTheEndOfTheLevelEndsAndTheResultFollows() {
        Rider player = jumpOverTheEndOfTheLevel();
        // Waits for world.waiting; a trick started then can't finish before landing, so the rider
        // bails (mode 3), and the result still opens.
        for (int t = 0; t < 5000 && !game.rider.waiting; t += 20) TestHost.run(skate, 20);
        TestHost.run(skate, 300);
        TestHost.press(skate, '5');                   // a trick too late to finish before landing
        TestHost.run(skate, 600);
        assertEquals(3, player.mode);
        TestHost.run(skate, 8000);
        assertEquals(6, run().overlayMenu.type);
    }
}
