// Stand-in for Minecraft's BuiltInRegistries: the game's static registries (the Forge stand-in registry of each key).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistry;

public class BuiltInRegistries {
    /** CREATIVE_MODE_TAB */
    public static final Registry<net.minecraft.world.item.CreativeModeTab> f_279662_ = ForgeRegistry.of(Registries.f_279569_);

    /** BLOCK */
    public static final Registry<Block> f_256975_ = ForgeRegistry.of(Registries.f_256747_);

    /** ITEM */
    public static final Registry<net.minecraft.world.item.Item> f_257033_ = ForgeRegistry.of(Registries.f_256913_);

    /** MOB_EFFECT */
    public static final Registry<net.minecraft.world.effect.MobEffect> f_256974_ = ForgeRegistry.of(Registries.f_256929_);

    /** PARTICLE_TYPE */
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> f_257034_ = ForgeRegistry.of(Registries.f_256890_);

    /** ENTITY_TYPE (readable name) */
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = ForgeRegistry.of(Registries.f_256939_);
}
