/*
 * Assembles bytecode by hand and runs it through ScriptInterpreter, then checks the globals each
 * script leaves in its table. Instructions are register based: op and opBx each write one
 * instruction, load fills a register from a constant, and child adds a nested function.
 * Assembler.number reads a global as a double, while raw 20.12 values use 4096 for 1.0. The tests
 * cover arithmetic and tables, numeric and generic loops, closures sharing an upvalue across a
 * yield, result counts, tail calls and varargs, comparisons and tests, and error reporting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class ScriptInterpreterTest {
    /**
     * An operand of K plus an index reads that constant instead of a register; number and string
     * add the constant to the script and give its index.
     */
    private static final int K = 256;

    @Test
    public void runsAScriptThatYieldsAndResumes() {
        // function inc(k) n = n + k; return n end, n being an upvalue
        Assembler inc = new Assembler().op(35, 1, 0, 0).op(11, 1, 1, 0).op(36, 1, 0, 0).op(28, 1, 2, 0);
        inc.numParams = 1;
        inc.upvalueCount = 1;
        // Trace for t: t[2] is 20, times 1.5 is 30, minus len 3 is 27, halved is 13.5, and 13.5 %
        // 4 is 1.5, which goes into t[4], so neg is -1.5. In the numeric loop, registers 6 to 9
        // hold start, limit, step and the visible i, and the entry jump of 2 lands on the loop
        // test, which jumps back 3 to the body.
        Assembler main = new Assembler();
        // t = {10, 20, 30}; len = #t; t[4] = (t[2] * 1.5 - len) / 2 % 4; neg = -t[4]
        main.op(37, 0, 3, 0).load(1, 10).load(2, 20).load(3, 30).op(32, 0, 3, 1).op(19, 1, 0, 0)
                .op(4, 2, 0, K + main.number(2)).op(13, 2, 2, K + main.number(1.5)).op(12, 2, 2, 1)
                .op(14, 2, 2, K + main.number(2)).op(15, 3, 2, K + main.number(4)).op(5, 0, K + main.number(4), 3)
                .op(17, 4, 3, 0).setGlobal(4, "neg").setGlobal(1, "len");
        // sum = start (a global the game sets); for i = 1, 4 do sum = sum + t[i] end
        main.opBx(2, 5, main.string("start")).load(6, 1).load(7, 4).load(8, 1).jump(30, 6, 2).op(4, 1, 0, 9).op(11, 5, 5, 1).jump(29, 6, -3)
                .setGlobal(5, "sum");
        // n = 0; first = inc(5); yield(); inc(2); close n; n = 100; last = inc(1)
        main.load(1, 0).opBx(34, 2, main.child(inc.build(3))).op(6, 0, 1, 0).op(6, 3, 2, 0).load(4, 5).op(1, 3, 2, 2)
                .setGlobal(3, "first").callNative(4, 103, new Object[0]).op(6, 4, 2, 0).load(5, 2).op(1, 4, 2, 2)
                .setGlobal(1, "n").op(33, 1, 0, 0).load(1, 100).op(6, 4, 2, 0).load(5, 1).op(1, 4, 2, 2).setGlobal(4, "last");
        // s = "ab" .. "cd"
        main.load(5, "ab").load(6, "cd").op(20, 7, 5, 6).setGlobal(7, "s").op(28, 0, 1, 0);
        ScriptTable env = new ScriptTable(3, 8, 300, 0);
        // start is 2048, which is 0.5, so sum = 0.5 + 10 + 20 + 30 + 1.5 = 62.
        env.put(Assembler.id("start"), new ScriptNumber(2, 2048));
        ScriptInterpreter interpreter = Assembler.start(main.build(10), env, null);

        // The first resume stops at native 103 after inc(5) has run.
        assertTrue(interpreter.resume());
        assertEquals(1, interpreter.status);
        assertEquals(5.0, Assembler.number(env, "first"), 0);
        // n is only stored as a global after the yield, so it is still nil here even though the
        // shared upvalue already holds 5.
        assertNull(Assembler.global(env, "n"));
        // The move right after the closure instruction names register 1 as inc's upvalue, so
        // inc(2) brings the register to 7, which becomes n. Closing at register 1 detaches the
        // upvalue, so n = 100 changes only the register and inc(1) gives 8.
        assertTrue(interpreter.resume());
        assertFalse(interpreter.resume());
        assertEquals(3.0, Assembler.number(env, "len"), 0);
        assertEquals(-1.5, Assembler.number(env, "neg"), 0);
        assertEquals(62.0, Assembler.number(env, "sum"), 0);
        assertEquals(7.0, Assembler.number(env, "n"), 0);
        assertEquals(8.0, Assembler.number(env, "last"), 0);
        assertEquals("abcd", Assembler.global(env, "s"));
    }

    @Test
    public void callsFillMissingResultsWithNilAndTailCallsReturnThroughTheCaller() {
        // A b of 2 on the return gives one result, 9; two uses 3 for its two results.
        Assembler one = new Assembler().load(0, 9).op(28, 0, 2, 0);
        Assembler two = new Assembler().load(0, 1).load(1, 2).op(28, 0, 3, 0);
        // function tc() return two() end
        Assembler tc = new Assembler();
        // tc calls two as a tail call with no arguments and returns everything it produced (b of
        // 0), so both 1 and 2 reach a and b.
        tc.opBx(34, 0, tc.child(two.build(2))).op(27, 0, 1, 0).op(28, 0, 0, 0);
        // function va(first, ...) local ten = first * 10; return ten, ... end
        Assembler va = new Assembler();
        // va multiplies its one fixed parameter by the constant 10 into register 1, copies all
        // extra arguments from register 2 on, and returns from register 1 to the top: va(4, 5, 6)
        // gives 40, 5, 6.
        va.op(13, 1, 0, K + va.number(10)).op(38, 2, 0, 0).op(28, 1, 0, 0);
        va.numParams = 1;
        // A call's b is one more than its arguments and c one more than the results kept, so one()
        // asked for two results fills q with nil, and the native abs fills v the same way.
        Assembler main = new Assembler();
        // p, q = one(); u, v = abs(-5); a, b = tc(); x, y, z = va(4, 5, 6); return abs(-7)
        main.opBx(34, 0, main.child(one.build(2))).op(1, 0, 1, 3).setGlobal(0, "p").setGlobal(1, "q")
                .callNative(2, 430, new Object[] {-5}, "u", "v")
                .opBx(34, 4, main.child(tc.build(2))).op(1, 4, 1, 3).setGlobal(4, "a").setGlobal(5, "b")
                .opBx(34, 6, main.child(va.build(5))).load(7, 4).load(8, 5).load(9, 6).op(1, 6, 4, 4)
                .setGlobal(6, "x").setGlobal(7, "y").setGlobal(8, "z")
                .opBx(0, 9, 430).load(10, -7).op(27, 9, 2, 0).op(28, 9, 0, 0);
        ScriptTable env = new ScriptTable(3, 8, 300, 0);
        ScriptInterpreter interpreter = Assembler.start(main.build(11), env, null);

        assertTrue(interpreter.resume());
        assertFalse(interpreter.resume());
        assertEquals(9.0, Assembler.number(env, "p"), 0);
        assertNull(Assembler.global(env, "q"));
        assertEquals(5.0, Assembler.number(env, "u"), 0);
        assertNull(Assembler.global(env, "v"));
        assertEquals(1.0, Assembler.number(env, "a"), 0);
        assertEquals(2.0, Assembler.number(env, "b"), 0);
        assertEquals(40.0, Assembler.number(env, "x"), 0);
        assertEquals(5.0, Assembler.number(env, "y"), 0);
        assertEquals(6.0, Assembler.number(env, "z"), 0);
    }

    @Test
    public void loopsKeepLaterLocalsAndAGenericForDoesNotEndTheScript() {
        // function iter(state, control) if control < 3 then return control + 1 end end
        Assembler iter = new Assembler();
        // The less-than with an a of 0 skips the following jump when control < 3 holds, so control
        // + 1 is returned; otherwise the jump of 2 reaches the empty return and the loop sees nil.
        // From control 0 this yields 1, 2 and 3.
        iter.op(23, 0, 1, K + iter.number(3)).jump(21, 0, 2).op(11, 2, 1, K + iter.number(1)).op(28, 2, 2, 0).op(28, 0, 1, 0);
        iter.numParams = 2;
        // The first loop uses registers 1 to 4; keep then reuses register 1 while the second loop
        // starts at register 2, so keep survives and s = 1 + 2 + 7 + 7 = 17.
        Assembler main = new Assembler();
        // s = 0; for i = 1, 2 do s = s + i end; keep = 7; for j = 1, 2 do s = s + keep end
        main.load(0, 0).load(1, 1).load(2, 2).load(3, 1).jump(30, 1, 1).op(11, 0, 0, 4).jump(29, 1, -2)
                .load(1, 7).load(2, 1).load(3, 2).load(4, 1).jump(30, 2, 1).op(11, 0, 0, 1).jump(29, 2, -2)
                .setGlobal(1, "keep").setGlobal(0, "s");
        // for v in iter, nil, 0 do s = s + v end; after = abs(-1)
        main.opBx(34, 2, main.child(iter.build(3))).op(9, 3, 3, 0).load(4, 0).jump(21, 0, 1).op(11, 0, 0, 5)
                .op(31, 2, 0, 1).jump(21, 0, -3).setGlobal(0, "total").callNative(6, 430, new Object[] {-1}, "after")
                .op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(8), null);

        assertEquals(7.0, Assembler.number(env, "keep"), 0);
        assertEquals(17.0, Assembler.number(env, "s"), 0);
        // The generic loop calls the iterator in register 2 with registers 3 and 4, puts each
        // value in register 5 and adds 1, 2 and 3 to 17, giving 23.
        assertEquals(23.0, Assembler.number(env, "total"), 0);
        // after being set shows the script goes on once the iterator returns nil.
        assertEquals(1.0, Assembler.number(env, "after"), 0);
    }

    /**
     * op 1 b c; JMP 1; LOADBOOL r false, skip; LOADBOOL r true: r = (b op c).
     */
    private static Assembler compare(Assembler script, int opcode, int b, int c, int register) {
        // When the comparison is true, the jump skips the false load and the true load sets the
        // register; otherwise the jump is skipped, the register is set false, and that load's c of
        // 1 skips the true one.
        return script.op(opcode, 1, b, c).jump(21, 0, 1).op(8, register, 0, 1).op(8, register, 1, 0);
    }

    @Test
    public void comparisonsReadStringConstantsAndTestsetCopiesItsOperand() {
        Assembler main = new Assembler();
        main.load(0, "abc");
        // Register 0 is compared with a string constant read through K, and equal strings give
        // true.
        compare(main, 22, 0, K + main.string("abc"), 1).setGlobal(1, "same");
        // either = five or nil; both = nil and five
        main.load(2, 5).op(9, 3, 3, 0).op(26, 4, 2, 1).jump(21, 0, 1).op(6, 4, 3, 0).setGlobal(4, "either")
                .op(26, 5, 3, 0).jump(21, 0, 1).op(6, 5, 2, 0).setGlobal(5, "both");
        // if five then ... end; if nil then ... end
        main.op(25, 2, 0, 0).jump(21, 0, 1).setGlobal(2, "five").op(25, 3, 0, 0).jump(21, 0, 1).setGlobal(2, "never");
        compare(main, 24, 2, K + main.number(5), 6).setGlobal(6, "le");
        compare(main, 23, K + main.string("b"), K + main.string("a"), 7).setGlobal(7, "lt");
        main.op(18, 8, 3, 0).setGlobal(8, "not").op(28, 0, 1, 0);
        ScriptTable env = Assembler.run(main.build(9), null);

        assertEquals(4096, ((ScriptNumber) Assembler.global(env, "same")).value);
        // The test-and-set with c of 1 copies five into register 4 because it is truthy, then
        // jumps over the move of nil. With nil and c of 0 it copies nil into register 5, so both
        // stays nil.
        assertEquals(5.0, Assembler.number(env, "either"), 0);
        assertNull(Assembler.global(env, "both"));
        // The test with c of 0 skips its jump when the register is truthy, so five is stored; for
        // nil it takes the jump over the store.
        assertEquals(5.0, Assembler.number(env, "five"), 0);
        assertNull(Assembler.global(env, "never"));
        assertEquals(4096, ((ScriptNumber) Assembler.global(env, "le")).value);
        // "b" < "a" is false, so lt holds 0, while le compares 5 with the constant 5 and is true.
        assertEquals(0, ((ScriptNumber) Assembler.global(env, "lt")).value);
        assertEquals(4096, ((ScriptNumber) Assembler.global(env, "not")).value);
    }

    @Test
    public void callingANumberThrowsAndAnUndefinedNativeIsReported() {
        // Register 0 holds the number 5 and the call targets it, which throws.
        Assembler number = new Assembler().load(0, 5).op(1, 0, 1, 1).op(28, 0, 1, 0);
        try {
            Assembler.run(number.build(2), null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Tried to call a non-function"));
        }

        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        System.setErr(new PrintStream(reported, true));
        try {
            // An unknown native number is printed to System.err rather than thrown, so run returns
            // normally.
            Assembler.run(new Assembler().callNative(0, 999, new Object[0], "none").op(28, 0, 1, 0).build(2), null);
        } finally {
            System.setErr(err);
        }
        assertTrue(reported.toString().startsWith("Undefined function call999"));
    }
}
