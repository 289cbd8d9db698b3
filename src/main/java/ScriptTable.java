import java.util.Hashtable;

/**
 * A script table. Named keys are string ids; number keys are 20.12 values, so t[1] is key 4096.
 * Putting nil removes a key.
 */
public final class ScriptTable {
    public ScriptTable metatable;
    private Hashtable named;
    private Hashtable indexed;

    /**
     * The numbers are size hints only.
     */
    public ScriptTable(int hashBits, int hashSize, int namedSize, int arraySize) {
        this.named = new Hashtable(hashSize + namedSize);
        this.indexed = new Hashtable(arraySize);
    }

    /**
     * This reads named keys only. Number keys live apart, so get(4096) and getIndexed(4096) can
     * differ.
     */
    public Object get(int key) {
        return this.named.get(new Integer(key));
    }

    public void put(int key, Object value) {
        store(this.named, key, value);
    }

    public Object getIndexed(int key) {
        return this.indexed.get(new Integer(key));
    }

    /**
     * SETLIST passes true as it fills the array part; the keys are stored alike either way.
     */
    public void putIndexed(int key, Object value, boolean fromList) {
        store(this.indexed, key, value);
    }

    /**
     * n where the keys 1..n are all set.
     */
    public int length() {
        int n = 0;
        // "+" binds tighter than "<<", so this is (n + 1) << 12. Keys 4096, 8192 and 16384 give 3.
        // Keys 4096 and 12288 give 1.
        while (this.indexed.containsKey(new Integer(n + 1 << 12))) {
            n++;
        }
        return n;
    }

    private static void store(Hashtable entries, int key, Object value) {
        // Hashtable refuses null values, so nil is stored by removing the key.
        if (value == null) {
            entries.remove(new Integer(key));
        } else {
            entries.put(new Integer(key), value);
        }
    }
}
