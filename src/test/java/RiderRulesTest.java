/*
 * Calls Rider's rule methods directly on the world rider and its parent, the player, after a fresh
 * host start, without the game loop. segment builds a ViewState from the given flags, x, y, length
 * and rise.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules a run rests on: tricks and their queue, the combo payout, the track's segments.
public class RiderRulesTest {
    private Rider world;
    private Rider player;

    @Before
    public void start() {
        TestHost.start(new TestHost());
        world = Rider.engine.game.rider;
        player = world.parent;
    }

    private static ViewState segment(int flags, int x, int y, int length, int rise) {
        ViewState segment = new ViewState();
        Rider.setState(flags, x, y, length, rise, true, 0, -1, segment);
        return segment;
    }

    @Test
    public void aComboPaysMultiplierTimesPointsAndFillsTheBoost() {
        // Two tricks give airBoost 2. Ending the turn with streak 20 pays 2 × 20 = 40 to offset
        // and, with boosted set, 40 to the world cooldown, then clears both counters.
        player.mode = 0;
        Rider.applyAction(3, player);
        Rider.applyAction(8, player);
        assertEquals(2, player.airBoost);
        player.streak = 20;
        world.boosted = true;
        Rider.endTurn(player);
        assertEquals(40, player.offset);
        assertEquals(40, world.cooldown);
        assertEquals(0, player.airBoost);
        assertEquals(0, player.streak);
    }

    @Test
    public void comboScoreAndBoostAreCapped() {
        // 2000 × 1000 = 2,000,000 is capped at 999999 points, and the meter at 500.
        player.airBoost = 2000;
        player.streak = 1000;
        world.boosted = true;
        Rider.endTurn(player);
        assertEquals(999999, player.offset);
        assertEquals(500, world.cooldown);
    }

    @Test
    public void airTricksQueueWithoutImmediateRepeats() {
        // In the air with trick 3 running, action 3 isn't queued and the second 8 is dropped as an
        // immediate repeat, leaving 8 then 10 queued.
        player.mode = 2;
        player.trick = 3;
        Rider.applyAction(3, player);
        Rider.applyAction(8, player);
        Rider.applyAction(8, player);
        Rider.applyAction(10, player);
        assertEquals(2, player.queuedCount);
        assertEquals(8, player.history[0]);
        assertEquals(10, player.history[1]);
        assertEquals(3, player.trick);
    }

    @Test
    public void noTrickStartsWhileBraking() {
        // A cooldown of 100 with trickPhase 2 blocks the trick: none starts and no boost is added.
        player.mode = 0;
        player.cooldown = 100;
        player.trickPhase = 2;
        Rider.applyAction(3, player);
        assertEquals(0, player.trick);
        assertEquals(0, player.airBoost);
    }

    @Test
    public void heldTricksScoreByTimeAndAirTricksByKind() {
        // Kinds 1 and 3 with times 1500 and 5000 each pay 10; kind 2 pays 2 and kind 9 pays 100
        // with no time.
        assertEquals(10, Rider.bonusFor(1, 1500, player));
        assertEquals(2, Rider.bonusFor(2, 0, player));
        assertEquals(10, Rider.bonusFor(3, 5000, player));
        assertEquals(100, Rider.bonusFor(9, 0, player));
    }

    @Test
    public void theGroundFollowsFlatAndSlopedSegments() {
        // On a flat segment the ground is its y, 131072. A ramp (flags 8) rising 238440 over
        // 655360 gives 23844 at x 65536, a tenth along. Flags 4 slope the other way: 238440 −
        // 23844.
        assertEquals(131072, Rider.computeDrift(70000, segment(0, 65536, 131072, 655360, 0)));
        ViewState ramp = segment(8, 0, 0, 655360, 238440);
        assertEquals(23844, Rider.computeDrift(65536, ramp));
        ViewState down = segment(4, 0, 0, 655360, 238440);
        assertEquals(238440 - 23844, Rider.computeDrift(65536, down));
    }

    @Test
    public void aJumpFromTheLastSegmentOfASlopeLeavesTheGround() {
        ViewState[] row = {segment(2, 0, 0, 655360, 0), segment(8, 655360, 0, 655360, 238440)};
        // Position 983040 = 15 × 65536 lies on the second and last segment (655360 to 1310720), a
        // rise. Stepping with no action there puts the player in the air (mode 2).
        player.delay = 983040;
        Rider.setWindow(row, 2, player);
        player.mode = 0;
        player.action = 0;
        Rider.stepBoard(player);
        assertEquals(2, player.mode);
    }

    @Test
    public void aPositionFindsItsSegmentOnTheRow() {
        ViewState[] row = {segment(0, 0, 0, 100, 0), segment(0, 100, 0, 100, 0), segment(0, 200, 0, 100, 0), segment(0, 300, 0, 100, 0)};
        // With segments of length 100 from 0, 250 falls in segment 2 and 399 in 3, while 401, past
        // the end, gives −1.
        assertEquals(0, Rider.findSegment(50, row, 4));
        assertEquals(2, Rider.findSegment(250, row, 4));
        assertEquals(3, Rider.findSegment(399, row, 4));
        assertEquals(-1, Rider.findSegment(401, row, 4));
    }
}
