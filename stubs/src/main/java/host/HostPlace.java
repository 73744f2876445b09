// Host part: the game's operator command /place (feature and structure), as the game has it, over the host's world.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.registries.ForgeRegistry;

public final class HostPlace {
    private HostPlace() {
    }

    /**
     * Registers /place feature &lt;id&gt; [x y z] and /place structure &lt;id&gt; [x y z] (operator level 2): the configured
     * feature or the structure of that id (worldgen/configured_feature, worldgen/structure) is placed at the position,
     * the source's block position without one.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("place").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("feature")
                        .then(Commands.m_82129_("feature", StringArgumentType.word())
                                .executes(context -> feature(context, at(context.getSource())))
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                        .executes(context -> feature(context, pos(context))))))))
                .then(Commands.m_82127_("structure")
                        .then(Commands.m_82129_("structure", StringArgumentType.word())
                                .executes(context -> structure(context, at(context.getSource())))
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                        .executes(context -> structure(context, pos(context)))))))));
    }

    private static BlockPos at(CommandSourceStack source) {
        return BlockPos.m_274446_(source.m_81371_());
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> context) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
    }

    /** The configured feature placed at the position with the level's generator and random. */
    private static int feature(CommandContext<CommandSourceStack> context, BlockPos pos) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(context, "feature"));
        ConfiguredFeature<?, ?> feature = ForgeRegistry.of(Registries.f_256911_).getValue(id);
        if (feature == null) {
            source.m_81352_(Component.m_237110_("commands.place.feature.invalid", id.toString()));
            return 0;
        }
        if (!feature.m_224953_(level, level.m_7726_().m_8481_(), level.m_213780_(), pos)) {
            source.m_81352_(Component.m_237115_("commands.place.feature.failed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("commands.place.feature.success", id.toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /**
     * The structure's start for the position's chunk (any biome allowed), then its pieces placed chunk by chunk over
     * the chunks its box covers, each chunk's box the full build height, with the structure's after-place step.
     */
    private static int structure(CommandContext<CommandSourceStack> context, BlockPos pos) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(context, "structure"));
        Structure structure = ForgeRegistry.of(Registries.f_256944_).getValue(id);
        if (structure == null) {
            source.m_81352_(Component.m_237110_("commands.place.structure.invalid", id.toString()));
            return 0;
        }
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.m_7726_().m_8481_();
        StructureStart start = structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), level.m_7726_().m_214994_(),
                level.m_215082_(), level.m_7328_(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.m_73603_()) {
            source.m_81352_(Component.m_237115_("commands.place.structure.failed"));
            return 0;
        }
        // The placed start is kept in its chunk as the generation keeps the starts it makes there, so the chunk's
        // ChunkEvent.Load hands it on.
        level.m_6325_(start.m_163625_().f_45578_, start.m_163625_().f_45579_).m_213792_(structure, start);
        BoundingBox box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                placeInChunk(level, start, new ChunkPos(cx, cz), level.m_213780_());
            }
        }
        source.m_288197_(() -> Component.m_237110_("commands.place.structure.success", id.toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /**
     * Places the start's pieces that reach into the chunk, clipped to it (its box the full build height), then runs the
     * structure's after-place step there, as the game places a start into each chunk it covers.
     */
    static void placeInChunk(ServerLevel level, StructureStart start, ChunkPos chunk, net.minecraft.util.RandomSource random) {
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.m_7726_().m_8481_();
        BlockPos pivot = start.m_73602_().get(0).m_73547_().m_162394_();
        BoundingBox clip = new BoundingBox(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_(), level.m_151558_(), chunk.m_45609_());
        for (StructurePiece piece : start.m_73602_()) {
            if (piece.m_73547_().m_71049_(clip)) {
                piece.m_213694_(level, level.m_215010_(), generator, random, clip, chunk, pivot);
            }
        }
        start.m_226861_().m_214110_(level, level.m_215010_(), generator, random, clip, chunk,
                new net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer(start.m_73602_()));
    }
}
