import java.util.Vector;
import javax.microedition.media.Player;

public final class Skater
{

   public static byte[] packedData;
   public int kind;
   public Layer layer;
   public int size;
   public ByteText scene;
   public int height;
   public boolean dirty;
   public int count;
   public int depth;
   public static Skate midlet;
   public byte mode;
   public Sprite currentSprite;
   public boolean dirty2;
   public int level;
   public boolean active;
   public int step;
   public int lives;
   public int frame2;
   public Block[] slots2;
   public int attempts;
   public Sprite[] sprites;
   public boolean visible;
   public int offset;
   public boolean visible2;
   public boolean locked1;
   public static Renderer renderer;
   public Objective[] objectives;
   public static Vector pending;
   public Skater partner;
   public boolean changed;
   public int cursorX;
   public int airTime;
   public int cursorY;
   public boolean ready;
   public boolean enabled;
   public int airTime2;
   public static byte[] sounds;
   public byte stage;
   public int kind2;
   public int current;
   public static Engine engine;
   public int comboCount;
   public static GameCanvas canvas;
   public int action;

   // Splits the label text into lines that fit its maximum width, breaking at spaces or carriage returns.
   public static void wrapText(TextLabel measure)
   {
      short maxWidth = measure.maxWidth;
      Font font = measure.font;
      if (maxWidth != 0 && font != null)
      {
         if (!measure.wrap)
         {
            measure.lineCount = 1;
            return;
         }
         ByteText text = measure.text;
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

            if (ch != 13 && width + lookupFrame(ch, width == 0, true, font) <= maxWidth)
            {
               width += lookupFrame(ch, width == 0, false, measure.font);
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
               breakWidth += lookupFrame(last, breakWidth == 0, true, font) - lookupFrame(last, breakWidth == 0, false, font);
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
            width += lookupFrame(ch, width == 0, true, font) - lookupFrame(ch, width == 0, false, font);
         }

         lineStarts[lines] = pos;
         lineWidths[lines - 1] = (short)width;

         measure.lineStarts = lineStarts;
         measure.lineWidths = lineWidths;
         measure.lineCount = lines;
         measure.width = (short)maxWidth;
         layoutLines((short)maxWidth, (short)((lines - 1) * (lineHeight(font) + font.lineSpacing) + lineHeight(font)), measure);
      }
   }
   
   private static void updateNode(int type, Skater rider, Sprite state, int px, int py, int pw, int ph, Objective node)
   {
      if ((node.offset == 11) || (node.offset == type))
      {
         for (int i = 0; i < node.index; i++)
         {
            Objective child = node.children[i];
            if (!child.active)
            {
               processChild(i, rider, state, px, py, pw, ph, node);
               if (child.active)
               {
                  if (countChildren(node) == node.index)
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
                           node.selected = isValidState(node.offset);
                        }
                     }
                     return;
                  }
                  if (matchesTrack(25, node))
                  {
                     Skater skater = ((GameScreen)engine.activeScreen).skater;
                     skater.locked1 = true;
                     if (skater.locked1)
                     {
                        skater.airTime = 7000;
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

      if ((node.done) && ((pw == 11) || (pw == 3)) && ((!node.active) && (!node.selected)))
      {
          updateEffects(node);
          processChild(0, rider, state, px, py, pw, ph, node);
      }
   }
    

   public static void drawFrame(GameCanvas canvas, FrameData r, int frameindex, short x, short y, short anchor, short xscale, short yscale, short clip, boolean rotate)
   {
      short frame4 = r.coords[(frameindex << 3) + 4];
      short frame5 = r.coords[(frameindex << 3) + 5];
      short frame2 = r.coords[(frameindex << 3) + 2];
      short frame3 = r.coords[(frameindex << 3) + 3];
      short originX = (short)(x + frame4);
      short originY = (short)(y + frame5);
      short frameWidth;
      short frameHeight;
      if (rotate)
      {
         short shiftedX = (short)(x + frame4 - yscale);
         short shiftedY = (short)(y + frame5 - clip);
         int shiftedRight = shiftedX + frame2;
         int right = x + anchor;
         int shiftedBottom = shiftedY + frame3;
         int bottom = y + xscale;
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
         x += frame4;
         y += frame5;
         frameWidth = frame2;
         frameHeight = frame3;
      }

      // Clip the frame rectangle against the canvas clip area.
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
      int i = r.coords[(frameindex << 3) + 0] + x - originX;
      int j = r.coords[(frameindex << 3) + 1] + y - originY;
      if (rotate)
      {
         i += yscale;
         j += clip;
      }

      if ((drawWidth > 0) && (drawHeight > 0))
      {
         drawRegionClipped(r.parent, x, y, i, j, drawWidth, drawHeight, (byte)0, (DrawContext)canvas);
         applyClip((DrawContext)canvas);
      }
   }


    public static void setState(byte action, GameScreen app)
    {
        ScreenState state = null;
        app.mode = action;
        if (app.commands != null)
        {
            popCommand(0);
        }

        switch (action)
        {
        case 1:
        {
            state = new ScreenState(app, action, 52, 3000, false, 9);
            SlotSet slotSet = app.slotSet;
            slotSet.areas = getSlot(18, true, (GameScreen)engine.activeScreen);
            slotSet.slots2 = getSlot(19, true, (GameScreen)engine.activeScreen);
            setSlotDefaults(slotSet, engine.activeScreen.settings);
            break;
        }

        case 26:
        case 11:
        case 10:
        case 9:
        case 7:
        case 6:
        case 5:
            state = new ScreenState(app, action, 68, 6);
            break;

        case 12:
            state = new ScreenState(app, action, 69, 10);
            break;

        case 13:
            state = new ScreenState(app, action, 70, 1);
            break;

        case 14:
            state = new ScreenState(app, action, 71, 3);
            break;

        case 2:
        {
            state = new ScreenState(app, action, 49, 3000, false, 9);
            selectSlot(4, false, app.slotSet);
            break;
        }

        case 3:
            state = new ScreenState(app, action, 50, 0);
            break;

        case 15:
            state = new ScreenState(app, action, 53, 8);
            break;

        case 0:
            app.stackTop = -1;
            state = new PlayState(app);
            break;

        case 25:
            state = new ScreenState(app, (byte)25, 55, 5);
            break;

        case 20:
        case 21:
        case 22:
            state = new ScreenState(app, action, 74, 4);
            break;

        case 18:
            state = new ScreenState(app, action, 72, 6);
            break;

        case 19:
            state = new ScreenState(app, action, 73, 6);
            break;

        case 23:
        case 24:
            state = new ScreenState(app, action, 76, 7);
            break;

        case 4:
            app.stackTop = -1;
            state = new ScreenState(app, action, 67, 6);
            break;

        case 17:
            state = new ScreenState(app, action, 77, 2);
            break;

        case 16:
            state = new ScreenState(app, action, 75, 6);
            break;

        case 8:
            state = new ScreenState(app, action, 78, 6);
            break;
        }
        
        app.stackTop++;
        app.history[app.stackTop] = action;

        attachAction(app, state);
        scheduleAction((byte)2, state, -2);
    }

    public static void configureView(int action, ByteText title, ByteText info, PlayState menu)
    {
        if (action >= menu.dialogLevel)
        {
            resetTimer(menu);

            menu.dialogLevel = action;
     
            boolean testId = (action == 1) || (action == 0);

            int timerId = testId ? 79 : 78;

            menu.timerD = (Timeline)loadDefinition(timerId, menu.resources);

            Container node = testId ? menu.bonusUnit : menu.unitB;
            int y1 = (action == 0) ? 40 : 270 - node.height;

            placeNode((short)0, (short)y1, node);

            int i3 = info != null ? 1 : 0;

            TextLabel textNode = (TextLabel)childAt(1, (Container)childAt(i3, node));
            openResource(new ByteText(title), textNode);

            if (testId)
            {
                TextLabel infoText = (TextLabel)childAt(1, (Container)childAt(0, node));
                openResource(new ByteText(info), infoText);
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

            menu.timerD.changed = false;
            menu.timerD.selected = 0;
            menu.timerD.tick(0, 0);

        }

    }
    
    public static void layoutWidget(Widget node)
    {
        GameCanvas c = canvas;
        short left = node.x;
        short top = node.y;
        short w = node.width;
        short h = node.height;

        Container k = node.parent;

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

                dax = (short)(dax + k.x - k.scrollX);
                day = (short)(day + k.y - k.scrollY);
                root = k;
            }

            if (engine.activeScreen != root)
            {
                return;
            }

            short x0b = (short)(left + dax);
            short y0b = (short)(top + day);
            short x1b = (short)(dax + node.parent.scrollX);
            short y1b = (short)(day + node.parent.scrollY);
            int x1b1 = x1b + node.parent.width;
            int x0b0 = x0b + w;
            int y1b1 = y1b + node.parent.height;
            int y0b0 = y0b + h;

            if (x1b > x0b)
            {
                x0b = x1b;
            }

            if (y1b > y0b)
            {
                y0b = y1b;
            }

            if (x1b1 < x0b0)
            {
                x0b0 = x1b1;
            }

            if (y1b1 < y0b0)
            {
                y0b0 = y1b1;
            }

            drawRect(x0b, y0b, (short)(x0b0 - x0b), (short)(y0b0 - y0b), c);
        }
        else
        {
        	if (node == engine.activeScreen)
            {
                drawRect(left, top, w, h, c);
            }
        }
    }
    private static boolean selectSlot(int slotIndex, boolean mode, SlotSet selection)
    {
        boolean handled = false;
        int s = 0;

        if (((GameScreen)engine.activeScreen).skater.soundEnabled)
        {
            if ((selection.levels[0] != slotIndex) || !selection.flags[0].reversed)
            {
                vibrate2(selection.slots[slotIndex], selection.flags[0]);

                selection.flags[0].reversed = mode;

                Cue h = selection.flags[0];

                if (!h.paused)
                {
                    SoundManager player = getInstance();
                    int idx = h.sound.trackId;

                    int dir = (h.reversed) ? -1 : 1;

                    player.play(idx, dir);
                }
                else
                {
                    SoundManager player = getInstance();

                    int mp = h.sound.trackId;
                    if (player.enabled && hasPlayer(mp))
                        {
                            Player mediaPlayer = (Player)pending.elementAt(mp);
                            if(mediaPlayer != null && mediaPlayer.getState() == 300)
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

    public static void readFrame(ResourceFile frame)
    {
        ResourceFile readInt = frame.parent;
        initLayout(readInt);
        DataReader reader = readInt.reader;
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
            frame.objects = new Object[total];
            frame.tempCount = readCount(frame);

            frame.temp = new Object[frame.tempCount];
            frame.position = 0;
            frame.loaded = 0;
            frame.state = 4;
        }
        if (frame.state == 4)
        {
            for (; frame.loaded < total; frame.loaded++)
            {
                frame.objects[frame.loaded] = readValue((byte)0, true, true, frame);
            }
            frame.cursor = 0;
            frame.temp = null;
            frame.state = 6;
        }
        frame.reader = null;
        Runtime.getRuntime().gc();
    }


    // Linear drift in 16.16 fixed point; the slope depends on the direction flags.
    public static int computeDrift(int value, Sprite ctx)
    {
        int accel = 0;
        int newOffset = 0;
        if ((ctx.flags & 0x1a42) != 0)
        {
            return baseOffset(ctx);
        }
        value -= ctx.start;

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
            newOffset = (int)(((long)(accel) * (long)(value)) >> 0x10) + ctx.origin;
        }
        else
        {
            newOffset = (int)(((long)(accel) * (long)(value)) >> 0x10) + baseOffset(ctx);
        }

        return newOffset;
    }

    public static void updateNodeLayout(Container node)
    {
        if (node.childCount > 0)
        {
            Widget first = findLeftmost(node);
            Widget last = findRightmost(node);
            Container parent = node.viewport;

            boolean vertical = node.vertical;

            int total = 0;

            if (vertical)
            {
                total = (short)(last.y + last.height - 1);
            }
            else
            {
                total = (short)(last.x + last.width - 1);
            }

            boolean overflow = (total - (vertical ? first.y : first.x)) > (vertical ? parent.height : parent.width);

            short x0 = parent.scrollX;
            short y0 = parent.scrollY;

            if (node.selectable && !overflow)
            {
                // Center the content inside the viewport.
                if (vertical)
                {
                    y0 = (short)(-(parent.height + first.y - total) / 2);
                }
                else
                {
                    x0 = (short)(-(parent.width + first.x - total) / 2);
                }
            }
            else
            {
            	if (vertical)
                {
                    y0 = first.y;
                }
                else
                {
                    x0 = first.x;
                }
            }

            placeNode(x0, y0, parent);
        }

        updateLinks(node);

        adjustChildren(node);
    }
    
    public static void handleDirection(int dir, PlayState menu)
    {

        if (menu.screen.slotSet.slots2 != null)
        {
            clearPanel(menu.screen.slotSet);
        }

        Skater player = menu.player;
        int mode = player.kind2;
        int act = player.action;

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
                    setAction(6, player);

                    return;
                }

                applyDirection(dir, player);

                return;
            }

            case 2:
            {
                if (isStunned(player))
                {
                    if (1 == dir)
                    {
                        menu.player.current = 7;

                        return;
                    }
                    menu.player.current = 4;

                    return;
                }
                if (canLand(player))
                {
                    if (dir == 1 && player.level == 1)
                    {
                        player.current = 6;

                        return;
                    }
                    break;
                }
                if (dir == 1)
                {
                    setAction(3, menu.player);

                    return;
                }
                setAction(8, menu.player);

                break;
            }
        }
    }

    private static void setupMenu(ByteText msg1, int parent, int type, int type2, ByteText label, int seg, ByteText msg, int save, MenuScreen menu)
    {
        ResourceFile file = getSlot(54, true, (GameScreen)engine.activeScreen);

        menu.root = (Container)readObject(16, file);
        linkOwner(menu.owner, menu.root);
        menu.focus = menu.root;
        openResource(msg1, (TextLabel)readObject(22, file));
        attachNode(parent, (Container)menu.focus);

        Container node2 = (Container)readObject(23, file);

        Container node3 = (Container)readObject(24, file);

        node2.style = (byte)type;
        node3.style = (byte)type2;
        menu.panel.target.style = (byte)save;
        menu.panel.secondary.style = (byte)seg;

        fillPanel(msg, menu.panel);
        setPanelLabel(label, menu.panel);
    }
    private static void adjustChildren(Container node)
    {


        if (node.mode == 0)
        {
            if (node.nextArrow != null && node.childCount > 0)
            {
                short[] offsets = new short[2];
                Container root = null;
                root = node.viewport;
                Widget left = findLeftmost(node);
                computeOffset(offsets, left, false, root);
                short leftOffset = offsets[1];
                
                setFlag((leftOffset < 0) ? true : false, node.prevArrow);

                Widget right = findRightmost(node);

                computeOffset(offsets, right, true, root);
                short rightOffset = offsets [1];
                setFlag((rightOffset > 0) ? true : false, node.nextArrow);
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
                    int selected = node.selectedIndex;
                    int end = node.childCount - 1;
                    int first = -1;
                    int last = -1;

                    for (int i = 0; i < node.childCount; i++)
                    {
                        if (last == -1)
                        {
                            Container child = (Container)node.children[i];
                            if (child.selectable)
                            {
                                last = i;
                            }
                        }

                        if (first == -1)
                        {
                        	Container child = (Container)node.children[end - i];
                        	if (child.selectable)
                        	{
                        		first = end - i;
                        	}
                        }

                        if (last != -1 && first != -1)
                        {
                            break;
                        }
                    }
                    setFlag((selected < first) ? true : false, node.nextArrow);

                    setFlag((selected > last) ? true : false, node.prevArrow);
                }

            }
        }
    }
    public static void syncTrack(Objective node, SceneView sceneView)
    {
        int timerType = ((GameScreen)engine.activeScreen).skater.airTime2;

        if (node.offset == 11 || node.offset == timerType)
        {
            int count = node.index;
            for (int i = 0; i < count; i++)
            {
                Objective child = node.children[i];

                if (child.count == 6 || child.count == 7)
                {
                    Sprite sp = child.owner;
                    Sprite sprite = sp;
                    
                    SceneView vw = sceneView;
                    matchesTrackFrame(sp.frame, vw.frameSets[sprite.total + 1][sp.selected]);

                }

                int childCount = child.index;
                for (int j = 0; j < childCount; j++)
                {

                    Sprite spr = child.frames[j];
                    Sprite sprite = spr;
                    SceneView vw = sceneView;
                    matchesTrackFrame(spr.frame, vw.frameSets[sprite.total + 1][spr.selected]);

                }

            }

        }

    }
}
