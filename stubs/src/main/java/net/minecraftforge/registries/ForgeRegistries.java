// Stand-in for Forge's ForgeRegistries: the game registries that mods register into.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.of(Registries.f_256840_);
    public static final IForgeRegistry<net.minecraft.world.item.Item> ITEMS = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256913_);
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256939_);
}
