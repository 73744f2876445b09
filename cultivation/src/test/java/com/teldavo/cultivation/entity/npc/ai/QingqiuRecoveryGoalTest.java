/*
 * Replaces the level's saved data under REGISTER with a one-site QingqiuSettlementData loaded from
 * a hand-built tag. It then lays the corpse of a fallen cultivator 20 blocks from a resident's
 * home, tags the corpse with the site, and spawns the resident through QingqiuSettlementNpc.spawn.
 * After two ticks, the resident's navigation destination must be the corpse's block position. The
 * original settlement data is fetched first and put back in finally.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuWarehouse;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A Qingqiu resident goes out for the corpse of one of its settlement, through its own goals. */
class QingqiuRecoveryGoalTest {
    /**
     * The key in m_8895_ under which the test writes its replacement settlement data and later
     * restores the original.
     */
    private static final String REGISTER = "teldavo_cultivation_qingqiu_settlements";

    @Test
    void aResidentHeadsForItsSettlementsCorpse() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(32_700, 70, 100);
        BlockPos home = core.m_7918_(4, 0, 0);
        CompoundTag record = new CompoundTag(); // the settlement's record: its warehouse door is the delivery post
        // Positions are stored as longs from m_121878_, both in this register record and in the
        // site tag below.
        record.m_128356_("Site", core.m_121878_());
        record.m_128356_("WarehouseDoor", core.m_7918_(-6, 0, 0).m_121878_());
        ListTag sites = new ListTag();
        sites.add(record);
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("Sites", sites);
        // original is fetched before the replacement so finally can restore it.
        QingqiuSettlementData original = QingqiuSettlementData.get(host.level);
        host.level.m_8895_().m_164855_(REGISTER, QingqiuSettlementData.load(saved));

        // A name-based UUID from a fixed string gives the resident the same id on every run, and
        // m_8791_ uses that id to find it.
        UUID id = UUID.nameUUIDFromBytes("h2:qingqiu-recovery-resident".getBytes());
        CompoundTag site = new CompoundTag();
        site.m_128356_("Site", core.m_121878_());
        site.m_128356_("Core", core.m_121878_());
        site.m_128356_("Home", home.m_121878_());
        site.m_128405_("Radius", 64);
        site.m_128362_("Id", id);
        // RESIDENT picks the role; the routine test uses GUARD with the same tag layout.
        site.m_128359_("Role", "RESIDENT");
        WanderingCultivatorEntity resident = null;
        WanderingCultivatorEntity fallen = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            // One item is queued on the fallen cultivator so there is loot to move; the assertion
            // two lines down requires moveDeathLootToCorpse to succeed.
            fallen.addCultivationLoadoutRecoveryForGameTest(new ItemStack(Items.f_42383_));
            corpse.m_6034_(home.m_123341_() + 20.5, home.m_123342_(), home.m_123343_() + 0.5);
            corpse.setupNpcCorpse(fallen);
            assertTrue(fallen.moveDeathLootToCorpse(corpse));
            // CORPSE_SITE holds the same core long as the register's Site, which ties the corpse
            // to this settlement.
            corpse.getPersistentData().m_128356_(QingqiuWarehouse.CORPSE_SITE, core.m_121878_());
            host.level.m_7967_(corpse);
            // spawn reports whether the resident was placed; the cast after it relies on m_8791_
            // finding id.
            assertTrue(QingqiuSettlementNpc.spawn(host.level, site));
            resident = (WanderingCultivatorEntity) host.level.m_8791_(id);
            host.tick(2);
            assertEquals(corpse.m_20183_(), resident.m_21573_().m_26567_(), "the resident goes for the corpse");
        } finally {
            if (resident != null) resident.m_146870_();
            corpse.m_146870_();
            // The saved data is restored even when an assertion fails, so later tests see the
            // level's own settlements.
            host.level.m_8895_().m_164855_(REGISTER, original);
        }
    }
}
