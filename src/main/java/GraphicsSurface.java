/*
 * Surface that draws through the Graphics Renderer.paint hands it.
 */
import javax.microedition.lcdui.Graphics;

public class GraphicsSurface extends Surface {
    public Graphics graphics;

    public GraphicsSurface(int width, int height) {
        super(width, height);
    }
}
