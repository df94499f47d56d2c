import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skate extends MIDlet implements Runnable {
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

    // the languages of the string packs (GameScreen's language menu) and their codes
    static final byte[] LANGUAGES = {3, 4, 5, 7, 8};
    static final String[] CODES = {"en", "es", "fr", "de", "it"};

    protected void startApp() {
        // A later startApp follows pauseApp. The game already exists, so only the "shown" event
        // (mode 3) is queued for the game thread.
        if (Rider.engine != null) {
            this.stopping = false;
            Rider.enqueueEvent(0, 3, this);
            return;
        }
        // The renderer comes first because createGame draws on its target. The loop thread starts
        // only after the first screens are queued and the canvas is current.
        Renderer renderer = new Renderer(this);
        Rider.renderer = renderer;
        startGame(createGame(renderer.target));
        Display.getDisplay(this).setCurrent(renderer);
        new Thread(this).start();
    }

    // The game loop: a tick, then the screen.
    public void run() {
        Renderer renderer = Rider.renderer;
        long last = System.currentTimeMillis();
        while (!this.destroyed) {
            long now = System.currentTimeMillis();
            // Times are cut to int. delta is the time since the previous tick, so a slow tick
            // gives a larger step.
            if (!tick((int) now, (int) (now - last))) {
                return;
            }
            last = now;
            // serviceRepaints waits for the paint, so every tick is drawn before the 30 ms sleep.
            renderer.repaint();
            renderer.serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    // One tick of the game: the queued key and life-cycle events, one queued frame loaded, the timeline.
    // False once the MIDlet exits.
    boolean tick(int now, int delta) {
        Game game = Rider.engine.game;
        // Room for all 6 events the queue can hold.
        long[] events = new long[6];
        int count;
        // The queue is copied and emptied under its lock, then handled outside it. Events queued
        // meanwhile wait for the next tick.
        synchronized (this.eventQueue) {
            count = this.eventCount;
            System.arraycopy(this.eventQueue, 0, events, 0, count);
            this.eventCount = 0;
        }
        for (int i = 0; i < count; i++) {
            // The high 32 bits hold the event mode and the low 32 bits the key code.
            int mode = (int) (events[i] >> 32);
            if (mode == 4) {
                // Exit (mode 4) ends the loop at once. Events after it in this batch are dropped.
                Rider.exit(this);
                return false;
            }
            if (mode < 2) {
                // Modes 0 and 1 are key events; mode == 1 is passed as the flag.
                Rider.selectItem(Rider.keyToKind((int) events[i]), mode == 1, game);
            } else {
                // hidden (2): the sound stops; shown again (3): a run opens its pause menu (RunScreen.onStart)
                if (mode == 2) {
                    Rider.stopSound(0);
                }
                Rider.setActive(mode == 3, game);
            }
        }
        Rider.loadNext(Rider.engine.loadQueue);
        game.timeline.update(now, delta);
        return true;
    }

    // The first screens: the language menu when the phone's (or the forced) language is not one of the game's,
    // the two splashes, the sound question, the intro; the menu fonts every screen lays itself out with.
    void startGame(Game game) {
        Rider.registerDefaults(game);
        Rider.initMenu(false, game);
        Rider.getSlot(3, false, game);
        game.moreGames = Rider.moreGamesMode(this);
        String locale = Rider.resolveLocale(LANGUAGES, LANGUAGES.length, this);
        boolean known = false;
        // There is no break, so every code is compared. A match sets the rider's tier to that
        // language's pack.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (locale.equals(CODES[i])) {
                game.rider.tier = LANGUAGES[i];
                known = true;
            }
        }
        // An unknown locale puts the language menu first, because phases play in the order they
        // are queued.
        if (!known) {
            Rider.queuePhase((byte) 25, game);
        }
        Rider.queuePhase((byte) 1, game);
        Rider.queuePhase((byte) 2, game);
        Rider.queuePhase((byte) 6, game);
        Rider.queuePhase((byte) 3, game);
        Rider.refreshFrame(game);
    }

    // The engine and the game, with its world record, drawing on canvas.
    Game createGame(Surface canvas) {
        // These are set before initGame, so it runs with the engine, MIDlet and canvas in place.
        Rider.engine = new Engine(this);
        Rider.midlet = this;
        Rider.app = this;
        Rider.canvas = canvas;
        Game game = new Game();
        Rider.gameState = game;
        Rider.initGame(game);
        game.library = new Frame();
        game.library.source = Rider.fromJavaString("/d");
        game.rider = new Rider(0);
        return game;
    }

    protected void pauseApp() {
        // Queued as mode 2 (hidden); the tick stops the sound on the game thread.
        Rider.enqueueEvent(0, 2, this);
    }

    // ended from outside (or after notifyDestroyed): the progress is written now, as the loop stops before an event
    protected void destroyApp(boolean unconditional) {
        // Progress is written before destroyed is set, because setting it ends the loop.
        Rider.shutdown(Rider.engine.game);
        this.destroyed = true;
    }
}
