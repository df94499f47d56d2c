/**
 * Holds short-array pages and a page index, plus six layers and a separate scroller, all built in
 * the constructor.
 */
public class Backdrop {
    public int page;
    public short[][] pages;
    public Layer[] layers;
    public Layer scroller;

    public Backdrop(short[][] pages) {
        this.pages = pages;
        this.layers = new Layer[6];
        for (int i = 0; i < 6; i++) {
            this.layers[i] = new Layer();
        }
        this.scroller = new Layer();
    }
}
