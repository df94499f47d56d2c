/**
 * Base of the screens (GameScreen) and of the Game root: a node that owns the
 * events of its subtree.
 */
public class Controller extends Node {
    /** the screen under this one on the game's stack of shown screens (Game.dialogs) */
    public Controller below;

    public Controller() {
        super(3);
    }

    /** Events raised inside this controller's subtree stop here instead of reaching the nodes above it. */
    public boolean accept(Widget source, int event, int value) {
        for (Widget w = source; w != null; w = w.parent) {
            if (w == this) {
                return true;
            }
        }
        return super.accept(source, event, value);
    }
}
