// Overlay menu of a RunScreen (RunScreen.overlayMenu), built by Rider.performAction from frame 54.
// panel and layout are the owning screen, whose softkey Nodes (target, secondary) the menu labels.
public class Menu extends Widget {
    public int type;
    public int index;
    public RunScreen model;
    public GameScreen panel;
    public GameScreen layout;
    public Node root;
    public Node footer;
    public Node owner;
    public Node first;
    public Node second;
    public Widget cursor;
    public Widget focus;

    public Menu(int type, RunScreen model) {
        this.type = type;
        this.model = model;
        // Both panel and layout start as the owning screen, so the menu's softkey labels go on the
        // screen that opened it.
        this.panel = model;
        this.layout = model;
    }
}
