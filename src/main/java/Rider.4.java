import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Rider {
    public static byte[] buffer;
    public int length;
    public Ticker scene;
    public int countdown;
    public BigNum camera;
    public int count;
    public boolean dirty;
    public int code;
    public int actionCode;
    public static Skate host;
    public byte kind3;
    public Actor actor;
    public boolean crashed;
    public int airBoost;
    public int offset;
    public boolean complete;
    public Lane[] slots2;
    public int frame2;
    public int cursorX;
    public boolean visible2;
    public int cursorY;
    public boolean active;
    public int base;
    public boolean locked;
    public int baseY;
    public static int[] scores;
    public boolean active2;
    public int combo;
    public boolean animating;
    public short[] counters;
    public Segment[] segments;
    public Node2[] slots;
    public static Vector pending;
    public Rider parent;
    public int anchor2;
    public int attempts;
    public boolean visible;
    public int minX;
    public int maxDamage;
    public boolean frozen;
    public int depth;
    public int anchor;
    public int lives;
    public int lastOutcome;
    public int airTime2;
    public byte kind;
    public static boolean loaded;
    public int height;
    public int[] history;
    public int current;
    public int bonusTotal;
    public static Vector events = new Vector<>(3);
    public int comboCount;
    public static Engine engine;
    public int airTime;
    public boolean allowed;
    public int bonus;
    public int fallTimer;
    public int comboStreak;
    public static Skate midlet;
    public static int expectedVersion;

    public static boolean handleAction(int commandId, GameScreen screen) {
        Game game = screen.canvas;
        boolean handled = true;
        switch (commandId) {
            case 1:
                if (screen.action == 25) {
                    stopSound(0);
                    Game running = engine.game;
                    if (!running.clipDone) {
                        Clip clip = running.clip;
                        if (clip != null) {
                            controlClip(clip, -116, -1, clip);
                        }
                        running.clipDone = true;
                    }
                    exitApp(midlet);
                    return true;
                }
                setPhase(previousPhase(game), game);
                break;
            case 2:
                if (!game.rider.allowed) {
                    setPhase((byte) 9, game);
                    break;
                }
                setPhase((byte) 0, game);
                break;
            case 3:
                setPhase((byte) 4, game);
                break;
            case 5:
                if (screen.delay != 0) {
                    screen.delay = 0;
                    screen.elapsed = 0;
                    Vibration vibration = game.vibration;
                    for (int i = 0; i < 1; i++) {
                        stopVibration(0, vibration);
                    }
                    setPhase((byte) 18, game);
                    break;
                }
                screen.delay = 5;
                initMenu(true, game);
                showView((View) game, engine.game);
                break;
            case 6:
                setPhase((byte) 8, game);
                break;
            case 7:
                setPhase((byte) 12, game);
                break;
            case 8:
                setPhase((byte) 13, game);
                break;
            case 9:
                if (screen.canvas.state != 1) {
                    setPhase((byte) 26, screen.canvas);
                    break;
                }
                setPhase((byte) 17, screen.canvas);
                break;
            case 10:
                setPhase((byte) 14, game);
                break;
            case 11:
                setPhase((byte) 5, game);
                break;
            case 14:
                handled = applyToggle(true, screen);
                break;
            case 15:
                handled = applyToggle(false, screen);
                break;
            case 16:
                setPhase((byte) 7, game);
                break;
            case 17:
                setPhase((byte) 11, game);
                break;
            case 18:
                setPhase((byte) 0, game);
                break;
            case 19: {
                Node triggered = (Node) screen.triggered;
                handled = screen.handleCommand(findNode(triggered.selectedIndex, triggered).id);
                break;
            }
            case 20: {
                Node node = (Node) fetchChild(1, findNode(0, (Node) screen.triggered));
                Rider rider = game.rider;
                boolean enabled;
                if (node.selectedIndex == 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                applyState(enabled, true, rider);
                break;
            }
            case 21: {
                boolean enabled;
                if (((Node) fetchChild(1, findNode(1, (Node) screen.triggered))).selectedIndex == 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                boolean confirm = enabled;
                Block block = getBlock();
                if (block.loaded != enabled) {
                    block.loaded = enabled;
                    if (!enabled) {
                        stopTimer(block);
                    }
                }
                // give a short vibration when the option is switched on
                if (confirm) {
                    vibrate(200, ((Game) engine.game).vibration);
                }
                break;
            }
            case 22: {
                Node node = (Node) fetchChild(1, findNode(2, (Node) screen.triggered));
                Rider rider = game.rider;
                boolean enabled;
                if (node.selectedIndex == 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                rider.visible2 = enabled;
                break;
            }
            case 23:
                setPhase((byte) 10, game);
                break;
            case 30: {
                Skate app = midlet;
                int launched;
                if (getMoreGamesMode(app) != 2 && getMoreGamesMode(app) != 3) {
                    launched = 0;
                } else {
                    String uri = ((MIDlet) app).getAppProperty("MoreGames_WAP_URI");
                    int started = 0;
                    String launchEnabled = ((MIDlet) app).getAppProperty("Browser-Launch-Enabled");
                    if (launchEnabled != null && launchEnabled.equals("1") && uri != null) {
                        try {
                            app.launchBrowser = true;
                            app.browserUrl = uri;
                            exitApp(app);
                            started = 1;
                        } catch (Throwable ignored) {}
                    }
                    launched = started;
                }
                if (launched == 0 && screen.canvas.state == 3) {
                    setPhase((byte) 17, screen.canvas);
                    break;
                }
                setPhase((byte) 4, screen.canvas);
                break;
            }
            case 75:
                setPhase((byte) 22, game);
                break;
            case 76:
                game.rider.frozen = true;
                eraseSprites(game);
                break;
            case 81:
                setPhase((byte) 24, game);
                break;
            case 83:
                eraseSprites(game);
                break;
            case 84:
                game.id -= 2;
                setPhase(game.stack[game.id], game);
                break;
            case 85:
                setPhase((byte) 16, game);
                break;
            case 86:
                setPhase((byte) 0, game);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private static boolean applyChoice(int index, boolean flag, GameScreen screen) {
        int hasSelection;
        if (screen.selection != null) {
            hasSelection = 1;
        } else {
            hasSelection = 0;
        }
        if (hasSelection == 0) {
            return false;
        }
        int consumed = 0;
        if (screen.action == 18) {
            Ticker ticker = screen.canvas.rider.scene;
            if (flag) {
                ticker.lastKey = 0;
                consumed = 0;
            } else {
                ticker.lastKey = index;
                ticker.length = 0;
                if (ticker.complete) {
                    // feed the key to each code sequence and react to the first one that completes
                    int anyMatching = 0;
                    int s = 0;
                    while (s < 3) {
                        Ticker sequence = ticker.sequences[s];
                        boolean finished = false;
                        if (sequence.position < sequence.length && sequence.matching) {
                            if (sequence.codes[sequence.position] != index && sequence.codes[sequence.position] != 0) {
                                sequence.matching = false;
                            } else {
                                sequence.position++;
                                boolean reached;
                                if (sequence.position == sequence.length) {
                                    reached = true;
                                } else {
                                    reached = false;
                                }
                                finished = reached;
                                sequence.complete = reached;
                            }
                        }
                        if (!finished) {
                            if (ticker.sequences[s].matching) {
                                anyMatching = 1;
                            }
                            s++;
                            continue;
                        }
                        Rider rider = ((Game) engine.game).rider;
                        switch ((byte) s) {
                            case 0:
                                if (rider.frame2 >= 0) {
                                    Node2 slot = rider.slots[rider.count * 4 + rider.frame2];
                                    slot.ready = true;
                                    slot.visible = true;
                                }
                                onSequenceComplete((byte) 0, ticker);
                                break;
                            case 1:
                                if (rider.frame2 >= 0) {
                                    Node2 slot = selectedSlot(rider);
                                    if (slot != null) {
                                        slot.unlocked = true;
                                    }
                                }
                                onSequenceComplete((byte) 1, ticker);
                                break;
                            case 2:
                                rider.lives = 5;
                                onSequenceComplete((byte) 2, ticker);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (anyMatching == 0) {
                        ticker.complete = false;
                    }
                    consumed = 1;
                } else if (ticker.matching) {
                    // two entered digits select a level directly
                    ticker.codes[ticker.position] = index;
                    if (ticker.position >= 1) {
                        Rider rider = ((Game) engine.game).rider;
                        for (int n = 0; n < 3; n++) {
                            if (ticker.sequences[(byte) n].complete) {
                                int[] digits = new int[2];
                                digits[0] = 0;
                                digits[1] = 0;
                                for (int d = 0; d < 2; d++) {
                                    digits[d] = ticker.codes[d] - 7;
                                }
                                int level = 10 * digits[0] + digits[1];
                                if (level < 11) {
                                    jumpToLevel(level, rider);
                                }
                                ticker.matching = false;
                                resetTicker(ticker);
                            }
                        }
                    } else {
                        ticker.position++;
                    }
                    consumed = 1;
                } else {
                    consumed = 0;
                }
            }
        }
        if (consumed == 0) {
            if (flag) {
                screen.keyReleased(index);
            } else {
                screen.keyPressed(index);
            }
        }
        switch (index) {
            case 5:
            case 24:
                if (screen.target != null && screen.target.enabled) {
                    Node target = screen.target;
                    boolean pressed;
                    if (!flag) {
                        pressed = true;
                    } else {
                        pressed = false;
                    }
                    setEnabled(pressed, target);
                }
                break;
            case 6:
                if (flag && screen.action == 23) {
                    screen.handleCommand(5);
                    break;
                }
                if (screen.secondary != null && screen.secondary.enabled) {
                    Node secondary = screen.secondary;
                    boolean pressed;
                    if (!flag) {
                        pressed = true;
                    } else {
                        pressed = false;
                    }
                    setEnabled(pressed, secondary);
                }
                break;
            case 23:
                if (screen.secondary != null && screen.secondary.enabled) {
                    Node secondary = screen.secondary;
                    boolean pressed;
                    if (!flag) {
                        pressed = true;
                    } else {
                        pressed = false;
                    }
                    setEnabled(pressed, secondary);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void loadSave(GameScreen screen) {
        if (screen.action == 18) {
            initHud(screen.canvas);
            resetTicker(screen.canvas.rider.scene);
        }
        if (screen.action == 6) {
            Game game = screen.canvas;
            Rider rider = game.rider;
            BigNum storeName = rider.camera;
            RecordStore recordStore = null;
            int exists = 1;
            try {
                recordStore = RecordStore.openRecordStore(toJavaString(storeName), false);
            } catch (Throwable t) {
                exists = 0;
            }
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Throwable t) {
                exists = 0;
            }
            if (exists != 0) {
                Resource res = new Resource(rider.camera, (byte) 0, 0);
                // the saved state is only used when its version stamp matches
                if (res.eof && length(res) >= 4 && readInt(res) == expectedVersion) {
                    boolean allowed;
                    if (readByte(res) == 1) {
                        allowed = true;
                    } else {
                        allowed = false;
                    }
                    rider.allowed = allowed;
                    rider.airTime2 = readByte(res);
                    Rider stats = rider.parent;
                    stats.attempts = readInt(res);
                    stats.maxDamage = readInt(res);
                    stats.bonusTotal = readShortValue(res);
                    stats.combo = readInt(res);
                    for (int k = 0; k < 13; k++) {
                        stats.counters[k] = readShortValue(res);
                    }
                    for (int k = 0; k < 24; k++) {
                        Node2 piece = rider.slots[k];
                        boolean val;
                        if (readByte(res) != 0) {
                            val = true;
                        } else {
                            val = false;
                        }
                        piece.ready = val;
                        piece.visible = val;
                    }
                    for (int k = 0; k < 10; k++) {
                        rider.history[k] = readByte(res);
                    }
                    rider.current = readByte(res);
                    boolean complete;
                    if (readByte(res) == 1) {
                        complete = true;
                    } else {
                        complete = false;
                    }
                    rider.complete = complete;
                    int empty;
                    if (rider.current == -1) {
                        empty = 1;
                    } else {
                        empty = 0;
                    }
                    if (empty == 0 && rider.history[rider.current] != 6 && rider.history[rider.current] != 7) {
                        while (true) {
                            int drained;
                            if (rider.current == -1) {
                                drained = 1;
                            } else {
                                drained = 0;
                            }
                            if (drained != 0) {
                                break;
                            }
                            popHistory(rider);
                        }
                    }
                    if (rider.complete) {
                        int[] history = rider.history;
                        int next = rider.current + 1;
                        rider.current = next;
                        history[next] = 6;
                    }
                    rider.count = readByte(res);
                    rider.frame2 = readByte(res);
                    rider.lives = readByte(res);
                    for (int k = 0; k < 6; k++) {
                        Lane lane = rider.slots2[k];
                        boolean val;
                        if (readByte(res) != 0) {
                            val = true;
                        } else {
                            val = false;
                        }
                        lane.enabled = val;
                    }
                    for (int k = 0; k < 6; k++) {
                        Lane lane = rider.slots2[k];
                        boolean val;
                        if (readByte(res) != 0) {
                            val = true;
                        } else {
                            val = false;
                        }
                        lane.active = val;
                    }
                    rider.anchor = rider.count;
                    rider.anchor2 = rider.frame2;
                    Block block = getBlock();
                    boolean blockLoaded;
                    if (readByte(res) == 1) {
                        blockLoaded = true;
                    } else {
                        blockLoaded = false;
                    }
                    if (block.loaded != blockLoaded) {
                        block.loaded = blockLoaded;
                        if (!blockLoaded) {
                            stopTimer(block);
                        }
                    }
                    boolean visible2;
                    if (readByte(res) == 1) {
                        visible2 = true;
                    } else {
                        visible2 = false;
                    }
                    rider.visible2 = visible2;
                    boolean frozen;
                    if (readByte(res) == 1) {
                        frozen = true;
                    } else {
                        frozen = false;
                    }
                    rider.frozen = frozen;
                    rider.minX = readByte(res);
                    rider.fallTimer = readByte(res);
                    rider.baseY = readByte(res);
                } else {
                    resetLanes(rider);
                }
                rider.lastOutcome = readByte(res);
                flushStream(res);
            }
            if (game.rider.frozen) {
                queuePhase((byte) 20, game);
            }
            if (!game.rider.visible2) {
                queuePhase((byte) 16, game);
            }
        }
        finishLoad(screen);
    }

    public static void bindAssets(GameScreen screen) {
        screen.selection = (Node) getItem(0, screen.layoutId);
        screen.target = (Node) getItem(1, screen.layoutId);
        screen.secondary = (Node) getItem(2, screen.layoutId);
        if (screen.action == 0) {
            Frame frame = getSlot(1, true, screen.canvas);
            for (int i = 0; i < 11; i++) {
                screen.buttons[i] = (BigNum) getValue(120 + i, frame);
            }
        }
        if (screen.action == 8) {
            Label[] labels = new Label[5];
            for (int i = 0; i < 5; i++) {
                labels[i] = new Label(0);
            }
            Node panel = (Node) getItem(8, screen.layoutId);
            for (int i = 0; i < 5; i++) {
                labels[i] = (Label) getItem(3 + i, screen.layoutId);
            }
            Frame frame = getSlot(1, true, screen.canvas);
            for (int i = 0; i < 13; i++) {
                screen.extraButtons[i] = (BigNum) getValue(131 + i, frame);
            }
            Rider stats = screen.canvas.rider.parent;
            Label damageLabel = labels[0];
            setText(new BigNum(stats.maxDamage), damageLabel);
            Label bonusLabel = labels[1];
            setText(new BigNum(stats.bonusTotal), bonusLabel);
            Label comboLabel = labels[2];
            setText(new BigNum(stats.combo), comboLabel);
            int topIndex = 0;
            short topCount = 0;
            for (int i = 0; i < 13; i++) {
                if (stats.counters[i] > topCount) {
                    topCount = stats.counters[i];
                    topIndex = i;
                }
            }
            Label topLabel = labels[3];
            setText(new BigNum(screen.extraButtons[topIndex]), topLabel);
            BigNum percent = new BigNum(countActiveSlots(screen.canvas.rider) * 100 / 24);
            append(fromString("%").chars, percent);
            setText(percent, labels[4]);
            refreshNode(panel);
        }
        bindSelection(screen, screen.selection);
        if (!screen.canvas.rider.animating && screen.action != 0) {
            initMenu(false, (Game) engine.game);
        }
    }

    public static Frame getSlot(int index, boolean flag, Game game) {
        Frame frame = game.frames[index];
        if (frame == null) {
            switch (index) {
                case 0:
                case 1:
                    {
                        Frame baseFrame = game.baseFrame;
                        int first = 79;
                        switch (game.rider.kind) {
                            case 4:
                                first = 81;
                                break;
                            case 5:
                                first = 83;
                                break;
                            case 7:
                                first = 0;
                                break;
                            case 8:
                                first = 85;
                                break;
                            default:
                                break;
                        }
                        frame = loadFrame(index - 0 + first, baseFrame);
                        break;
                    }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    frame = loadFrame(index, game.baseFrame);
                    break;
                case 42:
                    frame = buildFrame(42, flag, 21 + game.rider.minX, 80, game);
                    break;
                case 43:
                    frame = buildFrame(43, flag, 27 + game.rider.fallTimer, 80, game);
                    break;
                case 44:
                    frame = buildFrame(44, flag, 33 + game.rider.baseY, 80, game);
                    break;
                case 45:
                    frame = buildFrame(45, flag, 42, 43, 44, game);
                    break;
                case 46:
                case 47:
                case 48:
                    frame = buildFrame(index, false, 41, 80, game);
                    break;
                case 49:
                    frame = buildFrame(49, flag, 51, 5, game);
                    break;
                case 50:
                    frame = buildFrame(50, flag, 45, 3, 5, 40, 39, 1, 51, 41, game);
                    break;
                case 51:
                    frame = buildFrame(51, flag, 0, 80, game);
                    break;
                case 52:
                    frame = buildFrame(52, flag, 5, 51, game);
                    break;
                case 53:
                    frame = buildFrame(53, flag, 3, 4, 51, 5, game);
                    break;
                case 54:
                    frame = buildFrame(54, flag, 3, 5, 4, 1, 39, game);
                    break;
                case 55:
                    frame = buildFrame(55, flag, 3, 4, 5, game);
                    break;
                case 56:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                    {
                        int last;
                        switch (index) {
                            case 56:
                            case 57:
                                last = 47;
                                break;
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                            case 65:
                            case 66:
                                last = 48;
                                break;
                            default:
                                last = 80;
                                break;
                        }
                        frame = buildFrame(index, false, 6, 46, last, game);
                        break;
                    }
                case 57:
                case 58:
                    {
                        int last;
                        switch (index) {
                            case 56:
                            case 57:
                                last = 47;
                                break;
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                            case 65:
                            case 66:
                                last = 48;
                                break;
                            default:
                                last = 80;
                                break;
                        }
                        frame = buildFrame(index, false, 6, 41, 46, last, game);
                        break;
                    }
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 77:
                case 78:
                    frame = buildFrame(index - 67 + 67, flag, 3, 4, 5, 51, 1, game);
                    break;
                case 76:
                    frame = buildFrame(76, flag, 3, 4, 5, 51, 1, 40, 45, game);
                    break;
                default:
                    break;
            }
            game.frames[index] = frame;
        }
        if (!isLoaded(frame)) {
            int busy;
            if (frame.kind != 6 && frame.kind != 0) {
                busy = 1;
            } else {
                busy = 0;
            }
            if (busy == 0) {
                Runtime.getRuntime().gc();
                if (flag) {
                    Vector queue = engine.loadQueue;
                    frame.kind = 1;
                    queue.addElement(frame);
                } else {
                    frame.kind = 1;
                    releaseFrame(frame);
                }
            }
        }
        return frame;
    }
}
