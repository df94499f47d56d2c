/**
 * Runs the play screen: enterState binds HUD widgets from menu and frame slots and, on first use,
 * unpacks integer tables into zones and 24 objective slots. Each frame, advance builds track
 * segments and scene layers while the player waits or no camera exists, then steps the rider's
 * movement modes, boost meter, timers, objective checks and HUD panels. onPress and onRelease map
 * actions to rider moves, boost and menu input, and heldAction repeats menu input. A non-null
 * overlayMenu cuts off most input and play logic and gets commands first. loadMenu requests the
 * frames isReady waits for, and onExit releases them.
 */
public final class RunScreen extends GameScreen
{
    /**
     * Text joined in front of objective-progress messages when the current objective matches track
     * kind 3. scoreBase is used for kind 6 and pointsBase for every other kind, after goldBase has
     * been joined to the value.
     */
    public Text heroBase;
    /**
     * While non-null, onPress and onRelease ignore input, advance returns before the play logic
     * once the scene is built, and handleCommand passes each command to it before the base class.
     */
    public Menu overlayMenu;
    public Text timesText;
    /**
     * Starts at -1. Only while it differs from -1 does advance step timerD, calling
     * Rider.skipIntro once timerD reaches 2100.
     */
    public int pendingAction;
    public boolean firstFrame;
    /**
     * The game's rider, shared with Game. player is its parent and carries the movement state that
     * advance steps each frame.
     */
    public Rider world;
    public Text scoreBase;
    public Leaf timerHud;
    /**
     * Frame 20, requested in loadMenu only while the world has no objective data. enterState
     * unpacks it, then clears the frame and sets this to null, so isReady no longer waits on it.
     */
    public Frame zoneData;
    public Node bonusUnit;
    public Timeline timerA;
    /**
     * While negative and no goal is current, advance adds the frame step to it and returns early,
     * and onPress drops every action except 23 and 6. advance sets it to 0 once the rider can
     * trick.
     */
    public int stateTicks;
    public Timeline timerB;
    public Node unitB;
    /**
     * Text placed with the capped score total and the multiplier in the score message.
     */
    public Text costBase;
    public Text goldBase;
    public Timeline timerC;
    public Node unitA;
    public Timeline timerD;
    /**
     * True means the scene still has to be built. advance builds it on a frame where the player
     * waits or no camera exists, then clears this flag, and sets it again whenever it sees
     * player.waiting.
     */
    public boolean running;
    public Leaf panelA;
    /**
     * Time left before the next visibility toggle of panelA, while spawnTimer counts the toggles
     * down.
     */
    public int panelTicks;
    /**
     * Remembers whether the previous frame was grinding, so the vibration starts only on the frame
     * grinding begins.
     */
    public boolean vibrated;
    public Node unitC;
    /**
     * Last player.offset shown in levelPanel. It is seeded in enterState so that entering the
     * screen does not start the blink that a later change triggers.
     */
    public int lastLevel;
    /**
     * Index into faceTiles of the face animation now playing. advance replays an animation only
     * when the face it computes differs from this.
     */
    public int faceIndex;
    public Node unitD;
    public Leaf panelB;
    public int level;
    /**
     * Set when the grind notice starts blinking in panelA and cleared when that blink ends, so the
     * notice starts once per blink cycle.
     */
    public boolean grindNoticeShown;
    public Text levelBase;
    /**
     * Face animations by index. Entries 0 to 2 come from menu slots 8 to 10, and entries 3 and 4
     * reuse extraButtons 10 and 12. Entry 5 is not assigned in enterState.
     */
    public Text[] faceTiles = new Text[6];
    /**
     * Frame slots 156 to 162. Entries 0 to 5 name the multiplier tiers picked with the levelData
     * thresholds, and entry 6 is the text appended after the multiplier.
     */
    public Text[] levelIcons = new Text[7];
    /**
     * Time until panelA may show its next message. Each shown message sets it back to 500, so
     * messages change at most once per 500 while it counts down.
     */
    public int delay;
    public Text pointsBase;
    public Rider player;
    public Timeline meter;
    public int ticks;
    public Node progressBar;
    public Leaf levelPanel;
    public Timeline timerE;
    /**
     * Remaining visibility toggles of levelPanel after a level change, spaced 300 apart by
     * tickCounter.
     */
    public int levelCounter;
    /**
     * Action held down for menu auto-repeat. onPress sets 1 or 2 and onRelease sets 0. advance
     * repeats menu input each frame for codes 1, 9, 2 and 15 while player.phaseStep is at or below
     * 0.
     */
    public int heldAction;
    public boolean started;
    public int tickCounter;
    /**
     * Absolute time, now plus 1200, before which a waiting objective end is not acted on. 0 means
     * no wait has been started.
     */
    public int waitTicks;
    /**
     * Copies of a single space and of a space followed by X, used to join a trick's name, value
     * and points in the trick message.
     */
    public Text spaceText;
    public boolean pending;
    /**
     * Remaining visibility toggles of panelA for the grind notice. While it is above 0, no other
     * panelA message is chosen.
     */
    public int spawnTimer;
    /**
     * Integer table from menu slot 65. values[0] is the lowest multiplier that can earn a tier
     * icon, and values[0] to values[5] are the tier thresholds, searched from the top.
     */
    public LevelData levelData;
    /**
     * Scene renderer created in the constructor. Its camera stays null until advance has built the
     * level, and paint, advance and onPress all wait for that camera.
     */
    public SceneView sceneView;

    /**
     * Takes world from game.rider and player from world.parent, so game.rider needs a parent
     * before this screen is used. The two separator texts are filled here. world.animating is
     * cleared so that advance's selected-goal check does not wait on animation.
     */
    public RunScreen(final Game game) {
        super(game, (byte)0, 54, 2);
        this.world = game.rider;
        this.player = this.world.parent;
        this.running = true;
        this.heldAction = 0;
        this.started = true;
        this.faceIndex = 5;
        this.pendingAction = -1;
        this.firstFrame = true;
        this.pending = true;
        this.spaceText = new Text();
        this.timesText = new Text();
        // Each separator is copied byte for byte into a Text owned by this screen, with
        // Rider.stringLength giving the count.
        final Text space = Rider.fromJavaString(" ");
        Rider.setBytes(space.bytes, 0, Rider.stringLength(space.bytes), this.spaceText);
        final Text times = Rider.fromJavaString(" X");
        Rider.setBytes(times.bytes, 0, Rider.stringLength(times.bytes), this.timesText);
        for (int n = 0; n < this.faceTiles.length; ++n) {
            this.faceTiles[n] = null;
        }
        this.world.animating = false;
        this.sceneView = new SceneView();
    }

    /**
     * Without an overlay this forwards command 5 through handleCommand. Because 5 is not 90, the
     * command ends up in the base class.
     */
    public final void onStart() {
        if (this.overlayMenu == null) {
            this.handleCommand(5);
        }
    }

    /**
     * Draws the scene and the base screen only once advance has built a camera and the player is
     * no longer waiting. The clip is applied on every call.
     */
    public final void paint(final Surface surface) {
        Rider.applyClip((GraphicsSurface)surface);
        if (!this.player.waiting && this.sceneView.camera != null) {
            this.sceneView.paint(surface);
            super.paint(surface);
        }
    }

    /**
     * Looks up HUD widgets by fixed slot numbers in menu and in frame 1. It then fills zones and
     * objectives from zoneData only the first time, guarded by world.enabled and
     * Rider.hasNodeData.
     */
    public final void enterState() {
        super.enterState();
        // Replays the current face animation so the HUD matches faceIndex after the screen is
        // re-entered.
        Rider.playAnimation(this.faceTiles[this.faceIndex], this);
        final Widget selection = this.selection;
        Rider.setRect(selection.posX, selection.posY, selection.width, selection.height, this);
        this.panelA = (Leaf)Rider.slotAt(53, this.menu);
        this.levelPanel = (Leaf)Rider.slotAt(54, this.menu);
        this.costBase = (Text)Rider.slotAt(55, this.menu);
        this.timerHud = (Leaf)Rider.slotAt(4, this.menu);
        this.progressBar = (Node)Rider.slotAt(56, this.menu);
        this.unitD = (Node)Rider.slotAt(49, this.menu);
        this.meter = (Timeline)Rider.slotAt(46, this.menu);
        this.timerE = (Timeline)Rider.slotAt(47, this.menu);
        this.timerB = (Timeline)Rider.slotAt(48, this.menu);
        this.unitC = (Node)Rider.slotAt(50, this.menu);
        this.timerA = (Timeline)Rider.slotAt(51, this.menu);
        this.timerC = (Timeline)Rider.slotAt(52, this.menu);
        this.lastLevel = this.player.offset;
        Rider.setLabel(new Text(this.lastLevel), this.levelPanel);
        // Frame 1 supplies the shared texts: extraButtons, the level label, lane names, zone texts
        // and tier icons.
        final Frame frame = Rider.getSlot(1, true, this.game);
        // extraButtons 0 to 12 come from slots 131 to 143. advance indexes them by trick id and by
        // objective labelId.
        for (int i = 0; i < 13; ++i) {
            this.extraButtons[i] = (Text)Rider.slotAt(131 + i, frame);
        }
        this.levelBase = (Text)Rider.slotAt(144, frame);
        for (int i = 0; i < 3; ++i) {
            this.faceTiles[i] = (Text)Rider.slotAt(8 + i, this.menu);
        }
        this.faceTiles[3] = this.extraButtons[10];
        this.faceTiles[4] = this.extraButtons[12];
        this.goldBase = (Text)Rider.slotAt(63, this.menu);
        this.heroBase = (Text)Rider.slotAt(64, this.menu);
        this.pointsBase = (Text)Rider.slotAt(61, this.menu);
        this.scoreBase = (Text)Rider.slotAt(62, this.menu);
        this.sceneView.backgroundSprite = (Leaf)Rider.slotAt(82, this.menu);
        this.sceneView.foregroundSprite = (Leaf)Rider.slotAt(81, this.menu);
        this.unitA = (Node)Rider.slotAt(73, this.menu);
        this.bonusUnit = (Node)Rider.slotAt(74, this.menu);
        Rider.setVisible(false, (Widget)this.unitA);
        Rider.setVisible(false, (Widget)this.bonusUnit);
        this.levelData = (LevelData)Rider.slotAt(65, this.menu);
        for (int i = 0; i < 7; ++i) {
            this.levelIcons[i] = (Text)Rider.slotAt(156 + i, frame);
        }
        this.unitB = (Node)Rider.slotAt(83, this.menu);
        this.panelB = (Leaf)Rider.slotAt(84, this.menu);
        // Lane i takes its name from frame slot 12 + i and its label from menu slot 42 + i, for i
        // from 0 to 3.
        for (int i = 0; i < 4; ++i) {
            final Slot lane = this.world.lanes[i];
            lane.name = (Text)Rider.slotAt(12 + i, frame);
            lane.label = (Leaf)Rider.slotAt(42 + i, this.menu);
        }
        // Zone texts and kinds are filled once per world. world.enabled is set afterwards, so
        // re-entering the screen skips this block.
        if (!this.world.enabled) {
            final LevelData kinds = (LevelData)Rider.slotAt(1, this.zoneData);
            final LevelData difficulties = (LevelData)Rider.slotAt(2, this.zoneData);
            int cursor = 0;
            for (int t = 0; t < 6; ++t) {
                final Zone track = this.world.zones[t];
                track.kind = kinds.values[t];
                // Each zone owns four consecutive slots per text group. For t = 2, titles are
                // slots 25 to 28, descriptions 50 to 53 and hints 75 to 78.
                final int titleStart = 17 + 4 * t;
                final int descriptionStart = 42 + 4 * t;
                final int hintStart = 67 + 4 * t;
                for (int i = 0; i < 4; ++i) {
                    track.titles[i] = (Text)Rider.slotAt(titleStart + i, frame);
                    track.descriptions[i] = (Text)Rider.slotAt(descriptionStart + i, frame);
                    track.hints[i] = (Text)Rider.slotAt(hintStart + i, frame);
                }
                // Single texts use the one-based zone number, so zone 0 reads name 92, info 99,
                // goal 106 and reward 113.
                final int number = t + 1;
                track.name = (Text)Rider.slotAt(91 + number, frame);
                track.info = (Text)Rider.slotAt(98 + number, frame);
                track.goal = (Text)Rider.slotAt(105 + number, frame);
                track.reward = (Text)Rider.slotAt(112 + number, frame);
                // cursor walks the difficulty list separately from t. With values 1, 4, 9, 2, zone
                // 0 gets 1, zone 1 gets 4 and skips the 9, and zone 2 gets 2.
                int next = cursor + 1;
                final int difficulty = difficulties.values[cursor];
                // a difficulty of 4 is followed by one more entry
                if (difficulty == 4) {
                    ++next;
                }
                track.difficulty = difficulty;
                cursor = next;
            }
            this.world.enabled = true;
        }
        // Objective data is unpacked only while the world has none. zoneData slot 0 is one flat
        // stream read in order, so each field consumed decides where the next one begins.
        if (!Rider.hasNodeData(this.world)) {
            final LevelData data = (LevelData)Rider.slotAt(0, this.zoneData);
            final Rider world = this.world;
            int pos = 0;
            for (int n = 0; n < 24; ++n) {
                // Each slot's record is: child count, offset, amount and a repeatable flag, then
                // one record per child, then an optional sequential flag, then one value that is
                // skipped.
                final Objective node = world.slots[n];
                node.index = data.values[pos++];
                node.offset = data.values[pos++];
                node.amount = data.values[pos++];
                node.repeatable = (data.values[pos++] != 0);
                // index serves as the child count here and in the loop below.
                final int count = node.index;
                final Objective[] children = new Objective[count];
                for (int c = 0; c < count; ++c) {
                    children[c] = new Objective(0);
                }
                node.children = children;
                for (int c = 0; c < node.index; ++c) {
                    final Objective child = node.children[c];
                    // count holds the child's kind code. Codes 8, 10 and 9 become kind 11 with
                    // labelId 101, 102 and 103 and read no label. Kinds 11, 6, 17, 23, 24 and 25
                    // read their labelId from the stream.
                    child.count = data.values[pos++];
                    if (child.count == 8) {
                        child.count = 11;
                        child.labelId = 101;
                    }
                    else if (child.count == 10) {
                        child.count = 11;
                        child.labelId = 102;
                    }
                    else if (child.count == 9) {
                        child.count = 11;
                        child.labelId = 103;
                    }
                    else if (child.count == 11 || child.count == 6 || child.count == 17 || child.count == 23 || child.count == 24 || child.count == 25) {
                        child.labelId = data.values[pos++];
                    }
                    // Kinds 6, 7 and 17 carry a rectangle: a first value, a second value only for
                    // 6 and 7, then x, y, width and height. Kind 17 therefore uses five values
                    // here, and kinds 6 and 7 use six.
                    if (child.count == 6 || child.count == 7 || child.count == 17) {
                        final int first = data.values[pos++];
                        int second = 0;
                        if (child.count == 6 || child.count == 7) {
                            second = data.values[pos++];
                        }
                        final int x = data.values[pos++];
                        final int y = data.values[pos++];
                        final int width = data.values[pos++];
                        final int height = data.values[pos++];
                        child.state = new ViewState();
                        Rider.setState(1, x, y, width, height, false, first, second, child.state);
                    }
                    // These kinds read one more value as the child's amount.
                    if (child.count == 3 || child.count == 4 || child.count == 15 || child.count == 23 || child.count == 24) {
                        child.amount = data.values[pos++];
                    }
                    // For kinds 6, 7 and 17 a state count follows, then two values per state. A
                    // count of 0 or less reads nothing more and leaves states unassigned.
                    if (child.count == 6 || child.count == 7 || child.count == 17) {
                        child.index = data.values[pos++];
                        if (child.index > 0) {
                            final int stateCount = child.index;
                            final ViewState[] states = new ViewState[stateCount];
                            for (int s = 0; s < stateCount; ++s) {
                                states[s] = new ViewState();
                            }
                            child.states = states;
                            for (int s = 0; s < child.index; ++s) {
                                final int first = data.values[pos++];
                                Rider.setState(1, 0, 0, 0, 0, false, first, data.values[pos++], child.states[s]);
                            }
                        }
                    }
                    // A child of any of these kinds clears the node's sequential flag, which
                    // decides whether a flag value is read below.
                    if (child.count == 3 || child.count == 4 || child.count == 6 || child.count == 7 || child.count == 13 || child.count == 17 || child.count == 23 || child.count == 24 || child.count == 25) {
                        node.sequential = false;
                    }
                }
                // The sequential flag is read only when the node is still sequential and has more
                // than one child. A node with one child or none is set non-sequential without
                // consuming a value, which keeps the stream aligned.
                if (node.sequential) {
                    if (node.index > 1) {
                        node.sequential = (data.values[pos++] != 0);
                    }
                    else {
                        node.sequential = false;
                    }
                }
                // Each node record ends with one value that is skipped. Without this step, every
                // later record would be read one value early.
                ++pos;
            }
            // After parsing, every enabled slot that matches track kind 6 is activated with true.
            for (int n = 0; n < 24; ++n) {
                final Objective node = world.slots[n];
                if (node.enabled && Rider.matchesTrack(6, node)) {
                    Rider.activateNode(true, node);
                }
            }
            // A goal taken from the save is restored. Its slot is action * 4 + current, so action
            // 2 and current 1 give slot 9. A slot matching track kind 6 is activated with true,
            // and one matching kind 7 with false.
            if (world.current != -1) {
                final Objective node = world.slots[world.action * 4 + world.current];
                if (node.enabled) {
                    if (Rider.matchesTrack(6, node)) {
                        Rider.activateNode(true, node);
                    }
                    else if (Rider.matchesTrack(7, node)) {
                        Rider.activateNode(false, node);
                    }
                }
                Rider.selectNode(world.current, world);
                // a goal taken up again from the save is ridden on its own level
                if (world.phase != node.offset) {
                    Rider.switchPhase(node.offset, world);
                }
                Rider.redraw(world);
            }
            // The packed data has been consumed, so frame 20 is released and zoneData cleared,
            // which also lets isReady stop waiting on it.
            Rider.clearFrame(20, this.game);
            this.zoneData = null;
        }
        // landed is consumed once here: the intro is skipped and the HUD refreshed.
        if (this.world.landed) {
            this.world.landed = false;
            Rider.skipIntro(this);
            Rider.refreshHud(this);
        }
        if (this.world.slowMode) {
            Rider.resetCursor(this);
        }
    }

    /**
     * Per-frame update. It may build the level, then steps rider movement in slices, updates boost
     * and timers, checks objectives, and chooses HUD messages and the face animation. It returns
     * early on an outcome change, while an overlay is open, or during a pre-goal pause.
     */
    public final void advance(final int now, int elapsed) {
        // Clamps the frame step so that one long stall, say 900, advances the simulation by only
        // 250.
        if (elapsed > 250) {
            elapsed = 250;
        }
        // An outcome of 1 is handled once. It is moved to 2 before the game switches to state 4,
        // so the next frame does not repeat the switch.
        if (this.world.lastOutcome == 1) {
            this.world.lastOutcome = 2;
            Rider.setState((byte)4, this.game);
            return;
        }
        // Goal handling runs only after the scene is built. Input is unlocked here, and onPress
        // checks that lock.
        if (!this.player.waiting && this.sceneView.camera != null) {
            this.game.inputLocked = false;
            if (this.overlayMenu != null) {
                return;
            }
            Rider.resetTimer(this);
            // With no current goal, a negative stateTicks counts up first. Starting from -300 with
            // a step of 100, the method returns on three frames and continues on the fourth.
            if (this.world.current < 0) {
                this.world.selected = false;
                Rider.playAnimation((Text)null, (GameScreen)this);
                this.target.energy = 0;
                if (this.stateTicks < 0) {
                    this.stateTicks += elapsed;
                    return;
                }
                // The pause ends only when the rider can trick. stateTicks is then zeroed and
                // action 0 is performed.
                if (!Rider.canTrick(this.player)) {
                    return;
                }
                this.stateTicks = 0;
                Rider.updateState(true, true, this.player);
                this.world.resetVelocity = this.world.reducedLargeBoost;
                Rider.performAction(0, this);
            }
            else if (this.world.selected && !this.world.animating) {
                // A goal flagged selected is acted on once, and only after world animation has
                // stopped.
                this.world.selected = false;
                Rider.performAction(1, this);
            }
        }
        // Build path: it is entered when the player waits or no camera exists, but the level is
        // rebuilt only while running is true.
        if (this.player.waiting || this.sceneView.camera == null) {
            if (this.running) {
                Rider.setFocus((Widget)Rider.engine.game, Rider.engine.game);
                // Command 90 is handled by handleCommand, which clears it and gives focus back to
                // this screen.
                this.pendingCommand = 90;
                final SceneView controller = this.sceneView;
                final Game game = Rider.engine.game;
                final Rider rider = game.rider;
                controller.camera = null;
                controller.overlaySprite = null;
                controller.cursorSprite = null;
                // A level frame number of 79 is left alone. Any other previous frame is disposed
                // and cleared before a new one is chosen.
                if (controller.levelFrame != 79) {
                    Rider.disposeView(controller);
                    Rider.clearFrame(controller.levelFrame, game);
                }
                // Both frame numbers follow the rider's phase. Phase 3 reads track data from frame
                // 10 and the scene from frame 59.
                final int frameIndex = rider.phase + 7;
                controller.levelFrame = rider.phase + 56;
                int palette;
                // Level frames 56 and 57 use palette 47, frames 58 to 66 use 48, and all others
                // use 80. Of frames 47 and 48, the one not used is cleared, so palette 48 or 80
                // clears 47 and palette 47 clears 48.
                switch (controller.levelFrame) {
                    case 56:
                    case 57: {
                        palette = 47;
                        break;
                    }
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66: {
                        palette = 48;
                        break;
                    }
                    default: {
                        palette = 80;
                        break;
                    }
                }
                Rider.clearFrame((palette == 47) ? 48 : 47, game);
                final Frame levelFrame = Rider.getSlot(frameIndex, false, game);
                final Rider trackRider = Rider.engine.game.rider;
                final LevelData trackData = (LevelData)Rider.slotAt(1, levelFrame);
                // The parent's segment pointers refer to the old rows, so they are cleared before
                // the rows are rebuilt.
                if (trackRider.parent != null) {
                    final Rider trackPlayer = trackRider.parent;
                    trackPlayer.sprites = null;
                    trackPlayer.segmentCount = 0;
                    trackPlayer.pendingAction = 0;
                    trackPlayer.lastOutcome = 0;
                    trackPlayer.anchor = null;
                    trackPlayer.currentLevel = null;
                }
                // airTime still holds the old row count here. It is overwritten with the new count
                // just below.
                if (trackRider.hitboxes != null) {
                    for (int row = 0; row < trackRider.airTime; ++row) {
                        trackRider.hitboxes[row] = null;
                    }
                }
                trackRider.hitboxes = (ViewState[][])null;
                trackRider.laneChoice = null;
                // Track stream: values[0] is the row count. Each row then has its stored segment
                // count, a count of extra entries, the start x, and one entry for each segment or
                // extra.
                int pos = 1;
                final int rowCount = trackData.values[0];
                trackRider.airTime = rowCount;
                trackRider.laneChoice = new int[rowCount];
                trackRider.hitboxes = new ViewState[rowCount][];
                for (int row = 0; row < rowCount; ++row) {
                    final int segmentCount = trackData.values[pos];
                    trackRider.laneChoice[row] = segmentCount;
                    trackRider.hitboxes[row] = new ViewState[segmentCount];
                    // total counts every entry to read, but only entries without 0x400 are stored,
                    // so placed counts the stored segments.
                    final int total = segmentCount + trackData.values[pos + 1];
                    int placed = 0;
                    int x = trackData.values[pos + 2];
                    pos += 3;
                    // Every row starts at y 744 and at the x given in its header.
                    int y = 744;
                    for (int s = 0; s < total; ++s) {
                        final int flags = trackData.values[pos++];
                        int rise = 0;
                        int length = 0;
                        // Flags decide how many values an entry reads. With none of 0xC02, 0x1180
                        // or 0xC set, two values (length, then rise) are read, and only if 0x40 is
                        // set. Otherwise one value is read into both.
                        if ((flags & 0xC02) == 0 && (flags & 0x1180) == 0 && (flags & 0xC) == 0) {
                            if ((flags & 0x40) != 0) {
                                length = trackData.values[pos++];
                                rise = trackData.values[pos++];
                            }
                        }
                        else {
                            rise = (length = trackData.values[pos++]);
                        }
                        // Overrides: 0x200 forces a fixed length and rise, and either bit of
                        // 0x1000 or 0x802 flattens the rise. 0xC scales length by 23844/65536, so
                        // 65536 gives 23844. Without 0x40, a 0x180 entry scales by 37838/65536 and
                        // a 0x400 entry drops its length.
                        if ((flags & 0x200) != 0) {
                            rise = 26810;
                            length = 17873;
                        }
                        else if ((flags & 0x1000) != 0) {
                            rise = 0;
                        }
                        else if ((flags & 0x802) != 0) {
                            rise = 0;
                        }
                        else if ((flags & 0xC) != 0) {
                            rise = (int)((long)length * 23844 >> 16);
                        }
                        else if ((flags & 0x40) == 0) {
                            if ((flags & 0x180) != 0) {
                                rise = (int)((long)length * 37838 >> 16);
                            }
                            else if ((flags & 0x400) != 0) {
                                length = 0;
                            }
                        }
                        // 1024 entries only move the vertical position
                        if ((flags & 0x400) != 0) {
                            y += rise;
                        }
                        else {
                            // Each stored segment starts at the running x and y. The next one
                            // starts after this segment's scrollY, as set by Rider.setState.
                            trackRider.hitboxes[row][placed] = new ViewState();
                            Rider.setState(flags, x, y, length, rise, true, row, -1, trackRider.hitboxes[row][placed]);
                            x += trackRider.hitboxes[row][placed].scrollY;
                            ++placed;
                        }
                    }
                }
                // While the parent waits, the two values after the rows are read. The first
                // becomes segmentCount and velocity, which is the row index. The second, plus
                // 18350, becomes comboCount. Both are passed to Rider.resetLaneTo.
                if (trackRider.parent.waiting) {
                    trackRider.segmentCount = trackData.values[pos];
                    trackRider.comboCount = trackData.values[pos + 1] + 18350;
                    trackRider.velocity = trackRider.segmentCount;
                    Rider.resetLaneTo(trackRider.velocity, trackRider.comboCount, trackRider.parent);
                }
                // velocity indexes the row, so it has to be below the row count just read. The
                // parent's window is that row and its stored segment count.
                Rider.setWindow(trackRider.hitboxes[trackRider.velocity], trackRider.laneChoice[trackRider.velocity], trackRider.parent);
                // Clearing waiting, together with the camera created below, keeps the build path
                // from running again on the next frame.
                trackRider.parent.waiting = false;
                final int baseY = (Integer)Rider.slotAt(0, levelFrame);
                controller.player.baseY = baseY;
                // The scene's node tree is built only once, while root is still null. Frame 45 was
                // requested in loadMenu.
                if (controller.player.root == null) {
                    final Scene scene = controller.player;
                    scene.frame = Rider.getSlot(45, false, Rider.engine.game);
                    scene.root = (Node)Rider.slotAt(0, scene.frame);
                    final Widget root = scene.root;
                    Rider.setRect(root.posX, root.posY, root.width, root.height, scene);
                    Rider.setParent(scene, root);
                    scene.shadow = (Leaf)Rider.slotAt(8, scene.frame);
                    Rider.setParent(scene, scene.shadow);
                    scene.animator = (Timeline)Rider.slotAt(1, scene.frame);
                    // Six body parts each pair an image from slots 2 to 7 with a sprite from slots
                    // 9 to 14, anchored at 7 with zero offset. Slots 15 to 41 hold the 27 paths.
                    for (int i = 0; i < 6; ++i) {
                        final FrameData image = (FrameData)Rider.slotAt(2 + i, scene.frame);
                        scene.links[i] = new Link(scene, image);
                        scene.parts[i] = (Leaf)Rider.slotAt(9 + i, scene.frame);
                        final Leaf sprite = scene.parts[i];
                        sprite.link = scene.links[i];
                        sprite.anchor = 7;
                        sprite.offsetX = 0;
                        sprite.offsetY = 0;
                    }
                    for (int i = 0; i < 27; ++i) {
                        scene.paths[i] = (short[])Rider.slotAt(15 + i, scene.frame);
                    }
                    scene.originX = (short)(scene.width / 2);
                    Rider.setNodePos((short)0, (short)0, scene);
                    Rider.setOffset(0, 0, scene);
                }
                Rider.setNodePos((short)0, (short)0, controller.player);
                // Layer stream: values[0] is the layer count, and each following value is one
                // layer's cell count. Empty layers get null arrays.
                final LevelData groups = (LevelData)Rider.slotAt(2, levelFrame);
                int groupPos = 1;
                final short groupCount = (short)groups.values[0];
                controller.layerCount = groupCount;
                controller.layerSizes = new short[groupCount];
                controller.cellKinds = new int[groupCount][];
                controller.layerCells = new Widget[groupCount][];
                controller.layerSpans = new byte[groupCount][];
                for (int g = 0; g < controller.layerCount; ++g) {
                    final short size = (short)groups.values[groupPos++];
                    controller.layerSizes[g] = size;
                    if (size > 0) {
                        // Cell kinds take four bits each, so a layer needs (size * 4 + 31) >> 5
                        // ints: 8 cells need 1 int and 9 cells need 2.
                        controller.cellKinds[g] = new int[size * 4 + 31 >> 5];
                        controller.layerCells[g] = new Widget[size];
                    }
                    else {
                        controller.cellKinds[g] = null;
                        controller.layerCells[g] = null;
                    }
                }
                // The track frame is released once its rows are parsed, and the scene frame is
                // loaded next.
                Rider.clearFrame(frameIndex, game);
                final Frame sceneFrame = Rider.getSlot(controller.levelFrame, false, game);
                controller.cursorSprite = (Node)Rider.slotAt(0, sceneFrame);
                controller.timeline = (Timeline)Rider.slotAt(1, sceneFrame);
                // The scene timeline is attached to the rider board here and detached again in
                // onExit.
                Rider.addChild(controller.timeline, rider.board);
                final Node overlayNode = (Node)Rider.slotAt(3, Rider.getSlot(54, false, game));
                controller.overlaySprite = overlayNode;
                // cellIndex runs through cursorSprite.children across all layers, so layer g's
                // cells are the children that follow those of layer g - 1.
                int cellIndex = 0;
                for (int g = 0; g < controller.layerCount; ++g) {
                    final short size = controller.layerSizes[g];
                    short spans = 0;
                    for (int c = 0; c < size; ++c) {
                        final Widget cell = controller.cursorSprite.children[cellIndex++];
                        int kind = 0;
                        // Kind codes: a chain-3 leaf is 0. A chain-1 leaf is 4 when its size
                        // divides evenly into sheet cells, else 6. A chain-2 leaf is 1 when its
                        // size divides evenly by its image, else 3. A chain-3 node is 5 or 2 when
                        // its first child is a chain-1 or chain-2 leaf. Each of the last three
                        // cases counts a span.
                        if (cell instanceof Leaf && Rider.chainReaches(((Leaf)cell).kind, (byte)3)) {
                            kind = 0;
                        }
                        else if (cell instanceof Leaf && Rider.chainReaches(((Leaf)cell).kind, (byte)1)) {
                            final Leaf sprite = (Leaf)cell;
                            final FrameData image = sprite.sheet;
                            if (sprite.width % Rider.cellX(0, image) == 0 && sprite.height % Rider.cellY(0, image) == 0) {
                                kind = 4;
                            }
                            else {
                                kind = 6;
                            }
                            ++spans;
                        }
                        else if (cell instanceof Leaf && Rider.chainReaches(((Leaf)cell).kind, (byte)2)) {
                            final Leaf sprite = (Leaf)cell;
                            if (sprite.width % sprite.image.width == 0 && sprite.height % sprite.image.height == 0) {
                                kind = 1;
                            }
                            else {
                                kind = 3;
                            }
                            ++spans;
                        }
                        else if (cell instanceof Node && Rider.chainReachesAlt(((Node)cell).kind, (byte)3)) {
                            final Widget child = Rider.childAt(0, (Node)cell);
                            if (child instanceof Leaf && Rider.chainReaches(((Leaf)child).kind, (byte)1)) {
                                kind = 5;
                            }
                            else if (child instanceof Leaf && Rider.chainReaches(((Leaf)child).kind, (byte)2)) {
                                kind = 2;
                            }
                            ++spans;
                        }
                        // four bits per cell, eight cells to an int
                        final int[] kinds = controller.cellKinds[g];
                        final int word = c >> 3;
                        final int shift = (c & 0x7) << 2;
                        // Clears the cell's nibble, then writes the kind into it. Cell 10 uses
                        // word 1 with shift 8, which is mask 0xF00.
                        kinds[word] = (~(15 << shift) & kinds[word]);
                        kinds[word] = (kind << shift | kinds[word]);
                        controller.layerCells[g][c] = cell;
                    }
                    // layerSpans is sized by the spans counted above and filled by the second
                    // pass.
                    if (spans > 0) {
                        controller.layerSpans[g] = new byte[spans];
                    }
                    else {
                        controller.layerSpans[g] = null;
                    }
                    // Second pass: a wrapped node is unwrapped to its first child. Each chain-2
                    // leaf then stores how many tiles cover its width, rounded up. Width 100 with
                    // tile 32 gives 3, and since 96 < 100 the count becomes 4.
                    short span = 0;
                    for (int c = 0; c < size; ++c) {
                        Widget cell = controller.layerCells[g][c];
                        if (cell instanceof Node && Rider.chainReachesAlt(((Node)cell).kind, (byte)3)) {
                            cell = Rider.childAt(0, (Node)cell);
                        }
                        if (cell instanceof Leaf && Rider.chainReaches(((Leaf)cell).kind, (byte)2)) {
                            final Leaf sprite = (Leaf)cell;
                            short tileWidth;
                            // Tile width comes from the sheet cell for chain-1 leaves and from the
                            // image for all others.
                            if (cell instanceof Leaf && Rider.chainReaches(((Leaf)cell).kind, (byte)1)) {
                                tileWidth = Rider.cellX(0, sprite.sheet);
                            }
                            else {
                                tileWidth = sprite.image.width;
                            }
                            final short width = sprite.width;
                            int across = width / tileWidth;
                            if (across * tileWidth < width) {
                                ++across;
                            }
                            controller.layerSpans[g][span++] = (byte)across;
                        }
                    }
                }
                // The camera is created last. From here on paint draws, and the build path is
                // skipped while the player is not waiting.
                controller.camera = new Camera(controller.player, controller.overlaySprite, controller.cursorSprite);
                Rider.setRect(overlayNode.posX, overlayNode.posY, overlayNode.width, overlayNode.height, controller);
                // Each of the 24 objective slots is pushed to the new scene.
                for (int n = 0; n < 24; ++n) {
                    Rider.syncTrack(this.world.slots[n], this.sceneView);
                }
                // A selection pending from before the rebuild is replayed with Rider.popAction,
                // but only when no overlay is open.
                if (this.world.selection != -1) {
                    if (this.overlayMenu == null) {
                        this.pendingCommand = 0;
                        this.world.selected = false;
                        this.pending = false;
                        Rider.clearScreen(this);
                        Rider.performAction(Rider.popAction(this.world), this);
                    }
                }
                Rider.markDirty((Widget)this);
                // Rider.setMusic is called with false unless game.rider.landed is set. advance
                // calls it with true whenever the player waits.
                if (!this.game.rider.landed) {
                    Rider.setMusic(false, this.game);
                }
                this.running = false;
                Rider.resetTimer(this);
            }
            // This runs on every frame of the branch, including the build frame. The board
            // therefore stays disabled until advance re-enables it when it consumes world.visible.
            if (this.overlayMenu == null) {
                this.world.board.enabled = false;
            }
        }
        // Taken before the simulation so that later in this frame the code can detect slow mode
        // ending and cooldown crossing 250.
        final boolean wasBoosting = this.world.slowMode;
        final boolean halfFull = this.world.cooldown >= 250;
        final Rider world = this.world;
        // Movement runs unless the game is over, or while the world waits and its parent can
        // already trick.
        if (!Rider.isGameOver(world) && (!world.waiting || !Rider.canTrick(world.parent))) {
            final Rider rider = world.parent;
            int remaining = elapsed;
            // The frame step is spent in slices. Modes 0 to 5 set remaining to the part they did
            // not use, so a mode change mid-frame continues with the leftover. The loop stops once
            // remaining is 0 or the rider starts waiting.
            while (remaining > 0 && !rider.waiting) {
                switch (rider.mode) {
                    case 0:
                    case 1: {
                        final int budget = remaining;
                        // A positive phase is a delay spent first. Phase 30 with 50 to spend
                        // leaves phase -20 and 20 to spend, and the next slice uses that 20 to
                        // move.
                        if (rider.phase > 0) {
                            rider.phase -= budget;
                            if (rider.phase >= 0) {
                                remaining = 0;
                                break;
                            }
                            remaining = -rider.phase;
                            break;
                        }
                        // With friction, the move is cut at the distance to the next segment.
                        // remaining shrinks to the time that distance takes, Rider.advance moves
                        // on, and the rest is spent in the next slice.
                        if (rider.friction != 0) {
                            int distance = Rider.scaledBy(remaining, rider);
                            final int limit = Rider.findIndex(Rider.laneOf(rider), 1, rider.pendingAction, rider.sprites, rider.segmentCount);
                            if (distance < 0) {
                                distance = -distance;
                            }
                            if (distance > limit) {
                                remaining = Rider.computeRate(limit, rider);
                                Rider.advance(rider);
                            }
                        }
                        // With action 0, airFrames counts down, and the board steps once it
                        // reaches 0 unless the rider has landed.
                        if (rider.action == 0) {
                            rider.airFrames -= remaining;
                            if (rider.airFrames <= 0 && !rider.landed) {
                                Rider.stepBoard(rider);
                            }
                        }
                        if (rider.trickPhase != 0) {
                            Rider.useBoost(remaining, rider);
                        }
                        // targetColumn counts down. On reaching 0, the overshoot is removed from
                        // this slice, so 40 to spend with targetColumn 10 leaves 10. State 4 then
                        // starts in mode 1, and state 3 otherwise.
                        if (Rider.isAirState(rider.trick)) {
                            rider.targetColumn -= remaining;
                            if (rider.targetColumn <= 0) {
                                remaining -= -rider.targetColumn;
                                if (rider.mode == 1) {
                                    Rider.beginState(4, rider);
                                }
                                else {
                                    Rider.beginState(3, rider);
                                }
                            }
                        }
                        // delay and airTime serve as x and y here. The old pair goes to
                        // Rider.hitApproach together with the opponent.
                        final int oldX = rider.delay;
                        final int oldY = rider.airTime;
                        rider.delay = oldX + Rider.scaledBy(remaining, rider);
                        rider.airTime = oldY + Rider.scaleByTempo(remaining, rider);
                        Rider.hitApproach(oldX, oldY, rider.opponent);
                        rider.delayBonus += remaining;
                        if (rider.remaining > 0) {
                            rider.remaining -= remaining;
                        }
                        Rider.tryAdvance(rider);
                        Rider.drain(remaining, rider);
                        // remaining held the part used, so this leaves the unused part: a budget
                        // of 50 cut to 20 leaves 30 for the next slice.
                        remaining = budget - remaining;
                        break;
                    }
                    case 2: {
                        // Mode 2 moves with acceleration and compares the vertical step with the
                        // gap to the surface under anchor.
                        final int budget = remaining;
                        int used = remaining;
                        if (rider.friction != 0) {
                            final int dx = Rider.scaledBy(remaining, rider);
                            final int limit = Rider.findIndex(Rider.laneOf(rider), 1, rider.pendingAction, rider.sprites, rider.segmentCount);
                            int distance;
                            if (dx < 0) {
                                distance = -dx;
                            }
                            else {
                                distance = dx;
                            }
                            if (distance > limit) {
                                used = Rider.computeRate(limit, rider);
                                Rider.advance(rider);
                            }
                        }
                        Rider.accelerate(used, rider);
                        final int dy = Rider.scaleByTempo(used, rider);
                        int moveY = dy;
                        final int gap = Rider.computeDrift(rider.delay, rider.anchor) - rider.airTime;
                        // Surface reached: with velocity negative and dy below gap, the vertical
                        // move is clamped to the gap. A negative gap also recomputes the time
                        // used.
                        if (rider.velocity < 0 && dy < gap) {
                            if (gap < 0) {
                                used = Rider.computeSteps(gap, rider);
                            }
                            rider.delayBonus += used;
                            moveY = gap;
                            Rider.checkActionEnd(rider);
                            if (rider.trick == 11 || rider.trick == 12) {
                                Rider.landOn(rider.anchor, true, rider);
                            }
                            // Landing outcomes apply only with trick 0, when resetVelocity has
                            // reached queuedCount and the rider is not grinding. Anchor flags
                            // 0x1C0 sync the lane and restart. Flags 0x1A00 start state 3.
                            // Otherwise the rider runs on in mode 0 with remaining 417 and action
                            // 2, and a selection of 1 or 6 is applied.
                            if (rider.trick == 0 && rider.resetVelocity >= rider.queuedCount) {
                                if (!Rider.isGrinding(rider)) {
                                    if (rider.crashed) {
                                        Rider.endLanding(rider);
                                        rider.crashed = false;
                                    }
                                    if ((rider.anchor.flags & 0x1C0) != 0) {
                                        Rider.syncLane(rider.opponent);
                                        Rider.restart(rider);
                                    }
                                    else if ((rider.anchor.flags & 0x1A00) != 0) {
                                        Rider.beginState(3, rider);
                                    }
                                    else {
                                        rider.remaining = 417;
                                        rider.action = 2;
                                        rider.mode = 0;
                                        rider.travel = 0;
                                        final int action = rider.selection;
                                        if (action != 1 && action != 6) {
                                            Rider.syncLane(rider.opponent);
                                        }
                                        else {
                                            Rider.applyAction(rider.selection, rider);
                                        }
                                    }
                                    rider.selection = 0;
                                    rider.resetCount = 0;
                                    Rider.stand(rider);
                                    rider.finished = false;
                                }
                            }
                            else if (Rider.isBackward(rider)) {
                                // Without those conditions, a backward rider starts state 4 and
                                // any other rider starts state 3.
                                Rider.beginState(4, rider);
                            }
                            else {
                                Rider.beginState(3, rider);
                            }
                            // The queue counters are cleared on every surface contact, whichever
                            // outcome ran.
                            rider.queuedCount = 0;
                            rider.resetVelocity = 0;
                        }
                        else {
                            rider.delayBonus += used;
                            Rider.checkActionEnd(rider);
                        }
                        final int oldX = rider.delay;
                        final int oldY = rider.airTime;
                        // Grinding keeps the position unchanged, yet hitApproach still runs with
                        // the unchanged pair.
                        if (!Rider.isGrinding(rider)) {
                            rider.delay = oldX + Rider.scaledBy(used, rider);
                            rider.airTime = oldY + moveY;
                        }
                        Rider.hitApproach(oldX, oldY, rider.opponent);
                        Rider.tryAdvance(rider);
                        Rider.drain(used, rider);
                        remaining = budget - used;
                        break;
                    }
                    case 3:
                    case 4: {
                        final int budget = remaining;
                        // Modes 3 and 4: laneBlocked is set when anchor flags 0x1C0 are set and
                        // both Rider.moveLane calls return false.
                        boolean laneBlocked = false;
                        if ((rider.anchor.flags & 0x1C0) != 0 && !Rider.moveLane(false, true, rider.opponent) && !Rider.moveLane(true, true, rider.opponent)) {
                            laneBlocked = true;
                        }
                        int used = budget;
                        // Movement happens only while airTime is above Rider.extentX(anchor) and
                        // the lane is not blocked. Otherwise the slice feeds the stuck timer
                        // below.
                        final boolean onGround = rider.airTime <= Rider.extentX(rider.anchor);
                        if (!onGround && !laneBlocked) {
                            if (Rider.gapToTarget(rider) > 0) {
                                Rider.accelerate(budget, rider);
                                if (rider.friction != 0) {
                                    int distance = Rider.scaledBy(budget, rider);
                                    final int limit = Rider.findIndex(Rider.laneOf(rider), 1, rider.pendingAction, rider.sprites, rider.segmentCount);
                                    if (distance < 0) {
                                        distance = -distance;
                                    }
                                    if (distance >= limit) {
                                        used = Rider.computeRate(limit, rider);
                                    }
                                }
                                int dy = Rider.scaleByTempo(used, rider);
                                final int gap = Rider.computeDrift(rider.delay, rider.anchor) - rider.airTime;
                                // A step that reaches the gap is snapped to it, and the time used
                                // is recomputed from the gap.
                                if (dy <= gap) {
                                    used = Rider.computeSteps(gap, rider);
                                    rider.delayBonus = used + rider.delayBonus;
                                    dy = gap;
                                }
                                else {
                                    rider.delayBonus += used;
                                }
                                rider.airTime += dy;
                            }
                            else {
                                // With no gap left, the rider stands and moves only horizontally,
                                // still cut at the next segment.
                                Rider.stand(rider);
                                int distance = Rider.scaledBy(budget, rider);
                                final int limit = Rider.findIndex(Rider.laneOf(rider), 1, rider.pendingAction, rider.sprites, rider.segmentCount);
                                if (distance < 0) {
                                    distance = -distance;
                                }
                                if (distance >= limit) {
                                    used = Rider.computeRate(limit, rider);
                                }
                            }
                            rider.delay += Rider.scaledBy(used, rider);
                            rider.delayBonus += used;
                            Rider.tryAdvance(rider);
                            Rider.drain(used, rider);
                            remaining = budget - used;
                            break;
                        }
                        // Stuck handling: the whole slice is spent and delayBonus grows by it.
                        rider.delayBonus += budget;
                        // attempts holds the deadline. The first stuck slice sets it to delayBonus
                        // + 1500, so from 4000 it becomes 5500, and recovery starts once
                        // delayBonus reaches it.
                        if (rider.attempts == 0) {
                            rider.attempts = rider.delayBonus + 250 + 1250;
                        }
                        else if (rider.delayBonus >= rider.attempts) {
                            // stuck too long: look for a nearby segment to put the rider back on
                            rider.attempts = 0;
                            int offset = 0;
                            int lift = 0;
                            int attempt = 0;
                            boolean placed = false;
                            int x = rider.delay;
                            // Recovery first tries the segment under the rider on row
                            // resolveChoice(9, 0). It then runs up to 30 rounds. Each round widens
                            // reach by 52429 and tries eight directions from rider.laneChoice.
                            // Lift is 0 in the first round and grows by 32768 each round after.
                            final int startRow = Rider.resolveChoice(9, 0, rider);
                            int row = startRow;
                            final ViewState[] startSegments = rider.opponent.hitboxes[startRow];
                            ViewState[] rowSegments = startSegments;
                            final int startCount = rider.opponent.laneChoice[startRow];
                            int rowCount = startCount;
                            int index = Rider.findSegment(Rider.laneOf(rider), startSegments, startCount);
                            ViewState segment = startSegments[index];
                            if (Rider.tryPlace(rider, 0, segment)) {
                                placed = true;
                            }
                            while (attempt < 30 && !placed) {
                                ++attempt;
                                final int reach = offset + 52429;
                                offset = reach;
                                for (int dir = 0; dir < 8; ++dir) {
                                    // Direction codes 0, 4 and 5 probe at x minus reach, codes 1,
                                    // 6 and 7 at x plus reach, and any other code at x itself.
                                    final int direction = rider.laneChoice[dir];
                                    final int baseX = rider.delay;
                                    int probeX;
                                    switch (direction) {
                                        case 0:
                                        case 4:
                                        case 5: {
                                            probeX = baseX - reach;
                                            break;
                                        }
                                        case 1:
                                        case 6:
                                        case 7: {
                                            probeX = baseX + reach;
                                            break;
                                        }
                                        default: {
                                            probeX = baseX;
                                            break;
                                        }
                                    }
                                    x = probeX;
                                    final int candidateRow = Rider.resolveChoice(rider.laneChoice[dir], attempt, rider);
                                    row = candidateRow;
                                    // A row of -1, or a row with no matching segment, skips that
                                    // direction.
                                    if (candidateRow != -1) {
                                        final ViewState[] candidates = rider.opponent.hitboxes[candidateRow];
                                        rowSegments = candidates;
                                        final int candidateCount = rider.opponent.laneChoice[candidateRow];
                                        rowCount = candidateCount;
                                        index = Rider.findSegment(Rider.offsetByHeight(probeX, rider), candidates, candidateCount);
                                        if (index != -1) {
                                            segment = candidates[index];
                                            if (Rider.tryPlace(rider, lift, segment)) {
                                                placed = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                lift += 32768;
                            }
                            // If every round fails, the rider goes back to row laneIndex at the x
                            // derived from lastDelay.
                            if (!placed) {
                                row = rider.laneIndex;
                                final int checkpointX = x = Rider.offsetByHeight(rider.lastDelay, rider);
                                final ViewState[] candidates = rider.opponent.hitboxes[row];
                                rowSegments = candidates;
                                index = Rider.findSegment(checkpointX, candidates, rowCount = rider.opponent.laneChoice[row]);
                                segment = candidates[index];
                            }
                            // Commit: the old segment index moves to lastOutcome and the old
                            // anchor to currentLevel before the new segment and its row replace
                            // them.
                            rider.lastOutcome = rider.pendingAction;
                            rider.pendingAction = index;
                            rider.currentLevel = rider.anchor;
                            rider.anchor = segment;
                            rider.sprites = rowSegments;
                            rider.segmentCount = rowCount;
                            rider.opponent.velocity = row;
                            // x is kept inside the segment. Closer than 131072 to its end moves it
                            // back to end minus 131072. Otherwise, closer than 32768 to scrollX
                            // moves it to scrollX + 32768. With scrollX 0 and end 500000, x 480000
                            // becomes 368928 and x 10000 becomes 32768.
                            int newX = x;
                            final int fromStart = x - segment.scrollX;
                            if (Rider.extentY(segment) - x < 131072) {
                                newX = Rider.extentY(segment) - 131072;
                            }
                            else if (fromStart < 32768) {
                                newX = segment.scrollX + 32768;
                            }
                            rider.delay = newX;
                            // airTime is recomputed from Rider.computeDrift at the new x on the
                            // new anchor.
                            rider.airTime = Rider.computeDrift(rider.delay, rider.anchor);
                            // The current objective is reconciled. A sequential one not yet
                            // started is completed. A repeatable one is reset and then marked
                            // bonusReached for a bonus label, or locked otherwise.
                            final Objective node = Rider.currentTileOf(rider.opponent);
                            if (node != null) {
                                if (node.sequential && !node.started) {
                                    node.done = false;
                                    Rider.completeNode(node);
                                }
                                if (node.repeatable) {
                                    node.done = false;
                                    node.started = false;
                                    if (Rider.isBonus(node.labelId)) {
                                        node.bonusReached = true;
                                    }
                                    else {
                                        node.locked = true;
                                    }
                                }
                            }
                            // The rider is parked in mode 5 with speed, trick and combo state
                            // cleared. Mode 5 only accumulates delayBonus.
                            Rider.setLevel(0, rider);
                            rider.mode = 5;
                            rider.travel = 0;
                            rider.lastAction = 0;
                            rider.streak = 0;
                            rider.airBoost = 0;
                            rider.comboCount = 0;
                            Rider.clearTricks(rider);
                            rider.phaseStep = 0;
                            rider.trick = 0;
                            rider.savedDelayBonus = -1;
                            rider.friction = 0;
                            rider.velocity = 0;
                            rider.finished = false;
                            rider.resetCount = 0;
                        }
                        // Whether waiting or recovering, this path spends the whole slice.
                        Rider.drain(budget, rider);
                        remaining = 0;
                        break;
                    }
                    case 5: {
                        rider.delayBonus += remaining;
                        remaining = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After each slice, phase is reset when airBoost is pending, trick is 0, mode is 0
                // or 5, and delayBonus has reached comboCount.
                if (rider.airBoost > 0 && rider.trick == 0 && (rider.mode == 0 || rider.mode == 5) && rider.delayBonus >= rider.comboCount) {
                    Rider.resetPhase(rider);
                }
            }
            // Slow mode counts tickCount down by the frame step and scales cooldown to what is
            // left: startTime 400, penalty 5600 and tickCount 2800 give 200. Once tickCount drops
            // below 0, slow mode ends with cooldown 0 and spawn code 21.
            if (world.slowMode) {
                world.tickCount -= elapsed;
                if (world.tickCount < 0) {
                    world.cooldown = 0;
                    Rider.resetTiming(world);
                    Rider.spawnAt(null, 0, 0, 21, -1, world);
                }
                else {
                    world.cooldown = world.startTime * world.tickCount / world.penalty;
                }
            }
            // In mode 2 the world's trick timer runs at half rate during slow mode, so a step of
            // 100 takes off 50.
            if (world.trick > 0 && world.mode == 2) {
                if (world.slowMode) {
                    world.trick -= elapsed / 2;
                }
                else {
                    world.trick -= elapsed;
                }
            }
            // While the current objective matches track kind 25, step counts down. When it drops
            // below 0, dirty is set and step restarts at 7000.
            final Objective node = Rider.currentTileOf(world);
            if (node != null && Rider.matchesTrack(25, node)) {
                world.step -= elapsed;
                if (world.step < 0) {
                    world.dirty = true;
                    if (world.dirty) {
                        world.step = 7000;
                    }
                }
            }
        }
        // Boost HUD updates run only while the board animation is not complete.
        if (!Rider.isComplete(this.world.board)) {
            // Slow mode holds timerE at time 0.
            if (this.world.slowMode) {
                if (this.timerE.time != 0) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                    this.timerE.enabled = true;
                }
            }
            else if (Rider.isComplete(this.timerE)) {
                // A finished timerE restarts when cooldown crossed 250 during this frame (halfFull
                // was false before the simulation) or when cooldown is at least 500.
                if (!halfFull && this.world.cooldown >= 250) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                }
                else if (this.world.cooldown >= 500) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                }
            }
            else {
                // While timerE runs and cooldown is below 500, timerE is held at 998.
                this.timerE.update(now, elapsed);
                if (this.world.cooldown < 500 && this.timerE.time >= 998) {
                    this.timerE.time = 998;
                    this.timerE.update(0, 0);
                    this.timerE.enabled = true;
                }
            }
            // The bar is 200 wide at cooldown 500, so cooldown 250 gives 100. It is resized only
            // when the width changes.
            final short barWidth = (short)(this.world.cooldown * 200 / 500);
            if (this.progressBar.width != barWidth) {
                Rider.setSize(barWidth, this.progressBar.height, (Widget)this.progressBar);
            }
            // airFrames serves as the boost HUD phase. Phase 1 runs meter until 500, then moves to
            // 2. Phase 2 runs timerB. Phase 3 runs meter until its time is 0 or less, then hides
            // the boost HUD and returns to 0. onPress sets phase 1, and the end of slow mode sets
            // 3.
            final int boostPhase = this.world.airFrames;
            if (boostPhase == 1) {
                this.meter.update(now, elapsed);
                if (this.meter.time >= 500) {
                    Rider.resetCursor(this);
                    this.world.airFrames = 2;
                }
                Rider.markDirty(this.sceneView);
            }
            else if (boostPhase == 3) {
                this.meter.update(now, elapsed);
                if (this.meter.time <= 0) {
                    Rider.hideBoost(this);
                    this.world.airFrames = 0;
                }
                Rider.markDirty(this.sceneView);
            }
            else if (boostPhase == 2) {
                this.timerB.update(now, elapsed);
            }
        }
        // Slow mode ended during this frame: timerB is rewound and phase 3 begins.
        if (wasBoosting && !this.world.slowMode) {
            this.timerB.enabled = false;
            this.timerB.update(0, 0);
            this.timerB.enabled = true;
            Rider.endBoostHud(this);
            this.world.airFrames = 3;
        }
        // Objective checks run only with a built scene, a current goal, the game not over and no
        // overlay.
        if (!this.player.waiting && this.sceneView.camera != null && this.world.current >= 0 && !Rider.isGameOver(this.world)) {
            if (this.overlayMenu == null) {
                final Objective node = Rider.currentTileOf(this.world);
                if (node.amount > 0) {
                    Rider.showProgress(false, this);
                }
                // world.visible is consumed once: tricks are cleared, both scene sprites hidden,
                // the board re-enabled and timerA rewound to 0.
                if (this.world.visible) {
                    this.world.visible = false;
                    Rider.clearTricks(this.world.parent);
                    Rider.setVisible(false, (Widget)this.sceneView.foregroundSprite);
                    Rider.setVisible(false, (Widget)this.sceneView.backgroundSprite);
                    this.world.board.enabled = true;
                    this.timerA.enabled = false;
                    this.timerA.time = 0;
                    this.timerA.update(0, 0);
                }
                // When dirty, the label of the first child not yet done is shown through
                // extraButtons[labelId].
                if (this.world.dirty) {
                    this.world.dirty = false;
                    if (this.world.dirty) {
                        this.world.step = 7000;
                    }
                    final Objective current = Rider.currentTileOf(this.world);
                    if (current != null) {
                        final int count = current.index;
                        for (int i = 0; i < count; ++i) {
                            final Objective child = current.children[i];
                            if (!child.done) {
                                Rider.configureView(2, this.extraButtons[child.labelId], null, this);
                                break;
                            }
                        }
                    }
                }
                if (!Rider.isGameOver(this.world)) {
                    // A failed world freezes the player and performs action 5. Otherwise, a stop
                    // waits for track kinds 13, 14, 17 to 20 and 22, but not for a bonus label.
                    if (Rider.isFailed(this.world)) {
                        Rider.hideHints(this);
                        Rider.stopRider(this.player);
                        Rider.setFrozen(true, this.player);
                        this.player.lastIndex = -1;
                        Rider.performAction(5, this);
                    }
                    else if (Rider.shouldStop(this.world)) {
                        boolean waits;
                        if (Rider.isBonus(node.labelId)) {
                            waits = false;
                        }
                        else if (!Rider.matchesTrack(14, node) && !Rider.matchesTrack(13, node) && !Rider.matchesTrack(22, node) && !Rider.matchesTrack(17, node) && !Rider.matchesTrack(18, node) && !Rider.matchesTrack(19, node) && !Rider.matchesTrack(20, node)) {
                            waits = false;
                        }
                        else {
                            waits = true;
                        }
                        // The first waiting frame sets a deadline 1200 ahead. An end that needs no
                        // wait requires only waitTicks at or before now. Either way, the end runs
                        // when the label is a bonus or the player can trick with trick 0.
                        if (waits && this.waitTicks == 0) {
                            this.waitTicks = now + 1200;
                        }
                        else if (this.waitTicks <= now && (Rider.isBonus(node.labelId) || (Rider.canTrick(this.player) && this.player.trick == 0))) {
                            // Two passes are needed. The first sets highlighted and shows the
                            // result, unless scene animation 15 or 25 is playing. The next clears
                            // highlighted, resets timing and waitTicks, and performs action 6.
                            this.world.hidden = true;
                            if (this.world.highlighted) {
                                this.world.highlighted = false;
                                Rider.resetTiming(this.world);
                                Rider.hideHints(this);
                                this.player.lastIndex = -1;
                                this.waitTicks = 0;
                                Rider.showResult(false, this);
                                this.world.crashed = true;
                                Rider.performAction(6, this);
                            }
                            else {
                                final Scene scene = this.sceneView.player;
                                boolean blocked = false;
                                if (scene.animation == 15 || scene.animation == 25) {
                                    blocked = true;
                                }
                                if (!blocked) {
                                    Rider.stopRider(this.player);
                                    this.world.highlighted = true;
                                    this.world.visible = true;
                                    Rider.showResult(true, this);
                                }
                            }
                        }
                    }
                }
                // A tile reported in world.currentTile is synced once and cleared. The current
                // objective is then synced on every frame.
                final Objective completed = this.world.currentTile;
                if (completed != null) {
                    this.world.currentTile = null;
                    Rider.syncTrack(completed, this.sceneView);
                }
                if (node != null) {
                    Rider.syncTrack(node, this.sceneView);
                }
            }
        }
        if (!this.player.waiting && this.sceneView.camera != null && this.world.current >= 0 && !Rider.isGameOver(this.world)) {
            if (this.overlayMenu == null) {
                // A lastIndex other than -1 opens the panel, except in slow mode, where it is only
                // cleared. finished makes the next frame without it close the panel.
                if (this.player.lastIndex != -1) {
                    if (!this.world.slowMode) {
                        this.world.finished = true;
                        this.world.visible = true;
                        Rider.setPanelState(true, this);
                    }
                    this.player.lastIndex = -1;
                }
                else if (this.world.finished) {
                    this.world.finished = false;
                    Rider.hideHints(this);
                    Rider.setPanelState(false, this);
                }
            }
        }
        // timerA runs until complete. From 100 it starts the fade when timerC is complete, and at
        // 250 it is held at 250.
        if (!Rider.isComplete(this.timerA)) {
            this.timerA.update(now, elapsed);
            if (this.timerA.time >= 100) {
                if (Rider.isComplete(this.timerC)) {
                    Rider.startFade(this);
                }
                if (this.timerA.time >= 250) {
                    this.timerA.enabled = false;
                    this.timerA.time = 250;
                    this.timerA.update(0, 0);
                    this.timerA.enabled = true;
                }
            }
        }
        // timerC ends the fade at 2000.
        if (!Rider.isComplete(this.timerC)) {
            this.timerC.update(now, elapsed);
            if (this.timerC.time >= 2000) {
                Rider.endFade(this);
            }
        }
        if (this.pendingAction != -1 && !Rider.isComplete(this.timerD)) {
            this.timerD.update(now, elapsed);
            if (this.timerD.time >= 2100) {
                Rider.skipIntro(this);
            }
        }
        // Auto-repeat of held menu input: codes 1 and 9 call Rider.handleMenuInput with true, and
        // codes 2 and 15 with false, only while player.phaseStep is at or below 0.
        if (this.heldAction != 0) {
            switch (this.heldAction) {
                case 1:
                case 9: {
                    if (this.player.phaseStep <= 0) {
                        Rider.handleMenuInput(true, this);
                    }
                    break;
                }
                case 2:
                case 15: {
                    if (this.player.phaseStep <= 0) {
                        Rider.handleMenuInput(false, this);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.sceneView.update(now, elapsed);
        // Vibrates for 1000 only on the first grinding frame. vibrated stays true until grinding
        // stops.
        if (Rider.isGrinding(this.player)) {
            if (!this.vibrated && Rider.canVibrate()) {
                Rider.vibrate(1000, this.game.vibration);
            }
            this.vibrated = true;
        }
        else {
            this.vibrated = false;
        }
        // Score, trick id and trick value are read once here. The score branch later clears
        // trickScore, tickCount and lastAction on the player.
        final int points = this.player.trickScore;
        final int trickId = this.player.lastAction;
        final int trickValue = this.player.streak;
        final Leaf panelA = this.panelA;
        final Leaf levelPanel = this.levelPanel;
        final int levelNumber = this.player.offset;
        // Level blink: six toggles 300 apart, starting from visible, so the panel ends visible. A
        // new level is noticed only after the blink has finished.
        if (this.levelCounter > 0) {
            this.tickCounter -= elapsed;
            if (this.tickCounter <= 0) {
                Rider.setVisible(!levelPanel.visible, (Widget)levelPanel);
                --this.levelCounter;
                if (this.levelCounter > 0) {
                    this.tickCounter = 300;
                }
            }
        }
        else if (levelNumber != this.lastLevel) {
            this.lastLevel = levelNumber;
            this.tickCounter = 300;
            this.levelCounter = 6;
            Rider.setLabel(new Text(this.lastLevel), levelPanel);
            Rider.setVisible(true, (Widget)levelPanel);
        }
        // Grind notice blink: five toggles 300 apart end with panelA hidden. Clearing
        // grindNoticeShown then lets a rider who is still grinding start it again on the next
        // frame. While it blinks, no other panelA message is chosen.
        if (this.spawnTimer > 0) {
            this.panelTicks -= elapsed;
            if (this.panelTicks <= 0) {
                Rider.setVisible(!panelA.visible, (Widget)panelA);
                --this.spawnTimer;
                if (this.spawnTimer > 0) {
                    this.panelTicks = 300;
                }
                else {
                    this.grindNoticeShown = false;
                }
            }
        }
        else if (!this.grindNoticeShown && Rider.isGrinding(this.player)) {
            this.grindNoticeShown = true;
            this.panelTicks = 300;
            this.spawnTimer = 5;
            Rider.setLabel(this.levelBase, panelA);
            Rider.setVisible(true, (Widget)panelA);
            this.delay = 500;
        }
        else {
            // Once delay runs out, one message is chosen in priority order: score times
            // multiplier, a trick bonus, objective progress, or else the phase button label. Each
            // shown message resets delay to 500.
            this.delay -= elapsed;
            if (this.delay <= 0) {
                if (points > 0) {
                    final int multiplier = this.player.tickCount;
                    // The total is capped at 999999, so 5000 points with multiplier 300, which
                    // would be 1500000, shows 999999.
                    int total = points * multiplier;
                    if (total > 999999) {
                        total = 999999;
                    }
                    this.player.trickScore = 0;
                    this.player.tickCount = 0;
                    this.player.lastAction = 0;
                    final Text multiplierText = new Text(multiplier);
                    // Score, tick count and last action are cleared so the same score is shown
                    // only once. The label joins the total, costBase and the multiplier.
                    Rider.setLabel(new Text(Rider.concatText(Rider.concatText(new Text(total).bytes, this.costBase).bytes, multiplierText)), panelA);
                    Rider.setVisible(true, (Widget)panelA);
                    this.delay = 500;
                    // Tier icon chance: 20 up to multiplier 2, 100 from 16, and linear in between,
                    // so 9 gives (7 * 80) / 14 + 20 = 60. On a roll of at most the chance, the
                    // icon is the highest of tiers 5 down to 0 whose threshold the multiplier
                    // reaches.
                    if (multiplier >= this.levelData.values[0]) {
                        int icon = -1;
                        int chance;
                        if (multiplier <= 2) {
                            chance = 20;
                        }
                        else if (multiplier >= 16) {
                            chance = 100;
                        }
                        else {
                            chance = (multiplier - 2) * 80 / 14 + 20;
                        }
                        if (Rider.random((short)1, (short)100) <= chance) {
                            icon = 5;
                            while (icon >= 0 && multiplier < this.levelData.values[icon]) {
                                --icon;
                            }
                        }
                        if (icon >= 0) {
                            final Text title = new Text(this.levelIcons[icon]);
                            final Text detail = new Text(multiplier);
                            Rider.appendBytes(new Text(this.levelIcons[6]).bytes, detail);
                            Rider.configureView(0, title, detail, this);
                        }
                    }
                }
                else if (this.player.airBoost > 0 && trickId != 0) {
                    // Trick message: shown only when Rider.bonusFor is positive, and built from
                    // airBoost, the trick value, a separator and the trick name in
                    // extraButtons[trickId].
                    if (Rider.bonusFor(trickId, 0, this.player) > 0) {
                        final int trickPoints = this.player.airBoost;
                        final Text name = Rider.concatText(this.spaceText.bytes, this.extraButtons[trickId]);
                        final Text withValue = Rider.concatText(new Text(trickValue).bytes, name);
                        final Text withTimes = Rider.concatText(this.timesText.bytes, withValue);
                        Rider.setLabel(new Text(Rider.concatText(new Text(trickPoints).bytes, withTimes)), panelA);
                        Rider.setVisible(true, (Widget)panelA);
                        this.delay = 500;
                    }
                }
                else {
                    final Objective node = Rider.currentTileOf(this.world);
                    // Objective progress is shown for track kinds 3, 23 and 24, and for kinds 6,
                    // 7, 17 and 25 only when there is more than one child.
                    if (node != null && (Rider.matchesTrack(3, node) || Rider.matchesTrack(23, node) || Rider.matchesTrack(24, node) || (node.index > 1 && (Rider.matchesTrack(6, node) || Rider.matchesTrack(7, node) || Rider.matchesTrack(17, node) || Rider.matchesTrack(25, node))))) {
                        final Leaf panel = this.panelA;
                        final Objective valueNode = Rider.currentTileOf(this.world);
                        int value;
                        // The value is count for kinds 3 and 23, Rider.bitCount(count) for 24, and
                        // Rider.nodeValue for 6, 7, 17 and 25.
                        if (!Rider.matchesTrack(3, valueNode) && !Rider.matchesTrack(23, valueNode)) {
                            if (Rider.matchesTrack(24, valueNode)) {
                                value = Rider.bitCount(valueNode.count);
                            }
                            else if (!Rider.matchesTrack(6, valueNode) && !Rider.matchesTrack(7, valueNode) && !Rider.matchesTrack(17, valueNode) && !Rider.matchesTrack(25, valueNode)) {
                                value = 0;
                            }
                            else {
                                value = Rider.nodeValue(valueNode);
                            }
                        }
                        else {
                            value = valueNode.count;
                        }
                        final Text valueText = new Text(value);
                        final Text withGold = Rider.concatText(this.goldBase.bytes, valueText);
                        final Objective countNode = Rider.currentTileOf(this.world);
                        int amount;
                        // The amount shown is the first child's amount for kinds 3, 23 and 24, and
                        // the child count for kinds 6, 7, 17 and 25.
                        if (!Rider.matchesTrack(3, countNode) && !Rider.matchesTrack(23, countNode) && !Rider.matchesTrack(24, countNode)) {
                            if (!Rider.matchesTrack(6, countNode) && !Rider.matchesTrack(7, countNode) && !Rider.matchesTrack(17, countNode) && !Rider.matchesTrack(25, countNode)) {
                                amount = 0;
                            }
                            else {
                                amount = countNode.index;
                            }
                        }
                        else {
                            amount = countNode.children[0].amount;
                        }
                        final Text message = new Text(Rider.concatText(new Text(amount).bytes, withGold));
                        final Objective kindNode = Rider.currentTileOf(this.world);
                        // Kind 3 uses heroBase, kind 6 uses scoreBase, and any other kind uses
                        // pointsBase.
                        if (Rider.matchesTrack(3, kindNode)) {
                            Rider.concatText(this.heroBase.bytes, message);
                        }
                        else if (Rider.matchesTrack(6, kindNode)) {
                            Rider.concatText(this.scoreBase.bytes, message);
                        }
                        else {
                            Rider.concatText(this.pointsBase.bytes, message);
                        }
                        Rider.setLabel(message, panel);
                        Rider.setVisible(true, (Widget)panel);
                        this.delay = 500;
                    }
                    else {
                        // Fallback: the base screen's button text for the world's current phase.
                        Rider.setLabel(this.buttons[this.world.phase], panelA);
                        Rider.setVisible(true, (Widget)panelA);
                        this.delay = 500;
                    }
                }
            }
        }
        // When the player waits, running is set so the following frames rebuild the level, and
        // Rider.setMusic is called with true.
        if (this.player.waiting) {
            this.running = true;
            Rider.setMusic(true, this.game);
        }
        // Face selection, skipped while a goal is selected or an overlay is open. World mode 1
        // gives face 2. Otherwise, player mode 2 gives 3, modes 0 and 1 while not waiting give 1,
        // mode 5 gives 0, and anything else gives 5.
        if (this.game.rider.current >= 0) {
            if (this.game.rider.selected) {
                return;
            }
            if (this.overlayMenu != null) {
                return;
            }
            int face = 5;
            if (this.world.mode == 1) {
                face = 2;
            }
            else {
                final int state = this.player.mode;
                if (state == 2) {
                    face = 3;
                }
                else if ((state == 0 || state == 1) && !this.player.waiting) {
                    face = 1;
                }
                else if (state == 5) {
                    face = 0;
                }
            }
            // The animation restarts only when the face changes.
            if (face != this.faceIndex) {
                this.faceIndex = face;
                Rider.playAnimation(this.faceTiles[this.faceIndex], this);
            }
        }
    }

    /**
     * Maps one pressed action to rider or menu moves. Input is dropped while an overlay is open,
     * while the board animation is complete or a trick phase runs, while no camera exists, while
     * input is locked, and during a pre-goal pause except for actions 23 and 6.
     */
    public final void onPress(final int action) {
        if (this.overlayMenu != null) {
            return;
        }
        if (Rider.isComplete(this.world.board) || this.player.trickPhase != 0) {
            return;
        }
        if (this.sceneView.camera == null) {
            return;
        }
        if (this.world.current < 0 && this.stateTicks < 0 && (action != 23 && action != 6)) {
            return;
        }
        if (this.game.inputLocked) {
            return;
        }
        final Rider player = this.player;
        switch (action) {
            // Actions 1 and 2 move the menu once and set heldAction, so advance repeats them until
            // release.
            case 1: {
                Rider.handleMenuInput(true, this);
                this.heldAction = action;
                return;
            }
            case 2: {
                Rider.handleMenuInput(false, this);
                this.heldAction = action;
                return;
            }
            case 3: {
                Rider.handleDirection(-1, this);
                return;
            }
            case 4: {
                Rider.handleDirection(1, this);
                return;
            }
            // Action 7 unfreezes the player only in mode 0.
            case 7: {
                if (player.mode == 0) {
                    Rider.setFrozen(false, player);
                    return;
                }
                break;
            }
            case 8: {
                return;
            }
            // Actions 12 and 24 stop any vibration, then act by mode. Modes 0 and 1 step the
            // board. Mode 2 queues selection 5 when the rider is stunned, or applies action 10
            // when it cannot land. Mode 5 applies key 1.
            case 12:
            case 24: {
                if (this.game.vibration.active != null) {
                    Rider.stopVibration(0, this.game.vibration);
                }
                final Rider rider = this.player;
                switch (rider.mode) {
                    case 0:
                    case 1: {
                        Rider.stepBoard(rider);
                        return;
                    }
                    case 2: {
                        if (Rider.isStunned(rider)) {
                            rider.selection = 5;
                            return;
                        }
                        if (!Rider.canLand(rider)) {
                            Rider.applyAction(10, rider);
                        }
                        break;
                    }
                    case 5: {
                        Rider.applyKey(1, rider);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 14: {
                return;
            }
            // Boost needs no grinding, no slow mode, and a cooldown of at least 250. Its length is
            // cooldown * 7000 / 500, so 250 gives 3500 and 500 gives 7000. penalty and startTime
            // keep the starting values that advance uses to scale cooldown.
            case 17: {
                if (!Rider.isGrinding(this.player) && !this.world.slowMode && this.world.cooldown >= 250) {
                    final Rider boosted = this.world;
                    Rider.spawnAt(null, 0, 0, 20, -1, boosted);
                    boosted.tickCount = boosted.cooldown * 7000 / 500;
                    boosted.penalty = boosted.tickCount;
                    boosted.startTime = boosted.cooldown;
                    // Board scale is halved, rider friction and velocity are halved, and its
                    // timers are doubled, so the rider moves at half rate. The meter restarts at
                    // scale 65536 in HUD phase 1.
                    Rider.setScale(Rider.getScale(boosted.board) / 2, boosted.board);
                    boosted.slowMode = true;
                    final Rider rider = boosted.parent;
                    rider.step = Rider.nextIndex(rider);
                    rider.friction /= 2;
                    rider.velocity /= 2;
                    rider.current *= 2;
                    rider.targetColumn *= 2;
                    rider.columnShift *= 2;
                    Rider.setVisible(false, (Widget)this.unitD);
                    this.meter.enabled = false;
                    this.meter.time = 0;
                    Rider.setScale(65536, this.meter);
                    this.meter.update(0, 0);
                    this.world.airFrames = 1;
                }
                break;
            }
            // Action 18 outside slow mode stores world.action in resetVelocity, then performs
            // action 9 when a goal is current and action 1 when none is.
            case 18: {
                if (!this.world.slowMode) {
                    final Rider world = this.world;
                    world.resetVelocity = world.action;
                    if (world.current >= 0) {
                        Rider.performAction(9, this);
                        return;
                    }
                    Rider.performAction(1, this);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Disposes the scene renderer and drops it. The constructor is the only place in this class
     * that creates one.
     */
    public final void exitState() {
        super.exitState();
        Rider.disposeView(this.sceneView);
        this.sceneView = null;
    }

    /**
     * Ignored while an overlay is open. Otherwise it ends menu auto-repeat and, for actions 24 and
     * 12, clears player.landed.
     */
    public final void onRelease(final int action) {
        if (this.overlayMenu != null) {
            return;
        }
        this.heldAction = 0;
        this.started = true;
        this.firstFrame = true;
        if (action == 24 || action == 12) {
            this.player.landed = false;
        }
    }

    /**
     * Requests scene frame 45 and, only when the world has no objective data, frame 20. enterState
     * unpacks frame 20, and isReady waits for both.
     */
    public final void loadMenu() {
        super.loadMenu();
        this.sceneView.player.frame = Rider.getSlot(45, true, Rider.engine.game);
        if (!Rider.hasNodeData(this.world)) {
            this.zoneData = Rider.getSlot(20, true, this.game);
        }
    }

    /**
     * Clears the screen and frame 20, and skips the intro if timerD is still on the board. After
     * the base exit, it detaches the scene timeline added during the build, clears the level frame
     * when its number is below 79, and clears frames 6 and 39.
     */
    public final void onExit() {
        Rider.clearScreen(this);
        Rider.clearFrame(20, this.game);
        this.zoneData = null;
        if (this.world.board.children.indexOf(this.timerD) >= 0) {
            Rider.skipIntro(this);
        }
        super.onExit();
        final SceneView controller = this.sceneView;
        final Game game = Rider.engine.game;
        if (controller.timeline != null) {
            Rider.removeChild(controller.timeline, game.rider.board);
            controller.timeline = null;
        }
        if (controller.levelFrame < 79) {
            Rider.clearFrame(controller.levelFrame, game);
        }
        Rider.clearFrame(6, game);
        Rider.clearFrame(39, this.game);
    }

    /**
     * Ready when the base screen is ready, the scene frame exists and passes Rider.isLeaf, and
     * zoneData is either null or passes Rider.isLeaf.
     */
    public final boolean isReady() {
        if (super.isReady()) {
            final Scene scene = this.sceneView.player;
            if (scene.frame != null && Rider.isLeaf(scene.frame) && (this.zoneData == null || Rider.isLeaf(this.zoneData))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Command 90, set by advance while building, refocuses this screen and counts as handled. An
     * open overlay still gets every command, and its answer replaces that result. Anything left
     * unhandled goes to the base class.
     */
    public final boolean handleCommand(final int command) {
        boolean handled = false;
        if (command == 90) {
            this.pendingCommand = 0;
            Rider.setFocus((Widget)this, Rider.engine.game);
            handled = true;
        }
        if (this.overlayMenu != null) {
            handled = Rider.dispatchOp(command, this.overlayMenu);
        }
        if (!handled) {
            handled = super.handleCommand(command);
        }
        return handled;
    }
    // HUD widgets and timelines of the play screen (shown and reset by Rider.restartLevel/showPanel/skipIntro)
    public Widget panel;
    public Timeline panelTimeline;
    public Timeline intro;
    public Timeline fade;
    public Widget banner;
    public Widget pauseOverlay;
    public int lastSound = -1;
    public int timerId = -1;
    // clock display (Rider.updateClock)
    public int shownTime;
    public Leaf timeLabel;
    public Widget timePanel;
    public Widget topBar;
    public Widget bottomBar;
    public Frame strings;
    public Session session = new Session();
    public Round round = new Round();
}
