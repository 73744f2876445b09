package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.network.DivineSenseInspectionPacket;
import com.teldavo.cultivation.network.DivineSenseScanPacket;
import com.teldavo.cultivation.network.ModNetwork;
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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * Divine Sense: the cultivator's spirit sweeps the surroundings and every living thing in reach
 * glows for a while. Reach grows with realm (16 blocks plus 8 per major rank). A void-trial
 * scan sweeps around a given point for its owner; those it revealed are hidden again when the
 * trial scan is cleared. A sweep also exposes souls wandering out of their bodies. The caster's
 * client hears what the scan found, and while it runs, who the caster looks at.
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
        sendScan(player, level, scan.center, reach);
        advanceScan(level, player, level.m_46467_());
        return inReach;
    }

    /**
     * Tells the caster's client what its sense finds within reach, for {@link #REVEAL_TICKS}: the
     * living things, the storage blocks (block entities that hold items) and the cultivation fruits
     * of the loaded chunks. Divine Sense has no cooldown, so the countdown's cooldown is 0.
     */
    private static void sendScan(ServerPlayer player, ServerLevel level, Vec3 center, double reach) {
        java.util.List<Integer> entityIds = new java.util.ArrayList<>();
        for (LivingEntity target : around(level, center, reach)) {
            if (target != player && entityIds.size() < DivineSenseScanPacket.MAX_ENTRIES) entityIds.add(target.m_19879_());
        }
        java.util.List<BlockPos> storage = new java.util.ArrayList<>();
        java.util.List<BlockPos> fruit = new java.util.ArrayList<>();
        int minX = Mth.m_14107_(center.f_82479_ - reach) >> 4;
        int maxX = Mth.m_14107_(center.f_82479_ + reach) >> 4;
        int minZ = Mth.m_14107_(center.f_82481_ - reach) >> 4;
        int maxZ = Mth.m_14107_(center.f_82481_ + reach) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    BlockPos pos = blockEntity.m_58899_();
                    if (Vec3.m_82512_(pos).m_82557_(center) > reach * reach) continue;
                    if (blockEntity instanceof CultivationFruitBlockEntity) {
                        if (fruit.size() < DivineSenseScanPacket.MAX_ENTRIES) fruit.add(pos);
                    } else if (blockEntity instanceof Container && storage.size() < DivineSenseScanPacket.MAX_ENTRIES) {
                        storage.add(pos);
                    }
                }
            }
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DivineSenseScanPacket(
                center.f_82479_, center.f_82480_, center.f_82481_, reach, REVEAL_TICKS, 0, entityIds, storage, fruit));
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
        if (scan == null) return;
        if (!scan.dimension.equals(level.m_46472_())) {
            if (now - scan.startTick >= SCAN_TICKS) SCANS.remove(player.m_20148_(), scan);
            return;
        }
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

    /** Game tests: drops every running scan and its reveal counts. */
    public static void clearScansForGameTest() {
        SCANS.clear();
        projectionReveals = 0;
        projectionRevealHints = 0;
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
            long now = player.m_284548_().m_46467_();
            if ((now - scan.startTick) % INSPECTION_RESEND_TICKS == 0L) inspectLookedAt(player, scan.reach);
            advanceScan(player.m_284548_(), player, now);
        }
    }

    /** How often the inspection panel of the entity looked at is sent again; the client keeps it 12 ticks. */
    static final int INSPECTION_RESEND_TICKS = 10;

    /**
     * While the sense is out, the living thing the player looks at within reach is described to its
     * client ({@link DivineSenseInspection#describe}, at most 8 lines).
     */
    static void inspectLookedAt(ServerPlayer player, double reach) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(reach));
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.m_37304_(
                player.m_284548_(), player, eye, end, new AABB(eye, end).m_82400_(1.0D),
                e -> e instanceof LivingEntity && e != player && e.m_6084_());
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) return;
        java.util.List<Component> lines = DivineSenseInspection.describe(target);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DivineSenseInspectionPacket(
                player.m_284548_().m_46472_().m_135782_(), target.m_19879_(), target.m_20148_(),
                lines.size() > 8 ? lines.subList(0, 8) : lines));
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
