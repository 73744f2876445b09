package com.teldavo.cultivation.entity.npc;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    /**
     * Entity load must bound an over-cap legacy loadout to nine arts and eighteen spells,
     * keep the slot-zero main art while tracking the highest-tier compatibility id,
     * keep realm-automatic spells, and produce a stable image on the next reload.
     */
    private static void assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a legacy NPC migration seed");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        seed.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)), MobSpawnType.SPAWN_EGG, null,
                forcedRealm);

        CompoundTag base = seed.m_20240_(new CompoundTag());
        // Eleven techniques, two more than the nine-entry cap checked below. Removing any two must
        // still leave a MID-tier entry for Golden Core.
        List<Technique> overCapTechniques = List.of(new Technique[]{Technique.IMMORTAL_INCANTATION,
                Technique.QINGDI_LONGEVITY, Technique.BLOODTHIRST_DEMON_ART, Technique.FIVE_ELEMENT,
                Technique.CELESTIAL_IMMORTAL, Technique.SKY_DEVOURING, Technique.FIVE_ELEMENT_CHAOS_ART,
                Technique.ASURA_BLOOD_CODEX, Technique.VAJRA_BODY, Technique.HEART_SUTRA, Technique.METAL_SWORD});
        ListTag techniqueList = new ListTag();
        for (Technique technique : overCapTechniques) {
            techniqueList.add(StringTag.m_129297_(technique.id()));
        }
        base.m_128365_("techniques", techniqueList);
        // This names the second list entry, so the main-art check can tell the legacy field apart
        // from list position.
        base.m_128359_("techniqueId", Technique.QINGDI_LONGEVITY.id());
        // Without saved slots, load has to rebuild the equipped set from the learned list.
        base.m_128473_("equippedTechniqueSlots");
        ListTag spellList = new ListTag();
        for (Spell spell : Spell.values()) {
            spellList.add(StringTag.m_129297_(spell.id()));
        }
        // Duplicate entry on top of every known spell.
        spellList.add(StringTag.m_129297_(Spell.FIREBALL.id()));
        base.m_128365_("spells", spellList);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(repaired != null, "Expected an over-cap NPC migration target");
        repaired.m_20258_(base);
        helper.m_246336_(repaired.getTechniqueIds().size() == 9
                        && new HashSet<>(repaired.getTechniqueIds()).size() == repaired.getTechniqueIds().size(),
                "Over-cap learned techniques must normalize to nine unique entries");
        helper.m_246336_(repaired.getTechniqueIds().stream().map(Technique::byId)
                        .anyMatch(technique -> technique != null && technique.tier() == ItemTier.MID),
                "Over-cap repair must retain one exact Golden Core target-tier anchor");
        // Last equipped technique of the highest tier wins.
        String expectedCompatibilityPrimary = "";
        // Starting below every ordinal means the first equipped id that resolves is taken, even at
        // ordinal 0. If no equipped id resolves, the expected value stays "" and getTechniqueId
        // must also be "".
        int expectedCompatibilityTier = -1;
        for (String id : repaired.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            // With >=, a later slot of equal tier replaces an earlier one, so slot order decides
            // ties.
            if (technique != null && technique.tier().ordinal() >= expectedCompatibilityTier) {
                expectedCompatibilityTier = technique.tier().ordinal();
                expectedCompatibilityPrimary = technique.id();
            }
        }
        // The main art must follow the legacy techniqueId written at line 60, not the head of the
        // list, while getTechniqueId must equal the highest-tier equipped id computed above. These
        // two may name different techniques.
        helper.m_246336_(expectedCompatibilityPrimary.equals(repaired.getTechniqueId())
                        && repaired.getMainTechnique() != null
                        && repaired.getMainTechnique() == Technique.QINGDI_LONGEVITY,
                "Legacy repair must use the player's last-highest compatibility oracle while preserving the authored legacy slot-zero main art");
        // Eighteen is an upper bound, not an exact count. The realm-automatic spells for Golden
        // Core must survive whatever is trimmed.
        helper.m_246336_(repaired.getSpellIds().size() <= 18
                        && new HashSet<>(repaired.getSpellIds()).size() == repaired.getSpellIds().size()
                        && repaired.getSpellIds()
                                .containsAll(Spell.realmAutomaticSpellsFor(Realm.GOLDEN_CORE).stream()
                                        .map(Spell::id).toList()),
                "Bloated spell NBT must deduplicate, cap, and preserve realm-automatic knowledge");

        // List equals compares order, so the second load must keep the same order as well as the
        // same members.
        CompoundTag stableImage = repaired.m_20240_(new CompoundTag());
        WanderingCultivatorEntity roundTrip = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(roundTrip != null, "Expected an idempotence reload target");
        roundTrip.m_20258_(stableImage);
        helper.m_246336_(roundTrip.getTechniqueIds().equals(repaired.getTechniqueIds())
                        && roundTrip.getEquippedTechniqueIds().equals(repaired.getEquippedTechniqueIds())
                        && roundTrip.getSpellIds().equals(repaired.getSpellIds())
                        && roundTrip.getTechniqueId().equals(repaired.getTechniqueId()),
                "A repaired loadout must not reroll or reorder on the next NBT load");

        // This builds on the seed spawned at Golden Core, keeping its realm but holding only one
        // technique and no spells. Load must then fill the loadout from the compatible pool.
        CompoundTag singleTechniqueLegacy = seed.m_20240_(new CompoundTag());
        singleTechniqueLegacy.m_128473_("techniques");
        singleTechniqueLegacy.m_128473_("equippedTechniqueSlots");
        singleTechniqueLegacy.m_128359_("techniqueId", Technique.BASIC_BODY.id());
        singleTechniqueLegacy.m_128365_("spells", new ListTag());
        WanderingCultivatorEntity migrated = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(migrated != null, "Expected a single-technique legacy migration target");
        migrated.m_20258_(singleTechniqueLegacy);
        Technique migratedEquipped = Technique.byId(migrated.getTechniqueId());
        String expectedMigratedCompatibility = "";
        int expectedMigratedTier = -1;
        for (String id : migrated.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null && technique.tier().ordinal() >= expectedMigratedTier) {
                expectedMigratedTier = technique.tier().ordinal();
                expectedMigratedCompatibility = technique.id();
            }
        }
        // Learned arts may exceed the human capacity for the realm, but the equipped count must
        // match it exactly. Every learned art must resolve, must not be FRAGMENT, must be human
        // dao, and must be learnable for this NPC's realm, spirit root and physique.
        helper.m_246336_(migrated.getTechniqueIds().size() >= TechniqueLoadoutRules.humanCapacity(Realm.GOLDEN_CORE)
                        && migrated.getEquippedTechniqueIds().size() == TechniqueLoadoutRules.humanCapacity(Realm.GOLDEN_CORE)
                        && migrated.getMainTechnique() == Technique.BASIC_BODY
                        && migrated.getTechniqueIds().stream().map(Technique::byId)
                                .allMatch(technique -> technique != null && technique != Technique.FRAGMENT
                                        && technique.isHumanDao()
                                        && SpiritRootBonusHelper.canLearnTechnique(migrated.getRealm(),
                                                migrated.getSpiritRoot(), migrated.getPhysique(), technique))
                        && migratedEquipped != null
                        && expectedMigratedCompatibility.equals(migrated.getTechniqueId())
                        && migratedEquipped.tier().ordinal() == expectedMigratedTier,
                "Legacy NPCs must preserve slot-zero main while repairing with compatible arts from the realm-free pool and tracking the active highest tier");

        seed.m_146870_();
        repaired.m_146870_();
        roundTrip.m_146870_();
        migrated.m_146870_();
    }

    /**
     * A legacy NPC whose eighteen spell slots hold only low-tier spells must gain a
     * realm-tier spell on load, an immortal art on promotion to Mahayana, and keep
     * room for sect hall knowledge across reloads.
     */
    private static void assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a full low-tier legacy spell seed");

        CompoundTag legacy = seed.m_20240_(new CompoundTag());
        // The realm is stored by ordinal, so reordering Realm changes which realm this fixture
        // loads.
        legacy.m_128405_("realmOrd", Realm.BODY_INTEGRATION.ordinal());
        net.minecraft.nbt.ListTag lowTierSpells = new net.minecraft.nbt.ListTag();
        for (Spell spell : Spell.values()) {
            // Only spells an NPC may retain are used, so load cannot discard them as invalid and
            // free slots that way. The list fills exactly the eighteen slots.
            if (spell.tier() == ItemTier.LOW && NpcSpellCaster.isRetainableByNpc(spell)) {
                lowTierSpells.add(net.minecraft.nbt.StringTag.m_129297_(spell.id()));
                if (lowTierSpells.size() == 18) break;
            }
        }
        // This fails if fewer than eighteen retainable LOW spells exist, rather than running the
        // test on a partial list.
        helper.m_246336_(lowTierSpells.size() == 18,
                "The migration fixture must occupy all eighteen old spell slots with low-tier knowledge");
        legacy.m_128365_("spells", lowTierSpells);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(repaired != null, "Expected a full low-tier legacy spell repair target");
        repaired.m_20258_(legacy);
        // The list is already full, so gaining a realm-tier spell means replacing a low-tier entry
        // instead of appending one.
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.BODY_INTEGRATION)
                        && repaired.getSpellIds().stream().map(Spell::byId)
                                .filter(Objects::nonNull)
                                .noneMatch(spell -> spell.tier() == ItemTier.IMMORTAL),
                "A full old low-tier list must gain a Supreme anchor without an early immortal art");

        // Applied twice (again at line 186), so the second call shows the promotion repair is
        // idempotent.
        repaired.applySectCultivationSnapshot(Realm.MAHAYANA, SubStage.EARLY, 0);
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.MAHAYANA)
                        && repaired.getSpellIds().stream().map(Spell::byId)
                                .filter(Objects::nonNull)
                                .anyMatch(spell -> spell.tier() == ItemTier.IMMORTAL),
                "Promotion to Mahayana must retain realm-quality knowledge and add an immortal art");
        // The snapshot is taken before the repeat call so it can be compared with the list
        // afterwards.
        List<String> promotedSnapshot = List.copyOf(repaired.getSpellIds());
        repaired.applySectCultivationSnapshot(Realm.MAHAYANA, SubStage.EARLY, 0);
        helper.m_246336_(repaired.getSpellIds().equals(promotedSnapshot)
                        && promotedSnapshot.size() <= 18,
                "Repeated Mahayana repair must be ordered, capped and idempotent");
        // Learning must succeed even though the loadout is already at the cap.
        helper.m_246336_(repaired.learnSectHallSpell(Spell.ORE_REFINING)
                        && repaired.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "A full high-realm loadout must reserve authority for Mining Hall knowledge");
        List<String> specializedSnapshot = List.copyOf(repaired.getSpellIds());
        WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(reloaded != null, "Expected a specialized high-realm reload target");
        // The reload comes from the specialised entity, so the Mining Hall spell and the cap must
        // both survive saving.
        reloaded.m_20258_(repaired.m_20240_(new CompoundTag()));
        helper.m_246336_(reloaded.getSpellIds().equals(specializedSnapshot)
                        && reloaded.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "High-realm capped spell order and Mining Hall knowledge must survive NBT reload");

        seed.m_146870_();
        repaired.m_146870_();
        reloaded.m_146870_();
    }

    /**
     * Surging Wave is ground-bound. A target more than two blocks above the local floor
     * must be filtered from the actual AI attack pool, while a target exactly at that
     * boundary remains available.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveNpcTargetGateRejectsAirborneTargets(GameTestHelper helper) {
        // Purging before the test and again in finally keeps fixtures from other tests out of the
        // candidate checks.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        // Keep the NPC on a real floor.
        fillSurgingWaveTestPlatform(helper);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null, "Expected NPC and target fixtures for Surging Wave target-height gating");
        try {
            npc.m_6518_(level, level.m_6436_(npcPos), MobSpawnType.SPAWN_EGG, null, null);
            npc.setMorality(0);
            npc.m_7678_(npcPos.m_123341_() + 0.5, npcPos.m_123342_(), npcPos.m_123343_() + 0.5, 0.0F, 0.0F);
            // Qi is set high so the cast checks cannot fail for lack of Qi. The rejected casts
            // below also compare Qi against this value.
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
            npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
            GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(npc), "Expected the Surging Wave NPC fixture to enter the level");

            // The NPC stands on the platform at npcPos, so its y is taken as the floor. The target
            // at +2.1 is 0.1 past the two-block limit.
            double localSurfaceY = npcPos.m_123342_();
            target.m_7678_(npcPos.m_123341_() + 5.5, localSurfaceY + 2.1, npcPos.m_123343_() + 0.5,
                    180.0F, 0.0F);
            target.m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(helper, target, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(target), "Expected the Surging Wave target fixture to enter the level");

            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(npc);
            List<Spell> highTargetCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!highTargetCandidates.contains(Spell.SURGING_WAVE),
                    "The production AI candidate builder must filter Surging Wave for an airborne target");
            helper.m_246336_(highTargetCandidates.contains(Spell.LIGHTNING_BOLT),
                    "Filtering ground-bound Surging Wave must leave Lightning Bolt in the AI candidate pool");
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(npc, Spell.SURGING_WAVE, target),
                    "NPC selection must skip Surging Wave for a target over two blocks above local ground");
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(npc, Spell.LIGHTNING_BOLT, target),
                    "The height gate must leave non-ground-bound attack spells available");

            // Qi is recorded before the cast so the rejected cast can be shown to spend none.
            long qiBefore = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                    "Direct NPC cast callers must not bypass the airborne-target gate");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "A rejected airborne Surging Wave must not spend NPC Qi");

            // Lowering the target to exactly +2.0 shows the two-block limit is inclusive.
            target.m_6034_(target.m_20185_(), localSurfaceY + 2.0, target.m_20189_());
            helper.m_246336_(attackGoal.attackCandidatesForGameTest(target).contains(Spell.SURGING_WAVE)
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.SURGING_WAVE, target),
                    "A target exactly two blocks above local ground must remain eligible");
            // This is reached only if every assertion passes. Cleanup in finally runs either way.
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * A flying NPC may use Surging Wave only while the launch surface is at most four
     * blocks below it; higher up, only terrain-independent attack spells remain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveFlyingNpcRequiresReachableLaunchSurface(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        fillSurgingWaveTestPlatform(helper);
        BlockPos surfaceAnchor = helper.m_177449_(new BlockPos(3, 3, 3));
        double surfaceY = surfaceAnchor.m_123342_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected flying NPC and grounded target fixtures for Surging Wave launch gating");
        try {
            npc.m_6518_(level, level.m_6436_(surfaceAnchor), MobSpawnType.SPAWN_EGG, null, null);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setMorality(0);
            npc.m_20242_(true);
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
            npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
            // Start exactly four blocks above the platform, at the reach boundary.
            npc.m_7678_(surfaceAnchor.m_123341_() + 0.5, surfaceY + 4.0,
                    surfaceAnchor.m_123343_() + 0.5, 0.0F, 0.0F);

            target.m_7678_(surfaceAnchor.m_123341_() + 5.5, surfaceY,
                    surfaceAnchor.m_123343_() + 0.5, 180.0F, 0.0F);
            target.m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:surging_wave_target_gate");
            GameTestEntityIsolationHooks.markFixture(helper, target, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(npc), "Expected the flying Surging Wave NPC fixture to enter the level");
            helper.m_246336_(level.m_7967_(target), "Expected the grounded Surging Wave target fixture to enter the level");

            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(npc);
            List<Spell> fourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(fourBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A launch surface exactly four blocks below a flying NPC must remain reachable");
            helper.m_246336_(fourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "The control attack spell must remain available at the four-block boundary");

            // The launch origin sits on the surface below, 1.5 blocks toward the target.
            Vec3 direction =
                    SurgingWaveProjectileEntity.horizontalLaunchDirection(
                            npc, target.m_20182_().m_82546_(npc.m_20182_()));
            // For the worked numbers: the launch point must lie 1.5 along x and 0 along z from the
            // NPC, within 1e-6.
            Vec3 groundedLaunch =
                    SurgingWaveProjectileEntity.launchPosition(npc, direction);
            double launchDx = groundedLaunch.f_82479_ - npc.m_20185_();
            double launchDz = groundedLaunch.f_82481_ - npc.m_20189_();
            helper.m_246336_(Math.abs(launchDx - 1.5) < 1.0E-6 && Math.abs(launchDz) < 1.0E-6,
                    "Surging Wave launch grounding must sample exactly 1.5 blocks forward toward the target");
            // The launch y must fall within 0.05 of surfaceY + 0.96, the same surface the AI gate
            // measured against.
            helper.m_246336_(Math.abs(groundedLaunch.f_82480_ - (surfaceY + 0.96D)) < 0.05D,
                    "The four-block-boundary launch must snap to the same surface accepted by AI gating");
            // At 4.1, 0.1 past the boundary, Surging Wave must drop out. Together with the 4.0
            // case, this shows the four-block limit is inclusive.
            npc.m_6034_(npc.m_20185_(), surfaceY + 4.1D, npc.m_20189_());
            List<Spell> justBeyondFourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!justBeyondFourBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A launch surface 4.1 blocks below a flying NPC must exceed the four-block reach limit");
            helper.m_246336_(justBeyondFourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "Rejecting Surging Wave just beyond four blocks must retain terrain-independent attacks");

            // At six blocks, both the candidate pool and a direct cast must reject Surging Wave.
            // Lightning Bolt must stay in the pool.
            npc.m_6034_(npc.m_20185_(), surfaceY + 6.0D, npc.m_20189_());
            List<Spell> sixBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!sixBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A normal flight-combat height six blocks above ground must exclude Surging Wave");
            helper.m_246336_(sixBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "A flying NPC must retain terrain-independent attacks when Surging Wave is excluded");

            long qiBefore = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                    "The direct cast defence must reject a launch surface more than four blocks below");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "A rejected airborne Surging Wave cast must not spend NPC Qi");

            // Eighteen blocks is the top of the flight band. Surging Wave stays excluded there,
            // while Lightning Bolt stays available.
            npc.m_6034_(npc.m_20185_(), surfaceY + 18.0D, npc.m_20189_());
            List<Spell> eighteenBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!eighteenBlockCandidates.contains(Spell.SURGING_WAVE)
                            && eighteenBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "The production candidate builder must remain safe across the flight AI's 4-18 block band");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
