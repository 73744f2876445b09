package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.TickEvent;
import com.teldavo.cultivation.TeldavoCultivationMod;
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
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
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

    /**
     * Sends the player's sense out: a shell grows from where the player stands by
     * {@link #WAVE_BLOCKS_PER_TICK} each tick up to the reach, revealing what it passes (see
     * {@link #advanceScan}). A new scan replaces the player's running one. Returns how many living
     * things are within reach now.
     */
    public static int singleScan(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        double reach = reach(player);
        Scan scan = new Scan(level.m_46472_(), player.m_20182_(), level.m_46467_(), reach);
        for (net.minecraft.world.entity.Entity entity : level.m_6443_(
                com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity.class,
                new AABB(scan.center, scan.center).m_82400_(reach),
                attachment -> player.m_20148_().equals(attachment.ownerUuid())
                        && attachment.m_20182_().m_82557_(scan.center) <= reach * reach)) {
            scan.attachments.add(entity.m_20148_());
        }
        SCANS.put(player.m_20148_(), scan);
        projectionReveals = 0;
        projectionRevealHints = 0;
        int inReach = 0;
        for (LivingEntity target : around(level, player.m_20182_(), reach)) {
            if (target != player) inReach++;
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.divine_sense.scan", inReach), true);
        advanceScan(level, player, level.m_46467_());
        return inReach;
    }

    /** How fast the sense's shell grows, blocks per tick. */
    static final double WAVE_BLOCKS_PER_TICK = 0.5D;
    /** How long a scan stays the player's active scan, ticks. */
    static final int SCAN_TICKS = REVEAL_TICKS;

    /** One running scan: where it started, how far it reaches and what it has met so far. */
    private static final class Scan {
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        final Vec3 center;
        final long startTick;
        final double reach;
        final Set<Integer> revealedIds = ConcurrentHashMap.newKeySet();
        final Set<Integer> revealedProjectionIds = ConcurrentHashMap.newKeySet();
        /** The scanner's own talisman attachments within reach when the scan began (fixed). */
        final Set<UUID> attachments = ConcurrentHashMap.newKeySet();

        Scan(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, Vec3 center,
             long startTick, double reach) {
            this.dimension = dimension;
            this.center = center;
            this.startTick = startTick;
            this.reach = reach;
        }

        double radiusAt(long now) {
            return Math.min(reach, Math.max(0L, now - startTick) * WAVE_BLOCKS_PER_TICK);
        }
    }

    /** Scanner → its running scan. */
    private static final Map<UUID, Scan> SCANS = new ConcurrentHashMap<>();
    private static int projectionReveals;
    private static int projectionRevealHints;

    /**
     * Grows the player's shell to its radius at {@code now}: living things it reaches glow, a soul
     * out of its body (an ordinary projection, never a trial's) is revealed once, and each of the
     * scanner's attachments it reaches is offered the wave once.
     */
    static void advanceScan(ServerLevel level, ServerPlayer player, long now) {
        Scan scan = player == null ? null : SCANS.get(player.m_20148_());
        if (scan == null || !scan.dimension.equals(level.m_46472_())) return;
        double radius = scan.radiusAt(now);
        for (LivingEntity target : collectReachedLivingEntities(level, player, scan.center, radius, scan.revealedIds)) {
            scan.revealedIds.add(target.m_19879_());
            reveal(target);
            if (target instanceof ServerPlayer projecting && NascentSoulOutOfBodyHandler.isStandardProjection(projecting)
                    && scan.revealedProjectionIds.add(projecting.m_19879_())) {
                revealProjection(level, player, projecting, scan.center);
            }
        }
        for (UUID id : new java.util.ArrayList<>(scan.attachments)) {
            Entity entity = level.m_8791_(id);
            if (entity == null || entity.m_213877_()) {
                scan.attachments.remove(id);
            } else if (entity.m_20182_().m_82557_(scan.center) <= radius * radius
                    && entity instanceof com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity attachment) {
                attachment.offerDivineSenseWave(player.m_20148_());
                scan.attachments.remove(id);
            }
        }
        if (now - scan.startTick >= SCAN_TICKS) SCANS.remove(player.m_20148_(), scan);
    }

    public static void advanceScanForGameTest(ServerLevel level, ServerPlayer player, long now) {
        advanceScan(level, player, now);
    }

    public static Set<Integer> revealedProjectionIdsForGameTest(UUID scanner) {
        Scan scan = SCANS.get(scanner);
        return scan == null ? Set.of() : Set.copyOf(scan.revealedProjectionIds);
    }

    public static int projectionRevealsForGameTest() {
        return projectionReveals;
    }

    public static int projectionRevealHintsForGameTest() {
        return projectionRevealHints;
    }

    public static int activeScanCountForGameTest() {
        return SCANS.size();
    }

    /** How many of the scanner's attachments its running scan still holds. */
    public static int attachmentSnapshotSizeForGameTest(UUID scanner) {
        Scan scan = SCANS.get(scanner);
        return scan == null ? 0 : scan.attachments.size();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SCANS.isEmpty()) return;
        for (UUID id : new java.util.ArrayList<>(SCANS.keySet())) {
            Scan scan = SCANS.get(id);
            ServerLevel scanLevel = scan == null ? null : event.getServer().m_129880_(scan.dimension);
            // The scanner is looked up in its scan's level first: a player placed straight into a level is not on the player list.
            ServerPlayer player = scanLevel != null && scanLevel.m_46003_(id) instanceof ServerPlayer inLevel
                    ? inLevel : event.getServer().m_6846_().m_11259_(id);
            if (player == null) {
                SCANS.remove(id);
                continue;
            }
            advanceScan(player.m_284548_(), player, player.m_284548_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SCANS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SCANS.clear();
        TRIAL_REVEALED.clear();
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
        projectionReveals++;
        projecting.m_5661_(Component.m_237115_("message.teldavo_cultivation.divine_sense.projection_sensed"), true);
        projectionRevealHints++;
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
