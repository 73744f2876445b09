/*
 * Implements the passive effects of a set of blood-path techniques and the Immortal Blood Body
 * physique, for both players and WanderingCultivatorEntity NPCs. Static query helpers return
 * multipliers that other combat code applies; the rewardFromActualDamage, rewardCommittedDeath and
 * arbitrateImmortalBloodBody hooks are called from outside with already resolved damage or kill
 * results. Three Forge event handlers adjust healing, block bleeding and run the per-tick upkeep
 * of ignition, kill-intent decay and berserk visuals. Players keep their state in the
 * CultivationData capability and sync it to the client after changes, while NPCs keep theirs in
 * persistent-data tags. Combat timing is shared through one last-damage tag that
 * recordIncomingFinalDamage writes and onHealing reads.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SmallHeartParticleEmitter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 04血脉功法：被动效果、杀意叠层、修为奖励与表现的集中处理。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodCultivationArtHandler {
    /**
     * Upper bound on kill-intent stacks; also the clamp applied whenever NPC stacks are read or
     * written, so a stored value outside 0..5 is never used.
     */
    public static final int KILL_INTENT_MAX_STACKS = 5;
    /**
     * Ticks between single-stack decays; each kill pushes the next decay this far from the current
     * tick.
     */
    public static final int KILL_INTENT_DECAY_TICKS = 400;
    public static final int BERSERK_DURATION_TICKS = 100;
    /**
     * Qi charged for one death prevention; it is also returned as qiSpent and passed to the
     * reconstitution message.
     */
    public static final long IMMORTAL_BLOOD_BODY_QI_COST = 2000L;
    /**
     * Share of effective max health the body is set to after a paid death prevention, never below
     * 1.
     */
    public static final float IMMORTAL_BLOOD_BODY_HEAL_FRACTION = 0.5F;
    /**
     * The PER_KILL and PER_MINUTE pairs feed CultivationReward; the per-minute values are caps
     * counted over CULTIVATION_WINDOW_TICKS, not rates granted over time.
     */
    public static final int ASURA_CULTIVATION_PER_KILL = 1;
    public static final int ASURA_CULTIVATION_PER_MINUTE = 20;
    public static final int DEMON_CULTIVATION_PER_KILL = 3;
    public static final int DEMON_CULTIVATION_PER_MINUTE = 60;
    /**
     * Victim max health is divided by this to size the Immortal Blood reward, e.g. a 120-health
     * victim gives 2.4 before conversion to int.
     */
    public static final float IMMORTAL_BLOOD_CULTIVATION_HP_DIVISOR = 50F;
    public static final int IMMORTAL_BLOOD_CULTIVATION_PER_MINUTE = 20;

    /**
     * Length of the rolling budget window shared by both cultivation rewards; a window older than
     * this is restarted at the current tick.
     */
    private static final int CULTIVATION_WINDOW_TICKS = 1_200;
    /**
     * A heal counts as out of combat once this many ticks have passed since the last recorded
     * damage.
     */
    private static final int OUT_OF_COMBAT_TICKS = 100;
    /**
     * The three tag keys are persistent-data names: the first is written for any living target,
     * the other two only for NPCs.
     */
    private static final String LAST_DAMAGE_TICK_TAG =
            "XiaoxiangBlood04LastDamageTick";
    private static final String NPC_KILL_INTENT_STACKS_TAG =
            "XiaoxiangBlood04KillIntentStacks";
    private static final String NPC_KILL_INTENT_DECAY_TAG =
            "XiaoxiangBlood04KillIntentDecay";

    /**
     * Particle styles: kill-intent dust is spawned by syncKillIntentPresentation, berserk dust by
     * grantBerserk and onLivingTick, ignition dust by tickBloodIgnition.
     */
    private static final DustParticleOptions KILL_INTENT_DUST =
            new DustParticleOptions(new Vector3f(0.48F, 0F, 0.035F), 1.15F);
    private static final DustParticleOptions BERSERK_DUST =
            new DustParticleOptions(new Vector3f(0.88F, 0.035F, 0.04F), 1.35F);
    private static final DustParticleOptions IGNITION_DUST =
            new DustParticleOptions(new Vector3f(0.95F, 0.10F, 0.025F), 1.10F);

    private BloodCultivationArtHandler() {
    }

    /**
     * Outcome of arbitrateImmortalBloodBody: the damage the caller should still apply, whether
     * death was prevented, and how much qi was taken.
     */
    public record DeathGuardResult(float remainingDamage, boolean prevented, long qiSpent) {
    }

    /**
     * Cultivation gained per kill and the cap per window; NONE has both at 0, which
     * grantKillingCultivation treats as no reward.
     */
    public record CultivationReward(int perKill, int perMinute) {
        public static final CultivationReward NONE = new CultivationReward(0, 0);
    }

    public static boolean isEquipped(@Nullable LivingEntity owner, Technique technique) {
        // A null technique always yields false, even when the owner has nothing equipped.
        return technique != null && BloodPathModifierHelper.equippedTechnique(owner) == technique;
    }

    /**
     * Blood Ignition Art bonus scaled by remaining health against effectiveMaxHealth, e.g. 15%
     * left gives 1.30, 35% gives 1.15, and exactly 20% falls into the 1.15 band; a non-positive
     * max health returns 1 to avoid dividing by it.
     */
    public static double lowHealthOffenseMultiplier(@Nullable LivingEntity attacker) {
        if (!isEquipped(attacker, Technique.BLOOD_IGNITION_ART)
                || attacker == null
                || WanderingCultivatorEntity.effectiveMaxHealth(attacker) <= 0F) {
            return 1D;
        }
        double ratio = attacker.m_21223_() / WanderingCultivatorEntity.effectiveMaxHealth(attacker);
        if (ratio < 0.20D) {
            return 1.30D;
        }
        if (ratio < 0.50D) {
            return 1.15D;
        }
        return 1D;
    }

    /**
     * The two healing spells are excluded so that the low-health bonus never strengthens a heal.
     */
    public static double lowHealthSpellOffenseMultiplier(@Nullable LivingEntity attacker,
                                                         @Nullable Spell spell) {
        if (spell == Spell.HEALING_TOUCH || spell == Spell.TIDE_OF_RENEWAL) {
            return 1D;
        }
        return lowHealthOffenseMultiplier(attacker);
    }

    /**
     * Additive max-health multiplier contributed by Evergreen Blood Art, 0.10 when equipped and 0
     * otherwise.
     */
    public static double techniqueMaxHealthMultiplyTotal(@Nullable LivingEntity owner) {
        return isEquipped(owner, Technique.EVERGREEN_BLOOD_ART) ? 0.10D : 0D;
    }

    /**
     * An Immortal Blood Body that owns no bleeding domain takes no bleeding damage; otherwise
     * Blood Clot Art halves it.
     */
    public static float bleedingDamageMultiplier(@Nullable LivingEntity target) {
        if (isImmortalBloodBody(target) && BleedingHelper.ownedDomainId(target) == null) {
            return 0F;
        }
        return isEquipped(target, Technique.BLOOD_CLOT_ART) ? 0.5F : 1F;
    }

    public static boolean isImmortalBloodBody(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return PhysiqueBonusHelper.physiqueOf(player) == Physique.IMMORTAL_BLOOD_BODY;
        }
        return entity instanceof WanderingCultivatorEntity npc
                && npc.getPhysique() == Physique.IMMORTAL_BLOOD_BODY;
    }

    /**
     * Players read stacks from the capability, 0 when it is absent; NPCs read their tag clamped to
     * 0..KILL_INTENT_MAX_STACKS; any other entity has none.
     */
    public static int killIntentStacks(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).map(CultivationData::getBloodKillIntentStacks).orElse(0);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0, Math.min(KILL_INTENT_MAX_STACKS,
                    npc.getPersistentData().m_128451_(NPC_KILL_INTENT_STACKS_TAG)));
        }
        return 0;
    }

    /**
     * Marks the target as in combat for onHealing; it ignores zero, negative and non-finite
     * amounts and returns when the level's f_46443_ flag is set.
     */
    public static void recordIncomingFinalDamage(@Nullable LivingEntity target, float amount) {
        if (target == null || !Float.isFinite(amount) || amount <= 0F || target.m_9236_().f_46443_) {
            return;
        }
        target.getPersistentData().m_128356_(LAST_DAMAGE_TICK_TAG, target.m_9236_().m_46467_());
    }

    /**
     * Lifesteal for Asura Blood Codex (15%) and Bloodthirst Demon Art (20%) based on damage
     * actually lost, e.g. 10 lost under the Demon art asks for a heal of 2.
     */
    public static void rewardFromActualDamage(@Nullable LivingEntity attacker,
                                              @Nullable LivingEntity target,
                                              float actualLost) {
        if (attacker == null || target == null || attacker == target
                || !attacker.m_6084_() || !Float.isFinite(actualLost) || actualLost <= 0F) {
            return;
        }
        // The attacker is replaced by SummonOwnerRules.rulingActor, so a summon's hit is credited
        // to that actor, and the self and m_6084_ checks are repeated on the result.
        if (target.m_9236_() instanceof ServerLevel level) {
            attacker = SummonOwnerRules.rulingActor(attacker, level);
        }
        if (attacker == null || attacker == target || !attacker.m_6084_()) {
            return;
        }

        Technique technique = BloodPathModifierHelper.equippedTechnique(attacker);
        float ratio = technique == Technique.ASURA_BLOOD_CODEX
                ? 0.15F
                : technique == Technique.BLOODTHIRST_DEMON_ART ? 0.20F : 0F;
        if (ratio <= 0F) {
            return;
        }

        // Health is read before and after the heal so particles reflect only what was applied; a
        // heal of 1.5 spawns ceil 2 drops and large heals are capped at 7.
        float before = attacker.m_21223_();
        attacker.m_5634_(actualLost * ratio);
        float actualHeal = Math.max(0F, attacker.m_21223_() - before);
        if (actualHeal > 0F && attacker.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                    attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.70D,
                    attacker.m_20189_(), Math.max(2, Math.min(7, (int) Math.ceil(actualHeal))),
                    0.28D, 0.30D, 0.28D, 0.025D);
        }
    }

    /**
     * Players who have only learned Asura or Demon techniques also count, because
     * grantKillingCultivation rewards learned techniques, not equipped ones.
     */
    public static boolean hasCommittedDeathRewardSource(@Nullable LivingEntity killer) {
        if (isImmortalBloodBody(killer)) {
            return true;
        }
        Technique equipped = BloodPathModifierHelper.equippedTechnique(killer);
        if (equipped == Technique.EVERGREEN_BLOOD_ART
                || equipped == Technique.ASURA_BLOOD_CODEX
                || equipped == Technique.BLOODTHIRST_DEMON_ART) {
            return true;
        }
        return killer instanceof Player player
                && CultivationCapability.get(player)
                .map(data -> data.getLearnedTechniques().contains(Technique.ASURA_BLOOD_CODEX.id())
                        || data.getLearnedTechniques().contains(Technique.BLOODTHIRST_DEMON_ART.id()))
                .orElse(false);
    }

    /**
     * Requires a distinct killer whose m_6084_ holds and a victim whose m_6084_ does not;
     * equipped-technique effects apply to any living killer, cultivation gains only to server
     * players.
     */
    public static void rewardCommittedDeath(@Nullable LivingEntity killer,
                                            @Nullable LivingEntity victim) {
        if (killer == null || victim == null || killer == victim
                || !killer.m_6084_() || victim.m_6084_()) {
            return;
        }

        Technique equipped = BloodPathModifierHelper.equippedTechnique(killer);
        if (equipped == Technique.EVERGREEN_BLOOD_ART) {
            healFraction(killer, 0.10F);
        } else if (equipped == Technique.ASURA_BLOOD_CODEX) {
            healFraction(killer, 0.25F);
            grantBerserk(killer);
        } else if (equipped == Technique.BLOODTHIRST_DEMON_ART) {
            addKillIntent(killer);
        }

        if (killer instanceof ServerPlayer player) {
            grantKillingCultivation(player);
            // Both cultivation grants run for every player kill and each checks its own condition,
            // so one kill can feed both budgets.
            grantImmortalBloodCultivation(player, victim.m_21233_());
        }
    }

    /**
     * Grants cultivation proportional to victim max health, capped at
     * IMMORTAL_BLOOD_CULTIVATION_PER_MINUTE per window, and returns the amount actually added.
     */
    public static int grantImmortalBloodCultivation(ServerPlayer player, float victimMaxHealth) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getPhysique() != Physique.IMMORTAL_BLOOD_BODY
                || !Float.isFinite(victimMaxHealth) || victimMaxHealth <= 0F) {
            return 0;
        }
        long now = player.m_9236_().m_46467_();
        long start = data.getImmortalBloodCultivationWindowStartTick();
        int gained = data.getImmortalBloodCultivationGainedInWindow();
        // A negative start marks no window yet, and a start in the future, which happens if the
        // tick count went backwards, also restarts the window.
        if (start < 0L || now < start || now - start >= CULTIVATION_WINDOW_TICKS) {
            start = now;
            gained = 0;
        }
        // The Math.max keeps the share at least 1, e.g. a 20-health victim gives 0.4; with 19
        // already gained, a share of 3 is cut to the remaining 1.
        int proportional = Math.max(1,
                Mth.m_14143_(victimMaxHealth / IMMORTAL_BLOOD_CULTIVATION_HP_DIVISOR));
        int requested = Math.min(proportional,
                Math.max(0, IMMORTAL_BLOOD_CULTIVATION_PER_MINUTE - gained));
        if (requested <= 0) {
            // The budget is saved even when nothing is granted, so a window reset above still
            // persists.
            data.setImmortalBloodCultivationBudget(start, gained);
            return 0;
        }
        long before = data.getCultivationProgress();
        data.setCultivationProgress(before + requested);
        // Only the rise in stored progress is counted, so any amount the setter does not keep is
        // not charged against the window budget.
        int actual = (int) Math.max(0L, data.getCultivationProgress() - before);
        data.setImmortalBloodCultivationBudget(start, gained + actual);
        if (actual > 0) {
            CapabilityEvents.syncToClient(player);
        }
        return actual;
    }

    /**
     * Bloodthirst Demon Art is checked first, so a player who learned both gets the Demon rates (3
     * per kill, 60 per window) instead of Asura's (1 per kill, 20 per window).
     */
    public static CultivationReward killingCultivationReward(@Nullable CultivationData data) {
        if (data == null) {
            return CultivationReward.NONE;
        }
        if (data.getLearnedTechniques().contains(Technique.BLOODTHIRST_DEMON_ART.id())) {
            return new CultivationReward(DEMON_CULTIVATION_PER_KILL, DEMON_CULTIVATION_PER_MINUTE);
        }
        if (data.getLearnedTechniques().contains(Technique.ASURA_BLOOD_CODEX.id())) {
            return new CultivationReward(ASURA_CULTIVATION_PER_KILL, ASURA_CULTIVATION_PER_MINUTE);
        }
        return CultivationReward.NONE;
    }

    public static int grantKillingCultivation(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        CultivationReward reward = killingCultivationReward(data);
        if (data == null || reward.perKill() <= 0 || reward.perMinute() <= 0) {
            return 0;
        }

        long now = player.m_9236_().m_46467_();
        long start = data.getBloodCultivationWindowStartTick();
        int gainedInWindow = data.getBloodCultivationGainedInWindow();
        if (start < 0L || now < start || now - start >= CULTIVATION_WINDOW_TICKS) {
            start = now;
            gainedInWindow = 0;
        }
        // With Demon rates and 58 gained this window, room is 2 and the kill grants 2 instead of
        // 3; after 60, kills grant nothing until the window restarts.
        int room = Math.max(0, reward.perMinute() - gainedInWindow);
        int requested = Math.min(reward.perKill(), room);
        if (requested <= 0) {
            data.setBloodCultivationBudget(start, gainedInWindow);
            return 0;
        }

        long before = data.getCultivationProgress();
        data.setCultivationProgress(before + requested);
        int actual = (int) Math.max(0L, data.getCultivationProgress() - before);
        data.setBloodCultivationBudget(start, gainedInWindow + actual);
        if (actual <= 0) {
            return 0;
        }

        CapabilityEvents.syncToClient(player);
        // The message reads the window total back after the budget update, so it shows the new
        // running total against the cap.
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.blood04.cultivation_gain",
                        actual,
                        data.getBloodCultivationGainedInWindow(),
                        reward.perMinute())
                .m_130940_(ChatFormatting.DARK_RED), true);
        return actual;
    }

    /**
     * 生命将归零时的血不死仲裁：扣除真气成功则回复生命并阻止本次伤害，
     * 扣款失败时保持原伤害。
     */
    public static DeathGuardResult arbitrateImmortalBloodBody(@Nullable LivingEntity target,
                                                              float finalDamage) {
        // Passes the damage through unchanged unless the hit is at least the target's m_21223_
        // value on an Immortal Blood Body; non-finite damage comes back as 0 remaining.
        if (target == null || target.m_9236_().f_46443_ || !Float.isFinite(finalDamage)
                || finalDamage <= 0F || finalDamage < target.m_21223_()
                || !isImmortalBloodBody(target)) {
            return new DeathGuardResult(Math.max(0F, Float.isFinite(finalDamage) ? finalDamage : 0F), false, 0L);
        }

        boolean paid = false;
        // Players pay through consumeQi and its boolean result, NPCs only after a qi check so the
        // deduction is never partial; any other entity cannot pay.
        if (target instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            paid = data != null && data.consumeQi(IMMORTAL_BLOOD_BODY_QI_COST);
            if (paid) {
                CapabilityEvents.syncToClient(player);
            }
        } else if (target instanceof WanderingCultivatorEntity npc
                && npc.getCurrentQi() >= IMMORTAL_BLOOD_BODY_QI_COST) {
            npc.deductQi(IMMORTAL_BLOOD_BODY_QI_COST);
            paid = true;
        }
        if (!paid) {
            return new DeathGuardResult(finalDamage, false, 0L);
        }

        // Sets health to half of effective max health, at least 1, e.g. 40 max gives 20 and 1 max
        // gives 1.
        target.m_21153_(Math.max(1F,
                WanderingCultivatorEntity.effectiveMaxHealth(target) * IMMORTAL_BLOOD_BODY_HEAL_FRACTION));
        target.f_19864_ = true;
        // Recording the blocked hit keeps Blood Clot Art's out-of-combat heal doubling from
        // applying right after the rescue.
        recordIncomingFinalDamage(target, finalDamage);
        playReconstitutionFeedback(target);
        return new DeathGuardResult(0F, true, IMMORTAL_BLOOD_BODY_QI_COST);
    }

    /**
     * LOW priority lets handlers at normal priority change the amount first, so the doubling
     * applies to their result.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHealing(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.getAmount() <= 0F
                || !isEquipped(entity, Technique.BLOOD_CLOT_ART)) {
            return;
        }
        // No stored tick means the entity was never recorded as damaged, which counts as out of
        // combat; e.g. damage at tick 1000 leaves a heal at 1050 as is and doubles one at 1100.
        long lastDamage = entity.getPersistentData().m_128441_(LAST_DAMAGE_TICK_TAG)
                ? entity.getPersistentData().m_128454_(LAST_DAMAGE_TICK_TAG) : Long.MIN_VALUE;
        long now = entity.m_9236_().m_46467_();
        if (lastDamage == Long.MIN_VALUE || now - lastDamage >= OUT_OF_COMBAT_TICKS) {
            event.setAmount(event.getAmount() * 2F);
        }
    }

    /**
     * Immortal Blood Bodies refuse bleeding unless BleedingHelper reports a domain application in
     * progress for them.
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance() == null
                || event.getEffectInstance().m_19544_() != ModEffects.BLEEDING.get()) {
            return;
        }
        if (!BleedingHelper.isDomainApplicationInProgress(event.getEntity())
                && isImmortalBloodBody(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Bleeding that is already present is removed each tick unless the entity owns a domain,
        // matching the zero damage multiplier used in that case.
        if (isImmortalBloodBody(entity) && entity.m_21023_(ModEffects.BLEEDING.get())
                && BleedingHelper.ownedDomainId(entity) == null) {
            entity.m_21195_(ModEffects.BLEEDING.get());
        }
        tickBloodIgnition(entity);
        tickKillIntent(entity);

        // Berserk dust is spawned on ticks where f_19797_ is a multiple of 5.
        if (entity.m_21023_(ModEffects.BLOOD_BERSERK.get()) && entity.f_19797_ % 5 == 0
                && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(BERSERK_DUST, entity.m_20185_(), entity.m_20186_() + 0.12D,
                    entity.m_20189_(), 4, 0.42D, 0.10D, 0.42D, 0.012D);
        }
    }

    /**
     * Keeps the Blood Ignition effect in step with lowHealthOffenseMultiplier: removed when there
     * is no bonus, amplifier 1 at the 1.30 band and 0 at 1.15.
     */
    private static void tickBloodIgnition(LivingEntity entity) {
        double multiplier = lowHealthOffenseMultiplier(entity);
        if (multiplier <= 1D) {
            if (entity.m_21023_(ModEffects.BLOOD_IGNITION.get())) {
                entity.m_21195_(ModEffects.BLOOD_IGNITION.get());
            }
            return;
        }
        int amplifier = multiplier >= 1.30D ? 1 : 0;
        MobEffectInstance current = entity.m_21124_(ModEffects.BLOOD_IGNITION.get());
        // The 12-tick effect is reapplied when missing, when its band changed, or when 5 or fewer
        // ticks remain, so it does not lapse while the condition holds.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() <= 5) {
            entity.m_7292_(new MobEffectInstance(ModEffects.BLOOD_IGNITION.get(),
                    12, amplifier, false, false, true));
        }
        if (entity.f_19797_ % 8 == 0 && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(IGNITION_DUST, entity.m_20185_(), entity.m_20186_() + 0.16D,
                    entity.m_20189_(), amplifier == 1 ? 7 : 4, 0.38D, 0.18D, 0.38D, 0.018D);
        }
    }

    /**
     * Clears all kill intent when Bloodthirst Demon Art is not equipped; otherwise drops one stack
     * per KILL_INTENT_DECAY_TICKS elapsed and refreshes the effect.
     */
    private static void tickKillIntent(LivingEntity entity) {
        boolean activeTechnique = isEquipped(entity, Technique.BLOODTHIRST_DEMON_ART);
        int stacks = killIntentStacks(entity);
        if (!activeTechnique) {
            if (stacks > 0) {
                setKillIntentState(entity, 0, 0L, true);
            }
            if (entity.m_21023_(ModEffects.KILLING_INTENT.get())) {
                entity.m_21195_(ModEffects.KILLING_INTENT.get());
            }
            return;
        }
        if (stacks <= 0) {
            return;
        }

        long now = entity.m_9236_().m_46467_();
        long next = killIntentNextDecay(entity);
        boolean changed = false;
        // A non-positive next tick means no decay is scheduled; one is set KILL_INTENT_DECAY_TICKS
        // ahead and the state is saved even though no stack was lost.
        if (next <= 0L) {
            next = now + KILL_INTENT_DECAY_TICKS;
            changed = true;
        }
        // Catches up on several missed decays at once, e.g. 3 stacks, next 1000 and now 1850 lose
        // a stack at 1000, 1400 and 1800, ending at 0.
        while (stacks > 0 && next > 0L && now >= next) {
            stacks--;
            next += KILL_INTENT_DECAY_TICKS;
            changed = true;
        }
        // No stacks left means no pending decay, stored as 0 so the next kill starts a fresh
        // schedule.
        if (stacks <= 0) {
            next = 0L;
        }
        if (changed) {
            setKillIntentState(entity, stacks, next, true);
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237110_("message.teldavo_cultivation.blood04.killing_intent_decay",
                        stacks).m_130940_(ChatFormatting.DARK_RED), true);
            }
        }
        syncKillIntentPresentation(entity, stacks, now, next);
    }

    /**
     * Adds one stack up to the cap and restarts the decay timer from the current tick, so a kill
     * always buys a full interval before the next loss.
     */
    private static void addKillIntent(LivingEntity entity) {
        int stacks = Math.min(KILL_INTENT_MAX_STACKS, killIntentStacks(entity) + 1);
        long next = entity.m_9236_().m_46467_() + KILL_INTENT_DECAY_TICKS;
        setKillIntentState(entity, stacks, next, true);
        syncKillIntentPresentation(entity, stacks, entity.m_9236_().m_46467_(), next);
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.blood04.killing_intent",
                            stacks, KILL_INTENT_MAX_STACKS, stacks * 4)
                    .m_130940_(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Players without the capability report 0, which tickKillIntent treats as no scheduled decay.
     */
    private static long killIntentNextDecay(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(CultivationData::getBloodKillIntentNextDecayTick)
                    .orElse(0L);
        }
        return entity.getPersistentData().m_128454_(NPC_KILL_INTENT_DECAY_TAG);
    }

    /**
     * Player state is written only for ServerPlayer instances, with an optional client sync; NPC
     * values are clamped and the decay tick is forced to 0 when no stacks remain.
     */
    private static void setKillIntentState(LivingEntity entity, int stacks, long next, boolean sync) {
        if (entity instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setBloodKillIntentState(stacks, next);
                if (sync) {
                    CapabilityEvents.syncToClient(player);
                }
            });
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            npc.getPersistentData().m_128405_(NPC_KILL_INTENT_STACKS_TAG,
                    Math.max(0, Math.min(KILL_INTENT_MAX_STACKS, stacks)));
            npc.getPersistentData().m_128356_(NPC_KILL_INTENT_DECAY_TAG,
                    stacks <= 0 ? 0L : Math.max(0L, next));
        }
    }

    /**
     * Mirrors the stack count as the effect amplifier (stacks minus 1) with a duration reaching 2
     * ticks past the next decay, e.g. next 1400 at now 1000 gives 402.
     */
    private static void syncKillIntentPresentation(LivingEntity entity, int stacks, long now, long next) {
        if (stacks <= 0) {
            entity.m_21195_(ModEffects.KILLING_INTENT.get());
            return;
        }
        MobEffectInstance current = entity.m_21124_(ModEffects.KILLING_INTENT.get());
        int duration = (int) Math.max(2L, Math.min(Integer.MAX_VALUE,
                next > now ? next - now + 2L : 2L));
        // Besides changes in amplifier or a low remaining duration, the effect is reapplied when
        // f_19797_ is a multiple of 20 so its duration keeps tracking the schedule.
        if (current == null || current.m_19564_() != stacks - 1
                || current.m_19557_() <= 10 || entity.f_19797_ % 20 == 0) {
            entity.m_7292_(new MobEffectInstance(ModEffects.KILLING_INTENT.get(),
                    duration, stacks - 1, false, false, true));
        }
        // Particle count grows with stacks but is capped at 7, e.g. 5 stacks give 6.
        if (entity.f_19797_ % 10 == 0 && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(KILL_INTENT_DUST, entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.58D,
                    entity.m_20189_(), Math.min(7, stacks + 1), 0.34D, 0.48D, 0.34D, 0.015D);
        }
    }

    /**
     * Heals a share of effectiveMaxHealth and emits hearts sized to the health actually gained, so
     * a heal at full health shows nothing.
     */
    private static void healFraction(LivingEntity entity, float fraction) {
        if (fraction <= 0F) {
            return;
        }
        float before = entity.m_21223_();
        entity.m_5634_(WanderingCultivatorEntity.effectiveMaxHealth(entity) * fraction);
        float actualHeal = Math.max(0F, entity.m_21223_() - before);
        if (actualHeal > 0F) {
            SmallHeartParticleEmitter.emit(entity, actualHeal);
        }
    }

    /**
     * Applies Blood Berserk for BERSERK_DURATION_TICKS at amplifier 0; reapplying it on a later
     * kill goes through the same m_7292_ call.
     */
    private static void grantBerserk(LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(ModEffects.BLOOD_BERSERK.get(),
                BERSERK_DURATION_TICKS, 0, false, true, true));
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(BERSERK_DUST, entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.45D,
                    entity.m_20189_(), 28, 0.55D, 0.62D, 0.55D, 0.055D);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12363_,
                    entity instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    0.45F, 1.35F);
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.blood04.berserk")
                        .m_130940_(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Feedback plays only when the target is in a ServerLevel; players also receive the qi cost in
     * an action-bar message.
     */
    private static void playReconstitutionFeedback(LivingEntity target) {
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.BLEEDING_DROP.get(), target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.52D, target.m_20189_(),
                    52, 0.66D, 0.82D, 0.66D, 0.10D);
            level.m_8767_(ParticleTypes.f_123759_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.50D, target.m_20189_(),
                    24, 0.52D, 0.70D, 0.52D, 0.035D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                    target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    1F, 0.62F);
            if (target instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237110_(
                                "message.teldavo_cultivation.blood04.reconstitution",
                                IMMORTAL_BLOOD_BODY_QI_COST)
                        .m_130940_(ChatFormatting.DARK_RED), true);
            }
        }
    }
}
