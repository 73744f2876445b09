/*
 * Feeds a pose state timestamped observations and checks the clip picked after each. One test
 * covers a whole jump, from takeoff through rise, glide and fall to landing and idle. The other
 * covers an air dash outranking a glide and giving way to a double jump, NaN input being refused,
 * and clear returning idle.
 */
package com.teldavo.cultivation.client.animation.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class QinggongPoseStateTest {
    @Test
    void theClipFollowsTakeoffGlideAndLanding() {
        QinggongPoseState pose = new QinggongPoseState();
        pose.observe(true, 0, false, 0.0D, 0.0F, false);
        assertEquals("idle", pose.clip());
        pose.observe(false, 1, false, 0.4D, 0.1F, false);
        assertEquals("takeoff", pose.clip());
        pose.observe(false, 0, false, 0.2D, 0.5F, false);
        assertEquals("takeoff", pose.clip(), "the takeoff plays out for 0.94 s");
        pose.observe(false, 0, false, 0.2D, 1.1F, false);
        // Takeoff began at 0.1, so it lasts until about 1.04 (0.1 + 0.94): at 0.5 it still plays,
        // and at 1.1 it has given way to rise.
        assertEquals("rise", pose.clip());
        pose.observe(false, 0, true, -0.1D, 1.2F, false);
        assertEquals("glide_enter", pose.clip());
        pose.observe(false, 0, true, -0.1D, 1.6F, false);
        assertEquals("glide", pose.clip());
        pose.observe(false, 0, false, -0.5D, 1.7F, false);
        assertEquals("fall", pose.clip());
        pose.observe(true, 0, false, 0.0D, 1.8F, false);
        assertEquals("land", pose.clip());
        pose.observe(true, 0, false, 0.0D, 2.0F, false);
        assertEquals("land", pose.clip(), "the landing holds 0.46 s");
        pose.observe(true, 0, false, 0.0D, 2.3F, false);
        // Landing began at 1.8 and holds until 2.26, so 2.0 is still land and 2.3 is idle.
        assertEquals("idle", pose.clip());
    }

    @Test
    void anAirDashOutranksJumpsUntilItEndsAndBadInputIsRefused() {
        QinggongPoseState pose = new QinggongPoseState();
        pose.observe(false, 0, false, true, false, 0.0D, 0.0F, false);
        assertEquals("air_dash", pose.clip());
        pose.observe(false, 0, true, false, false, 0.0D, 0.5F, false);
        // Only the third flag changes, yet the clip stays air_dash.
        assertEquals("air_dash", pose.clip());
        pose.observe(false, 2, false, false, false, 0.0D, 0.6F, false);
        assertEquals("double_jump", pose.clip());
        assertThrows(IllegalArgumentException.class, () -> pose.observe(true, 0, false, Double.NaN, 1.0F, false));
        pose.clear();
        assertEquals("idle", pose.clip());
    }
}
