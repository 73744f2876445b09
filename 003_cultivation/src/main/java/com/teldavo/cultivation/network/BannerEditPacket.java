/*
 * Runs a one-shot edit session for a multi-piece Qingqiu banner. open records the position, the
 * block entity, its revision and a random token for the player, then sends the current text to the
 * client in a BannerOpenPacket, and the client's reply must return that token. apply consumes the
 * session and writes the text to every piece only if the player, the block and all pieces still
 * pass their checks; handle tells the player to retry on any failure.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.QingqiuBannerBlock;
import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record BannerEditPacket(UUID token, String text) {

    private record Session(BlockPos pos, QingqiuBannerBlockEntity entity,
                           long revision, UUID token, long expires) {}

    /**
     * Each player holds one session, and a new open replaces the old one, so only the latest token
     * is accepted. The weak keys let a player object be collected without an explicit remove.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    public static void open(ServerPlayer player, BlockPos pos) {
        if (player.m_284548_().m_7702_(pos)
                instanceof QingqiuBannerBlockEntity be) {
            UUID token = UUID.randomUUID();
            // The session expires 2400 units of the level's m_46467_ after opening, which apply
            // compares against.
            SESSIONS.put(player, new Session(pos.m_7949_(), be, be.revision(), token,
                    player.m_284548_().m_46467_() + 2400L));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BannerOpenPacket(token, be.text()));
        }
    }

    public static void encode(BannerEditPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.token);
        // Text is capped at 32 characters, the same limit BannerOpenPacket uses.
        b.m_130072_(p.text, 32);
    }

    public static BannerEditPacket decode(FriendlyByteBuf b) {
        return new BannerEditPacket(b.m_130259_(), b.m_130136_(32));
    }

    public static boolean apply(ServerPlayer player, UUID token, String text) {
        Session session = SESSIONS.get(player);
        if (session == null || !session.token.equals(token)) return false;
        // The session is removed before the checks, so any later failure still spends the token
        // and the player must open the banner again.
        SESSIONS.remove(player);
        ServerLevel level = player.m_284548_();
        if (!player.m_6084_() || !player.m_36326_() || player.m_5833_()
                || !level.m_46805_(session.pos) || level.m_46467_() > session.expires
                || player.m_20238_(Vec3.m_82512_(session.pos)) > 64.0D) return false;
        // Rejects when the block entity at the position was replaced or its revision has moved on
        // since open, so an edit made against stale text is dropped.
        if (level.m_7702_(session.pos) != session.entity || session.entity.revision() != session.revision) return false;
        BlockState state = level.m_8055_(session.pos);
        if (!(state.m_60734_() instanceof QingqiuBannerBlock)) return false;
        BlockPos origin = QingqiuBannerBlock.origin(session.pos, state);
        // All pieces are checked first and written only in the second loop, so one failing piece
        // leaves every piece unchanged. Each piece must allow the player through m_7966_ and must
        // hold the same state as the clicked block with PART set to its index.
        for (int part = 0; part < QingqiuBannerBlock.pieces(state); part++) {
            BlockPos piece = QingqiuBannerBlock.piece(origin,
                    state.m_61143_(QingqiuBannerBlock.f_54117_), part);
            if (!level.m_46805_(piece) || !level.m_7966_(player, piece)
                    || !level.m_8055_(piece).equals(state.m_61124_(
                    QingqiuBannerBlock.PART, part))) return false;
        }
        for (int part = 0; part < QingqiuBannerBlock.pieces(state); part++) {
            BlockPos piece = QingqiuBannerBlock.piece(origin,
                    state.m_61143_(QingqiuBannerBlock.f_54117_), part);
            if (level.m_7702_(piece)
                    instanceof QingqiuBannerBlockEntity bannerPart)
                bannerPart.setText(text);
        }
        player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.banner.saved"), true);
        level.m_5594_(null, session.pos, SoundEvents.f_12493_,
                SoundSource.BLOCKS, 0.7F, 1.0F);
        return true;
    }

    public static void handle(BannerEditPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null && !apply(player, p.token, p.text))
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.banner.retry"), true);
        });
        ctx.setPacketHandled(true);
    }
}
