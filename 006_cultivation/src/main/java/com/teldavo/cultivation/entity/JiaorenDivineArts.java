/*
 * Schedules and releases three delayed arts from static server-side queues: a straight damaging
 * column, a protective sphere, and a seven-pearl volley. Each begin method checks the caster,
 * fixes origin, direction and damage, starts the cast effect, and appends entries to PENDING with
 * a due game time chosen by the caster's gender. The Forge server tick handler drains due entries
 * into the release methods, which filter targets through BeastArtRules and the barrier and dome
 * handlers before acting. An opened veil joins VEILS, where the tick handler expires it and slows
 * enemies every 20 ticks, while the hurt handler cuts projectile damage for the caster and its
 * allies. Both lists are shared across all levels and emptied when the server stops.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 蛟人的三道神通
 * ({@link Spell#CANGLAN_TORRENT} / {@link Spell#MOONTIDE_VEIL} /
 * {@link Spell#JIAOZHU_TEARS})。开招时排入延迟队列，按施法者性别对应的出招 tick
 * 在服务端 tick 中释放。
 *
 * <h3>苍澜奔澜</h3>
 * 12 格长、1.6 格半径的直线水柱。{@code 48}（男）/ {@code 50}（女）tick 出招。
 * 只伤可命中的目标，命中后击退。
 *
 * <h3>月汐护幕</h3>
 * 5 格半径的球形护幕，{@code 160} tick 持续。每 {@code 20} tick 对幕内敌方施加迟缓；
 * 幕内施法者自身及其非敌方所受投射物伤害减少 30%。
 *
 * <h3>蛟珠泪</h3>
 * 出招后每 {@code 3} tick 射出一颗蛟珠，共 7 颗，每颗伤害为基础伤害的 0.6 倍；
 * 朝最近的可追踪目标发射，无目标时沿施法者视线。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiaorenDivineArts {

    // ===== 【苍澜奔澜】 =====

    /** 水柱长度（格）。 */
    public static final double CANGLAN_TORRENT_RANGE = 12.0;

    /** 水柱半径（格）。 */
    public static final double CANGLAN_TORRENT_RADIUS = 1.6;

    /** 男性出招 tick。 */
    public static final int CANGLAN_TORRENT_RELEASE_TICK_MALE = 48;

    /** 女性出招 tick。 */
    public static final int CANGLAN_TORRENT_RELEASE_TICK_FEMALE = 50;

    /** 命中击退（格）。 */
    public static final double CANGLAN_TORRENT_PUSH_BLOCKS = 3.0;

    /** 妖兽施放的冷却 tick。 */
    public static final int CANGLAN_TORRENT_BEAST_COOLDOWN_TICKS = 220;

    // ===== 【月汐护幕】 =====

    /** 护幕半径（格）。 */
    public static final double MOONTIDE_VEIL_RADIUS = 5.0;

    /** 护幕维持 tick（8 秒）。 */
    public static final int MOONTIDE_VEIL_DURATION_TICKS = 160;

    /** 护幕内投射物减伤比例。 */
    public static final float MOONTIDE_VEIL_PROJECTILE_REDUCTION = 0.30F;

    /** 护幕减速强度（0 = 迟缓 I）。 */
    public static final int MOONTIDE_VEIL_SLOW_AMPLIFIER = 0;

    /** 护幕内迟缓时长（2 秒）。 */
    public static final int MOONTIDE_VEIL_SLOW_TICKS = 40;

    /** 护幕内减速施加间隔（tick）。 */
    public static final int MOONTIDE_VEIL_SLOW_INTERVAL_TICKS = 20;

    /** 同时存在的护幕上限，超出时移除最早的一道。 */
    public static final int MAX_ACTIVE_VEILS = 32;

    /** 妖兽施放的冷却 tick。 */
    public static final int MOONTIDE_VEIL_BEAST_COOLDOWN_TICKS = 420;

    // ===== 【蛟珠泪】 =====

    /** 七发蛟珠相对出招 tick 的偏移：每 3 tick 一发。 */
    public static final int[] JIAOZHU_TEARS_RELEASE_OFFSETS = tearOffsets();

    /** 每颗伤害 = 基础伤害 ×0.6。 */
    public static final float JIAOZHU_TEARS_DAMAGE_MULTIPLIER = 0.6F;

    /** 溺水迟缓时长（1 秒）。 */
    public static final int DROWNED_TICKS = 20;

    /** 溺水减速强度（1 = 迟缓 II）。 */
    public static final int DROWNED_SLOW_AMPLIFIER = 1;

    /** 溺水一次扣除的空气。 */
    public static final int DROWNED_AIR_LOSS = 60;

    /** 妖兽施放的冷却 tick。 */
    public static final int JIAOZHU_TEARS_BEAST_COOLDOWN_TICKS = 500;

    /**
     * Builds {0, 3, 6, 9, 12, 15, 18}, with index i getting i*3. With a male release at tick 48,
     * the seven pearls fire from 48 to 66 ticks after the cast begins.
     */
    private static int[] tearOffsets() {
        int[] out = new int[7];
        for (int i = 0; i < out.length; i++) {
            out[i] = i * 3;
        }
        return out;
    }

    /**
     * Static holder with no instances.
     */
    private JiaorenDivineArts() {
    }

    // ===== 性别时序 =========

    /**
     * 施法者性别。NPC 读 {@link CultivatorLike#isGenderMale()}，玩家读能力数据
     * （性别值 2 为女）；都不可得时默认男。
     */
    public static boolean casterIsMale(@Nullable LivingEntity caster) {
        // Casters implementing CultivatorLike report their own gender. This check comes first, so
        // it wins over the player branch.
        if (caster instanceof CultivatorLike like) {
            return like.isGenderMale();
        }
        // For players, only a gender value of exactly 2 means female. Any other value, or a player
        // with no capability attached, counts as male.
        if (caster instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getGender() != 2)
                    .orElse(true);
        }
        return true;
    }

    /** 出招 tick（性别分支）。 */
    public static int torrentReleaseTick(boolean male) {
        // All three arts use this same wind-up, so the veil and the tears also open 48 or 50 ticks
        // after the cast starts.
        return male ? CANGLAN_TORRENT_RELEASE_TICK_MALE : CANGLAN_TORRENT_RELEASE_TICK_FEMALE;
    }

    /** 蛟人潮汐施法动画的总 tick。 */
    public static int castDurationTicks(boolean male) {
        // Read from the animation track, independent of the release constants above.
        return JiaorenEntity.AnimationTrack.TIDAL_CAST.durationTicks(male);
    }

    // ===== 伤害与命中：照 BeastArtRules =================================

    /** 基础伤害，交由 {@link BeastArtRules#damage} 计算。 */
    public static float damage(LivingEntity caster, Spell spell) {
        // Delegates unchanged. The torrent and the tears take this value when they begin, not when
        // they fire, so later changes to the caster do not alter a queued hit.
        return BeastArtRules.damage(caster, spell);
    }

    /**
     * Shared targeting filter for column victims, veil slowing and veil protection. The veil
     * treats anyone its caster cannot hit as an ally.
     */
    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    // ===== 延迟发招：三招共用的 tick 队列 ===============================

    /**
     * 一条待发的延迟招。蛟珠泪 7 发排成 7 条，带 {@code stage} 区分。
     */
    private record PendingArt(LivingEntity caster, ServerLevel level, long dueTick, Spell spell,
                              int stage, float damage, Vec3 anchor, Vec3 direction) {
    }

    /**
     * Releases scheduled for every caster in every level, in insertion order. An entry leaves only
     * when it fires, when its caster is gone or has changed level, or when the server stops or a
     * test clears it.
     */
    private static final List<PendingArt> PENDING = new ArrayList<>();

    /**
     * 一道生效中的月汐护幕；施法者移除、换维度或护幕到期时失效。
     */
    private record Veil(UUID casterId, LivingEntity caster, ServerLevel level, Vec3 centre, long expiresAtGameTime) {
    }

    /**
     * Active veils in creation order, so index 0 is the oldest. The hurt handler reads this list
     * on every projectile hit, and tickVeils trims it.
     */
    private static final List<Veil> VEILS = new ArrayList<>();

    /** 服务端 tick 末尾处理到期的延迟招与护幕减速。 */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase processes each queue once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!PENDING.isEmpty()) {
            // A null level processes entries from every dimension.
            drain(null);
        }
        if (!VEILS.isEmpty()) {
            tickVeils(null);
        }
    }

    /** GameTest 用：只推进指定维度的延迟招与护幕。 */
    public static void tickPendingForGameTest(ServerLevel level) {
        // Unlike the tick handler, this handles only entries whose level is the given one, and
        // leaves other dimensions untouched.
        drain(level);
        tickVeils(level);
    }

    /** 停服时清空队列与护幕。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The lists are static and hold level and entity references. Without this, entries would
        // outlive the server that created them.
        PENDING.clear();
        VEILS.clear();
    }

    /** GameTest 前后清空队列与护幕。 */
    public static void clearForGameTest() {
        PENDING.clear();
        VEILS.clear();
    }

    /** GameTest 用：施法者仍排队的招数。 */
    public static int pendingForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        // Matches by identity. One tears cast alone contributes seven entries.
        int count = 0;
        for (PendingArt pending : PENDING) {
            if (pending.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    /** GameTest 用：施法者第一条排程距到期的 tick 数；没有排程返回 -1。 */
    public static int pendingDueOffsetForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return -1;
        }
        // Reports the earliest-added entry for the caster. The result is zero or negative when
        // that entry is due but has not been drained yet.
        for (PendingArt pending : PENDING) {
            if (pending.caster() == caster) {
                return (int) (pending.dueTick() - pending.level().m_46467_());
            }
        }
        return -1;
    }

    /** GameTest 用：施法者仍在场的护幕数。 */
    public static int activeVeilsForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        // Matches by identity, so veils from a different entity with the same UUID are not
        // counted.
        int count = 0;
        for (Veil veil : VEILS) {
            if (veil.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    private static void drain(@Nullable ServerLevel only) {
        Iterator<PendingArt> iterator = PENDING.iterator();
        List<PendingArt> due = new ArrayList<>();
        while (iterator.hasNext()) {
            PendingArt pending = iterator.next();
            // Entries of other levels are neither validated nor removed here.
            if (only != null && pending.level() != only) {
                continue;
            }
            // 施法者已离场、死亡或换维度：丢弃该招。
            LivingEntity caster = pending.caster();
            if (caster == null || !caster.m_6084_() || caster.m_213877_()
                    || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            // An entry is due once game time reaches dueTick. A late drain still fires it rather
            // than dropping it.
            if (pending.level().m_46467_() >= pending.dueTick) {
                iterator.remove();
                due.add(pending);
            }
        }
        // 先收集后发招：发招时可能向队列追加新的排程。
        for (PendingArt pending : due) {
            fire(pending);
        }
    }

    private static void fire(PendingArt pending) {
        // Anchor and direction are the values fixed at begin time. The veil uses only the anchor;
        // the tears use neither and pass stage on as the effect variant.
        switch (pending.spell) {
            case CANGLAN_TORRENT -> releaseCanglanTorrent(pending.level, pending.caster, pending.damage,
                    pending.anchor, pending.direction);
            case MOONTIDE_VEIL -> openMoontideVeil(pending.level, pending.caster, pending.anchor);
            case JIAOZHU_TEARS -> launchJiaoPearl(pending.level, pending.caster, pending.stage, pending.damage);
            default -> TeldavoCultivationMod.LOGGER.error(
                    "JiaorenDivineArts scheduled an art with no release branch: {}", pending.spell);
        }
    }

    // ===== 【苍澜奔澜】 ==================================================

    /**
     * 可施判据：水柱内须有可命中的目标。
     */
    public static boolean canCastCanglanTorrent(LivingEntity caster) {
        // Uses the same origin and axis that beginCanglanTorrent would fix. True only means a
        // hittable entity is in the column now, because the column is searched again at release.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.CANGLAN_TORRENT);
        return !collectColumnVictims(server, caster, origin, columnAxis(caster)).isEmpty();
    }

    /** 开招：固定起点、方向与伤害后排程释放，并播放施法特效。 */
    public static boolean beginCanglanTorrent(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.CANGLAN_TORRENT);
        // The axis is fixed here. If the caster turns during the wind-up, the column still fires
        // along this cast-time line.
        Vec3 axis = columnAxis(caster);
        PENDING.add(new PendingArt(caster, server,
                server.m_46467_() + torrentReleaseTick(casterIsMale(caster)),
                Spell.CANGLAN_TORRENT, 0, damage(caster, Spell.CANGLAN_TORRENT), origin, axis));
        // The cast effect plays at once, not at release, and is scaled to the 12-block column
        // length.
        BeastSpellVfx.cast(server, caster).atSocket(Spell.CANGLAN_TORRENT)
                .direction(axis).scalar((float) CANGLAN_TORRENT_RANGE)
                .run(BeastSpellVfx.Program.CANGLAN_TORRENT_CAST);
        return true;
    }

    /**
     * 释放水柱：先结算个人灵盾的范围拦截，再对柱内每个目标造成一次伤害并击退；
     * 返回受伤的目标。
     */
    public static List<LivingEntity> releaseCanglanTorrent(ServerLevel server, LivingEntity caster,
                                                           float damage, Vec3 origin, Vec3 axis) {
        List<LivingEntity> hurt = new ArrayList<>();
        // Invalid input returns an empty, mutable list instead of null.
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        // Victims are gathered fresh at release time from the frozen origin and axis, so targets
        // that left the column during the wind-up escape.
        List<LivingEntity> victims = collectColumnVictims(server, caster, origin, axis);
        // Personal barriers are settled first, using the same column, hittability and own-dome
        // tests as victim selection. The returned ids mark entities whose barrier already took
        // this hit.
        Set<java.util.UUID> shielded = com.teldavo.cultivation.event.PersonalSpiritShieldHandler
                .settlePersonalBarrierAreaHits(server, origin, CANGLAN_TORRENT_RANGE, caster, damage,
                        hit -> insideColumn(origin, axis, hit.m_20191_().m_82399_(),
                                CANGLAN_TORRENT_RANGE, CANGLAN_TORRENT_RADIUS)
                                && hits(caster, hit)
                                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(hit, caster));
        // A single water-element source, tagged with this spell as its origin, is built once and
        // reused for every victim.
        net.minecraft.world.damagesource.DamageSource source =
                SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.directSpell(caster,
                        SpellElement.WATER), Spell.CANGLAN_TORRENT);
        for (LivingEntity victim : victims) {
            // A victim is skipped if its barrier absorbed the area hit, its own sect dome covers
            // it, or its barrier intercepts the direct hit.
            if (shielded.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)
                    || com.teldavo.cultivation.event.PersonalSpiritShieldHandler
                            .interceptDirectSpellHit(victim, victim.m_20191_().m_82399_(), damage, caster,
                                    null, source)) {
                continue;
            }
            // 清除受击无敌时间，保证本次伤害生效。
            victim.f_19802_ = 0;
            // Knockback follows only damage that the hurt call accepted, so a victim that ignored
            // the hit is not pushed.
            if (victim.m_6469_(source, damage)) {
                hurt.add(victim);
                push(caster, victim, axis, CANGLAN_TORRENT_PUSH_BLOCKS);
            }
        }
        return hurt;
    }

    /** 水柱方向：有存活的攻击目标时朝向它，否则沿施法者视线。 */
    public static Vec3 columnAxis(LivingEntity caster) {
        // Only a Mob has an attack target. Other casters, and mobs whose target is dead, pass no
        // target to castDirection.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        return BeastCastGeometry.castDirection(caster, target != null && target.m_6084_() ? target : null);
    }

    /**
     * 点是否在从 origin 沿 axis、长 length、半径 radius 的圆柱内。
     * 容差 {@code 1e-9} 只吸收浮点误差。
     */
    public static boolean insideColumn(Vec3 origin, Vec3 axis, Vec3 point,
                                       double length, double radius) {
        // Example: origin (0,0,0), axis (2,0,0), point (5,1,0). The unit axis is (1,0,0), along =
        // 5 and perpendicular = 1, which is at most 1.6, so the point is inside.
        Vec3 unit = axis.m_82541_();
        Vec3 offset = point.m_82546_(origin);
        double along = offset.m_82526_(unit);
        // Points behind the origin or more than length along the axis are outside, so both ends of
        // the column are flat caps. A point at along = 13 fails against length 12.
        if (along < -1e-9 || along > length) {
            return false;
        }
        // Distance from the axis is the offset minus its projection on the unit axis. The axis
        // need not be normalised by callers.
        double perpendicular = offset.m_82546_(unit.m_82490_(along)).m_82553_();
        return perpendicular <= radius + 1e-9;
    }

    /** 水柱外接盒内、位于柱内且可命中的目标。 */
    private static List<LivingEntity> collectColumnVictims(ServerLevel server, LivingEntity caster,
                                                           Vec3 origin, Vec3 axis) {
        // A cube of half-size 12 around the origin is only a coarse prefilter. The cylinder test
        // on each candidate's bounding-box centre decides membership.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(origin, origin)
                .m_82400_(CANGLAN_TORRENT_RANGE);
        return server.m_6443_(LivingEntity.class, box, candidate ->
                insideColumn(origin, axis, candidate.m_20191_().m_82399_(),
                        CANGLAN_TORRENT_RANGE, CANGLAN_TORRENT_RADIUS)
                        && hits(caster, candidate));
    }

    /** 沿水柱方向击退；目标免疫强制位移时跳过。 */
    private static void push(@Nullable LivingEntity caster, LivingEntity victim, Vec3 axis, double blocks) {
        if (com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.isImmune(victim,
                com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler
                        .ControlKind.FORCED_MOVEMENT, caster)) {
            return;
        }
        // 3 blocks × 0.4 gives a knockback strength of 1.2.
        double strength = blocks * 0.4;
        Vec3 unit = axis.m_82541_();
        // Knockback pushes away from the given x and z, so passing the negated axis moves the
        // victim along the column. The vertical part of the axis plays no role.
        victim.m_147240_((float) strength, -unit.f_82479_, -unit.f_82481_);
    }

    // ===== 【月汐护幕】 ==================================================

    /** 可施判据：施法者在服务端且存活。 */
    public static boolean canCastMoontideVeil(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    /** 开招：以施法者当前位置为护幕中心；中心所在区块未驻留时不施放。 */
    public static boolean beginMoontideVeil(LivingEntity caster) {
        if (!canCastMoontideVeil(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        // The anchor is the caster's position at cast start, so the veil opens there even if the
        // caster walks away during the wind-up.
        Vec3 anchor = caster.m_20182_();
        // Residency is checked only here. Release does not check it again.
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(anchor))) {
            return false;
        }
        // Carries zero damage and a zero direction, which the veil branch of fire ignores.
        PENDING.add(new PendingArt(caster, server,
                server.m_46467_() + torrentReleaseTick(casterIsMale(caster)),
                Spell.MOONTIDE_VEIL, 0, 0.0F, anchor, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).atFeet()
                .scalar((float) MOONTIDE_VEIL_RADIUS)
                .run(BeastSpellVfx.Program.MOONTIDE_VEIL_CAST);
        return true;
    }

    /**
     * 立幕。护幕数达上限时移除最早的一道。
     */
    public static boolean openMoontideVeil(ServerLevel server, LivingEntity caster, Vec3 centre) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return false;
        }
        // The cap counts veils of all casters and levels together. A 33rd veil evicts index 0, the
        // oldest anywhere.
        if (VEILS.size() >= MAX_ACTIVE_VEILS) {
            VEILS.remove(0);
        }
        // Expiry counts from release, not from cast start, so protection lasts the full 160 ticks
        // after the veil opens.
        VEILS.add(new Veil(caster.m_20148_(), caster, server,
                centre, server.m_46467_() + MOONTIDE_VEIL_DURATION_TICKS));
        return true;
    }

    /**
     * 移除失效护幕，并每 {@link #MOONTIDE_VEIL_SLOW_INTERVAL_TICKS} tick 对幕内可命中、
     * 未受自家宗门护罩保护的目标施加迟缓。
     */
    private static void tickVeils(@Nullable ServerLevel only) {
        Iterator<Veil> iterator = VEILS.iterator();
        List<Veil> live = new ArrayList<>();
        while (iterator.hasNext()) {
            Veil veil = iterator.next();
            // Veils of other levels are neither expired nor processed when a single level is
            // given.
            if (only != null && veil.level() != only) {
                continue;
            }
            LivingEntity caster = veil.caster();
            // Only removal of the caster, a level change, or game time reaching expiry ends a veil
            // here.
            if (caster == null || caster.m_213877_() || caster.m_9236_() != veil.level()
                    || veil.level().m_46467_() >= veil.expiresAtGameTime()) {
                iterator.remove();
                continue;
            }
            // Survivors are gathered first, so the slowing pass never iterates the list being
            // edited.
            live.add(veil);
        }
        for (Veil veil : live) {
            // Slowing runs only on ticks whose game time is a multiple of 20. With a 40-tick slow,
            // a target that stays inside is refreshed before the effect lapses.
            if (veil.level().m_46467_() % MOONTIDE_VEIL_SLOW_INTERVAL_TICKS != 0L) {
                continue;
            }
            // The cube of half-size 5 prefilters. insideVeil then keeps only entities whose box
            // centre lies in the sphere.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(veil.centre(), veil.centre())
                    .m_82400_(MOONTIDE_VEIL_RADIUS);
            List<LivingEntity> victims = veil.level().m_6443_(LivingEntity.class, box,
                    candidate -> insideVeil(veil.centre(), candidate.m_20191_().m_82399_())
                            && hits(veil.caster(), candidate)
                            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, veil.caster()));
            for (LivingEntity victim : victims) {
                slow(veil.caster(), victim, MOONTIDE_VEIL_SLOW_TICKS, MOONTIDE_VEIL_SLOW_AMPLIFIER);
            }
        }
    }

    /** 护幕命中判定：3D 球（半径 5）。 */
    public static boolean insideVeil(Vec3 centre, Vec3 point) {
        // Compares squared distance with 25 to avoid a square root. A point exactly 5 blocks away
        // counts as inside.
        return centre.m_82557_(point) <= MOONTIDE_VEIL_RADIUS * MOONTIDE_VEIL_RADIUS;
    }

    /** 服务端投射物伤害经月汐护幕减免。 */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Exits cheaply before any tag or side checks when no veil exists in any level.
        if (VEILS.isEmpty()) {
            return;
        }
        DamageSource source = event.getSource();
        // Only damage tagged as projectile is eligible. Melee, magic and environmental damage pass
        // through unchanged.
        if (source == null || !source.m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Skipped on the client side, so the reduction is applied only on the server.
        if (victim == null || victim.m_9236_().f_46443_) {
            return;
        }
        float reduced = projectileDamageInsideVeil(victim, event.getAmount());
        // The amount is only ever lowered here, never raised.
        if (reduced < event.getAmount()) {
            event.setAmount(reduced);
        }
    }

    /** 返回护幕投射物减伤后的金额；无护幕、非覆盖或无效伤害都原样返回。 */
    public static float projectileDamageInsideVeil(LivingEntity victim, float amount) {
        // Non-finite, zero or negative amounts come back unchanged.
        if (victim == null || !Float.isFinite(amount) || amount <= 0.0F || VEILS.isEmpty()) {
            return amount;
        }
        // The victim's bounding-box centre decides whether it is covered.
        Vec3 centre = victim.m_20191_().m_82399_();
        for (Veil veil : VEILS) {
            if (veil.level() != victim.m_9236_() || !insideVeil(veil.centre(), centre)) {
                continue;
            }
            LivingEntity caster = veil.caster();
            // A veil protects its own caster and anyone the caster cannot hit. An enemy of the
            // caster standing inside gets nothing from that veil.
            if (caster == null || caster.m_213877_() || (caster != victim && hits(caster, victim))) {
                continue;
            }
            // The first qualifying veil decides, so reductions never stack. 10 damage becomes 7
            // whether one or several veils cover the victim.
            return amount * (1.0F - MOONTIDE_VEIL_PROJECTILE_REDUCTION);
        }
        return amount;
    }

    // ===== 【蛟珠泪】 ====================================================

    /** 可施判据：施法者存活的蛟珠少于 21 颗。 */
    public static boolean canCastJiaozhuTears(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        // The live-pearl cap is checked only when the cast is scheduled. Each pearl checks it
        // again at launch.
        return JiaoPearlEntity.countLive(server, caster) < JiaoPearlEntity.PER_CASTER_CAP;
    }

    /** 开招时固定伤害并排程 7 发。 */
    public static boolean beginJiaozhuTears(LivingEntity caster) {
        if (!canCastJiaozhuTears(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        // Damage is fixed at cast start. For example, a base of 10 gives 6 per pearl for all
        // seven.
        float damage = damage(caster, Spell.JIAOZHU_TEARS) * JIAOZHU_TEARS_DAMAGE_MULTIPLIER;
        long release = server.m_46467_() + torrentReleaseTick(casterIsMale(caster));
        // Seven entries share one damage value and differ only in stage and in due tick, offset
        // from release by 0 to 18.
        for (int index = 0; index < JIAOZHU_TEARS_RELEASE_OFFSETS.length; index++) {
            PENDING.add(new PendingArt(caster, server,
                    release + JIAOZHU_TEARS_RELEASE_OFFSETS[index],
                    Spell.JIAOZHU_TEARS, index, damage, Vec3.f_82478_, Vec3.f_82478_));
        }
        return true;
    }

    /** 射出一颗蛟珠并播放齐射特效；无法发射时返回 null。 */
    @Nullable
    public static JiaoPearlEntity launchJiaoPearl(ServerLevel server, LivingEntity caster,
                                                  int index, float damage) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return null;
        }
        // 发射时重验存活珠数：排程之后可能已有别的珠登场。
        if (JiaoPearlEntity.countLive(server, caster) >= JiaoPearlEntity.PER_CASTER_CAP) {
            return null;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.JIAOZHU_TEARS);
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(origin))) {
            // 发射点所在区块未驻留时放弃。
            return null;
        }
        // 朝最近的可追踪目标发射；没有目标时沿施法者视线。
        LivingEntity target = JiaoPearlEntity.nearestSeekTarget(server, caster, origin, null);
        // The aim vector is the target's box centre minus the origin, left unnormalised here.
        Vec3 axis = target != null
                ? target.m_20191_().m_82399_().m_82546_(origin)
                : BeastCastGeometry.castDirection(caster, null);
        // If the target's centre sits on the origin, the vector is nearly zero, so the look
        // direction is used instead.
        if (axis.m_82556_() < 1.0E-8) {
            axis = BeastCastGeometry.castDirection(caster, null);
        }
        JiaoPearlEntity pearl = JiaoPearlEntity.launch(server, caster, origin, axis, damage);
        // A null from launch means no pearl exists, so no volley effect plays.
        if (pearl == null) {
            return null;
        }
        // The stage index only selects the effect variant. Aim and damage do not depend on it.
        BeastSpellVfx.cast(server, caster).at(origin).direction(axis)
                .variant(index).run(BeastSpellVfx.Program.JIAOZHU_TEARS_VOLLEY);
        return pearl;
    }

    // ===== 效果施加 ======================

    /**
     * 施加迟缓；目标免疫移动减速时跳过。
     */
    static void slow(@Nullable LivingEntity caster, LivingEntity victim,
                     int ticks, int amplifier) {
        // Zero or negative durations are ignored, so the effect system never receives an empty
        // instance.
        if (victim == null || ticks <= 0) {
            return;
        }
        if (com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.isImmune(victim,
                com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler
                        .ControlKind.MOVEMENT_SLOWDOWN, caster)) {
            return;
        }
        // The instance is not ambient and shows both particles and an icon. It goes through
        // ImmortalBodyEffects with the caster attached, not straight onto the victim.
        ImmortalBodyEffects.add(victim, new MobEffectInstance(MobEffects.f_19597_,
                ticks, amplifier, false, true, true), caster);
    }

    /**
     * 溺水 = 迟缓 II {@link #DROWNED_TICKS} tick；不能水下呼吸的目标再扣
     * {@link #DROWNED_AIR_LOSS} 空气（最低 -20）。
     */
    static void drown(@Nullable LivingEntity caster, LivingEntity victim) {
        if (victim == null) {
            return;
        }
        // Slowness II for 20 ticks, subject to the same movement-slowdown immunity check in slow.
        slow(caster, victim, DROWNED_TICKS, DROWNED_SLOW_AMPLIFIER);
        if (!victim.m_6040_()) {
            // Air drops by 60 but is clamped at -20. From 30 air, the result is -20, not -30.
            victim.m_20301_(Math.max(-20, victim.m_20146_() - DROWNED_AIR_LOSS));
        }
    }

    /** 是否为蛟珠实体。 */
    public static boolean isJiaoPearl(@Nullable Entity entity) {
        // A plain type test, so null yields false.
        return entity instanceof JiaoPearlEntity;
    }

}
