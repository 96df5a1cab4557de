/*
 * Times an interval from start() on wall-clock milliseconds; before start() runs the start is 0,
 * so elapsedMillis returns the current time itself.
 */
package welrenex;

/**
 * Measures the milliseconds since start().
 */
public final class Stopwatch {

    private volatile long startMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }
}
