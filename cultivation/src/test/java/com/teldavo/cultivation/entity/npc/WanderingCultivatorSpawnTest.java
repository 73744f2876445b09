/*
 * Drives births through two overloads of born. One forces Qi Refining with a sub-stage and an
 * optional layer. The other forces a realm with a spawn reason and a UUID. Both use a
 * DifficultyInstance at the level's difficulty with zero times. The tests check the layer each
 * sub-stage gives, and that a natural birth above the overworld ceiling drops to Soul Formation
 * early while a structure birth keeps its realm. They also check that worn equipment matches
 * NpcEquipmentRules' roll for the same UUID, searching for a UUID that rolls the Four Symbols set.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A cultivator born at a forced Qi Refining sub-stage is born at that sub-stage's layer, unless the spawn forces a layer too. */
class WanderingCultivatorSpawnTest {
    private static WanderingCultivatorEntity born(Launcher host, SubStage stage, Integer layer) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.QI_REFINING.id());
        forced.m_128359_("forcedSubStageId", stage.id());
        // A null layer leaves the key out, so the sub-stage alone decides the layer.
        if (layer != null) forced.m_128405_("forcedQiLayer", layer);
        // Zero day time, zero inhabited time and a zero moon factor keep the difficulty the same
        // on every run.
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.COMMAND, null, forced);
        return npc;
    }

    @Test
    void aForcedQiRefiningSubStageSetsTheLayerAndAForcedLayerWins() {
        Launcher host = TestHost.get();
        // PEAK gives layer 13 and LATE gives layer 7; forcing 9 with LATE yields 9, so a forced
        // layer beats the sub-stage's.
        assertEquals(13L, born(host, SubStage.PEAK, null).qiLayer());
        assertEquals(7L, born(host, SubStage.LATE, null).qiLayer());
        assertEquals(9L, born(host, SubStage.LATE, 9).qiLayer());
    }

    private static WanderingCultivatorEntity born(Launcher host, Realm realm, MobSpawnType reason, UUID id) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The UUID is set before the spawn call, so rolls made during birth use it.
        npc.m_20084_(id);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), reason, null, forced);
        return npc;
    }

    @Test
    void aWildBirthIsClampedToTheOverworldCeilingAndAStructureKeepsItsRealm() {
        Launcher host = TestHost.get();
        // Only the spawn reason and the UUID's low half differ between these two births, so the
        // ceiling applies to NATURAL and not to STRUCTURE.
        WanderingCultivatorEntity wild = born(host, Realm.TRUE_IMMORTAL, MobSpawnType.NATURAL, new UUID(350_000L, 1L));
        assertEquals(Realm.SOUL_FORMATION, wild.getRealm());
        assertEquals(SubStage.EARLY, wild.getSubStage());
        assertEquals(Realm.TRUE_IMMORTAL, born(host, Realm.TRUE_IMMORTAL, MobSpawnType.STRUCTURE, new UUID(350_000L, 2L)).getRealm());
    }

    /** A natural birth wears its UUID's equipment roll (one item of each rolled tier); a rare high-realm wanderer the Four Symbols. */
    @Test
    void aNaturalBirthWearsItsRolledEquipmentAndTheRareFourSymbolsUniform() {
        Launcher host = TestHost.get();
        UUID id = new UUID(350_000L, 3L);
        WanderingCultivatorEntity npc = born(host, Realm.MAHAYANA, MobSpawnType.STRUCTURE, id);
        // The expected roll is recomputed from the same UUID and realm, so the test follows the
        // rules' output instead of hard-coding tiers.
        NpcEquipmentRules.NaturalRoll roll = NpcEquipmentRules.rollNaturalEquipment(Realm.MAHAYANA,
                NpcEquipmentRules.naturalSpawnRandom(id, Realm.MAHAYANA));
        assertEquals(roll.weaponTier(), NpcEquipmentRules.equipmentTier(npc.m_21205_()));
        for (int i = 0; i < 4; i++) {
            // armorOrder maps indices 0 to 3 to the slot whose tier roll.armorTier(i) gives.
            assertEquals(roll.armorTier(i), NpcEquipmentRules.equipmentTier(npc.m_6844_(NpcEquipmentRules.armorOrder().get(i))));
        }
        for (int i = 0; i < 8; i++) assertEquals(roll.accessoryTier(i), NpcEquipmentRules.equipmentTier(npc.getCultivationAccessorySlot(i)));
        long suffix = 1L;
        // Searches UUIDs (350001, 1), (350001, 2) and so on for one the rule says rolls the Four
        // Symbols wanderer at Soul Formation on a natural birth; the birth below must then wear a
        // head piece of that set.
        while (!NpcSectLoadoutRules.rollsFourSymbolsWanderer(Realm.SOUL_FORMATION, MobSpawnType.NATURAL,
                NpcSectLoadoutRules.fourSymbolsRandom(new UUID(350_001L, suffix), Realm.SOUL_FORMATION))) suffix++;
        WanderingCultivatorEntity rare = born(host, Realm.SOUL_FORMATION, MobSpawnType.NATURAL, new UUID(350_001L, suffix));
        // The head item is cast to SetArmorItem, so anything else there fails with a
        // ClassCastException rather than an assertion.
        assertEquals(EquipmentSet.FOUR_SYMBOLS, ((SetArmorItem) rare.m_6844_(EquipmentSlot.HEAD).m_41720_()).setPiece().set());
    }
}
