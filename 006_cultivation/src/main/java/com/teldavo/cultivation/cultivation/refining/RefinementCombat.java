/*
 * Adjusts combat numbers using refinement bonuses from the attacker's and defender's gear, and
 * runs the burn and freeze statuses those bonuses grant. The hurt handler first scales incoming
 * damage up by the actor's summed offense percentages, then down by each of the victim's matching
 * resists. afterDamage is given the final amount and applies life steal, burn and freeze. It
 * records the owner's UUID, the rank and a curve marker in the victim's persistent data. The
 * burning effect and the tick handler read those keys to deal pulse damage as the owner, and clear
 * them once the effect is gone; heal and break-speed events get percentage boosts from the same
 * stats.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.EnumMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RefinementCombat {
    /**
     * Boolean markers set once a burn, freeze or shell is on the current rank and duration curve;
     * migrateStatus and migrateLegacyShell skip anything already marked.
     */
    private static final String BURN_VERSION = "RefinementBurnCurve114";
    private static final String ICE_VERSION = "RefinementIceCurve114";
    private static final String SHELL_VERSION = "RefinementShellCurve114";
    /**
     * Persistent-data keys on the victim: the owner's UUID for each status and the freeze rank;
     * the burn rank uses an inline literal key instead.
     */
    private static final String BURN_OWNER = "XxRefinementBurnOwner";
    private static final String ICE_OWNER = "XxRefinementIceOwner";
    private static final String ICE_LEVEL = "XxRefinementIceLevel";

    private RefinementCombat() {
    }

    /**
     * Runs at HIGH priority so the refined amount is set before normal-priority listeners read it.
     * All matching offense percentages are summed into one multiplier, while each matching resist
     * multiplies on its own. Example: a fire spell with 20% fire damage and 10% spell damage turns
     * 10 into 10 × 1.3 = 13 before resists.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        // The actor counts only when the causing entity is living; without one no offense bonus
        // applies, but resists still do.
        LivingEntity actor = source.m_7639_() instanceof LivingEntity living ? living : null;
        boolean spell = SpellDamageSourceHelper.isModSpell(source);
        boolean fire = SpellDamageSourceHelper.isFireSpell(source) || source.m_269533_(DamageTypeTags.f_268745_);
        boolean ice = source.m_276093_(DamageTypes.f_268444_) || SpellDamageSourceHelper.isIceSpell(source);
        EnumMap<RefinementBonus, Double> attackStats = RefinementStats.snapshot(actor);
        EnumMap<RefinementBonus, Double> defenseStats = RefinementStats.snapshot(victim);
        double value = event.getAmount();
        if (actor != null && !SpellDamageSourceHelper.isBodyArt(source)) {
            double offense = 0.0;
            if (spell && !SpellDamageSourceHelper.isBodyArt(source)) {
                offense += attackStats.getOrDefault(RefinementBonus.SPELL_DAMAGE, 0.0);
            }
            if (fire) {
                offense += attackStats.getOrDefault(RefinementBonus.FIRE_DAMAGE, 0.0);
            }
            if (ice) {
                offense += attackStats.getOrDefault(RefinementBonus.ICE_DAMAGE, 0.0);
            }
            if (SpellDamageSourceHelper.isLightningSpell(source)) {
                offense += attackStats.getOrDefault(RefinementBonus.LIGHTNING_DAMAGE, 0.0);
            }
            if (spell) {
                double demonic = SpellDamageSourceHelper.isDemonicPath(source)
                    ? attackStats.getOrDefault(RefinementBonus.DEMONIC_DAMAGE, 0.0)
                    : 0.0;
                double soul = SpellDamageSourceHelper.isSoulPath(source)
                    ? attackStats.getOrDefault(RefinementBonus.SOUL_DAMAGE, 0.0)
                    : 0.0;
                // Demonic and soul bonuses don't stack: when a spell carries both paths, only the
                // larger of the two is added.
                offense += Math.max(demonic, soul);
            }
            // This bonus depends on the victim's mob type rather than on the damage source.
            if (victim.m_6336_() == MobType.f_21641_) {
                offense += attackStats.getOrDefault(RefinementBonus.UNDEAD_DAMAGE, 0.0);
            }
            // Offense is in percent, so a total of 30 becomes a ×1.3 multiplier.
            value *= 1.0 + offense / 100.0;
        }
        // Sources for which JiangshiDrainDamage.bypasses is true skip only the spell resist; the
        // fire, ice and projectile resists still apply.
        if (spell && !JiangshiDrainDamage.bypasses(source)) {
            value *= RefinementStats.reduction(defenseStats.getOrDefault(RefinementBonus.SPELL_RESIST, 0.0));
        }
        if (fire) {
            value *= RefinementStats.reduction(defenseStats.getOrDefault(RefinementBonus.FIRE_RESIST, 0.0));
        }
        if (ice) {
            value *= RefinementStats.reduction(defenseStats.getOrDefault(RefinementBonus.ICE_RESIST, 0.0));
        }
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            value *= RefinementStats.reduction(defenseStats.getOrDefault(RefinementBonus.PROJECTILE_RESIST, 0.0));
        }
        // Clamped so that a huge double doesn't become infinity on the narrowing cast.
        event.setAmount((float) Math.min(Float.MAX_VALUE, value));
    }

    /**
     * Gate for afterDamage: only these two damage types, or anything with the projectile tag,
     * count as a hit that can steal life or apply statuses.
     */
    private static boolean directHit(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_269533_(DamageTypeTags.f_268524_);
    }

    /**
     * Burn is applied before the freeze checks, so it still lands when the freeze is skipped or
     * refused.
     */
    public static void afterDamage(LivingEntity victim, DamageSource source, float amount) {
        if (amount <= 0.0F || !(victim.m_9236_() instanceof ServerLevel level) || !(source.m_7639_() instanceof LivingEntity actor)
            || !directHit(source) || !SoulStateHandler.canOrdinaryAffect(actor, victim)) {
            return;
        }
        EnumMap<RefinementBonus, Double> attackStats = RefinementStats.snapshot(actor);
        // Life steal is capped at 50% and bounded by victim.m_21223_(): an amount of 12 against a
        // value of 5 at 30% heals 5 × 0.3 = 1.5.
        double steal = Math.min(50.0, attackStats.getOrDefault(RefinementBonus.LIFE_STEAL, 0.0));
        if (steal > 0.0) {
            actor.m_5634_((float) (Math.min(amount, victim.m_21223_()) * steal / 100.0));
        }
        applyBurn(actor, victim, attackStats.getOrDefault(RefinementBonus.BURN, 0.0).intValue());
        int ice = attackStats.getOrDefault(RefinementBonus.FREEZE, 0.0).intValue();
        // A victim that already has FROZEN is not refrozen, so the active shell and the recorded
        // owner stay in place.
        if (ice <= 0 || victim.m_21023_(ModEffects.FROZEN.get()) || ImmortalBodyEffects.refuses(victim, actor)) {
            return;
        }
        int duration = duration(ice);
        // The amplifier is rank − 1, capped at 254; if the effect is refused, no shell is spawned
        // and no keys are written.
        if (!victim.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), duration, Math.min(254, ice - 1)))) {
            return;
        }
        IceShellEntity shell = IceShellEntity.createRefinement(level, victim, duration).withController(actor);
        // Owner, rank and marker are written only after the shell spawns, so pulse and
        // migrateStatus find a complete record.
        if (level.m_7967_(shell)) {
            victim.getPersistentData().m_128362_(ICE_OWNER, actor.m_20148_());
            victim.getPersistentData().m_128405_(ICE_LEVEL, ice);
            victim.getPersistentData().m_128379_(ICE_VERSION, true);
        } else {
            // The shell could not be spawned, so the freeze is undone.
            victim.m_21195_(ModEffects.FROZEN.get());
        }
    }

    /**
     * Status length in ticks is 40 plus 20 per rank, so rank 3 gives 100; long arithmetic keeps
     * large ranks from wrapping before the clamp.
     */
    private static int duration(int rank) {
        return (int) Math.min(Integer.MAX_VALUE, 40L + rank * 20L);
    }

    private static void applyBurn(LivingEntity actor, LivingEntity victim, int rank) {
        if (rank <= 0) {
            return;
        }
        // Burn uses the same duration curve as freeze and goes through ImmortalBodyEffects.add,
        // which can refuse it; the keys are written only when it returns true.
        MobEffectInstance applied = new MobEffectInstance(ModEffects.REFINEMENT_BURNING.get(), duration(rank), Math.min(254, rank - 1));
        if (!ImmortalBodyEffects.add(victim, applied, actor)) {
            return;
        }
        victim.getPersistentData().m_128362_(BURN_OWNER, actor.m_20148_());
        victim.getPersistentData().m_128405_("XxRefinementBurnLevel", rank);
        victim.getPersistentData().m_128379_(BURN_VERSION, true);
        victim.m_20254_(2);
    }

    /**
     * The burning status: m_6742_ re-calls m_20254_(2) on every call. Every 20th tick it deals the
     * stored burn rank as damage through pulse, using the recorded burn owner.
     */
    public static final class BurningEffect extends MobEffect {
        public BurningEffect() {
            super(MobEffectCategory.HARMFUL, 0xe85a27);
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            return true;
        }

        @Override
        public void m_6742_(LivingEntity target, int amplifier) {
            if (!(target.m_9236_() instanceof ServerLevel)) {
                return;
            }
            // Only the burn record is migrated here; the tick handler migrates the ice record.
            migrateStatus(target, false);
            target.m_20254_(2);
            if (target.f_19797_ % 20 == 0) {
                pulse(target, BURN_OWNER, target.getPersistentData().m_128451_("XxRefinementBurnLevel"), false);
            }
        }
    }

    /**
     * Deals max(1, rank) damage with a source built from the recorded owner. It does nothing when
     * the owner key is missing, when the UUID lookup yields no LivingEntity, or when
     * SoulStateHandler forbids it.
     */
    private static void pulse(LivingEntity target, String ownerKey, int rank, boolean ice) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !target.getPersistentData().m_128403_(ownerKey)) {
            return;
        }
        Entity controller = level.m_8791_(target.getPersistentData().m_128342_(ownerKey));
        if (!(controller instanceof LivingEntity owner) || !SoulStateHandler.canOrdinaryAffect(owner, target)) {
            return;
        }
        // Freeze pulses use a direct spell marked as ice and treasure; burn pulses use a fire
        // direct spell marked as treasure.
        DamageSource source = ice
            ? SpellDamageSourceHelper.markTreasure(SpellDamageSourceHelper.markIce(SpellDamageSourceHelper.directSpell(owner)))
            : SpellDamageSourceHelper.markTreasure(SpellDamageSourceHelper.fireDirectSpell(owner));
        target.m_6469_(source, Math.max(1, rank));
    }

    /**
     * Per-tick bookkeeping in a fixed order. After the ice migration it strips stale burn keys and
     * refreshes custom slots every 5 ticks. Then, once per 20 ticks, it pulses or clears the
     * freeze and applies regeneration, qi regeneration and, every 40 ticks, cleansing.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        migrateStatus(entity, true);
        // The keys outlive the effect, so once the effect is gone this calls m_20095_ and drops
        // all three; the BURN_OWNER check keeps this from running on entities that were never
        // burned.
        if (!entity.m_21023_(ModEffects.REFINEMENT_BURNING.get())
            && entity.getPersistentData().m_128441_(BURN_OWNER)) {
            entity.m_20095_();
            entity.getPersistentData().m_128473_(BURN_OWNER);
            entity.getPersistentData().m_128473_("XxRefinementBurnLevel");
            entity.getPersistentData().m_128473_(BURN_VERSION);
        }
        if (entity.f_19797_ % 5 == 0) {
            RefinementAttributeHooks.updateCustomSlots(entity);
        }
        if (entity.f_19797_ % 20 != 0) {
            return;
        }
        if (entity.m_21023_(ModEffects.FROZEN.get())) {
            pulse(entity, ICE_OWNER, entity.getPersistentData().m_128451_(ICE_LEVEL), true);
        } else {
            entity.getPersistentData().m_128473_(ICE_OWNER);
            entity.getPersistentData().m_128473_(ICE_LEVEL);
            entity.getPersistentData().m_128473_(ICE_VERSION);
        }
        EnumMap<RefinementBonus, Double> stats = RefinementStats.snapshot(entity);
        // Entities without refinement stats skip regen, cleansing and qi; the freeze pulse above
        // has already run.
        if (stats.isEmpty()) {
            return;
        }
        double regen = stats.getOrDefault(RefinementBonus.REGEN, 0.0);
        if (regen > 0.0) {
            entity.m_5634_((float) regen);
        }
        if (entity.f_19797_ % 40 == 0) {
            cleanse(entity, stats.getOrDefault(RefinementBonus.CLEANSING, 0.0));
        }
        // QI_REGEN is a percentage of maximum qi per pulse, capped at 100. Example: 0.5% of 300
        // adds 1.5 credit, so 1 point is restored and 0.5 is carried over.
        double qi = Math.min(100.0, stats.getOrDefault(RefinementBonus.QI_REGEN, 0.0));
        if (qi > 0.0) {
            // Fractional qi is carried over between pulses until a whole point is available.
            double credit = entity.getPersistentData().m_128459_("XxRefinementQiFraction")
                + EquipmentQiRestorationHelper.maxQi(entity) * (qi / 100.0);
            long amount = (long) Math.min(Long.MAX_VALUE, credit);
            entity.getPersistentData().m_128347_("XxRefinementQiFraction", credit - amount);
            if (amount > 0L) {
                EquipmentQiRestorationHelper.restore(entity, amount);
            }
        }
    }

    // Rescales an effect applied under the older curve to the current rank and duration, once.
    private static void migrateStatus(LivingEntity target, boolean ice) {
        CompoundTag tag = target.getPersistentData();
        String version = ice ? ICE_VERSION : BURN_VERSION;
        String key = ice ? ICE_LEVEL : "XxRefinementBurnLevel";
        String owner = ice ? ICE_OWNER : BURN_OWNER;
        MobEffectInstance effect = target.m_21124_(ice ? ModEffects.FROZEN.get() : ModEffects.REFINEMENT_BURNING.get());
        // Needs the effect, an owner record and no marker. The rank comes from the larger of
        // amplifier + 1 and the stored rank, fed through infusionRank.
        if (effect == null || !tag.m_128403_(owner) || tag.m_128471_(version)) {
            return;
        }
        int rank = (int) RefinementData.infusionRank(Math.max(effect.m_19564_() + 1, tag.m_128451_(key)));
        // When m_267577_ is true the effect gets the full curve duration; otherwise it keeps the
        // shorter of its remaining time and the new duration, so migration never extends it.
        int remaining = effect.m_267577_() ? duration(rank) : Math.min(effect.m_19557_(), duration(rank));
        tag.m_128405_(key, rank);
        tag.m_128379_(version, true);
        // The replacement keeps the effect type and its three flags, and the target is passed as
        // its own source.
        target.m_147215_(new MobEffectInstance(
            effect.m_19544_(),
            remaining,
            Math.max(0, rank - 1),
            effect.m_19571_(),
            effect.m_19572_(),
            effect.m_19575_()
        ), target);
    }

    /**
     * Applies only to ice-lance shells without SHELL_VERSION whose controller's UUID matches
     * ICE_OWNER. It migrates the freeze first, so the shell is shortened to the updated rank's
     * duration.
     */
    public static void migrateLegacyShell(IceShellEntity shell, LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        if (!shell.isIceLanceShell() || shell.getPersistentData().m_128471_(SHELL_VERSION)
            || !tag.m_128403_(ICE_OWNER) || shell.controller() == null
            || !tag.m_128342_(ICE_OWNER).equals(shell.controller().m_20148_())) {
            return;
        }
        migrateStatus(target, true);
        shell.shortenRemainingForRefinement(duration(tag.m_128451_(ICE_LEVEL)));
        shell.getPersistentData().m_128379_(SHELL_VERSION, true);
    }

    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        // HEALING adds a percentage to every heal: 20% turns a 5-point heal into 6.
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * (1.0 + RefinementStats.total(event.getEntity(), RefinementBonus.HEALING) / 100.0)));
    }

    @SubscribeEvent
    public static void mining(PlayerEvent.BreakSpeed event) {
        double bonus = 0.0;
        // Sums MINING over formal sources with at least one refinement level that pass
        // RefinementStats.valid; 15 plus 10 gives ×1.25 speed.
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(event.getEntity())) {
            if (RefinementData.level(source.stack()) > 0 && RefinementStats.valid(source)) {
                bonus += RefinementData.value(source.stack(), RefinementBonus.MINING);
            }
        }
        event.setNewSpeed((float) Math.min(Float.MAX_VALUE, event.getNewSpeed() * (1.0 + bonus / 100.0)));
    }

    private static void cleanse(LivingEntity entity, double reduction) {
        if (reduction <= 0.0) {
            return;
        }
        // Iterates a copy because the loop re-adds effects to the entity while walking them.
        for (MobEffectInstance effect : new ArrayList<>(entity.m_21220_())) {
            // Only harmful effects are shortened; those for which m_267577_ is true are left
            // alone.
            if (effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL || effect.m_267577_()) {
                continue;
            }
            // Duration shrinks by the CLEANSING reduction factor but never below one tick, and the
            // amplifier is kept.
            int duration = Math.max(1, (int) (effect.m_19557_() * RefinementStats.reduction(reduction)));
            entity.m_147215_(new MobEffectInstance(
                effect.m_19544_(),
                duration,
                effect.m_19564_(),
                effect.m_19571_(),
                effect.m_19572_(),
                effect.m_19575_()
            ), entity);
        }
    }
}
