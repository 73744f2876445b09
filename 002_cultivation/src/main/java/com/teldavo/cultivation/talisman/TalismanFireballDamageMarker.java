/*
 * Multiplies hurt damage when the event's direct source is the entity passed to mark on the same
 * thread. mark stores a Marker in a thread-local, clamping the multiplier to 1..1024. The
 * HIGHEST-priority listener scales each matching event once and records it in an identity set. The
 * LOWEST-priority listener then removes it from that set, including canceled events. A Scope
 * restores the previous marker, so marks can nest but must close in reverse order.
 */
package com.teldavo.cultivation.talisman;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales hurt damage whose direct source is the entity marked by an open scope.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanFireballDamageMarker {

    private static final float MAX_MULTIPLIER = 1024.0F;
    private static final ThreadLocal<Marker> ACTIVE = new ThreadLocal<>();

    /** Events already scaled, tracked by identity so none is scaled twice. */
    private static final Set<LivingHurtEvent> SCALED_EVENTS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private TalismanFireballDamageMarker() {}

    public static Scope mark(final Entity directSource, final float multiplier) {
        Objects.requireNonNull(directSource, "directSource");
        final Marker previous = ACTIVE.get();
        final float safe = Float.isFinite(multiplier)
                ? Math.max(1.0F, Math.min(MAX_MULTIPLIER, multiplier)) : 1.0F;
        ACTIVE.set(new Marker(directSource, safe));
        return () -> {
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        };
    }

    /** The marked multiplier for the marked direct source; otherwise NaN. */
    public static float currentMultiplier(final Entity direct) {
        final Marker marker = ACTIVE.get();
        // The source is compared by identity; NaN signals that no marker matches this entity.
        return marker != null && marker.directSource() != null && direct == marker.directSource()
                ? marker.multiplier() : Float.NaN;
    }

    /** Scales a still-unscaled event from the marked source or leaves the current amount unchanged. */
    public static void ensureScaled(final LivingHurtEvent event) {
        final Marker marker = ACTIVE.get();
        // Non-finite or non-positive amounts are left alone. The identity set lets callers run
        // ensureScaled early without the HIGHEST listener scaling the same event a second time.
        if (event == null || marker == null || marker.directSource() == null
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || SCALED_EVENTS.contains(event)) return;
        final Entity direct = event.getSource().m_7640_();
        if (direct != marker.directSource()) return;

        // For example, 6 damage with a multiplier of 2.5 becomes 15; the double result is capped
        // at Float.MAX_VALUE before narrowing.
        final double scaled = (double) event.getAmount() * marker.multiplier();
        event.setAmount((float) Math.min(Float.MAX_VALUE, scaled));
        SCALED_EVENTS.add(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(final LivingHurtEvent event) {
        ensureScaled(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void clearMarker(final LivingHurtEvent event) {
        // Runs last, even for canceled events and with no marker active, so each scaled event
        // leaves the set once its dispatch ends.
        SCALED_EVENTS.remove(event);
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private record Marker(Entity directSource, float multiplier) {}
}
