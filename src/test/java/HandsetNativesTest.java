/*
 * Exercises the handset natives through scripts. The tests cover screen size under a scale, tint
 * and layer frames, centring the camera and mapping screen points to the world, key press and
 * release edges, save slots and the save code, music control, state changes that yield or end the
 * script, and math natives. Each test sets static state on Display, Sound or CGame directly, runs
 * a short script and reads the globals or statics it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandsetNativesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreScale() {
        // Restored after every test because the screen test sets a 2.0 scale and the others expect
        // 1.0.
        Display.scaleX = 4096;
        Display.scaleY = 4096;
    }

    private static boolean truth(ScriptTable env, String name) {
        // Natives hand back truth as a number; any nonzero raw value counts as true, with 4096
        // being 1.0.
        return ((ScriptNumber) Assembler.global(env, name)).value != 0;
    }

    private static int raw(ScriptTable env, String name) {
        return ((ScriptNumber) Assembler.global(env, name)).value;
    }

    @Test
    public void screenSizeTintLayersAndPointingToTheWorld() {
        // 8192 is 2.0 in 20.12.
        Display.scaleX = 8192;
        Display.scaleY = 8192;
        Display.cursorX = 40;
        Display.cursorY = 60;
        Sound.pointerX = 0;
        Sound.pointerY = 0;
        // Layer 1 starts at frame 0, so the frame 4 checked below comes from native 728.
        Display.layers[1].select(0);
        // 601 puts 200,300 (400,600 on the screen at scale 2.0) at the screen's centre
        Assembler main = new Assembler().callNative(0, 606, new Object[0], "width", "height")
                .callNative(0, 701, new Object[] {10, 20, 30}).callNative(0, 728, new Object[] {1, 4})
                .callNative(0, 728, new Object[] {9, 5}).callNative(0, 601, new Object[] {200 / 4096.0, 300 / 4096.0})
                .callNative(0, 1301, new Object[0], "cursorX", "cursorY").callNative(0, 1305, new Object[0], "pointerX", "pointerY")
                .op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(4), null);

        assertEquals(240.0, Assembler.number(env, "width"), 0);
        assertEquals(320.0, Assembler.number(env, "height"), 0);
        assertEquals(30, Display.tintBlue);
        assertEquals(4, Display.layers[1].frame);
        // 601 centres the scaled point: 400 - 240 / 2 = 280 and 600 - 320 / 2 = 440, using the 240
        // by 320 that 606 reported.
        assertEquals(280, GameEngine.cameraX);
        assertEquals(440, GameEngine.cameraY);
        // Screen points map to the world by adding the camera and dividing by the scale: (40 +
        // 280) / 2 = 160 and (60 + 440) / 2 = 250. The pointer at 0,0 gives 140 and 220; all of
        // these are raw values, not 20.12.
        assertEquals(160, raw(env, "cursorX"));
        assertEquals(250, raw(env, "cursorY"));
        assertEquals(140, raw(env, "pointerX"));
        assertEquals(220, raw(env, "pointerY"));
    }

    @Test
    public void keysArePressedHeldAndReleased() {
        // Keys 5 and 7 get press and release times before frameTime 20, and key 6 is marked down.
        Sound.reset(true);
        Sound.frameTime = 20;
        Sound.pressTimes[5] = 10;
        Sound.pressTimes[8] = 30;
        Sound.keyStates[6] = 1;
        Sound.releaseTimes[7] = 15;
        Assembler main = new Assembler().callNative(0, 1001, new Object[] {-5}, "pressedBefore")
                .callNative(0, 1001, new Object[] {5}, "pressed").callNative(0, 1001, new Object[] {5}, "pressedAgain")
                .callNative(0, 1002, new Object[] {6}, "held").callNative(0, 1002, new Object[] {-6}, "up")
                .callNative(0, 1006, new Object[] {-7}, "notReleased").callNative(0, 1006, new Object[] {7}, "released")
                .callNative(0, 1006, new Object[] {7}, "releasedAgain").callNative(0, 1003, new Object[0])
                .callNative(0, 1001, new Object[] {8}, "pressedAfterReset").op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(3), null);

        // The negative key number answers false and does not use up key 5's press.
        assertFalse(truth(env, "pressedBefore"));
        // A press is reported once, so the repeated query of key 5 is false, as is the repeat for
        // key 7's release.
        assertTrue(truth(env, "pressed"));
        assertFalse(truth(env, "pressedAgain"));
        assertTrue(truth(env, "held"));
        assertFalse(truth(env, "up"));
        assertFalse(truth(env, "notReleased"));
        assertTrue(truth(env, "released"));
        assertFalse(truth(env, "releasedAgain"));
        // After 1003, key 8's stored press is not reported, while key 6's held state stays 1.
        assertFalse(truth(env, "pressedAfterReset"));
        assertEquals(1, Sound.keyStates[6]);
    }

    @Test
    public void saveSlotsRecordsAndTheSaveCode() throws IOException {
        // Records go under records.dir, which points at the temporary folder so each run starts
        // with no save file.
        System.setProperty("records.dir", this.folder.getRoot().getPath());
        Display.loadResource("texts.txt");
        Assembler script = new Assembler().callNative(0, 903, new Object[0], "exists").callNative(0, 904, new Object[0], "loaded")
                .callNative(0, 913, new Object[] {4660, 3}).callNative(0, 913, new Object[] {-1, 4})
                .callNative(0, 901, new Object[] {3}, "three").callNative(0, 901, new Object[] {4}, "four")
                .callNative(0, 1209, new Object[] {7, 258}).op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(script.build(4), null);

        // With no save file, 903 and 904 both give 0, yet the values written by 913 still read
        // back through 901.
        assertEquals(0.0, Assembler.number(env, "exists"), 0);
        assertEquals(0.0, Assembler.number(env, "loaded"), 0);
        assertEquals(4660.0, Assembler.number(env, "three"), 0);
        assertEquals(-1.0, Assembler.number(env, "four"), 0);
        // two hex digits a byte, 'p' to 'y' standing for 0 to 9, in the order below
        String code = Display.getText(5);
        // Seven bytes at two characters each make 14.
        assertEquals(14, code.length());
        assertTrue(code.matches("[a-fp-y]{14}"));
        String hex = code;
        for (char digit = '0'; digit <= '9'; digit++) {
            // Adding 64 to '0' through '9' gives 'p' through 'y', so this turns the code back into
            // plain hex.
            hex = hex.replace((char) (digit + 64), digit);
        }
        byte[] bytes = new byte[7];
        int[] order = {2, 0, 3, 5, 1, 4, 6};
        for (int i = 0; i < 7; i++) {
            // Pair i fills byte order[i], so the first pair becomes byte 2 and the second byte 0.
            bytes[order[i]] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // 258 is 0x0102, stored low byte first as 2 then 1.
        assertEquals(2, bytes[0]);
        assertEquals(1, bytes[1]);
        assertEquals(0, bytes[2]);
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, 5);
        // Bytes 5 and 6 hold the low 16 bits of a CRC-32 over bytes 0 to 4, low byte first.
        assertEquals(crc.getValue() & 0xffff, (bytes[5] & 0xff) | (bytes[6] & 0xff) << 8);

        // A four-byte save.dat written straight into the folder is enough for 903 and 904 to
        // report 1, and slot 1 then reads 7.
        FileOutputStream record = new FileOutputStream(new File(this.folder.getRoot(), "save.dat"));
        record.write(new byte[] {0, 0, 7, 0});
        record.close();
        env = Assembler.run(new Assembler().callNative(0, 903, new Object[0], "exists").callNative(0, 904, new Object[0], "loaded")
                .callNative(0, 901, new Object[] {1}, "one").op(28, 0, 1, 0).build(3), null);
        assertEquals(1.0, Assembler.number(env, "exists"), 0);
        assertEquals(1.0, Assembler.number(env, "loaded"), 0);
        assertEquals(7.0, Assembler.number(env, "one"), 0);
    }

    @Test
    public void musicPlaysStopsResumesAndChangesVolumeOnlyWhileEnabled() {
        // Clearing the player makes the first script create it, and music starts disabled.
        CGame.player = null;
        CGame.musicEnabled = false;
        Assembler main = new Assembler().callNative(0, 1111, new Object[] {2}).callNative(0, 1104, new Object[] {1})
                .callNative(0, 1111, new Object[] {3}).callNative(0, 1101, new Object[] {-1});
        Assembler.run(main.op(28, 0, 1, 0).build(3), null);
        // The track number is kept even though nothing plays.
        assertEquals(3, CGame.player.track);
        assertFalse(CGame.player.playing);

        main = new Assembler().callNative(0, 1101, new Object[] {0}).callNative(0, 1103, new Object[] {1})
                .callNative(0, 1103, new Object[] {1}).callNative(0, 1103, new Object[] {2}).callNative(0, 1104, new Object[] {0})
                .callNative(0, 1111, new Object[] {5});
        Assembler.run(main.op(28, 0, 1, 0).build(3), null);
        // The final 1111 with 5 runs after 1104 with 0 and leaves the track at 3.
        assertTrue(CGame.player.playing);
        assertEquals(3, CGame.player.track);
        assertEquals(60, CGame.player.volume);
        assertFalse(CGame.musicEnabled);
    }

    @Test
    public void changingStateEndsTheScriptAndStoppingTheGameYields() {
        // 1201 clears CGame.running and yields, so the first resume stops before resumed is set.
        CGame.running = true;
        Assembler main = new Assembler().callNative(0, 1201, new Object[0]).load(0, 1).setGlobal(0, "resumed")
                .callNative(0, 504, new Object[] {3}).load(0, 1).setGlobal(0, "notReached").op(28, 0, 1, 0);
        ScriptTable env = new ScriptTable(3, 8, 300, 0);
        ScriptInterpreter interpreter = Assembler.start(main.build(3), env, null);

        assertTrue(interpreter.resume());
        assertEquals(1, interpreter.status);
        assertFalse(CGame.running);
        assertNull(Assembler.global(env, "resumed"));
        // The second resume sets resumed and stops at 504, which records next state 3; the third
        // finishes without running the code after 504.
        assertTrue(interpreter.resume());
        assertFalse(interpreter.resume());
        assertEquals(3, GameEngine.nextState);
        assertEquals(1.0, Assembler.number(env, "resumed"), 0);
        assertNull(Assembler.global(env, "notReached"));
    }

    @Test
    public void mathFloorsTakesAbsoluteValuesAndDrawsWithinTheBound() {
        Assembler main = new Assembler().callNative(0, 410, new Object[] {-1.5}, "floor").callNative(0, 430, new Object[] {-2.5}, "abs")
                .callNative(0, 421, new Object[] {6}, "random").op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(3), null);

        // 410 rounds toward negative infinity, so -1.5 becomes -2 rather than -1.
        assertEquals(-2.0, Assembler.number(env, "floor"), 0);
        assertEquals(2.5, Assembler.number(env, "abs"), 0);
        double random = Assembler.number(env, "random");
        // Only the range and wholeness of the draw are checked, giving an integer from 0 to 5.
        assertTrue(random >= 0 && random < 6 && random == Math.floor(random));
    }
}
