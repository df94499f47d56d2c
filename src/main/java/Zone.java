// One of the 6 zones (tracks) of the game: texts from the level frame, its kind and its progress flags.
public class Zone {
    public int kind;
    public int difficulty;
    public boolean enabled;   // cleared
    public boolean active;    // its intro was seen

    public Text name;
    public Text info;
    public Text goal;
    public Text reward;
    public Text[] titles;
    public Text[] descriptions;
    public Text[] hints;

    public Zone() {
        // Four entries each, one per objective column of the zone.
        this.titles = new Text[4];
        this.descriptions = new Text[4];
        this.hints = new Text[4];
    }
}
