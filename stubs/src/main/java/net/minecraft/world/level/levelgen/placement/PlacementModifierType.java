// Stand-in for Minecraft's PlacementModifierType: the registered kind of a placement modifier, naming its codec.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface PlacementModifierType<P extends PlacementModifier> {
    /** The codec that reads modifiers of this kind. */
    Codec<P> codec();
}
