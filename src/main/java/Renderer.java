/*
 * Full-screen canvas of the game: paint draws the Game tree onto its one GraphicsSurface, and key
 * presses, releases and hiding become events queued on the Skate MIDlet, which its loop reads in
 * Skate.tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Renderer extends Canvas {
    public Skate skate;
    public GraphicsSurface target;

    public Renderer(Skate skate) {
        this.skate = skate;
        setFullScreenMode(true);
        this.target = new GraphicsSurface(getWidth(), getHeight());
    }

    protected void paint(Graphics g) {
        GraphicsSurface surface = this.target;
        surface.graphics = g;
        // The surface clip starts as the repaint area, so Node.paint clips every child within it.
        surface.clipX = (short) g.getClipX();
        surface.clipY = (short) g.getClipY();
        surface.clipWidth = (short) g.getClipWidth();
        surface.clipHeight = (short) g.getClipHeight();
        // Before createGame has made the engine and game, nothing is drawn.
        if (Rider.engine != null && Rider.engine.game != null) {
            Rider.drawChildren(surface, Rider.engine.game);
        }
    }

    private int normalizeKey(int keyCode) {
        // Soft key codes -6 and -7 become -9996 and -9997; digits, *, # and -23 pass unchanged.
        if (keyCode == -6) {
            return -9996;
        }
        if (keyCode == -7) {
            return -9997;
        }
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#' || keyCode == -23) {
            return keyCode;
        }
        int action = 0;
        // A code with no game action throws or gives 0; either way the raw code is kept.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action != 0 ? action : keyCode;
    }

    protected void keyPressed(int keyCode) {
        // Mode 0 is a press and 1 a release; Skate.tick sends any mode below 2 to
        // Rider.selectItem.
        Rider.enqueueEvent(normalizeKey(keyCode), 0, this.skate);
    }

    protected void keyReleased(int keyCode) {
        Rider.enqueueEvent(normalizeKey(keyCode), 1, this.skate);
    }

    // hidden (a call, another screen): the game pauses; shown again, it goes on as the MIDlet's startApp does
    protected void hideNotify() {
        // Mode 2 makes Skate.tick stop the sound and deactivate the game.
        Rider.enqueueEvent(0, 2, this.skate);
    }

    protected void showNotify() {
        this.skate.startApp();
    }
}
