// The view camera of the play screen. It follows the rider rig (Scene) with a damped spring, in 24.8 fixed point
// pixels, shakes while the rider is crashing, and keeps the view inside the level (Rider.updateMotion moves it,
// SceneView scrolls the level by viewX / viewY - startY).
public class Camera {
    public Scene scene;
    // segment the rider stood on when anchorHeight was computed, and that segment's height in pixels
    public ViewState anchor;
    public short anchorHeight;
    public int heightScale;
    // horizontal look-ahead used while the game timer flag is set
    public short lockedReach;
    // rider's distance below the view top (set by Rider.computeCamera)
    public int offsetY;
    // followed positions (<< 8), last target x, and speeds (<< 8 per 1024 ms)
    public int followX;
    public int followY;
    public int lastTargetX;
    public int speedX;
    public int speedY;
    // spring pull and damping per second (8.8 fixed point), dead zone and stop speed (<< 8)
    public int pullX;
    public int pullY;
    public int dampX;
    public int dampY;
    public int deadZone;
    public int minSpeed;
    public int snapX;
    // shake: state 0 wait (shakeWait ms), 1 shaking (shakeLeft of shakeDuration ms), 2 pause, 3 idle until crashing
    public int shakeState;
    public int shakeLeft;
    public int shakeDuration;
    public int shakeWait;
    // the resulting view position in the level
    public short viewX;
    public short viewY;
    // view and level bounds (set by Rider.computeCamera)
    public short startY;
    public short endY;
    public short endLimit;
    public short widthDelta;

    /**
     * The order is needed: computeCamera fills endY and the bounds first, the start view is then
     * taken from endY, and updateMotion runs last on the finished state.
     */
    public Camera(Scene scene, Node view, Node level) {
        this.scene = scene;
        this.anchor = null;
        // 44 pixels per track unit, in 16.16 fixed point
        this.heightScale = 2883584;
        this.lockedReach = 57;
        this.pullX = 8192;
        this.pullY = 8192;
        this.dampX = 2048;
        this.dampY = 2048;
        this.deadZone = 256;
        this.minSpeed = 64;
        this.snapX = 256;
        // Starts idle (3), so no shake runs until the rider crashes.
        this.shakeState = 3;
        this.shakeDuration = 500;
        this.shakeLeft = 0;
        this.shakeWait = 0;
        Rider.computeCamera(view, level, this);
        this.viewX = 0;
        this.viewY = this.endY;
        this.followX = 0;
        this.lastTargetX = 0;
        // followY is the negated view y, shifted left 8; for example, endY 120 gives -30720.
        this.followY = -this.endY << 8;
        this.speedX = 0;
        this.speedY = 0;
        // Runs only after every follow field is set, because the motion step reads them.
        Rider.updateMotion(-1, this);
    }
}
