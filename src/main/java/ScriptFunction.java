/**
 * A closure: a prototype with its globals and one upvalue slot per upvalue.
 */
public final class ScriptFunction {
    public FunctionProto proto;
    public ScriptTable env;
    public Upvalue[] upvalues;

    public ScriptFunction(FunctionProto proto, ScriptTable env) {
        this.proto = proto;
        this.env = env;
        // The slots start empty, one for each of the prototype's upvalues.
        this.upvalues = new Upvalue[proto.upvalueCount];
    }
}
