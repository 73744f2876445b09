/*
 * Keeps a table of innate-origin bonuses and turns it into multipliers for max Qi, cultivation
 * speed, spell power, spell Qi cost, melee damage and incoming damage, plus tooltip arguments.
 * Every rule first resolves the entity's origin. Wandering NPCs read it directly, players go
 * through the cultivation capability and other entities through the maid lookup. Races without
 * origins and soul states resolve to null, which maps to an all-zero bonus. Table fractions are
 * scaled by a per-category factor that only players have; every other entity uses 1.0. Several
 * origins also gate their effect on night, open sky, grounding or the damage type.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.WuCultivationHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * 先天根性的数值加成、伤害减免与提示文本。
 */
public final class InnateOriginRules {
    /**
     * Each numeric field is a fraction, so 0.10 means 10%. elements limits which spell elements
     * the spell bonus and cost reduction apply to, and an empty set matches every spell.
     */
    public record Bonus(double health, double qi, double cultivation, double melee, double spell,
            Set<SpellElement> elements, double cost, double escape, double fall, double knockback) {}

    /**
     * Unset fields stay 0 and elements stays empty, so each origin declares only the bonuses it
     * has.
     */
    private static final class Builder {
        double h, q, c, m, s, k, e, f, n;
        Set<SpellElement> elements = Set.of();

        Builder hp(double v) { h = v; return this; }
        Builder qi(double v) { q = v; return this; }
        Builder cultivate(double v) { c = v; return this; }
        Builder melee(double v) { m = v; return this; }
        /**
         * Replaces the element filter on each call; spell(0, WATER) sets a filter without any
         * spell bonus, which still limits where the cost reduction applies.
         */
        Builder spell(double v, SpellElement... es) { s = v; elements = Set.of(es); return this; }
        Builder cost(double v) { k = v; return this; }
        Builder escape(double v) { e = v; return this; }
        Builder fall(double v) { f = v; return this; }
        Builder knockback(double v) { n = v; return this; }
        Bonus build() { return new Bonus(h, q, c, m, s, elements, k, e, f, n); }
    }

    private static Builder b() { return new Builder(); }

    /**
     * Filled once in the static block below; bonus() reads origins from here.
     */
    private static final Map<InnateOrigin, Bonus> TABLE = new EnumMap<>(InnateOrigin.class);
    /**
     * A shared all-zero bonus returned for entities without an origin.
     */
    private static final Bonus NONE = b().build();

    private static void put(InnateOrigin origin, Builder bonus) {
        TABLE.put(origin, bonus.build());
    }

    static {
        // bonus() returns whatever EnumMap.get gives, which is null for an origin never put here,
        // so origins whose effects are coded elsewhere, such as BITTER_BAMBOO, still get an empty
        // entry.
        put(InnateOrigin.MORTAL_BEAST, b().hp(0.04).fall(0.10));
        put(InnateOrigin.CALAMITY_VARIANT, b().hp(0.05));
        put(InnateOrigin.MIXED_BLOOD_VARIANT, b().melee(0.06).spell(0.04));
        put(InnateOrigin.NIGHTBORN_VARIANT, b().cultivate(0.10).spell(0.10));
        put(InnateOrigin.QI_EMBRYO, b().qi(0.10).cultivate(0.08));
        put(InnateOrigin.STONE_EGG, b().hp(0.10).knockback(0.15));
        // The zero spell bonus only sets the WATER filter, so DEW_FORM's 12% cost cut reaches
        // water spells alone.
        put(InnateOrigin.DEW_FORM, b().cost(0.12).spell(0, SpellElement.WATER));
        put(InnateOrigin.XUANHUANG_STONE, b().spell(0.12, SpellElement.EARTH));
        put(InnateOrigin.THUNDER_MARROW, b().spell(0.15, SpellElement.LIGHTNING));
        // spellMultiplier narrows this filter further: fire or wood fire by day, water or ice at
        // night, and only under open sky.
        put(InnateOrigin.SUN_MOON_EMBRYO, b().cultivate(0.12)
                .spell(0.12, SpellElement.FIRE, SpellElement.WATER, SpellElement.ICE));
        put(InnateOrigin.SPIRIT_SPRING, b().spell(0.12, SpellElement.WATER));
        put(InnateOrigin.FIRST_GLAZED_LAMP, b().spell(0.15, SpellElement.FIRE).cost(0.12));
        put(InnateOrigin.FIRST_BREEZE, b().escape(0.20).fall(0.60));
        put(InnateOrigin.BLOOD_SEA_PLACENTA, b().spell(0.15));
        put(InnateOrigin.FIRST_RED_CLOUD, b().cultivate(0.15).cost(0.08).fall(0.75));
        put(InnateOrigin.HEAVEN_MENDING_STONE, b().hp(0.15));
        put(InnateOrigin.HOLLOW_WILLOW, b().escape(0.25));
        put(InnateOrigin.YIN_YANG_SERPENTS, b().spell(0.15, SpellElement.FIRE, SpellElement.WATER, SpellElement.ICE).cost(0.12));
        put(InnateOrigin.BITTER_BAMBOO, b());
        put(InnateOrigin.BODHI_TREE, b().cultivate(0.20).cost(0.10));
        put(InnateOrigin.UNAWAKENED, b().hp(0.04));
        put(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE, b());
    }

    private InnateOriginRules() {}

    public static Bonus bonus(@Nullable InnateOrigin origin) {
        return origin == null ? NONE : TABLE.get(origin);
    }

    @Nullable
    public static CultivationData data(@Nullable LivingEntity entity) {
        if (entity == null) return null;
        // Players go through the capability; any other entity is tried as a maid, and anything
        // that is neither has no data.
        if (entity instanceof Player player) return CultivationCapability.get(player).orElse(null);
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        return maid == null ? null : maid.data();
    }

    @Nullable
    public static InnateOrigin origin(@Nullable CultivationData data) {
        // Races without innate origins and soul-state data report no origin, so their bonuses fall
        // back to NONE.
        return data == null
                || !data.getRace().hasInnateOrigin()
                || data.isSoulState()
                ? null : data.getInnateOrigin();
    }

    @Nullable
    public static InnateOrigin origin(@Nullable LivingEntity entity) {
        // NPCs keep their origin on the entity itself and also lose it during a heart demon trial.
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.race().hasInnateOrigin() && !npc.isNpcSoulState() && !npc.isHeartDemonTrial()
                    ? npc.getInnateOrigin() : null;
        }
        return entity == null ? null : origin(data(entity));
    }

    public static double scale(@Nullable LivingEntity entity, CultivationBonusCategory category) {
        // Only players have a per-category scale; NPCs and maids always get the table value
        // unscaled.
        return entity instanceof Player ? CultivationData.scaleOf(data(entity), category) : 1.0;
    }

    public static double maxQiMultiplier(CultivationData data) {
        // E.g. QI_EMBRYO (0.10) at scale 1.0 gives 1.10.
        return 1.0 + bonus(origin(data)).qi() * CultivationData.scaleOf(data, CultivationBonusCategory.MAX_QI);
    }

    public static double maxQiMultiplier(LivingEntity entity) {
        return 1.0 + bonus(origin(entity)).qi() * scale(entity, CultivationBonusCategory.MAX_QI);
    }

    /**
     * night and openSky both require the first dimension-type check to pass, so in a dimension
     * that fails it NIGHTBORN_VARIANT and SUN_MOON_EMBRYO bonuses are gated off.
     */
    public static boolean night(LivingEntity entity) {
        return entity != null
                && entity.m_9236_().m_6042_().f_223549_()
                && entity.m_9236_().m_46462_();
    }

    public static boolean openSky(LivingEntity entity) {
        return entity != null
                && entity.m_9236_().m_6042_().f_223549_()
                && entity.m_9236_().m_46805_(entity.m_20183_())
                && entity.m_9236_().m_45527_(entity.m_20183_().m_7494_());
    }

    public static double cultivationMultiplier(LivingEntity entity) {
        InnateOrigin origin = origin(entity);
        // && binds tighter than ||, so this reads as (NIGHTBORN_VARIANT and not night) or
        // (SUN_MOON_EMBRYO and not open sky); outside those cases the value is unscaled, e.g.
        // BODHI_TREE gives 1.20.
        if (origin == InnateOrigin.NIGHTBORN_VARIANT && !night(entity)
                || origin == InnateOrigin.SUN_MOON_EMBRYO && !openSky(entity)) {
            return 1.0;
        }
        return 1.0 + bonus(origin).cultivation();
    }

    private static boolean matches(Bonus bonus, Spell spell) {
        // An empty element set matches any spell, and a WOOD_FIRE spell also counts when the
        // filter contains FIRE.
        return bonus.elements().isEmpty() || bonus.elements().contains(spell.element())
                || spell.element() == SpellElement.WOOD_FIRE
                    && bonus.elements().contains(SpellElement.FIRE);
    }

    public static double spellMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null) return 1.0;
        InnateOrigin origin = origin(entity);
        Bonus bonus = bonus(origin);
        // Each disabling condition returns 1.0 before the element match is tested;
        // BLOOD_SEA_PLACENTA has no element filter, so the blood-spell check is its only
        // restriction.
        if (origin == InnateOrigin.NIGHTBORN_VARIANT && !night(entity)) return 1.0;
        if (origin == InnateOrigin.BLOOD_SEA_PLACENTA && !spell.isBloodSpell()) return 1.0;
        if (origin == InnateOrigin.SUN_MOON_EMBRYO) {
            if (!openSky(entity)) return 1.0;
            boolean daytimeFire = spell.element() == SpellElement.FIRE
                    || spell.element() == SpellElement.WOOD_FIRE;
            boolean nightWater = spell.element() == SpellElement.WATER
                    || spell.element() == SpellElement.ICE;
            // At night only water or ice qualify, otherwise only fire or wood fire; e.g. a fire
            // spell cast at night under open sky returns 1.0.
            if (night(entity) ? !nightWater : !daytimeFire) return 1.0;
        }
        // The spell bonus is not multiplied by any player scale, unlike cost and melee.
        return matches(bonus, spell) ? 1.0 + bonus.spell() : 1.0;
    }

    public static double spellCostMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null) return 1.0;
        Bonus bonus = bonus(origin(entity));
        // The escape reduction and the element-matched cost reduction are not summed; the larger
        // one wins. E.g. FIRST_BREEZE (escape 0.20, cost 0, no filter) on an escape spell gives
        // max(0.20, 0), so 0.80 at scale 1.
        double reduction = spell.isEscapeTechnique() ? bonus.escape() : 0.0;
        if (matches(bonus, spell)) reduction = Math.max(reduction, bonus.cost());
        // E.g. FIRST_GLAZED_LAMP casting a fire spell at scale 1 gives 1 − 0.12 = 0.88.
        return 1.0 - reduction * scale(entity, CultivationBonusCategory.SPELL_QI_COST);
    }

    public static double meleeMultiplier(LivingEntity entity) {
        return 1.0 + bonus(origin(entity)).melee() * scale(entity, CultivationBonusCategory.MELEE_DAMAGE);
    }

    /**
     * These reduction constants are used by incomingDamage and the tooltip; in this file the heal,
     * leech, emergency and tick constants below only feed tooltip arguments.
     */
    public static final double CALAMITY_REDUCTION = 0.15;
    public static final double THUNDER_REDUCTION = 0.20;
    public static final double GROUND_REDUCTION = 0.06;
    public static final double WILLOW_REDUCTION = 0.12;
    public static final double BAMBOO_SPELL_REDUCTION = 0.12;
    public static final double BAMBOO_POISON_REDUCTION = 0.5;
    public static final double UNAWAKENED_REDUCTION = 0.04;
    public static final double DEW_HEAL = 0.002;
    public static final double SPRING_QI = 0.002;
    public static final double LEECH = 0.02;
    public static final double LEECH_CAP = 0.01;
    public static final double EMERGENCY_HEAL = 0.05;
    public static final double EMERGENCY_THRESHOLD = 0.3;
    /**
     * Tick counts; the tooltip divides them by 20, showing 100 as 5 and 600 as 30.
     */
    public static final int REST_TICKS = 100;
    public static final int EMERGENCY_COOLDOWN = 600;

    public static float incomingDamage(LivingEntity entity, DamageSource source, float amount) {
        // The tag and two damage types checked here bypass every origin reduction and return the
        // amount unchanged.
        if (amount <= 0 || source == null || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)) return amount;
        InnateOrigin origin = origin(entity);
        if (origin == null) return amount;
        double reduction = 0.0;
        boolean lightning = source.m_276093_(DamageTypes.f_268450_)
                || SpellDamageSourceHelper.isLightningSpell(source)
                || TribulationHandler.isTribulationDamage(source);
        boolean spell = SpellDamageSourceHelper.isModSpell(source)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_);
        // Each matching branch overwrites reduction rather than adding to it, and an entity has
        // one origin, so the last branch that matches for that origin decides.
        if (origin == InnateOrigin.CALAMITY_VARIANT && lightning) reduction = CALAMITY_REDUCTION;
        if (origin == InnateOrigin.THUNDER_MARROW && lightning) reduction = THUNDER_REDUCTION;
        if (origin == InnateOrigin.XUANHUANG_STONE
                && WuCultivationHandler.isGrounded(entity)) reduction = GROUND_REDUCTION;
        if (origin == InnateOrigin.HOLLOW_WILLOW
                && (source.m_269533_(DamageTypeTags.f_268524_)
                    || SectProtectionDomeHandler.isBarrierProjectile(source.m_7640_()))) reduction = WILLOW_REDUCTION;
        // The poison test runs after the spell test, so a source matching both gets 0.5 instead of
        // 0.12.
        if (origin == InnateOrigin.BITTER_BAMBOO) {
            if (spell) reduction = BAMBOO_SPELL_REDUCTION;
            if (source.m_276093_(DamageTypes.f_268493_)
                    || source.m_276093_(DamageTypes.f_268515_)
                        && !SpellDamageSourceHelper.isModSpell(source)
                        && source.m_7639_() == null
                        && entity.m_21023_(MobEffects.f_19614_)) {
                reduction = BAMBOO_POISON_REDUCTION;
            }
        }
        if (origin == InnateOrigin.UNAWAKENED
                && (source.m_276093_(DamageTypes.f_268464_)
                    || source.m_276093_(DamageTypes.f_268566_))) {
            reduction = UNAWAKENED_REDUCTION;
        }
        double scale = scale(entity, CultivationBonusCategory.DAMAGE_REDUCTION);
        // Sources with this tag replace any earlier reduction with the origin's fall fraction and
        // its own scale; e.g. FIRST_RED_CLOUD turns 10 damage into 10 × (1 − 0.75) = 2.5 at scale
        // 1.
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            reduction = bonus(origin).fall();
            scale = scale(entity, CultivationBonusCategory.FALL_DAMAGE_REDUCTION);
        }
        // Clamped at 0, so a reduction times scale above 1 cannot make damage negative.
        return (float) Math.max(0.0, amount * (1.0 - reduction * scale));
    }

    private static Object pct(double value) {
        // Rounds to one decimal place of a percent and returns a Long when the result is whole, so
        // 0.15 shows as 15 and 0.002 as 0.2.
        double percent = Math.round(value * 1000.0) / 10.0;
        return percent == (long) percent ? (long) percent : percent;
    }

    public static List<Component> tooltip(InnateOrigin origin) {
        // origin must be non-null here, because grade(), the switch and id() all dereference it.
        Bonus bonus = bonus(origin);
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("origin.teldavo_cultivation.bonus.grade", origin.grade()));
        // The argument order must match the placeholders of each origin's .desc key; an origin
        // without a case, such as EARTH_SAINT_BENEVOLENT_CORPSE, gets no arguments.
        Object[] values = switch (origin) {
            case MORTAL_BEAST -> new Object[]{pct(bonus.health()), pct(bonus.fall())};
            case CALAMITY_VARIANT -> new Object[]{pct(bonus.health()), pct(CALAMITY_REDUCTION)};
            case MIXED_BLOOD_VARIANT -> new Object[]{pct(bonus.melee()), pct(bonus.spell())};
            case NIGHTBORN_VARIANT, SUN_MOON_EMBRYO -> new Object[]{pct(bonus.cultivation()), pct(bonus.spell())};
            case QI_EMBRYO -> new Object[]{pct(bonus.qi()), pct(bonus.cultivation())};
            case STONE_EGG -> new Object[]{pct(bonus.health()), pct(bonus.knockback())};
            case DEW_FORM -> new Object[]{pct(bonus.cost()), pct(DEW_HEAL), REST_TICKS / 20};
            case XUANHUANG_STONE -> new Object[]{pct(bonus.spell()), pct(GROUND_REDUCTION)};
            case THUNDER_MARROW -> new Object[]{pct(bonus.spell()), pct(THUNDER_REDUCTION)};
            case SPIRIT_SPRING -> new Object[]{pct(bonus.spell()), pct(SPRING_QI), REST_TICKS / 20};
            case FIRST_GLAZED_LAMP, YIN_YANG_SERPENTS -> new Object[]{pct(bonus.spell()), pct(bonus.cost())};
            case FIRST_BREEZE -> new Object[]{pct(bonus.escape()), pct(bonus.fall())};
            case BLOOD_SEA_PLACENTA -> new Object[]{pct(bonus.spell()), pct(LEECH), pct(LEECH_CAP)};
            case FIRST_RED_CLOUD -> new Object[]{pct(bonus.cultivation()), pct(bonus.cost()), pct(bonus.fall())};
            case HEAVEN_MENDING_STONE -> new Object[]{
                    pct(bonus.health()),
                    pct(EMERGENCY_THRESHOLD),
                    pct(EMERGENCY_HEAL),
                    EMERGENCY_COOLDOWN / 20
            };
            case HOLLOW_WILLOW -> new Object[]{pct(bonus.escape()), pct(WILLOW_REDUCTION)};
            case BITTER_BAMBOO -> new Object[]{pct(BAMBOO_SPELL_REDUCTION), pct(BAMBOO_POISON_REDUCTION)};
            case BODHI_TREE -> new Object[]{pct(bonus.cultivation()), pct(bonus.cost())};
            case UNAWAKENED -> new Object[]{pct(bonus.health()), pct(UNAWAKENED_REDUCTION)};
            default -> new Object[0];
        };
        lines.add(Component.m_237110_("origin.teldavo_cultivation." + origin.id() + ".desc", values));
        return lines;
    }
}
