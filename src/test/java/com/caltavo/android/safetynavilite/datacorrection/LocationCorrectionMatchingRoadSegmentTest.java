/*
 * Checks the road-segment grid read from text. A "#" header opens a cell with its origin, and each
 * comma row adds a segment id with two lon/lat end points. correctionMapMatching(lon, lat)
 * projects the point onto a segment in the point's own cell and returns the segment id, the
 * snapped lon/lat and a position along it, or null. getMatcheGroupsStr lists the ids tried in the
 * last match.
 */
package com.caltavo.android.safetynavilite.datacorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCorrectionMatchingRoadSegmentTest {
    /**
     * Builds the grid from the given text as UTF-8 bytes, so each test supplies its own grid and
     * needs no file.
     */
    private static LocationCorrectionMatchingRoadSegment grid(String text) {
        return new LocationCorrectionMatchingRoadSegment(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void assertMatch(String id, double per, double lon, double lat,
            LocationCorrectionMatchingRoadSegment.MapMatchingReferencePointAndDistance m) {
        assertEquals(id, m.segment_id_);
        assertEquals(per, m.per_from_start_, 1e-9);
        assertEquals(lon, m.lon_, 1e-9);
        assertEquals(lat, m.lat_, 1e-9);
    }

    @Test
    public void projectionBeforeStartOnLineAndPastEnd() {
        LocationCorrectionMatchingRoadSegment g = grid("#0-0_35.00_132.12\n7,132.1210,35.0050,132.1250,35.0050\n");
        // The point lies before the start at 132.1210, so the projection is clamped to the start
        // with position 0.
        assertMatch("7", 0, 132.1210, 35.0050, g.correctionMapMatching(132.1209, 35.0051));
        // The position is (132.1220 − 132.1210) / (132.1250 − 132.1210) = 0.25 of the way along.
        assertMatch("7", 0.25, 132.1220, 35.0050, g.correctionMapMatching(132.1220, 35.0051));
        assertMatch("7", 100, 132.1250, 35.0050, g.correctionMapMatching(132.1251, 35.0049));
        assertEquals("[7]", g.getMatcheGroupsStr());
        // A point 0.0003 degrees off the line is outside the match margin, while the 0.0001
        // offsets above and the 0.00014 diagonal past the end fall inside it.
        assertNull("beyond the margin", g.correctionMapMatching(132.1220, 35.0053));
    }

    @Test
    public void gridCellsAndParsing() {
        LocationCorrectionMatchingRoadSegment g = grid("#8-3_35.08_132.15\n"
                + "(comment\n"
                + "1001,132.1500,35.0850,132.1600,35.0850\n"
                + "1001,132.1500,35.0860,132.1600,35.0860\n"
                + "1002,132.15x,35.0800,132.1550,35.0900\n"
                + "1003,132.1550,35.0800\n"
                + "#9-3_35.09_132.15\n"
                + "3001,132.1500,35.0861,132.1600,35.0861\n");
        // a later line of the same id in a cell replaces the earlier one; cells are 0.01 degree from 35.00, 132.12
        assertNull(g.correctionMapMatching(132.1525, 35.0850));
        // Lat 35.0861 falls in row 8 (35.08 to 35.09), so only row-8 segments are tried and 3001
        // in row 9 is never seen, though it lies exactly on the point; the position is (132.1525 −
        // 132.15) / 0.01 = 0.25.
        assertMatch("1001", 0.25, 132.1525, 35.0860, g.correctionMapMatching(132.1525, 35.0861));
        assertEquals("[1001]", g.getMatcheGroupsStr());
        // unparsable and short rows are skipped
        assertNull(g.correctionMapMatching(132.1550, 35.0830));
        // outside the 17 x 13 cells: nothing
        assertNull(g.correctionMapMatching(132.2525, 35.0861));
        // Lat 35.1761 gives row (35.1761 − 35.00) / 0.01 = 17, one past the last of 17 rows; the
        // line before gives column 13 from lon 132.2525 in the same way.
        assertNull(g.correctionMapMatching(132.1525, 35.1761));
    }
}
