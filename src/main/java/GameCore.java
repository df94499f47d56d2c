import java.io.IOException;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameCore {
    public static byte[] buffer;
    public int bufferLength;
    public Scene scene;
    public int depth;
    public ByteString camera;
    public int count;
    public int height;
    public int offset;
    public static Skate midlet;
    public byte kind3;
    public Segment currentLevel;
    public boolean visible;
    public boolean active3;
    public int cursorX;
    public int cursorY;
    public int size;
    public Slot[] slots2;
    public int lives;
    public Segment[] sprites;
    public boolean visible2;
    public boolean locked;
    public Effect[] slots;
    public static Vector pending;
    public GameCore parent;
    public boolean dirty2;
    public int attempts;
    public int step;
    public int comboCount;
    public boolean active;
    public int anchor3;
    public int baseOffset;
    public static Vector events = new Vector<>(3);
    public static GameEngine engine;

    public static final String resolveLocale(byte[] codes, int count, Skate skate) {
        String[] locales = new String[count];
        for (int idx = 0; idx < count; idx++) {
            switch (codes[idx]) {
                case 3:
                    locales[idx] = "en";
                    break;
                case 4:
                    locales[idx] = "es";
                    break;
                case 5:
                    locales[idx] = "fr";
                    break;
                case 6:
                    locales[idx] = "da";
                    break;
                case 7:
                    locales[idx] = "de";
                    break;
                case 8:
                    locales[idx] = "it";
                    break;
                case 9:
                    locales[idx] = "pt";
                    break;
                case 10:
                    locales[idx] = "nl";
                    break;
                case 11:
                    locales[idx] = "zh";
                    break;
                case 12:
                    locales[idx] = "jp";
                    break;
                case 13:
                    locales[idx] = "no";
                    break;
                case 14:
                    locales[idx] = "sv";
                    break;
                case 15:
                    locales[idx] = "fi";
                    break;
                case 16:
                    locales[idx] = "sc";
                    break;
                case 17:
                    locales[idx] = "tc";
                    break;
                default:
                    locales[idx] = "en";
                    break;
            }
        }
        String appProperty = ((MIDlet) skate).getAppProperty("Force-Locale");
        if (appProperty == null || appProperty.equals("auto")) {
            String picked = pickLocale(locales, skate);
            return picked.equals("fail") ? "menu" : picked;
        }
        if (appProperty.startsWith("auto-")) {
            String picked = pickLocale(locales, skate);
            if (picked.equals("fail")) {
                return appProperty.substring(5, 7);
            }
            for (int idx = 0; idx < locales.length; idx++) {
                if (locales[idx].equals(picked)) {
                    return picked;
                }
            }
            return appProperty.substring(5, 7);
        }
        return appProperty;
    }

    public static int findSegment(int value, Segment[] segs, int n) {
        if (value < segs[0].start || value > segmentEnd(segs[n - 1])) {
            return -1;
        }
        // binary search for segs[i].start <= value <= segmentEnd(segs[i])
        int found = 0;
        int i = n / 2;
        int hi = i;
        while (found == 0) {
            if (i > 1) {
                i /= 2;
            }
            if (segs[hi].start > value) {
                hi -= i;
            } else if (segmentEnd(segs[hi]) < value) {
                hi += i;
            } else {
                found = 1;
            }
        }
        return hi;
    }

    public static void enqueueEvent(int code, int mode, Skate skate) {
        if (skate.stopping && mode != 4) return;
        if (skate.exiting) return;
        if (mode == 2) {
            skate.stopping = true;
            synchronized (skate.eventQueue) {
                skate.eventCount = 0;
            }
        }
        if (mode == 4) skate.exiting = true;
        if (mode == 0 || mode == 1) {
            if (skate.inputBlocked) return;
            if (mode == 0 && skate.eventCount >= 5) return;
            if (skate.eventCount == 6) return;
            if (skate.firstEvent) {
                skate.firstEvent = false;
                if (mode == 1 && skate.lastMode != 0) {
                    skate.lastMode = mode;
                    return;
                }
            }
        }
        synchronized (skate.eventQueue) {
            long packed = ((long) code & 0xFFFFFFFFL) | ((long) mode << 32);
            skate.eventQueue[skate.eventCount++] = packed;
        }
        skate.lastMode = mode;
    }

    public static void setParent(Node newParent, Widget widget) {
        Node oldParent = widget.parent;
        if (oldParent != null) {
            if (needsRelayout(widget)) {
                unlink(widget);
                widget.onAttach(false);
            }
            Widget next = widget.next;
            // find previous sibling
            Widget prevSibling = null;
            Widget prev = oldParent.firstChild;
            while (true) {
                if (prev == null || widget == prev) {
                    break;
                }
                prevSibling = prev;
                prev = prev.next;
            }
            if (next == null) {
                oldParent.lastChild = prevSibling;
            }
            if (prevSibling != null) {
                prevSibling.next = next;
            } else {
                oldParent.firstChild = next;
            }
            widget.next = null;
            unlink(widget);
        }
        widget.parent = newParent;
        if (newParent != null) {
            Widget last = newParent.lastChild;
            widget.next = null;
            if (last != null) {
                last.next = widget;
            } else {
                newParent.firstChild = widget;
            }
            newParent.lastChild = widget;
            unlink(widget);
            if (needsRelayout(widget)) {
                unlink(widget);
                widget.onAttach(true);
            }
        }
    }

    public static void drawSprite(int index, View canvas, short x, short y, short w2, short h2, boolean flipX, boolean flipY, SpriteSheet frame) {
        int base = index << 3;
        short[] coords = frame.frames;
        short px = (short) (x + coords[base + 4]);
        short py = (short) (y + coords[base + 5]);
        if (!flipX && !flipY) {
            fillRegion(frame.image, px, py, coords[base + 0], coords[base + 1], coords[base + 2], coords[base + 3], canvas);
        } else {
            drawTiled(frame.image, coords[base + 6], coords[base + 7],
                    (short) (px - x), (short) (py - y),
                    coords[base + 0], coords[base + 1], coords[base + 2], coords[base + 3],
                    x, y, w2, h2, canvas);
        }
    }

    public static void drawTiles(View canvas, SpriteSheet frame, int row, int cols, short x, short y, short w2, short h2, short s5, short s6) {
        int n = cols - 2;
        if (y <= -h2 || y >= 299) return;
        short tileW = getTileWidth(0, frame);
        short tileH = getTileHeight(0, frame);
        boolean fill = !(s6 == 0 && tileH == h2);
        short firstW = (short) (tileW - s5);
        if (x > -firstW && x < 240) {
            drawRow(canvas, frame, row, x, y, firstW, h2, s5, s6, true);
        }
        short cx = (short) (x + firstW);
        for (int i = 0; i < n; i++) {
            if (cx > -tileW && cx < 240) {
                if (fill) {
                    drawRow(canvas, frame, row, cx, y, tileW, h2, (short) 0, s6, true);
                } else {
                    drawRowFast(canvas, frame, row, cx, y, tileW, h2, (short) 0, (short) 0);
                }
            }
            cx += tileW;
        }
        short lastW = (short) (x + w2 - cx);
        if (cx > -lastW && cx < 240) {
            drawRow(canvas, frame, row, cx, y, lastW, h2, (short) 0, s6, true);
        }
    }

    public static void setScenePage(int level, int column, Backdrop scene) {
        scene.page = level;
        short[] rows = scene.pages[level];
        for (int i = 0; i < 6; i++) {
            scene.layers[i].rows = rows;
            Layer view = scene.layers[i];
            if (view.frameCount != 0) {
                updateAnimation(0, 4, view);
                byte savedA = view.speed;
                view.speed = 0;
                view.renderer.apply(view.frame, true, view);
                view.speed = savedA;
            }
            view.tick = 0;
        }
        scene.scroller.value = column;
        scene.scroller.moveTo(column, 0);
        scene.scroller.running = false;
    }

    private static void removeChildAt(Node parent, int index, Window game) {
        int last = parent.childCount - 1;
        Node child = (Node) parent.children[index];
        setVisible(false, (Widget) child);
        setPanelVisible(false, child);
        for (int i = last; i > index; i--) {
            Widget prevLink = childAt(i - 1, parent);
            Node cur = childAt(i, parent);
            setPosition(prevLink.x, prevLink.y, (Widget) cur);
        }
        layoutChildren(parent);
        refresh(parent);
    }

    public static void loadIndex(ResourceReader reader) {
        if (null != reader.stream) {
            return;
        }
        reader.stream = new DataStream(reader.source, 1);
        ResourceReader sub = new ResourceReader();
        sub.stream = reader.stream;
        readInt32(sub);
        readInt32(sub);
        short n = readShort(sub);
        reader.offsets = new int[n + 1];
        for (int i = 0; i < n; i++) {
            int v = readInt32(sub);
            reader.offsets[i] = v;
        }
    }

    public static void updateEffects(Effect list) {
        for (int i = 0; i < list.childCount; i++) {
            if (list.children[i].kind != 7
                    && list.children[i].kind != 6
                    && list.children[i].kind != 3
                    && list.children[i].kind != 17) {
                resetEffect(list.children[i]);
            }
        }
        if (list.childCount != 1 || !hasFlag(3, list)) {
            list.kind = 0;
        }
    }

    public static void updateClock(boolean force, GameScreen game) {
        int time;
        if ((time = game.session.timeLeft) < 0) time = 0;
        if (force || game.shownTime / 1000 != time / 1000) {
            game.shownTime = time;
            Label label = game.timeLabel;
            int total = game.shownTime;
            int minutes = (total / 60000) % 60;
            int seconds = (total / 1000) % 60;
            ByteString text = new ByteString(minutes);
            if (seconds < 10) {
                appendBytes(text(":0").chars, text);
            } else {
                appendBytes(text(":").chars, text);
            }
            appendBytes(new ByteString(seconds).chars, text);
            setText(text, label);
            setVisible(true, (Widget) game.timePanel);
        }
    }

    private static void swapMusic(Sound newMusic, Sound oldMusic) {
        if (oldMusic.current != null) {
            Sound prev = oldMusic.current;
            soundManager().stop(prev.handle);
        }
        oldMusic.current = newMusic;
        if (oldMusic.current != null) {
            Sound cur = oldMusic.current;
            soundManager();
            byte[] data = cur.data;
            String name = cur.mimeType;
            int id = -1;
            try {
                Object[] entry = new Object[3];
                entry[0] = data;
                entry[1] = name;
                entry[2] = new Short((short) 100);
                events.addElement(entry);
                pending.addElement(null);
                id = events.size() - 1;
            } catch (Throwable e1) {
            }
            cur.handle = id;
        }
    }

    public static void fillRegion(SpriteSheet frame, short x, short y, short w2, short h2, short s5, short s6, View canvas) {
        short px = (short) (x + canvas.originX);
        short py = (short) (y + canvas.originY);
        short cx = px, cy = py;
        short cw = s5, ch = s6;
        if (!canvas.unclipped) {
            short clipX = canvas.clipX;
            short clipY = canvas.clipY;
            int right = clipX + canvas.clipWidth;
            int r2 = px + s5;
            int bottom = clipY + canvas.clipHeight;
            int b2 = py + s6;
            if (clipX > px) cx = clipX;
            if (clipY > py) cy = clipY;
            if (right < r2) r2 = right;
            if (bottom < b2) b2 = bottom;
            cw = (short) (r2 - cx);
            ch = (short) (b2 - cy);
        }
        if (cw <= 0 || ch <= 0) return;
        drawRegionClipped(frame, cx, cy, w2 + (cx - px), h2 + (cy - py), cw, ch, (byte) 0, (Surface) canvas);
    }

    public static boolean dispatchKey(int code, boolean pressed, MenuHandler menu) {
        boolean handled = true;
        switch (code) {
            case 5:
            case 24:
                Window game = menu.window;
                if (game.popup != null && game.popup.interactive) {
                    Node target = game.popup;
                    setFocused(!pressed, target);
                }
                break;
            case 6:
                if (!(isBlocked(menu))) {
                    handleSelect(pressed, (Window) menu.window);
                } else {
                    if (pressed) {
                        menu.window.post(5);
                    }
                }
                break;
            case 23:
                handleSelect(pressed, (Window) menu.window);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static int readInt(DataStream reader) {
        if (1 != reader.mode) {
            byte[] g1 = reader.data;
            int h1 = reader.position;
            int value = (g1[h1] & 0xFF) << 24 | (g1[h1 + 1] & 0xFF) << 16
                    | (g1[h1 + 2] & 0xFF) << 8 | (g1[h1 + 3] & 0xFF);
            reader.position += 4;
            return value;
        }
        byte[] g1 = reader.data;
        readBytes(g1, 0, 4, reader);
        return (g1[0] & 0xFF) << 24 | (g1[1] & 0xFF) << 16
                | (g1[2] & 0xFF) << 8 | (g1[3] & 0xFF);
    }

    private static void fillRegionClipped(View canvas, SpriteSheet frame, short x, short y, short w2, short h2, short s5, short s6) {
        short startX = x, startY = y;
        short clipX = canvas.clipX;
        short clipY = canvas.clipY;
        int right = clipX + canvas.clipWidth;
        int r2 = x + w2;
        int bottom = clipY + canvas.clipHeight;
        int b2 = y + h2;
        if (clipX > x) x = clipX;
        if (clipY > y) y = clipY;
        if (right < r2) r2 = right;
        if (bottom < b2) b2 = bottom;
        short cw = (short) (r2 - x);
        short ch = (short) (b2 - y);
        if (cw <= 0 || ch <= 0) return;
        drawRegionClipped(frame, x, y, s5 + x - startX, s6 + y - startY, cw, ch, (byte) 0, (Surface) canvas);
        restoreClip((Surface) canvas);
    }

    public static void selectItem(int index, boolean flag, Desktop game) {
        int target = index;
        if (game.aliases[index] != 0) {
            target = game.aliases[index];
        }
        int current = game.selected;
        Widget root = game.root;
        if (flag) {
            if (current == index) {
                game.selected = 0;
                sendEvent(root, -122, target, root);
            } else if (current != 0 && game.exclusive) {
                selectItem(current, true, game);
            }
        } else {
            if (current != 0) {
                selectItem(current, true, game);
                if (game.exclusive) {
                    return;
                }
                selectItem(index, false, game);
            } else {
                game.selected = index;
                game.holdTime = Integer.MAX_VALUE;
                sendEvent(root, -121, target, root);
                if (game.root == root) {
                    sendEvent(root, -120, target, root);
                }
            }
        }
    }

    public static void removeListener(Listener listener, ListenerList body) {
        if (body.mode != 1) {
            Vector list = body.items;
            for (int i = 0; i < list.size(); i++) {
                if ((Listener) list.elementAt(i) == listener) {
                    list.setElementAt(null, i);
                }
            }
        } else {
            int index = body.items.indexOf(listener);
            if (index >= 0) {
                body.items.setElementAt(null, index);
                body.hasGaps = true;
            }
        }
    }

    public static void detachNode(DragItem node) {
        Desktop game = engine.desktop;
        byte state = game.pendingAction;
        Widget parent = (state != 1) ? node.origin : game.current;
        DragItem controller = (DragItem) parent;
        Node owner = null;
        if (parent != null) {
            if (node.parent == null) {
                owner = parent.parent;
            }
            if (state == 1) {
                sendEvent(controller, -117, -1, node);
                game.current = node;
            } else if (state == 2) {
                setParent((Node) null, (Widget) controller);
            }
            if (owner != null) {
                setParent(owner, node);
            }
        }
        game.selected = 0;
        assignFocus((Widget) node, engine.desktop);
        game.pendingAction = 0;
    }

    public static void showMenu(boolean flag, GameScreen game) {
        int type = game.options.mode;
        if (flag) {
            ByteString label = null;
            switch (type) {
                case 0:
                    label = (ByteString) lookup(76, game.strings);
                    break;
                case 1:
                    label = (ByteString) lookup(77, game.strings);
                    break;
                default:
                    break;
            }
            if (label != null) {
                showDialog(1, (ByteString) lookup(75, game.strings), label, game);
                return;
            }
        } else {
            closeDialog(game);
        }
    }

    public static void readRect(ResourceReader reader, Widget widget) {
        widget.x = readShort(reader);
        widget.y = readShort(reader);
        widget.width = readShort(reader);
        widget.height = readShort(reader);
        boolean flag = (readByte(reader) & 1) != 0;
        widget.mirrored = flag;
    }

    public static void fillRect(short x, short y, short w2, short h2, int r, int g, int b, Surface canvas) {
        canvas.graphics.setColor(r, g, b);
        short px = (short) (x + canvas.originX);
        short py = (short) (y + canvas.originY);
        short cx = px, cy = py;
        int right = canvas.clipX + canvas.clipWidth;
        int r2 = px + w2;
        int bottom = canvas.clipY + canvas.clipHeight;
        int b2 = py + h2;
        if (canvas.clipX > px) cx = canvas.clipX;
        if (canvas.clipY > py) cy = canvas.clipY;
        if (right < r2) r2 = right;
        if (bottom < b2) b2 = bottom;
        canvas.graphics.setClip(cx, cy, (short) (r2 - cx), (short) (b2 - cy));
        canvas.graphics.fillRect(cx, cy, (short) (r2 - cx), (short) (b2 - cy));
    }

    public static int findIndex(int value, int lo, int index, Segment[] segs, int n) {
        if (index == -1) return 0;
        int result = segmentEnd(segs[index]) - value;
        if (result < 0) {
            int next = index >= n - 1 ? -1 : index + 1;
            result = findIndex(value, lo, next, segs, n);
        }
        return result;
    }

    private static void updateChildren(Effect list) {
        for (int i = 0; i < list.childCount; i++) {
            Effect child = list.children[i];
            if (child.mode != 1) {
                applyScale(child);
            } else {
                updateChildren(child);
            }
        }
        if (hasFlag(25, list)) {
            GameCore rider = ((Desktop) engine.desktop).core;
            rider.locked = true;
            if (rider.locked) {
                rider.step = 7000;
            }
        }
    }

    public static void seek(int position, DataStream reader) {
        int total = readSize(reader);
        int stride = reader.blockSize;
        int block, within;
        if (position >= total) {
            block = (total - 1) / stride;
            within = total - block * stride;
        } else {
            block = position / stride;
            within = position % stride;
        }
        if (block != reader.block || within < reader.blockOffset) {
            reader.block = block;
            closeBlock(reader);
            openBlock(reader.block, reader);
        } else {
            within -= reader.blockOffset;
        }
        int skipped = 0;
        int last = -1;
        try {
            while (skipped < within && last != 0) {
                last = (int) reader.input.skip(within - skipped);
                skipped += last;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        reader.blockOffset += skipped;
    }

    private static int readBytes(byte[] dest, int off, int len, DataStream reader) {
        int remaining = len;
        int start = off + len;
        do {
            int avail = reader.blockLength - reader.blockOffset;
            if (avail <= 0) {
                closeBlock(reader);
                reader.block++;
                openBlock(reader.block, reader);
                avail = reader.blockLength;
            }
            if (remaining < avail) avail = remaining;
            int toRead = avail;
            try {
                int got = 0;
                while (true) {
                    got += reader.input.read(dest, start - remaining + got, toRead - got);
                    if (got == toRead) break;
                    if (got < 0) throw new IOException();
                }
            } catch (Exception e1) {
            }
            reader.blockOffset += toRead;
            remaining -= toRead;
        } while (remaining > 0);
        return len;
    }

    public static void releaseCache(LevelData cache) {
        if (cache.music != null) {
            swapMusic(cache.music, ((Desktop) engine.desktop).core.soundChannel);
            cache.music = null;
        }
        for (int i = 0; i < cache.count; i++) {
            cache.layers[i] = null;
            cache.widgets[i] = null;
            cache.maps[i] = null;
        }
        cache.layers = null;
        cache.widgets = null;
        cache.header = null;
        cache.maps = null;
    }

    public static void setActive(boolean active, Desktop game) {
        if (game.active != active) {
            game.active = active;
            if (active) {
                if (game.selected != 0) {
                    selectItem(game.selected, true, game);
                }
                if (game.inputMode != 1) {
                    Window screen = (Window) game.current;
                    if (screen != null) {
                        screen.onShow();
                    }
                }
            }
        }
    }

    private static void applyScale(Effect list) {
        if (list.kind == 17) {
            int scale;
            switch (list.variant) {
                case 3:
                    scale = 500;
                    break;
                case 8:
                    scale = 583;
                    break;
                case 10:
                    scale = 667;
                    break;
                case 11:
                    scale = 900;
                    break;
                case 12:
                    scale = 100;
                    break;
                default:
                    scale = -1;
                    break;
            }
            if (scale == -1) {
                list.duration = 300;
            } else {
                list.duration = randomRange((short) (20 * scale / 100), (short) (80 * scale / 100));
            }
        }
        if (list.kind == 7) {
            setEnabled(true, list);
        }
        for (int i = 0; i < list.childCount; i++) {
            list.emitters[i].restart = true;
        }
    }

    public static void resetScreen(GameScreen game) {
        setVisible(false, (Widget) game.topBar);
        setVisible(false, (Widget) game.bottomBar);
        game.fader.running = false;
        game.fader.value = 500;
        setFadeColor(-65536, game.fader);
        game.fader.moveTo(0, 0);
    }

    private static void startRound(GameScreen game) {
        game.session.outcome = -1;
        resetLevel(game.levelIndex, game.round.level);
        game.started = true;
        if (game.round.level.header != null) {
            releaseCache(game.round.level);
        }
    }

    public static ByteString appendBytes(byte[] bs, ByteString target) {
        int total = byteLength(target.chars) + byteLength(bs);
        if (total + 1 > target.chars.length) {
            byte[] oldBuf = target.chars;
            target.chars = new byte[(((total + 1) >> 3) + 1) << 3];
            byte[] newBuf = target.chars;
            int idx = 0;
            while (true) {
                byte b1 = oldBuf[idx];
                newBuf[idx] = b1;
                if (b1 == 0) break;
                idx++;
            }
        }
        byte[] buf = target.chars;
        copyBytes(buf, bs, byteLength(buf), 0, byteLength(bs) + 1);
        return target;
    }
}
