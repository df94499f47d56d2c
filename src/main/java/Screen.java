// A cached screen: popup widget, title/header/footer, up to five list items with icons and labels.
public class Screen extends Widget {
    public Widget popup;
    public int cacheKey;
    public Object cacheEntry;
    public Leaf title;
    public Node header;
    public Node footer;
    public Widget list;
    public FrameData[] icons;
    public Text[] labels;

    public Screen() {
        // One slot per list item, indices 0 to 4. All entries start null.
        icons = new FrameData[5];
        labels = new Text[5];
    }
}
