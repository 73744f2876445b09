package com.teldavo.cultivation.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The bloodthirst curse feeds on blood shed between factions: health a living target loses
 * directly to an attacker (not through ordinary damage events) is recorded here against the
 * attacker behind the hit, as is the final damage of ordinary hits, so the curse can weigh it.
 */
public final class BloodthirstCurseHandler {
    private BloodthirstCurseHandler() {}

    /** Attacker → health it took directly from others. */
    private static final Map<UUID, Double> DIRECT_LOSS = new ConcurrentHashMap<>();

    public static void recordDirectFactionLoss(LivingEntity target, @Nullable DamageSource source, float loss) {
        if (target == null || source == null || !(loss > 0.0F)) return;
        LivingEntity attacker = CombatAttackerResolver.resolve(target.m_9236_(), source);
        if (attacker == null || attacker == target) return;
        DIRECT_LOSS.merge(attacker.m_20148_(), (double) loss, Double::sum);
    }

    /**
     * Health a hit finally takes after every reduction (at most what the target still has) is
     * recorded the same way.
     */
    public static void recordFinalLivingDamage(LivingDamageEvent event) {
        if (event == null || event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        recordDirectFactionLoss(target, event.getSource(), Math.min(event.getAmount(), target.m_21223_()));
    }

    /** Total direct loss recorded for the attacker. */
    public static double directFactionLoss(LivingEntity attacker) {
        return attacker == null ? 0.0D : DIRECT_LOSS.getOrDefault(attacker.m_20148_(), 0.0D);
    }
}
