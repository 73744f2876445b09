/*
 * Tags explosions caused by spells and limits the chunks and entities an explosion touches.
 * Callers open a thread-local Scope for a spell's element, origin or explosion context, trigger
 * the explosion, then close the scope; the Forge listeners run inside that explosion call on the
 * same thread and read those thread-locals. At Start the listener marks the damage source as a
 * spell's, and at Detonate listeners drop shielded owners or replace vanilla living-entity damage
 * with the spell's own falloff. A separate path checks chunk residency so that block rays, block
 * destruction and affected entities stay within resident chunks.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellExplosionMarker
{
    /**
     * Holds the shielded owner ids and optional damage spec of the explosion being triggered; null
     * whenever no spell explosion scope is open on this thread.
     */
    private static final ThreadLocal<ExplosionContext> ACTIVE_SPELL_EXPLOSION = new ThreadLocal<>();

    public static boolean hasActiveSpellExplosion()
    {
        return ACTIVE_SPELL_EXPLOSION.get() != null;
    }

    private SpellExplosionMarker()
    {
    }

    private static final ThreadLocal<SpellElement> ACTIVE_ELEMENT = new ThreadLocal<>();

    /**
     * Scopes nest: closing restores the value seen at open, or clears it if there was none, so
     * scopes must be closed in reverse order of opening.
     */
    public static Scope spellElement(SpellElement element)
    {
        SpellElement previous = ACTIVE_ELEMENT.get();
        ACTIVE_ELEMENT.set(element);
        return () ->
        {
            if (previous == null) ACTIVE_ELEMENT.remove();
            else ACTIVE_ELEMENT.set(previous);
        };
    }

    private static final ThreadLocal<Spell> ACTIVE_ORIGIN = new ThreadLocal<>();

    /** The concrete spell whose effect will cause an explosion. */
    public static Scope spellOrigin(Spell spell)
    {
        Spell previous = ACTIVE_ORIGIN.get();
        ACTIVE_ORIGIN.set(spell);
        return () ->
        {
            if (previous == null) ACTIVE_ORIGIN.remove();
            else ACTIVE_ORIGIN.set(previous);
        };
    }

    public static Scope spellExplosion()
    {
        return spellExplosion(Set.of());
    }

    public static Scope spellExplosion(Set<UUID> shieldResolvedOwnerIds)
    {
        return spellExplosion(shieldResolvedOwnerIds, null);
    }

    /**
     * Marks a spell explosion whose damage to living entities is replaced by
     * the spell's own falloff from {@code centerDamage} at the center.
     */
    public static Scope spellExplosion(Set<UUID> shieldResolvedOwnerIds,
                                       Vec3 center, float power, float centerDamage,
                                       Predicate<LivingEntity> eligible)
    {
        // A negative center damage becomes 0 and a null predicate accepts every living entity.
        return spellExplosion(shieldResolvedOwnerIds, new EntityDamage(
            center, power, Math.max(0.0F, centerDamage),
            eligible == null ? living -> true : eligible));
    }

    private static Scope spellExplosion(Set<UUID> shieldResolvedOwnerIds,
                                        @Nullable EntityDamage entityDamage)
    {
        ExplosionContext previous = ACTIVE_SPELL_EXPLOSION.get();
        // Null or empty input becomes Set.of(); otherwise the set is copied, so later changes to
        // the caller's set do not reach the listeners.
        Set<UUID> ids = shieldResolvedOwnerIds == null || shieldResolvedOwnerIds.isEmpty()
            ? Set.of()
            : Set.copyOf(shieldResolvedOwnerIds);
        ACTIVE_SPELL_EXPLOSION.set(new ExplosionContext(ids, entityDamage));
        return () ->
        {
            if (previous == null) ACTIVE_SPELL_EXPLOSION.remove();
            else ACTIVE_SPELL_EXPLOSION.set(previous);
        };
    }

    /**
     * Falloff is quadratic in the clamped fraction, 1 at the center: centerDamage 10 gives 10 at
     * fraction 1, (0.25+0.5)/2*10 = 3.75 at 0.5, and 0 at 0 or below.
     */
    public static float spellExplosionDamageAt(float centerDamage, double fraction)
    {
        double f = Math.max(0.0D, Math.min(1.0D, fraction));
        return (float) (((f * f + f) / 2.0D) * Math.max(0.0F, centerDamage));
    }

    /**
     * Returns -1 as a marker when no scope is open or the open scope has no damage spec.
     */
    public static float activeCenterDamageForGameTest()
    {
        ExplosionContext context = ACTIVE_SPELL_EXPLOSION.get();
        return context != null && context.entityDamage() != null
            ? context.entityDamage().centerDamage() : -1.0F;
    }

    public static double vanillaEntityEffectRadius(float power)
    {
        // Non-finite or non-positive power gives 0; power 4 gives 8.
        return Float.isFinite(power) && power > 0.0F ? power * 2.0D : 0.0D;
    }

    /**
     * Stops every block ray immediately and never destroys a block, so only
     * entities are affected by the explosion.
     */
    public static final ExplosionDamageCalculator NO_BLOCK_RAYS = new ExplosionDamageCalculator()
    {
        // A resistance this large stops each ray on its first block.
        private static final float STOP_RAY_RESISTANCE = 1.0e9F;

        @Override
        public Optional<Float> m_6617_(Explosion explosion, BlockGetter reader,
                                       BlockPos pos, BlockState state, FluidState fluid)
        {
            return Optional.of(STOP_RAY_RESISTANCE);
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter reader, BlockPos pos,
                               BlockState state, float power)
        {
            return false;
        }
    };

    /** Execute vanilla's full entity path without touching any block. */
    public static Explosion explodeEntitiesOnly(Level level, @Nullable Entity source,
                                                Vec3 center, float power)
    {
        // Passes no damage source and no fire, with the NONE interaction, and routes block
        // handling through NO_BLOCK_RAYS.
        return level.m_254877_(source, null, NO_BLOCK_RAYS,
            center.f_82479_, center.f_82480_, center.f_82481_, power,
            false, Level.ExplosionInteraction.NONE);
    }

    private static final ThreadLocal<ResidentBlast> ACTIVE_RESIDENT_BLAST = new ThreadLocal<>();

    /** Restores the previous thread-local state when closed. */
    public interface Scope extends AutoCloseable
    {
        @Override
        void close();
    }

    private record ResidentBlast(Vec3 center, ChunkResidency.Memo residency) { }

    /**
     * Explodes only if the center is in a resident chunk. When the whole reach
     * is resident the vanilla explosion is used; otherwise block rays and
     * affected entities are limited to resident chunks.
     */
    @Nullable
    public static Explosion explodeResidentOnly(ServerLevel level, @Nullable Entity source,
                                                Vec3 center, float power,
                                                Level.ExplosionInteraction interaction)
    {
        // Null inputs and non-finite or non-positive power skip the explosion and return null.
        if (level == null || center == null || !Float.isFinite(power) || power <= 0.0F) return null;
        // One Memo serves both the checks here and the ray calculator and the Detonate listener
        // below, so they all query the same residency object.
        ChunkResidency.Memo residency = new ChunkResidency.Memo(level);
        if (!residency.isResident(BlockPos.m_274446_(center)))
        {
            return null;
        }
        // Vanilla entity reach plus three blocks of margin: power 4 gives 8 + 1 + 2 = 11.
        double entityWork = vanillaEntityEffectRadius(power) + 1.0D + 2.0D;
        if (ChunkResidency.areaColumnsResident(level, center, entityWork))
        {
            // Everything the explosion can reach is resident; use the vanilla explosion directly.
            return level.m_254849_(source, center.f_82479_, center.f_82480_, center.f_82481_,
                power, interaction);
        }
        // Keeps the resistance rules the explosion would use otherwise, entity-based when a source
        // exists, and wraps them so only resident chunks are touched.
        ExplosionDamageCalculator base = source == null
            ? new ExplosionDamageCalculator()
            : new EntityBasedExplosionDamageCalculator(source);
        // The blast marker is set only on this limited path, so the vanilla branch above gets no
        // entity filtering from onResidentBlastDetonate.
        ResidentBlast previous = ACTIVE_RESIDENT_BLAST.get();
        ACTIVE_RESIDENT_BLAST.set(new ResidentBlast(center, residency));
        try
        {
            return level.m_254877_(source, null, new ResidentRayCalculator(residency, base),
                center.f_82479_, center.f_82480_, center.f_82481_, power,
                false, interaction);
        }
        finally
        {
            // Restored in finally so an exception thrown inside the explosion does not leave this
            // thread marked.
            if (previous == null) ACTIVE_RESIDENT_BLAST.remove();
            else ACTIVE_RESIDENT_BLAST.set(previous);
        }
    }

    /**
     * Stops block rays and block destruction outside resident chunks and
     * delegates everything else.
     */
    private static final class ResidentRayCalculator extends ExplosionDamageCalculator
    {
        private static final float STOP_RAY_RESISTANCE = 1.0e9F;

        private final ChunkResidency.Memo residency;
        private final ExplosionDamageCalculator delegate;

        private ResidentRayCalculator(ChunkResidency.Memo residency,
                                      ExplosionDamageCalculator delegate)
        {
            this.residency = residency;
            this.delegate = delegate;
        }

        /**
         * Positions outside the resident halo stop the ray; inside it the wrapped calculator
         * decides.
         */
        @Override
        public Optional<Float> m_6617_(Explosion explosion, BlockGetter reader,
                                       BlockPos pos, BlockState state, FluidState fluid)
        {
            if (!residency.isHaloResident(pos, 2)) return Optional.of(STOP_RAY_RESISTANCE);
            return delegate.m_6617_(explosion, reader, pos, state, fluid);
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter reader, BlockPos pos,
                               BlockState state, float power)
        {
            // A block is destroyed only if it is halo-resident and the wrapped calculator also
            // agrees.
            return residency.isHaloResident(pos, 2)
                && delegate.m_6714_(explosion, reader, pos, state, power);
        }
    }

    /**
     * Runs only for explosions started by explodeResidentOnly on this thread.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onResidentBlastDetonate(ExplosionEvent.Detonate event)
    {
        ResidentBlast blast = ACTIVE_RESIDENT_BLAST.get();
        if (blast == null) return;
        Vec3 c = blast.center();
        // For each entity, builds the block box spanning both its bounding box and the blast
        // center, floored and widened by one block on each side, and drops the entity unless every
        // chunk of that box is resident; an entity spanning x 10.2 to 10.8 with center x 3.5 gives
        // block x from 2 to 11.
        event.getAffectedEntities().removeIf(entity ->
        {
            net.minecraft.world.phys.AABB b = entity.m_20191_();
            int minBx = Mth.m_14107_(Math.min(b.f_82288_, c.f_82479_)) - 1;
            int maxBx = Mth.m_14107_(Math.max(b.f_82291_, c.f_82479_)) + 1;
            int minBz = Mth.m_14107_(Math.min(b.f_82290_, c.f_82481_)) - 1;
            int maxBz = Mth.m_14107_(Math.max(b.f_82293_, c.f_82481_)) + 1;
            return !blast.residency().isBoxResident(minBx, minBz, maxBx, maxBz);
        });
    }

    /** Upper-bound estimate of vanilla explosion damage for the given power. */
    public static float conservativeVanillaDamageEquivalent(float power)
    {
        if (!Float.isFinite(power) || power <= 0.0F) return 0.0F;
        // Linear bound capped at Float.MAX_VALUE: power 4 gives 14 * 4 + 1 = 57; non-finite or
        // non-positive power gives 0.
        return (float) Math.min(Float.MAX_VALUE, 14.0D * power + 1.0D);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionStart(ExplosionEvent.Start event)
    {
        // Explosions with no open spell explosion scope are left untouched, even if an element or
        // origin scope is open.
        if (ACTIVE_SPELL_EXPLOSION.get() == null) return;
        if (event.getExplosion() == null) return;

        DamageSource damageSource = event.getExplosion().m_46077_();
        SpellDamageSourceHelper.markSpell(damageSource);
        // The origin's element is marked first, so an explicit element scope, marked afterwards,
        // takes precedence.
        if (ACTIVE_ORIGIN.get() != null)
        {
            SpellDamageSourceHelper.markOrigin(damageSource, ACTIVE_ORIGIN.get());
            SpellDamageSourceHelper.markElement(damageSource,
                ACTIVE_ORIGIN.get().element());
        }
        if (ACTIVE_ELEMENT.get() != null)
        {
            SpellDamageSourceHelper.markElement(damageSource,
                ACTIVE_ELEMENT.get());
        }
        else
        {
            // With no explicit element, the element is derived from the entity the damage source
            // reports, and this runs even when an origin scope has already marked an element.
            SpellDamageSourceHelper.markCarrierElement(damageSource, damageSource.m_7640_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event)
    {
        ExplosionContext context = ACTIVE_SPELL_EXPLOSION.get();
        // Removes shield-resolved owners at HIGHEST priority, before other listeners see the
        // affected list.
        if (context == null || context.shieldResolvedOwnerIds().isEmpty()) return;

        event.getAffectedEntities().removeIf(entity ->
            entity instanceof LivingEntity living
                && context.shieldResolvedOwnerIds().contains(living.m_20148_()));
    }

    /**
     * Replaces vanilla's damage and knockback for living entities hit by the
     * explosion with the spell's own center-first falloff.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonateSpellDamage(ExplosionEvent.Detonate event)
    {
        // Runs at LOWEST priority so it sees the affected list after the other listeners have
        // filtered it.
        ExplosionContext context = ACTIVE_SPELL_EXPLOSION.get();
        if (context == null || context.entityDamage() == null || event.getExplosion() == null) return;

        EntityDamage spec = context.entityDamage();
        // Victims are collected before the removal below, skipping shield-resolved owners again in
        // case the list was not filtered.
        List<LivingEntity> victims = new ArrayList<>();
        for (Entity entity : event.getAffectedEntities())
        {
            if (entity instanceof LivingEntity living
                && !context.shieldResolvedOwnerIds().contains(living.m_20148_()))
            {
                victims.add(living);
            }
        }

        // Vanilla must not damage any living entity; they are handled below.
        event.getAffectedEntities().removeIf(entity -> entity instanceof LivingEntity);
        // Same radius as vanillaEntityEffectRadius; when it is not positive the living entities
        // are already removed, so none of them is damaged.
        float effectRadius = spec.power() * 2.0F;
        if (effectRadius <= 0.0F || victims.isEmpty()) return;

        Vec3 center = spec.center();
        for (LivingEntity living : victims)
        {
            // Skips entities that opt out of explosions or are no longer alive.
            if (living.m_6128_() || !living.m_6084_()) continue;
            // Skips entities friendly with either of the two entities the explosion reports.
            if (DemonSiegeAlliance.isFriendly(event.getExplosion().m_253049_(), living)
                || DemonSiegeAlliance.isFriendly(event.getExplosion().m_252906_(), living))
            {
                continue;
            }
            if (!spec.eligible().test(living)) continue;

            // Fraction of the effect radius measured from the entity's position; with radius 8, an
            // entity 2 blocks away gives 0.25 and one beyond 8 blocks is skipped.
            double rawFraction = Math.sqrt(living.m_20238_(center)) / effectRadius;
            if (rawFraction > 1.0D) continue;

            // The direction vector uses the entity's eye height for y, so it can differ from the
            // distance used for the fraction.
            double dx = living.m_20185_() - center.f_82479_;
            double dy = living.m_20188_() - center.f_82480_;
            double dz = living.m_20189_() - center.f_82481_;
            double distanceToEyes = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A zero distance has no direction to normalize, so that entity gets neither damage
            // nor knockback.
            if (distanceToEyes == 0.0D) continue;
            dx /= distanceToEyes;
            dy /= distanceToEyes;
            dz /= distanceToEyes;

            double visibility = Explosion.m_46064_(center, living);
            // Closeness times exposure: rawFraction 0.25 with full visibility gives 0.75, and
            // centerDamage 20 then gives (0.5625 + 0.75)/2 * 20 = 13.125.
            double scaledFraction = (1.0D - rawFraction) * visibility;
            float damage = spellExplosionDamageAt(spec.centerDamage(), scaledFraction);
            if (damage > 0.0F)
            {
                living.m_6469_(event.getExplosion().m_46077_(), damage);
            }

            // Entities in Last Stand take no knockback.
            if (HantianLastStand.active(living)) continue;

            // Knockback strength is the scaled fraction reduced through ProtectionEnchantment,
            // pushed along the unit direction away from the center.
            double resistance = ProtectionEnchantment.m_45135_(living, scaledFraction);
            living.m_20256_(living.m_20184_().m_82520_(dx * resistance,
                dy * resistance, dz * resistance));
            // Spectators and flying creative players are not flagged after the knockback; every
            // other player is.
            if (living instanceof Player player
                && !(player.m_5833_() || player.m_7500_() && player.m_150110_().f_35935_))
            {
                player.f_19864_ = true;
            }
        }
    }

    private record EntityDamage(Vec3 center, float power,
                                float centerDamage,
                                Predicate<LivingEntity> eligible) { }

    private record ExplosionContext(Set<UUID> shieldResolvedOwnerIds,
                                    @Nullable EntityDamage entityDamage) { }
}
