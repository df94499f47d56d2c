import java.awt.Color;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.EmulatorContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.MemoryRecordStoreManager;

// What MicroEmulator hands the MIDlet in a test: the JAD's properties and an in-memory record store.
public class TestHost implements MicroEmulator {
    public final Hashtable properties = new Hashtable();
    /**
     * In memory, so saves last exactly as long as this host.
     */
    public final RecordStoreManager records = new MemoryRecordStoreManager();
    public String requested;
    // the durations the game asked the phone to vibrate for
    public static final java.util.List<Integer> vibrations = new java.util.ArrayList<Integer>();

    // A fresh host, a Skate MIDlet on it and the game the MIDlet creates.
    public static Skate start(TestHost host) {
        // The host and device are set before the Skate is made, so the MIDlet and its game find
        // them.
        MIDletBridge.setMicroEmulator(host);
        DeviceFactory.setDevice(device());
        host.records.init(host);
        // Cleared so that createGame builds a new engine instead of reusing the previous test's.
        Rider.engine = null;
        Skate skate = new Skate();
        skate.createGame(new GraphicsSurface(240, 320));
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
        // 1 grants every permission the MIDlet asks for.
        return 1;
    }

    public boolean platformRequest(String url) {
        // The URL is recorded and false returned; nothing is opened.
        requested = url;
        return false;
    }

    // The user interface of the display: an event queue, no widgets.
    static Object ui;

    static Object ui() {
        // Built once and shared by every host; its only non-null answer is an EventDispatcher.
        if (ui == null) {
            ui = Proxy.newProxyInstance(TestHost.class.getClassLoader(), new Class[] {UIFactory.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // (method is null for the calls made while the proxy class itself loads the lcdui classes)
                        return method != null && method.getName().equals("createEventDispatcher") ? new EventDispatcher() : null;
                    }
                });
        }
        return ui;
    }

    // The display the images of the data are decoded for: a colour screen, without a window.
    static Device device() {
        // Set before the display is created, so no window opens.
        System.setProperty("java.awt.headless", "true");
        try {
            // A context that answers null to every call.
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(TestHost.class.getClassLoader(),
                new Class[] {EmulatorContext.class}, (proxy, method, args) -> null);
            final J2SEDeviceDisplay display = new J2SEDeviceDisplay(context);
            set(display, "isColor", Boolean.TRUE);
            set(display, "numColors", Integer.valueOf(65536));
            set(display, "numAlphaLevels", Integer.valueOf(256));
            set(display, "backgroundColor", Color.white);
            set(display, "foregroundColor", Color.black);
            final J2SEFontManager fonts = new J2SEFontManager();
            return (Device) Proxy.newProxyInstance(TestHost.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getDeviceDisplay") ? display
                    : method.getName().equals("getFontManager") ? fonts
                    : method.getName().equals("getUIFactory") ? ui()
                    : method.getName().equals("vibrate") ? (Object) Boolean.valueOf(vibrations.add((Integer) args[0])) : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the display's own class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // The game as the MIDlet runs it: ms of 40 ms ticks.
    public static void run(Skate skate, int ms) {
        for (int t = 0; t < ms; t += 40) {
            // t restarts at 0 on each call. An ms that is not a multiple of 40 rounds up: 50 ms
            // runs two ticks.
            skate.tick(t, 40);
        }
    }

    // A key pressed and released, as the canvas queues it.
    public static void press(Skate skate, int key) {
        Rider.enqueueEvent(key, 0, skate);
        // Two 40 ms ticks between press and release, so the game sees the key held for two ticks.
        run(skate, 80);
        Rider.enqueueEvent(key, 1, skate);
        run(skate, 80);
    }
}
