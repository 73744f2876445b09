/*
 * Gathers blood-path spell modifiers for a caster from four sources: the held blood blade, the
 * equipped technique, the physique, and live state such as kill-intent stacks or standing inside
 * an active domain. It turns the summed result into damage, qi-cost and health-cost multipliers.
 * Modifier clamps every field when built and when added; Breakdown keeps the four parts separate
 * so equipment can be queried alone. The multiplier and cost methods return neutral values for
 * spells without the BLOOD_PATH path. Each query recomputes the breakdown, and nothing is cached.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Centralizes the blood-path spell modifiers. */
public final class BloodPathModifierHelper {
    /**
     * Cap on the total qi-cost reduction; because of it, the qi multiplier can fall no lower than
     * 0.20.
     */
    public static final int MAX_QI_COST_REDUCTION_PCT = 80;

    /**
     * A modifier quantity whose unit is intentional:
     * - damageBonusPct: percentage points added to the damage multiplier;
     * - qiCostReductionPct: percentage points taken off the qi cost;
     * - healthCostReductionPct: percentage points of the health deduction waived.
     */
    public record Modifier(int damageBonusPct, int qiCostReductionPct,
                           int healthCostReductionPct) {
        public static final Modifier NONE = new Modifier(0, 0, 0);

        /** Two-field constructor: no health-cost reduction. */
        public Modifier(int damageBonusPct, int qiCostReductionPct) {
            this(damageBonusPct, qiCostReductionPct, 0);
        }

        /**
         * Clamps on every construction: damage is only floored at 0, qi reduction is held to
         * 0..80, and health reduction to 0..100.
         */
        public Modifier {
            damageBonusPct = Math.max(0, damageBonusPct);
            qiCostReductionPct = Math.max(0, Math.min(MAX_QI_COST_REDUCTION_PCT, qiCostReductionPct));
            healthCostReductionPct = Math.max(0, Math.min(100, healthCostReductionPct));
        }

        /**
         * A null operand is ignored. Each part is already non-negative, so capping each running
         * sum gives the same result as capping the grand total, and the order of plus calls does
         * not change it. Damage stops at 10,000.
         */
        public Modifier plus(Modifier other) {
            if (other == null) return this;
            return new Modifier(
                    Math.min(10_000, damageBonusPct + other.damageBonusPct),
                    Math.min(MAX_QI_COST_REDUCTION_PCT, qiCostReductionPct + other.qiCostReductionPct),
                    Math.min(100, healthCostReductionPct + other.healthCostReductionPct));
        }
    }

    public record Breakdown(
            Modifier equipment,
            Modifier technique,
            Modifier physique,
            Modifier state) {
        /**
         * Example: Bloodthirst Demon Art (20, 20) plus Blood Fiend Body (20, 20) plus a blade
         * giving 50 qi reduction sum to 90 qi reduction, which is capped at 80.
         */
        public Modifier total() {
            return Modifier.NONE
                    .plus(equipment)
                    .plus(technique)
                    .plus(physique)
                    .plus(state);
        }
    }

    public record HeldBlade(ItemStack stack, BloodthirstBladeItem item) {}

    private BloodPathModifierHelper() {}

    public static Modifier resolve(LivingEntity entity) {
        return resolveBreakdown(entity).total();
    }

    public static Breakdown resolveBreakdown(@Nullable LivingEntity entity) {
        // Equipment uses only the stronger of the two held blades, never both, and its health
        // reduction is always 0.
        HeldBlade held = strongestHeldBlade(entity);
        Modifier equipment = held == null
                ? Modifier.NONE
                : new Modifier(held.item().bloodSpellDamageBonusPct(), held.item().bloodSpellQiReductionPct());
        Technique techniqueEnum = equippedTechnique(entity);
        // No technique is treated as FRAGMENT, which has no case of its own and so gets NONE.
        Modifier technique = switch (techniqueEnum == null ? Technique.FRAGMENT : techniqueEnum) {
            case EVERGREEN_BLOOD_ART -> new Modifier(5, 0);
            case BLOOD_IGNITION_ART -> new Modifier(0, 0, 50);
            case ASURA_BLOOD_CODEX -> new Modifier(10, 10);
            case BLOODTHIRST_DEMON_ART -> new Modifier(20, 20);
            default -> Modifier.NONE;
        };
        Physique physiqueEnum = physiqueOf(entity);
        Modifier physique = physiqueEnum == Physique.BLOOD_FIEND_BODY
                ? new Modifier(20, 20)
                : physiqueEnum == Physique.IMMORTAL_BLOOD_BODY ? new Modifier(10, 0) : Modifier.NONE;
        int stateDamage = 0;
        if (techniqueEnum == Technique.BLOODTHIRST_DEMON_ART) {
            // Kill-intent stacks count only under Bloodthirst Demon Art, at 4 points each: 3
            // stacks add 12.
            stateDamage += BloodCultivationArtHandler.killIntentStacks(entity) * 4;
        }
        MyriadBloodReversionEntity domain = Blood03DomainHandler.activeMyriad(entity);
        // The domain bonus requires the domain to be in the same level as the caster and the
        // caster's position to be inside it; it adds 10 points.
        if (domain != null && domain.m_9236_() == entity.m_9236_()
                && Blood03DomainHandler.isInsideMyriad(domain, entity.m_20182_())) {
            stateDamage += 10;
        }
        // State adds damage only and never reduces qi or health cost.
        Modifier state = stateDamage == 0 ? Modifier.NONE : new Modifier(stateDamage, 0);
        return new Breakdown(equipment, technique, physique, state);
    }

    public static double damageMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return 1.0D;
        // Example: a total bonus of 35 gives a multiplier of 1.35.
        return 1.0D + resolve(entity).damageBonusPct() / 100.0D;
    }

    /**
     * Uses the same same-level and inside-domain test as the state bonus, but as a separate flat
     * factor of 1.10 that is not part of resolve().
     */
    public static double activeDomainDamageMultiplier(LivingEntity entity, Spell spell) {
        if (entity == null || spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return 1.0D;
        MyriadBloodReversionEntity domain = Blood03DomainHandler.activeMyriad(entity);
        return domain != null && domain.m_9236_() == entity.m_9236_()
                && Blood03DomainHandler.isInsideMyriad(domain, entity.m_20182_()) ? 1.10D : 1.0D;
    }

    public static double qiCostMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return 1.0D;
        // The 0.20 floor matches the 80 cap; a reduction of 40 gives 0.60.
        return Math.max(0.20D, 1.0D - resolve(entity).qiCostReductionPct() / 100.0D);
    }

    public static double equipmentDamageMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return 1.0D;
        // Counts only the blade's bonus and ignores technique, physique and state.
        return 1.0D + resolveBreakdown(entity).equipment().damageBonusPct() / 100.0D;
    }

    /**
     * Health cost of a blood-path spell after the health-cost reduction is applied;
     * other spells pay the base cost unchanged.
     */
    public static float healthCost(LivingEntity entity, Spell spell, float baseHearts) {
        // A NaN, infinite, zero or negative base costs nothing, for every spell.
        if (!Float.isFinite(baseHearts) || baseHearts <= 0.0F) return 0.0F;
        if (spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return baseHearts;
        // Example: Blood Ignition Art waives 50, so a base of 4 hearts costs 2.
        double reduction = Math.max(0.0D, 1.0D - resolve(entity).healthCostReductionPct() / 100.0D);
        return (float) (baseHearts * reduction);
    }

    /**
     * Exclusive lower bound on the caster's health: twice the (reduced) health cost.
     */
    public static float minimumHealthExclusive(LivingEntity entity, Spell spell, float baseHearts) {
        // Example: a reduced cost of 2 means the caster's health must be above 4.
        return healthCost(entity, spell, baseHearts) * 2.0F;
    }

    /** Final guard: reductions can never reduce a positive cost to zero. */
    public static long minimumQiCost(Spell spell, long finalCost) {
        // Non-blood spells and non-positive costs get no floor and return 0. Otherwise the floor
        // is 20% rounded up and never below 1: a cost of 7 gives ceil(1.4) = 2.
        if (finalCost <= 0L || spell == null || !spell.hasPath(SpellPath.BLOOD_PATH)) return 0L;
        return Math.max(1L, (long) Math.ceil(finalCost * 0.20D));
    }

    public static HeldBlade strongestHeldBlade(LivingEntity entity) {
        if (entity == null) return null;
        HeldBlade main = asBlade(entity.m_21205_());
        HeldBlade off = asBlade(entity.m_21206_());
        return strongest(main, off);
    }

    /** Selects the strongest held blade that can actually pay the resolved blood cost. */
    public static HeldBlade strongestHeldBladeThatCanPay(LivingEntity entity, double requiredBlood) {
        // A null entity, or a NaN, infinite or negative requirement, yields no blade.
        if (entity == null || !Double.isFinite(requiredBlood) || requiredBlood < 0.0D) return null;
        HeldBlade main = asBlade(entity.m_21205_());
        HeldBlade off = asBlade(entity.m_21206_());
        // The small tolerance lets a blade that falls short only by rounding error, such as
        // 9.9999995 against 10, still qualify. Blades that cannot pay are dropped before the tier
        // comparison.
        if (main != null && main.item().bloodValue(main.stack()) + 0.000001D < requiredBlood) main = null;
        if (off != null && off.item().bloodValue(off.stack()) + 0.000001D < requiredBlood) off = null;
        return strongest(main, off);
    }

    private static HeldBlade strongest(HeldBlade main, HeldBlade off) {
        if (main == null) return off;
        if (off == null) return main;
        // The higher tier ordinal wins; on a tie, the main-hand blade is kept.
        return off.item().tier().ordinal() > main.item().tier().ordinal() ? off : main;
    }

    private static HeldBlade asBlade(ItemStack stack) {
        // Rejects null stacks, stacks where m_41619_() is true, and any item that is not a
        // BloodthirstBladeItem.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BloodthirstBladeItem item
                ? new HeldBlade(stack, item) : null;
    }

    @Nullable
    public static Technique equippedTechnique(@Nullable LivingEntity entity) {
        // Players read their equipped technique, wandering cultivators look theirs up by stored
        // id, and any other entity has none.
        if (entity instanceof Player player) return TechniqueBonusHelper.equippedOf(player);
        if (entity instanceof WanderingCultivatorEntity npc) return Technique.byId(npc.getTechniqueId());
        return null;
    }

    private static Physique physiqueOf(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) return PhysiqueBonusHelper.physiqueOf(player);
        if (entity instanceof WanderingCultivatorEntity npc) {
            Physique p = npc.getPhysique();
            // A missing NPC physique falls back to MORTAL_BODY, as every other non-player entity
            // does, and that physique earns no modifier.
            return p == null ? Physique.MORTAL_BODY : p;
        }
        return Physique.MORTAL_BODY;
    }
}
