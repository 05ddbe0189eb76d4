/*
 * Checks that Rect.contains accepts only strictly interior points, and rejects a point on any of
 * its four edges.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The touch-region rule the pointer events rest on. */
public class RectTest {

    @Test
    public void containsIsExclusiveOnEveryEdge() {
        Rect r = new Rect(10, 20, 30, 40, 7); // x 10..40, y 20..60
        assertTrue(r.contains(11, 21));
        assertTrue(r.contains(39, 59));
        // Each rejected point lies on exactly one edge, while its other coordinate is inside.
        assertFalse(r.contains(10, 30));
        assertFalse(r.contains(40, 30));
        assertFalse(r.contains(20, 20));
        assertFalse(r.contains(20, 60));
    }
}
