/*
 * Covers MengPoEntity's authored setup and how it upgrades saves that lack it. The first test
 * binds one Meng Po to a bridge, runs m_6518_ with MobSpawnType.STRUCTURE and checks her race,
 * bloodline, origin, realm, techniques, staff, chest gear and stock. It then saves her without the
 * MengPoLoadoutRevision key and loads that tag into a second entity. After two ticks the staff
 * must be back, an added stack kept and the revision set to 1. The second test checks her pools
 * across a reload and after the staff is moved into the pack.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Meng Po at her bridge is the authored one, and an old save without her loadout gets it on its first tick. */
class MengPoLoadoutTest {

    @Test
    void mengPoIsBornAuthoredAndAnOldSaveIsSeededOnceOnARealTick() {
        Launcher host = TestHost.get();
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        MengPoEntity old = ModEntities.MENG_PO.get().m_20615_(host.level);
        try {
            BlockPos home = new BlockPos(94020, 61, 20);
            mengPo.m_20219_(home.m_252807_());
            // The bridge is bound first and the spawn hook runs afterwards, and the checks that
            // follow read the result of both.
            mengPo.bindBridge(host.level, home.m_6625_(3), home);
            mengPo.m_6518_(host.level, host.level.m_6436_(home), MobSpawnType.STRUCTURE, null, null);
            assertTrue(mengPo.race() == Race.WU && mengPo.getWuBloodline() == WuBloodline.ANCESTRAL
                    && mengPo.getInnateOrigin() == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE, "a Wu of the ancestral blood");
            assertTrue(mengPo.getRealm() == Realm.QUASI_SAINT && mengPo.getSubStage() == SubStage.PEAK);
            // The list of equipped technique ids must equal MengPoLoadout.TECHNIQUES exactly, in
            // the same order.
            assertEquals(MengPoLoadout.TECHNIQUES, mengPo.getEquippedTechniqueIds(), "her nine arts, Eight-Nine the main");
            assertTrue(mengPo.getCultivationTreasureSlot(0).m_150930_(ModItems.MENG_PO_STAFF.get()), "the staff in her weapon slot");
            assertFalse(mengPo.m_6844_(EquipmentSlot.CHEST).m_41619_());
            assertEquals(32, mengPo.m_35311_().m_18947_(ModItems.PILL_QI_RECOVERY_IMMORTAL.get()), "her stock");

            CompoundTag saved = mengPo.m_20240_(new CompoundTag());
            // Only the revision key is removed, so the tag still holds everything else she carried
            // while looking unseeded.
            saved.m_128473_("MengPoLoadoutRevision");
            old.m_20258_(saved);
            // Emptying slot 0 after loading gives the seeding something visible to restore.
            old.trySetCultivationEquipmentSlot(0, ItemStack.f_41583_);
            // A stack of 3 is added to the pack before the first tick, and the check further down
            // shows that seeding keeps it.
            old.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 3));
            old.m_6034_(94024.5, 61, 20.5);
            host.level.m_7967_(old);
            // The entity is added to the level before the host ticks twice, so the seeding under
            // test is the one done by a tick and not by the load.
            host.tick(2);
            assertTrue(old.getCultivationTreasureSlot(0).m_150930_(ModItems.MENG_PO_STAFF.get()), "the tick seeds the loadout");
            assertEquals(3, old.m_35311_().m_18947_(Items.f_42415_), "a gift is kept");
            // Reading 1 back from a fresh save shows the seeding was recorded in the entity's
            // saved data.
            assertEquals(1, old.m_20240_(new CompoundTag()).m_128451_("MengPoLoadoutRevision"), "once");
        } finally {
            // Both entities are removed in finally, even when an assertion fails.
            mengPo.m_146870_();
            old.m_146870_();
        }
    }

    @Test
    void herFormalStaffWidensHerPoolsOnlyFromItsSlotAndAReloadKeepsHerWounds() {
        Launcher host = TestHost.get();
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        MengPoEntity loaded = ModEntities.MENG_PO.get().m_20615_(host.level);
        try {
            BlockPos home = new BlockPos(94030, 61, 30);
            mengPo.m_20219_(home.m_252807_());
            mengPo.m_6518_(host.level, host.level.m_6436_(home), MobSpawnType.STRUCTURE, null, null);
            // Health and max qi are read after the spawn call, while the staff sits in slot 0.
            float health = mengPo.m_21233_();
            long qi = mengPo.getMaxQi();
            // Setting 37 percent of the maximum, for example 37 of 100, means a reload that
            // refilled health would fail the next check.
            mengPo.m_21153_(health * 0.37F);
            // The second entity is loaded straight from her saved tag, with no spawn call of its
            // own.
            loaded.m_20258_(mengPo.m_20240_(new CompoundTag()));
            assertEquals(health, loaded.m_21233_(), 0.01F, "the staff's health stands again on a reload");
            assertEquals(health * 0.37F, loaded.m_21223_(), 0.01F, "and the wounds are kept");
            assertEquals(qi, loaded.getMaxQi());

            ItemStack staff = mengPo.getCultivationTreasureSlot(0);
            mengPo.trySetCultivationEquipmentSlot(0, ItemStack.f_41583_);
            // The staff goes from slot 0 into the pack.
            mengPo.m_35311_().m_19173_(staff);
            // refresh is called after the move, so the pools are read in the new state.
            MengPoStaffRules.refresh(mengPo);
            // The old maximum must equal the new one times the multiplier; with a multiplier of 2,
            // a health of 200 would become 100. The tolerances of 1 and 3 allow for rounding.
            assertEquals(health, mengPo.m_21233_() * MengPoStaffRules.POOL_MULTIPLIER, 1.0F, "a staff in the pack gives nothing");
            assertEquals(qi, mengPo.getMaxQi() * MengPoStaffRules.POOL_MULTIPLIER, 3.0D);
        } finally {
            mengPo.m_146870_();
            loaded.m_146870_();
        }
    }
}
