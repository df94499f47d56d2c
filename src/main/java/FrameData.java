/*
 * Holds one frame's type, image, optional parent frame, coordinates, size and byte data as public
 * fields that callers fill in after construction.
 */
import javax.microedition.lcdui.Image;

public final class FrameData {
    public byte type;
    public Image image;
    public FrameData parent;
    public short[] coords;
    public short width, height;
    public byte[] data;

    public FrameData(int type) {
        // The type is narrowed to a byte, so values above 127 wrap; data is null after
        // construction whatever the type.
        this.type = (byte) type;
        switch (type) {
            case 0:
                data = null;
                break;
            case 1:
                data = null;
                break;
            case 2:
                data = null;
                break;
            case 3:
                break;
        }
    }
}
