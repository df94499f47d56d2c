import java.util.Vector;

public final class Rider
{
    public static byte[] sharedData;
    public int offset;
    public Layer layer;
    public int total;
    public BigNum number;
    public int count;
    public boolean enabled;
    public int width;
    public int height;
    public static Skate skate;
    public byte kind;
    public Piece piece;
    public boolean visible;
    public boolean active;
    public int position;
    public int speed;
    public int score;
    public Lane[] slots2;
    public int lives;
    public Piece[] pieces;
    public int step;
    public boolean ready;
    public boolean paused;
    public boolean dirty;
    public boolean locked;
    public static Vector queue;
    public Rider parent;
    public boolean finished;
    public int anchor2;
    public int frame;
    public boolean started;
    public int code;
    public int timer;
    public int base;
    public boolean crashed;
    public int anchor3;
    public int lastOutcome;
    public byte state;
    public int kind2;
    public int current;
    public static AppContext context;
    public int bonus;

    public static Object readValue(byte defaultType, boolean readType, boolean flag, Frame frame)
    {
        // 0: a new value follows, 1: null, anything else refers to a value read before
        short id = readShort(frame);
        if (id == 0)
        {
            Object obj = null;
            byte type = defaultType;
            if (readType)
                type = readSignedByte(frame);
            int index = frame.width;
            frame.width = index + 1;
            Object[] cells = frame.cells;
            switch (type)
            {
                case -4:
                    obj = new Short(readShort(frame));
                    break;

                case -3:
                    obj = new Byte(readSignedByte(frame));
                    break;

                case -2:
                    obj = new Boolean(readBoolean(frame));
                    break;

                case 1:
                    obj = new BigNum();
                    ((BigNum)obj).bytes = (byte[])readByteArray(readShort(frame), frame);
                    break;

                case 2:
                    obj = new Measure(2);
                    dispatchType(frame, (Measure)obj);
                    break;

                case 3:
                    obj = new FrameData(1);
                    readFrame(frame, (FrameData)obj);
                    break;

                case 4:
                    obj = readByteArray(readShort(frame) * 3 + 4, frame);
                    break;

                case 5:
                    obj = new Group(1);
                    ((Group)obj).parent = (Group)readValue(((byte) (6)), false, false, frame);
                    ((Group)obj).owner = (FrameData)readValue(((byte) (8)), true, false, frame);
                    ((Group)obj).kind = readSignedByte(frame);
                    ((Group)obj).owner.coords = ((Group)obj).parent.points;
                    short points[] = ((Group)obj).owner.coords;
                    int k = ((Group)obj).owner.coords.length >> 3;
                    if (((Group)obj).parent.cache[2] == 0)
                    {
                        int first = points[7] & 0xff;
                        int last = points[((k - 1) << 3) + 7] & 0xff;
                        short cache[] = ((Group)obj).parent.cache;
                        for (int l = first; l <= last; l++)
                            cache[3 + l - first] = -1;

                        for (int j = 0; j < k; j++)
                            cache[3 + (points[(j << 3) + 7] & 0xff) - first] = (short) j;

                        cache[1] = (short) first;
                        cache[2] = (short) ((last - first) + 1);
                    }
                    break;

                case 6:
                    obj = new Group(0);
                    ((Group)obj).points = (short[])readValue(((byte) (7)), false, false, frame);
                    ((Group)obj).cache = new short[readVarInt(frame)];
                    ((Group)obj).cache[0] = readShort(frame);
                    break;

                case 7:
                    obj = readShortArray(readShort(frame) << 3, frame);
                    break;

                case 8:
                    obj = new FrameData(4);
                    readFrame(frame, (FrameData)obj);
                    break;

                case 9:
                    obj = new FrameData(2);
                    readFrame(frame, (FrameData)obj);
                    break;

                case 10:
                    obj = new Integer(readVarInt(frame));
                    break;

                case 11:
                    obj = new LevelData();
                    ((LevelData)obj).length = readVarInt(frame);
                    byte bytes[] = new byte[((LevelData)obj).length * 4];
                    readBytes(bytes, 0, bytes.length, frame.reader);
                    int values[] = new int[((LevelData)obj).length];
                    int j = 0;
                    for (int i = 0; i < values.length; i++)
                        values[i] = (bytes[j++] << 24) | ((bytes[j++] & 0xff) << 16) | ((bytes[j++] & 0xff) << 8) | (bytes[j++] & 0xff);

                    ((LevelData)obj).values = values;
                    break;

                case 12:
                    obj = new Block(2);
                    String s;
                    switch (readVarInt(frame))
                    {
                        case 0:
                            s = "audio/x-wav";
                            break;

                        case 1:
                            s = "audio/midi";
                            break;

                        case 8:
                            s = "audio/mpeg";
                            break;

                        case 5:
                            s = "audio/x-tone-seq";
                            break;

                        case 7:
                            s = "text/x-imelody";
                            break;

                        case 3:
                            s = "audio/vnd.qcelp";
                            break;

                        case 4:
                            s = "audio/aac";
                            break;

                        case 10:
                            s = "audio/amr";
                            break;

                        case 6:
                            s = "application/x-smaf";
                            break;

                        default:
                            s = "Undefined";
                            break;
                    }
                    ((Block)obj).data = (byte[])readByteArray(readVarInt(frame), frame);
                    ((Block)obj).name = s;
                    break;

                case 13:
                    obj = new Node(3);
                    readNode(frame, (Node)obj);
                    break;

                case 14:
                    obj = new Body(1);
                    if(((Body) obj).state != 1)
                        readBodyFields(frame, (Body)obj);
                    else
                        readList(frame, (Body)obj);
                    break;

                case 15:
                    obj = new Track(1);
                    if(((Track) obj).limit != 0) {
                        loadAnimState(frame, (Track)obj);
                        ((Track)obj).values = (short[])readValue(((byte) (16)), false, false, frame);
                    } else {
                        loadAnimState(frame, (Track)obj);
                    }
                    break;

                case 16:
                    obj = readShortArray(readShort(frame), frame);
                    break;

                case 17:
                    obj = new Measure(3);
                    dispatchType(frame, (Measure)obj);
                    break;

                case 18:
                    obj = new Node(1);
                    readNode(frame, (Node)obj);
                    break;

                case 19:
                    obj = new Measure(1);
                    dispatchType(frame, (Measure)obj);
                    break;

                case 20:
                    obj = new Measure(0);
                    dispatchType(frame, (Measure)obj);
                    break;

                case 21:
                    obj = new Body(0);
                    if(((Body) obj).state != 1)
                        readBodyFields(frame, (Body)obj);
                    else
                        readList(frame, (Body)obj);
                    break;

                case 22:
                    obj = new Node(0);
                    readNode(frame, (Node)obj);
                    break;

                case 23:
                    obj = new Node(2);
                    readNode(frame, (Node)obj);
                    break;
            }
            cells[index] = obj;
            return obj;
        }
        if (id == 1)
            return null;
        short ref = (short)(id - 2);
        for (int j = 0; j < frame.id; j++)
        {
            Frame child = frame.children[j];
            if (child != null)
                if (ref < child.index)
                    return child.values[ref];
                else
                    ref -= child.index;
        }
        return ref >= frame.depth ? null : frame.cells[ref];
    }

    public static void layoutElement(GameScreen screen)
    {
        Frame fr = getSlot(3, true, screen.canvas);
        screen.animator = (Group)frameValue(0, fr);
        screen.soundPlayer = (Group)frameValue(1, fr);
        if (screen.action != 15)
            screen.focus = (Widget)handleAction(3, screen.menu);
        if (screen.action == 4 || screen.action == 18 || screen.action == 12 || screen.action == 25 || screen.action == 20 || screen.action == 22 || screen.action == 21)
        {
            screen.locked = true;
            screen.overlay = (Widget)handleAction(4, screen.menu);
        }
        bindAssets(screen);
        if (screen.focus instanceof Node && hasFlag(((Node)screen.focus).view, (byte)2))
            selectChild(0, true, (Node)screen.focus);
        rebuildChain(screen.focus, context.game);
        boolean flag = false;
        if(screen.action == 9 || screen.action == 10 || screen.action == 5 || screen.action == 11 || screen.action == 6 || screen.action == 7)
            flag = true;
        else
            flag = false;
        if (flag || screen.action == 26)
        {
            Measure measure = (Measure)handleAction(5, screen.menu);
            Node node = (Node)handleAction(4, screen.menu);
            Measure measure1 = (Measure)handleAction(6, screen.menu);
            BigNum bignum = null;
            BigNum bignum1 = null;
            if (screen.action == 9)
            {
                bignum = (BigNum)handleAction(10, screen.menu);
                bignum1 = (BigNum)handleAction(11, screen.menu);
            } else if (screen.action == 5)
            {
                bignum = (BigNum)handleAction(8, screen.menu);
                bignum1 = (BigNum)handleAction(9, screen.menu);
            } else if (screen.action == 10)
            {
                bignum = (BigNum)handleAction(12, screen.menu);
                bignum1 = (BigNum)handleAction(13, screen.menu);
            } else if (screen.action == 11)
            {
                bignum = (BigNum)handleAction(20, screen.menu);
                bignum1 = (BigNum)handleAction(21, screen.menu);
            } else if (screen.action == 26)
            {
                bignum = (BigNum)handleAction(18, screen.menu);
                bignum1 = (BigNum)handleAction(19, screen.menu);
            } else if (screen.action == 6)
            {
                bignum = (BigNum)handleAction(16, screen.menu);
                bignum1 = (BigNum)handleAction(17, screen.menu);
            } else
            {
                bignum = (BigNum)handleAction(14, screen.menu);
                bignum1 = (BigNum)handleAction(15, screen.menu);
            }
            openResource(bignum, measure);
            openResource(bignum1, measure1);
            rebuildChain((Widget)node, context.game);
            clearNode(node);
            if (screen.action == 6)
            {
                setVisible(false, screen.secondary);
                playAltAnimation(null, screen);
            }
        } else if (screen.action == 14)
        {
            if ((screen.focus instanceof Node) && hasFlag(((Node)screen.focus).view, (byte)0))
                clearNode((Node)screen.focus);
        } else if (screen.action == 16)
            if(!(screen.canvas.count >= screen.canvas.limit))
                screen.target.code = 83;
            else
                screen.target.code = 86;
        if (screen.action == 18)
        {
            boolean flag1 = !(screen.canvas.rider.lives < 0 || isFlipped(screen.canvas.rider) || isStalled(screen.canvas.rider));
            Node node1 = (Node)screen.focus;
            if (!flag1)
                removeChildAt(node1, 1, screen);
            else
            {
                Node child = (Node)node1.children[1];
                setVisible(true, child);
                setFlag(true, child);
            }
            Node node3 = (Node)screen.focus;
            int i2 = screen.canvas.rider.lives >= 0 ? node3.childCount : node3.childCount - 1;
            int j2 = i2;
            if (7 < i2)
                j2 = 7;
            int k2 = 24 * j2 - j2;
            Node node5 = (Node)childAt(0, node3);
            resizeWidget(node5.width, (short)k2, node5);
            Measure measure2 = (Measure)childAt(1, node3);
            setVisible(true, measure2);
            moveChild(measure2.posX, (short)(node5.posY + k2 + (182 - k2 - 19) / 2), measure2);
            clearNode(node3);
        }
        if (screen.action == 4)
        {
            if (!(screen.canvas.mode != 0))
                removeChildAt((Node)screen.focus, 4, screen);
            else
            {
                Node child = (Node)((Node)screen.focus).children[4];
                setVisible(true, child);
                setFlag(true, child);
            }
            return;
        }
    }

    public static boolean handleEvent(Widget widget, int i, int arg, GameScreen screen)
    {
        boolean flag = false;
        if ((i == -123 || i == -127 || i == -126 || i == -128 || i == -125) && (i != -123 || arg != 0) && widget instanceof Node && hasFlag(((Node) widget).view, (byte) 1))
        {
            Node node = (Node) widget;
            boolean forward = node.forward;
            boolean ready = node.ready;
            boolean reversed = node.reversed;
            switch (node.state)
            {
                case 3:
                case 21:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Measure measure = (Measure) childAt(0, node);
                        attachMeasure(!forward ? screen.animator : screen.soundPlayer, measure);
                        if (screen.locked && forward)
                            moveChild(screen.overlay.posX, pairOf(leftOf(node), topOf(node))[1], screen.overlay);
                    }
                    break;

                case 20:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) childAt(1, node);
                        Node first = (Node) childAt(0, list);
                        Node second = (Node) childAt(1, list);
                        setVisible(forward, first);
                        setVisible(forward, second);
                        Frame frame = getSlot(3, true, (Game) context.game);
                        if (screen.locked)
                        {
                            Group group;
                            if (forward)
                            {
                                group = (Group) frameValue(1, frame);
                                moveChild((short) (18 + pairOf(leftOf(node), topOf(node))[0]),
                                        pairOf(leftOf(node), topOf(node))[1], screen.overlay);
                            } else
                                group = (Group) frameValue(0, frame);
                            attachMeasure(group, (Measure) childAt(0, node));
                        }
                    }
                    break;

                case 18:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) childAt(1, node);
                        Measure firstMeasure = (Measure) childAt(4,
                                (Node) childAt(0, (Node) childAt(0, list)));
                        Measure secondMeasure = (Measure) childAt(4,
                                (Node) childAt(0, (Node) childAt(1, list)));
                        if (forward)
                        {
                            positionSprite(reversed ? 1 : 0, firstMeasure);
                            positionSprite(reversed ? 1 : 0, secondMeasure);
                        } else
                        {
                            positionSprite(2, firstMeasure);
                            positionSprite(2, secondMeasure);
                        }
                    }
                    break;

                case 4:
                    update2(screen);
                    break;

                case 2:
                    Measure measure = (Measure) childAt(4,
                            (Node) childAt(0, node));
                    if (ready)
                        positionSprite(reversed ? 1 : 0, measure);
                    else
                        positionSprite(2, measure);
                    break;

                case 5:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) childAt(1, node);
                        Node first = (Node) childAt(0, list);
                        Node second = (Node) childAt(1, list);
                        setVisible(forward, first);
                        setVisible(forward, second);
                        Frame frame = getSlot(3, true, (Game) context.game);
                        if (screen.locked)
                        {
                            Group group = forward ? (Group) frameValue(1, frame)
                                    : (Group) frameValue(2, frame);
                            if (forward)
                                moveChild(screen.overlay.posX,
                                        (short) (19 + pairOf(leftOf(node), topOf(node))[1]),
                                        screen.overlay);
                            for (int k = 0; k < list.childCount; k++)
                            {
                                Node item = findNode(k, list);
                                Measure itemMeasure = (Measure) childAt(0, item);
                                attachMeasure(group, itemMeasure);
                            }

                        }
                    }
                    break;

                case 19:
                    Measure stateMeasure = (Measure) childAt(4,
                            (Node) childAt(0, node));
                    if (ready && forward)
                        positionSprite(reversed ? 1 : 0, stateMeasure);
                    else
                        positionSprite(2, stateMeasure);
                    break;
            }
        }
        switch (i)
        {
            case -123:
                if (widget == screen && arg == 0)
                    screen.exitState();
                flag = true;
                break;

            case -122:
                flag = applyChoice(arg, true, screen);
                break;

            case -121:
                flag = applyChoice(arg, false, screen);
                break;

            case -127:
                if (screen.mode == 10 && widget instanceof Node
                        && hasFlag(((Node) widget).view, (byte) 1))
                {
                    Node target = (Node) widget;
                    if (arg == 1)
                        if (target.state == 21)
                            playAnimation((BigNum) handleAction(5, screen.menu), screen);
                        else if (target.state == 5)
                            playAnimation(null, screen);
                }
                flag = false;
                break;

            case -125:
                Node commandNode = (Node) widget;
                if (arg == 0)
                    flag = screen.handleCommand(commandNode.code);
                break;

            case -118:
                initMenu(true, (Game) context.game);
                screen.loadMenu();
                restoreState(screen, context.game.state);
                flag = true;
                break;

            case -128:
            case -126:
                flag = false;
                break;
        }
        return flag;
    }

    public static boolean dispatchOp(int i, Menu menu)
    {
        boolean flag = true;
        GameScreen2 screen = menu.model;
        Rider rider = ((Game) context.game).rider;
        switch (i)
        {
            case 19:
                Node node = (Node) menu.focus;
                i = findNode(node.kind, node).code;
                flag = dispatchOp(i, menu);
                break;

            case 1:
                Rider world = screen.world;
                prepare(screen);
                computeIndex(world);
                if (world.current == -1)
                {
                    startRound(screen);
                    break;
                }
                performAction(computeIndex(world), screen);
                break;

            case 63:
                applyAnchor(rider.anchor2, rider);
                int j = rider.base;
                if (rider.count != j)
                {
                    commitSlot(rider);
                    rider.count = j;
                }
                updateView(screen);
                flag = dispatchOp(64, menu);
                break;

            case 77:
                prepare(screen);
                startRound(screen);
                enterStage(((byte) (21)), (Game) context.game);
                break;

            case 82:
                prepare(screen);
                startRound(screen);
                enterStage(((byte) (23)), (Game) context.game);
                break;

            case 57:
                prepare(screen);
                performAction(0, screen);
                break;

            case 58:
                prepare(screen);
                performAction(1, screen);
                break;

            case 59:
                prepare(screen);
                performAction(2, screen);
                break;

            case 61:
                rider.anchor2 = ((Node) menu.focus).kind;
                prepare(screen);
                performAction(3, screen);
                break;

            case 64:
                prepare(screen);
                startRound(screen);
                break;

            case 65:
                tickTimer(screen);
                flag = dispatchOp(64, menu);
                break;

            case 60:
                rider.slots2[rider.count].locked = true;
                flag = dispatchOp(58, menu);
                break;

            case 66:
                screen.world.kind2 = 0;
                setVisible(false, screen.unitA);
                Rider owner = screen.world;
                commitSlot(owner);
                owner.lives = -1;
                break;

            case 67:
                flag = dispatchOp(66, menu);
                flag = dispatchOp(64, menu);
                break;

            case 68:
                flag = dispatchOp(66, menu);
                computeIndex(rider);
                int k = 58;
                int l = 0;
                for (int slot = 0; slot < 4; slot++)
                    if (isSlotUsed(rider.count, slot, rider))
                        l++;
                if (l == 4 && !rider.slots2[rider.count].cleared)
                    k = 62;
                else
                {
                    rider.base = rider.count;
                    int anchor = rider.anchor3;
                    if (rider.count != anchor)
                    {
                        commitSlot(rider);
                        rider.count = anchor;
                    }
                }
                flag = dispatchOp(k, menu);
                break;

            case 69:
                int next = 64;
                int laneKind = rider.slots2[rider.count].kind;
                if (laneKind == 2)
                    next = 77;
                else if (laneKind == 1)
                    next = 82;
                rider.slots2[rider.count].cleared = true;
                if (rider.count == rider.anchor3
                        && rider.anchor3 != 5)
                {
                    rider.anchor3++;
                    rider.count = rider.anchor3;
                    restoreSlot(slotAt(rider.count * 4 + 0, rider), rider);
                }
                commitSlot(rider);
                rider.lives = -1;
                if (24 == countActiveSlots(rider) && rider.lastOutcome != 2)
                    rider.lastOutcome = 1;
                flag = dispatchOp(next, menu);
                break;

            case 72:
                if (rider.lives >= 0)
                    rider.base = rider.count;
                else
                    rider.base = rider.anchor3;
                flag = dispatchOp(1, menu);
                break;

            case 74:
                rider.base = ((Node) menu.focus).kind;
                flag = dispatchOp(1, menu);
                break;

            case 71:
                computeIndex(rider);
                flag = dispatchOp(1, menu);
                break;

            case 70:
                if (rider.lives < 0
                        || rider.count * 4 + rider.lives == rider.base * 4
                        + rider.anchor2)
                {
                    flag = dispatchOp(63, menu);
                    break;
                }
                prepare(screen);
                performAction(8, screen);
                break;

            case 62:
                prepare(screen);
                performAction(7, screen);
                break;

            case 73:
                prepare(screen);
                performAction(4, screen);
                break;

            case 0:
                break;

            default:
                flag = false;
                break;
        }
        return flag;
    }
}
