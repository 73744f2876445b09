/*
 * Implements the blood-path techniques and the Immortal Blood Body physique: other combat code
 * queries its damage, health and bleeding multipliers, and it applies kill and lifesteal rewards,
 * a death guard, and per-tick upkeep through Forge event subscriptions. Players keep kill-intent
 * stacks and cultivation budgets in CultivationData, while wandering cultivators keep kill intent
 * in persistent entity data, and any entity can carry the last-damage time there. A death reward
 * goes from rewardCommittedDeath to rewardVerifiedDeath, which picks a technique effect and then,
 * for server players, grants cultivation capped per rolling window. Death-guard cooldowns sit in a
 * static concurrent map keyed by UUID and cleared on server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.KillRealmValue;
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

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodCultivationArtHandler {
    /**
     * Caps kill-intent stacks when adding and when reading NPC data; because the effect amplifier
     * is stacks - 1, it ranges from 0 to 4.
     */
    public static final int KILL_INTENT_MAX_STACKS = 5;
    /**
     * One stack decays per 400 units of the level's m_46467_ time, and each kill schedules the
     * next decay this far ahead.
     */
    public static final int KILL_INTENT_DECAY_TICKS = 400;
    public static final int BERSERK_DURATION_TICKS = 100;
    public static final long IMMORTAL_BLOOD_BODY_QI_COST = 200L;
    public static final float IMMORTAL_BLOOD_BODY_HEAL_FRACTION = 0.5F;
    /**
     * A guard that fires locks out further guards for the same UUID until 1200 units have passed;
     * entries leave the map only at server stop.
     */
    private static final long IMMORTAL_BLOOD_BODY_GUARD_COOLDOWN_TICKS = 1_200L;
    private static final Map<UUID, Long> IMMORTAL_BLOOD_GUARD_LAST_TICK = new ConcurrentHashMap<>();

    public static final int ASURA_CULTIVATION_PER_KILL = 1;
    public static final int ASURA_CULTIVATION_PER_MINUTE = 20;
    public static final int DEMON_CULTIVATION_PER_KILL = 3;
    public static final int DEMON_CULTIVATION_PER_MINUTE = 60;
    /**
     * Basis points out of 10,000, so 1000 is 10% and 333 is 3.33%: a victim realm value of 900
     * yields 90 for the demon art and 900 * 333 / 10000 = 29 for the codex.
     */
    public static final int DEMON_REALM_SHARE_BASIS_POINTS = 1_000;
    public static final int ASURA_REALM_SHARE_BASIS_POINTS = 333;
    /**
     * Victim max health is divided by this and floored with a minimum of 1, so 20 gives 1 and 260
     * gives 5.
     */
    public static final float IMMORTAL_BLOOD_CULTIVATION_HP_DIVISOR = 50.0F;
    public static final int IMMORTAL_BLOOD_CULTIVATION_PER_MINUTE = 20;

    /**
     * Shared length of both cultivation windows; a window restarts once this much time has passed
     * or the clock reads earlier than its start.
     */
    private static final int CULTIVATION_WINDOW_TICKS = 1_200;
    /**
     * Healing under the Blood Clot Art is doubled only when the last recorded damage is at least
     * this old.
     */
    private static final int OUT_OF_COMBAT_TICKS = 100;

    /**
     * Keys into entity persistent data; the last-damage tag is written for any entity hit on a
     * non-f_46443_ level, the kill-intent tags only for wandering cultivators.
     */
    private static final String LAST_DAMAGE_TICK_TAG = "XiaoxiangBlood04LastDamageTick";
    private static final String NPC_KILL_INTENT_STACKS_TAG = "XiaoxiangBlood04KillIntentStacks";
    private static final String NPC_KILL_INTENT_DECAY_TAG = "XiaoxiangBlood04KillIntentDecay";

    private static final DustParticleOptions KILL_INTENT_DUST =
            new DustParticleOptions(new Vector3f(0.48F, 0.0F, 0.035F), 1.15F);
    private static final DustParticleOptions BERSERK_DUST =
            new DustParticleOptions(new Vector3f(0.88F, 0.035F, 0.04F), 1.35F);
    private static final DustParticleOptions IGNITION_DUST =
            new DustParticleOptions(new Vector3f(0.95F, 0.10F, 0.025F), 1.10F);

    private BloodCultivationArtHandler() {
    }

    /**
     * A null technique returns false, so it never matches an entity whose equipped technique is
     * also null.
     */
    public static boolean isEquipped(@Nullable LivingEntity entity, Technique technique) {
        return technique != null && BloodPathModifierHelper.equippedTechnique(entity) == technique;
    }

    /**
     * Bands the ratio of m_21223_ to effectiveMaxHealth: below 0.20 gives 1.30, below 0.50 gives
     * 1.15. For 8 of 40 the ratio is exactly 0.20, so the result is 1.15. A non-positive maximum
     * returns 1.0 before any division.
     */
    public static double lowHealthOffenseMultiplier(@Nullable LivingEntity entity) {
        if (!isEquipped(entity, Technique.BLOOD_IGNITION_ART) || entity == null
                || WanderingCultivatorEntity.effectiveMaxHealth(entity) <= 0.0F) {
            return 1.0D;
        }
        double ratio = entity.m_21223_() / WanderingCultivatorEntity.effectiveMaxHealth(entity);
        if (ratio < 0.20D) {
            return 1.30D;
        }
        if (ratio < 0.50D) {
            return 1.15D;
        }
        return 1.0D;
    }

    public static double lowHealthSpellOffenseMultiplier(@Nullable LivingEntity entity, @Nullable Spell spell) {
        // The two healing spells never get the low-health bonus.
        if (spell == Spell.HEALING_TOUCH || spell == Spell.TIDE_OF_RENEWAL) {
            return 1.0D;
        }
        return lowHealthOffenseMultiplier(entity);
    }

    public static double techniqueMaxHealthMultiplyTotal(@Nullable LivingEntity entity) {
        // Returned as an additive multiplier total, 0.10 under the Evergreen Blood Art and 0
        // otherwise.
        return isEquipped(entity, Technique.EVERGREEN_BLOOD_ART) ? 0.10D : 0.0D;
    }

    public static float bleedingDamageMultiplier(@Nullable LivingEntity target) {
        // The physique check runs first, so a blood body without an owned domain takes zero
        // bleeding damage even with Blood Clot equipped; otherwise Blood Clot halves it.
        if (isImmortalBloodBody(target) && BleedingHelper.ownedDomainId(target) == null) {
            return 0.0F;
        }
        return isEquipped(target, Technique.BLOOD_CLOT_ART) ? 0.5F : 1.0F;
    }

    public static boolean isImmortalBloodBody(@Nullable LivingEntity entity) {
        // Players are checked through PhysiqueBonusHelper, wandering cultivators through
        // getPhysique, and every other entity is never a blood body.
        if (entity instanceof Player player) {
            return PhysiqueBonusHelper.physiqueOf(player) == Physique.IMMORTAL_BLOOD_BODY;
        }
        return entity instanceof WanderingCultivatorEntity npc
                && npc.getPhysique() == Physique.IMMORTAL_BLOOD_BODY;
    }

    /**
     * <strong>杀意层数</strong>：玩家从 Capability 读取，游荡修士从持久化数据读取并限制在 0 到上限之间。
     */
    public static int killIntentStacks(@Nullable LivingEntity entity) {
        // Player stacks are returned as stored, without the clamp applied to NPC data below.
        if (entity instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(CultivationData::getBloodKillIntentStacks)
                    .orElse(0);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0, Math.min(KILL_INTENT_MAX_STACKS,
                    npc.getPersistentData().m_128451_(NPC_KILL_INTENT_STACKS_TAG)));
        }
        return 0;
    }

    public static void recordIncomingFinalDamage(@Nullable LivingEntity target, float amount) {
        // Only positive, finite damage on a non-f_46443_ level stamps the time that onHealing
        // reads.
        if (target == null || !Float.isFinite(amount) || amount <= 0.0F || target.m_9236_().f_46443_) {
            return;
        }
        target.getPersistentData().m_128356_(LAST_DAMAGE_TICK_TAG, target.m_9236_().m_46467_());
    }

    /**
     * <strong>吸血返还</strong>：只按目标实际失去的血量计算回复。
     */
    public static void rewardFromActualDamage(@Nullable LivingEntity attacker, @Nullable LivingEntity target, float actualLost) {
        if (attacker == null || target == null || attacker == target || !attacker.m_6084_()
                || !Float.isFinite(actualLost) || actualLost <= 0.0F) {
            return;
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            // rulingActor may replace a summon with whoever rules it, so the null, self and
            // m_6084_ checks repeat afterwards.
            attacker = SummonOwnerRules.rulingActor(attacker, level);
        }
        if (attacker == null || attacker == target || !attacker.m_6084_()) {
            return;
        }
        Technique technique = BloodPathModifierHelper.equippedTechnique(attacker);
        // The codex returns 15% of what the target really lost and the demon art 20%; other
        // techniques get nothing. For 10 lost under the demon art, 2 is requested.
        float ratio = technique == Technique.ASURA_BLOOD_CODEX ? 0.15F
                : technique == Technique.BLOODTHIRST_DEMON_ART ? 0.20F : 0.0F;
        if (ratio <= 0.0F) {
            return;
        }
        // Only the measured rise in m_21223_ drives particles, so a request fully absorbed at the
        // cap shows none.
        float before = attacker.m_21223_();
        attacker.m_5634_(actualLost * ratio);
        float actualHeal = Math.max(0.0F, attacker.m_21223_() - before);
        if (actualHeal > 0.0F && attacker.m_9236_() instanceof ServerLevel level) {
            // Particle count is the rounded-up gain clamped to 2..7: a gain of 1.5 spawns 2, a
            // gain of 9 spawns 7.
            level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                    attacker.m_20185_(),
                    attacker.m_20186_() + attacker.m_20206_() * 0.70D,
                    attacker.m_20189_(),
                    Math.max(2, Math.min(7, (int) Math.ceil(actualHeal))),
                    0.28D,
                    0.30D,
                    0.28D,
                    0.025D);
        }
    }

    /**
     * True for the blood body physique, for any of the three reward techniques equipped, or for a
     * player who has merely learned the codex or the demon art, matching the sources
     * rewardVerifiedDeath and the cultivation grants use.
     */
    public static boolean hasCommittedDeathRewardSource(@Nullable LivingEntity killer) {
        if (isImmortalBloodBody(killer)) {
            return true;
        }
        Technique equipped = BloodPathModifierHelper.equippedTechnique(killer);
        if (equipped == Technique.EVERGREEN_BLOOD_ART || equipped == Technique.ASURA_BLOOD_CODEX
                || equipped == Technique.BLOODTHIRST_DEMON_ART) {
            return true;
        }
        if (killer instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getLearnedTechniques().contains(Technique.ASURA_BLOOD_CODEX.id())
                            || data.getLearnedTechniques().contains(Technique.BLOODTHIRST_DEMON_ART.id()))
                    .orElse(false);
        }
        return false;
    }

    /** <strong>死亡结算</strong>：只在受害者已不再存活时发放奖励。 */
    public static void rewardCommittedDeath(@Nullable LivingEntity killer, @Nullable LivingEntity victim) {
        // The victim must already fail m_6084_; its maximum health and realm snapshot are read
        // here and passed on unchanged.
        if (victim == null || victim.m_6084_()) {
            return;
        }
        rewardVerifiedDeath(killer, victim, victim.m_21233_(), KillRealmValue.snapshot(victim));
    }

    /** <strong>确认死亡</strong>：奖励使用调用方提供的最大生命值与境界快照，不在此重新读取。 */
    public static void rewardVerifiedDeath(@Nullable LivingEntity killer, @Nullable LivingEntity victim,
            double victimMaxHealth, @Nullable KillRealmValue.Snapshot victimRealm) {
        if (killer == null || victim == null || killer == victim || !killer.m_6084_()) {
            return;
        }
        Technique equipped = BloodPathModifierHelper.equippedTechnique(killer);
        // At most one technique effect applies: Evergreen heals 10%, the codex heals 25% and
        // grants berserk, the demon art adds a kill-intent stack.
        if (equipped == Technique.EVERGREEN_BLOOD_ART) {
            healFraction(killer, 0.10F);
        } else if (equipped == Technique.ASURA_BLOOD_CODEX) {
            healFraction(killer, 0.25F);
            grantBerserk(killer);
        } else if (equipped == Technique.BLOODTHIRST_DEMON_ART) {
            addKillIntent(killer);
        }
        // Both grants run for every server player killer whatever is equipped; each checks its own
        // eligibility and returns 0 when none applies.
        if (killer instanceof ServerPlayer player) {
            grantKillingCultivation(player, victimRealm);
            grantImmortalBloodCultivation(player, (float) victimMaxHealth);
        }
    }

    /**
     * <strong>不死血躯</strong>：按受害者最大生命值换算修为，同一滚动窗口内封顶。
     */
    public static int grantImmortalBloodCultivation(ServerPlayer player, float victimMaxHealth) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getPhysique() != Physique.IMMORTAL_BLOOD_BODY
                || !Float.isFinite(victimMaxHealth) || victimMaxHealth <= 0.0F) {
            return 0;
        }
        long now = player.m_9236_().m_46467_();
        long start = data.getImmortalBloodCultivationWindowStartTick();
        int gained = data.getImmortalBloodCultivationGainedInWindow();
        // A negative start, a clock earlier than the start, or a full window elapsed all open a
        // fresh window from now with nothing gained.
        if (start < 0L || now < start || now - start >= CULTIVATION_WINDOW_TICKS) {
            start = now;
            gained = 0;
        }
        int proportional = Math.max(1, Mth.m_14143_(victimMaxHealth / IMMORTAL_BLOOD_CULTIVATION_HP_DIVISOR));
        // The request is bounded by what remains of the 20-per-window cap: with 18 gained and a
        // proportional 5, only 2 is requested.
        int requested = Math.min(proportional, Math.max(0, IMMORTAL_BLOOD_CULTIVATION_PER_MINUTE - gained));
        if (requested <= 0) {
            // The budget is still written so that a freshly opened window is persisted even when
            // nothing is granted.
            data.setImmortalBloodCultivationBudget(start, gained);
            return 0;
        }
        long before = data.getCultivationProgress();
        // The window is charged by what addCultivationProgressAccounted reports as accepted, while
        // the return value is the measured change in progress.
        long accepted = data.addCultivationProgressAccounted(requested);
        int actual = (int) Math.max(0L, data.getCultivationProgress() - before);
        data.setImmortalBloodCultivationBudget(start, gained + (int) accepted);
        if (actual > 0) {
            CapabilityEvents.syncToClient(player);
        }
        return actual;
    }

    /**
     * Based on learned, not equipped, techniques; when both are learned the demon art rates win.
     */
    public static CultivationReward killingCultivationReward(@Nullable CultivationData data) {
        if (data == null) {
            return CultivationReward.NONE;
        }
        if (data.getLearnedTechniques().contains(Technique.BLOODTHIRST_DEMON_ART.id())) {
            return new CultivationReward(
                    DEMON_CULTIVATION_PER_KILL,
                    DEMON_CULTIVATION_PER_MINUTE,
                    DEMON_REALM_SHARE_BASIS_POINTS);
        }
        if (data.getLearnedTechniques().contains(Technique.ASURA_BLOOD_CODEX.id())) {
            return new CultivationReward(
                    ASURA_CULTIVATION_PER_KILL,
                    ASURA_CULTIVATION_PER_MINUTE,
                    ASURA_REALM_SHARE_BASIS_POINTS);
        }
        return CultivationReward.NONE;
    }

    /** <strong>无境界快照</strong>：以 KillRealmValue.Snapshot.NONE 结算，结果截断到 int 范围。 */
    public static int grantKillingCultivation(ServerPlayer player) {
        // Clamps the long result to Integer.MAX_VALUE before narrowing.
        return (int) Math.min(Integer.MAX_VALUE,
                grantKillingCultivation(player, KillRealmValue.Snapshot.NONE));
    }

    public static long grantKillingCultivation(ServerPlayer player, @Nullable KillRealmValue.Snapshot victimRealm) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        CultivationReward reward = killingCultivationReward(data);
        if (data == null || reward.perKill() <= 0 || reward.perMinute() <= 0) {
            return 0L;
        }
        long now = player.m_9236_().m_46467_();
        long start = data.getBloodCultivationWindowStartTick();
        int gainedInWindow = data.getBloodCultivationGainedInWindow();
        if (start < 0L || now < start || now - start >= CULTIVATION_WINDOW_TICKS) {
            start = now;
            gainedInWindow = 0;
        }
        // Only the per-kill base is limited by the window. With perMinute 60, 58 gained and
        // perKill 3, base is 2; a realm value of 900 adds 90, so 92 is requested even though the
        // window is nearly full.
        int room = Math.max(0, reward.perMinute() - gainedInWindow);
        int base = Math.min(reward.perKill(), room);
        long realmBonus = victimRealm == null ? 0L : reward.realmBonus(victimRealm.value());
        long requested = base + realmBonus;
        if (requested <= 0L) {
            data.setBloodCultivationBudget(start, gainedInWindow);
            return 0L;
        }
        long before = data.getCultivationProgress();
        long accepted = data.addCultivationProgressAccounted(requested);
        long actual = Math.max(0L, data.getCultivationProgress() - before);
        // Only the accepted part of the base is charged to the window; the realm bonus never
        // consumes window room.
        int baseCharged = (int) Math.min(base, accepted);
        data.setBloodCultivationBudget(start, gainedInWindow + baseCharged);
        if (actual > 0L) {
            CapabilityEvents.syncToClient(player);
        }
        // A realm bonus always plays feedback and sends a message, choosing the full variant when
        // nothing was actually added.
        if (realmBonus > 0L) {
            // 有境界加成时播放粒子与音效，并在聊天栏提示。
            playRealmKillCultivationFeedback(player);
            player.m_5661_(Component.m_237110_(
                            actual > 0L
                                    ? "message.teldavo_cultivation.blood04.cultivation_gain_realm"
                                    : "message.teldavo_cultivation.blood04.cultivation_full_realm",
                            victimRealm.realmLabel(),
                            actual)
                    .m_130940_(ChatFormatting.DARK_RED),
                    false);
        } else if (actual > 0L) {
            // Without a realm bonus a message goes out only on real gain, showing the window total
            // after charging and the cap.
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.blood04.cultivation_gain",
                            actual,
                            data.getBloodCultivationGainedInWindow(),
                            reward.perMinute())
                            .m_130940_(ChatFormatting.DARK_RED),
                    true);
        }
        return actual;
    }

    /**
     * <strong>境界击杀反馈</strong>：杀意色粒子加一次音效。
     */
    private static void playRealmKillCultivationFeedback(ServerPlayer player) {
        // Feedback needs a ServerLevel; elsewhere nothing plays.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(KILL_INTENT_DUST,
                player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.55D,
                player.m_20189_(),
                18,
                0.40D,
                0.55D,
                0.40D,
                0.020D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 0.90F, 0.75F);
    }

    public static DeathGuardResult arbitrateImmortalBloodBody(@Nullable LivingEntity target, float finalDamage) {
        // Anything that is not a lethal, positive, finite hit on a non-f_46443_ blood body passes
        // through untouched, with a non-finite amount turned into 0. Lethal here means the damage
        // is at least m_21223_.
        if (target == null || target.m_9236_().f_46443_ || !Float.isFinite(finalDamage)
                || finalDamage <= 0.0F || finalDamage < target.m_21223_() || !isImmortalBloodBody(target)) {
            return new DeathGuardResult(Math.max(0.0F, Float.isFinite(finalDamage) ? finalDamage : 0.0F), false, 0L);
        }
        long guardNow = target.m_9236_().m_46467_();
        Long lastGuard = IMMORTAL_BLOOD_GUARD_LAST_TICK.get(target.m_20148_());
        // The cooldown only blocks when the clock has not gone below the stored time; a clock
        // reading earlier than lastGuard lets the guard fire again.
        if (lastGuard != null
                && guardNow >= lastGuard
                && guardNow - lastGuard < IMMORTAL_BLOOD_BODY_GUARD_COOLDOWN_TICKS) {
            return new DeathGuardResult(Math.max(0.0F, finalDamage), false, 0L);
        }

        // Players pay through consumeQi and are synced on success; wandering cultivators need at
        // least 200 qi before it is deducted; any other entity never pays, so the hit lands.
        boolean paid = false;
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

        // The cooldown starts only after payment, so an unpaid lethal hit does not use up the
        // guard.
        IMMORTAL_BLOOD_GUARD_LAST_TICK.put(target.m_20148_(), guardNow);
        // Sets m_21153_ to half of effectiveMaxHealth with a floor of 1: a maximum of 40 gives 20,
        // a maximum of 1 gives 1.
        target.m_21153_(Math.max(1.0F, WanderingCultivatorEntity.effectiveMaxHealth(target) * IMMORTAL_BLOOD_BODY_HEAL_FRACTION));
        target.f_19864_ = true;
        // Stamping the damage time keeps the Blood Clot out-of-combat healing bonus off right
        // after the guard fires.
        recordIncomingFinalDamage(target, finalDamage);
        playReconstitutionFeedback(target);
        // The hit is fully absorbed and the caller learns the qi spent.
        return new DeathGuardResult(0.0F, true, IMMORTAL_BLOOD_BODY_QI_COST);
    }

    /** <strong>停服清理</strong>：清空不死血躯护体的冷却记录。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        IMMORTAL_BLOOD_GUARD_LAST_TICK.clear();
    }

    /**
     * LOW priority lets most other handlers adjust the amount first. A missing tag counts as out
     * of combat. With damage at 1000, healing at 1099 is unchanged while at 1100 it is doubled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHealing(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.getAmount() <= 0.0F || !isEquipped(entity, Technique.BLOOD_CLOT_ART)) {
            return;
        }
        long lastDamage = entity.getPersistentData().m_128441_(LAST_DAMAGE_TICK_TAG)
                ? entity.getPersistentData().m_128454_(LAST_DAMAGE_TICK_TAG)
                : Long.MIN_VALUE;
        long now = entity.m_9236_().m_46467_();
        if (lastDamage == Long.MIN_VALUE || now - lastDamage >= OUT_OF_COMBAT_TICKS) {
            event.setAmount(event.getAmount() * 2.0F);
        }
    }

    /**
     * <strong>拒绝流血</strong>：不死血躯不受流血效果，血域施加过程中的除外。
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Only the bleeding effect is considered; other effects keep their default result.
        if (event.getEffectInstance() == null || event.getEffectInstance().m_19544_() != ModEffects.BLEEDING.get()) {
            return;
        }
        // Bleeding applied while a domain application is in progress is still allowed on a blood
        // body.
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
        if (isImmortalBloodBody(entity) && entity.m_21023_(ModEffects.BLEEDING.get())
                && BleedingHelper.ownedDomainId(entity) == null) {
            entity.m_21195_(ModEffects.BLEEDING.get());
        }
        tickBloodIgnition(entity);
        tickKillIntent(entity);
        // Berserk particles emit every fifth tick of f_19797_.
        if (entity.m_21023_(ModEffects.BLOOD_BERSERK.get()) && entity.f_19797_ % 5 == 0
                && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(BERSERK_DUST, entity.m_20185_(), entity.m_20186_() + 0.12D, entity.m_20189_(),
                    4, 0.42D, 0.10D, 0.42D, 0.012D);
        }
    }

    /**
     * Mirrors lowHealthOffenseMultiplier into a short effect: amplifier 1 for the 1.30 band and 0
     * for 1.15, removed once the multiplier falls back to 1.0.
     */
    private static void tickBloodIgnition(LivingEntity entity) {
        double multiplier = lowHealthOffenseMultiplier(entity);
        if (multiplier <= 1.0D) {
            if (entity.m_21023_(ModEffects.BLOOD_IGNITION.get())) {
                entity.m_21195_(ModEffects.BLOOD_IGNITION.get());
            }
            return;
        }
        int amplifier = multiplier >= 1.30D ? 1 : 0;
        MobEffectInstance current = entity.m_21124_(ModEffects.BLOOD_IGNITION.get());
        // Reapplied with a 12-tick duration when missing, when the band changed, or when 5 or
        // fewer ticks remain, so it persists only while the condition holds.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() <= 5) {
            entity.m_7292_(new MobEffectInstance(ModEffects.BLOOD_IGNITION.get(), 12,
                    amplifier, false, false, true));
        }
        if (entity.f_19797_ % 8 == 0 && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(IGNITION_DUST, entity.m_20185_(), entity.m_20186_() + 0.16D, entity.m_20189_(),
                    amplifier == 1 ? 7 : 4, 0.38D, 0.18D, 0.38D, 0.018D);
        }
    }

    /** <strong>逐层淡忘</strong>：每 400 tick 衰减一层，层数全部消失前衰减时刻连续后移。 */
    private static void tickKillIntent(LivingEntity entity) {
        // Unequipping the demon art wipes all stacks and the effect at once rather than letting
        // them decay.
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
        // A stored time of 0 means no decay is scheduled, so one is scheduled a full interval
        // ahead.
        if (next <= 0L) {
            next = now + KILL_INTENT_DECAY_TICKS;
            changed = true;
        }
        // Catches up on missed decays: with 3 stacks, next at 1000 and now at 1500, stacks drop at
        // 1000 and 1400, leaving 1 with the next decay at 1800.
        while (stacks > 0 && next > 0L && now >= next) {
            stacks--;
            next += KILL_INTENT_DECAY_TICKS;
            changed = true;
        }
        // Zero stacks always store a decay time of 0 so the next kill starts a fresh schedule.
        if (stacks <= 0) {
            next = 0L;
        }
        if (changed) {
            setKillIntentState(entity, stacks, next, true);
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237110_("message.teldavo_cultivation.blood04.killing_intent_decay", stacks)
                        .m_130940_(ChatFormatting.DARK_RED), true);
            }
        }
        syncKillIntentPresentation(entity, stacks, now, next);
    }

    /**
     * Each kill adds a stack up to the cap and pushes the next decay a full interval from now, so
     * steady kills keep every stack.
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
     * Players without the capability read 0, which tickKillIntent treats as unscheduled.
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
     * Players go through CultivationData and are synced when sync is set; wandering cultivators
     * get clamped stacks and a decay time of 0 whenever stacks are 0; other entities store
     * nothing.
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

    private static void syncKillIntentPresentation(LivingEntity entity, int stacks, long now, long next) {
        if (stacks <= 0) {
            entity.m_21195_(ModEffects.KILLING_INTENT.get());
            return;
        }
        MobEffectInstance current = entity.m_21124_(ModEffects.KILLING_INTENT.get());
        // Duration covers the time until the next decay plus 2, with a minimum of 2: next at 1400
        // and now at 1000 gives 402.
        int duration = (int) Math.max(2L, Math.min(Integer.MAX_VALUE,
                next > now ? next - now + 2L : 2L));
        // Refreshed when missing, when the amplifier no longer equals stacks - 1, when 10 or fewer
        // ticks remain, and also every 20 ticks of f_19797_.
        if (current == null || current.m_19564_() != stacks - 1
                || current.m_19557_() <= 10 || entity.f_19797_ % 20 == 0) {
            entity.m_7292_(new MobEffectInstance(ModEffects.KILLING_INTENT.get(), duration,
                    stacks - 1, false, false, true));
        }
        if (entity.f_19797_ % 10 == 0 && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(KILL_INTENT_DUST, entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.58D, entity.m_20189_(),
                    Math.min(7, stacks + 1), 0.34D, 0.48D, 0.34D, 0.015D);
        }
    }

    /**
     * Requests a fraction of effectiveMaxHealth and emits hearts sized by the measured change in
     * m_21223_, so no hearts appear when the request is absorbed at the cap.
     */
    private static void healFraction(LivingEntity entity, float fraction) {
        if (fraction <= 0.0F) {
            return;
        }
        float before = entity.m_21223_();
        entity.m_5634_(WanderingCultivatorEntity.effectiveMaxHealth(entity) * fraction);
        float actualHeal = Math.max(0.0F, entity.m_21223_() - before);
        if (actualHeal > 0.0F) {
            SmallHeartParticleEmitter.emit(entity, actualHeal);
        }
    }

    /**
     * Each codex kill reapplies berserk at the full 100 ticks, with the sound source chosen by
     * whether the entity is a player.
     */
    private static void grantBerserk(LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(ModEffects.BLOOD_BERSERK.get(), BERSERK_DURATION_TICKS,
                0, false, true, true));
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(BERSERK_DUST, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.45D,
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
     * <strong>血躯重构</strong>：只播放反馈；灵力已在 arbitrateImmortalBloodBody 中扣除。
     */
    private static void playReconstitutionFeedback(LivingEntity target) {
        // Feedback only; the guard result has already been applied by the caller of this method.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.52D,
                target.m_20189_(),
                52,
                0.66D,
                0.82D,
                0.66D,
                0.100D);
        level.m_8767_(ParticleTypes.f_123759_,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.50D,
                target.m_20189_(),
                24,
                0.52D,
                0.70D,
                0.52D,
                0.035D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                1.0F, 0.62F);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                                    "message.teldavo_cultivation.blood04.reconstitution", IMMORTAL_BLOOD_BODY_QI_COST)
                            .m_130940_(ChatFormatting.DARK_RED),
                    true);
        }
    }

    /**
     * Per-kill base, per-window cap and realm share; NONE zeroes the base and cap, which makes
     * grantKillingCultivation return 0.
     */
    public record CultivationReward(int perKill, int perMinute, int realmShareBasisPoints) {
        public static final CultivationReward NONE = new CultivationReward(0, 0, 0);

        /** <strong>境界加成</strong>：按万分比换算受害者境界值，有加成时至少为 1。 */
        public long realmBonus(long realmValue) {
            // Non-positive inputs give 0; otherwise at least 1, so a realm value of 10 at 333
            // basis points floors to 0 and is raised to 1.
            if (realmValue <= 0L || realmShareBasisPoints <= 0) {
                return 0L;
            }
            return Math.max(1L, realmValue * realmShareBasisPoints / 10_000L);
        }
    }

    /**
     * remainingDamage is what the caller should still apply, prevented tells whether the guard
     * fired, qiSpent is 200 when it did and 0 otherwise.
     */
    public record DeathGuardResult(float remainingDamage, boolean prevented, long qiSpent) {
    }
}
