// Key-code matcher of the cheat screen. The root (kind 1) feeds each key to its 3 code sequences while
// `complete` is set; when none matches any more it takes two digit keys (codes[0..1]) to pick a level.
// A sequence (kind 0) advances `position` through `codes` (0 = any key) while `matching`.
public class CodeMatcher {
    public int[] codes;
    public int length;
    public int position;
    public boolean matching;
    public boolean complete;
    public int lastKey;
    public CodeMatcher[] sequences;

    public boolean active;
    public boolean paused;

    public CodeMatcher(int kind) {
        if (kind == 1) {
            this.sequences = new CodeMatcher[3];
            for (int i = 0; i < 3; i++) {
                this.sequences[i] = new CodeMatcher(0);
            }
            // the codes, as key kinds: * 1 3 # (goal done), * 7 9 # (goal unlocked), * 0 0 # (every track: the unlocked count set to 5)
            int[][] cheats = {{17, 8, 10, 18}, {17, 14, 16, 18}, {17, 7, 7, 18}};
            for (int i = 0; i < 3; i++) {
                // Only 4 of the 8 code slots are filled; length marks the used part.
                System.arraycopy(cheats[i], 0, this.sequences[i].codes, 0, 4);
                this.sequences[i].length = 4;
            }
            // Holds the two digit keys taken after every sequence has failed.
            this.codes = new int[2];
            // The root starts complete and matching, so the very first key is fed to the
            // sequences.
            this.complete = true;
            this.matching = true;
        } else {
            // A sequence holds up to 8 codes; length tells how many of them count.
            this.codes = new int[8];
        }
        this.active = true;
    }
}
