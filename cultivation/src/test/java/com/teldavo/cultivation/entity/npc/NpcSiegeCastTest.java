/*
 * Drives a WanderingCultivatorEntity as a siege raider against a sect protection dome, built from
 * a formation core plate and one flag, by registering a campaign and a unit in DemonSiegeData by
 * hand. The first test follows the Sky Splitting Sword Aura: it channels first, then within
 * fullChargeTicks releases one mega aura outside every protection sphere. The caster pays
 * projectedQiCost while the plate's Qi is untouched. After CAST_INTERVAL a new charge starts, and
 * a stun breaks it without a late release. The second test counts SwordAuraEntity arrivals through
 * a Forge listener to check the cadence of a sect-hall aura. Both tests undo the siege records,
 * entities and blocks in finally.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBreach;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A siege commander's charged art at a dome: it charges as a player's does and goes off at full charge outside the dome; a stun breaks it. */
class NpcSiegeCastTest {

    @Test
    void aChargedArtAtTheDomeChargesThenReleasesOutsideItAndAStunBreaksTheCharge() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        // The core and flag stand two blocks apart in z, each on a block placed beneath it.
        BlockPos core = new BlockPos(94400, 70, 50);
        BlockPos flag = new BlockPos(94400, 70, 52);
        // A WAVES-phase campaign with its camp 30 blocks east of the core. The target's box
        // reaches 20 blocks out horizontally and 40 vertically from the core, and the target is
        // stored in its saved form.
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        campaign.phase = DemonSiegeData.Phase.WAVES;
        campaign.camp = new BlockPos(94430, 70, 50);
        campaign.target = new DemonSiegeTarget("sect:h6-siege-cast", Component.Serializer.m_130703_(Component.m_237113_("H6")),
                "minecraft:overworld", core, 20, new AABB(core).m_82377_(20.0, 40.0, 20.0)).save();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            host.level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            // The flag is registered with the value 4, and configuration must succeed, or there is
            // no dome for the art to be aimed at.
            assertTrue(plate.configureGeneratedSectArray("h6 siege cast", Map.of(flag, 4), 4));
            // 12 blocks east of the core, on the camp's side, and with gravity off so the NPC's
            // height holds steady.
            npc.m_6034_(94412.5, 70.0, 50.5);
            npc.m_20242_(true);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
            npc.forceLearnSpellForGameTest(Spell.SKY_SPLITTING_SWORD_AURA);
            // A million Qi, so cost never stops a cast and the exact drop can be compared below.
            npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
            host.level.m_7967_(npc);
            // Registering the campaign first and then a RAIDER unit keyed by the NPC's UUID is
            // what makes the siege logic treat this NPC as one of the campaign's attackers.
            data.campaigns.put(campaign.leaderId, campaign);
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(), campaign.leaderId, campaign.battleId,
                    DemonSiegeData.Role.RAIDER, "minecraft:overworld", npc.m_20183_()));
            // Snapshot of the dome's Qi, so the check after release can show that charging and
            // releasing drew nothing from the plate.
            long domeQi = plate.getCurrentQi();
            // Search box 24 blocks around the core, wide enough to include the caster 12 blocks
            // away.
            AABB around = new AABB(core).m_82400_(24.0D);

            // After two ticks the NPC must be channeling with no aura yet, which shows the art is
            // charged rather than cast at once.
            host.tick(2);
            assertTrue(npc.isNpcSiegeCombatChanneling(), "the art is charged first");
            assertTrue(host.level.m_45976_(SkySplittingSwordAuraEntity.class, around).isEmpty());
            List<SkySplittingSwordAuraEntity> auras = List.of();
            // Ticks at most fullChargeTicks + 1 times and stops as soon as any aura is found, so a
            // release that arrives too late ends the loop with an empty list.
            for (int t = 0; t <= NpcCombatChannelController.fullChargeTicks(Spell.SKY_SPLITTING_SWORD_AURA) && auras.isEmpty(); t++) {
                host.tick(1);
                auras = host.level.m_45976_(SkySplittingSwordAuraEntity.class, around);
            }
            assertEquals(1, auras.size(), "a full charge releases one aura");
            SkySplittingSwordAuraEntity aura = auras.get(0);
            assertTrue(aura.isMega() && aura.getOwnerEntity(host.level) == npc);
            // The aura's position is checked against every protection sphere, so a launch from
            // inside any part of the dome fails.
            for (FormationCorePlateBlockEntity.FormationSphere sphere : plate.getSectProtectionSpheres()) {
                assertFalse(sphere.contains(aura.m_20185_(), aura.m_20186_(), aura.m_20189_()), "launched outside the dome");
            }
            // The Qi drop must equal the projected cost of the charged cast. With 1,000,000 Qi, a
            // cost of 120 would leave 999,880.
            assertEquals(1_000_000L - NpcCombatChannelController.projectedQiCost(npc, Spell.SKY_SPLITTING_SWORD_AURA),
                    npc.getCurrentQi(), "the caster pays the player's charge");
            assertEquals(domeQi, plate.getCurrentQi(), "the dome pays only when the aura strikes it");
            // The first aura is removed so the final search below can only find an aura from a
            // later cast.
            aura.m_146870_();

            // Waiting one cast interval lets the bombardment begin its next charge.
            host.tick(DemonSiegeBombardment.CAST_INTERVAL);
            assertTrue(npc.isNpcSiegeCombatChanneling(), "the next charge begins");
            // The stun is applied while the NPC is channeling, and one tick is enough for the
            // charge to be dropped.
            npc.m_7292_(new MobEffectInstance(ModEffects.PALM_THUNDER_STUN.get(), 200));
            host.tick(1);
            assertFalse(npc.isNpcSiegeCombatChanneling(), "a stun breaks the charge");
            // Waits longer than a full charge, so a charge that survived the stun, or one started
            // during it, would have released by now.
            host.tick(NpcCombatChannelController.fullChargeTicks(Spell.SKY_SPLITTING_SWORD_AURA) + 2);
            assertTrue(host.level.m_45976_(SkySplittingSwordAuraEntity.class, around).isEmpty(),
                    "nothing goes off late, and nothing new is charged while stunned");
        } finally {
            // Cleanup clears the bombardment and breach state for the NPC, then removes its unit
            // and campaign. DemonSiegeData is fetched from the server, so these records would
            // otherwise remain in place for later tests.
            DemonSiegeBombardment.cancel(npc);
            DemonSiegeBreach.release(npc);
            data.units.remove(npc.m_20148_());
            data.campaigns.remove(campaign.leaderId);
            npc.m_146870_();
            // plate stays null if the setup failed before the block entity was read, so
            // onBlockRemoved runs only on a real plate.
            if (plate != null) {
                plate.onBlockRemoved();
            }
            // Each block placed, including the two supports, is overwritten, and one tick lets the
            // changes apply.
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }

    @Test
    void aSwordAuraTaughtInTheSectHallStrikesTheDomeOnlyOnItsCadence() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        BlockPos core = new BlockPos(94460, 70, 50);
        BlockPos flag = new BlockPos(94460, 70, 52);
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        campaign.phase = DemonSiegeData.Phase.WAVES;
        campaign.camp = new BlockPos(94490, 70, 50);
        campaign.target = new DemonSiegeTarget("sect:h6-siege-aura", Component.Serializer.m_130703_(Component.m_237113_("H6")),
                "minecraft:overworld", core, 20, new AABB(core).m_82377_(20.0, 40.0, 20.0)).save();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // Collects the UUID of every SwordAuraEntity that joins a level while the listener is
        // registered, so each launched aura counts once.
        List<UUID> auras = new java.util.ArrayList<>();
        java.util.function.Consumer<net.minecraftforge.event.entity.EntityJoinLevelEvent> count = event -> {
            if (event.getEntity() instanceof com.teldavo.cultivation.entity.SwordAuraEntity) auras.add(event.getEntity().m_20148_());
        };
        // The listener goes on the global Forge bus and is unregistered first thing in finally, so
        // it does not keep counting after this test.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false,
                net.minecraftforge.event.entity.EntityJoinLevelEvent.class, count);
        FormationCorePlateBlockEntity plate = null;
        try {
            host.level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("h6 siege aura", Map.of(flag, 4), 4));
            // Far enough out that its walk to the whole shell does not reach striking range within the test's ticks.
            npc.m_6034_(94478.5, 70.0, 50.5);
            npc.m_20242_(true);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
            // Learning through the sect hall must report success. This is the only way the spell
            // is given here, unlike the forced learning in the first test.
            assertTrue(npc.learnSectHallSpell(Spell.SWORD_AURA), "a cultivator can be taught the aura");
            npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
            host.level.m_7967_(npc);
            data.campaigns.put(campaign.leaderId, campaign);
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(), campaign.leaderId, campaign.battleId,
                    DemonSiegeData.Role.RAIDER, "minecraft:overworld", npc.m_20183_()));
            // The first aura must appear within two ticks, then none more by tick 20, and a second
            // by tick 30. This places the cadence after 18 ticks and by 28 ticks after the first
            // strike.
            host.tick(2);
            assertEquals(1, auras.size(), "the aura strikes at the dome");
            host.tick(18);
            assertEquals(1, auras.size(), "not again before its cadence");
            host.tick(10);
            assertEquals(2, auras.size(), "and again once it has run");
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(count);
            DemonSiegeBombardment.cancel(npc);
            DemonSiegeBreach.release(npc);
            data.units.remove(npc.m_20148_());
            data.campaigns.remove(campaign.leaderId);
            npc.m_146870_();
            // Any sword auras still in flight within 30 blocks of the core are removed, including
            // ones already launched at the dome.
            for (var entity : host.level.m_45976_(com.teldavo.cultivation.entity.SwordAuraEntity.class, new AABB(core).m_82400_(30.0D))) {
                entity.m_146870_();
            }
            if (plate != null) {
                plate.onBlockRemoved();
            }
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
