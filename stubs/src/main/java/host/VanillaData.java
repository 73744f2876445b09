// Host part: stands in for the game's own data pack and Forge's, as far as the mod's jobs read them: the vanilla
// crafting and smelting recipes of the storage network's recipe transfer, the Crafting formation's compression and
// ore refining, and the forge item tags ore refining checks. (The stand-in's items: oak log f_41837_, oak planks
// f_42647_, stick f_42398_, apple f_42410_, golden apple f_42436_, iron and gold ingot f_42416_ and f_42417_, iron and
// gold block f_41913_ and f_41912_, raw iron, copper and gold f_151050_, f_151051_ and f_151053_, copper ingot
// f_151052_, gold ore f_41836_.)
package host;

import java.util.Collections;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.Tags;

final class VanillaData {
    /** The furnace's cooking time of these ores, in ticks. */
    private static final int COOKING_TIME = 200;

    private VanillaData() {
    }

    /** The vanilla recipes, under their vanilla ids. Answers how many were added. */
    static int recipes(RecipeManager recipes) {
        Item planks = Items.f_42647_, gold = Items.f_42417_, iron = Items.f_42416_;
        shapeless(recipes, "oak_planks", new ItemStack(planks, 4), Items.f_41837_);
        shaped(recipes, "stick", 1, 2, new ItemStack(Items.f_42398_, 4), planks, planks);
        shaped(recipes, "golden_apple", 3, 3, new ItemStack(Items.f_42436_),
                gold, gold, gold, gold, Items.f_42410_, gold, gold, gold, gold);
        shaped(recipes, "iron_block", 3, 3, new ItemStack(Items.f_41913_), Collections.nCopies(9, iron).toArray(Item[]::new));
        shapeless(recipes, "iron_ingot_from_iron_block", new ItemStack(iron, 9), Items.f_41913_);
        shaped(recipes, "gold_block", 3, 3, new ItemStack(Items.f_41912_), Collections.nCopies(9, gold).toArray(Item[]::new));
        shapeless(recipes, "gold_ingot_from_gold_block", new ItemStack(gold, 9), Items.f_41912_);
        smelting(recipes, "iron_ingot_from_smelting_raw_iron", Items.f_151050_, iron);
        smelting(recipes, "copper_ingot_from_smelting_raw_copper", Items.f_151051_, Items.f_151052_);
        smelting(recipes, "gold_ingot_from_smelting_raw_gold", Items.f_151053_, gold);
        smelting(recipes, "gold_ingot_from_smelting_gold_ore", Items.f_41836_, gold);
        return 11;
    }

    /** Forge's forge:raw_materials (the raw ores) and forge:ingots (the ingots they smelt into). */
    static void itemTags() {
        for (Item raw : new Item[] {Items.f_151050_, Items.f_151051_, Items.f_151053_}) {
            Tags.Items.RAW_MATERIALS.bind(raw);
        }
        for (Item ingot : new Item[] {Items.f_42416_, Items.f_151052_, Items.f_42417_}) {
            Tags.Items.INGOTS.bind(ingot);
        }
    }

    private static void shaped(RecipeManager recipes, String name, int width, int height, ItemStack result, Item... pattern) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        for (Item item : pattern) {
            ingredients.add(Ingredient.m_43929_(item));
        }
        ResourceLocation id = new ResourceLocation("minecraft", name);
        recipes.add(id, RecipeType.f_44107_, new ShapedRecipe(id, "", CraftingBookCategory.MISC, width, height, ingredients, result));
    }

    private static void shapeless(RecipeManager recipes, String name, ItemStack result, Item... items) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        for (Item item : items) {
            ingredients.add(Ingredient.m_43929_(item));
        }
        ResourceLocation id = new ResourceLocation("minecraft", name);
        recipes.add(id, RecipeType.f_44107_, new ShapelessRecipe(id, "", CraftingBookCategory.MISC, result, ingredients));
    }

    private static void smelting(RecipeManager recipes, String name, Item input, Item result) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        recipes.add(id, RecipeType.f_44108_, new Smelting(id, Ingredient.m_43929_(input), new ItemStack(result)));
    }

    /** The vanilla biome tag minecraft:is_overworld: the overworld's biomes, as many as the biome registry holds. */
    static void biomeTags() {
        net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> overworld = net.minecraft.tags.TagKey.m_203882_(
                net.minecraft.core.registries.Registries.f_256952_, new ResourceLocation("minecraft", "is_overworld"));
        for (String name : new String[] {"plains", "sunflower_plains", "snowy_plains", "ice_spikes", "desert", "swamp",
                "mangrove_swamp", "forest", "flower_forest", "birch_forest", "dark_forest", "old_growth_birch_forest",
                "old_growth_pine_taiga", "old_growth_spruce_taiga", "taiga", "snowy_taiga", "savanna", "savanna_plateau",
                "windswept_hills", "windswept_gravelly_hills", "windswept_forest", "windswept_savanna", "jungle", "sparse_jungle",
                "bamboo_jungle", "badlands", "eroded_badlands", "wooded_badlands", "meadow", "cherry_grove", "grove",
                "snowy_slopes", "frozen_peaks", "jagged_peaks", "stony_peaks", "river", "frozen_river", "beach", "snowy_beach",
                "stony_shore", "warm_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "ocean", "deep_ocean", "cold_ocean",
                "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean", "mushroom_fields", "dripstone_caves", "lush_caves",
                "deep_dark"}) {
            net.minecraft.world.level.biome.Biome biome = net.minecraftforge.registries.ForgeRegistry.of(
                    net.minecraft.core.registries.Registries.f_256952_).getValue(new ResourceLocation("minecraft", name));
            if (biome != null) {
                overworld.bind(biome);
            }
        }
    }

    /** A furnace recipe: the input in the container's first slot smelts into one result. */
    private record Smelting(ResourceLocation id, Ingredient input, ItemStack result) implements SmeltingRecipe {
        @Override
        public boolean m_5818_(Container container, Level level) {
            return input.test(container.m_8020_(0));
        }

        @Override
        public ItemStack m_5874_(Container container, RegistryAccess registries) {
            return result.m_41777_();
        }

        @Override
        public int m_43753_() {
            return COOKING_TIME;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registries) {
            return result;
        }

        @Override
        public ResourceLocation m_6423_() {
            return id;
        }
    }
}
