package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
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
 * Client to server (server-bound only): the lotus jump, a leap off the water. A player standing in
 * water (or swimming) is thrown up as from solid ground, at most once every
 * {@link #COOLDOWN_TICKS} ticks; the horizontal momentum is kept.
 */
public class LotusJumpPacket {
    static final String LAST_TICK_KEY = "xc_lotus_jump_tick";
    static final int COOLDOWN_TICKS = 10;
    static final double LEAP_SPEED = 0.6D;

    public LotusJumpPacket() {}

    public static void encode(LotusJumpPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static LotusJumpPacket decode(FriendlyByteBuf buf) {
        return new LotusJumpPacket();
    }

    public static void handle(LotusJumpPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> leap(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    /** Returns whether the player leapt. */
    static boolean leap(ServerPlayer player) {
        if (player == null || SoulHookHandler.isActionLocked(player)) return false;
        if (BloodShadowDashHandler.isDashing(player) || FlameDashHandler.isDashing(player)) return false;
        if (!player.m_20069_()) return false;
        long now = player.m_9236_().m_46467_();
        long last = player.getPersistentData().m_128454_(LAST_TICK_KEY);
        if (last != 0L && now - last < COOLDOWN_TICKS) return false;
        Vec3 v = player.m_20184_();
        player.m_20334_(v.f_82479_, LEAP_SPEED, v.f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        player.getPersistentData().m_128356_(LAST_TICK_KEY, now);
        ServerLevel level = (ServerLevel) player.m_9236_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 0.6F, 1.2F);
        level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.1D, player.m_20189_(), 12, 0.4D, 0.05D, 0.4D, 0.05D);
        return true;
    }
}
