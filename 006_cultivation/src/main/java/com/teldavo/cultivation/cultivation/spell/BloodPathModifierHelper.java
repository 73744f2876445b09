package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Blood Path modifiers. Equipment, technique, physique and transient state are kept as separate
 * sources and summed into one total.
 */
public final class BloodPathModifierHelper {
    /** Upper bound on Qi cost reduction, so a Blood Path spell never becomes free in Qi. */
    public static final int MAX_QI_COST_REDUCTION_PCT = 80;

    /**
     * Percentage values of one source. {@code qiCostReductionPct} is capped at 80 and
     * {@code healthCostReductionPct} at 100.
     */
    public record Modifier(int damageBonusPct, int qiCostReductionPct, int healthCostReductionPct) {
        /** No bonus and no reduction. */
        public static final Modifier NONE = new Modifier(0, 0);

        /**
         * Two-value form for sources that give no health cost reduction.
         */
        public Modifier(int damageBonusPct, int qiCostReductionPct) {
            this(damageBonusPct, qiCostReductionPct, 0);
        }

        /**
         * Each source is clamped on its own: negatives become 0, Qi reduction is held to 0..80 and
         * health reduction to 0..100.
         */
        public Modifier {
            damageBonusPct = Math.max(0, damageBonusPct);
            qiCostReductionPct = Math.max(0, Math.min(MAX_QI_COST_REDUCTION_PCT, qiCostReductionPct));
            healthCostReductionPct = Math.max(0, Math.min(100, healthCostReductionPct));
        }

        /** Adds two modifiers field by field, clamping each sum to its cap. */
        public Modifier plus(Modifier other) {
            // A null source adds nothing, so a Breakdown with a null field still totals.
            if (other == null) {
                return this;
            }
            // Each sum is capped after adding. Qi reductions of 60 and 30 give 80, not 90. Damage
            // bonus has no cap per source, but the sum stops at 10000.
            return new Modifier(
                Math.min(10_000, damageBonusPct + other.damageBonusPct),
                Math.min(MAX_QI_COST_REDUCTION_PCT, qiCostReductionPct + other.qiCostReductionPct),
                Math.min(100, healthCostReductionPct + other.healthCostReductionPct)
            );
        }
    }

    /** Diagnostic breakdown whose total is exactly what {@link #resolve(LivingEntity)} returns. */
    public record Breakdown(Modifier equipment, Modifier technique, Modifier physique, Modifier state) {
        /**
         * All values are non-negative and every cap is a min on a sum. The stepwise clamping
         * therefore equals clamping the full sum once, and the order of sources does not matter.
         */
        public Modifier total() {
            return Modifier.NONE
                .plus(equipment)
                .plus(technique)
                .plus(physique)
                .plus(state);
        }
    }

    /** A carried Blood Path weapon together with its stack. */
    public record HeldBlade(ItemStack stack, BloodthirstBladeItem item) {}

    private BloodPathModifierHelper() {
    }

    /** Returns the sum of all four Blood Path modifier sources. */
    public static Modifier resolve(LivingEntity entity) {
        // Goes through the breakdown so this total always matches what resolveBreakdown reports.
        return resolveBreakdown(entity).total();
    }

    /** Returns the four independent Blood Path modifier sources at this instant. */
    public static Breakdown resolveBreakdown(@Nullable LivingEntity entity) {
        // Only the highest-tier blade in either hand counts. A second blade adds nothing.
        HeldBlade held = strongestHeldBlade(entity);
        Modifier equipment = held == null
            ? Modifier.NONE
            : new Modifier(
                held.item().bloodSpellDamageBonusPct(held.stack()),
                held.item().bloodSpellQiReductionPct(held.stack())
            );
        Technique equipped = equippedTechnique(entity);
        // A null technique is mapped to FRAGMENT because switching on null throws. FRAGMENT falls
        // to the default and gives no modifier.
        Modifier technique = switch (equipped == null ? Technique.FRAGMENT : equipped) {
            case EVERGREEN_BLOOD_ART -> new Modifier(5, 0);
            case BLOOD_IGNITION_ART -> new Modifier(0, 0, 50);
            case ASURA_BLOOD_CODEX -> new Modifier(10, 10);
            case BLOODTHIRST_DEMON_ART -> new Modifier(20, 20);
            default -> Modifier.NONE;
        };
        // Only these two physiques contribute. Every other physique, including the MORTAL_BODY
        // fallback, gives NONE.
        Physique resolvedPhysique = physiqueOf(entity);
        Modifier physique = resolvedPhysique == Physique.BLOOD_FIEND_BODY
            ? new Modifier(20, 20)
            : resolvedPhysique == Physique.IMMORTAL_BLOOD_BODY
                ? new Modifier(10, 0)
                : Modifier.NONE;

        int stateDamage = 0;
        // Kill intent stacks count only while BLOODTHIRST_DEMON_ART is equipped, at 4% each. For
        // example, 5 stacks give 20.
        if (equipped == Technique.BLOODTHIRST_DEMON_ART) {
            stateDamage += BloodCultivationArtHandler.killIntentStacks(entity) * 4;
        }
        MyriadBloodReversionEntity domain = Blood03DomainHandler.activeMyriad(entity);
        // Adds 10 when the domain and the entity share m_9236_() and m_20182_() lies inside the
        // domain. activeDomainDamageMultiplier runs the same test but returns its own separate
        // factor.
        if (domain != null
            && domain.m_9236_() == entity.m_9236_()
            && Blood03DomainHandler.isInsideMyriad(domain, entity.m_20182_())) {
            stateDamage += 10;
        }
        // NONE when no state applies, so the breakdown shows no state entry.
        Modifier state = stateDamage == 0 ? Modifier.NONE : new Modifier(stateDamage, 0);
        return new Breakdown(equipment, technique, physique, state);
    }

    /** Damage multiplier for a Blood Path spell; other spells get 1.0. */
    public static double damageMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) {
            return 1.0;
        }
        // A total bonus of 35 gives 1.35.
        return 1.0 + resolve(entity).damageBonusPct() / 100.0;
    }

    /** 10% bonus for a Blood Path spell while the caster stands inside its active Myriad domain. */
    public static double activeDomainDamageMultiplier(LivingEntity entity, Spell spell) {
        // Null entity, null spell or a non-Blood spell gives 1.0 before any domain lookup.
        if (entity == null || spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) {
            return 1.0;
        }
        MyriadBloodReversionEntity domain = Blood03DomainHandler.activeMyriad(entity);
        return domain != null
            && domain.m_9236_() == entity.m_9236_()
            && Blood03DomainHandler.isInsideMyriad(domain, entity.m_20182_()) ? 1.1 : 1.0;
    }

    /** Qi multiplier after all reductions, never below 0.2. */
    public static double qiCostMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) {
            return 1.0;
        }
        // The 0.2 floor matches the 80% cap on Qi reduction. A reduction of 30 gives 0.7.
        return Math.max(0.2, 1.0 - resolve(entity).qiCostReductionPct() / 100.0);
    }

    /** Damage multiplier from the equipment source alone. */
    public static double equipmentDamageMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) {
            return 1.0;
        }
        // Ignores the technique, physique and state sources.
        return 1.0 + resolveBreakdown(entity).equipment().damageBonusPct() / 100.0;
    }

    /** Health cost after the health cost reduction; invalid or non-positive costs become 0. */
    public static float healthCost(LivingEntity entity, Spell spell, float baseCost) {
        // NaN, infinite, zero or negative costs return 0 for every spell, before the path check.
        if (!Float.isFinite(baseCost) || baseCost <= 0.0F) {
            return 0.0F;
        }
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) {
            return baseCost;
        }
        // BLOOD_IGNITION_ART alone (50) turns a base of 6 into 3. A reduction of 100 makes the
        // cost 0.
        double multiplier = Math.max(0.0, 1.0 - resolve(entity).healthCostReductionPct() / 100.0);
        return (float) (baseCost * multiplier);
    }

    /** Health the caster must exceed to pay: twice the reduced health cost. */
    public static float minimumHealthExclusive(LivingEntity entity, Spell spell, float baseCost) {
        // A reduced cost of 3 gives 6, so the caster needs more than 6 health.
        return healthCost(entity, spell, baseCost) * 2.0F;
    }

    /** The cheapest non-zero Qi debit for a Blood Path spell after the maximum reduction. */
    public static long minimumQiCost(Spell spell, long baseCost) {
        // Uses the same 0.2 floor, rounded up and never below 1. A base of 7 gives ceil(1.4) = 2,
        // and a base of 1 gives 1. A non-positive base or a non-Blood spell gives 0.
        return baseCost > 0L
            && spell != null
            && spell.hasPath(SpellPath.BLOOD_PATH)
                ? Math.max(1L, (long) Math.ceil(baseCost * 0.2))
                : 0L;
    }

    /** Strongest Blood Path weapon in either hand by tier. */
    public static HeldBlade strongestHeldBlade(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        HeldBlade main = asBlade(entity.m_21205_());
        HeldBlade off = asBlade(entity.m_21206_());
        return strongest(main, off);
    }

    /** Strongest held blade, also considering the natal sword when ordinary equipment is allowed. */
    public static HeldBlade strongestBloodBankBlade(@Nullable LivingEntity entity) {
        HeldBlade held = strongestHeldBlade(entity);
        // When ordinary equipment is not allowed, the natal sword is not considered.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(entity)) {
            return held;
        }
        // On a tier tie the held blade wins, because strongest keeps its first argument.
        return strongest(held, asBlade(WeaponBonusHelper.natalSwordFor(entity)));
    }

    /** Strongest held blade whose stored blood alone covers the required amount. */
    public static HeldBlade strongestHeldBladeThatCanPay(LivingEntity entity, double requiredBlood) {
        // Rejects null entities and NaN, infinite or negative amounts. Zero is accepted.
        if (entity == null || !Double.isFinite(requiredBlood) || requiredBlood < 0.0) {
            return null;
        }
        HeldBlade main = asBlade(entity.m_21205_());
        HeldBlade off = asBlade(entity.m_21206_());
        // Each blade must cover the whole amount alone; blood is not pooled across hands. The 1e-6
        // tolerance keeps rounding error from rejecting an exact match.
        if (main != null && main.item().bloodValue(main.stack()) + 1.0e-6 < requiredBlood) {
            main = null;
        }
        if (off != null && off.item().bloodValue(off.stack()) + 1.0e-6 < requiredBlood) {
            off = null;
        }
        return strongest(main, off);
    }

    private static HeldBlade strongest(HeldBlade main, HeldBlade off) {
        if (main == null) {
            return off;
        }
        if (off == null) {
            return main;
        }
        // Off wins only with a strictly higher tier ordinal, so ties go to main. Strength follows
        // the tier declaration order.
        return off.item().tier().ordinal() > main.item().tier().ordinal() ? off : main;
    }

    private static HeldBlade asBlade(ItemStack stack) {
        // Null stacks, empty stacks (m_41619_()) and items that are not BloodthirstBladeItem give
        // null.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BloodthirstBladeItem blade)) {
            return null;
        }
        return new HeldBlade(stack, blade);
    }

    /** Player-owned or NPC-owned technique; other entities have none. */
    @Nullable
    public static Technique equippedTechnique(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return TechniqueBonusHelper.equippedOf(player);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Technique.byId(npc.getTechniqueId());
        }
        return null;
    }

    /**
     * Other entities, and NPCs with no physique, count as MORTAL_BODY.
     */
    private static Physique physiqueOf(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return PhysiqueBonusHelper.physiqueOf(player);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            Physique physique = npc.getPhysique();
            return physique == null ? Physique.MORTAL_BODY : physique;
        }
        return Physique.MORTAL_BODY;
    }
}
