// The host's part (stand-in for the game's own operator commands): /give, /setblock, /summon and /kill, plainly, in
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
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> kill(c.getSource(), List.of(c.getSource().m_81373_())))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .executes(c -> kill(c.getSource(), targets(c.getSource(), StringArgumentType.getString(c, "targets"))))));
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
        c.getSource().m_288197_(() -> Component.m_237110_("commands.give.success.single", count, id.toString(),
                targets.get(0).m_7755_().getString()), true);
        return given;
    }

    private static int setBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = id(c, "block");
        Block block = ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        if (block == null) {
            throw new CommandSyntaxException(() -> "Unknown block '" + id + "'");
        }
        BlockPos pos = BlockPos.m_274446_(position(c));
        ServerLevel level = c.getSource().m_81372_();
        if (!level.m_7731_(pos, block.m_49966_(), 3)) {
            throw new CommandSyntaxException(() -> "Could not set the block");
        }
        c.getSource().m_288197_(() -> Component.m_237110_("commands.setblock.success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /** As the game's summon: the type creates the entity, a mob is finalized with the COMMAND reason, then it joins the level. */
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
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
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_7967_(entity)) {
            throw new CommandSyntaxException(() -> "Unable to summon entity");
        }
        c.getSource().m_288197_(() -> Component.m_237110_("commands.summon.success", entity.m_7755_().getString() + " (id " + entity.m_19879_() + ")"), true);
        return 1;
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

    /** The entities a target names: a player's name, @s, @p, @a, @e, or @e[type=ID]. */
    static List<Entity> targets(CommandSourceStack source, String text) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        if (text.equals("@s")) {
            found.add(source.m_81373_());
        } else if (text.equals("@p") || text.equals("@a")) {
            found.addAll(text.equals("@p") ? players.subList(0, Math.min(1, players.size())) : players);
        } else if (text.startsWith("@e")) {
            String type = text.startsWith("@e[type=") && text.endsWith("]") ? text.substring(8, text.length() - 1) : null;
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
                if (player.m_36316_().getName().equals(text)) {
                    found.add(player);
                }
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException(() -> "No entity was found");
        }
        return found;
    }
}
