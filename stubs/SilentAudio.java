import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card (not part of the game): a Java Sound mixer whose clips and lines take the samples
 * and play them silently, for as long as they last. It lets the MIDlet's players (MicroEmulator's Manager plays
 * WAV through a Clip) start on a machine without an audio device, such as CI or Xvfb. Found by Java Sound through
 * META-INF/services; the tests have it on their class path, the emulator gets it with target/test-classes.
 */
public class SilentAudio extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent audio", "Skate", "a sound card stand-in", "1") { };
    static final Line.Info[] LINES = {new DataLine.Info(Clip.class, null), new DataLine.Info(SourceDataLine.class, null)};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new Device(null));
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentAudio.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** The mixer (line == null) or one of its lines: the format, the length and the time it started. */
    static class Device implements InvocationHandler {
        final Line.Info line;
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        long frames;
        long started = -1;
        int loops;
        boolean open;

        Device(Line.Info line) {
            this.line = line;
        }

        // ms the clip still plays for (forever when it loops endlessly)
        long remaining() {
            long length = (long) (frames * 1000 / format.getFrameRate()) * (loops + 1);
            return started < 0 ? 0 : loops == Clip.LOOP_CONTINUOUSLY ? 1 : started + length - System.currentTimeMillis();
        }

        public Object invoke(Object self, Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "getMixerInfo": return INFO;
                case "getLineInfo": return line != null ? line : new Line.Info(Mixer.class);
                case "getSourceLineInfo": return LINES;
                case "getTargetLineInfo": return new Line.Info[0];
                case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class
                    || ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                case "getLine": return proxy(((Line.Info) args[0]).getLineClass(), new Device((Line.Info) args[0]));
                case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                case "getSourceLines": case "getTargetLines": return new Line[0];
                case "getControls": return new Control[0];
                case "isControlSupported": case "isSynchronizationSupported": return false;
                case "getControl": throw new IllegalArgumentException("no controls");
                case "open":
                    if (args != null && args[0] instanceof AudioInputStream) {
                        AudioInputStream in = (AudioInputStream) args[0];
                        format = in.getFormat();
                        byte[] buffer = new byte[4096];
                        long bytes = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) bytes += n;
                        frames = bytes / Math.max(1, format.getFrameSize());
                    } else if (args != null && args[0] instanceof AudioFormat) {
                        format = (AudioFormat) args[0];
                        frames = args.length == 4 ? (Integer) args[3] / Math.max(1, format.getFrameSize()) : 0;
                    }
                    open = true;
                    return null;
                case "close": open = false; started = -1; return null;
                case "isOpen": return open;
                case "start": case "loop":
                    loops = name.equals("loop") ? (Integer) args[0] : 0;
                    started = System.currentTimeMillis();
                    System.err.println("SilentAudio: " + line.getLineClass().getSimpleName() + " started, " + frames
                        + " frames at " + (int) format.getFrameRate() + " Hz");
                    return null;
                case "stop": started = -1; return null;
                case "isRunning": case "isActive": return remaining() > 0;
                case "getFormat": return format;
                case "getFrameLength": return (int) frames;
                case "getMicrosecondLength": return (long) (frames * 1000000 / format.getFrameRate());
                case "getBufferSize": case "available": return 4096;
                case "getFramePosition": return 0;
                case "getLongFramePosition": case "getMicrosecondPosition": return 0L;
                case "getLevel": return AudioSystem.NOT_SPECIFIED * 1f;
                case "write":
                    // a line plays what it is given in real time
                    Thread.sleep((long) ((Integer) args[2] * 1000 / (format.getFrameRate() * format.getFrameSize())));
                    return args[2];
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return "SilentAudio " + (line != null ? line.getLineClass().getSimpleName() : "mixer");
                default: return null;
            }
        }
    }
}
