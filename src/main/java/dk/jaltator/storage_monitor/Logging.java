/*
 * One constant: the Android log tag for the storage monitor package.
 */
package dk.jaltator.storage_monitor;

public final class Logging {
    public static final String TAG = "dk.jaltator.storage_monitor";
}
