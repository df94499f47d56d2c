// Binds one image of the rider's parts to the Scene that shows it (RunScreen builds 6, one per part).
public class Link {
    public Scene scene;
    public FrameData image;

    /**
     * The scene is kept so a part drawn through this link reaches the rig that places it.
     */
    public Link(Scene scene, FrameData image) {
        this.scene = scene;
        this.image = image;
    }
}
