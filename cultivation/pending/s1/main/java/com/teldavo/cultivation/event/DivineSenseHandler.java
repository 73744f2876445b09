package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Divine Sense: the cultivator's spirit sweeps the surroundings and every living thing in reach
 * glows for a while. Reach grows with realm (16 blocks plus 8 per major rank). A void-trial
 * scan sweeps around a given point for its owner; those it revealed are hidden again when the
 * trial scan is cleared. A sweep also exposes souls wandering out of their bodies.
 */
public final class DivineSenseHandler {
    private DivineSenseHandler() {}

    static final int REVEAL_TICKS = 100;
    static final double TRIAL_RADIUS = 24.0D;

    /** Trial owner → entities its trial scans revealed. */
    private static final Map<UUID, Set<UUID>> TRIAL_REVEALED = new ConcurrentHashMap<>();

    public static double reach(LivingEntity caster) {
        int rank = CultivationCapability.get(caster).map(d -> d.getRealm().majorRank()).orElse(0);
        return 16.0D + 8.0D * Math.max(0, rank);
    }

    /** One sweep around the player; returns how many were revealed. */
    public static int singleScan(ServerPlayer player) {
        int revealed = 0;
        double reach = reach(player);
        for (LivingEntity target : around(player.m_284548_(), player.m_20182_(), reach)) {
            if (target == player) continue;
            reveal(target);
            if (target instanceof ServerPlayer projecting && NascentSoulOutOfBodyHandler.isStandardProjection(projecting)) {
                revealProjection(player.m_284548_(), player, projecting, player.m_20182_());
            }
            revealed++;
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.divine_sense.scan", revealed), true);
        return revealed;
    }

    /** A trial scan around center for the owner. */
    public static int startTrialScan(ServerPlayer owner, Vec3 center) {
        Set<UUID> revealed = TRIAL_REVEALED.computeIfAbsent(owner.m_20148_(), k -> ConcurrentHashMap.newKeySet());
        int count = 0;
        for (LivingEntity target : around(owner.m_284548_(), center, TRIAL_RADIUS)) {
            if (target == owner) continue;
            reveal(target);
            revealed.add(target.m_20148_());
            count++;
        }
        return count;
    }

    public static boolean hasTrialScan(ServerPlayer owner) {
        return owner != null && TRIAL_REVEALED.containsKey(owner.m_20148_());
    }

    /** Hides again whatever the owner's trial scans revealed. */
    public static void clearTrialScan(ServerPlayer owner) {
        Set<UUID> revealed = TRIAL_REVEALED.remove(owner.m_20148_());
        if (revealed == null) return;
        for (UUID id : revealed) {
            Entity entity = owner.m_284548_().m_8791_(id);
            if (entity instanceof LivingEntity living) living.m_21195_(MobEffects.f_19619_);
        }
    }

    /** The viewer's sense finds a soul out of its body: it glows and both are told. */
    public static void revealProjection(ServerLevel level, ServerPlayer viewer, ServerPlayer projecting, Vec3 from) {
        if (viewer == null || projecting == null || viewer == projecting) return;
        reveal(projecting);
        viewer.m_5661_(Component.m_237110_("message.teldavo_cultivation.divine_sense.projection_found",
                projecting.m_7755_()), false);
        projecting.m_5661_(Component.m_237115_("message.teldavo_cultivation.divine_sense.projection_sensed"), true);
    }

    private static void reveal(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, REVEAL_TICKS, 0, false, false, false));
    }

    private static java.util.List<LivingEntity> around(ServerLevel level, Vec3 center, double radius) {
        return collectReachedLivingEntities(level, null, center, radius, java.util.Set.of());
    }

    /**
     * The living entities a sweep of the given radius around center has reached, nearest first,
     * leaving out the caster and those already revealed by this sweep (by entity id).
     */
    public static java.util.List<LivingEntity> collectReachedLivingEntities(ServerLevel level, @Nullable Entity caster,
                                                                  Vec3 center, double radius,
                                                                  java.util.Set<Integer> revealedIds) {
        AABB area = new AABB(center, center).m_82400_(radius);
        java.util.List<LivingEntity> reached = new java.util.ArrayList<>(level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_() && !revealedIds.contains(e.m_19879_())
                        && e.m_20182_().m_82557_(center) <= radius * radius));
        reached.sort(java.util.Comparator.comparingDouble(e -> e.m_20182_().m_82557_(center)));
        return reached;
    }
}
