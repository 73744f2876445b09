/*
 * Runs in-world checks of the spell-table flow, from the crafting recipe and block properties,
 * through opening a SPELL-context drawing menu, forging a custom spell book, to learning from that
 * book. Most tests place a table, build a TalismanDrawingMenu directly with a fixed nonce, reset
 * the player's cultivation data, and stock the two forge materials. They then replay a plan into
 * the menu's server draft with applyPlan and call tryComplete. Each test then compares Qi,
 * inventory and known-spell counts with the expected values. Each test points the player's open
 * container back at f_36095_ before finishing.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.network.CompleteTalismanPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Each test method takes a GameTestHelper, builds its own fixtures in the shared empty template,
 * and passes every condition to the helper together with a failure message.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellTableT2GameTests {
    /**
     * All tests share this batch name, and each registers with this template and a tick limit of
     * 80 or 100.
     */
    public static final String BATCH = "customSpellT2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private CustomSpellTableT2GameTests() {
    }

    /**
     * Checks the registered recipe first, then the placed block's shapes and properties, then
     * opens the table through its real use path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void recipeShapeAndActualRightClickOpenSpellContext(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The lookup yields null when the recipe id is absent, and the instanceof check below then
        // rejects null as well, so the later cast only runs on a real ShapedRecipe.
        Recipe<?> rawRecipe = level.m_7465_()
                .m_44043_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "spell_table"))
                .orElse(null);
        helper.m_246336_(rawRecipe instanceof ShapedRecipe,
                "spell_table must load as a real shaped crafting recipe");
        ShapedRecipe recipe = (ShapedRecipe) rawRecipe;
        helper.m_246336_(
                recipe.m_44220_() == 3 && recipe.m_44221_() == 3
                        && recipe.m_8043_(level.m_9598_()).m_150930_(ModItems.SPELL_TABLE.get())
                        && recipe.m_8043_(level.m_9598_()).m_41613_() == 1,
                "spell_table recipe must be 3x3 and output exactly one registered table");
        // Expected ingredients follow the shaped grid in row order, three per row; null marks a
        // slot whose ingredient must be empty (index 7, the centre of the bottom row).
        Item[] expected = {
                Items.f_41919_, Items.f_42517_, Items.f_41919_,
                ModItems.HIGH_SPIRIT_STONE.get(), ModItems.WRITING_BRUSH.get(), ModItems.HIGH_SPIRIT_STONE.get(),
                Items.f_42796_, null, Items.f_42796_
        };
        for (int index = 0; index < expected.length; index++) {
            Ingredient ingredient = recipe.m_7527_().get(index);
            // For a null entry the ingredient must report m_43947_; otherwise it must accept a
            // single stack of the expected item.
            helper.m_246336_(expected[index] == null ? ingredient.m_43947_()
                    : ingredient.test(new ItemStack(expected[index])),
                    "spell_table recipe ingredient drifted at slot " + index);
        }

        BlockPos pos = helper.m_177449_(new BlockPos(7, 3, 7));
        level.m_7731_(pos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        // Each test uses its own fixed player UUID and name, so fake players from different tests
        // never share identity.
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c621", "SpellTableOpen");
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        BlockState state = level.m_8055_(pos);
        // The outline's bounding box must reach below 0 and past 1 on the compared coordinate,
        // while the collision box stays inside 0 to 1. The table is therefore drawn larger than
        // the space it blocks.
        VoxelShape outline = state.m_60651_(level, pos, CollisionContext.m_82749_());
        VoxelShape collision = state.m_60742_(level, pos, CollisionContext.m_82749_());
        helper.m_246336_(level.m_7702_(pos) instanceof SpellTableBlockEntity
                        && outline.m_83215_().f_82288_ < 0.0D && outline.m_83215_().f_82291_ > 1.0D
                        && collision.m_83215_().f_82288_ >= 0.0D && collision.m_83215_().f_82291_ <= 1.0D
                        && state.m_60734_().getFlammability(state, level, pos, Direction.UP) == 20
                        && state.m_60734_().getFireSpreadSpeed(state, level, pos, Direction.UP) == 5
                        && state.m_60811_() == PushReaction.BLOCK,
                "spell_table must keep the imported shape, wood fire behavior, piston guard, and registered BE");

        // The following check requires that the chunk holds no stored block entity at pos. Opening
        // the table must therefore create the SpellTableBlockEntity itself.
        level.m_46747_(pos);
        helper.m_246336_(!level.m_46745_(pos).m_62954_().containsKey(pos),
                "legacy compatibility fixture must begin without a stored block entity");
        // Uses the block state's own use path with a hit on the top face at the block centre, not
        // a hand-built menu, so the lazy attach is exercised.
        InteractionResult result = state.m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The opened menu must be in SPELL context and carry a nonzero session nonce. It must
        // point at the very block entity now stored at pos and still pass m_6875_ for this player.
        helper.m_246336_(result.m_19077_()
                        && player.f_36096_ instanceof TalismanDrawingMenu
                        && ((TalismanDrawingMenu) player.f_36096_).drawingContext()
                        == TalismanDrawingContext.SPELL
                        && ((TalismanDrawingMenu) player.f_36096_).sessionNonce() != 0L
                        && level.m_7702_(pos) instanceof SpellTableBlockEntity
                        && ((TalismanDrawingMenu) player.f_36096_).spellTableEntity()
                        == level.m_7702_(pos)
                        && ((TalismanDrawingMenu) player.f_36096_).m_6875_(player),
                "actual right-click must lazily attach and open one live SPELL-context authority");
        // Replacing the table at the same position must make the still-open menu fail m_6875_. The
        // session is bound to the specific table.
        level.m_7731_(pos, Blocks.f_50091_.m_49966_(), 3);
        helper.m_246336_(!player.f_36096_.m_6875_(player),
                "replacing the exact spell table must invalidate the open session");
        // Restores the open container to f_36095_ so the test leaves no reference to the detached
        // spell menu.
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void spellContextFiltersAttachAndRejectsForgedDraft(GameTestHelper helper) {
        // The SPELL context must accept the ACTIVE and PASSIVE modes and refuse ATTACH.
        helper.m_246336_(TalismanDrawingContext.SPELL.allowsMode(TalismanUseMode.ACTIVE)
                        && TalismanDrawingContext.SPELL.allowsMode(TalismanUseMode.PASSIVE)
                        && !TalismanDrawingContext.SPELL.allowsMode(TalismanUseMode.ATTACH),
                "SPELL context must expose only active and passive opening modes");
        // Counts glyphs whose every supported mode is ATTACH and checks each one along the way.
        // The count is used below to require at least one such glyph, so the per-glyph check
        // cannot pass vacuously on an empty set.
        long attachOnly = TalismanGlyphCatalog.all().stream()
                .filter(definition -> definition.supportedModes().stream()
                        .allMatch(mode -> mode == TalismanUseMode.ATTACH))
                .peek(definition -> helper.m_246336_(!TalismanDrawingContext.SPELL.allowsDefinition(definition),
                        "Every attach-only glyph must be hidden by metadata"))
                .count();
        // The converse check: any glyph with at least one mode the SPELL context allows must
        // itself be allowed, so filtering removes only attach-only glyphs.
        helper.m_246336_(attachOnly > 0L && TalismanGlyphCatalog.all().stream()
                        .filter(definition -> definition.supportedModes().stream()
                                .anyMatch(TalismanDrawingContext.SPELL::allowsMode))
                        .allMatch(TalismanDrawingContext.SPELL::allowsDefinition),
                "Metadata filtering must retain every glyph with active/passive support");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c622", "SpellForgeGuard");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(9, 3, 9));
        TalismanDrawingMenu menu = spellMenu(player, pos, 622L);
        player.f_36096_ = menu;
        resetCultivation(player, Realm.TRUE_IMMORTAL, 1000L);
        // A stack of 3 goes into slot 0 as a copy, while the original stays as the reference that
        // exactStack compares against afterwards.
        ItemStack sentinel = new ItemStack(Items.f_42415_, 3);
        player.m_150109_().m_6836_(0, sentinel.m_41777_());
        // Selecting ATTACH against the empty draft must be refused by the menu.
        boolean action = menu.applyDraftAction(player,
                TalismanDraftActions.selectMode(TalismanUseMode.ATTACH), 622L, TalismanDraft.empty());
        // Picks the first attach-only glyph. orElseThrow ends the test if none exists, which the
        // earlier count check already rules out.
        ResourceLocation attachId = TalismanGlyphCatalog.all().stream()
                .filter(definition -> definition.supportedModes().stream()
                        .allMatch(mode -> mode == TalismanUseMode.ATTACH))
                .findFirst()
                .orElseThrow()
                .id();
        // Submits a completion as if from a forged client, with ATTACH mode, that glyph, revision
        // 0 and the correct nonce. The mode alone must make it fail.
        boolean completion = menu.tryComplete(
                player, TalismanUseMode.ATTACH, List.of(attachId), 0,
                622L, false, "Forged");
        // Both calls must fail, and the draft, revision, slot 0 and the 1000 Qi must all match
        // their values from before the calls.
        helper.m_246336_(!action && !completion
                        && menu.serverDraftForGameTest().equals(TalismanDraft.empty())
                        && menu.revision() == 0
                        && TalismanTableGameTestSupport.exactStack(player.m_150109_().m_8020_(0), sentinel)
                        && CultivationCapability.get(player).orElseThrow().getCurrentQi() == 1000L,
                "forged ATTACH actions must be atomic no-ops on draft, inventory, and Qi");
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void defaultChainNameIsCompleteAndExplicitNameIsBounded(GameTestHelper helper) {
        // A four-glyph ACTIVE plan whose automatic name is longer than the 32-character limit on
        // explicit names.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.HOMING,
                TalismanGlyphCatalog.SPLIT));
        Map<String, String> labels = Map.of(
                "gui.teldavo_cultivation.talisman.mode.active", "Active Manifestation",
                displayKey(TalismanGlyphCatalog.FIREBALL), "Fire Projectile",
                displayKey(TalismanGlyphCatalog.DAMAGE_X2), "Double Damage",
                displayKey(TalismanGlyphCatalog.HOMING), "Homing",
                displayKey(TalismanGlyphCatalog.SPLIT), "Splitting");
        // Traced: the mode label followed by each glyph label in plan order, joined by " -> ",
        // gives a 77-character string. The assertion checks that length exceeds 32, so the
        // automatic name is not cut at the explicit-name cap.
        String chain = TalismanCreationNamePolicy.defaultChainName(plan, labels::get);
        helper.m_246336_(chain.equals("Active Manifestation -> Fire Projectile -> Double Damage"
                        + " -> Homing -> Splitting") && chain.length() > 32,
                "automatic naming must preserve mode, order, separators, and all four glyphs");
        // An explicit name is trimmed, so "  Ember Art  " becomes "Ember Art". 33 characters and
        // an embedded newline must both raise IllegalArgumentException, as detected by
        // rejectsName.
        helper.m_246336_(TalismanCreationNamePolicy.normalizeExplicitName("  Ember Art  ").equals("Ember Art")
                        && rejectsName("x".repeat(33)) && rejectsName("bad\nname"),
                "explicit names must trim, cap at 32, and reject control characters");

        // The stored ExplicitName tag holds the trimmed name. An empty request still writes the
        // tag, but with an empty value, which marks the talisman as automatically named.
        ItemStack named = InscribedTalismanItem.create(plan, "  Ember Art  ");
        ItemStack automatic = InscribedTalismanItem.create(plan, "");
        helper.m_246336_(named.m_41783_().m_128461_("ExplicitName").equals("Ember Art")
                        && automatic.m_41783_().m_128441_("ExplicitName")
                        && automatic.m_41783_().m_128461_("ExplicitName").isEmpty(),
                "existing talisman output must persist explicit or automatic-name markers");

        // Round-trips a completion request carrying the name through encode and decode. The
        // decoded packet must equal the original.
        CompleteTalismanPacket request = new CompleteTalismanPacket(
                7, 0, 621L, plan.useMode(), plan.glyphs(), false, "Ember Art");
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CompleteTalismanPacket.encode(request, wire);
            CompleteTalismanPacket decoded = CompleteTalismanPacket.decode(wire);
            helper.m_246336_(decoded.equals(request)
                            && !CompleteTalismanPacket.hasValidWireShape(new CompleteTalismanPacket(
                            7, 0, 621L, plan.useMode(), plan.glyphs(), false, "x".repeat(33))),
                    "the same bounded completion packet must carry the creation name");
        } finally {
            // The buffer comes from Unpooled.buffer and is released in finally, so it is freed
            // even when a check throws.
            wire.release();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void forgeCreatesBookWithExactMetadataCostAndNoDirectLearning(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c623", "SpellAuthor");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(11, 3, 11));
        TalismanDrawingMenu menu = spellMenu(player, pos, 623L);
        player.f_36096_ = menu;
        CultivationData data = resetCultivation(player, Realm.TRUE_IMMORTAL, 10000L);
        installForgeMaterials(player, 1);
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.EXPLOSION);
        applyPlan(menu, player, 623L, plan);
        long beforeQi = data.getCurrentQi();
        // The expected debit is derived the same way the forge derives it, from the compiled
        // plan's qiCost passed through SpellBalanceTable. Balance changes therefore do not break
        // the equality below.
        long expectedCost = SpellBalanceTable.customSpellCreationQiCost(
                TalismanCompiler.compile(plan).compiledPlan().orElseThrow().qiCost());
        // Captured before completion. Equality with createdGameTime below requires the forge to
        // stamp the book in the same tick.
        long creationTime = level.m_46467_();

        // The explicit name is passed untrimmed, so the stored "Ember Art" also proves trimming on
        // this path.
        boolean created = menu.tryComplete(player, plan.useMode(), plan.glyphs(), menu.revision(),
                623L, false, "  Ember Art  ");
        ItemStack book = findStack(player.m_150109_(), ModItems.CUSTOM_SPELL_BOOK.get());
        CustomSpellDefinition definition = CustomSpellBookItem.readDefinition(book).orElse(null);
        // The definition id must equal the canonical hash of its own compiled plan, and the
        // creator must be this player's UUID. Building a book with an empty creator name must
        // produce a stack for which m_41619_ holds.
        helper.m_246336_(created && definition != null
                        && definition.name().equals("Ember Art")
                        && definition.plan().equals(plan)
                        && definition.id().equals(definition.compile().canonicalHash())
                        && definition.creatorId().equals(player.m_20148_())
                        && definition.createdGameTime() == creationTime
                        && CustomSpellBookItem.readCreatorName(book).orElseThrow().equals("SpellAuthor")
                        && CustomSpellBookItem.create(definition, "").m_41619_(),
                "created book must carry exact Plan, hash, name, creator, and server time");
        // Qi must drop by exactly expectedCost, and both single materials must be used up. Exactly
        // one book must appear, and the known-spell count must stay 0, because forging alone does
        // not learn the spell.
        helper.m_246336_(data.getCurrentQi() == beforeQi - expectedCost
                        && data.getCustomSpellCount() == 0
                        && TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.HIGH_SPIRIT_STONE.get()) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.CUSTOM_SPELL_BOOK.get()) == 1,
                "forge must spend both materials and exact x10 Qi, output one book, and not learn");
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void passiveBlankNameBookKeepsFullChainAndLearnsOnlyOnUse(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c631", "PassiveAuthor");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(15, 3, 15));
        TalismanDrawingMenu menu = spellMenu(player, pos, 631L);
        player.f_36096_ = menu;
        CultivationData data = resetCultivation(player, Realm.TRUE_IMMORTAL, 10000L);
        installForgeMaterials(player, 1);
        // A two-glyph PASSIVE plan forged with an empty name, so the book's name comes from the
        // chain rather than from the player.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.PASSIVE, List.of(
                TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.REGENERATION));
        applyPlan(menu, player, 631L, plan);
        long beforeQi = data.getCurrentQi();
        long expectedCost = SpellBalanceTable.customSpellCreationQiCost(
                TalismanCompiler.compile(plan).compiledPlan().orElseThrow().qiCost());

        // The empty name string selects automatic naming. The stored definition name must then
        // stay empty rather than hold a rendered chain.
        boolean created = menu.tryComplete(
                player, plan.useMode(), plan.glyphs(), menu.revision(), 631L, false, "");
        ItemStack book = findStack(player.m_150109_(), ModItems.CUSTOM_SPELL_BOOK.get());
        CustomSpellDefinition definition = CustomSpellBookItem.readDefinition(book).orElse(null);
        helper.m_246336_(created && definition != null
                        && definition.name().isEmpty() && definition.plan().equals(plan)
                        && data.getCustomSpellCount() == 0
                        && data.getCurrentQi() == beforeQi - expectedCost
                        && allForgeMaterialCounts(player, 0),
                "blank-name PASSIVE forge must output one unpaid-learn book with exact debits");

        // Expected structure for this plan: the root is translatable with the passive mode key,
        // and its four siblings are " -> ", the ON_HURT glyph key, " -> ", and the REGENERATION
        // glyph key, in that order.
        Component dynamicName = definition.displayName();
        String passiveKey = "gui.teldavo_cultivation.talisman.spell.mode.passive";
        String onHurtKey = displayKey(TalismanGlyphCatalog.ON_HURT);
        String regenerationKey = displayKey(TalismanGlyphCatalog.REGENERATION);
        List<Component> nameTail = dynamicName.m_7360_();
        // The pattern variables bind only when the instanceof tests succeed, and the && chain
        // stops at the first failure, so a later key lookup never runs on the wrong content type.
        helper.m_246336_(dynamicName.m_214077_() instanceof TranslatableContents modeText
                        && modeText.m_237508_().equals(passiveKey) && nameTail.size() == 4
                        && nameTail.get(0).getString().equals(" -> ")
                        && nameTail.get(1).m_214077_() instanceof TranslatableContents onHurtText
                        && onHurtText.m_237508_().equals(onHurtKey)
                        && nameTail.get(2).getString().equals(" -> ")
                        && nameTail.get(3).m_214077_() instanceof TranslatableContents regenerationText
                        && regenerationText.m_237508_().equals(regenerationKey),
                "the persisted empty name must render the complete ordered localized chain");

        // Uses the book from the main hand through its item's use method. The same ItemStack
        // object is checked afterwards, so a shrink by the use call is visible here.
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        book.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // After use, the stack must satisfy m_41619_ and the spell must be known under the
        // definition id. Learning happens on use, not at forge time.
        helper.m_246336_(book.m_41619_() && data.getCustomSpellCount() == 1
                        && data.findCustomSpell(definition.id()).isPresent(),
                "PASSIVE book must remain unlearned until right-click, then learn and consume");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.f_36096_ = player.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void forgeFailuresLeaveInventoryQiAndKnowledgeUntouched(GameTestHelper helper) {
        // The three rollback scenarios run one after another in one test, each with its own player
        // and table position, then the test finishes once.
        assertFullInventoryForgeRollback(helper);
        assertInsufficientQiForgeRollback(helper);
        assertCreationRealmGateRollback(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void bookUseLearnsConsumesOnceAndDuplicateRetainsBook(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c627", "SpellReader");
        // Clears f_35937_ on the player's abilities before the book is used, so the use path runs
        // with that flag off.
        player.m_150110_().f_35937_ = false;
        CultivationData data = resetCultivation(player, Realm.GOLDEN_CORE, 1000L);
        // Builds the definition directly rather than forging it, so these tests reach book use
        // without a table or materials.
        CustomSpellDefinition definition = definition(
                "Renewal Art", activePlan(TalismanGlyphCatalog.REGENERATION), 627);
        ItemStack first = CustomSpellBookItem.create(definition, "OriginalAuthor");
        player.m_21008_(InteractionHand.MAIN_HAND, first);
        // First use must learn the spell and consume the single book, and the learned entry must
        // keep the creator UUID from the definition.
        first.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        helper.m_246336_(data.isCustomSpellKnown(definition.id()) && first.m_41619_()
                        && data.getCustomSpellCount() == 1
                        && data.findCustomSpell(definition.id()).orElseThrow().creatorId()
                        .equals(definition.creatorId()),
                "successful real book use must learn once, preserve creator, and consume one");

        // A second book with the same definition hashes to the same id. Using it must leave the
        // count at 1, keep the stack, and keep the first stored name.
        ItemStack duplicate = CustomSpellBookItem.create(definition, "OriginalAuthor");
        player.m_21008_(InteractionHand.MAIN_HAND, duplicate);
        duplicate.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        helper.m_246336_(duplicate.m_41613_() == 1 && data.getCustomSpellCount() == 1
                        && data.findCustomSpell(definition.id()).orElseThrow().name().equals("Renewal Art"),
                "duplicate learning must retain the book and never replace first metadata");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void realmCapacityAndTamperedBookRejectionsNeverConsume(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer locked = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c628", "LockedReader");
        // First case: a FOUNDATION_BUILDING reader with a CRIMSON_LOTUS_DOMAIN plan must be
        // refused, keeping the book and learning nothing.
        locked.m_150110_().f_35937_ = false;
        CultivationData lockedData = resetCultivation(locked, Realm.FOUNDATION_BUILDING, 1000L);
        ItemStack lockedBook = CustomSpellBookItem.create(definition(
                "Locked", activePlan(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN), 628), "AuthorOne");
        locked.m_21008_(InteractionHand.MAIN_HAND, lockedBook);
        lockedBook.m_41720_().m_7203_(level, locked, InteractionHand.MAIN_HAND);
        helper.m_246336_(lockedBook.m_41613_() == 1 && lockedData.getCustomSpellCount() == 0,
                "tier-locked learning must retain the custom spell book");

        ServerPlayer capped = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c629", "CappedReader");
        capped.m_150110_().f_35937_ = false;
        CultivationData cappedData = resetCultivation(capped, Realm.GOLDEN_CORE, 1000L);
        // Four different single-glyph plans give four different hashes. With suffixes 640 to 643
        // they fill the GOLDEN_CORE reader's capacity through direct learnCustomSpell calls.
        List<ResourceLocation> known = List.of(
                TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.SWIFTNESS,
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.EXPLOSION);
        for (int index = 0; index < known.size(); index++) {
            helper.m_246336_(cappedData.learnCustomSpell(definition(
                    "Known " + index, activePlan(known.get(index)), 640 + index))
                            == CultivationData.CustomSpellLearnResult.LEARNED,
                    "capacity fixture must learn four distinct Golden Core spells");
        }
        // A fifth distinct spell must be refused, and the book must keep its count of 1.
        ItemStack overflow = CustomSpellBookItem.create(definition(
                "Overflow", activePlan(TalismanGlyphCatalog.FIREBALL), 629), "AuthorTwo");
        capped.m_21008_(InteractionHand.MAIN_HAND, overflow);
        overflow.m_41720_().m_7203_(level, capped, InteractionHand.MAIN_HAND);
        helper.m_246336_(overflow.m_41613_() == 1 && cappedData.getCustomSpellCount() == 4,
                "capacity rejection must retain the fifth distinct book");

        ItemStack tampered = CustomSpellBookItem.create(definition(
                "Tampered", activePlan(TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.HOMING), 630), "AuthorThree");
        // Overwrites the stored PlanHash inside Definition/Plan with a fixed 64-character string.
        // readDefinition must then yield empty, and use must neither consume the book nor add a
        // spell.
        tampered.m_41783_().m_128469_("Definition").m_128469_("Plan")
                .m_128359_("PlanHash", "0".repeat(64));
        capped.m_21008_(InteractionHand.MAIN_HAND, tampered);
        tampered.m_41720_().m_7203_(level, capped, InteractionHand.MAIN_HAND);
        helper.m_246336_(tampered.m_41613_() == 1
                        && CustomSpellBookItem.readDefinition(tampered).isEmpty()
                        && cappedData.getCustomSpellCount() == 4,
                "tampered Plan/hash data must fail closed and retain the physical book");
        // Empties both readers' main hands so the fixture books are not left held.
        capped.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        locked.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        helper.m_177412_();
    }

    /**
     * Fills the main inventory and then sets slots 0 to 2 to full stacks of 64, including both
     * forge materials. The forge would have materials but nowhere to put the book.
     */
    private static void assertFullInventoryForgeRollback(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c624", "FullForge");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(13, 3, 13));
        TalismanDrawingMenu menu = spellMenu(player, pos, 624L);
        player.f_36096_ = menu;
        CultivationData data = resetCultivation(player, Realm.TRUE_IMMORTAL, 5000L);
        TalismanTableGameTestSupport.fillMainInventory(player);
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, 64));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 64));
        player.m_150109_().m_6836_(2, new ItemStack(Items.f_42594_, 64));
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.EXPLOSION);
        applyPlan(menu, player, 624L, plan);
        long qi = data.getCurrentQi();

        boolean result = menu.tryComplete(player, plan.useMode(), plan.glyphs(), menu.revision(),
                624L, false, "Full");
        // All three stacks must still hold 64, and Qi, book count and known spells must be
        // unchanged. The forge must reject before taking anything.
        helper.m_246336_(!result && data.getCurrentQi() == qi
                        && player.m_150109_().m_8020_(0).m_41613_() == 64
                        && player.m_150109_().m_8020_(1).m_41613_() == 64
                        && player.m_150109_().m_8020_(2).m_41613_() == 64
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.CUSTOM_SPELL_BOOK.get()) == 0
                        && data.getCustomSpellCount() == 0,
                "full inventory must reject before any material, Qi, output, or learn mutation");
        player.f_36096_ = player.f_36095_;
    }

    private static void assertInsufficientQiForgeRollback(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c625", "LowQiForge");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(15, 3, 13));
        TalismanDrawingMenu menu = spellMenu(player, pos, 625L);
        player.f_36096_ = menu;
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.EXPLOSION);
        // The cost is computed before the reset so the player can be given exactly cost - 1 Qi.
        // For example, a cost of 500 leaves 499, one short.
        long cost = SpellBalanceTable.customSpellCreationQiCost(
                TalismanCompiler.compile(plan).compiledPlan().orElseThrow().qiCost());
        CultivationData data = resetCultivation(player, Realm.TRUE_IMMORTAL, cost - 1L);
        installForgeMaterials(player, 1);
        applyPlan(menu, player, 625L, plan);

        boolean result = menu.tryComplete(player, plan.useMode(), plan.glyphs(), menu.revision(),
                625L, false, "Low Qi");
        // Qi must stay at cost - 1, and exactly one of each material must remain.
        helper.m_246336_(!result && data.getCurrentQi() == cost - 1L
                        && allForgeMaterialCounts(player, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "one Qi short must preserve every material and produce no book");
        player.f_36096_ = player.f_36095_;
    }

    private static void assertCreationRealmGateRollback(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c626", "RealmForge");
        BlockPos pos = placeSpellTable(helper, player, new BlockPos(13, 3, 15));
        TalismanDrawingMenu menu = spellMenu(player, pos, 626L);
        player.f_36096_ = menu;
        // FOUNDATION_BUILDING with a REGENERATION plan: Qi, materials and inventory are all
        // sufficient, so the realm check alone must cause the refusal.
        CultivationData data = resetCultivation(player, Realm.FOUNDATION_BUILDING, 5000L);
        installForgeMaterials(player, 1);
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.REGENERATION);
        applyPlan(menu, player, 626L, plan);
        long qi = data.getCurrentQi();

        boolean result = menu.tryComplete(player, plan.useMode(), plan.glyphs(), menu.revision(),
                626L, false, "Locked");
        helper.m_246336_(!result && data.getCurrentQi() == qi
                        && allForgeMaterialCounts(player, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "below Golden Core creation must be a complete transaction no-op");
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Converts the template-relative position to an absolute one, places a table with update flag
     * 3, and sets the player's horizontal distance to 1.0 from it. Returns the absolute position
     * used by the menu.
     */
    private static BlockPos placeSpellTable(GameTestHelper helper, ServerPlayer player, BlockPos relativePos) {
        BlockPos pos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(pos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        return pos;
    }

    /**
     * Builds the menu directly, without a right-click, binding it to the table position and nonce.
     * The container id is 1468000 plus the nonce, so nonce 622 gives id 1468622.
     */
    private static TalismanDrawingMenu spellMenu(ServerPlayer player, BlockPos pos, long nonce) {
        return new TalismanDrawingMenu(1468000 + (int) nonce, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), pos), pos, nonce,
                TalismanDrawingContext.SPELL);
    }

    /**
     * Copies a fresh record into the player's live capability data and sets identity, realm and Qi
     * on the result again. The returned object is the live data, so later reads see the effects of
     * menu and book calls.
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
        // Unlocks every rune insight so missing insights cannot be the reason a plan is refused in
        // these tests.
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Clears the whole inventory first, then puts exactly count of each forge material in slots 0
     * and 1. Earlier test contents cannot change the material counts.
     */
    private static void installForgeMaterials(ServerPlayer player, int count) {
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, count));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), count));
    }

    /**
     * True only when both forge materials total exactly count across the inventory.
     */
    private static boolean allForgeMaterialCounts(ServerPlayer player, int count) {
        return TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == count
                && TalismanTableGameTestSupport.countInventoryItem(player, ModItems.HIGH_SPIRIT_STONE.get())
                == count;
    }

    /**
     * Replays a plan into the menu's server draft one action at a time. Each action passes the
     * draft the server should currently hold, and any refusal throws IllegalStateException. For a
     * PASSIVE plan [ON_HURT, REGENERATION], the expected drafts go empty → (PASSIVE, []) →
     * (PASSIVE, [ON_HURT]), with (PASSIVE, [ON_HURT, REGENERATION]) computed after the last
     * append.
     */
    private static void applyPlan(
            TalismanDrawingMenu menu, ServerPlayer player, long nonce, TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.empty();
        if (!menu.applyDraftAction(player, TalismanDraftActions.selectMode(plan.useMode()),
                nonce, expected)) {
            throw new IllegalStateException("Failed to select mode");
        }
        expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyph : plan.glyphs()) {
            if (!menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph),
                    nonce, expected)) {
                throw new IllegalStateException("Failed to append glyph");
            }
            // Builds the next expected draft as a new list with this glyph appended. It must match
            // the draft the server holds after the append, or the next action is refused.
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }

    private static TalismanPlan activePlan(ResourceLocation... glyphs) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyphs));
    }

    /**
     * Builds a definition whose id is the canonical hash of the compiled plan. For suffix 627 the
     * creator becomes 00000000-0000-0000-0000-000000c60273 (0xC60000 + 0x273) and the creation
     * time is 20627. orElseThrow fails if the plan does not compile.
     */
    private static CustomSpellDefinition definition(String name, TalismanPlan plan, int suffix) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        UUID creator = UUID.fromString(String.format("00000000-0000-0000-0000-%012x", 0xC60000L + suffix));
        return new CustomSpellDefinition(
                compiled.canonicalHash(), name, plan, creator, 20_000L + suffix);
    }

    /**
     * Looks up the glyph's translation key; unknown glyph ids throw from orElseThrow.
     */
    private static String displayKey(ResourceLocation glyph) {
        return TalismanGlyphCatalog.find(glyph).orElseThrow().displayNameKey();
    }

    /**
     * True only when normalizeExplicitName throws IllegalArgumentException. A normal return gives
     * false, and other exceptions propagate.
     */
    private static boolean rejectsName(String value) {
        try {
            TalismanCreationNamePolicy.normalizeExplicitName(value);
            return false;
        } catch (IllegalArgumentException ignored) {
            return true;
        }
    }

    /**
     * Returns the first matching live stack in slot order, not a copy, or ItemStack.f_41583_ when
     * no slot holds the item.
     */
    private static ItemStack findStack(Inventory inventory, Item item) {
        for (int index = 0; index < inventory.m_6643_(); index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
