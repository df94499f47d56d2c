/** Routes the soft keys (Rider.dispatchKey) to the window it serves. */
public class MenuHandler {
    /**
     * The screen whose soft keys are routed here.
     */
    public GameScreen window;
}
