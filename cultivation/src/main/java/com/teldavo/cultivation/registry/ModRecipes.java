/*
 * Registers two recipe types and their two serializers in separate registries. Recipe lookups
 * filter by type, while the serializer reads recipe files and network data. register attaches both
 * deferred registers, so neither half exists without that call.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's recipe types: the alchemy furnace's pill recipes and the refining furnace's recipes. */
public final class ModRecipes {
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, TeldavoCultivationMod.MODID);

    /**
     * RecipeType.simple gives a type whose text form is the string passed in. That string repeats
     * the namespace and registry path by hand, so renaming one without the other leaves them
     * disagreeing.
     */
    public static final RegistryObject<RecipeType<AlchemyRecipe>> ALCHEMY_TYPE =
            RECIPE_TYPES.register("alchemy", () -> RecipeType.simple(TeldavoCultivationMod.MODID + ":alchemy"));
    public static final RegistryObject<RecipeType<RefiningRecipe>> REFINING_TYPE =
            RECIPE_TYPES.register("refining", () -> RecipeType.simple(TeldavoCultivationMod.MODID + ":refining"));

    /** The readers of the recipe files, named as the files' "type" ("teldavo_cultivation:alchemy", ":refining"). */
    public static final DeferredRegister<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, TeldavoCultivationMod.MODID);

    /**
     * The path alchemy is reused across the two registries, which is allowed because a name only
     * has to be unique within one registry. The ::new reference builds a fresh serializer when the
     * event runs.
     */
    public static final RegistryObject<AlchemyRecipe.Serializer> ALCHEMY_SERIALIZER =
            RECIPE_SERIALIZERS.register("alchemy", AlchemyRecipe.Serializer::new);
    public static final RegistryObject<RefiningRecipe.Serializer> REFINING_SERIALIZER =
            RECIPE_SERIALIZERS.register("refining", RefiningRecipe.Serializer::new);

    private ModRecipes() {
    }

    /**
     * The order of the two calls does not matter, but both are needed: a recipe type without its
     * serializer cannot be loaded from files.
     */
    public static void register(IEventBus modBus) {
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
    }
}
