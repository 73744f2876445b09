// The host's part (stand-in for the game's own operator commands): /give, /setblock, /fill, /summon, /tp, /kill, /data get entity|block and
// /execute in DIMENSION run COMMAND, /fillbiome X1 Y1 Z1 X2 Y2 Z2 BIOME, plainly, in
// the command tree that the mods' commands use. Coordinates are numbers or "~"/"~N" (relative to the source);
// targets are a player's name, @s, @p, @a, @e or @e[type=ID].
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class VanillaCommands {
    private VanillaCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's own blocks and items are in their registries once their classes are loaded.
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.f_50016_);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.f_41852_);
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .then(Commands.m_82129_("item", StringArgumentType.word())
                                .executes(c -> give(c, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(xyz(Commands.m_82129_("block", StringArgumentType.word()).executes(VanillaCommands::setBlock))));
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", StringArgumentType.word())
                        .executes(c -> summon(c, c.getSource().m_81371_()))
                        .then(xyzEnd(c -> summon(c, position(c))))));
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", StringArgumentType.word()).then(xyz(Commands.m_82129_("nbt", StringArgumentType.greedyString())
                        .executes(c -> summon(c, position(c), net.minecraft.nbt.TagParser.m_129359_(StringArgumentType.getString(c, "nbt"))))))));
        dispatcher.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", StringArgumentType.word()).then(Commands.m_82129_("x", StringArgumentType.word())
                        .then(Commands.m_82129_("y", StringArgumentType.word()).then(Commands.m_82129_("z", StringArgumentType.word())
                                .executes(c -> teleport(c, false))
                                .then(Commands.m_82129_("yaw", StringArgumentType.word()).then(Commands.m_82129_("pitch", StringArgumentType.word())
                                        .executes(c -> teleport(c, true)))))))));
        dispatcher.register(Commands.m_82127_("fill").requires(s -> s.m_6761_(2))
                .then(xyz(Commands.m_82129_("x2", StringArgumentType.word()).then(Commands.m_82129_("y2", StringArgumentType.word())
                        .then(Commands.m_82129_("z2", StringArgumentType.word()).then(Commands.m_82129_("block", StringArgumentType.word())
                                .executes(c -> fill(c, false))
                                .then(Commands.m_82127_("hollow").executes(c -> fill(c, true)))))))));
        dispatcher.register(Commands.m_82127_("fillbiome").requires(s -> s.m_6761_(2))
                .then(xyz(Commands.m_82129_("x2", StringArgumentType.word()).then(Commands.m_82129_("y2", StringArgumentType.word())
                        .then(Commands.m_82129_("z2", StringArgumentType.word()).then(Commands.m_82129_("biome", StringArgumentType.word())
                                .executes(VanillaCommands::fillBiome)))))));
        dispatcher.register(Commands.m_82127_("execute").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("in").then(Commands.m_82129_("dimension", StringArgumentType.word())
                        .then(Commands.m_82127_("run").then(Commands.m_82129_("command", StringArgumentType.greedyString())
                                .executes(c -> executeIn(c, dispatcher)))))));
        dispatcher.register(Commands.m_82127_("data").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("get").then(Commands.m_82127_("block").then(xyz(Commands.m_82129_("path", StringArgumentType.greedyString())
                        .executes(c -> dataGetBlock(c, StringArgumentType.getString(c, "path"))))))));
        dispatcher.register(Commands.m_82127_("data").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("get").then(Commands.m_82127_("block").then(xyzEnd(c -> dataGetBlock(c, ""))))));
        dispatcher.register(Commands.m_82127_("execute").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("if").then(Commands.m_82127_("block")
                        .then(xyz(Commands.m_82129_("block", StringArgumentType.word()).executes(VanillaCommands::ifBlock))))));
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> kill(c.getSource(), List.of(c.getSource().m_81373_())))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .executes(c -> kill(c.getSource(), targets(c.getSource(), StringArgumentType.getString(c, "targets"))))));
        dispatcher.register(Commands.m_82127_("data").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("get").then(Commands.m_82127_("entity")
                        .then(Commands.m_82129_("target", StringArgumentType.word())
                                .executes(c -> dataGet(c, ""))
                                .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                                        .executes(c -> dataGet(c, StringArgumentType.getString(c, "path"))))))));
    }

    /**
     * data get entity TARGET [PATH]: the entity's saved data (saveWithoutId, with its "ForgeCaps"), or the part a
     * dotted path of keys names (a key may be quoted, e.g. ForgeCaps."teldavo_cultivation:cultivation".attrQiSea).
     */
    private static int dataGet(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        List<Entity> found = targets(c.getSource(), StringArgumentType.getString(c, "target"));
        if (found.size() != 1 || found.get(0) == null) {
            throw new CommandSyntaxException(() -> "Expected one entity");
        }
        Entity entity = found.get(0);
        // Paths here only step through compound keys, while the game's NBT paths also take list
        // indices and filters; with a path, the game also uses a different message.
        String shown = at(entity.m_20240_(new net.minecraft.nbt.CompoundTag()), path).toString();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.data.entity.query", entity.m_7755_().getString(), shown), false);
        // The game returns a value derived from the tag it found (a number's value, or the size or
        // length of a list, compound or string); this stub always returns 1.
        return 1;
    }

    /** The part of the data that a dotted path of keys names (a key may be quoted); the whole with an empty path. */
    private static net.minecraft.nbt.Tag at(net.minecraft.nbt.Tag value, String path) throws CommandSyntaxException {
        for (String key : path.isEmpty() ? new String[0] : path.split("\\.(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String plain = key.startsWith("\"") && key.endsWith("\"") && key.length() > 1 ? key.substring(1, key.length() - 1) : key;
            value = value instanceof net.minecraft.nbt.CompoundTag compound ? compound.m_128423_(plain) : null;
            if (value == null) {
                throw new CommandSyntaxException(() -> "Found no elements matching " + path);
            }
        }
        return value;
    }

    /** fillbiome: every cell of 4x4x4 blocks that the box touches gets the biome (an id of the biome registry). */
    private static int fillBiome(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The game's /fillbiome refuses a volume above its limit and takes an optional replace
        // filter; this stub has neither.
        Vec3 origin = c.getSource().m_81371_();
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(c, "biome"));
        net.minecraft.world.level.biome.Biome biome = net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256952_).getValue(id);
        if (biome == null) {
            c.getSource().m_81352_(Component.m_237110_("argument.resource.not_found", id.toString(), "minecraft:worldgen/biome"));
            return 0;
        }
        int x1 = (int) Math.floor(coordinate(c, "x", origin.f_82479_)), y1 = (int) Math.floor(coordinate(c, "y", origin.f_82480_));
        int z1 = (int) Math.floor(coordinate(c, "z", origin.f_82481_)), x2 = (int) Math.floor(coordinate(c, "x2", origin.f_82479_));
        int y2 = (int) Math.floor(coordinate(c, "y2", origin.f_82480_)), z2 = (int) Math.floor(coordinate(c, "z2", origin.f_82481_));
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> holder = new net.minecraft.core.Holder.Reference<>(
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_, id), biome);
        int count = 0;
        for (int qx = Math.min(x1, x2) >> 2; qx <= Math.max(x1, x2) >> 2; qx++) {
            for (int qy = Math.min(y1, y2) >> 2; qy <= Math.max(y1, y2) >> 2; qy++) {
                for (int qz = Math.min(z1, z2) >> 2; qz <= Math.max(z1, z2) >> 2; qz++) {
                    c.getSource().m_81372_().setBiome(qx, qy, qz, holder);
                    count++;
                }
            }
        }
        int filled = count;
        c.getSource().m_288197_(() -> Component.m_237110_("commands.fillbiome.success.count", filled,
                x1, y1, z1, x2, y2, z2), true);
        return filled;
    }

    /** execute in: the rest of the line runs as a command of the same source in the level of that dimension. */
    private static int executeIn(CommandContext<CommandSourceStack> c, CommandDispatcher<CommandSourceStack> dispatcher)
            throws CommandSyntaxException {
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(c, "dimension"));
        ServerLevel level = c.getSource().m_81377_().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, id));
        if (level == null) {
            c.getSource().m_81352_(Component.m_237110_("argument.dimension.invalid", id.toString()));
            return 0;
        }
        return dispatcher.execute(StringArgumentType.getString(c, "command"), c.getSource().m_81327_(level));
    }

    /** x y z, then what follows. */
    private static ArgumentBuilder<CommandSourceStack, ?> xyz(ArgumentBuilder<CommandSourceStack, ?> then) {
        return Commands.m_82129_("x", StringArgumentType.word()).then(Commands.m_82129_("y", StringArgumentType.word())
                .then(Commands.m_82129_("z", StringArgumentType.word()).then(then)));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> xyzEnd(com.mojang.brigadier.Command<CommandSourceStack> run) {
        return Commands.m_82129_("x", StringArgumentType.word()).then(Commands.m_82129_("y", StringArgumentType.word())
                .then(Commands.m_82129_("z", StringArgumentType.word()).executes(run)));
    }

    private static Vec3 position(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 origin = c.getSource().m_81371_();
        return new Vec3(coordinate(c, "x", origin.f_82479_), coordinate(c, "y", origin.f_82480_), coordinate(c, "z", origin.f_82481_));
    }

    private static double coordinate(CommandContext<CommandSourceStack> c, String name, double origin) throws CommandSyntaxException {
        String text = StringArgumentType.getString(c, name);
        try {
            if (text.startsWith("~")) {
                return origin + (text.length() == 1 ? 0.0D : Double.parseDouble(text.substring(1)));
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(() -> "Invalid coordinate '" + text + "'");
        }
    }

    private static ResourceLocation id(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        String text = StringArgumentType.getString(c, name);
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new CommandSyntaxException(() -> "Invalid id '" + text + "'");
        }
        return id;
    }

    /**
     * Unlike the game's /give, which refuses more than 100 stacks and accepts item NBT in braces,
     * this stub takes any count of at least 1 and only a bare item id.
     */
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = id(c, "item");
        Item item = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        if (item == null) {
            throw new CommandSyntaxException(() -> "Unknown item '" + id + "'");
        }
        List<Entity> targets = targets(c.getSource(), StringArgumentType.getString(c, "targets"));
        int given = 0;
        for (Entity target : targets) {
            if (target instanceof ServerPlayer player) {
                int left = count;
                while (left > 0) {
                    ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
                    left -= stack.m_41613_();
                    if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
                        player.m_36176_(stack, false);
                    }
                }
                given++;
            }
        }
        if (given == 0) {
            throw new CommandSyntaxException(() -> "No player was found");
        }
        // The game uses its "multiple" message when there is more than one target; this stub
        // always uses the single-target message and names the first entity listed, which may not
        // be a player.
        c.getSource().m_288197_(() -> Component.m_237110_("commands.give.success.single", count, id.toString(),
                targets.get(0).m_7755_().getString()), true);
        return given;
    }

    /**
     * Only the bare form is parsed here: the game's replace, destroy and keep modes and
     * block-entity NBT in braces after the state are not.
     */
    private static int setBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.world.level.block.state.BlockState state = blockState(StringArgumentType.getString(c, "block"));
        BlockPos pos = BlockPos.m_274446_(position(c));
        ServerLevel level = c.getSource().m_81372_();
        if (!level.m_7731_(pos, state, 3)) {
            throw new CommandSyntaxException(() -> "Could not set the block");
        }
        c.getSource().m_288197_(() -> Component.m_237110_("commands.setblock.success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /**
     * A block's id with its state's properties in brackets, as the game writes them: minecraft:oak_door[facing=south,half=upper];
     * the properties are read as a written block state's are (NbtUtils), and one the block has not, or a value it cannot take, fails.
     */
    private static net.minecraft.world.level.block.state.BlockState blockState(String text) throws CommandSyntaxException {
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_(open < 0 ? text : text.substring(0, open));
        Block block = id != null && ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        if (block == null) {
            throw new CommandSyntaxException(() -> "Unknown block '" + text + "'");
        }
        if (open < 0) return block.m_49966_();
        if (!text.endsWith("]")) throw new CommandSyntaxException(() -> "Unclosed properties in '" + text + "'");
        net.minecraft.nbt.CompoundTag properties = new net.minecraft.nbt.CompoundTag();
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            if (pair.isBlank()) continue;
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) throw new CommandSyntaxException(() -> "Unknown property '" + pair + "' of " + id);
            properties.m_128359_(kv[0].trim(), kv[1].trim());
        }
        net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtUtils.m_129202_(block.m_49966_());
        tag.m_128365_("Properties", properties);
        net.minecraft.world.level.block.state.BlockState state = net.minecraft.nbt.NbtUtils.m_247651_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), tag);
        net.minecraft.nbt.CompoundTag read = net.minecraft.nbt.NbtUtils.m_129202_(state).m_128469_("Properties");
        for (String key : properties.m_128431_()) {
            if (!properties.m_128461_(key).equals(read.m_128461_(key))) {
                throw new CommandSyntaxException(() -> "Unknown property or value '" + key + "=" + properties.m_128461_(key) + "' of " + id);
            }
        }
        return state;
    }

    /** fill x1 y1 z1 x2 y2 z2 BLOCK [hollow]: the box gets the block (hollow: its shell does and its inside turns to air). */
    private static int fill(CommandContext<CommandSourceStack> c, boolean hollow) throws CommandSyntaxException {
        // The game's /fill refuses a box above its block-count limit, also offers destroy, keep,
        // outline and replace modes, and fails when no block changed; this stub has no limit, has
        // only hollow, and reports success even with a count of 0.
        Vec3 origin = c.getSource().m_81371_();
        net.minecraft.world.level.block.state.BlockState state = blockState(StringArgumentType.getString(c, "block"));
        int x1 = (int) Math.floor(coordinate(c, "x", origin.f_82479_)), y1 = (int) Math.floor(coordinate(c, "y", origin.f_82480_));
        int z1 = (int) Math.floor(coordinate(c, "z", origin.f_82481_)), x2 = (int) Math.floor(coordinate(c, "x2", origin.f_82479_));
        int y2 = (int) Math.floor(coordinate(c, "y2", origin.f_82480_)), z2 = (int) Math.floor(coordinate(c, "z2", origin.f_82481_));
        int minX = Math.min(x1, x2), minY = Math.min(y1, y2), minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2), maxY = Math.max(y1, y2), maxZ = Math.max(z1, z2);
        ServerLevel level = c.getSource().m_81372_();
        net.minecraft.world.level.block.state.BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean shell = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
                    if (level.m_7731_(new BlockPos(x, y, z), !hollow || shell ? state : air, 3)) count++;
                }
            }
        }
        int filled = count;
        c.getSource().m_288197_(() -> Component.m_237110_("commands.fill.success", filled), true);
        return filled;
    }

    /** execute if block x y z BLOCK: whether the source's level holds that block there ("Test passed", else it fails). */
    private static int ifBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = id(c, "block");
        Block block = ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        if (block == null) {
            throw new CommandSyntaxException(() -> "Unknown block '" + id + "'");
        }
        // Only the block is compared, unlike the game's block predicate, which also checks any
        // given state properties, NBT and block tags; a written state such as stone[...] does not
        // parse as an id here.
        if (c.getSource().m_81372_().m_8055_(BlockPos.m_274446_(position(c))).m_60734_() != block) {
            throw new CommandSyntaxException(() -> "Test failed");
        }
        c.getSource().m_288197_(() -> Component.m_237115_("commands.execute.conditional.pass"), false);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        return summon(c, pos, new net.minecraft.nbt.CompoundTag());
    }

    /**
     * As the game's summon: the type creates the entity, which loads the NBT given after the position (e.g. its Motion),
     * a mob given none is finalized with the COMMAND reason, then it joins the level.
     */
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos, net.minecraft.nbt.CompoundTag nbt) throws CommandSyntaxException {
        // Unlike the game's summon, this stub neither checks that the position lies in the world's
        // bounds nor spawns passengers from the NBT, and its success message adds the numeric
        // entity id to the name.
        ResourceLocation id = id(c, "entity");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        if (type == null) {
            throw new CommandSyntaxException(() -> "Unknown entity '" + id + "'");
        }
        ServerLevel level = c.getSource().m_81372_();
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            throw new CommandSyntaxException(() -> "Unable to summon entity");
        }
        if (!nbt.m_128456_()) {
            entity.m_20258_(nbt);
        }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob && nbt.m_128456_()) {
            mob.m_6518_(level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_7967_(entity)) {
            throw new CommandSyntaxException(() -> "Unable to summon entity");
        }
        c.getSource().m_288197_(() -> Component.m_237110_("commands.summon.success", entity.m_7755_().getString() + " (id " + entity.m_19879_() + ")"), true);
        return 1;
    }

    /** data get block X Y Z [PATH]: the saved data of the block entity there (saveWithFullMetadata), or the part a path names. */
    private static int dataGetBlock(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        BlockPos pos = BlockPos.m_274446_(position(c));
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = c.getSource().m_81372_().m_7702_(pos);
        if (blockEntity == null) {
            throw new CommandSyntaxException(() -> "The target block is not a block entity");
        }
        String shown = at(blockEntity.m_187480_(), path).toString();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.data.block.query", pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), shown), false);
        return 1;
    }

    /** As the game's /tp targets x y z [yaw pitch]: each target moves there, turned that way when the rotation is given. */
    private static int teleport(CommandContext<CommandSourceStack> c, boolean rotation) throws CommandSyntaxException {
        // The game's /tp refuses positions outside the world's bounds and also accepts a
        // destination entity or a facing clause; this stub takes coordinates with an optional
        // rotation only.
        Vec3 pos = position(c);
        List<Entity> targets = targets(c.getSource(), StringArgumentType.getString(c, "targets"));
        for (Entity target : targets) {
            // The game takes a relative yaw or pitch from the source's rotation and clamps pitch
            // to -90..90; this stub offsets from each target's own rotation and does not clamp.
            float yaw = rotation ? (float) coordinate(c, "yaw", target.m_146908_()) : target.m_146908_();
            float pitch = rotation ? (float) coordinate(c, "pitch", target.m_146909_()) : target.m_146909_();
            ServerLevel to = c.getSource().m_81372_();
            // As the game's teleport: Forge's command-teleport event may cancel the move or change its target.
            net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand event =
                    net.minecraftforge.event.ForgeEventFactory.onEntityTeleportCommand(target, pos.f_82479_, pos.f_82480_, pos.f_82481_);
            if (event.isCanceled()) {
                continue;
            }
            Vec3 at = new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            if (target.m_9236_() != to && target instanceof net.minecraft.server.level.ServerPlayer player) {
                // Into the source's level (e.g. after /execute in), as the game's teleport does.
                player.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            } else if (target.m_9236_() != to) {
                target.m_264318_(to, at.f_82479_, at.f_82480_, at.f_82481_, java.util.Set.of(), yaw, pitch);
            } else {
                target.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            }
        }
        // As in give, the single-target message naming the first target is used even when several
        // entities moved, where the game switches to its multiple-target message.
        c.getSource().m_288197_(() -> Component.m_237110_("commands.teleport.success.location.single",
                targets.get(0).m_7755_().getString(), pos.f_82479_, pos.f_82480_, pos.f_82481_), true);
        return targets.size();
    }

    private static int kill(CommandSourceStack source, List<Entity> targets) throws CommandSyntaxException {
        if (targets.isEmpty() || targets.get(0) == null) {
            throw new CommandSyntaxException(() -> "No entity was found");
        }
        for (Entity target : targets) {
            target.m_6074_();
        }
        source.m_288197_(() -> targets.size() == 1
                ? Component.m_237110_("commands.kill.success.single", targets.get(0).m_7755_().getString())
                : Component.m_237110_("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }

    /**
     * The entities a target names: a player's name, @s, @p, @a, @e, or @e[OPTIONS] with type=ID, sort=nearest (from the
     * source's position, other levels last) and limit=N, e.g. @e[type=ID,sort=nearest,limit=1].
     */
    static List<Entity> targets(CommandSourceStack source, String text) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        java.util.Map<String, String> options = new java.util.HashMap<>();
        if (text.startsWith("@e[") && text.endsWith("]")) {
            // Options other than type, sort and limit are silently ignored here, where the game's
            // selector parser rejects unknown options; type also takes no tag (#) or negation (!).
            for (String option : text.substring(3, text.length() - 1).split(",")) {
                if (option.indexOf('=') > 0) options.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
            }
        }
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        if (text.equals("@s")) {
            found.add(source.m_81373_());
        } else if (text.equals("@p") || text.equals("@a")) {
            // The game's @p picks the player nearest the source; this stub takes the first player
            // in the server's list.
            found.addAll(text.equals("@p") ? players.subList(0, Math.min(1, players.size())) : players);
        } else if (text.startsWith("@e")) {
            String type = options.get("type");
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                for (Entity entity : new ArrayList<>(level.entities())) {
                    if (!entity.m_213877_() && (type == null
                            || String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())).equals(ResourceLocation.m_135820_(type) + ""))) {
                        found.add(entity);
                    }
                }
                if (type == null) {
                    for (ServerPlayer player : players) {
                        if (player.m_9236_() == level && !found.contains(player)) {
                            found.add(player);
                        }
                    }
                }
            }
        } else {
            for (ServerPlayer player : players) {
                // Names are compared case-sensitively here, unlike the game's player lookup by
                // name, which ignores case.
                if (player.m_36316_().getName().equals(text)) {
                    found.add(player);
                }
            }
        }
        if ("nearest".equals(options.get("sort"))) {
            found.sort(java.util.Comparator.comparingDouble(entity -> entity.m_9236_() == source.m_81372_()
                    ? entity.m_20238_(source.m_81371_()) : Double.MAX_VALUE));
        }
        if (options.containsKey("limit")) {
            found = new ArrayList<>(found.subList(0, Math.min(found.size(), Integer.parseInt(options.get("limit")))));
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException(() -> "No entity was found");
        }
        return found;
    }
}
