/*
 * Registers the server command tree teldavo_sect debug_perform <mode>, with one literal subcommand
 * per entry in MODES. Running a mode picks a sect-member WanderingCultivatorEntity near the
 * player's view, passes it and the mode string to SectSavedData.debugPerform, and reports the
 * returned message to the command source.
 */
package com.teldavo.cultivation.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectDebugPerformCommand {
    /**
     * LOOK_DISTANCE caps how far along the view ray a target may sit; LOOK_RADIUS both pads the
     * scan box and sets the squared cutoff of 9 used in the ray test.
     */
    private static final double LOOK_DISTANCE = 32.0;
    private static final double LOOK_RADIUS = 3.0;
    /**
     * Each string becomes its own literal and is passed unchanged as the mode to debugPerform.
     */
    private static final String[] MODES = {
            "breakthrough",
            "tribulation",
            "tribulation_fail",
            "death",
            "expedition_depart",
            "expedition_return",
            "recruit_a",
            "recruit_b",
            "meditate"
    };

    private SectDebugPerformCommand() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The requires predicate sits on the root literal, so it gates every debug_perform
        // subcommand below it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("teldavo_sect")
                .requires(source -> source.m_6761_(2));
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.m_82127_("debug_perform");
        for (String mode : MODES) {
            // The lambda captures this iteration's mode, so each literal dispatches with its own
            // string.
            debug.then(Commands.m_82127_(mode).executes(ctx -> run(ctx, mode)));
        }
        event.getDispatcher().register(root.then(debug));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String mode) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            WanderingCultivatorEntity target = findLookTarget(player);
            if (target == null) {
                ctx.getSource().m_81352_(Component.m_237115_("commands.teldavo_cultivation.sect.debug_perform.no_target"));
                return 0;
            }
            SectSavedData.TaskActionResult result = SectSavedData.get(player.m_284548_()).debugPerform(player, target, mode);
            // A changed result is sent as success with the flag true and returns 1; an unchanged
            // one has its message sent as failure and returns 0.
            if (result.changed()) {
                ctx.getSource().m_288197_(result::message, true);
                return 1;
            }
            ctx.getSource().m_81352_(result.message());
            return 0;
        } catch (Exception ex) {
            ctx.getSource().m_81352_(Component.m_237115_("commands.teldavo_cultivation.sect.debug_perform.invalid"));
            return 0;
        }
    }

    private static WanderingCultivatorEntity findLookTarget(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOOK_DISTANCE));
        // The box spans eye to end, padded by LOOK_RADIUS, so the ray test below runs only on
        // entities near that segment.
        AABB scan = new AABB(eye, end).m_82400_(LOOK_RADIUS);
        List<WanderingCultivatorEntity> candidates = level.m_6443_(WanderingCultivatorEntity.class, scan,
                npc -> npc.m_6084_() && npc.hasSectMembership());
        // Prefer the nearest NPC close to the view ray; otherwise fall back to the nearest one around the player.
        return candidates.stream()
                .filter(npc -> {
                    Vec3 toNpc = npc.m_146892_().m_82546_(eye);
                    // along is the eye-to-NPC offset projected onto look; a negative value drops
                    // NPCs behind the eye, and a value above 32 drops those past the segment end.
                    double along = toNpc.m_82526_(look);
                    if (along < 0 || along > LOOK_DISTANCE) {
                        return false;
                    }
                    Vec3 closest = eye.m_82549_(look.m_82490_(along));
                    // The NPC passes when its box, enlarged by 0.75, lies within squared distance
                    // 9 of the ray point at that projection.
                    return npc.m_20191_().m_82400_(0.75).m_272282_(closest) <= LOOK_RADIUS * LOOK_RADIUS;
                })
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElseGet(() -> level.m_6443_(WanderingCultivatorEntity.class, player.m_20191_().m_82400_(8.0),
                                npc -> npc.m_6084_() && npc.hasSectMembership())
                        .stream()
                        .min(Comparator.comparingDouble(player::m_20280_))
                        .orElse(null));
    }
}
