/*
 * Holds one process-wide mutable flag, false until code sets it.
 */
package app.transfer;

public class GlobalFlags {
    public static boolean enabled;
}
