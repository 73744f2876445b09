/*
 * Raises a Mowu horde the same way the purge incident test does, then waits for a wandering
 * cultivator of the purge squad to arrive. Once that hunter is ordered to target an ordinary
 * cultivator, it must have dropped that target one tick later. The hunter is then saved wearing a
 * high-tier zhengdao_crown and loaded into a fresh entity. Once its join-level event is posted,
 * the copy must wear a Yaobai set piece of the same tier. Afterwards every entity near the site
 * except server players is discarded.
 */
package com.teldavo.cultivation.fumo;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** The Purge squad's officers: on duty each takes its orders (a hunter no bystander); one read back from disk trades a Qingcen uniform for Yaobai. */
class FumoSquadOrdersTest {
    @Test
    void anArrivedHunterLetsABystanderGoAndALoadedOfficerWearsYaobai() {
        Launcher host = TestHost.get();
        BlockPos centre = new BlockPos(17850, 64, 100);
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-8, -1, -8), centre.m_7918_(8, -1, 8))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 3);
        }
        List<MowuEntity> horde = new ArrayList<>();
        // The 64-block box is both where the hunter is searched for and what the cleanup empties.
        AABB around = new AABB(centre).m_82400_(64);
        try {
            for (int i = 0; i < 10; i++) {
                MowuEntity mowu = ModEntities.MOWU.get().m_20615_(host.level);
                mowu.m_6034_(centre.m_123341_() + (i % 5) * 2 + 0.5, 64, centre.m_123343_() + (i / 5) * 2 + 0.5);
                host.level.m_7967_(mowu);
                horde.add(mowu);
            }
            for (MowuEntity mowu : horde) {
                // Same arithmetic as in the purge test: each Mowu's value plus (id & 63) lands on
                // a multiple of 60, and is at least 60.
                mowu.f_19797_ = Math.floorMod(-(mowu.m_19879_() & 63), 60) + 60;
                MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(mowu));
            }
            WanderingCultivatorEntity hunter = null;
            // Ticks the host up to 600 times, and after each tick looks in the box for a
            // cultivator that is on duty and holds a nonzero slot.
            for (int i = 0; i < 600 && hunter == null; i++) {
                host.tick(1);
                hunter = host.level.m_6443_(WanderingCultivatorEntity.class, around,
                        n -> FumoSquad.onDuty(n) && FumoPurgeService.slot(n) != 0).stream().findFirst().orElse(null);
            }
            assertNotNull(hunter, "a hunter of the squad arrives");
            host.tick(20);
            WanderingCultivatorEntity bystander = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            // The bystander appears two blocks east of the hunter, at the hunter's height.
            bystander.m_6034_(hunter.m_20185_() + 2, hunter.m_20186_(), hunter.m_20189_());
            host.level.m_7967_(bystander);
            // The target is forced by hand, and after one tick the hunter's own target must be
            // something other than the bystander.
            hunter.m_6710_(bystander);
            host.tick(1);
            assertNotSame(bystander, hunter.m_5448_(), "no quarry of its orders, the bystander is let go");

            // Saved in an old Qingcen crown and read back from disk, as a chunk reload brings it.
            hunter.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.armorItem("zhengdao_crown", ItemTier.HIGH).get()));
            // Writes the crowned hunter into a tag and discards it, so only the loaded copy
            // remains in play.
            CompoundTag saved = hunter.m_20240_(new CompoundTag());
            hunter.m_146870_();
            WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            loaded.m_20258_(saved);
            // The true flag marks this join as a load from disk, which is the case the uniform
            // change is checked for.
            MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(loaded, host.level, true));
            // The cast assumes the loaded head item is still a SetArmorItem; any other item ends
            // the test here with a ClassCastException.
            SetArmorItem crown = (SetArmorItem) loaded.m_6844_(EquipmentSlot.HEAD).m_41720_();
            assertTrue(crown.equipmentSet() == EquipmentSet.YAOBAI && crown.tier() == ItemTier.HIGH, "read back from disk it wears Yaobai");
        } finally {
            horde.forEach(MowuEntity::m_146870_);
            // Server players are left out so the host player survives the sweep.
            host.level.m_6443_(Entity.class, around, e -> !(e instanceof net.minecraft.server.level.ServerPlayer)).forEach(Entity::m_146870_);
            for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-8, -1, -8), centre.m_7918_(8, -1, 8))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
