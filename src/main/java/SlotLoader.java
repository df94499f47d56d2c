public class SlotLoader {
    public int[] levels;
    public Objective[] defaults;
    public Cue[] flags;
    public int[] slots;
    public Frame areas;
    public Frame zones;

    public SlotLoader(int channels) {
        this.levels = new int[channels];
        this.defaults = new Objective[channels];
        this.flags = new Cue[channels];
        for (int i = 0; i < channels; i++) {
            this.levels[i] = 5;
        }
    }
}
