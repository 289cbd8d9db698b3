/**
 * Does the game's part for one small script: builds its prototype by hand, starts it on an
 * interpreter, resumes it after its yield, and prints what it did to the game's state.
 */
public class Example {
    // opcodes used below
    static final int NATIVE = 0, CALL = 1, LOADK = 7, MOVE = 6, RETURN = 28;

    public static void main(String[] args) {
        // Each row is {opcode, A, B, C, Bx}. In Lua terms the script is:
        //   ship = 102(101())                  make an object for a new table
        //   205(ship, 10, 20)                  put it at world position 10, 20 (raw pixels)
        //   501("Ahoy, sailor!", 0)            first dialogue line
        //   103()                              yield: the game draws a frame
        //   210(ship, 5, 0)                    move it 5 to the right
        //   501("The ship sails at dawn.", 1)  second dialogue line
        //   824("texts.txt")                   load the text bank
        //   819(0, 3, 4, 60)                   wrap text 3 into text 4, 60 pixels wide
        int[][] code = {
            {NATIVE, 0, 0, 0, 102}, {NATIVE, 1, 0, 0, 101}, {CALL, 1, 1, 2, 0}, {CALL, 0, 2, 2, 0},
            {NATIVE, 1, 0, 0, 205}, {MOVE, 2, 0, 0, 0}, {LOADK, 3, 0, 0, 0}, {LOADK, 4, 0, 0, 1}, {CALL, 1, 4, 1, 0},
            {NATIVE, 1, 0, 0, 501}, {LOADK, 2, 0, 0, 2}, {LOADK, 3, 0, 0, 3}, {CALL, 1, 3, 1, 0},
            {NATIVE, 1, 0, 0, 103}, {CALL, 1, 1, 1, 0},
            {NATIVE, 1, 0, 0, 210}, {MOVE, 2, 0, 0, 0}, {LOADK, 3, 0, 0, 4}, {LOADK, 4, 0, 0, 3}, {CALL, 1, 4, 1, 0},
            {NATIVE, 1, 0, 0, 501}, {LOADK, 2, 0, 0, 5}, {LOADK, 3, 0, 0, 6}, {CALL, 1, 3, 1, 0},
            {NATIVE, 1, 0, 0, 824}, {LOADK, 2, 0, 0, 7}, {CALL, 1, 2, 1, 0},
            {NATIVE, 1, 0, 0, 819}, {LOADK, 2, 0, 0, 3}, {LOADK, 3, 0, 0, 8}, {LOADK, 4, 0, 0, 9}, {LOADK, 5, 0, 0, 10},
            {CALL, 1, 5, 1, 0},
            {RETURN, 0, 1, 0, 0},
        };
        // The prototype is filled by hand, with one entry in each instruction array for every row
        // of code.
        FunctionProto proto = new FunctionProto();
        proto.opcodes = new byte[code.length];
        proto.operandA = new short[code.length];
        proto.operandB = new short[code.length];
        proto.operandC = new short[code.length];
        proto.operandBx = new int[code.length];
        // The casts narrow the values, so each opcode must fit in a byte and each A, B and C
        // operand in a short.
        for (int i = 0; i < code.length; i++) {
            proto.opcodes[i] = (byte) code[i][0];
            proto.operandA[i] = (short) code[i][1];
            proto.operandB[i] = (short) code[i][2];
            proto.operandC[i] = (short) code[i][3];
            proto.operandBx[i] = code[i][4];
        }
        // Constants: numbers are type 2 (20.12, but positions are raw pixels), strings type 3
        // holding a string id that the prototype's string table resolves.
        proto.constants = new ValueStack(11);
        proto.constants.setValue(0, 2, 10);
        proto.constants.setValue(1, 2, 20);
        proto.constants.setValue(2, 3, 1);
        // This zero constant serves every 0 argument: the first line's index, the move's y and the
        // wrap's font.
        proto.constants.setValue(3, 2, 0);
        proto.constants.setValue(4, 2, 5);
        proto.constants.setValue(5, 3, 2);
        // 4096 is 1.0 in 20.12, the index of the second dialogue line.
        proto.constants.setValue(6, 2, 4096);
        proto.constants.setValue(7, 3, 3);
        // Text ids are 20.12 numbers, so 3 << 12 (12288) stands for text 3. The width that follows
        // is raw.
        proto.constants.setValue(8, 2, 3 << 12);
        proto.constants.setValue(9, 2, 4 << 12);
        proto.constants.setValue(10, 2, 60);
        // stringIds[i] pairs with strings[i]. Constants 2, 5 and 7 hold ids 1, 2 and 3.
        proto.stringIds = new int[] {1, 2, 3};
        proto.strings = new String[] {"Ahoy, sailor!", "The ship sails at dawn.", "texts.txt"};
        proto.prototypes = new FunctionProto[0];
        // The widest call, 819, uses registers 1 to 5, so six registers are enough.
        proto.maxStackSize = 6;

        // The game's own first object runs the script.
        GameEngine.spriteFor(new ScriptTable(3, 8, 300, 0), 0, null);
        ScriptTable globals = new ScriptTable(3, 8, 300, 0);
        // The interpreter acts on objects[0], the object that spriteFor made just above.
        ScriptInterpreter interpreter = new ScriptInterpreter(GameEngine.objects[0], globals);
        interpreter.start(new ScriptFunction(proto, globals), null);

        // The first resume runs up to the yield of 103. The ship is the second object made, so it
        // sits at objects[1].
        interpreter.resume();
        GameEngine ship = GameEngine.objects[1];
        System.out.println("after the first run (status " + interpreter.status + ", yielded):");
        System.out.println("  objects: " + GameEngine.objectCount + ", ship at world " + ship.worldX + "," + ship.worldY
                + ", screen " + ship.screenX + "," + ship.screenY);
        System.out.println("  line 1: " + GameEngine.textLine1);
        interpreter.resume();
        System.out.println("after the resume (status " + interpreter.status + ", finished):");
        System.out.println("  ship at world " + ship.worldX + "," + ship.worldY + ", screen " + ship.screenX + "," + ship.screenY);
        System.out.println("  line 2: " + GameEngine.textLine2);
        System.out.println("  text 3 wrapped into text 4: " + Display.getText(2));
        // This prints what resume returns once the script has finished.
        System.out.println("resume again: " + interpreter.resume());
    }
}
