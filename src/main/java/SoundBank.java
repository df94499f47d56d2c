/**
 * Keeps per-channel arrays sized by the constructor's channel count: each channel gets a level,
 * starting at 5, a cue and a default objective.
 */
public class SoundBank {
    public int[] levels;
    public Objective[] defaults;
    public Cue[] cues;
    public int[] slots;
    public Frame areas;
    public Frame sounds;

    public SoundBank(int channels) {
        this.levels = new int[channels];
        this.defaults = new Objective[channels];
        this.cues = new Cue[channels];
        for (int i = 0; i < channels; i++) {
            this.levels[i] = 5;
        }
    }
}
