/*
 * Stand-in: the log observer of mpv's Java wrapper (see MPVLib).
 */
package is.xyz.mpv;

public interface LogObserver {

    void logMessage(String prefix, int level, String text);
}
