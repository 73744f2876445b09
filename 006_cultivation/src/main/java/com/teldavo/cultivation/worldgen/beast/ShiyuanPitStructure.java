/*
 * Chooses where pit structures generate in the realm dimensions and supplies the single
 * ShiyuanPitPiece for each site. Both the normal generation path and legacyStart go through place,
 * which centres a randomly chosen template on the chunk middle. place rejects water, ground below
 * y 64, too little depth below, uneven edges and, where it applies, overlap with sect settlements.
 * The realm is found by matching the running realm level that owns the generation random state.
 * horizontalFootprint repeats the template choice so callers can learn the bounds without
 * generating anything.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.HorizontalFootprint;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ShiyuanPitStructure extends RogueCaveStructureBase implements HorizontalFootprint {
    public static final Codec<ShiyuanPitStructure> CODEC = m_226607_(ShiyuanPitStructure::new);
    /**
     * The variant is drawn with nextInt over this array's length, so changing its size or order
     * changes which template a given chunk picks.
     */
    public static final String[] TEMPLATES = {"grass_sinkhole", "stone_rift", "woodland_doline"};

    public ShiyuanPitStructure(StructureSettings settings) {
        super(settings);
    }

    // Dimensions in which pits generate; found by matching the generation random state.
    public static final java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>>
            REALMS = java.util.List.of(ModDimensions.LINGJIE, ModDimensions.MOJIE);
    public static boolean realmAllows(net.minecraft.world.level.levelgen.RandomState state) {
        return realm(state) != null;
    }
    /**
     * Compares by identity against each realm level's chunk source random state; it returns null
     * when no server is running or no realm matches, and generation then produces nothing.
     */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> realm(
            net.minecraft.world.level.levelgen.RandomState state) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (var key : REALMS) {
            ServerLevel level = server.m_129880_(key);
            if (level != null && level.m_7726_().m_214994_() == state) return key;
        }
        return null;
    }

    @Override protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        var realm = realm(ctx.f_226624_());
        // Sect overlap is checked in every realm except MOJIE.
        return realm == null ? Optional.empty()
                : place(ctx, !ModDimensions.MOJIE.equals(realm));
    }

    @SuppressWarnings("deprecation") public net.minecraft.world.level.levelgen.structure.StructureStart legacyStart(
            net.minecraft.core.RegistryAccess access, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.world.level.biome.BiomeSource biomes, net.minecraft.world.level.levelgen.RandomState random,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            long seed, net.minecraft.world.level.ChunkPos chunk, int references,
            net.minecraft.world.level.LevelHeightAccessor height,
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
        var ctx = new Structure.GenerationContext(access, generator, biomes, random, templates, seed, chunk,
                height, validBiome);
        // Unlike the normal path, this neither looks up the realm nor skips the sect check; the
        // stub is kept only if the biome at its position, converted to quart coordinates, passes
        // validBiome.
        var stub = place(ctx, true).filter(s -> validBiome.test(generator.m_62218_().m_203407_(
                QuartPos.m_175400_(s.f_226669_().m_123341_()), QuartPos.m_175400_(s.f_226669_().m_123342_()),
                QuartPos.m_175400_(s.f_226669_().m_123343_()), random.m_224579_())));
        if (stub.isEmpty()) return net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_;
        var start = new net.minecraft.world.level.levelgen.structure.StructureStart(this, chunk, references,
                stub.get().m_226677_().m_192780_());
        // An empty stub and a start that reports itself invalid both return the shared invalid
        // start.
        return start.m_73603_() ? start : net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_;
    }

    private Optional<GenerationStub> place(GenerationContext ctx, boolean sects) {
        int x = ctx.f_226628_().m_151390_(), z = ctx.f_226628_().m_151393_();
        int y = surfaceHeight(ctx, x, z, Heightmap.Types.WORLD_SURFACE_WG);
        int floor = surfaceHeight(ctx, x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        if (y < 64 || y - floor > 1) return Optional.empty(); // below y 64 or under water

        // horizontalFootprint repeats this draw with its own random seeded the same way.
        int variant = ctx.f_226626_().m_188503_(TEMPLATES.length);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "shiyuan/" + TEMPLATES[variant]);
        StructureTemplate template = ctx.f_226625_().m_230359_(id);
        if (!templatePresent(ctx, id, template)) return Optional.empty();
        Vec3i size = template.m_163801_();
        // The template's top sits at the surface; keep 51 blocks of room below the anchor.
        int floorY = y - size.m_123342_();
        // floorY + 4 is the anchor height that ShiyuanPitPiece uses, and the anchor needs 51
        // blocks below it above minimum build height plus one; a surface at 70 with height 20
        // gives anchor 54, and 54 - 51 = 3 must be at least minY + 1.
        if (floorY + 4 - 51 < ctx.f_226629_().m_141937_() + 1) return Optional.empty();

        // These sample the midpoints of the four template edges, not its corners; a 30-wide
        // template is checked 15 blocks east and west, and half its depth north and south.
        int[][] corners = {{-size.m_123341_() / 2, 0}, {size.m_123341_() / 2, 0}, {0, -size.m_123343_() / 2}, {0, size.m_123343_() / 2}};
        for (int[] c : corners) {
            int h = surfaceHeight(ctx, x + c[0], z + c[1], Heightmap.Types.WORLD_SURFACE_WG);
            if (Math.abs(h - y) > 18) return Optional.empty(); // edge surface too far from the centre's height
        }
        // The origin is the template's minimum corner, which centres the template on the chunk
        // middle in x and z.
        BlockPos origin = new BlockPos(x - size.m_123341_() / 2, floorY, z - size.m_123343_() / 2);
        // Where sects apply, a pit may not overlap a sect settlement.
        if (sects && SectSettlementFeature.resolvedSectOverlaps(ctx, new BoundingBox(origin.m_123341_(), floorY, origin.m_123343_(),
                origin.m_123341_() + size.m_123341_() - 1, y, origin.m_123343_() + size.m_123343_() - 1), 16)) return Optional.empty();
        // The stub sits at the surface centre and adds one piece.
        return Optional.of(new GenerationStub(new BlockPos(x, y, z),
                b -> b.m_142679_(new ShiyuanPitPiece(ctx.f_226625_(), id, origin))));
    }

    // Horizontal bounds of the template chosen for this chunk.
    @Override public int[] horizontalFootprint(StructureTemplateManager templates, long seed, ChunkPos chunk) {
        // Seeds a fresh random from the world seed and chunk coordinates, as the generation
        // context seeds its own, so the first nextInt picks the same template name as place.
        var random = new WorldgenRandom(new LegacyRandomSource(0));
        random.m_190068_(seed, chunk.f_45578_, chunk.f_45579_);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "shiyuan/" + TEMPLATES[random.m_188503_(TEMPLATES.length)]);
        StructureTemplate template = templates.m_230359_(id);
        Vec3i size = template.m_163801_();
        BoundingBox b = template.m_74633_(new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings(),
                new BlockPos(chunk.m_151390_() - size.m_123341_() / 2, 0, chunk.m_151393_() - size.m_123343_() / 2));
        // Returns minX, minZ, maxX and maxZ of the template placed unrotated at y 0 and centred on
        // the chunk middle, which matches place's origin horizontally.
        return new int[]{b.m_162395_(), b.m_162398_(), b.m_162399_(), b.m_162401_()};
    }

    @Override public StructureType<?> m_213658_() { return ModStructures.SHIYUAN_PIT.get(); }
}
