/*
 * Keeps a registry of each owner's soldiers per server level and, at most once every 5 game ticks
 * per owner, directs them as a squad. `update` gathers visible threats near the owner and limits
 * how many automatic-order units may chase. It then gives targets to chasing, commanded and anchor
 * units, and sends the rest to formation slots around a center that follows the owner. `command`
 * issues an order and resets the group's allocation state, so the next `update` rebuilds slots
 * from scratch. `formation` turns a slot index into a position and facing.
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
     * Levels are held weakly, and within a level each owner UUID maps to one group.
     */
    private static final Map<ServerLevel, Map<UUID, Group>> GROUPS = new WeakHashMap<>();
    private static final class Group {
        /**
         * `units` is insertion-ordered by UUID. `slots` maps unit UUIDs to formation indices.
         * `attackers` are the automatic-order units allowed to chase. `guardTarget` carries the
         * focused enemy between updates. A `tick` of -1 forces the next update to run, and the two
         * counts remember the largest row size since the last command.
         */
        final Map<UUID, BingyongEntity> units = new LinkedHashMap<>();
        final Map<UUID, Integer> slots = new HashMap<>();
        final Set<UUID> attackers = new HashSet<>();
        Vec3 center;
        float heading;
        float incomingHeading;
        long incomingUntil;
        UUID guardTarget;
        long tick = -1L;
        long orderedAt;
        int groundCount;
        int wingCount;
    }
    private BingyongSquad() {}

    /**
     * Creates the level map and the group on demand, so lookups for unknown owners leave empty
     * groups behind.
     */
    private static Group group(ServerLevel level, UUID owner) {
        return GROUPS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(owner, ignored -> new Group());
    }

    public static void register(BingyongEntity unit) {
        // Cave guards and units without an owner are never tracked.
        if (!unit.isCaveGuard() && unit.level() instanceof ServerLevel level && unit.ownerUuid() != null)
            group(level, unit.ownerUuid()).units.put(unit.getUUID(), unit);
    }

    public static void unregister(BingyongEntity unit) {
        if (unit.level() instanceof ServerLevel level) {
            Map<UUID, Group> perLevel = GROUPS.get(level);
            Group group = perLevel == null ? null : perLevel.get(unit.ownerUuid());
            if (group != null) {
                group.units.remove(unit.getUUID());
                group.slots.remove(unit.getUUID());
                // Only the owner's group is dropped when it empties. The level's map stays.
                if (group.units.isEmpty()) perLevel.remove(unit.ownerUuid());
            }
        }
    }

    public static List<BingyongEntity> units(ServerLevel level, UUID owner) {
        Group group = group(level, owner);
        // Prunes removed, dead and cave-guard units from the registry before returning a copy.
        group.units.values().removeIf(unit -> unit.isRemoved() || !unit.isAlive() || unit.isCaveGuard());
        return new ArrayList<>(group.units.values());
    }

    public static void clear() {
        GROUPS.clear();
    }

    /**
     * Returns the number of live units that got the order. Setting `tick` to -1 lets the 5-tick
     * throttle pass on the next update call.
     */
    public static int command(LivingEntity owner, int order, LivingEntity target, Vec3 point) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        List<BingyongEntity> units = units(level, owner.getUUID());
        for (BingyongEntity unit : units) unit.command(order, target, point);
        Group group = group(level, owner.getUUID());
        group.slots.clear();
        group.attackers.clear();
        group.center = null;
        group.guardTarget = null;
        group.incomingUntil = 0L;
        group.tick = -1L;
        group.orderedAt = level.getGameTime();
        group.groundCount = 0;
        group.wingCount = 0;
        return units.size();
    }

    public static void update(ServerLevel level, UUID ownerId) {
        if (ownerId == null) return;
        Group group = group(level, ownerId);
        long now = level.getGameTime();
        // Throttle: with `tick` at 100, calls from 101 to 104 return at once and 105 proceeds.
        if (now - group.tick < 5L) return;
        group.tick = now;
        List<BingyongEntity> units = units(level, ownerId);
        if (units.isEmpty()) return;
        // The owner is resolved through the first unit, and the update stops if it can't be found.
        LivingEntity owner = units.get(0).owner(level);
        if (owner == null) return;
        // Sorting by UUID string keeps the slot assignment and the first-eight visibility check
        // stable from one update to the next.
        units.sort(Comparator.comparing(unit -> unit.getUUID().toString()));
        LivingEntity recent = recentEnemy(owner);
        // Candidates come from a 40-block inflation of the owner's box. The owner's recent enemy
        // counts even when it isn't hostile, and at most the 32 nearest to the owner are kept.
        List<LivingEntity> perceived = level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(40.0D), enemy -> validEnemy(level, owner, enemy)
                && (enemy == recent || hostile(level, owner, enemy)));
        perceived.sort(Comparator.comparingDouble(owner::distanceToSqr));
        if (perceived.size() > 32) perceived = new ArrayList<>(perceived.subList(0, 32));
        // 威胁须被主人或前八只冰甬真实看见，不能穿墙获得信息。
        perceived.removeIf(enemy -> !visible(level, owner, enemy)
                && units.stream().limit(8L).noneMatch(unit -> visible(level, unit, enemy)));
        List<LivingEntity> threats = perceived;
        List<BingyongEntity> automatic = units.stream().filter(unit -> unit.order() == 0).toList();
        // 每一种冰甬至多约一半（向上取整）进入追击，且至少留一只守阵。
        group.attackers.removeIf(id -> automatic.stream().noneMatch(unit -> unit.getUUID().equals(id)));
        if (threats.isEmpty()) group.attackers.clear();
        else for (boolean wing : new boolean[] { true, false }) {
            List<BingyongEntity> eligible = automatic.stream()
                    .filter(unit -> unit.winged() == wing).toList();
            int quota = (eligible.size() + 1) / 2;
            int have = (int) eligible.stream()
                    .filter(unit -> group.attackers.contains(unit.getUUID())).count();
            for (BingyongEntity unit : eligible) {
                if (!group.attackers.contains(unit.getUUID())) continue;
                // Drops chasers above the quota, and also drops them while every automatic unit is
                // chasing and there is more than one.
                if (have > quota || (automatic.size() > 1 && group.attackers.size() >= automatic.size())) {
                    group.attackers.remove(unit.getUUID());
                    have--;
                }
            }
            for (BingyongEntity unit : eligible) {
                if (have >= quota || group.attackers.contains(unit.getUUID())) continue;
                // Leaves at least one automatic unit unassigned. With one winged and one ground
                // unit, the winged pass adds one chaser and the ground pass is skipped because 1 ≥
                // 2−1.
                if (automatic.size() != 1 && group.attackers.size() >= automatic.size() - 1) continue;
                group.attackers.add(unit.getUUID());
                have++;
            }
        }
        Vec3 ownerPosition = owner.position();
        Vec3 projectile = incoming(level, owner);
        // The previous guard target is kept while it is still a threat, so focus doesn't flicker
        // between equally near enemies.
        LivingEntity nearest = threats.stream()
                .filter(enemy -> enemy.getUUID().equals(group.guardTarget))
                .findFirst().orElse(null);
        // 主人最近交战的存活敌人优先于普通威胁排序。
        if (recent != null && threats.contains(recent)) nearest = recent;
        if (nearest == null && !threats.isEmpty()) nearest = threats.get(0);
        group.guardTarget = nearest == null ? null : nearest.getUUID();
        // The first heading after a reset comes from the owner's yaw.
        float heading = group.center == null ? owner.getYRot() : group.heading;
        // 真实投射物短期锁定优先；无敌威胁时冻结最后方向，而不是重新贴到主人背后。
        if (projectile != null && projectile.subtract(ownerPosition).horizontalDistanceSqr() > 0.015D) {
            group.incomingHeading = heading(ownerPosition, projectile);
            group.incomingUntil = now + 20L;
        }
        if (now < group.incomingUntil) heading = group.incomingHeading;
        else if (nearest != null
                && nearest.position().subtract(ownerPosition).horizontalDistanceSqr() > 0.015D)
            heading = heading(ownerPosition, nearest.position());
        // The formation only re-centers once the owner drifts more than 3 blocks (9 squared), more
        // than 1.5 blocks vertically, or turns more than 35 degrees. This keeps the soldiers from
        // jittering.
        if (group.center == null || group.center.distanceToSqr(ownerPosition) > 9.0D
                || Math.abs(group.center.y - owner.getY()) > 1.5D
                || Math.abs(Mth.degreesDifference(heading, group.heading)) > 35.0F) {
            group.center = ownerPosition;
            group.heading = heading;
        }
        List<BingyongEntity> slotted = new ArrayList<>();
        // 镇守甬在自身半径内发现的敌人；稍后按与阵位的距离决定是否交给它。
        Map<UUID, LivingEntity> anchoredTargets = new HashMap<>();
        Map<UUID, Integer> automaticLoad = new HashMap<>();
        for (BingyongEntity unit : units) {
            LivingEntity focus = null;
            int order = unit.order();
            // 镇守甬以自身锚点为中心，其余以队形中心为准。
            Vec3 anchor = order == 4 ? unit.anchor() : group.center;
            // A commanded target is followed only while it stays a valid enemy within 96 blocks of
            // the owner.
            if (order == 1) {
                Entity commanded = unit.commandedTarget() == null ? null
                        : level.getEntity(unit.commandedTarget());
                if (commanded instanceof LivingEntity living && validEnemy(level, owner, living)
                        && owner.distanceToSqr(living) < 96.0D * 96.0D) focus = living;
            } else if (order == 4) {
                // 镇守时仅在自己的半径内维持已选目标；半径外的敌人不会进入候选。
                focus = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(anchor, anchor).inflate(7.0D), enemy -> hostile(level, owner, enemy)
                        && visible(level, unit, enemy)).stream()
                        .min(Comparator.comparingDouble(enemy -> enemy.position().distanceToSqr(anchor)))
                        .orElse(null);
            } else if (order == 0 && group.attackers.contains(unit.getUUID())) {
                // 自动攻击按全队待命威胁做全局分配，而不是每只甬独立重复。
                focus = threats.stream().min(Comparator.comparingDouble(enemy ->
                        // 已分到的甬越多代价越高，使追击甬分散到不同敌人。
                        automaticLoad.getOrDefault(enemy.getUUID(), 0) * 16.0D
                        + Math.sqrt(unit.distanceToSqr(enemy))
                        - (unit.getTarget() == enemy ? 6.0D : 0.0D)
                        - (enemy == recent ? 12.0D : 0.0D))).orElse(null);
                if (focus != null) automaticLoad.merge(focus.getUUID(), 1, Integer::sum);
            }
            // An anchor-order unit's target is held back until its hold point is known, so the
            // distance check there decides whether it fights.
            if (order == 4) {
                if (focus != null) anchoredTargets.put(unit.getUUID(), focus);
                focus = null;
            }
            // 自动模式下没有分到目标的甬只回击三格内的威胁。
            if (order == 0 && focus == null) {
                focus = threats.stream().filter(enemy -> unit.distanceToSqr(enemy) < 9.0D)
                        .min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);
            }
            // Units whose focus can't be harmed fall back to formation.
            if (focus != null && SummonOwnerRules.canHarm(level, unit, focus)) {
                unit.assign(null, group.heading, focus, false);
            } else {
                slotted.add(unit);
            }
        }
        // Slots of units that are now chasing or gone are released.
        group.slots.keySet().removeIf(id -> slotted.stream()
                .noneMatch(unit -> unit.getUUID().equals(id)));
        for (boolean wing : new boolean[] { false, true }) {
            List<BingyongEntity> row = slotted.stream().filter(unit -> unit.winged() == wing).toList();
            int members = row.size();
            if (members == 0) continue;
            // 只允许队形容量单调成长；渐进回收后保持与最大满编一致的间距。
            if (wing) group.wingCount = Math.max(group.wingCount, members);
            else group.groundCount = Math.max(group.groundCount, members);
            int formationSize = wing ? group.wingCount : group.groundCount;
            Set<Integer> occupied = new HashSet<>();
            for (BingyongEntity unit : row) {
                Integer slot = group.slots.get(unit.getUUID());
                if (slot != null) occupied.add(slot);
            }
            // New units take the lowest free slot index.
            for (BingyongEntity unit : row) {
                if (group.slots.containsKey(unit.getUUID())) continue;
                int slot = 0;
                while (occupied.contains(slot)) slot++;
                group.slots.put(unit.getUUID(), slot);
                occupied.add(slot);
            }
            // 空出的低位由当前最高位的甬补上。
            for (int slot = 0; slot < members; slot++) {
                if (occupied.contains(slot)) continue;
                BingyongEntity donor = row.stream()
                        .max(Comparator.comparingInt(unit -> group.slots.get(unit.getUUID()))).orElseThrow();
                occupied.remove(group.slots.put(donor.getUUID(), slot));
                occupied.add(slot);
            }
            for (BingyongEntity unit : row) {
                int slot = group.slots.get(unit.getUUID());
                // Anchor-order units form around their own anchor and yaw instead of the group
                // center.
                Vec3 base = unit.order() == 4 ? unit.anchor() : group.center;
                float base_yaw = unit.order() == 4 ? unit.anchorYaw() : group.heading;
                Slot position = formation(base, base_yaw, slot, formationSize,
                        wing, unit.order() == 3);
                // Winged units hold the raw point. Ground units snap to standable ground, and get
                // null when the chunk is unloaded or no spot is found.
                Vec3 hold = wing ? position.point : ground(level, unit, position.point);
                LivingEntity anchored = anchoredTargets.get(unit.getUUID());
                // An anchor target is kept only when the unit has a hold point and the target is
                // within about 3.46 blocks (12 squared) of it.
                if (anchored != null && (hold == null
                        || anchored.position().distanceToSqr(hold) > 12.0D)) anchored = null;
                boolean hasFormationSlot = hold != null && anchored == null;
                unit.assign(hold, position.yaw, anchored, hasFormationSlot);
                // 按槽位顺序依次抬升：前一位就位满 6 刻，或命令下达后超时即可。
                boolean frontReady = slot == 0 || row.stream().anyMatch(front ->
                        group.slots.get(front.getUUID()) == slot - 1 && front.guardAge() >= 6);
                // Example: slot 3 may rise once slot 2 has held for 6 ticks, or at the latest
                // 120+18 = 138 ticks after the last order.
                unit.allowRaise(frontReady || now - group.orderedAt > 120L + slot * 6L);
            }
        }
    }

    /**
     * Converts to the yaw convention that `formation` uses: a target straight along +z gives
     * atan2(1,0) = 90°, minus 90 = 0°, and yaw 0 gives forward (0,0,1).
     */
    private static float heading(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        return (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0D);
    }

    public record Slot(Vec3 point, float yaw) {}

    /**
     * 计算队形槽位：地面甬围绕中心分布，飞甬排成前方网格，围护时分作四面。
     * 结果只取决于参数，重复调用会得到同一位置。
     */
    public static Slot formation(Vec3 center, float rootYaw, int slot, int slotCount,
            boolean wing, boolean enclosure) {
        double yaw = Math.toRadians(rootYaw);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // At yaw 0, forward is (0,0,1) and side is (1,0,0).
        Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);
        if (!wing) {
            // 地面甬从正前方起左右交替排开。
            double step = slotCount <= 2 ? 0.55D : Math.PI * 2.0D / Math.max(3, slotCount);
            int rank = (slot + 1) / 2;
            int side_sign = slot % 2 == 1 ? 1 : -1;
            double angle = yaw + side_sign * rank * step;
            double radius = slotCount <= 2 ? 2.2D
                    : Math.max(1.35D, slotCount * 2.25D / (Math.PI * 2.0D));
            return new Slot(center.add(-Math.sin(angle) * radius, 0.0D,
                    Math.cos(angle) * radius), (float) Math.toDegrees(angle));
        }
        // In enclosure with 4 or more slots, slot % 4 picks a face rotated 0, +90, −90 or 180
        // degrees, and slot / 4 indexes that face's own grid.
        int quadrant = enclosure && slotCount >= 4 ? slot % 4 : 0;
        int local = enclosure && slotCount >= 4 ? slot / 4 : slot;
        if (quadrant > 0) {
            rootYaw += quadrant == 1 ? 90.0F : quadrant == 2 ? -90.0F : 180.0F;
            yaw = Math.toRadians(rootYaw);
            forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
            side = new Vec3(forward.z, 0.0D, -forward.x);
        }
        int gridCount = enclosure && slotCount >= 4 ? (int) Math.ceil(slotCount / 4.0D) : slotCount;
        // Builds a width×width grid of centered columns and rising rows, sorted so that low slots
        // fill the cells nearest the front center. For 4 cells the order is (0,0), (−1,0), (0,1),
        // (−1,1).
        int width = (int) Math.ceil(Math.sqrt(gridCount));
        List<int[]> cells = new ArrayList<>();
        for (int cellRow = 0; cellRow < width; cellRow++) {
            int start = -(width / 2);
            for (int column = start; column < start + width; column++) cells.add(new int[] {
                    column, cellRow
            });
        }
        cells.sort(Comparator.comparingInt((int[] cell) -> cell[0] * cell[0] + cell[1] * cell[1])
                .thenComparingInt(cell -> cell[0]));
        // Indices beyond the grid clamp to the last cell, so those units share it.
        int[] cell = cells.get(Math.min(local, cells.size() - 1));
        // The grid sits at least 3.5 blocks ahead, 47/16 blocks apart per column and 53/16 blocks
        // higher per row, starting 0.35 above the center.
        double wingFromChunk = Math.max(3.5D, width * 1.55D);
        double right = cell[0] * 47.0D / 16.0D;
        Vec3 point = center.add(forward.scale(wingFromChunk)).add(side.scale(right))
                .add(0.0D, 0.35D + cell[1] * 53.0D / 16.0D, 0.0D);
        return new Slot(point, rootYaw);
    }

    private static Vec3 ground(ServerLevel level, BingyongEntity unit, Vec3 point) {
        BlockPos column = BlockPos.containing(point);
        if (!level.hasChunkAt(column)) return null;
        // Scans feet heights from 2 above to 4 below the point and returns the first with solid
        // support and a clear 1×2.8 body box.
        for (int dy = 2; dy >= -4; --dy) {
            BlockPos feet = column.offset(0, dy, 0);
            BlockPos support = feet.below();
            // 脚下须为实心方块，且身体所占空间无碰撞。
            if (!level.getBlockState(support).isSolidRender(level, support)) continue;
            if (level.noCollision(unit, new AABB(
                    point.x - 0.5D, feet.getY(), point.z - 0.5D, point.x + 0.5D, feet.getY() + 2.8D,
                    point.z + 0.5D))) {
                return new Vec3(point.x, feet.getY(), point.z);
            }
        }
        return null;
    }

    /**
     * An attacker from the last 240 ticks wins over a mob the owner struck in that time.
     */
    private static LivingEntity recentEnemy(LivingEntity owner) {
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && owner.tickCount - owner.getLastHurtByMobTimestamp() < 240) {
            return attacker;
        }
        LivingEntity struck = owner.getLastHurtMob();
        return struck != null && struck.isAlive() && owner.tickCount - owner.getLastHurtMobTimestamp() < 240
                ? struck : null;
    }

    private static boolean validEnemy(ServerLevel level, LivingEntity owner, LivingEntity enemy) {
        return enemy != owner && enemy.isAlive() && !enemy.isRemoved() && !enemy.isSpectator()
                && enemy.canBeSeenAsEnemy() && !(enemy instanceof ArmorStand)
                && !(enemy instanceof Player player && player.getAbilities().instabuild)
                && SummonOwnerRules.canHarm(level, owner, enemy)
                && !SummonOwnerRules.isFriendlyTo(owner, enemy);
    }

    private static boolean visible(ServerLevel level, LivingEntity observer, LivingEntity target) {
        Vec3 point = target.getEyePosition();
        // Seen only when the ray from eye to eye stays within resident chunks (its end reaches the
        // target within 1e-5) and vanilla line of sight holds.
        return ChunkResidency.residentRayPrefixEnd(level, observer.getEyePosition(), point).distanceToSqr(point)
                < 1.0E-10D && observer.hasLineOfSight(target);
    }

    private static boolean hostile(ServerLevel level, LivingEntity owner, LivingEntity enemy) {
        // Hostile means any `Enemy`, or a mob targeting the owner or someone friendly to the
        // owner.
        return validEnemy(level, owner, enemy) && (enemy instanceof Enemy || enemy instanceof Mob mob
                && mob.getTarget() != null
                && (mob.getTarget() == owner
                        || SummonOwnerRules.isFriendlyTo(owner, mob.getTarget())));
    }

    /**
     * Returns the position of the first moving projectile within 20 blocks, not fired by the owner
     * or a friend, whose straight path over the next 15 ticks crosses the owner's box grown by 1.
     * Returns null when none qualifies.
     */
    public static Vec3 incoming(ServerLevel level, LivingEntity owner) {
        List<Entity> possible = level.getEntities(owner, owner.getBoundingBox().inflate(20.0D),
                entity -> entity instanceof Projectile
                || NpcCombatCoverage.isRegisteredProjectileThreat(entity));
        for (Entity projectile : possible) {
            // Projectiles with squared speed under 0.02 are treated as resting and skipped.
            if (projectile.getDeltaMovement().lengthSqr() < 0.02D) continue;
            LivingEntity shooter = CombatAttackerResolver.resolve(level, projectile);
            if (shooter == owner || (shooter != null && SummonOwnerRules
                    .isFriendlyTo(owner, shooter))) continue;
            var hit = owner.getBoundingBox().inflate(1.0D)
                    .clip(projectile.position(), projectile.position().add(
                            projectile.getDeltaMovement().scale(15.0D)));
            if (hit.isPresent()) return projectile.position();
        }
        return null;
    }
}
