/*
 * Picks which item in a maid's inventory she consumes on her own, runs a timed eating step for it,
 * and builds the effects of items fed to her by hand or used to stop a killing blow. tick runs per
 * maid: it first applies qi-spring upkeep, then either advances the meal stored in state.meal or,
 * on one tick in 20, scans every slot, asks dose for a ranked Dose and starts a Meal. A Dose holds
 * a priority (lower wins, tier breaks ties) and a deferred Runnable, so nothing changes until the
 * item is extracted when the meal ends. The Lane limits which doses are allowed, and a change of
 * lane, item or usefulness during a meal cancels it. manualDose reuses dose with full-bar
 * thresholds, and tryLethalSave spends a LifeCreationPillItem to cancel lethal damage.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanPillRules;
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InnateOriginHandler;
import com.teldavo.cultivation.event.LifeCreationPillQuota;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SustainedDomainCoordinator;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.item.AttributePillItem;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.BloodBurnPillItem;
import com.teldavo.cultivation.item.ClearMindPillItem;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.CultivationPillItem;
import com.teldavo.cultivation.item.DivineStridePillItem;
import com.teldavo.cultivation.item.EternalQiPillItem;
import com.teldavo.cultivation.item.FoundationMaterialItem;
import com.teldavo.cultivation.item.FoundationSecretItem;
import com.teldavo.cultivation.item.GoldenCoreMaterialItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.LifeCreationPillItem;
import com.teldavo.cultivation.item.LongevityPillItem;
import com.teldavo.cultivation.item.MarrowCleansingPillItem;
import com.teldavo.cultivation.item.OriginPillItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.QiSpringPillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.YouthPillItem;
import com.teldavo.cultivation.item.ZhenyuanPillItem;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SmallHeartParticleEmitter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers only; all per-maid state lives in MaidCultivationState (meal, medicinePreview,
 * animation), which these methods read and overwrite.
 */
public final class MaidConsumables {

    private MaidConsumables() {
    }

    /**
     * TRIBULATION takes precedence over COMBAT, which takes precedence over PEACE (see lane). Only
     * PEACE reaches the breakthrough, cultivation and attribute doses in dose.
     */
    public enum Lane { PEACE, COMBAT, TRIBULATION }

    /**
     * A meal in progress: the slot it will be taken from, a one-item copy of the stack that must
     * still be in that slot, the f_19797_ value when it started, how many counts it lasts, and the
     * lane it was chosen under.
     */
    record Meal(int slot, ItemStack expected, int started, int duration, Lane lane) {
    }

    /**
     * priority ranks doses (0 is most urgent, 13 least), tier breaks ties with the lower tier
     * winning, reason is used only in log lines, and apply holds the effect so that choosing a
     * dose changes nothing.
     */
    record Dose(int priority, int tier, String reason, Runnable apply) {
    }

    /**
     * A maid is eating exactly while state.meal is non-null; finish is the only place in this
     * class that clears it.
     */
    public static boolean isEating(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        return state != null && state.meal != null;
    }

    public static boolean isPeacefulEating(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        return state != null && state.meal != null && state.meal.lane() == Lane.PEACE;
    }

    /**
     * Counts as combat when a Mob's m_5448_ entity is alive, or when the m_21188_ entity is alive
     * and fewer than 120 counts separate f_19797_ from m_21213_. For example, with the counter at
     * 500 and m_21213_ at 400 the gap is 100 and the maid is in combat; at 520 or above the gap is
     * 120 or more and she is not.
     */
    public static boolean inCombat(LivingEntity maid) {
        if (maid instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return true;
        }
        return maid.m_21188_() != null && maid.m_21188_().m_6084_()
                && maid.f_19797_ - maid.m_21213_() < 120;
    }

    /**
     * Recomputed on every tick, so a meal started in PEACE is cancelled as soon as the maid enters
     * combat or tribulation.
     */
    public static Lane lane(LivingEntity maid, MaidCultivationState state) {
        if (state.data().isInTribulation()) {
            return Lane.TRIBULATION;
        }
        return inCombat(maid) ? Lane.COMBAT : Lane.PEACE;
    }

    /**
     * Any single condition stops automatic eating; tick cancels a running meal when this returns
     * true. manualDose checks a similar but shorter list, without the owner, removal and menu
     * checks.
     */
    private static boolean blocked(LivingEntity maid, MaidCultivationState state) {
        return !maid.m_6084_() || maid.m_213877_() || state.owner() == null
                || maid.m_5803_() || state.data().isSoulState()
                || MaidCultivationMenu.isOpen(maid) || MaidCultivationAccess.menuOpen(maid)
                || maid.m_6117_() || MaidCultivationProgression.blocksMeals(maid)
                || MaidSpellService.isBusy(maid) || MaidOrdinarySpellCaster.isBusy(maid)
                || TimeStasisHandler.isEntityStopped(maid)
                || WaterPrisonHandler.isImprisoned(maid)
                || IceShellRestraintHandler.isRestrained(maid)
                || SoulHookHandler.isActionLocked(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    public static void cancel(LivingEntity maid, MaidCultivationState state) {
        cancel(maid, state, "external");
    }

    /**
     * Logs the reason before clearing the meal; calling it with no meal does nothing and writes no
     * log.
     */
    static void cancel(LivingEntity maid, MaidCultivationState state, String reason) {
        if (state.meal == null) {
            return;
        }
        log(maid, state, state.meal.lane(), "cancel reason=" + reason
                + " item=" + itemId(state.meal.expected()));
        finish(maid, state);
    }

    /**
     * Drops the meal and the preview item without touching the inventory; whether the item was
     * spent is decided by the caller.
     */
    private static void finish(LivingEntity maid, MaidCultivationState state) {
        state.meal = null;
        state.medicinePreview = ItemStack.f_41583_;
        // 10 is the eating animation, 0 the idle one
        if (state.animation() == 10) {
            // Only the eating animation is reset, so any other animation that replaced it is left
            // alone.
            state.animation(0, 0L, 0L);
        }
        // Syncs after every clear so the preview and animation are cleared on the viewer's side
        // too.
        MaidCultivationAccess.sync(maid);
    }

    /**
     * Does nothing unless the maid is in a ServerLevel. Each call either finishes or advances the
     * current meal, or, on a scan tick, may start a new one; at most one item is consumed per
     * call.
     */
    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Qi-spring upkeep runs before the blocked check, so active springs keep restoring qi even
        // while the maid cannot eat. Bit i of the returned mask marks tier ordinal i as active,
        // for example mask 0b101 means tiers 0 and 2.
        int mask = state.data().tickQiSpringDurations();
        if (mask != 0) {
            EquipmentQiRestorationHelper.restore(maid,
                    QiSpringPillItem.recoveryForTierActivity(
                            index -> (mask & (1 << index)) != 0,
                            state.data().getMaxQi()));
        }
        Lane lane = lane(maid, state);
        if (blocked(maid, state)) {
            cancel(maid, state, "blocked");
            return;
        }
        // PEACE is gated by autoConsume and both COMBAT and TRIBULATION by autoCombatMedicine;
        // turning the matching toggle off cancels a running meal on the next tick.
        if (lane == Lane.PEACE ? !state.autoConsume() : !state.autoCombatMedicine()) {
            cancel(maid, state, "disabled");
            return;
        }
        // The same handler is used for checking the expected stack, simulating during the scan,
        // and for the real extraction.
        IItemHandler inv = MaidCultivationAccess.inventory(maid);
        if (state.meal != null) {
            Meal meal = state.meal;
            // A meal is only valid in the lane it was picked for, because dose allows different
            // items in each lane.
            if (meal.lane() != lane) {
                cancel(maid, state, "lane_changed");
                return;
            }
            // Cancels if a crafting job has claimed the item, the slot no longer exists, or the
            // slot's stack no longer matches the one-item preview under m_150942_.
            if (MaidCraftingJobs.reserved(maid, meal.expected())
                    || meal.slot() >= inv.getSlots()
                    || !ItemStack.m_150942_(meal.expected(), inv.getStackInSlot(meal.slot()))) {
                cancel(maid, state, "item_changed");
                return;
            }
            // The dose is rebuilt from the current state on every meal tick, so the Runnable
            // applied later matches the state at that moment, not at pick time; if the item
            // stopped being useful (health refilled, effect already active) the meal is dropped.
            Dose dose = dose(new Context(maid, state, lane), meal.expected());
            if (dose == null) {
                cancel(maid, state, "useless");
                return;
            }
            // Waits until duration counts have passed since started; for example, started at 1000
            // with duration 32 waits until the counter reaches 1032.
            if (maid.f_19797_ - meal.started() < meal.duration()) {
                return;
            }
            // The real extraction; the effect is applied only when it returns an item, and an
            // empty result just ends the meal without applying anything.
            ItemStack paid = inv.extractItem(meal.slot(), 1, false);
            if (!paid.m_41619_()) {
                dose.apply().run();
                MaidCultivationStats.update(maid, state);
                level.m_5594_(null, maid.m_20183_(), SoundEvents.f_11912_,
                        SoundSource.NEUTRAL, 0.65F, 1.0F);
                level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, paid),
                        maid.m_20185_(), maid.m_20188_() - 0.15D, maid.m_20189_(),
                        6, 0.12D, 0.08D, 0.12D, 0.02D);
                log(maid, state, lane, "eat item=" + itemId(paid) + " prio="
                        + dose.priority() + " reason=" + dose.reason());
                // Priorities 9 to 11 are the eternal-qi, chance, ticket and route doses, which
                // change breakthrough progress, so the progression view is refreshed only for
                // them.
                if (dose.priority() >= 9 && dose.priority() <= 11) {
                    MaidCultivationProgression.refreshView(maid, state);
                }
            }
            // The meal is finished whether or not the item was paid, so a failed extraction cannot
            // leave the maid stuck eating.
            finish(maid, state);
            return;
        }
        // Look for something to eat once a second, staggered per entity
        if (Math.floorMod(maid.f_19797_ - maid.m_19879_(), 20) != 0) {
            // With floorMod, a maid whose m_19879_ is 7 scans when f_19797_ is 7, 27, 47 and so
            // on, even for negative differences.
            return;
        }
        // best and chosen stay -1 and null until some slot gives a non-null dose.
        int best = -1;
        Dose chosen = null;
        // One Context is shared by every slot in this scan, so its lazily computed qiRelief and
        // deficits are worked out at most once per scan.
        Context context = new Context(maid, state, lane);
        for (int i = 0; i < inv.getSlots(); i++) {
            // Simulated extraction (last argument true) reads one item as it would be taken
            // without changing the inventory.
            ItemStack stack = inv.extractItem(i, 1, true);
            if (stack.m_41619_() || MaidCraftingJobs.reserved(maid, stack)) {
                continue;
            }
            Dose next = dose(context, stack);
            // Keeps the strictly better dose: a lower priority wins, and at equal priority a lower
            // tier wins. On a full tie the earlier slot stays chosen, because equal values never
            // replace it.
            if (next != null && (chosen == null
                    || next.priority() < chosen.priority()
                    || next.priority() == chosen.priority() && next.tier() < chosen.tier())) {
                best = i;
                chosen = next;
            }
        }
        if (best < 0) {
            return;
        }
        // The preview is a one-item copy of the chosen slot; it is the reference that later meal
        // ticks compare the slot against.
        ItemStack preview = inv.getStackInSlot(best).m_41777_();
        preview.m_41764_(1);
        // Eating time is the item's m_41779_ clamped to 20..32; for example 16 becomes 20, 32
        // stays 32 and 72000 becomes 32.
        int duration = Math.max(20, Math.min(32, preview.m_41779_()));
        // The meal keeps the lane it was picked under, which the next tick compares against the
        // current lane.
        state.meal = new Meal(best, preview, maid.f_19797_, duration, lane);
        state.medicinePreview = preview;
        // The eating animation runs on level game time and ends two counts after the meal's own
        // duration.
        state.animation(10, level.m_46467_(),
                level.m_46467_() + duration + 2L);
        log(maid, state, lane, "pick slot=" + best + " item=" + itemId(preview)
                + " prio=" + chosen.priority() + " reason=" + chosen.reason());
        MaidCultivationAccess.sync(maid);
    }

    /**
     * Per-evaluation inputs for dose; the maid, state and lane are fixed, while the two cached
     * values are filled on first use.
     */
    static final class Context {
        final LivingEntity maid;
        final MaidCultivationState state;
        final Lane lane;
        /**
         * Null means not yet computed; after the first call it holds the answer for the rest of
         * this Context's life.
         */
        private Boolean qiRelief;
        /**
         * Filled from MaidRoutePlanner only when routeDose reaches its deficit check, so doses
         * decided earlier never trigger route planning.
         */
        private Map<String, Long> deficits;
        /**
         * Set only by manualDose; raises the health and qi thresholds in dose to 1.0 so anything
         * below full counts.
         */
        boolean manual;

        Context(LivingEntity maid, MaidCultivationState state, Lane lane) {
            this.maid = maid;
            this.state = state;
            this.lane = lane;
        }

        /**
         * True when the inventory holds something that could restore qi in place of a blood burn:
         * a plain PillItem (exact class, not a subclass) with a non-zero qi amount, or a qi-spring
         * pill while no spring is active. The loop stops at the first match.
         */
        boolean qiRelief() {
            if (qiRelief == null) {
                qiRelief = false;
                IItemHandler inv = MaidCultivationAccess.inventory(maid);
                CultivationData d = state.data();
                for (int i = 0; i < inv.getSlots() && !qiRelief; i++) {
                    Item item = inv.getStackInSlot(i).m_41720_();
                    if (item.getClass() == PillItem.class && item instanceof PillItem pill
                            && PillEffectSpecs.qiAmount(pill, pill.qiAmount()) != 0) {
                        qiRelief = true;
                    } else if (item instanceof QiSpringPillItem && !d.hasAnyQiSpringActive()) {
                        qiRelief = true;
                    }
                }
            }
            return qiRelief;
        }

        Map<String, Long> deficits() {
            if (deficits == null) {
                deficits = MaidRoutePlanner.deficits(maid, state,
                        MaidRoutePlanner.target(maid, state));
            }
            return deficits;
        }
    }

    /**
     * Returns the single Dose this stack would give in the context's lane, or null if it is not
     * worth eating now. Checks run in a fixed order and the first match returns, so an item
     * matching an earlier rule never reaches a later one; priorities rise from 0 (heal) to 13
     * (attribute and zhenyuan).
     */
    private static Dose dose(Context c, ItemStack stack) {
        LivingEntity maid = c.maid;
        MaidCultivationState state = c.state;
        Item item = stack.m_41720_();
        CultivationData d = state.data();
        boolean tribulation = c.lane == Lane.TRIBULATION;
        boolean combat = c.lane == Lane.COMBAT;
        // Example: with maximum m_21233_ of 20, the healing check fires below 12 in PEACE or
        // COMBAT, below 14 in tribulation, and below 20 for a manual feed.
        float hpLine = c.manual ? 1.0F : tribulation ? 0.70F : 0.60F;
        double qiLine = c.manual ? 1.0D : tribulation ? 0.70D : 0.60D;
        // Cultivation foods further down are only offered while progress is below its maximum;
        // attribute and zhenyuan pills do not depend on this.
        boolean room = d.getCultivationProgress() < d.getMaxCultivation();

        // Offered only when the computed heal is positive; a tier whose heal is zero is never
        // eaten for healing even at low health.
        if (item instanceof RejuvenationPillItem pill
                && maid.m_21223_() < maid.m_21233_() * hpLine
                && PillEffectSpecs.rejuvenationHeal(pill, pill.tier(), maid.m_21233_()) > 0.0F) {
            return new Dose(0, pill.tier().ordinal(), "heal", () -> {
                maid.m_5634_(PillEffectSpecs.rejuvenationHeal(pill, pill.tier(), maid.m_21233_()));
                effect(maid, MobEffects.f_19605_,
                        PillEffectSpecs.regenerationTicks(pill, pill.tier()),
                        PillEffectSpecs.regenerationAmplifier(pill, pill.tier()));
                effect(maid, MobEffects.f_19617_,
                        PillEffectSpecs.absorptionTicks(pill, pill.tier()),
                        PillEffectSpecs.absorptionAmplifier(pill, pill.tier()));
            });
        }
        // Matches only the exact PillItem class, so subclasses such as the cultivation pill are
        // left to their own rules. Qi is not offered while a sustained domain blocks natural qi
        // recovery.
        if (item.getClass() == PillItem.class && item instanceof PillItem pill
                && d.getCurrentQi() < d.getMaxQi() * qiLine
                && !SustainedDomainCoordinator.blocksNaturalQiRecovery(maid)) {
            int amount = PillEffectSpecs.qiAmount(pill, pill.qiAmount());
            if (amount != 0) {
                // A negative amount means fill to maximum: with max 1000 and current 300 the dose
                // restores 700.
                return new Dose(2, pill.tier().ordinal(), "qi",
                        () -> EquipmentQiRestorationHelper.restore(maid,
                                amount < 0 ? d.getMaxQi() - d.getCurrentQi() : amount));
            }
        }
        // The harmful list is taken when the dose is built; in tick the dose is rebuilt just
        // before it is applied, so the list matches the effects present then.
        if (item instanceof ClearMindPillItem pill) {
            List<MobEffect> harmful = maid.m_21220_().stream()
                    .map(MobEffectInstance::m_19544_)
                    .filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL)
                    .toList();
            // Eaten with any harmful effect present (priority 1), or as a preventive buff at tier
            // ordinal 2 or above when outside tribulation and Clear Mind is not already active
            // (priority 6).
            if (!harmful.isEmpty() || !tribulation && pill.tier().ordinal() >= 2
                    && !maid.m_21023_(ModEffects.CLEAR_MIND.get())) {
                return new Dose(harmful.isEmpty() ? 6 : 1, pill.tier().ordinal(), "clear_mind", () -> {
                    // LOW removes one random harmful effect and every other tier removes all of
                    // them; LOW and any tier not listed below get duration 0, which effect skips,
                    // so they give no Clear Mind effect.
                    if (pill.tier() == PillTier.LOW) {
                        if (!harmful.isEmpty()) {
                            maid.m_21195_(harmful.get(
                                    maid.m_217043_().m_188503_(harmful.size())));
                        }
                    } else {
                        harmful.forEach(maid::m_21195_);
                    }
                    MobEffect clear = ModEffects.CLEAR_MIND.get();
                    int duration = switch (pill.tier()) {
                        case HIGH -> 1200;
                        case SUPREME -> 3600;
                        case IMMORTAL -> Integer.MAX_VALUE;
                        default -> 0;
                    };
                    effect(maid, clear, duration, 0);
                });
            }
        }
        // Allowed only with no spring already active; in COMBAT it is taken even with full qi, in
        // other lanes only below the qi line.
        if (item instanceof QiSpringPillItem pill && !d.hasAnyQiSpringActive()
                && (combat || d.getCurrentQi() < d.getMaxQi() * qiLine)
                && !SustainedDomainCoordinator.blocksNaturalQiRecovery(maid)) {
            return new Dose(3, pill.tier().ordinal(), "qi_spring", () -> {
                d.addQiSpringDuration(pill.tier(), QiSpringPillItem.DURATION_TICKS);
                EquipmentQiRestorationHelper.restore(maid,
                        QiSpringPillItem.recoveryForTierActivity(
                                index -> index == pill.tier().ordinal(), d.getMaxQi()));
            });
        }
        // A last-resort qi source in tribulation only: tiers up to SUPREME, qi below 40 percent,
        // health above 60 percent, no Blood Burn already active, and no plain qi pill or idle
        // qi-spring pill available per qiRelief.
        if (tribulation && item instanceof BloodBurnPillItem pill
                && pill.tier().ordinal() <= PillTier.SUPREME.ordinal()
                && !maid.m_21023_(ModEffects.BLOOD_BURN.get())
                && d.getCurrentQi() < d.getMaxQi() * 0.40D
                && maid.m_21223_() > maid.m_21233_() * 0.60F
                && !c.qiRelief()) {
            return new Dose(4, pill.tier().ordinal(), "blood_burn",
                    () -> BloodBurnPillItem.applyToLiving(maid, pill.tier()));
        }
        // Not used in tribulation, and not re-eaten while Divine Stride is active.
        if (!tribulation && item instanceof DivineStridePillItem pill
                && !maid.m_21023_(ModEffects.DIVINE_STRIDE.get())) {
            return new Dose(7, pill.tier().ordinal(), "stride", () -> {
                int tier = pill.tier().ordinal();
                // Duration is indexed by tier ordinal; for example tier 3 gives 36000 counts,
                // f_19596_ at amplifier 3, no f_19603_, and Divine Stride at amplifier 3.
                int duration = new int[]{3600, 9600, 12000, 36000, 36000}[tier];
                effect(maid, MobEffects.f_19596_, duration, tier < 2 ? tier : 3);
                if (tier < 2) {
                    effect(maid, MobEffects.f_19603_, duration, tier);
                }
                effect(maid, ModEffects.DIVINE_STRIDE.get(), duration, tier);
            });
        }
        // Every plant has one usefulness rule; a plant type not listed is never chosen
        // automatically. A useful plant gets priority 8 and tier 0, so plants never win over each
        // other by tier.
        if (item instanceof SpiritPlantItem plant) {
            boolean useful = switch (plant.plantType()) {
                case SPIRIT_GATHERING_FLOWER -> d.getCurrentQi() < d.getMaxQi() * qiLine
                        && !SustainedDomainCoordinator.blocksNaturalQiRecovery(maid);
                case CLEAR_HEART_ORCHID -> !maid.m_21023_(ModEffects.CLEAR_MIND.get());
                case SPRING_RETURN_HERB -> maid.m_21223_() < maid.m_21233_() * hpLine;
                case FLAME_PEPPER -> (combat || tribulation || maid.m_6060_())
                        && !maid.m_21023_(MobEffects.f_19607_);
                case WIND_FEATHER_GRASS -> !tribulation && !maid.m_21023_(MobEffects.f_19591_);
                case EARTH_MARROW_GINSENG -> !maid.m_21023_(MobEffects.f_19617_);
                case YOUTH_BLOOM -> maid.m_21223_() < maid.m_21233_() * 0.85F
                        && !maid.m_21023_(MobEffects.f_19605_);
                case SNOW_SOUL_LOTUS -> maid.m_146888_() > 0 || maid.m_6060_();
                default -> false;
            };
            if (useful) {
                return new Dose(8, 0, "plant", () -> plant.applyFoodEffect(maid.m_9236_(), maid, d));
            }
        }

        // 只有 PEACE 能继续吃用于境界突破的材料。自动战斗和渡劫只做瞬时治疗、
        // 负面效果清除、Buff 和明确的战斗辅助用药。
        if (c.lane != Lane.PEACE) {
            // Every dose from here on returns null in COMBAT and TRIBULATION.
            return null;
        }
        // Captures layer and sub-stage before applying so the ledger entry closed on success
        // records the state the dose started from.
        if (item instanceof EternalQiPillItem pill && pill.canApplyDose(d)) {
            return new Dose(9, 0, "eternal_qi_layer", () -> {
                long beforeLayer = d.getQiLayer();
                int beforeStage = d.getSubStage().ordinal();
                if (pill.applyDose(d)) {
                    MaidBreakthroughLedger.record(maid, state, stack, 1L,
                            MaidBreakthroughLedger.Kind.ENDLESS);
                    MaidBreakthroughLedger.close(maid, state, "success", "", 100.0D,
                            true, d.getRealm().ordinal(), beforeStage, beforeLayer);
                }
            });
        }
        // A negative tier means the stack is not a chance pill; otherwise it is used as the
        // tie-break, so lower chance tiers are eaten first.
        int chanceTier = MaidChancePills.tier(d, stack);
        if (chanceTier >= 0 && MaidChancePills.wantsChance(d)) {
            // Tier 1 chance pills count toward the route for every race except DEMON; all other
            // chance doses are logged as plain CHANCE.
            MaidBreakthroughLedger.Kind kind = chanceTier == 1 && d.getRace() != Race.DEMON
                    ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE
                    : MaidBreakthroughLedger.Kind.CHANCE;
            // The reason shows the current breakthrough total with one decimal under Locale.ROOT,
            // for example 12.34 becomes "chance total=12.3", followed by the difficulty's cap.
            return new Dose(9, chanceTier, "chance total="
                    + String.format(Locale.ROOT, "%.1f", BreakthroughChance.total(d))
                    + " cap=" + d.getCultivationDifficulty().chanceCap(), () -> {
                if (MaidChancePills.apply(d, stack)) {
                    MaidBreakthroughLedger.record(maid, state, stack, 1L, kind);
                }
            });
        }
        // Ticket doses rank after chance doses (10 against 9) but before route materials (11).
        if (MaidChancePills.wantsTicket(d, stack)) {
            return new Dose(10, 0, "ticket", () -> {
                if (MaidChancePills.apply(d, stack)) {
                    MaidBreakthroughLedger.record(maid, state, stack, 1L,
                            MaidBreakthroughLedger.Kind.TICKET);
                }
            });
        }
        // Route materials come before plain cultivation foods, so at a decision point a demon's
        // human blood essence is taken as a route item at priority 11 instead of the priority 12
        // cultivation dose below.
        Dose route = routeDose(c, stack);
        if (route != null) {
            return route;
        }
        if (room) {
            if (item instanceof CultivationFruitItem) {
                return new Dose(12, 0, "cultivation",
                        () -> CultivationFruitItem.addCultivationProgress(d, CultivationFruitItem.getYears(stack)));
            }
            if (item instanceof CultivationPillItem pill) {
                int amount = PillEffectSpecs.qiAmount(pill, pill.qiAmount());
                if (amount != 0) {
                    return new Dose(12, pill.tier().ordinal(), "cultivation", () -> d.grantCultivationFood(amount));
                }
            }
            // Requires a positive essence age from the stack; the same age check is used for beast
            // essence.
            if (item instanceof HumanBloodEssenceItem pill
                    && BloodEssenceRules.canConsume(d, true)
                    && HumanBloodEssenceItem.age(stack) > 0) {
                return new Dose(12, pill.rank(), "cultivation", () -> {
                    humanEssence(d, stack, pill);
                    if (d.getRace() == Race.DEMON) {
                        MaidBreakthroughLedger.record(maid, state, stack, 1L,
                                MaidBreakthroughLedger.Kind.ROUTE);
                    }
                });
            }
            // Beast essence also shifts the bloodline share by tier and grants age-based
            // cultivation after the race-specific consumption.
            if (item instanceof BeastBloodEssenceItem pill
                    && BeastBloodEssenceRules.canConsume(d, pill.tier())
                    && HumanBloodEssenceItem.age(stack) > 0) {
                return new Dose(12, pill.tier().ordinal(), "cultivation", () -> {
                    BeastBloodEssenceRules.consume(d, pill.tier());
                    d.setBloodlineShare(BloodlineShareRules.afterEssence(
                            d.getRace(), d.bloodlineShare(), pill.tier()));
                    BloodEssenceRules.grantAgeCultivation(d, stack);
                });
            }
        }
        // Checked even when cultivation is full; the can-apply check decides whether the attribute
        // still accepts this tier.
        if (item instanceof AttributePillItem pill && d.canApplyAttributePill(
                pill.family().attribute(), pill.tier())) {
            return new Dose(13, pill.tier().ordinal(), "attribute",
                    () -> d.tryApplyAttributePill(pill.family().attribute(),
                            pill.tier(), pill.effectAmount()));
        }
        if (item instanceof ZhenyuanPillItem pill && d.canApplyZhenyuanPill(pill.tier())) {
            return new Dose(13, pill.tier().ordinal(), "zhenyuan",
                    () -> d.tryApplyZhenyuanPill(pill.tier(), pill.effectAmount()));
        }
        return null;
    }

    /**
     * Offers a material only when the maid is at a route decision point, the item is in the
     * teldavo_cultivation namespace, and the planner lists a positive deficit for that item path.
     * Every route dose has priority 11.
     */
    private static Dose routeDose(Context c, ItemStack stack) {
        CultivationData d = c.state.data();
        if (!MaidRoutePlanner.decisionPoint(d)) {
            return null;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null || !key.m_135827_().equals("teldavo_cultivation")) {
            return null;
        }
        String id = key.m_135815_();
        // An item missing from the deficit map counts as 0 and is skipped.
        if (c.deficits().getOrDefault(id, 0L) <= 0L) {
            return null;
        }
        LivingEntity maid = c.maid;
        MaidCultivationState state = c.state;
        Item item = stack.m_41720_();
        // Demons have their own list: human blood essence or golden-core materials other than the
        // blood transformation talisman; anything else returns null without reaching the non-demon
        // checks.
        if (d.getRace() == Race.DEMON) {
            if (item instanceof HumanBloodEssenceItem pill
                    && BloodEssenceRules.canConsume(d, true)
                    && HumanBloodEssenceItem.age(stack) > 0) {
                return new Dose(11, pill.rank(), "route " + id, () -> {
                    humanEssence(d, stack, pill);
                    MaidBreakthroughLedger.record(maid, state, stack, 1L,
                            MaidBreakthroughLedger.Kind.ROUTE);
                });
            }
            // The ledger is written only when applyPreparation returns zero or more.
            if (item instanceof GoldenCoreMaterialItem pill
                    && !stack.m_150930_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get())) {
                return new Dose(11, 1, "route " + id, () -> {
                    if (pill.applyPreparation(d) >= 0) {
                        MaidBreakthroughLedger.record(maid, state, stack, 1L,
                                MaidBreakthroughLedger.Kind.ROUTE);
                    }
                });
            }
            return null;
        }
        // A route item that is also a chance pill is recorded as CHANCE_ROUTE so the ledger can
        // count it both ways.
        MaidBreakthroughLedger.Kind kind = MaidChancePills.tier(d, stack) >= 0
                ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE
                : MaidBreakthroughLedger.Kind.ROUTE;
        if (item instanceof FoundationMaterialItem pill) {
            return new Dose(11, 1, "route " + id, () -> {
                if (pill.applyPreparation(d) >= 0) {
                    MaidBreakthroughLedger.record(maid, state, stack, 1L, kind);
                }
            });
        }
        if (item instanceof GoldenCoreMaterialItem pill
                && !stack.m_150930_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get())) {
            return new Dose(11, 1, "route " + id, () -> {
                if (pill.applyPreparation(d) >= 0) {
                    MaidBreakthroughLedger.record(maid, state, stack, 1L, kind);
                }
            });
        }
        // The foundation secret is a one-time item: once the flag is set it is never offered
        // again.
        if (item instanceof FoundationSecretItem && !d.isZhujiSecretUsed()) {
            return new Dose(11, 0, "route " + id, () -> {
                d.setZhujiSecretUsed(true);
                MaidBreakthroughLedger.record(maid, state, stack, 1L,
                        MaidBreakthroughLedger.Kind.ROUTE);
            });
        }
        return null;
    }

    /**
     * Shared by the cultivation and route doses so both apply the same three steps in the same
     * order.
     */
    private static void humanEssence(CultivationData d, ItemStack stack, HumanBloodEssenceItem pill) {
        HumanBloodEssenceItem.applyPermanentBenefits(d, pill.rank());
        BloodEssenceRules.grantAgeCultivation(d, stack);
        BloodEssenceRules.grantChance(d, pill.rank());
    }

    /**
     * Builds the dose for an item handed to the maid. Returns null when she is busy or restrained,
     * or when nothing applies. Manual-only items come first, then the automatic rules at full
     * thresholds, then looser fallbacks. Every manual dose has priority 0 and tier 0 unless it
     * comes from dose.
     */
    static Dose manualDose(LivingEntity maid, MaidCultivationState state, ItemStack stack) {
        // Refuses while a meal is already running, so a manual feed cannot overlap an automatic
        // one.
        if (!maid.m_6084_() || maid.m_5803_() || isEating(maid) || maid.m_6117_()
                || MaidCultivationProgression.blocksMeals(maid)
                || state.data().isSoulState() || TimeStasisHandler.isEntityStopped(maid)
                || WaterPrisonHandler.isImprisoned(maid)
                || IceShellRestraintHandler.isRestrained(maid)
                || SoulHookHandler.isActionLocked(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || MaidSpellService.isBusy(maid) || MaidOrdinarySpellCaster.isBusy(maid)) {
            return null;
        }
        CultivationData d = state.data();
        Item item = stack.m_41720_();
        if (item instanceof TechniqueBookItem book
                && MaidTechniqueTeaching.canLearn(state, book.technique())) {
            return new Dose(0, 0, "technique_book",
                    () -> MaidTechniqueTeaching.learn(state, book.technique()));
        }
        if (item instanceof OriginPillItem pill && OriginPillItem.canApply(d)) {
            return new Dose(0, 0, "origin", () -> {
                pill.apply(d, maid.m_217043_());
                InnateOriginHandler.refreshAttributes(maid);
            });
        }
        if (item instanceof LongevityPillItem pill
                && LifespanPillRules.longevityRefusal(d, pill.tier()) == null) {
            return new Dose(0, 0, "longevity",
                    () -> d.tryApplyLongevityPill(pill.tier()));
        }
        if (item instanceof YouthPillItem pill && LifespanPillRules.youthRefusal(d) == null) {
            return new Dose(0, 0, "youth", () -> d.setBoneAge(
                    LifespanPillRules.rejuvenatedBoneAge(d.getBoneAge(), pill.tier())));
        }
        // Always accepted; resets zhenyuan allocations and removes 20 percent of cultivation
        // progress, rounded: 1234 loses round(246.8) = 247 and ends at 987.
        if (item instanceof MarrowCleansingPillItem) {
            return new Dose(0, 0, "marrow", () -> {
                d.marrowResetZhenyuanAllocations();
                d.setCultivationProgress(d.getCultivationProgress()
                        - Math.round(d.getCultivationProgress() * 0.20D));
            });
        }
        // Uses the maid's current lane, so outside PEACE the breakthrough and cultivation items
        // still return null here.
        Context context = new Context(maid, state, lane(maid, state));
        context.manual = true;
        Dose common = dose(context, stack);
        if (common != null) {
            return common;
        }
        // Unlike the automatic rule, a manual Blood Burn pill is taken in any lane, at any tier
        // and at any qi or health, as long as Blood Burn is not already active.
        if (item instanceof BloodBurnPillItem pill
                && !maid.m_21023_(ModEffects.BLOOD_BURN.get())) {
            return new Dose(0, 0, "blood_burn",
                    () -> BloodBurnPillItem.applyToLiving(maid, pill.tier()));
        }
        // Any spirit plant is accepted by hand even when its automatic usefulness check failed.
        if (item instanceof SpiritPlantItem plant) {
            return new Dose(0, 0, "plant",
                    () -> plant.applyFoodEffect(maid.m_9236_(), maid, d));
        }
        // Edible items outside the teldavo_cultivation namespace are accepted as ordinary food:
        // the dose heals by m_38744_ of the food properties, if any, then calls m_41671_ on the
        // stack from m_255036_(1).
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (stack.m_41614_() && key != null
                && !key.m_135827_().equals("teldavo_cultivation")) {
            return new Dose(0, 0, "food", () -> {
                FoodProperties food = stack.getFoodProperties(maid);
                if (food != null) {
                    maid.m_5634_(food.m_38744_());
                }
                stack.m_255036_(1).m_41671_(maid.m_9236_(), maid);
            });
        }
        return null;
    }

    /**
     * Returns true after cancelling the damage event when a Life Creation pill was spent; returns
     * false without changing anything otherwise.
     */
    public static boolean tryLethalSave(LivingDamageEvent event) {
        LivingEntity maid = event.getEntity();
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // Acts only with combat medicine enabled, when f_46443_ is false, and when the incoming
        // amount is at least m_21223_, so 5 damage at 5 counts as lethal while 4.9 does not.
        if (state == null || !state.autoCombatMedicine()
                || maid.m_9236_().f_46443_
                || event.getAmount() < maid.m_21223_()) {
            return false;
        }
        IItemHandler inventory = MaidCultivationAccess.inventory(maid);
        // Slots are tried in order; a slot whose pill the quota refuses is skipped and the search
        // goes on to later slots.
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (inventory.getStackInSlot(i).m_41720_() instanceof LifeCreationPillItem) {
                int slot = i;
                // The real extraction runs inside the quota callback, so the pill is removed only
                // when the quota allows it, and an empty extraction counts as a failure.
                if (!LifeCreationPillQuota.tryConsume(maid,
                        () -> !inventory.extractItem(slot, 1, false).m_41619_())) {
                    continue;
                }
                // Any running meal is cancelled first so the maid does not finish eating after
                // being saved.
                cancel(maid, state, "lethal_save");
                event.setCanceled(true);
                maid.m_21153_(maid.m_21233_());
                // Integer division gives a third of max qi: max 1000 restores 333.
                EquipmentQiRestorationHelper.restore(maid, state.data().getMaxQi() / 3L);
                effect(maid, MobEffects.f_19605_, 200, 1);
                effect(maid, MobEffects.f_19617_, 1200, 1);
                effect(maid, MobEffects.f_19607_, 600, 0);
                maid.m_9236_().m_5594_(null, maid.m_20183_(),
                        SoundEvents.f_11736_, SoundSource.NEUTRAL, 1.0F, 1.2F);
                SmallHeartParticleEmitter.emit(maid, 4.0F);
                log(maid, state, lane(maid, state), "lethal_save");
                MaidCultivationAccess.sync(maid);
                return true;
            }
        }
        return false;
    }

    /**
     * A duration of zero or less adds nothing, which is how tiers without an effect are skipped.
     */
    private static void effect(LivingEntity maid, MobEffect effect, int duration, int amplifier) {
        if (duration > 0) {
            maid.m_7292_(new MobEffectInstance(effect, duration, amplifier));
        }
    }

    /**
     * Logs only the path of the registry key, without the namespace, and "?" when the item has no
     * key.
     */
    private static String itemId(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? "?" : key.m_135815_();
    }

    /**
     * Does nothing unless maid decision logging is enabled in the common config; otherwise stores
     * the line as the maid's last decision and writes it at debug level with the maid's m_20148_
     * and owner.
     */
    static void log(LivingEntity maid, MaidCultivationState state,
                    Lane lane, String message) {
        if (!ModCommonConfig.maidDecisionLogging()) {
            return;
        }
        String line = "lane=" + lane + " " + message;
        MaidBreakthroughLedger.lastDecision(state, line);
        TeldavoCultivationMod.LOGGER.debug("[maid-consume] maid={} owner={} {}",
                maid.m_20148_(), state.owner(), line);
    }
}
