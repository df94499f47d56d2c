// One of the 6 zones (tracks) of the game: texts from the level frame, its kind and its progress flags.
public class Lane {
    public int kind;
    public int difficulty;
    public boolean enabled;   // cleared (Rider.2/3 `cleared`, Rider.java `shown`)
    public boolean active;    // its intro was seen (Rider.2/3 `locked`, Rider.java `expired`)

    public BigNum name;
    public BigNum info;
    public BigNum goal;
    public BigNum reward;
    public BigNum[] titles;
    public BigNum[] descriptions;
    public BigNum[] hints;

    public Lane() {
        this.titles = new BigNum[4];
        this.descriptions = new BigNum[4];
        this.hints = new BigNum[4];
    }
}
