/*
 * Game tests for the spell table, checking three things against the live world. The first test
 * checks that draft edits and deposited materials live on the table's block entity, survive an NBT
 * save/load, and reach a reopened or network-decoded menu. The second test checks the limits of
 * the two bulk material families, the menu's slot layout, and that forging spends table storage
 * before the player's inventory. The third test walks the glyph catalog and checks icon choices
 * and texture sizes separately for the TALISMAN and SPELL drawing contexts. Each test places its
 * own table through the shared private helpers, and the menu helper derives window ids from a
 * nonce.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.SpellForgeMaterials;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.inventory.TalismanTableMenuActions;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Physical-world contract: shared draft, bulk storage, and table-first provenance. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellTableS4GameTests {
    /**
     * Batch name shared by every test here through the annotation attribute, so all three run in
     * the same batch.
     */
    public static final String BATCH = "spellTableS4Batch";
    /**
     * Structure template each test runs in; the tests place their own table into it at fixed
     * relative positions.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Holds only static test methods and is never instantiated.
     */
    private SpellTableS4GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void draftMaterialsAndOpeningPayloadPersist(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c901", "SpellS4Draft");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(6, 3, 6));
        SpellTableBlockEntity table = spellTableAt(level, pos);
        long nonce = 901L;
        // The same nonce is passed to every later applyDraftAction call, tying each edit to this
        // menu session.
        TalismanDrawingMenu menu = spellMenuAt(player, table, nonce);
        player.f_36096_ = menu;

        TalismanDraft modeOnly = TalismanDraft.of(
                TalismanUseMode.ACTIVE, List.of());
        // The two edits chain with &&, so the glyph append runs only if the mode selection
        // succeeded. Each call passes the draft that existed before its edit: empty for the first,
        // and the mode-only draft the first edit produces for the second.
        helper.m_246336_(
                menu.applyDraftAction(player,
                        TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE),
                        nonce, TalismanDraft.empty())
                        && menu.applyDraftAction(player,
                        TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.EXPLOSION),
                        nonce, modeOnly),
                "SPELL draft edits must write immediately to the physical block entity");
        TalismanDraft expected = TalismanDraft.of(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION));

        // Counts 37 and 41 are distinct, so swapping the two families would fail the exact-count
        // checks. Each deposit must return the full amount and leave the source stack empty.
        ItemStack books = new ItemStack(Items.f_42517_, 37);
        ItemStack stones = new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 41);
        helper.m_246336_(table.getDraft().equals(expected)
                        && table.depositMaterial(0, books) == 37
                        && table.depositMaterial(1, stones) == 41
                        && books.m_41619_() && stones.m_41619_(),
                "Draft and both material families must share the table BE authority");

        // The saved tag is loaded into a new block entity built with the same position and block
        // state. The draft and both counts must come back, not just one of them.
        CompoundTag saved = table.m_187480_();
        SpellTableBlockEntity restored = new SpellTableBlockEntity(pos, table.m_58900_());
        restored.m_142466_(saved);
        helper.m_246336_(restored.getDraft().equals(expected)
                        && restored.materialCount(0) == 37L
                        && restored.materialCount(1) == 41L,
                "World/chunk NBT round-trip must preserve draft and both bulk families");

        // The player field is reset before a second menu opens with a new nonce (902). That menu
        // must read its initial draft from the table alone, not from the first menu.
        player.f_36096_ = player.f_36095_;
        TalismanDrawingMenu reopened = spellMenuAt(player, table, 902L);
        player.f_36096_ = reopened;
        helper.m_246336_(reopened.initialDraft().equals(expected),
                "Reopening the physical table must restore its saved draft");
        // Checks the client side of the same state by encoding and decoding an opening payload for
        // this table.
        assertOpeningPayload(helper, player, table, pos, expected);
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 160)
    public static void bulkSlotsConserveAndForgeDebitsTableFirst(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c902", "SpellS4Materials");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(9, 3, 9));
        SpellTableBlockEntity table = spellTableAt(level, pos);
        // Fills both families to capacity before anything else. The storage is then cleared so the
        // slot-transaction checks start from zero.
        fillFamily(helper, table, 0);
        fillFamily(helper, table, 1);
        // 64 pages of 64 items gives 4096 per family, matching fillFamily's loop.
        helper.m_246336_(table.materialCount(0) == 4096L
                        && table.materialCount(1) == 4096L,
                "Both material families must expose the full 64-page capacity");
        table.clearForTest();

        TalismanDrawingMenu menu = assertBulkSlotTopologyAndTransactions(
                helper, player, table);
        table.clearForTest();
        // Fixture for the forge test: inventory slots 0 and 1 get four books and four stones, and
        // the table gets exactly one book and no stones.
        player.m_150109_().m_6211_();
        CultivationData data = resetCultivation(player, 10_000L);
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, 4));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 4));
        ItemStack oneTableBook = new ItemStack(Items.f_42517_);
        helper.m_246336_(table.depositMaterial(0, oneTableBook) == 1
                        && oneTableBook.m_41619_(),
                "Table-first forge fixture must own exactly one book");
        // The table draft is set to the plan being forged, and menu.revision() is read at call
        // time, so completion carries the menu's current revision.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION));
        table.setDraft(TalismanDraft.of(plan.useMode(), plan.glyphs()));
        menu.m_38946_();
        long qiBefore = data.getCurrentQi();
        boolean created = menu.tryComplete(player, plan.useMode(), plan.glyphs(),
                menu.revision(), 904L, false, "S4 Table First");
        // Expected ledger: the forge takes one book and one stone. The book comes from the table
        // (table 1→0, inventory books stay 4). The stone is missing from the table, so it falls
        // back to the inventory (4→3). One custom spell book must appear and qi must drop.
        helper.m_246336_(created
                        && table.materialCount(0) == 0L
                        && table.materialCount(1) == 0L
                        && TalismanTableGameTestSupport.countInventoryItem(
                        player, Items.f_42517_) == 4
                        && TalismanTableGameTestSupport.countInventoryItem(
                        player, ModItems.HIGH_SPIRIT_STONE.get()) == 3
                        && TalismanTableGameTestSupport.countInventoryItem(
                        player, ModItems.CUSTOM_SPELL_BOOK.get()) == 1
                        && data.getCurrentQi() < qiBefore,
                "Forge must debit table storage first and use backpack fallback only for shortage");
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 160)
    public static void catalogAssetsSplitByDrawingContext(GameTestHelper helper) {
        // Shared across the whole catalog walk, so each texture file is decoded only once even
        // when several rows or both contexts use it.
        Set<ResourceLocation> checkedTextures =
                new HashSet<>();
        int talismanRows = 0;
        int spellRows = 0;
        int talismanLinkedRows = 0;
        int spellLinkedRows = 0;
        // Each definition is resolved in both contexts independently; a row may appear in one,
        // both, or neither.
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            TalismanManifestationSpellLinks.Link source =
                    TalismanManifestationSpellLinks.find(definition.id()).orElse(null);
            boolean talismanPresent = assertTalismanCatalogChoice(
                    helper, definition, checkedTextures);
            if (talismanPresent) {
                talismanRows++;
                // A linked row is counted only when it is present in the TALISMAN context. The
                // final equality therefore fails if any row with a link is missing from this
                // context's catalog.
                if (source != null) talismanLinkedRows++;
            }
            boolean spellPresent = assertSpellCatalogChoice(
                    helper, definition, source, checkedTextures);
            if (spellPresent) {
                spellRows++;
            }
            // Same counting rule for the SPELL context. Both counts must equal the number of
            // links, so a linked glyph must be offered in both contexts.
            if (spellPresent && source != null) {
                spellLinkedRows++;
            }
        }
        int linkedAuthority = TalismanManifestationSpellLinks.all().size();
        helper.m_246336_(talismanRows > 0 && spellRows > 0
                        && talismanLinkedRows == linkedAuthority
                        && spellLinkedRows == linkedAuthority,
                "Every same-source row must be audited independently in both contexts");
        helper.m_177412_();
    }

    /**
     * Builds the opening payload by hand in the order the test expects fromNetwork to read it:
     * context, position, nonce 903, draft revision, then the encoded draft. The window id
     * 1_469_903 follows the same 1_469_000 + nonce pattern as spellMenuAt.
     */
    private static void assertOpeningPayload(
            GameTestHelper helper,
            ServerPlayer player,
            SpellTableBlockEntity table,
            BlockPos pos,
            TalismanDraft expected
    ) {
        FriendlyByteBuf wire =
                new FriendlyByteBuf(Unpooled.buffer());
        // The buffer is released in finally, so it is freed even when decoding or an assertion
        // throws.
        try {
            TalismanDrawingContext.SPELL.write(wire);
            wire.m_130064_(pos);
            wire.writeLong(903L);
            wire.m_130130_(table.getDraftRevision());
            TalismanDraftCodec.write(wire, expected);
            TalismanDrawingMenu decoded = TalismanDrawingMenu.fromNetwork(
                    1_469_903, player.m_150109_(), wire);
            helper.m_246336_(decoded.drawingContext() == TalismanDrawingContext.SPELL
                            && decoded.initialDraft().equals(expected)
                            && decoded.materialSlotCount() == 2,
                    "Opening payload must refill the client draft and two-slot topology");
        } finally {
            wire.release();
        }
    }

    /**
     * Opens a menu with nonce 904 and returns it, so the forge test completes on the same menu.
     */
    private static TalismanDrawingMenu assertBulkSlotTopologyAndTransactions(
            GameTestHelper helper,
            ServerPlayer player,
            SpellTableBlockEntity table
    ) {
        TalismanDrawingMenu menu = spellMenuAt(player, table, 904L);
        player.f_36096_ = menu;
        // 38 slots means the 2 material slots first (playerSlotStart == 2) followed by 36 player
        // inventory slots. Slot 0 must accept books but not stones, and slot 1 must accept stones
        // but not cinnabar.
        helper.m_246336_(menu.materialSlotCount() == 2
                        && menu.playerSlotStart() == 2
                        && menu.f_38839_.size() == 38
                        && menu.f_38839_.get(0).m_5857_(new ItemStack(Items.f_42517_))
                        && !menu.f_38839_.get(0).m_5857_(
                        new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()))
                        && menu.f_38839_.get(1).m_5857_(
                        new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()))
                        && !menu.f_38839_.get(1).m_5857_(
                        new ItemStack(ModItems.CINNABAR.get()))
                        && menu.f_38839_.get(0).m_8010_(player)
                        && menu.f_38839_.get(1).m_8010_(player),
                "SPELL must expose two family-checked vanilla-visible slots");

        // Each family gets a three-item cursor stack pushed into its slot through a material
        // pickup action. Afterwards the cursor must be empty, and the table and the menu's own
        // count must both read 3, so nothing is duplicated or lost.
        menu.m_142503_(new ItemStack(Items.f_42517_, 3));
        boolean bookStored = menu.m_6366_(
                player, TalismanTableMenuActions.materialPickup(0, 0));
        menu.m_142503_(new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 3));
        boolean stoneStored = menu.m_6366_(
                player, TalismanTableMenuActions.materialPickup(1, 0));
        helper.m_246336_(bookStored && stoneStored && menu.m_142621_().m_41619_()
                        && table.materialCount(0) == 3L
                        && table.materialCount(1) == 3L
                        && menu.storedMaterialCount(0) == 3L
                        && menu.storedMaterialCount(1) == 3L,
                "Slot transactions must conserve cursor and both BE material families");
        return menu;
    }

    /**
     * Returns whether the TALISMAN context offers this definition, for the caller's counters.
     * Presence must match allowsDefinition exactly, whether the row is shown or hidden.
     */
    private static boolean assertTalismanCatalogChoice(
            GameTestHelper helper,
            TalismanGlyphDefinition definition,
            Set<ResourceLocation> checkedTextures
    ) {
        Optional<CustomSpellIconResolver.CatalogIconChoice> optional =
                CustomSpellIconResolver.resolveCatalog(
                        TalismanDrawingContext.TALISMAN, definition);
        helper.m_246336_(optional.isPresent() == TalismanDrawingContext.TALISMAN
                        .allowsDefinition(definition),
                "TALISMAN resolver presence must follow context metadata");
        if (optional.isEmpty()) return false;
        CustomSpellIconResolver.CatalogIconChoice choice = optional.orElseThrow();
        // In this context the preferred and fallback assets are equal, so the resolver result is
        // the 7x6 glyph texture whichever the availability predicate reports; resolve with an
        // always-false predicate must yield the fallback.
        helper.m_246336_(choice.context() == TalismanDrawingContext.TALISMAN
                        && choice.glyphId().equals(definition.id())
                        && choice.preferred().equals(choice.fallback())
                        && choice.preferred().width() == 7
                        && choice.preferred().height() == 6
                        && choice.preferred().texture().m_135815_()
                        .startsWith("textures/gui/talisman/glyph/")
                        && choice.resolve(texture -> false).equals(choice.fallback()),
                "Every TALISMAN row, including linked manifestations, must remain 7x6");
        assertReadableTexture(helper, choice.preferred(), checkedTextures);
        return true;
    }

    /**
     * Like the TALISMAN check, but the SPELL context prefers a 32x32 icon and keeps the 7x6
     * talisman glyph as fallback. The resolve checks cover both branches: false for every texture
     * gives the fallback, and true for the preferred texture gives the preferred asset.
     */
    private static boolean assertSpellCatalogChoice(
            GameTestHelper helper,
            TalismanGlyphDefinition definition,
            TalismanManifestationSpellLinks.Link source,
            Set<ResourceLocation> checkedTextures
    ) {
        Optional<CustomSpellIconResolver.CatalogIconChoice> optional =
                CustomSpellIconResolver.resolveCatalog(TalismanDrawingContext.SPELL, definition);
        helper.m_246336_(optional.isPresent() == TalismanDrawingContext.SPELL
                        .allowsDefinition(definition),
                "SPELL resolver presence must follow context metadata");
        if (optional.isEmpty()) return false;
        CustomSpellIconResolver.CatalogIconChoice choice = optional.orElseThrow();
        helper.m_246336_(choice.context() == TalismanDrawingContext.SPELL
                        && choice.glyphId().equals(definition.id())
                        && choice.preferred().width() == 32
                        && choice.preferred().height() == 32
                        && choice.fallback().width() == 7
                        && choice.fallback().height() == 6
                        && choice.fallback().texture().m_135815_()
                        .startsWith("textures/gui/talisman/glyph/")
                        && choice.resolve(texture -> false).equals(choice.fallback())
                        && choice.resolve(texture ->
                        texture.equals(choice.preferred().texture()))
                        .equals(choice.preferred()),
                "SPELL must prefer 32x32 while retaining the 7x6 fallback");
        // A linked row's preferred icon must be the linked spell's icon, whose declared size must
        // be 32. An unlinked row must come from the custom_spell_glyphs texture folder instead.
        if (source != null) {
            helper.m_246336_(choice.preferred().texture().equals(source.iconTexture())
                            && source.iconSize() == 32,
                    "Same-source SPELL rows must use the linked spell icon");
        } else {
            helper.m_246336_(choice.preferred().texture().m_135815_()
                            .startsWith("textures/gui/custom_spell_glyphs/"),
                    "Non-linked SPELL rows must use registry-named custom glyph icons");
        }
        // Both assets are decoded, since the fallback is a separate 7x6 texture in this context.
        assertReadableTexture(helper, choice.preferred(), checkedTextures);
        assertReadableTexture(helper, choice.fallback(), checkedTextures);
        return true;
    }

    private static BlockPos placeSpellTable(
            GameTestHelper helper,
            ServerPlayer player,
            BlockPos relativePos
    ) {
        // Converts the structure-relative position to the level position used for placement and
        // for every later lookup.
        BlockPos pos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(pos,
                ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        // Sets the fake player's horizontal distance to the table to 1.0 before any menu is
        // opened.
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        return pos;
    }

    private static SpellTableBlockEntity spellTableAt(ServerLevel level, BlockPos pos) {
        // The pattern match also fails on a null result, so a missing or different block entity
        // ends the test with the position in the message.
        if (level.m_7702_(pos) instanceof SpellTableBlockEntity table) {
            return table;
        }
        throw new IllegalStateException("Missing spell-table BE at " + pos);
    }

    private static TalismanDrawingMenu spellMenuAt(
            ServerPlayer player,
            SpellTableBlockEntity table,
            long nonce
    ) {
        // Window id is 1_469_000 plus the nonce, so nonce 901 gives 1_469_901. The (int) cast
        // keeps this stable for the small nonces used here.
        return new TalismanDrawingMenu(
                1_469_000 + (int)nonce, player.m_150109_(), table, nonce);
    }

    /**
     * Overwrites the player's attached cultivation data with a fresh record at TRUE_IMMORTAL and
     * the given qi. It returns that attached instance, so later qi reads see what the forge
     * spends.
     */
    private static CultivationData resetCultivation(ServerPlayer player, long qi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.TRUE_IMMORTAL);
        fresh.setCurrentQi(qi);
        data.copyFrom(fresh);
        data.setIdentityId("gametest");
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    private static void fillFamily(
            GameTestHelper helper,
            SpellTableBlockEntity table,
            int material
    ) {
        // A 65-item stack is one past a 64-item page and must be refused whole: deposit returns 0
        // and the stack keeps all 65, with no partial take.
        Item item = SpellForgeMaterials.item(material);
        ItemStack illegal = new ItemStack(item, 65);
        helper.m_246336_(table.depositMaterial(material, illegal) == 0
                        && illegal.m_41613_() == 65,
                "Overstacks must be rejected without clamping");
        // Exactly 64 full pages are accepted, each returning 64 and emptying its stack; this is
        // the 4096 capacity the caller checks.
        for (int page = 0; page < 64; page++) {
            ItemStack stack = new ItemStack(item, 64);
            helper.m_246336_(table.depositMaterial(material, stack) == 64
                            && stack.m_41619_(),
                    "Every legal page must deposit exactly once");
        }
        // A 65th page must be refused with the stack left at 64, showing storage is full rather
        // than silently dropping items.
        ItemStack overflow = new ItemStack(item, 64);
        helper.m_246336_(table.depositMaterial(material, overflow) == 0
                        && overflow.m_41613_() == 64,
                "Full bulk storage must retain overflow");
    }

    private static void assertReadableTexture(
            GameTestHelper helper,
            CustomSpellIconResolver.TextureAsset asset,
            Set<ResourceLocation> checked
    ) {
        // Set.add returns false for a texture already seen, so repeated assets skip decoding.
        if (!checked.add(asset.texture())) return;
        // Classpath is /assets/<namespace>/<path>; for example, a path
        // textures/gui/talisman/glyph/x.png in namespace ns gives
        // /assets/ns/textures/gui/talisman/glyph/x.png.
        String classpath = "/assets/" + asset.texture().m_135827_()
                + "/" + asset.texture().m_135815_();
        try (InputStream stream =
                     SpellTableS4GameTests.class.getResourceAsStream(classpath)) {
            // A missing resource yields a null stream and so a null image, which fails the
            // dimension assertion with the path. An unreadable file instead becomes an
            // AssertionError wrapping the IOException.
            BufferedImage image = stream == null ? null
                    : ImageIO.read(stream);
            helper.m_246336_(image != null
                            && image.getWidth() == asset.width()
                            && image.getHeight() == asset.height(),
                    "Declared catalog texture must match its dimensions: " + classpath);
        } catch (IOException exception) {
            throw new AssertionError(
                    "Could not decode catalog texture: " + classpath, exception);
        }
    }
}
