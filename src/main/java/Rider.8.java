import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

// Static helpers that copy and read byte and short data, handle slots, frames and streams,
// move and size widgets, and reset timers and game state.
public final class Rider {

    public static boolean isComplete(Body body) {
        return !(!body.enabled && body.scale != 0x0);
    }

    public static void playAnimation(BigNum s, GameScreen view) {
        if(view.target == null) {
            return;
        }
        Measure timer = (Measure)nodeAt(0x0, view.target);
        setVisible(s != null, (Widget)timer);
        if(s != null) {
            openResource(s, timer);
        }
    }

    public static void playAltAnimation(BigNum s, GameScreen view) {
        if(view.secondary == null) {
            return;
        }
        Measure timer = (Measure)nodeAt(0x0, view.secondary);
        setVisible(s != null, (Widget)timer);
        if(s != null) {
            openResource(s, timer);
        }
    }

    private static void setSecondaryActive(boolean active, GameScreen screen) {
        if(screen.secondary != null && screen.secondary.active) {
            setEnabled(!active, screen.secondary);
        }
    }

    private static byte[] readBuffer(int length, Frame frame) {
        byte[] bytes = new byte[length];
        readBytes(bytes, 0x0, length, frame.reader);
        return bytes;
    }

    public static int keyToKind(int key) {
        switch(key) {
            case -9997: {
                return 6;
            }
            case -9996: {
                return 5;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 2;
            }
            case 8: {
                return 5;
            }
            default: {
                if(key == 42) {
                    return 17;
                }

                if(key == 35) {
                    return 18;
                }

                if(key >= 48 && key <= 57) {
                    return key - 48 + 0x7;
                }

                if(key == -23) {
                    return 0x15;
                }

                return 0;
            }
        }
    }

    public static void setPanelState(boolean show, GameScreen2 screen) {
        if(show) {
            drawMessage(0x3, (BigNum)slotAt(0x50, screen.menu), null, screen);
            return;
        }

        resetTimer(screen);
    }

    public static int clampIndex(int index, short[] header) {
        short count = header[0x0];
        if(index < 0) {
            index = header[0x5] != 0x0 ? count - 0x1 : 0x0;
        }
        else if(index >= count) {
            index = header[0x5] != 0x0 ? 0x0 : count - 0x1;
        }

        return index;
    }

    public static boolean matchesTrack(int value, Node2 node) {
        return node.children[0x0].count == value ? true : false;
    }

    private static void resetChannel(byte channel, Ticker ticker) {
        initHud(((Game)engine.current));
        ticker.children[channel].active = false;
    }

    private static void readList(Frame frame, Body body) {
        readHeader(frame, body);
        short length = readShortValue(frame);
        body.cache = readIndex(((int)length), frame);
        body.items.setSize(((int)length)/0x2);
    }

    public static int formatInt(byte[] out, int value) {
        int negative = 0x0;
        int radix = 0xa;
        if(value < 0) {
            negative = 0x1;
            value = -value;
        }

        int pos = 0xf;
        out[pos] = 0x0;
        do {
            --pos;
            out[pos] = ((byte)(48 + (value % radix)));
            value /= radix;
        }
        while(value != 0x0);

        if(negative != 0x0) {
            --pos;
            out[pos] = 0x2d;
        }

        return pos;
    }

    public static void resetCursor(GameScreen2 screen) {
        setVisible(true, screen.unitC);
        screen.timerB.running = false;
        screen.timerB.elapsed = 0x0;
        screen.timerB.tick(0x0, 0x0);
    }

    public static void setGroupKind(Group group, Measure measure) {
        if(measure.group == group) {
            return;
        }

        measure.group = group;
        markDirty(measure);
        if(!measure.locked) {
            setVisible(true, measure);
        }

        markDirty(((Widget)measure));
    }

    public static void fillBox(short x, short y, short width, short height, Canvas2 canvas) {
        setFrameRect(((short)(((int)x)+canvas.translateX)), ((short)(((int)y)+canvas.translateY)), width, height, canvas);
    }

    public static void setBytes(byte[] buf, int offset, int len, BigNum counterString) {
        counterString.data = null;
        counterString.data = new byte[len + 1];
        copyBytes(counterString.data, buf, 0, offset, len);
        counterString.data[counterString.data.length - 1] = 0;
    }

    public static BigNum sliceText(int start, int totalLength, BigNum text) {
        int length = stringLength(text.data);
        BigNum slice = start >= length ? new BigNum() : (totalLength < 0 || (totalLength > (length - start)) ? new BigNum(text, start, (length - start)) : new BigNum(text, start, totalLength));

        return slice;
    }

    public static int countActive(Node2 node) {
        int index = 0;
        int count = 0;
        while(index < node.index) {
            if(node.children[index].active) {
                ++count;
            }

            ++index;
        }

        return count;
    }

    private static void resetEntry(boolean full, Node2 node) {
        if(full) {
            node.ready = false;
        }

        node.count = 0;
        node.active = false;
        node.selected = false;
        node.locked = false;
        node.visible = false;
        node.removed = false;
        int index = 0;
        while(index < node.index) {
            resetGroup(node.children[index]);
            ++index;
        }
    }

    private static int findEntry(byte key, Group group) {
        short index = ((short)((key&255)-(group.cache[0x1]&255)));
        return (((int)index)>=0 && (((int)index)<(group.cache[0x2]&255)) ? group.cache[0x3+index]&255 : 255);
    }

    private static short absoluteX(Widget widget) {
        Node owner = widget.owner;
        return (owner == null ? widget.posX : ((short)(((int)widget.posX)+absoluteX(((Widget)owner))-(owner.scrollX))));
    }

    private static boolean isAttached(Widget widget) {
        Widget last;
        do {
            last = widget;
        }
        while((widget = widget.owner) != null);

        return last == engine.current ? true : false;
    }

    private static short absoluteY(Widget widget) {
        Node owner = widget.owner;
        return (owner == null ? widget.posY : ((short)(((int)widget.posY)+absoluteY(((Widget)owner))-(owner.scrollY))));
    }

    private static void copyBytes(byte[] dest, byte[] src, int destOffset, int srcOffset, int length) {
        int index = 0;
        while(index < length) {
            dest[destOffset+index] = src[srcOffset+index];
            if(src[srcOffset+index] == 0) {
                break;
            }

            ++index;
        }
    }

    private static int writeString(String text, byte[] out, int offset) {
        int length = text.length();
        for(int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            out[offset] = ((byte)(ch>>>8));
            int next = offset + 1;
            offset = next + 1;
            out[next] = ((byte)(ch&255));
        }

        return offset;
    }

    public static void setState(int scale, int scrollX, int count, int scrollY, int offset, boolean dirty, int total, int selected, ViewState state) {
        state.scale = scale;
        state.scrollX = scrollX;
        state.count = count;
        state.scrollY = scrollY;
        state.offset = offset;
        state.dirty = dirty;
        state.total = total;
        state.selected = selected;
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, int third, int fourth, Game game) {
        return createFrame(id, flag, first, second, third, fourth, 0x50, game);
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, int third, Game game) {
        return createFrame(id, flag, first, second, third, 0x50, game);
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, Game game) {
        return createFrame(id, flag, first, second, 0x50, game);
    }

    private static void writeShort(short value, Resource resource) {
        resource.data[0x0] = ((byte)(255&(((int)value))>>8));
        resource.data[0x1] = ((byte)(255&(((int)value))));
        writeAndAdvance(resource.data, 0x2, resource);
    }

    public static boolean hasPlayer(int index) {
        return index >= 0 && (index < pending.size() && index < events.size()) ? (pending.elementAt(index) != null || (events.elementAt(index) != null) ? true : false) : false;
    }

    public static void dispatchAll(Widget source, int event, int value, Widget target) {
        while(!target.dispatch(source, event, value)) {
            if(target.accept(source, event, value)) {
                break;
            }

            target = target.owner;
            if(target != null) {
                continue;
            }

            break;
        }
    }

    public static void drawIfInside(Canvas2 canvas, FrameData frames, int index, short x, short y, short width, short height, short srcX, short srcY) {
        if(x>-width && (x<240 && (y>-height)) && y<299) {
            drawSpriteClip(canvas, frames, index, x, y, width, height, srcX, srcY, true);
        }
    }

    public static void refreshMenu(GameScreen screen) {
        layoutScreen(screen, engine.current.root);
        if(screen.menu != null) {
            screen.onExit();
        }
    }

    private static short readUShort(Resource resource) {
        short value = ((short)(((resource.buffer[resource.size]&255)<<0x8)+(resource.buffer[resource.size+1]&255)));
        resource.size += 0x2;
        return value;
    }

    private static int writeAndAdvance(byte[] bytes, int length, Resource resource) {
        System.arraycopy(bytes, 0x0, resource.buffer, resource.size, length);
        resource.size += length;
        if(resource.size > resource.offset) {
            resource.offset = resource.size;
            resource.position = resource.size;
        }

        return length;
    }

    public static void setScale(int scale, Body body) {
        body.scale = scale>>0;
    }

    public static void reloadLevel(GameScreen2 screen) {
        setOffset(screen.world.lives, screen.world);
        updateView(screen);
    }

    public static void resetAll(GameScreen2 screen) {
        restartLevel(screen);
        resetGame(screen);
        resetScreen(screen);
        stopScroll(screen);
        screen.world.airFrames = 0;
        resetController(screen.controller);
    }

    public static int extentX(ViewState state) {
        return state.count + state.offset;
    }

    public static int extentY(ViewState state) {
        return state.scrollX + state.scrollY;
    }

    public static void drawBounded(Canvas2 canvas, FrameData frames, short x, short y, short width, short height, short srcX, short srcY) {
        if(x>-width && (x<240 && (y>-height)) && y<299) {
            fillRegionClipped(canvas, frames, x, y, width, height, srcX, srcY);
        }
    }

    public static int measureGold(GameScreen screen) {
        return 0x2 + scaleAmount(2, screen.canvas.goldBase);
    }

    private static int remainingBytes(Resource resource) {
        return resource.mode != 1 ? resource.position - headerSize() : resource.size;
    }

    public static Block primaryBlock() {
        if(engine.primaryBlock == null) {
            engine.primaryBlock = new Block(1);
        }

        return engine.primaryBlock;
    }

    private static Block secondaryBlock() {
        if(engine.secondaryBlock == null) {
            engine.secondaryBlock = new Block(3);
        }

        return engine.secondaryBlock;
    }

    public static boolean hasValue(Frame frame) {
        return readByte(frame.reader) != 0 ? true : false;
    }

    public static int getScale(Body body) {
        return body.scale<<0;
    }

    public static short[] makeShorts4(short first, short second, short third, short fourth) {
        short[] values = new short[]{first, second, third, fourth};
        return values;
    }

    public static short[] copyShorts3(short[] source, short[] target) {
        target[0x0] = source[0x0];
        target[0x1] = source[0x1];
        target[0x2] = source[0x2];
        return target;
    }

    public static void setAllChildren(boolean flag, Node2 node) {
        int index = 0;
        while(index < node.index) {
            setOwnerFlag(flag, node.children[index]);
            ++index;
        }
    }

    public static void copyInts(int target, int source, Bounds bounds) {
        int index = 0;
        while(index < 4) {
            bounds.cells[target+index] = bounds.cells[source+index];
            ++index;
        }
    }

    public static void stopPlayer(int index, SoundPlayer sound) {
        if(!hasPlayer(index)) {
            return;
        }

        Player player = ((Player)pending.elementAt(index));
        if(player != null) {
            player.close();
            pending.setElementAt(null, index);
        }
    }

    public static void setRect(short posX, short posY, short width, short height, Widget target) {
        markDirty(target);
        target.posX = posX;
        target.posY = posY;
        target.width = width;
        target.height = height;
        target.update();
        markDirty(target);
    }

    private static boolean isMenuKind(Menu menu) {
        return (menu.index != 0x1 && menu.index != 0x7 && (menu.index != 0x6 && menu.index != 0x5) ? (menu.index != 0x0 ? false : true) : true ? true : false);
    }

    public static byte readByteValue(Frame frame) {
        return readByte(frame.reader);
    }

    private static int intValue(Frame frame) {
        return readInt(frame.reader);
    }

    public static void drawChildren(Canvas2 canvas, Node node) {
        Widget child = node.firstChild;
        while(child != null) {
            if(child.visible) {
                child.paint(canvas);
            }

            child = child.next;
        }
    }

    public static void moveNode(short dx, short dy, Node node) {
        node.scrollX += dx;
        node.scrollY += dy;
        markDirty(((Widget)node));
    }

    public static short diffX(Canvas2 canvas) {
        return ((short)(canvas.x-canvas.translateX));
    }

    public static short diffY(Canvas2 canvas) {
        return ((short)(canvas.y-canvas.translateY));
    }

    public static void setSlotValue(int slot, int value, Game game) {
        game.cursor = 0x0;
        game.slots[slot] = ((short)value);
    }

    private static void vibrate2(int duration, Block block) {
        if(block.loaded) {
            Display.getDisplay(engine.midlet).vibrate(duration);
            System.currentTimeMillis();
        }
    }

    public static void setEnabled(boolean enabled, Node node) {
        if(enabled == node.enabled) {
            return;
        }

        node.enabled = enabled;
        int value = enabled ? 0x1 : 0x0;
        dispatchAll(node, -125, value, node);
    }

    public static void setBoosting(boolean boosting, Node node) {
        if(boosting == node.boosting) {
            return;
        }

        node.boosting = boosting;
        int value = boosting ? 0x1 : 0x0;
        dispatchAll(node, -127, value, node);
    }

    private static boolean isAncestor(Widget widget, Widget ancestor) {
        while(widget != null) {
            if(widget == ancestor) {
                return true;
            }

            widget = widget.owner;
        }

        return false;
    }

    public static BigNum byteText(byte value) {
        byte[] bytes = new byte[2];
        bytes[0] = value;
        bytes[1] = 0;
        return new BigNum(bytes);
    }

    // 0 gives no offset, 1 centres, any other value aligns to the far edge
    public static short computeDelta(byte align, short size, short used) {
        short delta = 0;

        if(align != 0) {
            short space = ((short)(size-used));
            delta = align == 1 ? ((short)(space>>1)) : space;
        }

        return delta;
    }

    private static void releaseIfMatch(int level, SlotLoader loader) {
        int index = 0;
        while(index < 1) {
            if(loader.levels[0] == level) {
                resetSlot(0, loader);
            }

            ++index;
        }
    }

    public static int bitCount(int bits) {
        int count = 0;
        int bit = 0;
        while(bit < 32) {
            if((bits&1<<bit) != 0) {
                ++count;
            }

            ++bit;
        }

        return count;
    }

    public static void drawPlain(Canvas2 canvas, FrameData frames, int index, short x, short y, short width, short height, short srcX, short srcY) {
        drawSpriteClip(canvas, frames, index, x, y, width, height, srcX, srcY, false);
    }

    public static void dispatchNext(Game game) {
        handleByte(game.script[game.scriptPos++], game);
    }

    public static void setFrameCells(short x, short y, short width, short height, Bounds bounds) {
        bounds.cells[0x4] = ((int)x);
        bounds.cells[0x5] = ((int)y);
        bounds.cells[0x6] = ((int)width);
        bounds.cells[0x7] = ((int)height);
    }

    public static int getGroupValue(Group group) {
        return group.parent.cache[0x0];
    }

    private static void writeByte(byte value, Resource resource) {
        resource.data[0x0] = value;
        writeAndAdvance(resource.data, 0x1, resource);
    }

    private static int headerSize() {
        return 0x4;
    }

    public static boolean isLeaf(Frame frame) {
        return frame.kind == 6 ? true : false;
    }

    public static void selectIndex(int index, Node node) {
        selectChild(index, false, node);
    }

    public static void setFrameRect(short x, short y, short width, short height, Canvas2 canvas) {
        canvas.x = x;
        canvas.y = y;
        canvas.width = width;
        canvas.height = height;
    }

    private static short clampValue(short value, short min, short max) {
        if(value < min) {
            value = min;
        }
        else if(value > max) {
            value = max;
        }

        return value;
    }

    private static void setOwnerFlag(boolean flag, Node2 node) {
        if(node.owner != null) {
            node.owner.selected = flag;
        }
    }

    public static void resetTicker(Ticker ticker) {
        int index = 0;
        while(index < 2) {
            ticker.timers[index] = 0;
            ++index;
        }

        ticker.paused = false;
        ticker.delay = 0;
    }

    public static Object slotAt(int index, Frame frame) {
        if(index == -1) {
            index = frame.count++;
        }

        return frame.values[index];
    }

    public static boolean chainReaches(byte from, byte to) {
        byte[] table = buffer;
        while(from != to) {
            if(from == -1) {
                return false;
            }

            from = table[from];
        }

        return true;
    }

    public static boolean chainReachesAlt(byte from, byte to) {
        byte[] table = altParentTable;
        while(from != to) {
            if(from == -1) {
                return false;
            }

            from = table[from];
        }

        return true;
    }

    public static Node childAt(int index, Node node) {
        return ((Node)node.children[index]);
    }

    public static void setSize(short width, short height, Widget target) {
        markDirty(target);
        target.width = width;
        target.height = height;
        target.update();
        markDirty(target);
    }

    public static void setPosition(short posX, short posY, Widget target) {
        markDirty(target);
        target.posX = posX;
        target.posY = posY;
        target.update();
        markDirty(target);
    }

    public static short[] makeShorts2(short first, short second) {
        short[] values = new short[2];
        values[0] = first;
        values[1] = second;
        return values;
    }

    public static int rankOf(int kind) {
        int rank = 1;
        switch(kind) {
            case 24: {
                rank = 5;
                return rank;
            }
            case 25: {
                return 3;
            }
            case 26: {
                return 4;
            }
            case 27: {
                return 8;
            }
            case 28: {
                return 7;
            }
            default: {
                break;
            }
        }

        return rank;
    }

    private static byte peekByte(Game game) {
        game.stackTop -= 0x2;
        return game.stack[game.stackTop+1];
    }

    private static void closeStream(Resource resource) {
        try {
            resource.stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        resource.stream = null;
    }

    private static Frame newFrameWithParent(int flags, Frame parent) {
        Frame frame = new Frame();
        frame.parent = parent;
        frame.flags = ((short)flags);
        return frame;
    }

    public static short readShortValue(Frame frame) {
        return readShort(frame);
    }

    public static Widget nodeAt(int index, Node node) {
        Widget child = node.firstChild;
        int position = 0;
        while(position < index) {
            child = child.next;
            ++position;
        }

        return child;
    }

    public static void setVisible(boolean visible, Widget widget) {
        if(widget.visible != visible) {
            widget.visible = visible;
            widget.reset();
            markDirty(widget);
        }
    }

    public static BigNum concatText(byte[] buf, BigNum s) {
        BigNum result = new BigNum(s.data);
        appendBytes(buf, result);
        return result;
    }

    public static BigNum fromJavaString(String s) {
        byte[] bytes = s.getBytes();
        BigNum text = new BigNum();
        setBytes(bytes, 0, bytes.length, text);
        return text;
    }

    public static void applyClip(Message message) {
        message.graphics.setClip(message.x, message.y, message.width, message.height);
    }

    private static void resetSlot(int slot, SlotLoader loader) {
        updateEffects(loader.defaults[slot]);
        loader.levels[slot] = 5;
    }

    public static short cellX(int index, FrameData frames) {
        return frames.coords[(index<<0x3)+6];
    }

    public static short cellY(int index, FrameData frames) {
        return frames.coords[(index<<0x3)+7];
    }

    public static int stringLength(byte[] str) {
        int length = 0;
        while(str[length] != 0) {
            ++length;
        }

        return length;
    }

    private static void setNodePos(short scrollX, short scrollY, Node node) {
        node.scrollX = scrollX;
        node.scrollY = scrollY;
        markDirty(((Widget)node));
    }

    public static final SoundPlayer getInstance() {
        if(Rider.instance == null) {
            Rider.instance = new SoundPlayer();
        }

        return Rider.instance;
    }

    public static Vector events = new Vector(3);
    public static Vector pending;
    public static Engine engine;
    public static Skate midlet;
    public static byte[] altParentTable;
    public static byte[] buffer;
    public static SoundPlayer instance;

    public int state;
    public Ticker ticker;
    public int mode;
    public BigNum label;
    public int frame;
    public boolean started;
    public int step;
    public int phase;
    public byte kind;
    public ViewState view;
    public boolean paused;
    public int level;
    public int timer;
    public int delay;
    public int counter;
    public Piece[] pieces;
    public int lives;
    public ViewState[] views;
    public boolean visible;
    public Node2[] nodes;
    public Rider partner;
    public boolean active;
    public int total;
    public int offset;
    public boolean dirty;
    public int limit;
    public int extra;
}
