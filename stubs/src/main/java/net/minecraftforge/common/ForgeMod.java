// Stand-in for Forge's ForgeMod: the attributes Forge adds to players and mobs (block reach, swim speed).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    /** How far a player reaches blocks (4.5 blocks unless changed). */
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach",
            new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    /** A multiplier on swimming speed (1 unless changed). */
    public static final RegistryObject<Attribute> SWIM_SPEED = attribute("swim_speed",
            new RangedAttribute("forge.swim_speed", 1.0D, 0.0D, 1024.0D));

    private ForgeMod() {
    }

    private static RegistryObject<Attribute> attribute(String name, Attribute attribute) {
        ResourceLocation id = new ResourceLocation("forge", name);
        ((net.minecraftforge.registries.ForgeRegistry<Attribute>) ForgeRegistries.ATTRIBUTES).register(id, attribute);
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
