/**
 * Base of every UI element. Coordinates are relative to the parent Node; the
 * parent keeps its children in a singly linked list (firstChild / next).
 */
public class Widget {
    public short posX;
    public short posY;
    public short width;
    public short height;
    public Node parent;
    public Widget next;
    public boolean visible = true;
    public boolean focusable;
    public boolean mirrored;

    /** Draws the widget; a bare Widget has no content of its own. */
    public void paint(Surface canvas) {
    }

    /** Called after the position or size changed: a list that holds this widget lays itself out again. */
    public void update() {
        Node owner = this.parent;
        // A change in the owner's viewport widget itself does not relayout the owner.
        if (owner != null && owner.viewport != null && owner.viewport != this) {
            Rider.updateNodeLayout(owner);
        }
    }

    /** Called after the visibility changed: a hidden widget gives the focus back to its parent. */
    public void reset() {
        if (!this.visible) {
            releaseFocus();
        }
    }

    /** Called when the widget joins (true) or leaves (false) the tree under the Game. */
    public void onAttach(boolean attached) {
        if (!attached) {
            releaseFocus();
        }
    }

    /** Widget's own handling of an event sent through Rider.dispatchAll; true stops it. */
    public boolean dispatch(Widget source, int event, int value) {
        return false;
    }

    /** Whether the event stops here after dispatch declined it: the root takes what nobody handled. */
    public boolean accept(Widget source, int event, int value) {
        // Only the root, which has no parent, accepts an unhandled event.
        return this.parent == null;
    }

    /** The widget that really gets the focus when this one is focused. */
    public Widget focusTarget() {
        return this;
    }

    /** Common header of a widget in a frame: rectangle, mirror flag and the node it is placed in (or null). */
    public void readHeader(Frame frame) {
        Rider.readRect(frame, this);
        // The owner is read after the rectangle. A null owner leaves the parent as it was.
        Node owner = (Node) Rider.readValue((byte) 13, true, false, frame);
        if (owner != null) {
            Rider.setParent(owner, this);
        }
    }

    private void releaseFocus() {
        // Before the engine exists there is no focus to give back.
        if (Rider.engine == null) {
            return;
        }
        Game game = Rider.engine.game;
        // A widget without a parent has nowhere to pass the focus, so it keeps it.
        if (game == null || this.parent == null) {
            return;
        }
        // The focus walks up from the focused widget. If this widget is the focus or one of its
        // ancestors, the focus moves to this widget's parent.
        for (Widget w = game.focus; w != null; w = w.parent) {
            if (w == this) {
                Rider.setFocus((Widget) this.parent, game);
                return;
            }
        }
    }
}
