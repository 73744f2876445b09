/*
 * Applies refinement bonuses to combat, healing, mining and per-tick upkeep through Forge event
 * handlers. damage scales hurt amounts by the attacker's offensive bonuses and the victim's
 * resistances. afterDamage, which is public and not an event handler, applies life steal, burn and
 * freeze, and records the attacker's UUID and level in the victim's persistent data. Later damage
 * pulses read that record so they are credited to the attacker. tick clears stale records, pulses
 * frozen entities and applies regen, cleansing and qi regeneration. All bonus values come from
 * RefinementStats snapshots keyed by RefinementBonus.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;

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
     * Persistent-data keys on the victim that link ongoing burn and freeze damage back to the
     * attacker; the burn level key is written inline as a literal.
     */
    private static final String BURN_OWNER = "XxRefinementBurnOwner";
    private static final String ICE_OWNER = "XxRefinementIceOwner";
    private static final String ICE_LEVEL =
            "XxRefinementIceLevel";

    private RefinementCombat() {
    }

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the adjusted amount.
     * Only the server acts, and non-positive damage is ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingHurtEvent event) {
        if (
                event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0.0F
        ) return;

        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        // With no living attacker, as with environmental damage, the offensive block is skipped
        // and only the victim's resistances apply.
        LivingEntity actor =
                source.m_7639_() instanceof LivingEntity living
                        ? living
                        : null;

        boolean spell =
                SpellDamageSourceHelper.isModSpell(source);

        boolean fire =
                SpellDamageSourceHelper.isFireSpell(source)
                || source.m_269533_(DamageTypeTags.f_268745_);

        boolean ice =
                source.m_276093_(DamageTypes.f_268444_)
                || SpellDamageSourceHelper.isIceSpell(source);

        var attack = RefinementStats.snapshot(actor);
        var defense = RefinementStats.snapshot(victim);
        double amount = event.getAmount();

        // Each offensive bonus is a percentage applied as its own multiplier, so they compound.
        // For example, a fire spell with 20 spell damage and 10 fire damage turns 10 into 10 × 1.2
        // × 1.1 = 13.2.
        if (actor != null) {
            if (spell) {
                amount *=
                        1.0D
                        + attack.getOrDefault(
                        RefinementBonus.SPELL_DAMAGE,
                        0.0D
                ) / 100.0D;
            }

            if (fire) {
                amount *=
                        1.0D
                        + attack.getOrDefault(
                        RefinementBonus.FIRE_DAMAGE,
                        0.0D
                ) / 100.0D;
            }

            if (ice) {
                amount *=
                        1.0D
                        + attack.getOrDefault(
                        RefinementBonus.ICE_DAMAGE,
                        0.0D
                ) / 100.0D;
            }

            if (SpellDamageSourceHelper.isLightningSpell(source)) {
                amount *=
                        1.0D
                        + attack.getOrDefault(
                        RefinementBonus.LIGHTNING_DAMAGE,
                        0.0D
                ) / 100.0D;
            }

            if (
                    victim.m_6336_()
                    == MobType.f_21641_
            ) {
                amount *=
                        1.0D
                        + attack.getOrDefault(
                        RefinementBonus.UNDEAD_DAMAGE,
                        0.0D
                ) / 100.0D;
            }

            double critical = attack.getOrDefault(
                    RefinementBonus.CRITICAL,
                    0.0D
            );

            // The critical chance is the CRITICAL percentage capped at 95%, and only direct hits
            // can crit; a crit multiplies the amount by 1.5.
            if (
                    critical > 0.0D
                    && directHit(source)
                    && actor.m_217043_().m_188500_()
                    < Math.min(0.95D, critical / 100.0D)
            ) {
                amount *= 1.5D;
            }
        }

        // Resistances apply whether or not an attacker exists. Each is turned into a multiplier by
        // RefinementStats.reduction, and they compound like the offensive bonuses.
        if (spell) {
            amount *=
                    RefinementStats.reduction(
                            defense.getOrDefault(
                                    RefinementBonus.SPELL_RESIST,
                                    0.0D
                            )
                    );
        }

        if (fire) {
            amount *=
                    RefinementStats.reduction(
                            defense.getOrDefault(
                                    RefinementBonus.FIRE_RESIST,
                                    0.0D
                            )
                    );
        }

        if (ice) {
            amount *=
                    RefinementStats.reduction(
                            defense.getOrDefault(
                                    RefinementBonus.ICE_RESIST,
                                    0.0D
                            )
                    );
        }

        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            amount *=
                    RefinementStats.reduction(
                            defense.getOrDefault(
                                    RefinementBonus.PROJECTILE_RESIST,
                                    0.0D
                            )
                    );
        }

        // Clamps before narrowing so a huge double does not become float infinity.
        event.setAmount(
                (float) Math.min(Float.MAX_VALUE, amount)
        );
    }

    /**
     * Treats two attack damage types and anything tagged as a projectile as a direct hit. This
     * gates crits, life steal, burn and freeze.
     */
    private static boolean directHit(
            DamageSource source
    ) {
        return source.m_276093_(DamageTypes.f_268464_)
               || source.m_276093_(DamageTypes.f_268566_)
               || source.m_269533_(DamageTypeTags.f_268524_);
    }

    /**
     * Runs only for positive damage on a server level, from a living attacker, on a direct hit
     * that SoulStateHandler allows between the two entities.
     */
    public static void afterDamage(
            LivingEntity victim,
            DamageSource source,
            float amount
    ) {
        if (
                amount <= 0.0F
                || !(victim.m_9236_() instanceof ServerLevel level)
                || !(source.m_7639_()
                instanceof LivingEntity actor)
                || !directHit(source)
                || !SoulStateHandler.canOrdinaryAffect(
                actor,
                victim
        )
        ) return;

        var attack = RefinementStats.snapshot(actor);

        // Life steal is capped at 50% and based on the smaller of the damage and the victim's
        // current health. For example, 20 damage against 8 health at 25% heals the attacker 2.
        double steal = Math.min(
                50.0D,
                attack.getOrDefault(
                        RefinementBonus.LIFE_STEAL,
                        0.0D
                )
        );

        if (steal > 0.0D) {
            float recovered = (float) (
                    Math.min(amount, victim.m_21223_())
                    * steal / 100.0D
            );

            actor.m_5634_(recovered);
        }

        // Bonus values are truncated to whole levels; applyBurn ignores levels of 0 or less.
        applyBurn(
                actor,
                victim,
                attack.getOrDefault(
                        RefinementBonus.BURN,
                        0.0D
                ).intValue()
        );

        int freezeLevel = attack.getOrDefault(
                RefinementBonus.FREEZE,
                0.0D
        ).intValue();

        // Freeze is not reapplied while the victim is already frozen, so an existing freeze is not
        // refreshed.
        if (
                freezeLevel > 0
                && !victim.m_21023_(ModEffects.FROZEN.get())
        ) {
            int duration = duration(freezeLevel);

            // Amplifier is level minus one, capped at 254.
            boolean applied = victim.m_7292_(
                    new MobEffectInstance(
                            ModEffects.FROZEN.get(),
                            duration,
                            Math.min(254, freezeLevel - 1)
                    )
            );

            if (applied) {
                IceShellEntity shell =
                        IceShellEntity.createRefinement(
                                level,
                                victim,
                                duration
                        );

                // The owner and level are recorded only if the ice shell actually spawned;
                // otherwise the effect is removed again so no freeze exists without its shell.
                if (level.m_7967_(shell)) {
                    victim.getPersistentData()
                            .m_128362_(
                                    ICE_OWNER,
                                    actor.m_20148_()
                            );

                    victim.getPersistentData()
                            .m_128405_(
                                    ICE_LEVEL,
                                    freezeLevel
                            );
                } else {
                    victim.m_21195_(
                            ModEffects.FROZEN.get()
                    );
                }
            }
        }
    }

    /**
     * Effect length in ticks is 40 plus 20 per level, so level 3 gives 100 ticks. It is computed
     * in long and clamped so very high levels cannot overflow.
     */
    private static int duration(int level) {
        return (int) Math.min(
                Integer.MAX_VALUE,
                40L + level * 20L
        );
    }

    /**
     * Records the attacker and level only when the effect was accepted, then sets the victim on
     * fire for 2 seconds.
     */
    private static void applyBurn(
            LivingEntity actor,
            LivingEntity victim,
            int level
    ) {
        if (level <= 0) return;

        boolean applied = victim.m_7292_(
                new MobEffectInstance(
                        ModEffects.REFINEMENT_BURNING.get(),
                        duration(level),
                        Math.min(254, level - 1)
                )
        );

        if (applied) {
            victim.getPersistentData()
                    .m_128362_(
                            BURN_OWNER,
                            actor.m_20148_()
                    );

            victim.getPersistentData()
                    .m_128405_(
                            "XxRefinementBurnLevel",
                            level
                    );

            victim.m_20254_(2);
        }
    }

    /**
     * Harmful refinement-burn effect that keeps the target alight and deals burn damage once per
     * second, credited to the recorded attacker.
     */
    public static final class BurningEffect
            extends MobEffect {
        public BurningEffect() {
            super(
                    MobEffectCategory.HARMFUL,
                    0xE85A27
            );
        }

        /**
         * Returning true makes the effect tick every game tick.
         */
        @Override
        public boolean m_6584_(
                int duration,
                int amplifier
        ) {
            return true;
        }

        @Override
        public void m_6742_(
                LivingEntity target,
                int amplifier
        ) {
            if (
                    !(target.m_9236_()
                    instanceof ServerLevel)
            ) return;

            // Relighting every tick keeps the fire going for as long as the effect lasts; tick
            // extinguishes it once the effect ends.
            target.m_20254_(2);

            // Damage per pulse is the larger of amplifier + 1 and the stored burn level.
            if (target.f_19797_ % 20 == 0) {
                pulse(
                        target,
                        BURN_OWNER,
                        Math.max(
                                amplifier + 1,
                                target.getPersistentData()
                                        .m_128451_(
                                                "XxRefinementBurnLevel"
                                        )
                        ),
                        false
                );
            }
        }
    }

    /**
     * Deals level damage, minimum 1, credited to the entity whose UUID is stored under ownerKey.
     * Nothing happens if no UUID is stored, the owner is not a loaded living entity, or
     * SoulStateHandler forbids the hit. Ice pulses use an ice-marked spell source and fire pulses
     * use a fire spell source.
     */
    private static void pulse(
            LivingEntity target,
            String ownerKey,
            int level,
            boolean ice
    ) {
        if (
                !(target.m_9236_()
                instanceof ServerLevel level2)
                || !target.getPersistentData()
                .m_128403_(ownerKey)
        ) return;

        Entity owner = level2.m_8791_(
                target.getPersistentData()
                        .m_128342_(ownerKey)
        );

        if (
                !(owner instanceof LivingEntity actor)
                || !SoulStateHandler.canOrdinaryAffect(
                actor,
                target
        )
        ) return;

        DamageSource source = ice
                ? SpellDamageSourceHelper.markIce(
                SpellDamageSourceHelper.directSpell(actor)
        )
                : SpellDamageSourceHelper.fireDirectSpell(
                actor
        );

        target.m_6469_(source, Math.max(1, level));
    }

    @SubscribeEvent
    public static void tick(
            LivingEvent.LivingTickEvent event
    ) {
        var entity = event.getEntity();

        if (entity.m_9236_().f_46443_) return;

        // Burn effect gone but its record still present: the fire is put out and both burn keys
        // are cleared so a later pulse cannot use stale data.
        if (
                !entity.m_21023_(
                        ModEffects.REFINEMENT_BURNING.get()
                )
                && entity.getPersistentData()
                .m_128441_(BURN_OWNER)
        ) {
            entity.m_20095_();
            entity.getPersistentData()
                    .m_128473_(BURN_OWNER);

            entity.getPersistentData()
                    .m_128473_(
                            "XxRefinementBurnLevel"
                    );
        }

        // Custom slot attributes are refreshed every 5 ticks.
        if (entity.f_19797_ % 5 == 0) {
            RefinementAttributeHooks.updateCustomSlots(
                    entity
            );
        }

        // Everything below runs once per second (every 20 ticks).
        if (entity.f_19797_ % 20 != 0) return;

        // Frozen entities take an ice pulse; otherwise any leftover freeze record is cleared.
        if (
                entity.m_21023_(
                        ModEffects.FROZEN.get()
                )
        ) {
            pulse(
                    entity,
                    ICE_OWNER,
                    entity.getPersistentData()
                            .m_128451_(ICE_LEVEL),
                    true
            );
        } else {
            entity.getPersistentData()
                    .m_128473_(ICE_OWNER);

            entity.getPersistentData()
                    .m_128473_(ICE_LEVEL);
        }

        var values = RefinementStats.snapshot(entity);
        if (values.isEmpty()) return;

        double regen = values.getOrDefault(
                RefinementBonus.REGEN,
                0.0D
        );

        // REGEN heals that many health points per second.
        if (regen > 0.0D) {
            entity.m_5634_((float) regen);
        }

        // Every 40 ticks; since 40 is a multiple of 20, this check sits after the once-per-second
        // gate, so cleansing runs every two seconds.
        if (entity.f_19797_ % 40 == 0) {
            cleanse(
                    entity,
                    values.getOrDefault(
                            RefinementBonus.CLEANSING,
                            0.0D
                    )
            );
        }

        // QI_REGEN restores up to 100% of max qi per second, and the fractional remainder carries
        // over between seconds. For example, max qi 50 at 3% gives 1.5, so 1 is restored and 0.5
        // is kept; the next second reaches 2.0 and restores 2.
        double qiPerSecond = Math.min(
                100.0D,
                values.getOrDefault(
                        RefinementBonus.QI_REGEN,
                        0.0D
                )
        );

        if (qiPerSecond > 0.0D) {
            double fraction =
                    entity.getPersistentData()
                            .m_128459_(
                                    "XxRefinementQiFraction"
                            )
                    + EquipmentQiRestorationHelper.maxQi(
                            entity
                    ) * (qiPerSecond / 100.0D);

            long whole = (long) Math.min(
                    Long.MAX_VALUE,
                    fraction
            );

            entity.getPersistentData()
                    .m_128347_(
                            "XxRefinementQiFraction",
                            fraction - whole
                    );

            if (whole > 0L) {
                EquipmentQiRestorationHelper.restore(
                        entity,
                        whole
                );
            }
        }
    }

    @SubscribeEvent
    public static void heal(
            LivingHealEvent event
    ) {
        // HEALING scales every heal by its percentage; 30 turns a 4-point heal into 5.2.
        event.setAmount(
                (float) Math.min(
                        Float.MAX_VALUE,
                        event.getAmount()
                        * (
                                1.0D
                                + RefinementStats.total(
                                event.getEntity(),
                                RefinementBonus.HEALING
                        ) / 100.0D
                        )
                )
        );
    }

    /**
     * Sums MINING over every formal equipment source that is refined and valid, then applies the
     * total once. Two sources of 25 give a 1.5× break speed.
     */
    @SubscribeEvent
    public static void mining(
            PlayerEvent.BreakSpeed event
    ) {
        double bonus = 0.0D;

        for (
                EquipmentLoadoutView.FormalSource source
                : EquipmentLoadoutView
                .allFormalSources(event.getEntity())
        ) {
            if (
                    RefinementData.level(source.stack()) > 0
                    && RefinementStats.valid(source)
            ) {
                bonus += RefinementData.value(
                        source.stack(),
                        RefinementBonus.MINING
                );
            }
        }

        event.setNewSpeed(
                (float) Math.min(
                        Float.MAX_VALUE,
                        event.getNewSpeed()
                        * (1.0D + bonus / 100.0D)
                )
        );
    }

    private static void cleanse(
            LivingEntity entity,
            double value
    ) {
        // Shortens each harmful effect's remaining duration by the reduction multiplier, with a
        // minimum of 1 tick, and keeps its amplifier and display flags. The effect list is copied
        // because re-adding effects changes it during the loop.
        if (value <= 0.0D) return;

        for (
                MobEffectInstance effect
                : new ArrayList<>(
                entity.m_21220_()
        )
        ) {
            if (
                    effect.m_19544_()
                            .m_19483_()
                    != MobEffectCategory.HARMFUL
                    || effect.m_267577_()
            ) continue;

            int duration = Math.max(
                    1,
                    (int) (
                            effect.m_19557_()
                            * RefinementStats
                            .reduction(value)
                    )
            );

            entity.m_147215_(
                    new MobEffectInstance(
                            effect.m_19544_(),
                            duration,
                            effect.m_19564_(),
                            effect.m_19571_(),
                            effect.m_19572_(),
                            effect.m_19575_()
                    ),
                    entity
            );
        }
    }
}
