/**
 * The stopwatch of a match. It runs only while it is read: between two reads at most MAX_STEP ms
 * count, so the time of a pause, when nothing reads it, is left out.
 */
public final class Format {
    private static final long MAX_STEP = 200L;
    public long elapsed = 0;
    private long last = System.currentTimeMillis();

    public final void reset() {
        elapsed = 0;
        last = System.currentTimeMillis();
    }

    public final long getElapsed() {
        long now = System.currentTimeMillis();
        elapsed += Math.min(now - last, MAX_STEP);
        last = now;
        return elapsed;
    }

    // Milliseconds as seconds with one decimal: 4350 gives "4.3".
    public static String formatTime(long pTime) {
        return Long.toString(pTime / 1000) + "." + Long.toString((pTime % 1000) / 100);
    }
}
