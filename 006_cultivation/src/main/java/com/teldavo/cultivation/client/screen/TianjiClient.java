/*
 * Routes server snapshot packets by their kind number: 0 updates or opens a board screen, 1 opens
 * a page delivery dialogue, and 2 stores visible age and bone values on an entity. Every packet is
 * dropped while the client has no player or level, and kinds other than 0 to 2 pass through with
 * no effect.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiSnapshotPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class TianjiClient {
	private TianjiClient() {
	}

	public static void receive(TianjiSnapshotPacket packet) {
		Minecraft mc = Minecraft.m_91087_();
		CompoundTag tag = packet.data();
		if (mc.f_91074_ == null || mc.f_91073_ == null) {
			return;
		}
		// Kind 0: board session snapshot
		if (packet.kind() == 0 && tag.m_128403_("Session")) {
			// A snapshot goes to the open screen only if its session id matches. Otherwise a new
			// screen opens only when the Opening flag is set, so snapshots for a board the player
			// has closed are ignored.
			if (mc.f_91080_ instanceof TianjiScreen screen && screen.session().equals(tag.m_128342_("Session"))) {
				screen.receive(tag);
			} else if (tag.m_128471_("Opening")) {
				mc.m_91152_(new TianjiScreen(tag, (board, mode) -> ModNetwork.CHANNEL.sendToServer(new TianjiActionPacket(0, 0, tag.m_128342_("Session"), board, mode))));
			}
			return;
		}
		// Kind 1: page delivery dialogue
		if (packet.kind() == 1 && tag.m_128403_("PageId")) {
			boolean welcome = tag.m_128471_("SectWelcome368");
			// A missing or unparsable name falls back to an empty component below.
			Component name = Component.Serializer.m_130701_(tag.m_128461_("Name"));
			mc.m_91152_(new SectJoinDialogueScreen(tag.m_128451_("Entity"), new SectJoinDialogueScreen.Conversation(tag.m_128342_("PageId"), name == null ? Component.m_237119_() : name,
					Component.m_237115_(welcome ? "sect_dashboard.welcome.title" : "tianji.envoy"),
					Component.m_237115_(welcome ? "sect_dashboard.welcome.body" : "tianji.delivery_dialogue"),
					List.of(Component.m_237115_("tianji.return_to_tray"), Component.m_237115_(welcome ? "sect_dashboard.welcome.later" : "tianji.refuse_page")), answer -> {
						// Only an answer value of 2 sends action 3 with the entity id and page id;
						// any other answer just leaves the dialogue.
						if (answer == 2) {
							ModNetwork.CHANNEL.sendToServer(new TianjiActionPacket(3, tag.m_128451_("Entity"), tag.m_128342_("PageId"), "", 0));
						}
					})));
			return;
		}
		// Kind 2: visible age and bone values for an entity
		if (packet.kind() == 2) {
			Entity entity = mc.f_91073_.m_6815_(tag.m_128451_("Entity"));
			// Ids that match no entity in the client level are skipped, and the values are written
			// only to the client-side entity's data.
			if (entity != null) {
				entity.getPersistentData().m_128356_("TianjiVisibleAge", tag.m_128454_("Age"));
				entity.getPersistentData().m_128356_("TianjiVisibleBone", tag.m_128454_("Bone"));
			}
		}
	}
}
