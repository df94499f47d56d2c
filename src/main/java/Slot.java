// One of the 4 objective columns of a zone: its name and the label widget that marks it in the menu.
public class Slot {
    /**
     * The column's text; label is the menu widget that shows it.
     */
    public Text name;
    public Leaf label;
}
