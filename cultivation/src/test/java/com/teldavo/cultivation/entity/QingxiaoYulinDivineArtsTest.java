/*
 * Sets the host player's spirit root to heavenly earth and compares the damage
 * QingxiaoYulinDivineArts gives the howl, the halo and the quake. All three must match within
 * 1.0E-4. The earth root must therefore not raise the quake above the other two.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The Qingxiao arts are element-less: an earth root favours none of the three, the quake included. */
class QingxiaoYulinDivineArtsTest {
    @Test
    void anEarthRootGivesTheQuakeNoMoreThanTheHowlAndTheHalo() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setSpiritRoot(SpiritRoot.HEAVENLY_EARTH);
        // The howl's damage is the baseline that the other two arts must equal.
        float howl = QingxiaoYulinDivineArts.damage(host.player, Spell.QINGXIAO_HOWL);
        assertEquals(howl, QingxiaoYulinDivineArts.damage(host.player, Spell.YULIN_HALO), 1.0E-4F);
        assertEquals(howl, QingxiaoYulinDivineArts.damage(host.player, Spell.TAYUN_QUAKE), 1.0E-4F);
    }
}
