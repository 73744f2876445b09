// Stand-in for Minecraft's Structure: a structure kind that finds a generation point and builds its pieces into a start.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** simpleCodec: a codec that builds the structure from its settings. */
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return new Codec<S>() {
            @Override
            public <T> com.mojang.serialization.DataResult<S> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
                return settings(ops, input).flatMap(settings -> com.mojang.serialization.DataResult.success(factory.apply(settings)));
            }
        };
    }

    /** settingsCodec: the settings fields of a structure's record codec (of them the host reads "biomes"). */
    public static <S extends Structure> com.mojang.serialization.codecs.RecordCodecBuilder<S, StructureSettings> m_226567_(
            com.mojang.serialization.codecs.RecordCodecBuilder.Instance<S> instance) {
        return com.mojang.serialization.codecs.RecordCodecBuilder.reading(new com.mojang.serialization.codecs.RecordCodecBuilder.Reader<StructureSettings>() {
            @Override
            public <T> com.mojang.serialization.DataResult<StructureSettings> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                return settings(ops, input);
            }
        });
    }

    /** The settings read from a structure's data: its "biomes" (an id, a list of ids or a #tag). */
    private static <T> com.mojang.serialization.DataResult<StructureSettings> settings(com.mojang.serialization.DynamicOps<T> ops, T input) {
        return Biome.f_47432_.fieldOf("biomes").decode(ops, input)
                .flatMap(biomes -> com.mojang.serialization.DataResult.success(new StructureSettings(biomes)));
    }

    /** biomes: the biomes this structure may start in. */
    public HolderSet<Biome> m_226559_() {
        return settings.biomes();
    }

    /** findGenerationPoint: where (and with which pieces) the structure would start in the context's chunk. */
    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    /** type */
    public abstract StructureType<?> m_213658_();

    /**
     * findValidGenerationPoint: the generation point, kept only when the biome the generator's biome source gives at it
     * is allowed.
     */
    public Optional<GenerationStub> m_262864_(GenerationContext context) {
        return m_214086_(context).filter(stub -> context.f_226630_().test(context.f_226622_().m_62218_().m_203407_(
                stub.f_226669_().m_123341_() >> 2, stub.f_226669_().m_123342_() >> 2, stub.f_226669_().m_123343_() >> 2,
                context.f_226624_().m_224579_())));
    }

    /** generate: builds the start for a chunk, or the invalid start when there is no valid point. */
    public StructureStart m_226596_(RegistryAccess access, ChunkGenerator generator, BiomeSource biomes,
            RandomState random, StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(access, generator, biomes, random, templates, seed, chunk,
                height, validBiome);
        Optional<GenerationStub> stub = m_262864_(context);
        if (stub.isEmpty()) return StructureStart.f_73561_;
        StructureStart start = new StructureStart(this, chunk, references, stub.get().m_226677_().m_192780_());
        return start.m_73603_() ? start : StructureStart.f_73561_;
    }

    /** The settings a structure is made with. */
    /** afterPlace: runs once the structure's pieces were placed in a chunk (nothing unless a structure says otherwise) */
    public void m_214110_(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager manager,
            ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk,
            net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieces) {
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
    }

    /** Everything a structure needs to decide where it starts in one chunk. */
    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_,
            RandomState f_226624_, StructureTemplateManager f_226625_, RandomSource f_226626_, long f_226627_,
            ChunkPos f_226628_, LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
        public GenerationContext(RegistryAccess access, ChunkGenerator generator, BiomeSource biomes, RandomState random,
                StructureTemplateManager templates, long seed, ChunkPos chunk, LevelHeightAccessor height,
                Predicate<Holder<Biome>> validBiome) {
            this(access, generator, biomes, random, templates,
                    RandomSource.m_216335_(seed ^ (chunk.f_45578_ * 341873128712L) ^ (chunk.f_45579_ * 132897987541L)),
                    seed, chunk, height, validBiome);
        }
    }

    /** A chosen start position and the code that adds its pieces. */
    public record GenerationStub(BlockPos f_226669_, Consumer<StructurePiecesBuilder> generator) {
        /** getPiecesBuilder: a fresh builder filled by this stub's generator. */
        public StructurePiecesBuilder m_226677_() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
