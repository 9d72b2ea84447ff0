/*
 * Checks three track loads against their files and slots: level 0's own track, then segment 47,
 * then segment 62, which is loaded with Display.frameCount set to 1 first.
 */
import java.io.IOException;

import org.junit.Test;

public class TrackTest {
    @Test
    public void aTrackIsReadFromItsFileAndSlotWithYUp() throws IOException {
        Play.toLevel(0);
        Play.assertTrack(65537, 0);
        Track.loadSegment(47);
        Play.assertTrack(65538, 17);
        Display.frameCount = 1;
        Track.loadSegment(62);
        Play.assertTrack(65539, 2);
    }
}
