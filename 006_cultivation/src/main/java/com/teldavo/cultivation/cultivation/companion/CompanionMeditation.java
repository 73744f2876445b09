/*
 * Runs a timed qi-exchange meditation between a server player and one partner entity. start checks
 * both actors through issue, works out a standing point for each and stores one shared Pair under
 * both UUIDs. It also freezes a mob partner's AI. On each server tick end, tick walks the actors
 * to their points and checks that the session is still valid. While both keep channeling and both
 * have qi, it trades qi and counts toward a round. Player actors must call channel every tick to
 * stay counted. end drops both map keys, restores AI and charging state, and tells nearby clients
 * the session was removed.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.QiTransferEntities;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.network.CompanionPracticePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionMeditation {
    /**
     * Number of counted ticks per round; qi moves every 20 of them, so a full round costs each
     * actor 60 qi (progress 0, 20, … 1180).
     */
    public static final int ROUND_TICKS = 1200;
    /**
     * Persistent-data key holding a mob's original noAi flag; its presence marks a mob this class
     * froze, so join and restore can undo it.
     */
    private static final String AI = "CompanionMeditationAi247";
    /**
     * Weakly keyed by server; each inner map holds the same Pair twice, once per actor UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, Pair>> PAIRS = new WeakHashMap<>();

    /**
     * a is always the initiating player and b the partner; seat is b's vehicle at start, which
     * issue allows only when b sits on a retreat cushion. The form and stages are captured here so
     * valid can end the session if they change. lastA and lastB hold the game time of the last
     * counted channel, with -100 meaning none. releaseA and releaseB force a player to let go
     * after each round.
     */
    private static final class Pair {
        final LivingEntity a, b; final Entity seat; final Vec3 pa, pb; final boolean human; final String stageA, stageB;
        long lastA = -100L, lastB = -100L; int approach; int progress; boolean seated, releaseA, releaseB;
        Pair(LivingEntity a, LivingEntity b, Vec3 pa, Vec3 pb) { this.a = a; this.b = b; this.seat = b.getVehicle(); this.pa = pa; this.pb = pb; this.human = CompanionActors.humanoid(a); this.stageA = CompanionPractice.stage(a); this.stageB = CompanionPractice.stage(b); }
    }

    private CompanionMeditation() {}
    private static Map<UUID, Pair> pairs(MinecraftServer server) { return PAIRS.computeIfAbsent(server, s -> new HashMap<>()); }
    /**
     * Client-side levels never have a pair, so this returns null there.
     */
    private static Pair pair(LivingEntity actor) { return actor.level() instanceof ServerLevel level ? pairs(level.getServer()).get(actor.getUUID()) : null; }
    public static boolean active(LivingEntity actor) { return pair(actor) != null; }
    public static int progress(LivingEntity actor) { Pair pair = pair(actor); return pair == null ? 0 : pair.progress; }
    public static boolean seated(LivingEntity actor) { Pair pair = pair(actor); return pair != null && pair.seated; }
    /**
     * Counts as grounded when a box shifted 0.12 down hits any block collision.
     */
    private static boolean grounded(LivingEntity actor) { return actor.level().getBlockCollisions(actor, actor.getBoundingBox().move(0, -0.12, 0)).iterator().hasNext(); }
    public static boolean blocked(LivingEntity e) { return TimeStasisHandler.isEntityStopped(e) || SpiritLockHandler.isEntityLocked(e) || WaterPrisonHandler.isImprisoned(e) || SoulHookHandler.isActionLocked(e) || IceShellRestraintHandler.isRestrained(e) || MengPoForceHandler.isControlled(e); }
    /**
     * Moyuan decides for itself; otherwise only wandering cultivators or maids seated on a
     * SeatEntity whose cushion position still holds a CushionBlock qualify.
     */
    private static boolean onRetreatCushion(LivingEntity actor) { if (actor instanceof MoyuanEntity boss) return boss.onRetreatCushion(); return (actor instanceof WanderingCultivatorEntity || MaidCultivationAccess.find(actor) != null) && actor.getVehicle() instanceof SeatEntity seat && actor.level().getBlockState(seat.cushionPosition()).getBlock() instanceof CushionBlock; }

    /**
     * Returns an empty string when a session may start, otherwise a reason code; checks run in
     * order, so the first failing group decides the code.
     */
    public static String issue(ServerPlayer a, LivingEntity b) {
        // 100 is the squared distance, so the partner must be within 10 blocks.
        if (b == null || !b.isAlive() || !a.isAlive() || a.level() != b.level() || a.distanceToSqr(b) > 100D || !CompanionOrders.paired(a, b)) return "partner";
        boolean anchored = onRetreatCushion(b);
        // An anchored partner may be a passenger and need not be grounded; the player may not ride
        // anything.
        if (active(a) || active(b) || a.isPassenger() || b.isPassenger() && !anchored || a.isVehicle() || b.isVehicle() || a.isInWaterOrBubble() || b.isInWaterOrBubble() || !grounded(a) || !anchored && !grounded(b) || blocked(a) || blocked(b) || BeastCare.sleeping(b)) return "busy";
        if (CompanionActors.humanoid(a) != CompanionActors.humanoid(b)) return "form";
        if (MaidCultivationAccess.find(b) != null && !MaidCultivationAccess.validOwner(b, a)) return "owner";
        if (b instanceof Mob mob && mob.getTarget() != null || b instanceof WanderingCultivatorEntity n && n.isNpcBreakingThrough()) return "busy";
        CultivationData da = CompanionActors.data(a), db = CompanionActors.data(b);
        // The player always needs the QI_TRANSFER spell; the partner needs it only when it is also
        // a player.
        if (da == null || !da.hasSpell(Spell.QI_TRANSFER) || da.isInTribulation() || da.isSoulState() || db != null && (db.isInTribulation() || db.isSoulState()) || b instanceof ServerPlayer && (db == null || !db.hasSpell(Spell.QI_TRANSFER))) return "qi";
        return "";
    }

    public static boolean start(ServerPlayer a, LivingEntity b) {
        if (!issue(a, b).isEmpty()) return false;
        // Horizontal offset only; near-identical positions are refused because normalize needs a
        // non-zero vector, and a height gap over 0.65 is refused too.
        Vec3 delta = b.position().subtract(a.position()).multiply(1, 0, 1); if (delta.lengthSqr() < 0.01 || Math.abs(a.getY() - b.getY()) > 0.65) return false;
        // Two 0.6-wide actors give 0.6 + 1.15 = 1.75, so the 2.15 floor wins; exceeding 12 needs
        // combined widths above 21.7.
        double gap = Math.max(2.15, (a.getBbWidth() + b.getBbWidth()) * 0.5 + 1.15); if (gap > 12) return false;
        // Points sit symmetric about the midpoint along the line between the actors, each keeping
        // its own Y. For example, a at x 0 and b at x 4 with gap 2.15 gives pa at x 0.925 and pb
        // at x 3.075.
        Vec3 mid = a.position().add(b.position()).scale(0.5), dir = delta.normalize(); Vec3 pa = new Vec3(mid.x - dir.x * gap * 0.5, a.getY(), mid.z - dir.z * gap * 0.5), pb = new Vec3(mid.x + dir.x * gap * 0.5, b.getY(), mid.z + dir.z * gap * 0.5);
        boolean anchored = onRetreatCushion(b);
        // A cushioned partner stays put and the player's point is placed a full gap away from it
        // instead.
        if (anchored) { pb = b.position(); pa = new Vec3(pb.x - dir.x * gap, a.getY(), pb.z - dir.z * gap); }
        if (!clearRoute(a, pa) || !anchored && !clearRoute(b, pb)) return false;
        Pair p = new Pair(a, b, pa, pb); pairs(a.getServer()).put(a.getUUID(), p); pairs(a.getServer()).put(b.getUUID(), p);
        // The original noAi value is saved before it is forced on, so restore returns the mob to
        // its prior state.
        for (LivingEntity actor : List.of(a, b)) { CultivationData data = CompanionActors.data(actor); if (data != null) data.clearCharging(); if (actor instanceof Mob mob) { mob.getPersistentData().putBoolean(AI, mob.isNoAi()); mob.setNoAi(true); mob.getNavigation().stop(); } if (actor instanceof WanderingCultivatorEntity npc) npc.stopCompanionFlight(); CompanionPractice.sync(actor); }
        publish(p, false); return true;
    }

    /**
     * Samples the straight path in 0.25-block steps. Each sample box must lie in resident chunks
     * (block coordinates shifted right by 4), be free of collisions and collide when lowered 0.2,
     * so the walk never crosses a gap.
     */
    private static boolean clearRoute(LivingEntity e, Vec3 target) {
        Vec3 delta = target.subtract(e.position()); int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.25));
        for (int i = 1; i <= steps; i++) { AABB box = e.getBoundingBox().move(delta.scale((double) i / steps)); if (!(e.level() instanceof ServerLevel level)) return false; for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++) for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++) if (!ChunkResidency.isResident(level, x, z)) return false; if (!e.level().noCollision(e, box) || e.level().noCollision(e, box.move(0, -0.2, 0))) return false; }
        return true;
    }

    /**
     * Returns false only when the player has no pair; otherwise true, even when nothing is
     * recorded. The tick is recorded only while seated, with neither actor restrained, both
     * holding qi, no release pending, and the partner within 16 blocks, inside the view cone and
     * not hidden behind blocks.
     */
    public static boolean channel(ServerPlayer player, CultivationData data) {
        Pair p = pair(player); if (p == null) return false; boolean first = p.a == player; LivingEntity other = first ? p.b : p.a; if (!p.seated || blocked(player) || blocked(other) || qi(player) <= 0 || qi(other) <= 0 || first && p.releaseA || !first && p.releaseB) return true;
        // A dot product of at least 0.88 with the look vector means roughly 28 degrees off-centre
        // at most.
        Vec3 from = player.getEyePosition(), to = other.getBoundingBox().getCenter(), delta = to.subtract(from); double distance = delta.length(); if (distance > 16 || distance < 0.01 || player.getViewVector(1).dot(delta.normalize()) < 0.88) return true;
        if (player.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) return true;
        long now = player.serverLevel().getGameTime(); if (first) p.lastA = now; else p.lastB = now; data.incrementChargingTicks(); return true;
    }
    /**
     * Clears the pending release flag, so channel counts again on the next press.
     */
    public static void released(ServerPlayer player) { Pair p = pair(player); if (p != null) { if (p.a == player) p.releaseA = false; else p.releaseB = false; } }
    private static long qi(LivingEntity e) { CultivationData d = CompanionActors.data(e); return d != null ? d.getCurrentQi() : e instanceof CultivatorLike c ? c.currentQi() : 0; }
    /**
     * Tries cultivation data first, then the wandering cultivator, then the beast; an actor
     * matching none of these is not charged.
     */
    private static void debit(LivingEntity e) { CultivationData d = CompanionActors.data(e); if (d != null) d.setCurrentQi(d.getCurrentQi() - 1); else if (e instanceof WanderingCultivatorEntity n) n.deductQi(1); else if (e instanceof BeastCombatant b) b.drainQi(1); }
    /**
     * Ends on sneaking, the player mounting anything, the partner leaving or changing vehicle, or
     * the cushion disappearing. It also ends on a form or stage change, or a player object no
     * longer being the one the player list holds.
     */
    private static boolean valid(Pair p) { return p.a.isAlive() && p.b.isAlive() && !p.a.isRemoved() && !p.b.isRemoved() && p.a.level() == p.b.level() && CompanionOrders.paired(p.a, p.b) && !p.a.isShiftKeyDown() && !p.b.isShiftKeyDown() && !p.a.isPassenger() && p.b.getVehicle() == p.seat && (p.seat == null || onRetreatCushion(p.b)) && !blocked(p.a) && !blocked(p.b) && CompanionActors.humanoid(p.a) == p.human && CompanionActors.humanoid(p.b) == p.human && CompanionPractice.stage(p.a).equals(p.stageA) && CompanionPractice.stage(p.b).equals(p.stageB) && (!(p.a instanceof ServerPlayer a) || a.getServer().getPlayerList().getPlayer(a.getUUID()) == a) && (!(p.b instanceof ServerPlayer b) || b.getServer().getPlayerList().getPlayer(b.getUUID()) == b); }
    /**
     * Yaw from atan2(-dx, dz) turns the actor toward the other; pitch is reset only for
     * non-players so player look stays free for channel's aim check.
     */
    private static void face(LivingEntity a, LivingEntity b) { Vec3 d = b.position().subtract(a.position()); float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z)); a.setYRot(yaw); a.setYHeadRot(yaw); a.setYBodyRot(yaw); if (!(a instanceof ServerPlayer)) a.setXRot(0); }
    /**
     * Moves at most 0.12 blocks a tick and reports arrival within 0.05 blocks. The player is
     * teleported to the new spot so its client follows the server move.
     */
    private static boolean step(LivingEntity e, Vec3 target) { Vec3 d = target.subtract(e.position()); if (d.lengthSqr() < 0.0025) return true; Vec3 move = d.normalize().scale(Math.min(0.12, d.length())); if (!e.level().noCollision(e, e.getBoundingBox().move(move))) return false; e.move(MoverType.SELF, move); if (e instanceof ServerPlayer p) p.connection.teleport(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot()); return e.position().distanceToSqr(target) < 0.0025; }
    private static void tick(Pair p) {
        if (!valid(p)) { end(p); return; }
        for (LivingEntity actor : List.of(p.a, p.b)) actor.setDeltaMovement(Vec3.ZERO);
        face(p.a, p.b); face(p.b, p.a);
        if (!p.seated) {
            // A seated partner never walks; only the player approaches its point.
            boolean a = step(p.a, p.pa), b = p.seat != null || step(p.b, p.pb);
            // Reaching both points flips to seated; failing to arrive within 160 tick attempts
            // ends the session.
            if (a && b) { p.seated = true; publish(p, false); } else if (++p.approach > 160) { end(p); return; }
        } else if (p.a.position().distanceToSqr(p.pa) > 0.16 || p.b.position().distanceToSqr(p.pb) > 0.16 || !grounded(p.a) || p.seat == null && !grounded(p.b)) { end(p); return; }
        // A player counts only if channel ran this tick or the previous one and no release is
        // pending; non-player actors always count.
        long now = p.a.level().getGameTime(); boolean a = !(p.a instanceof ServerPlayer) || now - p.lastA <= 1 && !p.releaseA, b = !(p.b instanceof ServerPlayer) || now - p.lastB <= 1 && !p.releaseB;
        // Any lapse resets progress to zero, so a round must run unbroken. On completion, progress
        // and channel times reset and players are made to release before the next round.
        if (p.seated && a && b && qi(p.a) > 0 && qi(p.b) > 0) { if (p.progress % 20 == 0) { debit(p.a); debit(p.b); QiTransferEntities.receive(p.a, 1); QiTransferEntities.receive(p.b, 1); } if (++p.progress >= ROUND_TICKS) { CompanionPractice.complete(p.a, p.b); p.progress = 0; p.lastA = p.lastB = -100L; p.releaseA = p.a instanceof ServerPlayer; p.releaseB = p.b instanceof ServerPlayer; for (LivingEntity actor : List.of(p.a, p.b)) { CultivationData d = CompanionActors.data(actor); if (d != null) d.clearCharging(); CompanionPractice.sync(actor); } publish(p, false); } } else p.progress = 0;
        // Refreshes nearby clients every 10 game ticks even when nothing else changed.
        if (now % 10 == 0) publish(p, false);
    }
    /**
     * Sends to every player within 96 blocks of either actor.
     */
    private static void publish(Pair p, boolean remove) { CompanionPracticePacket packet = new CompanionPracticePacket(p.a.getUUID(), p.b.getUUID(), remove, p.seated, p.human, p.progress); ServerLevel l = (ServerLevel) p.a.level(); for (ServerPlayer viewer : l.players()) if (viewer.distanceToSqr(p.a) <= 96 * 96D || viewer.distanceToSqr(p.b) <= 96 * 96D) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet); }
    private static void restore(LivingEntity actor) { if (actor instanceof Mob mob && mob.getPersistentData().contains(AI)) { mob.setNoAi(mob.getPersistentData().getBoolean(AI)); mob.getPersistentData().remove(AI); } CultivationData d = CompanionActors.data(actor); if (d != null) d.clearCharging(); CompanionPractice.sync(actor); }
    /**
     * Map keys are removed first so the Pair is gone before clients get the removal packet.
     */
    private static void end(Pair p) { Map<UUID, Pair> map = pairs(((ServerLevel) p.a.level()).getServer()); map.remove(p.a.getUUID()); map.remove(p.b.getUUID()); restore(p.a); restore(p.b); publish(p, true); }
    /**
     * Iterates a copy because tick may call end and edit the map; the HashSet also collapses the
     * two entries per Pair into one tick.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) { if (e.phase == TickEvent.Phase.END) for (Pair p : new HashSet<>(pairs(e.getServer()).values())) tick(p); }
    /**
     * Lowest priority lets earlier handlers adjust the amount first; any positive damage to either
     * actor ends the session.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void hurt(LivingHurtEvent e) { if (e.getAmount() <= 0) return; Pair p = pair(e.getEntity()); if (p != null) end(p); }
    /**
     * A mob still carrying the saved flag when it joins a level was never restored, so its AI is
     * put back here.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent e) { if (!e.getLevel().isClientSide && e.getEntity() instanceof LivingEntity actor && actor.getPersistentData().contains(AI)) restore(actor); }
    /**
     * Ends every session so mobs get their AI back, then drops this server's map.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Pair p : new HashSet<>(pairs(e.getServer()).values())) end(p); PAIRS.remove(e.getServer()); }
}
