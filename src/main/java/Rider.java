import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Rider {
   public static byte[] buffer = new byte[]{-1, 2, -1, -1};
   public int travel;
   public CodeMatcher cheatCodes;
   public int streak;
   public Text camera;
   public int action;
   public boolean enabled;
   public int laneIndex;
   public int tickCount;
   public static Skate midlet;
   public byte kind;
   public ViewState currentLevel;
   public boolean selected;
   public int level;
   public boolean waiting;
   public int velocity;
   public int delayBonus;
   public boolean highlighted;
   public int reducedResetVelocity;
   public Zone[] zones;
   public int heightOffset;
   public int current;
   public ViewState[] sprites;
   public int direction;
   public boolean active;
   public int lowLimit;
   public boolean phaseChanged;
   public int phaseStep;
   public ViewState[][] hitboxes;
   public boolean dirty;
   public int trickScore;
   public int targetColumn;
   public static boolean paused = false;
   public int lastDelay;
   public static Object lock = new Object();
   public static int[] scores = new int[8];
   public boolean hidden;
   public Objective currentTile;
   public boolean finished;
   public static String[][] labels = null;
   public static byte[] altParentTable = new byte[]{3, 3, 0, -1};
   public int points;
   public static int maxCombo = 9;
   public int reducedSmallBoost;
   public static Renderer renderer;
   public static SoundPlayer sound;
   public int resetCount;
   public boolean crashed;
   public int segmentCount;
   public boolean landed;
   public Timeline board;
   public short[] counters;
   public Slot[] lanes;
   public Objective[] slots;
   public static Vector pending = new Vector(3);
   public Rider parent;
   public boolean locked;
   public ViewState anchor;
   public int delay;
   public int offset;
   public int step;
   public int comboCount;
   public boolean animating;
   public Rider opponent;
   public int frame;
   public int bonus;
   public boolean complete;
   public boolean allowed;
   public int cooldown;
   public int resetVelocity;
   public static Game gameState;
   public int attempts;
   public boolean flipped;
   public int reducedLargeBoost;
   public int lastOutcome;
   public int highLimit;
   public int phase;
   public static byte[] sounds = new byte[]{-1, 0};
   public int airTime;
   public byte tier;
   public int airFrames;
   public int friction;
   public int pendingAction;
   public static boolean loaded = true;
   public boolean boosted;
   public static boolean debugMode = false;
   public int mode;
   public int[] laneChoice;
   public int trickPhase;
   public int[] history;
   public int selection;
   public int penalty;
   public static Vector events = new Vector(3);
   public int savedDelayBonus;
   public int airBoost;
   public int queuedCount;
   public int startTime;
   public boolean visible;
   public int midLimit;
   public static Surface canvas;
   public boolean steering;
   public int lastIndex;
   public int columnShift;
   public int trick;
   public static Skate app;
   public int lastAction;
   public static int expectedVersion = 1965031460;
   public boolean slowMode;
   public int remaining;
   public static Engine engine;

   public static boolean isValidState(int state) {
      return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 8 || state == 9 || state == 10 || state == 10 || state == 10 || state == 10;
   }

   public static boolean isAirState(int state) {
      return state == 1 || state == 2 || state == 6 || state == 5 || state == 7 || state == 4;
   }

   private static boolean isLandingState(int state) {
      return state == 4 || state == 5 || state == 7 || state == 2;
   }

   public Rider(int kind) {
      this.kind = (byte)kind;
      this.hitboxes = null;
      this.laneChoice = null;
      this.history = new int[10];
      this.slots = null;
      this.zones = null;
      this.lanes = null;
      this.phase = 1;
      this.comboCount = 0;
      this.pendingAction = 2;
      this.lastAction = 2;
      this.visible = true;
      this.allowed = true;
      this.selection = -1;
      this.tier = 1;
      this.steering = true;
      this.active = true;
      this.airFrames = 0;
      this.mode = 0;
      this.current = -1;
      this.delay = -1;
      this.lastOutcome = 0;
      this.camera = new Text();
      this.board = new Timeline(1);
      this.parent = new Rider(this, 1);
      Block block = primaryBlock();
      if (!block.loaded) {
         block.loaded = true;
      }

      this.cheatCodes = new CodeMatcher(1);
      Slot[] newLanes = new Slot[4];

      for(int i = 0; i < 4; ++i) {
         newLanes[i] = new Slot();
      }

      this.lanes = newLanes;
      Zone[] newZones = new Zone[6];

      for(int i = 0; i < 6; ++i) {
         newZones[i] = new Zone();
      }

      this.zones = newZones;
      Objective[] newSlots = new Objective[24];

      for(int i = 0; i < 24; ++i) {
         newSlots[i] = new Objective(1);
      }

      this.slots = newSlots;

      for(int i = 0; i < this.history.length; ++i) {
         this.history[i] = -1;
      }

      resetAll(this);
      Text target = this.camera;
      Text archive = new Text();
      Text contents = concatText(fromJavaString("A.dat").bytes, archive);
      setBytes(contents.bytes, 0, stringLength(contents.bytes), target);
      addChild(this.board, engine.game.timeline);
   }

   private Rider(Rider owner, int kind) {
      this.kind = (byte)kind;
      this.laneChoice = new int[8];
      this.sprites = null;
      this.history = null;
      this.counters = new short[13];
      this.lastDelay = 0;
      this.mode = 5;
      this.delay = 0;
      this.airTime = 0;
      this.friction = 0;
      this.velocity = 0;
      this.step = 0;
      this.trick = 0;
      this.lastAction = 0;
      this.opponent = owner;
      this.waiting = true;
      this.heightOffset = 18350;
      this.level = 0;
      this.action = 2;
      this.direction = 1;
      this.startTime = (int)System.currentTimeMillis();
      this.selection = 0;
      this.trickPhase = 0;
      this.lastIndex = -1;
      this.resetVelocity = 144179;
      this.lowLimit = -131072;
      this.midLimit = 126157;
      this.highLimit = 143819;
      this.reducedSmallBoost = 88473;
      this.reducedLargeBoost = 100860;
      this.reducedResetVelocity = 72089;
      clearState(this);
      this.history = new int[15];

      int i;
      for(i = 0; i < this.laneChoice.length; ++i) {
         this.laneChoice[i] = 0;
      }

      for(i = 0; i < 8; ++i) {
         this.laneChoice[i] = i;
      }

      this.step = nextIndex(this);
   }

   private static void applyTile(Rider rider) {
      if (rider.action >= 0 && rider.action < 6 && rider.current >= 0 && rider.current < 4) {
         Objective tile = rider.slots[rider.action * 4 + rider.current];
         resetEntry(false, tile);
         rider.currentTile = tile;
      }
   }

   public static void advance(Rider rider) {
      int next;
      if (rider.pendingAction < rider.segmentCount - 1) {
         next = rider.pendingAction + 1;
      } else {
         next = -1;
      }

      int result = classifyLane(next, true, rider);
      if (result == 5) {
         beginState(3, rider);
      } else if (result == 3 || result == 4) {
         beginState(result, rider);
      } else if (result == 6) {
         launch(rider);
      }

   }

   public static void setLevel(int newLevel, Rider rider) {
      if (newLevel == 1 && rider.level != 1) {
         spawnAt(null, 0, 0, 14, -1, rider.opponent);
      }

      rider.level = newLevel;
   }

   private static int slotOffsetOf(int index, Rider rider) {
      return rider.slots[index].offset;
   }

   public static int offsetByHeight(int value, Rider rider) {
      return value + rider.heightOffset;
   }

   public static boolean hasBonusFlag(Rider rider) {
      return rider.anchor != null && (rider.anchor.flags & 264) != 0;
   }

   public static int resolveChoice(int choice, int value, Rider rider) {
      switch(choice) {
         case 2:
         case 5:
         case 7:
            return offsetPosition(value, false, rider.opponent);
         case 3:
         case 4:
         case 6:
            return offsetPosition(value, true, rider.opponent);
         default:
            return rider.opponent.velocity;
      }
   }

   public static void updateDelay(Rider rider) {
      rider.comboCount = 1000 - rider.airBoost * 100;
      if (rider.comboCount < 500) {
         rider.comboCount = 500;
      }

      rider.comboCount += rider.delayBonus;
   }

   public static void tryAdvance(Rider rider) {
      if (rider.delay > extentY(rider.anchor)) {
         int next;
         if (rider.pendingAction < rider.segmentCount - 1) {
            next = rider.pendingAction + 1;
         } else {
            next = -1;
         }

         if (setState(next, rider)) {
            if (rider.mode != 2) {
               rider.airTime = extentX(rider.currentLevel);
            }

            boolean advanced = false;
            int result;
            if (rider.mode == 0) {
               result = classifyLane(rider.pendingAction, false, rider);
               if (result != 2) {
                  if (result != 0 && result != 1) {
                     if (result == 3 || result == 4) {
                        advanced = beginState(result, rider);
                     } else {
                        beginState(3, rider);
                        advanced = false;
                     }
                  } else {
                     if (result == 1) {
                        restart(rider);
                     }

                     advanced = true;
                  }
               } else {
                  if ((rider.currentLevel.flags & 12) != 0 && rider.velocity > 0 && rider.dirty) {
                     rider.friction += rider.friction / 5;
                     if (rider.airFrames + 300 <= 0) {
                        rider.velocity += rider.opponent.slowMode ? rider.reducedLargeBoost : 201720;
                        spawnAt(null, 0, 0, 1, -1, rider.opponent);
                        rider.opponent.boosted = true;
                     } else {
                        rider.velocity += rider.opponent.slowMode ? rider.reducedSmallBoost : 176947;
                        spawnAt(null, 0, 0, 0, -1, rider.opponent);
                        rider.opponent.boosted = true;
                     }

                     rider.action = 2;
                     rider.airFrames = 0;
                  }

                  commit(rider);
                  advanced = true;
               }
            }

            // a transition above may have changed the mode, so the later modes are checked again
            if (!advanced && rider.mode == 1) {
               int anchorBase = frameBase(rider.anchor, false);
               int levelBase = frameBase(rider.currentLevel, true);
               int gap = anchorBase - levelBase;
               if (gap < 0) {
                  gap = -gap;
               }

               if (gap < 2234) {
                  if ((rider.anchor.flags & 448) != 0) {
                     if (!hasBonusFlag(rider)) {
                        advanced = true;
                     } else {
                        beginState(4, rider);
                        advanced = false;
                     }
                  } else {
                     beginState(4, rider);
                     advanced = false;
                  }
               } else if (anchorBase < levelBase) {
                  commit(rider);
                  advanced = true;
               } else {
                  beginState(4, rider);
                  advanced = false;
               }
            }

            if (!advanced && rider.mode == 2) {
               result = classifyLane(rider.pendingAction, false, rider);
               switch(result) {
                  case 0:
                  case 1:
                  case 2:
                     advanced = true;
                     break;
                  case 3:
                  case 4:
                     beginState(result, rider);
                     advanced = false;
                     break;
                  case 5:
                     beginState(3, rider);
                     advanced = false;
                     break;
                  default:
                     advanced = false;
               }
            }

            if (!advanced) {
               rider.pendingAction = rider.lastOutcome;
               rider.anchor = rider.currentLevel;
               rider.currentLevel = null;
            } else {
               if (rider.mode == 0 || rider.mode == 1) {
                  recomputeSpeed(rider);
               }

               if (rider.mode != 2) {
                  rider.airTime = computeDrift(rider.delay, rider.anchor);
               }

            }
         }
      }
   }

   public static int scaleByTempo(int value, Rider rider) {
      int result = rider.velocity * value >> 10;
      if (rider.mode == 2) {
         result += ((rider.step >> 1) * value >> 10) * value >> 10;
      }

      return result;
   }

   public static boolean canLand(Rider rider) {
      if (rider.mode == 2 && rider.velocity < 0 && rider.anchor != null) {
         int gap = gapToTarget(rider);
         return gap < (rider.opponent.slowMode ? 32768 : 16384);
      } else {
         return false;
      }
   }

   private static void applySteering(boolean enabled, boolean immediate, Rider rider) {
      rider.steering = enabled;
      if (enabled && immediate) {
         selectSlot(0, false, engine.game.soundBank);
      } else {
         SoundBank loader = engine.game.soundBank;

         for(int i = 0; i < 1; ++i) {
            resetSlot(0, loader);
         }
      }

   }

   public static int computeRate(int value, Rider rider) {
      int scaled = value << 10;
      int speed = rider.friction;
      if (speed < 0) {
         speed = -speed;
      }

      int rate = (int)(((long)scaled << 16) / (long)speed) >> 16;
      if (rate < 1) {
         rate = 1;
      }

      return rate;
   }

   public static void refreshLane(boolean reset, Rider rider) {
      updateState(reset, false, rider);
   }

   public static int gapToTarget(Rider rider) {
      return rider.airTime - computeDrift(rider.delay, rider.anchor);
   }

   public static boolean isGrinding(Rider rider) {
      return rider.mode == 3 || rider.mode == 4;
   }

   static void switchPhase(int newPhase, Rider rider) {
      rider.waiting = false;
      if (newPhase == rider.phase) {
         rider.phaseChanged = true;
         rider.velocity = rider.segmentCount;
         rider.parent.phaseStep = 0;
         resetAllLocal(rider.parent);
         resetLaneTo(rider.velocity, rider.comboCount, rider.parent);
         setWindow(rider.hitboxes[rider.velocity], rider.laneChoice[rider.velocity], rider.parent);
      } else {
         rider.phase = newPhase;
         rider.velocity = 0;
         rider.phaseChanged = true;
         rider.parent.phaseStep = 0;
         resetAllLocal(rider.parent);
         rider.parent.waiting = true;
      }

   }

   public static boolean hasBonus(Rider rider) {
      return rider.slots[0].bonus > 0;
   }

   private static boolean isSlotReady(int row, int column, Rider rider) {
      Objective tile = rider.slots[row * 4 + column];
      return !tile.locked && tile.ready;
   }

   private static void resetAllLocal(Rider rider) {
      landOn(null, false, rider);
      updateState(true, true, rider);
      setup(rider);
      rider.action = 2;
      rider.airFrames = 0;
   }

   public static void applyAction(int newTrick, Rider rider) {
      int state;
      if (rider.cooldown > 0 && rider.trickPhase == 2) {
         state = 1;
      } else if (rider.mode == 2 && rider.trick != 0) {
         state = 2;
      } else {
         state = 0;
      }

      switch(state) {
         case 1:
            return;
         case 2:
            // queue the trick unless it repeats the last one
            if (rider.queuedCount < 15) {
               if (rider.queuedCount == 0) {
                  if (rider.trick == newTrick) {
                     return;
                  }
               } else if (newTrick == rider.history[rider.queuedCount - 1]) {
                  return;
               }

               rider.history[rider.queuedCount++] = newTrick;
            }

            return;
         default:
            rider.action = 2;
            rider.airFrames = 0;
            if (rider.lastAction != newTrick) {
               ++rider.airBoost;
            }

            boolean spinning = rider.trick == 1 || rider.trick == 6;
            if (spinning || isLandingState(rider.trick)) {
               landOn(rider.anchor, true, rider);
            }

            if (isAirState(newTrick)) {
               switch(newTrick) {
                  case 1:
                  case 6:
                     rider.current = 800;
                     rider.columnShift = 800;
                     break;
                  case 2:
                  case 4:
                  case 5:
                  case 7:
                     rider.current = 800;
                     rider.columnShift = 800;
               }

               if (rider.opponent.slowMode) {
                  rider.current *= 2;
                  rider.columnShift *= 2;
               }

               updateBoostState(rider);
            }

            rider.trick = newTrick;
            rider.savedDelayBonus = rider.delayBonus;
            if (newTrick == 11) {
               ++rider.resetCount;
               rider.velocity = rider.opponent.slowMode ? rider.reducedResetVelocity : rider.resetVelocity;
            }

      }
   }

   public static int countLanes(int laneKind, Rider rider) {
      int count = 0;

      for(int i = 0; i < 6; ++i) {
         Zone lane = rider.zones[i];
         if (lane.kind == laneKind && lane.enabled) {
            ++count;
         }
      }

      return count;
   }

   public static void selectSlot(Rider rider) {
      int index = rider.action * 4 + rider.current;
      resetEntry(false, rider.slots[index]);
      if (rider.slots[index].mode != 1) {
         applyScale(rider.slots[index]);
      } else {
         updateChildren(rider.slots[index]);
      }

      rider.trick = rider.slots[index].trick;
      if (rider.trick > 0) {
         rider.mode = 1;
      }

      resetPhase(rider.parent);
      redraw(rider);
   }

   public static int computeSteps(int distance, Rider rider) {
      int steps;
      if (rider.mode == 2) {
         // fixed-point root of the accelerated motion equation
         int start = -rider.velocity;
         int squared = (int)((long)rider.velocity * rider.velocity >> 16);
         int root = (int)Math.sqrt((double)((long)(squared + ((int)((long)rider.step * distance >> 16) << 1)) << 16));
         steps = (int)(((long)(start - root) << 16) / (long)rider.step) << 10 >> 16;
      } else {
         steps = (int)(((long)(distance << 10) << 16) / (long)rider.velocity) >> 16;
      }

      if (steps < 1) {
         steps = 1;
      }

      return steps;
   }

   public static void updateState(boolean reset, boolean force, Rider rider) {
      if (reset || force) {
         if (shouldStop(rider.opponent) || isStalled(rider.opponent)) {
            rider.lastAction = 0;
            rider.streak = 0;
            rider.airBoost = 0;
            rider.comboCount = 0;
         }
      }

      if (canTrick(rider) || force) {
         if (rider.trickPhase == 2 || reset) {
            resetPhase(rider);
            if (!isLandingState(rider.trick)) {
               setup(rider);
               rider.action = 2;
               rider.airFrames = 0;
               setLevel(0, rider);
               rider.mode = 5;
               rider.travel = 0;
               rider.friction = 0;
               rider.velocity = 0;
            }
         } else {
            setLevel(0, rider);
            rider.trickPhase = 2;
            rider.cooldown = 583;
         }
      }

   }

   private static int classifyLane(int index, boolean useAnchor, Rider rider) {
      if (index == -1) {
         return 6;
      } else {
         int base = rider.airTime;
         if (useAnchor) {
            int anchorBase = frameBase(rider.anchor, true);
            if (anchorBase > base) {
               base = anchorBase;
            }
         }

         ViewState sprite = rider.sprites[index];
         int spriteBase = frameBase(sprite, false);
         int gap = spriteBase - base;
         if (gap < 0) {
            gap = -gap;
         }

         if (gap < 2234) {
            if ((sprite.flags & 6656) != 0) {
               return 3;
            } else {
               return (sprite.flags & 448) != 0 ? 1 : 0;
            }
         } else if (spriteBase > base) {
            return rider.mode != 1 && (sprite.flags & 8192) == 0 ? 3 : (spriteBase > base + 29491 || rider.mode == 1 || rider.mode == 2 ? 4 : 3);
         } else {
            return 2;
         }
      }
   }

   public static void spawnAt(ViewState sprite, int id, int amount, int event, int total, Rider rider) {
      Objective tile = currentTileOf(rider);
      if (tile != null && !tile.locked && !tile.busy) {
         updateNode(rider.phase, rider.parent, sprite, id, amount, event, total, tile);
      }
   }

   private static int halfIfDoubled(int value, Rider rider) {
      return (rider.opponent.slowMode ? value / 2 : value) * 100 / 100;
   }

   private static int frameBase(ViewState sprite, boolean upper) {
      if (upper ? (sprite.flags & 132) != 0 : (sprite.flags & 264) != 0) {
         return sprite.count;
      } else {
         return extentX(sprite);
      }
   }

   private static void clearState(Rider rider) {
      if (rider.kind == 0) {
         clearState(rider.parent);
         resetAll(rider);
      } else {
         rider.bonus = 0;
         rider.penalty = 0;
         rider.points = 0;

         for(int i = 0; i < rider.counters.length; ++i) {
            rider.counters[i] = 0;
         }

         rider.lastIndex = -1;
      }

   }

   public static void resetLaneTo(int lane, int newDelay, Rider rider) {
      ViewState[] row = rider.opponent.hitboxes[lane];
      ViewState sprite = row[findSegment(newDelay, row, rider.opponent.laneChoice[lane])];
      rider.delay = newDelay;
      rider.airTime = computeDrift(newDelay, sprite);
      rider.action = 2;
      rider.airFrames = 0;
      rider.lastDelay = rider.delay;
      rider.laneIndex = lane;
   }

   public static void accelerate(int ticks, Rider rider) {
      rider.velocity += rider.step * ticks >> 10;
      if (rider.velocity < -327680) {
         rider.velocity = -327680;
      }

   }

   public static boolean hasTimerFlag(Rider rider) {
      return isComplete(rider.board);
   }

   public static void changeLane(int column, Rider rider) {
      if (rider.current != column) {
         applyTile(rider);
         resetPhase(rider.parent);
         redraw(rider);
         rider.current = column;
      }

      rider.delay = -1;
   }

   public static void updateBoostState(Rider rider) {
      rider.targetColumn = rider.current + rider.columnShift;
      if (random((short)0, (short)1) == 0) {
         rider.direction = -1;
      } else {
         rider.direction = 1;
      }

   }

    public static void hitApproach(int endX, int endY, Rider rider) {
        if (rider.mode == 1) {
            rider.mode = 2;
        }
        Objective node = currentTileOf(rider);
        if (node != null && !node.ready && !node.running
                && (matchesTrack(7, node) || matchesTrack(6, node) || matchesTrack(17, node))) {
            int startX = rider.parent.delay;
            int startY = rider.parent.airTime;
            int lane = rider.velocity;
            int index = 0;
            int hit;
            while (true) {
                if (index >= node.index) {
                    hit = -1;
                    break;
                }
                Objective child = node.children[index];
                if (!child.heldBack) {
                    ViewState rect = child.state;
                    int left = rect.scrollX;
                    int top = rect.count;
                    int width = rect.scrollY;
                    int height = rect.offset;
                    int crosses;
                    if (rect.total != lane) {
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
                updateNode(rider.phase, rider.parent, node.children[hit].state, rider.parent.trick, 0, 5, -1, node);
            }
            return;
        }
    }

    public static void restart(Rider s) {
        setup(s);
        s.action = 2;
        s.airFrames = 0;
        s.mode = 1;
        s.travel = 0;

        if (isLandingState(s.selection)) {
            applyAction(s.selection, s);
        } else {
            s.selection = 0;
            applyAction(2, s);
        }
    }

    private static int lengthOf(ViewState target) {
        return frameBase(target, true);
    }

    public static void applyKey(int code, Rider s) {
        if (s.mode == 0) {
            int action = s.trick;
            if (action == 1 || action == 6) landOn(s.currentLevel, true, s);
            if (1 == code) {
                setLevel(1, s);
                s.selected = true;
            } else {
                setLevel(0, s);
            }
        } else {
            s.phase = 250;
            s.mode = 0;
            s.travel = 0;
            setLevel(0, s);
        }
        recomputeSpeed(s);
        spawnAt(null, 0, 4, 22, -1, s.opponent);
    }

    private static boolean isScoreDue(int frames, int kind, Rider s) {
        int anchor = 0;
        int oddsThreshold = 0;
        int evensThreshold = 0;

        switch (kind) {
            case 0:
                anchor = s.penalty;
                oddsThreshold = 4;
                evensThreshold = 2;
                break;
            case 1:
                anchor = s.points;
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
        if (s.mode != 0 && s.mode != 5) return false;
        return true;
    }

    public static boolean beginState(int to, Rider source) {
        if (isGrinding(source)) {
            return false;
        }

        Rider o = source.opponent;
        o.pendingAction = o.lastAction;
        o.boosted = false;
        resetTiming(o);

        setup(source);
        source.action = 2;
        source.airFrames = 0;
        source.remaining = 0;
        source.mode = to;
        if (to != 2) source.travel = 0;
        source.trick = 0;
        source.lastAction = 0;
        source.streak = 0;
        source.airBoost = 0;
        source.comboCount = 0;
        source.selection = 0;
        setLevel(0, source);
        source.trickPhase = 0;
        if (isGrinding(source)) {
            if (source.phaseStep > 0) {
                int minX = source.anchor.scrollX;
                if (source.delay < minX) source.delay = minX;
            }
        }
        return source.airTime > extentX(source.anchor);
    }

    public static void setWindow(ViewState[] segment, int length, Rider a) {
        a.sprites = segment;
        a.segmentCount = length;

        if (!setState(findSegment(laneOf(a), a.sprites, a.segmentCount), a)) return;

        int absH = computeDrift(a.delay, a.anchor);
        if (a.airTime < absH) {
            a.airTime = absH;
        } else if (a.airTime > absH + 2234 && (a.mode == 0 || a.mode == 1)) {
            // Fell off the edge
            landOn(a.currentLevel, true, a);
            commit(a);
        }

        if (a.mode == 0 || a.mode == 1) recomputeSpeed(a);
    }

    private static void setup(Rider a) {
        if (a.trickPhase != 0) {
            a.trickPhase = 0;
            setLevel(0, a);
        }
    }

    private static void commit(Rider a) {
        setup(a);
        landOn(a.anchor, true, a);
        a.mode = 2;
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
        if (a.opponent.slowMode) {
            return a.lowLimit;
        }
        return -524288;
    }

    public static void resetPhase(Rider a) {
        int action = a.trick;
        if (isLandingState(a.trick) || a.trick == 1 || a.trick == 6) {
            landOn(a.anchor, true, a);
        }
        if (a.streak >= 0) {
            endTurn(a);
        }
        if (isLandingState(action)) applyAction(action, a);
    }

    public static int scaledBy(int val, Rider s) {
        return (s.friction * val) >> 10;
    }

    public static boolean isStalled(Rider target) {
        Objective node = currentTileOf(target);
        if (node != null && node.running) {
            return true;
        }
        return false;
    }

    private static void launch(Rider s) {
        s.pendingAction = s.segmentCount - 1;
        s.anchor = s.sprites[s.pendingAction];
        s.delay = startOf(s.anchor);

        Rider o = s.opponent;
        o.waiting = true;
        resetPhase(o.parent);

        Objective node = currentTileOf(o);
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
                node.ready = true;
            }
        }
    }

    public static void stepBoard(Rider a) {
        if (a.cooldown > 0 && a.trickPhase == 2) {
            return;
        }

        if (a.action == 2) {
            a.action = 0;
            if (a.trick != 11 && !isLandingState(a.trick)) {
                a.landed = true;
            }
            a.airFrames = 0;
            landOn(a.anchor, true, a);
            return;
        }

        a.action = 1;
        if (a.mode == 0) {
            if (a.trickPhase == 1) {
                a.cooldown = 0;
                useBoost(0, a);
            }

            if ((a.anchor.flags & 0xc) != 0) {
                int frame = a.pendingAction;
                int nextFrame;
                if (frame >= a.segmentCount - 1) {
                    nextFrame = -1;
                } else {
                    nextFrame = frame + 1;
                }
                ViewState next = nextFrame == -1 ? null : a.sprites[nextFrame];
                int x1 = lengthOf(a.anchor);
                int x2 = next == null ? x1 : frameBase(next, false);
                int absH = findIndex(a.delay, 1, a.pendingAction, a.sprites, a.segmentCount);

                if (x1 > x2 && absH <= 45875) {
                    a.action = 0;
                    a.dirty = true;
                    return;
                }
            }
        }

        int action = a.trick;
        boolean ok = (action == 1 || action == 6);
        if (ok || isLandingState(a.trick)) {
            landOn(a.anchor, true, a);
        }

        a.mode = 2;
        if (a.airFrames + 300 <= 0) {
            int absH = a.opponent.slowMode ? a.highLimit : 287638;
            a.velocity = absH;
            Rider o = a.opponent;
            spawnAt(null, 0, 0, 1, -1, o);
            o.boosted = true;
        } else {
            int m = a.velocity;
            int delta = a.opponent.slowMode ? a.midLimit : 252314;
            a.velocity = m + delta;
            Rider o = a.opponent;
            spawnAt(null, 0, 0, 0, -1, o);
            o.boosted = true;
        }
    }

    public static void resetTiming(Rider target) {
        target.cooldown = 0;
        target.tickCount = 0;
        target.penalty = 0;
        target.startTime = 0;
        target.flipped = target.boosted;
        if (!target.slowMode) return;

        target.slowMode = false;
        Timeline board = target.board;
        setScale(getScale(target.board) * 2, board);
        Rider m = target.parent;
        m.step = nextIndex(m);
        m.friction *= 2;
        m.velocity *= 2;
        m.current /= 2;
        m.targetColumn /= 2;
        m.columnShift /= 2;
    }

    public static void drain(int ff, Rider s) {
        s.phaseStep = (s.phaseStep < ff) ? 0 : s.phaseStep - ff;
    }

    public static void recomputeSpeed(Rider s) {
        int speed = (s.level == 0) ? halfIfDoubled(131072, s) : halfIfDoubled(163840, s);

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
        s.velocity = (int) (((long) speed * side) >> 16);

        if (isGrinding(s) && s.velocity > 0) s.velocity = 0;
    }

    public static void landOn(ViewState to, boolean l, Rider a) {
        if (a.trick == 0) return;

        if (l) {
            a.counters[a.trick]++;
            a.streak = bonusFor(a.trick, a.delayBonus - a.savedDelayBonus, a) + a.streak;

            int idx = a.trick;
            Rider o = a.opponent;
            spawnAt(to, idx, 0, 11, -1, o);
            o.boosted = true;

            if (a.trick == 1 || a.trick == 6) {
                syncLane(a.opponent);
            }

            a.lastAction = a.trick;
        }

        a.trick = 0;
        if (a.mode == 2) {
            a.crashed = true;

            // Start the next queued trick right away
            if (a.attempts < a.queuedCount) {
                applyAction(a.history[a.attempts++], a);
                return;
            }
        } else {
            updateDelay(a);
        }
    }

    public static boolean canJump(Rider s) {
        int act = s.trick;
        if (act != 1 && act != 2 && act != 6 && act != 5 && act != 7 && act != 4 || s.targetColumn > s.columnShift
                || (int) System.currentTimeMillis() - s.startTime <= 100) {
            return false;
        }
        return true;
    }

    public static int laneOf(Rider s) {
        return offsetByHeight(s.delay, s);
    }

    public static boolean moveLane(boolean isLeft, boolean announce, Rider s) {
        int outcome;
        check: {
            if (s.parent.mode == 2) {
                int current = s.parent.travel;
                if (current != 0 && current != (isLeft ? -1 : 1)) {
                    outcome = 0;
                    break check;
                }
            }

            if (s.parent.phaseStep > 0) {
                Rider flipping = s.parent;
                boolean isLeftFlip = flipping.phaseStep > 0 && flipping.hidden;
                if (isLeft == isLeftFlip) {
                    outcome = 0;
                    break check;
                }
            }

            Rider parent = s.parent;
            if (parent.cooldown > 0 && parent.trickPhase == 2) {
                outcome = 0;
            } else {
                int index = s.velocity + (isLeft ? -1 : 1);
                if (index >= 0 && index < s.airTime) {
                    ViewState[] row = s.hitboxes[index];
                    int localX = laneOf(s.parent);
                    int reach = s.parent.airTime + 2234;
                    int idx = findSegment(localX, row, s.laneChoice[index]);
                    if (idx == -1) {
                        outcome = 0;
                    } else {
                        ViewState center = row[idx];
                        int type = s.parent.mode;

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

                        if (isLeft && s.parent.mode == 2 && s.parent.reducedSmallBoost < 2
                                && (center.flags & 0x8000) == 0 && reach < center.count) {
                            outcome = 2;
                        } else if (reach < computeDrift(s.parent.delay, center)) {
                            outcome = 0;
                        } else if (s.parent.mode == 2) {
                            if (s.pendingAction == 0) {
                                outcome = 0;
                            } else {
                                s.pendingAction--;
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
                if (s.parent.mode == 2) s.parent.travel = isLeft ? -1 : 1;
                if (isLeft) s.velocity--;
                else s.velocity++;

                setWindow(s.hitboxes[s.velocity], s.laneChoice[s.velocity], s.parent);

                Rider parent = s.parent;
                parent.phaseStep = 333 - parent.phaseStep;
                parent.hidden = isLeft;

                int fxType = isLeft ? 1 : 2;
                spawnAt(null, 0, fxType, 22, -1, s);

                return true;
            }
            case 2:
                if (announce) applyAction(11, s.parent);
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
        int start = s.savedDelayBonus;
        int duration;
        switch (s.trick) {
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

    public static Objective currentTileOf(Rider s) {
        if (s.current == -1) {
            return null;
        }
        int index = s.action * 4 + s.current;
        if (index < 24 && s.current >= 0) {
            return s.slots[index];
        }
        return null;
    }

    public static void syncLane(Rider s) {
        s.pendingAction = s.lastAction;
        if ((s.parent.anchor.flags & 0x1c0) != 0) {
            return;
        }
        Objective node = currentTileOf(s);
        if (node != null && !node.running && node.heldBack) {
            node.heldBack = false;
            if (!node.heldFront) {
                node.started = true;
                node.running = true;
            }
        }
        s.boosted = s.parent.airBoost > 0;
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
        Objective node = currentTileOf(s);
        if (node == null) {
            return false;
        }
        if (node.ready) {
            return true;
        }
        if (node.delay > 0 && s.mode == 2 && s.trick <= 0) {
            return true;
        }
        if (isValidState(node.offset) && s.waiting && !node.running) {
            return true;
        }
        return false;
    }

    public static int opponentLane(Rider s) {
        return s.opponent.velocity;
    }

    public static void checkActionEnd(Rider s) {
        if (s.trick != 0) {
            boolean done = isActionDone(s.delayBonus, s);
            boolean end = done;
            if (s.trick == 11 && !done) {
                int row = s.opponent.velocity - 1;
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
                    if (below == null || s.airTime >= below.count) {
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
        int action = s.history[s.selection];
        s.history[s.selection--] = -1;
        return action;
    }

    private static void resetAll(Rider s) {
        if (s.kind != 0) {
            s.waiting = true;
            s.offset = 0;
            s.mode = 5;
            s.delay = 0;
            s.airTime = 0;
            s.friction = 0;
            s.velocity = 0;
            s.airBoost = 0;
            s.streak = 0;
            s.offset = 0;
            s.tickCount = 0;
            s.trickScore = 0;
            s.trick = 0;
            s.lastAction = 0;
            s.dirty = false;
            s.delayBonus = 0;
            s.savedDelayBonus = 0;
            s.comboCount = 0;
            s.remaining = 0;
            s.phaseStep = 0;
            s.pendingAction = 0;
            s.anchor = null;
            s.currentLevel = null;
            s.level = 0;
            s.attempts = 0;
            return;
        }
        s.phase = 3;
        s.visible = true;
        for (int i = 0; i < 24; i++) {
            resetEntry(true, s.slots[i]);
        }
        for (int i = 0; i < s.history.length; i++) {
            s.history[i] = -1;
        }
        s.selection = -1;
        s.lastOutcome = 0;
        resetTiming(s);
        resetExtras(s);
        s.reducedLargeBoost = 0;
        s.action = 0;
        s.resetVelocity = 0;
        s.current = -1;
        s.delay = -1;
        for (int i = 0; i < 6; i++) {
            s.zones[i].enabled = false;
            s.zones[i].active = false;
        }
        s.frame = 0;
        s.lastIndex = 0;
        s.lastDelay = 0;
        s.complete = false;
        s.highlighted = false;
        resetAll(s.parent);
    }

    // Number of goals already reached.
    private static int countGoalsDone(Rider rider) {
        int count = 0;
        for (int index = 0; index < 24; index++) {
            if (rider.slots[index].ready) {
                count++;
            }
        }
        return count;
    }

    public static boolean isStunned(Rider rider) {
        if (rider.mode == 2 && rider.velocity < 0 && rider.anchor != null && (rider.anchor.flags & 0x1c0) != 0) {
            return true;
        }
        return false;
    }

    public static void endTurn(Rider rider) {
        rider.tickCount = rider.airBoost;
        rider.trickScore = rider.streak;
        int total = rider.airBoost * rider.streak;
        if (total > 999999) {
            total = 999999;
        }

        rider.offset += total;
        if (rider.offset > 999999) {
            rider.offset = 999999;
        }

        Rider opponent = rider.opponent;
        int lastJumps = rider.airBoost;
        if (opponent.boosted && total != 0) {
            spawnAt(null, 0, total, 3, lastJumps, opponent);
            if (lastJumps > 1 && !opponent.slowMode && !opponent.flipped) {
                opponent.cooldown += total;
                if (opponent.cooldown > 500) {
                    opponent.cooldown = 500;
                }
            }
        }

        opponent.flipped = false;
        opponent.boosted = false;

        if (rider.offset > rider.bonus) {
            rider.bonus = rider.offset;
        }

        if (rider.airBoost > rider.penalty) {
            if (isScoreDue(rider.airBoost, 0, rider) && rider.lastIndex != 0) {
                rider.lastIndex = 0;
            }

            rider.penalty = rider.airBoost;
        }

        if (total > rider.points) {
            if (isScoreDue(total, 1, rider) && rider.lastIndex != 0) {
                rider.lastIndex = 1;
            }

            rider.points = total;
        }

        rider.trick = 0;
        rider.airBoost = 0;
        rider.streak = 0;
        rider.comboCount = 0;
    }

    private static boolean setState(int index, Rider rider) {
        if (index == -1) {
            clearState(rider);
            return false;
        }

        rider.currentLevel = rider.anchor;
        rider.anchor = rider.sprites[index];
        rider.lastOutcome = rider.pendingAction;
        rider.pendingAction = index;
        return true;
    }

    // Spends boost and scales the velocity by what is left of it.
    public static void useBoost(int amount, Rider rider) {
        rider.cooldown -= amount;
        if (rider.cooldown <= 0) {
            if (rider.trickPhase == 2) {
                refreshLane(false, rider);
            }

            rider.trickPhase = 0;
            return;
        }

        recomputeSpeed(rider);
        rider.friction = rider.friction * rider.cooldown / 583;
        rider.velocity = rider.velocity * rider.cooldown / 583;
    }

    private static int offsetPosition(int dir, boolean global, Rider rider) {
        int target = rider.velocity + (global ? -dir : dir);
        if (target >= rider.airTime || target < 0) {
            target = -1;
        }

        return target;
    }

    public static void updateMotion(int elapsed, Camera camera) {
        Scene scene = camera.scene;
        ViewState frame = camera.scene.rider.anchor;
        if (frame != camera.anchor) {
            camera.anchor = frame;
            camera.anchorHeight = (short)((int)((long)frame.count * camera.heightScale >> 16) >> 8 >> 8);
        }

        short targetReach;
        if (hasTimerFlag(engine.game.rider)) {
            targetReach = camera.lockedReach;
        }
        else if (isForcedMovement(scene)) {
            targetReach = 81;
        }
        else if (scene.rider.level == 1) {
            targetReach = 21;
        }
        else {
            targetReach = 57;
        }

        int targetX = (short)((short)(scene.posX + scene.shiftX + (scene.width - 30) / 2) - targetReach) << 8;
        int targetY = (camera.anchorHeight - (short)(scene.baseY - scene.lift) + camera.offsetY) << 8;
        int deltaX = targetX - camera.followX;
        int adjustedX = deltaX;
        int deltaY = targetY - camera.followY;
        int moveX = targetX - camera.lastTargetX;
        camera.lastTargetX = targetX;

        if (!isForcedMovement(scene) && (moveX < 0 ? -moveX : moveX) >> 8 < 10) {
            adjustedX = deltaX + moveX * 3;
        }

        int clampedElapsed = elapsed < 125 ? elapsed : 125;
        // Jump straight to the target when it is too far away.
        boolean snap = elapsed == -1 || (adjustedX < 0 ? -adjustedX : adjustedX) >> 8 > 360 || (deltaY < 0 ? -deltaY : deltaY) >> 8 > 448;
        if (snap) {
            camera.followX = targetX;
            camera.speedX = scene.rider.airTime >> 8;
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

                    camera.followX += move;
                }
            }
        }

        short viewX = (short)(camera.followX >> 8);

        if (snap) {
            camera.followY = targetY;
            camera.speedY = scene.rider.velocity >> 8;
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
                    camera.followY += camera.speedY * elapsed >> 10;
                }
            }
        }

        short viewY = (short)-(camera.followY >> 8);
        short maxY = (short)((short)(scene.posY + scene.shiftY + scene.height - 64 - 14) - 10);
        if (viewY > maxY) {
            viewY = maxY;
        }

        // Camera shake, fading out over its duration.
        if (camera.shakeState == 1) {
            viewX += (short)(random((short)-8, (short)8) * camera.shakeLeft / camera.shakeDuration);
            viewY += (short)(random((short)-8, (short)8) * camera.shakeLeft / camera.shakeDuration);
        }

        switch (camera.shakeState) {
            case 0:
                camera.shakeWait -= elapsed;
                if (camera.shakeWait <= 0) {
                    camera.shakeState = 1;
                    camera.shakeLeft = camera.shakeDuration;
                }
                break;
            case 1:
                camera.shakeLeft -= elapsed;
                if (camera.shakeLeft <= 0) {
                    camera.shakeState = 2;
                    camera.shakeWait = 1250;
                }
                break;
            case 2:
                camera.shakeWait -= elapsed;
                if (camera.shakeWait <= 0) {
                    camera.shakeState = 3;
                }
                break;
            case 3:
                if (isGrinding(camera.scene.rider)) {
                    camera.shakeState = 0;
                    camera.shakeWait = 250;
                }
                break;
            default:
                break;
        }

        camera.viewX = clampValue(viewX, (short)0, camera.widthDelta);
        camera.viewY = clampValue(viewY, camera.endY, camera.endLimit);
    }

    public static void performAction(int keyCode, RunScreen event) {
        event.world.highlighted = false;
        Rider rider = event.world;
        rider.board.dirty = true;

        int buttonId = 3;
        if (keyCode == 5) {
            buttonId = 2;
        }
        else if (keyCode == 6) {
            buttonId = 1;
        }

        if (rider.selection == -1 && event.firstFrame) {
            if (selectSlot(buttonId, false, event.game.soundBank)) {
                event.lastSound = buttonId;
            }

            event.firstFrame = false;
        }

        if (keyCode == 5 || keyCode == 6) {
            rider.resetVelocity = rider.action;
        }

        if (keyCode == 0 && rider.zones[rider.action].active) {
            keyCode = 1;
        }

        rider.history[++rider.selection] = keyCode;

        event.overlayMenu = new Menu(keyCode, event);
        attachMenu(event, event.overlayMenu);
        Menu m = event.overlayMenu;

        int buttonType = m.type;

        Frame f = getSlot(54, true, engine.game);
        m.root = (Node)slotAt(11, f);
        Node header = (Node)slotAt(6, f);
        m.footer = (Node)slotAt(12, f);
        setRoot(m, m.root);
        setParent(header, m.footer);

        Rider player = engine.game.rider;
        Zone lane = player.zones[player.resetVelocity];
        int prio = lane.difficulty;
        Slot slot = player.lanes[prio];
        int idx = player.current;

        for (int i = 0; i < 4; i++) {
            Leaf laneLabel = player.lanes[i].label;
            boolean selected = false;
            if (i == prio && buttonType != 4) {
                selected = true;
            }

            setVisible(selected, (Widget)laneLabel);
        }

        if (buttonType == 4) {
            Leaf title = (Leaf)slotAt(17, f);
            setLabel((Text)slotAt(41, f), title);
            Leaf detail = (Leaf)slotAt(18, f);
            setLabel(fromJavaString(""), detail);
        }
        else if (buttonType != 3 && buttonType != 9) {
            Leaf title = (Leaf)slotAt(17, f);
            setLabel(slot.name, title);
            Leaf detail = (Leaf)slotAt(18, f);
            setLabel(lane.name, detail);
        }
        else {
            Leaf title = (Leaf)slotAt(17, f);
            setLabel(slot.name, title);
        }

        Text goLabel;
        int goCode;
        if (!isMenuKind(m)) {
            goLabel = (Text)slotAt(35, f);
            goCode = 1;
        }
        else {
            goLabel = (Text)slotAt(7, f);
            goCode = 5;
        }

        Text keyLabel = (Text)slotAt(33, f);
        switch (buttonType) {
            case 0:
                setupSlot(lane.info, goLabel, goCode, keyLabel, 60, m);
                break;
            case 1:
            case 2: {
                m.second = (Node)slotAt(14, f);
                setParent(m.root, m.second);
                m.focus = nodeAt(0, m.second);
                if (player.current >= 0 && player.resetVelocity == player.action) {
                    selectIndex(player.current, (Node)m.focus);
                }
                else {
                    // First option that is not locked.
                    int j;
                    for (j = 0; j < 4 && isSlotReady(player.resetVelocity, j, player); j++) {}
                    selectIndex(j, (Node)m.focus);
                }

                m.cursor = (Widget)slotAt(20, f);
                BitmapFont sprite = null;
                Frame spriteFrame = getSlot(3, true, engine.game);
                int i;
                for (i = 0; i < 4; i++) {
                    Leaf option = (Leaf)slotAt(25 + i, f);
                    setLabel(lane.titles[i], option);
                    updateFocus(i, m);
                    setFont(sprite = (BitmapFont)slotAt(0, spriteFrame), (Leaf)nodeAt(0, childAt(i, (Node)m.focus)));
                }

                setFont(sprite, (Leaf)nodeAt(0, childAt(i, (Node)m.focus)));

                m.layout.target.code = (byte)goCode;
                playAnimation(goLabel, m.layout);
                Text label = (Text)slotAt(34, f);
                m.layout.secondary.code = 19;
                playAltAnimation(label, m.layout);
                break;
            }
            case 3: {
                Leaf detail = (Leaf)slotAt(18, f);
                setLabel(lane.titles[player.delay], detail);
                Text label = (Text)slotAt(36, f);
                setupSlot(lane.descriptions[player.delay], goLabel, goCode, label, 70, m);
                break;
            }
            case 4: {
                m.second = (Node)slotAt(15, f);
                m.cursor = (Widget)slotAt(21, f);
                setParent(m.root, m.second);
                m.focus = nodeAt(0, m.second);

                int av = player.reducedLargeBoost;
                for (int j = 0; j < 6; j++) {
                    Node item = childAt(j, (Node)m.focus);
                    setFlag(j <= av, item);
                    setVisible(j <= av, (Widget)item);
                }

                selectIndex(player.action, (Node)m.focus);
                m.layout.target.code = (byte)goCode;
                playAnimation(goLabel, m.layout);
                Text label = (Text)slotAt(34, f);
                m.layout.secondary.code = 19;
                playAltAnimation(label, m.layout);
                break;
            }
            case 5: {
                Text label = (Text)slotAt(36, f);
                setupMenu(lane.goal, 0, 65, 58, goLabel, goCode, label, 19, m);
                break;
            }
            case 6: {
                setupSlot(lane.hints[idx], goLabel, goCode, keyLabel, 68, m);
                break;
            }
            case 7:
                setupSlot(lane.reward, goLabel, goCode, keyLabel, 69, m);
                break;
            case 8:
                setupMenu((Text)slotAt(37, f), 0, 63, 71, goLabel, goCode, (Text)slotAt(36, f), 19, m);
                break;
            case 9: {
                Leaf detail = (Leaf)slotAt(18, f);
                setLabel(lane.titles[idx], detail);
                slotAt(36, f);
                Text label = (Text)slotAt(40, f);
                setupSlot(lane.descriptions[idx], goLabel, goCode, label, 59, m);
                break;
            }
            default:
                break;
        }

        setFocus(m.focus, engine.game);
        switch (m.type) {
            case 0:
            case 3:
            case 6:
            case 7:
            case 9:
                setFocus((Node)m.focus, engine.game);
                break;
            case 1:
            case 2:
                setFocus((Node)m.focus, engine.game);
                break;
            case 4: {
                Node menuItem = (Node)m.focus;
                updateLinks(menuItem);
                scrollToSelection(menuItem);
                break;
            }
            case 5:
            case 8:
                setFocus((Node)nodeAt(0, (Node)m.focus), engine.game);
                break;
            default:
                break;
        }

        engine.game.scroll = 0;
        setVisible(true, (Widget)event.timerHud);
        setVisible(false, (Widget)event.panelA);

        if (event.timerId != -1 && !isAirState(event.mode)) {
            resetTimer(event);
        }
    }

    public static void updateAnimation(int elapsed, int step, Scene scene) {
        // Records a short trail of past positions.
        if (engine.game.rider.slowMode) {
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
        int automove = rider.mode;
        int pos = rider.columnShift;
        int animationState = 28;
        switch (automove) {
            case 0:
                if (pos == 1) {
                    animationState = 6;
                }
                else if (pos == 6) {
                    animationState = 5;
                }
                else if (rider.phaseStep > 0 && rider.hidden) {
                    animationState = 2;
                }
                else if (rider.phaseStep > 0) {
                    animationState = 3;
                }
                else if (rider.action == 0) {
                    animationState = isSwitched(rider) ? 22 : 23;
                }
                else if (rider.action == 1) {
                    animationState = 9;
                }
                else if (rider.highLimit > 0) {
                    animationState = 17;
                }
                else if (rider.anchor != null && (rider.anchor.flags & 0xc) != 0) {
                    animationState = isSwitched(rider) ? 21 : 20;
                }
                else if (rider.frame > 0) {
                    animationState = 24;
                }
                else if (rider.trickPhase == 1) {
                    animationState = 19;
                }
                else if (rider.trickPhase == 2) {
                    animationState = 18;
                }
                else if (!rider.selected && (scene.animation != 16 || scene.animator.time >= 750)) {
                    animationState = 1;
                }
                else {
                    engine.game.rider.parent.selected = false;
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
                        if (rider.action == 0) {
                            animationState = 23;
                        }
                        else if (rider.action == 1) {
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
        ViewState state = scene.rider.anchor;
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
                Timeline animator = scene.animator;
                int delta = -minD;
                animator.time += delta;
                tickItems(animator.time, delta, animator);
            }
        }

        if (!scene.idleDone) {
            scene.idleTimer -= step;
            if (scene.idleTimer <= 0) {
                scene.idleDone = true;
            }
        }

        int lane = scene.rider.resetVelocity;
        if (scene.animation != animationState || scene.lane != lane) {
            setScale(65536, scene.animator);

            scene.shiftX = 0;
            scene.shiftY = 0;
            if (animationState == 22 && scene.animation == 23) {
                startTime = 250;
            }

            startAnimation(animationState, startTime, scene);
            scene.lane = lane;
        }

        // 2883584 is 44 in 16.16 fixed point.
        short x = (short)(((int)((long)scene.rider.delay * 2883584 >> 16) >> 16) - scene.originX);
        scene.lift = (short)-(scene.liftScale * opponentLane(scene.rider) >> 16);

        if (scene.rider.phaseStep > 0) {
            short lift = scene.lift;
            int scale = scene.liftScale;
            Rider leaning = scene.rider;
            int leanAmount = leaning.hidden ? -leaning.phaseStep : leaning.phaseStep;
            scene.lift = (short)(lift + (scale * leanAmount / 333 >> 16));
        }

        short baseY = (short)(scene.baseY - scene.lift);

        if (showShadow && state != null) {
            if ((state.flags & 0xc) != 0) {
                scene.shadowY = (short)(baseY - ((int)((long)computeDrift(scene.rider.delay, state) * 2883584 >> 16) >> 16));
            }
            else {
                scene.shadowY = (short)(baseY - ((int)((long)state.count * 2883584 >> 16) >> 16));
            }
        }
        else {
            scene.shadowY = -1;
        }

        setPosition(x, (short)(baseY - ((int)((long)scene.rider.airTime * 2883584 >> 16) >> 16) - scene.height + 14), (Widget)scene);
    }

    public static Object readValue(byte defaultType, boolean readType, boolean flag, Frame frame)
    {
        // 0: a new value follows, 1: null, anything else refers to a value read before
        short id = readShort(frame);
        if (id == 0)
        {
            Object obj = null;
            byte type = defaultType;
            if (readType)
                type = readByteValue(frame);
            int index = frame.position;
            frame.position = index + 1;
            Object[] cells = frame.cells;
            switch (type)
            {
                case -4:
                    obj = new Short(readShort(frame));
                    break;

                case -3:
                    obj = new Byte(readByteValue(frame));
                    break;

                case -2:
                    obj = new Boolean(hasValue(frame));
                    break;

                case 1:
                    obj = new Text();
                    ((Text)obj).bytes = readBuffer(readShort(frame), frame);
                    break;

                case 2:
                    obj = new Leaf(2);
                    loadLeaf(frame, (Leaf)obj);
                    break;

                case 3:
                    obj = new FrameData(1);
                    readFrameImage(frame, (FrameData)obj);
                    break;

                case 4:
                    obj = readBuffer(readShort(frame) * 3 + 4, frame);
                    break;

                case 5:
                    obj = new BitmapFont(1);
                    ((BitmapFont)obj).parent = (BitmapFont)readValue((byte) 6, false, false, frame);
                    ((BitmapFont)obj).owner = (FrameData)readValue((byte) 8, true, false, frame);
                    ((BitmapFont)obj).kind = readByteValue(frame);
                    ((BitmapFont)obj).owner.coords = ((BitmapFont)obj).parent.points;
                    short points[] = ((BitmapFont)obj).owner.coords;
                    int k = ((BitmapFont)obj).owner.coords.length >> 3;
                    if (((BitmapFont)obj).parent.cache[2] == 0)
                    {
                        int first = points[7] & 0xff;
                        int last = points[((k - 1) << 3) + 7] & 0xff;
                        short cache[] = ((BitmapFont)obj).parent.cache;
                        for (int l = first; l <= last; l++)
                            cache[3 + l - first] = -1;

                        for (int j = 0; j < k; j++)
                            cache[3 + (points[(j << 3) + 7] & 0xff) - first] = (short) j;

                        cache[1] = (short) first;
                        cache[2] = (short) ((last - first) + 1);
                    }
                    break;

                case 6:
                    obj = new BitmapFont(0);
                    ((BitmapFont)obj).points = (short[])readValue((byte) 7, false, false, frame);
                    ((BitmapFont)obj).cache = new short[readVarInt(frame)];
                    ((BitmapFont)obj).cache[0] = readShort(frame);
                    break;

                case 7:
                    obj = readShorts(readShort(frame) << 3, frame);
                    break;

                case 8:
                    obj = new FrameData(4);
                    readFrameImage(frame, (FrameData)obj);
                    break;

                case 9:
                    obj = new FrameData(2);
                    readFrameImage(frame, (FrameData)obj);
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
                    ((Block)obj).data = readBuffer(readVarInt(frame), frame);
                    ((Block)obj).name = s;
                    break;

                case 13:
                    obj = new Node(3);
                    readNode(frame, (Node)obj);
                    break;

                case 14:
                    obj = new Timeline(1);
                    if(((Timeline) obj).state != 1)
                        readTimelineFields(frame, (Timeline)obj);
                    else
                        readList(frame, (Timeline)obj);
                    break;

                case 15:
                    obj = new Motion(1);
                    if(((Motion) obj).limit != 0) {
                        loadMotion(frame, (Motion)obj);
                        ((Motion)obj).values = (short[])readValue((byte) 16, false, false, frame);
                    } else {
                        loadMotion(frame, (Motion)obj);
                    }
                    break;

                case 16:
                    obj = readShorts(readShort(frame), frame);
                    break;

                case 17:
                    obj = new Leaf(3);
                    loadLeaf(frame, (Leaf)obj);
                    break;

                case 18:
                    obj = new Node(1);
                    readNode(frame, (Node)obj);
                    break;

                case 19:
                    obj = new Leaf(1);
                    loadLeaf(frame, (Leaf)obj);
                    break;

                case 20:
                    obj = new Leaf(0);
                    loadLeaf(frame, (Leaf)obj);
                    break;

                case 21:
                    obj = new Timeline(0);
                    if(((Timeline) obj).state != 1)
                        readTimelineFields(frame, (Timeline)obj);
                    else
                        readList(frame, (Timeline)obj);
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
        for (int j = 0; j < frame.count; j++)
        {
            Frame child = frame.children[j];
            if (child != null)
                if (ref < child.objectCount)
                    return child.values[ref];
                else
                    ref -= child.objectCount;
        }
        return ref >= frame.tempCount ? null : frame.cells[ref];
    }

    public static void layoutElement(GameScreen screen)
    {
        Frame fr = getSlot(3, true, screen.game);
        screen.plainFont = (BitmapFont)slotAt(0, fr);
        screen.focusFont = (BitmapFont)slotAt(1, fr);
        if (screen.action != 15)
            screen.focus = (Widget)slotAt(3, screen.menu);
        if (screen.action == 4 || screen.action == 18 || screen.action == 12 || screen.action == 25 || screen.action == 20 || screen.action == 22 || screen.action == 21)
        {
            screen.locked = true;
            screen.overlay = (Widget)slotAt(4, screen.menu);
        }
        bindAssets(screen);
        if (screen.focus instanceof Node && chainReachesAlt(((Node)screen.focus).kind, (byte)2))
            select(0, true, (Node)screen.focus);
        setFocus(screen.focus, engine.game);
        boolean flag = false;
        if(screen.action == 9 || screen.action == 10 || screen.action == 5 || screen.action == 11 || screen.action == 6 || screen.action == 7)
            flag = true;
        else
            flag = false;
        if (flag || screen.action == 26)
        {
            Leaf firstLeaf = (Leaf)slotAt(5, screen.menu);
            Node node = (Node)slotAt(4, screen.menu);
            Leaf secondLeaf = (Leaf)slotAt(6, screen.menu);
            Text firstText = null;
            Text secondText = null;
            if (screen.action == 9)
            {
                firstText = (Text)slotAt(10, screen.menu);
                secondText = (Text)slotAt(11, screen.menu);
            } else if (screen.action == 5)
            {
                firstText = (Text)slotAt(8, screen.menu);
                secondText = (Text)slotAt(9, screen.menu);
            } else if (screen.action == 10)
            {
                firstText = (Text)slotAt(12, screen.menu);
                secondText = (Text)slotAt(13, screen.menu);
            } else if (screen.action == 11)
            {
                firstText = (Text)slotAt(20, screen.menu);
                secondText = (Text)slotAt(21, screen.menu);
            } else if (screen.action == 26)
            {
                firstText = (Text)slotAt(18, screen.menu);
                secondText = (Text)slotAt(19, screen.menu);
            } else if (screen.action == 6)
            {
                firstText = (Text)slotAt(16, screen.menu);
                secondText = (Text)slotAt(17, screen.menu);
            } else
            {
                firstText = (Text)slotAt(14, screen.menu);
                secondText = (Text)slotAt(15, screen.menu);
            }
            setLabel(firstText, firstLeaf);
            setLabel(secondText, secondLeaf);
            setFocus((Widget)node, engine.game);
            clearNode(node);
            if (screen.action == 6)
            {
                setVisible(false, screen.secondary);
                playAltAnimation(null, screen);
            }
        } else if (screen.action == 14)
        {
            if ((screen.focus instanceof Node) && chainReachesAlt(((Node)screen.focus).kind, (byte)0))
                clearNode((Node)screen.focus);
        } else if (screen.action == 16)
            if(screen.game.count < screen.game.limit)
                screen.target.code = 83;
            else
                screen.target.code = 86;
        if (screen.action == 18)
        {
            boolean goalRunning = !(screen.game.rider.current < 0 || shouldStop(screen.game.rider) || isStalled(screen.game.rider));
            Node list = (Node)screen.focus;
            if (!goalRunning)
                removeChildAt(list, 1, screen);
            else
            {
                Node child = (Node)list.children[1];
                setVisible(true, child);
                setFlag(true, child);
            }
            int rows = screen.game.rider.current >= 0 ? list.childCount : list.childCount - 1;
            int shown = rows;
            if (7 < rows)
                shown = 7;
            int height = 24 * shown - shown;
            Node frame = (Node)nodeAt(0, list);
            setSize(frame.width, (short)height, frame);
            Leaf leaf = (Leaf)nodeAt(1, list);
            setVisible(true, leaf);
            setPosition(leaf.posX, (short)(frame.posY + height + (182 - height - 19) / 2), leaf);
            clearNode(list);
        }
        if (screen.action == 4)
        {
            if (screen.game.moreGames == 0)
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
        if ((i == -123 || i == -127 || i == -126 || i == -128 || i == -125) && (i != -123 || arg != 0) && widget instanceof Node && chainReachesAlt(((Node) widget).kind, (byte) 1))
        {
            Node node = (Node) widget;
            boolean forward = node.boosting;
            boolean ready = node.flag;
            boolean reversed = node.enabled;
            switch (node.state)
            {
                case 3:
                case 21:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Leaf leaf = (Leaf) nodeAt(0, node);
                        setFont(!forward ? screen.plainFont : screen.focusFont, leaf);
                        if (screen.locked && forward)
                            setPosition(screen.overlay.posX, makeShorts(absoluteX(node), absoluteY(node))[1], screen.overlay);
                    }
                    break;

                case 20:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) nodeAt(1, node);
                        Node first = (Node) nodeAt(0, list);
                        Node second = (Node) nodeAt(1, list);
                        setVisible(forward, first);
                        setVisible(forward, second);
                        Frame frame = getSlot(3, true, engine.game);
                        if (screen.locked)
                        {
                            BitmapFont font;
                            if (forward)
                            {
                                font = (BitmapFont) slotAt(1, frame);
                                setPosition((short) (18 + makeShorts(absoluteX(node), absoluteY(node))[0]),
                                        makeShorts(absoluteX(node), absoluteY(node))[1], screen.overlay);
                            } else
                                font = (BitmapFont) slotAt(0, frame);
                            setFont(font, (Leaf) nodeAt(0, node));
                        }
                    }
                    break;

                case 18:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) nodeAt(1, node);
                        Leaf firstLeaf = (Leaf) nodeAt(4,
                                (Node) nodeAt(0, (Node) nodeAt(0, list)));
                        Leaf secondLeaf = (Leaf) nodeAt(4,
                                (Node) nodeAt(0, (Node) nodeAt(1, list)));
                        if (forward)
                        {
                            positionSprite(reversed ? 1 : 0, firstLeaf);
                            positionSprite(reversed ? 1 : 0, secondLeaf);
                        } else
                        {
                            positionSprite(2, firstLeaf);
                            positionSprite(2, secondLeaf);
                        }
                    }
                    break;

                case 4:
                    refreshFrame(screen);
                    break;

                case 2:
                    Leaf leaf = (Leaf) nodeAt(4,
                            (Node) nodeAt(0, node));
                    if (ready)
                        positionSprite(reversed ? 1 : 0, leaf);
                    else
                        positionSprite(2, leaf);
                    break;

                case 5:
                    setVisible(ready, node);
                    if (ready)
                    {
                        Node list = (Node) nodeAt(1, node);
                        Node first = (Node) nodeAt(0, list);
                        Node second = (Node) nodeAt(1, list);
                        setVisible(forward, first);
                        setVisible(forward, second);
                        Frame frame = getSlot(3, true, engine.game);
                        if (screen.locked)
                        {
                            BitmapFont font = forward ? (BitmapFont) slotAt(1, frame)
                                    : (BitmapFont) slotAt(2, frame);
                            if (forward)
                                setPosition(screen.overlay.posX,
                                        (short) (19 + makeShorts(absoluteX(node), absoluteY(node))[1]),
                                        screen.overlay);
                            for (int k = 0; k < list.childCount; k++)
                            {
                                Node item = childAt(k, list);
                                Leaf itemLeaf = (Leaf) nodeAt(0, item);
                                setFont(font, itemLeaf);
                            }

                        }
                    }
                    break;

                case 19:
                    Leaf stateLeaf = (Leaf) nodeAt(4,
                            (Node) nodeAt(0, node));
                    if (ready && forward)
                        positionSprite(reversed ? 1 : 0, stateLeaf);
                    else
                        positionSprite(2, stateLeaf);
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
                        && chainReachesAlt(((Node) widget).kind, (byte) 1))
                {
                    Node target = (Node) widget;
                    if (arg == 1)
                        if (target.state == 21)
                            playAnimation((Text) slotAt(5, screen.menu), screen);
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
                initMenu(true, engine.game);
                screen.loadMenu();
                restoreState(screen, engine.game.state);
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
        RunScreen screen = menu.model;
        Rider rider = engine.game.rider;
        switch (i)
        {
            case 19:
                Node node = (Node) menu.focus;
                i = childAt(node.selected, node).code;
                flag = dispatchOp(i, menu);
                break;

            case 1:
                Rider world = screen.world;
                closeMenu(screen);
                popAction(world);
                if (world.selection == -1)
                {
                    startRound(screen);
                    break;
                }
                performAction(popAction(world), screen);
                break;

            case 63:
                changeLane(rider.delay, rider);
                int j = rider.resetVelocity;
                if (rider.action != j)
                {
                    applyTile(rider);
                    rider.action = j;
                }
                updatePose(screen);
                flag = dispatchOp(64, menu);
                break;

            case 77:
                closeMenu(screen);
                startRound(screen);
                setState((byte) 21, engine.game);
                break;

            case 82:
                closeMenu(screen);
                startRound(screen);
                setState((byte) 23, engine.game);
                break;

            case 57:
                closeMenu(screen);
                performAction(0, screen);
                break;

            case 58:
                closeMenu(screen);
                performAction(1, screen);
                break;

            case 59:
                closeMenu(screen);
                performAction(2, screen);
                break;

            case 61:
                rider.delay = ((Node) menu.focus).selected;
                closeMenu(screen);
                performAction(3, screen);
                break;

            case 64:
                closeMenu(screen);
                startRound(screen);
                break;

            case 65:
                updatePose(screen);
                flag = dispatchOp(64, menu);
                break;

            case 60:
                rider.zones[rider.action].active = true;
                flag = dispatchOp(58, menu);
                break;

            case 66:
                screen.world.mode = 0;
                setVisible(false, screen.unitA);
                Rider owner = screen.world;
                applyTile(owner);
                owner.current = -1;
                break;

            case 67:
                flag = dispatchOp(66, menu);
                flag = dispatchOp(64, menu);
                break;

            case 68:
                flag = dispatchOp(66, menu);
                popAction(rider);
                int k = 58;
                int l = 0;
                for (int slot = 0; slot < 4; slot++)
                    if (isSlotReady(rider.action, slot, rider))
                        l++;
                if (l == 4 && !rider.zones[rider.action].enabled)
                    k = 62;
                else
                {
                    rider.resetVelocity = rider.action;
                    int anchor = rider.reducedLargeBoost;
                    if (rider.action != anchor)
                    {
                        applyTile(rider);
                        rider.action = anchor;
                    }
                }
                flag = dispatchOp(k, menu);
                break;

            case 69:
                int next = 64;
                int laneKind = rider.zones[rider.action].kind;
                if (laneKind == 2)
                    next = 77;
                else if (laneKind == 1)
                    next = 82;
                rider.zones[rider.action].enabled = true;
                if (rider.action == rider.reducedLargeBoost
                        && rider.reducedLargeBoost != 5)
                {
                    rider.reducedLargeBoost++;
                    rider.action = rider.reducedLargeBoost;
                    restoreSlot(slotAt(rider.action * 4 + 0, rider), rider);
                }
                applyTile(rider);
                rider.current = -1;
                if (24 == countGoalsDone(rider) && rider.lastOutcome != 2)
                    rider.lastOutcome = 1;
                flag = dispatchOp(next, menu);
                break;

            case 72:
                if (rider.current >= 0)
                    rider.resetVelocity = rider.action;
                else
                    rider.resetVelocity = rider.reducedLargeBoost;
                flag = dispatchOp(1, menu);
                break;

            case 74:
                rider.resetVelocity = ((Node) menu.focus).selected;
                flag = dispatchOp(1, menu);
                break;

            case 71:
                popAction(rider);
                flag = dispatchOp(1, menu);
                break;

            case 70:
                if (rider.current < 0
                        || rider.action * 4 + rider.current == rider.resetVelocity * 4
                        + rider.delay)
                {
                    flag = dispatchOp(63, menu);
                    break;
                }
                closeMenu(screen);
                performAction(8, screen);
                break;

            case 62:
                closeMenu(screen);
                performAction(7, screen);
                break;

            case 73:
                closeMenu(screen);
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

    public static boolean handleAction(int commandId, GameScreen screen) {
        Game game = screen.game;
        boolean handled = true;
        switch (commandId) {
            case 1:
                if (screen.action == 25) {
                    stopSound(0);
                    Game running = engine.game;
                    if (!running.notified) {
                        Controller clip = running.controller;
                        if (clip != null) {
                            dispatchAll(clip, -116, -1, clip);
                        }
                        running.notified = true;
                    }
                    exit(app);
                    return true;
                }
                setState(peekByte(game), game);
                break;
            case 2:
                if (!game.rider.allowed) {
                    setState((byte) 9, game);
                    break;
                }
                setState((byte) 0, game);
                break;
            case 3:
                setState((byte) 4, game);
                break;
            case 5:
                if (screen.pendingCommand != 0) {
                    screen.pendingCommand = 0;
                    screen.tick = 0;
                    Vibration vibration = game.vibration;
                    for (int i = 0; i < 1; i++) {
                        stopVibration(0, vibration);
                        stopSound(i);
                    }
                    setState((byte) 18, game);
                    break;
                }
                screen.pendingCommand = 5;
                initMenu(true, game);
                setFocus((Widget) game, engine.game);
                break;
            case 6:
                setState((byte) 8, game);
                break;
            case 7:
                setState((byte) 12, game);
                break;
            case 8:
                setState((byte) 13, game);
                break;
            case 9:
                if (screen.game.moreGames != 1) {
                    setState((byte) 26, screen.game);
                    break;
                }
                setState((byte) 17, screen.game);
                break;
            case 10:
                setState((byte) 14, game);
                break;
            case 11:
                setState((byte) 5, game);
                break;
            case 14:
                handled = applyAction(true, screen);
                break;
            case 15:
                handled = applyAction(false, screen);
                break;
            case 16:
                setState((byte) 7, game);
                break;
            case 17:
                setState((byte) 11, game);
                break;
            case 18:
                setState((byte) 0, game);
                break;
            case 19: {
                Node triggered = (Node) screen.focus;
                handled = screen.handleCommand(childAt(triggered.selected, triggered).code);
                break;
            }
            case 20: {
                Node node = (Node) nodeAt(1, childAt(0, (Node) screen.focus));
                Rider rider = game.rider;
                boolean enabled = node.selected == 0;
                applySteering(enabled, true, rider);
                break;
            }
            case 21: {
                boolean enabled = ((Node) nodeAt(1, childAt(1, (Node) screen.focus))).selected == 0;
                boolean confirm = enabled;
                Block block = primaryBlock();
                if (block.loaded != enabled) {
                    block.loaded = enabled;
                    if (!enabled) {
                        stopTimer(block);
                    }
                }
                // give a short vibration when the option is switched on
                if (confirm) {
                    vibrate(200, engine.game.vibration);
                }
                break;
            }
            case 22: {
                Node node = (Node) nodeAt(1, childAt(2, (Node) screen.focus));
                Rider rider = game.rider;
                rider.active = node.selected == 0;
                break;
            }
            case 23:
                setState((byte) 10, game);
                break;
            case 30: {
                Skate skate = app;
                int launched;
                if (moreGamesMode(skate) != 2 && moreGamesMode(skate) != 3) {
                    launched = 0;
                } else {
                    String uri = ((MIDlet) skate).getAppProperty("MoreGames_WAP_URI");
                    int started = 0;
                    String launchEnabled = ((MIDlet) skate).getAppProperty("Browser-Launch-Enabled");
                    if (launchEnabled != null && launchEnabled.equals("1") && uri != null) {
                        try {
                            skate.openOnExit = true;
                            skate.exitUrl = uri;
                            exit(skate);
                            started = 1;
                        } catch (Throwable ignored) {}
                    }
                    launched = started;
                }
                if (launched == 0 && screen.game.moreGames == 3) {
                    setState((byte) 17, screen.game);
                    break;
                }
                setState((byte) 4, screen.game);
                break;
            }
            case 75:
                setState((byte) 22, game);
                break;
            case 76:
                game.rider.complete = true;
                eraseSprites(game);
                break;
            case 81:
                setState((byte) 24, game);
                break;
            case 83:
                eraseSprites(game);
                break;
            case 84:
                game.stackTop -= 2;
                setState(game.stack[game.stackTop], game);
                break;
            case 85:
                setState((byte) 16, game);
                break;
            case 86:
                setState((byte) 0, game);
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
            CodeMatcher matcher = screen.game.rider.cheatCodes;
            if (flag) {
                matcher.lastKey = 0;
                consumed = 0;
            } else {
                matcher.lastKey = index;
                matcher.length = 0;
                if (matcher.complete) {
                    // feed the key to each code sequence and react to the first one that completes
                    int anyMatching = 0;
                    int s = 0;
                    while (s < 3) {
                        CodeMatcher sequence = matcher.sequences[s];
                        boolean finished = false;
                        if (sequence.position < sequence.length && sequence.matching) {
                            if (sequence.codes[sequence.position] != index && sequence.codes[sequence.position] != 0) {
                                sequence.matching = false;
                            } else {
                                sequence.position++;
                                boolean reached = sequence.position == sequence.length;
                                finished = reached;
                                sequence.complete = reached;
                            }
                        }
                        if (!finished) {
                            if (matcher.sequences[s].matching) {
                                anyMatching = 1;
                            }
                            s++;
                            continue;
                        }
                        Rider rider = engine.game.rider;
                        switch ((byte) s) {
                            case 0:
                                if (rider.current >= 0) {
                                    Objective slot = rider.slots[rider.action * 4 + rider.current];
                                    slot.ready = true;
                                    slot.visible = true;
                                }
                                resetChannel((byte) 0, matcher);
                                break;
                            case 1:
                                if (rider.current >= 0) {
                                    Objective slot = currentTileOf(rider);
                                    if (slot != null) {
                                        slot.unlocked = true;
                                    }
                                }
                                resetChannel((byte) 1, matcher);
                                break;
                            case 2:
                                rider.reducedLargeBoost = 5;
                                resetChannel((byte) 2, matcher);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (anyMatching == 0) {
                        matcher.complete = false;
                    }
                    consumed = 1;
                } else if (matcher.matching) {
                    // two entered digits select a level directly
                    matcher.codes[matcher.position] = index;
                    if (matcher.position >= 1) {
                        Rider rider = engine.game.rider;
                        for (int n = 0; n < 3; n++) {
                            if (matcher.sequences[(byte) n].complete) {
                                int[] digits = new int[2];
                                digits[0] = 0;
                                digits[1] = 0;
                                for (int d = 0; d < 2; d++) {
                                    digits[d] = matcher.codes[d] - 7;
                                }
                                int level = 10 * digits[0] + digits[1];
                                if (level < 11) {
                                    switchPhase(level, rider);
                                }
                                matcher.matching = false;
                                resetCodeMatcher(matcher);
                            }
                        }
                    } else {
                        matcher.position++;
                    }
                    consumed = 1;
                } else {
                    consumed = 0;
                }
            }
        }
        if (consumed == 0) {
            if (flag) {
                screen.onRelease(index);
            } else {
                screen.onPress(index);
            }
        }
        switch (index) {
            case 5:
            case 24:
                if (screen.target != null && screen.target.flag) {
                    Node target = screen.target;
                    boolean pressed = !flag;
                    setEnabled(pressed, target);
                }
                break;
            case 6:
                if (flag && screen.action == 23) {
                    screen.handleCommand(5);
                    break;
                }
                if (screen.secondary != null && screen.secondary.flag) {
                    Node secondary = screen.secondary;
                    boolean pressed = !flag;
                    setEnabled(pressed, secondary);
                }
                break;
            case 23:
                if (screen.secondary != null && screen.secondary.flag) {
                    Node secondary = screen.secondary;
                    boolean pressed = !flag;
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
            initHud(screen.game);
            resetCodeMatcher(screen.game.rider.cheatCodes);
        }
        if (screen.action == 6) {
            Game game = screen.game;
            Rider rider = game.rider;
            Text storeName = rider.camera;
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
                if (res.eof && remainingBytes(res) >= 4 && readInt(res) == expectedVersion) {
                    boolean allowed = readByte(res) == 1;
                    rider.allowed = allowed;
                    rider.highLimit = readByte(res);
                    Rider stats = rider.parent;
                    stats.offset = readInt(res);
                    stats.bonus = readInt(res);
                    stats.penalty = readUShort(res);
                    stats.points = readInt(res);
                    for (int k = 0; k < 13; k++) {
                        stats.counters[k] = readUShort(res);
                    }
                    for (int k = 0; k < 24; k++) {
                        Objective piece = rider.slots[k];
                        boolean val = readByte(res) != 0;
                        piece.ready = val;
                        piece.visible = val;
                    }
                    for (int k = 0; k < 10; k++) {
                        rider.history[k] = readByte(res);
                    }
                    rider.selection = readByte(res);
                    boolean complete = readByte(res) == 1;
                    rider.highlighted = complete;
                    int empty;
                    if (rider.selection == -1) {
                        empty = 1;
                    } else {
                        empty = 0;
                    }
                    if (empty == 0 && rider.history[rider.selection] != 6 && rider.history[rider.selection] != 7) {
                        while (true) {
                            int drained;
                            if (rider.selection == -1) {
                                drained = 1;
                            } else {
                                drained = 0;
                            }
                            if (drained != 0) {
                                break;
                            }
                            popAction(rider);
                        }
                    }
                    if (rider.highlighted) {
                        int[] history = rider.history;
                        int next = rider.selection + 1;
                        rider.selection = next;
                        history[next] = 6;
                    }
                    rider.action = readByte(res);
                    rider.current = readByte(res);
                    rider.reducedLargeBoost = readByte(res);
                    for (int k = 0; k < 6; k++) {
                        Zone lane = rider.zones[k];
                        boolean val = readByte(res) != 0;
                        lane.enabled = val;
                    }
                    for (int k = 0; k < 6; k++) {
                        Zone lane = rider.zones[k];
                        lane.active = readByte(res) != 0;
                    }
                    rider.resetVelocity = rider.action;
                    rider.delay = rider.current;
                    Block block = primaryBlock();
                    boolean blockLoaded = readByte(res) == 1;
                    if (block.loaded != blockLoaded) {
                        block.loaded = blockLoaded;
                        if (!blockLoaded) {
                            stopTimer(block);
                        }
                    }
                    rider.active = readByte(res) == 1;
                    rider.complete = readByte(res) == 1;
                    rider.frame = readByte(res);
                    rider.lastIndex = readByte(res);
                    rider.targetColumn = readByte(res);
                    rider.lastOutcome = readByte(res);
                } else {
                    resetLanes(rider);
                }
                finishWrite(res);
            }
            if (game.rider.complete) {
                queuePhase((byte) 20, game);
            }
            if (!game.rider.active) {
                queuePhase((byte) 16, game);
            }
        }
        finishLoad(screen);
    }

    public static void bindAssets(GameScreen screen) {
        screen.selection = (Node) slotAt(0, screen.menu);
        screen.target = (Node) slotAt(1, screen.menu);
        screen.secondary = (Node) slotAt(2, screen.menu);
        if (screen.action == 0) {
            Frame frame = getSlot(1, true, screen.game);
            for (int i = 0; i < 11; i++) {
                screen.buttons[i] = (Text) slotAt(120 + i, frame);
            }
        }
        if (screen.action == 8) {
            Leaf[] labels = new Leaf[5];
            for (int i = 0; i < 5; i++) {
                labels[i] = new Leaf(0);
            }
            Node panel = (Node) slotAt(8, screen.menu);
            for (int i = 0; i < 5; i++) {
                labels[i] = (Leaf) slotAt(3 + i, screen.menu);
            }
            Frame frame = getSlot(1, true, screen.game);
            for (int i = 0; i < 13; i++) {
                screen.extraButtons[i] = (Text) slotAt(131 + i, frame);
            }
            Rider stats = screen.game.rider.parent;
            Leaf damageLabel = labels[0];
            setLabel(new Text(stats.bonus), damageLabel);
            Leaf bonusLabel = labels[1];
            setLabel(new Text(stats.penalty), bonusLabel);
            Leaf comboLabel = labels[2];
            setLabel(new Text(stats.points), comboLabel);
            int topIndex = 0;
            short topCount = 0;
            for (int i = 0; i < 13; i++) {
                if (stats.counters[i] > topCount) {
                    topCount = stats.counters[i];
                    topIndex = i;
                }
            }
            Leaf topLabel = labels[3];
            setLabel(new Text(screen.extraButtons[topIndex]), topLabel);
            Text percent = new Text(countGoalsDone(screen.game.rider) * 100 / 24);
            appendBytes(fromJavaString("%").bytes, percent);
            setLabel(percent, labels[4]);
            relayout(panel);
        }
        bindSelection(screen, screen.selection);
        if (!screen.game.rider.crashed && screen.action != 0) {
            initMenu(false, engine.game);
        }
    }

    public static Frame getSlot(int index, boolean flag, Game game) {
        Frame frame = game.frames[index];
        if (frame == null) {
            switch (index) {
                case 0:
                case 1:
                    {
                        Frame baseFrame = game.library;
                        int first = 79;
                        switch (game.rider.tier) {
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
                        frame = newFrameWithParent(index - 0 + first, baseFrame);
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
                    frame = newFrameWithParent(index, game.library);
                    break;
                case 42:
                    frame = createFrame(42, flag, 21 + game.rider.frame, 80, game);
                    break;
                case 43:
                    frame = createFrame(43, flag, 27 + game.rider.lastIndex, 80, game);
                    break;
                case 44:
                    frame = createFrame(44, flag, 33 + game.rider.targetColumn, 80, game);
                    break;
                case 45:
                    frame = createFrame(45, flag, 42, 43, 44, game);
                    break;
                case 46:
                case 47:
                case 48:
                    frame = createFrame(index, false, 41, 80, game);
                    break;
                case 49:
                    frame = createFrame(49, flag, 51, 5, game);
                    break;
                case 50:
                    frame = buildFrame(50, flag, 45, 3, 5, 40, 39, 1, 51, 41, game);
                    break;
                case 51:
                    frame = createFrame(51, flag, 0, 80, game);
                    break;
                case 52:
                    frame = createFrame(52, flag, 5, 51, game);
                    break;
                case 53:
                    frame = createFrame(53, flag, 3, 4, 51, 5, game);
                    break;
                case 54:
                    frame = createFrame(54, flag, 3, 5, 4, 1, 39, game);
                    break;
                case 55:
                    frame = createFrame(55, flag, 3, 4, 5, game);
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
                        frame = createFrame(index, false, 6, 46, last, game);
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
                        frame = createFrame(index, false, 6, 41, 46, last, game);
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
                    frame = createFrame(index - 67 + 67, flag, 3, 4, 5, 51, 1, game);
                    break;
                case 76:
                    frame = createFrameSized(76, flag, 3, 4, 5, 51, 1, 40, 45, game);
                    break;
                default:
                    break;
            }
            game.frames[index] = frame;
        }
        if (!isLeaf(frame)) {
            int busy;
            if (frame.state != 6 && frame.state != 0) {
                busy = 1;
            } else {
                busy = 0;
            }
            if (busy == 0) {
                Runtime.getRuntime().gc();
                if (flag) {
                    Vector queue = engine.loadQueue;
                    frame.state = 1;
                    queue.addElement(frame);
                } else {
                    frame.state = 1;
                    releaseFrame(frame);
                }
            }
        }
        return frame;
    }
	
	public static void writeState(Game game)
	{
		if (game.state != 1)
		{
			if (game.stage != 6)
			{
				Rider rider = game.rider;
				Resource res = new Resource(rider.camera, (byte)1, 0);
				writeChecksum(expectedVersion, res);
				writeByte((byte)(rider.allowed ? 1 : 0), res);
				writeByte((byte)rider.highLimit, res);
				Rider saved = rider.parent;
				writeChecksum(saved.offset, res);
				writeChecksum(saved.bonus, res);
				writeShort((short)saved.penalty, res);
				writeChecksum(saved.points, res);
				for (int idx = 0; idx < 13; idx++)
				{
					writeShort(saved.counters[idx], res);
				}
				for (int idx = 0; idx < 24; idx++)
				{
					writeByte((byte)(rider.slots[idx].ready ? 1 : 0), res);
				}
				for (int idx = 0; idx < 10; idx++)
				{
					writeByte((byte)rider.history[idx], res);
				}
				writeByte((byte)rider.selection, res);
				writeByte((byte)(rider.highlighted ? 1 : 0), res);
				writeByte((byte)rider.action, res);
				writeByte((byte)rider.current, res);
				writeByte((byte)rider.reducedLargeBoost, res);
				for (int idx = 0; idx < 6; idx++)
				{
					writeByte((byte)(rider.zones[idx].enabled ? 1 : 0), res);
				}
				for (int idx = 0; idx < 6; idx++)
				{
					writeByte((byte)(rider.zones[idx].active ? 1 : 0), res);
				}
				writeByte((byte)(primaryBlock().loaded ? 1 : 0), res);
				writeByte((byte)(rider.active ? 1 : 0), res);
				writeByte((byte)(rider.complete ? 1 : 0), res);
				writeByte((byte)rider.frame, res);
				writeByte((byte)rider.lastIndex, res);
				writeByte((byte)rider.targetColumn, res);
				writeByte((byte)rider.lastOutcome, res);
				finishWrite(res);
			}
		}
	}
	
	private static void checkTrigger(int childIndex, Rider rider, ViewState view, int id, int amount, int event, int total, Objective node)
	{
		Objective target = node.children[childIndex];
		int value = amount;
		if (event == 3 && (target.count == 3 || target.count == 4))
		{
			node.count += amount;
			value = node.count;
		}
		else if (event == 22 && target.count == 13)
		{
			// each input sets its own bit in the node's count
			if (amount == 2)
			{
				value = 8;
			}
			else if (amount == 4)
			{
				value = 2;
			}
			else if (amount == 1)
			{
				value = 4;
			}
			else
			{
				value = 0;
			}
			node.count |= value;
			value = node.count;
			
		}
		
		else if (event == 11 && accepts(id, target))
		{
			
			if (target.count == 23)
			{
				node.count++;
				value = node.count;
			}
			else if (target.count == 24)
			{
				node.count = node.count | (1 << id);
				value = node.count;
			}
		}
		
		int cur = value;
		
		switch (event)
		{
		
		case 0:
		case 1:
		case 2:
		case 14:
		case 18:
		case 19:
		case 20:
		case 21:
			if (target.count == event)
			{
				target.active = true;
			}
			break;
		
		case 3:
			if (target.count == 3 || target.count == 4)
			{
				if (target.amount <= cur)
				{
					target.active = true;
				}
			}
			else if (target.count == 15)
			{
				if (total >= target.amount)
				{
					target.active = true;
				}
			}
			break;
		
		case 5:
			if (target.state == view && accepts(id, target))
			{
				if (target.count == 7)
				{
					setOwnerFlag(false, target);
					target.active = true;
				}
				else if (target.count == 6)
				{
					setOwnerFlag(true, target);
					target.active = true;
				}
				else if (target.count == 17 && rider.delayBonus - rider.savedDelayBonus >= target.amount)
				{
					target.active = true;
					engine.game.rider.hidden = true;
				}
				
				if (target.active)
				{
					for (int fi = 0; fi < target.index; fi++)
					{
						target.states[fi].enabled = false;
					}
				}
			}
			break;
		case 11:
			if (accepts(id, target))
			{
				
				if (target.count == 11 || target.count == 25)
				{
					target.active = true;
				}
				else if (target.count == 23 && value >= target.amount)
				{
					target.active = true;
				}
				else if (target.count == 24 && bitCount(cur) >= target.amount)
				{
					target.active = true;
				}
			}
			
			break;
		case 22:
			if (target.count == 13)
			{
				if ((byte)value == 14)
				{
					target.active = true;
				}
			}
			else if (target.count == 22)
			{
				target.active = true;
			}
			break;
		
		}
		
		
		if (event == 3 && node.done && !target.active)
		{
			
			node.count = 0;
		}
	}

	public static void handleMenuInput(boolean backward, RunScreen screen)
	{
		Rider rider = screen.player;
		int mode = rider.mode;
		int action = rider.trick;
		boolean isJump = false;
		switch (mode)
		{
			case 0:
			case 1:
			case 2:
		
				if (action == 1 || action == 6)
				{
					isJump = true;
				}
				if ((isJump || isLandingState(action)))
		{
			if (screen.firstFrame)
			{
				screen.firstFrame = false;
				int dir;
						if (backward)
				{
					dir = -1;
				}
				else
				{
					dir = 1;
				}
				
				if (canJump(rider))
				{
						if (dir == rider.direction)
					{
								if (rider.trick == 1 || rider.trick == 6)
					{
						spawnAt(null, 0, 0, 18, -1, engine.game.rider);
					}
					else
					{
						spawnAt(null, 0, 0, 19, -1, engine.game.rider);
					}
					
					if (rider.trick == 1 || rider.trick == 6)
					{
						rider.current = decayToward(rider.current, 10, 700);
						rider.columnShift = decayToward(rider.columnShift, 10, 700);
					}
					else
					{
						rider.current = decayToward(rider.current, 15, 700);
						rider.columnShift = decayToward(rider.columnShift, 15, 700);
					}
					
					updateBoostState(rider);
						}
					else
					{
						rider.lowLimit = 1;
					}
				
					rider.startTime = (int)System.currentTimeMillis();
				}
			}
				}
				else if (moveLane(backward, screen.started, screen.world))
				{
					screen.heldAction = backward ? 1 : 2;
				}
				else
				{
					if (screen.started)
					{
						screen.started = rider.trick != 11;
					}
				}
				break;
			
			case 5:
				return;
		}
	}


	private static boolean applyAction(boolean confirm, GameScreen screen)
	{
		
		switch (screen.action)
		{
			case 5:
				if (confirm)
				{
					setState((byte)15, screen.game);
				}
				else
				{
					setState(peekByte(screen.game), screen.game);
				}
				return true;
			case 6:
				applySteering(confirm, false, screen.game.rider);
				refreshFrame(screen.game);
				return true;
			case 7:
				if (confirm)
				{
					clearState(screen.game.rider);
					clearFrame(45, screen.game);
					clearFrame(42, screen.game);
					clearFrame(43, screen.game);
					clearFrame(44, screen.game);
					screen.game.rider.locked = true;
					setState((byte)4, screen.game);
					
					
				}
				else
				{
					setState(peekByte(screen.game), screen.game);
				}
				return true;
			case 9:
				if (!confirm)
				{
					resetLanes(screen.game.rider);
					clearFrame(45, screen.game);
					clearFrame(42, screen.game);
					clearFrame(43, screen.game);
					clearFrame(44, screen.game);
					if(screen.game.rider.active)
					{
						screen.handleCommand(85);
					}
					else
					{
						setState((byte)0, screen.game);
					}
					
				}
				else
				{
					screen.game.rider.allowed = true;
					setState((byte)0, screen.game);
				}
				return true;
			
			case 10:
				
				if (confirm)
				{
					screen.game.rider.selected = true;
					screen.handleCommand(18);
				}
				else
				{
					setState(peekByte(screen.game), screen.game);
				}
				return true;
			case 11:
				if (confirm)
				{
					screen.handleCommand(3);
				}
				else
				{
					setState(peekByte(screen.game), screen.game);
				}
				return true;
			case 26:
				if (confirm)
				{
					return screen.handleCommand(30);
				}
				setState(peekByte(screen.game), screen.game);
				return true;
		}
		
		return false;
	}
	

	
	
	public static void loadSlotFrame(int index, GameScreen screen)
	{
		Node focus = (Node)screen.focus;
				
		FrameData frameData = null;
		Leaf leaf = (Leaf)slotAt(9 + index, screen.menu);
		switch (index)
		{
			case 0:
				frameData = (FrameData)slotAt(12 + ((Node)nodeAt(1, childAt(0, focus))).selected, screen.menu);
				break;
			case 1:
			{
				Node node = (Node)nodeAt(1, childAt(1, focus));
				frameData = (FrameData)slotAt(node.selected + 18, screen.menu);
				int selected = node.selected;
				Node listNode = (Node)slotAt(8, screen.menu);				
				if (selected >= 2) {					
					setVisible(true, (Widget)(Node)slotAt(8, screen.menu));
					positionSprite(selected - 2, (Leaf)nodeAt(1, listNode));		
				} else {
					setVisible(false, (Widget)(Node)slotAt(8, screen.menu));					
				}
				break;
			}
								
			case 2:
				frameData = (FrameData)slotAt(24 + ((Node)nodeAt(1, childAt(2, focus))).selected, screen.menu);
				break;
		}
		
		leaf.image = frameData;
		if (leaf.image != null && !leaf.loaded && !leaf.hidden)
		{
			setSize(leaf.image.width, leaf.image.height, leaf);
		}
	}

	
	
	
	private static void readFrameImage(Frame source, FrameData image)
	{
		int size;
		switch (image.type)
		{
			case 4:
			{
				image.coords = (short[])readValue((byte)7, false, false, source);
				image.parent = (FrameData)readValue((byte)-21, true, false, source);
				image.image = image.parent.image;
				image.width = image.parent.width;
				image.height = image.parent.height;
				break;
			}

			case 1:
			{
				size = intValue(source);
				
				int dataSize = size;
				short paletteSize = readShortValue(source);
				short alphaSize = readShortValue(source);
				boolean keep = hasValue(source);
				int total = 33;
				int extra = paletteSize * 3;
				
				if (paletteSize > 0)
				{
					extra += 12;
					total += extra;
				}
				
				if (alphaSize > 0)
				{
					total += alphaSize + 12;
					dataSize -= alphaSize + 4;
				}
				
				byte[] bs = new byte[total + ((4 + dataSize - 21) + 10 + 4)];
				
				int idx = readInto(source, 17, bs, writeString("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", bs, 0));
				idx += extra;
				
				if (alphaSize > 0)
				{
					bs[idx++] = 0;
					bs[idx++] = 0;
					bs[idx++] = (byte)(alphaSize >>> 8);
					bs[idx++] = (byte)(alphaSize & 255);
					idx = readInto(source, alphaSize + 4, bs, writeString("\u7452\u4e53", bs, idx));
					
				}
				
				idx = readInto(source, 4, bs, idx);
				idx = readInto(source, dataSize - 21, bs, writeString("\u4944\u4154", bs, idx));
				writeString("\u0000\u0000\u4945\u4e44\uae42", bs, idx);
				byte[] tail = (byte[])readValue((byte)4, false, false, source);
				buildImage(bs, tail, image);
				
				if (!keep)
				{
					bs = null;
				}
				
				image.data = bs;
				break;
			}

			default:
			{
				FrameData base = (FrameData)readValue((byte)-21, true, false, source);
				image.height = base.height;
				image.width = base.width;
				byte[] bs = (byte[])readValue((byte)4, false, false, source);
				buildImage(base.data, bs, image);
				image.data = null;
			}
		}
	}

	public static void closeMenu(RunScreen screen)
	{
		if (screen.overlayMenu == null)
		{
			return;
		}

		if (isAncestor(engine.game.focus, screen.overlayMenu.focus))
		{
			setFocus((Widget)screen, engine.game);
		}

		screen.spawnTimer = 0;
		screen.faceIndex = 6;
		
		if (screen.overlayMenu == null)
		{
			int nextFaceIndex = 5;
			
			if (screen.world.mode == 1)
			{
				nextFaceIndex = 2;
			}
			else if (screen.player.mode == 2)
				{
					nextFaceIndex = 3;
				}
				else if ((screen.player.mode == 0 || screen.player.mode == 1) && !screen.player.finished)
				{
					nextFaceIndex = 1;
				}
				else if (screen.player.mode == 5)
				{
					nextFaceIndex = 0;
				}
				
			if (nextFaceIndex != screen.faceIndex)
			{
				screen.faceIndex = nextFaceIndex;
				playAnimation(screen.faceTiles[screen.faceIndex], screen);
			}
		}

		screen.target.code = 0;
		playAnimation((Text)slotAt(7, screen.menu), screen);
		screen.secondary.code = 5;
		setVisible(false, (Widget)screen.timerHud);
		Menu menu = screen.overlayMenu;

		if (menu.owner != null)
		{
			setParent(null, (Widget)menu.owner);
		}

		if (menu.first != null)
		{
			setParent(null, (Widget)menu.first);
		}

		if (menu.second != null)
		{
			setParent(null, (Widget)menu.second);
		}

		setParent(null, (Widget)screen.overlayMenu);
		screen.overlayMenu = null;
		engine.game.offset = 0;
		Objective node = currentTileOf(screen.world);
		if (null != node && node.amount > 0)
		{
			updateClock(true, screen);
		}
		
		screen.world.board.enabled = false;
	}
	
	// Adds a rectangle to at most three tracked regions, merging regions when full.
	public static void mergeRect(short left, short top, short width, short height, Surface pack)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		else
		{
			boolean merge = false;
			short bestX = 0;
			short bestY = 0;
			short bestW = 0;
			short bestH = 0;
			int bestWaste = 2000000;
			int idxA = 0;
			int idxB = 1;
			int newRegionArea = width * height;
			int[] areaTable = pack.areas;
			int n = pack.count;
			
			for (int i = 0; i < n; i++)
			{
				short regionX = pack.xs[i];
				short regionY = pack.ys[i];
				short regionW = pack.widths[i];
				short regionH = pack.heights[i];
				short minX = left;
				if (regionX < left)
				{
					minX = regionX;
				}
				short minY = top;
				if (regionY < top)
				{
					minY = regionY;
				}
				short regionRight = (short)(regionX + regionW);
				short maxX = (short)(left + width);
				if (regionRight > maxX)
				{
					maxX = regionRight;
				}
				short uw = (short)(maxX - minX);
				short regionBottom = (short)(regionY + regionH);
				short maxY = (short)(top + height);
				if (regionBottom > maxY)
				{
					maxY = regionBottom;
				}
				short uh = (short)(maxY - minY);
				int unionArea = uw * uh;
				int waste = unionArea - (pack.areas[i] + newRegionArea);
				
				if (waste <= pack.slack)
				{
					pack.xs[i] = minX;
					pack.ys[i] = minY;
					pack.widths[i] = uw;
					pack.heights[i] = uh;
					areaTable[i] = unionArea;
					return;
				}
				else if (unionArea < bestWaste)
				{
					bestWaste = unionArea;
					bestX = minX;
					bestY = minY;
					bestW = uw;
					bestH = uh;
					idxA = i;
				}
			}
			
			if (n < 3)
			{
				pack.xs[n] = left;
				pack.ys[n] = top;
				pack.widths[n] = width;
				pack.heights[n] = height;
				areaTable[n] = width * height;
				pack.count++;
				return;
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					for (int j = i + 1; j < 3; j++)
					{
						short mergedMinX = pack.xs[j];
						if (pack.xs[i] < pack.xs[j])
						{
							mergedMinX = pack.xs[i];
						}
						short mergedMinY = pack.ys[j];
						if (pack.ys[i] < pack.ys[j])
						{
							mergedMinY = pack.ys[i];
						}
						short rightI = (short)(pack.xs[i] + pack.widths[i]);
						short mergedRightX = (short)(pack.xs[j] + pack.widths[j]);
						if (rightI > mergedRightX)
						{
							mergedRightX = rightI;
						}
						short mergedW = (short)(mergedRightX - mergedMinX);
						short bottomI = (short)(pack.ys[i] + pack.heights[i]);
						short mergedBottomY = (short)(pack.ys[j] + pack.heights[j]);
						if (bottomI > mergedBottomY)
						{
							mergedBottomY = bottomI;
						}
						short mergedH = (short)(mergedBottomY - mergedMinY);
						int mergedArea = mergedW * mergedH;
						
						if (mergedArea < bestWaste)
						{
							merge = true;
							bestWaste = mergedArea;
							bestX = mergedMinX;
							bestY = mergedMinY;
							bestW = mergedW;
							bestH = mergedH;
							idxA = i;
							idxB = j;
						}
					}
				}
				
				pack.xs[idxA] = bestX;
				pack.ys[idxA] = bestY;
				pack.widths[idxA] = bestW;
				pack.heights[idxA] = bestH;
				areaTable[idxA] = bestWaste;
				
				if (merge)
				{
					pack.xs[idxB] = left;
					pack.ys[idxB] = top;
					pack.widths[idxB] = width;
					pack.heights[idxB] = height;
					areaTable[idxB] = width * height;
				}
				
				return;
			}
		}
	}
	
	public static void moveSelection(int dir, boolean wrap, Node list)
	{
		if (list.mode != 0)
		{
			int start = list.selected;
			int idx = start;
			int count = list.childCount;
			boolean circular = list.wrap;
			boolean skipDisabled = list.skipDisabled;
			
			do
			{
				idx += dir;
				
				int prev = idx;
				
				if (idx < 0)
				{
					idx = count - 1;
				}
				
				if (idx >= count)
				{
					idx = 0;
				}
				
				if (circular)
				{
					if (idx == start)
					{
						break;
					}
				}
				else if (idx != prev)
				{
					idx = prev - dir;
					
					if (skipDisabled && !((Node)list.children[idx]).flag)
					{
						idx = list.selected;
					}
					
					break;
				}
			} while (skipDisabled && !((Node)list.children[idx]).flag);
			
			if (wrap)
			{
				if (list.lastSelected != list.selected)
				{
					list.selected = list.lastSelected;
				}
				
				select(idx, true, list);
				dispatchAll(list, -112, 0, list);
			}
			else
			{
				list.selected = idx;
			}
			
			return;
		}
		else
		{
			int found = -1;
			short[] offset = new short[2];
			Widget[] items = list.children;
			
			if (dir == 1)
			{
				for (int i = 0; i < list.childCount; i++)
				{
					computeOffset(offset, items[i], true, list.parent);
					
					if (offset[1] > 0 && items[i].visible)
					{
						found = i;
						break;
					}
				}
			}
			else
			{
				for (int i = list.childCount - 1; i >= 0; i--)
				{
					computeOffset(offset, items[i], false, list.parent);
					
					if (offset[1] < 0 && items[i].visible)
					{
						found = i;
						break;
					}
				}
			}
			
			if (found >= 0)
			{
				Widget item = items[found];
				
				if (item instanceof Leaf && chainReaches(((Leaf)item).kind, (byte)0))
				{
					BitmapFont font = ((Leaf)items[found]).font;
					Node parent = list.parent;
					
					int extent = lineHeight(font);
					moveNode((short)0, (short)(dir * (lineHeight(font) + extent)), parent);
				}
				else
				{
					Node parent = list.parent;
					Widget target = items[found];
					alignTo(target, dir == 1, parent);
				}
				
				clearSelection(list);
				dispatchAll(list, -112, 0, list);
				return;
			}
			else
			{
				return;
			}
		}
	}

	/**
	 * Fills the given rectangle with repeated tiles of the frame, clipped to the canvas.
	 */
	public static void drawTiled(FrameData frame, short tileW, short tileH, short insetX, short insetY, short srcX,
		short srcY, short maxW, short maxH, short x, short y, short width, short height, Surface canvas)
	{
		short originX = canvas.originX;
		short originY = canvas.originY;
		short left = (short)(x + originX);
		short top = (short)(y + originY);
		int clipRight = canvas.clipX + canvas.clipWidth;
		int right = left + width;
		int clipBottom = canvas.clipY + canvas.clipHeight;
		int bottom = top + height;
		if(canvas.clipX > left)
		{
			left = canvas.clipX;
		}

		if(canvas.clipY > top)
		{
			top = canvas.clipY;
		}

		if(clipRight < right)
		{
			right = clipRight;
		}

		if(clipBottom < bottom)
		{
			bottom = clipBottom;
		}

		short visibleW = (short)(right - left);
		short visibleH = (short)(bottom - top);
		if(visibleW > 0 && visibleH > 0)
		{
			// whole rows are visible, so tiles starting on a tile boundary may be marked aligned
			boolean fullRows = y + originY == top && height == visibleH;
			int startX = left - originX;
			int endX = (short)(left + visibleW - 1) - originX;
			int endY = (short)(top + visibleH - 1) - originY;
			int doneY = 0;
			int rowY = top - originY;
			while(rowY <= endY)
			{
				int doneX = 0;
				int offY = (rowY - y) % tileH;
				short rowH = (short)(tileH - offY);
				short stepY = (short)(visibleH - doneY);
				if(rowH < stepY)
				{
					stepY = rowH;
				}

				short availableH = (short)(stepY - insetY);
				short drawH = maxH;
				if(availableH < maxH)
				{
					drawH = availableH;
				}

				int tileX = startX;
				while(tileX <= endX)
				{
					int offX = (tileX - x) % tileW;
					short colW = (short)(tileW - offX);
					short stepX = (short)(visibleW - doneX);
					if(colW < stepX)
					{
						stepX = colW;
					}

					short availableW = (short)(stepX - insetX);
					short drawW = maxW;
					if(availableW < maxW)
					{
						drawW = availableW;
					}

					canvas.aligned = fullRows && tileX >= startX && tileX + tileW < endX && offX == 0;
					drawRegion(frame, (short)(tileX + insetX), (short)(rowY + insetY), (short)(srcX + offX),
						(short)(srcY + offY), drawW, drawH, canvas);
					tileX += stepX;
					doneX += stepX;
				}

				rowY += stepY;
				doneY += stepY;
			}

			canvas.aligned = false;
		}
	}

	public static void refreshFrame(GameScreen lane)
	{
		byte type = lane.mode;
		if(type != 10)
		{
			if(type != 1)
			{
				return;
			}

			Node focus = (Node)lane.focus;
			int rowIndex = focus.selected;
			if(rowIndex != lane.score)
			{
				if(rowIndex != -1)
				{
					initNode((Node)nodeAt(1, childAt(rowIndex, focus)));
				}

				lane.score = rowIndex;
			}

			return;
		}

		Node focus = (Node)lane.focus;
		if(lane.action == 12)
		{
			Node row = (Node)nodeAt(1, childAt(0, focus));
			selectIndex(lane.game.rider.steering ? 0 : 1, row);
			row = (Node)nodeAt(1, childAt(1, focus));
			selectIndex(hasFocus() ? 0 : 1, row);
			row = (Node)nodeAt(1, childAt(2, focus));
			selectIndex(lane.game.rider.active ? 0 : 1, row);
		}
	}

	/**
	 * Returns true if the target is flagged and its score lies close enough to the
	 * score of the rider's anchor.
	 *
	 * @param rider
	 *            the skater
	 * @param radius
	 *            detection radius
	 * @param target
	 *            the node to check reach against
	 */
	public static boolean isWithinReach(Rider rider, int radius, ViewState target)
	{
		if((target.flags & 2) != 0)
		{
			if(target.scrollY < 163840)
			{
				return false;
			}

			int xDist = extentX(target) - extentX(rider.anchor);
			if(xDist < 0)
			{
				xDist = -xDist;
			}

			int maxRange = radius + 65536;
			if(maxRange > 196608)
			{
				maxRange = 196608;
			}

			return xDist < maxRange;
		}
		return false;
	}

	private static void computeOffset(short[] out, Widget widget, boolean preferEnd, Node stop)
	{
		int overhangX = 0;
		int overhangY = 0;
		int offX = 0;
		int offY = 0;
		Node node = widget.parent;
		while(node != null && node != stop)
		{
			offX += node.posX - node.scrollX;
			offY += node.posY - node.scrollY;
			node = node.parent;
		}

		if(node == null)
		{
			out[0] = 0;
			out[1] = 0;
			return;
		}

		offX = offX + widget.posX - stop.scrollX;
		offY = offY + widget.posY - stop.scrollY;

		int endX = offX + widget.width - stop.width;
		int endY = offY + widget.height - stop.height;

		boolean width = widget.width > stop.width;
		boolean height = widget.height > stop.height;

		if(offX < 0 || width)
		{
			overhangX = offX;
		}

		if((preferEnd || (offX >= 0 && !width)) && endX > 0)
		{
			overhangX = endX;
		}

		if(offY < 0 || height)
		{
			overhangY = offY;
		}

		if((preferEnd || (offY >= 0 && !height)) && endY > 0)
		{
			overhangY = endY;
		}

		out[0] = (short)overhangX;
		out[1] = (short)overhangY;
	}

	public static void measureText(boolean useAdvance, Leaf leaf)
	{
		BitmapFont font = leaf.font;
		Text str = leaf.text;
		if(str != null && font != null && (!leaf.wrap || leaf.lineStarts != null))
		{
			short[] sizes = new short[leaf.lineCount];
			int total = stringLength(str.bytes);
			BitmapFont charset = font.parent;
			final FrameData fd = font.owner;
			int len = total;
			int glyphCount = 0;
			int pos = 0;
			if(total < 0)
			{
				len = stringLength(str.bytes);
			}

			if(len > 0)
			{
				// Trim line breaks and unknown glyphs from the end
				boolean firstChar = true;
				byte ch;
				do
				{
					ch = str.bytes[len - 1];
				} while((ch == -1 || ch == '\n' || findEntry(ch, charset) == 255) && --len > 0);

				while(len-- > 0)
				{
					byte c = str.bytes[pos++];
					glyphCount += frameOffset(fd, c, firstChar, len <= 0, useAdvance, charset);
					firstChar = false;
				}
			}

			sizes[0] = (short)glyphCount;
			leaf.widths = sizes;
		}
	}

	private static void readNode(Frame data, Node node)
	{
		int count;

		switch(node.kind)
		{
			case 1 :
			{
				node.readHeader(data);
				node.content = (Widget)readValue((byte)0xC5, true, false, data);
				if(node.content != null)
				{
					setParent(node, node.content);
				}
				node.code = readNumber(data);
				node.state = readNumber(data);
				node.extra = readNumber(data);
				node.minLen = readByteValue(data);
				node.flags = readByteValue(data);
				break;
			}

			case 0 :
			{
				readLinks(data, node);
				break;
			}

			case 2 :
			{
				readLinks(data, node);
				count = readCount(data);
				node.mode = (byte)readNumber(data);
				node.extra = readNumber(data);
				if(count >= 0)
				{
					selectIndex(count, node);
				}
				break;
			}

			default :
				node.readHeader(data);
				break;
		}
	}

	/**
	 * Updates the label state of a slot from its range check and from whether it is
	 * the selected slot of the menu.
	 *
	 * @param slotIndex the slot index to update
	 */
	public static void updateFocus(int slotIndex, Menu menu)
	{
		Frame data = getSlot(54, true, engine.game);
		Game game = engine.game;
		Rider skate = game.rider;
		Leaf label = (Leaf)slotAt(29 + slotIndex, data);

		if(isSlotReady(skate.resetVelocity, slotIndex, skate))
		{
			positionSprite(3, label);
		}
		else
		{
			positionSprite(2, label);
		}

		if(slotIndex == ((Node)menu.focus).selected)
		{
			if(isSlotReady(skate.resetVelocity, slotIndex, skate))
			{
				positionSprite(1, label);
				return;
			}

			positionSprite(0, label);
		}
	}

	private static void setupSlot(Text text, Text secondaryLabel, int secondaryCode, Text targetLabel, int targetCode, Menu menu)
	{
		Frame stream = getSlot(54, true, engine.game);

		menu.first = (Node)slotAt(13, stream);

		setParent(menu.layout, menu.first);

		menu.focus = childAt(0, menu.first);

		Leaf st = (Leaf)slotAt(19, stream);
		setLabel(new Text(text), st);

		playAltAnimation(secondaryLabel, menu.panel);
		playAnimation(targetLabel, menu.panel);

		menu.panel.target.code = (byte)targetCode;
		menu.panel.secondary.code = (byte)secondaryCode;
	}

	public static void openStore(Text path, byte mode, int size, boolean bufferWrite, Resource r)
	{
		r.scratch = new byte[4];
		r.mode = mode;
		r.limit = -1;
		r.name = new Text(path);
		switch(r.mode)
		{
			case 0 :
			{
				if(r.limit < 0)
				{
					// size of the most recently added record
					Text header = r.name;
					int recordSize = 0;
					RecordStore store = null;
					try
					{
						store = RecordStore.openRecordStore(toJavaString(header), true);
						recordSize = store.getRecordSize(store.getNextRecordID() - 1);
					}
					catch(Throwable e)
					{
					}

					try
					{
						if(store != null)
						{
							store.closeRecordStore();
						}
					}
					catch(Throwable e)
					{
					}

					r.limit = recordSize;
				}

				r.end = r.limit;
				r.data = new byte[r.end];

				int len;
				if((r.data = readOrWriteRecord(r.name, (byte[])null, 0, false)) == null)
				{
					// Could not load buffer
					len = -1;
				}
				else
				{
					// Buffer loaded
					r.end = r.data.length;
					r.limit = r.end;
					len = r.end;
					r.length = len;
					r.position = headerSize();
				}

				if(len == -1)
				{
					r.eof = false;
					return;
				}

				// Work out the checksum and compare it to the value read from the start of the buffer
				int checksum = (int)crc32(r.data, headerSize(), r.length - headerSize());
				r.position = 0;

				int expected = readInt(r);

				r.position = headerSize();
				r.eof = checksum == expected;
				return;
			}

			case 1 :
			case 2 :
			{
				int headerLen = headerSize();
				r.end = size + headerLen;
				r.data = new byte[r.end];
				r.limit = headerLen;
				r.position = headerLen;
				r.length = headerLen;
				r.eof = true;
				break;
			}

			default :
				break;
		}
	}

	public static void computeCamera(Node topNode, Node bottomNode, Camera out)
	{
		final int skView = engine.game.rider.active ? 32768 : 45875;
		out.offsetY = (short)((skView * (topNode.height - 64) >> 16) + 64);
		out.startY = topNode.posY;
		out.widthDelta = (short)(bottomNode.width - topNode.width);
		out.endY = bottomNode.posY;
		out.endLimit = (short)(out.endY + bottomNode.height - topNode.height);
	}

	public static void drawString(Surface canvas, Text data, short x, short y, int start, int count, BitmapFont font)
	{
		BitmapFont charset = font.parent;
		FrameData gfx = font.owner;
		int charCount = count;
		if(count == 0)
		{
			return;
		}

		if(count < 0)
		{
			charCount = stringLength(data.bytes) - start;
		}

		int pos = start;
		boolean first = true;
		do
		{
			byte n = data.bytes[pos++];
			if(n != '\n' && n != '\r')
			{
				int glyph = findEntry(n, charset);
				if(glyph != 255)
				{
					short drawX = x;
					short[] coords = gfx.coords;
					int frameCoord = glyph << 3;
					if(first)
					{
						drawX = (short)(x - coords[frameCoord + 4]);
					}

					drawSprite(glyph, canvas, drawX, y, coords[frameCoord + 6], coords[frameCoord + 7], false, false, gfx);
					x = (short)(drawX + coords[frameCoord + 6] + coords[frameCoord + 4]);
					first = false;
				}
			}
		} while(--charCount != 0);
	}

	public static void copyField(int fieldIdx, GameScreen dialog)
	{
		final Node focus = (Node)dialog.focus;
		final Rider skate = dialog.game.rider;
		switch(fieldIdx)
		{
			case 0 :
				skate.frame = ((Node)nodeAt(1, childAt(0, focus))).selected;
				return;
			case 1 :
				skate.lastIndex = ((Node)nodeAt(1, childAt(1, focus))).selected;
				return;
			case 2 :
				skate.targetColumn = ((Node)nodeAt(1, childAt(2, focus))).selected;
				break;
			default :
				break;
		}
	}

	public static void resetGame(RunScreen gameScreen)
	{
		if(gameScreen.world.mode == 2)
		{
			setVisible(true, (Widget)gameScreen.unitC);
		}
		else if(gameScreen.world.mode != 1)
		{
			stopScroll(gameScreen);
			renderObject(gameScreen.sceneView);
		}

		refresh(gameScreen.sceneView.camera);

		gameScreen.timerC.enabled = false;
		gameScreen.timerC.time = 2000;
		gameScreen.timerC.tick(0, 0);
		gameScreen.timerC.enabled = true;

		gameScreen.world.board.enabled = false;

		Objective lead = currentTileOf(gameScreen.world);
		if(lead == null || !lead.removed || !lead.visible)
		{
			setVisible(true, (Widget)gameScreen.target);
		}
	}

	// A list joins its viewport and items to the widget tree (the items inside the viewport), then shows its arrows.
	private static void initNode(Node node)
	{
		Node holder = node;
		if(node.prevArrow != null)
		{
			setParent(node, node.prevArrow);
			setParent(node, node.nextArrow);
		}
		if(node.viewport != null)
		{
			setParent(node, node.viewport);
			holder = node.viewport;
		}

		for(int i = 0; i < node.childCount; i++)
		{
			if(node.children[i].parent == null)
			{
				setParent(holder, node.children[i]);
			}
		}

		updateLinks(node);
	}

	private static void updateLinks(Node node)
	{
		if(node.prevArrow != null)
		{
			boolean visible = false;
			if(node.childCount > 0)
			{
				short[] out = new short[2];

				Node target = node.viewport;
				computeOffset(out, firstFocusable(node), false, target);

				boolean x1 = out[0] == 0;
				boolean y1 = out[1] == 0;

				target = node.viewport;
				computeOffset(out, lastFocusable(node), true, target);

				boolean x2 = out[0] == 0;
				boolean y2 = out[1] == 0;

				// the child widgets are shown when any of the offsets is non-zero
				visible = !(x1 && y1 && x2 && y2);
			}

			setVisible(visible, (Widget)node.prevArrow);
			setVisible(visible, (Widget)node.nextArrow);
		}
	}

	private static void readLinks(Frame data, Node node)
	{
		node.readHeader(data);
		node.prevArrow = (Node)readValue((byte)0x12, true, false, data);
		node.nextArrow = (Node)readValue((byte)0x12, true, false, data);
		node.viewport = (Node)readValue((byte)0x0D, true, false, data);
		node.offsetY = readNumber(data);
		node.offsetX = readNumber(data);
		node.childCount = readCount(data);
		node.linkCap = readCount(data);
		node.children = new Widget[node.linkCap];
		for(int i = 0; i < node.childCount; i++)
		{
			Widget child = (Widget)readValue((byte)0xC5, true, false, data);
			node.children[i] = child;
		}
		initNode(node);
	}

	public static void initLayout(Game game, byte slotCount, int regionKind, GameScreen output)
	{
		output.buttons = new Text[11];
		output.extraButtons = new Text[13];
		output.game = game;
		output.action = slotCount;
		output.menuId = regionKind;
		output.pendingCommand = 0;

		for(int i = 0; i < output.buttons.length; ++i)
		{
			output.buttons[i] = null;
		}

		for(int i = 0; i < output.extraButtons.length; ++i)
		{
			output.extraButtons[i] = null;
		}

		final short[] calcTable = makeShorts(game.posX, game.posY, game.width, game.height);
		setRect(calcTable[0], calcTable[1], calcTable[2], calcTable[3], output);

		if(output.action == 0)
		{
			Game canvas = output.game;
			getSlot(51, canvas);
			getSlot(0, canvas);
			getSlot(4, canvas);
			getSlot(40, canvas);
		}
	}

	private static Frame buildFrame(int variantCount, boolean external, int numA, int numB, int numC, int numD,
		int numE, int numF, int numG, int numH, Game canvas)
	{
		final int[] ids = new int[8];
		ids[0] = numA;
		ids[1] = numB;
		ids[2] = numC;
		ids[3] = numD;
		ids[4] = numE;
		ids[5] = numF;
		ids[6] = numG;
		ids[7] = numH;

		// 80 ends the list of ids
		int frameCount = 0;
		for(int i = 0; i < 8 && ids[i] != 80; ++i)
		{
			frameCount++;
		}

		Frame data = newFrameWithParent(variantCount, canvas.library);
		data.count = frameCount;
		data.children = new Frame[data.count];
		for(int i = 0; i < frameCount; ++i)
		{
			Frame child = getSlot(ids[i], external, canvas);
			data.children[i] = child;
		}

		return data;
	}

	private static void readList(Frame data, Timeline node)
	{
		node.mode = readCount(data);
		node.length = readNumber(data);
		node.scale = intValue(data);
		Vector v = node.items;

		int count = readCount(data);
		v.removeAllElements();
		v.ensureCapacity(count);
		for(int i = 0; i < count; i++)
		{
			v.addElement((Entity)readValue((byte)-1, true, false, data));
		}

		node.dirty = false;
	}

	public static int findIndex(int fieldSelector, short[] entryMeta)
	{
		// entryMeta[0] is the number of keys, entryMeta[6] caches the index found
		// last time and the keys themselves start at entryMeta[7]

		// try the cached index and the one after it first
		if(entryMeta[6] != -1)
		{
			short interindex = entryMeta[6];
			short highindex = (short)(interindex < entryMeta[0] - 1 ? interindex + 1 : 0);
			if(entryMeta[7 + interindex] <= fieldSelector && (highindex == 0 || entryMeta[7 + highindex] > fieldSelector))
			{
				return interindex;
			}

			short nextindex = (short)(highindex < entryMeta[0] - 1 ? highindex + 1 : 0);
			if(entryMeta[7 + highindex] <= fieldSelector && (nextindex == 0 || entryMeta[7 + nextindex] > fieldSelector))
			{
				entryMeta[6] = highindex;
				return highindex;
			}
		}

		// binary search
		int interindex = entryMeta[0] >> 1;
		int maxindex = entryMeta[0] - 1;
		int minindex = 0;
		while(maxindex != minindex)
		{
			short key = entryMeta[7 + interindex];
			if(key < fieldSelector)
			{
				minindex = interindex;
				int skip = maxindex - interindex >> 1;
				if(skip <= 0)
				{
					skip = 1;
				}
				interindex += skip;
				continue;
			}

			if(key <= fieldSelector)
			{
				entryMeta[6] = (short)interindex;
				return interindex;
			}

			maxindex = interindex - 1;
			interindex = maxindex - (maxindex - minindex >> 1);
		}

		if(minindex == 0 && entryMeta[7] > fieldSelector)
		{
			// below the first key: retry with the key held in entryMeta[5]
			entryMeta[6] = -1;
			if(entryMeta[5] != 0)
			{
				return findIndex(entryMeta[5], entryMeta);
			}
			return -1;
		}

		entryMeta[6] = (short)minindex;
		return minindex;
	}

	public static void drawRow(Surface canvasData, FrameData data, int tileCount, short dstX, short dstY, short dstW,
		short dstH, short srcX, short srcY)
	{
		int middleCount = tileCount - 2;
		if(dstY > -dstH && dstY < 299)
		{
			final short frameW = data.width;
			final short frameH = data.height;
			boolean renderFrame = false;
			if(srcY != 0 || frameH != dstH)
			{
				renderFrame = true;
			}

			// first, partial tile
			short firstW = (short)(frameW - srcX);
			if(dstX > -firstW && dstX < 240)
			{
				drawBounded(canvasData, data, dstX, dstY, firstW, dstH, srcX, srcY);
			}

			short x = (short)(dstX + firstW);
			for(int i = 0; i < middleCount; i++)
			{
				if(x > -frameW && x < 240)
				{
					if(renderFrame)
					{
						drawBounded(canvasData, data, x, dstY, frameW, dstH, (short)0, srcY);
					}
					else
					{
						((GraphicsSurface)canvasData).graphics.drawImage(data.image, x, dstY, Graphics.TOP | Graphics.LEFT);
					}
				}
				x += frameW;
			}

			// last tile fills the rest of the width
			short lastW = (short)(dstX + dstW - x);
			if(x > -lastW && x < 240)
			{
				drawBounded(canvasData, data, x, dstY, lastW, dstH, (short)0, srcY);
			}
		}
	}

	public static void resetTimer(RunScreen gs)
	{
		if(gs.world.phaseChanged)
		{
			// Turn off the one-shot crash flag
			gs.world.phaseChanged = false;

			Rider skater = gs.world;
			skater.animating = false;
			skater.dirty = false;
			Rider owner = skater.parent;
			owner.lastAction = 0;
			owner.streak = 0;
			owner.airBoost = 0;
			owner.comboCount = 0;
			owner = skater.parent;
			owner.trickScore = 0;
			owner.tickCount = 0;
			skater.parent.lastAction = 0;

			restartTimers(gs);
			resetView(gs);
			SceneView sv = gs.sceneView;

			sv.camera = null;
			sv.camera = new Camera(sv.player, sv.overlaySprite, sv.cursorSprite);
		}
	}

	public static void tickItems(int time, int delta, Timeline timeline)
	{
		if(timeline.state != 1)
		{
			if(timeline.cache.length == 0)
			{
				tickAllItems(time, delta, timeline);
			}
			else
			{
				for(int i = 0; i < timeline.items.size(); ++i)
				{
					Entity item = (Entity)timeline.items
						.elementAt(i);
					if(item != null)
					{
						short start = timeline.cache[i * 2];
						short end = timeline.cache[i * 2 + 1];
						end = end != 32767 ? (short)(start + end) : 32767;
						int from = time - delta;
						int to = time;
						if((time >= start && (from <= end || end == 32767))
							|| (from >= start && (time <= end || end == 32767)))
						{
							if(start > from)
							{
								from = start;
							}

							if(end != 32767 && end < time)
							{
								to = end;
							}

							item.tick(to - start, to - from);
						}
					}
				}
			}
		}
		else
		{
			tickAllItems(time, delta, timeline);
		}
	}

   public static void initGame(Game game) {
      game.values = new short[26];
      game.state = 0;
      game.timer = 0;
      game.running = true;
      game.transition = 0;
      game.timeline = new Timeline(1);
      engine.game = game;
      game.focus = game;
      short[] viewport = canvas.viewport;
      setRect(viewport[0], viewport[1], viewport[2], viewport[3], game);
   }

   private static byte readByte(Resource res) {
      if (res.mode != 1) {
         return res.data[res.position++];
      }

      if (res.pageRead >= res.pageSize) {
         closeStream(res);
         res.page++;
         openPage(res.page, res);
      }

      byte[] data = res.data;
      done: {
         try {
            int read;
            do {
               read = res.stream.read(data, 0, 1);
               if (read >= 1) {
                  break done;
               }
            } while (read >= 0);

            throw new IOException();
         } catch (Exception e) {
         }
      }

      res.pageRead++;
      return data[0];
   }

   public static void select(int index, boolean focus, Node node) {
      int previous = node.selected;
      if (previous == index) {
         return;
      }

      node.selected = index;
      if (previous >= 0) {
         setBoosting(false, (Node) node.children[previous]);
      }

      Node child = (Node) node.children[index];
      alignTo(child, false, node.viewport);
      setBoosting(true, child);
      relayout(node);
      if (focus) {
         setFocus((Widget) child, engine.game);
      }

      node.lastSelected = node.selected;
   }

   private static void recycle(Frame frame) {
      if (frame.state != 6 && frame.state != 0) {
         engine.loadQueue.removeElement(frame);
         frame.state = 0;
         return;
      }

      frame.values = null;
      frame.state = 0;
   }

   public static void setFlag(boolean on, Node target) {
      if (target.flag != on) {
         target.flag = on;
         int state;
         if (on) {
            state = 1;
         } else {
            state = 0;
         }

         dispatchAll(target, -126, state, target);
         if (!target.flag && isAncestor(engine.game.focus, target)) {
            setFocus((Widget) target, engine.game);
         }
      }
   }

   public static void positionSprite(int frameIndex, Leaf target) {
      FrameData shape = target.sheet;
      if (shape != null) {
         int n_frames = shape.coords.length >> 3;
         target.frame = frameIndex % n_frames;
         short x = cellX(target.frame, shape);
         short y = cellY(target.frame, shape);
         if (target.lockX) {
            x = target.lockedX;
         }

         if (target.lockY) {
            y = target.lockedY;
         }

         setPosition(x, y, target);
      }
   }

   private static boolean isEngaged(Target target) {
      if (target.body.phase != 5 && !isBusy(target.body)) {
         int cooling;
         if (target.body.cooldown > 0) {
            cooling = 1;
         } else {
            cooling = 0;
         }

         if (cooling == 0 && target.body.charges == 0) {
            return false;
         }
      }

      return true;
   }

   public static void drawSprite(Surface g, FrameData frame, int x, int y) {
      short sx = (short) x;
      short sy = (short) y;
      short fw = frame.width;
      short fh = frame.height;
      if (sx > -fw && sx < 240 && sy > -fh && sy < 299) {
         ((GraphicsSurface) g).graphics.drawImage(frame.image, sx, sy, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static Frame createFrame(int type, boolean flag, int x, int y, int z, int speed, int life, Game game) {
      return createFrameSized(type, flag, x, y, z, speed, life, 80, 80, game);
   }

   // walks both parent chains up to the common ancestor; widgets left get event -128 with 0, widgets entered with 1
   private static void transferFocus(Widget from, Widget to, int depthDiff) {
      if (from == to) {
         return;
      }

      int nextDiff = depthDiff;
      Widget entered = null;
      if (depthDiff <= 0) {
         Widget left = from;
         dispatchAll(left, -128, 0, left);
         from = from.parent;
         nextDiff = depthDiff + 1;
      }

      if (depthDiff >= 0) {
         entered = to;
         to = to.parent;
         nextDiff--;
      }

      transferFocus(from, to, nextDiff);
      if (entered != null) {
         dispatchAll(entered, -128, 1, entered);
      }
   }

   public static void restartLevel(RunScreen ctx) {
      if (ctx.world.mode == 2) {
         setVisible(false, ctx.pauseOverlay);
      } else {
         showPanel(ctx);
         renderObject(ctx.sceneView);
      }

      refresh(ctx.sceneView.camera);
      ctx.fade.enabled = false;
      ctx.fade.time = 0;
      ctx.fade.update(0, 0);
      setVisible(false, ctx.banner);
   }

   public static void openPage(int index, Resource res) {
      if (res.length > 0) {
         int pages = res.position / res.length;
         res.pageSize = (index < pages) ? res.length : res.position - pages * res.length;
      }

      res.pageRead = 0;
      Text fileName = res.name;
      String path = toJavaString(concatText(new Text(index).bytes, fileName));
      InputStream raw = Rider.class.getResourceAsStream(path);
      if (raw == null) {
         res.stream = null;
      } else {
         res.stream = raw;
      }
   }

   public static int moreGamesMode(Skate skate) {
      String impl = ((MIDlet) skate).getAppProperty("MoreGames_Impl");
      if (impl == null) {
         return 0;
      }

      String kind = impl.toLowerCase();
      if (!kind.equals("static") && !kind.equals("wap") && !kind.equals("wapstatic")) {
         return 0;
      }

      if (kind.equals("static")) {
         return 1;
      }

      String uri = ((MIDlet) skate).getAppProperty("MoreGames_WAP_URI");
      if (kind.equals("wap") && (uri == null || uri.trim().equals(""))) {
         return 0;
      }

      if (kind.equals("wapstatic")) {
         if (uri != null && !uri.trim().equals("")) {
            return 3;
         }

         return 1;
      }

      return 2;
   }

   private static void loadMotion(Frame source, Motion motion) {
      motion.target = (Tickable) readValue((byte) -1, true, false, source);
      motion.duration = intValue(source);
      boolean flag = hasValue(source);
      boolean idle = motion.phase == 0;
      if (flag != idle) {
         motion.phase = 1;
         motion.elapsed = 0;
      }
   }

   public static void setLabel(Text text, Leaf target) {
      target.text = text;
      markDirty(target);
      if (!target.lockX) {
         wrapText(target);
         measureText(true, target);
      }

      short current;
      if (0 >= target.itemCount && target.itemCount > 0) {
         current = (short) (target.itemCount - 1);
      } else {
         current = 0;
      }

      target.current = current;
      markDirty((Widget) target);
   }

   // up to three bytes; the low bit of each byte says that another byte follows
   private static short readPackedShort(Frame source) {
      byte first = readByteValue(source);
      int value = first >> 1;
      if ((first & 1) != 0) {
         byte second = readByteValue(source);
         value = second << 6 & ~0x7f | value & 0x7f;
         if ((second & 1) != 0) {
            value = readByteValue(source) << 13 & ~0x3fff | value & 0x3fff;
         }
      }

      return (short) value;
   }

   public static void addTarget(Tickable target, Timeline timeline) {
      if (timeline.mode != 1) {
         return;
      }

      if (timeline.targets.indexOf(target) < 0) {
         timeline.targets.addElement(target);
      }
   }

   public static void skipIntro(RunScreen ctx) {
      if (ctx.timerD != null) {
         ctx.timerD.time = 2100;
         ctx.timerD.update(0, 0);
         Timeline intro = ctx.timerD;
         intro.time = 0;
         intro.enabled = true;
      }

      ctx.pendingAction = -1;
   }

   private static long crc32(byte[] data, int start, int length) {
      long[] table = new long[256];
      for (int i = 0; i < 256; i++) {
         long c = i;
         for (int bit = 0; bit < 8; bit++) {
            if ((c & 1L) != 0L) {
               c = 0xedb88320L ^ c >> 1;
            } else {
               c >>= 1;
            }
         }

         table[i] = c;
      }

      long crc = 4294967295L;
      for (int i = start; i < length + start; i++) {
         crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
      }

      return crc ^ 0xffffffffL;
   }

   public static void initMenu(boolean addGame, Game game) {
      if (game.layout != null) {
         game.menu = (Leaf) slotAt(0, getSlot(2, false, game));
         if (addGame) {
            setParent(game, game.menu);
         } else {
            setParent((Node) null, (Widget) game.menu);
         }
      }
   }

   private static String pickLanguage(String[] languages, Skate skate) {
      String locale = System.getProperty("microedition.locale");
      if (locale == null) {
         return "fail";
      }

      int chinese = 0;
      for (int i = 0; i < languages.length; i++) {
         System.out.println(languages[i]);
         if (languages[i].equals("sc") || languages[i].equals("tc")) {
            chinese++;
         }
      }

      String code;
      if (chinese > 1 && locale.equals("zh-CN")) {
         code = "sc";
      } else if (chinese > 1 && locale.equals("zh-HK")) {
         code = "tc";
      } else {
         code = locale.substring(0, 2);
      }

      return code;
   }

   public static void closeOverlay(Panel panel) {
      if (panel.overlay == null) {
         return;
      }

      boolean onTop = 4 == panel.order[0];
      removeSlot(4, panel);
      if (onTop) {
         setParent(null, panel.items[0]);
      }

      panel.overlay = null;
      panel.slots[4] = null;
      clearFrame(19, engine.game);
   }

   private static int offsetFor(byte code, boolean skipBase, boolean primary, BitmapFont sprite) {
      return frameOffset(sprite.owner, code, skipBase, primary, true, sprite.parent);
   }

   public static void registerDefaults(Game game) {
      if (!game.defaultsRegistered) {
         setSlotValue(12, 24, game);
         setSlotValue(9, 1, game);
         setSlotValue(11, 3, game);
         setSlotValue(13, 4, game);
         setSlotValue(15, 2, game);
         setSlotValue(6, 23, game);
         game.defaultsRegistered = true;
      }
   }

   private static void loadLeaf(Frame source, Leaf target) {
      switch (target.kind) {
         case 0:
            target.readDefault(source);
            return;
         case 1:
            target.cache = null;
            target.readCommon(source);
            target.sheet = (FrameData) readValue((byte) -58, true, false, source);
            target.frame = intValue(source);
            positionSprite(target.frame, target);
            return;
         case 2:
            target.readCommon(source);
            return;
         default:
            target.readCustom(source);
      }
   }

   // cells are shorts when the cell size is 2, otherwise bytes packed two to a short
   public static void readRow(int row, int[] out, int start, short[] table) {
      short base = table[0];
      short cellSize = table[2];
      short cellCount = table[1];
      int dataStart = 7 + base;
      int pos = findIndex(row, table) * cellSize * cellCount;
      if (cellSize > 1) {
         pos = (pos >> 1) + dataStart;
      }

      for (int i = 0; i < cellCount; i++) {
         short value;
         if (cellSize == 2) {
            value = table[pos];
         } else {
            value = (byte) (table[dataStart + (pos >> 1)] >> ((~pos & 1) << 3));
         }

         pos++;
         out[i + start] = value;
      }
   }

   private static void deactivate(Objective trigger) {
      if (trigger.repeatMode != 1) {
         trigger.armed = false;
         if (trigger.type == 6 || trigger.type == 7) {
            setActive(false, trigger);
         }

         for (int i = 0; i < trigger.count; i++) {
            trigger.children[i].done = false;
         }

         return;
      }

      fire(true, trigger);
   }

   private static boolean accepts(int type, Objective trigger) {
      switch (trigger.labelId) {
         case 0:
            return true;
         case 101:
            return type == 1 || type == 6;
         case 102:
            return type == 3 || type == 8 || type == 11 || type == 12 || type == 10;
         case 103:
            return isLandingState(type);
         default:
            return trigger.labelId == type;
      }
   }

   public static void openOverlay(int slot, Panel panel) {
      if (isReady()) {
         selectSlot(0, panel);
         dispatch(slot, currentPanel());
      }
   }

   public static void disposeScreen(Screen screen) {
      if (screen.popup != null) {
         setParent((Node) null, screen.popup);
      }

      evict(screen.cacheKey, screen.cacheEntry);
      screen.popup = null;
      screen.title = null;
      screen.header = null;
      screen.footer = null;
      for (int i = 0; i < screen.icons.length; i++) {
         screen.icons[i] = null;
      }

      for (int i = 0; i < screen.labels.length; i++) {
         screen.labels[i] = null;
      }
   }

   public static short[] currentBounds(Motion motion) {
      int[] bounds = motion.bounds;
      if (motion.phase != 0) {
         return makeShorts((short) (bounds[0] + bounds[4]), (short) (bounds[1] + bounds[5]), (short) (bounds[2] + bounds[6]), (short) (bounds[3] + bounds[7]));
      }

      return makeShorts((short) bounds[0], (short) bounds[1], (short) bounds[2], (short) bounds[3]);
   }

   public static void initTimeline(Timeline timeline) {
      timeline.scale = 65536;
      timeline.targets = new Vector(0, 32);
      timeline.time = 0;
   }

   private static void updateTargets(int time, int delta, Timeline timeline) {
      int size = timeline.targets.size();
      for (int i = 0; i < timeline.targets.size(); i++) {
         Tickable target = (Tickable) timeline.targets.elementAt(i);
         if (target != null) {
            // targets added during this pass get no delta
            if (i >= size) {
               delta = 0;
            }

            target.update(time, delta);
         }
      }
   }

   public static void resetSequence(Sequence sequence) {
      seek(-1, sequence);
   }

   public static int indexOfItem(int code, Screen screen) {
      for (int i = 0; i < 5; i++) {
         if (code == keyToKind(childAt(i, (Node) screen.list).code)) {
            return i;
         }
      }

      return 0;
   }

   public static void setFocus(Widget target, Game game) {
      // a screen without a focus widget (the timed text page) takes the keys itself
      if (target == null) {
         target = game.controller;
      }
      Widget next = target.focusTarget();
      Widget previous = game.focus;
      game.focus = next;
      Widget walk = next;
      int nextDepth = 0;
      do {
         nextDepth++;
      } while ((walk = walk.parent) != null);

      Widget walkPrevious = previous;
      int previousDepth = 0;
      do {
         previousDepth++;
      } while ((walkPrevious = walkPrevious.parent) != null);

      transferFocus(previous, next, nextDepth - previousDepth);
   }

   private static int frameOffset(FrameData sheet, byte code, boolean skipBase, boolean primary, boolean primaryAllowed, BitmapFont sprite) {
      int offset = 0;
      short[] table = sheet.coords;
      int index = findEntry(code, sprite);
      if (code != -1 && code != 10 && index != 255) {
         int row = index << 3;
         if (primary && primaryAllowed) {
            offset = table[row + 2];
         } else {
            offset = table[row + 6];
         }

         if (!skipBase) {
            offset += table[row + 4];
         }
      }

      return offset;
   }

   private static void finishWrite(Resource res) {
      if (res.writable != 0) {
         int crc = (int) crc32(res.data, headerSize(), res.length - headerSize());
         res.position = 0;
         writeChecksum(crc, res);
         readOrWriteRecord(res.name, res.data, res.length, true);
      }

      res.data = null;
      res.name = null;
   }

   private static void alignTo(Widget target, boolean flag, Node node) {
      short[] offset = new short[2];
      computeOffset(offset, target, flag, node);
      moveNode(offset[0], offset[1], node);
   }

   private static void showDialog(byte result, Controller dialog, int slot) {
      Game game = engine.game;
      if (slot == -2) {
         dialog.below = game.dialogs;
         game.dialogs = dialog;
      }

      game.transition = result;
      setFocus((Widget) game, engine.game);
      dispatchAll(game.dialogs, -118, slot, dialog);
   }

   public static void clearFrame(int index, Game game) {
      Frame frame = game.frames[index];
      if (frame != null) {
         if (isLeaf(frame) || frame.state != 6 && frame.state != 0) {
            recycle(frame);
         }

         game.frames[index] = null;
      }
   }

   public static void dropFrame(int index, Game game) {
      Frame frame = game.frames[index];
      if (frame != null && (isLeaf(frame) || frame.state != 6 && frame.state != 0)) {
         recycle(frame);
      }

      game.frames[index] = null;
   }

   public static String toJavaString(Text text) {
      char[] chars = new char[stringLength(text.bytes)];
      for (int i = 0; i < stringLength(text.bytes); i++) {
         chars[i] = (char) (text.bytes[i] & 0xff);
      }

      return new String(chars);
   }

   private static void updatePose(RunScreen view) {
      resetPose(view.world);
      Rider rider = view.world;
      int shift = rider.action * 4;
      applyPose(poseFor(rider.current + shift, view.world), view.world);
   }

   private static void stopChannel(Channel channel) {
      if (channel.mode != 0) {
         fade(0, channel);
         return;
      }

      channel.playing = false;
      if (channel.clip == null) {
         return;
      }

      getInstance().stop(channel.clip.id);
   }

   private static Widget lastFocusable(Node node) {
      Widget[] children = node.children;
      for (int i = node.childCount - 1; i >= 0; i--) {
         if (children[i].focusable && isAncestor((Widget) children[i].parent, (Widget) node.viewport)) {
            return children[i];
         }
      }

      return node.children[node.childCount - 1];
   }

   public static void exit(Skate skate) {
      skate.destroyed = true;
      shutdown(gameState);
      Channel channel = channels();
      for (int i = 0; i < 1; i++) {
         silence(channel.players[0]);
      }

      System.gc();
      if (skate.openOnExit) {
         try {
            ((MIDlet) skate).platformRequest(skate.exitUrl);
         } catch (Exception e) {
         }
      }

      ((MIDlet) skate).notifyDestroyed();
   }

   public static void closeDialog(int result) {
      Game game = engine.game;
      Controller top = game.dialogs;
      Controller next = top.below;
      if (next != null) {
         showDialog((byte) 1, next, result);
         return;
      }

      setFocus((Widget) game, engine.game);
      game.dialogs = null;
      setParent((Node) null, (Widget) top);
   }

   private static void drawRegion(FrameData sheet, int x, int y, int srcX, int srcY, int w, int h, byte transform, GraphicsSurface target) {
      Image image = sheet.image;
      target.graphics.setClip(x, y, w, h);
      if (transform != 0) {
         target.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }

      target.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
   }

   public static void layoutLabel(Leaf label) {
      measure(label.box, label.text, label.style);
      setRect(label.box.posX, label.box.posY, label.box.width, label.box.height, label);
   }

   private static byte[] readOrWriteRecord(Text name, byte[] data, int length, boolean write) {
      String storeName = toJavaString(name);
      RecordStore store = null;
      storeName.length();
      if (write) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable e) {
         }
      }

      try {
         store = RecordStore.openRecordStore(storeName, write);
         if (write) {
            if (length == -1) {
               length = data.length;
            }

            store.addRecord(data, 0, length);
         } else {
            data = store.getRecord(store.getNextRecordID() - 1);
         }
      } catch (Throwable e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Throwable e) {
      }

      return data;
   }

   private static void removeQueued(byte value, Game game) {
      int length = game.queueLength;
      boolean found = false;
      for (int i = 0; i < length; i++) {
         if (found) {
            game.queue[i - 1] = game.queue[i];
         } else if (game.queue[i] == value) {
            found = true;
            game.queueLength--;
         }
      }

      if (found) {
         game.queue[length - 1] = 27;
      }
   }

   public static void showPanel(RunScreen view) {
      setVisible(true, view.panel);
      view.panelTimeline.enabled = false;
      view.panelTimeline.time = 500;
      view.panelTimeline.update(0, 0);
      view.panelTimeline.enabled = true;
   }

   public static void hidePanel(RunScreen view) {
      setVisible(false, view.panel);
      view.panelTimeline.enabled = false;
      view.panelTimeline.time = 0;
      view.panelTimeline.update(0, 0);
      view.panelTimeline.enabled = true;
   }

   private static int readInto(Frame source, int count, byte[] target, int offset) {
      readBytes(target, offset, count, source.reader);
      return offset + count;
   }

   // writes the block's length at offset 33 of the template, a tag at 37 and the block from 41, then decodes it
   private static void buildImage(byte[] template, byte[] block, FrameData target) {
      int length = block.length - 4;
      template[33] = 0;
      template[34] = 0;
      template[35] = (byte) (length >>> 8);
      template[36] = (byte) (length & 0xff);
      writeString("\u504c\u5445", template, 37);
      System.arraycopy(block, 0, template, 41, block.length);
      Image image = Image.createImage(template, 0, template.length);
      target.width = (short) image.getWidth();
      target.height = (short) image.getHeight();
      target.image = image;
   }

   public static boolean equalsText(Text first, Text second) {
      int length = stringLength(second.bytes);
      if (stringLength(first.bytes) != length) {
         return false;
      }

      for (int i = 0; i < length; i++) {
         if (second.bytes[i] != first.bytes[i]) {
            return false;
         }
      }

      return true;
   }

   private static short[] readShorts(int count, Frame source) {
      short[] values = new short[count];
      for (int i = 0; i < count; i++) {
         values[i] = readPackedShort(source);
      }

      return values;
   }

   private static Widget firstFocusable(Node node) {
      Widget[] children = node.children;
      for (int i = 0; i < node.childCount; i++) {
         if (children[i].focusable && isAncestor((Widget) children[i].parent, (Widget) node.viewport)) {
            return children[i];
         }
      }

      return children[0];
   }

   // linear congruential generator on the engine's seed, result in [min, max]
   public static short random(short min, short max) {
      if (max == min) {
         return min;
      }

      int seed = engine.seed * 214013 + 2531011;
      engine.seed = seed;
      return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
   }

   private static Frame createFrameSized(int type, boolean flag, int x, int y, int z, int speed, int life, int width, int height, Game game) {
      return buildFrame(type, flag, x, y, z, speed, life, width, height, 80, game);
   }

   private static void writeChecksum(int crc, Resource res) {
      byte[] scratch = res.scratch;
      scratch[0] = (byte) (0xff & crc >> 24);
      scratch[1] = (byte) (0xff & crc >> 16);
      scratch[2] = (byte) (0xff & crc >> 8);
      scratch[3] = (byte) (0xff & crc);
      writeAndAdvance(scratch, 4, res);
   }

    public static boolean isComplete(Timeline timeline) {
        return timeline.enabled || timeline.scale == 0;
    }

    public static void playAnimation(Text s, GameScreen view) {
        if(view.target == null) {
            return;
        }
        Leaf timer = (Leaf)nodeAt(0, view.target);
        setVisible(s != null, (Widget)timer);
        if(s != null) {
            setLabel(s, timer);
        }
    }

    public static void playAltAnimation(Text s, GameScreen view) {
        if(view.secondary == null) {
            return;
        }
        Leaf timer = (Leaf)nodeAt(0, view.secondary);
        setVisible(s != null, (Widget)timer);
        if(s != null) {
            setLabel(s, timer);
        }
    }

    private static void setSecondaryActive(boolean active, GameScreen screen) {
        if(screen.secondary != null && screen.secondary.active) {
            setEnabled(!active, screen.secondary);
        }
    }

    private static byte[] readBuffer(int length, Frame frame) {
        byte[] bytes = new byte[length];
        readBytes(bytes, 0, length, frame.reader);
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
                    return key - 48 + 7;
                }

                if(key == -23) {
                    return 21;
                }

                return 0;
            }
        }
    }

    public static void setPanelState(boolean show, RunScreen screen) {
        if(show) {
            configureView(3, (Text)slotAt(80, screen.menu), null, screen);
            return;
        }

        resetTimer(screen);
    }

    public static int clampIndex(int index, short[] header) {
        short count = header[0];
        if(index < 0) {
            index = header[5] != 0 ? count - 1 : 0;
        }
        else if(index >= count) {
            index = header[5] != 0 ? 0 : count - 1;
        }

        return index;
    }

    public static boolean matchesTrack(int value, Objective node) {
        return node.children[0].count == value;
    }

    private static void resetChannel(byte channel, CodeMatcher matcher) {
        initHud(engine.game);
        matcher.sequences[channel].active = false;
    }

    private static void readTimelineFields(Frame frame, Timeline timeline) {
        readHeader(frame, timeline);
        short length = readShortValue(frame);
        timeline.cache = readShorts(length, frame);
        timeline.items.setSize(length/2);
    }

    public static int formatInt(byte[] out, int value) {
        int negative = 0;
        int radix = 10;
        if(value < 0) {
            negative = 1;
            value = -value;
        }

        int pos = 15;
        out[pos] = 0;
        do {
            --pos;
            out[pos] = ((byte)(48 + (value % radix)));
            value /= radix;
        }
        while(value != 0);

        if(negative != 0) {
            --pos;
            out[pos] = '-';
        }

        return pos;
    }

    public static void resetCursor(RunScreen screen) {
        setVisible(true, screen.unitC);
        screen.timerB.enabled = false;
        screen.timerB.time = 0;
        screen.timerB.tick(0, 0);
    }

    public static void setFont(BitmapFont font, Leaf leaf) {
        if(leaf.font == font) {
            return;
        }

        leaf.font = font;
        markDirty(leaf);
        if(!leaf.locked) {
            setVisible(true, leaf);
        }

        markDirty(((Widget)leaf));
    }

    public static void fillBox(short x, short y, short width, short height, Surface canvas) {
        setFrameRect(((short)(x+canvas.originX)), ((short)(y+canvas.originY)), width, height, canvas);
    }

    public static void setBytes(byte[] buf, int offset, int len, Text counterString) {
        counterString.bytes = null;
        counterString.bytes = new byte[len + 1];
        copyBytes(counterString.bytes, buf, 0, offset, len);
        counterString.bytes[counterString.bytes.length - 1] = 0;
    }

    public static Text sliceText(int start, int totalLength, Text text) {
        int length = stringLength(text.bytes);
        Text slice = start >= length ? new Text() : (totalLength < 0 || (totalLength > (length - start)) ? new Text(text, start, (length - start)) : new Text(text, start, totalLength));

        return slice;
    }

    public static int countActive(Objective node) {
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

    private static void resetEntry(boolean full, Objective node) {
        if(full) {
            node.ready = false;
        }

        node.count = 0;
        node.active = false;
        node.pendingFinish = false;
        node.locked = false;
        node.visible = false;
        node.removed = false;
        int index = 0;
        while(index < node.index) {
            resetCondition(node.children[index]);
            ++index;
        }
    }

    private static int findEntry(byte key, BitmapFont font) {
        short index = ((short)((key&255)-(font.cache[1]&255)));
        return (index>=0 && (index<(font.cache[2]&255)) ? font.cache[3+index]&255 : 255);
    }

    private static short absoluteX(Widget widget) {
        Node owner = widget.parent;
        return (owner == null ? widget.posX : ((short)(widget.posX+absoluteX(((Widget)owner))-(owner.scrollX))));
    }

    private static boolean isAttached(Widget widget) {
        Widget last;
        do {
            last = widget;
        }
        while((widget = widget.parent) != null);

        return last == engine.game;
    }

    private static short absoluteY(Widget widget) {
        Node owner = widget.parent;
        return (owner == null ? widget.posY : ((short)(widget.posY+absoluteY(((Widget)owner))-(owner.scrollY))));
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
        state.flags = scale;
        state.scrollX = scrollX;
        state.count = count;
        state.scrollY = scrollY;
        state.offset = offset;
        state.dirty = dirty;
        state.total = total;
        state.selected = selected;
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, int third, int fourth, Game game) {
        return createFrame(id, flag, first, second, third, fourth, 80, game);
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, int third, Game game) {
        return createFrame(id, flag, first, second, third, 80, game);
    }

    private static Frame createFrame(int id, boolean flag, int first, int second, Game game) {
        return createFrame(id, flag, first, second, 80, game);
    }

    private static void writeShort(short value, Resource resource) {
        resource.scratch[0] = ((byte)(255&value>>8));
        resource.scratch[1] = ((byte)(255&value));
        writeAndAdvance(resource.scratch, 2, resource);
    }

    public static boolean hasPlayer(int index) {
        return index >= 0 && index < pending.size() && index < events.size() && (pending.elementAt(index) != null || events.elementAt(index) != null);
    }

    public static void dispatchAll(Widget source, int event, int value, Widget target) {
        while(!target.dispatch(source, event, value)) {
            if(target.accept(source, event, value)) {
                break;
            }

            target = target.parent;
            if(target != null) {
                continue;
            }

            break;
        }
    }

    public static void drawIfInside(Surface canvas, FrameData frames, int index, short x, short y, short width, short height, short srcX, short srcY) {
        if(x>-width && (x<240 && (y>-height)) && y<299) {
            drawFrame(canvas, frames, index, x, y, width, height, srcX, srcY, true);
        }
    }

    public static void refreshMenu(GameScreen screen) {
        layoutScreen(screen, engine.game.focus);
        if(screen.menu != null) {
            screen.onExit();
        }
    }

    private static short readUShort(Resource resource) {
        short value = ((short)(((resource.data[resource.position]&255)<<8)+(resource.data[resource.position+1]&255)));
        resource.position += 2;
        return value;
    }

    private static int writeAndAdvance(byte[] bytes, int length, Resource resource) {
        System.arraycopy(bytes, 0, resource.data, resource.position, length);
        resource.position += length;
        if(resource.position > resource.length) {
            resource.length = resource.position;
            resource.limit = resource.position;
        }

        return length;
    }

    public static void setScale(int scale, Timeline timeline) {
        timeline.scale = scale;
    }

    public static void reloadLevel(RunScreen screen) {
        setOffset(screen.world.heightOffset, screen.world);
        updatePose(screen);
    }

    public static void resetAll(RunScreen screen) {
        restartLevel(screen);
        resetGame(screen);
        resetScreen(screen);
        stopScroll(screen);
        screen.world.airFrames = 0;
        resetController(screen.sceneView);
    }

    public static int extentX(ViewState state) {
        return state.count + state.offset;
    }

    public static int extentY(ViewState state) {
        return state.scrollX + state.scrollY;
    }

    public static void drawBounded(Surface canvas, FrameData frames, short x, short y, short width, short height, short srcX, short srcY) {
        if(x>-width && (x<240 && (y>-height)) && y<299) {
            fillRegionClipped(canvas, frames, x, y, width, height, srcX, srcY);
        }
    }

    public static int measureGold(GameScreen screen) {
        return 2 + scaleAmount(2, screen.game.goldBase);
    }

    private static int remainingBytes(Resource resource) {
        return resource.mode != 1 ? resource.limit - headerSize() : resource.position;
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
        return readByte(frame.reader) != 0;
    }

    public static int getScale(Timeline timeline) {
        return timeline.scale;
    }

    public static short[] makeShorts(short first, short second, short third, short fourth) {
        short[] values = new short[]{first, second, third, fourth};
        return values;
    }

    public static short[] copyShorts3(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    public static void setAllChildren(boolean flag, Objective node) {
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
        return menu.index == 1 || menu.index == 7 || menu.index == 6 || menu.index == 5 || menu.index == 0;
    }

    public static byte readByteValue(Frame frame) {
        return readByte(frame.reader);
    }

    private static int intValue(Frame frame) {
        return readInt(frame.reader);
    }

    public static void drawChildren(Surface canvas, Node node) {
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

    public static short diffX(Surface canvas) {
        return ((short)(canvas.clipX-canvas.originX));
    }

    public static short diffY(Surface canvas) {
        return ((short)(canvas.clipY-canvas.originY));
    }

    public static void setSlotValue(int slot, int value, Game game) {
        game.cursor = 0;
        game.slots[slot] = ((short)value);
    }

    private static void vibrate(int duration, Block block) {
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
        int value = enabled ? 1 : 0;
        dispatchAll(node, -125, value, node);
    }

    public static void setBoosting(boolean boosting, Node node) {
        if(boosting == node.boosting) {
            return;
        }

        node.boosting = boosting;
        int value = boosting ? 1 : 0;
        dispatchAll(node, -127, value, node);
    }

    private static boolean isAncestor(Widget widget, Widget ancestor) {
        while(widget != null) {
            if(widget == ancestor) {
                return true;
            }

            widget = widget.parent;
        }

        return false;
    }

    public static Text byteText(byte value) {
        byte[] bytes = new byte[2];
        bytes[0] = value;
        bytes[1] = 0;
        return new Text(bytes);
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

    private static void releaseIfMatch(int level, SoundBank loader) {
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

    public static void drawPlain(Surface canvas, FrameData frames, int index, short x, short y, short width, short height, short srcX, short srcY) {
        drawFrame(canvas, frames, index, x, y, width, height, srcX, srcY, false);
    }

    public static void dispatchNext(Game game) {
        setState(game.script[game.scriptPos++], game);
    }

    public static void setFrameCells(short x, short y, short width, short height, Bounds bounds) {
        bounds.cells[4] = x;
        bounds.cells[5] = y;
        bounds.cells[6] = width;
        bounds.cells[7] = height;
    }

    public static int lineHeight(BitmapFont font) {
        return font.parent.cache[0];
    }

    private static void writeByte(byte value, Resource resource) {
        resource.scratch[0] = value;
        writeAndAdvance(resource.scratch, 1, resource);
    }

    private static int headerSize() {
        return 4;
    }

    public static boolean isLeaf(Frame frame) {
        return frame.state == 6;
    }

    public static void selectIndex(int index, Node node) {
        select(index, false, node);
    }

    public static void setFrameRect(short x, short y, short width, short height, Surface canvas) {
        canvas.clipX = x;
        canvas.clipY = y;
        canvas.clipWidth = width;
        canvas.clipHeight = height;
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

    private static void setOwnerFlag(boolean flag, Objective node) {
        if(node.state != null) {
            node.state.dirty = flag;
        }
    }

    public static void resetCodeMatcher(CodeMatcher matcher) {
        int index = 0;
        while(index < 2) {
            matcher.codes[index] = 0;
            ++index;
        }

        matcher.paused = false;
        matcher.position = 0;
    }

    public static Object slotAt(int index, Frame frame) {
        if(index == -1) {
            index = frame.cursor++;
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

    public static short[] makeShorts(short first, short second) {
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
        game.stackTop -= 2;
        return game.stack[game.stackTop+1];
    }

    private static void closeStream(Resource resource) {
        if(resource.stream == null) {
            return;
        }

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
        frame.index = ((short)flags);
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

    public static Text concatText(byte[] buf, Text s) {
        Text result = new Text(s.bytes);
        appendBytes(buf, result);
        return result;
    }

    public static Text fromJavaString(String s) {
        byte[] bytes = s.getBytes();
        Text text = new Text();
        setBytes(bytes, 0, bytes.length, text);
        return text;
    }

    public static void applyClip(GraphicsSurface surface) {
        surface.graphics.setClip(surface.clipX, surface.clipY, surface.clipWidth, surface.clipHeight);
    }

    private static void resetSlot(int slot, SoundBank loader) {
        updateEffects(loader.defaults[slot]);
        stopSound(slot);
        loader.levels[slot] = 5;
    }

    public static short cellX(int index, FrameData frames) {
        return frames.coords[(index<<3)+6];
    }

    public static short cellY(int index, FrameData frames) {
        return frames.coords[(index<<3)+7];
    }

    public static int stringLength(byte[] str) {
        int length = 0;
        while(str[length] != 0) {
            ++length;
        }

        return length;
    }

    public static void setNodePos(short scrollX, short scrollY, Node node) {
        node.scrollX = scrollX;
        node.scrollY = scrollY;
        markDirty(((Widget)node));
    }

    public static final SoundPlayer getInstance() {
        if(Rider.sound == null) {
            Rider.sound = new SoundPlayer();
        }

        return Rider.sound;
    }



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
            String picked = pickLanguage(locales, skate);
            return picked.equals("fail") ? "menu" : picked;
        }
        if (appProperty.startsWith("auto-")) {
            String picked = pickLanguage(locales, skate);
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

    public static int findSegment(int value, ViewState[] segs, int n) {
        if (value < segs[0].scrollX || value > extentY(segs[n - 1])) {
            return -1;
        }
        // binary search for segs[i].start <= value <= extentY(segs[i])
        int found = 0;
        int i = n / 2;
        int hi = i;
        while (found == 0) {
            if (i > 1) {
                i /= 2;
            }
            if (segs[hi].scrollX > value) {
                hi -= i;
            } else if (extentY(segs[hi]) < value) {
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
            if (isAttached(widget)) {
                markDirty(widget);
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
            markDirty(widget);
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
            markDirty(widget);
            if (isAttached(widget)) {
                markDirty(widget);
                widget.onAttach(true);
            }
        }
    }

    public static void drawSprite(int index, Surface canvas, short x, short y, short width, short height, boolean flipX, boolean flipY, FrameData frame) {
        int base = index << 3;
        short[] coords = frame.coords;
        short px = (short) (x + coords[base + 4]);
        short py = (short) (y + coords[base + 5]);
        if (!flipX && !flipY) {
            fillRegion(frame, px, py, coords[base + 0], coords[base + 1], coords[base + 2], coords[base + 3], canvas);
        } else {
            drawTiled(frame, coords[base + 6], coords[base + 7],
                    (short) (px - x), (short) (py - y),
                    coords[base + 0], coords[base + 1], coords[base + 2], coords[base + 3],
                    x, y, width, height, canvas);
        }
    }

    public static void drawTiles(Surface canvas, FrameData frame, int row, int cols, short x, short y, short width, short height, short scrollX, short scrollY) {
        int n = cols - 2;
        if (y <= -height || y >= 299) return;
        short tileW = cellX(0, frame);
        short tileH = cellY(0, frame);
        boolean fill = !(scrollY == 0 && tileH == height);
        short firstW = (short) (tileW - scrollX);
        if (x > -firstW && x < 240) {
            drawFrame(canvas, frame, row, x, y, firstW, height, scrollX, scrollY, true);
        }
        short cx = (short) (x + firstW);
        for (int i = 0; i < n; i++) {
            if (cx > -tileW && cx < 240) {
                if (fill) {
                    drawFrame(canvas, frame, row, cx, y, tileW, height, (short) 0, scrollY, true);
                } else {
                    drawPlain(canvas, frame, row, cx, y, tileW, height, (short) 0, (short) 0);
                }
            }
            cx += tileW;
        }
        short lastW = (short) (x + width - cx);
        if (cx > -lastW && cx < 240) {
            drawFrame(canvas, frame, row, cx, y, lastW, height, (short) 0, scrollY, true);
        }
    }

    public static void setScenePage(int level, int column, Backdrop scene) {
        scene.page = level;
        short[] rows = scene.pages[level];
        for (int i = 0; i < 6; i++) {
            scene.layers[i].rows = rows;
            Layer view = scene.layers[i];
            if (view.frameCount != 0) {
                advanceLayer(0, 4, view);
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

    private static void removeChildAt(Node parent, int index, GameScreen game) {
        int last = parent.childCount - 1;
        Node child = (Node) parent.children[index];
        setVisible(false, (Widget) child);
        setFlag(false, child);
        for (int i = last; i > index; i--) {
            Widget prevLink = childAt(i - 1, parent);
            Node cur = childAt(i, parent);
            setPosition(prevLink.posX, prevLink.posY, (Widget) cur);
        }
        updateNodeLayout(parent);
        markDirty(parent);
    }

    public static void loadIndex(Frame reader) {
        if (null != reader.reader) {
            return;
        }
        reader.reader = new Resource(reader.source, 1);
        Frame sub = new Frame();
        sub.reader = reader.reader;
        intValue(sub);
        intValue(sub);
        short n = readShortValue(sub);
        reader.offsets = new int[n + 1];
        for (int i = 0; i < n; i++) {
            int v = intValue(sub);
            reader.offsets[i] = v;
        }
    }

    public static void updateEffects(Objective list) {
        for (int i = 0; i < list.childCount; i++) {
            if (list.children[i].kind != 7
                    && list.children[i].kind != 6
                    && list.children[i].kind != 3
                    && list.children[i].kind != 17) {
                resetEffect(list.children[i]);
            }
        }
        if (list.childCount != 1 || !matchesTrack(3, list)) {
            list.kind = 0;
        }
    }

    public static void updateClock(boolean force, RunScreen game) {
        int time;
        if ((time = game.session.timeLeft) < 0) time = 0;
        if (force || game.shownTime / 1000 != time / 1000) {
            game.shownTime = time;
            Leaf label = game.timeLabel;
            int total = game.shownTime;
            int minutes = (total / 60000) % 60;
            int seconds = (total / 1000) % 60;
            Text text = new Text(minutes);
            if (seconds < 10) {
                appendBytes(fromJavaString(":0").bytes, text);
            } else {
                appendBytes(fromJavaString(":").bytes, text);
            }
            appendBytes(new Text(seconds).bytes, text);
            setLabel(text, label);
            setVisible(true, game.timePanel);
        }
    }

    private static void swapMusic(Block newMusic, Block oldMusic) {
        if (oldMusic.current != null) {
            Block prev = oldMusic.current;
            getInstance().stop(prev.handle);
        }
        oldMusic.current = newMusic;
        if (oldMusic.current != null) {
            Block cur = oldMusic.current;
            getInstance();
            byte[] data = cur.data;
            String name = cur.name;
            int id = -1;
            try {
                Object[] entry = new Object[3];
                entry[0] = data;
                entry[1] = name;
                entry[2] = new Short((short) 100);
                events.addElement(entry);
                pending.addElement(null);
                id = events.size() - 1;
            } catch (Throwable e) {
            }
            cur.handle = id;
        }
    }

    public static void fillRegion(FrameData frame, short x, short y, short srcX, short srcY, short width, short height, Surface canvas) {
        short px = (short) (x + canvas.originX);
        short py = (short) (y + canvas.originY);
        short cx = px, cy = py;
        short cw = width, ch = height;
        if (!canvas.unclipped) {
            short clipX = canvas.clipX;
            short clipY = canvas.clipY;
            int right = clipX + canvas.clipWidth;
            int clippedRight = px + width;
            int bottom = clipY + canvas.clipHeight;
            int clippedBottom = py + height;
            if (clipX > px) cx = clipX;
            if (clipY > py) cy = clipY;
            if (right < clippedRight) clippedRight = right;
            if (bottom < clippedBottom) clippedBottom = bottom;
            cw = (short) (clippedRight - cx);
            ch = (short) (clippedBottom - cy);
        }
        if (cw <= 0 || ch <= 0) return;
        drawRegion(frame, cx, cy, srcX + (cx - px), srcY + (cy - py), cw, ch, (byte) 0, (GraphicsSurface) canvas);
    }

    public static boolean dispatchKey(int code, boolean pressed, MenuHandler menu) {
        boolean handled = true;
        switch (code) {
            case 5:
            case 24:
                GameScreen game = menu.window;
                if (game.target != null && game.target.flag) {
                    Node target = game.target;
                    setFocused(!pressed, target);
                }
                break;
            case 6:
                if (!(isBlocked(menu))) {
                    handleSelect(pressed, menu.window);
                } else {
                    if (pressed) {
                        menu.window.handleCommand(5);
                    }
                }
                break;
            case 23:
                handleSelect(pressed, menu.window);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static int readInt(Resource reader) {
        if (1 != reader.mode) {
            byte[] data = reader.data;
            int pos = reader.position;
            int value = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16
                    | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
            reader.position += 4;
            return value;
        }
        byte[] data = reader.data;
        readBytes(data, 0, 4, reader);
        return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16
                | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
    }

    private static void fillRegionClipped(Surface canvas, FrameData frame, short x, short y, short width, short height, short srcX, short srcY) {
        short startX = x, startY = y;
        short clipX = canvas.clipX;
        short clipY = canvas.clipY;
        int right = clipX + canvas.clipWidth;
        int clippedRight = x + width;
        int bottom = clipY + canvas.clipHeight;
        int clippedBottom = y + height;
        if (clipX > x) x = clipX;
        if (clipY > y) y = clipY;
        if (right < clippedRight) clippedRight = right;
        if (bottom < clippedBottom) clippedBottom = bottom;
        short cw = (short) (clippedRight - x);
        short ch = (short) (clippedBottom - y);
        if (cw <= 0 || ch <= 0) return;
        drawRegion(frame, x, y, srcX + x - startX, srcY + y - startY, cw, ch, (byte) 0, (GraphicsSurface) canvas);
        applyClip((GraphicsSurface) canvas);
    }

    public static void selectItem(int index, boolean flag, Game game) {
        int target = index;
        if (game.aliases[index] != 0) {
            target = game.aliases[index];
        }
        int current = game.selected;
        Widget root = game.focus;
        if (flag) {
            if (current == index) {
                game.selected = 0;
                dispatchAll(root, -122, target, root);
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
                dispatchAll(root, -121, target, root);
                if (game.focus == root) {
                    dispatchAll(root, -120, target, root);
                }
            }
        }
    }

    public static void removeListener(Listener listener, ListenerList listeners) {
        if (listeners.mode != 1) {
            Vector list = listeners.items;
            for (int i = 0; i < list.size(); i++) {
                if ((Listener) list.elementAt(i) == listener) {
                    list.setElementAt(null, i);
                }
            }
        } else {
            int index = listeners.items.indexOf(listener);
            if (index >= 0) {
                listeners.items.setElementAt(null, index);
                listeners.hasGaps = true;
            }
        }
    }

    public static void detachNode(DragItem node) {
        Game game = engine.game;
        byte state = game.pendingAction;
        Widget parent = (state != 1) ? node.origin : game.current;
        DragItem controller = (DragItem) parent;
        Node owner = null;
        if (parent != null) {
            if (node.parent == null) {
                owner = parent.parent;
            }
            if (state == 1) {
                dispatchAll(controller, -117, -1, node);
                game.current = node;
            } else if (state == 2) {
                setParent((Node) null, (Widget) controller);
            }
            if (owner != null) {
                setParent(owner, node);
            }
        }
        game.selected = 0;
        setFocus((Widget) node, engine.game);
        game.pendingAction = 0;
    }

    public static void showMenu(boolean flag, RunScreen game) {
        int type = game.world.mode;
        if (flag) {
            Text label = null;
            switch (type) {
                case 0:
                    label = (Text) slotAt(76, game.strings);
                    break;
                case 1:
                    label = (Text) slotAt(77, game.strings);
                    break;
                default:
                    break;
            }
            if (label != null) {
                configureView(1, (Text) slotAt(75, game.strings), label, game);
                return;
            }
        } else {
            skipIntro(game);
        }
    }

    public static void readRect(Frame reader, Widget widget) {
        widget.posX = readShortValue(reader);
        widget.posY = readShortValue(reader);
        widget.width = readShortValue(reader);
        widget.height = readShortValue(reader);
        boolean flag = (readByteValue(reader) & 1) != 0;
        widget.mirrored = flag;
    }

    public static void fillRect(short x, short y, short width, short height, int r, int g, int b, GraphicsSurface canvas) {
        canvas.graphics.setColor(r, g, b);
        short px = (short) (x + canvas.originX);
        short py = (short) (y + canvas.originY);
        short cx = px, cy = py;
        int right = canvas.clipX + canvas.clipWidth;
        int clippedRight = px + width;
        int bottom = canvas.clipY + canvas.clipHeight;
        int clippedBottom = py + height;
        if (canvas.clipX > px) cx = canvas.clipX;
        if (canvas.clipY > py) cy = canvas.clipY;
        if (right < clippedRight) clippedRight = right;
        if (bottom < clippedBottom) clippedBottom = bottom;
        canvas.graphics.setClip(cx, cy, (short) (clippedRight - cx), (short) (clippedBottom - cy));
        canvas.graphics.fillRect(cx, cy, (short) (clippedRight - cx), (short) (clippedBottom - cy));
    }

    public static int findIndex(int value, int lo, int index, ViewState[] segs, int n) {
        if (index == -1) return 0;
        int result = extentY(segs[index]) - value;
        if (result < 0) {
            int next = index >= n - 1 ? -1 : index + 1;
            result = findIndex(value, lo, next, segs, n);
        }
        return result;
    }

    private static void updateChildren(Objective list) {
        for (int i = 0; i < list.childCount; i++) {
            Objective child = list.children[i];
            if (child.mode != 1) {
                applyScale(child);
            } else {
                updateChildren(child);
            }
        }
        if (matchesTrack(25, list)) {
            Rider rider = engine.game.rider;
            rider.dirty = true;
            if (rider.dirty) {
                rider.step = 7000;
            }
        }
    }

    public static void seek(int position, Resource reader) {
        int total = readSize(reader);
        int stride = reader.length;
        int block, within;
        if (position >= total) {
            block = (total - 1) / stride;
            within = total - block * stride;
        } else {
            block = position / stride;
            within = position % stride;
        }
        if (block != reader.page || within < reader.pageRead) {
            reader.page = block;
            closeStream(reader);
            openPage(reader.page, reader);
        } else {
            within -= reader.pageRead;
        }
        int skipped = 0;
        int last = -1;
        try {
            while (skipped < within && last != 0) {
                last = (int) reader.stream.skip(within - skipped);
                skipped += last;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.pageRead += skipped;
    }

    private static int readBytes(byte[] dest, int off, int len, Resource reader) {
        int remaining = len;
        int start = off + len;
        do {
            int avail = reader.pageSize - reader.pageRead;
            if (avail <= 0) {
                closeStream(reader);
                reader.page++;
                openPage(reader.page, reader);
                avail = reader.pageSize;
            }
            if (remaining < avail) avail = remaining;
            int toRead = avail;
            try {
                int got = 0;
                while (true) {
                    got += reader.stream.read(dest, start - remaining + got, toRead - got);
                    if (got == toRead) break;
                    if (got < 0) throw new IOException();
                }
            } catch (Exception e) {
            }
            reader.pageRead += toRead;
            remaining -= toRead;
        } while (remaining > 0);
        return len;
    }

    public static void releaseCache(LevelCache cache) {
        if (cache.music != null) {
            swapMusic(cache.music, secondaryBlock());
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

    public static void setActive(boolean active, Game game) {
        if (game.active != active) {
            game.active = active;
            if (active) {
                if (game.selected != 0) {
                    selectItem(game.selected, true, game);
                }
                if (game.inputMode != 1) {
                    GameScreen screen = (GameScreen) game.controller;
                    if (screen != null) {
                        screen.onStart();
                    }
                }
            }
        }
    }

    private static void applyScale(Objective list) {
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
                list.duration = random((short) (20 * scale / 100), (short) (80 * scale / 100));
            }
        }
        if (list.kind == 7) {
            setEnabled(true, list);
        }
        for (int i = 0; i < list.childCount; i++) {
            list.emitters[i].dirty = true;
        }
    }

    public static void resetScreen(RunScreen game) {
        setVisible(false, game.topBar);
        setVisible(false, game.bottomBar);
        game.fade.enabled = false;
        game.fade.time = 500;
        setScale(-65536, game.fade);
        game.fade.update(0, 0);
    }

    private static void startRound(RunScreen game) {
        game.world.selection = -1;
        switchPhase(slotOffsetOf(game.world.action * 4 + game.world.current, game.world), game.world);
        game.started = true;
        if (game.round.level.header != null) {
            releaseCache(game.round.level);
        }
    }

    public static Text appendBytes(byte[] bs, Text target) {
        int total = stringLength(target.bytes) + stringLength(bs);
        if (total + 1 > target.bytes.length) {
            byte[] oldBuf = target.bytes;
            target.bytes = new byte[(((total + 1) >> 3) + 1) << 3];
            byte[] newBuf = target.bytes;
            int idx = 0;
            while (true) {
                byte ch = oldBuf[idx];
                newBuf[idx] = ch;
                if (ch == 0) break;
                idx++;
            }
        }
        byte[] buf = target.bytes;
        copyBytes(buf, bs, stringLength(buf), 0, stringLength(bs) + 1);
        return target;
    }


   // Splits the label text into lines that fit its maximum width, breaking at spaces or carriage returns.
   public static void wrapText(Leaf leaf)
   {
      short maxWidth = leaf.maxWidth;
      BitmapFont font = leaf.font;
      if (maxWidth != 0 && font != null)
      {
         if (!leaf.wrap)
         {
            leaf.lineCount = 1;
            return;
         }
         Text text = leaf.text;
         short pos = 0;
         short breakPos = -1;
         int width = 0;
         int breakWidth = 0;
         int capacity = (stringLength(text.bytes) >> 3) + 32;
         short[] starts = new short[capacity];
         short[] widths = new short[capacity];
         short lines = 1;
         starts[0] = 0;
         while (true)
         {
            byte ch = text.bytes[pos];
            if (ch == 0)
            {
               break;
            }
            if (ch == 13 || ch == 32)
            {
               breakPos = pos;
               breakWidth = width;
            }

            if (ch != 13 && width + offsetFor(ch, width == 0, true, font) <= maxWidth)
            {
               width += offsetFor(ch, width == 0, false, leaf.font);
            }
            else
            {
               byte last = 0;
               if (breakPos == -1)
               {
                  breakPos = (short)(pos - 1);
                  breakWidth = width;
                  last = text.bytes[breakPos];
               }
               else if (breakPos > 0)
               {
                  last = text.bytes[breakPos - 1];
               }
               breakWidth += offsetFor(last, breakWidth == 0, true, font) - offsetFor(last, breakWidth == 0, false, font);
               widths[lines - 1] = (short)breakWidth;
               starts[lines++] = (short)(breakPos + 1);
               pos = breakPos;
               breakPos = -1;
               width = 0;
            }
            pos++;
         }

         short[] lineStarts = new short[lines + 1];
         short[] lineWidths = new short[lines];
         for (int i = 0; i < lines; i++)
         {
            lineStarts[i] = starts[i];
            lineWidths[i] = widths[i];
         }

         if (pos > 0)
         {
            byte ch = text.bytes[pos - 1];
            width += offsetFor(ch, width == 0, true, font) - offsetFor(ch, width == 0, false, font);
         }

         lineStarts[lines] = pos;
         lineWidths[lines - 1] = (short)width;

         leaf.lineStarts = lineStarts;
         leaf.lineWidths = lineWidths;
         leaf.lineCount = lines;
         leaf.width = maxWidth;
         setSize(maxWidth, (short)((lines - 1) * (lineHeight(font) + font.kind) + lineHeight(font)), leaf);
      }
   }
   
   private static void updateNode(int phase, Rider rider, ViewState state, int id, int amount, int event, int total, Objective node)
   {
      if ((node.offset == 11) || (node.offset == phase))
      {
         for (int i = 0; i < node.index; i++)
         {
            Objective child = node.children[i];
            if (!child.active)
            {
               checkTrigger(i, rider, state, id, amount, event, total, node);
               if (child.active)
               {
                  if (countActive(node) == node.index)
                  {
                     if (!(node.locked || node.removed))
                     {
                        if (!((node.done) || isValidState(node.offset)))
                        {
                           node.ready = true;
                           node.visible = true;
                        }
                        else
                        {
                           node.active = node.done;
                           node.pendingFinish = isValidState(node.offset);
                        }
                     }
                     return;
                  }
                  if (matchesTrack(25, node))
                  {
                     Rider skater = engine.game.rider;
                     skater.dirty = true;
                     if (skater.dirty)
                     {
                        skater.step = 7000;
                        return;
                     }
                  }
                  return;
               }
               else if (((node.done) || (matchesTrack(25, node)) || (matchesTrack(20, node))))
               {
                  break;
               }
            }
         }

      }

      if ((node.done) && ((event == 11) || (event == 3)) && ((!node.active) && (!node.pendingFinish)))
      {
          updateEffects(node);
          checkTrigger(0, rider, state, id, amount, event, total, node);
      }
   }
    

   public static void drawFrame(Surface canvas, FrameData sheet, int index, short x, short y, short width, short height, short scrollX, short scrollY, boolean windowed)
   {
      short offsetX = sheet.coords[(index << 3) + 4];
      short offsetY = sheet.coords[(index << 3) + 5];
      short sourceWidth = sheet.coords[(index << 3) + 2];
      short sourceHeight = sheet.coords[(index << 3) + 3];
      short originX = (short)(x + offsetX);
      short originY = (short)(y + offsetY);
      short frameWidth;
      short frameHeight;
      if (windowed)
      {
         short shiftedX = (short)(x + offsetX - scrollX);
         short shiftedY = (short)(y + offsetY - scrollY);
         int shiftedRight = shiftedX + sourceWidth;
         int right = x + width;
         int shiftedBottom = shiftedY + sourceHeight;
         int bottom = y + height;
         if (shiftedX > x)
         {
            x = shiftedX;
         }

         if (shiftedY > y)
         {
            y = shiftedY;
         }

         if (shiftedRight < right)
         {
            right = shiftedRight;
         }

         if (shiftedBottom < bottom)
         {
            bottom = shiftedBottom;
         }

         frameWidth = (short)(right - x);
         frameHeight = (short)(bottom - y);
      }
      else
      {
         x += offsetX;
         y += offsetY;
         frameWidth = sourceWidth;
         frameHeight = sourceHeight;
      }

      // Clip the frame rectangle against the canvas scrollY area.
      short clipX = canvas.clipX;
      short clipY = canvas.clipY;
      int clipRight = clipX + canvas.clipWidth;
      int right = x + frameWidth;
      int clipBottom = clipY + canvas.clipHeight;
      int bottom = y + frameHeight;
      if (clipX > x)
      {
         x = clipX;
      }

      if (clipY > y)
      {
         y = clipY;
      }

      if (clipRight < right)
      {
         right = clipRight;
      }

      if (clipBottom < bottom)
      {
         bottom = clipBottom;
      }

      short drawWidth = (short)(right - x);
      short drawHeight = (short)(bottom - y);
      int srcX = sheet.coords[(index << 3) + 0] + x - originX;
      int srcY = sheet.coords[(index << 3) + 1] + y - originY;
      if (windowed)
      {
         srcX += scrollX;
         srcY += scrollY;
      }

      if ((drawWidth > 0) && (drawHeight > 0))
      {
         drawRegion(sheet.parent, x, y, srcX, srcY, drawWidth, drawHeight, (byte)0, (GraphicsSurface)canvas);
         applyClip((GraphicsSurface)canvas);
      }
   }


    public static void setState(byte action, Game app)
    {
        GameScreen state = null;
        app.state = action;
        if (app.commands != null)
        {
            popCommand(0);
        }

        switch (action)
        {
        case 1:
        {
            state = new GameScreen(app, action, 52, 3000, false, 9);
            SoundBank slotSet = app.soundBank;
            slotSet.areas = getSlot(18, true, engine.game);
            slotSet.sounds = getSlot(19, true, engine.game);
            setSlotDefaults(slotSet, engine.game.settings);
            break;
        }

        case 26:
        case 11:
        case 10:
        case 9:
        case 7:
        case 6:
        case 5:
            state = new GameScreen(app, action, 68, 6);
            break;

        case 12:
            state = new GameScreen(app, action, 69, 10);
            break;

        case 13:
            state = new GameScreen(app, action, 70, 1);
            break;

        case 14:
            state = new GameScreen(app, action, 71, 3);
            break;

        case 2:
        {
            state = new GameScreen(app, action, 49, 3000, false, 9);
            selectSlot(4, false, app.soundBank);
            break;
        }

        case 3:
            state = new GameScreen(app, action, 50, 0);
            break;

        case 15:
            state = new GameScreen(app, action, 53, 8);
            break;

        case 0:
            app.stackTop = -1;
            state = new RunScreen(app);
            break;

        case 25:
            state = new GameScreen(app, (byte)25, 55, 5);
            break;

        case 20:
        case 21:
        case 22:
            state = new GameScreen(app, action, 74, 4);
            break;

        case 18:
            state = new GameScreen(app, action, 72, 6);
            break;

        case 19:
            state = new GameScreen(app, action, 73, 6);
            break;

        case 23:
        case 24:
            state = new GameScreen(app, action, 76, 7);
            break;

        case 4:
            app.stackTop = -1;
            state = new GameScreen(app, action, 67, 6);
            break;

        case 17:
            state = new GameScreen(app, action, 77, 2);
            break;

        case 16:
            state = new GameScreen(app, action, 75, 6);
            break;

        case 8:
            state = new GameScreen(app, action, 78, 6);
            break;
        }
        
        app.stackTop++;
        app.stack[app.stackTop] = action;

        attachAction(app, state);
        showDialog((byte)2, state, -2);
    }

    public static void configureView(int action, Text title, Text info, RunScreen menu)
    {
        if (action >= menu.pendingAction)
        {
            resetTimer(menu);

            menu.pendingAction = action;
     
            boolean testId = (action == 1) || (action == 0);

            int timerId = testId ? 79 : 78;

            menu.timerD = (Timeline)slotAt(timerId, menu.menu);

            Node node = testId ? menu.bonusUnit : menu.unitB;
            int y1 = (action == 0) ? 40 : 270 - node.height;

            setNodePos((short)0, (short)y1, node);

            int textRow = info != null ? 1 : 0;

            Leaf textNode = (Leaf)nodeAt(1, (Node)nodeAt(textRow, node));
            setLabel(new Text(title), textNode);

            if (testId)
            {
                Leaf infoText = (Leaf)nodeAt(1, (Node)nodeAt(0, node));
                setLabel(new Text(info), infoText);
            }
            Timeline timerDef = menu.timerD;
            for (int i = 0; i < timerDef.items.size(); i++)
            {
                TimelineItem timerObj = (TimelineItem)timerDef.items.elementAt(i);
                if (timerObj instanceof Track)
                {
                    // Follow the group chain: 0 ends at the root, -1 marks a detached group.
                    byte group = ((Track)timerObj).group;
                    byte[] vol = sounds;
                    while (group != 0 && group != -1)
                    {
                        group = vol[group];
                    }
                    if (group == 0)
                    {
                        ((Track)timerObj).position = 0;
                    }
                }
            }

            menu.timerD.enabled = false;
            menu.timerD.time = 0;
            menu.timerD.tick(0, 0);

        }

    }
    
    public static void layoutWidget(Widget node)
    {
        Surface c = canvas;
        short left = node.posX;
        short top = node.posY;
        short w = node.width;
        short h = node.height;

        Node k = node.parent;

        if (k != null)
        {
            Widget root = node;
            short dax = 0;
            short day = 0;

            // Accumulate the offsets of all visible parents up to the root.
            for (; k != null; k = k.parent)
            {
                if (!k.visible)
                {
                    return;
                }

                dax = (short)(dax + k.posX - k.scrollX);
                day = (short)(day + k.posY - k.scrollY);
                root = k;
            }

            if (engine.game != root)
            {
                return;
            }

            short rectX = (short)(left + dax);
            short rectY = (short)(top + day);
            short viewX = (short)(dax + node.parent.scrollX);
            short viewY = (short)(day + node.parent.scrollY);
            int viewRight = viewX + node.parent.width;
            int rectRight = rectX + w;
            int viewBottom = viewY + node.parent.height;
            int rectBottom = rectY + h;

            if (viewX > rectX)
            {
                rectX = viewX;
            }

            if (viewY > rectY)
            {
                rectY = viewY;
            }

            if (viewRight < rectRight)
            {
                rectRight = viewRight;
            }

            if (viewBottom < rectBottom)
            {
                rectBottom = viewBottom;
            }

            mergeRect(rectX, rectY, (short)(rectRight - rectX), (short)(rectBottom - rectY), c);
        }
        else
        {
        	if (node == engine.game)
            {
                mergeRect(left, top, w, h, c);
            }
        }
    }
    private static boolean selectSlot(int slotIndex, boolean mode, SoundBank selection)
    {
        boolean handled = false;
        int s = 0;

        if (engine.game.rider.steering)
        {
            if ((selection.levels[0] != slotIndex) || !selection.cues[0].reversed)
            {
                assignSound(selection.slots[slotIndex], selection.cues[0]);

                selection.cues[0].reversed = mode;

                Cue h = selection.cues[0];

                if (!h.paused)
                {
                    SoundPlayer player = getInstance();
                    int idx = h.sound.handle;

                    int dir = (h.reversed) ? -1 : 1;

                    player.play(idx, dir);
                }
                else
                {
                    SoundPlayer player = getInstance();

                    int mp = h.sound.handle;
                    if (player.enabled && hasPlayer(mp))
                        {
                            Player mediaPlayer = (Player)pending.elementAt(mp);
                            if(mediaPlayer != null && mediaPlayer.getState() == Player.PREFETCHED)
                            {
                               try
                               {                             
                            	   mediaPlayer.start();
                               }                                                                               
                               catch (Throwable t) { }
                            }
                        }
                    h.paused = false;
                }

                selection.levels[0] = slotIndex;
            }

            handled = true;
        }
        return handled;
    }

    public static void readFrame(Frame frame)
    {
        Frame readInt = frame.parent;
        loadIndex(readInt);
        Resource reader = readInt.reader;
        if (frame.state == 1)
        {
            seek((readInt.offsets[frame.index]), reader);
        }
        frame.reader = reader;
        if (frame.state == 1)
        {
            frame.state = (byte)(checkReady(frame) ? 2 : 3);
        }
        int total = 0;
        if (frame.state == 3)
        {
            int count = readCount(frame);
            for (int i = 0; i < count; i++)
            {
                skipField(frame);
            }
            total = readCount(frame);
            frame.objectCount = total;
            frame.values = new Object[total];
            frame.tempCount = readCount(frame);

            frame.cells = new Object[frame.tempCount];
            frame.position = 0;
            frame.loaded = 0;
            frame.state = 4;
        }
        if (frame.state == 4)
        {
            for (; frame.loaded < total; frame.loaded++)
            {
                frame.values[frame.loaded] = readValue((byte)0, true, true, frame);
            }
            frame.cursor = 0;
            frame.cells = null;
            frame.state = 6;
        }
        frame.reader = null;
        Runtime.getRuntime().gc();
    }


    // Linear drift in 16.16 fixed point; the slope depends on the direction flags.
    public static int computeDrift(int value, ViewState ctx)
    {
        int accel = 0;
        int newOffset = 0;
        if ((ctx.flags & 0x1a42) != 0)
        {
            return extentX(ctx);
        }
        value -= ctx.scrollX;

        switch (ctx.flags & 0x1fff)
        {
            case 8:
            {
                accel = 23844;
                break;
            }

            case 4:
            {
                accel = -23844;
                break;
            }

            case 256:
            {
                accel = 37838;
                break;
            }

            case 128:
            {
                accel = -37838;
                break;
            }

            default:
            {
                accel = 0;
                break;
            }
        }

        if (accel > 0)
        {
            newOffset = (int)(((long)(accel) * (long)(value)) >> 16) + ctx.count;
        }
        else
        {
            newOffset = (int)(((long)(accel) * (long)(value)) >> 16) + extentX(ctx);
        }

        return newOffset;
    }

    public static void updateNodeLayout(Node node)
    {
        if (node.childCount > 0)
        {
            Widget first = firstFocusable(node);
            Widget last = lastFocusable(node);
            Node parent = node.viewport;

            boolean vertical = node.vertical;

            int total = 0;

            if (vertical)
            {
                total = (short)(last.posY + last.height - 1);
            }
            else
            {
                total = (short)(last.posX + last.width - 1);
            }

            boolean overflow = (total - (vertical ? first.posY : first.posX)) > (vertical ? parent.height : parent.width);

            short x0 = parent.scrollX;
            short y0 = parent.scrollY;

            if (node.focusable && !overflow)
            {
                // Center the content inside the viewport.
                if (vertical)
                {
                    y0 = (short)(-(parent.height + first.posY - total) / 2);
                }
                else
                {
                    x0 = (short)(-(parent.width + first.posX - total) / 2);
                }
            }
            else if (!overflow)
            {
            	if (vertical)
                {
                    y0 = first.posY;
                }
                else
                {
                    x0 = first.posX;
                }
            }

            setNodePos(x0, y0, parent);
        }

        updateLinks(node);

        adjustChildren(node);
    }
    
    public static void handleDirection(int dir, RunScreen menu)
    {

        if (menu.game.soundBank.sounds != null)
        {
            clearPanel(menu.game.soundBank);
        }

        Rider player = menu.player;
        int mode = player.mode;
        int act = player.trick;

        switch (mode)
        {
            case 5:
            case 0:
            {
                if (dir != 1)
                {
                    if (mode != 0)
                    {
                        return;
                    }
                }
                else if (mode == 0 && player.level == 1 && act != 6)
                {
                    applyAction(6, player);

                    return;
                }

                applyKey(dir, player);

                return;
            }

            case 2:
            {
                if (isStunned(player))
                {
                    if (1 == dir)
                    {
                        menu.player.selection = 7;

                        return;
                    }
                    menu.player.selection = 4;

                    return;
                }
                if (canLand(player))
                {
                    if (dir == 1 && player.level == 1)
                    {
                        player.selection = 6;

                        return;
                    }
                    break;
                }
                if (dir == 1)
                {
                    applyAction(3, menu.player);

                    return;
                }
                applyAction(8, menu.player);

                break;
            }
        }
    }

    private static void setupMenu(Text question, int selected, int firstCode, int secondCode, Text secondaryLabel, int secondaryCode, Text targetLabel, int targetCode, Menu menu)
    {
        Frame file = getSlot(54, true, engine.game);

        menu.first = (Node)slotAt(16, file);
        setParent(menu.owner, menu.first);
        menu.focus = menu.first;
        setLabel(question, (Leaf)slotAt(22, file));
        selectIndex(selected, (Node)menu.focus);

        Node firstItem = (Node)slotAt(23, file);

        Node secondItem = (Node)slotAt(24, file);

        firstItem.code = (byte)firstCode;
        secondItem.code = (byte)secondCode;
        menu.panel.target.code = (byte)targetCode;
        menu.panel.secondary.code = (byte)secondaryCode;

        playAnimation(targetLabel, menu.panel);
        playAltAnimation(secondaryLabel, menu.panel);
    }
    private static void adjustChildren(Node node)
    {


        if (node.mode == 0)
        {
            if (node.nextArrow != null && node.childCount > 0)
            {
                short[] offsets = new short[2];
                Node root = null;
                root = node.viewport;
                Widget left = firstFocusable(node);
                computeOffset(offsets, left, false, root);
                short leftOffset = offsets[1];
                
                setFlag(leftOffset < 0, node.prevArrow);

                Widget right = lastFocusable(node);

                computeOffset(offsets, right, true, root);
                short rightOffset = offsets [1];
                setFlag(rightOffset > 0, node.nextArrow);
            }
        }
        else
        {
        	if (node.nextArrow != null)
            {
                if (node.wrap)
                {
                    setFlag(true, node.nextArrow);
                    setFlag(true, node.prevArrow);
                }
                else
                {
                    int selected = node.selected;
                    int end = node.childCount - 1;
                    int first = -1;
                    int last = -1;

                    for (int i = 0; i < node.childCount; i++)
                    {
                        if (last == -1)
                        {
                            Node child = (Node)node.children[i];
                            if (child.focusable)
                            {
                                last = i;
                            }
                        }

                        if (first == -1)
                        {
                        	Node child = (Node)node.children[end - i];
                        	if (child.focusable)
                        	{
                        		first = end - i;
                        	}
                        }

                        if (last != -1 && first != -1)
                        {
                            break;
                        }
                    }
                    setFlag(selected < first, node.nextArrow);

                    setFlag(selected > last, node.prevArrow);
                }

            }
        }
    }
    public static void syncTrack(Objective node, SceneView sceneView)
    {
        int timerType = engine.game.rider.highLimit;

        if (node.offset == 11 || node.offset == timerType)
        {
            int count = node.index;
            for (int i = 0; i < count; i++)
            {
                Objective child = node.children[i];

                if (child.count == 6 || child.count == 7)
                {
                    ViewState sp = child.state;
                    ViewState sprite = sp;
                    
                    SceneView vw = sceneView;
                    setVisible(sp.enabled, vw.layerCells[sprite.total + 1][sp.selected]);

                }

                int childCount = child.index;
                for (int j = 0; j < childCount; j++)
                {

                    ViewState spr = child.states[j];
                    ViewState sprite = spr;
                    SceneView vw = sceneView;
                    setVisible(spr.enabled, vw.layerCells[sprite.total + 1][spr.selected]);

                }

            }

        }

    }

    // ---- segment geometry (ViewState: scrollX = start x, scrollY = length, count = base y, offset = rise) ----

    // x where the segment starts
    public static int startOf(ViewState seg) {
        return seg.scrollX;
    }

    // ---- rider state predicates ----

    // rolling on the ground or on a rail (balance indicator may be shown)
    public static boolean isOnTrack(Rider rider) {
        return rider.mode == 0 || rider.mode == 1;
    }

    // moving backwards along the track
    public static boolean isBackward(Rider rider) {
        return rider.friction < 0;
    }

    // riding in the fast gear: the animations use the pushing pose
    public static boolean isSwitched(Rider rider) {
        return rider.level == 1;
    }

    // the camera must follow without smoothing: the rider is bailing or the run is over
    public static boolean isForcedMovement(Scene scene) {
        Rider rider = scene.rider;
        return isGrinding(rider) || rider.waiting;
    }

    // the world has already read its objective table
    public static boolean hasNodeData(Rider world) {
        return world.slots != null && world.slots[0] != null && world.slots[0].children != null;
    }

    // the run waits for its restart (resetTimer), set when a goal's level is switched to
    public static boolean isGameOver(Rider world) {
        return world.phaseChanged;
    }

    // the current objective was failed
    public static boolean isFailed(Rider world) {
        Objective node = currentTileOf(world);
        return node != null && node.locked;
    }

    // the current objective tile of the running game
    public static Objective activeState() {
        return currentTileOf(engine.game.rider);
    }

    // ---- rider actions ----

    // put the rider on the ground of its segment with no vertical speed
    public static void stand(Rider rider) {
        rider.velocity = 0;
        if (rider.anchor != null) {
            rider.airTime = computeDrift(rider.delay, rider.anchor);
        }
    }

    // a landing after a launched jump: tell the objectives (event 2)
    public static void endLanding(Rider rider) {
        spawnAt(rider.anchor, 0, 0, 2, -1, rider.opponent);
        rider.opponent.boosted = false;
    }

    // drop the queued tricks and the running balance trick
    public static void clearTricks(Rider rider) {
        for (int i = 0; i < rider.history.length; i++) {
            rider.history[i] = -1;
        }
        rider.queuedCount = 0;
        rider.resetVelocity = 0;
        rider.selection = 0;
        rider.trick = 0;
        rider.current = 0;
        rider.targetColumn = 0;
        rider.direction = 0;
    }

    // stop the rider where it is
    public static void stopRider(Rider rider) {
        updateState(true, true, rider);
        rider.friction = 0;
        rider.velocity = 0;
        rider.travel = 0;
    }

    // freeze or release the rider's controls
    public static void setFrozen(boolean frozen, Rider rider) {
        rider.locked = frozen;
        if (frozen) {
            rider.friction = 0;
            rider.velocity = 0;
            rider.trickPhase = 0;
            rider.cooldown = 0;
        }
    }

    // can a stuck rider be put back on this segment when lifted by 'lift'?
    public static boolean tryPlace(Rider rider, int lift, ViewState seg) {
        if (seg == null || (seg.flags & 0x1bc0) != 0) {
            return false;
        }
        int x = rider.delay;
        if (x < seg.scrollX) {
            x = seg.scrollX;
        } else if (x > extentY(seg)) {
            x = extentY(seg);
        }
        return computeDrift(x, seg) <= rider.airTime + lift;
    }

    // reset the slow-motion energy and the hint/effect state of the world
    public static void resetExtras(Rider world) {
        world.cooldown = 0;
        world.tickCount = 0;
        world.penalty = 0;
        world.startTime = 0;
        world.trick = 0;
        world.step = 7000;
        world.dirty = false;
        world.airFrames = 0;
        world.boosted = false;
        world.phaseChanged = false;
        world.animating = false;
        world.crashed = false;
    }

    // ---- objective tiles ----

    // make the tile the current one of its zone and apply it
    public static void selectNode(int column, Rider world) {
        world.current = column;
        selectSlot(world);
    }

    // arm the start gate (front) or the finish gate (back) of a tile
    public static void activateNode(boolean front, Objective node) {
        node.running = false;
        node.started = false;
        if (front) {
            node.heldFront = true;
        } else {
            node.heldBack = true;
        }
    }

    // restart a sequential tile from its first child
    public static void completeNode(Objective node) {
        node.running = false;
        node.ready = false;
        node.pendingFinish = false;
        for (int i = 0; i < node.index; i++) {
            node.children[i].done = false;
        }
    }

    // number of children of the tile already done
    public static int nodeValue(Objective node) {
        int value = 0;
        for (int i = 0; i < node.index; i++) {
            if (node.children[i].done) {
                value++;
            }
        }
        return value;
    }

    // show the four objective slots of the current zone
    public static void redraw(Rider world) {
        if (world.lanes == null || world.slots == null) {
            return;
        }
        for (int i = 0; i < world.lanes.length && i < 4; i++) {
            Slot lane = world.lanes[i];
            if (lane == null || lane.label == null) {
                continue;
            }
            Objective node = world.slots[world.action * 4 + i];
            if (lane.name != null) {
                setLabel(lane.name, lane.label);
            }
            setVisible(node != null && node.enabled, (Widget)lane.label);
        }
    }

    // ---- animation / scene ----

    // switch the rider sprite to animation 'id', starting 'startTime' ms into it
    public static void startAnimation(int id, int startTime, Scene scene) {
        scene.animation = id;
        Timeline animator = scene.animator;
        animator.enabled = false;
        animator.time = startTime;
        animator.update(0, 0);
    }

    // shift the scene content by (dx, dy)
    public static void setOffset(int dx, int dy, Scene scene) {
        scene.shiftX = (short)dx;
        scene.shiftY = (short)dy;
        markDirty((Widget)scene);
    }

    // attach a child timeline to a parent timeline
    public static void addChild(Timeline child, Timeline parent) {
        if (parent.children.indexOf(child) < 0) {
            parent.children.addElement(child);
        }
    }

    // release the layers of a scene view
    public static void disposeView(SceneView view) {
        view.camera = null;
        view.overlaySprite = null;
        view.cursorSprite = null;
        view.layerCells = (Widget[][])null;
        view.cellKinds = (int[][])null;
        view.layerSpans = (byte[][])null;
        view.layerSizes = null;
        view.layerCount = 0;
    }

    // ---- RunScreen HUD ----

    private static void playTimelineFrom(Timeline timeline, int time) {
        timeline.enabled = false;
        timeline.time = time;
        timeline.update(0, 0);
    }

    private static void stopTimelineAt(Timeline timeline, int time) {
        timeline.enabled = false;
        timeline.time = time;
        timeline.update(0, 0);
        timeline.enabled = true;
    }

    // the vibration option is on
    public static boolean canVibrate() {
        return primaryBlock().loaded;
    }

    // start or stop the level music
    public static void setMusic(boolean on, Game game) {
        if (on) {
            selectSlot(1, true, game.soundBank);
        } else {
            releaseIfMatch(1, game.soundBank);
        }
    }

    // remove a hint banner
    public static void hideHints(RunScreen screen) {
        if (screen.pendingAction == 2) {
            skipIntro(screen);
        }
    }

    // objective progress panel
    public static void showProgress(boolean show, RunScreen screen) {
        setVisible(show, (Widget)screen.timerHud);
    }

    // result flash: timerA runs 0..250, the fade (timerC) starts at 100
    public static void showResult(boolean show, RunScreen screen) {
        setVisible(show, (Widget)screen.unitA);
        if (show) {
            playTimelineFrom(screen.timerA, 0);
        } else {
            stopTimelineAt(screen.timerA, 0);
            endFade(screen);
        }
    }

    public static void startFade(RunScreen screen) {
        setVisible(true, (Widget)screen.bonusUnit);
        playTimelineFrom(screen.timerC, 0);
    }

    public static void endFade(RunScreen screen) {
        setVisible(false, (Widget)screen.bonusUnit);
        resetGame(screen);
    }

    // slow motion ended: the meter plays its start animation backwards
    public static void endBoostHud(RunScreen screen) {
        setScale(-65536, screen.meter);
        playTimelineFrom(screen.meter, 500);
    }

    public static void hideBoost(RunScreen screen) {
        setVisible(false, (Widget)screen.unitC);
        setVisible(true, (Widget)screen.unitD);
        setScale(65536, screen.meter);
        stopTimelineAt(screen.meter, 0);
    }

    // level number and energy bar
    public static void refreshHud(RunScreen screen) {
        screen.lastLevel = screen.player.offset;
        setLabel(new Text(screen.lastLevel), screen.levelPanel);
        setSize((short)(screen.world.cooldown * 200 / 500), screen.progressBar.height, (Widget)screen.progressBar);
    }

    // clear the messages and popups of the screen
    public static void clearScreen(RunScreen screen) {
        skipIntro(screen);
        showResult(false, screen);
        setVisible(false, (Widget)screen.panelA);
        screen.levelCounter = 0;
        screen.spawnTimer = 0;
        screen.grindNoticeShown = false;
    }

    // ---- sound slots, effects and the round of a level ----

    // backdrop layer animation: every `step` ms of elapsed time moves it `speed` frames on (wrapping at
    // frameCount) and hands the frame to its renderer; elapsed 0 re-applies the current frame
    private static void advanceLayer(int elapsed, int step, Layer layer) {
        layer.tick += elapsed;
        int frames = layer.tick / step;
        layer.tick -= frames * step;
        int frame = (layer.frame + frames * layer.speed) % layer.frameCount;
        if (frame < 0) {
            frame += layer.frameCount;
        }
        layer.frame = frame;
        if (layer.renderer != null) {
            layer.renderer.apply(frame, false, layer);
        }
    }

    // an objective condition back to unmet: its counters and flags cleared, its own conditions too
    private static void resetEffect(Objective node) {
        node.done = false;
        node.done = false;
        node.count = 0;
        node.duration = 0;
        for (int i = 0; i < node.childCount; i++) {
            resetEffect(node.children[i]);
        }
    }

    // switches a timed (kind 6/7) objective on or off; switching it on starts it from the beginning
    public static void setEnabled(boolean enabled, Objective node) {
        if (node.enabled == enabled) {
            return;
        }
        node.enabled = enabled;
        if (enabled) {
            node.started = false;
            node.running = false;
        }
    }

    // puts sound `handle` on a channel cue: the sound it played is stopped, the new one starts from its beginning
    private static void assignSound(int handle, Cue cue) {
        if (cue.sound == null) {
            cue.sound = new Block(2);
        } else if (cue.sound.handle != handle && cue.sound.handle != -1) {
            getInstance().stop(cue.sound.handle);
        }
        cue.sound.handle = handle;
        cue.paused = false;
    }

    // sound slots of the title screen: each channel gets its default node and an empty cue; the sounds of
    // frame zones are registered as players (volume 100) and slots[i] is the player index of sound i
    public static void setSlotDefaults(SoundBank loader, Objective[] settings) {
        for (int i = 0; i < loader.levels.length; i++) {
            if (settings != null && i < settings.length) {
                loader.defaults[i] = settings[i];
            } else if (loader.defaults[i] == null) {
                loader.defaults[i] = new Objective(1);
            }
            if (loader.cues[i] == null) {
                loader.cues[i] = new Cue();
            }
            loader.levels[i] = 5;
        }
        Frame sounds = loader.sounds;
        if (sounds != null && !isLeaf(sounds)) {
            releaseFrame(sounds);
        }
        int n = sounds == null ? 0 : sounds.objectCount;
        loader.slots = new int[n];
        for (int i = 0; i < n; i++) {
            loader.slots[i] = -1;
            Object value = slotAt(i, sounds);
            if (value instanceof Block) {
                Block sound = (Block) value;
                if (sound.handle == -1) {
                    Object[] entry = new Object[3];
                    entry[0] = sound.data;
                    entry[1] = sound.name;
                    entry[2] = new Short((short) 100);
                    events.addElement(entry);
                    pending.addElement(null);
                    sound.handle = events.size() - 1;
                }
                loader.slots[i] = sound.handle;
            }
        }
    }

    // play started: the title-screen sound frames are no longer needed and channel 0 is stopped
    private static void clearPanel(SoundBank loader) {
        resetSlot(0, loader);
        loader.areas = null;
        loader.sounds = null;
    }

    // A new round starts on level `index`: the cache holds none of its parts yet.
    // ---- menu screens ----

    // Timed screens (modes 0, 2, 8) are ticked by the game's root timeline; stopTimer takes them off again.
    public static void startTimer(GameScreen screen) {
        Timeline timeline = engine.game.timeline;
        if (timeline.targets == null) {
            initTimeline(timeline);
        }
        if (timeline.targets.indexOf(screen) < 0) {
            timeline.targets.addElement(screen);
        }
    }

    // The screen is closing (event -123): a pending command is dropped and a focus inside it goes back to the game.
    public static void closeScreen(GameScreen screen) {
        screen.pendingCommand = 0;
        Game game = screen.game;
        for (Widget w = game.focus; w != null; w = w.parent) {
            if (w == screen) {
                setFocus((Widget) game, game);
                return;
            }
        }
    }

    // Options of the customisation selector that can be chosen: the default one plus one per cleared track of kind 2.
    public static int unlockedOptions(GameScreen screen) {
        return countLanes(2, screen.game.rider) + 1;
    }

    // The language items of menu 55 carry commands 24..29 (not handled by handleAction), i.e. language code + 21.
    public static int commandValue(int code) {
        return code - 21;
    }

    // Position of the item for a language code in the focused list of the screen (0 if absent).
    public static int keyToSlot(int code, GameScreen screen) {
        Node list = (Node) screen.focus;
        for (int i = 0; i < list.childCount; i++) {
            if (code == commandValue(childAt(i, list).code)) {
                return i;
            }
        }
        return 0;
    }

    // Detaches a child timeline from its parent timeline (the reverse of addChild).
    public static void removeChild(Timeline child, Timeline parent) {
        parent.children.removeElement(child);
    }

    // ---- run screen and scene view ----

    // one animated frame drawn into a cell of a scene layer, shifted by (srcX, srcY) and cut to width x height;
    // skipped when the cell is outside the 240x299 view (the single-cell case of drawTiles)
    public static void drawTilesBig(Surface canvas, FrameData frames, int index, short x, short y, short width, short height, short srcX, short srcY) {
        if (x > -width && x < 240 && y > -height && y < 299) {
            drawFrame(canvas, frames, index, x, y, width, height, srcX, srcY, true);
        }
    }

    // shows frame 'frame' of a sprite's animation where the sprite is (the slow-motion trail swaps frames in and out)
    public static void setFrame(int frame, Leaf sprite) {
        sprite.frame = frame;
        markDirty((Widget)sprite);
    }

    // after a move: a rider rolling on the ground (mode 0/1) over a segment it can't bail on keeps its x as the
    // goal conditions built from types 8/9/10 carry the labels 101-103 instead of a trick name: bonus goals
    public static boolean isBonus(int labelId) {
        return labelId >= 101 && labelId <= 103;
    }

    // vibrates for 'duration' ms when the vibration option (primary block) is on, and remembers it as running
    public static void vibrate(int duration, Vibration vibration) {
        Block block = primaryBlock();
        if (block.loaded) {
            vibration.active = block;
        }
        vibrate(duration, block);
    }

    // ---- menus, tiles and the rider ----

    // Puts the container panel of an option menu on the screen that shows the menu; closeMenu takes it off again
    // through menu.owner.
    public static void setRoot(Menu menu, Node root) {
        menu.owner = root;
        setParent((Node) menu.model, (Widget) root);
    }

    // Event -118 (the screen is shown, e.g. again after a language change reloaded its menu frame): the widgets of
    // the old frame are dropped, so GameScreen.update lays the screen out again (layoutElement, enterState) once
    // the frame is loaded.
    public static void restoreState(GameScreen screen, int state) {
        clearScene(screen);
    }

    // Objective tile 'index' (zone * 4 + column) of the world.
    public static Objective slotAt(int index, Rider world) {
        return world.slots[index];
    }

    // Opens the first objective of a newly unlocked zone: its progress is cleared (its completed flag is kept)
    // and it becomes the world's remembered choice for the zone.
    public static void restoreSlot(Objective tile, Rider world) {
        resetEntry(false, tile);
        for (int i = 0; i < 24; i++) {
            if (world.slots[i] == tile) {
                world.current = i & 3;
            }
        }
    }

    // Draws the part (srcX, srcY, w, h) of the frame's image at (x, y) without a transform.
    public static void drawRegion(FrameData sheet, int x, int y, int srcX, int srcY, int w, int h, Surface canvas) {
        drawRegion(sheet, x, y, srcX, srcY, w, h, (byte) 0, (GraphicsSurface) canvas);
    }

    // Queues the frame for loading (preload; getSlot(index, false, game) loads it at once).
    public static Frame getSlot(int index, Game game) {
        return getSlot(index, true, game);
    }

    // A target is busy while the target it is driven by is engaged.
    private static boolean isBusy(Target target) {
        return target.body != null && target.body != target && target.body.phase == 5;
    }

    // Arms or drops a rect trigger (types 6/7): a dropped one no longer runs.
    public static void setActive(boolean active, Objective trigger) {
        trigger.active = active;
        if (!active) {
            trigger.running = false;
            trigger.started = false;
        }
    }

    // Puts layer in front of the panel's drawing order; its widget becomes the top item.
    public static void selectSlot(int layer, Panel panel) {
        removeSlot(layer, panel);
        for (int i = panel.order.length - 1; i > 0; i--) {
            panel.order[i] = panel.order[i - 1];
        }
        panel.order[0] = (byte) layer;
        panel.items[0] = panel.slots[layer];
    }

    // The screen in front: the top dialog, else the game's controller.
    public static Controller currentPanel() {
        Game game = engine.game;
        return game.dialogs != null ? game.dialogs : game.controller;
    }

    // Sends a command to a screen (controllers that are no GameScreen ignore it).
    public static void dispatch(int command, Controller target) {
        if (target instanceof GameScreen) {
            ((GameScreen) target).handleCommand(command);
        }
    }

    // Drops the game's cached frame key if it still holds entry.
    public static void evict(int key, Object entry) {
        Game game = engine.game;
        if (key >= 0 && key < game.frames.length && game.frames[key] == entry) {
            clearFrame(key, game);
        }
    }

    // Drops the objective tile the rider was working on.
    public static void resetPose(Rider world) {
        if (world.currentTile != null) {
            resetEntry(false, world.currentTile);
            world.currentTile = null;
        }
    }

    // The objective tile at index (zone * 4 + column), or null without a current column.
    public static Objective poseFor(int index, Rider world) {
        if (world.current < 0 || world.slots == null || index < 0 || index >= world.slots.length) {
            return null;
        }
        return world.slots[index];
    }

    // Makes the tile the current one with its progress restarted.
    public static void applyPose(Objective tile, Rider world) {
        if (tile == null) {
            return;
        }
        resetEntry(false, tile);
        world.currentTile = tile;
    }

    // A channel over all registered sound players (player i = Clip(i)).
    // The sound channel of the game: its player is the sound playing on it (SoundBank.cues[0]).
    public static Channel channels() {
        Channel channel = new Channel(1);
        Cue cue = engine.game.soundBank.cues[0];
        channel.players[0].id = cue != null && cue.sound != null ? cue.sound.handle : -1;
        channel.clip = channel.players[0];
        return channel;
    }

    // Stops and releases the sound player of the clip.
    public static void silence(Clip clip) {
        getInstance().stop(clip.id);
    }

    // Sizes box to the text in the system font of the given style (bold 1, italic 2, underlined 4).
    public static void measure(Widget box, Text text, byte style) {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(
                javax.microedition.lcdui.Font.FACE_SYSTEM, style & 7, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        int width = text != null ? font.stringWidth(toJavaString(text)) : 0;
        setSize((short) width, (short) font.getHeight(), box);
    }

    // Clears the progress flags of one child condition of a tile.
    public static void resetCondition(Objective child) {
        child.active = false;
        child.done = false;
        child.done = false;
    }

    // Fits the screen to the root's rectangle.
    public static void layoutScreen(GameScreen screen, Widget root) {
        setRect(root.posX, root.posY, root.width, root.height, screen);
    }

    // The amount multiplied by factor.
    public static int scaleAmount(int factor, int amount) {
        return amount * factor;
    }

    // ---- widget plumbing ----

    // Adds the widget's screen rectangle to the dirty regions of the canvas (before and after a change).
    public static void markDirty(Widget widget) {
        if (canvas == null || !widget.visible || !isAttached(widget)) {
            return;
        }
        mergeRect(absoluteX(widget), absoluteY(widget), widget.width, widget.height, canvas);
    }

    // Lays the children out again after the selection or the scroll changed.
    public static void relayout(Node node) {
        updateNodeLayout(node);
        markDirty((Widget) node);
    }

    // Shows a pressed/released popup: focus moves to it when the key is released.
    public static void setFocused(boolean on, Node target) {
        if (on) {
            setFocus((Widget) target, engine.game);
        }
        markDirty((Widget) target);
    }

    // A non-interactive popup blocks the select key (it is dismissed with event 5 instead).
    public static boolean isBlocked(MenuHandler menu) {
        GameScreen window = menu.window;
        return window.target != null && !window.target.flag;
    }

    public static void handleSelect(boolean pressed, GameScreen window) {
        Node popup = window.target;
        if (popup != null && popup.flag) {
            setFocused(!pressed, popup);
        } else if (!pressed) {
            window.handleCommand(6);
        }
    }

    public static void scrollToSelection(Node list) {
        if (list.selected < 0 || list.selected >= list.childCount) {
            return;
        }
        Widget item = list.children[list.selected];
        alignTo(item, false, list.viewport);
        setFocus(item, engine.game);
        markDirty((Widget) list);
    }

    public static void clearNode(Node node) {
        setNodePos((short) 0, (short) 0, node);
        updateNodeLayout(node);
    }

    public static void clearSelection(Node list) {
        list.lastSelected = list.selected;
        markDirty((Widget) list);
    }

    // Puts the option menu into the gameplay screen (undone by closeMenu).
    public static void attachMenu(RunScreen screen, Menu menu) {
        menu.model = screen;
        setParent((Node) screen, (Widget) menu);
        screen.world.board.enabled = true;
        markDirty((Widget) menu);
    }

    // Removes one entry from the panel's drawing order.
    public static void removeSlot(int slot, Panel panel) {
        int n = panel.order.length;
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (panel.order[i] != slot) {
                panel.order[j++] = panel.order[i];
            }
        }
        while (j < n) {
            panel.order[j++] = (byte) -1;
        }
    }

    // ---- screens ----

    // Makes a new screen the active controller and starts loading its menu frame.
    public static void attachAction(Game app, GameScreen screen) {
        Controller previous = app.controller;
        if (previous instanceof GameScreen && previous != screen) {
            ((GameScreen) previous).onExit();
            dispatchAll(previous, -123, 0, previous);
            dropFrame(((GameScreen) previous).menuId, app);
            stopTimer((GameScreen) previous);
            closeDialog(0);
        }
        app.controller = screen;
        setParent(app, screen);
        startTimer(screen);
        screen.loadMenu();
    }

    public static void bindSelection(GameScreen screen, Node selection) {
        if (selection == null) {
            return;
        }
        setParent(screen, (Widget) selection);
        setVisible(true, (Widget) selection);
    }

    public static void clearScene(GameScreen screen) {
        if (screen.selection != null) {
            setParent(null, (Widget) screen.selection);
        }
        screen.selection = null;
        screen.focus = null;
    }

    public static void stopTimer(GameScreen screen) {
        Timeline timeline = engine.game.timeline;
        if (timeline != null && timeline.targets != null) {
            timeline.targets.removeElement(screen);
        }
    }

    public static void finishLoad(GameScreen screen) {
        screen.finished = true;
        screen.pendingCommand = 0;
    }

    // Loads the first frame of the load queue, once the frames it depends on are loaded.
    public static void loadNext(Vector queue) {
        if (queue.isEmpty()) {
            return;
        }
        Frame frame = (Frame) queue.elementAt(0);
        if (frame.state == 2 && !checkReady(frame)) {
            frame.state = 1;
        }
        readFrame(frame);
        if (frame.state == 6 || frame.state == 0) {
            queue.removeElement(frame);
        } else if (frame.state == 2) {
            queue.removeElement(frame);
            queue.addElement(frame);
        }
    }

    // Queues a phase to show after the current ones (game.queue, 27 = empty).
    public static void queuePhase(byte phase, Game game) {
        game.queue[game.queueLength++] = phase;
    }

    // Shows the next queued phase; the main menu once the queue is empty.
    public static void refreshFrame(Game game) {
        byte phase = game.queueLength > 0 ? game.queue[0] : (byte) 4;
        removeQueued(phase, game);
        setState(phase, game);
    }

    // Stores the progress and goes back.
    public static void eraseSprites(Game game) {
        writeState(game);
        setState(peekByte(game), game);
    }

    public static void shutdown(Game game) {
        game.running = false;
        writeState(game);
    }

    public static boolean isReady() {
        return engine.game != null && engine.loadQueue.isEmpty();
    }

    // The pause menu's code matcher starts again: every code that has not fired yet matches from its first key.
    public static void initHud(Game game) {
        CodeMatcher matcher = game.rider.cheatCodes;
        matcher.paused = false;
        matcher.position = 0;
        matcher.complete = true;
        matcher.matching = true;
        for (int i = 0; i < 3; i++) {
            matcher.sequences[i].position = 0;
            matcher.sequences[i].matching = matcher.sequences[i].active;
        }
    }

    // ---- gameplay screen helpers ----

    public static void restartTimers(RunScreen screen) {
        screen.timerA.time = 0;
        screen.timerA.enabled = true;
        screen.timerB.time = 0;
        screen.timerB.enabled = true;
    }

    public static void stopScroll(RunScreen screen) {
        screen.timerB.enabled = true;
        screen.timerB.time = 0;
    }

    public static void resetView(RunScreen screen) {
        screen.world.airFrames = 0;
        setPosition((short) 0, (short) 0, (Widget) screen.sceneView);
    }

    public static void renderObject(SceneView view) {
        markDirty((Widget) view);
    }

    public static void resetController(SceneView view) {
        view.camera = new Camera(view.player, view.overlaySprite, view.cursorSprite);
    }

    public static void refresh(Camera camera) {
        camera.viewX = 0;
        camera.viewY = 0;
    }

    public static void setOffset(int offset, Rider rider) {
        rider.offset = offset;
        rider.dirty = true;
    }

    // Runs every entity of a timeline without per-entity ranges.
    public static void tickAllItems(int time, int delta, Timeline timeline) {
        for (int i = 0; i < timeline.items.size(); i++) {
            Entity entity = (Entity) timeline.items.elementAt(i);
            if (entity != null) {
                entity.tick(time, delta);
            }
        }
    }

    // ---- menu options / rider state used by the menus ----

    public static void resetLanes(Rider rider) {
        rider.complete = false;
        rider.frame = 0;
        rider.lastIndex = 0;
        rider.targetColumn = 0;
    }

    public static boolean hasFocus() {
        return primaryBlock().loaded;
    }

    public static void fire(boolean armed, Objective trigger) {
        trigger.armed = armed;
        for (int i = 0; i < trigger.count; i++) {
            trigger.children[i].done = false;
        }
    }

    // ---- sound / vibration ----

    // Stops the sound playing on the game's channel (index 0, the only one).
    public static void stopSound(int index) {
        stopChannel(channels());
    }

    public static void stopTimer(Block block) {
        Display.getDisplay(engine.midlet).vibrate(0);
    }

    public static void stopVibration(int index, Vibration vibration) {
        if (vibration != null) {
            Display.getDisplay(engine.midlet).vibrate(index);
        }
    }

    public static void fade(int level, Channel channel) {
        channel.mode = level;
        if (level == 0) {
            channel.playing = false;
        }
    }

    // ---- resource reading ----

    // 2-byte big-endian short
    public static short readShort(Frame frame) {
        int high = readByteValue(frame) & 0xFF;
        int low = readByteValue(frame) & 0xFF;
        return (short) (high << 8 | low);
    }

    // 7 bits per byte, low bit = another byte follows (like readPackedShort), sign from the last byte
    public static int readVarInt(Frame frame) {
        byte b = readByteValue(frame);
        int value = b >> 1;
        int shift = 7;
        while ((b & 1) != 0 && shift < 32) {
            b = readByteValue(frame);
            value = (b >> 1) << shift | value & ((1 << shift) - 1);
            shift += 7;
        }
        return value;
    }

    public static int readCount(Frame frame) {
        return readPackedShort(frame);
    }

    public static int readNumber(Frame frame) {
        return readVarInt(frame);
    }

    public static void skipField(Frame frame) {
        readCount(frame);
    }

    public static void readHeader(Frame frame, Timeline timeline) {
        timeline.mode = readCount(frame);
        timeline.length = readNumber(frame);
    }

    public static int readSize(Resource reader) {
        return reader.position;
    }

    // true while a frame this frame depends on is not loaded yet
    public static boolean checkReady(Frame frame) {
        for (int i = 0; i < frame.count; i++) {
            Frame child = frame.children[i];
            if (child != null && child.state != 6) {
                return true;
            }
        }
        return false;
    }

    // Loads a frame now: its dependencies first, then the frame itself.
    public static void releaseFrame(Frame frame) {
        for (int i = 0; i < frame.count; i++) {
            Frame child = frame.children[i];
            if (child != null && child.state != 6) {
                child.state = 1;
                releaseFrame(child);
            }
        }
        readFrame(frame);
    }

    // Drops the command list of the game (index 0 = all pending commands) before a phase change.
    public static void popCommand(int index) {
        Game game = engine.game;
        if (index == 0) {
            game.commands = null;
        }
    }
}
