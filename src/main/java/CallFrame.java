import java.util.Vector;

/**
 * One running function: its registers start at base, and its results go to returnBase.
 */
public final class CallFrame {
    public ScriptInterpreter interpreter;
    public ScriptFunction function;
    public int base;
    public int returnBase;
    public int argCount;
    public int pc;
    /**
     * Entered by a script call, so its return resumes the caller in the same execute.
     */
    public boolean nested;
    public boolean fixedResults;
    private Object[] varargs;

    public CallFrame(ScriptInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    public void enter() {
        FunctionProto proto = this.function.proto;
        ValueStack stack = this.interpreter.stack;
        this.pc = 0;
        // Arguments may lie past the registers, so room covers whichever is larger. With base 10,
        // 3 args and maxStackSize 6, the stack must exceed 16.
        this.ensureRoom(this.base + Math.max(this.argCount, proto.maxStackSize));
        // Arguments past the fixed parameters are kept aside for VARARG, as the function's
        // registers overwrite them where they lie.
        this.varargs = new Object[Math.max(this.argCount - proto.numParams, 0)];
        for (int i = 0; i < this.varargs.length; i++) {
            this.varargs[i] = stack.get(this.base + proto.numParams + i);
        }
        // Top is set to the end of the arguments first, so adjustTop nils only the slots past
        // them. When argCount exceeds maxStackSize it nils nothing.
        this.interpreter.top = this.base + this.argCount;
        this.adjustTop(proto.maxStackSize);
    }

    public void moveResults(int from, int to, int count) {
        this.interpreter.stack.copy(this.base + from, this.base + to, count);
    }

    /**
     * Both ends of the range are inclusive.
     */
    public void clearRange(int first, int last) {
        for (int i = first; i <= last; i++) {
            this.interpreter.stack.set(this.base + i, null);
        }
    }

    public void setTop(int n) {
        this.adjustTop(n);
    }

    /**
     * Top becomes base + n; slots it newly covers are nil, as missing call results are.
     */
    public void adjustTop(int n) {
        int top = this.base + n;
        for (int i = this.interpreter.top; i < top; i++) {
            this.interpreter.stack.set(i, null);
        }
        this.interpreter.top = top;
    }

    /**
     * Top goes back to the frame's full register range after a call has moved it.
     */
    public void restoreTop() {
        this.interpreter.top = this.base + this.function.proto.maxStackSize;
    }

    public void close(int register) {
        this.interpreter.closeUpvalues(this.base + register);
    }

    /**
     * Two closures that capture the same register share one Upvalue. The search runs from the
     * highest index down and stops at the first lower index. With open indices 3 and 8, index 5 is
     * inserted between them.
     */
    public Upvalue findUpvalue(int register) {
        int index = this.base + register;
        Vector open = this.interpreter.openUpvalues;
        // openUpvalues stays sorted by ascending stack index
        int position = open.size();
        while (position > 0) {
            Upvalue upvalue = (Upvalue) open.elementAt(position - 1);
            if (upvalue.index == index) {
                return upvalue;
            }
            if (upvalue.index < index) {
                break;
            }
            position--;
        }
        Upvalue upvalue = new Upvalue(this.interpreter.stack, index);
        open.insertElementAt(upvalue, position);
        return upvalue;
    }

    /**
     * Count -1 loads all the varargs and sets top just after them.
     */
    public void loadVarargs(int register, int count) {
        if (count == -1) {
            count = this.varargs.length;
            // Top moves only when all the varargs are loaded.
            this.interpreter.top = this.base + register + count;
        }
        this.ensureRoom(this.base + register + count);
        for (int i = 0; i < count; i++) {
            // Slots past the stored varargs read as nil.
            this.interpreter.stack.set(this.base + register + i, i < this.varargs.length ? this.varargs[i] : null);
        }
    }

    private void ensureRoom(int end) {
        // The interpreter grows the stack on each frame switch, but only after the frame is entered.
        if (this.interpreter.stack.size <= end) {
            // The stack grows to double the end, so an end of 40 gives 80. With "<=" the size
            // always ends up above end.
            this.interpreter.stack.grow(end * 2);
        }
    }
}
