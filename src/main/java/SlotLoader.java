public class SlotLoader {
    public int[] levels;
    public Node2[] defaults;
    public Cue[] flags;
    public int[] slots;
    public Frame areas;
    public Frame slots2;

    public SlotLoader(int channels) {
        this.levels = new int[channels];
        this.defaults = new Node2[channels];
        this.flags = new Cue[channels];
        for (int i = 0; i < channels; i++) {
            this.levels[i] = 5;
        }
    }
}
