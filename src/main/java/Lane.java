// One of the 6 zones (tracks) of the game: texts from the level frame, its kind and its progress flags.
public class Lane {
    public int kind;
    public int difficulty;
    public int slotIndex;
    public boolean enabled;
    public boolean active;
    public boolean locked;
    public boolean cleared;
    public boolean shown;
    public boolean expired;

    public BigNum name;
    public BigNum info;
    public BigNum goal;
    public BigNum reward;
    public BigNum[] titles;
    public BigNum[] descriptions;
    public BigNum[] hints;

    // Rider.2's names for the same texts
    public BigNum title;
    public BigNum description;
    public BigNum icon;
    public BigNum summary;
    public BigNum[] optionNames;
    public BigNum[] optionDetails;
    public BigNum[] variants;

    public Lane() {
        this.titles = new BigNum[4];
        this.descriptions = new BigNum[4];
        this.hints = new BigNum[4];
        this.optionNames = this.titles;
        this.optionDetails = this.descriptions;
        this.variants = this.hints;
    }
}
