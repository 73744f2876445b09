/*
 * Game tests for the rune-insight chapter lock on chaptered glyphs, driven against real menus,
 * items, the cultivation capability and the wandering-cultivator stock roll. Each test builds its
 * own fake server player, and resetCultivation replaces that player's state with a fresh max-realm
 * copy holding chosen Qi and no studied chapters. Menu draft changes go through applyDraftAction,
 * and each call carries the draft the caller expects the server to hold, so the append helpers and
 * applyPlan must keep that expectation in step with every accepted append. Tests whose player
 * opens a table menu put the player's open-menu field back before passing.
 */
package com.teldavo.cultivation.gametest;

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

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Rune insights at the sealing-admission authorities: the catalog splits into entry, same-source and
 * chaptered glyphs, the server append and seal refuse an unstudied chaptered glyph without mutation,
 * forge-table authoring and book learning respect the same lock, the consumable manual unlocks
 * idempotently and survives persistence round-trips, and the wandering-cultivator stock roll is
 * deterministic, rate-bound and covers every chapter.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneInsightGameTests {
    /**
     * Batch name shared by every test here, so they are scheduled together.
     */
    private static final String BATCH = "runeInsightBatch";
    /**
     * Structure template loaded for each test; the tests place any blocks they need themselves.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Holder of static test methods only; never instantiated.
     */
    private RuneInsightGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void catalogSplitsIntoEntrySameSourceAndElevenChapters(GameTestHelper helper) {
        // The catalog must equal 20 entry glyphs plus the same-source and chaptered sets, which
        // here means 20 + 21 + 44 = 85 glyphs, so no glyph is left unclassified.
        int catalog = TalismanGlyphCatalog.all().size();
        int sameSource = TalismanManifestationSpellLinks.all().size();
        int chaptered = RuneInsightLocks.chapteredGlyphCount();
        helper.m_246336_(sameSource == 21 && chaptered == 44 && catalog == 20 + sameSource + chaptered,
            "Catalog must split 20 entry + 21 same-source + 44 chaptered; catalog=" + catalog
                + ", sameSource=" + sameSource + ", chaptered=" + chaptered);
        // Tracks every chaptered id seen across all chapters, so an id filed under two chapters
        // fails on its second add.
        Set<ResourceLocation> seen = new HashSet<>();
        for (RuneInsightChapter chapter : RuneInsightChapter.values()) {
            for (ResourceLocation glyphId : chapter.glyphIds()) {
                helper.m_246336_(TalismanGlyphCatalog.find(glyphId).isPresent(),
                    "Chaptered glyph must resolve in the catalog: " + glyphId);
                helper.m_246336_(seen.add(glyphId), "Chaptered glyph filed twice: " + glyphId);
                // The reverse lookup must agree with the forward listing, or lock checks could
                // consult the wrong chapter.
                helper.m_246336_(RuneInsightLocks.chapterFor(glyphId).orElse(null) == chapter,
                    "chapterFor must return the owning chapter: " + glyphId);
            }
            // Each chapter needs a manual entry in RUNE_INSIGHTS that resolves to an item other
            // than the vanilla item it is compared against, or the manual and the stock roll would
            // have nothing to hand out.
            helper.m_246336_(ModItems.RUNE_INSIGHTS.get(chapter) != null
                    && ModItems.RUNE_INSIGHTS.get(chapter).get() != net.minecraft.world.item.Items.f_41852_,
                "Every chapter must have a registered manual item: " + chapter);
        }
        // A new CultivationData has studied no chapter, so usability here depends on the lock
        // alone.
        CultivationData blank = new CultivationData();
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            boolean chapterLocked = RuneInsightLocks.chapterFor(definition.id()).isPresent();
            // For a blank player, a glyph is usable exactly when it has no chapter: entry and
            // same-source glyphs pass, chaptered ones are refused.
            helper.m_246336_(RuneInsightLocks.canUse(blank, definition.id()) != chapterLocked,
                "Only chaptered glyphs may be insight-locked for a blank player: " + definition.id());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void unstudiedServerRejectsAppendAndSealWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Second glyph of the DERIVATION chapter, used as the chaptered glyph under test; FIREBALL
        // is the entry glyph that must pass unaided.
        ResourceLocation delay = RuneInsightChapter.DERIVATION.glyphIds().get(1);
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
            List.of(TalismanGlyphCatalog.FIREBALL, delay));
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000d801", "InsightSealLocked");
        BlockPos sealPos = TalismanTableGameTestSupport.placeNearbyTable(
            helper, sealPlayer, new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(
            sealPlayer, sealPos, 801L);
        // The table menu is installed as the player's open menu for the test and swapped back at
        // the end.
        sealPlayer.f_36096_ = sealMenu;
        // Starts with no studied chapters and 10,000 Qi, so the lock is the only reason for a
        // refusal.
        CultivationData sealData = resetCultivation(sealPlayer, 10_000L);

        // Steps must run in order: select mode on an empty draft, append FIREBALL against an empty
        // expected draft, then try the chaptered glyph against [FIREBALL]. The final equality
        // proves the refused append left the server draft at exactly [FIREBALL].
        helper.m_246336_(selectMode(sealMenu, sealPlayer, 801L)
                && appendGlyph(sealMenu, sealPlayer, 801L,
                    TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()), TalismanGlyphCatalog.FIREBALL)
                && !appendGlyph(sealMenu, sealPlayer, 801L,
                    TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)), delay)
                && sealMenu.serverDraftForGameTest().glyphs().equals(List.of(TalismanGlyphCatalog.FIREBALL)),
            "An unstudied player must not append a chaptered glyph while entry glyphs pass");
        // Unlocking on the capability object takes effect at once, so the identical append request
        // now succeeds and the server draft becomes [FIREBALL, chaptered glyph].
        sealData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        helper.m_246336_(appendGlyph(sealMenu, sealPlayer, 801L,
                TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)), delay),
            "Studying the chapter must admit the same append");

        // Seal-time recheck: preload the same draft, then revoke the insight and prove the final
        // authority refuses before any Qi or talisman mutation.
        sealData = resetCultivation(sealPlayer, 10_000L);
        // Supplies table materials so sealing could only fail because of the lock.
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // Qi is captured before the attempt so any debit made before the refusal shows up as a
        // mismatch.
        long sealQi = sealData.getCurrentQi();
        // The menu's current revision is passed so the request matches server state and only the
        // insight check can refuse it.
        boolean sealed = sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
            sealMenu.revision(), 801L, false, "Insight Locked");
        helper.m_246336_(!sealed && sealData.getCurrentQi() == sealQi
                && countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 0,
            "Final sealing must recheck the chapter lock before any debit/output");
        // Studying again after the refusal must let the unchanged draft seal, producing exactly
        // one inscribed talisman.
        sealData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                sealMenu.revision(), 801L, false, "Insight Known")
                && countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 1,
            "The studied chapter must allow sealing the same preloaded draft");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void forgeAndTransferredBookRespectTheChapterLock(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ResourceLocation delay = RuneInsightChapter.DERIVATION.glyphIds().get(1);
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
            List.of(TalismanGlyphCatalog.FIREBALL, delay));
        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000d802", "InsightAuthor");
        // The spell table is placed directly in the test area rather than through the table
        // helper, and the player is moved 1.0 block away horizontally so the menu accepts the
        // player's position.
        BlockPos forgePos = helper.m_177449_(new BlockPos(12, 3, 12));
        level.m_7731_(forgePos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(author, forgePos, 1.0);
        // Builds a SPELL-context drawing menu by hand with its own nonce 802, so this test's draft
        // state does not mix with the seal test's menu.
        TalismanDrawingMenu forgeMenu = new TalismanDrawingMenu(1_475_802, author.m_150109_(),
            net.minecraft.world.inventory.ContainerLevelAccess.m_39289_(level, forgePos), forgePos,
            802L, TalismanDrawingContext.SPELL);
        author.f_36096_ = forgeMenu;
        CultivationData authorData = resetCultivation(author, 10_000L);

        // Append to an empty draft in SPELL context must be refused for the unstudied author, just
        // as in the talisman table.
        helper.m_246336_(selectMode(forgeMenu, author, 802L)
                && !appendGlyph(forgeMenu, author, 802L,
                    TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()), delay),
            "SPELL context must enforce the chapter lock on append");
        authorData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        // The refused append left the draft empty, matching applyPlan's empty starting
        // expectation; after the unlock both plan glyphs are appended.
        applyPlan(forgeMenu, author, 802L, plan);
        // Inventory is cleared and refilled with exactly one vanilla item and one high spirit
        // stone, the inputs this forge attempt consumes.
        author.m_150109_().m_6211_();
        author.m_150109_().m_6836_(0, new net.minecraft.world.item.ItemStack(
            net.minecraft.world.item.Items.f_42517_, 1));
        author.m_150109_().m_6836_(1, new net.minecraft.world.item.ItemStack(
            ModItems.HIGH_SPIRIT_STONE.get(), 1));
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(),
                forgeMenu.revision(), 802L, false, "Insight Book"),
            "The studied author must forge the chaptered custom-spell book");
        // Takes the first custom spell book found, or the empty stack if none; the emptiness check
        // below then fails clearly.
        net.minecraft.world.item.ItemStack book = findStack(author, ModItems.CUSTOM_SPELL_BOOK.get());
        helper.m_246336_(!book.m_41619_() && CustomSpellBookItem.readDefinition(book).isPresent(),
            "The admitted forge must output one valid book");

        // Transfer: the unstudied recipient is refused and keeps the book; after studying, right-click
        // learns and consumes it.
        ServerPlayer recipient = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000d803", "InsightRecipient");
        CultivationData recipientData = resetCultivation(recipient, 10_000L);
        // The recipient gets a copy, so the author's inventory and the recipient's book are
        // separate stacks.
        recipient.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        // Invokes the held item's use on the server level, the same path as a right-click.
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_()
            .m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        // The refusal must neither teach the spell nor consume the book.
        helper.m_246336_(recipientData.getCustomSpellCount() == 0
                && !recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
            "A transferred chaptered book must not bypass the recipient's insight");
        recipientData.unlockRuneInsight(RuneInsightChapter.DERIVATION);
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_()
            .m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        // One learned spell and an empty hand show the book was both read and consumed on the
        // second use.
        helper.m_246336_(recipientData.getCustomSpellCount() == 1
                && recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
            "The same book must learn and consume once the chapter is studied");
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void manualUseUnlocksPersistsAndIsIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer reader = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000d804", "InsightReader");
        // Qi is kept low because this test needs no sealing.
        CultivationData data = resetCultivation(reader, 100L);
        net.minecraft.world.item.Item manual =
            ModItems.RUNE_INSIGHTS.get(RuneInsightChapter.LIFEWARD).get();
        reader.m_21008_(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(manual));
        // Uses the manual while it sits in the main hand; a successful study empties that hand.
        manual.m_7203_(level, reader, InteractionHand.MAIN_HAND);
        helper.m_246336_(data.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                && reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
            "First study must unlock the chapter and consume the manual");
        // Clear the use cooldown so the second manual reaches the already-studied path.
        reader.m_36335_().m_41527_(manual);
        reader.m_21008_(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(manual));
        manual.m_7203_(level, reader, InteractionHand.MAIN_HAND);
        // A second copy of an already-studied manual must stay in hand while the chapter remains
        // studied.
        helper.m_246336_(data.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                && !reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
            "A second study must be a friendly no-op that keeps the manual");

        // Round-trips through NBT into a blank object; checking an unstudied chapter too proves
        // deserialization does not mark extra chapters.
        CompoundTag saved = data.serializeNBT();
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(saved);
        helper.m_246336_(reloaded.hasRuneInsight(RuneInsightChapter.LIFEWARD)
                && !reloaded.hasRuneInsight(RuneInsightChapter.WARBREAK),
            "Studied chapters must survive an NBT round-trip exactly");
        CultivationData copied = new CultivationData();
        // copyFrom is the path used when player data is carried over, so studied chapters must
        // survive it as well.
        copied.copyFrom(reloaded);
        helper.m_246336_(copied.hasRuneInsight(RuneInsightChapter.LIFEWARD),
            "Death/clone copyFrom must preserve studied chapters");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void npcStockRollIsDeterministicRateBoundAndCoversAllChapters(GameTestHelper helper) {
        // Counts how often each chapter is rolled, to prove the roll reaches every chapter.
        Map<RuneInsightChapter, Integer> spread = new EnumMap<>(RuneInsightChapter.class);
        int hits = 0;
        // 8192 samples keep the rate bound stable: the accepted range 0.07–0.13 corresponds to
        // about 574 to 1064 hits.
        int samples = 8192;
        for (int index = 0; index < samples; index++) {
            // UUIDs are derived from the loop index, so every run tests the same ids and a failure
            // can be reproduced.
            java.util.UUID id = new java.util.UUID(
                1381322309L * (index + 11L), 1229869895L * (index + 7L));
            // Every sampled UUID must roll nothing at MORTAL, whatever it rolls at higher realms.
            helper.m_246336_(WanderingCultivatorEntity.rolledRuneInsightChapter(
                    id, Realm.MORTAL) == null,
                "Mortal NPCs must never stock a Rune Insight manual");
            // Rolling twice for the same UUID and realm must give the same chapter or the same
            // null, so the roll can hold no hidden random state.
            RuneInsightChapter first = WanderingCultivatorEntity.rolledRuneInsightChapter(
                id, Realm.GOLDEN_CORE);
            RuneInsightChapter second = WanderingCultivatorEntity.rolledRuneInsightChapter(
                id, Realm.GOLDEN_CORE);
            helper.m_246336_(first == second,
                "The stock roll must be deterministic per UUID+realm");
            // Null means this NPC stocks no manual, so only non-null rolls count as hits.
            if (first != null) {
                hits++;
                spread.merge(first, 1, Integer::sum);
            }
        }
        double rate = hits / (double) samples;
        helper.m_246336_(rate > 0.07D && rate < 0.13D,
            "The stock rate must sit near ten percent; rate=" + rate);
        // Every enum constant must appear at least once among the hits.
        helper.m_246336_(spread.size() == RuneInsightChapter.values().length,
            "All eleven chapters must appear in the stock spread; seen=" + spread.keySet());
        helper.m_177412_();
    }

    private static CultivationData resetCultivation(ServerPlayer player, long qi) {
        // Fails the test by exception if the player lacks the capability.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.TRUE_IMMORTAL);
        fresh.setCurrentQi(qi);
        // Copying a fresh object over the live one clears studied chapters and other leftover
        // state. Identity, realm and Qi are then set again directly, so the returned data holds
        // these values whatever copyFrom carries across.
        data.copyFrom(fresh);
        data.setIdentityId("gametest");
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    private static boolean selectMode(TalismanDrawingMenu menu, ServerPlayer player, long nonce) {
        // Mode selection is only valid against an empty expected draft, so it must come before any
        // append on a new menu.
        return menu.applyDraftAction(player, TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE),
            nonce, TalismanDraft.empty());
    }

    private static boolean appendGlyph(
        TalismanDrawingMenu menu,
        ServerPlayer player,
        long nonce,
        TalismanDraft expected,
        ResourceLocation glyphId
    ) {
        // Returns false when the server refuses the action, either because the expected draft does
        // not match or because the glyph is locked.
        return menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyphId), nonce, expected);
    }

    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce, TalismanPlan plan) {
        // Starts from an empty draft in the plan's mode, so the menu must already have that mode
        // selected and no glyphs. For a plan [A, B], the expectations sent are [] and then [A].
        TalismanDraft expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyphId : plan.glyphs()) {
            // Throws rather than returning false, because a half-built draft would make later
            // assertions misleading.
            if (!appendGlyph(menu, player, nonce, expected, glyphId)) {
                throw new IllegalStateException("Failed to append glyph: " + glyphId);
            }
            // Rebuilds the expectation after each accepted append so the next call matches the
            // server's new draft.
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyphId);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }

    /**
     * Scans slots in index order and returns the live stack rather than a copy, or the empty stack
     * when nothing matches.
     */
    private static net.minecraft.world.item.ItemStack findStack(ServerPlayer player, net.minecraft.world.item.Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /**
     * Sums stack sizes over all inventory slots, so several partial stacks still count as one
     * total; gives 0 when nothing matches.
     */
    private static int countInventoryItem(Player player, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
