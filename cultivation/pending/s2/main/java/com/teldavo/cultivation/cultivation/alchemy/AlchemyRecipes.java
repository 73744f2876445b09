package com.teldavo.cultivation.cultivation.alchemy;

import com.teldavo.cultivation.registry.ModRecipes;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

/** Lookup of the alchemy recipes loaded into a level's recipe manager. */
public final class AlchemyRecipes {
    private AlchemyRecipes() {
    }

    /** Every loaded alchemy recipe; empty without a level. */
    public static List<AlchemyRecipe> all(@Nullable Level level) {
        if (level == null || level.m_7465_() == null) return List.of();
        return List.copyOf(level.m_7465_().m_44013_(ModRecipes.ALCHEMY_TYPE.get()));
    }

    /** The recipe with this id ({@link AlchemyRecipe#id()}), if loaded. */
    public static Optional<AlchemyRecipe> byId(@Nullable Level level, @Nullable String id) {
        if (id == null || id.isEmpty()) return Optional.empty();
        return all(level).stream().filter(recipe -> id.equals(recipe.id())).findFirst();
    }
}
