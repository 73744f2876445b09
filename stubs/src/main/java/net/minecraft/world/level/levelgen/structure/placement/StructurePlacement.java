// Stand-in for Minecraft's StructurePlacement: which chunks a structure set may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /**
     * placementCodec: the shared fields; the "salt" is read, the locate offset, frequency reduction, frequency and
     * exclusion zone keep their defaults (the stand-in reads none of them).
     */
    protected static <S extends StructurePlacement> Products.P5<S, Vec3i, FrequencyReductionMethod, Float, Integer,
            Optional<ExclusionZone>> m_227041_(RecordCodecBuilder.Instance<S> instance) {
        return instance.group(instance.point(new Vec3i(0, 0, 0)), instance.point(FrequencyReductionMethod.DEFAULT),
                instance.point(1.0F), com.mojang.serialization.Codec.INT.fieldOf("salt").forGetter(StructurePlacement::m_227046_),
                instance.point(Optional.<ExclusionZone>empty()));
    }

    /** locateOffset */
    protected Vec3i m_227043_() {
        return locateOffset;
    }

    /** frequencyReductionMethod */
    protected FrequencyReductionMethod m_227044_() {
        return frequencyReductionMethod;
    }

    /** frequency */
    protected float m_227045_() {
        return frequency;
    }

    /** salt */
    protected int m_227046_() {
        return salt;
    }

    /** exclusionZone */
    protected Optional<ExclusionZone> m_227047_() {
        return exclusionZone;
    }

    /** isPlacementChunk: whether a structure may start in this chunk. */
    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /** isStructureChunk: whether this placement allows a start in the chunk. */
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return m_214090_(state, chunkX, chunkZ);
    }

    /** type */
    public abstract StructurePlacementType<?> m_203443_();

    /** How the frequency thins out starts. */
    public enum FrequencyReductionMethod {
        DEFAULT,
        LEGACY_TYPE_1,
        LEGACY_TYPE_2,
        LEGACY_TYPE_3
    }

    /** Keeps starts a number of chunks away from another structure set. */
    public record ExclusionZone(int chunkCount) {
    }
}
