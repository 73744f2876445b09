/*
 * Inserts a Netty inbound handler into each player connection's pipeline, just before the
 * connection's own handler, so spectator teleport packets are caught before normal processing. It
 * is installed during login negotiation and again at login, and a lookup by name keeps one copy.
 * Caught packets are queued onto the server executor and judged by ProjectionTeleportGuard, while
 * other messages continue down the pipeline.
 */
package com.teldavo.cultivation.guard;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundTeleportToEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ProjectionTeleportPipeline {
    private static final String NAME = "teldavo_projection_teleport_guard";

    private ProjectionTeleportPipeline() {}

    @SubscribeEvent
    public static void negotiate(PlayerNegotiationEvent event) {
        install(event.getConnection());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer && serverPlayer.f_8906_ != null) {
            install(serverPlayer.f_8906_.f_9742_);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's notice timestamp so the guard's map keeps no entries for players who
        // have left.
        ProjectionTeleportGuard.forget(event.getEntity().m_20148_());
    }

    public static void install(Connection connection) {
        if (connection == null || connection.m_129531_() || connection.channel() == null) return;
        ChannelPipeline pipeline = connection.channel().pipeline();
        // Both events can reach the same connection, so a second install finds the handler by name
        // and stops.
        if (pipeline.get(NAME) != null) return;
        ChannelHandlerContext target = pipeline.context(connection);
        // The handler is placed relative to the connection's own handler, so without that handler
        // it has no position ahead of packet handling.
        if (target == null) throw new IllegalStateException("Missing connection handler for projection guard");
        pipeline.addBefore(target.name(), NAME, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                if (msg instanceof ServerboundTeleportToEntityPacket packet) {
                    if (connection.m_129538_() instanceof ServerGamePacketListenerImpl listener) {
                        ServerPlayer player = listener.f_9743_;
                        // channelRead runs on the Netty event loop, so the guard's decision is
                        // queued onto the player's f_8924_ executor.
                        player.f_8924_.execute(() -> {
                            // The listener can be replaced before the queued task runs, so the
                            // packet is judged only if the connection and the player both still
                            // hold the same listener.
                            if (connection.m_129538_() == listener && player.f_8906_ == listener) {
                                ProjectionTeleportGuard.handle(player, packet);
                            }
                        });
                    }
                    return; // never passed on; the guard decides on the server thread
                }
                super.channelRead(ctx, msg);
            }
        });
    }
}
