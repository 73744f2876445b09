/*
 * Game tests for the rune-insight chapter lock on talisman glyphs. They check that the glyph
 * catalog splits into entry, same-source and chaptered glyphs. They check that the server-side
 * drawing menu refuses a chaptered glyph until its chapter is studied, on both append and final
 * sealing. They also check that a forged book still teaches a recipient who lacks the chapter,
 * that studying a manual persists through NBT and copyFrom, and that NPC manual stock is rolled
 * deterministically. The shared helpers reset a player's cultivation data and drive the menu's
 * nonce-and-expected-draft protocol one action at a time.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneInsightGameTests {
    /**
     * Every test runs in this one batch on the same structure template, so they share one setup
     * and teardown cycle.
     */
    private static final String BATCH = "runeInsightBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private RuneInsightGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void catalogSplitsIntoEntrySameSourceAndElevenChapters(GameTestHelper helper) {
        // The three counts must satisfy 28 same-source, 46 chaptered, and a catalog of 21 + 28 +
        // 46 = 95; any new glyph must be filed into one of these groups or the sum breaks.
        int catalog = TalismanGlyphCatalog.all().size();
        int sameSource = TalismanManifestationSpellLinks.all().size();
        int chaptered = RuneInsightLocks.chapteredGlyphCount();
        helper.m_246336_(sameSource == 28 && chaptered == 46 && catalog == 21 + sameSource + chaptered,
                "Catalog must split 21 entry + 28 same-source + 46 chaptered; catalog=" + catalog
                        + ", sameSource=" + sameSource + ", chaptered=" + chaptered);
        // Collects every chaptered id across all chapters, so a glyph listed under two chapters
        // fails when the second add returns false.
        Set<ResourceLocation> seen = new HashSet<>();
        for (RuneInsightChapter chapter : RuneInsightChapter.values()) {
            for (ResourceLocation glyphId : chapter.glyphIds()) {
                helper.m_246336_(TalismanGlyphCatalog.find(glyphId).isPresent(),
                        "Chaptered glyph must resolve in the catalog: " + glyphId);
                helper.m_246336_(seen.add(glyphId), "Chaptered glyph filed twice: " + glyphId);
                helper.m_246336_(RuneInsightLocks.chapterFor(glyphId).orElse(null) == chapter,
                        "chapterFor must return the owning chapter: " + glyphId);
            }
            // Each chapter needs a manual entry in RUNE_INSIGHTS whose item is not the excluded
            // constant, otherwise players could never study that chapter.
            helper.m_246336_(ModItems.RUNE_INSIGHTS.get(chapter) != null
                            && ModItems.RUNE_INSIGHTS.get(chapter).get() != Items.f_41852_,
                    "Every chapter must have a registered manual item: " + chapter);
        }
        // A freshly constructed CultivationData has studied nothing, so for it canUse must be
        // false exactly for chaptered glyphs and true for every entry and same-source glyph.
        CultivationData blank = new CultivationData();
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            boolean chapterLocked = RuneInsightLocks.chapterFor(definition.id()).isPresent();
            helper.m_246336_(RuneInsightLocks.canUse(blank, definition.id()) != chapterLocked,
                    "Only chaptered glyphs may be insight-locked for a blank player: " + definition.id());
        }
        TeldavoCultivationMod.LOGGER.info(
                "Authored1546 COMPAT PASS catalogSplitsIntoEntrySameSourceAndElevenChapters");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void unstudiedServerRejectsAppendAndSealWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Index 1 of the DERIVATION chapter is used as the locked glyph, so reordering that
        // chapter's list changes which glyph this test exercises.
        ResourceLocation delay = RuneInsightChapter.DERIVATION.glyphIds().get(1);
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL, delay));
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000d801", "InsightSealLocked");
        BlockPos sealPos = TalismanTableGameTestSupport.placeNearbyTable(
                helper, sealPlayer, new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 801L);
        sealPlayer.f_36096_ = sealMenu;
        CultivationData sealData = resetCultivation(sealPlayer, 10000L);
        // The checks short-circuit in order: mode selection, an entry append against an empty
        // expected draft, then the locked append against the one-glyph draft. The server draft
        // must still hold only FIREBALL, which proves the rejection left no partial mutation.
        helper.m_246336_(selectMode(sealMenu, sealPlayer, 801L)
                        && appendGlyph(sealMenu, sealPlayer, 801L, TalismanDraft.of(
                        TalismanUseMode.ACTIVE, List.of()), TalismanGlyphCatalog.FIREBALL)
                        && !appendGlyph(sealMenu, sealPlayer, 801L, TalismanDraft.of(
                        TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)), delay)
                        && sealMenu.serverDraftForGameTest().glyphs().equals(List.of(TalismanGlyphCatalog.FIREBALL)),
                "An unstudied player must not append a chaptered glyph while entry glyphs pass");
        // Unlocking on the live capability object returned by resetCultivation affects the player
        // directly. The retry below reuses the same expected draft, which is valid only because
        // the rejected append left the draft unchanged.
        sealData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        helper.m_246336_(appendGlyph(sealMenu, sealPlayer, 801L,
                        TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(
                                TalismanGlyphCatalog.FIREBALL)), delay),
                "Studying the chapter must admit the same append");

        // Resetting replaces the data with a blank copy that has no studied chapters, while the
        // menu keeps its FIREBALL plus locked-glyph draft. This models a draft that was built
        // while studied and then sealed after the insight is gone.
        sealData = resetCultivation(sealPlayer, 10000L);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // Qi is recorded before sealing so the check below can prove no qi was debited when the
        // lock rejects the seal.
        long sealQi = sealData.getCurrentQi();
        boolean sealed = sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                sealMenu.revision(), 801L, false, "Insight Locked");
        // A refused seal must leave qi and the inscribed-talisman count untouched, so the lock has
        // to be checked before any cost or output.
        helper.m_246336_(!sealed
                        && sealData.getCurrentQi() == sealQi
                        && countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 0,
                "Final sealing must recheck the chapter lock before any debit/output");
        sealData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                        sealMenu.revision(), 801L, false, "Insight Known")
                        && countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "The studied chapter must allow sealing the same preloaded draft");
        // Restores the player's open-menu field to their own f_36095_, so the table menu does not
        // stay attached after the test.
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void forgeAndTransferredBookRespectTheChapterLock(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ResourceLocation delay = RuneInsightChapter.DERIVATION.glyphIds().get(1);
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL, delay));

        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000d802", "InsightAuthor");
        // Places a real SPELL_TABLE at a structure-relative position and keeps the author 1.0
        // block away horizontally before the menu is built on it.
        BlockPos forgePos = helper.m_177449_(new BlockPos(12, 3, 12));
        level.m_7731_(forgePos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(author, forgePos, 1.0);
        // A SPELL drawing context with nonce 802 shows that the chapter lock applies on the forge
        // path as well as the talisman table.
        TalismanDrawingMenu forgeMenu = new TalismanDrawingMenu(
                1475802, author.m_150109_(), ContainerLevelAccess.m_39289_(level, forgePos),
                forgePos, 802L, TalismanDrawingContext.SPELL);
        author.f_36096_ = forgeMenu;
        CultivationData authorData = resetCultivation(author, 10000L);
        helper.m_246336_(selectMode(forgeMenu, author, 802L)
                        && !appendGlyph(forgeMenu, author, 802L,
                        TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()), delay),
                "SPELL context must enforce the chapter lock on append");
        // After the failed append, the draft is ACTIVE with no glyphs, which is exactly the
        // starting state applyPlan assumes.
        authorData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        applyPlan(forgeMenu, author, 802L, plan);
        // The inventory is cleared and refilled with exactly two single stacks before forging, so
        // the forged book is the only CUSTOM_SPELL_BOOK that findStack can return.
        author.m_150109_().m_6211_();
        author.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, 1));
        author.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 1));
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(),
                        forgeMenu.revision(), 802L, false, "Insight Book"),
                "The studied author must forge the chaptered custom-spell book");
        ItemStack book = findStack(author, ModItems.CUSTOM_SPELL_BOOK.get());
        helper.m_246336_(!book.m_41619_() && CustomSpellBookItem.readDefinition(book).isPresent(),
                "The admitted forge must output one valid book");

        ServerPlayer recipient = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000d803", "InsightRecipient");
        CultivationData recipientData = resetCultivation(recipient, 10000L);
        // Guards against a vacuous pass: the recipient must really be missing a chapter the plan
        // needs, or the learning check below would prove nothing.
        helper.m_246336_(RuneInsightLocks.firstMissing(recipientData, plan.glyphs()).isPresent(),
                "收件人必須真的沒讀過該章，否則這條測試空綠");
        recipient.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_()
                .m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        // Learning from the book checks only the stored definition, not the reader's insight, so
        // one learned spell and an emptied hand are expected.
        helper.m_246336_(recipientData.getCustomSpellCount() == 1
                        && recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A transferred chaptered book must learn and consume without the recipient's insight");
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void manualUseUnlocksPersistsAndIsIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer reader = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000d804", "InsightReader");
        // Only 100 qi is set here, since reading a manual is not expected to draw on qi the way
        // sealing does.
        CultivationData data = resetCultivation(reader, 100L);
        Item manual = ModItems.RUNE_INSIGHTS.get(RuneInsightChapter.LIFEWARD).get();

        reader.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(manual));
        manual.m_7203_(level, reader, InteractionHand.MAIN_HAND);
        // The first use must both record LIFEWARD and remove the single manual from the hand.
        helper.m_246336_(data.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                        && reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "First study must unlock the chapter and consume the manual");

        reader.m_36335_().m_41527_(manual);
        // A second manual put in the hand must be left in place, because the chapter is already
        // known.
        reader.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(manual));
        manual.m_7203_(level, reader, InteractionHand.MAIN_HAND);
        helper.m_246336_(data.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                        && !reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A second study must be a friendly no-op that keeps the manual");

        // The round trip goes through serializeNBT and deserializeNBT on a fresh object. WARBREAK
        // is checked as absent to show that loading adds no chapters that were never studied.
        CompoundTag saved = data.serializeNBT();
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(saved);
        helper.m_246336_(reloaded.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                        && !reloaded.hasRuneInsight(RuneInsightChapter.WARBREAK),
                "Studied chapters must survive an NBT round-trip exactly");
        // copyFrom is the path used when data moves to a new player object, so studied chapters
        // must be part of what it copies.
        CultivationData copied = new CultivationData();
        copied.copyFrom(reloaded);
        helper.m_246336_(copied.hasRuneInsight(RuneInsightChapter.LIFEWARD),
                "Death/clone copyFrom must preserve studied chapters");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void npcStockRollIsDeterministicRateBoundAndCoversAllChapters(GameTestHelper helper) {
        Map<RuneInsightChapter, Integer> spread = new EnumMap<>(RuneInsightChapter.class);
        int hits = 0;
        // With 8192 samples, the 0.07 to 0.13 rate bound means hits must fall between 574 and
        // 1064, since 0.07 × 8192 ≈ 573.4 and 0.13 × 8192 ≈ 1065.0.
        int samples = 8192;
        for (int index = 0; index < samples; index++) {
            // Both UUID halves grow linearly with the index. This gives 8192 distinct, repeatable
            // ids, so the test result never depends on random UUIDs.
            UUID id = new UUID(1381322309L * (index + 11L), 1229869895L * (index + 7L));
            helper.m_246336_(WanderingCultivatorEntity.rolledRuneInsightChapter(
                            id, Realm.MORTAL) == null,
                    "Mortal NPCs must never stock a Rune Insight manual");
            // Rolling twice for the same id and realm must give the same chapter, or null both
            // times, so the roll cannot draw on shared random state.
            RuneInsightChapter first = WanderingCultivatorEntity.rolledRuneInsightChapter(
                    id, Realm.GOLDEN_CORE);
            RuneInsightChapter second = WanderingCultivatorEntity.rolledRuneInsightChapter(
                    id, Realm.GOLDEN_CORE);
            helper.m_246336_(first == second,
                    "The stock roll must be deterministic per UUID+realm");
            if (first != null) {
                hits++;
                spread.merge(first, 1, Integer::sum);
            }
        }
        double rate = hits / (double) samples;
        helper.m_246336_(rate > 0.07 && rate < 0.13,
                "The stock rate must sit near ten percent; rate=" + rate);
        // Only non-null rolls are counted in spread, so every RuneInsightChapter value must come
        // up at least once among the hits.
        helper.m_246336_(spread.size() == RuneInsightChapter.values().length,
                "All eleven chapters must appear in the stock spread; seen=" + spread.keySet());
        helper.m_177412_();
    }

    /**
     * Returns the player's live capability object, not the fresh one, so later unlock calls change
     * what the menu and items see for that player.
     */
    private static CultivationData resetCultivation(ServerPlayer player, long qi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.TRUE_IMMORTAL);
        fresh.setAttrQiSea(1000);
        fresh.setCurrentQi(qi);
        // Copying a blank object wipes studied chapters and other state. Identity, realm and qi
        // are then set again on the live object so the returned data holds them whatever copyFrom
        // carries over.
        data.copyFrom(fresh);
        data.setIdentityId("gametest");
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    /**
     * The empty draft is the expected precondition, so this succeeds only on a menu whose draft
     * has not been touched yet.
     */
    private static boolean selectMode(TalismanDrawingMenu menu, ServerPlayer player, long nonce) {
        return menu.applyDraftAction(player, TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE),
                nonce, TalismanDraft.empty());
    }

    private static boolean appendGlyph(TalismanDrawingMenu menu, ServerPlayer player, long nonce,
                                       TalismanDraft expected, ResourceLocation glyph) {
        // The expected draft is the client's view of the server draft before this action. A
        // mismatch or a locked glyph makes the call return false.
        return menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph), nonce, expected);
    }

    /**
     * Assumes the menu's draft currently equals the plan's mode with no glyphs, and builds the
     * expected draft forward one glyph at a time. For a plan of [FIREBALL, delay], the second
     * append expects [FIREBALL]. Any refusal throws, because later steps would otherwise run
     * against a wrong draft.
     */
    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce,
                                  TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyph : plan.glyphs()) {
            if (!appendGlyph(menu, player, nonce, expected, glyph)) {
                throw new IllegalStateException("Failed to append glyph: " + glyph);
            }
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }

    /**
     * Returns the first stack in inventory order that matches the item, or the shared empty stack
     * when none does, so callers must check for emptiness before using it.
     */
    private static ItemStack findStack(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Adds up the counts of every matching slot, not just the first, so split stacks are counted
     * in full and zero means none are held anywhere.
     */
    private static int countInventoryItem(Player player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
