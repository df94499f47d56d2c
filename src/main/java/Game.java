/*
 * Root controller of the game and the state the play loop shares through it: the loaded frames,
 * the rider, the shown screens (dialogs, linked through Controller.below), byte queues and a
 * stack, the timeline and the sound and vibration. The constructor only sizes the tables;
 * Skate.createGame attaches the library frame and the rider, and Skate.startGame fills the rest
 * through Rider.
 */
import java.util.Vector;

public class Game extends Controller {
    public Rider rider;
    public Frame[] frames;
    public Frame library;
    public Frame layout;
    public Frame bodyData;
    public Leaf menu;
    public Widget focus;
    public Widget current;
    public Controller dialogs;
    public Controller controller;
    public boolean notified;
    public boolean defaultsRegistered;
    public byte transition;
    public byte[] queue;
    public int queueLength;
    public byte[] stack;
    public int stackTop;
    public byte[] aliases;
    public boolean exclusive;
    public int holdTime;
    public byte inputMode;
    public byte pendingAction;
    public boolean paused;
    public boolean running;
    public boolean inputLocked;
    public Timeline timeline;
    public int timer;
    public short[] values;
    public short[] slots;
    public int cursor;
    public byte[] script;
    public int scriptPos;
    public int stage;
    public int count;
    public int limit;
    public int goldBase;
    public int scroll;
    public int offset;
    public Vector commands;
    public int moreGames;
    public Objective[] settings;
    public Vibration vibration;
    public SoundBank soundBank;

    public Game() {
        // no key held
        this.selected = 0;
        // One slot per frame id, so ids run from 0 to 78; Scene loads frame 45 and Menu frame 54.
        this.frames = new Frame[79];
        this.queue = new byte[8];
        for (int i = 0; i < this.queue.length; i++) {
            this.queue[i] = 27;
        }
        this.stack = new byte[32];
        // A top of -1 means the stack is empty.
        this.stackTop = -1;
        this.aliases = new byte[24];
        this.slots = new short[26];
        this.vibration = new Vibration();
        this.soundBank = new SoundBank(1);
    }
}
