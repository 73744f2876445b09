package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.registry.ModEffects;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the shadow-step key. A player under the SHADOW_STEP effect (from the shadow
 * step pill) steps forward along the look direction, up to {@link #MAX_STEP} blocks, stopping
 * before the first block that would not leave room to stand (feet and head in air).
 */
public class ShadowStepPacket {
    /** Farthest step, in blocks. */
    static final int MAX_STEP = 8;

    public ShadowStepPacket() {}

    public static void encode(ShadowStepPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static ShadowStepPacket decode(FriendlyByteBuf buf) {
        return new ShadowStepPacket();
    }

    public static void handle(ShadowStepPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> step(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    /** Returns whether the player moved. */
    static boolean step(ServerPlayer player) {
        if (player == null || SoulHookHandler.isActionLocked(player)) return false;
        if (player.m_21124_(ModEffects.SHADOW_STEP.get()) == null) return false;
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flat.m_82553_() < 1.0E-4D) return false;
        flat = flat.m_82541_();
        Vec3 start = player.m_20182_();
        Vec3 landing = null;
        for (int i = 1; i <= MAX_STEP; i++) {
            Vec3 at = start.m_82549_(flat.m_82490_(i));
            BlockPos feet = BlockPos.m_274446_(at);
            if (!level.m_8055_(feet).m_60795_() || !level.m_8055_(feet.m_7494_()).m_60795_()) break;
            landing = at;
        }
        if (landing == null) return false;
        level.m_8767_(ParticleTypes.f_123796_, start.f_82479_, start.f_82480_ + 1.0D, start.f_82481_, 16, 0.3D, 0.5D, 0.3D, 0.02D);
        player.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        player.f_19789_ = 0.0F;
        level.m_6263_(null, landing.f_82479_, landing.f_82480_, landing.f_82481_, SoundEvents.f_12230_, SoundSource.PLAYERS, 0.6F, 0.6F);
        return true;
    }
}
