import java.util.Vector;

public final class Rider
{
	public static byte[] buffer;
	public int bufferLength;
	public GameCanvas scene;
	public int height;
	public BigNum camera;
	public int offset;
	public boolean active;
	public int limit;
	public int bonus;
	public static Skate midlet;
	public byte kind;
	public ViewState viewState;
	public boolean visible;
	public int rowCount;
	public int frame;
	public int level;
	public boolean complete;
	public int fallVelocity;
	public Lane[] slots2;
	public int lives;
	public ViewState[] views;
	public int facing;
	public boolean visible2;
	public int pendingTurn;
	public int baseY;
	public static int[] scores;
	public boolean wobbling;
	public int combo;
	public static Renderer renderer;
	public short[] counters;
	public Slot[] lanes;
	public Node2[] slots;
	public static Vector pending;
	public Rider parent;
	public int attempts;
	public int points;
	public boolean dirty;
	public int minX;
	public int maxDamage;
	public boolean frozen;
	public int progress;
	public int anchor3;
	public int lastOutcome;
	public int airTime2;
	public byte kind3;
	public int choice;
	public int kind2;
	public int[] history;
	public int current;
	public int bonusTotal;
	public int lastTrick;
	public static Engine engine;
	public int lastInputTime;
	public boolean allowed;
	public int fallTimer;
	public int actionCode;
	public int action;
	public static int expectedVersion;
	
	public static void writeState(Game game)
	{
		if (game.state != 1)
		{
			if (game.stage != 6)
			{
				Rider rider = game.rider;
				Resource res = new Resource(rider.camera, (byte)1, 0);
				writeInt(expectedVersion, res);
				writeByte((byte)(rider.allowed ? 1 : 0), res);
				writeByte((byte)rider.airTime2, res);
				Rider saved = rider.parent;
				writeInt(saved.attempts, res);
				writeInt(saved.maxDamage, res);
				writeShort((short)saved.bonusTotal, res);
				writeInt(saved.combo, res);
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
				writeByte((byte)rider.current, res);
				writeByte((byte)(rider.complete ? 1 : 0), res);
				writeByte((byte)rider.offset, res);
				writeByte((byte)rider.lives, res);
				writeByte((byte)rider.anchor3, res);
				for (int idx = 0; idx < 6; idx++)
				{
					writeByte((byte)(rider.slots2[idx].enabled ? 1 : 0), res);
				}
				for (int idx = 0; idx < 6; idx++)
				{
					writeByte((byte)(rider.slots2[idx].active ? 1 : 0), res);
				}
				writeByte((byte)(getSettings().enabled ? 1 : 0), res);
				writeByte((byte)(rider.visible2 ? 1 : 0), res);
				writeByte((byte)(rider.frozen ? 1 : 0), res);
				writeByte((byte)rider.minX, res);
				writeByte((byte)rider.fallTimer, res);
				writeByte((byte)rider.baseY, res);
				writeByte((byte)rider.lastOutcome, res);
				flushStream(res);
			}
		}
	}
	
	private static void checkTrigger(int type, Rider rider, ViewState view, int arg1, int arg2, int arg3, int arg4, Node2 node)
	{
		Node2 target = node.slots[type];
		int value = arg2;
		if (arg3 == 3 && (target.count == 3 || target.count == 4))
		{
			node.count += arg2;
			value = node.count;
		}
		else if (arg3 == 22 && target.count == 13)
		{
			// each input sets its own bit in the node's count
			if (arg2 == 2)
			{
				value = 8;
			}
			else if (arg2 == 4)
			{
				value = 2;
			}
			else if (arg2 == 1)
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
		
		else if (arg3 == 11 && matchesCondition(arg1, target))
		{
			
			if (target.count == 23)
			{
				node.count++;
				value = node.count;
			}
			else if (target.count == 24)
			{
				node.count = node.count | (1 << arg1);
				value = node.count;
			}
		}
		
		int cur = value;
		
		switch (arg3)
		{
		
		case 0:
		case 1:
		case 2:
		case 14:
		case 18:
		case 19:
		case 20:
		case 21:
			if (target.count == arg3)
			{
				target.active = true;
			}
			break;
		
		case 3:
			if (target.count == 3 || target.count == 4)
			{
				if (target.limit <= cur)
				{
					target.active = true;
				}
			}
			else if (target.count == 15)
			{
				if (arg4 >= target.limit)
				{
					target.active = true;
				}
			}
			break;
		
		case 5:
			if (target.owner == view && matchesCondition(arg1, target))
			{
				if (target.count == 7)
				{
					setCounter(false, target);
					target.active = true;
				}
				else if (target.count == 6)
				{
					setCounter(true, target);
					target.active = true;
				}
				else if (target.count == 17 && rider.level - rider.lastTrick >= target.limit)
				{
					target.active = true;
					((Game) engine.game).rider.wobbling = true;
				}
				
				if (target.active)
				{
					for (int fi = 0; fi < target.index; fi++)
					{
						target.frames[fi].enabled = false;
					}
				}
			}
			break;
		case 11:
			if (matchesCondition(arg1, target))
			{
				
				if (target.count == 11 || target.count == 25)
				{
					target.active = true;
				}
				else if (target.count == 23 && value >= target.limit)
				{
					target.active = true;
				}
				else if (target.count == 24 && bitCount(cur) >= target.limit)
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
		
		
		if (arg3 == 3 && node.done && !target.active)
		{
			
			node.count = 0;
		}
	}

	public static void handleMenuInput(boolean backward, GameScreen2 screen)
	{
		Rider rider = screen.player;
		int kind2Local = rider.kind2;
		int action = rider.action;
		boolean isJump = false;
		switch (kind2Local)
		{
			case 0:
			case 1:
			case 2:
		
				if (action == 1 || action == 6)
				{
					isJump = true;
				}
				if ((isJump || isMovingState(action)))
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
				
				if (isReadyToAdvance(rider))
				{
						if (dir == rider.facing)
					{
								if (rider.action == 1 || rider.action == 6)
					{
						postEvent(null, 0, 0, 18, -1, ((Game) engine.game).rider);
					}
					else
					{
						postEvent(null, 0, 0, 19, -1, ((Game) engine.game).rider);
					}
					
					if (rider.action == 1 || rider.action == 6)
					{
						rider.lives = decayToward(rider.lives, 10, 700);
						rider.actionCode = decayToward(rider.actionCode, 10, 700);
					}
					else
					{
						rider.lives = decayToward(rider.lives, 15, 700);
						rider.actionCode = decayToward(rider.actionCode, 15, 700);
					}
					
					finishRound(rider);
						}
					else
					{
						rider.pendingTurn = 1;
					}
				
					rider.lastInputTime = (int)System.currentTimeMillis();
				}
			}
				}
				else if (canSwitch(backward, screen.started, screen.world))
				{
					screen.menuMode = backward ? 1 : 2;
				}
				else
				{
					if (screen.started)
					{
						screen.started = rider.action != 11;
					}
				}
				break;
			
			case 5:
				return;
		}
	}


	private static boolean applyAction(boolean confirm, GameScreen screen)
	{
		
		switch (screen.actionCode)
		{
			case 5:
				if (confirm)
				{
					sendCue((byte)15, screen.canvas);
				}
				else
				{
					sendCue(resolveCue(screen.canvas), screen.canvas);
				}
				return true;
			case 6:
				applyTrick(confirm, false, screen.canvas.rider);
				clearRound(screen.canvas);
				return true;
			case 7:
				if (confirm)
				{
					resetCounters(screen.canvas.rider);
					setCue(45, screen.canvas);
					setCue(42, screen.canvas);
					setCue(43, screen.canvas);
					setCue(44, screen.canvas);
					screen.canvas.rider.resetDone = true;
					sendCue((byte)4, screen.canvas);
					
					
				}
				else
				{
					sendCue(resolveCue(screen.canvas), screen.canvas);
				}
				return true;
			case 9:
				if (!confirm)
				{
					stopTrick(screen.canvas.rider);
					setCue(45, screen.canvas);
					setCue(42, screen.canvas);
					setCue(43, screen.canvas);
					setCue(44, screen.canvas);
					if(screen.canvas.rider.visible2)
					{
						screen.handleCommand(85);
					}
					else
					{
						sendCue((byte)0, screen.canvas);
					}
					
				}
				else
				{
					screen.canvas.rider.confirmed = true;
					sendCue((byte)0, screen.canvas);
				}
				return true;
			
			case 10:
				
				if (confirm)
				{
					screen.canvas.rider.visible = true;
					screen.handleCommand(18);
				}
				else
				{
					sendCue(resolveCue(screen.canvas), screen.canvas);
				}
				return true;
			case 11:
				if (confirm)
				{
					screen.handleCommand(3);
				}
				else
				{
					sendCue(resolveCue(screen.canvas), screen.canvas);
				}
				return true;
			case 26:
				if (confirm)
				{
					return screen.handleCommand(30);
				}
				sendCue(resolveCue(screen.canvas), screen.canvas);
				return true;
		}
		
		return false;
	}
	

	
	
	public static void loadSlotFrame(int index, GameScreen screen)
	{
		Node focus = (Node)screen.focus;
				
		FrameData frameData = null;
		Measure measure = (Measure)findFrame(9 + index, screen.menu);
		switch (index)
		{
			case 0:
				frameData = (FrameData)findFrame(12 + ((Node)getSlotNode(1, pickNode(0, focus))).selected, screen.menu);
				break;
			case 1:
			{
				Node node = (Node)getSlotNode(1, pickNode(1, focus));
				frameData = (FrameData)findFrame(node.selected + 18, screen.menu);
				int selected = node.selected;
				Node listNode = (Node)findFrame(8, screen.menu);				
				if (selected >= 2) {					
					applyFocus(true, (Widget)(Node)findFrame(8, screen.menu));
					setMeasureIndex(selected - 2, (Measure)getSlotNode(1, listNode));		
				} else {
					applyFocus(false, (Widget)(Node)findFrame(8, screen.menu));					
				}
				break;
			}
								
			case 2:
				frameData = (FrameData)findFrame(24 + ((Node)getSlotNode(1, pickNode(2, focus))).selected, screen.menu);
				break;
		}
		
		measure.frame = frameData;
		if (measure.frame != null && !measure.loaded && !measure.hidden)
		{
			mergeFrame(measure.frame.height, measure.frame.width, measure);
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
				break;
			}

			case 1:
			{
				size = readInt(source);
				
				int size1 = size;
				short s1 = readShort(source);
				short s2 = readShort(source);
				boolean keep = readBoolean(source);
				int total = 33;
				int extra = s1 * 3;
				
				if (s1 > 0)
				{
					extra += 12;
					total += extra;
				}
				
				if (s2 > 0)
				{
					total += s2 + 12;
					size1 -= s2 + 4;
				}
				
				byte[] bs = new byte[total + ((4 + size1 - 21) + 10 + 4)];
				
				int idx = writeBytes(source, 17, bs, appendString("", bs, 0));
				idx += extra;
				
				if (s2 > 0)
				{
					bs[idx++] = 0;
					bs[idx++] = 0;
					bs[idx++] = (byte)(s2 >>> 8);
					bs[idx++] = (byte)(s2 & 255);
					idx = writeBytes(source, s2 + 4, bs, appendString("", bs, idx));
					
				}
				
				idx = writeBytes(source, 4, bs, idx);
				idx = writeBytes(source, size1 - 21, bs, appendString("", bs, idx));
				appendString("", bs, idx);
				byte[] tail = (byte[])readValue((byte)4, false, false, source);
				loadImageFromBytes(bs, tail, image);
				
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
				loadImageFromBytes(base.data, bs, image);
				image.data = null;
			}
		}
	}

	public static void closeMenu(GameScreen2 screen)
	{
		if (screen.overlay2 == null)
		{
			return;
		}

		if (measureFlag(engine.game.running, screen.overlay2.focus))
		{
			rebuildChain((Widget)screen, engine.game);
		}

		screen.spawnTimer = 0;
		screen.faceIndex = 6;
		
		if (screen.overlay2 == null)
		{
			int nextFaceIndex = 5;
			
			if (screen.world.kind2 == 1)
			{
				nextFaceIndex = 2;
			}
			else if (screen.player.kind2 == 2)
				{
					nextFaceIndex = 3;
				}
				else if ((screen.player.kind2 == 0 || screen.player.kind2 == 1) && !screen.player.loaded)
				{
					nextFaceIndex = 1;
				}
				else if (screen.player.kind2 == 5)
				{
					nextFaceIndex = 0;
				}
				
			if (nextFaceIndex != screen.faceIndex)
			{
				screen.faceIndex = nextFaceIndex;
				setFace(screen.faceTiles[screen.faceIndex], screen);
			}
		}

		screen.target.code = 0;
		setLabel((BigNum)findFrame(7, screen.menu), screen);
		screen.secondary.code = 5;
		applyFocus(false, (Widget)screen.timerHud);
		Menu menu = screen.overlay2;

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

		setParent(null, (Widget)screen.overlay2);
		screen.overlay2 = null;
		engine.game.offset = 0;
		Node2 node = getActiveNode(screen.world);
		if (null != node && node.limit > 0)
		{
			updateClock(true, screen);
		}
		
		screen.world.board.active = false;
	}
	
	// Adds a rectangle to at most three tracked regions, merging regions when full.
	public static void mergeRect(short left, short top, short width, short height, Canvas2 pack)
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
			int count = list.count;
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
					
					if (skipDisabled && !((Node)list.items[idx]).enabled)
					{
						idx = list.selected;
					}
					
					break;
				}
			} while (skipDisabled && !((Node)list.items[idx]).enabled);
			
			if (wrap)
			{
				if (list.defaultIndex != list.selected)
				{
					list.selected = list.defaultIndex;
				}
				
				selectChild(idx, true, list);
				sendEvent(list, -112, 0, list);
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
			Widget[] items = list.items;
			
			if (dir == 1)
			{
				for (int i2 = 0; i2 < list.count; i2++)
				{
					computeOffset(offset, items[i2], true, list.parent);
					
					if (offset[1] > 0 && items[i2].visible)
					{
						found = i2;
						break;
					}
				}
			}
			else
			{
				for (int i2 = list.count - 1; i2 >= 0; i2--)
				{
					computeOffset(offset, items[i2], false, list.parent);
					
					if (offset[1] < 0 && items[i2].visible)
					{
						found = i2;
						break;
					}
				}
			}
			
			if (found >= 0)
			{
				Widget item = items[found];
				
				if (item instanceof Measure && isSet(((Measure)item).mode, (byte)0))
				{
					Group group = ((Measure)items[found]).group;
					Node parent = list.parent;
					
					int extent = measureGroup(group);
					moveCursor((short)0, (short)(dir * (group.size + extent)), parent);
				}
				else
				{
					Node parent = list.parent;
					Widget target = items[found];
					setFocusOn(target, dir == 1, parent);
				}
				
				clearSelection(list);
				sendEvent(list, -112, 0, list);
				return;
			}
			else
			{
				return;
			}
		}
	}
}
