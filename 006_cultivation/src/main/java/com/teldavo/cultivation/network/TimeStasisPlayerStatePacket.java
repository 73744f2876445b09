/*
 * Tells a client the time-stasis state of a player: the dimension, the remaining ticks and whether
 * the player is waiting in a team spar. The server calls send, which derives the waiting flag from
 * SparLedger and SparRuntime. The packet is encoded field by field and, on receipt, is handled
 * only on the client by TimeStasisClientEffects.onPlayerState.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.cultivation.arena.SparLedger;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** 向客户端同步玩家的时间冻结状态：所在维度、剩余 tick，以及是否在团队切磋中等待。 */
public record TimeStasisPlayerStatePacket(UUID player, ResourceLocation dimension, int remainingTicks,
        boolean tournamentWaiting) {
    /** 不处于比赛等待状态。 */
    public TimeStasisPlayerStatePacket(UUID player, ResourceLocation dimension, int remainingTicks) {
        this(player, dimension, remainingTicks, false);
    }

    public static void encode(TimeStasisPlayerStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.remainingTicks);
        buffer.writeBoolean(packet.tournamentWaiting);
    }

    public static TimeStasisPlayerStatePacket decode(FriendlyByteBuf buffer) {
        return new TimeStasisPlayerStatePacket(buffer.m_130259_(), buffer.m_130281_(),
                buffer.m_130242_(), buffer.readBoolean());
    }

    /** 仅在客户端交给时间冻结效果处理。 */
    public static void handle(TimeStasisPlayerStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the client effects only on the client distribution, so nothing happens
        // elsewhere.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TimeStasisClientEffects.onPlayerState(packet)));
        context.setPacketHandled(true);
    }

    /** 发送玩家当前剩余的冻结 tick；剩余大于 0、处于团队切磋且已被冻结时标记为等待。 */
    public static void send(ServerPlayer player, int remainingTicks) {
        SparLedger.Match match = SparLedger.get(player.f_8924_).match(player.m_20148_());
        // Example: 40 remaining ticks in a team match with the player frozen gives true; zero
        // ticks, no match, a non-team match or a player who is not frozen gives false.
        boolean waiting = remainingTicks > 0 && match != null && match.teamMatch()
                && SparRuntime.frozen(player);
        // Sent only to this player, carrying that player's own UUID and dimension id.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TimeStasisPlayerStatePacket(player.m_20148_(),
                        player.m_9236_().m_46472_().m_135782_(), remainingTicks, waiting));
    }
}
