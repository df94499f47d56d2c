import java.util.Vector;

/**
 * Links the midlet and game with a load queue and two blocks.
 */
public class Engine {
    public Game game;
    public Skate midlet;
    public Vector loadQueue;
    public int seed;
    public Block primaryBlock;
    public Block secondaryBlock;

    public Engine(Skate midlet) {
        this.midlet = midlet;
        this.loadQueue = new Vector();
        // The seed is the low 32 bits of the clock in ms.
        this.seed = (int) System.currentTimeMillis();
    }
}
