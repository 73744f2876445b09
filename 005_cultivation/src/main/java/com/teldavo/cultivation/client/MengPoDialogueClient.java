/*
 * Opens the reincarnation dialogue for the entity with the given id as a SectJoinDialogueScreen
 * conversation, with one choice per ReincarnationPath value. Each choice label adds the heaven
 * counter, a point cost or nothing. The ready flag and canChoose together decide both whether a
 * choice is enabled and whether picking it sends a MengPoReincarnationChoicePacket carrying the id
 * and nonce. A third callback builds the tooltip lines for a choice.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPath;
import com.teldavo.cultivation.network.MengPoReincarnationChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MengPoDialogueClient {
    private MengPoDialogueClient() {}

    public static void open(int id, UUID nonce, boolean ready, long points, long total) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing without both a local player and a client level.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        ReincarnationPath[] paths = ReincarnationPath.values();
        // The heaven label caps both figures at 10, so total 14 with 3 points shows 10 and 3.
        minecraft.m_91152_(new SectJoinDialogueScreen(id, new SectJoinDialogueScreen.Conversation(nonce,
                Component.m_237115_("entity.teldavo_cultivation.meng_po"),
                Component.m_237115_("mengpo.reincarnation.button"),
                Component.m_237110_("mengpo.points.balance", points, total)
                        .m_130946_(" · ").m_7220_(Component.m_237115_(ready ? "mengpo.reincarnation.subtitle" : "mengpo.reincarnation.drink_first")),
                Arrays.stream(paths).map(path -> path.displayName().m_6881_().m_7220_(path == ReincarnationPath.HEAVEN
                        ? Component.m_237110_("mengpo.points.heaven_choice", Math.min(total, 10L), Math.min(points, 10L))
                        : path.available() ? Component.m_237110_("mengpo.points.choice_cost", path.pointCost())
                        : Component.m_237119_())).toList(), action -> {
            // Actions are 1-based: action 1 maps to paths[0], and values outside 1 to paths.length
            // are ignored.
            if (action < 1 || action > paths.length) return;
            // Checks again with the values passed to open before sending, matching the enable test
            // in the next callback.
            if (ready && paths[action - 1].canChoose(points, total)) ModNetwork.CHANNEL.sendToServer(new MengPoReincarnationChoicePacket(id,
                            nonce, paths[action - 1].id()));
        }, action -> action >= 1 && action <= paths.length && ready && paths[action - 1].canChoose(points, total),
        action -> {
            // Tooltip order: gold name and description; cost and reward for available paths; the
            // heaven requirement in green or red by canChoose; and a grey reminder when not ready.
            ReincarnationPath path = paths[action - 1];
            java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
            lines.add(path.displayName().m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD));
            lines.add(path.description());
            if (path.available()) {
                lines.add(Component.m_237110_("mengpo.points.cost", path.pointCost(), points));
                lines.add(Component.m_237115_("mengpo.points.reward"));
            }
            if (path == ReincarnationPath.HEAVEN) lines.add(Component.m_237110_("mengpo.points.heaven", total, points)
                    .m_130940_(path.canChoose(points, total) ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED));
            if (!ready) lines.add(Component.m_237115_("mengpo.reincarnation.drink_first")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
            return lines;
        })));
    }
}
