/**
 * Container widget. Display children form the linked list firstChild..lastChild
 * (painted in that order); list nodes also keep their items in children[0..childCount)
 * with a selected index, a viewport that scrolls and two arrow nodes.
 */
public class Node extends Widget {
    public byte kind;
    public byte mode;
    public byte view;
    public byte style;
    public byte flags;
    public byte minLen;
    public int state;
    public int index;
    public int code;
    public int energy;

    public Widget firstChild;
    public Widget lastChild;
    public Widget[] children;
    public int childCount;
    public int linkCap;
    /**
     * -1 means no item is selected; focusTarget then returns the node itself.
     */
    public int selected = -1;
    public int lastSelected = -1;

    public short scrollX;
    public short scrollY;
    public short originX;
    public short originY;
    public int offsetX;
    public int offsetY;
    public int extra;

    public Node viewport;
    public Node prevArrow;
    public Node nextArrow;
    public Widget content;

    public boolean vertical;
    public boolean wrap;
    public boolean skipDisabled;
    public boolean enabled;
    public boolean active;
    public boolean boosting;
    public boolean flag;

    public Node() {
        // The default constructor builds kind 3.
        this(3);
    }

    public Node(int kind) {
        this.kind = (byte)kind;
        // available until setFlag turns it off (a locked option)
        this.flag = true;
        // lists pass over the items that are not available (the main menu's More Games when there are none)
        this.skipDisabled = true;
    }

    /** Clips to the node's box, moves the origin to its scrolled content and draws the children. */
    public void paint(Surface canvas) {
        short clipX = canvas.clipX;
        short clipY = canvas.clipY;
        short clipW = canvas.clipWidth;
        short clipH = canvas.clipHeight;
        short originX = canvas.originX;
        short originY = canvas.originY;
        int left = originX + this.posX;
        int top = originY + this.posY;
        int right = left + this.width;
        int bottom = top + this.height;
        // Intersects the node's box with the current clip; for example, box 10..110 under clip
        // 0..80 gives 10..80.
        if (left < clipX) {
            left = clipX;
        }
        if (top < clipY) {
            top = clipY;
        }
        if (right > clipX + clipW) {
            right = clipX + clipW;
        }
        if (bottom > clipY + clipH) {
            bottom = clipY + clipH;
        }
        // An empty intersection returns before touching the clip or origin, so nothing needs
        // restoring.
        if (right <= left || bottom <= top) {
            return;
        }
        Rider.setFrameRect((short)left, (short)top, (short)(right - left), (short)(bottom - top), canvas);
        // Children are placed relative to the scrolled content; for example, parent origin 5, posX
        // 10 and scrollX 4 put child x 0 at 11.
        canvas.originX = (short)(originX + this.posX - this.scrollX);
        canvas.originY = (short)(originY + this.posY - this.scrollY);
        if (canvas instanceof GraphicsSurface) {
            // Only a GraphicsSurface has a Graphics to clip; other surfaces keep the rectangle in
            // their fields alone.
            Rider.applyClip((GraphicsSurface)canvas);
        }
        Rider.drawChildren(canvas, this);
        // Origin and clip are put back afterwards, so later siblings paint in the parent's frame.
        canvas.originX = originX;
        canvas.originY = originY;
        Rider.setFrameRect(clipX, clipY, clipW, clipH, canvas);
        if (canvas instanceof GraphicsSurface) {
            Rider.applyClip((GraphicsSurface)canvas);
        }
    }

    /** A list lays its items out again in its viewport; the change is then passed to the parent list. */
    public void update() {
        if (this.viewport != null) {
            // The layout is redone first, so the parent's update sees the new item positions.
            Rider.updateNodeLayout(this);
        }
        super.update();
    }

    /** Attaching or detaching a node does the same to everything under it. */
    public void onAttach(boolean attached) {
        super.onAttach(attached);
        // Walks the display list, which covers every painted child.
        for (Widget child = this.firstChild; child != null; child = child.next) {
            child.onAttach(attached);
        }
    }

    /** A selectable list moves its selection with the keys of its direction (mode 1 up/down, 2 left/right). */
    public boolean dispatch(Widget source, int event, int value) {
        // Only lists whose kind reaches 2 and whose mode is nonzero take these keys; anything else
        // falls through as unhandled.
        if (event == -121 && this.children != null && Rider.chainReachesAlt(this.kind, (byte) 2) && this.mode != 0) {
            // mode 2 moves with values 3 and 4, and any other nonzero mode with 1 and 2.
            int back = this.mode == 2 ? 3 : 1;
            int forth = this.mode == 2 ? 4 : 2;
            if (value == back || value == forth) {
                Rider.moveSelection(value == back ? -1 : 1, true, this);
                return true;
            }
        }
        // a row's selector changed its choice: the row's command applies it
        if (event == -112 && this.kind == 1 && source.parent == this) {
            // Assumes the game's current controller is a GameScreen.
            return ((GameScreen) Rider.engine.game.controller).handleCommand(this.code);
        }
        return false;
    }

    /** Focusing a list focuses its selected item. */
    public Widget focusTarget() {
        // a row with a selector after its caption: the selector takes the keys
        if (this.kind == 1 && this.content != null && this.content.next instanceof Node) {
            return this.content.next.focusTarget();
        }
        // selected is range-checked, so -1 or a stale index past childCount falls through to the
        // node itself.
        if (this.children != null && this.selected >= 0 && this.selected < this.childCount
                && this.children[this.selected] != null) {
            return this.children[this.selected].focusTarget();
        }
        return this;
    }
}
