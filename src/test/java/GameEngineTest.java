/*
 * Checks the object natives by running scripts for a player object: making objects, placing and
 * moving them, giving them boxes, asking which objects a box hits, removing them, and setting
 * frames, effects and emitted entries. The object array, object count and display scales are
 * static, so newGame rebuilds them before each test. spriteFor then makes object 0, the player
 * that each script is run for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameEngineTest {
    private GameEngine player;

    @Before
    public void newGame() {
        // These statics survive between tests, so the array, count and 1.0 scales (4096 in 20.12)
        // are reset before the player is made.
        GameEngine.objects = new GameEngine[16];
        GameEngine.objectCount = 0;
        Display.scaleX = 4096;
        Display.scaleY = 4096;
        // spriteFor fills objects[0], so the four objects the script makes take indexes 1 to 4 and
        // the count reaches 5.
        GameEngine.spriteFor(new ScriptTable(3, 8, 300, 0), 0, null);
        this.player = GameEngine.objects[0];
    }

    /**
     * Positions are raw pixel values, not 20.12.
     */
    private static Double px(int pixels) {
        // A double reaches the native as a 20.12 value, 4096 times larger, so dividing first makes
        // it arrive as the plain pixel count; px(100) arrives as 100.
        return new Double(pixels / 4096.0);
    }

    private static int[] r(int register) {
        // Stands for an argument read from the given register, here one of the objects the first
        // loop leaves in registers 0 to 3.
        return Assembler.register(register);
    }

    private static int raw(ScriptTable env, String name) {
        return ((ScriptNumber) Assembler.global(env, name)).value;
    }

    @Test
    public void scriptsMakeMoveAndCollideObjects() {
        Assembler main = new Assembler();
        // a, b, c, d = objects 1 to 4, each made by 102(101())
        for (int i = 0; i < 4; i++) {
            // The result of 101 lands in register i + 1, which is exactly the one argument slot
            // for calling 102 from register i; that call then leaves the new object in register i.
            main.opBx(0, i, 102).opBx(0, i + 1, 101).op(1, i + 1, 1, 2).op(1, i, 2, 2);
        }
        // a at 100,0; b at 1000,0; c at 105,0 moved by 0,5; d placed on the screen at 95,0
        main.callNative(4, 205, new Object[] {r(0), px(100), px(0)}).callNative(4, 205, new Object[] {r(1), px(1000), px(0)})
                .callNative(4, 205, new Object[] {r(2), px(105), px(0)}).callNative(4, 210, new Object[] {r(2), px(0), px(5)})
                .callNative(4, 206, new Object[] {r(3), px(95), px(0), 2}).callNative(4, 207, new Object[] {r(2)}, "cx", "cy")
                .callNative(4, 211, new Object[] {r(1), 7});
        // the same box offsets around each object
        for (int i = 0; i < 4; i++) {
            main.callNative(4, 211, new Object[] {r(i), px(-10), px(-10), px(10), px(10)});
        }
        // c's box moves with c by 0,5
        main.callNative(4, 210, new Object[] {r(2), px(0), px(5)});
        // With a at 100,0 its box spans 90 to 110 and -10 to 10; c's box (95 to 115, 0 to 20) and
        // d's (85 to 105, -10 to 10) overlap it while b's at 1000 does not, so successive 212
        // calls give c and then d. The 215 queries take object numbers, and 224 gives 3 for c.
        main.callNative(4, 212, new Object[] {r(0), -1}, "hit", "first").callNative(4, 212, new Object[] {r(0), -1}, "hit", "second")
                .callNative(4, 215, new Object[] {r(0), 3}, "touchesC").callNative(4, 215, new Object[] {r(0), 2}, "touchesB")
                .callNative(4, 224, new Object[] {r(2)}, "numberOfC").callNative(4, 221, new Object[] {r(3)})
                .callNative(4, 212, new Object[] {r(0), -1}, "hit", "third").callNative(4, 221, new Object[0])
                .load(4, 1).setGlobal(4, "notReached").op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(10), this.player);

        assertEquals(5, GameEngine.objectCount);
        // cx and cy were read after only the first 0,5 move, hence 105,5.
        assertEquals(105, raw(env, "cx"));
        assertEquals(5, raw(env, "cy"));
        assertEquals(2, GameEngine.objects[4].layer);
        assertEquals(7, GameEngine.objects[2].animation);
        // c ends at 105,10 after both moves, so its box with offsets -10,-10 starts at 95,0.
        assertEquals(95, GameEngine.objects[3].boxLeft);
        assertEquals(0, GameEngine.objects[3].boxTop);
        assertSame(GameEngine.objects[3].table, Assembler.global(env, "first"));
        assertSame(GameEngine.objects[4].table, Assembler.global(env, "second"));
        assertEquals(4096, raw(env, "touchesC"));
        assertEquals(0, raw(env, "touchesB"));
        assertEquals(3.0, Assembler.number(env, "numberOfC"), 0);
        assertTrue(GameEngine.objects[4].removed);
        // After 221 removes d, the next hit query gives c again.
        assertSame(GameEngine.objects[3].table, Assembler.global(env, "third"));
        // 221 with no arguments ends the script, so the global set after it stays nil.
        assertNull(Assembler.global(env, "notReached"));
    }

    @Test
    public void scriptsPlayFramesAndAddEffects() {
        Assembler main = new Assembler();
        // four of three frames from 10 wrap back to 10, which 712 then draws at 30,40 on layer 1
        main.callNative(0, 712, new Object[] {2});
        for (int i = 0; i < 4; i++) {
            main.callNative(0, 714, new Object[] {3, 10});
        }
        main.callNative(0, 712, new Object[] {30, 40, 1});
        // a zero width adds no effect
        main.callNative(0, 623, new Object[] {px(12), px(34), 5, 6}).callNative(0, 702, new Object[] {px(8), px(0)})
                .callNative(0, 703, new Object[] {px(0), px(5), 1, 2, 1}).callNative(0, 703, new Object[] {px(4), px(5), 1, 2, 1})
                .callNative(0, 719, new Object[] {6, 10, 20}).callNative(0, 721, new Object[] {99, 3, 5, 1, 2})
                .callNative(0, 714, new Object[] {4, 20, 1, 2, 3}).op(28, 0, 1, 0);
        // Effect natives append short[] entries to effects and emitter natives append int[]
        // entries to emitted, in call order. Index 0 therefore comes from 623, and the zero-width
        // 703 leaves no entry between 702 and the second 703.
        Assembler.run(main.build(7), this.player);

        // Drawing sets drawnX and drawnAnimation while the object's own screenX stays 0.
        assertEquals(30, this.player.drawnX);
        assertEquals(0, this.player.screenX);
        assertEquals(1, this.player.layer);
        assertEquals(10, this.player.drawnAnimation);
        assertEquals(3, this.player.effects.size());
        assertArrayEquals(new short[] {13, 12, 34, 5, 6}, (short[]) this.player.effects.elementAt(0));
        assertArrayEquals(new short[] {15, 8, 0, 0, 0}, (short[]) this.player.effects.elementAt(1));
        // The second 703 keeps its first four arguments, 4, 5, 1 and 2; its final 1 is not stored.
        assertArrayEquals(new short[] {7, 4, 5, 1, 2}, (short[]) this.player.effects.elementAt(2));
        assertArrayEquals(new int[] {3, 10, 20, 4, -32768}, (int[]) this.player.emitted.elementAt(0));
        assertArrayEquals(new int[] {5, 1, 2, 0x53, 99}, (int[]) this.player.emitted.elementAt(1));
        // The five-argument 714 sets the animation to 20 and keeps its last three arguments as
        // runValues.
        assertEquals(20, this.player.animation);
        assertArrayEquals(new int[] {1, 2, 3}, this.player.runValues);
    }
}
