/**
 * Script errors and the tables shared by all scripts.
 */
public final class ErrorLog {
    public static ScriptTable defaultMetatable;
    public static ScriptTable rootTable;

    /**
     * The message goes to standard error and the caller carries on.
     */
    public static void report(String message) {
        System.err.println(message);
    }
}
