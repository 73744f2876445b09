package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.registry.ModRecipes;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

/** Lookup of the refining recipes loaded into a level's recipe manager. */
public final class RefiningRecipes {
    private RefiningRecipes() {
    }

    /** Every loaded refining recipe; empty without a level. */
    public static List<RefiningRecipe> all(@Nullable Level level) {
        if (level == null || level.m_7465_() == null) return List.of();
        return List.copyOf(level.m_7465_().m_44013_(ModRecipes.REFINING_TYPE.get()));
    }

    /** The recipe with this id ({@link RefiningRecipe#id()}), if loaded. */
    public static Optional<RefiningRecipe> byId(@Nullable Level level, @Nullable String id) {
        if (id == null || id.isEmpty()) return Optional.empty();
        // A full resource id (teldavo_cultivation:refining_upgrade/x) names the recipe of that path.
        String path = id.startsWith(com.teldavo.cultivation.TeldavoCultivationMod.MODID + ":")
                ? id.substring(com.teldavo.cultivation.TeldavoCultivationMod.MODID.length() + 1) : id;
        return all(level).stream().filter(recipe -> path.equals(recipe.id())).findFirst();
    }
}
