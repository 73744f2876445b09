/*
 * Runs GameTests on three production paths through narrow test hooks: cleanup of orphaned
 * spirit-shield barriers after a chunk load, realm ceilings on manifestations linked from
 * generated custom spells and from naturally rolled talismans, and the cut in Qi Spring pills when
 * an NPC's death loot moves to its corpse. The two realm tests share ManifestationScan. It folds
 * the glyph ids of each generated plan into a running legality flag and link counters, over 256
 * fixed UUID identities per realm. The fixture tests pair the entities, barrier block and receipt
 * they create with catch or finally cleanup, so a failed assertion does not leave state behind for
 * later tests in the batch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcCustomSpellRules;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcTalismanRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/** GameTests for spirit-shield barrier chunk cleanup, realm ceilings on manifestations and Qi Spring corpse loot. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PlateAndHotfixBatchGameTests {
    public static final String BATCH = "plateAndHotfixBatch";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Identities sampled per realm by each scan, and also the search bound for the Mahayana
     * identity with an IMMORTAL link.
     */
    private static final int REALM_GENERATION_SAMPLES = 256;

    private PlateAndHotfixBatchGameTests() {}

    /** A loaded orphan must wait for bounded tick drain; load itself may only enqueue. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 40)
    public static void chunkLoadCleanupWaitsForBoundedTickDrain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The zombie is never added to the level; it only acts as the owner key for the handler's
        // barrier bookkeeping.
        final Zombie owner = new Zombie(level);
        BlockPos orphan = helper.m_177449_(new BlockPos(8, 5, 8));
        // Clearing the position first gives a known starting state. Flag 2 sends the change to
        // clients without neighbour updates.
        level.m_7731_(orphan, Blocks.f_50016_.m_49966_(), 2);
        try {
            level.m_7731_(orphan, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(),
                    2);
            // Claiming and then releasing as unloaded stages exactly one pending cleanup row for
            // this owner and position.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, orphan);
            helper.m_246336_(PersonalSpiritShieldHandler.releaseBarrierAsUnloadedForGameTest(owner, orphan),
                    "The fixture must stage one orphan cleanup row");
            ChunkEvent.Load load = new ChunkEvent.Load(level.m_46745_(orphan), false);
            // The load event is fired twice on purpose: the pending count must stay at 1, which
            // shows a duplicate load does not queue the cleanup twice.
            PersonalSpiritShieldHandler.onChunkLoaded(load);
            PersonalSpiritShieldHandler.onChunkLoaded(load);
            // The barrier must still be standing here, because a chunk load may only enqueue work;
            // the block is removed later by the tick drain.
            helper.m_246336_(level.m_8055_(orphan).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                            && PersonalSpiritShieldHandler.pendingBarrierCleanupCountForGameTest(level, orphan) == 1
                            && PersonalSpiritShieldHandler.readyChunkWorkQueuedForGameTest(level, orphan),
                    "ChunkEvent.Load must deduplicate metadata without touching block state");
        } catch (RuntimeException failure) {
            cleanupChunkDrainFixture(level, owner, orphan);
            throw failure;
        }
        // Two ticks later the server tick drain should have turned the block to air and emptied
        // both the pending row and the ready-chunk queue.
        helper.m_177306_(2L, () -> {
            try {
                helper.m_246336_(level.m_8055_(orphan).m_60795_()
                                && PersonalSpiritShieldHandler.pendingBarrierCleanupCountForGameTest(level, orphan) == 0
                                && !PersonalSpiritShieldHandler.readyChunkWorkQueuedForGameTest(level, orphan),
                        "ServerTick END must drain the loaded orphan exactly once");
                LOGGER.info("Plate/hotfix GameTest PASS: "
                        + "chunkloadcleanupwaitsforboundedtickdrain");
                helper.m_177412_();
            } finally {
                // Runs whether the delayed assertion passes or throws, so the barrier and owner
                // never outlive the test.
                cleanupChunkDrainFixture(level, owner, orphan);
            }
        });
    }

    /** Linked custom spells may manifest only spells legal at the generating realm. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 40)
    public static void customSpellManifestationsRespectRealmCeilings(GameTestHelper helper) {
        // Qi Refining, Golden Core and Mahayana are checked against LOW, LOW/MID and IMMORTAL
        // expectations, as the assertion messages state.
        ManifestationScan qi = scanCustomSpells(Realm.QI_REFINING);
        ManifestationScan gold = scanCustomSpells(Realm.GOLDEN_CORE);
        ManifestationScan mahayana = scanCustomSpells(Realm.MAHAYANA);
        // A scan with no linked glyphs is vacuously legal, so linkedCount() > 0 is required. For
        // Mahayana, immortalCount() > 0 instead shows the ceiling was not set too low.
        helper.m_246336_(qi.legal() && qi.linkedCount() > 0,
                "Qi Refining custom spells must contain only LOW linked manifestations");
        helper.m_246336_(gold.legal() && gold.linkedCount() > 0,
                "Golden Core custom spells must contain only LOW/MID linked manifestations");
        helper.m_246336_(mahayana.legal() && mahayana.immortalCount() > 0,
                "Mahayana custom spells must retain IMMORTAL linked manifestations");
        LOGGER.info("Plate/hotfix GameTest PASS: "
                        + "customspellmanifestationsrespectrealmceilings samples={} qiLinks={} "
                        + "goldLinks={} mahayanaImmortals={}",
                REALM_GENERATION_SAMPLES, qi.linkedCount(), gold.linkedCount(),
                mahayana.immortalCount());
        helper.m_177412_();
    }

    /** Naturally rolled talismans must obey the same rule. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 40)
    public static void naturalTalismanManifestationsRespectRealmCeilings(GameTestHelper helper) {
        // Same three-realm check as the custom-spell test, but over talisman stock rolled by
        // NpcTalismanRules.
        ManifestationScan qi = scanNaturalTalismans(Realm.QI_REFINING);
        ManifestationScan gold = scanNaturalTalismans(Realm.GOLDEN_CORE);
        ManifestationScan mahayana = scanNaturalTalismans(Realm.MAHAYANA);
        helper.m_246336_(qi.legal() && qi.linkedCount() > 0,
                "Qi Refining talismans must contain only LOW linked manifestations");
        helper.m_246336_(gold.legal() && gold.linkedCount() > 0,
                "Golden Core talismans must contain only LOW/MID linked manifestations");
        helper.m_246336_(mahayana.legal() && mahayana.immortalCount() > 0,
                "Mahayana talismans must retain IMMORTAL linked manifestations");
        LOGGER.info("Plate/hotfix GameTest PASS: "
                        + "naturaltalismanmanifestationsrespectrealmceilings samples={} qiLinks={} "
                        + "goldLinks={} mahayanaImmortals={}",
                REALM_GENERATION_SAMPLES, qi.linkedCount(), gold.linkedCount(),
                mahayana.immortalCount());
        helper.m_177412_();
    }

    /** A realm change within a shared rung must regenerate custom spells at the new realm's ceiling. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 120)
    public static void sameRungRealmChangeRefreshesNaturalCustomCeiling(GameTestHelper helper) {
        // Removes leftover fixture entities before a new NPC is created in the shared template.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The chosen identity is known to give an IMMORTAL link at Mahayana, so the promotion step
        // has a visible change to detect.
        UUID identity = findMahayanaImmortalManifestationIdentity();
        var npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The natural custom-spell fixture must be constructible");
        // The explicit throw ends the method on a null entity without depending on the assertion
        // above.
        if (npc == null) {
            throw new IllegalStateException("Missing natural custom-spell fixture");
        }
        npc.makeEphemeralForGameTest();
        // The identity is assigned before spawn setup because custom-spell generation is keyed on
        // it; the expected lists below use the same identity.
        npc.m_20084_(identity);
        try {
            CompoundTag forcedRealm = new CompoundTag();
            // The forcedRealmId entry in the spawn tag pins the NPC to Body Integration instead of
            // a rolled realm.
            forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
            npc.m_6518_(level,
                    level.m_6436_(helper.m_177449_(BlockPos.f_121853_)), MobSpawnType.STRUCTURE,
                    null, forcedRealm);
            // Frees the name reservation made during spawn setup so the discarded fixture does not
            // keep holding it.
            releaseProvisionalName(level, npc);

            // Expected lists come straight from the rules with the same identity, so equality
            // proves the entity regenerated from identity and realm.
            List<CustomSpellDefinition> bodyExpected =
                    NpcCustomSpellRules.generate(identity, Realm.BODY_INTEGRATION);
            helper.m_246336_(npc.getCustomSpellDefinitions().equals(bodyExpected)
                            && !containsImmortalLinkedManifestation(bodyExpected),
                    "Body Integration must start from its SUPREME ceiling result");
            npc.setRealmForGameTest(Realm.MAHAYANA);
            List<CustomSpellDefinition> mahayanaExpected =
                    NpcCustomSpellRules.generate(identity, Realm.MAHAYANA);
            helper.m_246336_(npc.getCustomSpellDefinitions().equals(mahayanaExpected)
                            && containsImmortalLinkedManifestation(mahayanaExpected),
                    "Body Integration to Mahayana must refresh the shared rung at IMMORTAL ceiling");
            // The round trip must return exactly the original Body Integration list and drop the
            // IMMORTAL links, which shows the spells are regenerated rather than kept.
            npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
            helper.m_246336_(npc.getCustomSpellDefinitions().equals(bodyExpected)
                            && !containsImmortalLinkedManifestation(npc.getCustomSpellDefinitions()),
                    "Mahayana demotion must restore the shared rung's SUPREME ceiling result");
            LOGGER.info("Plate/hotfix GameTest PASS: "
                    + "samerungrealmchangerefreshesnaturalcustomceiling identity={}", identity);
            helper.m_177412_();
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Loads an NPC with 48 LOW pills, 1 IMMORTAL pill and 17 herbs, commits the corpse transfer,
     * and checks that the receipt's remaining loot holds 3 LOW pills while its ownership snapshot
     * still records all 48.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 80)
    public static void qiSpringCorpseLootIsReducedWithoutChangingOwnership(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        var corpse = ModEntities.CORPSE.get().m_20615_(level);
        helper.m_246336_(npc != null && corpse != null, "The corpse-loot fixtures must be constructible");
        // Stays null until the transfer yields a receipt id; the finally block deletes saved
        // receipt data only when one was recorded.
        UUID receiptId = null;
        try {
            admitCorpseLootFixtures(helper, level, npc, corpse);
            // 48 identical pills are combat capacity; the corpse remainder is intentionally
            // smaller and must still preserve a non-pill item to prove non-destructive transfer.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_QI_SPRING_LOW.get(), 48));
            npc.m_35311_().m_6836_(1, new ItemStack(ModItems.PILL_QI_SPRING_IMMORTAL.get(), 1));
            npc.m_35311_().m_6836_(2, new ItemStack(ModItems.HERB.get(), 17));
            npc.m_35311_().m_6596_();
            // Taken before the transfer to show that ownership counts the full stock.
            helper.m_246336_(countItem(npc.currentDeathOwnershipSnapshot(),
                            ModItems.PILL_QI_SPRING_LOW.get()) == 48,
                    "Ownership must retain the complete 48-pill combat stock");

            helper.m_246336_(npc.moveDeathLootToCorpse(corpse), "The production corpse transaction must commit");
            receiptId = corpse.getNpcDeathReceiptId();
            // Null-safe lookups let a missing receipt fail the assertion with its message instead
            // of throwing; reduced then stays 0.
            NpcDeathReceiptSavedData.Receipt receipt = receiptId == null ? null
                    : NpcDeathReceiptSavedData.get(level.m_7654_()).find(receiptId);
            int reduced = receipt == null ? 0
                    : countItem(receipt.remainingLoot(), ModItems.PILL_QI_SPRING_LOW.get());
            // The 48 LOW pills must drop to exactly 3, while the single IMMORTAL pill and all 17
            // herbs pass through unchanged.
            helper.m_246336_(receipt != null && reduced == 3
                            && countItem(receipt.remainingLoot(), ModItems.PILL_QI_SPRING_IMMORTAL.get()) == 1
                            && countItem(receipt.remainingLoot(), ModItems.HERB.get()) == 17,
                    "Corpse remainder must reduce 48 pills to exactly 3, retain one pill and preserve non-pills");
            // After commit the NPC's live snapshot is empty, and the receipt alone carries the
            // full 48-pill ownership.
            helper.m_246336_(countItem(receipt.ownershipSnapshot(),
                                    ModItems.PILL_QI_SPRING_LOW.get()) == 48
                            && npc.currentDeathOwnershipSnapshot().isEmpty(),
                    "Receipt ownership must remain full before the committed source retires");
            LOGGER.info("Plate/hotfix GameTest PASS: "
                    + "qispringcorpselootisreduced original=48 corpse={} single=1 nonPill=17",
                    reduced);
            helper.m_177412_();
        } finally {
            // Deletes the saved receipt so persistent data does not build up across runs.
            if (receiptId != null) {
                NpcDeathReceiptSavedData.get(level.m_7654_()).removeForGameTest(receiptId);
            }
            npc.m_146870_();
            corpse.m_146870_();
        }
    }

    /**
     * Places the NPC and the corpse at block centres two blocks apart, adds the +0.5 offset on x
     * and z, and sets up the corpse from the NPC before adding each to the level.
     */
    private static void admitCorpseLootFixtures(GameTestHelper helper, ServerLevel level,
            WanderingCultivatorEntity npc, CorpseEntity corpse) {
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        BlockPos npcPos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_6027_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D);
        helper.m_246336_(level.m_7967_(npc), "The NPC fixture must enter the level");
        BlockPos corpsePos = helper.m_177449_(new BlockPos(6, 3, 4));
        corpse.m_6027_(corpsePos.m_123341_() + 0.5D, corpsePos.m_123342_(), corpsePos.m_123343_() + 0.5D);
        corpse.setupNpcCorpse(npc);
        helper.m_246336_(level.m_7967_(corpse), "The corpse fixture must enter the level");
    }

    /**
     * Sums stack sizes rather than counting stacks: stacks of 30 and 18 of the same item give 48.
     * Non-matching stacks are skipped, and an empty iterable gives 0.
     */
    private static int countItem(Iterable<ItemStack> stacks, Item item) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Folds the glyph ids of every generated definition across all samples into one scan, so a
     * single illegal link anywhere makes the whole realm fail.
     */
    private static ManifestationScan scanCustomSpells(Realm realm) {
        ManifestationScan result = ManifestationScan.EMPTY;
        for (int sample = 0; sample < REALM_GENERATION_SAMPLES; sample++) {
            // Fixed high bits with the sample index as the low bits give 256 distinct, repeatable
            // identities. The talisman scan and the identity search use different high bits, so
            // their samples never overlap.
            UUID identity = new UUID(5779036780595793741L, sample);
            for (CustomSpellDefinition definition : NpcCustomSpellRules.generate(identity, realm)) {
                result = result.include(definition.plan().glyphs(), realm);
            }
        }
        return result;
    }

    /**
     * Same fold as scanCustomSpells, applied to the plans of naturally rolled talisman stock
     * entries.
     */
    private static ManifestationScan scanNaturalTalismans(Realm realm) {
        ManifestationScan result = ManifestationScan.EMPTY;
        for (int sample = 0; sample < REALM_GENERATION_SAMPLES; sample++) {
            UUID identity = new UUID(5779055386275959629L, sample);
            for (NpcTalismanRules.StockEntry entry :
                    NpcTalismanRules.rollNaturalStock(identity, realm)) {
                result = result.include(entry.plan().glyphs(), realm);
            }
        }
        return result;
    }

    /**
     * Returns the first sample whose Mahayana spells contain an IMMORTAL link, or throws if none
     * of the 256 do.
     */
    private static UUID findMahayanaImmortalManifestationIdentity() {
        for (int sample = 0; sample < REALM_GENERATION_SAMPLES; sample++) {
            UUID identity = new UUID(5779053204332496211L, sample);
            if (containsImmortalLinkedManifestation(NpcCustomSpellRules.generate(identity, Realm.MAHAYANA))) {
                return identity;
            }
        }
        throw new IllegalStateException("The fixed Mahayana sample must retain an IMMORTAL link");
    }

    /**
     * Glyphs without a manifestation link are ignored, and the search stops at the first
     * IMMORTAL-tier source spell.
     */
    private static boolean containsImmortalLinkedManifestation(
            Iterable<CustomSpellDefinition> definitions) {
        for (CustomSpellDefinition definition : definitions) {
            for (ResourceLocation glyphId : definition.plan().glyphs()) {
                Optional<TalismanManifestationSpellLinks.Link> link =
                        TalismanManifestationSpellLinks.find(glyphId);
                if (link.isPresent() && link.get().sourceSpell().tier() == ItemTier.IMMORTAL) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void releaseProvisionalName(
            ServerLevel level, WanderingCultivatorEntity npc) {
        // Copies the NPC's reservation keys first, then hands them to the level's name data for
        // release.
        Set<String> keys = CultivatorNameSavedData.reservationKeysSnapshot(npc);
        CultivatorNameSavedData.get(level).releaseProvisionalReservations(
                level.m_7654_(), keys);
    }

    /**
     * The order is: clear the owner's shield, drain this position's pending cleanup, force the
     * block to air in case a barrier remains, then discard the owner.
     */
    private static void cleanupChunkDrainFixture(ServerLevel level, Zombie owner,
            BlockPos orphan) {
        PersonalSpiritShieldHandler.clearShieldForTest(owner);
        PersonalSpiritShieldHandler.processPendingBarrierCleanupForGameTest(level, orphan);
        level.m_7731_(orphan, Blocks.f_50016_.m_49966_(), 2);
        owner.m_146870_();
    }

    /**
     * Immutable accumulator: include returns a new instance, so scan loops reassign the result on
     * each call.
     */
    private record ManifestationScan(boolean legal, int linkedCount, int immortalCount) {
        /**
         * Starts legal because the flag is only ever ANDed; with zero links it stays true, which
         * is why the tests also check the counts.
         */
        private static final ManifestationScan EMPTY = new ManifestationScan(true, 0, 0);

        /**
         * Example: glyphs [linked LOW, unlinked, linked IMMORTAL] at Qi Refining add 2 to
         * linkedCount and 1 to immortalCount, and legal becomes false if the rules reject the
         * IMMORTAL spell at that realm.
         */
        private ManifestationScan include(Iterable<ResourceLocation> glyphIds, Realm realm) {
            boolean nextLegal = legal;
            int nextLinked = linkedCount;
            int nextImmortal = immortalCount;
            for (ResourceLocation glyphId : glyphIds) {
                Optional<TalismanManifestationSpellLinks.Link> link =
                        TalismanManifestationSpellLinks.find(glyphId);
                // Unlinked glyphs affect neither the counts nor legality.
                if (link.isEmpty()) {
                    continue;
                }
                nextLinked++;
                // Once any link fails the realm check the flag stays false for the rest of the
                // scan.
                nextLegal &= RealmLearningRules.canLearnSpellAtRealm(
                        realm, link.get().sourceSpell());
                if (link.get().sourceSpell().tier() == ItemTier.IMMORTAL) {
                    nextImmortal++;
                }
            }
            return new ManifestationScan(nextLegal, nextLinked, nextImmortal);
        }
    }
}
