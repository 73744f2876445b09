/*
 * Server-side game tests for the wandering cultivators' custom spells. They check that a
 * cultivator's spell library is generated deterministically from its UUID and realm, and that it
 * survives NBT save and load without being regenerated. They also check that the library is
 * re-derived only for naturally spawned cultivators when their realm changes, that casting costs
 * the same Qi a player pays, and that a traded spell book keeps its plan and can be learned. Each
 * test builds its own entities, seeds their identity and realm directly, and discards what it
 * spawned before finishing. The private helpers at the end handle spawning, building definitions
 * and searching offers and inventories.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NpcCustomSpellRules;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanProjectilePresentation;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcCustomSpellN7GameTests {
    /**
     * Shared by all four tests here, so they run together in one batch.
     */
    public static final String BATCH = "npcGrandBatchN7Batch";
    /**
     * Every test uses this one structure template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Passed to GameTestEntityIsolationHooks.markFixture for each entity a test adds to the level.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:npc_custom_spell_n7_fixture";

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private NpcCustomSpellN7GameTests() {
    }

    /**
     * Checks the pure generator first, across every realm and many identities. It then checks the
     * production spawn path and NBT round trips against that generator.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 120
    )
    public static void realmLadderIsDeterministicBoundedAndPersistent(GameTestHelper helper) {
        // Called before any entity is created in this test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        boolean sawFour = false;
        boolean sawFive = false;
        // Collects each high-realm library as an ordered list of ids, so two libraries with the
        // same spells in a different order count as different signatures.
        Set<java.util.List<String>> highTierSignatures = new HashSet<>();
        for (Realm realm : Realm.values()) {
            var expected = NpcCustomSpellRules.spellCountRange(realm);
            // 256 identities per realm are sampled.
            for (int sample = 0; sample < 256; sample++) {
                // The low 64 bits hold the realm ordinal in the upper half and the sample in the
                // lower half. For example, ordinal 2 and sample 5 give 0x0000000200000005, so
                // every realm/sample pair gets its own UUID.
                UUID identity = new UUID(5636057301879375186L, ((long) realm.ordinal() << 32) | sample);
                // Generating twice from the same inputs and comparing the two lists is the
                // determinism check.
                List<CustomSpellDefinition> first = NpcCustomSpellRules.generate(identity, realm);
                List<CustomSpellDefinition> second = NpcCustomSpellRules.generate(identity, realm);
                // The size must be inside the realm's declared range, and no library may exceed
                // five spells.
                helper.m_246336_(first.equals(second) && expected.contains(first.size()) && first.size() <= 5,
                        realm.id() + " custom spell count/determinism drifted");
                // Reset for each sample, so duplicate ids are only checked within one library; add
                // returns false on a repeat, which fails the check.
                Set<String> hashes = new HashSet<>();
                for (CustomSpellDefinition definition : first) {
                    CompiledTalismanPlan compiled = definition.compile();
                    // A plan's flow count is its glyph count plus one. For example, two glyphs
                    // give 3 flows, which must not exceed the realm's maxFlowCount.
                    int flows = definition.plan().glyphs().size() + 1;
                    // Each generated spell must be ACTIVE and within the flow limit. Its id must
                    // equal its compiled canonical hash, be unique in the library, and be accepted
                    // as a combat spell by NpcSpellCaster.
                    helper.m_246336_(definition.useMode() == TalismanUseMode.ACTIVE
                                    && flows <= NpcCustomSpellRules.maxFlowCount(realm)
                                    && definition.id().equals(compiled.canonicalHash())
                                    && hashes.add(definition.id())
                                    && NpcSpellCaster.isCombatCustomSpell(definition),
                            realm.id() + " generated an invalid combat custom spell");
                }
                // Only realms whose ordinal is at or above BODY_INTEGRATION feed the four/five
                // coverage and variety checks.
                if (realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()) {
                    sawFour |= first.size() == 4;
                    sawFive |= first.size() == 5;
                    highTierSignatures.add(first.stream().map(CustomSpellDefinition::id).toList());
                }
            }
        }
        // Across all high-realm samples, at least one library of four and one of five must appear,
        // with more than 32 distinct id signatures.
        helper.m_246336_(sawFour && sawFive && highTierSignatures.size() > 32,
                "High realms must deterministically cover both four and five varied spells");

        // Same ladder rung + same spell tier ceiling → identical knowledge。
        UUID rungIdentity = new UUID(5636063985016438785L, 1_799L);
        // Every realm is paired with every realm, itself included. Only pairs that share both
        // ladderRung and maximumSpellTier are compared.
        for (Realm realm : Realm.values()) {
            for (Realm other : Realm.values()) {
                if (NpcCustomSpellRules.ladderRung(realm) == NpcCustomSpellRules.ladderRung(other)
                        && RealmLearningRules.maximumSpellTier(realm)
                        == RealmLearningRules.maximumSpellTier(other)) {
                    helper.m_246336_(NpcCustomSpellRules.generate(rungIdentity, realm)
                                    .equals(NpcCustomSpellRules.generate(rungIdentity, other)),
                            "Realms sharing a rung and tier ceiling must generate identical knowledge");
                }
            }
        }

        ServerLevel level = helper.m_177100_();
        // natural goes through spawn finalization; restored and legacy only ever load NBT taken
        // from natural.
        WanderingCultivatorEntity natural = createNpc(helper, level);
        WanderingCultivatorEntity restored = createNpc(helper, level);
        WanderingCultivatorEntity legacy = createNpc(helper, level);
        // The UUID is fixed before finalization, because the expected library below is generated
        // from it.
        natural.m_20084_(UUID.fromString("00000000-0000-0000-0000-000000000707"));
        CompoundTag forced = new CompoundTag();
        // The forcedRealmId entry in the spawn data pins the realm, so the expected result can be
        // computed for BODY_INTEGRATION.
        forced.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        // STRUCTURE is the spawn type this file treats as natural; MOB_SUMMONED is the contrasting
        // case in the next test.
        natural.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.STRUCTURE, null, forced);
        // Releases the name reservations held for this NPC, so spawn finalization leaves none
        // behind in the level.
        releaseProvisionalName(level, natural);
        List<CustomSpellDefinition> productionExpected = NpcCustomSpellRules.generate(
                natural.m_20148_(), Realm.BODY_INTEGRATION);
        helper.m_246336_(natural.getCustomSpellDefinitions().equals(productionExpected),
                "Natural finalizeSpawn must install the pure UUID/realm result");

        // One saved tag serves both loads: restored reads it intact, then the same tag is edited
        // for legacy.
        CompoundTag image = natural.m_20240_(new CompoundTag());
        restored.m_20258_(image);
        helper.m_246336_(restored.getCustomSpellDefinitions().equals(productionExpected),
                "NPC custom definitions must survive NBT without rerolling");
        // The key is removed only after restored has loaded the tag. Reordering these lines would
        // make the restored check read a stripped tag.
        image.m_128473_("NpcCustomSpells");
        legacy.m_20258_(image);
        helper.m_246336_(legacy.getCustomSpellDefinitions().isEmpty(),
                "Legacy saves without the N7 marker must remain empty instead of rerolling");
        // All three entities are discarded before the test reports success.
        natural.m_146870_();
        restored.m_146870_();
        legacy.m_146870_();
        helper.m_177412_();
    }

    /**
     * 生产路径完整证明:自然生成 → 突破 → 跌境 → 重载 → 再突破,
     * 知识只随境界梯队重新派生;非自然渠道全程为空且不被回填。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 120
    )
    public static void realmAdvanceRederivesOnlyNaturalCustomKnowledge(GameTestHelper helper) {
        // Clears fixtures before any entity is created here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();

        WanderingCultivatorEntity natural = createNpc(helper, level);
        natural.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000070c"));
        // Starts the NPC as a natural QI_REFINING spawn, whose library the check expects to hold
        // exactly one spell.
        naturalSpawn(helper, level, natural, Realm.QI_REFINING);
        helper.m_246336_(natural.getCustomSpellDefinitions().equals(
                        NpcCustomSpellRules.generate(natural.m_20148_(), Realm.QI_REFINING))
                        && natural.getCustomSpellDefinitions().size() == 1,
                "A natural Qi Refining cultivator must own exactly its one-spell ladder rung");

        // 突破到更高梯队会重新派生知识;同一梯队内的突破不改知识。
        natural.setRealmForGameTest(Realm.SOUL_FORMATION);
        // Kept as the reference for the intra-rung, reload and restore checks further down.
        List<CustomSpellDefinition> promoted = natural.getCustomSpellDefinitions();
        helper.m_246336_(promoted.equals(NpcCustomSpellRules.generate(
                        natural.m_20148_(), Realm.SOUL_FORMATION))
                        && promoted.size() == 3
                        && promoted.stream().allMatch(definition ->
                        definition.plan().glyphs().size() + 1
                                <= NpcCustomSpellRules.maxFlowCount(Realm.SOUL_FORMATION)),
                "Breaking through must re-derive the higher rung, not keep the lower one");
        // The check expects VOID_REFINING to share SOUL_FORMATION's rung, so the library must
        // still equal promoted.
        natural.setRealmForGameTest(Realm.VOID_REFINING);
        helper.m_246336_(natural.getCustomSpellDefinitions().equals(promoted),
                "An intra-rung breakthrough must not change knowledge or its offers");

        // 破虚→渡劫→跌境:回落境界各自的精确梯子。
        natural.setRealmForGameTest(Realm.QI_REFINING);
        helper.m_246336_(natural.getCustomSpellDefinitions().equals(
                        NpcCustomSpellRules.generate(natural.m_20148_(), Realm.QI_REFINING)),
                "A failed tribulation must fall back to the demoted realm's exact ladder");
        // Restores SOUL_FORMATION so the tag saved next carries the promoted library, which the
        // reload check compares against.
        natural.setRealmForGameTest(Realm.SOUL_FORMATION);

        // 重载:只读存档,绝不重掷。
        WanderingCultivatorEntity restored = createNpc(helper, level);
        // The restored NPC never goes through spawn finalization; its library comes only from the
        // loaded tag.
        restored.m_20258_(natural.m_20240_(new CompoundTag()));
        helper.m_246336_(restored.getCustomSpellDefinitions().equals(promoted),
                "Reload must keep the stored library instead of rerolling it");

        // 重载后再突破:新梯队知识自动刷新(它仍是同一名自然 NPC)。
        restored.setRealmForGameTest(Realm.MAHAYANA);
        helper.m_246336_(restored.getCustomSpellDefinitions().equals(
                        NpcCustomSpellRules.generate(restored.m_20148_(), Realm.MAHAYANA))
                        && restored.getCustomSpellDefinitions().size() >= 4,
                "A reloaded natural cultivator must still follow the ladder upward");

        // 非自然渠道:MOB_SUMMONED 永不植入;后续境界变化键控性地跳过它。
        WanderingCultivatorEntity summoned = createNpc(helper, level);
        // The same forced realm tag is used as in naturalSpawn; only the spawn type differs.
        summoned.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000070d"));
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.QI_REFINING.id());
        summoned.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.MOB_SUMMONED, null, forced);
        releaseProvisionalName(level, summoned);
        helper.m_246336_(summoned.getCustomSpellDefinitions().isEmpty(),
                "Summoned cultivators must never receive natural N7 knowledge");
        // Jumping straight to MAHAYANA must still leave the summoned library empty.
        summoned.setRealmForGameTest(Realm.MAHAYANA);
        helper.m_246336_(summoned.getCustomSpellDefinitions().isEmpty(),
                "A realm change must not back-fill a non-natural custom library");

        // Entities created in this test are discarded before success is reported.
        natural.m_146870_();
        restored.m_146870_();
        summoned.m_146870_();
        helper.m_177412_();
    }

    /**
     * Pure arithmetic with no entities, so it needs no fixture purge or cleanup.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 40
    )
    public static void qiQuoteUsesExactPlayerCeilingFormula(GameTestHelper helper) {
        // The fixed low UUID bits give this test's definition a UUID distinct from the others in
        // the file.
        CustomSpellDefinition definition = definition(activePlan(
                TalismanGlyphCatalog.FIREBALL), 1_800L);
        long planQi = definition.compile().qiCost();
        long playerCost = SpellBalanceTable.customSpellCastQiCost(planQi);
        // Integer form of ceil(planQi * 2.5): 2q + q/2 + q%2. For example, q = 7 gives 14 + 3 + 1
        // = 18, which is ceil(17.5).
        long exactCeiling = planQi * 2L + planQi / 2L + planQi % 2L;
        // Requiring an odd plan cost makes the rounding matter, since an even q gives an exact 2.5
        // multiple. The NPC cost must then match the player's cost.
        helper.m_246336_((planQi & 1L) == 1L
                        && playerCost == exactCeiling
                        && NpcSpellCaster.customSpellCost(definition) == playerCost,
                "NPC custom-spell Qi must equal the player's exact ceil(planQi*2.5)");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 100
    )
    public static void combatGoalUsesSharedExecutorAndExactQi(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // A two-glyph plan, FIREBALL followed by HOMING, so the cast carries a target.
        CustomSpellDefinition definition =
                definition(activePlan(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.HOMING),
                        1_801L);
        // The expected cost comes from the player's formula, not the NPC's, so any gap between the
        // two fails the checks below.
        long cost = SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost());
        WanderingCultivatorEntity npc = createNpc(helper, level);
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-000000000709"));
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        // Replaces the library with just this definition, so it is the only custom candidate the
        // goal can offer.
        npc.replaceCustomSpellsForGameTest(List.of(definition));
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // The caster sits five blocks along x from where the target is placed below.
        npc.m_20035_(helper.m_177449_(new BlockPos(5, 2, 5)), 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        // Adding to the level returns whether the entity joined; a false result fails the check.
        helper.m_246336_(level.m_7967_(npc), "Expected the N7 caster to join the level");

        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(target != null, "Expected an N7 hostile target");
        // Throwing here stops the test before the target is dereferenced below.
        if (target == null) {
            throw new IllegalStateException("Missing zombie fixture");
        }
        target.m_21557_(true);
        target.m_21530_();
        target.m_20035_(helper.m_177449_(new BlockPos(10, 2, 5)), 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(target), "Expected the target to join the level");
        // Gives the caster this zombie as its target.
        npc.m_6710_(target);

        // The finally block discards both fixtures even if a later step throws.
        try {
            // The goal is constructed directly and queried by the test, rather than left for the
            // entity to run.
            CultivatorSpellAttackGoal goal = new CultivatorSpellAttackGoal(npc);
            // One Qi below the cost: the goal must offer no candidate, and a direct cast must fail
            // without spending anything.
            npc.setCombatQiForGameTest(cost - 1L, cost - 1L);
            helper.m_246336_(goal.customAttackCandidatesForGameTest(target).isEmpty(),
                    "One Qi short must exclude the custom spell before selection");
            NpcSpellCaster.CastOutcome rejected = NpcSpellCaster.castCustomWithOutcome(npc, definition, target);
            helper.m_246336_(!rejected.success() && npc.getCurrentQi() == cost - 1L,
                    "Insufficient Qi must create no effect and spend nothing");

            // Nine Qi above the cost, so a correct deduction leaves exactly 9. For example, cost +
            // 9 - cost = 9; any other deduction shows up as a different remainder.
            npc.setCombatQiForGameTest(cost + 9L, cost + 9L);
            helper.m_246336_(goal.customAttackCandidatesForGameTest(target)
                            .equals(List.of(definition)),
                    "The production goal must expose the affordable custom candidate");
            NpcSpellCaster.CastOutcome admitted = NpcSpellCaster.castCustomWithOutcome(npc, definition, target);
            helper.m_246336_(admitted.success() && npc.getCurrentQi() == 9L,
                    "Successful NPC custom casting must deduct the exact player cost");
            // Searches for projectiles in the caster's bounding box grown by 24 blocks, which
            // covers the five-block gap to the target.
            List<TalismanProjectileEntity> projectiles = level.m_45976_(
                    TalismanProjectileEntity.class, npc.m_20191_().m_82400_(24.0D));
            // At least one projectile must be owned by the caster and aimed at the target's UUID,
            // carry the SPELL source, and resolve to FIREBALL presentation.
            helper.m_246336_(projectiles.stream().anyMatch(projectile ->
                            projectile.m_19749_() == npc
                                    && target.m_20148_().equals(projectile.targetUuid())
                                    && projectile.executionSource() == TalismanExecutionSource.SPELL
                                    && TalismanProjectilePresentation.resolve(
                                            projectile.executionSource(),
                                            projectile.manifestationType())
                                    == TalismanProjectilePresentation.FIREBALL),
                    "NPC casting must preserve owner/target/SPELL source and native fireball presentation");
            // The spawned projectiles are discarded before success is reported, while the finally
            // block removes the two fixtures.
            projectiles.forEach(Entity::m_146870_);
            helper.m_177412_();
        } finally {
            target.m_146870_();
            npc.m_146870_();
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 100
    )
    public static void tradedElementBookRetainsPlanAndCanBeLearned(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // An EXPLOSION-only plan with its own fixed UUID bits.
        CustomSpellDefinition definition = definition(activePlan(
                TalismanGlyphCatalog.EXPLOSION), 1_802L);
        WanderingCultivatorEntity npc = createNpc(helper, level);
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000070a"));
        // The NPC and the buyer both use GOLDEN_CORE.
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.replaceCustomSpellsForGameTest(List.of(definition));
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.m_20035_(helper.m_177449_(new BlockPos(5, 2, 5)), 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "Expected the N7 trader to join the level");

        ServerPlayer buyer = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000070b", "NpcCustomN7Buyer");
        // Places the buyer one block along x from the trader.
        buyer.m_7678_(npc.m_20185_() + 1.0D, npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        // The returned data is the buyer's live capability data, later checked for the learned
        // spell.
        CultivationData buyerData = resetCultivation(buyer, Realm.GOLDEN_CORE, 1_000L);
        // Empties the inventory, so the only custom book found after the trade is the purchased
        // one.
        buyer.m_150109_().m_6211_();
        // Offers are rebuilt after the library is replaced, so the custom definition appears among
        // them.
        npc.regenerateOffers();
        MerchantOffers offers = npc.m_6616_();
        int customIndex = customOfferIndex(offers);
        helper.m_246336_(customIndex >= 0, "NPC custom knowledge must create a trade offer");
        if (customIndex < 0) {
            throw new IllegalStateException("Missing custom offer");
        }
        MerchantOffer offer = offers.get(customIndex);
        ItemStack result = offer.m_45368_();
        // The result book must decode to the same definition, and its CustomModelData must equal
        // modelDataFor(definition).
        helper.m_246336_(CustomSpellBookItem.readDefinition(result).filter(definition::equals)
                        .isPresent()
                        && result.m_41784_().m_128451_("CustomModelData")
                        == CustomSpellBookItem.modelDataFor(definition),
                "Trade result must retain the canonical plan and primary-element model");

        // The menu is opened on the buyer and set as the NPC's trading partner before trading. The
        // cleanup at the end undoes both.
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(1_470_700, buyer.m_150109_(), npc);
        buyer.f_36096_ = menu;
        npc.m_7189_(buyer);
        // Copies of the offer's first cost, and its second when that is not empty, give the buyer
        // what ITEM payment needs.
        buyer.m_150109_().m_36054_(offer.m_45358_().m_41777_());
        if (!offer.m_45364_().m_41619_()) {
            buyer.m_150109_().m_36054_(offer.m_45364_().m_41777_());
        }
        // The revision and fingerprint are read from the same menu and offer the buyer is trading
        // against.
        CultivatorInteractionService.TradeResult traded = CultivatorInteractionService.trade(
                buyer, menu, npc, customIndex, CultivatorTradePaymentMode.ITEM,
                menu.getOfferRevision(), NpcFavorabilityEconomy.offerFingerprint(offer));
        // An empty stack comes back when no slot holds a custom book, and the definition check
        // then fails.
        ItemStack bought = findCustomBook(buyer);
        helper.m_246336_(traded.status() == CultivatorInteractionService.TradeStatus.SUCCESS
                        && CustomSpellBookItem.readDefinition(bought).filter(definition::equals)
                        .isPresent(),
                "The atomic trade must insert the exact custom-spell book NBT");
        int slot = findCustomBookSlot(buyer);
        helper.m_246336_(slot >= 0, "The successful trade must leave a custom book slot");
        // Throwing here keeps the slot lookup below from reading index -1.
        if (slot < 0) {
            throw new IllegalStateException("Missing purchased custom book");
        }
        // The book is moved from its slot into the main hand, so learning goes through the item's
        // own use on that hand.
        ItemStack hand = buyer.m_150109_().m_8020_(slot).m_41777_();
        buyer.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        buyer.m_21008_(InteractionHand.MAIN_HAND, hand);
        hand.m_41720_().m_7203_(level, buyer, InteractionHand.MAIN_HAND);
        // Learning must register the definition id in the buyer's data and leave the main hand
        // empty.
        helper.m_246336_(buyerData.isCustomSpellKnown(definition.id())
                        && buyer.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A purchased custom book must learn through the production item path");

        // Undoes the trade state set up before the trade, then discards the NPC and hands the fake
        // player to quarantine.
        npc.m_7189_(null);
        buyer.f_36096_ = buyer.f_36095_;
        npc.m_146870_();
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, buyer);
        helper.m_177412_();
    }

    /**
     * Runs spawn finalization with STRUCTURE type and a forced realm, then releases the name
     * reservations it made; matches the inline steps in the first test.
     */
    private static void naturalSpawn(GameTestHelper helper, ServerLevel level,
            WanderingCultivatorEntity npc, Realm realm) {
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.STRUCTURE, null, forced);
        releaseProvisionalName(level, npc);
    }

    /**
     * Creates an NPC of the registered type without adding it to the level. A null result fails
     * the check and then throws, so callers always get a non-null entity.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an N7 NPC fixture");
        if (npc == null) {
            throw new IllegalStateException("Missing N7 NPC fixture");
        }
        return npc;
    }

    /**
     * Builds an ACTIVE plan whose glyphs keep the order given.
     */
    private static TalismanPlan activePlan(ResourceLocation... glyphs) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyphs));
    }

    /**
     * Compilation must succeed, or orElseThrow throws. The id is set to the compiled canonical
     * hash, the same rule the first test requires of generated spells. The caller's low bits make
     * each test's UUID distinct.
     */
    private static CustomSpellDefinition definition(TalismanPlan plan, long leastBits) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        return new CustomSpellDefinition(compiled.canonicalHash(), "", plan,
                new UUID(5636048523000106565L, leastBits), 0L);
    }

    /**
     * Resets the player's capability data by copying in a fresh instance. The three setters are
     * applied again afterwards, so the returned data holds these values whatever copyFrom carries.
     * Throws if the player has no capability.
     */
    private static CultivationData resetCultivation(ServerPlayer player, Realm realm, long qi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(realm);
        fresh.setCurrentQi(qi);
        data.copyFrom(fresh);
        data.setIdentityId("gametest");
        data.setRealm(realm);
        data.setCurrentQi(qi);
        return data;
    }

    /**
     * Returns the index of the first offer whose result decodes as a custom book, or -1 for null
     * offers or when none match.
     */
    private static int customOfferIndex(MerchantOffers offers) {
        if (offers == null) {
            return -1;
        }
        for (int index = 0; index < offers.size(); index++) {
            if (CustomSpellBookItem.readDefinition(offers.get(index).m_45368_()).isPresent()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the stack itself, not a copy, or the empty stack when no custom book is present.
     */
    private static ItemStack findCustomBook(ServerPlayer player) {
        int slot = findCustomBookSlot(player);
        return slot < 0 ? ItemStack.f_41583_ : player.m_150109_().m_8020_(slot);
    }

    /**
     * Scans every inventory slot in order and returns the first one holding a decodable custom
     * book, or -1.
     */
    private static int findCustomBookSlot(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (CustomSpellBookItem.readDefinition(player.m_150109_().m_8020_(slot)).isPresent()) {
                return slot;
            }
        }
        return -1;
    }

    private static void releaseProvisionalName(ServerLevel level, WanderingCultivatorEntity npc) {
        // The key set is taken from the NPC first, then released through the level's saved name
        // data.
        Set<String> keys = CultivatorNameSavedData.reservationKeysSnapshot(npc);
        CultivatorNameSavedData.get(level).releaseProvisionalReservations(level.m_7654_(), keys);
    }
}
