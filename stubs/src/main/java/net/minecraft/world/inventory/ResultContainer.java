// Stand-in for Minecraft's ResultContainer: the one-slot output of a crafting grid, remembering the recipe used.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public class ResultContainer extends SimpleContainer {
    private Recipe<?> recipeUsed;

    public ResultContainer() {
        super(1);
    }

    /** setRecipeUsed(level, player, recipe): records the recipe; true when the player may use it (always here). */
    public boolean m_40135_(Level level, ServerPlayer player, Recipe<?> recipe) {
        this.recipeUsed = recipe;
        return true;
    }
}
