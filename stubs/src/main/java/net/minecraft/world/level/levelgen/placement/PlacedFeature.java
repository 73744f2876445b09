// Stand-in for Minecraft's PlacedFeature: a configured feature with the modifiers that choose where it is placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * @param f_191775_ feature: the configured feature
 * @param f_191776_ placement: the modifiers, applied in order
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    /** getFeatures: the configured features this places (the stand-in's features nest none) */
    public Stream<ConfiguredFeature<?, ?>> m_191781_() {
        return Stream.of(f_191775_.m_203334_());
    }

    /** LIST_CODEC: a set of placed feature holders read by id or tag (nothing to read from here) */
    public static final com.mojang.serialization.Codec<net.minecraft.core.HolderSet<PlacedFeature>> f_191774_ = new com.mojang.serialization.Codec<>() {
        @Override
        public String toString() {
            return "PlacedFeature.LIST_CODEC";
        }
    };
}
