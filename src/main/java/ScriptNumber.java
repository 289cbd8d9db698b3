/**
 * A value that is not a reference, as read from a ValueStack: its raw value and the type it came
 * from (1 boolean, 2 number, 3 string id, 4 native function id).
 */
public final class ScriptNumber {
    /**
     * A ValueStack read makes a fresh copy, so writing these fields changes no slot.
     */
    public int type;
    public int value;

    public ScriptNumber(int type, int value) {
        this.type = type;
        this.value = value;
    }
}
