/*
 * Predicts where a siege block's shot will land and sends that aim point to the operating player.
 * predict moves a probe shot along its velocity under gravity. It stops at the first hit, or when
 * the path leaves loaded chunks, leaves the world border, or passes four times the weapon's range.
 * send shares one pool of 1200 simulation steps among all aim requests on a server within the same
 * server tick.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SiegeAimPacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class SiegeTrajectory {
    private SiegeTrajectory() {
    }

    public record Prediction(HitResult hit, int steps, boolean limited) {
    }

    /**
     * Weak keys let the budget entry of a server that is no longer referenced be collected.
     */
    private static final WeakHashMap<MinecraftServer, Budget> BUDGETS = new WeakHashMap<>();

    // Simulation steps shared by all predictions on one server during a single tick.
    private static final class Budget {
        int tick = -1;
        int left;
    }

    public static Prediction predict(SiegeBlockEntity block, LivingEntity operator, int budget) {
        // limited marks a prediction cut short by the step budget; a budget of 0 returns it at
        // once, with no hit.
        if (!(block.getLevel() instanceof ServerLevel level) || budget <= 0) return new Prediction(null, 0, true);
        Vec3 at = block.muzzle();
        // A muzzle in an unloaded chunk or inside a colliding block gives no hit and uses no
        // steps.
        if (!ChunkResidency.isResident(level, BlockPos.containing(at))
                || !level.getBlockState(BlockPos.containing(at)).getCollisionShape(level, BlockPos.containing(at)).isEmpty())
            return new Prediction(null, 0, false);
        SiegeShotEntity probe = new SiegeShotEntity((EntityType) SiegeContent.SHOT.get(), level);
        probe.configure(block, operator, at, block.direction());
        Vec3 velocity = probe.getDeltaMovement();
        double distance = 0;
        int limit = Math.min(600, budget);
        for (int step = 0; step < limit; step++) {
            Vec3 next = at.add(velocity);
            if (distance > block.kind().range(block.tier()) * 4 || !ChunkResidency.residentRayPrefixEnd(level, at, next).equals(next)
                    || !level.getWorldBorder().isWithinBounds(BlockPos.containing(next)))
                return new Prediction(null, step + 1, false);
            probe.setPos(at); probe.setDeltaMovement(velocity);
            HitResult hit = probe.traceHit(at, next);
            if (hit.getType() != HitResult.Type.MISS) return new Prediction(hit, step + 1, false);
            distance += next.distanceTo(at);
            at = next;
            velocity = velocity.add(0, -block.kind().gravity(), 0);
        }
        // Running all 600 steps without a hit is not limited. Stopping earlier because the budget
        // was smaller is limited.
        return new Prediction(null, limit, limit < 600);
    }

    public static void send(SiegeBlockEntity block, ServerPlayer player) {
        MinecraftServer server = player.server;
        Budget budget = BUDGETS.computeIfAbsent(server, key -> new Budget());
        // The first request in each tick refills the pool. For example, if a prediction uses 500
        // steps, 700 are left; once the pool reaches 0, later requests in that tick return no hit
        // and send a null location.
        if (budget.tick != server.getTickCount()) {
            budget.tick = server.getTickCount(); budget.left = 1200;
        }
        Prediction result = predict(block, player, budget.left);
        budget.left -= result.steps();
        HitResult hit = result.hit();
        var packet = new SiegeAimPacket(block.getBlockPos(), block.identity,
                hit == null ? null : hit.getLocation(), hit instanceof EntityHitResult);
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
