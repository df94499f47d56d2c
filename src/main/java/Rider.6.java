import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class Rider
{
	public static byte[]	buffer;
	public int				cursorX;
	public Level			level;
	public int				depth;
	public BigNum			scene;
	public int				cursorY;
	public boolean			visible;
	public int				size;
	public int				offset;
	public static Skate		midlet;
	public byte				kind;
	public boolean			allowed;
	public int				height;
	public int				height2;
	public int				frame2;
	public Segment[]		segments;
	public int				step;
	public int				scoreNumber;
	public ViewState[]		sprites;
	public boolean			optionEnabled;
	public boolean			crashed;
	public boolean			dirty;
	public int				baseX;
	public int				baseY;
	public Node2[]			slots;
	public static Vector	queue;
	public Rider			parent;
	public ViewState		anchor;
	public int				attempts;
	public int				rank;
	public int				comboCount;
	public boolean			active;
	public int				minX;
	public int				progress;
	public byte				kind3;
	public int				airBoost;
	public static Engine	engine;
	public int				count;
	public boolean			ready;
	public int				fallTimer;
	public int				lastAction;

	/**
	 * Fills the given rectangle with repeated tiles of the frame, clipped to the canvas.
	 */
	public static void drawTiled(FrameData frame, short tileW, short tileH, short insetX, short insetY, short srcX,
		short srcY, short maxW, short maxH, short x, short y, short width, short height, Canvas2 canvas)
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

	public static void refreshFrame(Lane lane)
	{
		byte type = lane.type;
		if(type != 10)
		{
			if(type != 1)
			{
				return;
			}

			Node focus = (Node)lane.focus;
			int rowIndex = focus.index;
			if(rowIndex != lane.score)
			{
				if(rowIndex != -1)
				{
					initNode((Node)childAt(1, slotOf(rowIndex, focus)));
				}

				lane.score = rowIndex;
			}

			return;
		}

		Node focus = (Node)lane.focus;
		if(lane.action == 12)
		{
			Node row = (Node)childAt(1, slotOf(0, focus));
			setNodeState(lane.canvas.rider.steering ? 0 : 1, row);
			row = (Node)childAt(1, slotOf(1, focus));
			setNodeState(hasFocus() ? 0 : 1, row);
			row = (Node)childAt(1, slotOf(2, focus));
			setNodeState(lane.canvas.rider.optionEnabled ? 0 : 1, row);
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
			if(target.depth < 163840)
			{
				return false;
			}

			int xDist = scoreFor(target) - scoreFor(rider.anchor);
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
			offX += node.posX - node.originX;
			offY += node.posY - node.originY;
			node = node.parent;
		}

		if(node == null)
		{
			out[0] = 0;
			out[1] = 0;
			return;
		}

		offX = offX + widget.posX - stop.originX;
		offY = offY + widget.posY - stop.originY;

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

	public static void measureText(boolean useAdvance, Measure measure)
	{
		Font font = measure.font;
		BigNum str = measure.text;
		if(str != null && font != null && (!measure.wrap || measure.wrapFont != null))
		{
			short[] sizes = new short[measure.count];
			int total = stringLength(str.data);
			Font charset = font.charset;
			final FrameData fd = font.sheet;
			int len = total;
			int glyphCount = 0;
			int pos = 0;
			if(total < 0)
			{
				len = stringLength(str.data);
			}

			if(len > 0)
			{
				// Trim line breaks and unknown glyphs from the end
				boolean firstChar = true;
				byte ch;
				do
				{
					ch = str.data[len - 1];
				} while((ch == -1 || ch == '\n' || glyphIndex(ch, charset) == 255) && --len > 0);

				while(len-- > 0)
				{
					byte c = str.data[pos++];
					glyphCount += readFrameValue(fd, c, firstChar, len <= 0, useAdvance, charset);
					firstChar = false;
				}
			}

			sizes[0] = (short)glyphCount;
			measure.widths = sizes;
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
				node.offsetX = readNumber(data);
				node.offsetY = readNumber(data);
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
				node.state = readNumber(data);
				node.extra = readNumber(data);
				if(count >= 0)
				{
					setNodeState(count, node);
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
		Frame data = openResource(54, true, (Game)engine.game);
		Game game = (Game)engine.game;
		Rider skate = game.rider;
		Measure label = (Measure)findById(29 + slotIndex, data);

		if(isInRange(skate.progress, slotIndex, skate))
		{
			setLabelState(3, label);
		}
		else
		{
			setLabelState(2, label);
		}

		if(slotIndex == ((Node)menu.selection).index)
		{
			if(isInRange(skate.progress, slotIndex, skate))
			{
				setLabelState(1, label);
				return;
			}

			setLabelState(0, label);
		}
	}

	private static void setupSlot(BigNum begin, BigNum end, int color1, BigNum action, int color2, Menu slot)
	{
		Frame stream = openResource(54, true, (Game)engine.game);

		slot.root = (Node)findById(13, stream);

		bindNode(slot.layout, slot.root);

		slot.selection = childAt(0, slot.root);

		Measure st = (Measure)findById(19, stream);
		readInto(new BigNum(begin), st);

		setEndText(end, slot.panel);
		setActionText(action, slot.panel);

		slot.panel.target.flags = (byte)color2;
		slot.panel.secondary.flags = (byte)color1;
	}

	public static void openStore(BigNum path, byte mode, int size, boolean bufferWrite, Resource r)
	{
		r.data = new byte[4];
		r.flag = mode;
		r.position = -1;
		r.header = new BigNum(path);
		switch(r.flag)
		{
			case 0 :
			{
				if(r.position < 0)
				{
					// size of the most recently added record
					BigNum header = r.header;
					int recordSize = 0;
					RecordStore store = null;
					try
					{
						store = RecordStore.openRecordStore(storeName(header), true);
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

					r.position = recordSize;
				}

				r.end = r.position;
				r.buffer = new byte[r.end];

				int len;
				if((r.buffer = readOrWriteRecord(r.header, (byte[])null, 0, false)) == null)
				{
					// Could not load buffer
					len = -1;
				}
				else
				{
					// Buffer loaded
					r.end = r.buffer.length;
					r.position = r.end;
					len = r.end;
					r.offset = len;
					r.size = headerSize();
				}

				if(len == -1)
				{
					r.eof = false;
					return;
				}

				// Work out the checksum and compare it to the value read from the start of the buffer
				int checksum = (int)crc32(r.buffer, headerSize(), r.offset - headerSize());
				r.size = 0;

				int expected = readInt(r);

				r.size = headerSize();
				r.eof = checksum == expected;
				return;
			}

			case 1 :
			case 2 :
			{
				int headerLen = headerSize();
				r.end = size + headerLen;
				r.buffer = new byte[r.end];
				r.position = headerLen;
				r.size = headerLen;
				r.offset = headerLen;
				r.eof = true;
				break;
			}

			default :
				break;
		}
	}

	public static void computeCamera(Node topNode, Node bottomNode, Camera out)
	{
		final int skView = ((Game)engine.game).rider.visible2 ? 32768 : 45875;
		out.viewHeight = (short)((skView * (topNode.height - 64) >> 16) + 64);
		out.startY = topNode.posY;
		out.widthDelta = (short)(bottomNode.width - topNode.width);
		out.endY = bottomNode.posY;
		out.endLimit = (short)(out.endY + bottomNode.height - topNode.height);
	}

	public static void drawString(Canvas2 canvas, BigNum data, short x, short y, int start, int count, Font font)
	{
		Font charset = font.charset;
		FrameData gfx = font.sheet;
		int charCount = count;
		if(count == 0)
		{
			return;
		}

		if(count < 0)
		{
			charCount = stringLength(data.data) - start;
		}

		int pos = start;
		boolean first = true;
		do
		{
			byte n = data.data[pos++];
			if(n != '\n' && n != '\r')
			{
				int glyph = glyphIndex(n, charset);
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

	public static void copyField(int fieldIdx, Lane dialog)
	{
		final Node focus = (Node)dialog.focus;
		final Rider skate = dialog.canvas.rider;
		switch(fieldIdx)
		{
			case 0 :
				skate.minX = ((Node)childAt(1, slotOf(0, focus))).index;
				return;
			case 1 :
				skate.fallTimer = ((Node)childAt(1, slotOf(1, focus))).index;
				return;
			case 2 :
				skate.baseY = ((Node)childAt(1, slotOf(2, focus))).index;
				break;
			default :
				break;
		}
	}

	public static void resetGame(GameScreen2 gameScreen)
	{
		if(gameScreen.world.gameMode == 2)
		{
			setWidgetVisible(true, (Widget)gameScreen.unitC);
		}
		else if(gameScreen.world.gameMode != 1)
		{
			stopScroll(gameScreen);
			renderObject(gameScreen.controller);
		}

		refresh(gameScreen.controller.camera);

		gameScreen.timerC.active = false;
		gameScreen.timerC.timeout = 2000;
		gameScreen.timerC.tick(0, 0);
		gameScreen.timerC.active = true;

		gameScreen.world.board.buffer = false;

		Node2 lead = findLeadNode(gameScreen.world);
		if(lead == null || !lead.removed || !lead.visible)
		{
			setWidgetVisible(true, (Widget)gameScreen.target);
		}
	}

	private static void updateLinks(Node node)
	{
		if(node.leftChild != null)
		{
			boolean visible = false;
			if(node.linkCount > 0)
			{
				short[] out = new short[2];

				Node target = node.linkTarget;
				computeOffset(out, findFirstActive(node), false, target);

				boolean x1 = out[0] == 0;
				boolean y1 = out[1] == 0;

				target = node.linkTarget;
				computeOffset(out, findActiveChild(node), true, target);

				boolean x2 = out[0] == 0;
				boolean y2 = out[1] == 0;

				// the child widgets are shown when any of the offsets is non-zero
				visible = !(x1 && y1 && x2 && y2);
			}

			setWidgetVisible(visible, (Widget)node.leftChild);
			setWidgetVisible(visible, (Widget)node.rightChild);
		}
	}

	private static void readLinks(Frame data, Node node)
	{
		node.readHeader(data);
		node.leftChild = (Node)readValue((byte)0x12, true, false, data);
		node.rightChild = (Node)readValue((byte)0x12, true, false, data);
		node.linkTarget = (Node)readValue((byte)0x0D, true, false, data);
		node.offsetY = readNumber(data);
		node.offsetX = readNumber(data);
		node.linkCount = readCount(data);
		node.linkCap = readCount(data);
		node.links = new Widget[node.linkCap];
		for(int i = 0; i < node.linkCount; i++)
		{
			Widget e2 = (Widget)readValue((byte)0xC5, true, false, data);
			node.links[i] = e2;
		}
		initNode(node);
	}

	public static void initLayout(Game game, byte slotCount, int regionKind, Lane output)
	{
		output.buttons = new BigNum[13];
		output.extraButtons = new BigNum[11];
		output.canvas = game;
		output.action = slotCount;
		output.stage = regionKind;
		output.pendingCommand = 0;

		for(int i = 0; i < output.buttons.length; ++i)
		{
			output.buttons[i] = null;
		}

		for(int i = 0; i < output.extraButtons.length; ++i)
		{
			output.extraButtons[i] = null;
		}

		final short[] calcTable = computeLayout(game.posX, game.posY, game.width, game.height);
		initRegion(calcTable[0], calcTable[1], calcTable[2], calcTable[3], output);

		if(output.action == 0)
		{
			Game canvas = output.canvas;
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

		Frame data = createFrame(variantCount, canvas.library);
		data.count = frameCount;
		data.children = new Frame[data.count];
		for(int i = 0; i < frameCount; ++i)
		{
			Frame child = openResource(ids[i], external, canvas);
			data.children[i] = child;
		}

		return data;
	}

	private static void readList(Frame data, Body node)
	{
		node.mode = readCount(data);
		node.length = readNumber(data);
		node.scale = readScale(data.meta);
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

	public static void drawRow(Canvas2 canvasData, FrameData data, int tileCount, short dstX, short dstY, short dstW,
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
				drawSlice(canvasData, data, dstX, dstY, firstW, dstH, srcX, srcY);
			}

			short x = (short)(dstX + firstW);
			for(int i = 0; i < middleCount; i++)
			{
				if(x > -frameW && x < 240)
				{
					if(renderFrame)
					{
						drawSlice(canvasData, data, x, dstY, frameW, dstH, (short)0, srcY);
					}
					else
					{
						((Message)canvasData).graphics.drawImage(data.image, x, dstY, 20);
					}
				}
				x += frameW;
			}

			// last tile fills the rest of the width
			short lastW = (short)(dstX + dstW - x);
			if(x > -lastW && x < 240)
			{
				drawSlice(canvasData, data, x, dstY, lastW, dstH, (short)0, srcY);
			}
		}
	}

	public static void resetTimer(GameScreen2 gs)
	{
		if(gs.world.crashed)
		{
			// Turn off the one-shot crash flag
			gs.world.crashed = false;

			Rider skater = gs.world;
			skater.active = false;
			skater.dirty = false;
			Rider owner = skater.parent;
			owner.lastAction = 0;
			owner.depth = 0;
			owner.airBoost = 0;
			owner.comboCount = 0;
			owner = skater.parent;
			owner.baseX = 0;
			owner.offset = 0;
			skater.parent.lastAction = 0;

			restartTimers(gs);
			resetView(gs);
			SceneView sv = gs.controller;

			sv.camera = null;
			sv.camera = new Camera(sv.player, sv.overlaySprite, sv.cursorSprite);
		}
	}

	public static void renderManyNodes(int dx, int dy, Body body2)
	{
		if(body2.state != 1)
		{
			if(body2.cache.length == 0)
			{
				notifyAllListeners(dx, dy, body2);
			}
			else
			{
				for(int i = 0; i < body2.items.size(); ++i)
				{
					Entity o = (Entity)body2.items
						.elementAt(i);
					if(o != null)
					{
						short handlerCount = body2.cache[i * 2];
						short bounds = body2.cache[i * 2 + 1];
						bounds = bounds != 32767 ? (short)(handlerCount + bounds) : 32767;
						int x = dx - dy;
						int y = dx;
						if((dx >= handlerCount && (x <= bounds || bounds == 32767))
							|| (x >= handlerCount && (dx <= bounds || bounds == 32767)))
						{
							if(handlerCount > x)
							{
								x = handlerCount;
							}

							if(bounds != 32767 && bounds < dx)
							{
								y = bounds;
							}

							o.tick(y - handlerCount, y - x);
						}
					}
				}
			}
		}
		else
		{
			notifyAllListeners(dx, dy, body2);
		}
	}
}
