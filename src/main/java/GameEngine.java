import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

/**
 * One game object, and in its static fields the game's shared state: the objects, the dialogue,
 * the camera and the save data. The renderer is not part of this code: what it would draw (the
 * animation, layer, effects and emitted texts) is kept on the object.
 */
public final class GameEngine {
    /**
     * spriteFor doubles the array when it is full. An object's index here equals its state.
     */
    public static GameEngine[] objects = new GameEngine[16];
    public static int objectCount;
    public static Random random = new Random();
    /**
     * Halts every interpreter before its next instruction until it is cleared.
     */
    public static boolean paused;
    public static int nextState;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;

    // dialogue
    public static String textLine1;
    public static String textLine2;
    public static String speakerName;
    public static Object speakerImage;
    public static boolean speakerVisible;
    public static boolean textChanged;
    public static String optionText1;
    public static String optionText2;
    public static String caption;
    public static int pendingText;
    public static int pendingValue;
    public static String resourceName;

    /**
     * Two bytes a save slot, low byte first.
     */
    public static byte[] saveData = new byte[256];

    // World positions are raw values; screen positions are scaled by Display.scaleX and scaleY.
    public int worldX;
    public int worldY;
    public short screenX;
    public short screenY;
    public int pathIndex;
    public short boxLeft;
    public short boxTop;
    public short boxRight;
    public short boxBottom;
    public int hitIndex;
    public int scanIndex;
    public int cycleCounter;
    public boolean removed;
    public ScriptTable table;
    /**
     * The object's index in objects.
     */
    public short state;
    public int flags;
    public int layer;
    public short animation;
    /**
     * What the last refresh drew: the animation and where.
     */
    public short drawnAnimation;
    public short drawnX;
    public short drawnY;
    /**
     * The run started by playAnimation: its frame count, first frame and the values for the frame
     * loop.
     */
    public short runCount;
    public short runFirst;
    public int[] runValues;
    /**
     * Each effect as {kind, a, b, c, d} and each emitted item as {kind, x, y, a, b}, in order.
     */
    public Vector effects = new Vector();
    public Vector emitted = new Vector();

    /**
     * Makes a new object for the table in the next slot, at the creator's position. The table's
     * entry 308 gets the object's index, and the table is the script's handle for it.
     */
    public static ScriptTable spriteFor(ScriptTable table, int flags, GameEngine creator) {
        // The array doubles, so 16 becomes 32.
        if (objectCount == objects.length) {
            GameEngine[] grown = new GameEngine[objectCount * 2];
            System.arraycopy(objects, 0, grown, 0, objectCount);
            objects = grown;
        }
        GameEngine object = new GameEngine();
        object.flags = flags;
        // the game's first object has no creator
        if (creator != null) {
            object.worldX = creator.worldX;
            object.worldY = creator.worldY;
            object.screenX = creator.screenX;
            object.screenY = creator.screenY;
        }
        // The index is narrowed to a short.
        object.state = (short) objectCount;
        object.table = table;
        // The index is stored raw under type 2, not shifted by 12.
        table.put(308, new ScriptNumber(2, objectCount));
        objects[objectCount++] = object;
        return table;
    }

    /**
     * Only the screen position is set. worldX and worldY keep their values.
     */
    public void place(short x, short y, int layer) {
        this.screenX = x;
        this.screenY = y;
        this.layer = layer;
    }

    public void setAnimation(short animation) {
        this.animation = animation;
    }

    public void refresh() {
        this.drawnAnimation = this.animation;
        this.drawnX = this.screenX;
        this.drawnY = this.screenY;
    }

    /**
     * This restarts the frame loop's counter and shows the first frame at once.
     */
    public void playAnimation(short count, short first, short a, int b, int c) {
        this.runCount = count;
        this.runFirst = first;
        this.runValues = new int[] {a, b, c};
        this.cycleCounter = 0;
        this.setAnimation(first);
    }

    public void addEffect(short kind, short a, short b, short c, short d) {
        this.effects.addElement(new short[] {kind, a, b, c, d});
    }

    public void emit(int kind, int x, int y, int a, int b) {
        this.emitted.addElement(new int[] {kind, x, y, a, b});
    }

    /**
     * Moves the camera so that the point is at the screen's centre.
     */
    public static void scrollTo(short x, short y) {
        // With a 240 by 320 screen, the point 300,200 puts the camera at 180,40.
        cameraX = x - Display.width / 2;
        cameraY = y - Display.height / 2;
    }

    public static void changeState(int state) {
        nextState = state;
    }

    /**
     * Stand-in for the handset's record store: one file a record, named after it, in the folder
     * that the system property "records.dir" names (the working directory by default).
     */
    private static File recordFile(String name) {
        // The name "1" gives save1.dat.
        return new File(System.getProperty("records.dir", "."), "save" + name + ".dat");
    }

    public static boolean hasRecord(String name) {
        return recordFile(name).isFile();
    }

    /**
     * A longer file is cut to 256 bytes. A shorter one leaves the rest of saveData as it was. A
     * failed read copies nothing and returns false.
     */
    public static boolean loadRecord(String name) {
        try {
            byte[] data = Files.readAllBytes(recordFile(name).toPath());
            System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
