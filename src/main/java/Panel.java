// Layered container: slots[i] holds the widget of layer i, order lists the layer ids front to back,
// items[0] is the widget shown on top; layer 4 is the overlay.
public class Panel extends Widget {
    public Widget overlay;
    public byte[] order;
    public Widget[] items;
    public Widget[] slots;

    public Panel() {
        order = new byte[5];
        items = new Widget[5];
        slots = new Widget[5];
        for (int i = 0; i < 5; i++) {
            order[i] = -1;
        }
    }
}
