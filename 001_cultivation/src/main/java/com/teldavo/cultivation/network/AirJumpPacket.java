/*
 * Lets a player make up to three extra jumps in mid-air. The packet carries no data; the server
 * handler runs on the main thread and stops at the first failing check. It checks the sender, the
 * soul-hook action lock, either active dash, the divine stride effect and its level, the m_20096_
 * test and a per-player counter in persistent data. When every check passes, it replaces the
 * motion's middle component with 0.42, raises the counter, and plays a sound and twelve particles
 * at the player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S：空中再按空格触发空中跳跃。
 */
public class AirJumpPacket {

    public AirJumpPacket() {}

    /**
     * Nothing is written because the packet's arrival is the whole request.
     */
    public static void encode(AirJumpPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static AirJumpPacket decode(FriendlyByteBuf buf) {
        return new AirJumpPacket();
    }

    public static void handle(AirJumpPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Queuing moves the checks and motion change off the network thread and onto the server
        // thread, where changing the player is expected.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The lock and dash checks come first, so a locked or dashing player never uses up a
            // jump.
            if (SoulHookHandler.isActionLocked(player)) return;
            if (BloodShadowDashHandler.isDashing(player) || FlameDashHandler.isDashing(player)) return;
            // 神行效果等级 3 以上才可空中跳跃，最多连续 3 次
            var e = player.m_21124_(ModEffects.DIVINE_STRIDE.get());
            if (e == null) return;
            if (e.m_19564_() < 3) return;
            if (player.m_20096_()) return;
            int used = player.getPersistentData().m_128451_("xc_air_jumps_used");
            // Counter values 0, 1 and 2 pass, so three air jumps are allowed. Landing resets it
            // (AirJumpLandingHandler).
            if (used >= 3) return;
            // The first and third components of the current motion are kept, so the player's
            // sideways momentum survives the jump.
            Vec3 v = player.m_20184_();
            player.m_20334_(v.f_82479_, 0.42, v.f_82481_);
            player.f_19864_ = true;
            player.f_19789_ = 0f;
            // The counter is written only after every check has passed, so a rejected request
            // never counts toward the three jumps.
            player.getPersistentData().m_128405_("xc_air_jumps_used", used + 1);
            // This cast holds because the sender is a ServerPlayer handled on the server side.
            ServerLevel sl = (ServerLevel) player.m_9236_();
            sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12230_, SoundSource.PLAYERS, 0.6f, 1.6f);
            sl.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                    12, 0.4, 0.05, 0.4, 0.05);
        });
        ctx.setPacketHandled(true);
    }
}
