/** A widget that can be dragged out of its place; origin is the widget it came from. */
public class DragItem extends Widget {
    public Widget origin;
}
