/**
 * A variable captured by a closure. While open it reads and writes its stack slot; once closed it
 * keeps its own value.
 */
public final class Upvalue {
    /**
     * The index is absolute, base plus register, not relative to a frame.
     */
    public int index;
    public ValueStack stack;
    public Object value;

    public Upvalue(ValueStack stack, int index) {
        this.stack = stack;
        this.index = index;
    }

    public Object get() {
        // A null stack marks the upvalue closed. Only then is value read.
        if (this.stack != null) {
            return this.stack.get(this.index);
        }
        return this.value;
    }

    public void set(Object value) {
        if (this.stack != null) {
            this.stack.set(this.index, value);
        } else {
            this.value = value;
        }
    }
}
