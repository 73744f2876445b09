/*
 * Saves the player's preferred foundation or golden core route so a later
 * RequestBreakthroughPacket that carries empty ids can use it. select checks player and
 * cultivation state and works out which choice page currently applies. It stores the new value
 * through selectRoutes while keeping the other saved value, then syncs the data to the client and
 * confirms the saved route in chat.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SelectBreakthroughRoutePacket(String foundation, String goldenCore) {
    /**
     * Both ids are limited to 32 characters on write and on read.
     */
    public static void encode(SelectBreakthroughRoutePacket p, FriendlyByteBuf b) { b.m_130072_(p.foundation, 32); b.m_130072_(p.goldenCore, 32); }
    public static SelectBreakthroughRoutePacket decode(FriendlyByteBuf b) { return new SelectBreakthroughRoutePacket(b.m_130136_(32), b.m_130136_(32)); }

    public static boolean select(ServerPlayer player, String foundation, String golden) {
        // Returns false for a null player or when either of the two player state checks fails, so
        // nothing is saved.
        if (player == null || !player.m_6084_() || player.m_5833_()) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // No route can be changed without cultivation data, in soul state or during a tribulation.
        if (data == null || data.isSoulState() || data.isInTribulation()) return false;
        boolean foundationPage = data.canChooseFoundation();
        boolean goldenPage = data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK;
        if (!foundationPage && !goldenPage) return false;
        // Only the active page's value is replaced; on the golden core page the saved foundation
        // is passed back unchanged, and a false result from selectRoutes stops before sync or
        // message.
        if (!data.progression().selectRoutes(
                foundationPage ? foundation : data.progression().selectedFoundation(),
                goldenPage ? golden : data.progression().selectedGoldenCore())) return false;
        CapabilityEvents.syncToClient(player);
        // When the foundation page applies it decides the message. "endless_qi" shows the next
        // layer, so qi layer 13 displays 14, and demon players get the beast dao name.
        Component route = foundationPage
                ? (foundation.equals("endless_qi")
                ? Component.m_237110_("progression.teldavo_cultivation.endless_route", data.getQiLayer() + 1L)
                : data.getRace() == Race.DEMON
                ? BeastDaoRules.name(FoundationDao.byId(foundation).ordinal(), false)
                : Component.m_237115_(FoundationDao.byId(foundation).translationKey()))
                : (data.getRace() == Race.DEMON
                ? BeastDaoRules.name(GoldenCoreDao.byId(golden).ordinal(), true)
                : Component.m_237115_(GoldenCoreDao.byId(golden).translationKey()));
        player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.route_saved", route), false);
        return true;
    }

    public static void handle(SelectBreakthroughRoutePacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The boolean result of select is ignored here, so a rejected selection sends nothing back
        // to the client.
        ctx.enqueueWork(() -> select(ctx.getSender(), p.foundation, p.goldenCore));
        ctx.setPacketHandled(true);
    }
}
