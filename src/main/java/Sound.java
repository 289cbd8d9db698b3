/**
 * The handset's input and clock. The device's key handler records each key event here, by key
 * code magnitude: the time of a press or release, and whether the key is held (1) or not (0).
 */
public final class Sound {
    public static int currentTime;
    public static int frameTime;
    public static int resumeTime;
    public static int pointerX;
    public static int pointerY;
    /**
     * There is one slot for each key code magnitude from 0 to 255, so codes -5 and 5 share a slot.
     */
    public static int[] pressTimes = new int[256];
    public static int[] releaseTimes = new int[256];
    public static int[] keyStates = new int[256];

    /**
     * Forgets the recorded presses and releases; with releaseHeld, the held keys too.
     */
    public static void reset(boolean releaseHeld) {
        for (int i = 0; i < pressTimes.length; i++) {
            pressTimes[i] = 0;
            releaseTimes[i] = 0;
            if (releaseHeld) {
                keyStates[i] = 0;
            }
        }
    }
}
