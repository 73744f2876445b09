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
        settleActualLoss(target, attacker, source, loss);
        if (attacker == null || attacker == target) return;
        DIRECT_LOSS.merge(attacker.m_20148_(), (double) loss, Double::sum);
    }

    /**
     * The common actual-loss funnel: health a hit really took (final or direct) is told once to
     * every art that feeds on it: the Myriad domains holding the target, the attacker's Blood
     * Flame Raiment, its Asura or Demon lifesteal and the evil faction's drain.
     */
    private static void settleActualLoss(LivingEntity target, @Nullable LivingEntity attacker, DamageSource source, float loss) {
        Blood03DomainHandler.recordActualDamage(attacker, target, loss);
        BloodFlameRaimentHandler.recordActualDamage(attacker, target, loss);
        BloodCultivationArtHandler.rewardFromActualDamage(attacker, target, loss);
        com.teldavo.cultivation.cultivation.faction.FactionCombat.drain(target, attacker, source, loss);
    }

    /**
     * Health a hit finally takes after every reduction (at most what the target still has) is
     * recorded the same way.
     */
    public static void recordFinalLivingDamage(LivingDamageEvent event) {
        if (event == null || event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        float loss = Math.min(event.getAmount(), target.m_21223_());
        recordDirectFactionLoss(target, event.getSource(), loss);
        feedCurse(target, event.getSource(), loss, event.getAmount() < target.m_21223_());
    }

    /** Share of the blood a cursed attacker draws back as health from a hit that does not kill. */
    static final float CURSE_LIFESTEAL_SHARE = 0.1F;

    private static int auditedDamageVisualFeedback;
    private static int auditedDamageSoundCues;

    /**
     * A living attacker carrying the Bloodthirst Curse (known, switched on, usable at its realm)
     * drinks a share of the blood it sheds in a hit that leaves the target alive, while it is
     * itself hurt. The feedback is visual only (blood motes at the attacker), never a sound.
     */
    private static void feedCurse(LivingEntity target, @Nullable DamageSource source, float loss, boolean nonlethal) {
        if (!nonlethal || source == null || !(loss > 0.0F)
                || !(target.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        if (attacker == null || attacker == target || !attacker.m_6084_()
                || attacker.m_21223_() >= attacker.m_21233_()) return;
        com.teldavo.cultivation.cultivation.CultivationData data =
                com.teldavo.cultivation.cultivation.CultivationCapability.get(attacker).orElse(null);
        if (data == null || !data.isSpellUsable(com.teldavo.cultivation.cultivation.spell.Spell.BLOODTHIRST_CURSE)) return;
        attacker.m_5634_(loss * CURSE_LIFESTEAL_SHARE);
        level.m_8767_(com.teldavo.cultivation.registry.ModParticles.BLEEDING_DROP.get(), attacker.m_20185_(),
                attacker.m_20186_() + attacker.m_20206_() * 0.6D, attacker.m_20189_(), 4, 0.3D, 0.3D, 0.3D, 0.0D);
        auditedDamageVisualFeedback++;
    }

    public static int auditedDamageVisualFeedbackForGameTest() {
        return auditedDamageVisualFeedback;
    }

    public static int auditedDamageSoundCuesForGameTest() {
        return auditedDamageSoundCues;
    }

    public static void resetDamageFeedbackAuditForGameTest() {
        auditedDamageVisualFeedback = 0;
        auditedDamageSoundCues = 0;
    }

    /** Total direct loss recorded for the attacker. */
    public static double directFactionLoss(LivingEntity attacker) {
        return attacker == null ? 0.0D : DIRECT_LOSS.getOrDefault(attacker.m_20148_(), 0.0D);
    }
}
