import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The screen's state and the text slots. The renderer is not part of this code: these are the
 * values it would draw with.
 */
public final class Display {
    /**
     * scrollTo centres on half of these sizes.
     */
    public static int width = 240;
    public static int height = 320;
    /**
     * 20.12 factors from world to screen, 4096 == 1.0.
     */
    public static int scaleX = 4096;
    public static int scaleY = 4096;
    public static int cursorX;
    public static int cursorY;
    public static short tintRed;
    public static short tintGreen;
    public static short tintBlue;
    public static byte effectLevel;
    public static boolean redrawAll;
    public static boolean redrawPending;
    public static Layer[] layers = {new Layer(), new Layer(), new Layer()};

    /**
     * Text slot i lies in textChars from textOffsets[i] up to textOffsets[i + 1]; its text ends at
     * the first 0 or at the slot's end. textWidths[i] is -1 once the text has changed.
     */
    public static char[] textChars = new char[0];
    public static int[] textOffsets = {0};
    public static int[] textWidths = new int[0];

    /**
     * A background layer; the renderer draws the frame it has selected.
     */
    public static final class Layer {
        public int frame;

        public void select(int frame) {
            this.frame = frame;
        }
    }

    public static void refresh() {
        redrawPending = true;
    }

    public static String getText(int id) {
        // Before a bank is loaded there are no slots, so any id reads past textOffsets.
        return new String(textChars, textOffsets[id], textLength(id));
    }

    public static int textLength(int id) {
        int end = textOffsets[id + 1];
        int position = textOffsets[id];
        while (position < end && textChars[position] != 0) {
            position++;
        }
        return position - textOffsets[id];
    }

    /**
     * Writes the text within the slot's room, cut to it, with a 0 after it where there is room.
     */
    public static void setText(int id, String text) {
        int room = textOffsets[id + 1] - textOffsets[id];
        // Longer text is cut silently. With room 5, "Hello world" is stored as "Hello" with no 0
        // after it.
        int length = Math.min(text.length(), room);
        text.getChars(0, length, textChars, textOffsets[id]);
        if (length < room) {
            textChars[textOffsets[id] + length] = 0;
        }
        textWidths[id] = -1;
    }

    /**
     * Breaks the text at spaces into lines no wider than width pixels, writes them into the target
     * slot separated by '|', and returns the number of lines. A word wider than width stands on a
     * line of its own.
     */
    public static int wrapText(int font, int textId, int targetId, short width) {
        // Stand-in for the handset's font metrics: each font has a fixed character width, 6
        // pixels and 2 more for each font number.
        int charWidth = 6 + 2 * font;
        String text = getText(textId);
        StringBuffer result = new StringBuffer();
        int lines = 0;
        int lineLength = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            // Runs of spaces give empty words, which are skipped.
            if (end > start) {
                String word = text.substring(start, end);
                // The lines > 0 check makes the first word always open a line, however wide it is.
                // For "The ship sails" at font 0 and width 60: "The ship" is 8 characters (48
                // pixels), and adding " sails" makes 14 (84 pixels), so the result is "The
                // ship|sails", 2 lines.
                if (lines > 0 && (lineLength + 1 + word.length()) * charWidth <= width) {
                    result.append(' ');
                    lineLength++;
                } else {
                    if (lines > 0) {
                        result.append('|');
                    }
                    lines++;
                    lineLength = 0;
                }
                result.append(word);
                lineLength += word.length();
            }
            start = end + 1;
        }
        // The target slot's room may cut the result, but the returned count still counts every
        // line.
        setText(targetId, result.toString());
        return lines;
    }

    /**
     * Loads a text bank from the classpath: UTF-8, one slot a line. A slot's room is its line's
     * length, so trailing spaces reserve room without being part of the text.
     */
    public static void loadResource(String name) {
        InputStream input = Display.class.getResourceAsStream(name);
        if (input == null) {
            ErrorLog.report(new StringBuffer().append("Missing resource ").append(name).toString());
            return;
        }
        String bank;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            input.close();
            bank = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            ErrorLog.report(new StringBuffer().append("Unreadable resource ").append(name).toString());
            return;
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < bank.length()) {
            // Lines are split on '\n' only.
            int end = bank.indexOf('\n', start);
            if (end < 0) {
                end = bank.length();
            }
            // A final '\n' adds no empty slot, because the loop ends once start reaches the bank's
            // length. An empty line in the middle gives a slot with no room.
            lines.addElement(bank.substring(start, end));
            start = end + 1;
        }
        textOffsets = new int[lines.size() + 1];
        textWidths = new int[lines.size()];
        // Newlines are dropped, so the bank's length always covers every line.
        textChars = new char[bank.length()];
        int position = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            textOffsets[i] = position;
            textWidths[i] = -1;
            line.getChars(0, line.length(), textChars, position);
            position += line.length();
            // Trailing spaces become 0s. The line "ab   " gives room 5 and text "ab".
            for (int j = position - 1; j >= textOffsets[i] && textChars[j] == ' '; j--) {
                textChars[j] = 0;
            }
        }
        // This last offset closes the final slot.
        textOffsets[lines.size()] = position;
    }
}
