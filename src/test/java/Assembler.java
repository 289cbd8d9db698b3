import java.util.Vector;

/**
 * Test helper: assembles a prototype one instruction at a time, and runs it as the game does.
 */
final class Assembler {
    /**
     * String ids shared by every prototype: the id of names[i] is i + 1.
     */
    static final Vector names = new Vector();
    private final Vector code = new Vector();
    private final Vector constants = new Vector();
    private final Vector children = new Vector();
    int numParams;
    int upvalueCount;

    /**
     * Ids start at 1 and are static, so they stay the same across every prototype built in a run.
     */
    static int id(String name) {
        if (!names.contains(name)) {
            names.addElement(name);
        }
        return names.indexOf(name) + 1;
    }

    Assembler op(int opcode, int a, int b, int c) {
        this.code.addElement(new int[] {opcode, a, b, c, 0});
        return this;
    }

    Assembler opBx(int opcode, int a, int bx) {
        this.code.addElement(new int[] {opcode, a, 0, 0, bx});
        return this;
    }

    /**
     * JMP, FORPREP and FORLOOP: the offset counts from the next instruction.
     */
    Assembler jump(int opcode, int a, int offset) {
        // The offset is biased by 131071. An offset of 0 is stored as 131071, and -2 as 131069.
        return this.opBx(opcode, a, offset + 131071);
    }

    int number(double value) {
        // The number is rounded to 20.12, so 1.5 becomes 6144.
        this.constants.addElement(new int[] {2, (int) Math.round(value * 4096)});
        return this.constants.size() - 1;
    }

    int string(String text) {
        // Each call adds a new constant, even for text already added.
        this.constants.addElement(new int[] {3, id(text)});
        return this.constants.size() - 1;
    }

    int child(FunctionProto proto) {
        this.children.addElement(proto);
        return this.children.size() - 1;
    }

    Assembler load(int register, Object value) {
        if (value instanceof String) {
            return this.opBx(7, register, this.string((String) value));
        }
        return this.opBx(7, register, this.number(((Number) value).doubleValue()));
    }

    Assembler setGlobal(int register, String name) {
        return this.opBx(3, register, this.string(name));
    }

    /**
     * An argument of callNative that is read from a register.
     */
    static int[] register(int register) {
        return new int[] {register};
    }

    /**
     * Calls a native from register, with numbers, strings or registers as its arguments, and
     * stores its results in the globals named by results.
     */
    Assembler callNative(int register, int id, Object[] arguments, String... results) {
        // The native goes in register, and its arguments go in the registers just after it.
        this.opBx(0, register, id);
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof int[]) {
                this.op(6, register + 1 + i, ((int[]) arguments[i])[0], 0);
            } else {
                this.load(register + 1 + i, arguments[i]);
            }
        }
        // B and C count one more than the arguments and results, as in Lua. Two arguments and one
        // result give B 3 and C 2.
        this.op(1, register, arguments.length + 1, results.length + 1);
        for (int i = 0; i < results.length; i++) {
            // Result i is taken from register + i.
            this.setGlobal(register + i, results[i]);
        }
        return this;
    }

    FunctionProto build(int maxStackSize) {
        FunctionProto proto = new FunctionProto();
        int count = this.code.size();
        proto.opcodes = new byte[count];
        proto.operandA = new short[count];
        proto.operandB = new short[count];
        proto.operandC = new short[count];
        proto.operandBx = new int[count];
        for (int i = 0; i < count; i++) {
            int[] instruction = (int[]) this.code.elementAt(i);
            proto.opcodes[i] = (byte) instruction[0];
            proto.operandA[i] = (short) instruction[1];
            proto.operandB[i] = (short) instruction[2];
            proto.operandC[i] = (short) instruction[3];
            proto.operandBx[i] = instruction[4];
        }
        proto.constants = new ValueStack(this.constants.size());
        for (int i = 0; i < this.constants.size(); i++) {
            int[] constant = (int[]) this.constants.elementAt(i);
            proto.constants.setValue(i, constant[0], constant[1]);
        }
        // The string table covers only the names known at build time. Names added later are
        // missing from this prototype.
        proto.stringIds = new int[names.size()];
        proto.strings = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            proto.stringIds[i] = i + 1;
            proto.strings[i] = (String) names.elementAt(i);
        }
        proto.prototypes = new FunctionProto[this.children.size()];
        this.children.copyInto(proto.prototypes);
        proto.maxStackSize = maxStackSize;
        proto.numParams = this.numParams;
        proto.upvalueCount = this.upvalueCount;
        return proto;
    }

    /**
     * Starts the prototype on a new interpreter acting on engine, with env as its globals.
     */
    static ScriptInterpreter start(FunctionProto proto, ScriptTable env, GameEngine engine) {
        ScriptInterpreter interpreter = new ScriptInterpreter(engine, env);
        interpreter.start(new ScriptFunction(proto, env), null);
        return interpreter;
    }

    /**
     * Runs the prototype to its end, resuming after each yield, and returns its globals.
     */
    static ScriptTable run(FunctionProto proto, GameEngine engine) {
        ScriptTable env = new ScriptTable(3, 8, 300, 0);
        ScriptInterpreter interpreter = start(proto, env, engine);
        // There are at most 100 resumes, so a script that keeps yielding stops there.
        for (int i = 0; i < 100 && interpreter.resume(); i++) {
        }
        return env;
    }

    static Object global(ScriptTable env, String name) {
        return env.get(id(name));
    }

    /**
     * A global number as a double; 4096 is 1.0.
     */
    static double number(ScriptTable env, String name) {
        // 6144 reads as 1.5. A missing global throws NullPointerException.
        return ((ScriptNumber) global(env, name)).value / 4096.0;
    }
}
