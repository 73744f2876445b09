/*
 * Routes Tianji snapshot packets on the client by their kind number, and does nothing unless a
 * player and a level are loaded. Kind 0 carries session state: it updates an open TianjiScreen for
 * the same session or opens a new one. Kind 1 opens a dialogue about a delivered page. Kind 2
 * copies visible age and bone values onto a known entity's persistent data.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiSnapshotPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class TianjiClient {
    private TianjiClient() {
    }

    public static void receive(TianjiSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        CompoundTag data = packet.data();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        if (packet.kind() == 0 && data.m_128403_("Session")) {
            // An update for a different session, or with no screen open, is dropped unless it
            // carries the Opening flag.
            if (minecraft.f_91080_ instanceof TianjiScreen screen && screen.session().equals(data.m_128342_("Session"))) {
                screen.receive(data);
            } else if (data.m_128471_("Opening")) {
                UUID session = data.m_128342_("Session");
                // The callback captures this session id, so every action from the screen is tagged
                // with the session it was opened for.
                minecraft.m_91152_(new TianjiScreen(data, (board, mode) -> ModNetwork.CHANNEL.sendToServer(
                        new TianjiActionPacket(0, 0, session, board, mode))));
            }
        } else if (packet.kind() == 1 && data.m_128403_("PageId")) {
            UUID page = data.m_128342_("PageId");
            // Name is stored as serialized component JSON; a null parse falls back to an empty
            // component.
            Component name = Component.Serializer.m_130701_(data.m_128461_("Name"));
            int entityId = data.m_128451_("Entity");
            minecraft.m_91152_(new SectJoinDialogueScreen(entityId, new SectJoinDialogueScreen.Conversation(
                    page,
                    name == null ? Component.m_237119_() : name,
                    Component.m_237115_("tianji.envoy"),
                    Component.m_237115_("tianji.delivery_dialogue"),
                    List.of(Component.m_237115_("tianji.return_to_tray"),
                            Component.m_237115_("tianji.refuse_page")),
                    answer -> {
                        // Only answer 2 sends anything (action 3 with the entity id and page id);
                        // any other answer closes the dialogue silently.
                        if (answer == 2) {
                            ModNetwork.CHANNEL.sendToServer(new TianjiActionPacket(
                                    3, entityId, page, "", 0));
                        }
                    })));
        } else if (packet.kind() == 2) {
            Entity npc = minecraft.f_91073_.m_6815_(data.m_128451_("Entity"));
            // An entity id not present in the client level is skipped without error.
            if (npc != null) {
                npc.getPersistentData().m_128356_("TianjiVisibleAge", data.m_128454_("Age"));
                npc.getPersistentData().m_128356_("TianjiVisibleBone", data.m_128454_("Bone"));
            }
        }
    }
}
