/**
 * Mutable public scroll, selection and count state for a view, starting from zero offsets.
 */
public final class ViewState {
    public int offset;
    public int count;
    public int selected;
    public boolean dirty;
    public int scrollY;
    public int total;
    public int scrollX;
    public int flags = 1;
    public boolean enabled = true;

    public ViewState() {
        this.scrollX = 0;
        this.count = 0;
        this.scrollY = 0;
        this.offset = 0;
        // Selected starts at -1, below any zero-based index.
        this.selected = -1;
    }
}
