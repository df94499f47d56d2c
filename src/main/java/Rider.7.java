import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Rider {
   public static byte[] buffer;
   public int count;
   public Scene scene;
   public int depth;
   public BigNum camera;
   public int stance;
   public boolean active;
   public int height;
   public int width;
   public static Skate midlet;
   public byte kind;
   public boolean visible;
   public boolean flipped;
   public int cursorX;
   public int cursorY;
   public Lane[] lanes;
   public int lives;
   public int poseBase;
   public Layer[] layers;
   public boolean dirty;
   public Trigger[] triggers;
   public static Vector pending;
   public Rider parent;
   public boolean invincible;
   public int airFrames;
   public int attempts;
   public boolean activated;
   public static Game gameState;
   public int mode;
   public static Engine engine;
   public static Canvas2 canvas;

   public static void initGame(Game game) {
      game.values = new short[26];
      game.state = 0;
      game.timer = 0;
      game.running = true;
      game.transition = 0;
      game.timeline = new Timeline(1);
      engine.currentGame = game;
      game.focus = game;
      short[] viewport = canvas.viewport;
      setBounds(viewport[0], viewport[1], viewport[2], viewport[3], game);
   }

   private static byte readByte(Resource res) {
      if (res.mode != 1) {
         return res.data[res.cursor++];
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
         setHighlighted(false, (Node) node.children[previous]);
      }

      Node child = (Node) node.children[index];
      alignTo(child, false, node.anchor);
      setHighlighted(true, child);
      relayout(node);
      if (focus) {
         setFocus((Widget) child, engine.currentGame);
      }

      node.lastSelected = node.selected;
   }

   private static void recycle(Frame frame) {
      if (frame.state != 6 && frame.state != 0) {
         engine.frames.removeElement(frame);
         frame.state = 0;
         return;
      }

      frame.sheet = null;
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

         sendEvent(target, -126, state, target);
         if (!target.flag && isInside(engine.currentGame.focus, target)) {
            setFocus((Widget) target, engine.currentGame);
         }
      }
   }

   public static void positionSprite(int frameIndex, Measure target) {
      FrameData shape = target.sheet;
      if (shape != null) {
         int n_frames = shape.frames.length >> 3;
         target.frame = frameIndex % n_frames;
         short x = frameX(target.frame, shape);
         short y = frameY(target.frame, shape);
         if (target.lockX) {
            x = target.lockedX;
         }

         if (target.lockY) {
            y = target.lockedY;
         }

         moveTo(x, y, target);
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

   public static void drawSprite(Canvas2 g, FrameData frame, int x, int y) {
      short sx = (short) x;
      short sy = (short) y;
      short fw = frame.width;
      short fh = frame.height;
      if (sx > -fw && sx < 240 && sy > -fh && sy < 299) {
         ((Message) g).graphics.drawImage(frame.image, sx, sy, 20);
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
         sendEvent(left, -128, 0, left);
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
         sendEvent(entered, -128, 1, entered);
      }
   }

   public static void restartLevel(SceneView ctx) {
      if (ctx.rider.mode == 2) {
         setVisible(false, (Widget) ctx.pauseOverlay);
      } else {
         showPanel(ctx);
         resetHud(ctx.hud);
      }

      rewind(ctx.hud.track);
      ctx.fade.running = false;
      ctx.fade.position = 0;
      ctx.fade.update(0, 0);
      setVisible(false, (Widget) ctx.banner);
   }

   public static void openPage(int index, Resource res) {
      if (res.length > 0) {
         int pages = res.cursor / res.length;
         res.pageSize = (index < pages) ? res.length : res.cursor - pages * res.length;
      }

      res.pageRead = 0;
      BigNum fileName = res.name;
      String path = toJavaString(join(new BigNum(index).bytes, fileName));
      InputStream raw = System.out.getClass().getResourceAsStream(path);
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
      motion.target = (Tickable) readObject((byte) -1, true, false, source);
      motion.duration = readInt(source);
      boolean flag = readBool(source);
      boolean idle = motion.phase == 0;
      if (flag != idle) {
         motion.phase = 1;
         motion.elapsed = 0;
      }
   }

   public static void setLabel(BigNum text, Measure target) {
      target.label = text;
      refresh(target);
      if (!target.lockX) {
         autoSize(true, target);
      }

      short current;
      if (0 >= target.itemCount && target.itemCount > 0) {
         current = (short) (target.itemCount - 1);
      } else {
         current = 0;
      }

      target.current = current;
      invalidate((Widget) target);
   }

   // up to three bytes; the low bit of each byte says that another byte follows
   private static short readPackedShort(Frame source) {
      byte first = nextByte(source);
      int value = first >> 1;
      if ((first & 1) != 0) {
         byte second = nextByte(source);
         value = second << 6 & ~0x7f | value & 0x7f;
         if ((second & 1) != 0) {
            value = nextByte(source) << 13 & ~0x3fff | value & 0x3fff;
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

   public static void skipIntro(SceneView ctx) {
      if (ctx.intro != null) {
         ctx.intro.position = 2100;
         ctx.intro.update(0, 0);
         Timeline intro = ctx.intro;
         intro.position = 0;
         intro.running = true;
      }

      ctx.selection = -1;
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
         game.menu = (Measure) resolve(0, locate(2, false, game));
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
      clearFrame(19, engine.currentGame);
   }

   private static int offsetFor(byte code, boolean skipBase, boolean primary, Sprite sprite) {
      return frameOffset(sprite.sheet, code, skipBase, primary, true, sprite.parentSprite);
   }

   public static void registerDefaults(Game game) {
      if (!game.defaultsRegistered) {
         register(12, 24, game);
         register(9, 1, game);
         register(11, 3, game);
         register(13, 4, game);
         register(15, 2, game);
         register(6, 23, game);
         game.defaultsRegistered = true;
      }
   }

   private static void loadMeasure(Frame source, Measure target) {
      switch (target.kind) {
         case 0:
            target.readDefault(source);
            return;
         case 1:
            target.cache = null;
            target.readCommon(source);
            target.sheet = (FrameData) readObject((byte) -58, true, false, source);
            target.frame = readInt(source);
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
      int pos = rowIndex(row, table) * cellSize * cellCount;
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

   private static void deactivate(Trigger trigger) {
      if (trigger.repeatMode != 1) {
         trigger.armed = false;
         if (trigger.type == 6 || trigger.type == 7) {
            setActive(false, trigger);
         }

         for (int i = 0; i < trigger.count; i++) {
            trigger.conditions[i].met = false;
         }

         return;
      }

      fire(true, trigger);
   }

   private static boolean accepts(int type, Trigger trigger) {
      switch (trigger.filter) {
         case 0:
            return true;
         case 101:
            return type == 1 || type == 6;
         case 102:
            return type == 3 || type == 8 || type == 11 || type == 12 || type == 10;
         case 103:
            return inSpecialGroup(type);
         default:
            return trigger.filter == type;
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
         setParent((Node) null, (Widget) screen.popup);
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
         return makeRect((short) (bounds[0] + bounds[4]), (short) (bounds[1] + bounds[5]), (short) (bounds[2] + bounds[6]), (short) (bounds[3] + bounds[7]));
      }

      return makeRect((short) bounds[0], (short) bounds[1], (short) bounds[2], (short) bounds[3]);
   }

   public static void initTimeline(Timeline timeline) {
      timeline.scale = 65536;
      timeline.targets = new Vector(0, 32);
      timeline.elapsed = 0;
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
         if (code == keyFor(childAt(i, (Node) screen.list).code)) {
            return i;
         }
      }

      return 0;
   }

   public static void setFocus(Widget target, Game game) {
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

   private static int frameOffset(FrameData sheet, byte code, boolean skipBase, boolean primary, boolean primaryAllowed, Sprite sprite) {
      int offset = 0;
      short[] table = sheet.frames;
      int index = frameIndex(code, sprite);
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
         res.cursor = 0;
         writeChecksum(crc, res);
         readOrWriteRecord(res.name, res.data, res.length, true);
      }

      res.data = null;
      res.name = null;
   }

   private static void alignTo(Widget target, boolean flag, Node node) {
      short[] offset = new short[2];
      computeOffset(offset, target, flag, node);
      moveTo(offset[0], offset[1], node);
   }

   private static void showDialog(byte result, Dialog dialog, int slot) {
      Game game = engine.currentGame;
      if (slot == -2) {
         dialog.next = game.dialogs;
         game.dialogs = dialog;
      }

      game.transition = result;
      setFocus((Widget) game, engine.currentGame);
      sendEvent(game.dialogs, -118, slot, dialog);
   }

   public static void clearFrame(int index, Game game) {
      Frame frame = game.frames[index];
      if (frame != null) {
         if (isPending(frame) || frame.state != 6 && frame.state != 0) {
            recycle(frame);
         }

         game.frames[index] = null;
      }
   }

   public static void dropFrame(int index, Game game) {
      Frame frame = game.frames[index];
      if (frame != null && (isPending(frame) || frame.state != 6 && frame.state != 0)) {
         recycle(frame);
      }

      game.frames[index] = null;
   }

   public static String toJavaString(BigNum text) {
      char[] chars = new char[textLength(text.bytes)];
      for (int i = 0; i < textLength(text.bytes); i++) {
         chars[i] = (char) (text.bytes[i] & 0xff);
      }

      return new String(chars);
   }

   private static void updatePose(SceneView view) {
      resetPose(view.rider);
      Rider rider = view.rider;
      int shift = rider.stance * 4;
      applyPose(poseFor(rider.poseBase + shift, view.rider), view.rider);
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

      mixer().release(channel.clip.id);
   }

   private static Widget lastFocusable(Node node) {
      Widget[] children = node.children;
      for (int i = node.childCount - 1; i >= 0; i--) {
         if (children[i].focusable && isInside((Widget) children[i].parent, (Widget) node.anchor)) {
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
      Game game = engine.currentGame;
      Dialog top = game.dialogs;
      Dialog next = top.next;
      if (next != null) {
         showDialog((byte) 1, next, result);
         return;
      }

      setFocus((Widget) game, engine.currentGame);
      game.dialogs = null;
      setParent((Node) null, (Widget) top);
   }

   private static void drawRegion(FrameData sheet, int x, int y, int srcX, int srcY, int w, int h, byte transform, Message target) {
      Image image = sheet.image;
      target.graphics.setClip(x, y, w, h);
      if (transform != 0) {
         target.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 20);
         return;
      }

      target.graphics.drawImage(image, x - srcX, y - srcY, 20);
   }

   public static void layoutLabel(Label label) {
      measure(label.box, label.text, label.style);
      setBounds(label.box.left, label.box.top, label.box.width, label.box.height, label);
   }

   private static byte[] readOrWriteRecord(BigNum name, byte[] data, int length, boolean write) {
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

   public static void showPanel(SceneView view) {
      setVisible(true, (Widget) view.panel);
      view.panelTimeline.running = false;
      view.panelTimeline.position = 500;
      view.panelTimeline.update(0, 0);
      view.panelTimeline.running = true;
   }

   public static void hidePanel(SceneView view) {
      setVisible(false, (Widget) view.panel);
      view.panelTimeline.running = false;
      view.panelTimeline.position = 0;
      view.panelTimeline.update(0, 0);
      view.panelTimeline.running = true;
   }

   private static int readInto(Frame source, int count, byte[] target, int offset) {
      readBytes(target, offset, count, source.input);
      return offset + count;
   }

   // writes the block's length at offset 33 of the template, a tag at 37 and the block from 41, then decodes it
   private static void buildImage(byte[] template, byte[] block, FrameData target) {
      int length = block.length - 4;
      template[33] = 0;
      template[34] = 0;
      template[35] = (byte) (length >>> 8);
      template[36] = (byte) (length & 0xff);
      putChars("\u504c\u5445", template, 37);
      System.arraycopy(block, 0, template, 41, block.length);
      Image image = Image.createImage(template, 0, template.length);
      target.width = (short) image.getWidth();
      target.height = (short) image.getHeight();
      target.image = image;
   }

   public static boolean equalsText(BigNum first, BigNum second) {
      int length = textLength(second.bytes);
      if (textLength(first.bytes) != length) {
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
         if (children[i].focusable && isInside((Widget) children[i].parent, (Widget) node.anchor)) {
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
      return createFrameFull(type, flag, x, y, z, speed, life, width, height, 80, game);
   }

   private static void writeChecksum(int crc, Resource res) {
      byte[] scratch = res.scratch;
      scratch[0] = (byte) (0xff & crc >> 24);
      scratch[1] = (byte) (0xff & crc >> 16);
      scratch[2] = (byte) (0xff & crc >> 8);
      scratch[3] = (byte) (0xff & crc);
      appendBytes(scratch, 4, res);
   }
}
