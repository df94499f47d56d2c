/**
 * Known only by its id, which Channel sets to the voice index.
 */
public class Clip {
    public int id;

    public Clip(int id) {
        this.id = id;
    }
}
