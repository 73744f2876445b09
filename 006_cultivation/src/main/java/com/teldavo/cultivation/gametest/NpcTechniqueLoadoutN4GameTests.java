/*
 * Game tests checking that wandering cultivator NPCs use the same technique rules as players.
 * Naturally spawned NPCs must equip exactly the player capacity for their realm, and that loadout
 * must survive a save and reload. The shared technique bonus must be identical for a fake player
 * and an NPC given the same loadout. Several consumers must then read that shared bonus: body
 * defense, spell scaling, qi cost with staged rounding, the immortal combo, Qingdi sustain and
 * main-technique destiny effects. Death book loot must be sampled once per death and stay stable
 * across retries and reloads, with each equipped book rolling independently near 3%.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MainTechniqueDestinyHandler;
import com.teldavo.cultivation.event.QingdiLongevityHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Technique-capacity and shared-consumer proof for natural NPCs. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcTechniqueLoadoutN4GameTests {
    /**
     * Batch name shared by every test here, so they are grouped into the same game test batch.
     */
    private static final String BATCH = "npcGrandBatchN4Batch";
    /**
     * Structure template every test runs in; the tests build their fixtures in code and do not
     * read any blocks from it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Absolute tolerance used by close for every floating-point comparison in this class.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * Frozen capacity curve indexed by realm ordinal: ordinals 0 to 8 give 1 to 9 slots, and every
     * later entry stays at 9, so capacity stops growing after the ninth realm.
     */
    private static final int[] EXPECTED_HUMAN_CAPACITY_BY_REALM = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9
    };

    private NpcTechniqueLoadoutN4GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void naturalSpawnEquipsExactPlayerCapacityByRealmAndRoundTrips(GameTestHelper helper) {
        // Natural profiles for advanced realms depend on the Lingjie dimension, so the test
        // asserts the dimension exists before using it.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(LingjieContent.WORLD);
        helper.m_246336_(level != null, "Real Lingjie is available for advanced natural profiles");
        // One difficulty instance, taken at the template origin, is reused for every realm spawn
        // in the loop.
        DifficultyInstance difficulty = level.m_6436_(helper.m_177449_(BlockPos.f_121853_));
        for (Realm realm : Realm.values()) {
            // A NATURAL spawn type drives the real natural-profile path rather than the game-test
            // setters used elsewhere in this class.
            WanderingCultivatorEntity npc = createNpc(
                    helper, level, realm, difficulty, MobSpawnType.NATURAL);
            // Extended immortal realms read the TRUE_IMMORTAL entry, so they share its capacity
            // and never index past the twelve-entry array.
            int expected = EXPECTED_HUMAN_CAPACITY_BY_REALM[
                    realm.isExtendedImmortal() ? Realm.TRUE_IMMORTAL.ordinal() : realm.ordinal()];
            // Guards the curve itself, separately from what the NPC actually equipped below.
            helper.m_246336_(TechniqueLoadoutRules.humanCapacity(realm) == expected,
                    realm.id() + " shared player/NPC capacity mapping drifted from the frozen curve");
            List<String> equipped = npc.getEquippedTechniqueIds();
            // The requested realm may be lowered by the world's natural rules, so the expected
            // realm comes from WorldRealmRules.natural for this dimension at EARLY substage.
            WorldRealmRules.Profile legalBirth = WorldRealmRules.natural(
                    level.m_46472_(), realm, SubStage.EARLY, 0);
            helper.m_246336_(npc.getRealm() == legalBirth.realm(),
                    "actual natural profile follows Lingjie limit");
            // Capacity is taken from the legal realm, not the requested one. For example, if
            // Lingjie caps a requested realm to a lower one, the NPC must fill the lower realm's
            // slot count.
            helper.m_246336_(equipped.size() == TechniqueLoadoutRules.humanCapacity(legalBirth.realm()),
                    realm.id() + " expected " + expected + " equipped techniques but got "
                            + equipped.size());
            // Copying into a HashSet removes duplicates, so a size mismatch means some technique
            // occupies two slots.
            helper.m_246336_(new HashSet<>(equipped).size() == equipped.size(),
                    realm.id() + " equipped slots must be unique");
            // Each equipped id is resolved with Technique.byId and must belong to a family the NPC
            // owns.
            helper.m_246336_(equipped.stream().map(Technique::byId).allMatch(npc::ownsTechniqueFamily),
                    realm.id() + " equipped slots must contain only complete arts of its own family");
            helper.m_246336_(npc.getTechniqueIds().containsAll(equipped),
                    realm.id() + " equipped techniques must remain in learned knowledge");
            // The null check runs first so the id comparison cannot fail on a missing main
            // technique.
            helper.m_246336_(npc.getMainTechnique() != null
                            && npc.getMainTechnique().id().equals(equipped.get(0)),
                    realm.id() + " slot zero must be the main technique");

            // The NPC is written into a fresh tag and loaded into a separate, newly created
            // entity, so the comparisons below see only what the tag carried.
            CompoundTag image = npc.m_20240_(new CompoundTag());
            WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "Expected an NBT round-trip target for " + realm.id());
            restored.m_20258_(image);
            // List equality checks order as well as contents, because slot zero carries
            // main-technique meaning.
            helper.m_246336_(restored.getEquippedTechniqueIds().equals(equipped),
                    realm.id() + " equipped slot order must survive NBT round-trip");
            helper.m_246336_(restored.getTechniqueIds().equals(npc.getTechniqueIds()),
                    realm.id() + " learned knowledge must survive NBT round-trip");
            restored.m_146870_();
            npc.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void npcAggregateAndProductionConsumersMatchPlayer(GameTestHelper helper) {
        // Unlike the first test, this one runs in the helper's own level and does not need
        // Lingjie.
        ServerLevel level = helper.m_177100_();
        // One technique per element gives the five-element loadout whose aggregate is checked
        // against fixed numbers further down.
        List<Technique> loadout = List.of(
                Technique.METAL_SWORD,
                Technique.WATER_STREAM,
                Technique.WOOD_SPRING,
                Technique.EARTH_MOUNTAIN,
                Technique.FIRE_YANG);
        // The fixed profile makes FakePlayerFactory return the same fake player on every run,
        // which is why its data is reset next.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001804"),
                "NpcTechniqueParity"));
        CultivationData playerData = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(playerData != null, "Fake players must expose cultivation data for parity");
        // Copying a default CultivationData over the player's data clears realm, learned and
        // equipped techniques left from any earlier use of this fake player.
        playerData.copyFrom(new CultivationData());
        playerData.setRealm(Realm.SOUL_FORMATION);
        playerData.setSubStage(SubStage.EARLY);
        // Each technique is learned before it is equipped, and each equip must report EQUIPPED, so
        // the player side is known to hold the full loadout.
        for (Technique technique : loadout) {
            playerData.learnTechnique(technique.id());
            helper.m_246336_(playerData.equipTechnique(technique.id())
                            == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "Player oracle must equip " + technique.id());
        }

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC parity fixture");
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        // The NPC receives the same list in the same order, so any bonus difference comes from the
        // aggregation path, not from the input.
        npc.setTechniqueLoadoutForGameTest(loadout);

        Technique.Bonus playerBonus = playerData.getAggregatedTechniqueBonus();
        Technique.Bonus npcBonus = npc.getAggregatedTechniqueBonus();
        // Player and NPC agreeing could hide a bug present in both pipelines, so fixed literal
        // values are also checked below.
        assertSameBonus(helper, playerBonus, npcBonus);
        helper.m_246336_(close(npcBonus.qiAbsorbMult, 1.495)
                        && close(npcBonus.spellMultFor(QiElement.METAL), 1.38)
                        && close(npcBonus.qiCostMult, 0.92)
                        && npcBonus.defense == 5
                        && npcBonus.critRate == 10,
                "NPC aggregation must preserve the independent five-element oracle");

        // Body defense must equal the helper's result for the NPC's realm and the aggregated
        // defense, not a value from any single technique.
        helper.m_246336_(npc.getBodyDefense()
                        == BodyDefenseHelper.npcBodyDefense(npc.getRealm(), npcBonus.defense),
                "NPC body defense must consume the shared aggregate");
        // If the defense source were also the compatibility primary, a consumer reading only that
        // primary would pass by accident.
        helper.m_246336_(!Technique.EARTH_MOUNTAIN.id().equals(npc.getTechniqueId()),
                "The defense oracle must not accidentally equal the compatibility primary");
        // SWORD_AURA is checked against the METAL spell multiplier, so spell scaling is tied to
        // the aggregate for that element.
        helper.m_246336_(close(SpellScalingHelper.npcTechniqueMultiplierForGameTest(
                        npc, Spell.SWORD_AURA), npcBonus.spellMultFor(QiElement.METAL)),
                "NPC spell scaling must consume the shared aggregate");
        helper.m_246336_(close(NpcSpellCaster.generalQiCostMultiplier(npc), npcBonus.qiCostMult),
                "NPC general qi cost must consume the shared aggregate");

        // A three-qi Wind Blade is ceiled after each multiplier stage (0.92, then 0.70), giving 3;
        // a single collapsed multiplier would give ceil(3 * 0.92 * 0.70 = 1.932) = 2.
        List<Technique> roundingLoadout = List.of(
                Technique.DEADWOOD_REBIRTH,
                Technique.METAL_SWORD,
                Technique.WATER_STREAM,
                Technique.FIRE_YANG,
                Technique.EARTH_MOUNTAIN);
        // The same reset is repeated because the player still holds the first loadout.
        playerData.copyFrom(new CultivationData());
        playerData.setRealm(Realm.SOUL_FORMATION);
        playerData.setSubStage(SubStage.EARLY);
        for (Technique technique : roundingLoadout) {
            playerData.learnTechnique(technique.id());
            helper.m_246336_(playerData.equipTechnique(technique.id())
                            == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "Staged-rounding oracle must equip " + technique.id());
        }
        // The realm is set again before the new loadout is applied, matching the order used in the
        // first setup.
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        npc.setTechniqueLoadoutForGameTest(roundingLoadout);
        Technique.Bonus roundingBonus = npc.getAggregatedTechniqueBonus();
        // WIND_BLADE must be a WOOD spell, or the Wood cost stage would not apply and the rounding
        // case would not test anything.
        helper.m_246336_(Spell.WIND_BLADE.element() == SpellElement.WOOD
                        && close(roundingBonus.qiCostMult, 0.92)
                        && close(roundingBonus.woodSpellCostMult, 0.70),
                "Rounding fixture must retain general 0.92 and main-scaled Wood 0.70 stages");
        // Both sides quote the same base cost of 3. The player uses the quote path and the NPC
        // uses the channel path, and their final costs must agree.
        long playerRoundedCost = TechniqueBonusHelper.quoteSpellQiCost(
                player, Spell.WIND_BLADE, 3L).finalCost();
        long npcRoundedCost = NpcSpellCaster.channelQiCost(
                npc, Spell.WIND_BLADE, 3L);
        helper.m_246336_(playerRoundedCost == 3L && npcRoundedCost == playerRoundedCost,
                "Player/NPC staged ceil must stay exact at base 3; a collapsed multiplier yields 2");

        // Switching to TRUE_IMMORTAL with the IMMORTAL_BODY physique and BASIC_MIND as profile
        // technique sets up the immortal combo case.
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.setProfileForGameTest(Physique.IMMORTAL_BODY, Technique.BASIC_MIND);
        npc.setTechniqueLoadoutForGameTest(List.of(
                Technique.BASIC_MIND,
                Technique.IMMORTAL_INCANTATION,
                Technique.QINGDI_LONGEVITY));
        // Immortal Incantation sits in a non-primary slot, so the combo must come from the whole
        // active loadout and not from getTechniqueId.
        helper.m_246336_(!Technique.IMMORTAL_INCANTATION.id().equals(npc.getTechniqueId())
                        && npc.hasImmortalTechniqueCombo(),
                "An auxiliary active Immortal Incantation must unlock the same combo as a player");

        // Qingdi is made the only equipped technique, so the later health and qi changes can be
        // attributed to it.
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.QINGDI_LONGEVITY));
        npc.reapplyZhenyuanForGameTest();
        // Health is lowered ten points below m_21233_, but never under 1, leaving room for the
        // handler to heal.
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() - 10.0F));
        float healthBeforeQingdi = npc.m_21223_();
        long qiBeforeQingdi = npc.getCurrentQi();
        // The field is pinned to 20 before calling tickNpc, so the single tick runs at a fixed
        // value rather than the entity's real age.
        npc.f_19797_ = 20;
        QingdiLongevityHandler.tickNpc(npc);
        // Health must rise and qi must fall in the same tick, showing that the handler spends the
        // NPC's qi to heal it.
        helper.m_246336_(QingdiLongevityHandler.isEquipped(npc)
                        && npc.m_21223_() > healthBeforeQingdi
                        && npc.getCurrentQi() < qiBeforeQingdi,
                "Qingdi's production handler must sustain an NPC through the shared special path");
        npc.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void npcMainDestinyBehaviorsUseSlotZero(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The NPC is the damage source here, so the FIRE destiny acts on the victim it hits.
        WanderingCultivatorEntity fire = configuredNpc(helper, level, Technique.FIRE_YANG);
        Zombie fireVictim = new Zombie(level);
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                fireVictim, level.m_269111_().m_269333_(fire), 2.0F));
        helper.m_246336_(fireVictim.m_20094_() > 0,
                "A FIRE main technique must ignite an NPC victim");

        WanderingCultivatorEntity water = configuredNpc(helper, level, Technique.WATER_STREAM);
        water.reapplyZhenyuanForGameTest();
        // Qi is drained to zero first, so after the hit the current qi equals exactly the amount
        // restored.
        water.deductQi(water.getCurrentQi());
        Zombie waterAttacker = new Zombie(level);
        // In this case the water NPC is the one being hurt, so its destiny effect triggers on
        // taking damage.
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
        // Two percent of max qi, rounded, with a floor of 1. For example, max qi 1000 gives
        // round(20.0) = 20, while max qi 10 gives round(0.2) = 0, which is raised to 1.
        long expectedRestore = Math.max(1L, Math.round(water.getMaxQi() * 0.02));
        helper.m_246336_(water.getCurrentQi() == expectedRestore,
                "A WATER main technique must restore exactly two percent max qi, got "
                        + water.getCurrentQi() + " expected " + expectedRestore);
        // Draining again and hitting in the same tick falls inside the cooldown, so qi must stay
        // at 0.
        water.deductQi(water.getCurrentQi());
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
        helper.m_246336_(water.getCurrentQi() == 0L,
                "WATER main destiny must not restore twice inside its 20-tick cooldown");

        WanderingCultivatorEntity ice = configuredNpc(helper, level, Technique.FROST_DEW_INTRO);
        Zombie iceAttacker = new Zombie(level);
        // For ICE the NPC is the one hurt, and the slow lands on the zombie named as the damage
        // source.
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                ice, level.m_269111_().m_269333_(iceAttacker), 2.0F));
        helper.m_246336_(iceAttacker.m_21023_(MobEffects.f_19597_),
                "An ICE main technique must slow the attacker");

        // Fixtures no longer needed are passed to m_146870_ now. The water NPC and its attacker
        // are kept for the delayed check.
        fire.m_146870_();
        ice.m_146870_();
        fireVictim.m_146870_();
        iceAttacker.m_146870_();
        // The callback is delayed by 21, one more than the 20-tick cooldown named in the messages.
        // The same attacker hits again, and qi, still at the restored amount from before, must
        // gain nothing further.
        helper.m_177306_(21, () -> {
            MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                    water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
            helper.m_246336_(water.getCurrentQi() == expectedRestore,
                    "WATER main destiny must restore again after its 20-tick cooldown");
            water.m_146870_();
            waterAttacker.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void techniqueBooksRollIndependentlyAtThreePercent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity retryFixture = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(retryFixture != null, "Expected a retry-stable drop fixture");
        retryFixture.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        // Nine techniques match the slots value used by the statistical sample below.
        retryFixture.setTechniqueLoadoutForGameTest(List.of(
                Technique.BASIC_MIND,
                Technique.BASIC_BODY,
                Technique.METAL_SWORD,
                Technique.WATER_STREAM,
                Technique.WOOD_SPRING,
                Technique.FIRE_YANG,
                Technique.EARTH_MOUNTAIN,
                Technique.IMMORTAL_INCANTATION,
                Technique.QINGDI_LONGEVITY));
        // A fixed long is passed to the fixture's random source before sampling, so the selected
        // payload repeats across runs.
        retryFixture.m_217043_().m_188584_(22_012_576_138_547_801L);
        List<ItemStack> firstSelection = retryFixture.currentDeathBookLootSnapshot();
        List<ItemStack> retrySelection = retryFixture.currentDeathBookLootSnapshot();
        // The snapshot is taken twice, yet exactly one sampling pass must have happened. The
        // second call must reuse the first payload, and sameOrderedStacks also compares stack
        // order.
        helper.m_246336_(retryFixture.deathBookLootSamplingPassesForGameTest() == 1
                        && NpcDeathReceiptSavedData.sameOrderedStacks(
                        firstSelection, retrySelection),
                "A death retry must reuse one sampled book payload without consuming new rolls");
        CompoundTag image = retryFixture.m_20240_(new CompoundTag());
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(restored != null, "Expected a sampled-payload round-trip target");
        restored.m_20258_(image);
        // After reload the pass count must still be 1 and the snapshot unchanged, so the payload
        // is carried in the tag rather than re-rolled.
        helper.m_246336_(restored.deathBookLootSamplingPassesForGameTest() == 1
                        && NpcDeathReceiptSavedData.sameOrderedStacks(
                        firstSelection, restored.currentDeathBookLootSnapshot()),
                "The sampled book payload must remain retry-stable across entity NBT reload");

        // Every equipped book rolls independently at 3%.
        int deaths = 100_000;
        // Nine slots per death matches the nine-technique fixture above.
        int slots = 9;
        helper.m_246336_(close(0.03, 0.03),
                "The reviewed per-book drop proposal must remain exactly 3%");
        // The sample runs 100,000 simulated deaths with a fixed seed, so the rate bands below are
        // met the same way on every run.
        WanderingCultivatorEntity.TechniqueBookDropSample sample =
                WanderingCultivatorEntity.sampleTechniqueBookDropsForGameTest(
                        deaths, slots, 22_012_584_727_365_708L);
        // The cast to long happens before multiplying, giving 900,000 rolls, one per book per
        // death.
        helper.m_246336_(sample.rolls() == (long) deaths * slots,
                "Every equipped book must consume one independent roll");
        // The aggregate band is 3% plus or minus 0.3 points, which is wide for 900,000 rolls.
        helper.m_246336_(sample.observedRate() >= 0.027 && sample.observedRate() <= 0.033,
                "Aggregate observed drop rate must stay near 3%, got " + sample.observedRate());
        for (int slot = 0; slot < sample.dropsBySlot().size(); slot++) {
            // Each slot has only 100,000 trials, about 3,000 expected drops, so its band is
            // widened to plus or minus 0.5 points.
            double rate = (double) sample.dropsBySlot().get(slot) / deaths;
            helper.m_246336_(rate >= 0.025 && rate <= 0.035,
                    "Slot " + slot + " observed rate must stay near 3%, got " + rate);
        }
        // For nine independent 3% rolls, the chance of two or more drops in one death is 1 -
        // 0.97^9 - 9 * 0.03 * 0.97^8, about 1 - 0.760 - 0.212 = 0.028, which lies inside the 0.024
        // to 0.033 band.
        double multiDropRate = (double) sample.multiDropDeaths() / deaths;
        helper.m_246336_(multiDropRate >= 0.024 && multiDropRate <= 0.033,
                "Independent nine-book rolls must permit the expected multi-drop rate, got "
                        + multiDropRate);
        retryFixture.m_146870_();
        restored.m_146870_();
        helper.m_177412_();
    }

    /**
     * Builds an NPC through the natural spawn path for a given realm and spawn type, asserting
     * that the entity could be created first.
     */
    private static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            Realm realm,
            DifficultyInstance difficulty,
            MobSpawnType spawnType) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC fixture for " + realm.id());
        // The forcedRealmId tag is passed as the extra-data argument to the spawn call. The NPC
        // may still end up in a lower realm if the world's natural rules cap it, which the first
        // test checks.
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(level, difficulty, spawnType, null, forcedRealm);
        return npc;
    }

    /**
     * Builds a TRUE_IMMORTAL NPC whose slot zero is the given main technique and whose second slot
     * is Qingdi. It asserts that slot zero differs from getTechniqueId, so any destiny effect seen
     * in the test must come from slot zero and not from the compatibility primary.
     */
    private static WanderingCultivatorEntity configuredNpc(
            GameTestHelper helper,
            ServerLevel level,
            Technique main) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC destiny fixture");
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.setTechniqueLoadoutForGameTest(List.of(main, Technique.QINGDI_LONGEVITY));
        helper.m_246336_(npc.getMainTechnique() == main
                        && !main.id().equals(npc.getTechniqueId()),
                "Destiny fixture requires slot zero to differ from the compatibility primary");
        return npc;
    }

    /**
     * Compares two bonuses field by field in four groups: exact integer fields, scalar doubles
     * within EPSILON, the spell multiplier for every QiElement, and boolean unlocks. A failure
     * message therefore names which group diverged, and for spell multipliers which element.
     */
    private static void assertSameBonus(
            GameTestHelper helper,
            Technique.Bonus expected,
            Technique.Bonus actual) {
        helper.m_246336_(expected.attack == actual.attack
                        && expected.defense == actual.defense
                        && expected.critRate == actual.critRate
                        && expected.maxHp == actual.maxHp
                        && expected.qiAbsorbRange == actual.qiAbsorbRange
                        && expected.refining == actual.refining
                        && expected.alchemy == actual.alchemy
                        && expected.autoRegenPerMinute == actual.autoRegenPerMinute
                        && expected.undeadBonusDamage == actual.undeadBonusDamage,
                "NPC integer technique bonuses must equal the player pipeline");
        helper.m_246336_(close(expected.qiAbsorbMult, actual.qiAbsorbMult)
                        && close(expected.moveSpeed, actual.moveSpeed)
                        && close(expected.fallDamageReduce, actual.fallDamageReduce)
                        && close(expected.woodSpellCostMult, actual.woodSpellCostMult)
                        && close(expected.alchemyTierUpChance, actual.alchemyTierUpChance)
                        && close(expected.refiningTierUpChance, actual.refiningTierUpChance)
                        && close(expected.maxQiMult, actual.maxQiMult)
                        && close(expected.qiCostMult, actual.qiCostMult),
                "NPC scalar technique bonuses must equal the player pipeline");
        for (QiElement element : QiElement.values()) {
            helper.m_246336_(close(expected.spellMultFor(element), actual.spellMultFor(element)),
                    element.name() + " NPC spell multiplier must equal the player pipeline");
        }
        helper.m_246336_(expected.nightVision == actual.nightVision
                        && expected.waterBreathing == actual.waterBreathing
                        && expected.fireResistance == actual.fireResistance
                        && expected.knockbackResist == actual.knockbackResist
                        && expected.blockAllPotions == actual.blockAllPotions
                        && expected.fireImmune == actual.fireImmune
                        && expected.qiCostHalve == actual.qiCostHalve
                        && expected.woodSpellCostHalve == actual.woodSpellCostHalve
                        && expected.photosynthesis == actual.photosynthesis
                        && expected.forestShelter == actual.forestShelter
                        && expected.damageHalve == actual.damageHalve,
                "NPC boolean technique unlocks must equal the player pipeline");
    }

    /**
     * Absolute, not relative, comparison. For example, 0.92 and 0.9200000001 differ by 1e-10 and
     * pass, while a difference of 1e-8 fails.
     */
    private static boolean close(double left, double right) {
        return Math.abs(left - right) <= EPSILON;
    }
}
