/*
 * Checks, charges and dispatches spells cast through a BeastCombatant body. That body may be a
 * beast-form entity, a humanoid form or a player. Three entry paths share one pipeline. tryCast
 * charges the admission cost itself, the externally paid path relies on the caller having paid,
 * and the siege-barrier path charges a WanderingCultivatorEntity's own qi. Each path validates
 * with admissionCost and then dispatches with finishCast. finishCast sends each spell to its art
 * handler, restores the given refund when a handler will not start, and after a start records the
 * cast time in a static per-UUID cooldown map. Self rescue sits outside this pipeline and keeps
 * its own interval tick on the entity.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.qinglong.QinglongSpells;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 异兽肉身（含兽形玩家与 NPC）的法术施放入口：统一的封印/状态校验、真气扣缴、
 * 同法冷却记录，以及各法术的分派。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastSpellCaster {
    /**
     * Shockwave radius in blocks. The victim search, the personal-shield area settlement and the
     * VFX scalar all use it, so all three cover the same sphere.
     */
    public static final double TIDAL_SHOCKWAVE_RADIUS = 6.0;

    /**
     * Same-spell spacing at 20 ticks per second: 900, 800 and 240 ticks. Only cooldownTicks reads
     * these values.
     */
    private static final int MYSTIC_SHELL_GUARD_COOLDOWN_TICKS = 45 * 20;
    private static final int DEMON_BLOOD_SURGE_COOLDOWN_TICKS = 40 * 20;
    private static final int TIDAL_SHOCKWAVE_COOLDOWN_TICKS = 12 * 20;

    /**
     * Effect lengths: shell guard 300 ticks, blood surge 400 ticks and shockwave slowness 100
     * ticks.
     */
    public static final int SHELL_GUARD_EFFECT_TICKS = 15 * 20;
    private static final int BLOOD_SURGE_EFFECT_TICKS = 20 * 20;
    private static final int SHOCKWAVE_SLOWDOWN_TICKS = 5 * 20;
    /**
     * Knockback strength given to each shockwave victim that actually took damage, unless that
     * victim is immune to forced movement.
     */
    private static final double SHOCKWAVE_KNOCKBACK_STRENGTH = 0.8;

    /**
     * Game time of the last successful start, per entity UUID and per spell. Only non-player
     * bodies read or write it (see usesSpellCooldown). An entry stays until forget, server stop or
     * the test clear removes it. The outer map is concurrent; the inner EnumMap is created lazily
     * for each entity on its first recorded cast.
     */
    private static final ConcurrentHashMap<UUID, EnumMap<Spell, Long>> LAST_CAST_GAME_TIME =
            new ConcurrentHashMap<>();

    /**
     * Minimum spacing between two self rescues, 100 ticks. It is checked against the tick stored
     * on the body, not against the cooldown map.
     */
    public static final int SELF_RESCUE_COOLDOWN_TICKS = 5 * 20;

    /**
     * Persistent-data key under which trySelfRescue stores the game time of the last rescue that
     * succeeded.
     */
    static final String SELF_RESCUE_TICK_TAG = "teldavo_cultivation:beast_self_rescue_tick";

    private BeastSpellCaster() {
    }

    /**
     * Removes every cooldown entry of one entity. A null id is ignored, so callers need not check
     * it first.
     */
    public static void forget(UUID entityId) {
        if (entityId != null) {
            LAST_CAST_GAME_TIME.remove(entityId);
        }
    }

    /**
     * Empties the cooldown map when the server stops, so game times from one world are not
     * compared against another world's clock in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_CAST_GAME_TIME.clear();
    }

    /**
     * Test hook that drops all recorded cast times.
     */
    public static void clearForGameTest() {
        LAST_CAST_GAME_TIME.clear();
    }

    /**
     * Test hook reporting how many entities currently hold a cooldown entry.
     */
    public static int cooldownEntriesForGameTest() {
        return LAST_CAST_GAME_TIME.size();
    }

    /**
     * True only when a body exists, its level's f_46443_ flag is false, and at least one restraint
     * applies: spirit lock, the MERIDIAN_FROZEN effect or the ice shell. A null beast or null body
     * counts as free. admissionCost rejects every restrained caster, which is why trySelfRescue
     * does its own checks instead of calling it.
     */
    public static boolean isRestrained(BeastCombatant beast) {
        if (beast == null) {
            return false;
        }
        LivingEntity body = beast.asEntity();
        return body != null && !body.m_9236_().f_46443_
                && (SpiritLockHandler.isEntityLocked(body)
                || body.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || IceShellRestraintHandler.isRestrained(body));
    }

    /**
     * 以解封术自解全部束缚：按仙躯倍率折算真气，自有 {@link #SELF_RESCUE_COOLDOWN_TICKS} 冷却，
     * 记在实体持久数据里，不占用施法冷却表。
     */
    public static boolean trySelfRescue(BeastCombatant beast) {
        // Nothing is spent until every gate passes. The gates are a server level, the m_6084_
        // check, not sleeping, a known SPIRIT_UNLOCK, enough qi, an elapsed interval and at least
        // one binding to remove.
        if (beast == null) {
            return false;
        }
        LivingEntity body = beast.asEntity();
        if (!(body != null && body.m_9236_() instanceof ServerLevel level)
                || !body.m_6084_() || BeastCare.sleeping(body) || !beast.knowsSpell(Spell.SPIRIT_UNLOCK)) {
            return false;
        }
        // The unlock price goes through the immortal-body discount. For example, a base of 40 with
        // a multiplier of 0.75 gives ceil(30.0) = 30.
        int unlockCost = immortalBodyCost(body, Spell.SPIRIT_UNLOCK.qiCost());
        if (beast.getCurrentQi() < unlockCost) {
            return false;
        }
        long now = level.m_46467_();
        // With no stored tick the sentinel Long.MIN_VALUE is used, so a body's first rescue is not
        // blocked by the interval.
        long last = body.getPersistentData().m_128441_(SELF_RESCUE_TICK_TAG)
                ? body.getPersistentData().m_128454_(SELF_RESCUE_TICK_TAG) : Long.MIN_VALUE;
        if (GameTimeSentinel.withinInterval(last, now, SELF_RESCUE_COOLDOWN_TICKS)
                || !SpiritUnbindingHandler.hasAnyBinding(body)) {
            return false;
        }
        // The dispel runs before any payment. If it removes nothing, no qi is taken and no tick is
        // stored, so the beast can try again on the next tick.
        if (SpiritUnbindingHandler.dispelAllBindings(level, body).isEmpty()) {
            return false;
        }
        // The ward and the qi charge only follow a dispel that removed something. The tick is
        // written last and starts the 100-tick interval.
        SpiritUnbindingHandler.grantWard(body);
        beast.tryConsumeQi(unlockCost);
        body.getPersistentData().m_128356_(SELF_RESCUE_TICK_TAG, now);
        // Only an entity that itself implements BeastCombatant reports to realm pressure. A body
        // reached through a separate wrapper does not report.
        if (body instanceof BeastCombatant) {
            WorldRealmPressure.successfulCast(body);
        }
        // Sound and a 28-particle burst, scaled to the body's size, are the only visible feedback
        // of the rescue.
        level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                SoundEvents.f_11794_, SoundSource.HOSTILE, 0.95f, 1.15f);
        level.m_8767_(ParticleTypes.f_123809_, body.m_20185_(), body.m_20186_() + body.m_20206_() * 0.55,
                body.m_20189_(), 28, body.m_20205_() * 0.5, body.m_20206_() * 0.4,
                body.m_20205_() * 0.5, 0.08);
        return true;
    }

    public static boolean tryCast(BeastCombatant beast, Spell spell) {
        // qiCost is -1 when admission refuses, and then no qi is touched. Otherwise the cost is
        // charged first, and the same amount is passed to finishCast as the refund if the handler
        // will not start.
        int qiCost = admissionCost(beast, spell);
        if (qiCost < 0 || !beast.tryConsumeQi(qiCost)) {
            return false;
        }
        return finishCast(beast, spell, qiCost);
    }

    /** 攻城轰击护宗屏障的专用口：只接受青丘狐火、青丘火雨与霜嚎。 */
    public static boolean canCastAtSiegeBarrier(WanderingCultivatorEntity npc, Spell spell,
                                                SectProtectionDomeHandler.BarrierHit hit) {
        // Only foxfire, fox fire rain and frost howl can bombard a barrier, and only at a barrier
        // that DemonSiegeBombardment accepts for this npc.
        if (spell != Spell.QINGQIU_FOXFIRE && spell != Spell.QINGQIU_FIRE_RAIN && spell != Spell.FROST_HOWL
                || !DemonSiegeBombardment.validBarrier(npc, hit)) {
            return false;
        }
        var beast = NpcBeastCombatant.of(npc);
        if (beast == null) {
            return false;
        }
        // A negative siege cost means the npc cannot pay for this spell at all.
        long cost = siegeCost(npc, spell);
        if (cost < 0) {
            return false;
        }
        // admissionCost runs with externalCost 0 and siege set. Same-spell spacing drops to 20
        // ticks. For a caster not in beast form, the frost howl and moss pre-checks need 0 qi, so
        // the real qi test is the comparison with siegeCost. Frost howl also waits while a siege
        // howl from this npc is still running.
        return admissionCost(beast, spell, 0, true) >= 0
                && npc.getCurrentQi() >= cost
                && (spell != Spell.FROST_HOWL || !FrostHowlHandler.siegeBusy(npc));
    }

    public static boolean castAtSiegeBarrier(WanderingCultivatorEntity npc, Spell spell,
                                             SectProtectionDomeHandler.BarrierHit hit) {
        // The full check runs again here, so a caller cannot skip it by calling this method alone.
        if (!canCastAtSiegeBarrier(npc, spell, hit)) {
            return false;
        }
        var beast = NpcBeastCombatant.of(npc);
        long cost = siegeCost(npc, spell);
        if (cost < 0 || npc.getCurrentQi() < cost) {
            return false;
        }
        // Payment comes from the npc's own pool, not through the beast wrapper. finishCast
        // therefore gets a refund of 0, and a failed start is refunded here with addQi. Qi is
        // synced after either outcome.
        npc.deductQi(cost);
        boolean started = finishCast(beast, spell, 0, hit);
        if (!started) {
            npc.addQi(cost);
        }
        npc.syncCombatQiNow();
        return started;
    }

    private static long siegeCost(WanderingCultivatorEntity npc, Spell spell) {
        // A beast-form npc pays the fixed frost howl price or the spell's base price, without the
        // immortal-body discount. A humanoid npc pays whatever NpcSpellCaster charges.
        long cost = npc.isBeastFormCombat()
                ? spell == Spell.FROST_HOWL ? FrostHowl.BEAST_QI_COST : spell.qiCost()
                : NpcSpellCaster.spellCost(npc, spell);
        // Any negative price is turned into -1, the single refusal value both siege methods test
        // for. For example -5 becomes -1, and 0 stays 0.
        return Math.max(-1L, cost);
    }

    /** 真气已由调用方自行扣付，这里只做校验与施放，失败不退还。 */
    public static boolean tryCastExternallyPaid(BeastCombatant beast, Spell spell) {
        // Delegates with a paid cost of 0.
        return tryCastExternallyPaid(beast, spell, 0);
    }

    public static boolean tryCastExternallyPaid(BeastCombatant beast, Spell spell, int paidCost) {
        // A negative paidCost is raised to 0, so it still counts as an external price. The
        // admission cost is used only as a gate and is never charged. finishCast gets a refund of
        // 0, so a handler refusal leaves the caller's payment spent.
        return admissionCost(beast, spell, Math.max(0, paidCost)) >= 0 && finishCast(beast, spell, 0);
    }

    private static int admissionCost(BeastCombatant beast, Spell spell) {
        // -1 marks "no external price": admission then prices the spell from its own data.
        return admissionCost(beast, spell, -1);
    }

    private static int admissionCost(BeastCombatant beast, Spell spell, int externalCost) {
        // Normal casts keep each spell's own spacing instead of the 20-tick siege spacing.
        return admissionCost(beast, spell, externalCost, false);
    }

    /**
     * 肉身施法的全部前置校验，tryCast、外付施法与攻城口共用。
     *
     * <p>{@code siege} 为真时，同法间距改按 20 tick 计。{@code externalCost} 不小于 0 时，
     * 非兽形施法者直接按该值计价，真气门槛也以它为准。</p>
     *
     * @return 应扣真气；-1 拒绝
     */
    private static int admissionCost(BeastCombatant beast, Spell spell, int externalCost,
                                     boolean siege) {
        // Refusal value -1 for a missing beast or spell.
        if (beast == null || spell == null) {
            return -1;
        }
        LivingEntity body = beast.asEntity();
        // State gates come before any spell-specific work. The body must be on a server level and
        // pass m_6084_. It must not be time-stopped, posture-blocked, asleep, busy in any running
        // art channel or restrained. Baishe and Qingqiu spells must also pass their family's
        // canCast.
        if (!(body != null && body.m_9236_() instanceof ServerLevel)
                || !body.m_6084_() || TimeStasisHandler.isEntityStopped(body)
                || beast.isCastingPostureBlocked() || BeastCare.sleeping(body)
                || SharedBeastCombat.busy(body) || SharedBurrow.busy(body)
                || MowuArts.busy(body) || MowuPlayerArts.busy(body)
                || JiangshiArts.busy(body) || TaotieArts.busy(body)
                || QingqiuDivineArts.busy(body) || BaisheSpells.busy(body) || BaisheCombat.active(body)
                || BaisheArts.of(spell) != null && !BaisheSpells.canCast(body, spell)
                || QingqiuDivineArts.isArt(spell) && !QingqiuDivineArts.canCast(body, spell)
                || isRestrained(beast)) {
            return -1;
        }
        // A cooldown of -1 also means the spell has no beast-body cast path, so it is refused even
        // if the beast knows it.
        if (cooldownTicks(spell) < 0 || !beast.knowsSpell(spell)) {
            return -1;
        }
        ServerLevel level = (ServerLevel) body.m_9236_();
        long gameTime = level.m_46467_();
        // Players skip this check entirely. For others, a siege cast needs only 20 ticks since the
        // same spell. For example, a QINGQIU_FIRE_RAIN at tick 1000 blocks normal casts until 1600
        // but siege casts only until 1020.
        if (usesSpellCooldown(body)
                && !isOffCooldown(beast, spell, gameTime, siege ? 20 : cooldownTicks(spell))) {
            return -1;
        }
        // Beast form requires the entity itself to implement BeastCombatant and not be in human
        // form.
        boolean beastForm = body instanceof BeastCombatant && !beast.humanForm();
        // Qi pre-checks for the two spells whose price depends on form. A humanoid with an
        // external price is checked against that price; otherwise the beast price goes through the
        // immortal-body discount.
        int divineCost = !beastForm && externalCost >= 0
                ? externalCost : immortalBodyCost(body, FrostHowl.BEAST_QI_COST);
        int moonCost = !beastForm && externalCost >= 0
                ? externalCost : immortalBodyCost(body, MossSeedEntangle.beastQiCost(beast));
        if (spell == Spell.FROST_HOWL && beast.getCurrentQi() < divineCost
                || spell == Spell.MOSS_SEED_ENTANGLE && beast.getCurrentQi() < moonCost) {
            return -1;
        }
        // A shockwave with nobody in range is refused before payment. The same victim query runs
        // again when the wave actually fires.
        if (spell == Spell.TIDAL_SHOCKWAVE && collectShockwaveVictims(level, beast).isEmpty()) {
            return -1;
        }
        // Each divine-art family decides through its own canCast whether the body may start the
        // spell right now.
        if (spell == Spell.EMBER_BURST && !JinyuDivineArts.canCastEmberBurst(body)
                || spell == Spell.FIRE_RAIN && !JinyuDivineArts.canCastFireRain(body)) {
            return -1;
        }
        if (spell == Spell.TIDAL_BURST && !XuanyuanDivineArts.canCastTidalBurst(body)
                || spell == Spell.MOUNTAIN_SEAL && !XuanyuanDivineArts.canCastMountainSeal(body)
                || spell == Spell.JADE_LANCES && !XuanyuanDivineArts.canCastJadeLances(body)) {
            return -1;
        }
        if (spell == Spell.CANGLAN_TORRENT && !JiaorenDivineArts.canCastCanglanTorrent(body)
                || spell == Spell.MOONTIDE_VEIL && !JiaorenDivineArts.canCastMoontideVeil(body)
                || spell == Spell.JIAOZHU_TEARS && !JiaorenDivineArts.canCastJiaozhuTears(body)) {
            return -1;
        }
        if (spell == Spell.QINGXIAO_HOWL && !QingxiaoYulinDivineArts.canCastQingxiaoHowl(body)
                || spell == Spell.YULIN_HALO && !QingxiaoYulinDivineArts.canCastYulinHalo(body)
                || spell == Spell.TAYUN_QUAKE && !QingxiaoYulinDivineArts.canCastTayunQuake(body)) {
            return -1;
        }
        // RIVING_PEAK and THUNDER_POUNCE are exempt from XuantingDivineArts.canCast because
        // finishCast sends them to SharedBeastCombat instead.
        if (spell.isXuantingDivineArt() && spell != Spell.RIVING_PEAK && spell != Spell.THUNDER_POUNCE
                && !XuantingDivineArts.canCast(beast, spell)) {
            return -1;
        }
        // Only a ShuangyaXuelangEntity in beast form runs the beast frost-howl start check. Other
        // bodies use the humanoid path at dispatch.
        if (spell == Spell.FROST_HOWL && beastForm && body instanceof ShuangyaXuelangEntity
                && !FrostHowlHandler.canStartBeast(beast)) {
            return -1;
        }
        if (spell == Spell.MOSS_SEED_ENTANGLE && beastForm && body instanceof TaibeiLingheEntity
                && !MossSeedEntangle.canStartBeast(beast)) {
            return -1;
        }
        // Beast forms, and casts without an external price, pay the spell's own price. The Qingqiu
        // multiplier is applied first, then the immortal-body discount. For example, base 30 ×
        // 0.85 = 25.5 rounds up to 26, and 26 × 0.8 = 20.8 rounds up to 21. A fox never pays below
        // 1.
        if (beastForm || externalCost < 0) {
            int cost = spell == Spell.FROST_HOWL ? FrostHowl.BEAST_QI_COST
                    : spell == Spell.MOSS_SEED_ENTANGLE ? MossSeedEntangle.beastQiCost(beast)
                    : spell.qiCost();
            if (body instanceof QingqiuFoxEntity) {
                cost = Math.max(1, (int) Math.ceil(cost * QingqiuFoxRules.spellCost(body, spell)));
            }
            return immortalBodyCost(body, cost);
        }
        // A humanoid's external price is returned unchanged, without the immortal-body discount.
        return externalCost;
    }

    /** 按仙躯的施法倍率折算真气消耗；倍率不低于 1 或消耗不为正时原价。 */
    public static int immortalBodyCost(LivingEntity body, int cost) {
        // The multiplier can only lower a price. Cost 50 with m 0.6 gives 30. Cost 5 with m 0.1
        // gives ceil(0.5) = 1, because of the floor of 1. m 1.2 keeps 50, and a cost of 0 or less
        // is returned as is.
        double m = ImmortalBody.of(body).spellCostMultiplier();
        return cost <= 0 || m >= 1.0 ? cost : Math.max(1, (int) Math.ceil(cost * m));
    }

    private static boolean finishCast(BeastCombatant beast, Spell spell, int refundOnFailure) {
        // Non-siege casts pass no barrier hit, so Qingqiu arts receive a null target position.
        return finishCast(beast, spell, refundOnFailure, null);
    }

    private static boolean finishCast(BeastCombatant beast, Spell spell, int refundOnFailure,
                                      SectProtectionDomeHandler.BarrierHit siegeHit) {
        LivingEntity body = beast.asEntity();
        if (!(body.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The game time is read before dispatch, so the recorded cooldown starts at the tick the
        // cast began.
        long gameTime = level.m_46467_();
        switch (spell) {
            case MOWU_BITE, MOWU_POUNCE, MOWU_SHRIEK, MOWU_ACID, MOWU_SUCTION, MOWU_QUAKE,
                 MOWU_SPIT, MOWU_GRAVITY, MOWU_SPINE, MOWU_STOMP, MOWU_CORRUPT, MOWU_FUSION, MOWU_COMMAND -> {
                // Each handler branch that can refuse restores refundOnFailure and returns false.
                // In that case no cooldown is recorded, no animation plays and no realm pressure
                // is reported.
                if (!MowuArts.begin(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case JIANGSHI_DRAIN, JIANGSHI_POUNCE, JIANGSHI_GUARD -> {
                if (!JiangshiArts.begin(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case TAOTIE_GLUTTONY, TAOTIE_DEVOUR, TAOTIE_BIRTH, TAOTIE_COMMAND -> {
                if (!TaotieArts.begin(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case WEASEL_PETITION -> {
                // The petition needs a Mob whose m_5448_ is non-null. That entity is passed to
                // WeaselPetition as the petition's target.
                if (!(body instanceof Mob mob && mob.m_5448_() != null
                        && WeaselPetition.begin(body, mob.m_5448_()))) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case QINGLONG_WATER_BREATH, QINGLONG_WATER_DRAGONS -> {
                if (!QinglongSpells.begin(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case BAISHE_AQUA_BURST, BAISHE_VORTEX_ORB, BAISHE_TIDAL_SURGE, BAISHE_ICE_LANCE,
                 BAISHE_FROST_PRISON, BAISHE_FROST_TIDE, BAISHE_WATERSPOUT, BAISHE_FROST_WARD,
                 BAISHE_HOMING_RAIN, BAISHE_FROSTFALL, BAISHE_TEMPEST -> {
                if (!BaisheSpells.begin(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case SHIYUAN_BURROW -> {
                // A ShiyuanGuyanEntity uses its own burrow. Any other Mob uses the shared burrow,
                // and a body that is not a Mob fails.
                if (!(body instanceof ShiyuanGuyanEntity ancient ? ancient.beginBurrow()
                        : body instanceof Mob mob && SharedBurrow.begin(mob))) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case SHIYUAN_GRASP, SHIYUAN_WHIP, SHIYUAN_BREACH, SHIYUAN_BEAM -> {
                if (!ShiyuanArts.cast(body, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case MAOYAO_GHOSTFIRE -> {
                if (!MaoyaoGhostfireEntity.cast(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case QINGQIU_FOXFIRE, QINGQIU_TAIL_GUARD, QINGQIU_FIRE_RAIN -> {
                // Only siege casts forward the barrier hit position. Ordinary casts pass null.
                if (!QingqiuDivineArts.begin(body, spell, siegeHit == null ? null : siegeHit.hitPos())) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case RIVING_PEAK, THUNDER_POUNCE -> {
                if (!SharedBeastCombat.begin(beast, spell)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            // These three built-in spells have no failure path. For the shockwave, admission has
            // already ensured there is at least one victim.
            case MYSTIC_SHELL_GUARD -> castMysticShellGuard(level, beast);
            case DEMON_BLOOD_SURGE -> castDemonBloodSurge(level, beast);
            case TIDAL_SHOCKWAVE -> castTidalShockwave(level, beast);
            case FROST_HOWL -> {
                // A siege hit on a wandering cultivator starts the siege howl. A
                // ShuangyaXuelangEntity in beast form starts the beast howl. Every other body gets
                // the humanoid howl, with its range taken from the caster's realm.
                boolean started = siegeHit != null && body instanceof WanderingCultivatorEntity npc
                        ? FrostHowlHandler.startSiege(npc, siegeHit)
                        : body instanceof ShuangyaXuelangEntity && !beast.humanForm()
                        ? FrostHowlHandler.startBeast(beast)
                        : FrostHowlHandler.startHumanoid(body, FrostHowl.playerRange(beast.getRealm()));
                if (!started) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case MOSS_SEED_ENTANGLE -> {
                // A TaibeiLingheEntity in beast form starts the beast entanglement. Every other
                // body casts the humanoid version.
                boolean started = body instanceof TaibeiLingheEntity && !beast.humanForm()
                        ? MossSeedEntangle.startBeast(beast) : MossSeedEntangle.castHumanoid(body);
                if (!started) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case EMBER_BURST -> {
                // A phoenix body in beast form starts its divine-art animation before the handler
                // runs. The Xuanyuan, Jiaoren and Qingxiao branches below follow the same order.
                if (body instanceof JinyuXuanhuangEntity phoenix && !beast.humanForm()) {
                    phoenix.beginDivineArt(spell);
                }
                if (!JinyuDivineArts.castEmberBurst(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case FIRE_RAIN -> {
                if (body instanceof JinyuXuanhuangEntity phoenix && !beast.humanForm()) {
                    phoenix.beginDivineArt(spell);
                }
                if (!JinyuDivineArts.beginFireRain(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case TIDAL_BURST -> {
                if (body instanceof XuanyuanLongguiEntity turtle && !beast.humanForm()) {
                    turtle.beginDivineArt(spell);
                }
                if (!XuanyuanDivineArts.beginTidalBurst(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case MOUNTAIN_SEAL -> {
                if (body instanceof XuanyuanLongguiEntity turtle && !beast.humanForm()) {
                    turtle.beginDivineArt(spell);
                }
                if (!XuanyuanDivineArts.beginMountainSeal(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case JADE_LANCES -> {
                if (body instanceof XuanyuanLongguiEntity turtle && !beast.humanForm()) {
                    turtle.beginDivineArt(spell);
                }
                if (!XuanyuanDivineArts.beginJadeLances(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case CANGLAN_TORRENT -> {
                if (body instanceof JiaorenEntity jiaoren && !beast.humanForm()) {
                    jiaoren.beginDivineArt(spell);
                }
                if (!JiaorenDivineArts.beginCanglanTorrent(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case MOONTIDE_VEIL -> {
                if (body instanceof JiaorenEntity jiaoren && !beast.humanForm()) {
                    jiaoren.beginDivineArt(spell);
                }
                if (!JiaorenDivineArts.beginMoontideVeil(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case JIAOZHU_TEARS -> {
                if (body instanceof JiaorenEntity jiaoren && !beast.humanForm()) {
                    jiaoren.beginDivineArt(spell);
                }
                if (!JiaorenDivineArts.beginJiaozhuTears(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case QINGXIAO_HOWL -> {
                if (body instanceof QingxiaoYulinEntity yulin && !beast.humanForm()) {
                    yulin.beginDivineArt(spell);
                }
                if (!QingxiaoYulinDivineArts.beginQingxiaoHowl(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case YULIN_HALO -> {
                if (body instanceof QingxiaoYulinEntity yulin && !beast.humanForm()) {
                    yulin.beginDivineArt(spell);
                }
                if (!QingxiaoYulinDivineArts.beginYulinHalo(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case TAYUN_QUAKE -> {
                if (body instanceof QingxiaoYulinEntity yulin && !beast.humanForm()) {
                    yulin.beginDivineArt(spell);
                }
                if (!QingxiaoYulinDivineArts.beginTayunQuake(body)) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case XUANYU_THUNDER_CALL, QUAKE_ROAR -> {
                // For the Xuanting boss, a channel that will not open is logged as an error,
                // because admission had already accepted the spell. The qi is still refunded.
                if (body instanceof XuantingSuanniEntity boss) {
                    if (!boss.beginDivineArt(spell)) {
                        TeldavoCultivationMod.LOGGER.error(
                                "canCast() accepted a divine art whose channel could not open: {}", spell);
                        beast.restoreQi(refundOnFailure);
                        return false;
                    }
                } else if (spell == Spell.QUAKE_ROAR) {
                    // A player in beast form of the XUAN_TING lineage opens the player roar
                    // channel. Every other caster uses SharedBeastCombat.
                    boolean roar = beast instanceof PlayerBeastCombatant player
                            && !player.humanForm() && player.beastLineage() == BeastLineage.XUAN_TING
                            ? BeastPlayerCombatHandler.beginRoarChannel(beast)
                            : SharedBeastCombat.begin(beast, spell);
                    if (!roar) {
                        beast.restoreQi(refundOnFailure);
                        return false;
                    }
                } else if (spell == Spell.XUANYU_THUNDER_CALL) {
                    // A thunder call from a body that is not the boss has no failure result and
                    // always counts as started.
                    XuantingDivineArts.castThunderCall(body, spell);
                } else {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            // A spell that has a cooldown entry but no branch here is logged and refunded rather
            // than counted as cast.
            default -> {
                TeldavoCultivationMod.LOGGER.error(
                        "cooldownTicks() accepted a spell without a cast branch: {}", spell);
                beast.restoreQi(refundOnFailure);
                return false;
            }
        }
        // The cast time is recorded only after a start succeeds, so a refused handler leaves the
        // previous spacing in place.
        if (usesSpellCooldown(body)) {
            LAST_CAST_GAME_TIME.computeIfAbsent(body.m_20148_(), id -> new EnumMap<>(Spell.class))
                    .put(spell, gameTime);
        }
        // Qinglong, Qingqiu and Baishe arts are excluded from the generic spell animation.
        if (!QinglongSpells.isArt(spell) && !QingqiuDivineArts.isArt(spell) && BaisheArts.of(spell) == null) {
            beast.playSpellAnimation(spell);
        }
        // Realm pressure counts only bodies that implement BeastCombatant. It skips Jiangshi arts
        // cast by a JiangshiEntity, and MOWU_CORRUPT or MOWU_FUSION cast by a MowuEntity.
        if (body instanceof BeastCombatant && !(body instanceof JiangshiEntity && JiangshiArts.isArt(spell))
                && !(body instanceof MowuEntity && (spell == Spell.MOWU_CORRUPT || spell == Spell.MOWU_FUSION))) {
            WorldRealmPressure.successfulCast(body);
        }
        return true;
    }

    /** 潮汐震波此刻会命中的合格目标数。 */
    public static int qualifyingThreatCount(BeastCombatant beast) {
        // Returns 0 for a missing beast or body, or when the body is not on a server level.
        // Otherwise it returns the size of the same list admission and the cast use.
        return beast == null || beast.asEntity() == null
                || !(beast.asEntity().m_9236_() instanceof ServerLevel level) ? 0
                : collectShockwaveVictims(level, beast).size();
    }

    private static void castMysticShellGuard(ServerLevel level, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // Two effects at amplifier 1 for 300 ticks, then a mark so BloodlineTraitHandler can tell
        // the guard is active.
        body.m_7292_(new MobEffectInstance(MobEffects.f_19606_, SHELL_GUARD_EFFECT_TICKS, 1));
        body.m_7292_(new MobEffectInstance(MobEffects.f_19617_, SHELL_GUARD_EFFECT_TICKS, 1));
        BloodlineTraitHandler.markMysticShellGuard(body);
        BeastSpellVfx.cast(level, body).atFeet().run(
                BeastSpellVfx.Program.MYSTIC_SHELL_GUARD_CAST);
    }

    private static void castDemonBloodSurge(ServerLevel level, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // The first effect lasts 400 ticks at amplifier 1, the second 400 ticks at amplifier 0.
        body.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BLOOD_SURGE_EFFECT_TICKS, 1));
        body.m_7292_(new MobEffectInstance(MobEffects.f_19596_, BLOOD_SURGE_EFFECT_TICKS, 0));
        BeastSpellVfx.cast(level, body).atFeet().run(
                BeastSpellVfx.Program.DEMON_BLOOD_SURGE_CAST);
    }

    private static void castTidalShockwave(ServerLevel level, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // Damage is the spell's base damage times the realm factor times the zhenyuan multiplier,
        // plus the beast's flat attack bonus. For example, base 10 with factor 1.5 and bonus 2
        // gives 17.
        double factor = SpellBalanceTable.realmDamageFactor(beast.getRealm(),
                beast.combatQiLayer(), beast.getLooseImmortalTribulations())
                * BeastZhenyuanRules.spellDamageMultiplier(beast.getEffectiveZhenyuanAttrs());
        float damage = (float) (Spell.TIDAL_SHOCKWAVE.damage() * factor) + beast.beastAttackBonus();
        // The damage source is a direct water spell from the body, marked with TIDAL_SHOCKWAVE as
        // its origin.
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(body, SpellElement.WATER), Spell.TIDAL_SHOCKWAVE);
        // Personal barriers in the area are settled first, using the same threat filter. Victims
        // whose UUID is in the returned set are skipped below, so one wave cannot hit them twice.
        var shieldReports = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                body.m_20191_().m_82399_(), TIDAL_SHOCKWAVE_RADIUS, body, damage,
                candidate -> isQualifyingThreat(beast, candidate));
        for (LivingEntity victim : collectShockwaveVictims(level, beast)) {
            if (shieldReports.contains(victim.m_20148_())) {
                continue;
            }
            // A direct-hit interception by a personal shield also spares the victim both the
            // damage and the control effects.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim, victim.m_20191_().m_82399_(),
                    damage, body, null, source)) {
                continue;
            }
            // Knockback and slowness apply only when m_6469_ reports that the damage landed.
            if (victim.m_6469_(source, damage)) {
                // away is the offset from the caster to the victim. Its negated x and z are passed
                // to the knockback call.
                Vec3 away = victim.m_20182_().m_82546_(body.m_20182_());
                if (!DharmaBodyControlImmunityHandler.isImmune(victim,
                        DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, body)) {
                    victim.m_147240_(SHOCKWAVE_KNOCKBACK_STRENGTH, -away.f_82479_, -away.f_82481_);
                }
                // Slowness at amplifier 1 for 100 ticks goes through ImmortalBodyEffects, with the
                // caster as the source.
                ImmortalBodyEffects.add(victim,
                        new MobEffectInstance(MobEffects.f_19597_, SHOCKWAVE_SLOWDOWN_TICKS, 1), body);
            }
        }
        BeastSpellVfx.cast(level, body).atFeet().scalar((float) TIDAL_SHOCKWAVE_RADIUS).run(
                BeastSpellVfx.Program.TIDAL_SHOCKWAVE_CAST);
    }

    private static List<LivingEntity> collectShockwaveVictims(ServerLevel level, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // The box query is trimmed to a sphere by comparing m_20280_ with the radius squared, 36.
        // A candidate at offset (5, 0, 4) is inside the box but gives 41 and is excluded.
        final double radiusSqr = TIDAL_SHOCKWAVE_RADIUS * TIDAL_SHOCKWAVE_RADIUS;
        return level.m_6443_(LivingEntity.class, body.m_20191_().m_82400_(TIDAL_SHOCKWAVE_RADIUS),
                candidate -> candidate.m_20280_(body) <= radiusSqr
                        && isQualifyingThreat(beast, candidate));
    }

    /**
     * 异兽本体不伤同类，只打仇恨来源、敌对生物、以它为目标或刚被它打过的实体；
     * 非异兽施法者按玩家攻击规则与女仆友方判定。
     */
    static boolean isQualifyingThreat(BeastCombatant beast, LivingEntity candidate) {
        LivingEntity body = beast.asEntity();
        // A missing candidate, the caster itself, or one failing m_6084_ never qualifies.
        if (candidate == null || candidate == body || !candidate.m_6084_()) {
            return false;
        }
        // Siege allies and candidates passing m_5833_ are excluded before any hostility test, for
        // every kind of caster.
        if (DemonSiegeAlliance.isFriendly(body, candidate)) {
            return false;
        }
        if (candidate.m_5833_()) {
            return false;
        }
        // A caster that does not implement BeastCombatant follows the player attack rules. If it
        // has a maid cultivation record, that record's friends are spared as well.
        if (!(body instanceof BeastCombatant)) {
            return BeastPlayerAttackRules.hostileToCaster(body, candidate)
                    && (MaidCultivationAccess.find(body) == null
                    || !MaidCultivationAccess.friendly(body, candidate));
        }
        // A caster that is itself a beast never hits other beast combatants.
        if (candidate instanceof BeastCombatant) {
            return false;
        }
        // A candidate is an aggro source when it is the mob's m_5448_ or the body's m_21188_. A
        // Xuanting boss also counts its recent combatants.
        boolean isAggroSource = candidate == beast.asMob().m_5448_() || candidate == body.m_21188_();
        if (!isAggroSource && body instanceof XuantingSuanniEntity boss
                && boss.isRecentCombatant(candidate)) {
            isAggroSource = true;
        }
        if (candidate instanceof Player player) {
            // A player qualifies only as an aggro source and only when m_7500_ is false.
            return !player.m_7500_() && isAggroSource;
        }
        if (isAggroSource || candidate instanceof Enemy) {
            return true;
        }
        // Outside aggro, Enemy instances and mobs whose m_5448_ is this body qualify.
        if (candidate instanceof Mob mob && mob.m_5448_() == body) {
            return true;
        }
        // Last case: the candidate's m_21214_ is the caster and f_19797_ minus m_21215_ is at most
        // 100.
        return candidate.m_21214_() == body && candidate.f_19797_ - candidate.m_21215_() <= 100;
    }

    private static boolean usesSpellCooldown(LivingEntity body) {
        // Players never consult or record the cooldown map; every other body does.
        return !(body instanceof Player);
    }

    private static boolean isOffCooldown(BeastCombatant beast, Spell spell, long gameTime, int cd) {
        EnumMap<Spell, Long> perSpell = LAST_CAST_GAME_TIME.get(beast.asEntity().m_20148_());
        if (perSpell == null) {
            return true;
        }
        Long last = perSpell.get(spell);
        if (last == null) {
            return true;
        }
        // A negative elapsed time counts as ready, so a game clock that went backwards cannot lock
        // a spell. With the last cast at 1000 and cd 240, tick 1200 is blocked and tick 1240 is
        // ready.
        long elapsed = gameTime - last;
        return elapsed < 0 || elapsed >= cd;
    }

    /** 每法独立冷却；-1 表示该法不能经由异兽肉身施放。 */
    public static int cooldownTicksForGameTest(Spell spell) {
        return cooldownTicks(spell);
    }

    static int cooldownTicks(Spell spell) {
        // Qinglong spells and every spell BaisheArts recognises are resolved before the switch.
        // Baishe spacing equals the art's AI interval.
        if (spell == Spell.QINGLONG_WATER_BREATH) return 130;
        if (spell == Spell.QINGLONG_WATER_DRAGONS) return 300;
        var baisheArt = BaisheArts.of(spell);
        if (baisheArt != null) return baisheArt.aiIntervalTicks();
        return switch (spell) {
            case MOWU_BITE, MOWU_POUNCE, MOWU_SHRIEK, MOWU_ACID, MOWU_SUCTION, MOWU_QUAKE,
                 MOWU_SPIT, MOWU_GRAVITY, MOWU_SPINE, MOWU_STOMP -> 100;
            case MOWU_CORRUPT, MOWU_FUSION, MOWU_COMMAND -> 100;
            case JIANGSHI_DRAIN, JIANGSHI_POUNCE, JIANGSHI_GUARD -> 100;
            case TAOTIE_GLUTTONY, TAOTIE_DEVOUR, TAOTIE_BIRTH, TAOTIE_COMMAND -> 100;
            case WEASEL_PETITION -> 1200;
            case SHIYUAN_BURROW -> 200;
            case SHIYUAN_GRASP -> 100;
            case SHIYUAN_WHIP -> 160;
            case SHIYUAN_BREACH -> 240;
            case SHIYUAN_BEAM -> 400;
            case MAOYAO_GHOSTFIRE -> 160;
            case QINGQIU_FOXFIRE -> 80;
            case QINGQIU_TAIL_GUARD -> 500;
            case QINGQIU_FIRE_RAIN -> 600;
            case RIVING_PEAK, THUNDER_POUNCE -> 30;
            case XUANYU_THUNDER_CALL -> 240;
            case QUAKE_ROAR -> 160;
            case MYSTIC_SHELL_GUARD -> MYSTIC_SHELL_GUARD_COOLDOWN_TICKS;
            case DEMON_BLOOD_SURGE -> DEMON_BLOOD_SURGE_COOLDOWN_TICKS;
            case TIDAL_SHOCKWAVE -> TIDAL_SHOCKWAVE_COOLDOWN_TICKS;
            case FROST_HOWL -> FrostHowl.BEAST_COOLDOWN_TICKS;
            case MOSS_SEED_ENTANGLE -> 140;
            case EMBER_BURST -> JinyuDivineArts.EMBER_BURST_BEAST_COOLDOWN_TICKS;
            case FIRE_RAIN -> JinyuDivineArts.FIRE_RAIN_BEAST_COOLDOWN_TICKS;
            case TIDAL_BURST -> XuanyuanDivineArts.TIDAL_BURST_BEAST_COOLDOWN_TICKS;
            case MOUNTAIN_SEAL -> XuanyuanDivineArts.MOUNTAIN_SEAL_BEAST_COOLDOWN_TICKS;
            case JADE_LANCES -> XuanyuanDivineArts.JADE_LANCES_BEAST_COOLDOWN_TICKS;
            case CANGLAN_TORRENT -> JiaorenDivineArts.CANGLAN_TORRENT_BEAST_COOLDOWN_TICKS;
            case MOONTIDE_VEIL -> JiaorenDivineArts.MOONTIDE_VEIL_BEAST_COOLDOWN_TICKS;
            case JIAOZHU_TEARS -> JiaorenDivineArts.JIAOZHU_TEARS_BEAST_COOLDOWN_TICKS;
            case QINGXIAO_HOWL -> QingxiaoYulinDivineArts.QINGXIAO_HOWL_BEAST_COOLDOWN_TICKS;
            case YULIN_HALO -> QingxiaoYulinDivineArts.YULIN_HALO_BEAST_COOLDOWN_TICKS;
            case TAYUN_QUAKE -> QingxiaoYulinDivineArts.TAYUN_QUAKE_BEAST_COOLDOWN_TICKS;
            // Any spell not listed gets -1, which admission treats as "cannot be cast through a
            // beast body".
            default -> -1;
        };
    }
}
