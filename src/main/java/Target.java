// Something with an engaged state: a phase (5 = engaged), a cooldown and charges, reached through `body`.
public class Target {
    public Target body;
    public int phase;
    public int cooldown;
    public int charges;
}
