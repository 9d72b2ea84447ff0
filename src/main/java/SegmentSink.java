/**
 * Receives the segments a Racer drops. An abstract class rather than an interface, because Racer
 * also counts its 20 ms steps in count.
 */
public abstract class SegmentSink {
    /**
     * Static, so one counter is shared by every sink and every Racer.
     */
    public static int count;

    public abstract void accept(int x, int y, int trackIndex, byte level, boolean immediate, int index);
}
