/**
 * Stand-in for the handset's audio player: it plays no sound, it keeps the track, whether it
 * plays, and the volume.
 */
public final class MusicPlayer {
    public int track = -1;
    public boolean playing;
    public int volume = 50;

    public void play(int track) {
        this.track = track;
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }
}
