// The round being played (GameCore startRound): what its level keeps loaded.
public class Round {
    public LevelCache level = new LevelCache();
}
