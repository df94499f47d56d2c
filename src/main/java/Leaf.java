// Leaf widget. kind (the type id, checked with Rider.chainReaches against Rider.buffer {-1, 2, -1, -1}):
// 0 text label, 1 sprite (a frame of a sprite sheet; a kind of 2), 2 image, 3 filled colour rectangle.
public class Leaf extends Widget {
    public byte kind;
    public byte mode;
    public byte style;
    public boolean locked;
    public boolean loaded;
    public boolean hidden;
    public Object cache;

    // image (kind 2); sprite (kind 1): frame number `frame` of the sprite sheet `sheet`
    public FrameData image;
    public FrameData sheet;
    public int frame;
    public boolean lockX;
    public boolean lockY;
    public short lockedX;
    public short lockedY;

    // rectangle (kind 3): red, green, blue
    public int[] coords;

    // text (kind 0)
    public Text text;
    public BitmapFont font;
    public boolean wrap;
    public short maxWidth;
    public int lineCount;
    public short[] lineStarts;
    public short[] lineWidths;
    public short[] widths;
    public short current;
    public short itemCount;
    public Widget box;
    // a rig part placed on the rider's Scene through a Link, at anchor plus an offset
    public Link link;
    public int anchor;
    public int offsetX;
    public int offsetY;

    public Leaf(int kind) {
        this.kind = (byte) kind;
        // A label counts as a single line until wrapText breaks it; paintText draws one-line text
        // in a single call.
        this.lineCount = 1;
        if (kind == 0) {
            // Only text labels get a box.
            this.box = new Widget();
        }
    }

    // text label: rectangle, text, font, style, wrap flag; then the text is broken into lines and measured
    public void readDefault(Frame source) {
        readHeader(source);
        // Value types read here: 1 text, 5 font; kind 2 reads type 3 images in readCommon.
        text = (Text) Rider.readValue((byte) 1, true, false, source);
        font = (BitmapFont) Rider.readValue((byte) 5, true, false, source);
        style = Rider.readByteValue(source);
        wrap = Rider.hasValue(source);
        // The wrap width is the box width as read, taken before wrapping.
        maxWidth = width;
        // Without text or font nothing is measured, lineStarts stays null, and paintText falls
        // back to drawing one line.
        if (text != null && font != null) {
            Rider.wrapText(this);
            Rider.measureText(true, this);
        }
    }

    // image part shared by kinds 1 and 2: rectangle and image
    public void readCommon(Frame source) {
        readHeader(source);
        image = (FrameData) Rider.readValue((byte) 3, true, false, source);
    }

    // colour rectangle: rectangle and an RGB colour
    public void readCustom(Frame source) {
        readHeader(source);
        coords = new int[3];
        for (int i = 0; i < 3; i++) {
            // & 0xff turns each signed byte into 0..255.
            coords[i] = Rider.readByteValue(source) & 0xff;
        }
    }

    public void paint(Surface canvas) {
        switch (kind) {
            case 0:
                paintText(canvas);
                break;
            case 1:
                if (sheet != null) {
                    // The sheet position is offset by the canvas origin, so scrolled parents move
                    // it.
                    Rider.drawFrame(canvas, sheet, frame, (short) (posX + canvas.originX), (short) (posY + canvas.originY),
                            Rider.cellX(frame, sheet), Rider.cellY(frame, sheet), (short) 0, (short) 0, false);
                }
                break;
            case 2:
                if (image != null) {
                    Rider.drawSprite(canvas, image, posX + canvas.originX, posY + canvas.originY);
                }
                break;
            default:
                if (coords != null) {
                    Rider.fillRect(posX, posY, width, height, coords[0], coords[1], coords[2], (GraphicsSurface) canvas);
                }
                break;
        }
    }

    private void paintText(Surface canvas) {
        // Null or empty text draws nothing.
        if (text == null || font == null || Rider.stringLength(text.bytes) == 0) {
            return;
        }

        if (lineStarts == null || lineCount <= 1) {
            Rider.drawString(canvas, text, posX, posY, 0, -1, font);
            return;
        }

        // Line pitch is the font's line height plus its kind; for example, height 10 with a face
        // (kind 1) steps 11 pixels.
        int step = Rider.lineHeight(font) + font.kind;
        for (int i = 0; i < lineCount; i++) {
            int start = lineStarts[i];
            // lineStarts holds lineCount + 1 entries, and line i runs from lineStarts[i] up to
            // lineStarts[i + 1].
            Rider.drawString(canvas, text, posX, (short) (posY + i * step), start, lineStarts[i + 1] - start, font);
        }
    }
}
