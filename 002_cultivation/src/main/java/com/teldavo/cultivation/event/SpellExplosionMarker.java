/*
 * Marks explosions set off while a spell scope is open on the current thread, and can spare chosen
 * owners from their effects. spellExplosion stores an ExplosionContext in a ThreadLocal and
 * returns a Scope whose close restores the outer context, so callers open it before triggering the
 * explosion on the same thread and close it afterwards, typically with try-with-resources. While a
 * context is active, the Start handler passes the explosion's m_46077_() value to
 * SpellDamageSourceHelper.markSpell. The Detonate handler drops living entities whose m_20148_()
 * is in the context's set. Two static helpers turn an explosion power into a radius and a damage
 * bound.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Scoped provenance context for explosions caused by active spell effects. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellExplosionMarker {

    /**
     * Holds one context per thread, so only explosions set off on the thread that opened the scope
     * see it; the value is null when no scope is open.
     */
    private static final ThreadLocal<ExplosionContext> ACTIVE_SPELL_EXPLOSION = new ThreadLocal<>();

    private SpellExplosionMarker() {}

    public static Scope spellExplosion() {
        return spellExplosion(Set.of());
    }

    public static Scope spellExplosion(Set<UUID> shieldResolvedOwnerIds) {
        ExplosionContext previous = ACTIVE_SPELL_EXPLOSION.get();
        // A null or empty argument becomes Set.of(); otherwise an unmodifiable copy is taken, so
        // later changes to the caller's set do not reach the context.
        Set<UUID> immutableIds = (shieldResolvedOwnerIds == null || shieldResolvedOwnerIds.isEmpty())
                ? Set.of()
                : Set.copyOf(shieldResolvedOwnerIds);
        // A nested scope replaces the outer context until it closes; the outer one was captured as
        // previous just above.
        ACTIVE_SPELL_EXPLOSION.set(new ExplosionContext(immutableIds));
        // Closing the scope restores the enclosing context, if any.
        return () -> {
            if (previous == null) {
                ACTIVE_SPELL_EXPLOSION.remove();
            } else {
                ACTIVE_SPELL_EXPLOSION.set(previous);
            }
        };
    }

    /** Radius within which a vanilla explosion of the given power affects entities. */
    public static double vanillaEntityEffectRadius(float power) {
        // Power 4 gives 8.0; zero, negative, NaN or infinite power gives 0.
        return Float.isFinite(power) && power > 0F ? power * 2.0D : 0.0D;
    }

    /** Conservative upper bound on vanilla explosion damage for the given power. */
    public static float conservativeVanillaDamageEquivalent(float power) {
        if (!Float.isFinite(power) || power <= 0F) return 0F;
        // Power 2 gives 29.0; the min keeps a huge power from turning into infinity when cast to
        // float.
        return (float) Math.min(Float.MAX_VALUE, 14.0D * power + 1.0D);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionStart(ExplosionEvent.Start event) {
        ExplosionContext context = ACTIVE_SPELL_EXPLOSION.get();
        if (context == null || event.getExplosion() == null) return;
        SpellDamageSourceHelper.markSpell(event.getExplosion().m_46077_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        ExplosionContext context = ACTIVE_SPELL_EXPLOSION.get();
        // An empty set means nobody is spared, so the list is left untouched.
        if (context == null || context.shieldResolvedOwnerIds().isEmpty()) return;

        // Only LivingEntity entries are removed; other entities stay even when their m_20148_() is
        // in the set.
        event.getAffectedEntities().removeIf(entity ->
                entity instanceof LivingEntity && context.shieldResolvedOwnerIds().contains(entity.m_20148_()));
    }

    /**
     * Narrowing close to throw no checked exception lets try-with-resources use a Scope without a
     * catch block.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private record ExplosionContext(Set<UUID> shieldResolvedOwnerIds) {}
}
