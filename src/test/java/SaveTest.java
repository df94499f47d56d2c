/*
 * Checks that progress written with Rider.writeState comes back after a restart, and that a
 * damaged record or an empty store leaves the game at its starting values. Each test starts one
 * MIDlet in start(). restart() then starts a second MIDlet on the same host, so both use the
 * host's record manager, and applies the save to the new game with Rider.loadSave. playSome moves
 * several values away from their starting values and writes them.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The save record: written with a CRC-32 at the start, read back at the next start only when the CRC
// and the version stamp match.
public class SaveTest {
    /**
     * Both the first start and each restart use this one host, so the record written before a
     * restart is the one read after it.
     */
    private final TestHost host = new TestHost();
    private Skate skate;
    private Game game;

    @Before
    public void start() {
        skate = TestHost.start(host);
        game = Rider.engine.game;
    }

    /**
     * TestHost.start clears Rider.engine and creates a new Skate, so Rider.engine.game read next
     * is the new game and not the one from start().
     */
    private Game restart() {
        TestHost.start(host);
        Game next = Rider.engine.game;
        Rider.loadSave(new GameScreen(next, (byte) 6, 68, 6));
        return next;
    }

    private void playSome() {
        Rider world = game.rider;
        world.parent.offset = 123456;
        world.parent.counters[3] = 7;
        world.slots[5].ready = true;
        world.zones[2].enabled = true;
        world.allowed = false;
        // The values set above are kept only because this writes them; a restart without this call
        // would not bring them back.
        Rider.writeState(game);
    }

    @Test
    public void progressComesBackAfterARestart() {
        playSome();
        Rider world = restart().rider;
        assertEquals(123456, world.parent.offset);
        assertEquals(7, world.parent.counters[3]);
        assertTrue(world.slots[5].ready);
        // Slot 4 was never set, so this shows the load did not just mark every slot ready.
        assertFalse(world.slots[4].ready);
        assertTrue(world.zones[2].enabled);
        assertFalse(world.allowed);
    }

    @Test
    public void endingTheMidletFromOutsideWritesTheProgress() {
        game.rider.slots[5].ready = true;
        // Nothing calls writeState here, so the restart finds slot 5 ready only if destroyApp
        // wrote it.
        skate.destroyApp(true);
        assertTrue(restart().rider.slots[5].ready);
    }

    @Test
    public void choosingTheLanguageAtStartKeepsTheProgress() {
        playSome();
        // With this locale the game opens on the language menu, so the progress must come back
        // without restart() or loadSave being called here.
        System.setProperty("microedition.locale", "ja-JP");
        Skate next = TestHost.start(host);
        Game started = Rider.engine.game;
        next.startGame(started);
        TestHost.run(next, 400);
        TestHost.press(next, 8);
        TestHost.run(next, 7000);
        TestHost.press(next, 8);
        assertEquals(123456, started.rider.parent.offset);
        assertTrue(started.rider.slots[5].ready);
    }

    @Test
    public void aDamagedRecordIsIgnored() throws Exception {
        playSome();
        RecordStore store = RecordStore.openRecordStore("A.dat", false);
        // The record added last has the ID one below the next free one.
        int id = store.getNextRecordID() - 1;
        byte[] record = store.getRecord(id);
        // One flipped bit in byte 10 makes the stored CRC-32 no longer match the data.
        record[10] ^= 0x40;
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();
        Rider world = restart().rider;
        assertEquals(0, world.parent.offset);
        assertTrue(world.allowed);
        assertEquals(0, world.lastOutcome);
    }

    @Test
    public void aStoreWithoutARecordIsIgnored() throws Exception {
        // Creates A.dat with no record in it, so the load finds the store but nothing to read.
        RecordStore.openRecordStore("A.dat", true).closeRecordStore();
        Rider world = restart().rider;
        assertEquals(0, world.parent.offset);
        assertEquals(0, world.lastOutcome);
    }
}
