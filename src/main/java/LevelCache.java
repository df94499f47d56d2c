// What a started level keeps loaded (Rider.startRound/releaseCache): its music and, per part
// (count of them), the layers, widgets and maps; header != null while the level is held.
public class LevelCache {
    public Block music;
    /**
     * The number of entries used in layers, widgets and maps.
     */
    public int count;
    public Object[] layers;
    public Object[] widgets;
    public Object[] maps;
    public Object header;
}
