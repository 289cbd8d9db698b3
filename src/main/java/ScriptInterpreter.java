/*
 * Runs compiled script functions one instruction at a time over a shared ValueStack, whose
 * parallel type, value and object arrays serve as the registers of every frame, each frame
 * addressing them from its own base. start() lays the function and its arguments out from slot 0
 * and pushes the first frame. resume() then drives execute(), which decodes each instruction from
 * the prototype's parallel operand arrays and reloads those arrays whenever a call, tail call or
 * return switches frames. Calls to native ids rather than script functions go to invokeNative,
 * which reads arguments above the caller's register, pushes results at top, and acts on game
 * objects, display, sound and save data. Frames and the stack grow by doubling, and status tells
 * resume whether the script may still run.
 */
import java.util.Vector;

/**
 * Register based bytecode interpreter for the game scripts.
 * Numbers are 20.12 fixed point values (4096 == 1.0).
 */
public final class ScriptInterpreter {
    /**
     * Default object that native calls act on; when null, invokeNative falls back to the first
     * entry of GameEngine.objects.
     */
    public GameEngine engine;
    private ScriptTable globals;
    public ScriptInterpreter linked;
    /**
     * Upvalues that still point into the stack; closeUpvalues walks this list from the end,
     * closing entries until it meets one below the given level.
     */
    public Vector openUpvalues;
    /**
     * Shared by all frames: register n of a frame is slot base + n, and a called function sits one
     * slot below its callee's base, which is the callee's returnBase.
     */
    public ValueStack stack;
    /**
     * One past the last live stack slot. Natives push their results at top and advance it, and
     * calls or returns with an open argument or result count measure up to it.
     */
    public int top;
    /**
     * CallFrame objects are kept and reused across calls: pushFrame overwrites whatever sits in
     * the slot, and currentFrame creates a frame only where the slot is still empty.
     */
    private CallFrame[] frames;
    public int frameCount;
    /**
     * 0 while running. 1 after a native asks to stop for now; a native called through opcode 1
     * that sets it makes execute return, and a later resume continues at the next instruction. 2
     * once the last frame is popped or native 221 or 504 ends the script, after which resume
     * returns false.
     */
    public int status;

    /**
     * Starts with room for 10 stack slots and 5 frames; both grow by doubling on demand.
     */
    public ScriptInterpreter(GameEngine engine, ScriptTable globals) {
        this.engine = engine;
        this.globals = globals;
        this.stack = new ValueStack(10);
        this.frames = new CallFrame[5];
        this.openUpvalues = new Vector();
        this.status = 0;
        this.linked = null;
        this.top = 0;
        this.frameCount = 0;
    }

    /**
     * frameCount is incremented first, so that currentFrame() addresses the new top slot, growing
     * the array and creating the CallFrame there when needed. Callers that run a script function
     * follow this with enter() on the returned frame.
     */
    private CallFrame pushFrame(ScriptFunction function, int base, int returnBase, int argCount, boolean nested) {
        this.frameCount++;
        CallFrame frame;
        (frame = this.currentFrame()).base = base;
        frame.returnBase = returnBase;
        frame.argCount = argCount;
        frame.nested = nested;
        frame.function = function;
        return frame;
    }

    /**
     * Only the counter moves; the CallFrame object stays in the array and is reused by the next
     * push.
     */
    private void popFrame() {
        this.frameCount--;
        // Popping the script's last frame ends the script.
        if (this.frameCount == 0) {
            this.status = 2;
        }
    }

    /**
     * Doubles the current length until it exceeds index, then copies the old frames across; for
     * example, length 5 and index 5 give 10. Nothing changes when index is already below the
     * length.
     */
    private final void ensureFrameCapacity(int index) {
        int length;
        int newLength = length = this.frames.length;

        while (newLength <= index) {
            newLength *= 2;
        }

        if (newLength > length) {
            CallFrame[] grown = new CallFrame[newLength];
            System.arraycopy(this.frames, 0, grown, 0, length);
            this.frames = grown;
        }
    }

    /**
     * Returns at once when the stack already holds more than required slots. Otherwise it doubles
     * from the current size until the size passes required: size 10 with required 25 goes through
     * 20 and ends at 40.
     */
    private void ensureStackCapacity(int required) {
        int size;
        if ((size = this.stack.size) > required) {
            return;
        }

        int newSize = size;

        while (newSize <= required) {
            newSize *= 2;
        }

        this.stack.grow(newSize);
    }

    private void setTop(int top) {
        this.top = top;
    }

    /**
     * Used by tail calls and returns to move a function and its arguments, or a run of results,
     * down to returnBase.
     */
    public final void copyStack(int from, int to, int count) {
        this.stack.copy(from, to, count);
    }

    /**
     * Walks the list from its end. Each upvalue whose index is at or above level gets a copy of
     * its stack slot, is detached from the stack and is removed. The scan stops at the first entry
     * below level, so every upvalue above level is closed only when the list is kept in ascending
     * index order.
     */
    public final void closeUpvalues(int level) {
        int index = this.openUpvalues.size();

        while (--index >= 0) {
            Upvalue upvalue;
            if ((upvalue = (Upvalue) this.openUpvalues.elementAt(index)).index < level) {
                return;
            }

            // The value is copied before stack is cleared, so the upvalue keeps what the register
            // held at the moment of closing, even after later calls or returns overwrite that
            // slot.
            upvalue.value = this.stack.get(upvalue.index);
            upvalue.stack = null;
            this.openUpvalues.removeElementAt(index);
        }
    }

    /**
     * Looks up frames[frameCount - 1]. An index past the end of the array is caught and the array
     * is grown to fit. With frameCount 0 the index is -1, and a RuntimeException is thrown
     * instead. An empty slot gets a new CallFrame bound to this interpreter.
     */
    private CallFrame currentFrame() {
        CallFrame frame;
        try {
            frame = this.frames[this.frameCount - 1];
        } catch (Exception e) {
            if (this.frameCount == 0) {
                throw new RuntimeException("index is negative.");
            }

            this.ensureFrameCapacity(this.frameCount - 1);
            frame = this.frames[this.frameCount - 1];
        }

        if (frame == null) {
            frame = new CallFrame(this);
            this.frames[this.frameCount - 1] = frame;
        }

        return frame;
    }

    /**
     * Prepares a run without executing it: slot 0 receives the function, slots 1 to argCount
     * receive copies of the argument arrays, and top becomes argCount + 1. The first frame has
     * base 1 and returnBase 0 and is not nested, so its return leaves execute and pops the last
     * frame. resume() must be called afterwards to run any code. For example, two arguments fill
     * slots 1 and 2 and set top to 3.
     */
    public final void start(ScriptFunction function, ValueStack args) {
        this.status = 0;
        int argCount;
        if (args == null) {
            argCount = 0;
        } else {
            argCount = args.size;
        }

        this.top = argCount + 1;
        this.stack.set(0, function);
        if (args != null) {
            System.arraycopy(args.types, 0, this.stack.types, 1, argCount);
            System.arraycopy(args.values, 0, this.stack.values, 1, argCount);
            System.arraycopy(args.objects, 0, this.stack.objects, 1, argCount);
        }

        CallFrame frame = this.pushFrame(function, 1, 0, argCount, false);
        if (argCount >= 1) {
            frame.argCount = argCount;
        }

        frame.enter();
    }

    /**
     * Refuses with false once status is 2. Otherwise it clears status and runs from the current
     * frame's pc until either a non-nested frame returns or a native called through opcode 1 sets
     * status. It reports true even if the script finished during this run.
     */
    public final boolean resume() {
        if (this.status == 2) {
            return false;
        } else {
            this.status = 0;
            this.execute();
            return true;
        }
    }

    /**
     * Runs native id in a frame of its own that has no function and whose base holds the first
     * argument, so invokeNative is called with argOffset 0. The results are the last results slots
     * below top; moveResults receives their offset from base, -1 and their count. top becomes base
     * + results - 1. Opcode 27 passes base = returnBase + 1, so top ends at returnBase + results.
     * The temporary frame is popped before the count is returned.
     */
    private int callNative(int id, int base, int returnBase, int argCount) {
        CallFrame frame = this.pushFrame(null, base, returnBase, argCount, false);
        int results = this.invokeNative(id, frame, 0);
        frame.moveResults(this.top - frame.base - results, -1, results);
        this.top = frame.base + results - 1;
        this.popFrame();
        return results;
    }

    /**
     * Calls the function three slots below top, passing the two slots after it as its arguments;
     * opcode 31 prepares exactly this layout. The call runs in a non-nested frame through a nested
     * execute(), which returns when that function returns. The result is the number of slots from
     * callBase up to the new top. A nil slot or a non-function slot throws RuntimeException.
     */
    private int callIterator(int resultCount) {
        int callBase = this.top - 2 - 1;
        Object function;
        if ((function = this.stack.get(callBase)) == null) {
            throw new RuntimeException("tried to call nil");
        }
        if (!(function instanceof ScriptFunction)) {
            throw new RuntimeException("tried to call a non-function");
        }

        this.pushFrame((ScriptFunction) function, callBase + 1, callBase, 2, false).enter();
        this.execute();
        return this.top - callBase;
    }

    /**
     * Every instruction reads its opcode and A at frame.pc, and pc is incremented while the last
     * operand is read. Jumps and skips are therefore relative to the following instruction. The
     * prototype's arrays are cached in locals and must be reloaded each time another frame becomes
     * current.
     */
    private void execute() {
        CallFrame frame;
        ScriptFunction function;
        FunctionProto proto = (function = (frame = this.currentFrame()).function).proto;
        // The capacity check is repeated whenever a frame becomes current, covering its
        // maxStackSize registers plus 6 more slots above its base.
        this.ensureStackCapacity(proto.maxStackSize + frame.base + 6);
        byte[] opcodes = proto.opcodes;
        short[] operandA = proto.operandA;
        short[] operandB = proto.operandB;
        short[] operandC = proto.operandC;
        int[] operandBx = proto.operandBx;
        int returnBase = frame.returnBase;

        // While GameEngine.paused is set (native 1206 sets it), the loop runs no instructions and
        // sleeps in 50 ms steps, moving Sound.resumeTime to 2 past the current time on every
        // round.
        while (true) {
            if (GameEngine.paused) {
                Sound.resumeTime = Sound.currentTime + 2;
                try {
                    Thread.sleep(50L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }

            byte opcode = opcodes[frame.pc];
            short regA = operandA[frame.pc];
            switch (opcode) {
                case 0:
                    // Stores Bx with type tag 4, the tag that opcode 1 treats as a native function
                    // id, so this loads a callable native id into A.
                    this.stack.setValue(frame.base + regA, 4, operandBx[frame.pc++]);
                    continue;
                case 1: {
                    // B - 1 is the argument count. B = 0 gives -1, meaning the arguments run up to
                    // top as the previous instruction left it; otherwise top is set just past the
                    // last argument. A non-zero C marks that the caller wants a fixed number of
                    // results.
                    short argCount = (short) (operandB[frame.pc] - 1);
                    short resultFlag = operandC[frame.pc++];
                    if (argCount != -1) {
                        this.top = frame.base + regA + argCount + 1;
                    } else {
                        argCount = (short) (this.top - frame.base - regA - 1);
                    }

                    frame.fixedResults = resultFlag != 0;
                    int callBase = frame.base + regA;
                    int type;
                    // type 0 is a script function, type 4 a native function id
                    if ((type = this.stack.types[frame.base + regA]) == 0) {
                        // A script function gets a new nested frame. Its base is the slot after
                        // the function and its returnBase is the function's own slot, so the
                        // callee's results later overwrite the function. The cached arrays switch
                        // to the callee's prototype, and the loop continues inside it.
                        CallFrame callee;
                        (callee = this.pushFrame((ScriptFunction) this.stack.get(frame.base + regA), callBase + 1, callBase, argCount, true)).enter();
                        frame = callee;
                        proto = (function = callee.function).proto;
                        this.ensureStackCapacity(proto.maxStackSize + frame.base + 6);
                        opcodes = proto.opcodes;
                        operandA = proto.operandA;
                        operandB = proto.operandB;
                        operandC = proto.operandC;
                        operandBx = proto.operandBx;
                        returnBase = frame.returnBase;
                        continue;
                    }

                    if (type == 4) {
                        // Natives see the arguments from A + 1 on and push their results at top;
                        // the results are the last slots below top and are copied down over the
                        // function slot. Example: base 10, A 2 and two arguments give top 15. One
                        // pushed result leaves top at 16 and resultStart at 5, so slot 15 is
                        // copied to slot 12 and top becomes 13.
                        int results = this.invokeNative(this.stack.values[frame.base + regA], frame, regA + 1);
                        int resultStart = this.top - frame.base - results;
                        this.stack.copy(frame.base + resultStart, frame.base + regA, results);
                        this.top = frame.base + regA + results;
                        // With fixed results the top is reset to cover the whole register window,
                        // and registers no result reached become nil.
                        if (frame.fixedResults) {
                            frame.adjustTop(proto.maxStackSize);
                        }

                        // A native that sets status 1 or 2 makes execute return right after its
                        // results are placed. pc already points past the call, so resume continues
                        // from there.
                        if (this.status != 0) {
                            return;
                        }
                        continue;
                    }

                    throw new RuntimeException(new StringBuffer().append("Tried to call a non-function: ")
                            .append(type).toString());
                }
                case 2:
                    // Global read: the constant at Bx is the key into the running function's env
                    // table, and the value found lands in A.
                    this.stack.set(frame.base + regA, function.env.get(proto.constants.values[operandBx[frame.pc++]]));
                    continue;
                case 3:
                    // Global write: A's value is stored in env under the constant at Bx.
                    function.env.put(proto.constants.values[operandBx[frame.pc++]], this.stack.get(frame.base + regA));
                    continue;
                case 4: {
                    short tableReg = operandB[frame.pc];
                    short keyOperand = operandC[frame.pc++];
                    // Indexes table B with key C and stores the result in A. A constant key of
                    // constant type 2 goes through getIndexed, and any other constant key goes
                    // through get. A register key always goes through getIndexed with the
                    // register's raw int value.
                    ScriptTable table = (ScriptTable) this.stack.get(frame.base + tableReg);
                    Object value;
                    if (keyOperand >= 256) {
                        if (proto.constants.types[keyOperand - 256] == 2) {
                            value = table.getIndexed(proto.constants.values[keyOperand - 256]);
                        } else {
                            value = table.get(proto.constants.values[keyOperand - 256]);
                        }
                    } else {
                        value = table.getIndexed(this.stack.values[frame.base + keyOperand]);
                    }

                    this.stack.set(frame.base + regA, value);
                    continue;
                }
                case 5: {
                    short keyOperand = operandB[frame.pc];
                    short valueOperand = operandC[frame.pc++];
                    ScriptTable table = (ScriptTable) this.stack.get(frame.base + regA);
                    // Stores into table A under key B. The value C is read with readOperand, so
                    // string constants are resolved through lookupString; the key follows the same
                    // rules as in opcode 4.
                    Object value = this.readOperand(frame, valueOperand, proto);
                    if (keyOperand >= 256) {
                        if (proto.constants.types[keyOperand - 256] == 2) {
                            table.putIndexed(proto.constants.values[keyOperand - 256], value, false);
                            continue;
                        }

                        table.put(proto.constants.values[keyOperand - 256], value);
                        continue;
                    }

                    table.putIndexed(this.stack.values[frame.base + keyOperand], value, false);
                    continue;
                }
                case 6:
                    this.stack.set(frame.base + regA, this.stack.get(frame.base + operandB[frame.pc++]));
                    continue;
                case 7: {
                    int index = operandBx[frame.pc++];
                    // Loads constant Bx into A. Constants of type 3 are turned into strings
                    // through lookupString first.
                    this.stack.set(frame.base + regA, proto.constants.types[index] == 3
                            ? lookupString(proto, proto.constants.get(index)) : proto.constants.get(index));
                    continue;
                }
                case 8: {
                    // Loads a boolean with tag 1: 4096 for a non-zero B and 0 for a zero B. A
                    // non-zero C also skips the following instruction.
                    this.stack.setValue(frame.base + regA, 1, operandB[frame.pc] == 0 ? 0 : 4096);
                    if (operandC[frame.pc++] != 0) {
                        frame.pc++;
                    }
                    continue;
                }
                case 9:
                    frame.clearRange(regA, operandB[frame.pc++]);
                    continue;
                case 10: {
                    short tableReg = operandB[frame.pc];
                    short keyOperand = operandC[frame.pc++];
                    // Prepares a method call: A receives table B's value at key C, and A + 1
                    // receives the table itself. Unlike opcode 4, a constant key is always read
                    // with get, whatever its constant type.
                    ScriptTable table = (ScriptTable) this.stack.get(frame.base + tableReg);
                    Object value;
                    if (keyOperand >= 256) {
                        value = table.get(proto.constants.values[keyOperand - 256]);
                    } else {
                        value = table.getIndexed(this.stack.values[frame.base + keyOperand]);
                    }

                    this.stack.set(frame.base + regA, value);
                    this.stack.set(frame.base + regA + 1, table);
                    continue;
                }
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // Operands of 256 and above index constants. Only raw int values are read,
                    // with no type check, so the int slot of any value takes part in the
                    // arithmetic. The result is stored with tag 2, the tag natives use for
                    // numbers.
                    short left = operandB[frame.pc];
                    short right = operandC[frame.pc++];
                    int result = 0;
                    int leftValue;
                    if (left - 256 < 0) {
                        leftValue = this.stack.values[frame.base + left];
                    } else {
                        leftValue = proto.constants.values[left - 256];
                    }

                    int rightValue;
                    if (right - 256 < 0) {
                        rightValue = this.stack.values[frame.base + right];
                    } else {
                        rightValue = proto.constants.values[right - 256];
                    }

                    switch (opcode) {
                        case 11:
                            result = leftValue + rightValue;
                            break;
                        case 12:
                            result = leftValue - rightValue;
                            break;
                        case 13:
                            // Fixed-point multiply through a 64-bit product: 1.5 times 2.0 is 6144
                            // * 8192 = 50331648, which the shift by 12 turns into 12288, that is
                            // 3.0.
                            result = (int) ((long) leftValue * rightValue >> 12);
                            break;
                        case 14:
                            // Fixed-point divide: the dividend is widened and shifted up by 12
                            // first, so 3.0 / 2.0 is 50331648 / 8192 = 6144, that is 1.5. A zero
                            // divisor raises ArithmeticException from the long division.
                            result = (int) (((long) leftValue << 12) / rightValue);
                            break;
                        case 15:
                            if (rightValue != 0) {
                                // Floored modulo: the arithmetic shift drops the quotient's
                                // fraction toward negative infinity. For 7.0 mod 2.0, the quotient
                                // 14336 (3.5) becomes 12288, its product with 8192 shifted down is
                                // 24576, and 4096 (1.0) is left. For -7.0 mod 2.0, the quotient
                                // -14336 becomes -16384, the product is -32768, and 4096 is left
                                // again.
                                result = leftValue - (int) ((long) ((int) (((long) leftValue << 12) / rightValue) >> 12 << 12) * rightValue >> 12);
                                break;
                            }
                            // a zero divisor leaves the left operand unchanged
                        case 16:
                            result = leftValue;
                            break;
                        default:
                            break;
                    }

                    this.stack.setValue(frame.base + regA, 2, result);
                    continue;
                }
                case 17:
                    // Negates B's raw int value and stores it with the number tag.
                    this.stack.setValue(frame.base + regA, 2, -this.stack.values[frame.base + operandB[frame.pc++]]);
                    continue;
                case 18:
                    // Logical not on B's int slot: zero gives 4096 and any other value gives 0,
                    // stored with tag 1 as a boolean.
                    this.stack.setValue(frame.base + regA, 1, this.stack.values[frame.base + operandB[frame.pc++]] != 0 ? 0 : 4096);
                    continue;
                case 19: {
                    Object value = this.stack.get(frame.base + operandB[frame.pc++]);
                    int length = 0;
                    // Length of a table through length(), or a string's char count, shifted to
                    // fixed point: "abc" gives 12288. Any other value gives 0.
                    if (value instanceof ScriptTable) {
                        length = ((ScriptTable) value).length() << 12;
                    } else if (value instanceof String) {
                        length = ((String) value).length() << 12;
                    }

                    this.stack.setValue(frame.base + regA, 2, length);
                    continue;
                }
                case 20: {
                    short start = operandB[frame.pc];
                    int index = operandC[frame.pc++];
                    // Concatenates registers B to C, starting from C and working down. Each run of
                    // consecutive non-nil registers below the current index is converted with
                    // lookupString and prefixed in order; a nil register ends a run and is
                    // dropped, and the index steps past it. With B 3 and C 5 holding "a", "b",
                    // "c", the result starts as "c" and one run of two yields "abc". With register
                    // 4 nil, it yields "ac". If C converts to null, nothing is added and A
                    // receives null.
                    String result = lookupString(proto, this.stack.get(frame.base + index));
                    index--;
                    while (start <= index) {
                        if (result != null) {
                            int count = 0;
                            int scan = index;
                            while (start <= scan) {
                                Object value = this.stack.get(frame.base + scan);
                                scan--;
                                if (value == null) {
                                    break;
                                }
                                count++;
                            }

                            if (count > 0) {
                                StringBuffer buffer = new StringBuffer();
                                for (int i = index - count + 1; i <= index; i++) {
                                    buffer.append(lookupString(proto, this.stack.get(frame.base + i)));
                                }
                                buffer.append(result);
                                result = buffer.toString();
                                index -= count;
                            }
                        }

                        if (start <= index) {
                            index--;
                        }
                    }

                    this.stack.set(frame.base + regA, result);
                    continue;
                }
                case 21: {
                    // jump offsets are stored with a bias of 131071
                    int offset = operandBx[frame.pc++];
                    // Bx 131073 adds 2 to the already advanced pc, landing three instructions
                    // after the jump; Bx 131071 simply falls through.
                    frame.pc += offset - 131071;
                    continue;
                }
                case 22:
                case 23:
                case 24: {
                    short left = operandB[frame.pc];
                    short right = operandC[frame.pc++];
                    Object leftValue;
                    if (left - 256 < 0) {
                        // Register operands are read with stack.get and constants through
                        // readOperand, so string constants arrive as strings. The instruction
                        // after the comparison runs only when the comparison's outcome equals A
                        // being non-zero; otherwise pc is bumped past it.
                        leftValue = this.stack.get(frame.base + left);
                    } else {
                        leftValue = this.readOperand(frame, left, proto);
                    }

                    boolean leftIsNumber;
                    int leftNumber = (leftIsNumber = leftValue instanceof ScriptNumber) ? ((ScriptNumber) leftValue).value : 0;
                    Object rightValue;
                    if (right - 256 < 0) {
                        rightValue = this.stack.get(frame.base + right);
                    } else {
                        rightValue = this.readOperand(frame, right, proto);
                    }

                    boolean rightIsNumber;
                    int rightNumber = (rightIsNumber = rightValue instanceof ScriptNumber) ? ((ScriptNumber) rightValue).value : 0;
                    if (leftIsNumber && rightIsNumber) {
                        if (opcode == 22) {
                            // numbers closer than 40/4096 count as equal
                            if ((Math.abs(leftNumber - rightNumber) < 40) == (regA == 0)) {
                                frame.pc++;
                            }
                            continue;
                        }

                        if (opcode == 23) {
                            if ((leftNumber < rightNumber) == (regA == 0)) {
                                frame.pc++;
                            }
                            continue;
                        }

                        if ((leftNumber <= rightNumber) == (regA == 0)) {
                            frame.pc++;
                        }
                        continue;
                    }

                    if (leftValue instanceof String && rightValue instanceof String) {
                        if (opcode == 22) {
                            if (leftValue.equals(rightValue) == (regA == 0)) {
                                frame.pc++;
                            }
                            continue;
                        }

                        // Strings are ordered by String.compareTo, that is by UTF-16 code units,
                        // so "B" comes before "a".
                        int comparison = ((String) leftValue).compareTo((String) rightValue);
                        if (opcode == 23) {
                            if ((comparison < 0) == (regA == 0)) {
                                frame.pc++;
                            }
                            continue;
                        }

                        if ((comparison <= 0) == (regA == 0)) {
                            frame.pc++;
                        }
                        continue;
                    }

                    // For any other pair, including a number against a string, all three opcodes
                    // take reference identity as their outcome, so two distinct tables are never
                    // equal.
                    boolean same = leftValue == rightValue;
                    if (same == (regA == 0)) {
                        frame.pc++;
                    }
                    continue;
                }
                case 25:
                    // Truth test on A's int slot, where non-zero counts as true. The next
                    // instruction runs only when that truth equals C being non-zero; otherwise it
                    // is skipped.
                    if ((this.stack.values[frame.base + regA] != 0) == (operandC[frame.pc++] == 0)) {
                        frame.pc++;
                    }
                    continue;
                case 26: {
                    short source = operandB[frame.pc];
                    short expected = operandC[frame.pc++];
                    // When the source's truthiness matches C being non-zero, A receives a copy of
                    // the source and the next instruction runs. Otherwise that instruction is
                    // skipped and A is left alone.
                    if ((this.stack.values[frame.base + source] != 0) != (expected == 0)) {
                        this.stack.copy(frame.base + source, frame.base + regA, 1);
                        continue;
                    }

                    frame.pc++;
                    continue;
                }
                case 27: {
                    short argOperand = operandB[frame.pc];
                    frame.pc++;
                    int oldBase = frame.base;
                    // Tail call. This frame's open upvalues are closed first, because its
                    // registers are about to be overwritten. The function and its arguments are
                    // copied down to returnBase, the slot where this frame's own function sat, and
                    // top is set just past them. Example: returnBase 9, base 10, A 4 and two
                    // arguments copy slots 14 to 16 into 9 to 11, set top to 12 and make the new
                    // base 10.
                    this.closeUpvalues(oldBase);
                    int argCount;
                    if ((argCount = argOperand - 1) == -1) {
                        argCount = this.top - frame.base - regA - 1;
                    }

                    frame.fixedResults = false;
                    Object callee = this.stack.get(frame.base + regA);
                    int newBase = returnBase + 1;
                    this.copyStack(oldBase + regA, returnBase, argCount + 1);
                    this.setTop(returnBase + argCount + 1);
                    if (callee instanceof ScriptFunction) {
                        // A script callee reuses this CallFrame, which keeps its returnBase and
                        // nested flag, so tail calls do not add frames; enter() is then called on
                        // it for the new function.
                        frame.base = newBase;
                        frame.argCount = argCount;
                        frame.function = (ScriptFunction) callee;
                        frame.enter();
                    } else {
                        if (!(callee instanceof ScriptNumber)) {
                            ErrorLog.report(new StringBuffer().append("Tried to call a non-function: ").append(callee).toString());
                        }

                        ScriptInterpreter current = this;
                        // Any other callee is read as a native id through its ScriptNumber value.
                        // callNative pushes and pops its own frame. The results then already sit
                        // at returnBase, so this tail-calling frame is popped as well.
                        this.callNative(((ScriptNumber) callee).value, newBase, returnBase, argCount);
                        CallFrame finished = this.currentFrame();
                        current.popFrame();
                        if (current != this) {
                            if (current.frameCount == 0 && this.linked == current) {
                                this.linked = current.linked;
                                current.linked = null;
                                this.linked.currentFrame();
                                this.stack.setValue(this.top++, 1, 4096);
                            }

                            if ((frame = this.currentFrame()).function == null) {
                                return;
                            }
                        } else {
                            // A frame that was not nested was run by start or callIterator, so
                            // execute returns to them. Otherwise the caller continues, with its
                            // top widened to its register window when it asked for fixed results.
                            if (!finished.nested) {
                                return;
                            }

                            if ((frame = this.currentFrame()).fixedResults) {
                                frame.adjustTop(frame.function.proto.maxStackSize);
                            }
                        }
                    }

                    // Reached after a script tail call, or after a native tail call that returned
                    // into a caller: the cached prototype arrays are reloaded for whichever frame
                    // is now current.
                    proto = (function = frame.function).proto;
                    this.ensureStackCapacity(proto.maxStackSize + frame.base + 6);
                    opcodes = proto.opcodes;
                    operandA = proto.operandA;
                    operandB = proto.operandB;
                    operandC = proto.operandC;
                    operandBx = proto.operandBx;
                    returnBase = frame.returnBase;
                    continue;
                }
                case 28: {
                    short resultCount = (short) (operandB[frame.pc++] - 1);
                    this.closeUpvalues(frame.base);
                    // There are B - 1 results, or with B = 0 everything from A up to top. The
                    // frame's upvalues are closed before the copy can overwrite its registers. The
                    // results are copied to returnBase, over the slot of the function being left,
                    // and top is set just past them. Example: returnBase 9, base 10, A 2 and B 3
                    // copy slots 12 and 13 into 9 and 10 and set top to 11.
                    if (resultCount == -1) {
                        resultCount = (short) (this.top - frame.base - regA);
                    }

                    this.copyStack(frame.base + regA, returnBase, resultCount);
                    this.setTop(returnBase + resultCount);
                    // A nested frame returns into its caller's loop: the frame is popped and the
                    // caller's cached arrays are restored before execution continues there.
                    if (frame.nested) {
                        this.popFrame();
                        proto = (function = (frame = this.currentFrame()).function).proto;
                        this.ensureStackCapacity(proto.maxStackSize + frame.base + 6);
                        opcodes = proto.opcodes;
                        operandA = proto.operandA;
                        operandB = proto.operandB;
                        operandC = proto.operandC;
                        operandBx = proto.operandBx;
                        returnBase = frame.returnBase;
                        if (frame.fixedResults) {
                            frame.adjustTop(proto.maxStackSize);
                        }
                        continue;
                    }

                    // Returning from a non-nested frame leaves execute. The return of the script's
                    // last frame sets status 2 in popFrame, which makes resume() refuse to run again.
                    this.popFrame();
                    return;
                }
                case 29: {
                    int offset = operandBx[frame.pc++];
                    int index = this.stack.values[frame.base + regA];
                    int limit = this.stack.values[frame.base + regA + 1];
                    int step = this.stack.values[frame.base + regA + 2];
                    // Numeric for step: A holds the index, A + 1 the limit, A + 2 the step, and A
                    // + 3 receives the visible loop variable. The index advances by step. A
                    // positive step continues while the new value is at most the limit; a zero or
                    // negative step continues while it is at least the limit. Example: index 1.0,
                    // step 1.0 and limit 3.0 give 2.0, which jumps back and copies 2.0 into A + 3.
                    int next = index + step;
                    this.stack.setValue(frame.base + regA, 2, next);
                    if (step > 0 ? next <= limit : next >= limit) {
                        frame.pc += offset - 131071;
                        this.stack.setValue(frame.base + regA + 3, 2, next);
                        continue;
                    }
                    continue;
                }
                case 30: {
                    int offset = operandBx[frame.pc++];
                    int initial = this.stack.values[frame.base + regA];
                    int step = this.stack.values[frame.base + regA + 2];
                    // Loop setup: the step is subtracted once, so the first addition by opcode 29
                    // restores the initial value. An initial 1.0 with step 1.0 stores 0.0, which
                    // becomes 1.0 on the first check.
                    this.stack.setValue(frame.base + regA, 2, initial - step);
                    frame.pc += offset - 131071;
                    continue;
                }
                case 31: {
                    short resultCount = operandC[frame.pc++];
                    // Generic for: the iterator function, state and control at A to A + 2 are
                    // copied to A + 3 to A + 5, and top is set just past them. This is the layout
                    // callIterator expects, with callBase A + 3. Afterwards, frame.setTop is given
                    // A + 3 + C before restoreTop runs.
                    this.top = frame.base + regA + 6;
                    this.stack.copy(frame.base + regA, frame.base + regA + 3, 3);
                    this.callIterator(2);
                    frame.setTop(regA + 3 + resultCount);
                    frame.restoreTop();
                    Object control;
                    // A non-nil first result becomes the new control value in A + 2, and the next
                    // instruction runs; a nil first result skips that instruction.
                    if ((control = this.stack.get(frame.base + regA + 3)) != null) {
                        this.stack.set(frame.base + regA + 2, control);
                        continue;
                    }

                    frame.pc++;
                    continue;
                }
                case 32: {
                    int count = operandB[frame.pc];
                    int block = operandC[frame.pc++];
                    if (count == 0) {
                        // Stores registers A + 1 to A + count into table A at integer keys, where
                        // count is B, or with B = 0 everything up to top. A block number C of 0
                        // means the block is held in the next instruction word, which is rebuilt
                        // from its four fields and consumed. Keys start at (block - 1) * 50 + 1
                        // and are shifted to fixed point: block 2 with three values writes keys
                        // 51, 52 and 53, the first stored as 208896.
                        count = this.top - frame.base - regA - 1;
                    }

                    if (block == 0) {
                        block = operandB[frame.pc] << 23 | operandC[frame.pc] << 14 | operandA[frame.pc] << 6 | opcodes[frame.pc];
                        frame.pc++;
                    }

                    int offset = (block - 1) * 50;
                    ScriptTable table = (ScriptTable) this.stack.get(frame.base + regA);
                    for (int i = 1; i <= count; i++) {
                        table.putIndexed(offset + i << 12, this.stack.get(frame.base + regA + i), true);
                    }
                    continue;
                }
                case 33:
                    // Passes A to frame.close and then skips the following instruction.
                    frame.close(regA);
                    frame.pc++;
                    continue;
                case 34: {
                    int index = operandBx[frame.pc++];
                    FunctionProto childProto = proto.prototypes[index];
                    // Creates a closure of child prototype Bx that shares this function's env. The
                    // child's upvalueCount instructions that follow are descriptors, not code.
                    // Opcode 6 captures register B of this frame through findUpvalue, and opcode
                    // 35 shares this function's own upvalue B. Each descriptor advances pc
                    // whatever its opcode.
                    ScriptFunction closure = new ScriptFunction(childProto, function.env);
                    this.stack.set(frame.base + regA, closure);
                    int upvalueCount = childProto.upvalueCount;
                    for (int i = 0; i < upvalueCount; i++) {
                        byte kind = opcodes[frame.pc];
                        short source = operandB[frame.pc];
                        frame.pc++;
                        switch (kind) {
                            case 6:
                                closure.upvalues[i] = frame.findUpvalue(source);
                                break;
                            case 35:
                                closure.upvalues[i] = function.upvalues[source];
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                }
                case 35: {
                    short index = operandB[frame.pc++];
                    // Reads the running closure's upvalue B into A; opcode 36 writes A into that
                    // upvalue instead.
                    this.stack.set(frame.base + regA, function.upvalues[index].get());
                    continue;
                }
                case 36: {
                    short index = operandB[frame.pc++];
                    function.upvalues[index].set(this.stack.get(frame.base + regA));
                    continue;
                }
                case 37: {
                    short size = operandB[frame.pc++];
                    // Creates a table whose last constructor argument is B decoded by
                    // floatByteToInt.
                    this.stack.set(frame.base + regA, new ScriptTable(3, 0, 0, floatByteToInt(size)));
                    continue;
                }
                case 38:
                    // loadVarargs receives A and B - 1, so B = 0 passes -1.
                    frame.loadVarargs(regA, operandB[frame.pc++] - 1);
                    continue;
                default:
                    continue;
            }
        }
    }

    private int invokeNative(int id, CallFrame frame, int argOffset) {
        // Arguments lie from frame.base + argOffset upward, and their count is top - frame.base -
        // argOffset. Results are pushed at top, and the number pushed is returned. Many ids accept
        // an optional leading object table; the value under its key 308 is an index into
        // GameEngine.objects that selects the object acted on instead of target. Numbers arrive in
        // 20.12 form, so >> 12 takes their integer part.
        GameEngine target = this.engine != null ? this.engine : GameEngine.objects[0];
        switch (id) {
            case 101: {
                // Native 101 creates a table with the default metatable and pushes it. The first
                // table made this way while rootTable is null becomes ErrorLog.rootTable.
                ScriptTable table = new ScriptTable(3, 8, 300, 0);
                table.metatable = ErrorLog.defaultMetatable;
                if (ErrorLog.rootTable == null) {
                    ErrorLog.rootTable = table;
                }
                this.stack.set(this.top++, table);
                return 1;
            }
            case 102: {
                int flags;
                // Native 102: a second argument supplies integer flags, which spriteFor receives
                // shifted into the upper 16 bits. With a single argument the flags are 0.
                if (this.top - frame.base - argOffset == 2) {
                    flags = this.stack.values[frame.base + argOffset + 1] >> 12;
                } else {
                    flags = 0;
                }
                ScriptTable table = (ScriptTable) this.stack.get(frame.base + argOffset);
                this.stack.set(this.top++, GameEngine.spriteFor(table, flags << 16, target));
                return 1;
            }
            case 103:
                // Native 103: status 1 suspends the script. Opcode 1 returns from execute after
                // this call, and resume continues with the next instruction.
                frame.interpreter.status = 1;
                return 0;
            case 205:
                // Native 205 sets the world position from two numbers, or from the second and
                // third when the first has type tag 0 and names an object table. The screen
                // position is derived by fixed-point multiply with the display scale, and
                // pathIndex is reset to -1.
                if (this.stack.types[frame.base + argOffset] == 0) {
                    (target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value]).worldX = this.stack.values[frame.base + argOffset + 1];
                    target.worldY = this.stack.values[frame.base + argOffset + 2];
                } else {
                    target.worldX = this.stack.values[frame.base + argOffset];
                    target.worldY = this.stack.values[frame.base + argOffset + 1];
                }
                target.screenX = (short) ((long) target.worldX * Display.scaleX >> 12);
                target.screenY = (short) ((long) target.worldY * Display.scaleY >> 12);
                target.pathIndex = -1;
                return 0;
            case 206: {
                short x;
                short y;
                int layer;
                // Native 206 places the object at scaled screen coordinates and a layer cut to its
                // low 8 bits. It then recomputes the world position from the screen position place
                // left, the inverse of native 205's scaling.
                if (this.stack.types[frame.base + argOffset] == 0) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                    x = (short) ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleX >> 12);
                    y = (short) ((long) this.stack.values[frame.base + argOffset + 2] * Display.scaleY >> 12);
                    layer = this.stack.values[frame.base + argOffset + 3] >> 12;
                } else {
                    x = (short) ((long) this.stack.values[frame.base + argOffset] * Display.scaleX >> 12);
                    y = (short) ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleY >> 12);
                    layer = this.stack.values[frame.base + argOffset + 2] >> 12;
                }
                target.place(x, y, layer & 0xff);
                target.worldX = (int) (((long) target.screenX << 12) / Display.scaleX);
                target.worldY = (int) (((long) target.screenY << 12) / Display.scaleY);
                return 0;
            }
            case 207:
                // Native 207 pushes world x and y; with exactly one argument they come from that
                // object table instead of target.
                if (this.top - frame.base - argOffset == 1) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                }
                this.stack.setValue(this.top++, 2, target.worldX);
                this.stack.setValue(this.top++, 2, target.worldY);
                return 2;
            case 210: {
                if (this.stack.types[frame.base + argOffset] == 0) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                    target.worldX += this.stack.values[frame.base + argOffset + 1];
                    target.worldY += this.stack.values[frame.base + argOffset + 2];
                } else {
                    target.worldX += this.stack.values[frame.base + argOffset];
                    target.worldY += this.stack.values[frame.base + argOffset + 1];
                }
                // The screen position is still the moved object's old one here.
                short oldX = target.screenX;
                short oldY = target.screenY;
                target.screenX = (short) ((long) target.worldX * Display.scaleX >> 12);
                target.screenY = (short) ((long) target.worldY * Display.scaleY >> 12);
                // The boxes move by the same screen distance: a screen x moving from 100 to 110
                // gives dx -10, which shifts boxLeft and boxRight right by 10.
                int dx = oldX - target.screenX;
                int dy = oldY - target.screenY;
                target.boxLeft -= dx;
                target.boxRight -= dx;
                target.boxTop -= dy;
                target.boxBottom -= dy;
                return 0;
            }
            case 211:
                // Native 211 with an object table first: two arguments set its animation;
                // otherwise four offsets, scaled by the display, become its box relative to its
                // world position. Without a table: a single argument sets target's animation, and
                // four set its box. The box edges come in the order left, top, right, bottom.
                if (this.top - frame.base - argOffset > 0 && this.stack.get(frame.base + argOffset) instanceof ScriptTable) {
                    GameEngine other = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                    if (this.top - frame.base - argOffset == 2) {
                        other.setAnimation((short) (this.stack.values[frame.base + argOffset + 1] >> 12));
                    } else {
                        other.boxLeft = (short) (other.worldX + ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleX >> 12));
                        other.boxTop = (short) (other.worldY + ((long) this.stack.values[frame.base + argOffset + 2] * Display.scaleY >> 12));
                        other.boxRight = (short) (other.worldX + ((long) this.stack.values[frame.base + argOffset + 3] * Display.scaleX >> 12));
                        other.boxBottom = (short) (other.worldY + ((long) this.stack.values[frame.base + argOffset + 4] * Display.scaleY >> 12));
                    }
                } else if (this.top - frame.base - argOffset == 1) {
                    target.setAnimation((short) (this.stack.values[frame.base + argOffset] >> 12));
                } else {
                    target.boxLeft = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset] * Display.scaleX >> 12));
                    target.boxTop = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleY >> 12));
                    target.boxRight = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset + 2] * Display.scaleX >> 12));
                    target.boxBottom = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 3] * Display.scaleY >> 12));
                }
                return 0;
            case 212: {
                short minX;
                short maxX;
                short minY;
                short maxY;
                // Native 212 builds a query rectangle. It is either the object's own box after an
                // optional animation change, where -1 keeps the current animation, or four scaled
                // offsets from its world position. The native then reports the first other live
                // object whose box overlaps it, edges included.
                if (this.stack.types[frame.base + argOffset] == 0 && this.stack.get(frame.base + argOffset) instanceof ScriptTable) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                    if (this.top - frame.base - argOffset == 2) {
                        int animation;
                        if ((animation = this.stack.values[frame.base + argOffset + 1] >> 12) != -1) {
                            target.setAnimation((short) animation);
                        }
                        minX = target.boxLeft;
                        maxX = target.boxRight;
                        minY = target.boxTop;
                        maxY = target.boxBottom;
                    } else {
                        minX = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleX >> 12));
                        maxX = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset + 2] * Display.scaleX >> 12));
                        minY = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 3] * Display.scaleY >> 12));
                        maxY = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 4] * Display.scaleY >> 12));
                    }
                } else if (this.top - frame.base - argOffset == 1) {
                    int animation;
                    if ((animation = this.stack.values[frame.base + argOffset] >> 12) != -1) {
                        target.setAnimation((short) animation);
                    }
                    minX = target.boxLeft;
                    maxX = target.boxRight;
                    minY = target.boxTop;
                    maxY = target.boxBottom;
                } else {
                    minX = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset] * Display.scaleX >> 12));
                    maxX = (short) (target.worldX + ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleX >> 12));
                    minY = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 2] * Display.scaleY >> 12));
                    maxY = (short) (target.worldY + ((long) this.stack.values[frame.base + argOffset + 3] * Display.scaleY >> 12));
                }

                target.hitIndex = -1;
                int found = 0;
                // scan round-robin from the last checked object
                for (int i = 0; i < GameEngine.objectCount; i++) {
                    // scanIndex persists between calls, so repeated calls start after the last hit
                    // and report overlapping objects in turn rather than the same first one. Slots
                    // that are null, removed or the object itself are passed over.
                    target.scanIndex++;
                    if (target.scanIndex >= GameEngine.objectCount) {
                        target.scanIndex = 0;
                    }
                    if (GameEngine.objects[target.scanIndex] != null && GameEngine.objects[target.scanIndex] != target && !GameEngine.objects[target.scanIndex].removed
                            && GameEngine.objects[target.scanIndex].boxLeft <= maxX && GameEngine.objects[target.scanIndex].boxRight >= minX && GameEngine.objects[target.scanIndex].boxTop <= maxY
                            && GameEngine.objects[target.scanIndex].boxBottom >= minY) {
                        found = 1;
                        target.hitIndex = target.scanIndex;
                        break;
                    }
                }

                // Two results are pushed either way: true and the hit object's table, or false and
                // the number 0.
                if (found == 1) {
                    this.stack.setValue(this.top++, 1, 4096);
                    this.stack.set(this.top++, GameEngine.objects[target.hitIndex].table);
                } else {
                    this.stack.setValue(this.top++, 1, 0);
                    this.stack.setValue(this.top++, 2, 0);
                }
                return 2;
            }
            case 215: {
                short index;
                // Native 215 tests whether the object at the given integer index overlaps target's
                // box, edges included; an optional leading object table chooses target. hitIndex
                // is reset to -1 and left there, and the result is one boolean.
                if (this.stack.types[frame.base + argOffset] == 0) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                    index = (short) (this.stack.values[frame.base + argOffset + 1] >> 12);
                } else {
                    index = (short) (this.stack.values[frame.base + argOffset] >> 12);
                }
                int found = 0;
                target.hitIndex = -1;
                if (GameEngine.objects[index] != null && !GameEngine.objects[index].removed && GameEngine.objects[index].boxLeft <= target.boxRight && GameEngine.objects[index].boxRight >= target.boxLeft
                        && GameEngine.objects[index].boxTop <= target.boxBottom && GameEngine.objects[index].boxBottom >= target.boxTop) {
                    found = 1;
                }
                if (found == 1) {
                    this.stack.setValue(this.top++, 1, 4096);
                } else {
                    this.stack.setValue(this.top++, 1, 0);
                }
                return 1;
            }
            case 221: {
                // Native 221 reads the state from the default target before an optional argument
                // picks another object. When the picked object's state differs, that object is
                // marked removed. When it matches, which always holds without an argument, status
                // 2 ends the script.
                short state = target.state;
                if (this.top - frame.base - argOffset == 1) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                }
                if (state != target.state) {
                    target.removed = true;
                    return 0;
                }
                frame.interpreter.status = 2;
                return 0;
            }
            case 224: {
                if (this.top - frame.base - argOffset == 1) {
                    target = GameEngine.objects[((ScriptNumber) ((ScriptTable) this.stack.get(frame.base + argOffset)).get(308)).value];
                }
                short state = target.state;
                this.stack.setValue(this.top++, 2, state << 12);
                return 1;
            }
            case 410: {
                // Native 410 floors: the arithmetic shift drops the fraction toward negative
                // infinity, so 1.5 gives 1.0 and -1.5 gives -2.0.
                int value = this.stack.values[frame.base + argOffset] >> 12;
                this.stack.setValue(this.top++, 2, value << 12);
                return 1;
            }
            case 421: {
                int bound = this.stack.values[frame.base + argOffset] >> 12;
                // Native 421 returns a whole number from 0 to bound - 1 in fixed point; nextInt is
                // masked to a non-negative value before the remainder.
                this.stack.setValue(this.top++, 2, (GameEngine.random.nextInt() & 0x7fffffff) % bound << 12);
                return 1;
            }
            case 430:
                this.stack.setValue(this.top++, 2, Math.abs(this.stack.values[frame.base + argOffset]));
                return 1;
            case 501: {
                // Native 501: the second argument selects a slot. Slots 0 and 1 set the two text
                // lines, and slot 2 sets the speaker name, where "*" hides the speaker and clears
                // its image without flagging a text change. Other slots do nothing.
                switch (this.stack.values[frame.base + argOffset + 1] >> 12) {
                    case 0:
                        GameEngine.textLine1 = (String) this.stack.get(frame.base + argOffset);
                        GameEngine.textChanged = true;
                        break;
                    case 1:
                        GameEngine.textLine2 = (String) this.stack.get(frame.base + argOffset);
                        GameEngine.textChanged = true;
                        break;
                    case 2:
                        if ((GameEngine.speakerName = (String) this.stack.get(frame.base + argOffset)).equals("*")) {
                            GameEngine.speakerImage = null;
                            GameEngine.speakerVisible = false;
                            break;
                        }
                        GameEngine.textChanged = true;
                        GameEngine.speakerVisible = true;
                        break;
                    default:
                        break;
                }
                return 0;
            }
            case 502: {
                switch (this.stack.values[frame.base + argOffset + 1] >> 12) {
                    case 1:
                        GameEngine.optionText1 = (String) this.stack.get(frame.base + argOffset);
                        break;
                    case 2:
                        GameEngine.optionText2 = (String) this.stack.get(frame.base + argOffset);
                        break;
                    default:
                        break;
                }
                return 0;
            }
            case 503:
                GameEngine.caption = (String) this.stack.get(frame.base + argOffset);
                return 0;
            case 504: {
                // Native 504: after the state change, status 2 ends this script, so resume will
                // not run it again.
                GameEngine.changeState(this.stack.values[frame.base + argOffset] >> 12);
                frame.interpreter.status = 2;
                return 0;
            }
            case 601:
                // Native 601 with no arguments scrolls to target's screen position; otherwise it
                // scrolls to the two given coordinates, scaled as in native 205.
                if (this.top - frame.base - argOffset == 0) {
                    GameEngine.scrollTo(target.screenX, target.screenY);
                } else {
                    GameEngine.scrollTo((short) ((long) this.stack.values[frame.base + argOffset] * Display.scaleX >> 12),
                            (short) ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleY >> 12));
                }
                return 0;
            case 606:
                // Native 606 pushes the display width and height as two fixed-point numbers.
                this.stack.setValue(this.top++, 2, Display.width << 12);
                this.stack.setValue(this.top++, 2, Display.height << 12);
                return 2;
            case 614:
                Display.redrawAll = true;
                Display.redrawPending = true;
                return 0;
            case 622:
                GameEngine.cameraMode = this.stack.values[frame.base + argOffset] >> 12;
                return 0;
            case 623: {
                // Native 623 adds effect 13 at the scaled position, with integer duration and
                // parameter.
                short x = (short) ((long) this.stack.values[frame.base + argOffset] * Display.scaleX >> 12);
                short y = (short) ((long) this.stack.values[frame.base + argOffset + 1] * Display.scaleY >> 12);
                int duration = this.stack.values[frame.base + argOffset + 2] >> 12;
                int param = this.stack.values[frame.base + argOffset + 3] >> 12;
                target.addEffect((short) 13, x, y, (short) duration, (short) param);
                return 0;
            }
            case 701:
                Display.tintRed = (short) (this.stack.values[frame.base + argOffset] >> 12);
                Display.tintGreen = (short) (this.stack.values[frame.base + argOffset + 1] >> 12);
                Display.tintBlue = (short) (this.stack.values[frame.base + argOffset + 2] >> 12);
                return 0;
            case 702: {
                // a positive size never scales down to zero
                int width;
                short scaledWidth;
                int height;
                short scaledHeight;
                target.addEffect((short) 15,
                        (scaledWidth = (short) ((long) (width = this.stack.values[frame.base + argOffset]) * Display.scaleX >> 12)) == 0 && width > 0
                        ? 1 : scaledWidth,
                        (scaledHeight = (short) ((long) (height = this.stack.values[frame.base + argOffset + 1]) * Display.scaleY >> 12)) == 0
                        && height > 0 ? 1 : scaledHeight, (short) 0, (short) 0);
                return 0;
            }
            case 703: {
                int width;
                short scaledWidth;
                short finalWidth = (scaledWidth = (short) ((long) (width = this.stack.values[frame.base + argOffset]) * Display.scaleX >> 12)) == 0 && width > 0
                        ? 1 : scaledWidth;
                int height;
                short scaledHeight;
                short finalHeight = (scaledHeight = (short) ((long) (height = this.stack.values[frame.base + argOffset + 1]) * Display.scaleY >> 12)) == 0 && height > 0
                        ? 1 : scaledHeight;
                int param1 = this.stack.values[frame.base + argOffset + 2] >> 12;
                int param2 = this.stack.values[frame.base + argOffset + 3] >> 12;
                int kind;
                // Native 703: a non-zero fifth argument selects effect 7, and zero selects effect
                // 6. As in native 702, positive sizes never scale to 0. The effect is added only
                // when both sizes end up positive, so zero or negative sizes add nothing.
                if (this.stack.values[frame.base + argOffset + 4] != 0) {
                    kind = 7;
                } else {
                    kind = 6;
                }
                if (finalHeight > 0 && finalWidth > 0) {
                    target.addEffect((short) kind, finalWidth, finalHeight, (short) param1, (short) param2);
                }
                return 0;
            }
            case 712:
                // Native 712 with one argument sets an animation and refreshes. With three, it
                // places the object at whole-number coordinates, unscaled unlike native 206,
                // refreshes it, and then restores the screen position it had before.
                if (this.top - frame.base - argOffset == 1) {
                    target.setAnimation((short) (this.stack.values[frame.base + argOffset] >> 12));
                    target.refresh();
                } else {
                    short x = (short) (this.stack.values[frame.base + argOffset] >> 12);
                    short y = (short) (this.stack.values[frame.base + argOffset + 1] >> 12);
                    short layer = (short) (this.stack.values[frame.base + argOffset + 2] >> 12);
                    short screenX = target.screenX;
                    short screenY = target.screenY;
                    target.place(x, y, layer);
                    target.refresh();
                    target.screenX = screenX;
                    target.screenY = screenY;
                }
                return 0;
            case 714: {
                int count = this.stack.values[frame.base + argOffset] >> 12;
                int first = this.stack.values[frame.base + argOffset + 1] >> 12;
                // Native 714 with five arguments starts playAnimation with count, first and three
                // more integer values. Otherwise each call shows one frame, cycling from first
                // through first + count - 1 with cycleCounter: count 3 and first 10 show 10, 11,
                // 12 and then 10 again. The counter wraps before use, so a smaller count on a
                // later call still stays in range.
                if (this.top - frame.base - argOffset == 5) {
                    target.playAnimation((short) count, (short) first, (short) (this.stack.values[frame.base + argOffset + 2] >> 12), this.stack.values[frame.base + argOffset + 3] >> 12,
                            this.stack.values[frame.base + argOffset + 4] >> 12);
                } else {
                    if (target.cycleCounter >= count) {
                        target.cycleCounter = 0;
                    }
                    target.setAnimation((short) (target.cycleCounter + first));
                    target.refresh();
                    target.cycleCounter++;
                }
                return 0;
            }
            case 719: {
                // Script text ids arrive 2 higher than the display's own index, hence the - 2 here
                // and in the other text natives. The text is emitted as kind 3 with two integer
                // arguments and -32768 as the last argument.
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                target.emit(3, this.stack.values[frame.base + argOffset + 1] >> 12, this.stack.values[frame.base + argOffset + 2] >> 12, textId, -32768);
                return 0;
            }
            case 721: {
                int value = this.stack.values[frame.base + argOffset] >> 12;
                // Native 721 packs two color values into one int, the first in the low 4 bits and
                // the second above them: 3 and 5 give 0x53, that is 83. The first value is not
                // masked, so it must stay below 16 to keep the fields apart.
                int colors = (this.stack.values[frame.base + argOffset + 1] >> 12) | this.stack.values[frame.base + argOffset + 2] >> 12 << 4;
                target.emit(5, this.stack.values[frame.base + argOffset + 3] >> 12, this.stack.values[frame.base + argOffset + 4] >> 12, colors, value);
                return 0;
            }
            case 725:
                Display.effectLevel = (byte) (this.stack.values[frame.base + argOffset] >> 12);
                return 0;
            case 728: {
                int layer = this.stack.values[frame.base + argOffset] >> 12;
                int frameIndex = this.stack.values[frame.base + argOffset + 1] >> 12;
                // Native 728 ignores a layer index out of range or an empty layer; otherwise the
                // layer selects the frame and the display refreshes.
                if (layer >= 0 && layer < Display.layers.length && Display.layers[layer] != null) {
                    Display.layers[layer].select(frameIndex);
                    Display.refresh();
                }
                return 0;
            }
            case 802: {
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                this.stack.setValue(this.top++, 2, Display.textLength(textId) << 12);
                return 1;
            }
            case 806: {
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                int position = Display.textOffsets[textId];
                // 124 is the '|' separator
                Display.textChars[position] = 124;
                position++;
                if (position < Display.textOffsets[textId + 1]) {
                    Display.textChars[position] = 0;
                }
                Display.textWidths[textId] = -1;
                return 0;
            }
            case 807: {
                // Both ids are script ids, 2 higher than the indexes into textOffsets. Each text
                // spans from textOffsets[id] up to textOffsets[id + 1].
                int targetId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                int sourceId = (this.stack.values[frame.base + argOffset + 1] >> 12) - 2;
                int sourceEnd = Display.textOffsets[sourceId + 1];
                int targetEnd = Display.textOffsets[targetId + 1];
                int position = Display.textOffsets[targetId];
                // Copying stops at the source's end, its first zero or the target's end. A
                // terminator is written only if the target has room left.
                for (int i = Display.textOffsets[sourceId]; i < sourceEnd && Display.textChars[i] != 0 && position < targetEnd; i++) {
                    Display.textChars[position] = Display.textChars[i];
                    position++;
                }
                if (position < targetEnd) {
                    Display.textChars[position] = 0;
                }
                Display.textWidths[targetId] = -1;
                return 0;
            }
            case 810:
                // Native 810 writes the integer part in decimal, so 42.75 gives "42".
                Display.setText((this.stack.values[frame.base + argOffset] >> 12) - 2, Integer.toString(this.stack.values[frame.base + argOffset + 1] >> 12));
                return 0;
            case 819: {
                int font = this.stack.values[frame.base + argOffset] >> 12;
                int textId = (this.stack.values[frame.base + argOffset + 1] >> 12) - 2;
                int targetId = (this.stack.values[frame.base + argOffset + 2] >> 12) - 2;
                // Native 819 scales only the width; wrapText's result is pushed as a whole number.
                short width = (short) ((long) this.stack.values[frame.base + argOffset + 3] * Display.scaleX >> 12);
                this.stack.setValue(this.top++, 2, Display.wrapText(font, textId, targetId, width) << 12);
                return 1;
            }
            case 820: {
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                int appendedId = (this.stack.values[frame.base + argOffset + 1] >> 12) - 2;
                StringBuffer buffer = new StringBuffer(Display.getText(textId));
                String text;
                // Native 820: the appended text gains a trailing "|" unless it is exactly "|", so
                // appending "ab" to "x" gives "xab|".
                if (!(text = Display.getText(appendedId)).equals("|")) {
                    text = new StringBuffer().append(text).append("|").toString();
                }
                buffer.append(text);
                Display.setText(textId, buffer.toString());
                return 0;
            }
            case 824: {
                Display.loadResource(GameEngine.resourceName = (String) this.stack.get(frame.base + argOffset));
                return 0;
            }
            case 901: {
                // Native 901 reads two bytes at twice the integer index, low byte first. The low
                // byte is masked and the high byte keeps its sign, so 0x34 and 0x12 give 4660,
                // while a high byte of 0xFF gives a negative result.
                int index = this.stack.values[frame.base + argOffset] >> 12 << 1;
                byte low = GameEngine.saveData[index];
                this.stack.setValue(this.top++, 2, (low & 0xff) + (GameEngine.saveData[index + 1] << 8) << 12);
                return 1;
            }
            case 903: {
                // Natives 903 and 904 each push 1.0 when their call reports true and 0.0
                // otherwise.
                int result = GameEngine.hasRecord("") ? 1 : 0;
                this.stack.setValue(this.top++, 2, result << 12);
                return 1;
            }
            case 904: {
                int result = GameEngine.loadRecord("") ? 1 : 0;
                this.stack.setValue(this.top++, 2, result << 12);
                return 1;
            }
            case 907:
                GameEngine.pendingText = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                GameEngine.pendingValue = this.stack.values[frame.base + argOffset + 1] >> 12;
                return 0;
            case 913: {
                int value = this.stack.values[frame.base + argOffset] >> 12;
                int index = this.stack.values[frame.base + argOffset + 1] >> 12 << 1;
                // Native 913 stores the low 16 bits, low byte first, at twice the index, the
                // layout native 901 reads: 300 becomes 0x2C followed by 0x01.
                GameEngine.saveData[index++] = (byte) value;
                GameEngine.saveData[index] = (byte) (value >> 8);
                return 0;
            }
            case 1001: {
                int key;
                // Native 1001: a positive key reports whether a press was recorded and consumes it
                // by clearing the time. A negative key reports true unless its press time is set
                // and no later than Sound.frameTime, and clears nothing.
                if ((key = this.stack.values[frame.base + argOffset] >> 12) < 0) {
                    if (Sound.pressTimes[-key] != 0 && Sound.pressTimes[-key] <= Sound.frameTime) {
                        this.stack.setValue(this.top++, 1, 0);
                    } else {
                        this.stack.setValue(this.top++, 1, 4096);
                    }
                } else {
                    if (Sound.pressTimes[key] != 0) {
                        this.stack.setValue(this.top++, 1, 4096);
                    } else {
                        this.stack.setValue(this.top++, 1, 0);
                    }
                    Sound.pressTimes[key] = 0;
                }
                return 1;
            }
            case 1002: {
                int key = this.stack.values[frame.base + argOffset] >> 12;
                // Native 1002: a positive key asks whether its state is 1, and a negative key asks
                // whether that key's state is 0.
                int expected = 1;
                if (key < 0) {
                    expected = 0;
                    key = -key;
                }
                if (Sound.keyStates[key] == expected) {
                    this.stack.setValue(this.top++, 1, 4096);
                } else {
                    this.stack.setValue(this.top++, 1, 0);
                }
                return 1;
            }
            case 1003:
                Sound.reset(false);
                return 0;
            case 1006: {
                int key;
                // Native 1006 follows the pattern of native 1001 for releases: a positive key
                // reports and clears a recorded release time, and a negative key is true while no
                // release time is recorded.
                if ((key = this.stack.values[frame.base + argOffset] >> 12) < 0) {
                    if (Sound.releaseTimes[-key] == 0) {
                        this.stack.setValue(this.top++, 1, 4096);
                    } else {
                        this.stack.setValue(this.top++, 1, 0);
                    }
                } else {
                    if (Sound.releaseTimes[key] != 0) {
                        this.stack.setValue(this.top++, 1, 4096);
                    } else {
                        this.stack.setValue(this.top++, 1, 0);
                    }
                    Sound.releaseTimes[key] = 0;
                }
                return 1;
            }
            case 1101: {
                int track = this.stack.values[frame.base + argOffset] >> 12;
                if (!CGame.musicEnabled) {
                    return 0;
                }
                if (CGame.player == null) {
                    return 0;
                }
                // Native 1101: a track of -1 stops the player, and any other value calls
                // MusicControl.resume(). Nothing happens with music disabled or no player.
                if (track == -1) {
                    CGame.player.stop();
                } else {
                    MusicControl.resume();
                }
                return 0;
            }
            case 1103: {
                int direction = this.stack.values[frame.base + argOffset] >> 12;
                if (CGame.player == null) {
                    return 0;
                }
                // Native 1103: 0 and 1 both step the volume by +1, and every other value by -1.
                if (direction == 0) {
                    direction = 1;
                }
                if (direction != 1) {
                    direction = -1;
                }
                MusicControl.adjustVolume(direction);
                return 0;
            }
            case 1104: {
                // Native 1104: non-zero enables music after stopping any current player; zero
                // disables it, which makes natives 1101 and 1111 do nothing.
                if (this.stack.values[frame.base + argOffset] != 0) {
                    if (CGame.player != null) {
                        CGame.player.stop();
                    }
                    CGame.musicEnabled = true;
                } else {
                    CGame.musicEnabled = false;
                }
                return 0;
            }
            case 1111: {
                int track = this.stack.values[frame.base + argOffset] >> 12;
                if (!CGame.musicEnabled) {
                    return 0;
                }
                // Native 1111 creates the player on first use; with music disabled the call does
                // nothing.
                if (CGame.player == null) {
                    CGame.createPlayer();
                }
                CGame.player.play(track);
                return 0;
            }
            case 1201:
                // Native 1201 clears CGame.running, and status 1 suspends the script after this
                // call.
                CGame.running = false;
                frame.interpreter.status = 1;
                return 0;
            case 1206: {
                // Native 1206: setting GameEngine.paused makes execute idle in its sleep loop from
                // the next instruction on, until the flag is cleared. The option is 0 unless
                // exactly three arguments are given.
                GameEngine.paused = true;
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                int mode = this.stack.values[frame.base + argOffset + 1] >> 12;
                int option = 0;
                if (this.top - frame.base - argOffset == 3) {
                    option = this.stack.values[frame.base + argOffset + 2] >> 12;
                }
                CGame.showDialog(textId, mode, option);
                return 0;
            }
            case 1207: {
                CGame.inputText = Display.getText((this.stack.values[frame.base + argOffset] >> 12) - 2);
                return 0;
            }
            case 1209: {
                // builds a code from the value, a random salt and a CRC-32 checksum;
                // digits are written as the letters 'p' to 'y'
                int textId = (this.stack.values[frame.base + argOffset] >> 12) - 2;
                int value = this.stack.values[frame.base + argOffset + 1] >> 12;
                // Native 1209 builds seven bytes: three value bytes, low first, then two salt
                // bytes, then the low two bytes of the checksum over those five. They are written
                // in the sequence given by order as 14 hex digits, each byte padded to two.
                byte[] order = {2, 0, 3, 5, 1, 4, 6};
                byte[] code;
                (code = new byte[7])[0] = (byte) value;
                code[1] = (byte) (value >> 8);
                code[2] = (byte) (value >> 16);
                int salt = GameEngine.random.nextInt() & 0xffff;
                code[3] = (byte) salt;
                code[4] = (byte) (salt >> 8);
                long crc = 4294967295L;
                for (int i = 0; i < 5; i++) {
                    crc ^= code[i] & 0xff;
                    for (int bit = 0; bit < 8; bit++) {
                        crc = (crc & 1L) != 0L ? 0xedb88320L ^ crc >> 1 : crc >> 1;
                    }
                }
                long checksum = crc ^ 0xffffffffL;
                code[5] = (byte) (checksum & 0xffL);
                code[6] = (byte) (checksum >> 8 & 0xffL);
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < order.length; i++) {
                    // The padding test sees signed bytes, so values of 0x80 and above are negative
                    // here; they already print as two digits after masking.
                    if (code[order[i]] >= 0 && code[order[i]] < 16) {
                        buffer.append('0');
                    }
                    buffer.append(Integer.toHexString(code[order[i]] & 0xff));
                }
                String text = buffer.toString();
                for (int i = 0; i < 10; i++) {
                    // Each digit is moved 64 char codes higher, so "0a" becomes "pa".
                    text = text.replace((char) (i + 48), (char) (i + 112));
                }
                Display.setText(textId, text);
                return 0;
            }
            case 1301: {
                int worldX = Display.cursorX + GameEngine.cameraX;
                int worldY = Display.cursorY + GameEngine.cameraY;
                // Native 1301 adds the camera offset to the cursor. The shifts and divisor amount
                // to (x << 12) / scaleX, the same inverse scaling native 206 uses to get back to
                // world coordinates.
                this.stack.setValue(this.top++, 2, (int) (((long) (worldX << 12) << 12) / (Display.scaleX << 12)));
                this.stack.setValue(this.top++, 2, (int) (((long) (worldY << 12) << 12) / (Display.scaleY << 12)));
                return 2;
            }
            case 1305: {
                int worldX = Sound.pointerX + GameEngine.cameraX;
                int worldY = Sound.pointerY + GameEngine.cameraY;
                // Native 1305 applies the same conversion to the pointer position kept in Sound.
                this.stack.setValue(this.top++, 2, (int) (((long) (worldX << 12) << 12) / (Display.scaleX << 12)));
                this.stack.setValue(this.top++, 2, (int) (((long) (worldY << 12) << 12) / (Display.scaleY << 12)));
                return 2;
            }
            default:
                // Unknown ids are reported and push no results.
                ErrorLog.report(new StringBuffer().append("Undefined function call").append(id).toString());
                return 0;
        }
    }

    private static String lookupString(FunctionProto proto, Object value) {
        int count = proto.stringIds.length;
        // Numbers stand for strings through the prototype's stringIds table, searched linearly.
        // Strings and nil pass through; an id missing from the table is reported and yields null.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Any other value is cast to ScriptNumber, and its value is the id searched for.
        int number = ((ScriptNumber) value).value;
        for (int i = 0; i < count; i++) {
            if (proto.stringIds[i] == number) {
                return proto.strings[i];
            }
        }
        ErrorLog.report(new StringBuffer().append("Tried to convert int to string").append(number).toString());
        return null;
    }

    private final Object readOperand(CallFrame frame, int operand, FunctionProto proto) {
        // operands of 256 and above refer to constants
        int constant;
        if ((constant = operand - 256) < 0) {
            return this.stack.get(frame.base + operand);
        }
        // Type 3 constants go through lookupString, as in opcode 7.
        if (proto.constants.types[constant] == 3) {
            return lookupString(proto, proto.constants.get(constant));
        }
        return proto.constants.get(constant);
    }

    private static int floatByteToInt(int encoded) {
        // 5 bit exponent, 3 bit mantissa
        int exponent;
        // An exponent of 0 returns the input itself, 0 to 7.
        if ((exponent = encoded >> 3 & 0x1f) == 0) {
            return encoded;
        }
        // Example: 26 has exponent 3 and mantissa 2, giving (2 + 8) << 2 = 40.
        return (encoded & 7) + 8 << exponent - 1;
    }
}
