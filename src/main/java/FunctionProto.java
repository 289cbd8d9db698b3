/**
 * A compiled script function. Whoever builds a prototype fills the fields: one entry in each
 * instruction array per instruction, constants with string ids of type 3, and the string table
 * that turns those ids into strings.
 */
public final class FunctionProto {
    public byte[] opcodes;
    public short[] operandA;
    public short[] operandB;
    public short[] operandC;
    /**
     * Bx has its own int array because Assembler's biased jump offsets (131071 for 0) exceed a
     * short.
     */
    public int[] operandBx;
    public ValueStack constants;
    public int[] stringIds;
    public String[] strings;
    public FunctionProto[] prototypes;
    /**
     * This sets the size of each closure's upvalue array.
     */
    public int upvalueCount;
    /**
     * These are the registers a frame reserves above its base.
     */
    public int maxStackSize;
    /**
     * Arguments past this count are the function's varargs.
     */
    public int numParams;
}
