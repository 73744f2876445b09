// Stand-in for Minecraft's ShapedRecipe: a crafting-table recipe with a fixed width x height pattern of ingredients.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe, net.minecraftforge.common.crafting.IShapedRecipe<CraftingContainer> {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    /** getWidth */
    public int m_44220_() {
        return width;
    }

    /** getHeight */
    public int m_44221_() {
        return height;
    }

    /** Forge's getRecipeWidth */
    @Override
    public int getRecipeWidth() {
        return width;
    }

    /** Forge's getRecipeHeight */
    @Override
    public int getRecipeHeight() {
        return height;
    }

    /** getIngredients: the pattern, row by row */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return recipeItems;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    @Override
    public boolean m_8004_(int gridWidth, int gridHeight) {
        return gridWidth >= width && gridHeight >= height;
    }

    /** matches: the pattern sits somewhere in the (square) grid and every other slot is empty */
    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        // The grid side is taken as the rounded square root of the slot count, so a 9-slot
        // container reads as 3 by 3. Minecraft asks the container for its width and height
        // instead.
        int side = (int) Math.round(Math.sqrt(container.m_6643_()));
        for (int dx = 0; dx <= side - width; dx++) {
            for (int dy = 0; dy <= side - height; dy++) {
                // Only the pattern as written is tried at each offset. Minecraft also tries it
                // mirrored left to right.
                if (matchesAt(container, side, dx, dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingContainer container, int side, int dx, int dy) {
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient wanted = px >= 0 && py >= 0 && px < width && py < height
                        ? recipeItems.get(px + py * width) : Ingredient.f_43901_;
                if (!wanted.test(container.m_8020_(x + y * side))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** assemble: a copy of the result */
    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }
}
