import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skate extends MIDlet {
    public boolean destroyed;
    public boolean openOnExit;
    public String exitUrl;
    public boolean stopping;
    public boolean exiting;
    public boolean inputBlocked;
    public boolean firstEvent = true;
    public long[] eventQueue = new long[6];
    public int eventCount;
    public int lastMode = -1;

    protected void startApp() {
        if (Rider.engine != null) {
            this.stopping = false;
            return;
        }
        Renderer renderer = new Renderer(this);
        Rider.renderer = renderer;
        Game game = createGame(renderer.target);
        Rider.registerDefaults(game);
        Rider.initMenu(false, game);
        Rider.setState((byte) 25, game);
        Display.getDisplay(this).setCurrent(renderer);
    }

    // The engine and the game, with its world record, drawing on canvas.
    Game createGame(Canvas2 canvas) {
        Rider.engine = new Engine(this);
        Rider.midlet = this;
        Rider.app = this;
        Rider.canvas = canvas;
        Game game = new Game();
        Rider.gameState = game;
        Rider.initGame(game);
        game.rider = new Rider(0);
        return game;
    }

    protected void pauseApp() {
        Rider.enqueueEvent(0, 2, this);
    }

    protected void destroyApp(boolean unconditional) {
        Rider.enqueueEvent(0, 4, this);
        this.destroyed = true;
    }
}
