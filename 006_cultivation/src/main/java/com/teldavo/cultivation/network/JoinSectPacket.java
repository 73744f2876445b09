/*
 * Handles, on the server, a player's request to join the sect of a wandering cultivator NPC named
 * by entity id. The queued work checks, in this order, that the target is a living cultivator
 * within the distance limit with the MASTER or ELDER role, that its sect exists and is not
 * destroyed, that an elder is still listed in the sect's records, and that the player is not an
 * enemy of the sect. Elders admit players through SectSavedData's elder path and masters through a
 * direct join after membership and housing checks. Every success resyncs the player's capability
 * data and reopens the sect screen with a new snapshot.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Join request sent at a nearby, living sect master or elder NPC. */
public class JoinSectPacket {
    /**
     * Only names the target: the server looks up the live entity from this id and runs every check
     * against that entity.
     */
    private final int masterEntityId;

    public JoinSectPacket(int masterEntityId) {
        this.masterEntityId = masterEntityId;
    }

    /**
     * Writes one int that decode reads back, so the two must stay in step.
     */
    public static void encode(JoinSectPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.masterEntityId);
    }

    public static JoinSectPacket decode(FriendlyByteBuf buf) {
        return new JoinSectPacket(buf.m_130242_());
    }

    public static void handle(JoinSectPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // World and saved-data access below runs as queued work on the main server thread, not on
        // the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A missing sender means there is no server player to act for, so nothing happens.
            if (player == null) return;

            Entity entity = player.m_284548_().m_6815_(msg.masterEntityId);
            // A wrong entity type, a dead NPC or a value above 100.0 all give the same master_only
            // reply, so the client cannot tell which check failed.
            if (!(entity instanceof WanderingCultivatorEntity master)
                || !master.m_6084_()
                || player.m_20280_(master) > 100.0D) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sect.join.master_only"), true);
                return;
            }
            SectRole masterRole = master.getSectRole();
            // A cultivator with any other role cannot admit players, even when it belongs to a
            // sect.
            if (masterRole != SectRole.MASTER && masterRole != SectRole.ELDER) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sect.join.master_only"), true);
                return;
            }

            var data = SectSavedData.get(player.m_284548_());
            String sectId = master.getSectId();
            // A blank id means the NPC has no sect. An id missing from saved data, or one marked
            // destroyed, is refused too, so NPCs left over from a wiped sect cannot admit anyone.
            if (sectId.isBlank() || data.byId(sectId).isEmpty() || data.isSectDestroyed(sectId)) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sect.join.no_sect"), true);
                return;
            }
            // An elder must still be on the sect's NPC roster under its UUID with the ELDER role.
            // An NPC whose own role field says ELDER but who is not on the roster is treated as
            // having no sect.
            if (masterRole == SectRole.ELDER
                && !data.hasNpcMemberWithRole(sectId, master.m_20148_(), SectRole.ELDER)) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sect.join.no_sect"), true);
                return;
            }

            // Hostility is checked before either admission path, so an enemy gets no membership
            // changes at all.
            if (data.isEnemyOf(player, sectId)) {
                player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.sect.join.hostile", master.getSectNameComponent()), true);
                return;
            }

            if (masterRole == SectRole.ELDER) {
                SectSavedData.ElderJoinResult result = data.joinOrMentorPlayerThroughElder(
                    player, sectId, master.m_20148_());
                // Cases that return skip the sync and screen refresh below. POLICY_MENTORED,
                // JOINED_SERVANT_GATE, JOINED_OUTER_DISCIPLE and PROMOTED_SERVANT only show a
                // message and then go on to them.
                switch (result) {
                    case REJECTED_GATE -> {
                        player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.sect.join.elder_gate_refused",
                            master.getCultivatorName()), true);
                        return;
                    }
                    case HOUSING_FULL -> {
                        player.m_5661_(Component.m_237115_("sect_core.housing_full"), true);
                        return;
                    }
                    case POLICY_MENTORED -> player.m_5661_(Component.m_237115_(
                        "sect_governance.policy_mentored"), true);
                    case JOINED_SERVANT_GATE -> player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.sect.join.elder_gate_servant",
                        master.getCultivatorName()), true);
                    case ALREADY_MEMBER -> {
                        player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.sect.join.already_member"), true);
                        return;
                    }
                    case INVALID -> {
                        player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.sect.join.no_sect"), true);
                        return;
                    }
                    case JOINED_OUTER_DISCIPLE, PROMOTED_SERVANT -> player.m_5661_(
                        Component.m_237110_(
                            "message.teldavo_cultivation.sect.mentor.accepted",
                            master.getCultivatorName()), true);
                }
            } else {
                // Checks membership without a sect id, so a player already registered in any sect
                // is refused here.
                if (data.isRegisteredMember(player)) {
                    player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sect.join.already_member"), true);
                    return;
                }
                // Housing is checked for this player's UUID before joinPlayer, so a full sect
                // refuses without changing any data.
                if (!data.housingAllowsAdmission(sectId, player.m_20148_())) {
                    player.m_5661_(Component.m_237115_("sect_core.housing_full"), true);
                    return;
                }
                data.joinPlayer(player, sectId);
                player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.sect.joined", master.getSectNameComponent()), true);
            }
            // Runs only on the paths that did not return: the master join and the four elder
            // outcomes that go on.
            CapabilityEvents.syncToClient(player);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenSectScreenPacket(data.snapshot(player, master)));
        });
        // Marked handled at once, even though the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
