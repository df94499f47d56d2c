public final class GameScreen2 extends GameScreen
{
    public BigNum heroBase;
    public Overlay overlay2;
    public BigNum hintBase;
    public int pendingAction;
    public boolean firstFrame;
    public Rider world;
    public BigNum scoreBase;
    public Measure timerHud;
    public Frame stream;
    public Node bonusUnit;
    public Body timerA;
    public int stateTicks;
    public Body timerB;
    public Node unitB;
    public BigNum costBase;
    public BigNum goldBase;
    public Body timerC;
    public Node unitA;
    public Body timerD;
    public boolean running;
    public Measure panelA;
    public int panelTicks;
    public boolean vibrated;
    public Node unitC;
    public int lastLevel;
    public int faceIndex;
    public Node unitD;
    public Measure panelB;
    public int level;
    public boolean paused2;
    public BigNum levelBase;
    public BigNum[] faceTiles = new BigNum[6];
    public BigNum[] levelIcons = new BigNum[7];
    public int delay;
    public BigNum pointsBase;
    public Rider player;
    public Body meter;
    public int ticks;
    public Node progressBar;
    public Measure levelPanel;
    public Body timerE;
    public int levelCounter;
    public int countdown;
    public boolean started;
    public int tickCounter;
    public int waitTicks;
    public BigNum hudBase;
    public boolean pending;
    public int spawnTimer;
    public LevelData levelData;
    public SceneView controller;

    public GameScreen2(final Game game) {
        super(game, (byte)0, 54, 2);
        this.world = game.rider;
        this.player = this.world.parent;
        this.running = true;
        this.countdown = 0;
        this.started = true;
        this.faceIndex = 5;
        this.pendingAction = -1;
        this.firstFrame = true;
        this.pending = true;
        this.hudBase = new BigNum();
        this.hintBase = new BigNum();
        final BigNum hudBase = this.hudBase;
        final BigNum space = Rider.toText(" ");
        Rider.appendRange(space.text, 0, Rider.textLength(space.text), hudBase);
        final BigNum hintBase = this.hintBase;
        final BigNum times = Rider.toText(" X");
        Rider.appendRange(times.text, 0, Rider.textLength(times.text), hintBase);
        for (int n = 0; n < this.faceTiles.length; ++n) {
            this.faceTiles[n] = null;
        }
        this.world.wasBusy = false;
        this.controller = new SceneView();
    }

    public final void onStart() {
        if (this.overlay2 == null) {
            this.handleCommand(5);
        }
    }

    public final void handleInput(final Canvas2 event) {
        Rider.handleMessage((Message)event);
        if (!this.player.finished && this.controller.viewport != null) {
            this.controller.handleInput(event);
            super.handleInput(event);
        }
    }

    public final void enterState() {
        super.enterState();
        Rider.setTitle(this.faceTiles[this.faceIndex], this);
        final Widget selection = this.selection;
        Rider.setBounds(selection.left, selection.top, selection.width, selection.height, this);
        this.panelA = (Measure)Rider.getResource(53, this.menu);
        this.levelPanel = (Measure)Rider.getResource(54, this.menu);
        this.costBase = (BigNum)Rider.getResource(55, this.menu);
        this.timerHud = (Measure)Rider.getResource(4, this.menu);
        this.progressBar = (Node)Rider.getResource(56, this.menu);
        this.unitD = (Node)Rider.getResource(49, this.menu);
        this.meter = (Body)Rider.getResource(46, this.menu);
        this.timerE = (Body)Rider.getResource(47, this.menu);
        this.timerB = (Body)Rider.getResource(48, this.menu);
        this.unitC = (Node)Rider.getResource(50, this.menu);
        this.timerA = (Body)Rider.getResource(51, this.menu);
        this.timerC = (Body)Rider.getResource(52, this.menu);
        this.lastLevel = this.player.levelNumber;
        final Measure levelPanel = this.levelPanel;
        Rider.setText(new BigNum(this.lastLevel), levelPanel);
        final Frame frame = Rider.loadFrame(1, true, this.canvas);
        for (int i = 0; i < 13; ++i) {
            this.labels[i] = (BigNum)Rider.getResource(131 + i, frame);
        }
        this.levelBase = (BigNum)Rider.getResource(144, frame);
        for (int i = 0; i < 3; ++i) {
            this.faceTiles[i] = (BigNum)Rider.getResource(8 + i, this.menu);
        }
        this.faceTiles[3] = this.labels[10];
        this.faceTiles[4] = this.labels[12];
        this.goldBase = (BigNum)Rider.getResource(63, this.menu);
        this.heroBase = (BigNum)Rider.getResource(64, this.menu);
        this.pointsBase = (BigNum)Rider.getResource(61, this.menu);
        this.scoreBase = (BigNum)Rider.getResource(62, this.menu);
        final SceneView controller = this.controller;
        final Frame menu = this.menu;
        controller.leftButton = (Measure)Rider.getResource(82, menu);
        controller.rightButton = (Measure)Rider.getResource(81, menu);
        this.unitA = (Node)Rider.getResource(73, this.menu);
        this.bonusUnit = (Node)Rider.getResource(74, this.menu);
        Rider.setVisible(false, (Widget)this.unitA);
        Rider.setVisible(false, (Widget)this.bonusUnit);
        this.levelData = (LevelData)Rider.getResource(65, this.menu);
        for (int i = 0; i < 7; ++i) {
            this.levelIcons[i] = (BigNum)Rider.getResource(156 + i, frame);
        }
        this.unitB = (Node)Rider.getResource(83, this.menu);
        this.panelB = (Measure)Rider.getResource(84, this.menu);
        for (int i = 0; i < 4; ++i) {
            final Lane lane = this.world.lanes[i];
            final Frame laneMenu = this.menu;
            lane.label = (BigNum)Rider.getResource(12 + i, frame);
            lane.widget = (Measure)Rider.getResource(42 + i, laneMenu);
        }
        if (!this.world.tracksLoaded) {
            final LevelData kinds = (LevelData)Rider.getResource(1, this.stream);
            final LevelData difficulties = (LevelData)Rider.getResource(2, this.stream);
            int cursor = 0;
            for (int t = 0; t < 6; ++t) {
                final Track track = this.world.tracks[t];
                track.kind = kinds.values[t];
                final int titleStart = 17 + 4 * t;
                final int descriptionStart = 42 + 4 * t;
                final int hintStart = 67 + 4 * t;
                for (int i = 0; i < 4; ++i) {
                    track.titles[i] = (BigNum)Rider.getResource(titleStart + i, frame);
                    track.descriptions[i] = (BigNum)Rider.getResource(descriptionStart + i, frame);
                    track.hints[i] = (BigNum)Rider.getResource(hintStart + i, frame);
                }
                final int number = t + 1;
                track.name = (BigNum)Rider.getResource(91 + number, frame);
                track.info = (BigNum)Rider.getResource(98 + number, frame);
                track.goal = (BigNum)Rider.getResource(105 + number, frame);
                track.reward = (BigNum)Rider.getResource(112 + number, frame);
                int next = cursor + 1;
                final int difficulty = difficulties.values[cursor];
                // a difficulty of 4 is followed by one more entry
                if (difficulty == 4) {
                    ++next;
                }
                track.difficulty = difficulty;
                cursor = next;
            }
            this.world.tracksLoaded = true;
        }
        if (!Rider.hasNodeData(this.world)) {
            final LevelData data = (LevelData)Rider.getResource(0, this.stream);
            final Rider world = this.world;
            int pos = 0;
            for (int n = 0; n < 24; ++n) {
                final Node2 node = world.nodes[n];
                node.count = data.values[pos++];
                node.labelId = data.values[pos++];
                node.amount = data.values[pos++];
                node.repeatable = (data.values[pos++] != 0);
                final int count = node.count;
                final Node2[] children = new Node2[count];
                for (int c = 0; c < count; ++c) {
                    children[c] = new Node2(0);
                }
                node.children = children;
                for (int c = 0; c < node.count; ++c) {
                    final Node2 child = node.children[c];
                    child.type = data.values[pos++];
                    if (child.type == 8) {
                        child.type = 11;
                        child.labelId = 101;
                    }
                    else if (child.type == 10) {
                        child.type = 11;
                        child.labelId = 102;
                    }
                    else if (child.type == 9) {
                        child.type = 11;
                        child.labelId = 103;
                    }
                    else if (child.type == 11 || child.type == 6 || child.type == 17 || child.type == 23 || child.type == 24 || child.type == 25) {
                        child.labelId = data.values[pos++];
                    }
                    if (child.type == 6 || child.type == 7 || child.type == 17) {
                        final int first = data.values[pos++];
                        int second = 0;
                        if (child.type == 6 || child.type == 7) {
                            second = data.values[pos++];
                        }
                        final int x = data.values[pos++];
                        final int y = data.values[pos++];
                        final int width = data.values[pos++];
                        final int height = data.values[pos++];
                        child.state = new ViewState();
                        Rider.initSegment(1, x, y, width, height, false, first, second, child.state);
                    }
                    if (child.type == 3 || child.type == 4 || child.type == 15 || child.type == 23 || child.type == 24) {
                        child.amount = data.values[pos++];
                    }
                    if (child.type == 6 || child.type == 7 || child.type == 17) {
                        child.count = data.values[pos++];
                        if (child.count > 0) {
                            final int stateCount = child.count;
                            final ViewState[] states = new ViewState[stateCount];
                            for (int s = 0; s < stateCount; ++s) {
                                states[s] = new ViewState();
                            }
                            child.states = states;
                            for (int s = 0; s < child.count; ++s) {
                                final int first = data.values[pos++];
                                Rider.initSegment(1, 0, 0, 0, 0, false, first, data.values[pos++], child.states[s]);
                            }
                        }
                    }
                    if (child.type == 3 || child.type == 4 || child.type == 6 || child.type == 7 || child.type == 13 || child.type == 17 || child.type == 23 || child.type == 24 || child.type == 25) {
                        node.sequential = false;
                    }
                }
                if (node.sequential) {
                    if (node.count > 1) {
                        node.sequential = (data.values[pos++] != 0);
                    }
                    else {
                        node.sequential = false;
                    }
                }
                ++pos;
            }
            for (int n = 0; n < 24; ++n) {
                final Node2 node = world.nodes[n];
                if (node.enabled && Rider.hasType(6, node)) {
                    Rider.activateNode(true, node);
                }
            }
            if (world.slot != -1) {
                final Node2 node = world.nodes[world.mode * 4 + world.slot];
                if (node.enabled) {
                    if (Rider.hasType(6, node)) {
                        Rider.activateNode(true, node);
                    }
                    else if (Rider.hasType(7, node)) {
                        Rider.activateNode(false, node);
                    }
                }
                Rider.selectNode(world.slot, world);
                Rider.refreshNodes(world);
            }
            Rider.unloadFrame(20, this.canvas);
            this.stream = null;
        }
        if (this.world.resumePending) {
            this.world.resumePending = false;
            Rider.hideBanner(this);
            Rider.refreshHud(this);
        }
        if (this.world.boostActive) {
            Rider.showBoost(this);
            Rider.updateBoostHud(this);
        }
    }

    public final void advance(final int now, int elapsed) {
        if (elapsed > 250) {
            elapsed = 250;
        }
        if (this.world.previousIndex == 1) {
            this.world.previousIndex = 2;
            Rider.sendCommand((byte)4, this.canvas);
            return;
        }
        if (!this.player.finished && this.controller.viewport != null) {
            this.canvas.inputLocked = false;
            if (this.overlay2 != null) {
                return;
            }
            Rider.refreshState(this);
            if (this.world.slot < 0) {
                this.world.menuRequested = false;
                Rider.setTitle((BigNum)null, (GameScreen)this);
                this.target.energy = 0;
                if (this.stateTicks < 0) {
                    this.stateTicks += elapsed;
                    return;
                }
                if (!Rider.isResting(this.player)) {
                    return;
                }
                this.stateTicks = 0;
                Rider.resetRider(true, true, this.player);
                this.world.nextStage = this.world.startStage;
                Rider.showScreen(0, this);
            }
            else if (this.world.menuRequested && !this.world.wasBusy) {
                this.world.menuRequested = false;
                Rider.showScreen(1, this);
            }
        }
        if (this.player.finished || this.controller.viewport == null) {
            if (this.running) {
                Rider.setFocus((Widget)(Game)Rider.host.current, Rider.host.current);
                this.loadState = 90;
                final SceneView controller = this.controller;
                final Game game = (Game)Rider.host.current;
                final Rider rider = game.rider;
                controller.viewport = null;
                controller.overlayNode = null;
                controller.sceneNode = null;
                if (controller.frameId != 79) {
                    Rider.disposeView(controller);
                    Rider.unloadFrame(controller.frameId, game);
                }
                final int frameIndex = rider.level + 7;
                controller.frameId = rider.level + 56;
                int palette;
                switch (controller.frameId) {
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
                Rider.unloadFrame((palette == 47) ? 48 : 47, game);
                final Frame levelFrame = Rider.loadFrame(frameIndex, false, game);
                final Rider trackRider = ((Game)Rider.host.current).rider;
                final LevelData trackData = (LevelData)Rider.getResource(1, levelFrame);
                if (trackRider.parent != null) {
                    final Rider trackPlayer = trackRider.parent;
                    trackPlayer.segments = null;
                    trackPlayer.segmentCount = 0;
                    trackPlayer.segmentIndex = 0;
                    trackPlayer.previousIndex = 0;
                    trackPlayer.segment = null;
                    trackPlayer.lastSegment = null;
                }
                if (trackRider.rows != null) {
                    for (int row = 0; row < trackRider.posY; ++row) {
                        trackRider.rows[row] = null;
                    }
                }
                trackRider.rows = (ViewState[][])null;
                trackRider.counts = null;
                int pos = 1;
                final int rowCount = trackData.values[0];
                trackRider.posY = rowCount;
                trackRider.counts = new int[rowCount];
                trackRider.rows = new ViewState[rowCount][];
                for (int row = 0; row < rowCount; ++row) {
                    final int segmentCount = trackData.values[pos];
                    trackRider.counts[row] = segmentCount;
                    trackRider.rows[row] = new ViewState[segmentCount];
                    final int total = segmentCount + trackData.values[pos + 1];
                    int placed = 0;
                    int x = trackData.values[pos + 2];
                    pos += 3;
                    int y = 744;
                    for (int s = 0; s < total; ++s) {
                        final int flags = trackData.values[pos++];
                        int rise = 0;
                        int length = 0;
                        if ((flags & 0xC02) == 0x0 && (flags & 0x1180) == 0x0 && (flags & 0xC) == 0x0) {
                            if ((flags & 0x40) != 0x0) {
                                length = trackData.values[pos++];
                                rise = trackData.values[pos++];
                            }
                        }
                        else {
                            rise = (length = trackData.values[pos++]);
                        }
                        if ((flags & 0x200) != 0x0) {
                            rise = 26810;
                            length = 17873;
                        }
                        else if ((flags & 0x1000) != 0x0) {
                            rise = 0;
                        }
                        else if ((flags & 0x802) != 0x0) {
                            rise = 0;
                        }
                        else if ((flags & 0xC) != 0x0) {
                            rise = (int)((long)length * 23844 >> 16);
                        }
                        else if ((flags & 0x40) == 0x0) {
                            if ((flags & 0x180) != 0x0) {
                                rise = (int)((long)length * 37838 >> 16);
                            }
                            else if ((flags & 0x400) != 0x0) {
                                length = 0;
                            }
                        }
                        // 0x400 entries only move the vertical position
                        if ((flags & 0x400) != 0x0) {
                            y += rise;
                        }
                        else {
                            trackRider.rows[row][placed] = new ViewState();
                            Rider.initSegment(flags, x, y, length, rise, true, row, -1, trackRider.rows[row][placed]);
                            x += trackRider.rows[row][placed].length;
                            ++placed;
                        }
                    }
                }
                if (trackRider.parent.finished) {
                    trackRider.segmentCount = trackData.values[pos];
                    trackRider.trickEnd = trackData.values[pos + 1] + 18350;
                    trackRider.vy = trackRider.segmentCount;
                    Rider.placeRider(trackRider.vy, trackRider.trickEnd, trackRider.parent);
                }
                Rider.setSegments(trackRider.rows[trackRider.vy], trackRider.counts[trackRider.vy], trackRider.parent);
                trackRider.parent.finished = false;
                final int cameraMode = (Integer)Rider.getResource(0, levelFrame);
                controller.camera.mode = cameraMode;
                if (controller.camera.root == null) {
                    final Camera camera = controller.camera;
                    camera.frame = Rider.loadFrame(45, false, (Game)Rider.host.current);
                    camera.root = (Node)Rider.getResource(0, camera.frame);
                    final Widget root = camera.root;
                    Rider.setBounds(root.left, root.top, root.width, root.height, camera);
                    Rider.addToCamera(camera, root);
                    camera.titleLabel = (Measure)Rider.getResource(8, camera.frame);
                    Rider.addToCamera(camera, camera.titleLabel);
                    camera.animation = (Body)Rider.getResource(1, camera.frame);
                    for (int i = 0; i < 6; ++i) {
                        final UiElement image = (UiElement)Rider.getResource(2 + i, camera.frame);
                        camera.links[i] = new Link(camera, image);
                        camera.sprites[i] = (Sprite)Rider.getResource(9 + i, camera.frame);
                        final Sprite sprite = camera.sprites[i];
                        sprite.link = camera.links[i];
                        sprite.anchor = 7;
                        sprite.offsetX = 0;
                        sprite.offsetY = 0;
                    }
                    for (int i = 0; i < 27; ++i) {
                        camera.paths[i] = (short[])Rider.getResource(15 + i, camera.frame);
                    }
                    camera.centerX = (short)(camera.width / 2);
                    Rider.scrollTo(0, 0, camera);
                    Rider.setOffset(0, 0, camera);
                }
                Rider.scrollTo(0, 0, controller.camera);
                final LevelData groups = (LevelData)Rider.getResource(2, levelFrame);
                int groupPos = 1;
                final short groupCount = (short)groups.values[0];
                controller.groupCount = groupCount;
                controller.groupSizes = new short[groupCount];
                controller.cellKinds = new int[groupCount][];
                controller.cells = new Widget[groupCount][];
                controller.cellSpans = new byte[groupCount][];
                for (int g = 0; g < controller.groupCount; ++g) {
                    final short size = (short)groups.values[groupPos++];
                    controller.groupSizes[g] = size;
                    if (size > 0) {
                        controller.cellKinds[g] = new int[size * 4 + 31 >> 5];
                        controller.cells[g] = new Widget[size];
                    }
                    else {
                        controller.cellKinds[g] = null;
                        controller.cells[g] = null;
                    }
                }
                Rider.unloadFrame(frameIndex, game);
                final Frame sceneFrame = Rider.loadFrame(controller.frameId, false, game);
                controller.sceneNode = (Node)Rider.getResource(0, sceneFrame);
                controller.animation = (Body)Rider.getResource(1, sceneFrame);
                Rider.addChild(controller.animation, rider.timeline);
                final Node overlayNode = (Node)Rider.getResource(3, Rider.loadFrame(54, false, game));
                controller.overlayNode = overlayNode;
                int cellIndex = 0;
                for (int g = 0; g < controller.groupCount; ++g) {
                    final short size = controller.groupSizes[g];
                    short spans = 0;
                    for (int c = 0; c < size; ++c) {
                        final Widget cell = Rider.childAt(cellIndex++, controller.sceneNode);
                        int kind = 0;
                        if (cell instanceof Measure && Rider.hasFlag(((Measure)cell).flags, (byte)3)) {
                            kind = 0;
                        }
                        else if (cell instanceof Measure && Rider.hasFlag(((Measure)cell).flags, (byte)1)) {
                            final Measure measure = (Measure)cell;
                            final UiElement image = (UiElement)measure.image;
                            if (measure.width % Rider.frameWidth(0, image) == 0 && measure.height % Rider.frameHeight(0, image) == 0) {
                                kind = 4;
                            }
                            else {
                                kind = 6;
                            }
                            ++spans;
                        }
                        else if (cell instanceof Measure && Rider.hasFlag(((Measure)cell).flags, (byte)2)) {
                            final Measure measure = (Measure)cell;
                            if (measure.width % measure.tiles.tileWidth == 0 && measure.height % measure.tiles.tileHeight == 0) {
                                kind = 1;
                            }
                            else {
                                kind = 3;
                            }
                            ++spans;
                        }
                        else if (cell instanceof Node && Rider.hasChildFlag(((Node)cell).kind, (byte)3)) {
                            final Widget child = Rider.childAt(0, (Node)cell);
                            if (child instanceof Measure && Rider.hasFlag(((Measure)child).flags, (byte)1)) {
                                kind = 5;
                            }
                            else if (child instanceof Measure && Rider.hasFlag(((Measure)child).flags, (byte)2)) {
                                kind = 2;
                            }
                            ++spans;
                        }
                        // four bits per cell, eight cells to an int
                        final int[] kinds = controller.cellKinds[g];
                        final int word = c >> 3;
                        final int shift = (c & 0x7) << 2;
                        kinds[word] = (~(15 << shift) & kinds[word]);
                        kinds[word] = (kind << shift | kinds[word]);
                        controller.cells[g][c] = cell;
                    }
                    if (spans > 0) {
                        controller.cellSpans[g] = new byte[spans];
                    }
                    else {
                        controller.cellSpans[g] = null;
                    }
                    short span = 0;
                    for (int c = 0; c < size; ++c) {
                        Widget cell = controller.cells[g][c];
                        if (cell instanceof Node && Rider.hasChildFlag(((Node)cell).kind, (byte)3)) {
                            cell = Rider.childAt(0, (Node)cell);
                        }
                        if (cell instanceof Measure && Rider.hasFlag(((Measure)cell).flags, (byte)2)) {
                            final Measure measure = (Measure)cell;
                            short tileWidth;
                            if (cell instanceof Measure && Rider.hasFlag(((Measure)cell).flags, (byte)1)) {
                                tileWidth = Rider.frameWidth(0, measure.image);
                            }
                            else {
                                tileWidth = measure.tiles.tileWidth;
                            }
                            final short width = measure.width;
                            int across = width / tileWidth;
                            if (across * tileWidth < width) {
                                ++across;
                            }
                            controller.cellSpans[g][span++] = (byte)across;
                        }
                    }
                }
                controller.viewport = new Viewport(controller.camera, controller.overlayNode, controller.sceneNode);
                Rider.setBounds(overlayNode.left, overlayNode.top, overlayNode.width, overlayNode.height, controller);
                for (int n = 0; n < 24; ++n) {
                    Rider.registerNode(this.world.nodes[n], this.controller);
                }
                if (this.world.action != -1) {
                    if (this.overlay2 == null) {
                        this.loadState = 0;
                        this.world.menuRequested = false;
                        this.pending = false;
                        Rider.clearScreen(this);
                        Rider.showScreen(Rider.resultScreen(this.world), this);
                    }
                }
                Rider.invalidate((Widget)this);
                if (!this.canvas.rider.holding) {
                    Rider.setMusic(false, this.canvas);
                }
                this.running = false;
                Rider.refreshState(this);
            }
            if (this.overlay2 == null) {
                this.world.timeline.enabled = false;
            }
        }
        final boolean wasBoosting = this.world.boostActive;
        final boolean halfFull = this.world.energy >= 250;
        final Rider world = this.world;
        if (!Rider.isGameOver(world) && !world.finished) {
            final Rider rider = world.parent;
            int remaining = elapsed;
            while (remaining > 0 && !rider.finished) {
                switch (rider.state) {
                    case 0:
                    case 1: {
                        final int budget = remaining;
                        if (rider.level > 0) {
                            rider.level -= budget;
                            if (rider.level >= 0) {
                                remaining = 0;
                                break;
                            }
                            remaining = -rider.level;
                            break;
                        }
                        if (rider.speedX != 0) {
                            int distance = Rider.deltaX(remaining, rider);
                            final int limit = Rider.maxStep(Rider.projectedX(rider), 1, rider.segmentIndex, rider.segments, rider.segmentCount);
                            if (distance < 0) {
                                distance = -distance;
                            }
                            if (distance > limit) {
                                remaining = Rider.timeForDistance(limit, rider);
                                Rider.advanceSegment(rider);
                            }
                        }
                        if (rider.mode == 0) {
                            rider.phase -= remaining;
                            if (rider.phase <= 0 && !rider.holding) {
                                Rider.jump(rider);
                            }
                        }
                        if (rider.spin != 0) {
                            Rider.applySpin(remaining, rider);
                        }
                        if (Rider.isTimedTrick(rider.trick)) {
                            rider.airTime -= remaining;
                            if (rider.airTime <= 0) {
                                remaining -= -rider.airTime;
                                if (rider.state == 1) {
                                    Rider.fall(4, rider);
                                }
                                else {
                                    Rider.fall(3, rider);
                                }
                            }
                        }
                        final int oldX = rider.posX;
                        final int oldY = rider.posY;
                        rider.posX = oldX + Rider.deltaX(remaining, rider);
                        rider.posY = oldY + Rider.deltaY(remaining, rider);
                        Rider.followCamera(oldX, oldY, rider.track);
                        rider.time += remaining;
                        if (rider.landTimer > 0) {
                            rider.landTimer -= remaining;
                        }
                        Rider.updatePose(rider);
                        Rider.animate(remaining, rider);
                        remaining = budget - remaining;
                        break;
                    }
                    case 2: {
                        final int budget = remaining;
                        int used = remaining;
                        if (rider.speedX != 0) {
                            final int dx = Rider.deltaX(remaining, rider);
                            final int limit = Rider.maxStep(Rider.projectedX(rider), 1, rider.segmentIndex, rider.segments, rider.segmentCount);
                            int distance;
                            if (dx < 0) {
                                distance = -dx;
                            }
                            else {
                                distance = dx;
                            }
                            if (distance > limit) {
                                used = Rider.timeForDistance(limit, rider);
                                Rider.advanceSegment(rider);
                            }
                        }
                        Rider.applyGravity(used, rider);
                        final int dy = Rider.deltaY(used, rider);
                        int moveY = dy;
                        final int gap = Rider.groundY(rider.posX, rider.segment) - rider.posY;
                        if (rider.vy < 0 && dy < gap) {
                            if (gap < 0) {
                                used = Rider.timeToY(gap, rider);
                            }
                            rider.time += used;
                            moveY = gap;
                            Rider.rotate(rider);
                            if (rider.trick == 11 || rider.trick == 12) {
                                Rider.grind(rider.segment, true, rider);
                            }
                            if (rider.trick == 0 && rider.nextStage >= rider.spinGoal) {
                                if (!Rider.isCrashed(rider)) {
                                    if (rider.pendingLanding) {
                                        Rider.endLanding(rider);
                                        rider.pendingLanding = false;
                                    }
                                    if ((rider.segment.flags & 0x1C0) != 0x0) {
                                        Rider.resetTrack(rider.track);
                                        Rider.startGrind(rider);
                                    }
                                    else if ((rider.segment.flags & 0x1A00) != 0x0) {
                                        Rider.fall(3, rider);
                                    }
                                    else {
                                        rider.landTimer = 417;
                                        rider.mode = 2;
                                        rider.state = 0;
                                        rider.animFrame = 0;
                                        final int action = rider.action;
                                        if (action != 1 && action != 6) {
                                            Rider.resetTrack(rider.track);
                                        }
                                        else {
                                            Rider.performAction(rider.action, rider);
                                        }
                                    }
                                    rider.action = 0;
                                    rider.trickCount = 0;
                                    Rider.stand(rider);
                                    rider.blocked = false;
                                }
                            }
                            else if (Rider.isBackward(rider)) {
                                Rider.fall(4, rider);
                            }
                            else {
                                Rider.fall(3, rider);
                            }
                            rider.spinGoal = 0;
                            rider.nextStage = 0;
                        }
                        else {
                            rider.time += used;
                            Rider.rotate(rider);
                        }
                        final int oldX = rider.posX;
                        final int oldY = rider.posY;
                        if (!Rider.isCrashed(rider)) {
                            rider.posX = oldX + Rider.deltaX(used, rider);
                            rider.posY = oldY + moveY;
                        }
                        Rider.followCamera(oldX, oldY, rider.track);
                        Rider.updatePose(rider);
                        Rider.animate(used, rider);
                        remaining = budget - used;
                        break;
                    }
                    case 3:
                    case 4: {
                        final int budget = remaining;
                        boolean grinding = false;
                        if ((rider.segment.flags & 0x1C0) != 0x0 && !Rider.canGrind(false, true, rider.track) && !Rider.canGrind(true, true, rider.track)) {
                            grinding = true;
                        }
                        int used = budget;
                        final boolean onGround = rider.posY <= Rider.minY(rider.segment);
                        if (!onGround && !grinding) {
                            if (Rider.heightAbove(rider) > 0) {
                                Rider.applyGravity(budget, rider);
                                if (rider.speedX != 0) {
                                    int distance = Rider.deltaX(budget, rider);
                                    final int limit = Rider.maxStep(Rider.projectedX(rider), 1, rider.segmentIndex, rider.segments, rider.segmentCount);
                                    if (distance < 0) {
                                        distance = -distance;
                                    }
                                    if (distance >= limit) {
                                        used = Rider.timeForDistance(limit, rider);
                                    }
                                }
                                int dy = Rider.deltaY(used, rider);
                                final int gap = Rider.groundY(rider.posX, rider.segment) - rider.posY;
                                if (dy <= gap) {
                                    used = Rider.timeToY(gap, rider);
                                    rider.time = used + rider.time;
                                    dy = gap;
                                }
                                else {
                                    rider.time += used;
                                }
                                rider.posY += dy;
                            }
                            else {
                                Rider.stand(rider);
                                int distance = Rider.deltaX(budget, rider);
                                final int limit = Rider.maxStep(Rider.projectedX(rider), 1, rider.segmentIndex, rider.segments, rider.segmentCount);
                                if (distance < 0) {
                                    distance = -distance;
                                }
                                if (distance >= limit) {
                                    used = Rider.timeForDistance(limit, rider);
                                }
                            }
                            rider.posX += Rider.deltaX(used, rider);
                            rider.time += used;
                            Rider.updatePose(rider);
                            Rider.animate(used, rider);
                            remaining = budget - used;
                            break;
                        }
                        rider.time += budget;
                        if (rider.stuckTime == 0) {
                            rider.stuckTime = rider.time + 250 + 1250;
                        }
                        else if (rider.time >= rider.stuckTime) {
                            // stuck too long: look for a nearby segment to put the rider back on
                            rider.stuckTime = 0;
                            int offset = 0;
                            int lift = 0;
                            int attempt = 0;
                            boolean placed = false;
                            int x = rider.posX;
                            final int startRow = Rider.rowIndex(9, 0, rider);
                            int row = startRow;
                            final ViewState[] startSegments = rider.track.rows[startRow];
                            ViewState[] rowSegments = startSegments;
                            final int startCount = rider.track.counts[startRow];
                            int rowCount = startCount;
                            int index = Rider.findSegment(Rider.projectedX(rider), startSegments, startCount);
                            ViewState segment = startSegments[index];
                            if (Rider.tryPlace(rider, 0, segment)) {
                                placed = true;
                            }
                            while (attempt < 30 && !placed) {
                                ++attempt;
                                final int reach = offset + 52429;
                                offset = reach;
                                for (int dir = 0; dir < 8; ++dir) {
                                    final int direction = rider.counts[dir];
                                    final int baseX = rider.posX;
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
                                    final int candidateRow = Rider.rowIndex(rider.counts[dir], attempt, rider);
                                    row = candidateRow;
                                    if (candidateRow != -1) {
                                        final ViewState[] candidates = rider.track.rows[candidateRow];
                                        rowSegments = candidates;
                                        final int candidateCount = rider.track.counts[candidateRow];
                                        rowCount = candidateCount;
                                        index = Rider.findSegment(Rider.toTrackX(probeX, rider), candidates, candidateCount);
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
                            if (!placed) {
                                row = rider.checkpointRow;
                                final int checkpointX = x = Rider.toTrackX(rider.checkpointX, rider);
                                final ViewState[] candidates = rider.track.rows[row];
                                rowSegments = candidates;
                                index = Rider.findSegment(checkpointX, candidates, rowCount = rider.track.counts[row]);
                                segment = candidates[index];
                            }
                            rider.previousIndex = rider.segmentIndex;
                            rider.segmentIndex = index;
                            rider.lastSegment = rider.segment;
                            rider.segment = segment;
                            rider.segments = rowSegments;
                            rider.segmentCount = rowCount;
                            rider.track.vy = row;
                            final ViewState landing = segment;
                            int newX = x;
                            final int fromStart = x - segment.startX;
                            if (Rider.segmentEnd(segment) - x < 131072) {
                                newX = Rider.segmentEnd(landing) - 131072;
                            }
                            else if (fromStart < 32768) {
                                newX = landing.startX + 32768;
                            }
                            rider.posX = newX;
                            rider.posY = Rider.groundY(rider.posX, rider.segment);
                            final Node2 node = Rider.currentNode(rider.track);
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
                                        node.failed = true;
                                    }
                                }
                            }
                            Rider.setPose(0, rider);
                            rider.state = 5;
                            rider.animFrame = 0;
                            rider.trickId = 0;
                            rider.trickValue = 0;
                            rider.trickPoints = 0;
                            rider.trickEnd = 0;
                            Rider.clearTricks(rider);
                            rider.holdTime = 0;
                            rider.trick = 0;
                            rider.lastTrick = -1;
                            rider.speedX = 0;
                            rider.vy = 0;
                            rider.blocked = false;
                            rider.trickCount = 0;
                        }
                        Rider.animate(budget, rider);
                        remaining = 0;
                        break;
                    }
                    case 5: {
                        rider.time += remaining;
                        remaining = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (rider.trickPoints > 0 && rider.trick == 0 && (rider.state == 0 || rider.state == 5) && rider.time >= rider.trickEnd) {
                    Rider.finishTrick(rider);
                }
            }
            if (world.boostActive) {
                world.counter -= elapsed;
                if (world.counter < 0) {
                    world.energy = 0;
                    Rider.endBoost(world);
                    Rider.postEvent(null, 0, 0, 21, -1, world);
                }
                else {
                    world.energy = world.energyAtBoost * world.counter / world.boostDuration;
                }
            }
            if (world.trick > 0 && world.state == 2) {
                if (world.boostActive) {
                    world.trick -= elapsed / 2;
                }
                else {
                    world.trick -= elapsed;
                }
            }
            final Node2 node = Rider.currentNode(world);
            if (node != null && Rider.hasType(25, node)) {
                world.timer -= elapsed;
                if (world.timer < 0) {
                    world.hintDue = true;
                    if (world.hintDue) {
                        world.timer = 7000;
                    }
                }
            }
        }
        if (!Rider.isIdle(this.world.timeline)) {
            if (this.world.boostActive) {
                if (this.timerE.time != 0) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                    this.timerE.enabled = true;
                }
            }
            else if (Rider.isIdle(this.timerE)) {
                if (!halfFull && this.world.energy >= 250) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                }
                else if (this.world.energy >= 500) {
                    this.timerE.enabled = false;
                    this.timerE.time = 0;
                    this.timerE.update(0, 0);
                }
            }
            else {
                this.timerE.update(now, elapsed);
                if (this.world.energy < 500 && this.timerE.time >= 998) {
                    this.timerE.time = 998;
                    this.timerE.update(0, 0);
                    this.timerE.enabled = true;
                }
            }
            final short barWidth = (short)(this.world.energy * 200 / 500);
            if (this.progressBar.width != barWidth) {
                Rider.setSize(barWidth, this.progressBar.height, (Widget)this.progressBar);
            }
            final int phase = this.world.phase;
            if (phase == 1) {
                this.meter.update(now, elapsed);
                if (this.meter.time >= 500) {
                    Rider.showBoost(this);
                    Rider.updateBoostHud(this);
                    this.world.phase = 2;
                }
                Rider.refreshView(this.controller);
            }
            else if (phase == 3) {
                this.meter.update(now, elapsed);
                if (this.meter.time <= 0) {
                    Rider.hideBoost(this);
                    this.world.phase = 0;
                }
                Rider.refreshView(this.controller);
            }
            else if (phase == 2) {
                this.timerB.update(now, elapsed);
            }
        }
        if (wasBoosting && !this.world.boostActive) {
            this.timerB.enabled = false;
            this.timerB.update(0, 0);
            this.timerB.enabled = true;
            Rider.endBoostHud(this);
            this.world.phase = 3;
        }
        if (!this.player.finished && this.controller.viewport != null && this.world.slot >= 0 && !Rider.isGameOver(this.world)) {
            if (this.overlay2 == null) {
                final Node2 node = Rider.currentNode(this.world);
                if (node.amount > 0) {
                    Rider.showProgress(false, this);
                }
                if (this.world.resetRequested) {
                    this.world.resetRequested = false;
                    Rider.clearTricks(this.world.parent);
                    final SceneView controller = this.controller;
                    Rider.setVisible(false, (Widget)controller.rightButton);
                    Rider.setVisible(false, (Widget)controller.leftButton);
                    this.world.timeline.enabled = true;
                    this.timerA.enabled = false;
                    this.timerA.time = 0;
                    this.timerA.update(0, 0);
                }
                if (this.world.hintDue) {
                    final Rider hinted = this.world;
                    hinted.hintDue = false;
                    if (hinted.hintDue) {
                        hinted.timer = 7000;
                    }
                    final Node2 current = Rider.currentNode(this.world);
                    if (current != null) {
                        final int count = current.count;
                        for (int i = 0; i < count; ++i) {
                            final Node2 child = current.children[i];
                            if (!child.done) {
                                Rider.showPopup(2, this.labels[child.labelId], null, this);
                                break;
                            }
                        }
                    }
                }
                if (!Rider.isGameOver(this.world)) {
                    if (Rider.isFailed(this.world)) {
                        Rider.hideHints(this);
                        Rider.stopRider(this.player);
                        Rider.setFrozen(true, this.player);
                        this.player.pendingEvent = -1;
                        Rider.showScreen(5, this);
                    }
                    else if (Rider.isAtEnd(this.world)) {
                        boolean waits;
                        if (Rider.isBonus(node.labelId)) {
                            waits = false;
                        }
                        else if (!Rider.hasType(14, node) && !Rider.hasType(13, node) && !Rider.hasType(22, node) && !Rider.hasType(17, node) && !Rider.hasType(18, node) && !Rider.hasType(19, node) && !Rider.hasType(20, node)) {
                            waits = false;
                        }
                        else {
                            waits = true;
                        }
                        if (waits && this.waitTicks == 0) {
                            this.waitTicks = now + 1200;
                        }
                        else if (this.waitTicks <= now && (Rider.isBonus(node.labelId) || (Rider.isResting(this.player) && this.player.trick == 0))) {
                            this.world.reachedGoal = true;
                            if (this.world.awaitingResult) {
                                this.world.awaitingResult = false;
                                Rider.endBoost(this.world);
                                Rider.hideHints(this);
                                this.player.pendingEvent = -1;
                                this.waitTicks = 0;
                                Rider.showResult(false, this);
                                this.world.pendingLanding = true;
                                Rider.showScreen(6, this);
                            }
                            else {
                                final Camera camera = this.controller.camera;
                                boolean blocked = false;
                                if (camera.screen == 15 || camera.screen == 25) {
                                    blocked = true;
                                }
                                if (!blocked) {
                                    Rider.stopRider(this.player);
                                    this.world.awaitingResult = true;
                                    this.world.resetRequested = true;
                                    Rider.showResult(true, this);
                                }
                            }
                        }
                    }
                }
                final Node2 completed = this.world.completedNode;
                if (completed != null) {
                    this.world.completedNode = null;
                    Rider.registerNode(completed, this.controller);
                }
                if (node != null) {
                    Rider.registerNode(node, this.controller);
                }
            }
        }
        if (!this.player.finished && this.controller.viewport != null && this.world.slot >= 0 && !Rider.isGameOver(this.world)) {
            if (this.overlay2 == null) {
                if (this.player.pendingEvent != -1) {
                    if (!this.world.boostActive) {
                        this.world.blocked = true;
                        this.world.resetRequested = true;
                        Rider.showWarning(true, this);
                    }
                    this.player.pendingEvent = -1;
                }
                else if (this.world.blocked) {
                    this.world.blocked = false;
                    Rider.hideHints(this);
                    Rider.showWarning(false, this);
                }
            }
        }
        if (!Rider.isIdle(this.timerA)) {
            this.timerA.update(now, elapsed);
            if (this.timerA.time >= 100) {
                if (Rider.isIdle(this.timerC)) {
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
        if (!Rider.isIdle(this.timerC)) {
            this.timerC.update(now, elapsed);
            if (this.timerC.time >= 2000) {
                Rider.endFade(this);
            }
        }
        if (this.pendingAction != -1 && !Rider.isIdle(this.timerD)) {
            this.timerD.update(now, elapsed);
            final int time = this.timerD.time;
            if (time >= 2100) {
                Rider.hideBanner(this);
            }
        }
        if (this.countdown != 0) {
            switch (this.countdown) {
                case 1:
                case 9: {
                    if (this.player.holdTime <= 0) {
                        Rider.lean(true, this);
                    }
                    break;
                }
                case 2:
                case 15: {
                    if (this.player.holdTime <= 0) {
                        Rider.lean(false, this);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.controller.update(now, elapsed);
        if (Rider.isCrashed(this.player)) {
            if (!this.vibrated && Rider.canVibrate()) {
                Rider.vibrate(1000, this.canvas.vibrator);
            }
            this.vibrated = true;
        }
        else {
            this.vibrated = false;
        }
        final int points = this.player.points;
        final int trickId = this.player.trickId;
        final int trickValue = this.player.trickValue;
        final Measure panelA = this.panelA;
        final Measure levelPanel = this.levelPanel;
        final int levelNumber = this.player.levelNumber;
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
            Rider.setText(new BigNum(this.lastLevel), levelPanel);
            Rider.setVisible(true, (Widget)levelPanel);
        }
        if (this.spawnTimer > 0) {
            this.panelTicks -= elapsed;
            if (this.panelTicks <= 0) {
                Rider.setVisible(!panelA.visible, (Widget)panelA);
                --this.spawnTimer;
                if (this.spawnTimer > 0) {
                    this.panelTicks = 300;
                }
                else {
                    this.paused2 = false;
                }
            }
        }
        else if (!this.paused2 && Rider.isCrashed(this.player)) {
            this.paused2 = true;
            this.panelTicks = 300;
            this.spawnTimer = 5;
            Rider.setText(this.levelBase, panelA);
            Rider.setVisible(true, (Widget)panelA);
            this.delay = 500;
        }
        else {
            this.delay -= elapsed;
            if (this.delay <= 0) {
                if (points > 0) {
                    final int multiplier = this.player.counter;
                    int total = points * multiplier;
                    if (total > 999999) {
                        total = 999999;
                    }
                    final Rider scored = this.player;
                    scored.points = 0;
                    scored.counter = 0;
                    this.player.trickId = 0;
                    final BigNum multiplierText = new BigNum(multiplier);
                    final BigNum costBase = this.costBase;
                    Rider.setText(new BigNum(Rider.concat(Rider.concat(new BigNum(total).text, costBase).text, multiplierText)), panelA);
                    Rider.setVisible(true, (Widget)panelA);
                    this.delay = 500;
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
                        if (Rider.randomBetween((short)1, (short)100) <= chance) {
                            icon = 5;
                            while (icon >= 0 && multiplier < this.levelData.values[icon]) {
                                --icon;
                            }
                        }
                        if (icon >= 0) {
                            final BigNum title = new BigNum(this.levelIcons[icon]);
                            final BigNum detail = new BigNum(multiplier);
                            Rider.appendTo(new BigNum(this.levelIcons[6]).text, detail);
                            Rider.showPopup(0, title, detail, this);
                        }
                    }
                }
                else if (this.player.trickPoints > 0 && trickId != 0) {
                    if (Rider.scoreFor(trickId, 0, this.player) > 0) {
                        final int trickPoints = this.player.trickPoints;
                        final BigNum name = Rider.concat(this.hudBase.text, this.labels[trickId]);
                        final BigNum withValue = Rider.concat(new BigNum(trickValue).text, name);
                        final BigNum withTimes = Rider.concat(this.hintBase.text, withValue);
                        Rider.setText(new BigNum(Rider.concat(new BigNum(trickPoints).text, withTimes)), panelA);
                        Rider.setVisible(true, (Widget)panelA);
                        this.delay = 500;
                    }
                }
                else {
                    final Node2 node = Rider.currentNode(this.world);
                    if (node != null && (Rider.hasType(3, node) || Rider.hasType(23, node) || Rider.hasType(24, node) || (node.count > 1 && (Rider.hasType(6, node) || Rider.hasType(7, node) || Rider.hasType(17, node) || Rider.hasType(25, node))))) {
                        final Measure panel = this.panelA;
                        final Node2 valueNode = Rider.currentNode(this.world);
                        int value;
                        if (!Rider.hasType(3, valueNode) && !Rider.hasType(23, valueNode)) {
                            if (Rider.hasType(24, valueNode)) {
                                value = Rider.typeValue(valueNode.type);
                            }
                            else if (!Rider.hasType(6, valueNode) && !Rider.hasType(7, valueNode) && !Rider.hasType(17, valueNode) && !Rider.hasType(25, valueNode)) {
                                value = 0;
                            }
                            else {
                                value = Rider.nodeValue(valueNode);
                            }
                        }
                        else {
                            value = valueNode.type;
                        }
                        final BigNum valueText = new BigNum(value);
                        final BigNum withGold = Rider.concat(this.goldBase.text, valueText);
                        final Node2 countNode = Rider.currentNode(this.world);
                        int amount;
                        if (!Rider.hasType(3, countNode) && !Rider.hasType(23, countNode) && !Rider.hasType(24, countNode)) {
                            if (!Rider.hasType(6, countNode) && !Rider.hasType(7, countNode) && !Rider.hasType(17, countNode) && !Rider.hasType(25, countNode)) {
                                amount = 0;
                            }
                            else {
                                amount = countNode.count;
                            }
                        }
                        else {
                            amount = countNode.children[0].amount;
                        }
                        final BigNum message = new BigNum(Rider.concat(new BigNum(amount).text, withGold));
                        final Node2 kindNode = Rider.currentNode(this.world);
                        if (Rider.hasType(3, kindNode)) {
                            Rider.concat(this.heroBase.text, message);
                        }
                        else if (Rider.hasType(6, kindNode)) {
                            Rider.concat(this.scoreBase.text, message);
                        }
                        else {
                            Rider.concat(this.pointsBase.text, message);
                        }
                        Rider.setText(message, panel);
                        Rider.setVisible(true, (Widget)panel);
                        this.delay = 500;
                    }
                    else {
                        Rider.setText(this.stageNames[this.world.level], panelA);
                        Rider.setVisible(true, (Widget)panelA);
                        this.delay = 500;
                    }
                }
            }
        }
        if (this.player.finished) {
            this.running = true;
            Rider.setMusic(true, this.canvas);
        }
        if (this.canvas.rider.slot >= 0) {
            if (this.canvas.rider.menuRequested) {
                return;
            }
            if (this.overlay2 != null) {
                return;
            }
            int face = 5;
            if (this.world.state == 1) {
                face = 2;
            }
            else {
                final int state = this.player.state;
                if (state == 2) {
                    face = 3;
                }
                else if ((state == 0 || state == 1) && !this.player.finished) {
                    face = 1;
                }
                else if (state == 5) {
                    face = 0;
                }
            }
            if (face != this.faceIndex) {
                this.faceIndex = face;
                Rider.setTitle(this.faceTiles[this.faceIndex], this);
            }
        }
    }

    public final void handleAction(final int action) {
        if (this.overlay2 != null) {
            return;
        }
        if (Rider.isIdle(this.world.timeline) || this.player.spin != 0) {
            return;
        }
        if (this.controller.viewport == null) {
            return;
        }
        if (this.world.slot < 0 && this.stateTicks < 0 && (action != 23 || action != 6)) {
            return;
        }
        if (this.canvas.inputLocked) {
            return;
        }
        final Rider player = this.player;
        switch (action) {
            case 1: {
                Rider.lean(true, this);
                this.countdown = action;
                return;
            }
            case 2: {
                Rider.lean(false, this);
                this.countdown = action;
                return;
            }
            case 3: {
                Rider.steer(-1, this);
                return;
            }
            case 4: {
                Rider.steer(1, this);
                return;
            }
            case 7: {
                if (player.state == 0) {
                    Rider.setFrozen(false, player);
                    return;
                }
                break;
            }
            case 8: {
                return;
            }
            case 12:
            case 24: {
                if (this.canvas.vibrator.active != null) {
                    Rider.stopVibration(this.canvas.vibrator);
                }
                final Rider rider = this.player;
                switch (rider.state) {
                    case 0:
                    case 1: {
                        Rider.jump(rider);
                        return;
                    }
                    case 2: {
                        if (Rider.canQueue(rider)) {
                            rider.action = 5;
                            return;
                        }
                        if (!Rider.isBusy(rider)) {
                            Rider.performAction(10, rider);
                        }
                        break;
                    }
                    case 5: {
                        Rider.restart(1, rider);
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
            case 17: {
                if (!Rider.isCrashed(this.player) && !this.world.boostActive && this.world.energy >= 250) {
                    final Rider boosted = this.world;
                    Rider.postEvent(null, 0, 0, 20, -1, boosted);
                    boosted.counter = boosted.energy * 7000 / 500;
                    boosted.boostDuration = boosted.counter;
                    boosted.energyAtBoost = boosted.energy;
                    final Body timeline = boosted.timeline;
                    Rider.setSpeed(Rider.getSpeed(boosted.timeline) / 2, timeline);
                    boosted.boostActive = true;
                    final Rider rider = boosted.parent;
                    rider.timer = Rider.boostTimer(rider);
                    rider.speedX /= 2;
                    rider.vy /= 2;
                    rider.slot *= 2;
                    rider.airTime *= 2;
                    rider.gravity *= 2;
                    Rider.setVisible(false, (Widget)this.unitD);
                    this.meter.enabled = false;
                    this.meter.time = 0;
                    Rider.setSpeed(65536, this.meter);
                    this.meter.update(0, 0);
                    this.world.phase = 1;
                }
                break;
            }
            case 18: {
                if (!this.world.boostActive) {
                    final Rider current = this.world;
                    current.nextStage = current.mode;
                    if (current.slot >= 0) {
                        Rider.showScreen(9, this);
                        return;
                    }
                    Rider.showScreen(1, this);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void exitState() {
        super.exitState();
        Rider.disposeView(this.controller);
        this.controller = null;
    }

    public final void loadMenu(final int action) {
        if (this.overlay2 != null) {
            return;
        }
        this.countdown = 0;
        this.started = true;
        this.firstFrame = true;
        if (action == 24 || action == 12) {
            this.player.holding = false;
        }
    }

    public final void loadMenu() {
        super.loadMenu();
        this.controller.camera.frame = Rider.loadFrame(45, true, (Game)Rider.host.current);
        if (!Rider.hasNodeData(this.world)) {
            this.stream = Rider.loadFrame(20, true, this.canvas);
        }
    }

    public final void onExit() {
        Rider.clearScreen(this);
        Rider.unloadFrame(20, this.canvas);
        this.stream = null;
        if (this.world.timeline.children.indexOf(this.timerD) >= 0) {
            Rider.hideBanner(this);
        }
        super.onExit();
        final SceneView controller = this.controller;
        final Game game = (Game)Rider.host.current;
        if (controller.animation != null) {
            Rider.removeChild(controller.animation, game.rider.timeline);
            controller.animation = null;
        }
        if (controller.frameId < 79) {
            Rider.unloadFrame(controller.frameId, game);
        }
        Rider.unloadFrame(6, game);
        Rider.unloadFrame(39, this.canvas);
    }

    public final boolean isReady() {
        if (super.isReady()) {
            final Camera camera = this.controller.camera;
            if (camera.frame != null && Rider.isFrameReady(camera.frame)) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleCommand(final int command) {
        boolean handled = false;
        if (command == 90) {
            this.loadState = 0;
            Rider.setFocus((Widget)this, Rider.host.current);
            handled = true;
        }
        if (this.overlay2 != null) {
            handled = Rider.dispatch(command, this.overlay2);
        }
        if (!handled) {
            handled = super.handleCommand(command);
        }
        return handled;
    }
}
