/*
 * Game tests for how wandering cultivator NPCs carry, use, drop and sell inscribed talismans, each
 * checking a pure rule in NpcTalismanRules first and then the same rule on a live
 * WanderingCultivatorEntity in the server level. The four test methods pass their fixtures to
 * private assert helpers. Those helpers spawn entities, fill the NPC's inventory container and
 * remove every entity they created in a finally block, so a failed check does not leave fixtures
 * behind for later tests in the batch. The shared helpers at the end build talismans with a chosen
 * flow count and turn stacks into order-independent signatures or totals for comparison.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.NpcTalismanRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.ArrayList;
import java.util.EnumSet;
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
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Only static tests and helpers; the private constructor keeps the class from being instantiated.
 * The prefix template flag is false, so TEMPLATE is used as given and each test runs in the same
 * empty structure.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcTalismanN8GameTests {
    /**
     * Every test here uses this batch name, so they are grouped and run together.
     */
    private static final String BATCH = "npcGrandBatchN8Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private NpcTalismanN8GameTests() {
    }

    /**
     * Sweeps every realm with 256 generated NPC ids each. For each id it checks that natural stock
     * is reproducible and stays within the realm profile, that the three use modes all appear
     * somewhere, and which spawn reasons admit natural stock. It then repeats the check on a
     * spawned entity.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void naturalTalismanTiersAreBoundedDeterministicAndRoundTrip(GameTestHelper helper) {
        // Collected across all realms, because a single realm need not produce every mode.
        EnumSet<TalismanUseMode> observedModes = EnumSet.noneOf(TalismanUseMode.class);
        for (Realm realm : Realm.values()) {
            NpcTalismanRules.Profile profile = NpcTalismanRules.profile(realm);
            for (int sample = 0; sample < 256; sample++) {
                // Builds a distinct, repeatable UUID per realm and sample. The XOR varies the high
                // half by realm, and the multiplication varies the low half by sample, so the 256
                // samples of a realm get different ids.
                UUID id = new UUID(0x4E3853544F434B00L ^ realm.ordinal(), -7046029254386353131L * (sample + 1L));
                List<NpcTalismanRules.StockEntry> first = NpcTalismanRules.rollNaturalStock(id, realm);
                // Rolling twice from the same UUID and realm must give equal lists. Stock depends
                // only on those inputs, not on shared RNG state.
                List<NpcTalismanRules.StockEntry> second = NpcTalismanRules.rollNaturalStock(id, realm);
                helper.m_246336_(first.equals(second),
                        realm.id() + " natural talisman RNG must be deterministic");
                if (realm == Realm.MORTAL) {
                    helper.m_246336_(first.isEmpty(), "Mortal NPCs must never receive talismans");
                    // Mortal has no profile bounds to check, so the loop skips straight to the
                    // next sample.
                    continue;
                }
                helper.m_246336_(first.size() >= profile.minTypes() && first.size() <= profile.maxTypes(),
                        realm.id() + " talisman type count left its realm profile");
                // Fresh set per NPC, so uniqueness is enforced within one NPC's stock and not
                // across samples.
                Set<TalismanPlan> unique = new HashSet<>();
                for (NpcTalismanRules.StockEntry entry : first) {
                    int flows = NpcTalismanRules.flowCount(entry.plan());
                    helper.m_246336_(flows >= 2 && flows <= profile.maxFlows(),
                            realm.id() + " talisman flow count left its realm cap");
                    helper.m_246336_(entry.count() >= profile.minCount()
                                    && entry.count() <= profile.maxCount(),
                            realm.id() + " talisman stack count left its realm range");
                    // add returns false for a repeated plan, so one check covers both duplicates
                    // and a plan the compiler rejects.
                    helper.m_246336_(unique.add(entry.plan())
                                    && TalismanCompiler.compile(entry.plan()).isSuccess(),
                            realm.id() + " talisman plans must be unique and compiler-approved");
                    observedModes.add(entry.plan().useMode());
                    // In a realm capped at two flows, every rolled plan must be ACTIVE.
                    if (profile.maxFlows() == 2) {
                        helper.m_246336_(entry.plan().useMode() == TalismanUseMode.ACTIVE,
                                "Two flows cannot legally contain a trigger plus manifestation");
                    }
                }
            }
        }
        helper.m_246336_(observedModes.equals(EnumSet.allOf(TalismanUseMode.class)),
                "Eligible realm samples must cover ACTIVE, PASSIVE, and ATTACH");
        // NATURAL, CHUNK_GENERATION and STRUCTURE must admit stock and COMMAND must not. This is
        // the same gate the entity test below exercises through finalizeSpawn.
        helper.m_246336_(NpcTalismanRules.isNaturalStockSpawnReason(MobSpawnType.NATURAL)
                        && NpcTalismanRules.isNaturalStockSpawnReason(MobSpawnType.CHUNK_GENERATION)
                        && NpcTalismanRules.isNaturalStockSpawnReason(MobSpawnType.STRUCTURE)
                        && !NpcTalismanRules.isNaturalStockSpawnReason(MobSpawnType.COMMAND),
                "Natural stock admission must match the N5a world-generation gate");
        assertNaturalEntityRoundTrip(helper);
        helper.m_177412_();
    }

    /**
     * Samples 20,000 sequence numbers for one NPC id. Each delay must be repeatable and lie in
     * 20..100 ticks, and both endpoints must appear at least once. A few fixed cases then check
     * when a fight counts as one the NPC cannot win in the short term. Finally it runs real
     * talisman use on a live NPC.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void combatUseAndAttachShareTwentyToHundredTickCadence(GameTestHelper helper) {
        UUID id = new UUID(5636328941531840852L, 6073194598179818565L);
        boolean sawMinimum = false;
        boolean sawMaximum = false;
        for (long sequence = 0; sequence < 20_000L; sequence++) {
            int delay = NpcTalismanRules.combatDelayTicks(id, sequence);
            helper.m_246336_(delay >= 20 && delay <= 100
                            && delay == NpcTalismanRules.combatDelayTicks(id, sequence),
                    "Shared combat talisman delay must be deterministic and stay within 20..100");
            // Both flags are needed because a range check alone would pass a generator that never
            // reaches 20 or 100.
            sawMinimum |= delay == 20;
            sawMaximum |= delay == 100;
        }
        helper.m_246336_(sawMinimum && sawMaximum,
                "The inclusive one-to-five-second cadence must reach both endpoints");
        // The first case, with 99 as the first argument, must be rejected. The other two, with
        // 100, must be recognized. Together they pin the boundary between waiting and escalating.
        helper.m_246336_(!NpcTalismanRules.shortTermCannotWinSample(99, 0.0F, 0.2F, 1.0F, 2.0F)
                        && NpcTalismanRules.shortTermCannotWinSample(100, 0.01F, 0.0F, 0.95F, 1.0F)
                        && NpcTalismanRules.shortTermCannotWinSample(100, 0.2F, 0.3F, 0.8F, 1.0F),
                "Struggle escalation must wait for a short window then recognize stalled or losing fights");
        assertActualCombatTransactions(helper);
        helper.m_177412_();
    }

    /**
     * Draws 200,000 per-paper drop rolls with a fixed seed and requires the result to be
     * reproducible and close to 10%. With sigma = sqrt(0.1 * 0.9 / 200000) ≈ 0.000671, the allowed
     * deviation is 6 * sigma + 0.0005 ≈ 0.00453. The observed rate must therefore fall between
     * about 0.0955 and 0.1045.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void talismanDropsRollPerUnitAtTenPercentAndReuseOneSnapshot(GameTestHelper helper) {
        int units = 200_000;
        long seed = 5636329997893650508L;
        NpcTalismanRules.DeathDropSample sample = NpcTalismanRules.sampleDeathDrops(units, seed);
        NpcTalismanRules.DeathDropSample repeated = NpcTalismanRules.sampleDeathDrops(units, seed);
        double sigma = Math.sqrt(0.1D * 0.9D / units);
        helper.m_246336_(sample.equals(repeated) && sample.rolls() == units
                        && Math.abs(sample.observedRate() - 0.1D)
                        <= 6.0D * sigma + 0.0005D,
                "The production collector must make deterministic independent per-paper 10% rolls");
        assertEntityDeathSnapshotRoundTrip(helper);
        helper.m_177412_();
    }

    /**
     * For 2 to 5 flows the expected low spirit stone prices are 1, 3, 6 and 10, which are (flows -
     * 1) * flows / 2: for example 4 flows gives 3 * 4 / 2 = 6. The favorability cost must be ten
     * times that, both from NpcTalismanRules and from NpcFavorabilityEconomy.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void talismanPricesAreSuperlinearAndUseSharedFavorabilityValue(GameTestHelper helper) {
        List<ItemStack> priced = new ArrayList<>();
        int[] expectedStones = {1, 3, 6, 10};
        for (int flows = 2; flows <= 5; flows++) {
            ItemStack stack = createPlanWithFlows(flows);
            helper.m_246336_(!stack.m_41619_(), flows + "-flow talisman fixture must compile");
            int index = flows - 2;
            helper.m_246336_(NpcTalismanRules.tradeLowSpiritStoneCost(stack)
                            == expectedStones[index]
                            && NpcTalismanRules.tradeFavorabilityValue(stack)
                            == expectedStones[index] * 10
                            && NpcFavorabilityEconomy.tradeFavorabilityCost(stack)
                            == expectedStones[index] * 10,
                    flows + "-flow talisman price drifted from the shared triangular curve");
            priced.add(stack);
        }
        // The priced stacks are reused here, so the gift, price and offer checks all run against
        // the same four plans.
        assertGiftToBuyStillLosesValue(helper, priced);
        assertGeneratedOffers(helper, priced, expectedStones);
        helper.m_177412_();
    }

    /**
     * A stack's gift value must stay below its favour price, otherwise gifting and then buying it
     * back would net favour. The bare talisman has no plan, so it also checks that this case keeps
     * a positive price.
     */
    private static void assertGiftToBuyStillLosesValue(GameTestHelper helper, List<ItemStack> priced) {
        ItemStack bare = new ItemStack(ModItems.INSCRIBED_TALISMAN.get());
        int bareGift = NpcFavorabilityEconomy.giftFavorability(bare);
        int bareCost = NpcFavorabilityEconomy.tradeFavorabilityCost(bare);
        helper.m_246336_(bareCost > 0 && bareGift >= 0 && bareGift < bareCost,
                "A bare talisman must keep a positive favour price so gift-to-buy loses value");
        for (ItemStack stack : priced) {
            helper.m_246336_(NpcFavorabilityEconomy.giftFavorability(stack)
                            < NpcFavorabilityEconomy.tradeFavorabilityCost(stack),
                    "Every legal talisman plan must also lose value through gift-to-buy exchange");
        }
    }

    /**
     * Spawns a Golden Core NPC as a NATURAL spawn and compares its inventory talismans with the
     * stock rolled directly from its UUID. It then checks that the stock survives a save and load
     * without being rolled again, and that a COMMAND spawn with the same forced realm gets no
     * talismans.
     */
    private static void assertNaturalEntityRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Realm realm = Realm.GOLDEN_CORE;
        UUID id = new UUID(5636340976148894273L, 5499827811517333505L);
        WanderingCultivatorEntity source = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = null;
        WanderingCultivatorEntity command = null;
        helper.m_246336_(source != null, "Expected a natural N8 entity fixture");
        try {
            // The UUID must be set before finalizeSpawn, because the natural stock is derived from
            // it.
            source.m_20084_(id);
            CompoundTag forcedRealm = new CompoundTag();
            // The extra spawn tag pins the realm, so the expected stock can be rolled for
            // GOLDEN_CORE rather than for a random realm.
            forcedRealm.m_128359_("forcedRealmId", realm.id());
            source.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                    MobSpawnType.NATURAL, null, forcedRealm);
            // Both sides go through stockSignature, so inventory slot order does not matter, only
            // plan hash and count.
            List<String> expected = stockSignature(NpcTalismanRules.rollNaturalStock(id, realm)
                    .stream().map(NpcTalismanRules.StockEntry::createStack).toList());
            List<String> actual = stockSignature(talismans(source.m_35311_()));
            helper.m_246336_(expected.equals(actual),
                    "NATURAL finalizeSpawn must realize the exact UUID-derived talisman stock");
            helper.m_246336_(source.cultivationEquipmentSnapshot().stream()
                            .noneMatch(NpcTalismanRules::isTalisman),
                    "Talisman trade stock must stay out of the formal equipment loadout");
            CompoundTag image = source.m_20240_(new CompoundTag());
            // The saved flag marks the stock as already seeded. A reloaded entity holding it
            // should keep its stock rather than roll a new one.
            helper.m_246336_(image.m_128471_("NpcNaturalTalismanStockSeeded"),
                    "Natural stock completion must persist its one-shot latch");
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected an N8 NBT target");
            restored.m_20258_(image);
            helper.m_246336_(actual.equals(stockSignature(talismans(restored.m_35311_()))),
                    "NBT reload must preserve exact talisman plans and counts without rerolling");
            command = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(command != null, "Expected a command-spawn exclusion fixture");
            command.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                    MobSpawnType.COMMAND, null, forcedRealm);
            helper.m_246336_(talismans(command.m_35311_()).isEmpty(),
                    "COMMAND finalizeSpawn must not receive natural talisman stock");
        } finally {
            source.m_146870_();
            if (restored != null) restored.m_146870_();
            if (command != null) command.m_146870_();
        }
    }

    /**
     * Places a stone block under the NPC's spot, puts the NPC and a zombie five blocks apart on
     * the same row and adds both to the level. It loads two papers each of an ACTIVE fireball plan
     * and an ATTACH contact-plus-fireball plan into inventory slots 0 and 1. Each successful use
     * must leave exactly one paper in the slot. A rejected attachment must leave the count
     * unchanged.
     */
    private static void assertActualCombatTransactions(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null, "Expected N8 combat fixtures");
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 2, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 2, 3));
        BlockPos support = helper.m_177449_(new BlockPos(3, 1, 3));
        try {
            // The stone is the block that the ATTACH use at 'support' below sticks to.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(),
                    npcPos.m_123343_() + 0.5D, -90.0F, 0.0F);
            target.m_21557_(true);
            target.m_7678_(targetPos.m_123341_() + 0.5D, targetPos.m_123342_(),
                    targetPos.m_123343_() + 0.5D, 90.0F, 0.0F);
            helper.m_246336_(level.m_7967_(npc) && level.m_7967_(target),
                    "N8 combat fixtures must enter the server level");
            npc.m_6710_(target);
            // Only one fireball glyph is given for the ACTIVE plan, while the ATTACH plan lists
            // contact plus fireball, so the two papers are different plans.
            ItemStack active = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)));
            active.m_41764_(2);
            ItemStack attach = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ATTACH, List.of(TalismanGlyphCatalog.CONTACT,
                            TalismanGlyphCatalog.FIREBALL)));
            attach.m_41764_(2);
            npc.m_35311_().m_6836_(0, active);
            npc.m_35311_().m_6836_(1, attach);
            // A null block argument is passed for the ACTIVE use, while ATTACH is given a block
            // position.
            helper.m_246336_(npc.tryExecuteCarriedTalismanForGameTest(0, target, null)
                            && npc.m_35311_().m_8020_(0).m_41613_() == 1,
                    "A server-admitted ACTIVE paper must debit exactly one carried item");
            helper.m_246336_(npc.tryExecuteCarriedTalismanForGameTest(1, target, support)
                            && npc.m_35311_().m_8020_(1).m_41613_() == 1,
                    "A block ATTACH paper must share the transaction and debit exactly one");
            // Three blocks above the stone is left unset in the empty template, so it serves as an
            // air target for the attachment.
            BlockPos air = helper.m_177449_(new BlockPos(3, 5, 3));
            helper.m_246336_(!npc.tryExecuteCarriedTalismanForGameTest(1, target, air)
                            && npc.m_35311_().m_8020_(1).m_41613_() == 1,
                    "Rejected air attachment must restore the exact paper without loss");
        } finally {
            npc.m_146870_();
            target.m_146870_();
            // Fired or attached talismans are separate entities, so they are swept up here as well
            // as the two fixtures.
            discardTalismanRuntimeEntities(helper);
        }
    }

    /**
     * Discards talisman projectiles and attachments left within 48 blocks of the test origin.
     */
    private static void discardTalismanRuntimeEntities(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        AABB sweep = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(48.0D);
        for (Entity entity : level.m_6443_(Entity.class, sweep, candidate ->
                candidate instanceof TalismanProjectileEntity || candidate instanceof TalismanAttachmentEntity)) {
            entity.m_146870_();
        }
    }

    /**
     * Seeds the NPC's random source and loads 64 two-flow papers. The filtered loot snapshot must
     * be fewer than 64 papers, sampled in exactly one pass, while the ownership snapshot still
     * counts all 64. After a save and load, the restored entity must report the same single pass
     * and an identical sampled result, not a fresh roll.
     */
    private static void assertEntityDeathSnapshotRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity source = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = null;
        helper.m_246336_(source != null, "Expected an N8 death snapshot fixture");
        try {
            // A fixed seed makes the per-paper rolls repeatable, so sampledCount below 64 is a
            // stable expectation rather than a chance result.
            source.m_217043_().m_188584_(5636346529222513480L);
            ItemStack talismans = createPlanWithFlows(2);
            talismans.m_41764_(64);
            source.m_35311_().m_6836_(0, talismans);
            List<ItemStack> sampled = source.currentDeathTalismanLootSnapshot();
            int sampledCount = countTalismans(sampled);
            // Reading the loot snapshot after the talisman snapshot must not add a second sampling
            // pass, which the pass count of 1 checks.
            helper.m_246336_(source.deathTalismanLootSamplingPassesForGameTest() == 1
                            && sampledCount < 64
                            && countTalismans(source.currentDeathOwnershipSnapshot()) == 64
                            && countTalismans(source.currentDeathLootSnapshot()) == sampledCount,
                    "Filtered talisman loot must sample once while ownership proves all 64 papers");
            CompoundTag image = source.m_20240_(new CompoundTag());
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected a death snapshot NBT target");
            restored.m_20258_(image);
            helper.m_246336_(restored.deathTalismanLootSamplingPassesForGameTest() == 1
                            && stockSignature(sampled).equals(stockSignature(
                            restored.currentDeathTalismanLootSnapshot()))
                            && countTalismans(restored.currentDeathLootSnapshot()) == sampledCount,
                    "Death snapshot NBT reload must reuse one filtered talisman result");
        } finally {
            source.m_146870_();
            if (restored != null) restored.m_146870_();
        }
    }

    /**
     * Fills slots 0 to 3 with the four priced plans and slot 5 with three more copies of the
     * two-flow plan; slot 4 stays empty. Slot 6 holds a bare talisman with no plan. Generated
     * offers must then be four talisman offers, one per distinct plan, each priced in low spirit
     * stones by flow count.
     */
    private static void assertGeneratedOffers(
            GameTestHelper helper, List<ItemStack> priced, int[] expectedStones) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an N8 trade fixture");
        try {
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            for (int index = 0; index < priced.size(); index++) {
                // Copies are stored, so the caller's priced list keeps its original one-paper
                // stacks for later use.
                ItemStack stack = priced.get(index).m_41777_();
                // Slot 0 gets 2 papers; with the 3 added in slot 5, the two-flow plan totals 2 + 3
                // = 5, the use limit checked below.
                stack.m_41764_(index == 0 ? 2 : 1);
                npc.m_35311_().m_6836_(index, stack);
            }
            ItemStack duplicate = priced.get(0).m_41777_();
            duplicate.m_41764_(3);
            npc.m_35311_().m_6836_(5, duplicate);
            npc.m_35311_().m_6836_(6, new ItemStack(ModItems.INSCRIBED_TALISMAN.get()));
            List<MerchantOffer> talismanOffers = CultivatorTrades.generateOffers(npc).stream()
                    .filter(offer -> NpcTalismanRules.isTalisman(offer.m_45368_()))
                    .toList();
            // Four plans gives four offers. A fifth offer would mean either the duplicate stack
            // was not merged or the bare talisman was listed.
            helper.m_246336_(talismanOffers.size() == 4,
                    "Exact plan NBT must separate four offers while invalid talismans stay unlisted");
            for (MerchantOffer offer : talismanOffers) {
                int flows = NpcTalismanRules.flowCount(offer.m_45368_());
                helper.m_246336_(flows >= 2 && flows <= 5
                                && offer.m_45358_().m_150930_(ModItems.LOW_SPIRIT_STONE.get())
                                && offer.m_45358_().m_41613_() == expectedStones[flows - 2],
                        "Merchant offer must use the shared flow-aware low-stone price");
                if (flows == 2) {
                    helper.m_246336_(offer.m_45373_() == 5,
                            "Same-plan stacks must aggregate to one finite five-use offer");
                }
            }
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Builds an ACTIVE plan from the first flows - 1 glyphs of a fixed list, e.g. flows = 4 uses
     * fireball, regeneration and swiftness. If the plan does not compile it returns the empty
     * stack, which the price test catches via its emptiness check. Valid inputs are 2 to 5, since
     * the list has four glyphs.
     */
    private static ItemStack createPlanWithFlows(int flows) {
        List<ResourceLocation> manifestations = List.of(
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.REGENERATION,
                TalismanGlyphCatalog.SWIFTNESS, TalismanGlyphCatalog.POISON);
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE, manifestations.subList(0, flows - 1));
        return TalismanCompiler.compile(plan).isSuccess()
                ? InscribedTalismanItem.create(plan) : ItemStack.f_41583_;
    }

    private static List<ItemStack> talismans(SimpleContainer inventory) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Only talisman stacks are kept, and each is copied so later changes to the container
            // cannot alter the snapshot.
            if (NpcTalismanRules.isTalisman(stack)) result.add(stack.m_41777_());
        }
        return result;
    }

    /**
     * Maps each talisman to its compiled canonical hash joined with its count, e.g. "<hash>:3".
     * Stacks that fail to prepare become "invalid". Non-talismans are dropped. Sorting makes two
     * inventories compare equal whenever they hold the same plan and count pairs in any slot
     * order.
     */
    private static List<String> stockSignature(List<ItemStack> stacks) {
        return stacks.stream().filter(NpcTalismanRules::isTalisman).map(stack -> TalismanExecutor.prepare(stack)
                .map(prepared -> prepared.compiled().canonicalHash() + ":" + stack.m_41613_())
                .orElse("invalid")).sorted().toList();
    }

    /**
     * Sums paper counts over talisman stacks only, so a 64-paper stack contributes 64 and
     * non-talisman loot contributes nothing.
     */
    private static int countTalismans(List<ItemStack> stacks) {
        return stacks.stream().filter(NpcTalismanRules::isTalisman).mapToInt(ItemStack::m_41613_).sum();
    }
}
