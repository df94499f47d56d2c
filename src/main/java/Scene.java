// The rider rig on the play screen: a node of six animated body parts (frame 45; its root and the shadow are the
// node's children) placed over the track from the player Rider's position, with a ground shadow and a slow-motion trail (Rider.updateAnimation, SceneView.paint).
public class Scene extends Node {
    public Rider rider;
    // frame 45 and what it holds: root node, shadow sprite, animator, part images (links), parts, animation paths
    public Frame frame;
    public Node root;
    public Leaf shadow;
    public Timeline animator;
    public Link[] links;
    public Leaf[] parts;
    public short[][] paths;
    // current animation state and the lane it was started for
    public int animation;
    public int lane;
    public boolean idleDone;
    public int idleTimer;
    // placement: ground line of the level, lift over the ground, shadow height (the rig's horizontal origin is
    // Node.originX)
    public int baseY;
    public short lift;
    public int liftScale;
    public short shadowY;
    // offset of the parts inside the rig
    public short shiftX;
    public short shiftY;
    // slow-motion trail: ring of 6 snapshots
    public Snapshot[] trail;
    public int trailIndex;
    public int trailLength;
    public int trailTimer;

    public Scene(Rider rider) {
        this.rider = rider;
        // Six links and six parts, one per body part. paths has room for 27 animation paths, all
        // null until set.
        this.links = new Link[6];
        this.parts = new Leaf[6];
        this.paths = new short[27][];
        this.trail = new Snapshot[6];
        // Every trail snapshot exists from the start. trailIndex and trailLength only move within
        // this ring of 6.
        for (int i = 0; i < 6; ++i) {
            this.trail[i] = new Snapshot();
        }
        this.trailIndex = 0;
        this.trailLength = 0;
        this.trailTimer = 0;
        // no animation yet: the first update starts one
        this.animation = -1;
        this.lane = -1;
        this.idleDone = false;
        this.idleTimer = 2000;
        // 44 pixels per track unit, in 16.16 fixed point
        this.liftScale = 2883584;
        this.lift = 0;
        this.shadowY = -1;
        this.shiftX = 0;
        this.shiftY = 0;
    }
}
