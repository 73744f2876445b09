/*
 * Checks the pure arithmetic in DongtianRules: the island radius a realm earns, and the slot grid
 * that maps slots to island centres and coordinates back to slots.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The island grid and the radius a cultivator's realm earns. */
class DongtianRulesTest {
    @Test
    void radiusGrowsWithTheMajorRealm() {
        // Null and Mortal share the minimum of 8. Past that the radius is 16 per major rank above
        // the first, and both immortal realms checked give 160.
        assertEquals(8, DongtianRules.radius((Realm) null));
        assertEquals(8, DongtianRules.radius(Realm.MORTAL));
        assertEquals(16 * (Realm.GOLDEN_CORE.majorRank() - 1), DongtianRules.radius(Realm.GOLDEN_CORE));
        assertEquals(160, DongtianRules.radius(Realm.LOOSE_IMMORTAL));
        assertEquals(160, DongtianRules.radius(Realm.TRUE_IMMORTAL));
    }

    @Test
    void slotsMapToCentresAndBackAndTheSquareIsHalfOpen() {
        assertEquals(new BlockPos(512, 97, 512), DongtianRules.center(1025));
        // Slot 1025 is centred on x 512, z 512, and its square runs from 256 below to 255 above
        // the centre. So x 767 and z 256 still map to 1025, and x -257 maps to no slot.
        assertEquals(1025, DongtianRules.slotAt(512 + 255, 512 - 256));
        assertEquals(-1, DongtianRules.slotAt(-257, 0));
        assertThrows(IllegalArgumentException.class, () -> DongtianRules.center(DongtianRules.MAX_SLOTS));
        // inside is half open: centre - r counts, centre + r does not, and a radius of 0 contains
        // nothing.
        assertTrue(DongtianRules.inside(1025, 16, 512 - 16, 512 + 15.9));
        assertFalse(DongtianRules.inside(1025, 16, 512 + 16, 512));
        assertFalse(DongtianRules.inside(1025, 0, 512, 512));
    }
}
