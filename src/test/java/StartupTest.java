/*
 * Checks how Rider.resolveLocale picks a language from the Force-Locale property and the phone's
 * locale, and the rules Rider.enqueueEvent applies to the Skate's event queue. The host's
 * properties table stands in for the JAD, and the locale comes from the microedition.locale system
 * property. Each entry in the event queue is a long holding the key in its low 32 bits and the
 * event type above them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The start-up rules of the MIDlet: the language it picks and the queue its key events go through.
public class StartupTest {
    private final TestHost host = new TestHost();
    private Skate skate;
    /**
     * resolveLocale gets this array and how many of its entries to use.
     */
    private final byte[] languages = {3, 4, 5, 7, 8};

    @Before
    public void start() {
        skate = TestHost.start(host);
    }

    @Test
    public void forcedLocaleWins() {
        // A fixed language code in Force-Locale is returned even when the phone reports another
        // one.
        host.properties.put("Force-Locale", "de");
        System.setProperty("microedition.locale", "fr-FR");
        assertEquals("de", Rider.resolveLocale(languages, languages.length, skate));
    }

    @Test
    public void autoLocaleFollowsThePhone() {
        System.setProperty("microedition.locale", "it-IT");
        assertEquals("it", Rider.resolveLocale(languages, languages.length, skate));
        host.properties.put("Force-Locale", "auto");
        assertEquals("it", Rider.resolveLocale(languages, languages.length, skate));
    }

    @Test
    public void autoLocaleFallsBackWhenThePhoneHasNone() {
        System.clearProperty("microedition.locale");
        // With no phone locale and no forced language, "menu" comes back.
        assertEquals("menu", Rider.resolveLocale(languages, languages.length, skate));
        // A value of the form auto-xx falls back to xx when the phone reports no locale.
        host.properties.put("Force-Locale", "auto-es");
        assertEquals("es", Rider.resolveLocale(languages, languages.length, skate));
    }

    @Test
    public void keyPressesAreQueuedUpToFive() {
        // Seven presses of keys 50 to 56; only the first five, 50 to 54, are queued.
        for (int i = 0; i < 7; i++) {
            Rider.enqueueEvent(50 + i, 0, skate);
        }
        assertEquals(5, skate.eventCount);
        assertEquals(50L, skate.eventQueue[0]);
        Rider.enqueueEvent(50, 1, skate);
        assertEquals(6, skate.eventCount);
        // The release is stored as key 50 with type 1 in the high word.
        assertEquals(50L | (1L << 32), skate.eventQueue[5]);
        Rider.enqueueEvent(51, 1, skate);
        // Key 51 was queued as a press, yet its release is not added once six entries are held.
        assertEquals(6, skate.eventCount);
    }

    @Test
    public void firstReleaseWithoutAPressIsDropped() {
        // A release that comes before any press is not queued.
        Rider.enqueueEvent(50, 1, skate);
        assertEquals(0, skate.eventCount);
        Rider.enqueueEvent(50, 0, skate);
        Rider.enqueueEvent(50, 1, skate);
        assertEquals(2, skate.eventCount);
    }

    @Test
    public void pauseEmptiesTheQueueAndOnlyDestroyPassesAfterIt() {
        Rider.enqueueEvent(50, 0, skate);
        // After the type 2 event, stopping is set and the queue holds one entry.
        Rider.enqueueEvent(0, 2, skate);
        assertTrue(skate.stopping);
        assertEquals(1, skate.eventCount);
        Rider.enqueueEvent(50, 0, skate);
        assertEquals(1, skate.eventCount);
        Rider.enqueueEvent(0, 4, skate);
        assertTrue(skate.exiting);
        assertEquals(2, skate.eventCount);
        // A second type 4 event is not queued.
        Rider.enqueueEvent(0, 4, skate);
        assertEquals(2, skate.eventCount);
    }
}
