/*
 * Casts the three spells of a XuanGuiEntity on the server side. tryCast runs its gates in a fixed
 * order: level type, entity state, a known spell with a cooldown entry, cooldown, a non-empty
 * victim list for the shockwave, then qi payment. It then dispatches to one cast method and
 * records the game time. The shockwave pre-check, qualifyingThreatCount and the damage pass all
 * share collectShockwaveVictims and isQualifyingThreat, so they agree on who counts. Cooldowns
 * live in one static map shared by all beasts and keyed by entity UUID; entries are dropped only
 * through forget.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 玄龟灵兽的三套法术（护主壳、嗜血、潮汐冲击波）的服务端施放。
 *
 * <ul>
 *   <li>灵力从灵兽自己的池子扣除（{@code tryConsumeQi}），不足则放不出来；</li>
 *   <li>冷却按灵兽各自记录；</li>
 *   <li>冲击波伤害按 {@link SpellBalanceTable} 的境界系数计算，命中区内每个目标独立结算，
 *       并先经过个人灵盾的拦截判定。</li>
 * </ul>
 */
public final class BeastSpellCaster {

    /**
     * Used for the box query, the squared-distance filter, the barrier settlement and the outer
     * particle ring, so changing it moves all four together.
     */
    public static final double TIDAL_SHOCKWAVE_RADIUS = 6.0;

    // --- 冷却（tick） ---
    private static final int MYSTIC_SHELL_GUARD_COOLDOWN_TICKS = 900;
    /**
     * All cooldowns are in game ticks; at the standard 20 ticks per second, the shockwave's 240 is
     * 12 seconds and the shell guard's 900 is 45.
     */
    private static final int DEMON_BLOOD_SURGE_COOLDOWN_TICKS = 800;
    private static final int TIDAL_SHOCKWAVE_COOLDOWN_TICKS = 240;

    // --- 效果时长与击退参数 ---
    private static final int SHELL_GUARD_EFFECT_TICKS = 300;
    private static final int BLOOD_SURGE_EFFECT_TICKS = 400;
    private static final int SHOCKWAVE_SLOWDOWN_TICKS = 100;
    private static final double SHOCKWAVE_KNOCKBACK_STRENGTH = 0.8;

    // 嗜血的血气粒子。
    private static final DustParticleOptions DEMON_BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.72F, 0.05F, 0.05F), 1.3F);

    /** 施法者 UUID → 各法术上次施放时刻（服务端 game time）。重启清空。 */
    private static final ConcurrentHashMap<UUID, EnumMap<Spell, Long>> LAST_CAST_GAME_TIME = new ConcurrentHashMap<>();

    private BeastSpellCaster() {
    }

    /** 清除该实体的冷却记录。 */
    public static void forget(UUID entityId) {
        // ConcurrentHashMap rejects null keys, so a null id is ignored rather than throwing.
        if (entityId != null) {
            LAST_CAST_GAME_TIME.remove(entityId);
        }
    }

    /**
     * 让灵兽尝试施放指定法术。全部条件满足才放：实体存活、未收回、未被锁定移动、
     * 已习得、本法术冷却已过、冲击波需至少一个威胁目标、灵力足够。
     */
    public static boolean tryCast(XuanGuiEntity beast, Spell spell) {
        if (beast == null || spell == null) {
            return false;
        }
        // Anything other than a ServerLevel never casts; the pattern also binds server for the
        // rest of the method.
        if (!(beast.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        if (!beast.m_6084_() || beast.isRetracted() || beast.isMovementLocked()) {
            return false;
        }
        // cooldownTicks returns -1 for any spell outside the three handled here, so this rejects
        // them before qi or cooldown state is touched and keeps the switch's default branch
        // unreachable.
        if (cooldownTicks(spell) < 0 || !beast.knowsSpell(spell)) {
            return false;
        }
        // Read once, so the cooldown check and the stored cast time use the same value.
        long gameTime = server.m_46467_();
        if (!isOffCooldown(beast, spell, gameTime)) {
            return false;
        }
        // 冲击波无目标时不放，避免白耗灵力与冷却；与结算共用同一套筛选。
        if (spell == Spell.TIDAL_SHOCKWAVE && collectShockwaveVictims(server, beast).isEmpty()) {
            return false;
        }
        // Qi is taken only after every other gate passes, so a refused cast costs nothing.
        if (!beast.tryConsumeQi(spell.qiCost())) {
            return false;
        }
        switch (spell) {
            case MYSTIC_SHELL_GUARD -> castMysticShellGuard(server, beast);
            case DEMON_BLOOD_SURGE -> castDemonBloodSurge(server, beast);
            case TIDAL_SHOCKWAVE -> castTidalShockwave(server, beast);
            default -> throw new IllegalStateException("cooldownTicks() accepted a spell without a cast branch: " + spell);
        }
        // Recorded after the cast method returns, so the cooldown starts from this call's game
        // time.
        LAST_CAST_GAME_TIME.computeIfAbsent(beast.m_20148_(), id -> new EnumMap<>(Spell.class)).put(spell, gameTime);
        return true;
    }

    /** 冲击波范围内符合条件的威胁目标数量；非服务端或 beast 为 null 时为 0。 */
    public static int qualifyingThreatCount(XuanGuiEntity beast) {
        if (beast == null || !(beast.m_9236_() instanceof ServerLevel server)) {
            return 0;
        }
        return collectShockwaveVictims(server, beast).size();
    }

    private static void castMysticShellGuard(ServerLevel server, XuanGuiEntity beast) {
        // 施加两项防护效果，并播放护壳音效与环形粒子。
        beast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, SHELL_GUARD_EFFECT_TICKS, 1));
        beast.m_7292_(new MobEffectInstance(MobEffects.f_19617_, SHELL_GUARD_EFFECT_TICKS, 1));
        beast.m_5496_(SoundEvents.f_11680_, 1.0F, 0.8F);
        // The ring has 24 points spaced 2π/24 apart (15 degrees), at 55% of the height, on a
        // radius of half the width plus 0.55.
        double ringY = beast.m_20186_() + beast.m_20206_() * 0.55;
        double ringRadius = beast.m_20205_() * 0.5 + 0.55;
        for (int i = 0; i < 24; i++) {
            double angle = (Math.PI * 2.0 / 24.0) * i;
            double px = beast.m_20185_() + Math.cos(angle) * ringRadius;
            double pz = beast.m_20189_() + Math.sin(angle) * ringRadius;
            server.m_8767_(ParticleTypes.f_123809_, px, ringY, pz, 2, 0.05, 0.2, 0.05, 0.05);
            server.m_8767_(ParticleTypes.f_123749_, px, ringY, pz, 1, 0.05, 0.12, 0.05, 0);
        }
    }

    private static void castDemonBloodSurge(ServerLevel server, XuanGuiEntity beast) {
        beast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BLOOD_SURGE_EFFECT_TICKS, 1));
        beast.m_7292_(new MobEffectInstance(MobEffects.f_19596_, BLOOD_SURGE_EFFECT_TICKS, 0));
        beast.m_5496_(SoundEvents.f_12363_, 0.55F, 1.3F);
        server.m_8767_(DEMON_BLOOD_DUST,
                beast.m_20185_(), beast.m_20186_() + beast.m_20206_() * 0.6, beast.m_20189_(),
                36, beast.m_20205_() * 0.55, beast.m_20206_() * 0.45, beast.m_20205_() * 0.55, 0.05);
    }

    private static void castTidalShockwave(ServerLevel server, XuanGuiEntity beast) {
        double realmFactor = SpellBalanceTable.realmDamageFactor(
                beast.getRealm(), beast.getLooseImmortalTribulations());
        // The multiplication is done in double and cast to float before adding the bonus: base 10,
        // factor 1.5 and bonus 2 give 17.
        float damage = (float) (Spell.TIDAL_SHOCKWAVE.damage() * realmFactor) + beast.beastAttackBonus();
        DamageSource source = SpellDamageSourceHelper.directSpell(beast);
        // 先结算范围内的个人灵盾屏障，被挡下的目标在下方逐个结算时跳过。
        java.util.Set<UUID> shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, beast.m_20191_().m_82399_(), TIDAL_SHOCKWAVE_RADIUS,
                beast, damage, target -> isQualifyingThreat(beast, target));
        // 每个目标独立结算；只有真正受到伤害的目标才会被击退（远离施法者的水平方向）和减速。
        for (LivingEntity victim : collectShockwaveVictims(server, beast)) {
            if (shieldBlocked.contains(victim.m_20148_())) {
                continue; // 已被屏障挡下，不受任何效果
            }
            // A victim the area settlement did not block gets a second, single-target shield check
            // at its own bounding-box center.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim,
                    victim.m_20191_().m_82399_(), damage, beast)) {
                continue; // 被个人灵盾拦截，同样不受任何效果
            }
            // Knockback and slowness follow only when the damage call returns true, so a refused
            // hit applies neither.
            if (victim.m_6469_(source, damage)) {
                // This is the vector from the beast to the victim; only its x and z, negated, go
                // to the knockback call, so any height difference is ignored.
                Vec3 away = victim.m_20182_().m_82546_(beast.m_20182_());
                if (!DharmaBodyControlImmunityHandler.isImmune(
                        victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                    victim.m_147240_(SHOCKWAVE_KNOCKBACK_STRENGTH, -away.f_82479_, -away.f_82481_);
                }
                // This sits outside the immunity check, so a victim immune to forced movement
                // still gets the slowness.
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SHOCKWAVE_SLOWDOWN_TICKS, 1));
            }
        }
        beast.m_5496_(SoundEvents.f_11917_, 1.2F, 0.72F);
        beast.m_5496_(SoundEvents.f_12278_, 0.95F, 0.88F);
        // An inner ring at radius 3 with 28 points, then one at the full shockwave radius with 44.
        sendShockwaveRing(server, beast, 3.0, 28);
        sendShockwaveRing(server, beast, TIDAL_SHOCKWAVE_RADIUS, 44);
    }

    private static void sendShockwaveRing(ServerLevel server, XuanGuiEntity beast, double radius, int points) {
        double y = beast.m_20186_() + 0.3;
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0 / points) * i;
            double px = beast.m_20185_() + Math.cos(angle) * radius;
            double pz = beast.m_20189_() + Math.sin(angle) * radius;
            server.m_8767_(ParticleTypes.f_123769_, px, y, pz, 3, 0.15, 0.1, 0.15, 0);
            server.m_8767_(ParticleTypes.f_123804_, px, y + 0.6, pz, 2, 0.1, 0.25, 0.1, 0);
            // Every fourth point adds one more particle, so the 44-point ring gets 11 and the
            // 28-point ring gets 7.
            if (i % 4 == 0) {
                server.m_8767_(ParticleTypes.f_123796_, px, y + 0.1, pz, 1, 0.05, 0.02, 0.05, 0.01);
            }
        }
    }

    /** 冲击波半径内所有符合威胁条件的生物。 */
    private static List<LivingEntity> collectShockwaveVictims(ServerLevel server, XuanGuiEntity beast) {
        double radius = TIDAL_SHOCKWAVE_RADIUS;
        // The box inflated by the radius is a cube; comparing against the squared radius trims it
        // to a sphere without a square root.
        double radiusSqr = radius * radius;
        return server.m_6443_(LivingEntity.class,
                beast.m_20191_().m_82400_(radius),
                candidate -> candidate.m_20280_(beast) <= radiusSqr && isQualifyingThreat(beast, candidate));
    }

    /**
     * 冲击波的威胁判定，同时用于屏障结算。其他玄龟和观察者不算；玩家须非创造模式且正是灵兽的
     * 目标或最近攻击者；其余生物为目标/攻击者、敌对生物、正以灵兽为目标、或 100 tick 内攻击过灵兽即算。
     */
    private static boolean isQualifyingThreat(XuanGuiEntity beast, LivingEntity candidate) {
        if (candidate == null || candidate == beast || !candidate.m_6084_()) {
            return false;
        }
        if (candidate instanceof XuanGuiEntity) {
            return false; // 其他玄龟不算威胁
        }
        if (candidate.m_5833_()) {
            return false; // 观察者不算威胁
        }
        // Computed before the player branch because a player qualifies only through it, never by
        // counting as an Enemy.
        boolean isAggroSource = candidate == beast.m_5448_() || candidate == beast.m_21188_();
        if (candidate instanceof Player player) {
            // 玩家：非创造模式，且是灵兽当前目标或最近攻击者。
            return !player.m_7500_() && isAggroSource;
        }
        // For non-players, being the beast's target or last attacker, or implementing Enemy, is
        // enough on its own.
        if (isAggroSource || candidate instanceof Enemy) {
            return true;
        }
        // 正以灵兽为攻击目标的生物。
        if (candidate instanceof Mob mob && mob.m_5448_() == beast) {
            return true;
        }
        // 最近攻击的对象是灵兽，且在 100 tick 内。
        return candidate.m_21214_() == beast
                && candidate.f_19797_ - candidate.m_21215_() <= 100;
    }

    private static boolean isOffCooldown(XuanGuiEntity beast, Spell spell, long gameTime) {
        EnumMap<Spell, Long> perSpell = LAST_CAST_GAME_TIME.get(beast.m_20148_());
        if (perSpell == null) {
            return true;
        }
        Long last = perSpell.get(spell);
        if (last == null) {
            return true;
        }
        long elapsed = gameTime - last;
        // A negative elapsed time, where the stored cast time is ahead of the current game time,
        // counts as ready. Example: a shockwave last cast at 1000 with cooldown 240 is ready again
        // from 1240.
        return elapsed < 0 || elapsed >= cooldownTicks(spell);
    }

    private static int cooldownTicks(Spell spell) {
        // -1 is the sentinel tryCast uses to reject spells that have no cast method here.
        return switch (spell) {
            case MYSTIC_SHELL_GUARD -> MYSTIC_SHELL_GUARD_COOLDOWN_TICKS;
            case DEMON_BLOOD_SURGE -> DEMON_BLOOD_SURGE_COOLDOWN_TICKS;
            case TIDAL_SHOCKWAVE -> TIDAL_SHOCKWAVE_COOLDOWN_TICKS;
            default -> -1;
        };
    }
}
