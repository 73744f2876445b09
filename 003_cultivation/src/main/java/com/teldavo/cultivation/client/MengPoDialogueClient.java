/*
 * Opens a Meng Po reincarnation dialogue by reusing SectJoinDialogueScreen, with one button per
 * ReincarnationPath. Three lambdas handle a click, decide whether a button is enabled, and build
 * its tooltip, and buttons are numbered from 1 so that button n maps to paths[n - 1]. A choice
 * carrying the NPC id and nonce is sent to the server only when ready is set and the path is
 * available.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPath;
import com.teldavo.cultivation.network.MengPoReincarnationChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MengPoDialogueClient {
    private MengPoDialogueClient() {}

    public static void open(int npcId, UUID nonce, boolean ready) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        ReincarnationPath[] paths = ReincarnationPath.values();
        mc.m_91152_(new SectJoinDialogueScreen(npcId, new SectJoinDialogueScreen.Conversation(
                nonce, Component.m_237115_("entity.teldavo_cultivation.meng_po"),
                Component.m_237115_("mengpo.reincarnation.button"),
                Component.m_237115_(ready ? "mengpo.reincarnation.subtitle" : "mengpo.reincarnation.drink_first"),
                Arrays.stream(paths).map(ReincarnationPath::displayName).toList(),
                button -> {
                    // Repeats the enabled test, so clicking a disabled or out-of-range button
                    // sends nothing.
                    if (button < 1 || button > paths.length || !ready || !paths[button - 1].available()) return;
                    ModNetwork.CHANNEL.sendToServer(new MengPoReincarnationChoicePacket(npcId, nonce, paths[button - 1].id()));
                },
                button -> button >= 1 && button <= paths.length && ready && paths[button - 1].available(),
                button -> {
                    ReincarnationPath path = paths[button - 1];
                    ArrayList<Component> lines = new ArrayList<>();
                    lines.add(path.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                    lines.add(path.description());
                    // When the player isn't ready, the tooltip still describes the path and adds
                    // the drink-first hint.
                    if (!ready) lines.add(Component.m_237115_("mengpo.reincarnation.drink_first")
                            .m_130940_(ChatFormatting.GRAY));
                    return lines;
                })));
    }
}
