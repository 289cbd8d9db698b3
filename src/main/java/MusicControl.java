/**
 * Music control over CGame.player.
 */
public final class MusicControl {
    /**
     * Plays the last track again.
     */
    public static void resume() {
        CGame.player.play(CGame.player.track);
    }

    /**
     * One step of 10 up or down, kept within 0..100.
     */
    public static void adjustVolume(int direction) {
        // From 95 a step up gives 100, and from 5 a step down gives 0.
        CGame.player.volume = Math.max(0, Math.min(100, CGame.player.volume + direction * 10));
    }
}
