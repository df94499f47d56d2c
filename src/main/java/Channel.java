/**
 * Builds one Clip per voice with ids 0..voices-1; clip and mode describe current playback.
 */
public class Channel {
    public int mode;
    public boolean playing;
    public Clip clip;
    public Clip[] players;

    public Channel(int voices) {
        this.players = new Clip[voices];
        for (int i = 0; i < voices; i++) {
            this.players[i] = new Clip(i);
        }
    }
}
