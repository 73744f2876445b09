/*
 * Game tests check the talisman content: registry ids, each brush's stats, and how blank paper
 * differs from an inscribed talisman built from a plan. Each @GameTest method runs in the TEMPLATE
 * structure with the TIMEOUT_TICKS limit, hands boolean conditions with failure messages to the
 * GameTestHelper, and calls m_177412_ last. Two private helpers hold the repeated checks:
 * assertRegistryBinding compares a registered object with the id looked up in a Forge registry,
 * and assertBrush checks one brush's class, stack size, durability, tier and enchanting. The
 * methods are static and share no mutable state.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.block.TalismanTableBlock;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanItemGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * 40 ticks is two seconds at the normal 20 ticks per second.
     */
    private static final int TIMEOUT_TICKS = 40;

    private TalismanItemGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void talismanRegistrationsKeepStableIdsAndProductionTypes(GameTestHelper helper) {
        // Items are checked first, then blocks, the block entity, entity and menu types. The id
        // talisman_table repeats across the item, block and block entity registries because each
        // registry has its own id space.
        assertItemRegistryBindings(helper);
        assertRegistryBinding(helper, ForgeRegistries.BLOCKS, ModBlocks.CINNABAR_ORE.get(), "cinnabar_ore");
        assertRegistryBinding(helper, ForgeRegistries.BLOCKS, ModBlocks.DEEPSLATE_CINNABAR_ORE.get(), "deepslate_cinnabar_ore");
        assertRegistryBinding(helper, ForgeRegistries.BLOCKS, ModBlocks.TALISMAN_TABLE.get(), "talisman_table");
        assertRegistryBinding(helper, ForgeRegistries.BLOCK_ENTITY_TYPES, ModBlockEntities.TALISMAN_TABLE.get(), "talisman_table");
        assertRegistryBinding(helper, ForgeRegistries.ENTITY_TYPES, ModEntities.TALISMAN_PROJECTILE.get(), "talisman_projectile");
        assertRegistryBinding(helper, ForgeRegistries.ENTITY_TYPES, ModEntities.TALISMAN_ATTACHMENT.get(), "talisman_attachment");
        assertRegistryBinding(helper, ForgeRegistries.MENU_TYPES, ModMenuTypes.TALISMAN_DRAWING.get(), "talisman_drawing");
        // getClass() == Item.class rejects any subclass, so the paper must be a plain Item. The
        // inscribed talisman only has to pass instanceof InscribedTalismanItem.
        helper.m_246336_(ModItems.TALISMAN_PAPER.get().getClass() == Item.class
                        && ModItems.INSCRIBED_TALISMAN.get() instanceof InscribedTalismanItem,
                "Blank paper must be inert while completed talismans keep their runtime class");
        // The pattern variables normalOre and deepOre are bound only when their instanceof holds,
        // and the && chain short-circuits, so m_40614_ is never called on a non-BlockItem.
        helper.m_246336_(ModItems.CINNABAR_ORE.get() instanceof BlockItem normalOre
                        && normalOre.m_40614_() == ModBlocks.CINNABAR_ORE.get()
                        && ModItems.DEEPSLATE_CINNABAR_ORE.get() instanceof BlockItem deepOre
                        && deepOre.m_40614_() == ModBlocks.DEEPSLATE_CINNABAR_ORE.get(),
                "Both cinnabar block items must point at their matching registered blocks");
        helper.m_246336_(ModBlocks.TALISMAN_TABLE.get() instanceof TalismanTableBlock
                        && ModItems.TALISMAN_TABLE.get() instanceof BlockItem tableItem
                        && tableItem.m_40614_() == ModBlocks.TALISMAN_TABLE.get(),
                "The talisman table block item must point at its production workstation block");
        // Builds a block entity from the block's m_49966_ state at BlockPos.f_121853_ without
        // placing anything in the test level. The check therefore covers the block's own factory
        // and the registered type together.
        TalismanTableBlock tableBlock = (TalismanTableBlock) ModBlocks.TALISMAN_TABLE.get();
        BlockState tableState = tableBlock.m_49966_();
        BlockEntity tableEntity = tableBlock.m_142194_(BlockPos.f_121853_, tableState);
        // Three conditions must hold: the factory returns the workstation entity class, its
        // m_58903_ is the registered type, and that type's m_155262_ accepts the state used.
        helper.m_246336_(tableEntity instanceof TalismanTableBlockEntity
                        && tableEntity.m_58903_() == ModBlockEntities.TALISMAN_TABLE.get()
                        && ModBlockEntities.TALISMAN_TABLE.get().m_155262_(tableState),
                "The registered talisman table block-entity type must construct and bind only the production workstation state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void allSixBrushesKeepDurabilityTierAndEnchantability(GameTestHelper helper) {
        // Expected durability runs 32, 384, 768, 1536, 3072, 8192, and enchantment value runs 5,
        // 10, 14, 18, 22, 30. Only the writing brush passes a null tier, and assertBrush compares
        // with ==, so its tier() must also return null.
        assertBrush(helper, ModItems.WRITING_BRUSH.get(), 32, null, 5, "writing brush");
        assertBrush(helper, ModItems.TALISMAN_BRUSH_LOW.get(), 384, ItemTier.LOW, 10, "low talisman brush");
        assertBrush(helper, ModItems.TALISMAN_BRUSH_MID.get(), 768, ItemTier.MID, 14, "mid talisman brush");
        assertBrush(helper, ModItems.TALISMAN_BRUSH_HIGH.get(), 1536, ItemTier.HIGH, 18, "high talisman brush");
        assertBrush(helper, ModItems.TALISMAN_BRUSH_SUPREME.get(), 3072, ItemTier.SUPREME, 22, "supreme talisman brush");
        assertBrush(helper, ModItems.TALISMAN_BRUSH_IMMORTAL.get(), 8192, ItemTier.IMMORTAL, 30, "immortal talisman brush");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void blankPaperAndCreatedTalismanKeepDistinctCodecContracts(GameTestHelper helper) {
        // Blank paper needs a false m_41782_, and reading its m_41783_ value must produce a
        // MISSING_PLAN issue. The codec has to report the absence as an issue, because an
        // exception would fail the test.
        ItemStack blankPaper = new ItemStack(ModItems.TALISMAN_PAPER.get());
        helper.m_246336_(!blankPaper.m_41782_()
                        && TalismanPlanCodec.read(blankPaper.m_41783_()).issues().stream()
                        .anyMatch(issue -> issue.error() == TalismanPlanCodec.DecodeError.MISSING_PLAN),
                "Blank talisman paper must not masquerade as a completed NBT plan");
        // A four-glyph ACTIVE plan that the creation, stacking and round-trip checks below all
        // reuse.
        TalismanPlan legalPlan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DESTRUCTION_X2,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.SPLIT));
        ItemStack completed = InscribedTalismanItem.create(legalPlan);
        // Requires create to return one stack of the inscribed item with m_41741_ equal to 64.
        // Brushes, by contrast, must report 1 in assertBrush.
        helper.m_246336_(!completed.m_41619_()
                        && completed.m_150930_(ModItems.INSCRIBED_TALISMAN.get())
                        && completed.m_41613_() == 1
                        && completed.m_41741_() == 64
                        && completed.m_41782_(),
                "A legal plan must create one completed talisman stackable to 64");
        // Two stacks created from the same plan must pass ItemStack.m_150942_, and one from a
        // one-glyph EXPLOSION plan must fail it, so the plan data decides stacking, not just the
        // item.
        ItemStack samePlan = InscribedTalismanItem.create(legalPlan);
        ItemStack differentPlan = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(ItemStack.m_150942_(completed, samePlan)
                        && !ItemStack.m_150942_(completed, differentPlan),
                "Only completed talismans with the exact same canonical plan may stack together");
        // Round trip: reading the created stack back must succeed and yield a plan equal to
        // legalPlan, so TalismanPlan.equals and the codec must agree on what is written.
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(completed.m_41783_());
        helper.m_246336_(decoded.isSuccess() && decoded.plan().orElseThrow().equals(legalPlan),
                "A completed talisman must decode to the exact canonical plan used to create it");
        // A stack built straight from the registry item skips create, so no plan is written;
        // decoding it must fail.
        ItemStack rawCompletedItem = new ItemStack(ModItems.INSCRIBED_TALISMAN.get());
        helper.m_246336_(!TalismanPlanCodec.read(rawCompletedItem.m_41783_()).isSuccess(),
                "A raw registry stack without plan NBT must remain an invalid completed talisman");
        helper.m_177412_();
    }

    /**
     * Checks twelve item ids through assertRegistryBinding. The three block items reuse the ids of
     * the blocks they place.
     */
    private static void assertItemRegistryBindings(GameTestHelper helper) {
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.CINNABAR.get(), "cinnabar");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.WRITING_BRUSH.get(), "writing_brush");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_BRUSH_LOW.get(), "talisman_brush_low");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_BRUSH_MID.get(), "talisman_brush_mid");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_BRUSH_HIGH.get(), "talisman_brush_high");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_BRUSH_SUPREME.get(), "talisman_brush_supreme");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_BRUSH_IMMORTAL.get(), "talisman_brush_immortal");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_PAPER.get(), "talisman_paper");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.INSCRIBED_TALISMAN.get(), "inscribed_talisman");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.CINNABAR_ORE.get(), "cinnabar_ore");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.DEEPSLATE_CINNABAR_ORE.get(), "deepslate_cinnabar_ore");
        assertRegistryBinding(helper, ForgeRegistries.ITEMS, ModItems.TALISMAN_TABLE.get(), "talisman_table");
    }

    /**
     * Checks one brush and prefixes every failure message with label. A non-brush fails the first
     * check and skips the rest, because the later checks need the TalismanBrushItem pattern
     * variable.
     */
    private static void assertBrush(
            GameTestHelper helper,
            Item item,
            int durability,
            ItemTier tier,
            int enchantmentValue,
            String label
    ) {
        helper.m_246336_(item instanceof TalismanBrushItem, label + " must use TalismanBrushItem");
        if (item instanceof TalismanBrushItem brush) {
            ItemStack stack = new ItemStack(brush);
            // Stack size must be 1, m_41763_ must be true and m_41776_ must equal durability. The
            // tier is compared by reference, which works for enum constants and for null.
            helper.m_246336_(stack.m_41741_() == 1
                            && stack.m_41763_()
                            && stack.m_41776_() == durability
                            && brush.tier() == tier,
                    label + " durability, stack size, and visual tier must remain stable");
            // m_8120_ and m_6473_ test the brush's own enchanting hooks. Then the two vanilla
            // enchantment fields are asked, via m_6081_, whether they accept this stack.
            helper.m_246336_(brush.m_8120_(stack)
                            && brush.m_6473_() == enchantmentValue
                            && Enchantments.f_44986_.m_6081_(stack)
                            && Enchantments.f_44962_.m_6081_(stack),
                    label + " must accept vanilla Unbreaking and Mending");
        }
    }

    /**
     * Joins the namespace with path, so "cinnabar" becomes teldavo_cultivation:cinnabar, and
     * requires the registry to return the very same object (==). The value != null guard keeps a
     * null value from matching a lookup that also returns null.
     */
    private static void assertRegistryBinding(
            GameTestHelper helper,
            IForgeRegistry<?> registry,
            Object value,
            String path
    ) {
        ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
        helper.m_246336_(value != null && registry.getValue(expected) == value,
                "Missing or mismatched registry binding: " + expected);
    }
}
