import javax.microedition.midlet.MIDlet;

public class GameScreen extends Controller {
   public Body tileMap;
   public Node selection;
   public byte mode;
   public Node secondary;
   public BigNum[] extraButtons;
   public int stage;
   public Widget focus;
   public int score;
   public int menuId;
   public Group soundPlayer;
   public Group animator;
   public BigNum[] buttons;
   public Widget overlay;
   public int pendingCommand;
   public Node target;
   public Node marker;
   public int timer;
   public boolean paused;
   public Frame menu;
   public int distance;
   public Measure sprite;
   public boolean locked;
   public int tick;
   public Game canvas;
   public byte action;
   public boolean finished;

   public GameScreen(Game game, byte kind, int id, int mode) {
      this.mode = (byte)mode;
      switch(mode) {
      case 0:
      case 6:
      case 8:
      default:
         Rider.initLayout(game, kind, id, this);
         break;
      case 1:
         Rider.initLayout(game, kind, id, this);
         this.score = -1;
         break;
      case 2:
      case 9:
         Rider.initLayout(game, kind, id, this);
         break;
      }

   }

   public void onStart() {
   }

   public final void update(int time, int delta) {
      if(delta >= 0 && delta <= 1000) {
         if(this.canvas.rider.bailed) {
            if(this.canvas.rider.animating) {
               Rider.pauseGame(this.canvas);
               this.canvas.rider.bailed = false;
               if(this.selection != null) {
                  Rider.setActive(false, this.canvas);
               }

               this.canvas.rider.animating = false;
            } else {
               ((Game)Rider.engine.game).paused = true;
               Rider.setActive(true, this.canvas);
               this.canvas.rider.animating = true;
            }
         } else {
            if(this.pendingCommand != 0) {
               ++this.tick;
               if(this.tick < 2) {
                  return;
               }

               this.tick = 0;
               this.handleCommand(this.pendingCommand);
               return;
            }

            if(this.selection != null) {
               this.advance(time, delta);
               return;
            }

            if(this.isReady()) {
               Rider.resetState(this);
               this.enterState();
            }
         }

      }
   }

   public final boolean handleAction(Widget widget, int key, int state) {
      if(this.mode != 5) {
         return Rider.dispatchKey(widget, key, state, this);
      } else {
         boolean handled = Rider.dispatchKey(widget, key, state, this);
         if(!handled) {
            switch(key) {
            case -128:
               if(widget instanceof Node && Rider.readFlag(((Node)widget).mode, (byte)1) && state == 1) {
                  int slot = Rider.keyToSlot(Rider.commandValue(((Node)widget).index), this);
                  BigNum primary = (BigNum)Rider.getEntry(5 + 2 * slot, this.menu);
                  BigNum secondaryText = (BigNum)Rider.getEntry(5 + 2 * slot + 1, this.menu);
                  Rider.setPrimaryLabel(primary, this);
                  Rider.setSecondaryLabel(secondaryText, this);
                  handled = true;
               }
               break;
            case -125: {
               Node node = (Node)widget;
               if(state == 0 && node.index == 19) {
                  Node focus = (Node)this.focus;
                  byte choice = (byte)Rider.commandValue(Rider.childAt(focus.kind, focus).index);
                  Rider rider = this.canvas.rider;
                  switch(choice) {
                  case 3:
                  case 4:
                  case 5:
                  case 7:
                  case 8:
                     rider.kind3 = choice;
                     rider.dirty3 = true;
                     break;
                  default:
                     rider.kind3 = 3;
                     rider.dirty3 = false;
                  }

                  this.canvas.rider.bailed = true;
                  Rider.refreshFrame(this.canvas);
                  handled = true;
               }
               break;
            }
            default:
               break;
            }
         }

         return handled;
      }
   }

   public void enterState() {
      switch(this.mode) {
      case 0:
         Rider.resetTimer(this);
         this.tileMap = (Body)Rider.getEntry(3, this.menu);
         Rider.attachBody(this.tileMap, Rider.engine.game.root);
         this.tileMap.enabled = false;
         return;
      case 1:
      case 6:
         Rider.exitState(this);
         return;
      case 2:
      case 9:
         Rider.resetTimer(this);
         return;
      case 3: {
         Rider.exitState(this);
         Measure textItem = (Measure)Rider.getEntry(4, this.menu);
         BigNum placeholder = (BigNum)Rider.getEntry(5, this.menu);
         BigNum template = textItem.label;
         BigNum dot = new BigNum(Rider.fromString("."));
         BigNum version = new BigNum((byte)1);
         Rider.appendBytes(dot.bytes, version);
         Rider.appendBytes((new BigNum((byte)18)).bytes, version);
         Rider.appendBytes(dot.bytes, version);
         Rider.appendBytes((new BigNum((short)59)).bytes, version);
         BigNum expected = new BigNum(version);
         BigNum propertyName = Rider.fromString("MIDlet-Version");
         String property = "NULL";
         try {
            property = ((MIDlet)Rider.engine.midlet).getAppProperty(Rider.toJavaString(propertyName));
         } catch (NullPointerException e) {
            // property stays "NULL"
         }

         if(property == null) {
            property = "NULL";
         }

         BigNum shown;
         if(Rider.sameText(expected, new BigNum(Rider.fromString(property)))) {
            shown = expected;
         } else {
            Rider.appendBytes(Rider.fromString("-Error").bytes, expected);
            shown = expected;
         }

         BigNum versionText = new BigNum(shown);
         BigNum result = new BigNum();
         byte[] source = template.bytes;
         byte[] pattern = placeholder.bytes;
         int matched = 0;
         int found;
         // position of the placeholder inside the template, -1 if absent
         search: {
            if(pattern[0] == 0) {
               found = 0;
            } else {
               for(int start = 0; source[start] != 0; start++) {
                  if(source[start] == pattern[0]) {
                     int pos = start;
                     do {
                        if(pattern[matched] == 0) {
                           found = start;
                           break search;
                        }
                     } while(source[pos++] == pattern[matched++]);
                     matched = 0;
                  }
               }
               found = -1;
            }
         }

         int position = found;
         if(found > 0) {
            BigNum prefix = Rider.substring(0, found, template);
            Rider.copyBytes(prefix.bytes, 0, Rider.byteLength(prefix.bytes), result);
         }

         Rider.appendBytes(versionText.bytes, result);
         int rest = position + Rider.byteLength(placeholder.bytes);
         if(rest < Rider.byteLength(template.bytes)) {
            Rider.appendBytes(Rider.substring(rest, -1, template).bytes, result);
         }

         Rider.setText(result, textItem);
         return;
      }
      case 4: {
         Rider.exitState(this);
         Node focus = (Node)this.focus;
         Rider rider = this.canvas.rider;
         Node distanceSlider = (Node)Rider.getSlot(1, Rider.childAt(0, focus));
         this.distance = rider.distance;
         Rider.setValue(this.distance, distanceSlider);
         Node scoreSlider = (Node)Rider.getSlot(1, Rider.childAt(1, focus));
         this.score = rider.speed;
         int available = Rider.bitCount(this);
         int unlocked = Rider.bitCount(this);

         for(int n = 0; n < 6; ++n) {
            Node option = Rider.childAt(n, scoreSlider);
            boolean enabled;
            if(n < unlocked) {
               enabled = true;
            } else {
               enabled = false;
            }

            Rider.setFlag(enabled, option);
         }

         if(this.action == 21) {
            Rider.setValue(available - 1, scoreSlider);
            Rider.clearSlotSafe(1, this);
         } else {
            Rider.setValue(this.score, scoreSlider);
         }

         Node stageSlider = (Node)Rider.getSlot(1, Rider.childAt(2, focus));
         this.stage = rider.height;
         Rider.setValue(this.stage, stageSlider);
         if(this.action == 20) {
            Rider.setSecondaryLabel(null, this);
            this.secondary.index = 0;
            Rider.setPrimaryLabel((BigNum)Rider.getEntry(5, this.menu), this);
            this.target.index = 76;
         } else if(this.action == 21) {
            Rider.setSecondaryLabel(null, this);
            this.secondary.index = 0;
            Rider.setPrimaryLabel((BigNum)Rider.getEntry(5, this.menu), this);
            this.target.index = 18;
         } else {
            Rider.setSecondaryLabel((BigNum)Rider.getEntry(6, this.menu), this);
            this.secondary.index = 1;
            Rider.setPrimaryLabel(null, this);
            this.target.index = 0;
         }

         Rider.clearSlot(0, this);
         Rider.clearSlot(1, this);
         Rider.clearSlot(2, this);
         if(this.action == 21) {
            Rider.setValue(1, focus);
         } else {
            Rider.setValue(0, focus);
         }

         Rider.showWidget(focus, Rider.engine.game);
         return;
      }
      case 5:
         Rider.exitState(this);
         Rider.setSelected(Rider.keyToSlot(this.canvas.rider.kind3, this), true, (Node)this.focus);
         return;
      case 7: {
         Rider.exitState(this);
         Node icons = (Node)Rider.getSlot(0, (Node)this.focus);
         int lit = Rider.countUnlocked(1, ((Game)Rider.engine.game).rider) + 1 - 1;

         for(int n = 0; n < 3; ++n) {
            if(n < lit) {
               Rider.setScale(1, (Measure)Rider.getSlot(2 * n, icons));
            } else {
               Rider.setScale(0, (Measure)Rider.getSlot(2 * n, icons));
            }
         }

         BigNum label = null;
         if(this.action == 23) {
            label = (BigNum)Rider.getEntry(8, this.menu);
            this.target.index = 18;
            this.secondary.index = 0;
         } else if(this.action == 24) {
            label = (BigNum)Rider.getEntry(9, this.menu);
            this.target.index = 6;
            this.secondary.index = 1;
         }

         Rider.setPrimaryLabel(label, this);
         Node secondary = this.secondary;
         boolean enabled;
         if(this.action == 24) {
            enabled = true;
         } else {
            enabled = false;
         }

         Rider.setFlag(enabled, secondary);
         Node shownSecondary = this.secondary;
         boolean shown;
         if(this.action == 24) {
            shown = true;
         } else {
            shown = false;
         }

         Rider.setShown(shown, shownSecondary);
         return;
      }
      case 8: {
         Rider.resetTimer(this);
         Frame frame = Rider.loadFrame(53, true, this.canvas);
         this.sprite = (Measure)Rider.getEntry(4, frame);
         this.marker = (Node)Rider.getEntry(3, frame);
         int span = this.sprite.speed * 19;
         int overflow = span - this.marker.height;
         this.timer = -2000;
         this.distance = 6000;
         if(overflow > 0) {
            this.stage = this.distance / overflow;
         } else {
            this.score = -overflow / 2;
         }

         Measure sprite = this.sprite;
         short[] size = Rider.randomRange(this.sprite.width, (short)span);
         Rider.resize(size[0], size[1], sprite);
         Rider.positionSprite(this.sprite.posX, (short)this.score, this.sprite);
         return;
      }
      default:
         Rider.exitState(this);
         Rider.initDefault(this);
      }

   }

   public void advance(int time, int delta) {
      switch(this.mode) {
      case 0:
         this.score += delta;
         if(this.finished || this.score >= 9334) {
            Rider.refreshFrame(this.canvas);
         }
         break;
      case 8:
         this.timer += delta;
         if(this.timer > 10000) {
            Rider.stopSound(0);
            Game game = Rider.engine.game;
            if(!game.notified) {
               Controller controller = game.controller;
               if(controller != null) {
                  Rider.dispatchKey(controller, -116, -1, controller);
               }

               game.notified = true;
            }

            Rider.showScreen(Rider.nextScreen);
            return;
         }

         if(this.stage > 0 && this.timer > 0 && this.timer <= this.distance) {
            this.score -= delta;
            Rider.positionSprite(this.sprite.posX, (short)(this.score / this.stage), this.sprite);
         }
         break;
      case 9:
         this.distance += delta;
         if(this.paused || this.distance >= this.score) {
            Rider.refreshFrame(this.canvas);
         }
         break;
      default:
         break;
      }

   }

   public void onPress(int key) {
      switch(this.mode) {
      case 0:
         this.finished = true;
         return;
      case 8:
         this.timer = 10000;
         return;
      case 9:
         if(this.finished) {
            this.paused = true;
         }
         return;
      default:
         return;
      }

   }

   public void exitState() {
      switch(this.mode) {
      case 0:
      case 9:
         Rider.stopTimer(this);
         return;
      case 2:
      case 8:
         Rider.stopTimer(this);
         return;
      case 4:
         Rider rider = this.canvas.rider;
         int distance = rider.distance;
         int speed = rider.speed;
         int height = rider.height;
         if(this.distance != distance || this.score != speed || this.stage != height) {
            Rider.setMode(45, this.canvas);
         }

         if(this.distance != distance) {
            Rider.setMode(42, this.canvas);
         }

         if(this.score != speed) {
            Rider.setMode(43, this.canvas);
         }

         if(this.stage != height) {
            Rider.setMode(44, this.canvas);
         }

         Rider.resetScreen(this);
         return;
      case 7:
         Rider.resetScreen(this);
         return;
      default:
         Rider.resetScreen(this);
      }
   }

   public void onRelease(int key) {
   }

   public void loadMenu() {
      this.menu = Rider.loadFrame(this.menuId, true, this.canvas);
   }

   public void onExit() {
      switch(this.mode) {
      case 0:
         Rider.detachBody(this.tileMap, Rider.engine.game.root);
         Rider.clearScene(this);
         return;
      case 10:
         Rider.clearScene(this);
         if(this.canvas.state != 7) {
            this.canvas.rider.bailed = true;
         }
         break;
      default:
         Rider.clearScene(this);
      }

   }

   public boolean isReady() {
      return Rider.isComplete(this.menu);
   }

   public boolean handleCommand(int command) {
      if(this.mode != 4) {
         return Rider.popCommand(command, this);
      } else {
         switch(command) {
         case 78:
            Rider.clearSlotSafe(0, this);
            Rider.clearSlot(0, this);
            return true;
         case 79:
            Rider.clearSlotSafe(1, this);
            Rider.clearSlot(1, this);
            return true;
         case 80:
            Rider.clearSlotSafe(2, this);
            Rider.clearSlot(2, this);
            return true;
         default:
            return Rider.popCommand(command, this);
         }
      }
   }

   public GameScreen(Game game, byte kind, int id, int score, boolean finished, int mode) {
      this.mode = (byte)mode;
      Rider.initLayout(game, kind, id, this);
      this.finished = finished;
      this.score = score;
   }
}
