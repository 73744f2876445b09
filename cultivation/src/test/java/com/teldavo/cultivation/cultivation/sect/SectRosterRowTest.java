/*
 * Sets the host player's bone age to 40.6, joins him to an isolated sect, and finds his own row in
 * the sect snapshot by UUID. ageDays must read 40.0, with the fraction dropped, and lifespanDays
 * must equal LifespanHelper.lifespanCap for the same data. His cultivation data is serialized
 * before the change and restored in finally, so the new bone age does not stay on host.player.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

/** The sect screen's roster shows a player member his panel's bone age, in whole years, and his real lifespan cap. */
class SectRosterRowTest {
    @Test
    void aPlayersRowCarriesHisFlooredBoneAgeAndLifespanCap() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(
                host.level, 9_607_703L, new BlockPos(96_500, 64, 40), false, 32);
        try {
            data.setBoneAge(40.6D);
            sects.joinPlayer(host.player, sect.id);
            CompoundTag row = ownRow(sects.snapshot(host.player, null), host);
            assertEquals(40.0D, row.m_128459_("ageDays"));
            assertEquals(LifespanHelper.lifespanCap(data), row.m_128451_("lifespanDays"));
        } finally {
            sects.removeGeneratedSectRecordForGameTest(sect.id);
            data.deserializeNBT(saved);
        }
    }

    /**
     * ownRow walks the members list and returns the first entry whose uuid matches the host
     * player; if none matches, the test fails with an AssertionError.
     */
    private static CompoundTag ownRow(CompoundTag snapshot, Launcher host) {
        ListTag members = snapshot.m_128437_("members", 10);
        for (int i = 0; i < members.size(); i++) {
            if (members.m_128728_(i).m_128342_("uuid").equals(host.player.m_20148_())) return members.m_128728_(i);
        }
        throw new AssertionError("the player has no row");
    }
}
