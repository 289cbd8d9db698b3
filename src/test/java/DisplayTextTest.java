/*
 * Runs hand-assembled scripts against the text bank and the dialogue state held in static fields
 * of GameEngine and CGame, then checks what the natives left behind. The first test resumes one
 * interpreter three times. It stops at the yield native, then runs through the question, which
 * reads System.in and prints to System.out, and finishes on the third call. The other tests check
 * slot room limits, "|" separators, wrapping, and that a missing bank is only reported.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.Test;

/**
 * texts.txt: 2 "Welcome to the harbour.", 3 "The captain waits by the pier.", 4 room 40, 5 room 60,
 * 6 "What is your name?", 7 room 16, 8 room 40 (script numbers, two above the slots).
 */
public class DisplayTextTest {
    @Before
    public void loadBank() {
        // Reloading before every test restores the slot texts, because edits made through the
        // static Display calls stay in place and the assertions expect the file's contents.
        Display.loadResource("texts.txt");
    }

    @Test
    public void scriptsSetDialoguesEditTextsAndAskAQuestion() {
        Assembler main = new Assembler();
        // Each callNative adds a call to one native with constant arguments and, when names
        // follow, stores its results in those globals; the 103 call in the middle is where the
        // first resume stops.
        main.callNative(0, 824, new Object[] {"texts.txt"}).callNative(0, 501, new Object[] {"Ahoy!", 0})
                .callNative(0, 501, new Object[] {"Cast off?", 1}).callNative(0, 501, new Object[] {"Captain", 2})
                .callNative(0, 502, new Object[] {"Yes", 1}).callNative(0, 502, new Object[] {"No", 2})
                .callNative(0, 503, new Object[] {"Harbour"}).callNative(0, 103, new Object[0])
                .callNative(0, 501, new Object[] {"*", 2}).callNative(0, 802, new Object[] {2}, "length")
                .callNative(0, 806, new Object[] {4}).callNative(0, 820, new Object[] {4, 2})
                .callNative(0, 807, new Object[] {5, 3}).callNative(0, 819, new Object[] {0, 5, 8, 60 / 4096.0}, "lines")
                .callNative(0, 810, new Object[] {7, 42}).callNative(0, 907, new Object[] {7, 5})
                .callNative(0, 1207, new Object[] {6}).callNative(0, 1206, new Object[] {6, 1}).op(28, 0, 1, 0);
        ScriptTable env = new ScriptTable(3, 8, 300, 0);
        // start only prepares the interpreter; nothing runs until resume, and each resume
        // continues from where the previous one stopped.
        ScriptInterpreter interpreter = Assembler.start(main.build(6), env, null);
        interpreter.resume();
        // The first resume stops at native 103, so the speaker is still the visible "Captain" that
        // the later "*" call hides.
        assertEquals("Captain", GameEngine.speakerName);
        assertTrue(GameEngine.speakerVisible);

        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // The answer is queued before the second resume, which runs the question natives on script
        // 6, the slot holding "What is your name?".
        System.setIn(new ByteArrayInputStream("Ishmael\n".getBytes()));
        System.setOut(new PrintStream(shown, true));
        try {
            interpreter.resume();
        } finally {
            // Restoring the real streams in finally keeps later tests from reading the fake input
            // or losing their output if the script throws.
            System.setIn(in);
            System.setOut(out);
        }
        // The third resume returns false because the script has reached its final return.
        assertFalse(interpreter.resume());
        assertEquals("texts.txt", GameEngine.resourceName);
        assertEquals("Ahoy!", GameEngine.textLine1);
        assertEquals("Cast off?", GameEngine.textLine2);
        assertFalse(GameEngine.speakerVisible);
        assertNull(GameEngine.speakerImage);
        assertEquals("Yes", GameEngine.optionText1);
        assertEquals("No", GameEngine.optionText2);
        assertEquals("Harbour", GameEngine.caption);
        // 23 is the character count of "Welcome to the harbour.", the script 2 text that native
        // 802 measured.
        assertEquals(23.0, Assembler.number(env, "length"), 0);
        // 806 left a lone "|" in script 4, and 820 appended script 2's text plus "|"; the 25
        // characters fit the room of 40.
        assertEquals("|Welcome to the harbour.|", Display.getText(2));
        assertEquals("The captain waits by the pier.", Display.getText(3));
        // Script 5 is wrapped into script 8 at width 60; passing 60 / 4096.0 makes the native see
        // the raw value 60 rather than 60.0 in 20.12.
        assertEquals(4.0, Assembler.number(env, "lines"), 0);
        assertEquals("The|captain|waits by|the pier.", Display.getText(6));
        // Native 810 wrote the number 42 as text into script 7, which is slot 5.
        assertEquals("42", Display.getText(5));
        assertEquals(5, GameEngine.pendingText);
        assertEquals(5, GameEngine.pendingValue);
        assertTrue(shown.toString().startsWith("What is your name? [mode 1, option 0]"));
        assertEquals("Ishmael", CGame.inputText);
        assertFalse(GameEngine.paused);
    }

    @Test
    public void slotsKeepTheirRoomAndSeparators() {
        // Slot 5 has room for 16 characters, so the 17-character text keeps only its first 16, and
        // slot 4 beside it is untouched.
        Display.setText(5, "seventeen letters");
        assertEquals("seventeen letter", Display.getText(5));
        assertEquals("What is your name?", Display.getText(4));
        Display.setText(5, "ok");
        assertEquals(2, Display.textLength(5));
        assertEquals(-1, Display.textWidths[5]);

        // a lone "|" is appended as it is; any other text gets a "|" after it
        Assembler main = new Assembler().callNative(0, 806, new Object[] {8}).callNative(0, 820, new Object[] {8, 8})
                .callNative(0, 820, new Object[] {8, 7}).callNative(0, 819, new Object[] {1, 5, 4, 40 / 4096.0}, "none")
                .callNative(0, 819, new Object[] {1, 2, 4, 40 / 4096.0}, "lines").op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(6), null);
        // Trace: 806 leaves "|" in script 8, 820 of script 8 onto itself appends that lone "|"
        // giving "||", and 820 of script 7 adds "ok" and a "|".
        assertEquals("||ok|", Display.getText(6));
        // words wider than the line stand alone
        assertEquals(4.0, Assembler.number(env, "lines"), 0);
        assertEquals("Welcome|to|the|harbour.", Display.getText(2));
        // Script 5 holds no text after the reload, so wrapping it counts 0 lines.
        assertEquals(0.0, Assembler.number(env, "none"), 0);
    }

    @Test
    public void aMissingBankIsReportedAndKeepsTheSlots() {
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        // A missing bank is only printed to System.err, so the stream is captured here and put
        // back in finally.
        System.setErr(new PrintStream(reported, true));
        try {
            Display.loadResource("missing.txt");
        } finally {
            System.setErr(err);
        }
        assertTrue(reported.toString().startsWith("Missing resource missing.txt"));
        // The failed load leaves the slots from the earlier load in place.
        assertEquals("Welcome to the harbour.", Display.getText(0));
    }
}
