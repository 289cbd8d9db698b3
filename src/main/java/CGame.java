import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The game's flow: whether it runs, its music player and the dialog that asks the player for
 * text.
 */
public final class CGame {
    public static boolean running = true;
    public static boolean musicEnabled;
    public static MusicPlayer player;
    public static String inputText;

    /**
     * This replaces any earlier player.
     */
    public static void createPlayer() {
        player = new MusicPlayer();
    }

    /**
     * Stand-in for the handset's dialog: shows the slot's text with the mode and option on
     * standard output and reads the answer, one line, from standard input. An empty line or the
     * end of input keeps inputText. Clears GameEngine.paused so the script goes on.
     */
    public static void showDialog(int textId, int mode, int option) {
        System.out.println(new StringBuffer().append(Display.getText(textId)).append(" [mode ").append(mode)
                .append(", option ").append(option).append("]").toString());
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            // read byte by byte so that nothing past the line is taken from the input
            int next;
            // Reading stops at a newline or at the end of input. '\r' is dropped, so a line ending
            // in CRLF reads the same as one ending in LF.
            while ((next = System.in.read()) != -1 && next != '\n') {
                if (next != '\r') {
                    line.write(next);
                }
            }
            if (line.size() > 0) {
                // The bytes are decoded only once the whole line is in, so a multibyte character
                // is never split.
                inputText = new String(line.toByteArray(), "UTF-8");
            }
        } catch (IOException e) {
            ErrorLog.report(e.toString());
        }
        // This is cleared even after a read error, so a failed dialog never leaves the script
        // paused.
        GameEngine.paused = false;
    }
}
