/*
 * Unit test of Group's request-time average, without a server. The average is null before any
 * sample, converts milliseconds to whole seconds, and counts only the newest ten samples.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GroupTest {

    @Test
    public void averageRequestTimeKeepsTheNewestTenInWholeSeconds() {
        Group group = new Group("sales");
        assertNull(group.getAverageRequestTime());
        group.addAverageRequestTime(30000);
        group.addAverageRequestTime(40000);
        group.addAverageRequestTime(45999);
        // (30000 + 40000 + 45999) / 3 = 38666 ms, reported as 38, so the fraction is dropped.
        assertEquals(Integer.valueOf(38), group.getAverageRequestTime());
        for (int i = 0; i < 10; i++) {
            group.addAverageRequestTime(2000);
        }
        // Ten samples of 2000 push out the three earlier ones, which leaves 2.
        assertEquals(Integer.valueOf(2), group.getAverageRequestTime());
    }
}
