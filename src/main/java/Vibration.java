/**
 * Holds the active Block, null until one is assigned.
 */
public class Vibration {
    public Block active;
}
