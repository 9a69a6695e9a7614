package callbacks;

/**
 * Marker for screens that log their own events.
 */
public interface AppLogger {
}
