/*
 * Decides whether a beast combatant may cast a spell, charges its qi and starts the spell's effect
 * on the server. Every cast path runs through admissionCost, which returns -1 to refuse or else
 * the qi to charge: tryCast pays that amount itself, tryCastExternallyPaid relies on a caller that
 * already paid, and castAtSiegeBarrier charges a separate siege price. finishCast then dispatches
 * to the handler for each spell, hands back the refund amount when a start fails, and stamps the
 * per-entity cooldown only when a cast succeeds. Cooldowns live in a static map keyed by entity
 * UUID that is dropped by forget or on server stop, while the self-rescue timestamp is kept in the
 * entity's persistent data. Tidal Shockwave admission, damage and qualifyingThreatCount all share
 * one victim filter, isQualifyingThreat.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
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
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;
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
 * Server-side casting decisions and effects for beast spells.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastSpellCaster {

    /**
     * Public because the barrier settlement and the cast visuals below read the same radius as the
     * victim search, so all three cover one 6-block sphere.
     */
    public static final double TIDAL_SHOCKWAVE_RADIUS = 6.0;

    /**
     * 3 * 20 * 15 works out to 900 ticks, the longest cooldown in cooldownTicks.
     */
    private static final int MYSTIC_SHELL_GUARD_COOLDOWN_TICKS = 3 * 20 * 15;
    /**
     * 20 * 40 gives 800 ticks, and the Tidal Shockwave line below gives 240.
     */
    private static final int DEMON_BLOOD_SURGE_COOLDOWN_TICKS = 20 * 40;
    private static final int TIDAL_SHOCKWAVE_COOLDOWN_TICKS = 12 * 20;
    /**
     * Both Mystic Shell Guard effects last this long, and the constant is public for code that
     * reads the effect window.
     */
    public static final int SHELL_GUARD_EFFECT_TICKS = 300;
    private static final int BLOOD_SURGE_EFFECT_TICKS = 400;
    private static final int SHOCKWAVE_SLOWDOWN_TICKS = 100;
    private static final double SHOCKWAVE_KNOCKBACK_STRENGTH = 0.8;
    /**
     * Holds the last successful cast's game time for each caster UUID, then for each spell. An
     * absent entity or spell means the caster is ready. Players never get entries.
     */
    private static final ConcurrentHashMap<UUID, EnumMap<Spell, Long>>
            LAST_CAST_GAME_TIME = new ConcurrentHashMap<>();

    /** Minimum ticks between two self-rescues. */
    public static final int SELF_RESCUE_COOLDOWN_TICKS = 100;
    /**
     * This key lives in the entity's persistent data rather than in LAST_CAST_GAME_TIME, so
     * clearing the map on server stop or forget does not reset the self-rescue cooldown.
     */
    static final String SELF_RESCUE_TICK_TAG =
            "teldavo_cultivation:beast_self_rescue_tick";

    private BeastSpellCaster() {}

    /**
     * Drops every spell cooldown of one entity, so its next cast of any spell is treated as off
     * cooldown. A null id is ignored.
     */
    public static void forget(UUID entityId) {
        if (entityId != null) {
            LAST_CAST_GAME_TIME.remove(entityId);
        }
    }

    /**
     * The map is static, so without this clear the entries of one server session would outlive it
     * and carry into the next one in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_CAST_GAME_TIME.clear();
    }

    // Game-test hooks.
    public static void clearForGameTest() {
        LAST_CAST_GAME_TIME.clear();
    }

    /**
     * Counts cooldown-tracked entities, not spell entries; an entity that has cast three spells
     * still counts once.
     */
    public static int cooldownEntriesForGameTest() {
        return LAST_CAST_GAME_TIME.size();
    }

    /** True when the server-side body is spirit-locked, meridian-frozen or held in an ice shell. */
    public static boolean isRestrained(BeastCombatant beast) {
        if (beast == null) {
            return false;
        }
        LivingEntity body = beast.asEntity();
        // A restrained body reads as unrestrained on the client side, so only the server decides
        // restraint.
        return body != null && !body.m_9236_().f_46443_
                && (SpiritLockHandler.isEntityLocked(body)
                        || body.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                        || IceShellRestraintHandler.isRestrained(body));
    }

    /** Dispels spirit bindings with Spirit Unlock, at most once per self-rescue cooldown. */
    public static boolean trySelfRescue(BeastCombatant beast) {
        if (beast == null) {
            return false;
        }
        LivingEntity body = beast.asEntity();
        // Refuses a body that is absent, not in a ServerLevel, or failing the m_6084_ check.
        if (body == null || !(body.m_9236_() instanceof ServerLevel level) || !body.m_6084_()) {
            return false;
        }
        if (!beast.knowsSpell(Spell.SPIRIT_UNLOCK)) {
            return false;
        }
        // Qi is only checked here and is not spent until a binding has actually been dispelled.
        if (beast.getCurrentQi() < Spell.SPIRIT_UNLOCK.qiCost()) {
            return false;
        }
        long now = level.m_46467_();
        // When the tag is absent, Long.MIN_VALUE is passed as the last rescue time.
        long last = body.getPersistentData().m_128441_(SELF_RESCUE_TICK_TAG)
                ? body.getPersistentData().m_128454_(SELF_RESCUE_TICK_TAG) : Long.MIN_VALUE;
        if (GameTimeSentinel.withinInterval(last, now, SELF_RESCUE_COOLDOWN_TICKS)) {
            return false;
        }
        if (!SpiritUnbindingHandler.hasAnyBinding(body)) {
            return false;
        }
        // A rescue that finds bindings but dispels none is refused, so it costs no qi and does not
        // start the cooldown.
        if (SpiritUnbindingHandler.dispelAllBindings(level, body).isEmpty()) {
            return false;
        }
        SpiritUnbindingHandler.grantWard(body);
        // The ward, the qi payment and the timestamp all come after a successful dispel. A failed
        // attempt can therefore be retried on the very next call.
        beast.tryConsumeQi(Spell.SPIRIT_UNLOCK.qiCost());
        body.getPersistentData().m_128356_(SELF_RESCUE_TICK_TAG, now);
        level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                SoundEvents.f_11794_, SoundSource.HOSTILE, 0.95F, 1.15F);
        level.m_8767_(ParticleTypes.f_123809_,
                body.m_20185_(), body.m_20186_() + body.m_20206_() * 0.55, body.m_20189_(),
                28, body.m_20205_() * 0.5, body.m_20206_() * 0.4, body.m_20205_() * 0.5, 0.08);
        return true;
    }

    /** Pays the admitted qi cost and casts; the cost is refunded if the cast does not start. */
    public static boolean tryCast(BeastCombatant beast, Spell spell) {
        // Weasel Petition skips admissionCost, the qi payment and the cooldown map entirely; it
        // needs a Mob body with a current target, and WeaselPetition.begin decides the rest.
        if (spell == Spell.WEASEL_PETITION) {
            return beast != null
                    && beast.asEntity() instanceof Mob mob
                    && mob.m_5448_() != null
                    && WeaselPetition.begin(beast.asEntity(), mob.m_5448_());
        }
        // With no external cost this is the caster's own price, including the Frost Howl and Moss
        // Seed special costs and the Qingqiu fox multiplier.
        int qiCost = admissionCost(beast, spell);
        if (qiCost < 0) {
            return false;
        }
        if (!beast.tryConsumeQi(qiCost)) {
            return false;
        }
        // The paid amount is passed as the refund, so a branch that fails to start restores
        // exactly what was just consumed.
        return finishCast(beast, spell, qiCost);
    }

    public static boolean canCastAtSiegeBarrier(WanderingCultivatorEntity npc, Spell spell,
                                                 SectProtectionDomeHandler.BarrierHit hit) {
        // Only the two Qingqiu fire spells and Frost Howl can target a siege barrier, and the hit
        // must pass DemonSiegeBombardment.validBarrier.
        if ((spell != Spell.QINGQIU_FOXFIRE
                && spell != Spell.QINGQIU_FIRE_RAIN
                && spell != Spell.FROST_HOWL)
                || !DemonSiegeBombardment.validBarrier(npc, hit)) {
            return false;
        }
        NpcBeastCombatant beast = NpcBeastCombatant.of(npc);
        if (beast == null) {
            return false;
        }
        // The siege price is separate from the admission cost. admissionCost is consulted only for
        // its refusal checks, with the short 20-tick siege cooldown.
        long cost = siegeCost(npc, spell);
        // Frost Howl is also refused while FrostHowlHandler reports this NPC busy with a siege
        // howl.
        return cost >= 0
                && admissionCost(beast, spell, 0, true) >= 0
                && npc.getCurrentQi() >= cost
                && (spell != Spell.FROST_HOWL || !FrostHowlHandler.siegeBusy(npc));
    }

    /** Deducts the siege cost and casts at the barrier; the cost is refunded if the cast does not start. */
    public static boolean castAtSiegeBarrier(WanderingCultivatorEntity npc, Spell spell,
                                              SectProtectionDomeHandler.BarrierHit hit) {
        // All admission checks run again at cast time, so a caller that skipped
        // canCastAtSiegeBarrier is still held to them.
        if (!canCastAtSiegeBarrier(npc, spell, hit)) {
            return false;
        }
        NpcBeastCombatant beast = NpcBeastCombatant.of(npc);
        long cost = siegeCost(npc, spell);
        // canCastAtSiegeBarrier has already checked the same cost, so this guard only repeats that
        // check on the freshly computed value.
        if (cost < 0 || npc.getCurrentQi() < cost) {
            return false;
        }
        // The NPC pays directly instead of through the BeastCombatant, so finishCast is given zero
        // refund and the refund happens below with addQi.
        npc.deductQi(cost);
        // Passing the barrier hit is what routes Frost Howl to the siege start and aims Qingqiu
        // arts at hit.hitPos().
        boolean started = finishCast(beast, spell, 0, hit);
        if (!started) {
            npc.addQi(cost);
        }
        // The sync runs whether or not the cast started, because a refunded failure has still
        // changed the qi twice.
        npc.syncCombatQiNow();
        return started;
    }

    /**
     * In beast form Frost Howl costs a flat 20 and other spells use spell.qiCost(); otherwise
     * NpcSpellCaster prices the spell for the NPC.
     */
    private static long siegeCost(WanderingCultivatorEntity npc, Spell spell) {
        long cost = npc.isBeastFormCombat()
                ? (spell == Spell.FROST_HOWL ? 20 : spell.qiCost())
                : NpcSpellCaster.spellCost(npc, spell);
        // Any negative cost is folded to -1, the single refusal value the callers test with cost <
        // 0.
        return Math.max(-1, cost);
    }

    /** Casts a spell whose cost was already paid elsewhere. */
    public static boolean tryCastExternallyPaid(BeastCombatant beast, Spell spell) {
        return tryCastExternallyPaid(beast, spell, 0);
    }

    /** Casts a spell whose cost was already paid elsewhere; paidCost is used for the qi checks. */
    public static boolean tryCastExternallyPaid(BeastCombatant beast, Spell spell, int paidCost) {
        // Clamping paidCost at 0 keeps it away from -1, which would mean the caster pays its own
        // cost. A paidCost of -5 is checked as 0, so a humanoid caster passes the Frost Howl and
        // Moss Seed qi checks with any qi.
        if (admissionCost(beast, spell, Math.max(0, paidCost)) < 0) {
            return false;
        }
        // No refund is given on failure because the qi was taken by the caller, not here.
        return finishCast(beast, spell, 0);
    }

    private static int admissionCost(BeastCombatant beast, Spell spell) {
        // -1 as the external cost means the caster pays its own price, which is then returned.
        return admissionCost(beast, spell, -1);
    }

    private static int admissionCost(BeastCombatant beast, Spell spell, int externalCost) {
        return admissionCost(beast, spell, externalCost, false);
    }

    /**
     * Returns -1 to refuse the cast, otherwise the qi to charge. The checks run cheapest first:
     * body and server, posture, Qingqiu channel state, restraint, known spell, cooldown, qi for
     * the two special-cost spells, then each spell's own start check.
     */
    private static int admissionCost(BeastCombatant beast, Spell spell,
                                      int externalCost, boolean siege) {
        if (beast == null || spell == null) {
            return -1;
        }
        LivingEntity body = beast.asEntity();
        if (body == null || !(body.m_9236_() instanceof ServerLevel server) || !body.m_6084_()) {
            return -1;
        }
        if (beast.isCastingPostureBlocked()) {
            return -1;
        }
        if (QingqiuDivineArts.busy(body)) {
            return -1;
        }
        // Qingqiu arts get their own gate, while any running Qingqiu channel above blocks every
        // spell.
        if (QingqiuDivineArts.isArt(spell) && !QingqiuDivineArts.canCast(body, spell)) {
            return -1;
        }

        if (isRestrained(beast)) {
            return -1;
        }
        // A negative cooldown marks a spell this class cannot cast, so it is refused here instead
        // of reaching the default branch of finishCast.
        if (cooldownTicks(spell) < 0 || !beast.knowsSpell(spell)) {
            return -1;
        }
        long gameTime = server.m_46467_();
        // Players are not tracked by this cooldown map; sieges use a short fixed interval.
        if (usesSpellCooldown(body) && !isOffCooldown(beast, spell, gameTime,
                siege ? 20 : cooldownTicks(spell))) {
            return -1;
        }
        // A beast body pays its own cost; other casters are checked against the external cost
        // when one is given.
        boolean beastBody = body instanceof BeastCombatant && !beast.humanForm();
        // For a beast-form body or a self-paid cast, Frost Howl must find 20 qi and Moss Seed the
        // beast cost; otherwise both compare against the caller's external cost. Example: a
        // humanoid cast with externalCost 12 passes the Frost Howl check with 12 qi.
        int frostCost = beastBody || externalCost < 0 ? 20 : externalCost;
        int seedCost = beastBody || externalCost < 0
                ? MossSeedEntangle.beastQiCost(beast) : externalCost;
        // Only these two spells are checked for qi here. Other self-paid spells find out at
        // tryConsumeQi, and externally paid ones skip the qi test.
        if (spell == Spell.FROST_HOWL && beast.getCurrentQi() < frostCost) {
            return -1;
        }
        if (spell == Spell.MOSS_SEED_ENTANGLE && beast.getCurrentQi() < seedCost) {
            return -1;
        }
        // The shockwave needs at least one qualifying threat in range, or the cast would spend qi
        // on nothing.
        if (spell == Spell.TIDAL_SHOCKWAVE && collectShockwaveVictims(server, beast).isEmpty()) {
            return -1;
        }
        if (spell == Spell.EMBER_BURST && !JinyuDivineArts.canCastEmberBurst(body)) {
            return -1;
        }
        if (spell == Spell.FIRE_RAIN && !JinyuDivineArts.canCastFireRain(body)) {
            return -1;
        }
        if (spell == Spell.TIDAL_BURST && !XuanyuanDivineArts.canCastTidalBurst(body)) {
            return -1;
        }
        if (spell == Spell.MOUNTAIN_SEAL && !XuanyuanDivineArts.canCastMountainSeal(body)) {
            return -1;
        }
        if (spell == Spell.JADE_LANCES && !XuanyuanDivineArts.canCastJadeLances(body)) {
            return -1;
        }
        if (spell == Spell.CANGLAN_TORRENT
                && !JiaorenDivineArts.canCastCanglanTorrent(body)) {
            return -1;
        }
        if (spell == Spell.MOONTIDE_VEIL
                && !JiaorenDivineArts.canCastMoontideVeil(body)) {
            return -1;
        }
        if (spell == Spell.JIAOZHU_TEARS
                && !JiaorenDivineArts.canCastJiaozhuTears(body)) {
            return -1;
        }
        if (spell == Spell.QINGXIAO_HOWL
                && !QingxiaoYulinDivineArts.canCastQingxiaoHowl(body)) {
            return -1;
        }
        if (spell == Spell.YULIN_HALO
                && !QingxiaoYulinDivineArts.canCastYulinHalo(body)) {
            return -1;
        }
        if (spell == Spell.TAYUN_QUAKE
                && !QingxiaoYulinDivineArts.canCastTayunQuake(body)) {
            return -1;
        }
        if (spell.isXuantingDivineArt() && !XuantingDivineArts.canCast(beast, spell)) {
            return -1;
        }
        // The beast-only start checks for Frost Howl and Moss Seed match finishCast, which sends
        // only a beast-form body to startBeast.
        if (spell == Spell.FROST_HOWL && beastBody
                && !FrostHowlHandler.canStartBeast(beast)) {
            return -1;
        }
        if (spell == Spell.MOSS_SEED_ENTANGLE && beastBody
                && !MossSeedEntangle.canStartBeast(beast)) {
            return -1;
        }
        // The fox price is computed even for an external payer that is a beast body; externally
        // paid callers only test the result's sign.
        if (beastBody || externalCost < 0) {
            int cost = spell == Spell.FROST_HOWL
                    ? 20
                    : spell == Spell.MOSS_SEED_ENTANGLE
                            ? MossSeedEntangle.beastQiCost(beast)
                            : spell.qiCost();
            // The fox multiplier is rounded up and kept at least 1. Example: cost 30 with factor
            // 0.75 gives 22.5, charged as 23; a factor of 0 still charges 1.
            if (beast.asEntity() instanceof QingqiuFoxEntity) {
                cost = Math.max(1, (int) Math.ceil(
                        cost * QingqiuFoxRules.spellCost(beast.asEntity(), spell)));
            }
            return cost;
        }
        // For a non-beast body with a given external cost, that cost is echoed back and never
        // recomputed.
        return externalCost;
    }

    private static boolean finishCast(BeastCombatant beast, Spell spell, int refundOnFailure) {
        return finishCast(beast, spell, refundOnFailure, null);
    }

    /**
     * siegeHit is null outside sieges. refundOnFailure is the qi restored to the BeastCombatant
     * when a start fails: the paid cost for tryCast, 0 for the other paths.
     */
    private static boolean finishCast(BeastCombatant beast, Spell spell, int refundOnFailure,
                                       SectProtectionDomeHandler.BarrierHit siegeHit) {
        LivingEntity body = beast.asEntity();
        if (!(body.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        long gameTime = server.m_46467_();
        // A branch that fails restores the refund and returns false before the cooldown is
        // stamped, so a failed start leaves the spell ready. The shell guard, blood surge and
        // shockwave branches cannot fail once reached.
        switch (spell) {
            // 青丘 arts are started through QingqiuDivineArts, aimed at the barrier hit in sieges.
            case QINGQIU_FOXFIRE, QINGQIU_TAIL_GUARD, QINGQIU_FIRE_RAIN -> {
                if (!QingqiuDivineArts.begin(body, spell,
                        siegeHit == null ? null : siegeHit.hitPos())) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            // Shockwave victims were found during admission, but castTidalShockwave searches
            // again, so the set hit is the one in range now.
            case MYSTIC_SHELL_GUARD -> castMysticShellGuard(server, beast);
            case DEMON_BLOOD_SURGE -> castDemonBloodSurge(server, beast);
            case TIDAL_SHOCKWAVE -> castTidalShockwave(server, beast);
            case FROST_HOWL -> {
                // A siege hit on a wandering cultivator takes the siege start; otherwise a
                // beast-form body takes the beast start and anything else gets a humanoid howl
                // whose range comes from its realm.
                boolean started = siegeHit != null && body instanceof WanderingCultivatorEntity npc
                        ? FrostHowlHandler.startSiege(npc, siegeHit)
                        : body instanceof BeastCombatant && !beast.humanForm()
                                ? FrostHowlHandler.startBeast(beast)
                                : FrostHowlHandler.startHumanoid(
                                        body, FrostHowl.playerRange(beast.getRealm()));
                if (!started) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            case MOSS_SEED_ENTANGLE -> {
                boolean started = body instanceof BeastCombatant && !beast.humanForm()
                        ? MossSeedEntangle.startBeast(beast)
                        : MossSeedEntangle.castHumanoid(body);
                if (!started) {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            // 金羽玄黄 divine arts.
            case EMBER_BURST -> {
                // In each species branch the beast-form entity is told of the art before the
                // shared handler runs; in human form only the handler is called.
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
            // The Suanni boss opens a divine-art channel; other casters start a roar channel
            // or call thunder directly.
            case XUANYU_THUNDER_CALL, QUAKE_ROAR -> {
                if (body instanceof XuantingSuanniEntity boss) {
                    if (!boss.beginDivineArt(spell)) {
                        // canCast() should already have refused this, so it is logged as an error.
                        TeldavoCultivationMod.LOGGER.error(
                                "canCast() accepted a divine art whose channel could not open: {}",
                                spell);
                        beast.restoreQi(refundOnFailure);
                        return false;
                    }
                } else if (spell == Spell.QUAKE_ROAR) {
                    if (!BeastPlayerCombatHandler.beginRoarChannel(beast)) {
                        beast.restoreQi(refundOnFailure);
                        return false;
                    }
                } else if (spell == Spell.XUANYU_THUNDER_CALL) {
                    XuantingDivineArts.castThunderCall(body, spell);
                } else {
                    beast.restoreQi(refundOnFailure);
                    return false;
                }
            }
            default -> {
                // Reached only when cooldownTicks() admits a spell this switch does not handle.
                TeldavoCultivationMod.LOGGER.error(
                        "cooldownTicks() accepted a spell without a cast branch: {}", spell);
                beast.restoreQi(refundOnFailure);
                return false;
            }
        }
        // The cooldown is stamped with the game time read before the switch. Example: a Frost Howl
        // at time 1000 is ready again from time 1200.
        if (usesSpellCooldown(body)) {
            LAST_CAST_GAME_TIME.computeIfAbsent(
                    body.m_20148_(), id -> new EnumMap<>(Spell.class)).put(spell, gameTime);
        }
        // Qingqiu arts do not get the generic spell animation.
        if (!QingqiuDivineArts.isArt(spell)) {
            beast.playSpellAnimation(spell);
        }
        return true;
    }

    /**
     * Returns 0 with no caster, no body or a body outside a ServerLevel; otherwise it counts
     * exactly the victims a shockwave would hit now.
     */
    public static int qualifyingThreatCount(BeastCombatant beast) {
        return beast == null || beast.asEntity() == null
                || !(beast.asEntity().m_9236_() instanceof ServerLevel server)
                ? 0 : collectShockwaveVictims(server, beast).size();
    }

    /**
     * Both effects use amplifier 1 (the second level) for 300 ticks; the bloodline handler is also
     * marked so it can react to the active guard.
     */
    private static void castMysticShellGuard(ServerLevel server, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        body.m_7292_(new MobEffectInstance(MobEffects.f_19606_, SHELL_GUARD_EFFECT_TICKS, 1));
        body.m_7292_(new MobEffectInstance(MobEffects.f_19617_, SHELL_GUARD_EFFECT_TICKS, 1));
        BloodlineTraitHandler.markMysticShellGuard(body);
        BeastSpellVfx.cast(server, body).atFeet().run(BeastSpellVfx.Program.MYSTIC_SHELL_GUARD_CAST);
    }

    private static void castDemonBloodSurge(ServerLevel server, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // Both surge effects last 400 ticks, the first at amplifier 1 and the second at amplifier
        // 0.
        body.m_7292_(new MobEffectInstance(
                MobEffects.f_19600_, BLOOD_SURGE_EFFECT_TICKS, 1));
        body.m_7292_(new MobEffectInstance(
                MobEffects.f_19596_, BLOOD_SURGE_EFFECT_TICKS, 0));
        BeastSpellVfx.cast(server, body).atFeet()
                .run(BeastSpellVfx.Program.DEMON_BLOOD_SURGE_CAST);
    }

    private static void castTidalShockwave(ServerLevel server, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // Damage scales by realm, by Loose Immortal tribulations and by effective zhenyuan
        // attributes.
        double realmFactor = SpellBalanceTable.realmDamageFactor(
                beast.getRealm(), beast.getLooseImmortalTribulations());
        double zhenyuanFactor = BeastZhenyuanRules.spellDamageMultiplier(
                beast.getEffectiveZhenyuanAttrs());
        // The attack bonus is added after scaling, so the factors do not grow it. Example: base
        // 10, realm 1.5 and zhenyuan 1.2 give 18, plus a bonus of 2 makes 20.
        float damage = (float) (Spell.TIDAL_SHOCKWAVE.damage() * realmFactor * zhenyuanFactor)
                + beast.beastAttackBonus();
        DamageSource source = SpellDamageSourceHelper.directSpell(body, SpellElement.WATER);
        // Personal barriers around the caster's centre settle first; the UUIDs whose hits they
        // absorbed are skipped in the loop below.
        Set<UUID> shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, body.m_20191_().m_82399_(), TIDAL_SHOCKWAVE_RADIUS, body, damage,
                target -> isQualifyingThreat(beast, target));
        for (LivingEntity victim : collectShockwaveVictims(server, beast)) {
            // A victim is also skipped when its own personal shield intercepts the direct hit, so
            // it takes no damage, knockback or slow.
            if (shieldBlocked.contains(victim.m_20148_())
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), damage, body)) {
                continue;
            }
            // Knockback and the slowing effect apply only when the damage call reports the hit
            // landed.
            if (victim.m_6469_(source, damage)) {
                // away points from the caster to the victim; knockback is withheld from victims
                // immune to forced movement.
                Vec3 away = victim.m_20182_().m_82546_(body.m_20182_());
                if (!DharmaBodyControlImmunityHandler.isImmune(
                        victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                    victim.m_147240_(SHOCKWAVE_KNOCKBACK_STRENGTH, -away.f_82479_, -away.f_82481_);
                }
                // The 100-tick effect at amplifier 1 still applies to victims that were immune to
                // the knockback.
                victim.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_, SHOCKWAVE_SLOWDOWN_TICKS, 1));
            }
        }
        BeastSpellVfx.cast(server, body).atFeet()
                .scalar((float) TIDAL_SHOCKWAVE_RADIUS)
                .run(BeastSpellVfx.Program.TIDAL_SHOCKWAVE_CAST);
    }

    private static List<LivingEntity>
    collectShockwaveVictims(ServerLevel server, BeastCombatant beast) {
        LivingEntity body = beast.asEntity();
        // The box search is a cube around the caster's bounds, and the squared-distance test trims
        // it to a sphere. Radius 6 gives 36, so a candidate about 6.5 blocks away on a diagonal is
        // inside the cube but dropped.
        double radiusSqr = TIDAL_SHOCKWAVE_RADIUS * TIDAL_SHOCKWAVE_RADIUS;
        return server.m_6443_(LivingEntity.class,
                body.m_20191_().m_82400_(TIDAL_SHOCKWAVE_RADIUS),
                candidate -> candidate.m_20280_(body) <= radiusSqr
                        && isQualifyingThreat(beast, candidate));
    }

    /**
     * Shared by the victim search, the barrier settlement and the threat count, so all three agree
     * on who is hit.
     */
    static boolean isQualifyingThreat(BeastCombatant beast, LivingEntity candidate) {
        LivingEntity body = beast.asEntity();
        if (candidate == null || candidate == body || !candidate.m_6084_()) {
            return false;
        }
        if (DemonSiegeAlliance.isFriendly(body, candidate) || candidate.m_5833_()) {
            return false;
        }
        // A body that is not itself a BeastCombatant, such as a wrapped humanoid NPC, uses the
        // player rules instead of the beast rules below.
        if (!(body instanceof BeastCombatant)) {
            // Non-beast casters defer to the player attack rules.
            return BeastPlayerAttackRules.hostileToCaster(body, candidate);
        }
        // Beasts never count as threats to a beast caster.
        if (candidate instanceof BeastCombatant) {
            return false;
        }
        // The caster's target, its last attacker, or a recent combatant of the Suanni boss.
        boolean isAggroSource = candidate == beast.asMob().m_5448_()
                || candidate == body.m_21188_();
        if (!isAggroSource && body instanceof XuantingSuanniEntity boss
                && boss.isRecentCombatant(candidate)) {
            isAggroSource = true;
        }
        // A player counts only as an aggro source, never for being an Enemy or for targeting the
        // caster, and the m_7500_ check excludes them.
        if (candidate instanceof Player player) {
            return !player.m_7500_() && isAggroSource;
        }
        // An aggro source or any Enemy counts even when it has not yet attacked.
        if (isAggroSource || candidate instanceof Enemy) {
            return true;
        }
        // A mob targeting the caster counts. In the final test, tick 500 with a last hit at tick
        // 420 gives 80 and counts, while a hit at tick 390 gives 110 and does not.
        if (candidate instanceof Mob mob && mob.m_5448_() == body) {
            return true;
        }
        // Otherwise only a candidate that hurt the caster within the last 100 ticks counts.
        return candidate.m_21214_() == body && candidate.f_19797_ - candidate.m_21215_() <= 100;
    }

    private static boolean usesSpellCooldown(LivingEntity body) {
        return !(body instanceof net.minecraft.world.entity.player.Player);
    }

    /**
     * interval is the cooldown length in ticks, or 20 during sieges.
     */
    private static boolean isOffCooldown(BeastCombatant beast, Spell spell, long gameTime, int interval) {
        EnumMap<Spell, Long> perSpell = LAST_CAST_GAME_TIME.get(beast.asEntity().m_20148_());
        if (perSpell == null) {
            return true;
        }
        Long last = perSpell.get(spell);
        if (last == null) {
            return true;
        }
        long elapsed = gameTime - last;
        // A recorded time later than now is treated as ready. Example: last 1000, now 1150 and
        // interval 240 give 150, still cooling; from time 1240 on, the spell is ready.
        return elapsed < 0L || elapsed >= interval;
    }

    public static int cooldownTicksForGameTest(Spell spell) {
        return cooldownTicks(spell);
    }

    /**
     * These are tick counts at 20 per second; for example, 4 * 20 is a 4-second Foxfire cooldown
     * of 80 ticks.
     */
    static int cooldownTicks(Spell spell) {
        return switch (spell) {
            case QINGQIU_FOXFIRE -> 4 * 20;
            case QINGQIU_TAIL_GUARD -> 25 * 20;
            case QINGQIU_FIRE_RAIN -> 30 * 20;
            case MYSTIC_SHELL_GUARD -> MYSTIC_SHELL_GUARD_COOLDOWN_TICKS;
            case DEMON_BLOOD_SURGE -> DEMON_BLOOD_SURGE_COOLDOWN_TICKS;
            case TIDAL_SHOCKWAVE -> TIDAL_SHOCKWAVE_COOLDOWN_TICKS;
            case FROST_HOWL -> 10 * 20;
            case MOSS_SEED_ENTANGLE -> 7 * 20;
            case EMBER_BURST -> 10 * 20;
            case FIRE_RAIN -> 20 * 20;
            case TIDAL_BURST -> 11 * 20;
            case MOUNTAIN_SEAL -> 21 * 20;
            case JADE_LANCES -> 25 * 20;
            case CANGLAN_TORRENT -> 11 * 20;
            case MOONTIDE_VEIL -> 21 * 20;
            case JIAOZHU_TEARS -> 25 * 20;
            case QINGXIAO_HOWL -> 11 * 20;
            case YULIN_HALO -> 21 * 20;
            case TAYUN_QUAKE -> 25 * 20;
            case XUANYU_THUNDER_CALL -> 12 * 20;
            case QUAKE_ROAR -> 8 * 20;
            // -1 marks a spell with no cast branch here; admissionCost refuses it, and Weasel
            // Petition gets -1 too since tryCast handles it first.
            default -> -1;
        };
    }
}
