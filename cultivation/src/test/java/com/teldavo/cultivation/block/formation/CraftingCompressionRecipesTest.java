/*
 * Checks that an active Crafting formation turns ingots lying near its plate into blocks through
 * ordinary crafting recipes, charging Qi for each craft. The test adds a 9-to-1 packing recipe and
 * its 1-to-9 reverse to the level's recipe manager. It posts AddReloadListenerEvent, sets up a low
 * core plate linked to a crafting flag with full Qi, drops 20 ingots and ticks for 20 ticks.
 * Cleanup removes the item entities and blocks, takes the two recipes back out of the private
 * recipes map through reflection, and posts the event again.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import org.junit.jupiter.api.Test;

/** Once a second an active Crafting formation packs the ingots lying on the ground around its plate into blocks, for Qi. */
class CraftingCompressionRecipesTest {
    /**
     * Makes a shapeless recipe that needs count copies of in and yields made of out; the empty
     * string is its group.
     */
    private static CraftingRecipe shapeless(String id, Item in, int count, Item out, int made) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        for (int i = 0; i < count; i++) ingredients.add(Ingredient.m_43929_(in));
        return new ShapelessRecipe(new ResourceLocation("teldavo_cultivation", id), "", CraftingBookCategory.MISC, new ItemStack(out, made), ingredients);
    }

    /**
     * Adds up stack sizes over every item entity in the box holding the given item, so split
     * stacks count together.
     */
    private static int lying(Launcher host, AABB box, Item item) {
        return host.level.m_45976_(ItemEntity.class, box).stream().filter(e -> e.m_32055_().m_41720_() == item).mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    @Test
    @SuppressWarnings("unchecked")
    void groundedIngotsAroundThePlateBecomeBlocksAtTenQiACraft() throws Exception {
        Launcher host = TestHost.get();
        BlockPos plate = new BlockPos(64040, 64, 20), flag = plate.m_122013_(3);
        // The counting box around the plate; the finally block also sweeps leftover item entities
        // from it.
        AABB box = new AABB(plate).m_82400_(4);
        RecipeManager recipes = host.level.m_7465_();
        // The reverse unpack recipe is added too, so the counts below also show that the packed
        // blocks are not turned straight back into ingots.
        List<CraftingRecipe> added = List.of(shapeless("probe_pack", Items.f_42416_, 9, Items.f_41913_, 1), shapeless("probe_unpack", Items.f_41913_, 1, Items.f_42416_, 9));
        added.forEach(r -> recipes.add(RecipeType.f_44107_, r));
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ItemEntity ingots = new ItemEntity(host.level, plate.m_123341_() + 0.5, plate.m_123342_() + 1.1, plate.m_123343_() + 0.5, new ItemStack(Items.f_42416_, 20));
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_CRAFTING_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            core.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_CRAFTING_FLAG.get());
            core.setFlagEffectRadius(flag, 3);
            // Filled to the maximum so Qi cannot run out mid-test, and the later drop is only
            // crafting cost.
            core.addQi(core.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, core.tryActivate().kind());
            // Set before the entity is added, so the stack is in place when the first tick runs.
            ingots.m_6853_(true);
            host.level.m_7967_(ingots);
            // The baseline taken after activation, so any cost of starting the formation is not
            // counted.
            long qi = core.getCurrentQi();
            host.tick(20);
            // 20 ingots make two full crafts of 9, using 18 and leaving the 2 ingots checked next;
            // two crafts at 10 Qi each give the 20 Qi drop.
            assertEquals(2, lying(host, box, Items.f_41913_), "two blocks from 18 of the 20 ingots");
            assertEquals(2, lying(host, box, Items.f_42416_));
            assertEquals(20L, qi - core.getCurrentQi(), "ten Qi a craft");
        } finally {
            host.level.m_45976_(ItemEntity.class, box).forEach(ItemEntity::m_146870_);
            for (BlockPos p : new BlockPos[]{flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            // Removes exactly the two added recipes from the private recipes map by reflection,
            // leaving every other crafting recipe in place.
            java.lang.reflect.Field field = RecipeManager.class.getDeclaredField("recipes");
            field.setAccessible(true);
            ((Map<?, List<?>>) field.get(recipes)).get(RecipeType.f_44107_).removeAll(added);
            MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        }
    }
}
