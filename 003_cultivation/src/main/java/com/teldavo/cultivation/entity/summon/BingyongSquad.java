/*
 * Keeps a registry of Bingyong soldiers for each level and owner. A throttled update turns the
 * owner's surroundings into orders for each soldier. It gathers and filters nearby threats,
 * rotates a capped set of mode-0 soldiers into attackers, and picks a guard target and a formation
 * heading. It then either assigns each soldier an enemy or places it in a stable formation slot.
 * Group state persists between updates and is reset by command, so slots, attackers and band sizes
 * change gradually rather than being rebuilt each pass.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BingyongSquad {
    /**
     * Weak keys let a level's groups be dropped once the level itself is no longer referenced; the
     * inner map is keyed by owner UUID.
     */
    private static final Map<ServerLevel, Map<UUID, Group>> GROUPS =
            new WeakHashMap<>();
    private BingyongSquad() {}
    /**
     * Mutable per-owner state: slots maps defensive soldiers to formation indices, attackers holds
     * soldiers released to fight, and center/heading anchor the formation. groundCount/wingCount
     * are the largest band sizes seen since the last command.
     */
    private static final class Group {
        final Map<UUID, BingyongEntity> units = new LinkedHashMap<>();
        final Map<UUID, Integer> slots = new HashMap<>();
        final Set<UUID> attackers = new HashSet<>();
        Vec3 center; float heading; float incomingHeading;
        long incomingUntil;
        UUID guardTarget;
        long tick = -1; long orderedAt; int groundCount; int wingCount;
    }
    /**
     * Creates missing entries on demand, so read paths such as units() also leave an empty group
     * behind.
     */
    private static Group group(ServerLevel level, UUID owner) {
        return GROUPS.computeIfAbsent(level, k -> new HashMap<>())
                .computeIfAbsent(owner, k -> new Group());
    }
    /** Cave automatons are guards, not mobile summon-squad members. */
    public static void register(BingyongEntity unit) {
        if (unit.isCaveGuard()) return;
        // Units with no owner, or outside a server level, are never tracked.
        if (unit.m_9236_() instanceof ServerLevel level && unit.ownerUuid() != null)
            group(level, unit.ownerUuid()).units.put(unit.m_20148_(), unit);
    }
    public static void unregister(BingyongEntity unit) {
        if (unit.m_9236_() instanceof ServerLevel level) {
            Map<UUID, Group> groups = GROUPS.get(level);
            Group group = groups == null ? null : groups.get(unit.ownerUuid());
            if (group != null) {
                group.units.remove(unit.m_20148_());
                group.slots.remove(unit.m_20148_());
                // Dropping an emptied group means a later first soldier starts with fresh slots,
                // heading and counters.
                if (group.units.isEmpty()) groups.remove(unit.ownerUuid());
            }
        }
    }
    public static List<BingyongEntity> units(ServerLevel level, UUID owner) {
        Group group = group(level, owner);
        // Prunes removed, non-living and cave-guard entries before copying, so callers see only
        // current squad members in insertion order.
        group.units.values().removeIf(e -> e.m_213877_() || !e.m_6084_() || e.isCaveGuard());
        return new ArrayList<>(group.units.values());
    }
    public static void clear() { GROUPS.clear(); }
    /**
     * Orders every live unit first, then wipes the group so the next update rebuilds attackers,
     * slots and the anchor; returns how many units received the order.
     */
    public static int command(LivingEntity owner, int mode,
                               LivingEntity target, Vec3 point) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return 0;
        List<BingyongEntity> units = units(level, owner.m_20148_());
        for (BingyongEntity unit : units)
            unit.command(mode, target, point);
        Group group = group(level, owner.m_20148_());
        group.slots.clear();
        group.attackers.clear();
        group.center = null;
        group.guardTarget = null;
        group.incomingUntil = 0;
        // Resetting to -1 lets the next update run at once instead of waiting out the five-tick
        // throttle.
        group.tick = -1;
        group.orderedAt = level.m_46467_();
        group.groundCount = 0;
        group.wingCount = 0;
        return units.size();
    }
    /** Runs at most once every five ticks per owner. */
    public static void update(ServerLevel level, UUID ownerId) {
        if (ownerId == null) return;
        Group group = group(level, ownerId);
        long now = level.m_46467_();
        if (now - group.tick < 5) return;
        group.tick = now;
        List<BingyongEntity> ordered = units(level, ownerId);
        if (ordered.isEmpty()) return;
        // All units share ownerId, so any unit resolves the owner; if it cannot be found the whole
        // pass is skipped.
        LivingEntity owner = ordered.get(0).owner(level);
        if (owner == null) return;
        // Sorting by UUID string gives a stable order between passes, so the eight visibility
        // observers and slot hand-out order do not shift.
        ordered.sort(Comparator.comparing(e ->
                e.m_20148_().toString()));
        LivingEntity attacker = recentEnemy(owner);
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class,
                owner.m_20191_().m_82400_(40),
                e -> validEnemy(level, owner, e) &&
                        (e == attacker || hostile(level, owner, e)));
        // Nearest first, so the 32-entry cap drops the farthest threats.
        threats.sort(Comparator.comparingDouble(owner::m_20280_));
        if (threats.size() > 32)
            threats = new ArrayList<>(threats.subList(0, 32));
        // A threat is kept if the owner or one of the first eight soldiers
        // can see it.
        threats.removeIf(e -> !visible(level, owner, e) &&
                ordered.stream().limit(8).noneMatch(unit ->
                        visible(level, unit, e)));
        // Up to half (rounded up) of each mobility class attacks, and with
        // several automatic soldiers at least one of them stays back.
        List<BingyongEntity> attackWave = ordered.stream()
                .filter(unit -> unit.order() == 0).toList();
        // Forgets attackers that are no longer live mode-0 units, so the caps below count only
        // eligible soldiers.
        group.attackers.removeIf(id -> attackWave.stream()
                .noneMatch(unit -> unit.m_20148_().equals(id)));
        // With no threats every soldier returns to formation. Otherwise winged units are balanced
        // before ground units, so they get first claim on the shared budget that keeps one soldier
        // back.
        if (threats.isEmpty()) {
            group.attackers.clear();
        } else for (boolean wing : new boolean[]{true, false}) {
            List<BingyongEntity> part = attackWave.stream()
                    .filter(unit -> unit.winged() == wing).toList();
            // Half rounded up: 1 unit allows 1, 3 allow 2, 4 allow 2.
            int maximum = (part.size() + 1) / 2;
            int count = (int) part.stream().filter(unit ->
                    group.attackers.contains(unit.m_20148_())).count();
            for (BingyongEntity unit : part) {
                if (!group.attackers.contains(unit.m_20148_())) continue;
                // Demotes while the class is over its cap or, in a wave larger than one, while
                // every soldier is attacking.
                if (count > maximum ||
                        (attackWave.size() > 1 &&
                         group.attackers.size() >= attackWave.size())) {
                    group.attackers.remove(unit.m_20148_()); count--;
                }
            }
            for (BingyongEntity unit : part) {
                // Example with two ground soldiers: maximum is 1; the first is promoted (count 0 <
                // 1, attackers 0 < 2 - 1), the second is not, so one stays in formation.
                if (count < maximum &&
                        !group.attackers.contains(unit.m_20148_()) &&
                        (attackWave.size() == 1 ||
                         group.attackers.size() < attackWave.size() - 1)) {
                    group.attackers.add(unit.m_20148_()); count++;
                }
            }
        }
        Vec3 incoming = incoming(level, owner);
        // Keeps the previous guard target while it remains a threat, a threatening recent attacker
        // overrides it, and otherwise the nearest threat is used.
        LivingEntity guarded = threats.stream()
                .filter(e -> e.m_20148_().equals(group.guardTarget))
                .findFirst().orElse(null);
        if (attacker != null && threats.contains(attacker))
            guarded = attacker;
        if (guarded == null && !threats.isEmpty())
            guarded = threats.get(0);
        group.guardTarget = guarded == null ? null : guarded.m_20148_();
        float targetHeading = group.center == null ? owner.m_146908_() :
                group.heading;
        // A projectile offset past the 0.015 threshold sets a facing toward it that outranks the
        // guard target for the next 20 ticks.
        if (incoming != null && incoming.m_82546_(owner.m_20182_())
                .m_165925_() > 0.015) {
            group.incomingHeading = heading(owner.m_20182_(), incoming);
            group.incomingUntil = now + 20;
        }
        if (now < group.incomingUntil)
            targetHeading = group.incomingHeading;
        else if (guarded != null && guarded.m_20182_()
                .m_82546_(owner.m_20182_()).m_165925_() > 0.015)
            targetHeading = heading(owner.m_20182_(), guarded.m_20182_());
        // Re-anchors only when the owner moves past the 3 * 3 distance bound, shifts height by
        // over 1.5, or the wanted heading differs by over 35 degrees, so small steps do not
        // reshuffle soldiers.
        if (group.center == null ||
                group.center.m_82557_(owner.m_20182_()) > 3 * 3 ||
                Math.abs(group.center.f_82480_ - owner.m_20186_()) > 1.5 ||
                Math.abs(Mth.m_14177_(targetHeading - group.heading)) > 35)
        {
            group.center = owner.m_20182_();
            group.heading = targetHeading;
        }

        List<BingyongEntity> defensive = new ArrayList<>();
        Map<UUID, LivingEntity> localAttackers = new HashMap<>();
        Map<UUID, Integer> assignment = new HashMap<>();
        for (BingyongEntity unit : ordered) {
            LivingEntity local = null;
            int mode = unit.order();
            // Mode 4 soldiers work around their own anchor; all others use the shared formation
            // center.
            Vec3 referencePoint = mode == 4 ? unit.anchor() : group.center;
            if (mode == 1) {
                Entity baseTarget = unit.commandedTarget() == null ? null :
                        level.m_8791_(unit.commandedTarget());
                if (baseTarget instanceof LivingEntity living &&
                        validEnemy(level, owner, living) &&
                        owner.m_20280_(living) < 96 * 96)
                    local = living;
            } else if (mode == 4) {
                // Nearest hostile within 7 of the anchor that this soldier can see.
                local = level.m_6443_(LivingEntity.class,
                        new AABB(referencePoint, referencePoint)
                                .m_82400_(7),
                        e -> hostile(level, owner, e) &&
                                visible(level, unit, e))
                        .stream().min(Comparator.comparingDouble(e ->
                                e.m_20182_().m_82557_(referencePoint)))
                        .orElse(null);
            } else if (mode == 0 &&
                    group.attackers.contains(unit.m_20148_())) {
                // Spread attackers across enemies, preferring the soldier's
                // current target and the owner's recent enemy.
                local = threats.stream().min(Comparator.comparingDouble(e -> {
                    // Lower is better. An enemy 10 away with one soldier already on it scores 26,
                    // an unassigned one 20 away scores 20, so attackers spread out.
                    int already = assignment.getOrDefault(e.m_20148_(), 0);
                    return already * 16 + Math.sqrt(unit.m_20280_(e)) -
                            (unit.m_5448_() == e ? 6 : 0) -
                            (e == attacker ? 12 : 0);
                })).orElse(null);
                if (local != null) assignment.merge(local.m_20148_(), 1, Integer::sum);
            }
            // Mode 4 soldiers stay in formation; their enemy is only remembered and may be handed
            // over at slot placement.
            if (mode == 4) {
                if (local != null) localAttackers.put(unit.m_20148_(), local);
                local = null;
            }
            // Any mode-0 soldier, attacker or not, engages a threat inside the 3 * 3 bound around
            // itself.
            if (mode == 0 && local == null)
                local = threats.stream()
                        .filter(e -> unit.m_20280_(e) < 3 * 3)
                        .min(Comparator.comparingDouble(unit::m_20280_))
                        .orElse(null);
            if (local == null ||
                    !SummonOwnerRules.canHarm(level, unit, local))
                defensive.add(unit);
            else unit.assign(null, group.heading, local, false);
        }
        // Soldiers leaving formation lose their slot and rejoin later as newcomers.
        group.slots.keySet().removeIf(id -> defensive.stream()
                .noneMatch(unit -> unit.m_20148_().equals(id)));
        for (boolean wing : new boolean[]{false, true}) {
            List<BingyongEntity> part = defensive.stream()
                    .filter(unit -> unit.winged() == wing).toList();
            int count = part.size();
            if (count == 0) continue;
            // Band size only grows until the next command, so losses keep the spacing while gap
            // filling pulls survivors inward.
            if (wing) group.wingCount = Math.max(group.wingCount, count);
            else group.groundCount = Math.max(group.groundCount, count);
            int bandSize = wing ? group.wingCount : group.groundCount;
            HashSet<Integer> occupied = new HashSet<>();
            for (BingyongEntity unit : part) {
                Integer slot = group.slots.get(unit.m_20148_());
                if (slot != null) occupied.add(slot);
            }
            // Assign newcomers to the lowest free slot; existing slots are
            // kept as they are.
            for (BingyongEntity unit : part) {
                if (group.slots.containsKey(unit.m_20148_())) continue;
                int slot = 0;
                while (occupied.contains(slot)) slot++;
                group.slots.put(unit.m_20148_(), slot);
                occupied.add(slot);
            }
            // Fill each gap below the row size with the unit holding the
            // highest slot.
            for (int slot = 0; slot < count; slot++) {
                // Example: slots {0, 2, 3} with count 3; slot 1 is empty, so the unit on 3 moves
                // to 1, giving {0, 1, 2}.
                if (occupied.contains(slot)) continue;
                BingyongEntity outer = part.stream().max(Comparator.comparingInt(
                        unit -> group.slots.get(unit.m_20148_()))).orElseThrow();
                // put returns the unit's old slot, which is freed here.
                occupied.remove(group.slots.put(outer.m_20148_(), slot));
                occupied.add(slot);
            }
            for (BingyongEntity unit : part) {
                int slot = group.slots.get(unit.m_20148_());
                Vec3 origin = unit.order() == 4 ? unit.anchor() : group.center;
                Slot target = formation(origin,
                        unit.order() == 4 ? unit.anchorYaw() : group.heading,
                        slot, bandSize, wing, unit.order() == 3);
                // Ground units are snapped to a standable height; a null point means none was
                // found.
                Vec3 point = wing ? target.point :
                        ground(level, unit, target.point);
                LivingEntity local = localAttackers.get(unit.m_20148_());
                // A remembered enemy is passed on only if the unit has a point and the enemy is
                // within the 12 bound of it.
                if (local != null && (point == null || local.m_20182_()
                        .m_82557_(point) > 12))
                    local = null;
                // The last flag is true only when the unit is placed with no enemy to engage.
                unit.assign(point, target.yaw, local, point != null && local == null);
                // A unit may raise once the unit in the previous slot has
                // guarded long enough, or after a per-slot delay since the order.
                int previousSlot = slot - 1;
                boolean predecessorReady = slot == 0 ||
                        part.stream().anyMatch(other ->
                                group.slots.get(other.m_20148_()) ==
                                        previousSlot &&
                                other.guardAge() >= 6);
                // Slot 0 is always ready; slot 5 without a ready predecessor waits until more than
                // 150 ticks after the order.
                unit.allowRaise(predecessorReady || now - group.orderedAt >
                        120 + slot * 6L);
            }
        }
    }

    /**
     * Matches formation's forward vector: a target due +z gives 0 degrees, one due +x gives -90.
     */
    private static float heading(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        return (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90);
    }

    public record Slot(Vec3 point, float yaw) {}

    public static Slot formation(Vec3 center, float yaw, int slot,
                                 int total, boolean wing, boolean door) {
        double rad = Math.toRadians(yaw);
        // Forward f and right r on the horizontal plane; yaw 0 gives f = (0, 0, 1) and r = (1, 0,
        // 0).
        Vec3 f = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 r = new Vec3(f.f_82481_, 0, -f.f_82479_);
        if (!wing) {
            double spread = total <= 2 ? 0.55 :
                    (Math.PI * 2 / Math.max(3, total));
            // Alternates sides outward: slots 0, 1, 2, 3, 4 map to ring steps 0, 1, -1, 2, -2.
            int ring = (slot + 1) / 2 * (slot % 2 == 1 ? 1 : -1);
            double angle = rad + ring * spread;
            // With 6 units the spread is 60 degrees and the radius is 6 * 2.25 / 2π, about 2.15;
            // one or two units use 0.55 rad at radius 2.2.
            double radius = total <= 2 ? 2.2 :
                    Math.max(1.35, total * 2.25 / (Math.PI * 2));
            return new Slot(center.m_82520_(-Math.sin(angle) * radius, 0,
                    Math.cos(angle) * radius), (float) Math.toDegrees(angle));
        }
        // With door set and at least 4 units, slots are dealt round-robin over four facings:
        // ahead, +90, -90 and behind.
        int front = door && total >= 4 ? slot % 4 : 0;
        int local = door && total >= 4 ? slot / 4 : slot;
        if (front > 0) {
            yaw += front == 1 ? 90 : front == 2 ? -90 : 180;
            rad = Math.toRadians(yaw);
            f = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
            r = new Vec3(f.f_82481_, 0, -f.f_82479_);
        }
        // Example: door with 9 units gives 3 slots per facing and a 2 by 2 grid.
        int bandSlots = door && total >= 4 ? (int) Math.ceil(total / 4.0) : total;
        int side = (int) Math.ceil(Math.sqrt(bandSlots));
        List<int[]> cells = new ArrayList<>();
        for (int y = 0; y < side; y++)
            for (int x = -side / 2; x < side - side / 2; x++)
                cells.add(new int[]{x, y});
        // Fills the cells nearest the front-centre first; for side 2 the order is (0,0), (-1,0),
        // (0,1), (-1,1).
        cells.sort(Comparator
                .<int[]>comparingInt(c -> c[0] * c[0] + c[1] * c[1])
                .thenComparingInt(c -> c[0]));
        // Slots beyond the grid reuse its last cell.
        int[] cell = cells.get(Math.min(local, cells.size() - 1));
        // The block sits at least 3.5 ahead, with columns 47/16 apart and rows stacked 53/16 apart
        // above a 0.35 lift.
        Vec3 point = center.m_82549_(f.m_82490_(Math.max(3.5, side * 1.55)))
                .m_82549_(r.m_82490_(cell[0] * 47 / 16.0))
                .m_82520_(0, 0.35 + cell[1] * 53 / 16.0, 0);
        return new Slot(point, yaw);
    }
    private static Vec3 ground(ServerLevel level, BingyongEntity unit,
                               Vec3 point) {
        BlockPos around = BlockPos.m_274446_(point);
        if (!level.m_46805_(around)) return null;
        // Scans from 2 above to 4 below and takes the first, and so highest, height with a
        // solid-tested floor and a free 1 by 2.8 box.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos feet = around.m_7918_(0, dy, 0);
            if (!level.m_8055_(feet.m_7495_())
                    .m_60804_(level, feet.m_7495_())) continue;
            if (level.m_45756_(unit, new AABB(point.f_82479_ - 0.5,
                    feet.m_123342_(), point.f_82481_ - 0.5,
                    point.f_82479_ + 0.5, feet.m_123342_() + 2.8,
                    point.f_82481_ + 0.5)))
                return new Vec3(point.f_82479_, feet.m_123342_(),
                        point.f_82481_);
        }
        return null;
    }
    /**
     * Prefers the m_21188_ entity if alive and its m_21213_ time is within 240 ticks, else the
     * m_21214_ entity under the same rule.
     */
    private static LivingEntity recentEnemy(LivingEntity owner) {
        LivingEntity target = owner.m_21188_();
        if (target != null && target.m_6084_() &&
                owner.f_19797_ - owner.m_21213_() < 240) return target;
        target = owner.m_21214_();
        return target != null && target.m_6084_() &&
                owner.f_19797_ - owner.m_21215_() < 240 ? target : null;
    }
    private static boolean validEnemy(ServerLevel level, LivingEntity owner,
                                        LivingEntity e) {
        // Rejects the owner, dead or removed entities, those failing m_5833_ or m_6097_, armor
        // stands, players with f_35937_ set, and anything unharmable or friendly.
        return e != owner && e.m_6084_() && !e.m_213877_() &&
                !e.m_5833_() && e.m_6097_() && !(e instanceof ArmorStand) &&
                (!(e instanceof Player p) || !p.m_150110_().f_35937_) &&
                SummonOwnerRules.canHarm(level, owner, e) &&
                !SummonOwnerRules.isFriendlyTo(owner, e);
    }
    private static boolean visible(ServerLevel level, LivingEntity observer,
                                   LivingEntity target) {
        // Both the resident-chunk ray must reach the target's eye and the m_142582_ check must
        // pass.
        Vec3 eye = target.m_146892_();
        return ChunkResidency
                .residentRayPrefixEnd(level,
                        observer.m_146892_(), eye).m_82557_(eye) < 1e-10 &&
                observer.m_142582_(target);
    }
    private static boolean hostile(ServerLevel level, LivingEntity owner,
                                   LivingEntity e) {
        // Hostile means an Enemy, or a mob targeting the owner or someone friendly to the owner.
        return validEnemy(level, owner, e) && (e instanceof Enemy ||
                e instanceof Mob mob && mob.m_5448_() != null &&
                (mob.m_5448_() == owner ||
                SummonOwnerRules.isFriendlyTo(owner, mob.m_5448_())));
    }
    public static Vec3 incoming(ServerLevel level, LivingEntity owner) {
        // Projectiles and registered projectile threats heading at the owner.
        for (Entity entity : level.m_6249_(owner,
                owner.m_20191_().m_82400_(20), e -> e instanceof Projectile ||
                NpcCombatCoverage.isRegisteredProjectileThreat(e))) {
            // Nearly still projectiles are ignored.
            if (entity.m_20184_().m_82556_() < 0.02) continue;
            LivingEntity sourceEntity =
                    CombatAttackerResolver.resolve(level, entity);
            // Projectiles traced back to the owner or to a friendly source are not threats.
            if (sourceEntity == owner) continue;
            if (sourceEntity != null &&
                    SummonOwnerRules.isFriendlyTo(owner, sourceEntity)) continue;
            Vec3 motion = entity.m_20184_();
            // Tests the next 15 ticks of motion against the owner's box grown by 1; the first
            // match in list order is returned, not the nearest.
            if (owner.m_20191_().m_82400_(1).m_82371_(entity.m_20182_(),
                    entity.m_20182_().m_82549_(motion.m_82490_(15)))
                            .isPresent()) return entity.m_20182_();
        }
        return null;
    }
}
