/*
 * Checks the EXPERIENCE_ATTRACTION spell on the host player over real ticks. Once the spell is
 * learned and enabled at QI_REFINING, an orb ten blocks away gets a velocity of length 0.65 toward
 * the player and one thirty blocks away stays still. Qi is charged once per twenty-tick window.
 * Both orbs are discarded, and the position and cultivation data are restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ExperienceAttractionTest {
    @Test
    void aPlayerWithTheSpellPullsNearbyOrbsAndPaysOneFeePerWindow() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        ExperienceOrb near = new ExperienceOrb(new EntityType<ExperienceOrb>(), host.level);
        ExperienceOrb far = new ExperienceOrb(new EntityType<ExperienceOrb>(), host.level);
        try {
            // Player, near orb and far orb share y and z, so the only distance is along x: 10 to
            // the near orb and 30 to the far one.
            host.player.m_6034_(14100.0D, 70.0D, 100.0D);
            near.m_6034_(14110.0D, 70.0D, 100.0D);
            far.m_6034_(14130.0D, 70.0D, 100.0D);
            host.level.m_7967_(near);
            host.level.m_7967_(far);
            host.tick(2);
            // Two ticks without the spell leave the near orb's velocity at exactly zero, the
            // baseline for the checks below.
            assertEquals(Vec3.f_82478_, near.m_20184_(), "without the spell no orb moves");

            data.setRealm(Realm.QI_REFINING);
            data.learnSpell(Spell.EXPERIENCE_ATTRACTION);
            data.setSpellEnabled(Spell.EXPERIENCE_ATTRACTION, true);
            // The fee comes from TechniqueBonusHelper on a base cost of 1, so the test follows any
            // technique multiplier; qi is set ten above it, so one charge leaves exactly 10.
            long fee = TechniqueBonusHelper.applySpellQiCostMultiplier(host.player, Spell.EXPERIENCE_ATTRACTION, 1L);
            data.setCurrentQi(fee + 10L);
            host.tick(2);
            // The player sits at lower x, so moving toward it means a negative x velocity.
            assertTrue(near.m_20184_().f_82479_ < 0.0D, "the near orb flies toward the player");
            assertEquals(0.65D, near.m_20184_().m_82553_(), 1.0E-6D, "at full speed from ten blocks away");
            assertEquals(Vec3.f_82478_, far.m_20184_(), "beyond twenty blocks an orb is left alone");
            assertEquals(10L, data.getCurrentQi());
            host.tick(10);
            // The first 2 ticks plus these 10 make 12, still inside the twenty-tick window, so no
            // second fee is taken.
            assertEquals(10L, data.getCurrentQi(), "one fee buys a twenty-tick window");
        } finally {
            near.m_146870_();
            far.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
