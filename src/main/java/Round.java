// The round being played (Rider.startRound): what its level keeps loaded.
public class Round {
    /**
     * Created with the round, so level is never null.
     */
    public LevelCache level = new LevelCache();
}
