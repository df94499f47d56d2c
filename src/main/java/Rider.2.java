import java.util.Vector;

public final class Rider {
    public static byte[] buffer;
    public int points;
    public Controller controller;
    public int lastSpeed;
    public BigNum counter;
    public int laneIndex;
    public boolean grounded;
    public int hits;
    public int prevJumps;
    public static Skate midlet;
    public byte kind;
    public ViewState previousState;
    public boolean gestureRequested;
    public int viewMode;
    public boolean stopped;
    public int velocityY;
    public int queued;
    public boolean ready;
    public int spins;
    public Lane[] slots2;
    public int tricks;
    public int selectedItem;
    public ViewState[] states;
    public int offsetX;
    public boolean airborne;
    public int zone;
    public boolean finished;
    public int lean;
    public ViewState[][] stateTable;
    public boolean paused;
    public int prevSpeed;
    public static Object lock;
    public boolean leanLeft;
    public int bestComboScore;
    public int unlocked;
    public Animator animator;
    public Slot[] lanes;
    public Goal[] goals;
    public static Vector pending;
    public Rider partner;
    public boolean bailed;
    public ViewState slotState;
    public int column;
    public int distance;
    public int airTime;
    public int height;
    public Rider opponent;
    public int spinTimer;
    public int bestDistance;
    public int boost;
    public int shownLane;
    public boolean bonusBlocked;
    public int unlockedLevel;
    public int previousStateIndex;
    public int stumbleTimer;
    public int elevation;
    public int velocityX;
    public int stateIndex;
    public static boolean demoMode;
    public boolean locked;
    public int automove;
    public int boostMode;
    public int[] actionHistory;
    public int actionTop;
    public int bestJumps;
    public int lastJumps;
    public static Engine engine;
    public int trickCount;
    public int currentLevel;
    public int pos;
    public int comboTricks;
    public boolean trailEnabled;

    // Number of goals already reached.
    private static int countGoalsDone(Rider rider) {
        int count = 0;
        for (int index = 0; index < 24; index++) {
            if (rider.goals[index].done) {
                count++;
            }
        }
        return count;
    }

    public static boolean isStunned(Rider rider) {
        if (rider.automove == 2 && rider.velocityY < 0 && rider.slotState != null && (rider.slotState.flags & 0x1c0) != 0) {
            return true;
        }
        return false;
    }

    public static void endTurn(Rider rider) {
        rider.prevJumps = rider.lastJumps;
        rider.prevSpeed = rider.lastSpeed;
        int total = rider.lastJumps * rider.lastSpeed;
        if (total > 999999) {
            total = 999999;
        }

        rider.distance += total;
        if (rider.distance > 999999) {
            rider.distance = 999999;
        }

        Rider opponent = rider.opponent;
        int lastJumps = rider.lastJumps;
        if (opponent.locked && total != 0) {
            showScore(null, 0, total, 3, lastJumps, opponent);
            if (lastJumps > 1 && !opponent.trailEnabled && !opponent.bonusBlocked) {
                opponent.boost += total;
                if (opponent.boost > 500) {
                    opponent.boost = 500;
                }
            }
        }

        opponent.bonusBlocked = false;
        opponent.locked = false;

        if (rider.distance > rider.bestDistance) {
            rider.bestDistance = rider.distance;
        }

        if (rider.lastJumps > rider.bestJumps) {
            if (isNewRecord(rider.lastJumps, 0, rider) && rider.currentLevel != 0) {
                rider.currentLevel = 0;
            }

            rider.bestJumps = rider.lastJumps;
        }

        if (total > rider.bestComboScore) {
            if (isNewRecord(total, 1, rider) && rider.currentLevel != 0) {
                rider.currentLevel = 1;
            }

            rider.bestComboScore = total;
        }

        rider.comboTricks = 0;
        rider.lastJumps = 0;
        rider.lastSpeed = 0;
        rider.height = 0;
    }

    private static boolean setState(int index, Rider rider) {
        if (index == -1) {
            clearState(rider);
            return false;
        }

        rider.previousState = rider.slotState;
        rider.slotState = rider.states[index];
        rider.previousStateIndex = rider.stateIndex;
        rider.stateIndex = index;
        return true;
    }

    // Spends boost and scales the velocity by what is left of it.
    public static void useBoost(int amount, Rider rider) {
        rider.boost -= amount;
        if (rider.boost <= 0) {
            if (rider.boostMode == 2) {
                setBoosting(false, rider);
            }

            rider.boostMode = 0;
            return;
        }

        refreshSpeed(rider);
        rider.velocityX = rider.velocityX * rider.boost / 583;
        rider.velocityY = rider.velocityY * rider.boost / 583;
    }

    private static int offsetPosition(int dir, boolean global, Rider rider) {
        int target = rider.velocityY + (global ? -dir : dir);
        if (target >= rider.elevation || target < 0) {
            target = -1;
        }

        return target;
    }

    public static void updateMotion(int elapsed, Camera camera) {
        Scene scene = camera.scene;
        ViewState frame = camera.scene.rider.slotState;
        if (frame != camera.anchor) {
            camera.anchor = frame;
            camera.cMaybHeight = (short)((int)((long)frame.height * camera.heightScale >> 16) >> 8 >> 8);
        }

        short targetReach;
        if (hasTimer(((Game)engine.screen).player)) {
            targetReach = camera.lockedReach;
        }
        else if (isForcedMovement(scene)) {
            targetReach = 81;
        }
        else if (scene.rider.viewMode == 1) {
            targetReach = 21;
        }
        else {
            targetReach = 57;
        }

        int targetX = (short)((short)(scene.posX + scene.shiftX + (scene.width - 30) / 2) - targetReach) << 8;
        int targetY = (camera.cMaybHeight - (short)(scene.baseY - scene.lift) + camera.offsetY) << 8;
        int deltaX = targetX - camera.accuracyX;
        int adjustedX = deltaX;
        int deltaY = targetY - camera.cCursorY;
        int moveX = targetX - camera.cCursorXCopy;
        camera.cCursorXCopy = targetX;

        if (!isForcedMovement(scene) && (moveX < 0 ? -moveX : moveX) >> 8 < 10) {
            adjustedX = deltaX + moveX * 3;
        }

        int clampedElapsed = elapsed < 125 ? elapsed : 125;
        // Jump straight to the target when it is too far away.
        boolean snap = elapsed == -1 || (adjustedX < 0 ? -adjustedX : adjustedX) >> 8 > 360 || (deltaY < 0 ? -deltaY : deltaY) >> 8 > 448;
        if (snap) {
            camera.accuracyX = targetX;
            camera.speedX = scene.rider.velocityX >> 8;
        }
        else {
            if ((adjustedX < 0 ? -adjustedX : adjustedX) > camera.deadZone) {
                camera.speedX = (int)((long)(camera.pullX * elapsed >> 10) * adjustedX >> 8) + camera.speedX;
            }

            if (camera.speedX != 0) {
                camera.speedX -= (int)((long)(camera.dampX * clampedElapsed >> 10) * camera.speedX >> 8);

                if ((camera.speedX < 0 ? -camera.speedX : camera.speedX) < camera.minSpeed) {
                    camera.speedX = 0;
                }
                else {
                    int step = camera.speedX * elapsed >> 10;
                    int move = step;
                    if (!isForcedMovement(scene)) {
                        int diff = step - moveX;
                        if ((diff < 0 ? -diff : diff) < camera.snapX) {
                            move = moveX;
                        }
                    }

                    camera.accuracyX += move;
                }
            }
        }

        short viewX = (short)(camera.accuracyX >> 8);

        if (snap) {
            camera.cCursorY = targetY;
            camera.speedY = scene.rider.velocityY >> 8;
        }
        else {
            if ((deltaY < 0 ? -deltaY : deltaY) > camera.deadZone) {
                camera.speedY = (int)((long)(camera.pullY * elapsed >> 10) * deltaY >> 8) + camera.speedY;
            }

            if (camera.speedY != 0) {
                camera.speedY -= (int)((long)(camera.dampY * clampedElapsed >> 10) * camera.speedY >> 8);
                if ((camera.speedY < 0 ? -camera.speedY : camera.speedY) < camera.minSpeed) {
                    camera.speedY = 0;
                }
                else {
                    camera.cCursorY += camera.speedY * elapsed >> 10;
                }
            }
        }

        short viewY = (short)-(camera.cCursorY >> 8);
        short maxY = (short)((short)(scene.posY + scene.shiftY + scene.height - 64 - 14) - 10);
        if (viewY > maxY) {
            viewY = maxY;
        }

        // Camera shake, fading out over its duration.
        if (camera.shakeState == 1) {
            viewX += (short)(randomRange((short)-8, (short)8) * camera.shakeLeft / camera.shakeDuration);
            viewY += (short)(randomRange((short)-8, (short)8) * camera.shakeLeft / camera.shakeDuration);
        }

        switch (camera.shakeState) {
            case 0:
                camera.screenH -= elapsed;
                if (camera.screenH <= 0) {
                    camera.shakeState = 1;
                    camera.shakeLeft = camera.shakeDuration;
                }
                break;
            case 1:
                camera.shakeLeft -= elapsed;
                if (camera.shakeLeft <= 0) {
                    camera.shakeState = 2;
                    camera.screenH = 1250;
                }
                break;
            case 2:
                camera.screenH -= elapsed;
                if (camera.screenH <= 0) {
                    camera.shakeState = 3;
                }
                break;
            case 3:
                if (isGrinding(camera.scene.rider)) {
                    camera.shakeState = 0;
                    camera.screenH = 250;
                }
                break;
            default:
                break;
        }

        camera.screenW = clamp(viewX, (short)0, camera.maxX);
        camera.screenY = clamp(viewY, camera.screenX, camera.height);
    }

    public static void performAction(int keyCode, GameScreen2 event) {
        event.rider.ready = false;
        Rider rider = event.rider;
        rider.animator.restart = true;

        int buttonId = 3;
        if (keyCode == 5) {
            buttonId = 2;
        }
        else if (keyCode == 6) {
            buttonId = 1;
        }

        if (rider.actionTop == -1 && event.firstAction) {
            if (playSound(buttonId, false, event.owner.audio)) {
                event.lastSound = buttonId;
            }

            event.firstAction = false;
        }

        if (keyCode == 5 || keyCode == 6) {
            rider.shownLane = rider.laneIndex;
        }

        if (keyCode == 0 && rider.slots2[rider.laneIndex].locked) {
            keyCode = 1;
        }

        rider.actionHistory[++rider.actionTop] = keyCode;

        event.measure = new Measure(keyCode, event);
        attachMeasure(event, event.measure);
        Measure m = event.measure;

        int buttonType = m.type;

        Frame f = openFrame(54, true, (Game)engine.screen);
        m.root = (Node)findItem(11, f);
        Node header = (Node)findItem(6, f);
        m.footer = (Node)findItem(12, f);
        setRoot(m, m.root);
        addChild(header, m.footer);

        Rider player = ((Game)engine.screen).player;
        Lane lane = player.slots2[player.shownLane];
        int prio = lane.slotIndex;
        Slot slot = player.lanes[prio];
        int idx = player.selectedItem;

        for (int i = 0; i < 4; i++) {
            Label laneLabel = player.lanes[i].label;
            boolean selected = false;
            if (i == prio && buttonType != 4) {
                selected = true;
            }

            setVisible(selected, (Widget)laneLabel);
        }

        if (buttonType == 4) {
            Label title = (Label)findItem(17, f);
            setLabel((BigNum)findItem(41, f), title);
            Label detail = (Label)findItem(18, f);
            setLabel(makeText(""), detail);
        }
        else if (buttonType != 3 && buttonType != 9) {
            Label title = (Label)findItem(17, f);
            setLabel(slot.name, title);
            Label detail = (Label)findItem(18, f);
            setLabel(lane.title, detail);
        }
        else {
            Label title = (Label)findItem(17, f);
            setLabel(slot.name, title);
        }

        BigNum background;
        int buttonMask;
        if (!isHighlighted(m)) {
            background = (BigNum)findItem(35, f);
            buttonMask = 1;
        }
        else {
            background = (BigNum)findItem(7, f);
            buttonMask = 5;
        }

        BigNum big33 = (BigNum)findItem(33, f);
        switch (buttonType) {
            case 0:
                fillPanel(lane.description, background, buttonMask, big33, 60, m);
                break;
            case 1:
            case 2: {
                m.list = (Node)findItem(14, f);
                addChild(m.root, m.list);
                m.content = getChild(0, m.list);
                if (player.selectedItem >= 0 && player.shownLane == player.laneIndex) {
                    select(player.selectedItem, (Node)m.content);
                }
                else {
                    // First option that is not locked.
                    int j;
                    for (j = 0; j < 4 && isOptionLocked(player.shownLane, j, player); j++) {}
                    select(j, (Node)m.content);
                }

                m.cursor = (Widget)findItem(20, f);
                Sprite sprite = null;
                Frame spriteFrame = openFrame(3, true, (Game)engine.screen);
                int i;
                for (i = 0; i < 4; i++) {
                    Label option = (Label)findItem(25 + i, f);
                    setLabel(lane.optionNames[i], option);
                    prepareRow(i, m);
                    attachSprite(sprite = (Sprite)findItem(0, spriteFrame), (Label)getChild(0, getItem(i, (Node)m.content)));
                }

                attachSprite(sprite, (Label)getChild(0, getItem(i, (Node)m.content)));

                m.layout.primary.style = (byte)buttonMask;
                setPrimaryText(background, m.layout);
                BigNum big34 = (BigNum)findItem(34, f);
                m.layout.secondary.style = 19;
                setSecondaryText(big34, m.layout);
                break;
            }
            case 3: {
                Label detail = (Label)findItem(18, f);
                setLabel(lane.optionNames[player.column], detail);
                BigNum big36 = (BigNum)findItem(36, f);
                fillPanel(lane.optionDetails[player.column], background, buttonMask, big36, 70, m);
                break;
            }
            case 4: {
                m.list = (Node)findItem(15, f);
                m.cursor = (Widget)findItem(21, f);
                addChild(m.root, m.list);
                m.content = getChild(0, m.list);

                int av = player.unlockedLevel;
                for (int j = 0; j < 6; j++) {
                    Node item = getItem(j, (Node)m.content);
                    setEnabled(j <= av, item);
                    setVisible(j <= av, (Widget)item);
                }

                select(player.laneIndex, (Node)m.content);
                m.layout.primary.style = (byte)buttonMask;
                setPrimaryText(background, m.layout);
                BigNum big34 = (BigNum)findItem(34, f);
                m.layout.secondary.style = 19;
                setSecondaryText(big34, m.layout);
                break;
            }
            case 5: {
                BigNum big36 = (BigNum)findItem(36, f);
                fillIconPanel(lane.icon, 0, 65, 58, background, buttonMask, big36, 19, m);
                break;
            }
            case 6: {
                BigNum big33b = (BigNum)findItem(33, f);
                fillPanel(lane.variants[idx], background, buttonMask, big33b, 68, m);
                break;
            }
            case 7:
                fillPanel(lane.summary, background, buttonMask, big33, 69, m);
                break;
            case 8:
                fillIconPanel((BigNum)findItem(37, f), 0, 63, 71, background, buttonMask, (BigNum)findItem(36, f), 19, m);
                break;
            case 9: {
                Label detail = (Label)findItem(18, f);
                setLabel(lane.optionNames[idx], detail);
                findItem(36, f);
                BigNum big40 = (BigNum)findItem(40, f);
                fillPanel(lane.optionDetails[idx], background, buttonMask, big40, 59, m);
                break;
            }
            default:
                break;
        }

        showContent(m.content, engine.screen);
        switch (m.type) {
            case 0:
            case 3:
            case 6:
            case 7:
            case 9:
                focus((Node)m.content);
                break;
            case 1:
            case 2:
                focus((Node)m.content);
                break;
            case 4: {
                Node menuItem = (Node)m.content;
                updateLinks(menuItem);
                scrollToSelection(menuItem);
                break;
            }
            case 5:
            case 8:
                focus((Node)getChild(0, (Node)m.content));
                break;
            default:
                break;
        }

        engine.screen.scroll = 0;
        setVisible(true, (Widget)event.resultPanel);
        setVisible(false, (Widget)event.hudPanel);

        if (event.timerId != -1 && !isAirState(event.mode)) {
            resetTimer(event);
        }
    }

    public static void updateAnimation(int elapsed, int step, Scene scene) {
        // Records a short trail of past positions.
        if (((Game)engine.screen).player.trailEnabled) {
            scene.trailTimer += step;
            if (scene.trailTimer > 100) {
                scene.trailTimer -= 100;
                scene.trail[scene.trailIndex].x = (short)(scene.posX + scene.shiftX);
                scene.trail[scene.trailIndex].y = (short)(scene.posY + scene.shiftY);

                for (int i = 0; i < 6; i++) {
                    scene.trail[scene.trailIndex].frames[i] = scene.parts[i].frame;
                }

                scene.trailIndex = (scene.trailIndex + 1) % 6;
                if (scene.trailLength < 6) {
                    scene.trailLength++;
                }
            }
        }
        else {
            scene.trailLength = 0;
        }

        Rider rider = scene.rider;
        int automove = rider.automove;
        int pos = rider.pos;
        int animationState = 28;
        switch (automove) {
            case 0:
                if (pos == 1) {
                    animationState = 6;
                }
                else if (pos == 6) {
                    animationState = 5;
                }
                else if (rider.lean > 0 && rider.leanLeft) {
                    animationState = 2;
                }
                else if (rider.lean > 0) {
                    animationState = 3;
                }
                else if (rider.laneIndex == 0) {
                    animationState = isSwitched(rider) ? 22 : 23;
                }
                else if (rider.laneIndex == 1) {
                    animationState = 9;
                }
                else if (rider.stumbleTimer > 0) {
                    animationState = 17;
                }
                else if (rider.slotState != null && (rider.slotState.flags & 0xc) != 0) {
                    animationState = isSwitched(rider) ? 21 : 20;
                }
                else if (rider.spinTimer > 0) {
                    animationState = 24;
                }
                else if (rider.boostMode == 1) {
                    animationState = 19;
                }
                else if (rider.boostMode == 2) {
                    animationState = 18;
                }
                else if (!rider.gestureRequested && (scene.animation != 16 || scene.animator.time >= 750)) {
                    animationState = 1;
                }
                else {
                    ((Game)engine.screen).player.partner.gestureRequested = false;
                    animationState = 16;
                }
                break;
            case 1:
                switch (pos) {
                    case 2: animationState = 12; break;
                    case 4: animationState = 8; break;
                    case 5: animationState = 11; break;
                    case 7: animationState = 7; break;
                    default: animationState = 23; break;
                }
                break;
            case 2:
                switch (pos) {
                    case 3: animationState = 10; break;
                    case 8: animationState = 13; break;
                    case 10: animationState = 14; break;
                    case 11: animationState = 26; break;
                    case 12: animationState = 4; break;
                    default:
                        if (rider.laneIndex == 0) {
                            animationState = 23;
                        }
                        else if (rider.laneIndex == 1) {
                            animationState = 9;
                        }
                        else {
                            animationState = 4;
                        }
                        break;
                }
                break;
            case 3:
                animationState = 15;
                break;
            case 4:
                animationState = 25;
                break;
            case 5:
                animationState = 0;
                break;
            default:
                break;
        }

        int startTime = 0;
        ViewState state = scene.rider.slotState;
        boolean showShadow;
        if (state != null) {
            showShadow = (state.flags & 0x1c0) == 0 && !isGrinding(scene.rider) && (state.flags & 0x1000) == 0;
        }
        else {
            showShadow = false;
        }

        scene.animator.update(elapsed, step);

        // Some animations loop back between a minimum and a maximum time.
        if (animationState == scene.animation) {
            int minD = 0;
            int maxD = -1;

            switch (animationState) {
                case 5:
                    minD = 333;
                    maxD = 416;
                    break;
                case 7:
                    minD = 333;
                    maxD = 416;
                    break;
                case 8:
                    minD = 333;
                    maxD = 416;
                    break;
                case 11:
                    minD = 333;
                    maxD = 416;
                    break;
                case 12:
                    minD = 1000;
                    maxD = 1000;
                    break;
                case 14:
                    minD = 571;
                    maxD = 761;
                    break;
                case 20:
                    minD = 167;
                    maxD = 250;
                    break;
                case 21:
                    minD = 167;
                    maxD = 250;
                    break;
                default:
                    break;
            }

            if (maxD != -1 && scene.animator.time > maxD) {
                Animator animator = scene.animator;
                int delta = -minD;
                animator.time += delta;
                seekAnimation(animator.time, delta, animator);
            }
        }

        if (!scene.idleDone) {
            scene.idleTimer -= step;
            if (scene.idleTimer <= 0) {
                scene.idleDone = true;
            }
        }

        int lane = scene.rider.shownLane;
        if (scene.animation != animationState || scene.lane != lane) {
            setAnimationSpeed(65536, scene.animator);

            scene.shiftX = 0;
            scene.shiftY = 0;
            if (animationState == 22 && scene.animation == 23) {
                startTime = 250;
            }

            startAnimation(animationState, startTime, scene);
            scene.lane = lane;
        }

        // 2883584 is 44 in 16.16 fixed point.
        short x = (short)(((int)((long)scene.rider.column * 2883584 >> 16) >> 16) - scene.originX);
        scene.lift = (short)-(scene.liftScale * liftAmount(scene.rider) >> 16);

        if (scene.rider.lean > 0) {
            short lift = scene.lift;
            int scale = scene.liftScale;
            Rider leaning = scene.rider;
            int leanAmount = leaning.leanLeft ? -leaning.lean : leaning.lean;
            scene.lift = (short)(lift + (scale * leanAmount / 333 >> 16));
        }

        short baseY = (short)(scene.baseY - scene.lift);

        if (showShadow && state != null) {
            if ((state.flags & 0xc) != 0) {
                scene.shadowY = (short)(baseY - ((int)((long)stateHeightAt(scene.rider.column, state) * 2883584 >> 16) >> 16));
            }
            else {
                scene.shadowY = (short)(baseY - ((int)((long)state.height * 2883584 >> 16) >> 16));
            }
        }
        else {
            scene.shadowY = -1;
        }

        moveTo(x, (short)(baseY - ((int)((long)scene.rider.elevation * 2883584 >> 16) >> 16) - scene.height + 14), (Widget)scene);
    }
}
