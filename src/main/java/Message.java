import javax.microedition.lcdui.Graphics;

public class Message extends Canvas2 {
    public Graphics graphics;

    public Message(int width, int height) {
        super(width, height);
    }
}
