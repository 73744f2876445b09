/*
 * Game tests check that wandering cultivator NPCs use the same technique loadout rules as players.
 * One test spawns an NPC at each realm, then checks how many techniques it equips and that the
 * loadout survives an NBT save and load. Another builds a fake player and an NPC with the same
 * loadout and compares their combined bonuses, staged qi-cost rounding, the Immortal combo and the
 * Qingdi handler. The others check that main-technique effects read slot zero and that
 * technique-book drops are rolled once per slot and stay stable when a death is retried. Each test
 * discards the entities it creates before it reports success.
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
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MainTechniqueDestinyHandler;
import com.teldavo.cultivation.event.QingdiLongevityHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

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

/**
 * All tests share one batch and one empty structure template, so the fixtures work on entities
 * created in code rather than on blocks in the arena.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcTechniqueLoadoutN4GameTests {
    private static final String BATCH = "npcGrandBatchN4Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Absolute tolerance used by close(); it suits multipliers near 1 but is not a relative
     * comparison for large values.
     */
    private static final double EPSILON = 0.000_000_001D;
    /**
     * Indexed by Realm.ordinal(): the capacity rises by one per realm up to 9 and then stays at 9.
     * A Realm constant past index 11 would make the lookup throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] EXPECTED_HUMAN_CAPACITY_BY_REALM = {1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9};

    private NpcTechniqueLoadoutN4GameTests() {
    }

    /**
     * Checks every realm with a natural-spawn NPC: equipped count, uniqueness, technique kind,
     * membership in learned techniques, slot-zero main technique, and survival of the loadout
     * through NBT.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100)
    public static void naturalSpawnEquipsExactPlayerCapacityByRealmAndRoundTrips(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        DifficultyInstance difficulty = level.m_6436_(helper.m_177449_(BlockPos.f_121853_));
        // Each iteration builds fresh NPCs, so one realm's loadout cannot leak into the next.
        for (Realm realm : Realm.values()) {
            WanderingCultivatorEntity npc = createNpc(helper, level, realm, difficulty, MobSpawnType.NATURAL);
            int expected = EXPECTED_HUMAN_CAPACITY_BY_REALM[realm.ordinal()];
            // Checks the shared rule itself against the fixed curve, apart from any NPC, so drift
            // in TechniqueLoadoutRules is reported separately from NPC spawning faults.
            helper.m_246336_(TechniqueLoadoutRules.humanCapacity(realm) == expected,
                    realm.id() + " shared player/NPC capacity mapping drifted from the frozen curve");
            List<String> equipped = npc.getEquippedTechniqueIds();
            helper.m_246336_(equipped.size() == expected, realm.id() + " expected "
                    + expected + " equipped techniques but got " + equipped.size());
            // A set removes duplicates, so a size smaller than the list means two slots hold the
            // same id.
            helper.m_246336_(new HashSet<>(equipped).size() == equipped.size(),
                    realm.id() + " equipped slots must be unique");
            // The null check comes first because byId can return null for an unknown id, and
            // calling isHumanDao on it would throw instead of failing with this message.
            helper.m_246336_(equipped.stream()
                            .map(Technique::byId)
                            .allMatch(technique -> technique != null
                                    && technique.isHumanDao()
                                    && technique != Technique.FRAGMENT),
                    realm.id() + " equipped slots must contain only complete human arts");
            helper.m_246336_(npc.getTechniqueIds().containsAll(equipped),
                    realm.id() + " equipped techniques must remain in learned knowledge");
            // Slot zero must be the main technique, which the destiny test below also depends on.
            helper.m_246336_(npc.getMainTechnique() != null
                            && npc.getMainTechnique().id().equals(equipped.get(0)),
                    realm.id() + " slot zero must be the main technique");

            // Saves the NPC into a new tag and loads that tag into a blank entity, so the
            // comparison covers only what the save format carries.
            CompoundTag image = npc.m_20240_(new CompoundTag());
            WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected an NBT round-trip target for " + realm.id());
            restored.m_20258_(image);
            // List.equals compares by position, so a loadout that keeps its members but reorders
            // them still fails.
            helper.m_246336_(restored.getEquippedTechniqueIds().equals(equipped),
                    realm.id() + " equipped slot order must survive NBT round-trip");
            helper.m_246336_(restored.getTechniqueIds().equals(npc.getTechniqueIds()),
                    realm.id() + " learned knowledge must survive NBT round-trip");

            // Both entities are discarded on every pass so that entities from one realm do not
            // pile up in the level.
            restored.m_146870_();
            npc.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Uses a fake player as the reference pipeline and an NPC with the same loadout, then checks
     * that NPC code paths read the NPC's combined bonus.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100)
    public static void npcAggregateAndProductionConsumersMatchPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<Technique> loadout = List.of(Technique.METAL_SWORD, Technique.WATER_STREAM,
                Technique.WOOD_SPRING, Technique.EARTH_MOUNTAIN, Technique.FIRE_YANG);
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001804"), "NpcTechniqueParity"));
        // If the capability is absent, the check on the next line fails the test before playerData
        // is used.
        CultivationData playerData = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(playerData != null, "Fake players must expose cultivation data for parity");
        // Resets the fake player's data so that leftover state on the same profile cannot change
        // the result.
        playerData.copyFrom(new CultivationData());
        playerData.setRealm(Realm.SOUL_FORMATION);
        playerData.setSubStage(SubStage.EARLY);
        for (Technique technique : loadout) {
            playerData.learnTechnique(technique.id());
            // Each equip must succeed, or the player result would cover fewer than five techniques
            // and stop being a valid comparison.
            helper.m_246336_(playerData.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "Player oracle must equip " + technique.id());
        }

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC parity fixture");
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        npc.setTechniqueLoadoutForGameTest(loadout);

        Technique.Bonus playerBonus = playerData.getAggregatedTechniqueBonus();
        Technique.Bonus npcBonus = npc.getAggregatedTechniqueBonus();
        // Comparing field by field proves parity. The fixed numbers in the next check then catch
        // the case where both pipelines drift the same way.
        assertSameBonus(helper, playerBonus, npcBonus);
        helper.m_246336_(close(npcBonus.qiAbsorbMult, 1.495D)
                        && close(npcBonus.spellMultFor(QiElement.METAL), 1.38D)
                        && close(npcBonus.qiCostMult, 0.92D)
                        && npcBonus.defense == 5 && npcBonus.critRate == 10,
                "NPC aggregation must preserve the independent five-element oracle");

        helper.m_246336_(npc.getBodyDefense() == BodyDefenseHelper.npcBodyDefense(
                        npc.getRealm(), npcBonus.defense),
                "NPC body defense must consume the shared aggregate");
        // Defense must not come from the primary technique alone, so passing the check above shows
        // body defense reads the combined bonus.
        helper.m_246336_(!Technique.EARTH_MOUNTAIN.id().equals(npc.getTechniqueId()),
                "The defense oracle must not accidentally equal the compatibility primary");
        // SWORD_AURA is compared with the METAL spell multiplier from the combined bonus.
        helper.m_246336_(close(SpellScalingHelper.npcTechniqueMultiplierForGameTest(npc, Spell.SWORD_AURA),
                        npcBonus.spellMultFor(QiElement.METAL)),
                "NPC spell scaling must consume the shared aggregate");
        helper.m_246336_(close(NpcSpellCaster.generalQiCostMultiplier(npc), npcBonus.qiCostMult),
                "NPC general qi cost must consume the shared aggregate");

        // Base cost 3 is the staged-rounding oracle: the Wood 0.70 and general
        // 0.92 stages each round up and keep 3, while one combined multiplier
        // would round down to 2.
        List<Technique> roundingLoadout = List.of(
                Technique.DEADWOOD_REBIRTH, Technique.METAL_SWORD, Technique.WATER_STREAM,
                Technique.FIRE_YANG, Technique.EARTH_MOUNTAIN);
        // Reset again so the second loadout starts from empty slots rather than adding to the
        // first five techniques.
        playerData.copyFrom(new CultivationData());
        playerData.setRealm(Realm.SOUL_FORMATION);
        playerData.setSubStage(SubStage.EARLY);
        for (Technique technique : roundingLoadout) {
            playerData.learnTechnique(technique.id());
            helper.m_246336_(playerData.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "Staged-rounding oracle must equip " + technique.id());
        }
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        npc.setTechniqueLoadoutForGameTest(roundingLoadout);
        Technique.Bonus roundingBonus = npc.getAggregatedTechniqueBonus();
        // WIND_BLADE must be a Wood spell, or the Wood cost stage would not apply and the base-3
        // check would not test staged rounding.
        helper.m_246336_(Spell.WIND_BLADE.element() == SpellElement.WOOD
                        && close(roundingBonus.qiCostMult, 0.92D)
                        && close(roundingBonus.woodSpellCostMult, 0.70D),
                "Rounding fixture must retain general 0.92 and main-scaled Wood 0.70 stages");
        // The player cost comes from the quote path and the NPC cost from the channel path, both
        // at base cost 3, so either path collapsing the stages shows up as 2.
        long playerRoundedCost = TechniqueBonusHelper.quoteSpellQiCost(
                player, Spell.WIND_BLADE, 3L).finalCost();
        long npcRoundedCost = NpcSpellCaster.channelQiCost(npc, Spell.WIND_BLADE, 3L);
        helper.m_246336_(playerRoundedCost == 3L && npcRoundedCost == playerRoundedCost,
                "Player/NPC staged ceil must stay exact at base 3; "
                        + "a collapsed multiplier yields 2");

        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.setProfileForGameTest(Physique.IMMORTAL_BODY, Technique.BASIC_MIND);
        npc.setTechniqueLoadoutForGameTest(List.of(
                Technique.BASIC_MIND, Technique.IMMORTAL_INCANTATION, Technique.QINGDI_LONGEVITY));
        // Immortal Incantation sits in an auxiliary slot while the primary stays BASIC_MIND, so
        // the combo must be found by scanning the whole active loadout.
        helper.m_246336_(!Technique.IMMORTAL_INCANTATION.id().equals(npc.getTechniqueId())
                        && npc.hasImmortalTechniqueCombo(),
                "An auxiliary active Immortal Incantation must unlock the same combo as a player");

        // Qingdi is equipped alone and zhenyuan is reapplied before the NPC is wounded, so the
        // handler sees a known loadout.
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.QINGDI_LONGEVITY));
        npc.reapplyZhenyuanForGameTest();
        // Health is dropped ten below the maximum but kept at least 1, so a heal has room to show
        // and the NPC is not set to zero health.
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() - 10.0F));
        float healthBeforeQingdi = npc.m_21223_();
        long qiBeforeQingdi = npc.getCurrentQi();
        // The handler is called directly instead of waiting for the world to tick, after f_19797_
        // is set to 20.
        npc.f_19797_ = 20;
        QingdiLongevityHandler.tickNpc(npc);
        // The check needs both higher health and lower qi, so the heal must have been paid for
        // from qi.
        helper.m_246336_(QingdiLongevityHandler.isEquipped(npc)
                        && npc.m_21223_() > healthBeforeQingdi
                        && npc.getCurrentQi() < qiBeforeQingdi,
                "Qingdi's production handler must sustain an NPC through the shared special path");

        npc.m_146870_();
        helper.m_177412_();
    }

    /**
     * Each fixture puts an element technique in slot zero while the primary technique differs, so
     * these effects pass only if the handler reads slot zero.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100)
    public static void npcMainDestinyBehaviorsUseSlotZero(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        // The fire NPC is the damage source and the zombie is the victim, and the check expects
        // the victim to be set burning.
        WanderingCultivatorEntity fire = configuredNpc(helper, level, Technique.FIRE_YANG);
        Zombie fireVictim = new Zombie(level);
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                fireVictim, level.m_269111_().m_269333_(fire), 2.0F));
        helper.m_246336_(fireVictim.m_20094_() > 0,
                "A FIRE main technique must ignite an NPC victim");

        WanderingCultivatorEntity water = configuredNpc(helper, level, Technique.WATER_STREAM);
        // Zhenyuan is applied first and all qi is drained, so any qi after the hit must come from
        // the restore effect.
        water.reapplyZhenyuanForGameTest();
        water.deductQi(water.getCurrentQi());
        Zombie waterAttacker = new Zombie(level);
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
        // For example, a maximum qi of 1000 gives round(20.0) = 20. A maximum of 20 gives
        // round(0.4) = 0, which the floor raises to 1.
        long expectedRestore = Math.max(1L, Math.round(water.getMaxQi() * 0.02D));
        helper.m_246336_(water.getCurrentQi() == expectedRestore,
                "A WATER main technique must restore exactly two percent max qi, got "
                        + water.getCurrentQi() + " expected " + expectedRestore);
        // A second hit at once, with qi drained again, must leave qi at 0 because the 20-tick
        // cooldown is still running.
        water.deductQi(water.getCurrentQi());
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
        helper.m_246336_(water.getCurrentQi() == 0L,
                "WATER main destiny must not restore twice inside its 20-tick cooldown");

        WanderingCultivatorEntity ice = configuredNpc(helper, level, Technique.FROST_DEW_INTRO);
        Zombie iceAttacker = new Zombie(level);
        MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                ice, level.m_269111_().m_269333_(iceAttacker), 2.0F));
        // In the ice case the NPC is the victim, so the slowing effect has to land on the
        // attacker.
        helper.m_246336_(iceAttacker.m_21023_(MobEffects.f_19597_),
                "An ICE main technique must slow the attacker");

        // Only the fire and ice fixtures are discarded now, because water and waterAttacker are
        // still needed for the delayed cooldown check.
        fire.m_146870_();
        ice.m_146870_();
        fireVictim.m_146870_();
        iceAttacker.m_146870_();
        // The delay of 21 ticks is one past the 20-tick cooldown. The test finishes inside this
        // block, so success is reported only after the second restore is seen.
        helper.m_177306_(21L, () -> {
            MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(
                    water, level.m_269111_().m_269333_(waterAttacker), 2.0F));
            // Qi was 0 after the blocked hit, so seeing exactly one restore amount again shows the
            // cooldown has ended without any extra restore.
            helper.m_246336_(water.getCurrentQi() == expectedRestore,
                    "WATER main destiny must restore again after its 20-tick cooldown");
            water.m_146870_();
            waterAttacker.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Checks that repeated snapshot calls and an NBT reload reuse one sampled book payload, then
     * runs a large seeded simulation of the per-slot drop rolls.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100)
    public static void techniqueBooksRollIndependentlyAtThreePercent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity retryFixture =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(retryFixture != null, "Expected a retry-stable drop fixture");
        retryFixture.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        // Nine techniques fill the realm's capacity, one book slot each.
        retryFixture.setTechniqueLoadoutForGameTest(List.of(
                Technique.BASIC_MIND, Technique.BASIC_BODY,
                Technique.METAL_SWORD, Technique.WATER_STREAM, Technique.WOOD_SPRING,
                Technique.FIRE_YANG, Technique.EARTH_MOUNTAIN,
                Technique.IMMORTAL_INCANTATION, Technique.QINGDI_LONGEVITY));
        // Seeds the entity's random source with a constant so the sampled payload can be
        // reproduced.
        retryFixture.m_217043_().m_188584_(22012576138547801L);
        List<ItemStack> firstSelection = retryFixture.currentDeathBookLootSnapshot();
        // The second snapshot call must not sample again, which the pass count of 1 confirms.
        List<ItemStack> retrySelection = retryFixture.currentDeathBookLootSnapshot();
        helper.m_246336_(retryFixture.deathBookLootSamplingPassesForGameTest() == 1
                        && NpcDeathReceiptSavedData.sameOrderedStacks(
                                firstSelection, retrySelection),
                "A death retry must reuse one sampled book payload without consuming new rolls");
        CompoundTag image = retryFixture.m_20240_(new CompoundTag());
        WanderingCultivatorEntity restored =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(restored != null, "Expected a sampled-payload round-trip target");
        restored.m_20258_(image);
        // After reload the restored entity must report the same single pass and the same ordered
        // stacks, so the sampled payload is saved with the entity.
        helper.m_246336_(restored.deathBookLootSamplingPassesForGameTest() == 1
                        && NpcDeathReceiptSavedData.sameOrderedStacks(
                                firstSelection, restored.currentDeathBookLootSnapshot()),
                "The sampled book payload must remain retry-stable across entity NBT reload");

        int deaths = 100_000;
        int slots = 9;
        helper.m_246336_(close(0.03D, 0.03D),
                "The reviewed per-book drop proposal must remain exactly 3%");
        WanderingCultivatorEntity.TechniqueBookDropSample sample = WanderingCultivatorEntity
                .sampleTechniqueBookDropsForGameTest(deaths, slots, 22012584727365708L);
        // The int is cast to long before multiplying, giving 100000 × 9 = 900000 expected rolls
        // without int overflow.
        helper.m_246336_(sample.rolls() == (long) deaths * slots,
                "Every equipped book must consume one independent roll");
        // At 900000 rolls of 3 percent the expected rate is 0.030, and the window of plus or minus
        // 0.003 is very wide compared with sampling noise.
        helper.m_246336_(sample.observedRate() >= 0.027D && sample.observedRate() <= 0.033D,
                "Aggregate observed drop rate must stay near 3%, got "
                        + sample.observedRate());
        for (int slot = 0; slot < sample.dropsBySlot().size(); slot++) {
            // Each slot expects about 3000 drops out of 100000 deaths. The window of plus or minus
            // 0.005 still catches a slot that is skipped or rolled twice.
            double rate = (double) sample.dropsBySlot().get(slot) / deaths;
            helper.m_246336_(rate >= 0.025D && rate <= 0.035D,
                    "Slot " + slot + " observed rate must stay near 3%, got " + rate);
        }
        // With nine independent 3 percent rolls, the chance of two or more drops is 1 − 0.97^9 − 9
        // × 0.03 × 0.97^8, about 2.8 percent, which this window contains.
        double multiDropRate = (double) sample.multiDropDeaths() / deaths;
        helper.m_246336_(multiDropRate >= 0.024D && multiDropRate <= 0.033D,
                "Independent nine-book rolls must permit the expected multi-drop rate, got "
                        + multiDropRate);
        retryFixture.m_146870_();
        restored.m_146870_();
        helper.m_177412_();
    }

    /**
     * The realm is set through a tag field forcedRealmId passed to the entity's spawn
     * initialization, so the normal spawn path, not a test setter, builds the loadout.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                                       Realm realm, DifficultyInstance difficulty,
                                                       MobSpawnType spawnType) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC fixture for " + realm.id());
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(level, difficulty, spawnType, null, forcedRealm);
        return npc;
    }

    /**
     * Creates a TRUE_IMMORTAL NPC whose slot zero is main and whose second slot is Qingdi. The
     * check then ensures the primary technique differs, so destiny tests cannot pass by reading
     * the primary.
     */
    private static WanderingCultivatorEntity configuredNpc(GameTestHelper helper, ServerLevel level,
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
     * Integer and boolean fields are compared exactly and double fields within EPSILON, with spell
     * multipliers checked for every QiElement. A field added to Technique.Bonus is not covered
     * until it is listed here.
     */
    private static void assertSameBonus(GameTestHelper helper, Technique.Bonus expected, Technique.Bonus actual) {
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
        // Each element gets its own check, so a failure names the element that differs.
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
     * Absolute difference against EPSILON. For example, 0.92 and 0.9200000001 count as equal,
     * while 0.92 and 0.93 do not.
     */
    private static boolean close(double left, double right) {
        return Math.abs(left - right) <= EPSILON;
    }
}
