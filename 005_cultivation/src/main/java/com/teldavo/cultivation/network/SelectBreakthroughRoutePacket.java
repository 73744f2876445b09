/*
 * Lets a player save a foundation route, a golden-core route or both, sent as two ids of at most
 * 32 characters. select runs the server-side checks, writes the choice into progression data and
 * syncs the capability. It then tells the player which route was saved. handle just calls select
 * on the main thread with the sender. select is public and returns whether anything was saved, so
 * other server code can reuse it.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SelectBreakthroughRoutePacket(String foundation, String goldenCore) {
    public static void encode(SelectBreakthroughRoutePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.foundation, 32);
        buffer.m_130072_(packet.goldenCore, 32);
    }

    public static SelectBreakthroughRoutePacket decode(FriendlyByteBuf buffer) {
        return new SelectBreakthroughRoutePacket(buffer.m_130136_(32), buffer.m_130136_(32));
    }

    public static boolean select(ServerPlayer player, String foundation, String goldenCore) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState() || data.isInTribulation()) {
            return false;
        }
        // Which half of the request matters is decided by the player's stored state, not by what
        // the client sent.
        boolean requestingFoundation = data.canChooseFoundation();
        boolean requestingGold = data.getRealm() == Realm.FOUNDATION_BUILDING
                && data.getSubStage() == SubStage.PEAK;
        if (!requestingFoundation && !requestingGold) {
            return false;
        }

        // Only a stage that can be chosen now takes the client's id. The other argument passes the
        // stored selection back unchanged, and a false result from selectRoutes leaves nothing
        // synced or announced.
        if (!data.progression().selectRoutes(
                requestingFoundation ? foundation : data.progression().selectedFoundation(),
                requestingGold ? goldenCore : data.progression().selectedGoldenCore())) {
            return false;
        }
        CapabilityEvents.syncToClient(player);
        // The message names the foundation route when one was requested, and the golden-core route
        // otherwise. endless_qi gets its own text built from the next Qi layer, so layer 9 passes
        // 10. Demon-race players get BeastDaoRules names keyed by the dao's ordinal, with true for
        // golden core.
        Component route = requestingFoundation
                ? (foundation.equals("endless_qi")
                ? Component.m_237110_("progression.teldavo_cultivation.endless_route",
                QiLayerText.number(data.getQiLayer() + 1L))
                : data.getRace() == Race.DEMON
                ? BeastDaoRules.name(FoundationDao.byId(foundation).ordinal(), false)
                : Component.m_237115_(FoundationDao.byId(foundation).translationKey()))
                : data.getRace() == Race.DEMON
                ? BeastDaoRules.name(GoldenCoreDao.byId(goldenCore).ordinal(), true)
                : Component.m_237115_(GoldenCoreDao.byId(goldenCore).translationKey());
        player.m_5661_(Component.m_237110_(
                "progression.teldavo_cultivation.route_saved", route), false);
        return true;
    }

    public static void handle(SelectBreakthroughRoutePacket packet,
                              Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> select(ctx.getSender(), packet.foundation, packet.goldenCore));
        ctx.setPacketHandled(true);
    }
}
