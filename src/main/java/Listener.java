/**
 * Callback applied to a Layer at a frame, immediately or not.
 */
public interface Listener {
    void apply(int frame, boolean immediate, Layer layer);
}
