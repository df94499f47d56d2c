import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

// What MicroEmulator hands the MIDlet in a test: the JAD's properties and an in-memory record store.
public class TestHost implements MicroEmulator {
    public final Hashtable properties = new Hashtable();
    public final RecordStoreManager records = new MemoryRecordStoreManager();
    public String requested;

    // A fresh host, a Skate MIDlet on it and the game the MIDlet creates.
    public static Skate start(TestHost host) {
        MIDletBridge.setMicroEmulator(host);
        host.records.init(host);
        Rider.engine = null;
        Skate skate = new Skate();
        skate.createGame(new Message(240, 320));
        return skate;
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return (String) properties.get(key);
    }

    public InputStream getResourceAsStream(String name) {
        return TestHost.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        requested = url;
        return false;
    }
}
