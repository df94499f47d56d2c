/*
 * Draws a scrolling level built from layers of cells, together with the rider figure and two
 * effect sprites. update places at most one effect sprite, by the rider's direction, centred on
 * the player and kept inside the overlay's vertical span, then steps the player animation and
 * camera motion. paint clips to the canvas and walks each layer, decoding a packed 4-bit type per
 * cell to choose the drawing call. It offsets every cell by the camera scroll and culls it against
 * a 240 by 299 area. The player's shadow, slow-motion trail and six body parts are drawn right
 * after the layer matching the rider's lane, so later layers cover it.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneView extends Widget {
   public Scene player;
   public short layerCount;
   /**
    * One repeat count per cell whose type is 1 to 6, consumed in cell order; type 0 cells take no
    * entry.
    */
   public byte[][] layerSpans;
   public Camera camera;
   public int levelFrame;
   public Timeline timeline;
   public Node cursorSprite;
   public Node overlaySprite;
   public Leaf backgroundSprite;
   public Leaf foregroundSprite;
   public short[] layerSizes = null;
   /**
    * Cell types per layer, packed eight 4-bit values per int.
    */
   public int[][] cellKinds = null;
   public Widget[][] layerCells = (Widget[][])null;

   public final void update(int time, int delta) {
      // While the rider's timer flag is set, nothing updates: no sprite placement, animation or
      // camera motion.
      if(Rider.hasTimerFlag(Rider.engine.game.rider)) {
         return;
      }
      if(Rider.isAirState(Rider.engine.game.rider.parent.trick)) {
         Rider.setVisible(false, this.foregroundSprite);
         Rider.setVisible(false, this.backgroundSprite);
         Rider parent = Rider.engine.game.rider.parent;
         if(Rider.isOnTrack(parent)) {
            int shift = 0;
            // Horizontal shift by trick: 8 for trick 6, -4 for trick 1, otherwise 0.
            if(parent.trick == 6) {
               shift = 8;
            } else if(parent.trick == 1) {
               shift = -4;
            }

            Widget sprite;
            short spriteX;
            int spriteY;
            // Direction -1 uses the background sprite at vertical offset 131; any other direction
            // uses the foreground sprite at 217.
            if(parent.direction == -1) {
               sprite = this.backgroundSprite;
               spriteX = (short)shift;
               spriteY = 131;
            } else {
               sprite = this.foregroundSprite;
               spriteX = (short)shift;
               spriteY = 217;
            }

            // Centres the sprite on the player's screen midpoint plus the shift, e.g. shift 8,
            // sprite width 20, player at 300 and 40 wide, view at 200 gives 8 - 10 + 100 + 20 =
            // 118.
            short x = (short)((short)(spriteX - (sprite.width >> 1)) + (this.player.posX - this.camera.viewX + (this.player.width >> 1)));
            short playerY = this.player.posY;
            short y = (short)(playerY - (short)(this.camera.viewY - this.camera.startY) + (short)(spriteY - (sprite.height >> 1)));
            short top = this.overlaySprite.posY;
            short bottom = (short)(top + this.overlaySprite.height);
            // keep the sprite inside the overlay vertically
            if(y < top) {
               y = top;
            } else if(y + sprite.height > bottom) {
               y = (short)(bottom - sprite.height);
            }

            Rider.setPosition(x, y, sprite);
            Rider.setVisible(true, sprite);
         }
      } else {
         Rider.setVisible(false, this.foregroundSprite);
         Rider.setVisible(false, this.backgroundSprite);
      }

      Rider.relayout(this.overlaySprite);
      Rider.updateAnimation(time, delta, this.player);
      Rider.updateMotion(delta, this.camera);
   }

   public SceneView() {
      this.layerSpans = (byte[][])null;
      this.levelFrame = 79;
      this.player = new Scene(Rider.engine.game.rider.parent);
   }

   public final void paint(Surface canvas) {
      short left = this.posX;
      short top = this.posY;
      short width = this.width;
      short height = this.height;
      short clipX = left;
      short clipY = top;
      short canvasLeft = Rider.diffX(canvas);
      short canvasTop = Rider.diffY(canvas);
      int canvasRight = canvasLeft + canvas.clipWidth;
      int right = left + width;
      int canvasBottom = canvasTop + canvas.clipHeight;
      int bottom = top + height;
      // Intersects the widget's rectangle with the canvas clip; nothing is drawn when the
      // intersection has zero or negative width or height.
      if(canvasLeft > left) {
         clipX = canvasLeft;
      }
      if(canvasTop > top) {
         clipY = canvasTop;
      }
      if(canvasRight < right) {
         right = canvasRight;
      }
      if(canvasBottom < bottom) {
         bottom = canvasBottom;
      }

      boolean visible = (short)(right - clipX) > 0 && (short)(bottom - clipY) > 0;
      if(!visible) {
         return;
      }

      Rider parent = Rider.engine.game.rider.parent;
      short scrollX = this.camera.viewX;
      short scrollY = (short)(this.camera.viewY - this.camera.startY);
      // The figure normally follows the layer after the opponent lane; with a positive phaseStep
      // above 166 it moves one layer up when hidden and one down otherwise, e.g. phaseStep 200
      // while hidden gives lane + 2.
      int riderLayer = Rider.opponentLane(parent) + 1;
      if(parent.phaseStep > 0) {
         int air;
         if(parent.hidden) {
            air = -parent.phaseStep;
         } else {
            air = parent.phaseStep;
         }

         int absAir = air;
         if(air < 0) {
            absAir = -air;
         }

         if(absAir > 166) {
            int step;
            if(parent.phaseStep > 0 && parent.hidden) {
               step = 1;
            } else {
               step = -1;
            }

            riderLayer = riderLayer + step;
         }
      }

      short layers = this.layerCount;
      int[][] indices = this.cellKinds;
      short[] counts = this.layerSizes;
      Widget[][] sets = this.layerCells;
      byte[][] data = this.layerSpans;

      for(int layer = 0; layer < layers; ++layer) {
         short count = counts[layer];
         int[] types = indices[layer];
         Widget[] widgets = sets[layer];
         byte[] repeats = data[layer];
         short repeatIndex = 0;

         for(int n = 0; n < count; ++n) {
            // entry types are packed as 4-bit values, eight per int
            int type = types[n >> 3] >> ((n & 7) << 2) & 15;
            Widget widget = widgets[n];
            switch(type) {
            // Type 0 is a filled rectangle whose colour comes from coords 0 to 2; it consumes no
            // repeat entry.
            case 0: {
               Leaf rect = (Leaf)widget;
               short x = (short)(rect.posX - scrollX);
               short y = (short)(rect.posY - scrollY);
               short w = rect.width;
               short h = rect.height;
               short red = (short)rect.coords[0];
               short green = (short)rect.coords[1];
               short blue = (short)rect.coords[2];
               if(x > -w && x < 240 && y > -h && y < 299) {
                  ((GraphicsSurface)canvas).graphics.setColor(red, green, blue);
                  ((GraphicsSurface)canvas).graphics.fillRect(x, y, w, h);
               }
               break;
            }
            case 1: {
               byte repeat = repeats[repeatIndex++];
               Leaf tile = (Leaf)widget;
               FrameData frame = tile.image;
               // A repeat count above 1 draws copies side by side, advancing by the image width
               // and culling each copy on its own.
               if(repeat > 1) {
                  short x = (short)(tile.posX - scrollX);
                  short y = (short)(tile.posY - scrollY);
                  short step = frame.width;
                  if(y > -frame.height && y < 299) {
                     for(int r = 0; r < repeat; ++r) {
                        if(x > -step && x < 240) {
                           ((GraphicsSurface)canvas).graphics.drawImage(frame.image, x, y, Graphics.TOP | Graphics.LEFT);
                        }

                        x += step;
                     }
                  }
                  break;
               }

               if(tile.visible) {
                  Rider.drawSprite(canvas, frame, tile.posX - scrollX, tile.posY - scrollY);
               }
               break;
            }
            // Node cells draw their first child's image, offset by the negated child position so
            // the child's placement shifts the image inside the node's bounds.
            case 2: {
               byte repeat = repeats[repeatIndex++];
               Node node = (Node)widget;
               Leaf source = (Leaf)Rider.nodeAt(0, node);
               if(repeat > 1) {
                  Rider.drawRow(canvas, source.image, repeat, (short)(node.posX - scrollX), (short)(node.posY - scrollY), node.width, node.height, (short)(-source.posX), (short)(-source.posY));
                  break;
               }

               Rider.drawBounded(canvas, source.image, (short)(node.posX - scrollX), (short)(node.posY - scrollY), node.width, node.height, (short)(-source.posX), (short)(-source.posY));
               break;
            }
            case 3: {
               // The repeat entry is read before the visibility check, so hidden tiles still keep
               // later cells aligned with their counts.
               byte repeat = repeats[repeatIndex++];
               Leaf tile = (Leaf)widget;
               if(!tile.visible) {
                  break;
               }

               if(repeat > 1) {
                  Rider.drawRow(canvas, tile.image, repeat, (short)(tile.posX - scrollX), (short)(tile.posY - scrollY), tile.width, tile.height, (short)0, (short)0);
                  break;
               }

               Rider.drawBounded(canvas, tile.image, (short)(tile.posX - scrollX), (short)(tile.posY - scrollY), tile.width, tile.height, (short)0, (short)0);
               break;
            }
            case 4: {
               byte repeat = repeats[repeatIndex++];
               Leaf tile = (Leaf)widget;
               if(repeat > 1) {
                  FrameData frames = tile.sheet;
                  int frame = tile.frame;
                  short x = (short)(tile.posX - scrollX);
                  short y = (short)(tile.posY - scrollY);
                  // Repeated copies step by the size of cell 0, while a single tile uses the size
                  // of its current frame.
                  short w = Rider.cellX(0, frames);
                  short h = Rider.cellY(0, frames);
                  if(y > -h && y < 299) {
                     for(int r = 0; r < repeat; ++r) {
                        if(x > -w && x < 240) {
                           Rider.drawPlain(canvas, frames, frame, x, y, w, h, (short)0, (short)0);
                        }

                        x += w;
                     }
                  }
                  break;
               }

               FrameData frames = tile.sheet;
               int frame = tile.frame;
               short x = (short)(tile.posX - scrollX);
               short y = (short)(tile.posY - scrollY);
               short w = Rider.cellX(frame, frames);
               short h = Rider.cellY(frame, frames);
               if(x > -w && x < 240 && y > -h && y < 299) {
                  Rider.drawFrame(canvas, frames, frame, x, y, w, h, (short)0, (short)0, false);
               }
               break;
            }
            case 5: {
               byte repeat = repeats[repeatIndex++];
               Node node = (Node)widget;
               Leaf source = (Leaf)Rider.nodeAt(0, node);
               if(repeat > 1) {
                  Rider.drawTiles(canvas, source.sheet, source.frame, repeat, (short)(node.posX - scrollX), (short)(node.posY - scrollY), node.width, node.height, (short)(-source.posX), (short)(-source.posY));
                  break;
               }

               Rider.drawTilesBig(canvas, source.sheet, source.frame, (short)(node.posX - scrollX), (short)(node.posY - scrollY), node.width, node.height, (short)(-source.posX), (short)(-source.posY));
               break;
            }
            case 6: {
               byte repeat = repeats[repeatIndex++];
               Leaf tile = (Leaf)widget;
               if(repeat > 1) {
                  Rider.drawTiles(canvas, tile.sheet, tile.frame, repeat, (short)(tile.posX - scrollX), (short)(tile.posY - scrollY), tile.width, tile.height, (short)0, (short)0);
                  break;
               }

               Rider.drawTilesBig(canvas, tile.sheet, tile.frame, (short)(tile.posX - scrollX), (short)(tile.posY - scrollY), tile.width, tile.height, (short)0, (short)0);
               break;
            }
            default:
               break;
            }
         }

         // The figure is painted after this layer's cells, so it appears above them and below
         // every later layer.
         if(layer == riderLayer) {
            Scene scene = this.player;
            short dx = (short)(scrollX - scene.posX);
            short dy = (short)(scrollY - scene.posY);
            if(scene.shadowY != -1) {
               // The shadow is drawn only when shadowY is not -1, centred on the figure's origin
               // and raised by liftScale shifted right by 17 bits, less 4.
               Rider.drawSprite(canvas, scene.shadow.image, scene.shadow.posX - (short)(dx - scene.originX + scene.shadow.width / 2), scene.shadow.posY - (short)(scrollY - scene.shadowY + (scene.liftScale >> 1 >> 16) - 4));
            }

            if(Rider.engine.game.rider.slowMode) {
               for(int t = 0; t < scene.trailLength; ++t) {
                  // Ring of six snapshots read oldest first, e.g. trailIndex 1 and trailLength 3
                  // give indices 4, 5 and 0; adding 6 keeps the left operand of % from going
                  // negative.
                  Snapshot snapshot = scene.trail[(scene.trailIndex - (scene.trailLength - t) + 6) % 6];

                  for(int part = 0; part < 6; ++part) {
                     Leaf piece = scene.parts[part];
                     // Each part is moved to the snapshot and shown with the snapshot's frame,
                     // painted, and given its frame back; its position is not restored because the
                     // main pass below sets it again.
                     Rider.setPosition((short)(-(scrollX - snapshot.x)), (short)(-(scrollY - snapshot.y)), piece);
                     int frame = piece.frame;
                     Rider.setFrame(snapshot.frames[part], piece);
                     piece.paint(canvas);
                     // The clip is reapplied after every part's paint so the next draw uses the
                     // canvas clip again.
                     Rider.applyClip((GraphicsSurface)canvas);
                     Rider.setFrame(frame, piece);
                  }
               }
            }

            // The main pass draws all six parts at the figure's current shift relative to the
            // scroll.
            for(int part = 0; part < 6; ++part) {
               short x = (short)(-(dx - scene.shiftX));
               short y = (short)(-(dy - scene.shiftY));
               Leaf piece = scene.parts[part];
               Rider.setPosition(x, y, piece);
               piece.paint(canvas);
               Rider.applyClip((GraphicsSurface)canvas);
            }
         }
      }
   }
}
