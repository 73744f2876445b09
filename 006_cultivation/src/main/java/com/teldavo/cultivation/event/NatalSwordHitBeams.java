/*
 * Resolves natal-sword hits on the server in three shapes: a thin line sweep, a wide sweep that
 * can also require sight, and a cylindrical burst. Each shape gathers living entities near it,
 * filters them with canHarm, sorts them nearest-first and walks them until maxTargets are spent. A
 * caller-owned hitTable maps entity UUID to the age before which that entity may not be hit again,
 * so repeated calls with rising nowAge skip recent victims. Every accepted target goes through
 * hurt, and each shape returns a Result counting landed and blocked hits.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.network.NatalSwordImpactPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 本命飞剑命中原语：线状扫描、宽碰撞、爆发以及统一的目标过滤与伤害结算。
 */
public final class NatalSwordHitBeams {

    /**
     * landed counts targets whose damage went through; blocked counts targets that were chosen but
     * whose hit was intercepted or refused. any() is true when at least one target was engaged
     * either way, so a fully blocked pass still counts as contact.
     */
    public record Result(int landed, int blocked) {
        public boolean any() {
            return landed > 0 || blocked > 0;
        }
    }

    private NatalSwordHitBeams() {}

    /**
     * 沿 from→to 扫描一条细长的线状碰撞盒，再逐目标精细相交判定。
     *
     * @param carrier 实际携剑实体；作为直接伤害来源
     * @param damage 单剑伤害
     * @param hitTable 已命中的实体 UUID → 不可再次命中的 tick
     * @param maxTargets 单段最多命中目标数（至少 1）
     */
    public static Result sweep(ServerLevel server, LivingEntity owner, @Nullable Entity carrier,
                               Vec3 from, Vec3 to, float damage,
                               Map<UUID, Integer> hitTable, int nowAge,
                               boolean passive, int maxTargets) {
        // A missing owner or non-positive damage returns an empty result before any world query
        // runs.
        if (owner == null || damage <= 0f) {
            return new Result(0, 0);
        }
        AABB beam = new AABB(from, to).m_82400_(0.72D);
        // The query only gathers entities in a coarse box around the segment, widened by 0.72; the
        // per-target test below decides whether the line really passes through each one.
        List<LivingEntity> candidates = new ArrayList<>(server.m_6443_(LivingEntity.class, beam,
                living -> canHarm(server, owner, living)));
        if (candidates.isEmpty()) {
            return new Result(0, 0);
        }
        // Nearest to from comes first, so when maxTargets cuts the list short, the targets closest
        // to the segment start are the ones hit.
        candidates.sort(Comparator.comparingDouble(living -> living.m_20238_(from)));
        int landed = 0;
        int blocked = 0;
        // A maxTargets of zero or less still allows one target.
        int remaining = Math.max(1, maxTargets);
        for (LivingEntity living : candidates) {
            if (remaining <= 0) {
                break;
            }
            UUID id = living.m_20148_();
            Integer noHitUntil = hitTable.get(id);
            // A stored age strictly greater than nowAge means the target is still locked out.
            // Example: a hit at age 100 stores 110, so ages 101 to 109 skip it and age 110 can hit
            // again.
            if (noHitUntil != null && noHitUntil > nowAge) {
                continue;
            }
            AABB targetBox = living.m_20191_().m_82400_(0.38D);
            Optional<Vec3> clip = targetBox.m_82371_(from, to);
            // A target counts if the segment crosses its enlarged box, or if from already lies
            // inside that box; in the latter case from becomes the hit point.
            if (clip.isEmpty() && !targetBox.m_82390_(from)) {
                continue;
            }
            Vec3 hitPoint = clip.orElse(from);
            // The lockout is recorded before hurt runs, so a blocked hit also starts the 10-tick
            // lockout and uses up a target slot.
            hitTable.put(id, nowAge + 10);
            Vec3 beamDirection = to.m_82546_(from);
            if (hurt(server, owner, carrier, living, hitPoint, beamDirection, damage, passive)) {
                landed++;
            } else {
                blocked++;
            }
            remaining--;
        }
        return new Result(landed, blocked);
    }

    /**
     * 沿 from→to 输出一段宽碰撞。
     *
     * <p>{@code hitTable} 保证同一目标在 {@code hitMemoryTicks}（至少 10）tick 内不被重复打击。</p>
     */
    public static Result sweepWide(ServerLevel server, LivingEntity owner, @Nullable Entity carrier,
                                   Vec3 from, Vec3 to, double width, float damage,
                                   Map<UUID, Integer> hitTable, int nowAge, int hitMemoryTicks,
                                   int maxTargets, double knockbackPerHp) {
        // Forwards with sight checks off: an end point inside a box does not count on its own, and
        // no visibility test runs.
        return sweepWide(server, owner, carrier, from, to, width, damage,
                hitTable, nowAge, hitMemoryTicks, maxTargets, knockbackPerHp, false);
    }

    /** 需要视线的宽碰撞版本；终点落在目标碰撞盒内也算扫中。 */
    public static Result sweepWideVisible(ServerLevel server, LivingEntity owner, Entity carrier,
                                          Vec3 from, Vec3 to, double width, float damage,
                                          Map<UUID, Integer> hitTable, int nowAge,
                                          int hitMemoryTicks, int maxTargets, double knockbackPerHp) {
        // Same sweep with sight checks on; carrier is used as the viewer for the sight test,
        // falling back to owner.
        return sweepWide(server, owner, carrier, from, to, width, damage,
                hitTable, nowAge, hitMemoryTicks, maxTargets, knockbackPerHp, true);
    }

    private static Result sweepWide(ServerLevel server, LivingEntity owner, @Nullable Entity carrier,
                                    Vec3 from, Vec3 to, double width, float damage,
                                    Map<UUID, Integer> hitTable, int nowAge, int hitMemoryTicks,
                                    int maxTargets, double knockbackPerHp,
                                    boolean useCharacterVisibility) {
        if (owner == null || damage <= 0f) {
            return new Result(0, 0);
        }
        // width enlarges both the query region and each target box, so the sweep behaves like a
        // thick beam around the segment.
        AABB coarse = new AABB(from, to).m_82400_(width);
        List<LivingEntity> candidates = new ArrayList<>(server.m_6443_(LivingEntity.class, coarse,
                living -> canHarm(server, owner, living)));
        if (candidates.isEmpty()) {
            return new Result(0, 0);
        }
        candidates.sort(Comparator.comparingDouble(living -> living.m_20238_(from)));
        Vec3 direction = to.m_82546_(from);
        // A near-zero segment cannot give a direction, so forward defaults to +Z; forward is the
        // packet direction and the knockback axis.
        Vec3 forward = direction.m_82556_() < 1.0E-8D ? new Vec3(0, 0, 1) : direction.m_82541_();
        int landed = 0;
        int blocked = 0;
        int remaining = Math.max(1, maxTargets);
        for (LivingEntity living : candidates) {
            if (remaining <= 0) {
                break;
            }
            UUID id = living.m_20148_();
            Integer noHitUntil = hitTable.get(id);
            if (noHitUntil != null && noHitUntil > nowAge) {
                continue;
            }
            AABB targetBox = living.m_20191_().m_82400_(width);
            Optional<Vec3> sweepClip = targetBox.m_82371_(from, to);
            // With sight checks on, the segment end landing inside the enlarged box also counts,
            // which catches targets the sweep stops short inside.
            boolean geometrySwept = sweepClip.isPresent() || targetBox.m_82390_(from)
                    || (useCharacterVisibility && targetBox.m_82390_(to));
            if (!geometrySwept) {
                continue;
            }
            if (useCharacterVisibility && !DharmaSwordCollision.visibleTarget(server,
                    carrier != null ? carrier : owner, from, to, living)) {
                continue;
            }
            // The lockout is at least 10 ticks; for example hitMemoryTicks 4 at age 50 stores 60,
            // while 30 would store 80.
            hitTable.put(id, nowAge + Math.max(10, hitMemoryTicks));
            // Unlike sweep, the hit point is the target's body centre at half its height, not the
            // point where the segment crosses its box.
            Vec3 hitPoint = living.m_20182_().m_82520_(0D, living.m_20206_() * 0.5D, 0D);
            if (hurt(server, owner, carrier, living, hitPoint, forward, damage, false)) {
                landed++;
                // Targets with HantianLastStand active take the damage but get no knockback.
                if (knockbackPerHp > 0D && !HantianLastStand.active(living)) {
                    // 沿主轴前推，再叠加远离主轴的侧向分量
                    Vec3 fromTail = hitPoint.m_82546_(from);
                    // lateral is fromTail minus its projection onto forward, which leaves the part
                    // perpendicular to the axis. Example: forward (0,0,1) and fromTail (2,0,5)
                    // give lateral (2,0,0), normalised to (1,0,0), so push is (0.8,0,0.6).
                    Vec3 lateral = fromTail.m_82546_(forward.m_82490_(fromTail.m_82526_(forward)));
                    // A target lying on the axis has no sideways part and is pushed only forward,
                    // at 0.6 strength.
                    lateral = lateral.m_82556_() < 1.0E-4D ? Vec3.f_82478_ : lateral.m_82541_();
                    Vec3 push = forward.m_82490_(0.6D).m_82549_(lateral.m_82490_(0.8D));
                    // Only the x and z of push are used, scaled by knockbackPerHp; the upward part
                    // is a fixed 0.3 times knockbackPerHp whatever the direction.
                    living.m_5997_(push.f_82479_ * knockbackPerHp,
                            0.3D * knockbackPerHp,
                            push.f_82481_ * knockbackPerHp);
                    living.f_19864_ = true;
                }
            } else {
                blocked++;
            }
            remaining--;
        }
        return new Result(landed, blocked);
    }

    /**
     * 以 center 为中心的圆柱形爆发；伤害按水平距离由中心向边缘线性衰减至 edgeDamageRatio，
     * 并把命中目标水平向外击退。
     */
    public static Result burst(ServerLevel server, LivingEntity owner, @Nullable Entity carrier,
                               Vec3 center, double radius, double height, float centerDamage,
                               double edgeDamageRatio, Map<UUID, Integer> hitTable, int nowAge,
                               double knockbackPerHp, int maxTargets) {
        // The query box is a square prism of half-width radius and half-height height around
        // center; the circle test below trims its corners.
        AABB bounds = new AABB(center, center).m_82377_(radius, height, radius);
        List<LivingEntity> candidates = new ArrayList<>(server.m_6443_(LivingEntity.class, bounds,
                living -> canHarm(server, owner, living)));
        candidates.sort(Comparator.comparingDouble(living -> living.m_20238_(center)));
        int landed = 0;
        int blocked = 0;
        int remaining = Math.max(1, maxTargets);
        for (LivingEntity target : candidates) {
            if (remaining <= 0) {
                break;
            }
            // The distance uses the entity's position in x and z only, so height inside the prism
            // does not weaken the hit.
            double horizontalDistance = Math.sqrt(Math.pow(target.m_20185_() - center.f_82479_, 2.0)
                    + Math.pow(target.m_20189_() - center.f_82481_, 2.0));
            if (horizontalDistance > radius) {
                continue;
            }
            UUID id = target.m_20148_();
            Integer noHitUntil = hitTable.get(id);
            if (noHitUntil != null && noHitUntil > nowAge) {
                continue;
            }
            hitTable.put(id, nowAge + 10);
            // Linear falloff. Example: with radius 4, edgeDamageRatio 0.5 and a target 2 blocks
            // out, nearness is 1 - 0.5 * 0.5 = 0.75, so the target takes 75% of centerDamage.
            double nearness = 1D
                    - (horizontalDistance / radius) * (1D - edgeDamageRatio);
            // A near-zero radius would make the distance ratio undefined, so it uses full damage;
            // otherwise the multiplier never drops below edgeDamageRatio.
            double damageMultiplier = radius <= 1.0E-6D ? 1D : Math.max(edgeDamageRatio, nearness);
            Vec3 hitPoint = target.m_20182_().m_82520_(0D, target.m_20206_() * 0.5D, 0D);
            // The direction from center to the body centre is passed on as the impact direction
            // for the shield check and the packet.
            Vec3 barrierDirection = hitPoint.m_82546_(center);
            boolean landedNow = hurt(server, owner, carrier, target, hitPoint,
                    barrierDirection, (float) (centerDamage * damageMultiplier), false);
            if (landedNow) {
                landed++;
                if (knockbackPerHp > 0D && !HantianLastStand.active(target)) {
                    Vec3 sideways = new Vec3(target.m_20185_() - center.f_82479_, 0D,
                            target.m_20189_() - center.f_82481_);
                    // A target standing on the center has no outward direction and is pushed
                    // toward +Z.
                    sideways = sideways.m_82556_() < 1.0E-4D ? new Vec3(0, 0, 1) : sideways.m_82541_();
                    // Here the upward push is a fixed 0.25, not scaled by knockbackPerHp as it is
                    // in the wide sweep.
                    target.m_5997_(sideways.f_82479_ * knockbackPerHp, 0.25D,
                            sideways.f_82481_ * knockbackPerHp);
                }
            } else {
                blocked++;
            }
            remaining--;
        }
        return new Result(landed, blocked);
    }

    /**
     * 本命飞剑命中目标的统一过滤谓词。
     */
    public static boolean canHarm(ServerLevel server, LivingEntity owner, @Nullable LivingEntity living) {
        // A null target and the two entity-state checks are tested first, then the owner itself,
        // then the game-test, summon, soul, sect and dome rules; the first failing check returns
        // false.
        if (living == null || !living.m_6084_()) {
            return false;
        }
        if (living.m_5833_() || living == owner) {
            return false;
        }
        if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(owner, living)) {
            return false;
        }
        // The owner's own creatures or mounts are excluded before the general summon harm rule is
        // consulted.
        if (SummonOwnerRules.isOwnCreatureOrMount(owner, living)) {
            return false;
        }
        if (!SummonOwnerRules.canHarm(server, owner, living)) {
            return false;
        }
        if (!SoulStateHandler.canOrdinaryAffect(owner, living)) {
            return false;
        }
        if (!SectCombatHandler.canApplyOffensiveEffect(owner, living)) {
            return false;
        }
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(living, owner);
    }

    /**
     * 统一下击：把命中归因到具体携剑实体，先经护盾拦截，再结算伤害并发送命中特效包。
     */
    public static boolean hurt(ServerLevel server, LivingEntity owner, @Nullable Entity carrier,
                               LivingEntity target, Vec3 hitPoint, Vec3 incoming,
                               float damage, boolean passive) {
        // carrier is the direct attacker when present, owner otherwise, and both are passed into
        // the damage source.
        Entity attacker = carrier != null ? carrier : owner;
        // When the personal spirit shield intercepts, no damage is dealt, a type 1 impact packet
        // is sent, and the false return makes callers count a block.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, hitPoint, damage,
                attacker, owner, SpellDamageSourceHelper.natalSword(attacker, owner))) {
            NatalSwordImpactPacket.send(server, hitPoint, incoming, (byte) 1);
            return false;
        }
        // A refused damage call also returns false and sends the same type 1 packet, while type 0
        // marks a landed hit.
        boolean hit = target.m_6469_(SpellDamageSourceHelper.natalSword(attacker, owner), damage);
        NatalSwordImpactPacket.send(server, hitPoint, incoming, hit ? (byte) 0 : (byte) 1);
        if (hit) {
            // Bond credit goes only to player owners; passive reaches this call only from sweep,
            // while the wide sweep and burst pass false.
            if (owner instanceof ServerPlayer player) {
                NatalSwordBondService.creditHit(player, target, passive);
            }
            // The sortie handler is told of every landed hit, whatever kind of entity the owner
            // is.
            NatalSwordSortieHandler.onOwnerHit(owner, target);
        }
        return hit;
    }
}
