/*
 * Intercepts two ways a connected player's position changes on the server: the listener's own
 * teleport and incoming movement packets. Each looks up the player through f_9743_ and asks
 * FormationMovementGuard.denies about the target point in the player's current level from
 * m_284548_. On denial it cancels the call and notifies rejected.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.block.formation.FormationMovementGuard;

import java.util.Set;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Checks both server-side player teleports and client movement packets
 * against the formation guard. */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class FormationPlayerMovementMixin {
    /**
     * The relative flags are not consulted; x, y and z reach the guard exactly as received.
     */
    @Inject(method = { "teleport(DDDFFLjava/util/Set;)V",
            "m_9780_(DDDFFLjava/util/Set;)V" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$wardTeleport(double x, double y, double z, float yaw, float pitch,
                                          Set<RelativeMovement> relative, CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (FormationMovementGuard.denies(player, player.m_284548_(),
                new Vec3(x, y, z))) {
            ci.cancel(); FormationMovementGuard.rejected(player);
        }
    }

    @Inject(method = { "handleMovePlayer", "m_7185_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$wardPacket(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // Only act once the packet is being handled on the server thread
        if (!player.f_8924_.m_18695_()) return;
        // Each packet accessor receives the matching current coordinate (m_20185_, m_20186_,
        // m_20189_) as its argument, and the three results form the point that is checked.
        if (FormationMovementGuard.denies(player, player.m_284548_(),
                new Vec3(packet.m_134129_(player.m_20185_()),
                        packet.m_134140_(player.m_20186_()), packet.m_134146_(player.m_20189_())))) {
            // Cancelling drops the whole packet, so its rotation is discarded along with the
            // position.
            ci.cancel(); FormationMovementGuard.rejected(player);
        }
    }
}
