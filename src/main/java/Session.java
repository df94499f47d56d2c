// The run on screen (Rider.updateClock/startRound): the time left on its clock and its result, -1 while it runs.
public class Session {
    /**
     * Clock of the running round; outcome holds -1 until the run ends.
     */
    public int timeLeft;
    public int outcome;
}
