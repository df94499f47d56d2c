import java.util.Vector;

public final class Rider {
   public static byte[] buffer = new byte[]{-1, 2, -1, -1};
   public int travel;
   public Ticker scene;
   public int streak;
   public BigNum camera;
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
   public Lane[] slots2;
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
   public Node2 currentTile;
   public boolean finished;
   public static String[][] labels = null;
   public static byte[] altParentTable = new byte[]{3, 3, 0, -1};
   public int points;
   public static int maxCombo = 9;
   public int reducedSmallBoost;
   public static GameCanvas renderer;
   public static SoundPlayer sound;
   public int resetCount;
   public boolean crashed;
   public int segmentCount;
   public boolean landed;
   public Body board;
   public short[] counters;
   public Slot[] lanes;
   public Node2[] slots;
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
   public static Canvas2 canvas;
   public boolean steering;
   public int lastIndex;
   public int columnShift;
   public int trick;
   public static Skate app;
   public int lastAction;
   public static int expectedVersion = 1965031460;
   public boolean slowMode;
   public int remaining;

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
      this.slots2 = null;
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
      this.camera = new BigNum();
      this.board = new Body(1);
      this.parent = new Rider(this, 1);
      Block block = longVibration();
      if (!block.loaded) {
         block.loaded = true;
      }

      this.scene = new Ticker(1);
      Slot[] newLanes = new Slot[4];

      for(int i = 0; i < 4; ++i) {
         newLanes[i] = new Slot();
      }

      this.lanes = newLanes;
      Lane[] newSlots2 = new Lane[6];

      for(int i = 0; i < 6; ++i) {
         newSlots2[i] = new Lane();
      }

      this.slots2 = newSlots2;
      Node2[] newSlots = new Node2[24];

      for(int i = 0; i < 24; ++i) {
         newSlots[i] = new Node2(1);
      }

      this.slots = newSlots;

      for(int i = 0; i < this.history.length; ++i) {
         this.history[i] = -1;
      }

      setup(this);
      BigNum target = this.camera;
      BigNum archive = new BigNum();
      BigNum contents = readArchive(fromString("A.dat").buffer, archive);
      loadBytes(contents.buffer, 0, lengthOf(contents.buffer), target);
      bindBody(this.board, engine.state.bodyData);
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

      this.step = initialStep(this);
   }

   private static void applyTile(Rider rider) {
      if (rider.action >= 0 && rider.action < 6 && rider.current >= 0 && rider.current < 4) {
         Node2 tile = rider.slots[rider.action * 4 + rider.current];
         prepareSlot(false, tile);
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
         transition(3, rider);
      } else if (result == 3 || result == 4) {
         transition(result, rider);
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
      if (rider.delay > delayLimit(rider.anchor)) {
         int next;
         if (rider.pendingAction < rider.segmentCount - 1) {
            next = rider.pendingAction + 1;
         } else {
            next = -1;
         }

         if (canAdvanceTo(next, rider)) {
            if (rider.mode != 2) {
               rider.airTime = scoreFor(rider.currentLevel);
            }

            boolean advanced = false;
            int result;
            if (rider.mode == 0) {
               result = classifyLane(rider.pendingAction, false, rider);
               if (result != 2) {
                  if (result != 0 && result != 1) {
                     if (result == 3 || result == 4) {
                        advanced = transition(result, rider);
                     } else {
                        transition(3, rider);
                        advanced = false;
                     }
                  } else {
                     if (result == 1) {
                        finishLane(rider);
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
                        transition(4, rider);
                        advanced = false;
                     }
                  } else {
                     transition(4, rider);
                     advanced = false;
                  }
               } else if (anchorBase < levelBase) {
                  commit(rider);
                  advanced = true;
               } else {
                  transition(4, rider);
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
                     transition(result, rider);
                     advanced = false;
                     break;
                  case 5:
                     transition(3, rider);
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
                  settleLane(rider);
               }

               if (rider.mode != 2) {
                  rider.airTime = computeTarget(rider.delay, rider.anchor);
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
         activateSlot(0, false, ((Game)engine.state).slotLoader);
      } else {
         SlotLoader loader = ((Game)engine.state).slotLoader;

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
      return rider.airTime - computeTarget(rider.delay, rider.anchor);
   }

   public static boolean isGrinding(Rider rider) {
      return rider.mode == 3 || rider.mode == 4;
   }

   private static void switchPhase(int newPhase, Rider rider) {
      rider.waiting = false;
      if (newPhase == rider.phase) {
         rider.phaseChanged = true;
         rider.velocity = rider.segmentCount;
         rider.parent.phaseStep = 0;
         resetAllLocal(rider.parent);
         resetLaneTo(rider.velocity, rider.comboCount, rider.parent);
         setCurrentLane(rider.hitboxes[rider.velocity], rider.laneChoice[rider.velocity], rider.parent);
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
      Node2 tile = rider.slots[row * 4 + column];
      return !tile.locked && tile.ready;
   }

   private static void resetAllLocal(Rider rider) {
      clearLane(null, false, rider);
      updateState(true, true, rider);
      resetMotion(rider);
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
               clearLane(rider.anchor, true, rider);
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
         Lane lane = rider.slots2[i];
         if (lane.kind == laneKind && lane.enabled) {
            ++count;
         }
      }

      return count;
   }

   public static void selectSlot(Rider rider) {
      int index = rider.action * 4 + rider.current;
      prepareSlot(false, rider.slots[index]);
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
         if (isFlipped(rider.opponent) || isStalled(rider.opponent)) {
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
               resetMotion(rider);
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

   public static void spawnAt(ViewState sprite, int x, int y, int type, int target, Rider rider) {
      Node2 tile = currentTileOf(rider);
      if (tile != null && !tile.locked && !tile.busy) {
         placeEntity(rider.phase, rider.parent, sprite, x, y, type, target, tile);
      }
   }

   private static int halfIfDoubled(int value, Rider rider) {
      return (rider.opponent.slowMode ? value / 2 : value) * 100 / 100;
   }

   private static int frameBase(ViewState sprite, boolean upper) {
      if (upper ? (sprite.flags & 132) != 0 : (sprite.flags & 264) != 0) {
         return sprite.edge;
      } else {
         return frameValue(sprite);
      }
   }

   private static void clearState(Rider rider) {
      if (rider.kind == 0) {
         clearState(rider.parent);
         setup(rider);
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
      rider.airTime = computeTarget(newDelay, sprite);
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
      return hasTimer(rider.board);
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
      if (randomRange((short)0, (short)1) == 0) {
         rider.direction = -1;
      } else {
         rider.direction = 1;
      }

   }
}
