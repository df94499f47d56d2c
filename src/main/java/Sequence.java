// A paged data stream that is read from its start again (Rider.resetSequence rewinds it with seek(-1, sequence)).
public class Sequence extends Resource {
    public Sequence(Text name) {
        // The second argument is always 1 for a sequence.
        super(name, 1);
    }
}
