// The sound on a channel (SoundBank.cues[i]): sound = the sound Block playing (its handle is the
// player index), paused = start it again instead of playing anew, reversed = loop it (loop count -1).
public class Cue {
    public Block sound;
    /**
     * When set, the sound starts again from where it was rather than anew.
     */
    public boolean paused;
    public boolean reversed;
}
