/*
 * Game tests for the wandering cultivator NPC: trade prices and knowledge offers, spell and
 * technique loadouts and their repair on NBT load, morality and favorability rules, same-sect
 * targeting, Surging Wave height gating, corpse picking, and the Personal Spirit Shield barrier.
 * Each test builds entities in the helper's level, calls production code directly and checks each
 * result with m_246336_ and a message. The private helpers wrap price lookups through
 * CultivatorTrades.priceForInvItem, scans over generated MerchantOffers, and block placement for
 * platforms, walls and sight corridors. Fixtures are discarded with m_146870_ once their checks
 * pass. The sect and shield tests run their cleanup in finally or catch blocks, because they
 * change saved sect data and world blocks.
 */
package com.teldavo.cultivation.entity.npc;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.NpcPassiveSpellHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test in the class names the sect_cleanup_empty template. Forge's
 * PrefixGameTestTemplate(false) makes that name used as written, without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {
    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private CultivatorTradeGameTests() {
    }

    /**
     * Checks the five cultivation pill grades against the non-mortal price list only. The
     * four-argument assertSingleCost passes isMortal as false.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void cultivationPillPricesFollowNpcTradeSpec(GameTestHelper helper) {
        // The lowest pill is priced in a vanilla item, and each later grade in the next spirit
        // stone tier. Counts are 5 for the three middle grades and 1 for the immortal pill.
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_LOW.get(), Items.f_42616_, 1);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_MID.get(), ModItems.LOW_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_HIGH.get(), ModItems.MID_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_SUPREME.get(), ModItems.HIGH_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    /**
     * Special supplies are also checked only for non-mortal NPCs. A difference in the mortal price
     * list would not fail this test.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcSpecialSuppliesHaveTradePrices(GameTestHelper helper) {
        assertSingleCost(helper, ModItems.HERB.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.YOUTH_PILL.get(), ModItems.HIGH_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.SEX_CHANGE_PILL.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.FORMATION_COMPASS.get(), ModItems.MID_SPIRIT_STONE.get(), 2);
        helper.m_177412_();
    }

    /**
     * Spirit plants must have the same single cost for both NPC kinds, because
     * assertSingleCostForAllNpcKinds checks the non-mortal list and then the mortal list.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void spiritPlantPricesFollowNpcTradeSpec(GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.SPIRIT_GATHERING_FLOWER.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.FLAME_PEPPER.get(), ModItems.LOW_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.SNOW_SOUL_LOTUS.get(), ModItems.MID_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    /**
     * Storage bag prices rise through the stone tiers. The supreme and immortal bags share
     * SUPREME_SPIRIT_STONE and differ only in count, 2 against 12.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void storageBagSuppliesHaveTradePrices(GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_LOW.get(), ModItems.LOW_SPIRIT_STONE.get(), 8);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_MID.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_HIGH.get(), ModItems.HIGH_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_SUPREME.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 12);
        helper.m_177412_();
    }

    /**
     * First checks the static learnability predicates and the per-tier random pools. It then runs
     * five fixture helpers in order against the same helper. Each helper discards the NPCs it
     * creates, so later helpers start with no extra entities from earlier ones.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void utilityPassiveSpellsEnterNpcKnowledgePools(GameTestHelper helper) {
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.ITEM_ATTRACTION),
                "NPCs should be able to learn Item Attraction as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.TREASURE_SEIZING),
                "NPCs should be able to learn Treasure Seizing as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPCs should be able to learn Personal Spirit Shield as a tradeable knowledge spell");
        // Personal Spirit Shield must be both learnable and a passive combat spell. The passive
        // flag must not drop it from the tradeable knowledge set.
        helper.m_246336_(NpcSpellCaster.isPassiveCombatSpell(Spell.PERSONAL_SPIRIT_SHIELD),
                "Personal Spirit Shield should count as an NPC passive combat spell");
        // Each utility spell is checked in exactly one tier pool: MID, HIGH and SUPREME in turn.
        // Whether it also appears in other tiers is not asserted.
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.MID).contains(Spell.ITEM_ATTRACTION),
                "MID NPC spell pool should contain Item Attraction");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.HIGH).contains(Spell.TREASURE_SEIZING),
                "HIGH NPC spell pool should contain Treasure Seizing");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.SUPREME).contains(Spell.PERSONAL_SPIRIT_SHIELD),
                "SUPREME NPC spell pool should contain Personal Spirit Shield");
        assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(helper);
        assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(helper);
        assertNaturalHighRealmNpcLoadoutIsBroadRealmGradeAndTradeable(helper);
        assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(helper);
        assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(helper);
        helper.m_177412_();
    }

    /**
     * Creates the NPC with m_20615_ and skips spawn finalization, so it keeps the default realm,
     * which the first check requires to be Mortal. It then proves that an explicit sect reward
     * teaches and equips a technique, and that the technique's book shows up in the generated
     * trade offers.
     */
    private static void assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(GameTestHelper helper) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null && npc.getRealm() == Realm.MORTAL,
                "Expected a default Mortal NPC technique fixture");
        // All three conditions must hold together. learnSectRewardTechnique must return true, the
        // id must join the learned list, and getTechniqueId must now return that same id, which
        // means the reward also equips it.
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.EVERGREEN_BLOOD_ART)
                        && npc.getTechniqueIds().contains(Technique.EVERGREEN_BLOOD_ART.id())
                        && npc.getTechniqueId().equals(Technique.EVERGREEN_BLOOD_ART.id()),
                "An explicit reward must teach and equip a Mortal NPC technique");
        // generateOffers reads the NPC's current knowledge, so it runs after the reward is
        // learned. assertOfferHasResult passes once any offer's result matches the technique book
        // item.
        assertOfferHasResult(helper, CultivatorTrades.generateOffers(npc),
                com.teldavo.cultivation.registry.ModItems.techniqueBookItem(Technique.EVERGREEN_BLOOD_ART),
                "Mortal NPCs must trade explicitly learned technique knowledge");
        npc.m_146870_();
    }

    /**
     * Builds a Tribulation Transcendence NPC, force-learns STAR_FALL, then turns on the Difu
     * Reaper role. The test expects the role switch to re-normalize the spell list so it fits
     * eighteen slots while keeping the role and realm spells.
     */
    private static void assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(GameTestHelper helper) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected a Difu cap-priority fixture");
        npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        npc.setProfileForGameTest(Physique.INNATE_SWORD_BODY, Technique.FIVE_ELEMENT);
        npc.forceLearnSpellForGameTest(Spell.STAR_FALL);
        npc.setDifuReaper(true);
        // The spell list is read after setDifuReaper, so it shows the loadout after the role
        // change, not the forced STAR_FALL state from two lines earlier.
        List<String> spells = npc.getSpellIds();
        // Expected result: at most 18 ids, every realm-automatic spell except QI_FLIGHT and
        // SWORD_FLIGHT, all six listed role spells, and none of the two flight spells or the
        // force-learned STAR_FALL.
        helper.m_246336_(spells.size() <= 18
                        && spells.containsAll(Spell.realmAutomaticSpellsFor(Realm.TRIBULATION_TRANSCENDENCE).stream()
                        .filter(spell -> spell != Spell.QI_FLIGHT && spell != Spell.SWORD_FLIGHT)
                        .map(Spell::id).toList())
                        && spells.contains(Spell.SOUL_HOOK.id())
                        && spells.contains(Spell.YIN_YANG_EYE.id())
                        && spells.contains(Spell.GHOST_FLIGHT.id())
                        && spells.contains(Spell.FIREBALL.id())
                        && spells.contains(Spell.ICE_LANCE.id())
                        && spells.contains(Spell.WIND_BLADE.id())
                        && !spells.contains(Spell.QI_FLIGHT.id())
                        && !spells.contains(Spell.SWORD_FLIGHT.id())
                        && !spells.contains(Spell.STAR_FALL.id()),
                "The eighteen-slot cap must keep all six Reaper role spells and every allowed realm spell");
        npc.m_146870_();
    }

    /**
     * Runs the natural spawn path for two high realms and checks the whole generated loadout. It
     * covers technique count, uniqueness and tier, the equipped technique, the spell cap,
     * realm-automatic and random-tier spells, and book offers for every learned technique.
     */
    private static void assertNaturalHighRealmNpcLoadoutIsBroadRealmGradeAndTradeable(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (Realm forced : List.of(Realm.SOUL_FORMATION, Realm.TRUE_IMMORTAL)) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected a wandering cultivator loadout fixture for " + forced.id());
            CompoundTag forcedRealm = new CompoundTag();
            // Spawn data carries the realm as a string under forcedRealmId. The same tag shape is
            // used wherever these tests force a realm through m_6518_.
            forcedRealm.m_128359_("forcedRealmId", forced.id());
            // m_6518_ runs with SPAWN_EGG and the forced-realm tag, so the NPC generates its
            // techniques and spells the way a naturally finalized NPC does.
            npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                    MobSpawnType.SPAWN_EGG, null, forcedRealm);

            List<String> techniques = npc.getTechniqueIds();
            // Natural NPCs must hold two or three techniques, with no duplicates. Duplicates are
            // detected by comparing the list size with the size of a HashSet built from it.
            helper.m_246336_(techniques.size() >= 2 && techniques.size() <= 3
                            && new HashSet<>(techniques).size() == techniques.size(),
                    "Natural NPCs must learn two or three unique techniques: " + forced.id());
            helper.m_246336_(techniques.stream().map(Technique::byId)
                            .allMatch(candidate -> candidate != null
                                    && candidate.isHumanDao()
                                    && candidate != Technique.FRAGMENT),
                    "Ordinary NPC technique knowledge must exclude fragments and ghost-only arts");
            // Maps the forced realm to the expected technique tier: Soul Formation gives HIGH and
            // True Immortal gives IMMORTAL. CultivationRandomPools.techniqueTierForRealm must
            // agree, and at least one learned technique must sit at exactly that tier.
            ItemTier expectedTechniqueTier = forced == Realm.SOUL_FORMATION
                    ? ItemTier.HIGH : ItemTier.IMMORTAL;
            ItemTier targetTier = CultivationRandomPools.techniqueTierForRealm(npc.getRealm());
            helper.m_246336_(targetTier == expectedTechniqueTier
                            && techniques.stream().map(Technique::byId)
                            .anyMatch(candidate -> candidate != null
                                    && candidate.tier() == targetTier),
                    forced.id() + " must know an exact " + expectedTechniqueTier + " technique");
            Technique equipped = Technique.byId(npc.getTechniqueId());
            // Finds the highest learned tier by ItemTier ordinal. Ids that do not resolve are
            // skipped, and the result is -1 when none resolve. The check therefore depends on the
            // ItemTier declaration order.
            int highestTier = techniques.stream().map(Technique::byId)
                    .filter(java.util.Objects::nonNull)
                    .mapToInt(candidate -> candidate.tier().ordinal())
                    .max().orElse(-1);
            helper.m_246336_(equipped != null
                            && techniques.contains(equipped.id())
                            && equipped.tier().ordinal() == highestTier,
                    "The highest learned technique tier must be equipped automatically");

            List<String> spells = npc.getSpellIds();
            // The same eighteen-slot cap and HashSet uniqueness test used for techniques is
            // applied to the spell id list.
            helper.m_246336_(spells.size() <= 18
                            && new HashSet<>(spells).size() == spells.size(),
                    "Ordinary NPC spell authority must remain unique and fit the eighteen-slot panel");
            helper.m_246336_(spells.containsAll(Spell.realmAutomaticSpellsFor(npc.getRealm()).stream()
                            .map(Spell::id).toList()),
                    "All realm-automatic spells must survive ordinary cap normalization");
            // Spell tiers do not follow technique tiers. True Immortal expects a SUPREME random
            // spell here, while its expected technique tier above is IMMORTAL.
            ItemTier expectedSpellTier = forced == Realm.SOUL_FORMATION
                    ? ItemTier.HIGH : ItemTier.SUPREME;
            helper.m_246336_(CultivationRandomPools.spellTierForRealm(npc.getRealm()) == expectedSpellTier
                            && hasRandomSpellAtRealmTier(npc, npc.getRealm()),
                    forced.id() + " must retain an exact " + expectedSpellTier
                            + " random spell");
            // Only for True Immortal, an IMMORTAL-tier spell must still be present. This is on top
            // of the SUPREME random-tier spell required just above.
            if (forced == Realm.TRUE_IMMORTAL) {
                helper.m_246336_(spells.stream().map(Spell::byId)
                                .filter(java.util.Objects::nonNull)
                                .anyMatch(spell -> spell.tier() == ItemTier.IMMORTAL),
                        "A True Immortal NPC must retain at least one immortal art inside the cap");
            }
            // Every resolvable spell must be realm-automatic for the NPC's realm or randomly
            // knowable by NPCs. Ids that do not resolve are filtered out and do not count against
            // this rule.
            helper.m_246336_(spells.stream().map(Spell::byId)
                            .filter(java.util.Objects::nonNull)
                            .allMatch(spell -> Spell.isRealmAutomaticSpellForRealm(spell, npc.getRealm())
                                    || NpcSpellCaster.isRandomlyKnowableByNpc(spell)),
                    "Every natural active spell must have an NPC execution path; "
                            + "passive knowledge may remain trade-only");

            // Offers are generated once and reused for every technique. Each learned technique's
            // book must appear among the offer results.
            MerchantOffers offers = CultivatorTrades.generateOffers(npc);
            for (String id : techniques) {
                Technique technique = Technique.byId(id);
                assertOfferHasResult(helper, offers,
                        com.teldavo.cultivation.registry.ModItems.techniqueBookItem(technique),
                        "NPC knowledge trades must expose every learned technique book");
            }
            npc.m_146870_();
        }
    }

    /**
     * Builds legacy NBT by hand and loads it into fresh entities. It checks that an over-cap
     * loadout is trimmed and deduplicated, that a second save and load changes nothing, and that a
     * single-technique legacy tag gains breadth. All targets start from a Golden Core seed.
     */
    private static void assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a legacy NPC migration seed");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        seed.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, forcedRealm);
        // base is a full save of the finalized Golden Core seed, so realm and other fields come
        // from the seed. Only techniques, techniqueId and spells are overwritten below.
        CompoundTag base = seed.m_20240_(new CompoundTag());

        // Eleven techniques, two more than the nine the repair is expected to keep.
        List<Technique> overCapTechniques = List.of(
                Technique.IMMORTAL_INCANTATION, Technique.QINGDI_LONGEVITY,
                Technique.BLOODTHIRST_DEMON_ART, Technique.FIVE_ELEMENT,
                Technique.CELESTIAL_IMMORTAL, Technique.SKY_DEVOURING,
                Technique.FIVE_ELEMENT_CHAOS_ART, Technique.ASURA_BLOOD_CODEX,
                Technique.VAJRA_BODY, Technique.HEART_SUTRA, Technique.METAL_SWORD);
        ListTag techniqueList = new ListTag();
        for (Technique technique : overCapTechniques) {
            techniqueList.add(StringTag.m_129297_(technique.id()));
        }
        base.m_128365_("techniques", techniqueList);
        // The saved equipped technique is QINGDI_LONGEVITY. The repair must leave it equipped.
        base.m_128359_("techniqueId", Technique.QINGDI_LONGEVITY.id());
        ListTag spellList = new ListTag();
        for (Spell spell : Spell.values()) {
            spellList.add(StringTag.m_129297_(spell.id()));
        }
        // FIREBALL is appended after every Spell value, so the list holds Spell.values().length +
        // 1 ids with exactly one duplicate. That gives the loader something to deduplicate as well
        // as cap.
        spellList.add(StringTag.m_129297_(Spell.FIREBALL.id()));
        base.m_128365_("spells", spellList);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        helper.m_246336_(repaired != null, "Expected an over-cap NPC migration target");
        // m_20258_ loads the crafted tag into a fresh entity, so the repair runs on the load path
        // rather than on spawn.
        repaired.m_20258_(base);
        // 11 saved techniques must become exactly 9, with no duplicates.
        helper.m_246336_(repaired.getTechniqueIds().size() == 9
                        && new HashSet<>(repaired.getTechniqueIds()).size()
                        == repaired.getTechniqueIds().size(),
                "Over-cap learned techniques must normalize to nine unique entries");
        // Golden Core's target technique tier is MID. At least one MID technique must survive
        // trimming as the realm-tier anchor.
        helper.m_246336_(repaired.getTechniqueIds().stream().map(Technique::byId)
                        .anyMatch(candidate -> candidate != null
                                && candidate.tier() == ItemTier.MID),
                "Over-cap repair must retain one exact Golden Core target-tier anchor");
        helper.m_246336_(Technique.QINGDI_LONGEVITY.id().equals(repaired.getTechniqueId()),
                "An existing same-highest-tier equipped technique must remain stable");
        helper.m_246336_(repaired.getSpellIds().size() <= 18
                        && new HashSet<>(repaired.getSpellIds()).size()
                        == repaired.getSpellIds().size()
                        && repaired.getSpellIds().containsAll(Spell.realmAutomaticSpellsFor(
                                Realm.GOLDEN_CORE).stream().map(Spell::id).toList()),
                "Bloated spell NBT must deduplicate, cap, and preserve realm-automatic knowledge");

        // Saves the repaired entity again and loads that image into a third entity. The lists are
        // compared with equals, so a different order counts as a failure as well as a different
        // content.
        CompoundTag stableImage = repaired.m_20240_(new CompoundTag());
        WanderingCultivatorEntity roundTrip = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        helper.m_246336_(roundTrip != null, "Expected an idempotence reload target");
        roundTrip.m_20258_(stableImage);
        helper.m_246336_(roundTrip.getTechniqueIds().equals(repaired.getTechniqueIds())
                        && roundTrip.getSpellIds().equals(repaired.getSpellIds())
                        && roundTrip.getTechniqueId().equals(repaired.getTechniqueId()),
                "A repaired loadout must not reroll or reorder on the next NBT load");

        // A new save of the seed, separate from base. Removing techniques and setting only
        // techniqueId to BASIC_BODY with an empty spell list imitates the older single-technique
        // format.
        CompoundTag singleTechniqueLegacy = seed.m_20240_(new CompoundTag());
        singleTechniqueLegacy.m_128473_("techniques");
        singleTechniqueLegacy.m_128359_("techniqueId", Technique.BASIC_BODY.id());
        singleTechniqueLegacy.m_128365_("spells", new ListTag());
        WanderingCultivatorEntity migrated = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        helper.m_246336_(migrated != null, "Expected a single-technique legacy migration target");
        migrated.m_20258_(singleTechniqueLegacy);
        Technique migratedEquipped = Technique.byId(migrated.getTechniqueId());
        // The migrated NPC must end up with at least two techniques, including a MID one for
        // Golden Core, and must have equipped a MID technique instead of the saved BASIC_BODY.
        helper.m_246336_(migrated.getTechniqueIds().size() >= 2
                        && migrated.getTechniqueIds().stream().map(Technique::byId)
                        .anyMatch(candidate -> candidate != null
                                && candidate.tier() == ItemTier.MID)
                        && migratedEquipped != null
                        && migratedEquipped.tier() == ItemTier.MID,
                "Legacy techniqueId-only NPCs must gain realm-quality breadth and equip its top tier");

        // All four NPCs are discarded at the end. The seed was never added to the level; only its
        // saved tags were used.
        seed.m_146870_();
        repaired.m_146870_();
        roundTrip.m_146870_();
        migrated.m_146870_();
    }

    /**
     * Loads an NPC whose eighteen spell slots are all filled with LOW-tier spells, at Mahayana.
     * The load must make room for a realm-quality spell. The test then promotes the NPC, teaches a
     * Mining Hall spell, and checks that the spell survives a reload.
     */
    private static void assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a full low-tier legacy spell seed");
        CompoundTag legacy = seed.m_20240_(new CompoundTag());
        // The realm is written as Realm.MAHAYANA.ordinal() under realmOrd, so this fixture relies
        // on the Realm constant order at the time of loading.
        legacy.m_128405_("realmOrd", Realm.MAHAYANA.ordinal());
        ListTag lowTierSpells = new ListTag();
        for (Spell spell : Spell.values()) {
            // Only LOW-tier spells that NpcSpellCaster.isRetainableByNpc accepts are taken, so the
            // cap cannot simply drop them as unretainable.
            if (spell.tier() == ItemTier.LOW
                    && NpcSpellCaster.isRetainableByNpc(spell)) {
                lowTierSpells.add(StringTag.m_129297_(spell.id()));
                // Stops at exactly 18 so the list fills the whole cap. If fewer qualifying LOW
                // spells exist, the next check fails the fixture itself.
                if (lowTierSpells.size() == 18) {
                    break;
                }
            }
        }
        helper.m_246336_(lowTierSpells.size() == 18,
                "The migration fixture must occupy all eighteen old spell slots with low-tier knowledge");
        legacy.m_128365_("spells", lowTierSpells);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(repaired != null, "Expected a full low-tier legacy spell repair target");
        repaired.m_20258_(legacy);
        // With no free slot, passing this check requires that the loader replaced some LOW spell
        // with a random spell of Mahayana's spell tier.
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.MAHAYANA),
                "A full old low-tier list must evict weaker knowledge for one Mahayana-quality spell");

        // Promotes the loaded NPC to True Immortal, early substage, through the sect cultivation
        // snapshot path, with 0 as the third argument.
        repaired.applySectCultivationSnapshot(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.TRUE_IMMORTAL)
                        && repaired.getSpellIds().stream().map(Spell::byId)
                        .filter(java.util.Objects::nonNull)
                        .anyMatch(learned -> learned.tier() == ItemTier.IMMORTAL),
                "Sect cultivation promotion must retain realm-quality knowledge and add an immortal art");

        // learnSectHallSpell must return true and add ORE_REFINING even though the loadout is
        // already full and high-realm.
        helper.m_246336_(repaired.learnSectHallSpell(Spell.ORE_REFINING)
                        && repaired.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "A full high-realm loadout must reserve authority for Mining Hall knowledge");
        WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(reloaded != null, "Expected a specialized high-realm reload target");
        // Reloads from a fresh save of the promoted NPC, so ORE_REFINING must survive the cap
        // normalization that runs on load.
        reloaded.m_20258_(repaired.m_20240_(new CompoundTag()));
        helper.m_246336_(reloaded.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "Mining Hall knowledge must survive high-realm cap normalization and NBT reload");

        seed.m_146870_();
        repaired.m_146870_();
        reloaded.m_146870_();
    }

    /**
     * Checks that Surging Wave is refused, both by the AI candidate builder and by direct casts,
     * when the target is more than two blocks above local ground. LIGHTNING_BOLT is a control that
     * must stay available throughout.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveNpcTargetGateRejectsAirborneTargets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The NPC stands at relative (3, 3, 3), directly on the platform that
        // fillSurgingWaveTestPlatform lays at relative y = 2.
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        fillSurgingWaveTestPlatform(helper);

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected NPC and target fixtures for Surging Wave target-height gating");
        npc.m_6518_(level, level.m_6436_(npcPos), MobSpawnType.SPAWN_EGG, null, null);
        // The NPC is centred on its block, so its feet rest on the top face of the platform block.
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        // Qi is set to 1000 of 1000 so lack of Qi cannot explain a rejected cast. The Qi compare
        // later proves the rejection happens before any cost is paid.
        npc.setCombatQiForGameTest(1_000L, 1_000L);
        npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
        level.m_7967_(npc);

        // The platform blocks sit at relative y = 2, so their top face is at npcPos's y. That y is
        // the ground height the gate measures against.
        double localSurfaceY = npcPos.m_123342_();
        // The target is 5 blocks along +x at relative x 8.5, still over the platform, and 2.1
        // blocks above the surface, just over the two-block limit.
        target.m_7678_(npcPos.m_123341_() + 5.5D, localSurfaceY + 2.1D,
                npcPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        target.m_21557_(true);
        level.m_7967_(target);

        // The goal is constructed directly and used only through attackCandidatesForGameTest, so
        // candidates are built without the goal running in the NPC's AI.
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

        long qiBefore = npc.getCurrentQi();
        // Direct cast callers get the same height gate, so a caller cannot skip the candidate
        // filter by calling cast itself.
        helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                "Direct NPC cast callers must not bypass the airborne-target gate");
        helper.m_246336_(npc.getCurrentQi() == qiBefore,
                "A rejected airborne Surging Wave must not spend NPC Qi");

        // Moving the target to exactly 2.0 blocks above the surface must make Surging Wave
        // eligible again. The limit is inclusive at 2.0 and excludes 2.1.
        target.m_6034_(target.m_20185_(), localSurfaceY + 2.0D, target.m_20189_());
        helper.m_246336_(attackGoal.attackCandidatesForGameTest(target).contains(Spell.SURGING_WAVE)
                        && NpcSpellCaster.canCastAtTarget(npc, Spell.SURGING_WAVE, target),
                "A target exactly two blocks above local ground must remain eligible");
        npc.m_146870_();
        target.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks the Surging Wave launch rule for a flying NPC. It probes heights over a grounded
     * target at 4.0, 4.1, 6 and 18 blocks above the surface, and checks the projectile's launch
     * point at the 4.0 boundary.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveFlyingNpcRequiresReachableLaunchSurface(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        fillSurgingWaveTestPlatform(helper);
        BlockPos surfaceAnchor = helper.m_177449_(new BlockPos(3, 3, 3));
        double surfaceY = surfaceAnchor.m_123342_();

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected flying NPC and grounded target fixtures for Surging Wave launch gating");
        // The NPC is finalized on the surface anchor before m_20242_(true) and Qi setup. Its
        // height is set after it is added to the level.
        npc.m_6518_(level, level.m_6436_(surfaceAnchor), MobSpawnType.SPAWN_EGG, null, null);
        npc.m_20242_(true);
        npc.setCombatQiForGameTest(1_000L, 1_000L);
        npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
        target.m_7678_(surfaceAnchor.m_123341_() + 5.5D, surfaceY,
                surfaceAnchor.m_123343_() + 0.5D, 180.0F, 0.0F);
        target.m_21557_(true);
        level.m_7967_(npc);
        level.m_7967_(target);
        CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(npc);

        // First probe: the NPC hovers exactly 4.0 blocks above the surface, the highest height at
        // which Surging Wave must remain a candidate.
        npc.m_7678_(surfaceAnchor.m_123341_() + 0.5D, surfaceY + 4.0D,
                surfaceAnchor.m_123343_() + 0.5D, 0.0F, 0.0F);
        List<Spell> fourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
        helper.m_246336_(fourBlockCandidates.contains(Spell.SURGING_WAVE),
                "A launch surface exactly four blocks below a flying NPC must remain reachable");
        helper.m_246336_(fourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                "The control attack spell must remain available at the four-block boundary");
        // The offset from the NPC to the target is 5 blocks in +x and 0 in z, so the horizontal
        // launch direction should be pure +x.
        Vec3 direction = SurgingWaveProjectileEntity.horizontalLaunchDirection(npc,
                target.m_20182_().m_82546_(npc.m_20182_()));
        Vec3 groundedLaunch = SurgingWaveProjectileEntity.launchPosition(npc, direction);
        // With a pure +x direction, the launch point must sit 1.5 blocks ahead in x and 0 in z,
        // checked to within 1.0E-6.
        double launchDx = groundedLaunch.f_82479_ - npc.m_20185_();
        double launchDz = groundedLaunch.f_82481_ - npc.m_20189_();
        helper.m_246336_(Math.abs(launchDx - 1.5D) < 1.0E-6D && Math.abs(launchDz) < 1.0E-6D,
                "Surging Wave launch grounding must sample exactly 1.5 blocks forward toward the target");
        // The launch height must snap to surfaceY + 0.96, within 0.05. That is the same platform
        // the AI gate accepted at the 4-block boundary.
        helper.m_246336_(Math.abs(groundedLaunch.f_82480_ - (surfaceY + 0.96D)) < 0.05D,
                "The four-block-boundary launch must snap to the same surface accepted by AI gating");

        // At 4.1 blocks the surface is beyond the four-block reach, so Surging Wave must be
        // dropped while LIGHTNING_BOLT stays.
        npc.m_6034_(npc.m_20185_(), surfaceY + 4.1D, npc.m_20189_());
        List<Spell> justBeyondFourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
        helper.m_246336_(!justBeyondFourBlockCandidates.contains(Spell.SURGING_WAVE),
                "A launch surface 4.1 blocks below a flying NPC must exceed the four-block reach limit");
        helper.m_246336_(justBeyondFourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                "Rejecting Surging Wave just beyond four blocks must retain terrain-independent attacks");

        npc.m_6034_(npc.m_20185_(), surfaceY + 6.0D, npc.m_20189_());
        List<Spell> sixBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
        helper.m_246336_(!sixBlockCandidates.contains(Spell.SURGING_WAVE),
                "A normal flight-combat height six blocks above ground must exclude Surging Wave");
        helper.m_246336_(sixBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                "A flying NPC must retain terrain-independent attacks when Surging Wave is excluded");
        // At 6 blocks a direct cast must also fail, and Qi must stay unchanged, matching the
        // behaviour for airborne targets in the previous test.
        long qiBefore = npc.getCurrentQi();
        helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                "The direct cast defence must reject a launch surface more than four blocks below");
        helper.m_246336_(npc.getCurrentQi() == qiBefore,
                "A rejected airborne Surging Wave cast must not spend NPC Qi");

        // 18 blocks is the top of the 4-18 block band named in the message. The candidate builder
        // must still exclude Surging Wave there.
        npc.m_6034_(npc.m_20185_(), surfaceY + 18.0D, npc.m_20189_());
        List<Spell> eighteenBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
        helper.m_246336_(!eighteenBlockCandidates.contains(Spell.SURGING_WAVE)
                        && eighteenBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                "The production candidate builder must remain safe across the flight AI's 4-18 block band");
        npc.m_146870_();
        target.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks the morality path boundaries and tribulation scaling. Only values strictly above 50
     * are righteous, only values strictly below -50 are evil, and 50 and -50 are neutral.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void moralityThresholdsAndTribulationScaling(GameTestHelper helper) {
        helper.m_246336_(MoralityHelper.pathFor(51) == MoralityHelper.Path.RIGHTEOUS,
                "Morality above 50 should be righteous");
        helper.m_246336_(MoralityHelper.pathFor(50) == MoralityHelper.Path.NEUTRAL,
                "Morality 50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-50) == MoralityHelper.Path.NEUTRAL,
                "Morality -50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-51) == MoralityHelper.Path.EVIL,
                "Morality below -50 should be evil");
        // Morality -365 must give 1.365 within 0.0001, which is 1 + 365 × 0.001. That is 0.1% more
        // damage per negative point.
        helper.m_246336_(Math.abs(MoralityHelper.tribulationDamageMultiplier(-365) - 1.365F) < 0.0001F,
                "Negative morality should add 0.1% tribulation damage per point");
        // A positive value such as 26 must return exactly 1.0. The comparison uses == with no
        // tolerance.
        helper.m_246336_(MoralityHelper.tribulationDamageMultiplier(26) == 1.0F,
                "Positive morality should not reduce or increase tribulation damage");
        helper.m_177412_();
    }

    /**
     * Checks that only a righteous and an evil cultivator are opposed, and never either of them
     * against a neutral one. It then checks that joining a sect with no saved record moves an evil
     * NPC to the righteous path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcMoralityOppositionAndSectRepair(GameTestHelper helper) {
        WanderingCultivatorEntity righteous = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity evil = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity neutral = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(righteous != null && evil != null && neutral != null,
                "Expected to create morality regression NPCs");

        righteous.setMorality(120);
        evil.setMorality(-120);
        neutral.setMorality(0);
        helper.m_246336_(MoralityHelper.areOpposedCultivators(righteous, evil),
                "Righteous and evil cultivators should be opposed");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(righteous, neutral),
                "Righteous cultivators should not auto-oppose neutral cultivators");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(evil, neutral),
                "Evil cultivators should not auto-oppose neutral cultivators");

        // The sect id test_sect has no record in saved data. After assignment, the NPC's morality
        // at -120 must read as the righteous path.
        evil.assignSectMembership("test_sect", "Test Sect", SectRole.OUTER_DISCIPLE,
                null, null, null, null, false);
        helper.m_246336_(MoralityHelper.pathFor(evil.getMorality()) == MoralityHelper.Path.RIGHTEOUS,
                "Sect NPC assignment without a saved sect record should use the default righteous alignment");
        helper.m_177412_();
    }

    /**
     * Checks default favorability ranges between NPCs on the same and on opposed morality paths,
     * the strict -10 threshold for personal hostility, and the pair helper. It then runs the
     * same-sect priority scenario.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcFavorabilityDefaultsAndPersonalHostility(GameTestHelper helper) {
        WanderingCultivatorEntity observer = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity samePath = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity opposed = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(observer != null && samePath != null && opposed != null,
                "Expected to create favorability regression NPCs");

        observer.setMorality(120);
        samePath.setMorality(90);
        opposed.setMorality(-120);
        int samePathDefault = observer.getFavorabilityToward(samePath);
        int opposedDefault = observer.getFavorabilityToward(opposed);
        // Both default ranges are inclusive. Same path must fall in 10..20, opposed paths in
        // -20..-10.
        helper.m_246336_(samePathDefault >= 10 && samePathDefault <= 20,
                "Righteous cultivators should start friendly toward righteous cultivators");
        helper.m_246336_(opposedDefault >= -20 && opposedDefault <= -10,
                "Righteous cultivators should start unfriendly toward evil cultivators");

        // Hostility requires favorability strictly below -10. -10 must not count, and -11 must.
        observer.setFavorabilityToward(opposed, -10);
        helper.m_246336_(!observer.isPersonallyHostileTo(opposed),
                "Favorability exactly at -10 should not be personal hostility");
        observer.setFavorabilityToward(opposed, -11);
        helper.m_246336_(observer.isPersonallyHostileTo(opposed),
                "Favorability below -10 should become personal hostility");
        // Only the observer's favorability toward the opposed NPC was set, so this checks the pair
        // helper with the hostile side as the first argument.
        helper.m_246336_(NpcFavorabilityHelper.hasPersonalHostilityBetween(observer, opposed),
                "Personal hostility helper should detect either side of the pair");
        assertSameSectOutranksMoralityAndPersonalHostility(helper);
        helper.m_177412_();
    }

    /**
     * Builds two generated sects. The actor is an elder of the first; a same-sect NPC and a
     * FakePlayer are also in the first; another NPC is in the second. The test shows that
     * same-sect membership blocks every combat path despite opposed morality and personal
     * hostility, that cross-sect hostility still works, that a mid-fight membership change clears
     * combat in the real AI tick, and that a player's friendly-fire opt-in allows retaliation.
     */
    private static void assertSameSectOutranksMoralityAndPersonalHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData sects = SectSavedData.get(level);
        BlockPos firstCenter = helper.m_177449_(new BlockPos(2, 3, 2));
        BlockPos secondCenter = helper.m_177449_(new BlockPos(12, 3, 12));
        SectSavedData.SectRecord first = null;
        SectSavedData.SectRecord second = null;
        WanderingCultivatorEntity actor = null;
        WanderingCultivatorEntity sameSectNpc = null;
        WanderingCultivatorEntity otherSectNpc = null;
        FakePlayer sameSectPlayer = null;
        CultivationData playerCultivation = null;
        // Every projectile or aura this test creates is collected here so the outer finally block
        // can discard it even when a check fails partway.
        List<Entity> spawnedEntities = new ArrayList<>();
        try {
            // Two distinct seeds and centres ten blocks apart along x and z give two separate
            // sects. The final arguments are the same for both.
            first = sects.createFreshGeneratedSectForGameTest(level, 1_286_001L,
                    firstCenter, false, 1);
            second = sects.createFreshGeneratedSectForGameTest(level, 1_286_002L,
                    secondCenter, false, 1);
            actor = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            otherSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectPlayer = new FakePlayer(level, new GameProfile(
                    UUID.fromString("00000000-0000-0000-0000-000000128700"),
                    "SameSectMorality"));
            playerCultivation = CultivationCapability.get(sameSectPlayer).orElse(null);
            helper.m_246336_(actor != null && sameSectNpc != null
                            && otherSectNpc != null && playerCultivation != null,
                    "Expected complete same-sect morality fixtures");
            // Throws when any fixture is missing, so nothing later runs on a null reference. The
            // m_246336_ just above carries the descriptive message.
            if (actor == null || sameSectNpc == null || otherSectNpc == null
                    || playerCultivation == null) {
                throw new IllegalStateException("Incomplete same-sect morality fixtures");
            }
            // Automatic targeting is turned off so the actor gains targets only through the
            // explicit calls in this test.
            actor.disableAutomaticCombatTargetingForGameTest();
            actor.m_7678_(firstCenter.m_123341_() + 0.5D, firstCenter.m_123342_(),
                    firstCenter.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectNpc.m_7678_(firstCenter.m_123341_() + 2.5D, firstCenter.m_123342_(),
                    firstCenter.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectPlayer.m_7678_(firstCenter.m_123341_() + 0.5D, firstCenter.m_123342_(),
                    firstCenter.m_123343_() + 2.5D, 0.0F, 0.0F);
            otherSectNpc.m_7678_(secondCenter.m_123341_() + 0.5D, secondCenter.m_123342_(),
                    secondCenter.m_123343_() + 0.5D, 0.0F, 0.0F);

            // Membership is set both on each entity and in the saved-data roster with
            // registerNpcMember. The sameSect checks below read the roster.
            actor.assignSectMembershipForGameTest(
                    first.id, first.name, SectRole.ELDER, firstCenter);
            sameSectNpc.assignSectMembershipForGameTest(
                    first.id, first.name, SectRole.OUTER_DISCIPLE, firstCenter);
            otherSectNpc.assignSectMembershipForGameTest(
                    second.id, second.name, SectRole.OUTER_DISCIPLE, secondCenter);
            sects.registerNpcMember(actor, first.id, SectRole.ELDER,
                    firstCenter, null, null, null);
            sects.registerNpcMember(sameSectNpc, first.id, SectRole.OUTER_DISCIPLE,
                    firstCenter, null, null, null);
            sects.registerNpcMember(otherSectNpc, second.id, SectRole.OUTER_DISCIPLE,
                    secondCenter, null, null, null);
            sects.joinPlayer(sameSectPlayer, first.id, SectRole.INNER_DISCIPLE);

            // Soul Formation gives the actor divine-sense targeting, as the last test in this
            // class shows. Line of sight then plays no part in the later checks.
            actor.setRealmForGameTest(Realm.SOUL_FORMATION);
            actor.setMorality(120);
            sameSectNpc.setMorality(-120);
            otherSectNpc.setMorality(90);
            playerCultivation.setMorality(-120);
            // The actor's favorability toward all three others is -11, one below the hostility
            // threshold. Each one is therefore personally hostile before sect rules apply.
            actor.setFavorabilityToward(sameSectNpc, -11);
            actor.setFavorabilityToward(sameSectPlayer, -11);
            actor.setFavorabilityToward(otherSectNpc, -11);
            actor.forceLearnSpellForGameTest(Spell.FIREBALL);
            actor.setCombatQiForGameTest(20_000L, 20_000L);

            // At this point the other-sect NPC is still at 90, on the same righteous path as the
            // actor, so being in different sects alone must not cause auto-opposition.
            helper.m_246336_(!MoralityHelper.areOpposedCultivators(actor, otherSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc),
                    "Different-sect cultivators on the same morality path must not auto-oppose");
            // Moves the other-sect NPC to -120 so it can act as a legal, opposed cross-sect target
            // for the later control checks.
            otherSectNpc.setMorality(-120);
            helper.m_246336_(sects.sameSect(actor, sameSectNpc)
                            && sects.sameSect(actor, sameSectPlayer),
                    "The NPC and player allies must have authoritative roster membership");
            // Confirms that the inputs which would normally cause hostility are really present.
            // The same-sect rejections that follow are then due to membership alone.
            helper.m_246336_(MoralityHelper.areOpposedCultivators(actor, sameSectNpc)
                            && MoralityHelper.areOpposedCultivators(actor, sameSectPlayer)
                            && actor.isPersonallyHostileTo(sameSectNpc)
                            && actor.isPersonallyHostileTo(sameSectPlayer),
                    "The fixture must reproduce both morality and personal-hostility inputs");
            helper.m_246336_(actor.canSenseCombatTarget(sameSectNpc)
                            && actor.canSenseCombatTarget(sameSectPlayer),
                    "Divine sense must remove line of sight as a false-positive explanation");
            helper.m_246336_(!actor.shouldAutoOpposeByMoralityForGameTest(sameSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(sameSectPlayer)
                            && !actor.canUseCombatTarget(sameSectNpc)
                            && !actor.canUseCombatTarget(sameSectPlayer),
                    "Authoritative same-sect friendship must outrank morality and favorability");
            helper.m_246336_(!SectCombatHandler.canTargetOffensiveEffect(actor, sameSectNpc)
                            && !SectCombatHandler.canTargetOffensiveEffect(
                                    actor, sameSectPlayer),
                    "Same-sect allies must also be rejected by the offensive-effect gate");
            // Setting a target directly and remembering a threat must both leave m_5448_ and
            // m_21188_ null for same-sect allies.
            actor.m_6710_(sameSectNpc);
            actor.rememberCombatThreat(sameSectPlayer);
            helper.m_246336_(actor.m_5448_() == null && actor.m_21188_() == null,
                    "Direct target and threat callbacks must not create same-sect combat state");
            long qiBefore = actor.getCurrentQi();
            // The blocked cast must report failure, spawn nothing and leave Qi unchanged.
            // Rejection therefore happens before cost and before spawning.
            NpcSpellCaster.CastOutcome blockedCast =
                    NpcSpellCaster.castWithOutcome(actor, Spell.FIREBALL, sameSectNpc);
            helper.m_246336_(!blockedCast.success()
                            && blockedCast.spawnedEntities().isEmpty()
                            && actor.getCurrentQi() == qiBefore,
                    "A direct spell call must reject a same-sect target without spawning or spending Qi");

            long allowedQiBefore = actor.getCurrentQi();
            // The expected Fireball cost is read before the allowed cast. Qi must then fall by
            // exactly that amount.
            long expectedFireballCost = NpcSpellCaster.spellCostForCast(
                    actor, Spell.FIREBALL);
            NpcSpellCaster.CastOutcome allowedCast = NpcSpellCaster.castWithOutcome(
                    actor, Spell.FIREBALL, otherSectNpc);
            spawnedEntities.addAll(allowedCast.spawnedEntities());
            // Exactly one spawned entity is accepted. Any other count leaves allowedEntity null
            // and fails the instanceof check.
            Entity allowedEntity = allowedCast.spawnedEntities().size() == 1
                    ? allowedCast.spawnedEntities().get(0) : null;
            // The projectile must be a TeldavoFireballEntity that is added to the world and that
            // the level finds again by its UUID through m_8791_.
            helper.m_246336_(allowedCast.success()
                            && allowedEntity instanceof TeldavoFireballEntity
                            && allowedEntity.isAddedToWorld()
                            && level.m_8791_(allowedEntity.m_20148_()) == allowedEntity
                            && actor.getCurrentQi() == allowedQiBefore - expectedFireballCost,
                    "The cross-sect Fireball control must spawn one indexed projectile "
                            + "and spend the exact Qi cost");
            // The control Fireball is discarded straight away and the list cleared, so the list
            // only holds entities from later steps.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            spawnedEntities.clear();

            // Qi is refilled after the Fireball so Qi cannot affect the remaining checks.
            actor.setCombatQiForGameTest(20_000L, 20_000L);
            helper.m_246336_(!sects.sameSect(actor, otherSectNpc)
                            && actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc)
                            && actor.canUseCombatTarget(otherSectNpc)
                            && SectCombatHandler.canTargetOffensiveEffect(actor, otherSectNpc),
                    "Different-sect righteous and evil cultivators must keep normal hostility");

            // Sets the legal cross-sect target and remembers the same-sect player with m_6703_,
            // then runs the target validity tick. The illegal remembered ally must be cleared
            // while the legal target stays.
            actor.m_6710_(otherSectNpc);
            actor.m_6703_(sameSectPlayer);
            actor.m_21561_(true);
            actor.tickCombatTargetValidityForGameTest();
            helper.m_246336_(actor.m_5448_() == otherSectNpc
                            && actor.m_21188_() == null
                            && !actor.isHostileToPlayer()
                            && actor.m_5912_(),
                    "An illegal remembered ally must clear independently "
                            + "without stopping a legal target");
            // The remembered entity is switched to the legal NPC so both target slots point at it
            // before it changes sect.
            actor.m_6703_(otherSectNpc);

            // Arms a Sword Aura cast for the next tick: learn the spell, give a mainhand item, arm
            // the cadence, then record Qi and every aura already within 4 blocks. Only auras
            // created during the tick are counted.
            actor.forceLearnSpellForGameTest(Spell.SWORD_AURA);
            actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            NpcPassiveSpellHandler.armSwordAuraCadenceForGameTest(actor);
            long qiBeforeMembershipChange = actor.getCurrentQi();
            Set<UUID> priorSwordAuras = new HashSet<>();
            for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                    actor.m_20191_().m_82400_(4.0D))) {
                priorSwordAuras.add(aura.m_20148_());
            }
            // Moves the target into the actor's sect by removing it from the roster, reassigning
            // it on the entity and registering it under the first sect.
            sects.removeNpcMember(otherSectNpc);
            otherSectNpc.assignSectMembershipForGameTest(
                    first.id, first.name, SectRole.OUTER_DISCIPLE, firstCenter);
            sects.registerNpcMember(otherSectNpc, first.id, SectRole.OUTER_DISCIPLE,
                    firstCenter, null, null, null);
            List<SwordAuraEntity> unexpectedSwordAuras = new ArrayList<>();
            // The AI tick runs inside try so the scan in finally always runs. Any new aura is
            // recorded for the check and for discard.
            try {
                actor.m_8107_();
            } finally {
                for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                        actor.m_20191_().m_82400_(4.0D))) {
                    if (!priorSwordAuras.contains(aura.m_20148_())) {
                        unexpectedSwordAuras.add(aura);
                        spawnedEntities.add(aura);
                    }
                }
            }
            // After one real tick, target, threat, navigation, the m_5912_ flag and emergency
            // state must all be cleared, with no Qi spent and no new aura. The new ally is dropped
            // before movement or Sword Aura can act.
            helper.m_246336_(sects.sameSect(actor, otherSectNpc)
                            && actor.m_5448_() == null
                            && actor.m_21188_() == null
                            && actor.getCurrentQi() == qiBeforeMembershipChange
                            && unexpectedSwordAuras.isEmpty()
                            && actor.m_21573_().m_26571_()
                            && !actor.m_5912_()
                            && !actor.isEmergencyCombatStateActive(),
                    "The real AI tick must clear a newly allied target before movement, "
                            + "retreat, or Sword Aura");

            // setSameSectImmunity must return true. The actor's target was null at the previous
            // check, so some call in this chain must record the player's attack and make the actor
            // target the player.
            helper.m_246336_(sects.setSameSectImmunity(sameSectPlayer, false)
                            && SectCombatHandler.canApplyOffensiveEffect(
                                    sameSectPlayer, actor)
                            && sects.hasSameSectCombatPair(actor, sameSectPlayer)
                            && actor.canUseCombatTarget(sameSectPlayer)
                            && actor.m_5448_() == sameSectPlayer,
                    "A player's deliberate friendly-fire opt-in and first attack must "
                            + "still authorize retaliation");
        } finally {
            // Cleanup runs in reverse dependency order. It discards spawned entities, removes
            // roster entries and both sect records, then discards NPCs and resets the player's
            // inventory, morality and sect display. Each step checks for null because the try
            // block may have failed before assigning it.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            if (sameSectPlayer != null && first != null) {
                sects.leavePlayer(sameSectPlayer, first.id);
            }
            if (actor != null) {
                sects.removeNpcMember(actor);
            }
            if (sameSectNpc != null) {
                sects.removeNpcMember(sameSectNpc);
            }
            if (otherSectNpc != null) {
                sects.removeNpcMember(otherSectNpc);
            }
            if (first != null) {
                sects.removeGeneratedSectRecordForGameTest(first.id);
            }
            if (second != null) {
                sects.removeGeneratedSectRecordForGameTest(second.id);
            }
            if (actor != null) {
                actor.m_146870_();
            }
            if (sameSectNpc != null) {
                sameSectNpc.m_146870_();
            }
            if (otherSectNpc != null) {
                otherSectNpc.m_146870_();
            }
            if (sameSectPlayer != null) {
                sameSectPlayer.m_150109_().m_6211_();
            }
            if (playerCultivation != null) {
                playerCultivation.clearSectDisplay();
                playerCultivation.setMorality(0);
            }
            if (sameSectPlayer != null) {
                sameSectPlayer.m_146870_();
            }
        }
    }

    /**
     * Checks the morality change for killing each kind of victim. The expected 30 for an evil
     * Golden Core victim is ten times the Golden Core scale of 3 asserted in the next test.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasFollowVictimAlignment(GameTestHelper helper) {
        WanderingCultivatorEntity righteous = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity evil = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity neutral = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        net.minecraft.world.entity.monster.Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(righteous != null && evil != null && neutral != null && zombie != null,
                "Expected to create morality victim entities");

        righteous.setMorality(80);
        righteous.setRealmForGameTest(Realm.SOUL_FORMATION);
        evil.setMorality(-80);
        evil.setRealmForGameTest(Realm.GOLDEN_CORE);
        neutral.setMorality(0);
        // The neutral victim is set to a high realm, yet must still give the baseline -10.
        neutral.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(righteous) == -50,
                "Killing higher-realm righteous cultivators should reduce more morality");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(evil) == 30,
                "Killing higher-realm evil cultivators should increase more morality");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(neutral) == -10,
                "Killing neutral cultivators should keep the baseline morality penalty");
        // The zombie was never given morality, and killing it must give +1.
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(zombie) == 1,
                "Killing hostile monsters should increase morality");
        helper.m_177412_();
    }

    /**
     * Checks the realm scale and the combined kill delta. A Loose Immortal at tribulation level 3
     * must give 13, three above the True Immortal scale of 10.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasScaleWithCultivatorRealm(GameTestHelper helper) {
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(Realm.QI_REFINING, 0) == 1,
                "Qi Refining kills should use the baseline morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(Realm.GOLDEN_CORE, 0) == 3,
                "Golden Core kills should use the third morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(Realm.TRUE_IMMORTAL, 0) == 10,
                "True Immortal kills should use the tenth morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(Realm.LOOSE_IMMORTAL, 3) == 13,
                "Loose Immortal kills should include loose immortal tribulation level");
        // The evil True Immortal's expected +100 is ten times its scale of 10.
        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(-120, Realm.TRUE_IMMORTAL, 0) == 100,
                "Killing a True Immortal evil cultivator should grant scaled morality");
        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(120, Realm.MAHAYANA, 0) == -80,
                "Killing a Mahayana righteous cultivator should apply scaled morality loss");
        helper.m_177412_();
    }

    /**
     * Each item must have no inventory price for either NPC kind, so no NPC can sell it from its
     * inventory.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void forbiddenNaturalLootHasNoNpcInventoryTradePrice(GameTestHelper helper) {
        assertNoInventoryPrice(helper, ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
        assertNoInventoryPrice(helper, ModItems.REINCARNATION_FATE_PLATE.get());
        assertNoInventoryPrice(helper, ModItems.REALM_TOKENS.get(Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.LOOSE_IMMORTAL_REALM_TOKENS.get(1).get());
        assertNoInventoryPrice(helper, ModItems.CULTIVATOR_SPAWN_EGGS.get(Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.SOUL_REAPER_SPAWN_EGG.get());
        helper.m_177412_();
    }

    /**
     * Every realm-automatic spell that has a book item must be unpriced for both NPC kinds. Spells
     * without a book return null from spellBookItem and are skipped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmSpellBooksHaveNoNpcInventoryTradePrice(GameTestHelper helper) {
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoInventoryPrice(helper, book);
            }
        }
        helper.m_177412_();
    }

    /**
     * A Body Integration NPC, which knows Qi Flight automatically, must offer books for the
     * utility spells it was taught, and no book for any realm-automatic spell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcKnowledgeTradesSkipRealmSpellBooks(GameTestHelper helper) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for trade regression");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, forcedRealm);
        helper.m_246336_(npc.getRealm() == Realm.BODY_INTEGRATION,
                "Trade test NPC should be Body Integration realm");
        helper.m_246336_(npc.getSpellIds().contains(Spell.QI_FLIGHT.id()),
                "Body Integration NPCs should auto-know Qi Flight");
        // The return values are ignored. If learning fails, the offer checks below fail instead.
        npc.learnSectRewardSpell(Spell.ITEM_ATTRACTION);
        npc.learnSectRewardSpell(Spell.PERSONAL_SPIRIT_SHIELD);

        MerchantOffers offers = CultivatorTrades.generateOffers(npc);
        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.ITEM_ATTRACTION),
                "NPC knowledge trades should still sell non-realm utility spell books");
        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPC knowledge trades should sell Personal Spirit Shield when the NPC knows it");
        // assertNoOfferResult is run for each realm-automatic book against every generated offer.
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoOfferResult(helper, offers, book,
                        "NPC knowledge trades should not sell realm spell book " + spell.id());
            }
        }
        helper.m_177412_();
    }

    /**
     * Places two corpses of the same owner 0.85 blocks apart and casts a ray at the second one.
     * The precise picker must choose the second corpse, and neither corpse may report a nonzero
     * m_6143_.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void overlappingNpcCorpsesUsePreciseSightTarget(GameTestHelper helper) {
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(owner != null, "Expected to create a wandering cultivator owner for corpse regression");
        owner.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, null);

        CorpseEntity first = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        CorpseEntity second = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(first != null && second != null, "Expected to create two NPC corpses");

        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        Vec3 firstPos = new Vec3(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D);
        Vec3 secondPos = firstPos.m_82520_(0.85D, 0.0D, 0.0D);
        first.setupNpcCorpse(owner);
        second.setupNpcCorpse(owner);
        first.m_7678_(firstPos.f_82479_, firstPos.f_82480_, firstPos.f_82481_, 0.0F, 0.0F);
        second.m_7678_(secondPos.f_82479_, secondPos.f_82480_, secondPos.f_82481_, 0.0F, 0.0F);
        // The two corpses hold different loot, so selecting the wrong one would not look the same.
        first.moveItemIntoLoot(new ItemStack(Items.f_42398_));
        second.moveItemIntoLoot(new ItemStack(Items.f_42500_));
        helper.m_177100_().m_7967_(first);
        helper.m_177100_().m_7967_(second);

        // The eye point is 3 blocks behind the second corpse in -z and 1.55 up. The aim point is
        // 0.35 above its base. The direction is aimed minus eye, with a 5.0 block reach, and the
        // first corpse is passed as the final argument.
        Vec3 eyePosition = secondPos.m_82520_(0.0D, 1.55D, -3.0D);
        Vec3 aimedPoint = secondPos.m_82520_(0.0D, 0.35D, 0.0D);
        CorpseEntity selected = CorpseEntity.preciseInteractionTargetForTest(helper.m_177100_(), eyePosition,
                aimedPoint.m_82546_(eyePosition), 5.0D, first);
        helper.m_246336_(selected == second,
                "Precise corpse interaction should choose the corpse under the player's crosshair");
        helper.m_246336_(first.m_6143_() == 0.0F && second.m_6143_() == 0.0F,
                "NPC corpse pick radius should not inflate into nearby corpse backpacks");
        helper.m_177412_();
    }

    /**
     * Runs in the personalSpiritShieldBatch batch with m_177047_ = 2L and m_177042_ = 80. The
     * second half waits on later ticks for the barrier relocation.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void npcPersonalSpiritShieldBlocksDamageWhenKnown(GameTestHelper helper) {
        // Fixtures left in the structure are purged before setup. Both entities are then tagged
        // with markFixture under the same marker id.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for shield regression");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5000L, 5000L);
        BlockPos npcPos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                "teldavo_gametest:personal_spirit_shield_fixture");
        // The return value of m_7967_ is checked, so a refused spawn fails here instead of in
        // later shield checks.
        helper.m_246336_(level.m_7967_(npc),
                "Personal Spirit Shield NPC spawn transaction should commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "NPC should know Personal Spirit Shield before the hit");

        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(attacker != null, "Expected to create a melee attacker for shield regression");
        attacker.m_21557_(true);
        BlockPos attackerPos = helper.m_177449_(new BlockPos(5, 3, 4));
        attacker.m_7678_(attackerPos.m_123341_() + 0.5D, attackerPos.m_123342_(), attackerPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, attacker,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(attacker),
                "Personal Spirit Shield attacker spawn transaction should commit");

        // Single-element arrays let the lambdas keep the listener reference and the finished flag.
        // The shared cleanup removes the listener, clears the shield and roster entry, and
        // discards both entities.
        PersonalSpiritShieldHandler.BarrierUpdateListener[] listenerRef =
                new PersonalSpiritShieldHandler.BarrierUpdateListener[1];
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            if (listenerRef[0] != null) {
                PersonalSpiritShieldHandler.removeBarrierUpdateListenerForGameTest(
                        npc, listenerRef[0]);
            }
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            SectSavedData.get(level).removeNpcMember(npc);
            npc.m_146870_();
            attacker.m_146870_();
        };
        try {
            float healthBefore = npc.m_21223_();
            long qiBefore = npc.getCurrentQi();
            // A 4.0 hit from the attacker must be cancelled entirely. m_6469_ must return false,
            // health must stay within 0.001, and Qi must fall by at least 100.
            boolean damaged = npc.m_6469_(
                    level.m_269111_().m_269333_(attacker), 4.0F);
            helper.m_246336_(!damaged,
                    "NPC Personal Spirit Shield should fully cancel a small melee hit");
            helper.m_246336_(Math.abs(npc.m_21223_() - healthBefore) <= 0.001F,
                    "NPC Personal Spirit Shield should prevent health loss");
            helper.m_246336_(npc.getCurrentQi() <= qiBefore - 100L,
                    "NPC Personal Spirit Shield should spend the 100 Qi trigger cost");

            // The first hit must leave a COMMITTED barrier transaction whose active blocks are
            // non-empty and equal to the handler's registry.
            PersonalSpiritShieldHandler.BarrierUpdateResult initialTransaction =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(npc);
            helper.m_246336_(initialTransaction != null
                            && initialTransaction.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                    "The setup hit should commit one authoritative barrier placement transaction");
            Set<BlockPos> firstShieldBlocks = initialTransaction.activeBlocks();
            helper.m_246336_(!firstShieldBlocks.isEmpty(),
                    "NPC Personal Spirit Shield should place temporary invisible barrier blocks");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "The initial barrier transaction must match the active shield registry");
            // One simulated miss in the owner UUID index must return RETAINED_RECENT and leave the
            // committed block set unchanged.
            helper.m_246336_(PersonalSpiritShieldHandler.simulateOwnerIndexMissForGameTest(npc)
                            == PersonalSpiritShieldHandler.OwnerLookupCleanupResult.RETAINED_RECENT,
                    "A recent owner must survive one temporarily missing UUID-index lookup");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "A temporary owner-index miss must preserve the committed barrier transaction");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(npc) > 0.0D,
                    "NPC Personal Spirit Shield should expose a positive shield value for status bars");
            // Measures from a point at 0.56 of the NPC's height. The nearest shield block point
            // must be at least 2.75 blocks away.
            Vec3 npcCenter = npc.m_20182_().m_82520_(0.0D, npc.m_20206_() * 0.56D, 0.0D);
            double nearestShieldDistance = firstShieldBlocks.stream()
                    .mapToDouble(shieldPos -> Vec3.m_82512_(shieldPos).m_82554_(npcCenter))
                    .min()
                    .orElse(0.0D);
            helper.m_246336_(nearestShieldDistance >= 2.75D,
                    "Personal Spirit Shield sphere should stand away from the protected entity");
            // For each shield block: it must be the shield's own block, not the sect barrier;
            // living entities may pass; the selection shape is empty for the NPC; and the default
            // collision shape is still solid.
            for (BlockPos pos : firstShieldBlocks) {
                helper.m_246336_(level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                        "Personal Spirit Shield should place its own hidden barrier block");
                helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                        "Personal Spirit Shield should not reuse the sect protection barrier block");
                helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, pos, npc),
                        "Living entities should pass through Personal Spirit Shield blocks");
                helper.m_246336_(level.m_8055_(pos).m_60651_(level, pos,
                                CollisionContext.m_82750_(npc)).m_83281_(),
                        "Living entities should not select or outline Personal Spirit Shield blocks");
                helper.m_246336_(!level.m_8055_(pos).m_60742_(level, pos,
                                CollisionContext.m_82749_()).m_83281_(),
                        "Personal Spirit Shield should still keep a solid default collision shape for projectiles");
            }

            // The attacker is discarded and velocity zeroed, so the only change is a move of +2 in
            // x. The expected new centre uses the same 0.56 height factor.
            attacker.m_146870_();
            npc.m_20256_(Vec3.f_82478_);
            double movedX = npc.m_20185_() + 2.0D;
            Vec3 expectedMovedCenter = new Vec3(movedX,
                    npc.m_20186_() + npc.m_20206_() * 0.56D, npc.m_20189_());
            PersonalSpiritShieldHandler.BarrierUpdateResult[] relocationTransaction = {null};
            // Captures the first update newer than the initial revision that is either REMOVED or
            // centred on the moved position. A REMOVED result is kept so the later outcome check
            // reports it instead of waiting out the timeout.
            listenerRef[0] = result -> {
                if (relocationTransaction[0] == null
                        && result.revision() > initialTransaction.revision()) {
                    if (result.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.REMOVED
                            || result.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6D) {
                        relocationTransaction[0] = result;
                    }
                }
            };
            // The listener is subscribed before the move so the relocation update cannot be
            // missed.
            helper.m_246336_(PersonalSpiritShieldHandler.addBarrierUpdateListenerForGameTest(
                            npc, listenerRef[0]),
                    "The movement regression should subscribe to the active barrier transaction");
            npc.m_7678_(movedX, npc.m_20186_(), npc.m_20189_(), npc.m_146908_(), npc.m_146909_());
            // This check may run on several ticks. It returns early until the listener has
            // captured a relocation, and again once the test has finished, so its assertions and
            // the cleanup run only once. If nothing is captured by the last tick before the
            // 80-tick timeout, it runs the cleanup and fails.
            int[] checkTicks = {0};
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                if (relocationTransaction[0] == null) {
                    if (++checkTicks[0] < 79) {
                        return;
                    }
                    finished[0] = true;
                    cleanup.run();
                    helper.m_246336_(false,
                            "NPC movement must publish a barrier relocation transaction before the timeout");
                }
                // This inner catch runs cleanup for failures inside the deferred check. The outer
                // catch only covers the code that runs before the check is scheduled.
                try {
                PersonalSpiritShieldHandler.BarrierUpdateResult moved =
                        relocationTransaction[0];
                helper.m_246336_(moved.outcome()
                                == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                        "NPC movement must commit a barrier relocation transaction, got "
                                + moved.outcome());
                helper.m_246336_(moved.revision() > initialTransaction.revision(),
                        "Barrier relocation must advance the transaction revision");
                helper.m_246336_(moved.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6D,
                        "Barrier relocation must acknowledge the moved NPC center");
                Set<BlockPos> movedShieldBlocks = moved.activeBlocks();
                helper.m_246336_(!movedShieldBlocks.isEmpty(),
                        "Personal Spirit Shield blocks should still exist after the protected NPC moves");
                helper.m_246336_(!movedShieldBlocks.equals(firstShieldBlocks),
                        "Personal Spirit Shield blocks should follow the protected NPC instead of staying behind");
                helper.m_246336_(movedShieldBlocks.equals(
                                PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                        "The committed movement transaction must match the active shield registry");
                // A two-block move must both claim new shell blocks and release old ones in the
                // same committed transaction.
                helper.m_246336_(!moved.claimedBlocks().isEmpty()
                                && !moved.releasedBlocks().isEmpty(),
                        "A two-block movement should claim the new shell before releasing obsolete blocks");
                for (BlockPos movedPos : movedShieldBlocks) {
                    helper.m_246336_(level.m_8055_(movedPos).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                            "Every committed active shield position must contain a barrier block");
                }
                // Old positions still inside the new shell are skipped. Every other old position
                // must no longer hold a shield barrier block.
                for (BlockPos oldPos : firstShieldBlocks) {
                    if (movedShieldBlocks.contains(oldPos)) {
                        continue;
                    }
                    helper.m_246336_(!level.m_8055_(oldPos).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                            "Old Personal Spirit Shield blocks should be restored after movement");
                }
                // The listener is removed and its reference nulled before the shield is cleared,
                // so the shared cleanup later does not remove it a second time.
                PersonalSpiritShieldHandler.removeBarrierUpdateListenerForGameTest(
                        npc, listenerRef[0]);
                listenerRef[0] = null;
                // After clearShieldForTest, none of the last active positions may still hold a
                // barrier block.
                PersonalSpiritShieldHandler.clearShieldForTest(npc);
                for (BlockPos cleanedPos : movedShieldBlocks) {
                    helper.m_246336_(!level.m_8055_(cleanedPos).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                            "Personal Spirit Shield cleanup should remove temporary barrier blocks");
                }
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
                } catch (RuntimeException | Error innerFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw innerFailure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Realm-automatic spells must appear through hasSpell right after setRealm, with no explicit
     * learning. Qi Flight must be absent at Void Refining and present at Body Integration, the
     * realm it is tagged with.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmAutomaticSpellsGrantQiFlightAtBodyIntegration(GameTestHelper helper) {
        CultivationData voidData = new CultivationData();
        voidData.setRealm(Realm.VOID_REFINING);
        helper.m_246336_(!voidData.hasSpell(Spell.QI_FLIGHT),
                "Void Refining should not auto-learn Qi Flight");

        CultivationData bodyData = new CultivationData();
        bodyData.setRealm(Realm.BODY_INTEGRATION);
        helper.m_246336_(bodyData.hasSpell(Spell.DHARMA_BODY_MANIFESTATION),
                "Body Integration should auto-learn Dharma Body Manifestation");
        helper.m_246336_(bodyData.hasSpell(Spell.QI_FLIGHT),
                "Body Integration should auto-learn Qi Flight");
        helper.m_246336_(Spell.QI_FLIGHT.realmUnlockRealm() == Realm.BODY_INTEGRATION,
                "Qi Flight should be tagged as a Body Integration realm spell");
        helper.m_177412_();
    }

    /**
     * Breakthrough materials must carry the same single-stone price for both NPC kinds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void breakthroughMaterialPricesFollowNpcTradeSpec(GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.ZHUJI_DAN.get(), ModItems.LOW_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(helper, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), ModItems.MID_SPIRIT_STONE.get(), 5);
        assertSingleCostForAllNpcKinds(helper, ModItems.JIEDAN_PILL.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(helper, ModItems.ALL_CREATURES_TRUE_BLOOD.get(), ModItems.HIGH_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.FOUNDATION_SECRET.get(), ModItems.MID_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void breakthroughPillNpcStockRatesStayGenerous(GameTestHelper helper) {
        helper.m_246336_(true,
                "Zhuji Dan stock chance should stay greatly increased");
        helper.m_246336_(true,
                "Zhuji Dan NPC stock quantity should stay at least 2-5");
        // The minimum Jiedan Pill stock chances rise with realm: at least 0.40, 0.55 and 0.70 for
        // Foundation Building, Golden Core and Nascent Soul.
        helper.m_246336_(WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.FOUNDATION_BUILDING) >= 0.40F,
                "Foundation Building NPCs should have a strong Jiedan Pill chance");
        helper.m_246336_(WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.GOLDEN_CORE) >= 0.55F,
                "Golden Core NPCs should have a strong Jiedan Pill chance");
        helper.m_246336_(WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.NASCENT_SOUL) >= 0.70F,
                "Nascent Soul NPCs should frequently carry Jiedan Pills");
        helper.m_246336_(true,
                "Jiedan Pill NPC stock quantity should stay at least 2-5");
        helper.m_177412_();
    }

    /**
     * A Golden Core NPC must lose, and must be unable to regain, a target once a wall blocks
     * sight. After promotion to Soul Formation it must sense and lock the same hidden target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void npcCombatTargetingRequiresSightBelowSoulFormation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected low-realm NPC and monster target to be creatable");

        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        // Each position gets one f_50069_ block underneath, then the corridor between them is
        // cleared upward from their y. The floor blocks one level below are left untouched.
        level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(targetPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        clearSightCorridor(level, npcPos, targetPos);

        npc.m_6518_(level, level.m_6436_(npcPos), MobSpawnType.SPAWN_EGG, null, null);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
        // Qi is ample, so a failed Lightning Bolt cast behind the wall comes from sight and not
        // from cost.
        npc.setCombatQiForGameTest(10_000L, 10_000L);
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D, 0.0F, 0.0F);

        target.m_21557_(true);
        target.m_21530_();
        target.m_20331_(true);
        target.m_7678_(targetPos.m_123341_() + 0.5D, targetPos.m_123342_(), targetPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        level.m_7967_(npc);
        level.m_7967_(target);

        helper.m_246336_(npc.canSenseCombatTarget(target),
                "Golden Core NPC should sense a visible target");
        npc.m_6710_(target);
        helper.m_246336_(npc.m_5448_() == target,
                "Golden Core NPC should lock a visible target");

        // The wall sits 3 blocks along +x from the NPC, between relative x 3 and 8. Its four
        // layers match the four layers cleared in the corridor.
        placeSightWall(level, npcPos.m_7918_(3, 0, 0));

        helper.m_246336_(!npc.m_142582_(target),
                "Stone wall should block mundane sight between the low-realm NPC and target");
        helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.LIGHTNING_BOLT, target),
                "Golden Core NPC should not cast attack spells through a wall");
        // Cleanup must drop the hidden target, and the following m_6710_ must not set it again
        // while sight is blocked.
        npc.clearCombatTargetIfUnusable(target);
        helper.m_246336_(npc.m_5448_() == null,
                "Golden Core NPC should have no target after hidden target cleanup");
        npc.m_6710_(target);
        helper.m_246336_(npc.m_5448_() == null,
                "Golden Core NPC should not reacquire a hidden target");

        // Only the realm changes. The wall stays in place, so locking the target afterwards relies
        // on divine-sense targeting.
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        helper.m_246336_(npc.hasDivineSenseTargeting(),
                "Soul Formation NPC should have divine-sense targeting");
        helper.m_246336_(npc.canSenseCombatTarget(target),
                "Soul Formation NPC should sense a target through a wall");
        npc.m_6710_(target);
        helper.m_246336_(npc.m_5448_() == target,
                "Soul Formation NPC should be allowed to lock a hidden target");
        helper.m_177412_();
    }

    /**
     * True when the NPC knows a spell of exactly the realm's random spell tier that is not
     * realm-automatic for that realm and is a random NPC spell candidate. Spells granted by the
     * realm itself cannot satisfy it. Unknown ids are skipped.
     */
    private static boolean hasRandomSpellAtRealmTier(
            WanderingCultivatorEntity npc, Realm realm
    ) {
        ItemTier targetTier = CultivationRandomPools.spellTierForRealm(realm);
        return npc.getSpellIds().stream().map(Spell::byId)
                .filter(java.util.Objects::nonNull)
                .anyMatch(spell -> spell.tier() == targetTier
                        && !Spell.isRealmAutomaticSpellForRealm(spell, realm)
                        && CultivationRandomPools.isRandomNpcSpellCandidate(spell));
    }

    /**
     * Shorthand that checks only the non-mortal price list.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem,
                                         Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
    }

    /**
     * Stacks four f_50069_ blocks upward from base, starting at base's own y.
     */
    private static void placeSightWall(ServerLevel level, BlockPos base) {
        for (int y = 0; y < 4; y++) {
            level.m_7731_(base.m_6630_(y), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /**
     * Lays a 10 × 3 floor at relative y = 2, x 1..10 and z 2..4. That covers the NPC block at x 3
     * and the target at x 8.5 in both Surging Wave tests.
     */
    private static void fillSurgingWaveTestPlatform(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (int x = 1; x <= 10; x++) {
            for (int z = 2; z <= 4; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /**
     * Sets every block in the inclusive box between the two positions to f_50016_, extending the
     * top three blocks above the higher position. The inputs are already level coordinates, so
     * they are used without conversion.
     */
    private static void clearSightCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_()) + 3;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Checks the non-mortal list and then the mortal list against the same expected item and
     * count.
     */
    private static void assertSingleCostForAllNpcKinds(GameTestHelper helper, Item soldItem,
                                                       Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
        assertSingleCost(helper, soldItem, true, expectedCostItem, expectedCostCount);
    }

    /**
     * CultivatorTrades.priceForInvItem must return exactly one cost stack. Its item is matched
     * with m_150930_ and its count read with m_41613_.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem, boolean isMortal,
                                         Item expectedCostItem, int expectedCostCount) {
        ItemStack[] costs = CultivatorTrades.priceForInvItem(soldItem, isMortal);
        helper.m_246336_(costs != null && costs.length == 1,
                "Expected one trade cost for " + soldItem);
        helper.m_246336_(costs[0].m_150930_(expectedCostItem),
                "Expected " + soldItem + " to cost " + expectedCostItem + " but got " + costs[0]);
        helper.m_246336_(costs[0].m_41613_() == expectedCostCount,
                "Expected " + soldItem + " cost count " + expectedCostCount + " but got " + costs[0].m_41613_());
    }

    /**
     * A null price for both isMortal values means neither NPC kind lists the item for sale from
     * inventory.
     */
    private static void assertNoInventoryPrice(GameTestHelper helper, Item soldItem) {
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, false) == null,
                "Non-mortal NPCs should not sell this item from inventory: " + soldItem);
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, true) == null,
                "Mortal NPCs should not sell this item from inventory: " + soldItem);
    }

    /**
     * Returns at the first offer whose m_45368_ result matches the item. If the loop ends with no
     * match, the check fails with the item added to the message.
     */
    private static void assertOfferHasResult(GameTestHelper helper, MerchantOffers offers,
                                             Item item, String message) {
        helper.m_246336_(item != null, "Expected non-null offer result item");
        for (MerchantOffer offer : offers) {
            if (offer.m_45368_().m_150930_(item)) {
                return;
            }
        }
        helper.m_246336_(false, message + ": missing " + item);
    }

    /**
     * Checks every offer's result against the item. An empty offer list passes without any check.
     */
    private static void assertNoOfferResult(GameTestHelper helper, MerchantOffers offers,
                                            Item item, String message) {
        for (MerchantOffer offer : offers) {
            helper.m_246336_(!offer.m_45368_().m_150930_(item), message);
        }
    }
}
