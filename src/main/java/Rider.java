public final class Rider {
    public static byte[] buffer;
    public int direction;
    public Track track;
    public int depth;
    public Controls controls;
    public int actionCode;
    public boolean enabled;
    public int heading;
    public int elapsed;
    public static Skate midlet;
    public byte kind;
    public ViewState currentLevel;
    public boolean grabbed;
    public int gear;
    public boolean visible;
    public int lateral;
    public int frame2;
    public boolean ready;
    public int slot;
    public Effect[] effects;
    public int steps;
    public int column;
    public ViewState[] sprites;
    public int posX;
    public boolean flying;
    public int boostGravity;
    public boolean alive;
    public int airTime;
    public ViewState[][] hitboxes;
    public boolean dirty;
    public int energy;
    public int charge;
    public static boolean debugMode;
    public int hits;
    public static Object lock;
    public static int[] scores;
    public boolean visible2;
    public int combo;
    public int countdown;
    public boolean allowed;
    public int length;
    public boolean bailed;
    public Body board;
    public short[] counters;
    public Node2[] slots;
    public Rider parent;
    public ViewState anchor;
    public int anchor2;
    public int lift;
    public int gravity;
    public int jumpTimer;
    public Rider opponent;
    public int bonusCount;
    public boolean crashed;
    public int comboCount;
    public int base;
    public boolean wasFlagged;
    public int variant;
    public int wins;
    public int baseOffset;
    public int cooldown;
    public int maxPos;
    public int airFrames;
    public int friction;
    public int frame;
    public boolean flagged;
    public int kind2;
    public int[] laneChoice;
    public int pendingAction;
    public int[] history;
    public int current;
    public int bonusTotal;
    public int lastTrick;
    public int airBoost;
    public int chain;
    public int lastOutcome;
    public boolean active;
    public int sideStep;
    public int misses;
    public int limit;
    public int action;
    public int lastAction;
    public boolean doubled;
    public int comboTimer;

    public static void hitApproach(int endX, int endY, Rider rider) {
        if (rider.kind2 == 1) {
            rider.kind2 = 2;
        }
        Node2 node = currentTileOf(rider);
        if (node != null && !node.finished && !node.running
                && (canLand(7, node) || canLand(6, node) || canLand(17, node))) {
            int startX = rider.parent.anchor2;
            int startY = rider.parent.maxPos;
            int lane = rider.lateral;
            int index = 0;
            int hit;
            while (true) {
                if (index >= node.count) {
                    hit = -1;
                    break;
                }
                Node2 child = node.children[index];
                if (!child.heldBack) {
                    ViewState rect = child.rect;
                    int left = rect.x;
                    int top = rect.y;
                    int width = rect.width;
                    int height = rect.height;
                    int crosses;
                    if (rect.lane != lane) {
                        crosses = 0;
                    } else {
                        // Outcodes of the end and start points against the rectangle
                        int endCode = 0;
                        int startCode = 0;
                        int bottom = top + height;
                        int right = left + width;
                        if (endY > bottom) {
                            endCode = 8;
                        }
                        if (startY > bottom) {
                            startCode = 8;
                        }
                        if (endY < top) {
                            endCode |= 4;
                        }
                        if (startY < top) {
                            startCode |= 4;
                        }
                        if (endX > right) {
                            endCode |= 2;
                        }
                        if (startX > right) {
                            startCode |= 2;
                        }
                        if (endX < left) {
                            endCode |= 1;
                        }
                        if (startX < left) {
                            startCode |= 1;
                        }
                        if (endCode != 0 && startCode != 0 && (endCode | startCode) != 3 && (endCode | startCode) != 12) {
                            if ((endCode & startCode) == 0) {
                                int dx = startX - endX;
                                int topOffset = (int) ((long) (top - endY) * dx >> 16);
                                int bottomOffset = (int) ((long) (bottom - endY) * dx >> 16);
                                int rightOffset = (int) ((long) (right - endX) * dx >> 16);
                                int leftOffset = (int) ((long) (left - endX) * dx >> 16);
                                if ((int) ((long) (topOffset - rightOffset) * (topOffset - leftOffset) >> 16) <= 0) {
                                    crosses = 1;
                                } else if ((int) ((long) (bottomOffset - rightOffset) * (bottomOffset - leftOffset) >> 16) <= 0) {
                                    crosses = 1;
                                } else if ((int) ((long) (bottomOffset - rightOffset) * (topOffset - rightOffset) >> 16) <= 0) {
                                    crosses = 1;
                                } else if ((int) ((long) (bottomOffset - leftOffset) * (topOffset - leftOffset) >> 16) <= 0) {
                                    crosses = 1;
                                } else {
                                    crosses = 0;
                                }
                            } else {
                                crosses = 0;
                            }
                        } else {
                            crosses = 1;
                        }
                    }
                    if (crosses != 0) {
                        hit = index;
                        break;
                    }
                }
                index++;
            }
            if (hit >= 0) {
                fireAt(rider.cooldown, rider.parent, node.children[hit].rect, rider.parent.action, 0, 5, -1, node);
            }
            return;
        }
    }

    public static void restart(Rider s) {
        setup(s);
        s.actionCode = 2;
        s.airFrames = 0;
        s.kind2 = 1;
        s.direction = 0;

        if (isTerminal(s.current)) {
            setState(s.current, s);
        } else {
            s.current = 0;
            setState(2, s);
        }
    }

    private static int lengthOf(ViewState target) {
        return extentOf(target, true);
    }

    public static void applyKey(int code, Rider s) {
        if (s.kind2 == 0) {
            int action = s.action;
            if (action == 1 || action == 6) landOn(s.currentLevel, true, s);
            if (1 == code) {
                applyState(1, s);
                s.grabbed = true;
            } else {
                applyState(0, s);
            }
        } else {
            s.cooldown = 250;
            s.kind2 = 0;
            s.direction = 0;
            applyState(0, s);
        }
        recomputeSpeed(s);
        postEvent(null, 0, 4, 22, -1, s.opponent);
    }

    private static boolean isScoreDue(int frames, int kind, Rider s) {
        int anchor = 0;
        int oddsThreshold = 0;
        int evensThreshold = 0;

        switch (kind) {
            case 0:
                anchor = s.bonusTotal;
                oddsThreshold = 4;
                evensThreshold = 2;
                break;
            case 1:
                anchor = s.combo;
                oddsThreshold = 200;
                evensThreshold = 100;
                break;
            default:
                break;
        }

        // Crossed the next step since the last check
        if ((anchor - oddsThreshold) % evensThreshold + (frames - anchor) >= evensThreshold && frames >= oddsThreshold) {
            return true;
        }
        return false;
    }

    public static boolean canTrick(Rider s) {
        if (s.kind2 != 0 && s.kind2 != 5) return false;
        return true;
    }

    public static boolean beginState(int to, Rider source) {
        if (isGrinding(source)) {
            return false;
        }

        Rider o = source.opponent;
        o.frame = o.lastAction;
        o.flagged = false;
        resetTiming(o);

        setup(source);
        source.actionCode = 2;
        source.airFrames = 0;
        source.comboTimer = 0;
        source.kind2 = to;
        if (to != 2) source.direction = 0;
        source.action = 0;
        source.lastAction = 0;
        source.depth = 0;
        source.airBoost = 0;
        source.jumpTimer = 0;
        source.current = 0;
        applyState(0, source);
        source.pendingAction = 0;
        if (isGrinding(source)) {
            if (source.airTime > 0) {
                int minX = source.anchor.x;
                if (source.anchor2 < minX) source.anchor2 = minX;
            }
        }
        return source.maxPos > limitOf(source.anchor);
    }

    public static void setWindow(ViewState[] segment, int length, Rider a) {
        a.sprites = segment;
        a.length = length;

        if (!changeState(findSegment(laneOf(a), a.sprites, a.length), a)) return;

        int absH = surfaceAt(a.anchor2, a.anchor);
        if (a.maxPos < absH) {
            a.maxPos = absH;
        } else if (a.maxPos > absH + 2234 && (a.kind2 == 0 || a.kind2 == 1)) {
            // Fell off the edge
            landOn(a.currentLevel, true, a);
            commit(a);
        }

        if (a.kind2 == 0 || a.kind2 == 1) recomputeSpeed(a);
    }

    private static void setup(Rider a) {
        if (a.pendingAction != 0) {
            a.pendingAction = 0;
            applyState(0, a);
        }
    }

    private static void commit(Rider a) {
        setup(a);
        landOn(a.anchor, true, a);
        a.kind2 = 2;
    }

    private static int decayToward(int current, int dist, int target) {
        if (current > target) {
            int slowdown = (current * dist / 100);
            current -= slowdown;
        }
        if (current < target) current = target;
        return current;
    }

    public static int nextIndex(Rider a) {
        if (a.opponent.doubled) {
            return a.boostGravity;
        }
        return -524288;
    }

    public static void resetPhase(Rider a) {
        int action = a.action;
        if (isTerminal(a.action) || a.action == 1 || a.action == 6) {
            landOn(a.anchor, true, a);
        }
        if (a.depth >= 0) {
            endTurn(a);
        }
        if (isTerminal(action)) setState(action, a);
    }

    public static int scaledBy(int val, Rider s) {
        return (s.friction * val) >> 10;
    }

    public static boolean isStalled(Rider target) {
        Node2 node = currentTileOf(target);
        if (node != null && node.running) {
            return true;
        }
        return false;
    }

    private static void launch(Rider s) {
        s.frame = s.length - 1;
        s.anchor = s.sprites[s.frame];
        s.anchor2 = startOf(s.anchor);

        Rider o = s.opponent;
        o.visible = true;
        resetPhase(o.parent);

        Node2 node = currentTileOf(o);
        if (node != null) {
            if (node.heldFront) {
                node.heldFront = false;
                if (!node.heldBack) {
                    node.started = true;
                    node.running = true;
                }
            }
            if (node.pendingFinish) {
                node.pendingFinish = false;
                node.finished = true;
            }
        }
    }

    public static void stepBoard(Rider a) {
        if (a.comboCount > 0 && a.pendingAction == 2) {
            return;
        }

        if (a.actionCode == 2) {
            a.actionCode = 0;
            if (a.action != 11 && !isTerminal(a.action)) {
                a.bailed = true;
            }
            a.airFrames = 0;
            landOn(a.anchor, true, a);
            return;
        }

        a.actionCode = 1;
        if (a.kind2 == 0) {
            if (a.pendingAction == 1) {
                a.comboCount = 0;
                setGrab(0, a);
            }

            if ((a.anchor.flags & 0xc) != 0) {
                int frame = a.frame;
                int nextFrame;
                if (frame >= a.length - 1) {
                    nextFrame = -1;
                } else {
                    nextFrame = frame + 1;
                }
                ViewState next = a.sprites[nextFrame];
                int x1 = lengthOf(a.anchor);
                int x2 = extentOf(next, false);
                int absH = heightAlong(a.anchor2, 1, a.frame, a.sprites, a.length);

                if (x1 > x2 && absH <= 45875) {
                    a.actionCode = 0;
                    a.dirty = true;
                    return;
                }
            }
        }

        int action = a.action;
        boolean ok = (action == 1 || action == 6);
        if (ok || isTerminal(a.action)) {
            landOn(a.anchor, true, a);
        }

        a.kind2 = 2;
        if (a.airFrames + 300 <= 0) {
            int absH = a.opponent.doubled ? a.baseOffset : 287638;
            a.lateral = absH;
            Rider o = a.opponent;
            postEvent(null, 0, 0, 1, -1, o);
            o.flagged = true;
        } else {
            int m = a.lateral;
            int delta = a.opponent.doubled ? a.sideStep : 252314;
            a.lateral = m + delta;
            Rider o = a.opponent;
            postEvent(null, 0, 0, 0, -1, o);
            o.flagged = true;
        }
    }

    public static void resetTiming(Rider target) {
        target.comboCount = 0;
        target.elapsed = 0;
        target.bonusTotal = 0;
        target.lastOutcome = 0;
        target.wasFlagged = target.flagged;
        if (!target.doubled) return;

        target.doubled = false;
        Body board = target.board;
        setScale(scaleOf(target.board) * 2, board);
        Rider m = target.parent;
        m.gravity = nextIndex(m);
        m.friction *= 2;
        m.lateral *= 2;
        m.column /= 2;
        m.charge /= 2;
        m.limit /= 2;
    }

    public static void drain(int ff, Rider s) {
        s.airTime = (s.airTime < ff) ? 0 : s.airTime - ff;
    }

    public static void recomputeSpeed(Rider s) {
        int speed = (s.gear == 0) ? halfIfDoubled(131072, s) : halfIfDoubled(163840, s);

        int slideMult;
        switch (s.anchor.flags & 0x1fff) {
            case 4:
            case 8:
                slideMult = 61604;
                break;
            case 128:
            case 256:
                slideMult = 56754;
                break;
            default:
                slideMult = 65536;
                break;
        }
        s.friction = (int) (((long) speed * slideMult) >> 16);

        int side;
        switch (s.anchor.flags & 0x1fff) {
            case 4: side = -22413; break;
            case 8: side = 22413; break;
            case 128: side = -32768; break;
            case 256: side = 32768; break;
            default: side = 0; break;
        }
        s.lateral = (int) (((long) speed * side) >> 16);

        if (isGrinding(s) && s.lateral > 0) s.lateral = 0;
    }

    public static void landOn(ViewState to, boolean l, Rider a) {
        if (a.action == 0) return;

        if (l) {
            a.counters[a.action]++;
            a.depth = bonusFor(a.action, a.frame2 - a.lastTrick, a) + a.depth;

            int idx = a.action;
            Rider o = a.opponent;
            postEvent(to, idx, 0, 11, -1, o);
            o.flagged = true;

            if (a.action == 1 || a.action == 6) {
                syncLane(a.opponent);
            }

            a.lastAction = a.action;
        }

        a.action = 0;
        if (a.kind2 == 2) {
            a.allowed = true;

            // Start the next queued trick right away
            if (a.base < a.chain) {
                setState(a.history[a.base++], a);
                return;
            }
        } else {
            settle(a);
        }
    }

    public static boolean canJump(Rider s) {
        int act = s.action;
        if (act != 1 && act != 2 && act != 6 && act != 5 && act != 7 && act != 4 || s.charge > s.limit
                || (int) System.currentTimeMillis() - s.lastOutcome <= 100) {
            return false;
        }
        return true;
    }

    public static int laneOf(Rider s) {
        return segmentAt(s.anchor2, s);
    }

    public static boolean moveLane(boolean isLeft, boolean announce, Rider s) {
        int outcome;
        check: {
            if (s.parent.kind2 == 2) {
                int current = s.parent.direction;
                if (current != 0 && current != (isLeft ? -1 : 1)) {
                    outcome = 0;
                    break check;
                }
            }

            if (s.parent.airTime > 0) {
                Rider flipping = s.parent;
                boolean isLeftFlip = flipping.airTime > 0 && flipping.visible2;
                if (isLeft == isLeftFlip) {
                    outcome = 0;
                    break check;
                }
            }

            Rider parent = s.parent;
            if (parent.comboCount > 0 && parent.pendingAction == 2) {
                outcome = 0;
            } else {
                int index = s.lateral + (isLeft ? -1 : 1);
                if (index >= 0 && index < s.maxPos) {
                    ViewState[] row = s.hitboxes[index];
                    int localX = laneOf(s.parent);
                    int reach = s.parent.maxPos + 2234;
                    int idx = findSegment(localX, row, s.laneChoice[index]);
                    if (idx == -1) {
                        outcome = 0;
                    } else {
                        ViewState center = row[idx];
                        int type = s.parent.kind2;

                        if (isGrinding(s.parent) && (center.flags & 0x1c0) != 0) {
                            outcome = 0;
                            break check;
                        }

                        if (type == 0) {
                            if ((center.flags & 0x800) != 0) {
                                outcome = 0;
                                break check;
                            }
                            if ((center.flags & 0x1000) != 0 || (center.flags & 0x1c0) != 0) {
                                outcome = 0;
                                break check;
                            }
                        }

                        if (isLeft && s.parent.kind2 == 2 && s.parent.countdown < 2
                                && (center.flags & 0x8000) == 0 && reach < center.y) {
                            outcome = 2;
                        } else if (reach < surfaceAt(s.parent.anchor2, center)) {
                            outcome = 0;
                        } else if (s.parent.kind2 == 2) {
                            if (s.frame == 0) {
                                outcome = 0;
                            } else {
                                s.frame--;
                                outcome = 1;
                            }
                        } else {
                            outcome = 1;
                        }
                    }
                } else {
                    outcome = 0;
                }
            }
        }

        switch (outcome) {
            case 1: {
                if (s.parent.kind2 == 2) s.parent.direction = isLeft ? -1 : 1;
                if (isLeft) s.lateral--;
                else s.lateral++;

                setWindow(s.hitboxes[s.lateral], s.laneChoice[s.lateral], s.parent);

                Rider parent = s.parent;
                parent.airTime = 333 - parent.airTime;
                parent.visible2 = isLeft;

                int fxType = isLeft ? 1 : 2;
                postEvent(null, 0, fxType, 22, -1, s);

                return true;
            }
            case 2:
                if (announce) setState(11, s.parent);
                break;

            case 3:
                beginState(3, s.parent);
                break;

            default:
                break;
        }

        return false;
    }

    private static boolean isActionDone(int time, Rider s) {
        int start = s.lastTrick;
        int duration;
        switch (s.action) {
            case 3:
                duration = 500;
                break;
            case 8:
                duration = 583;
                break;
            case 10:
                duration = 667;
                break;
            case 11:
                duration = 900;
                break;
            case 12:
                duration = 100;
                break;
            default:
                duration = -1;
                break;
        }
        if (time >= start + duration) {
            return true;
        }
        return false;
    }

    public static Node2 currentTileOf(Rider s) {
        if (s.column == -1) {
            return null;
        }
        int index = s.actionCode * 4 + s.column;
        if (index < 24 && s.column >= 0) {
            return s.slots[index];
        }
        return null;
    }

    public static void syncLane(Rider s) {
        s.frame = s.lastAction;
        if ((s.parent.anchor.flags & 0x1c0) != 0) {
            return;
        }
        Node2 node = currentTileOf(s);
        if (node != null && !node.running && node.heldBack) {
            node.heldBack = false;
            if (!node.heldFront) {
                node.started = true;
                node.running = true;
            }
        }
        s.flagged = s.parent.airBoost > 0;
    }

    public static int bonusFor(int action, int frames, Rider s) {
        int span = frames + 500;
        int bonus = 0;
        switch (action) {
            case 1:
            case 6:
                bonus = 5 * span / 1000;
                break;
            case 2:
                bonus = 5 * span / 1000;
                break;
            case 3:
                bonus = 10;
                break;
            case 4:
                bonus = 5 * span / 1000;
                break;
            case 5:
                bonus = 5 * span / 1000;
                break;
            case 7:
                bonus = 5 * span / 1000;
                break;
            case 8:
                bonus = 10;
                break;
            case 9:
                bonus = 100;
                break;
            case 10:
                bonus = 10;
                break;
            case 11:
                bonus = 5 * span / 1000;
                break;
            case 12:
                bonus = 5;
                break;
            default:
                break;
        }
        return bonus;
    }

    public static boolean shouldStop(Rider s) {
        Node2 node = currentTileOf(s);
        if (node == null) {
            return false;
        }
        if (node.finished) {
            return true;
        }
        if (node.delay > 0 && s.kind2 == 2 && s.action <= 0) {
            return true;
        }
        if (isActiveType(node.type) && s.visible && !node.running) {
            return true;
        }
        return false;
    }

    public static int opponentLane(Rider s) {
        return s.opponent.lateral;
    }

    public static void checkActionEnd(Rider s) {
        if (s.action != 0) {
            boolean done = isActionDone(s.frame2, s);
            boolean end = done;
            if (s.action == 11 && !done) {
                int row = s.opponent.lateral - 1;
                if (row < 0) {
                    end = true;
                } else {
                    int localX = laneOf(s);
                    Rider o = s.opponent;
                    int idx = findSegment(localX, o.hitboxes[row], o.laneChoice[row]);
                    ViewState below;
                    if (idx == -1) {
                        below = null;
                    } else {
                        below = o.hitboxes[row][idx];
                    }
                    if (below == null || s.maxPos >= below.y) {
                        end = true;
                    }
                }
            }
            if (end) {
                landOn(s.currentLevel, true, s);
            }
        }
    }

    public static boolean isCurrentRunning() {
        return activeState().running;
    }

    public static int popAction(Rider s) {
        int action = s.history[s.current];
        s.history[s.current--] = -1;
        return action;
    }

    private static void resetAll(Rider s) {
        if (s.kind != 0) {
            s.visible = true;
            s.lift = 0;
            s.kind2 = 5;
            s.anchor2 = 0;
            s.maxPos = 0;
            s.friction = 0;
            s.lateral = 0;
            s.airBoost = 0;
            s.depth = 0;
            s.lift = 0;
            s.elapsed = 0;
            s.energy = 0;
            s.action = 0;
            s.lastAction = 0;
            s.dirty = false;
            s.frame2 = 0;
            s.lastTrick = 0;
            s.jumpTimer = 0;
            s.comboTimer = 0;
            s.airTime = 0;
            s.frame = 0;
            s.anchor = null;
            s.currentLevel = null;
            s.gear = 0;
            s.base = 0;
            return;
        }
        s.cooldown = 3;
        s.active = true;
        for (int i = 0; i < 24; i++) {
            resetNode(s.slots[i]);
        }
        for (int i = 0; i < s.history.length; i++) {
            s.history[i] = -1;
        }
        s.current = -1;
        s.wins = 0;
        resetTiming(s);
        resetExtras(s);
        s.variant = 0;
        s.actionCode = 0;
        s.base = 0;
        s.column = -1;
        s.anchor2 = -1;
        for (int i = 0; i < 6; i++) {
            s.effects[i].shown = false;
            s.effects[i].expired = false;
        }
        s.bonusCount = 0;
        s.misses = 0;
        s.hits = 0;
        s.crashed = false;
        s.ready = false;
        resetAll(s.parent);
    }
}
