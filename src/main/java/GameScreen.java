/*
 * Runs one screen whose behaviour is chosen by the numeric mode set at construction, and every
 * lifecycle method switches on that mode. update drives each tick. While the rider is locked it
 * alternates a pause step and a state-write step. Otherwise it runs a pending command on its
 * second call, advances once selection is set, or lays out and enters state once isReady reports
 * the menu loaded. Several int fields hold different meanings per mode: elapsed time, durations,
 * scroll offsets or snapshots of rider values that exitState compares against to clear the frames
 * whose values changed.
 */
import javax.microedition.midlet.MIDlet;

public class GameScreen extends Controller implements Tickable {
   public Timeline introTimeline;
   public Node selection;
   public Node secondary;
   public Text[] extraButtons;
   public int stage;
   public Widget focus;
   /**
    * Per mode: elapsed milliseconds in mode 0, the skip threshold in mode 9, the vertical text
    * offset in mode 8 and the snapshot of rider.lastIndex in mode 4; mode 1 starts it at -1.
    */
   public int score;
   public int menuId;
   public BitmapFont focusFont;
   public BitmapFont plainFont;
   public Text[] buttons;
   public Widget overlay;
   public int pendingCommand;
   public Node target;
   public Node marker;
   /**
    * Mode 8 clock in milliseconds; it starts at -2000, so scrolling waits two seconds, and the app
    * exits once it passes 10000.
    */
   public int timer;
   public boolean skipRequested;
   public Frame menu;
   /**
    * Mode 4 snapshot of rider.frame; mode 8 scroll duration of 6000 ms; mode 9 elapsed
    * milliseconds.
    */
   public int distance;
   public Leaf sprite;
   public boolean locked;
   public int tick;
   public Game game;
   public byte action;
   public boolean finished;

   public GameScreen(Game game, byte kind, int id, int mode) {
      this.mode = (byte)mode;
      switch(mode) {
      case 0:
      case 6:
      case 8:
      default:
         // Every mode calls initLayout, and mode 1 differs only by presetting score to -1
         // afterwards.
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
      // Ticks with a negative delta or one over 1000 ms are dropped entirely, so a long stall
      // never feeds one huge step into the timers below.
      if(delta >= 0 && delta <= 1000) {
         // Two-tick handshake: the first locked tick pauses the game, activates the rider and
         // marks it animating; the next writes state, unlocks, deactivates if a selection exists
         // and clears animating.
         if(this.game.rider.locked) {
            if(this.game.rider.animating) {
               Rider.writeState(this.game);
               this.game.rider.locked = false;
               if(this.selection != null) {
                  Rider.setActive(false, this.game);
               }

               this.game.rider.animating = false;
            } else {
               Rider.engine.game.paused = true;
               Rider.setActive(true, this.game);
               this.game.rider.animating = true;
            }
         } else {
            // A pending command waits one tick: tick counts to 2, resets, and the command runs on
            // that second call.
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

            // Layout and enterState happen only on ticks with no pending command and no selection
            // yet.
            if(this.isReady()) {
               Rider.layoutElement(this);
               this.enterState();
            }
         }

      }
   }

   public final boolean dispatch(Widget widget, int key, int state) {
      // Outside mode 5 events go straight to Rider.handleEvent; mode 5 adds its own handling only
      // for events that call left unhandled.
      if(this.mode != 5) {
         return Rider.handleEvent(widget, key, state, this);
      } else {
         boolean handled = Rider.handleEvent(widget, key, state, this);
         if(!handled) {
            switch(key) {
            case -128:
               if(widget instanceof Node && Rider.chainReachesAlt(((Node)widget).kind, (byte)1) && state == 1) {
                  // The widget's command value is mapped to a slot whose two menu texts sit at 5 +
                  // 2 * slot and the next index, e.g. slot 2 uses menu slots 9 and 10.
                  int slot = Rider.keyToSlot(Rider.commandValue(((Node)widget).code), this);
                  Text primary = (Text)Rider.slotAt(5 + 2 * slot, this.menu);
                  Text secondaryText = (Text)Rider.slotAt(5 + 2 * slot + 1, this.menu);
                  Rider.playAnimation(primary, this);
                  Rider.playAltAnimation(secondaryText, this);
                  handled = true;
               }
               break;
            case -125: {
               Node node = (Node)widget;
               if(state == 0 && node.code == 19) {
                  Node focus = (Node)this.focus;
                  byte choice = (byte)Rider.commandValue(Rider.childAt(focus.selected, focus).code);
                  Rider rider = this.game.rider;
                  // Only choices 3, 4, 5, 7 and 8 are accepted as the tier with allowed set; any
                  // other value falls back to tier 3 with allowed cleared.
                  switch(choice) {
                  case 3:
                  case 4:
                  case 5:
                  case 7:
                  case 8:
                     rider.tier = choice;
                     rider.allowed = true;
                     break;
                  default:
                     rider.tier = 3;
                     rider.allowed = false;
                  }

                  // Locking the rider makes the next update run the two-tick pause and write
                  // handshake.
                  this.game.rider.locked = true;
                  Rider.refreshFrame(this.game);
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
         Rider.startTimer(this);
         // The intro timeline from menu slot 3 is attached to the game timeline but left disabled;
         // onExit detaches it.
         this.introTimeline = (Timeline)Rider.slotAt(3, this.menu);
         Rider.addChild(this.introTimeline, Rider.engine.game.timeline);
         this.introTimeline.enabled = false;
         return;
      case 1:
      case 6:
         Rider.loadSave(this);
         return;
      case 2:
      case 9:
         Rider.startTimer(this);
         return;
      case 3: {
         Rider.loadSave(this);
         Leaf textItem = (Leaf)Rider.slotAt(4, this.menu);
         Text placeholder = (Text)Rider.slotAt(5, this.menu);
         Text template = textItem.text;
         // The expected version text is assembled from fixed pieces joined by dots, then compared
         // with the MIDlet-Version application property.
         Text dot = new Text(Rider.fromJavaString("."));
         Text version = new Text((byte)1);
         Rider.appendBytes(dot.bytes, version);
         Rider.appendBytes((new Text((byte)18)).bytes, version);
         Rider.appendBytes(dot.bytes, version);
         Rider.appendBytes((new Text((short)59)).bytes, version);
         Text expected = new Text(version);
         Text propertyName = Rider.fromJavaString("MIDlet-Version");
         String property = "NULL";
         // A NullPointerException here, or a null property, both leave the text "NULL", which then
         // fails the comparison.
         try {
            property = ((MIDlet)Rider.engine.midlet).getAppProperty(Rider.toJavaString(propertyName));
         } catch (NullPointerException e) {
            // property stays "NULL"
         }

         if(property == null) {
            property = "NULL";
         }

         Text shown;
         if(Rider.equalsText(expected, new Text(Rider.fromJavaString(property)))) {
            shown = expected;
         } else {
            // On mismatch "-Error" is appended, so the label always shows the expected version,
            // marked when the property disagrees.
            Rider.appendBytes(Rider.fromJavaString("-Error").bytes, expected);
            shown = expected;
         }

         Text versionText = new Text(shown);
         Text result = new Text();
         byte[] source = template.bytes;
         byte[] pattern = placeholder.bytes;
         int matched = 0;
         int found;
         // position of the placeholder inside the template, -1 if absent
         search: {
            // Plain substring search over zero-terminated byte arrays; an empty pattern matches at
            // 0, and found is -1 when the loop reaches the source terminator without a full match.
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
         // Example: template "Ver #" with placeholder "#" gives found 4, prefix "Ver ", then the
         // version, and rest 5 equals the template length, so no suffix is added; found 0 skips
         // the prefix because nothing precedes the placeholder.
         if(found > 0) {
            Text prefix = Rider.sliceText(0, found, template);
            Rider.setBytes(prefix.bytes, 0, Rider.stringLength(prefix.bytes), result);
         }

         Rider.appendBytes(versionText.bytes, result);
         int rest = position + Rider.stringLength(placeholder.bytes);
         if(rest < Rider.stringLength(template.bytes)) {
            Rider.appendBytes(Rider.sliceText(rest, -1, template).bytes, result);
         }

         Rider.setLabel(result, textItem);
         return;
      }
      case 4: {
         Rider.loadSave(this);
         Node focus = (Node)this.focus;
         Rider rider = this.game.rider;
         Node distanceSlider = (Node)Rider.nodeAt(1, Rider.childAt(0, focus));
         // The three slider values are snapshotted into distance, score and stage so exitState can
         // tell which ones the user changed.
         this.distance = rider.frame;
         Rider.selectIndex(this.distance, distanceSlider);
         Node scoreSlider = (Node)Rider.nodeAt(1, Rider.childAt(1, focus));
         this.score = rider.lastIndex;
         int available = Rider.unlockedOptions(this);
         int unlocked = Rider.unlockedOptions(this);

         // Only the first unlocked options of the six are enabled, e.g. unlocked 4 enables options
         // 0 to 3 and disables 4 and 5.
         for(int n = 0; n < 6; ++n) {
            Node option = Rider.childAt(n, scoreSlider);
            Rider.setFlag(n < unlocked, option);
         }

         // Action 21 preselects the highest unlocked option, loads slot frame 1 and later focuses
         // row 1 instead of row 0.
         if(this.action == 21) {
            Rider.selectIndex(available - 1, scoreSlider);
            Rider.loadSlotFrame(1, this);
         } else {
            Rider.selectIndex(this.score, scoreSlider);
         }

         Node stageSlider = (Node)Rider.nodeAt(1, Rider.childAt(2, focus));
         this.stage = rider.targetColumn;
         Rider.selectIndex(this.stage, stageSlider);
         // Actions 20 and 21 clear secondary and animate menu slot 5 with target codes 76 and 18;
         // any other action shows slot 6 on the alternate animation instead.
         if(this.action == 20) {
            Rider.playAltAnimation(null, this);
            this.secondary.code = 0;
            Rider.playAnimation((Text)Rider.slotAt(5, this.menu), this);
            this.target.code = 76;
         } else if(this.action == 21) {
            Rider.playAltAnimation(null, this);
            this.secondary.code = 0;
            Rider.playAnimation((Text)Rider.slotAt(5, this.menu), this);
            this.target.code = 18;
         } else {
            Rider.playAltAnimation((Text)Rider.slotAt(6, this.menu), this);
            this.secondary.code = 1;
            Rider.playAnimation(null, this);
            this.target.code = 0;
         }

         Rider.copyField(0, this);
         Rider.copyField(1, this);
         Rider.copyField(2, this);
         if(this.action == 21) {
            Rider.selectIndex(1, focus);
         } else {
            Rider.selectIndex(0, focus);
         }

         Rider.setFocus(focus, Rider.engine.game);
         return;
      }
      case 5:
         Rider.loadSave(this);
         // The entry matching the rider's current tier is preselected.
         Rider.select(Rider.keyToSlot(this.game.rider.tier, this), true, (Node)this.focus);
         return;
      case 7: {
         Rider.loadSave(this);
         Node icons = (Node)Rider.nodeAt(0, (Node)this.focus);
         int lit = Rider.countLanes(1, Rider.engine.game.rider);

         // Icons sit at even child indices 0, 2 and 4; with lit 2, icons 0 and 2 get sprite 1 and
         // icon 4 gets sprite 0.
         for(int n = 0; n < 3; ++n) {
            if(n < lit) {
               Rider.positionSprite(1, (Leaf)Rider.nodeAt(2 * n, icons));
            } else {
               Rider.positionSprite(0, (Leaf)Rider.nodeAt(2 * n, icons));
            }
         }

         Text label = null;
         // Only actions 23 and 24 pick a label; any other action passes null and leaves both codes
         // unchanged.
         if(this.action == 23) {
            label = (Text)Rider.slotAt(8, this.menu);
            this.target.code = 18;
            this.secondary.code = 0;
         } else if(this.action == 24) {
            label = (Text)Rider.slotAt(9, this.menu);
            this.target.code = 6;
            this.secondary.code = 1;
         }

         Rider.playAnimation(label, this);
         // The secondary node is flagged and shown only for action 24.
         Rider.setFlag(this.action == 24, this.secondary);
         Rider.setVisible(this.action == 24, this.secondary);
         return;
      }
      case 8: {
         Rider.startTimer(this);
         Frame frame = Rider.getSlot(53, true, this.game);
         this.sprite = (Leaf)Rider.slotAt(4, frame);
         this.marker = (Node)Rider.slotAt(3, frame);
         // Text height is 19 pixels per line; overflow is how far it exceeds the marker's height.
         int span = this.sprite.lineCount * 19;
         int overflow = span - this.marker.height;
         this.timer = -2000;
         this.distance = 6000;
         // Text taller than the marker gets stage as milliseconds per pixel, e.g. overflow 200
         // gives 6000 / 200 = 30; shorter text is centred instead, e.g. span 100 in a 160 high
         // marker gives overflow -60 and offset 30, and stage stays 0 so advance never scrolls it.
         if(overflow > 0) {
            this.stage = this.distance / overflow;
         } else {
            this.score = -overflow / 2;
         }

         short[] size = Rider.makeShorts(this.sprite.width, (short)span);
         Rider.setSize(size[0], size[1], this.sprite);
         Rider.setPosition(this.sprite.posX, (short)this.score, this.sprite);
         return;
      }
      default:
         Rider.loadSave(this);
         Rider.refreshFrame(this);
      }

   }

   public void advance(int time, int delta) {
      switch(this.mode) {
      case 0:
         this.score += delta;
         // Refreshes once 9334 ms have accumulated or a key press has set finished.
         if(this.finished || this.score >= 9334) {
            Rider.refreshFrame(this.game);
         }
         break;
      case 8:
         this.timer += delta;
         if(this.timer > 10000) {
            Rider.stopSound(0);
            Game game = Rider.engine.game;
            // game.notified ensures the controller receives the -116 broadcast at most once before
            // the app exits.
            if(!game.notified) {
               Controller controller = game.controller;
               if(controller != null) {
                  Rider.dispatchAll(controller, -116, -1, controller);
               }

               game.notified = true;
            }

            Rider.exit(Rider.app);
            return;
         }

         // Scrolling runs only between 0 and 6000 ms of the clock; e.g. with stage 30, after 3000
         // ms of scrolling score is -3000 and the sprite sits at y -100.
         if(this.stage > 0 && this.timer > 0 && this.timer <= this.distance) {
            this.score -= delta;
            Rider.setPosition(this.sprite.posX, (short)(this.score / this.stage), this.sprite);
         }
         break;
      case 9:
         this.distance += delta;
         if(this.skipRequested || this.distance >= this.score) {
            Rider.refreshFrame(this.game);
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
         // Setting the clock to exactly 10000 makes the next advance with a positive delta pass
         // the exit test.
         this.timer = 10000;
         return;
      case 9:
         // Skipping is only possible when the screen was constructed with finished set.
         if(this.finished) {
            this.skipRequested = true;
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
         Rider rider = this.game.rider;
         int newDistance = rider.frame;
         int newScore = rider.lastIndex;
         int newStage = rider.targetColumn;
         // Any changed slider clears frame 45, and each changed value also clears its own frame,
         // 42, 43 or 44, before the screen closes.
         if(this.distance != newDistance || this.score != newScore || this.stage != newStage) {
            Rider.clearFrame(45, this.game);
         }

         if(this.distance != newDistance) {
            Rider.clearFrame(42, this.game);
         }

         if(this.score != newScore) {
            Rider.clearFrame(43, this.game);
         }

         if(this.stage != newStage) {
            Rider.clearFrame(44, this.game);
         }

         Rider.closeScreen(this);
         return;
      case 7:
         Rider.closeScreen(this);
         return;
      default:
         Rider.closeScreen(this);
      }
   }

   public void onRelease(int key) {
   }

   public void loadMenu() {
      this.menu = Rider.getSlot(this.menuId, true, this.game);
   }

   public void onExit() {
      switch(this.mode) {
      case 0:
         Rider.removeChild(this.introTimeline, Rider.engine.game.timeline);
         Rider.clearScene(this);
         return;
      case 10:
         Rider.clearScene(this);
         // Leaving mode 10 locks the rider unless the game state is 7, which triggers the
         // handshake on the next update.
         if(this.game.state != 7) {
            this.game.rider.locked = true;
         }
         break;
      default:
         Rider.clearScene(this);
      }

   }

   public boolean isReady() {
      return Rider.isLeaf(this.menu);
   }

   public boolean handleCommand(int command) {
      if(this.mode != 4) {
         return Rider.handleAction(command, this);
      } else {
         switch(command) {
         // Commands 78, 79 and 80 reload slot frames 0, 1 and 2 and copy the matching field; all
         // other commands go to the shared handler.
         case 78:
            Rider.loadSlotFrame(0, this);
            Rider.copyField(0, this);
            return true;
         case 79:
            Rider.loadSlotFrame(1, this);
            Rider.copyField(1, this);
            return true;
         case 80:
            Rider.loadSlotFrame(2, this);
            Rider.copyField(2, this);
            return true;
         default:
            return Rider.handleAction(command, this);
         }
      }
   }

   public GameScreen(Game game, byte kind, int id, int score, boolean finished, int mode) {
      this.mode = (byte)mode;
      // finished and score are assigned after initLayout, so they override whatever layout set; in
      // mode 9 score becomes the skip threshold.
      Rider.initLayout(game, kind, id, this);
      this.finished = finished;
      this.score = score;
   }
}
