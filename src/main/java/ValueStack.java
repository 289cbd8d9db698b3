/**
 * Values in three parallel arrays: a type, a raw value and an object reference for each slot.
 * Type 0 is a reference (nil is null), 1 a boolean (4096 true, 0 false), 2 a 20.12 number, 3 a
 * string id and 4 a native function id.
 */
public final class ValueStack {
    /**
     * size always equals the length of each array.
     */
    public int size;
    public int[] types;
    public int[] values;
    public Object[] objects;

    public ValueStack(int size) {
        this.size = size;
        this.types = new int[size];
        this.values = new int[size];
        this.objects = new Object[size];
    }

    /**
     * newSize must be at least size, since all size slots are copied. The new slots are type 0
     * with no reference, that is nil.
     */
    public void grow(int newSize) {
        int[] types = new int[newSize];
        int[] values = new int[newSize];
        Object[] objects = new Object[newSize];
        System.arraycopy(this.types, 0, types, 0, this.size);
        System.arraycopy(this.values, 0, values, 0, this.size);
        System.arraycopy(this.objects, 0, objects, 0, this.size);
        this.types = types;
        this.values = values;
        this.objects = objects;
        this.size = newSize;
    }

    /**
     * The same range is copied in all three arrays, so type, value and reference stay together.
     */
    public void copy(int from, int to, int count) {
        // arraycopy is safe for overlapping ranges
        System.arraycopy(this.types, from, this.types, to, count);
        System.arraycopy(this.values, from, this.values, to, count);
        System.arraycopy(this.objects, from, this.objects, to, count);
    }

    public void setValue(int index, int type, int value) {
        this.types[index] = type;
        this.values[index] = value;
        // The reference is dropped, so a number or other typed value holds no stale object.
        this.objects[index] = null;
    }

    public Object get(int index) {
        if (this.types[index] == 0) {
            return this.objects[index];
        }
        // Each read of a typed slot makes a new ScriptNumber.
        return new ScriptNumber(this.types[index], this.values[index]);
    }

    public void set(int index, Object value) {
        if (value instanceof ScriptNumber) {
            this.setValue(index, ((ScriptNumber) value).type, ((ScriptNumber) value).value);
            return;
        }
        // A reference's value slot is non-zero exactly when it is not nil, which is all the
        // truth tests read.
        this.types[index] = 0;
        this.values[index] = value != null ? 1 : 0;
        this.objects[index] = value;
    }
}
