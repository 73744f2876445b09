// Stand-in for Forge's BiomeModifier: a data-driven change to biomes (added features, spawns, ...), applied in phases.
package net.minecraftforge.common.world;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {
    /** Changes the biome in the phase, through the builder. */
    void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

    /** The codec this modifier is read with (its registered serializer). */
    Codec<? extends BiomeModifier> codec();

    /** The phases modifiers run in, in order. */
    enum Phase {
        BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING
    }
}
