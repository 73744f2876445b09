/*
 * Checks the floating sect repair command and its entry points with no island nearby. Both check
 * and apply report no registered island within 160 blocks, and a direct repair or initialize on an
 * empty site tag is refused.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class FloatingSectMechanismRepairTest {
    @Test
    void theRepairCommandNeedsANearbyOriginalIslandAndRefusesOtherSites() {
        Launcher host = TestHost.get();
        // Read and ignored here, so the checks below look at the output of the commands that
        // follow.
        TestHost.output();
        // The command returns 0 when no island is in range.
        assertEquals(0, host.command("floatingsectrepair check"));
        assertTrue(TestHost.output().contains("No registered Dan Palace floating island within 160 blocks."));
        assertEquals(0, host.command("floatingsectrepair apply"));
        assertTrue(TestHost.output().contains("No registered Dan Palace floating island"));

        // An empty tag is not an original island, so a repair with apply set is refused with that
        // reason.
        FloatingSectMechanismRepair.Result refused = FloatingSectMechanismRepair.repair(host.level, new CompoundTag(), true);
        assertFalse(refused.ready());
        assertEquals("Not an original Dan Palace island", refused.reason());
        assertFalse(FloatingSectMechanismRepair.initialize(host.level, new CompoundTag()), "nothing to wake on a site that is not an island");
    }
}
