/*
 * Registers an admin command whose get branch reports a player's physique and whose set branch
 * replaces it. The set branch offers each physique id as a suggestion. It then passes the typed
 * word through parse, which normalizes it and matches it against the enum ids, and then through
 * apply, which swaps the value in the player's cultivation data and syncs the change to that
 * client. Both handlers return 1 on success and 0 when the id is unknown or the player has no
 * cultivation data.
 */
package com.teldavo.cultivation.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 管理员命令 {@code /teldavo_physique}：查看（get）或设定（set）玩家的体质（{@link Physique}），
 * 需权限等级 2。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PhysiqueCommand {

    public static final String ROOT = "teldavo_physique";

    /** physique 参数联想：{@link Physique#values()} 的各 id。 */
    private static final SuggestionProvider<CommandSourceStack> PHYSIQUE_IDS = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(Physique.values()).map(Physique::id), builder);

    private PhysiqueCommand() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The permission requirement sits on the root node, so both get and set inherit it; set
        // additionally needs the physique word after the player.
        event.getDispatcher().register(Commands.m_82127_(ROOT)
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> get(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("physique", StringArgumentType.word())
                                        .suggests(PHYSIQUE_IDS)
                                        .executes(ctx -> set(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "physique")))))));
    }

    /** 解析 physique id（去空白、转小写后比对）；null 或未知返 empty（命令用它报 unknown）。 */
    public static Optional<Physique> parse(String id) {
        if (id == null) return Optional.empty();
        // Lowercasing with Locale.ROOT keeps matching independent of the server locale; for
        // example " Foo " becomes "foo" before comparison.
        String key = id.trim().toLowerCase(Locale.ROOT);
        // findFirst returns the earliest constant in declaration order, so if two constants shared
        // an id the later one could never be selected.
        return Arrays.stream(Physique.values()).filter(p -> p.id().equals(key)).findFirst();
    }

    public static String availableIds() {
        // Ids are joined in enum declaration order, separated by ", ", for the unknown-id error
        // message.
        return Arrays.stream(Physique.values()).map(Physique::id).collect(Collectors.joining(", "));
    }

    /**
     * 把 {@code target} 的体质设为 {@code physique}，同步给客户端并返回旧体质；
     * 修仙数据不存在或 {@code physique} 为空时返回空 Optional。
     */
    public static Optional<Physique> apply(ServerPlayer target, Physique physique) {
        CultivationData data = CultivationCapability.get(target).orElse(null);
        // Returning here, before any mutation, means a missing data object leaves the player
        // untouched and triggers no sync.
        if (data == null || physique == null) return Optional.empty();
        // The old value is read before overwriting so the caller can report the transition;
        // setting the same physique again still writes and syncs.
        Physique old = data.getPhysique();
        data.setPhysique(physique);
        CapabilityEvents.syncToClient(target);
        return Optional.of(old);
    }

    private static int get(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        CultivationData data = CultivationCapability.get(target).orElse(null);
        // A player without cultivation data yields 0 with no message to the sender.
        if (data == null) return 0;
        Physique physique = data.getPhysique();
        src.m_288197_(() -> Component.m_237110_("command.teldavo_cultivation.physique.get",
                target.m_5446_(), Component.m_237115_(physique.translationKey())), false);
        return 1;
    }

    private static int set(CommandSourceStack src, ServerPlayer target, String id) throws CommandSyntaxException {
        Optional<Physique> pick = parse(id);
        if (pick.isEmpty()) {
            // The raw, unnormalized input is echoed back alongside the list of valid ids.
            src.m_81352_(Component.m_237110_("command.teldavo_cultivation.physique.unknown",
                    id, availableIds()));
            return 0;
        }
        Optional<Physique> old = apply(target, pick.get());
        // Since pick is present here, an empty result can only mean the target had no cultivation
        // data.
        if (old.isEmpty()) return 0;
        src.m_288197_(() -> Component.m_237110_("command.teldavo_cultivation.physique.set",
                        target.m_5446_(), Component.m_237115_(old.get().translationKey()),
                        Component.m_237115_(pick.get().translationKey())), true);
        return 1;
    }
}
