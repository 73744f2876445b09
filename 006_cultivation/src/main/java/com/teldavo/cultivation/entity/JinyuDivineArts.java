package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.HarmfulEffectCleanser;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Jinyu's divine arts: Ember Burst, Fire Rain and Nirvana Plume, all scaled through
 * {@link BeastArtRules}.
 *
 * <p><b>Nirvana Plume</b> turns a preventable lethal blow into a rebirth: the body is healed to a
 * fraction of its max health, cleansed, and releases a ring of fire. Once per 24000 ticks.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JinyuDivineArts {
    private JinyuDivineArts() {}

    public static float damage(LivingEntity caster, Spell spell) {
        return BeastArtRules.damage(caster, spell);
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    // ===================== Ember Burst =====================

    /** The burst's reach. */
    public static final double EMBER_BURST_RADIUS = 5.0D;
    /** Seconds of fire applied to each victim hit by the burst. */
    public static final int EMBER_BURST_BURN_SECONDS = 4;
    /** Knockback strength pushing victims away from the caster. */
    public static final float EMBER_BURST_KNOCKBACK = 0.6F;
    /** 200 ticks = 10 s between bursts for a beast caster. */
    public static final int EMBER_BURST_BEAST_COOLDOWN_TICKS = 200;

    /** Castable only on the server, while alive, and with at least one victim in reach. */
    public static boolean canCastEmberBurst(LivingEntity caster) {
        // This uses the same victim query as castEmberBurst. castEmberBurst does not reject an
        // empty victim list and returns true anyway.
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel)) return false;
        if (!caster.m_6084_()) return false;
        return !collectBurstVictims((ServerLevel) caster.m_9236_(), caster,
                caster.m_20191_().m_82399_(), EMBER_BURST_RADIUS).isEmpty();
    }

    /** Damages, ignites and pushes back every valid victim in reach. Returns false when the cast cannot happen. */
    public static boolean castEmberBurst(LivingEntity caster) {
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel level)) return false;
        if (!caster.m_6084_()) return false;
        Vec3 centre = caster.m_20191_().m_82399_();
        float damage = damage(caster, Spell.EMBER_BURST);
        List<LivingEntity> victimas = collectBurstVictims(level, caster, centre, EMBER_BURST_RADIUS);
        // Personal barriers absorb the area hit once; victims under their own sect dome are excluded.
        Set<UUID> escudados = PersonalSpiritShieldHandler
                .settlePersonalBarrierAreaHits(level, centre, EMBER_BURST_RADIUS, caster, damage,
                        v -> hits(caster, v) && !SectProtectionDomeHandler
                                .isEntityProtectedByOwnDome(v, caster));
        DamageSource fuegoPropio =
                SpellDamageSourceHelper.markOrigin(
                        SpellDamageSourceHelper.fireDirectSpell(caster),
                        Spell.EMBER_BURST);
        // Victims that a personal barrier already settled in the area pass are skipped, so they
        // are not hit twice.
        for (LivingEntity v : victimas) {
            if (escudados.contains(v.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(v, caster)
                    || PersonalSpiritShieldHandler
                    .interceptDirectSpellHit(v, v.m_20191_().m_82399_(), damage, caster, null, fuegoPropio)) {
                continue;
            }
            // Cleared before every hit. The rebirth sets this same field to 20 on the reborn body.
            v.f_19802_ = 0;
            // Fire and knockback only follow a hit that actually landed.
            if (!v.m_6469_(fuegoPropio, damage)) continue;
            igniteVictim(v, caster, EMBER_BURST_BURN_SECONDS, Spell.EMBER_BURST);
            Vec3 away = v.m_20182_().m_82546_(caster.m_20182_());
            // Control immunity blocks the push, not the fire.
            if (!DharmaBodyControlImmunityHandler.isImmune(v,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)) {
                // The push uses the negated x and z of the caster-to-victim vector.
                v.m_147240_(EMBER_BURST_KNOCKBACK, -away.f_82479_, -away.f_82481_);
            }
        }
        BeastSpellVfx.cast(level, caster).atFeet().scalar((float) EMBER_BURST_RADIUS).run(BeastSpellVfx.Program.EMBER_BURST_WAVE);
        return true;
    }

    /** Living entities whose box centre lies within {@code radius} of {@code centre} and that the caster may hit. */
    private static List<LivingEntity> collectBurstVictims(
            ServerLevel level, LivingEntity caster, Vec3 centre, double radius) {
        // Squared distances avoid a square root: a radius of 5 compares against 25. The inflated
        // box is only a prefilter. The exact test is on box centres.
        double radiusSqr = radius * radius;
        return level.m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(radius),
                v -> v.m_20191_().m_82399_().m_82557_(centre) <= radiusSqr && hits(caster, v));
    }

    // ===================== Fire Rain =====================

    /** Cast-start charge time. */
    public static final int FIRE_RAIN_CHARGE_TICKS = 16;
    /**
     * Release comes 42 ticks after the cast starts (16 + 26). The full duration is 92 ticks (42 +
     * 50).
     */
    public static final int FIRE_RAIN_RELEASE_TICK = FIRE_RAIN_CHARGE_TICKS + 26;
    public static final int FIRE_RAIN_DURATION_TICKS = FIRE_RAIN_RELEASE_TICK + 50;
    /** The volley is a grid of three rows by five columns. */
    public static final int FIRE_RAIN_ROWS = 3;
    public static final int FIRE_RAIN_COLUMNS = 5;
    /** Spacing of the feathers at the emitter. */
    public static final double FIRE_RAIN_SPAWN_SPACING_X = 0.90;
    public static final double FIRE_RAIN_SPAWN_SPACING_Y = 0.70;
    /** Spacing of the aim points around the target centre. */
    public static final double FIRE_RAIN_TARGET_SPACING = 1.40;
    public static final int FIRE_RAIN_BURN_SECONDS = 3;
    public static final double FIRE_RAIN_DEFAULT_RANGE = 16.0D;
    /** Twenty seconds between volleys for a beast caster. */
    public static final int FIRE_RAIN_BEAST_COOLDOWN_TICKS = 400;

    /**
     * Damage is captured when the cast starts, so changes to the caster during the charge do not
     * alter the volley.
     */
    private record PendingVolley(LivingEntity caster, ServerLevel level,
            long dueTick, float damage) {}

    /**
     * Holds references to casters and levels until a volley fires, is dropped, or the list is
     * cleared.
     */
    private static final List<PendingVolley> PENDING_VOLLEYS = new ArrayList<>();

    public static boolean canCastFireRain(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel
                && caster.m_6084_();
    }

    /** Starts the charge and queues the volley for release at {@link #FIRE_RAIN_RELEASE_TICK}. */
    public static boolean beginFireRain(LivingEntity caster) {
        if (!canCastFireRain(caster)) return false;
        ServerLevel level = (ServerLevel) caster.m_9236_();
        PENDING_VOLLEYS.add(new PendingVolley(caster, level,
                level.m_46467_() + FIRE_RAIN_RELEASE_TICK, damage(caster, Spell.FIRE_RAIN)));
        BeastSpellVfx.cast(level, caster).atSocket(Spell.FIRE_RAIN)
                .run(BeastSpellVfx.Program.FIRE_RAIN_CHARGE);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase. An empty queue skips the iterator entirely.
        if (event.phase != TickEvent.Phase.END || PENDING_VOLLEYS.isEmpty()) return;
        drainVolleys(null);
    }

    /** Game-test hook; runs the same drain as the server tick, restricted to one level. */
    public static void tickVolleysForGameTest(ServerLevel level) {
        drainVolleys(level);
    }

    /** Releases due volleys and drops those whose caster is gone. {@code only == null} services every level. */
    private static void drainVolleys(@Nullable ServerLevel only) {
        Iterator<PendingVolley> it = PENDING_VOLLEYS.iterator();
        while (it.hasNext()) {
            PendingVolley cargada = it.next();
            // When servicing one level, other levels' volleys are left in the queue untouched.
            if (only != null && cargada.level() != only) continue;
            LivingEntity caster = cargada.caster();
            // A volley whose caster fails any of these checks is dropped without firing. This runs
            // before the due check, so it is discarded at once rather than at release time.
            if (caster == null || !caster.m_6084_() || caster.m_213877_()
                    || caster.m_9236_() != cargada.level()) { it.remove(); continue; }
            if (cargada.level().m_46467_() < cargada.dueTick()) continue;
            // The volley is removed before releasing, so it fires at most once.
            it.remove();
            releaseFireRain(cargada.level(), caster, cargada.damage());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Queued volleys hold level references, so they are dropped when the server stops.
        PENDING_VOLLEYS.clear();
    }

    public static void clearForGameTest() {
        PENDING_VOLLEYS.clear();
    }

    public static int pendingVolleysForGameTest() {
        return PENDING_VOLLEYS.size();
    }

    /** Launches the feather grid from the emitter towards the target, limited by the caster's live-feather budget. */
    public static List<FireFeatherEntity> releaseFireRain(
            ServerLevel level, LivingEntity caster, float damage) {
        List<FireFeatherEntity> lanzadas = new ArrayList<>();
        if (level == null || caster == null || !caster.m_6084_()) return lanzadas;

        Vec3 origen = BeastCastGeometry.castOrigin(caster, Spell.FIRE_RAIN);
        Vec3 centro = fireRainTargetCentre(caster, origen);
        Vec3 frente = centro.m_82546_(origen);
        // If the target centre coincides with the emitter, the forward vector is degenerate. The
        // code falls back to the cast direction at the default range.
        if (frente.m_82556_() < 1.0e-8) {
            frente = BeastCastGeometry.castDirection(caster, null);
            centro = origen.m_82549_(frente.m_82490_(FIRE_RAIN_DEFAULT_RANGE));
        }
        Vec3 eje = frente.m_82541_();
        Vec3 derecha = stableRight(eje);
        // eje × derecha gives the third axis, so eje, derecha and arriba form an orthonormal
        // frame.
        Vec3 arriba = eje.m_82537_(derecha).m_82541_();
        // Each caster has a budget of 64 live feathers. With 60 already live, only 4 of the 15
        // grid feathers launch. A negative capacity is clamped to 0.
        int capacidadViva = 64 - FireFeatherEntity.countLive(level, caster);
        int restantes = Math.max(0, capacidadViva);
        for (int fila = 0; fila < FIRE_RAIN_ROWS && restantes > 0; fila++) {
            for (int columna = 0; columna < FIRE_RAIN_COLUMNS && restantes > 0; columna++) {
                // Offsets are centred on the grid. Columns run -2..2, giving x of -1.8..1.8 at the
                // emitter and -2.8..2.8 at the target. Rows run -1..1, giving ±0.7 and ±1.4. The
                // volley therefore fans out towards the target.
                double xo = (columna - (FIRE_RAIN_COLUMNS - 1) / 2.0) * FIRE_RAIN_SPAWN_SPACING_X;
                double yo = (fila - (FIRE_RAIN_ROWS - 1) / 2.0) * FIRE_RAIN_SPAWN_SPACING_Y;
                double xt = (columna - (FIRE_RAIN_COLUMNS - 1) / 2.0) * FIRE_RAIN_TARGET_SPACING;
                double yt = (fila - (FIRE_RAIN_ROWS - 1) / 2.0) * FIRE_RAIN_TARGET_SPACING;
                Vec3 emision = origen.m_82549_(derecha.m_82490_(xo)).m_82549_(arriba.m_82490_(yo));
                Vec3 impacto = centro.m_82549_(derecha.m_82490_(xt)).m_82549_(arriba.m_82490_(yt));
                // A feather whose emission point is not resident is skipped and does not use up
                // budget.
                if (!ChunkResidency.isResident(
                        level, BlockPos.m_274446_(emision))) continue;
                FireFeatherEntity lanzada = FireFeatherEntity.launch(level, caster, emision,
                        impacto.m_82546_(emision), damage);
                // Only a non-null launch counts against the budget.
                if (lanzada != null) { lanzadas.add(lanzada); restantes--; }
            }
        }
        // The release effect plays even when no feather launched.
        BeastSpellVfx.cast(level, caster).at(origen).direction(eje)
                .run(BeastSpellVfx.Program.FIRE_RAIN_RELEASE);
        return lanzadas;
    }

    /** The live target's centre for a mob, otherwise a point {@link #FIRE_RAIN_DEFAULT_RANGE} ahead of the emitter. */
    static Vec3 fireRainTargetCentre(LivingEntity caster, Vec3 origin) {
        if (!(caster instanceof Mob mob) || !(mob.m_5448_() != null && mob.m_5448_().m_6084_())) {
            return origin.m_82549_(BeastCastGeometry.castDirection(caster, null)
                    .m_82490_(FIRE_RAIN_DEFAULT_RANGE));
        }
        return mob.m_5448_().m_20191_().m_82399_();
    }

    /** A unit vector perpendicular to {@code forward}, stable even when forward is near vertical. */
    static Vec3 stableRight(Vec3 forward) {
        // When |y| exceeds 0.99, crossing with world up would be near zero, so the z axis is used
        // instead.
        Vec3 world = Math.abs(forward.f_82480_) > 0.99 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 derecha = world.m_82537_(forward);
        if (derecha.m_82556_() < 1.0e-8) derecha = new Vec3(1, 0, 0).m_82537_(forward);
        return derecha.m_82541_();
    }

    // ===================== Nirvana Plume =====================

    /** Rebirth heal, as a fraction of max health. */
    public static final double NIRVANA_HEAL_FRACTION = 0.30D;
    /** The ring's reach at the moment of rebirth. */
    public static final double NIRVANA_RING_RADIUS = 4.0D;
    /** Seconds of fire the ring leaves on its victims. */
    public static final int NIRVANA_BURN_SECONDS = 5;
    /** One rebirth per day. */
    public static final int NIRVANA_COOLDOWN_TICKS = 24_000;
    /** The ring's damage, as a fraction of the reborn body's max health. */
    public static final double NIRVANA_RING_DAMAGE_FRACTION = 0.10D;
    public static final String TAG_NIRVANA_LAST_TICK = "teldavo_cultivation:nirvana_last_tick";

    /** Whether the body can use Nirvana Plume: beasts by their known spells, players by an enabled, castable spell, cultivators by their spell list. */
    public static boolean knowsNirvana(LivingEntity body) {
        if (body == null) return false;
        BeastCombatant son = BeastCombatant.of(body);
        // Beast combatants are checked first, so their spell list decides even if another branch
        // would also match.
        if (son != null) {
            return son.knowsSpell(Spell.NIRVANA_PLUME);
        }
        if (body instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            return data != null
                    && data.hasSpell(Spell.NIRVANA_PLUME)
                    && data.isSpellEnabled(Spell.NIRVANA_PLUME)
                    && SpellPrerequisites.canCast(
                    data, Spell.NIRVANA_PLUME);
        }
        return body instanceof WanderingCultivatorEntity cultivador
                && NpcSpellCaster.knows(cultivador, Spell.NIRVANA_PLUME);
    }

    /** Every gate is checked before any state changes. Returns true when the rebirth was consumed. */
    public static boolean tryNirvanaPlume(@Nullable LivingEntity body,
                                          @Nullable DamageSource source) {
        // Nothing is modified until every gate has passed. A false return leaves health, effects
        // and the cooldown untouched.
        if (!(body != null && body.m_9236_() instanceof ServerLevel level)) return false;
        if (body.m_213877_()) return false;
        if (!LethalSaveDamageRules.canPrevent(source)) return false;
        if (!knowsNirvana(body)) return false;
        long now = level.m_46467_();
        if (!nirvanaReady(body, now)) return false;

        // At least 1 health is restored. A body with 50 max health returns at 15.
        float restored = (float) Math.max(1.0, body.m_21233_() * NIRVANA_HEAL_FRACTION);
        body.m_21153_(restored);
        body.f_19802_ = 20;
        body.m_20095_();
        HarmfulEffectCleanser.clear(body);
        // The cooldown is stamped before the ring fires and before the client sync.
        persistLong(body, TAG_NIRVANA_LAST_TICK, now);
        BeastCombatant jinyuHijo = BeastCombatant.of(body);
        if (jinyuHijo != null) jinyuHijo.playSpellAnimation(Spell.NIRVANA_PLUME);
        releaseNirvanaRing(level, body);
        if (body instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.nirvana_plume.triggered"), true);
        }
        return true;
    }

    /** The rebirth's ring: damages and ignites every valid victim in reach. */
    static void releaseNirvanaRing(ServerLevel level, LivingEntity body) {
        // At least one point of damage, however small the body.
        float ring = (float) Math.max(1.0, body.m_21233_() * NIRVANA_RING_DAMAGE_FRACTION);
        DamageSource fuego =
                SpellDamageSourceHelper.markOrigin(
                        SpellDamageSourceHelper.fireDirectSpell(body),
                        Spell.NIRVANA_PLUME);
        for (LivingEntity guilty : collectBurstVictims(level, body, body.m_20191_().m_82399_(), NIRVANA_RING_RADIUS)) {
            // The body's own dome is checked before the personal shield. Excluded victims
            // therefore never reach the shield's intercept.
            if (SectProtectionDomeHandler
                    .isEntityProtectedByOwnDome(guilty, body)) {
                continue;
            }
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    guilty, guilty.m_20191_().m_82399_(), ring, body, null, fuego)) {
                continue;
            }
            guilty.f_19802_ = 0;
            if (!guilty.m_6469_(fuego, ring)) continue;
            igniteVictim(guilty, body, NIRVANA_BURN_SECONDS, Spell.NIRVANA_PLUME);
        }
        BeastSpellVfx.cast(level, body).atFeet().scalar((float) NIRVANA_RING_RADIUS).run(BeastSpellVfx.Program.NIRVANA_PLUME_REBIRTH);
    }

    /** Clears the body's Nirvana cooldown. */
    public static void clearNirvanaState(@Nullable LivingEntity body) {
        if (body == null) return;
        // For a player, this creates an empty PlayerPersisted compound if none exists, even though
        // it only removes a key.
        persistedTag(body).m_128473_(TAG_NIRVANA_LAST_TICK);
    }

    /** The game time of the last rebirth, or {@link Long#MIN_VALUE} when there was none. */
    public static long nirvanaLastTriggerTick(@Nullable LivingEntity body) {
        if (body == null) return Long.MIN_VALUE;
        CompoundTag persisted = persistedTag(body);
        // The sentinel is returned only when the key is absent. A stored value is read as is.
        return persisted.m_128441_(TAG_NIRVANA_LAST_TICK)
                ? persistedLong(body, TAG_NIRVANA_LAST_TICK)
                : Long.MIN_VALUE;
    }

    /** Whether the cooldown has elapsed at {@code gameTime}. */
    public static boolean nirvanaReady(@Nullable LivingEntity body, long gameTime) {
        long last = nirvanaLastTriggerTick(body);
        return GameTimeSentinel.due(last, gameTime, NIRVANA_COOLDOWN_TICKS);
    }

    /** Sets the victim on fire through {@link SpellDotOriginHandler}, unless it is fire-immune. */
    static void igniteVictim(LivingEntity victim, LivingEntity igniter, int seconds, Spell spell) {
        // Zero or negative seconds, a null victim, or a victim failing the m_5825_ test all return
        // before the handler is called.
        if (victim == null || seconds <= 0 || victim.m_5825_()) { return; }
        SpellDotOriginHandler.igniteSeconds(victim, igniter, seconds, spell);
    }

    // ---- Persisted data: players keep it under PlayerPersisted, other entities in their root tag. ----

    private static CompoundTag persistedTag(LivingEntity body) {
        CompoundTag root = body.getPersistentData();
        if (!(body instanceof Player)) {
            return root;
        }
        // 10 is the NBT compound type id. A missing entry, or one of another type, is replaced
        // with an empty compound.
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    private static long persistedLong(LivingEntity body, String key) {
        return persistedTag(body).m_128454_(key);
    }

    private static void persistLong(LivingEntity body, String key, long value) {
        persistedTag(body).m_128356_(key, value);
    }
}
