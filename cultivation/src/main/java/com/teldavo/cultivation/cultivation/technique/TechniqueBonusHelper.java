package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDaoBonusHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Technique-driven bonuses of a player and the spell Qi cost quote. A spell's Qi cost is its base
 * times ten stage factors, in this fixed order: general (technique Qi cost, halving, physique, Dharma Body),
 * spirit root, physique, foundation dao, golden core, loose-immortal level, wood-spell discount,
 * Immortal Body, weapon and affinity, then the caster's Blood Path reduction; each stage is
 * rounded up, and a positive base never quotes below 1. The armour sets' spell discounts follow,
 * then the water resonance (the quote keeps the cost before it).
 */
public final class TechniqueBonusHelper {
    private TechniqueBonusHelper() {
    }

    /** The ten stage factors of a spell Qi cost, in quote order. */
    public record SpellQiCostStages(double general, double spiritRoot, double physique, double foundationDao,
                                    double goldenCoreDao, double looseImmortal, double wood, double immortalBody,
                                    double weapon, double affinity) {
        public static final SpellQiCostStages NEUTRAL =
                new SpellQiCostStages(1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D);

        public double product() {
            double p = 1.0D;
            for (double f : new double[] {general, spiritRoot, physique, foundationDao, goldenCoreDao,
                    looseImmortal, wood, immortalBody, weapon, affinity}) {
                p *= Double.isFinite(f) ? Math.max(0.0D, f) : 1.0D;
            }
            return p;
        }
    }

    /**
     * A quoted spell cost: the requested base, the cost before the water-resonance adjustment and
     * the final cost that is checked and deducted.
     */
    public record SpellQiCostQuote(long base, long beforeWater, long finalCost) {
    }

    @Nullable
    private static CultivationData dataOf(@Nullable LivingEntity entity) {
        return entity instanceof Player player ? CultivationCapability.get(player).orElse(null) : null;
    }

    /** The equipped (primary) technique of a player; null when none. */
    @Nullable
    public static Technique equippedOf(@Nullable Player player) {
        CultivationData data = dataOf(player);
        if (data == null) return null;
        String id = data.getEquippedTechniqueId();
        return id == null || id.isEmpty() ? null : Technique.byId(id);
    }

    private static Technique.Bonus bonusOf(@Nullable LivingEntity entity) {
        CultivationData data = dataOf(entity);
        return data == null ? Technique.Bonus.NONE : data.getAggregatedTechniqueBonus();
    }

    public static int attackBonus(ServerPlayer player) {
        return bonusOf(player).attack;
    }

    public static int critRateBonus(ServerPlayer player) {
        return bonusOf(player).critRate;
    }

    /** The arts' all-potion block, or the immortal combo: an Immortal Body with Immortal Incantation equipped (as the maid's). */
    public static boolean blockAllPotions(@Nullable LivingEntity entity) {
        CultivationData data = dataOf(entity);
        return bonusOf(entity).blockAllPotions || data != null && data.getPhysique() == Physique.IMMORTAL_BODY
                && data.isTechniqueEquipped(Technique.IMMORTAL_INCANTATION.id());
    }

    public static double alchemyTierUpChance(Player player) {
        return bonusOf(player).alchemyTierUpChance;
    }

    public static double refiningTierUpChance(Player player) {
        return bonusOf(player).refiningTierUpChance;
    }

    /** The stage factors of a caster's spell cost (neutral for casters without cultivation data). */
    public static SpellQiCostStages stagesFor(@Nullable LivingEntity caster, Spell spell) {
        CultivationData data = dataOf(caster);
        if (data == null || spell == null) return SpellQiCostStages.NEUTRAL;
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        double general = bonus.qiCostMult * (bonus.qiCostHalve ? 0.5D : 1.0D)
                * PhysiqueBonusHelper.generalQiCostMultiplier(data.getPhysique())
                * (caster instanceof ServerPlayer server
                        ? com.teldavo.cultivation.event.DharmaBodyManifestationHandler.spellQiCostMultiplier(server) : 1.0D);
        double wood = spell.element() != SpellElement.WOOD && spell != Spell.BUDDHA_FIRE_LOTUS
                ? 1.0D
                : bonus.woodSpellCostMult * (bonus.woodSpellCostHalve ? 0.5D : 1.0D);
        return new SpellQiCostStages(
                general,
                SpiritRootBonusHelper.spellQiCostMultiplier(data.getSpiritRoot(), data.getPhysique(), spell),
                PhysiqueBonusHelper.spellQiCostMultiplier(data.getPhysique(), spell),
                FoundationDaoBonusHelper.spellQiCostMultiplier(data.getFoundationDao(), spell, data.getRace()),
                GoldenCoreDaoBonusHelper.spellQiCostMultiplier(data.getGoldenCoreDao(), spell, data.getRace()),
                LooseImmortalBonusHelper.spellQiCostMultiplierForLevel(data.getLooseImmortalTribulations()),
                wood,
                ImmortalBody.of(data).spellCostMultiplier(),
                WeaponBonusHelper.spellQiCostMultiplier(caster),
                1.0D);
    }

    /** Quotes {@code base} through the given stages. */
    public static SpellQiCostQuote quoteSpellQiCost(@Nullable LivingEntity caster, Spell spell, long base,
                                                    SpellQiCostStages stages) {
        if (base <= 0L) return new SpellQiCostQuote(base, Math.max(0L, base), Math.max(0L, base));
        SpellQiCostStages s = stages == null ? SpellQiCostStages.NEUTRAL : stages;
        long cost = base;
        // Each stage is rounded up on its own (staged ceiling: base 3 at 0.92 then 0.70 stays 3),
        // the caster's Blood Path reduction last; then the set discounts and the water resonance.
        for (double factor : new double[] {s.general(), s.spiritRoot(), s.physique(), s.foundationDao(),
                s.goldenCoreDao(), s.looseImmortal(), s.wood(), s.immortalBody(), s.weapon(), s.affinity(),
                caster == null ? 1.0D : BloodPathModifierHelper.qiCostMultiplier(caster, spell)}) {
            double raw = cost * (Double.isFinite(factor) ? Math.max(0.0D, factor) : 1.0D);
            cost = Math.max(1L, (long) Math.ceil(Math.min(Long.MAX_VALUE, raw - 1.0e-9D)));
        }
        if (caster == null) return new SpellQiCostQuote(base, cost, cost);
        long beforeWater = EquipmentQiRestorationHelper.applySetSpellCostReductions(caster, spell, cost);
        return new SpellQiCostQuote(base, beforeWater, EquipmentQiRestorationHelper.applyWaterCostReduction(caster, beforeWater));
    }

    /** Quotes a spell cast by {@code caster} with that caster's own stages. */
    public static SpellQiCostQuote quoteSpellQiCost(@Nullable LivingEntity caster, Spell spell, long base) {
        return quoteSpellQiCost(caster, spell, base, stagesFor(caster, spell));
    }

    /**
     * Quotes a spell released through a treasure: the treasure itself carries the spell, so only
     * the general factors (technique, physique, Immortal Body) and the weapon apply.
     */
    public static SpellQiCostQuote quoteTreasureSpellQiCost(@Nullable LivingEntity caster, Spell spell, long base) {
        SpellQiCostStages full = stagesFor(caster, spell);
        SpellQiCostStages treasure = new SpellQiCostStages(full.general(), 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D,
                full.immortalBody(), full.weapon(), 1.0D);
        return quoteSpellQiCost(caster, spell, base, treasure);
    }

    /** The final Qi cost of a caster's spell (a caster without cultivation data pays the base). */
    public static long applySpellQiCostMultiplier(@Nullable LivingEntity caster, Spell spell, long base) {
        return quoteSpellQiCost(caster, spell, base).finalCost();
    }

    public static long applySpellQiCostMultiplier(@Nullable LivingEntity caster, Spell spell, int base) {
        return applySpellQiCostMultiplier(caster, spell, (long) base);
    }
}
