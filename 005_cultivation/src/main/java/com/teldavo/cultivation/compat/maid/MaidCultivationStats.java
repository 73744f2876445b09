/*
 * Computes a maid's cultivation-driven combat numbers from the CultivationData held in its
 * MaidCultivationState: spell damage multipliers, spell qi costs, attribute modifiers,
 * incoming-damage absorption, body defense and qi recovery. Every method reads the state's data
 * and combines results from many bonus helpers. update writes four attribute modifiers under fixed
 * UUIDs, while the spell, damage and recovery methods only compute values. absorbIncoming is the
 * one method besides update that changes state, because it spends qi on the shield.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.BeastDaoBonuses;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDaoBonusHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.PlayerTribulationBalance;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.LingyunSetEffects;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MaidCultivationStats {
    /**
     * Fixed modifier ids let each update replace this class's own modifiers instead of stacking
     * new copies; HP and HP_ROUTE are both applied to the same attribute, one as an addition and
     * one as MULTIPLY_TOTAL.
     */
    private static final UUID HP = UUID.fromString("83fa4fb3-3dcd-40ca-a1ce-cdd62e6734fe");
    private static final UUID HP_ROUTE = UUID.fromString("26db39a8-2fca-4960-88f5-efbb862416c4");
    private static final UUID ATTACK = UUID.fromString("a55f3f5e-b1f9-40c5-8c24-9f5ddcfc8dcc");
    private static final UUID KNOCKBACK = UUID.fromString("96de6a11-fc93-4080-a55c-fbfd76893054");

    private MaidCultivationStats() {}

    /**
     * True only for a WINE_FOX maid casting a FIRE spell or a SNOW_FOX maid casting an ICE spell;
     * it gives 1.5x damage and half qi cost below.
     */
    public static boolean affinity(MaidCultivationState state, Spell spell) {
        return state.lineage() == MaidCultivationState.Lineage.WINE_FOX && spell.element() == SpellElement.FIRE
                || state.lineage() == MaidCultivationState.Lineage.SNOW_FOX && spell.element() == SpellElement.ICE;
    }

    public static double spellMultiplier(LivingEntity maid, MaidCultivationState state, Spell spell) {
        CultivationData data = state.data();
        // Spells whose element has no matching qi are scored as PURE, so the helpers never receive
        // a null element.
        QiElement element = spell.element().matchingQi();
        if (element == null) element = QiElement.PURE;
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        // The chaos flag needs both a realm of at least NASCENT_SOUL and the Five Element Chaos
        // Art among equipped techniques; either one alone leaves it false.
        boolean chaos = data.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal()
                && data.getEquippedTechniqueIds().contains(Technique.FIVE_ELEMENT_CHAOS_ART.id());
        double root = SpiritRootBonusHelper.spellElementMultiplier(data.getSpiritRoot(), data.getPhysique(), element, chaos);
        double technique = bonus.spellMultFor(element);
        // BUDDHA_FIRE_LOTUS uses the mean of its WOOD and FIRE factors, e.g. a wood root factor of
        // 1.2 and a fire root factor of 0.8 give 1.0, and the technique factor is averaged the
        // same way.
        if (spell == Spell.BUDDHA_FIRE_LOTUS) {
            root = (SpiritRootBonusHelper.spellElementMultiplier(data.getSpiritRoot(), data.getPhysique(), QiElement.WOOD, chaos)
                    + SpiritRootBonusHelper.spellElementMultiplier(data.getSpiritRoot(), data.getPhysique(), QiElement.FIRE, chaos)) / 2.0;
            technique = (bonus.spellMultFor(QiElement.WOOD) + bonus.spellMultFor(QiElement.FIRE)) / 2.0;
        }
        // Factors are grouped into aptitude, cultivation and status buckets, each combined by
        // SpellBalanceTable.bucket; the three results are then multiplied with the realm factor
        // and the remaining multipliers.
        double aptitude = SpellBalanceTable.bucket(
                root * PhysiqueBonusHelper.spellDamageMultiplier(data.getPhysique(), spell),
                technique,
                InnateOriginRules.spellMultiplier(maid, spell),
                RelicAccessoryRules.spellMultiplier(maid, spell));
        double cultivation = SpellBalanceTable.bucket(
                1.0 + 0.0025 * ZhenyuanBonusHelper.totalSpellPower(data),
                FoundationDaoBonusHelper.spellDamageMultiplier(data.getFoundationDao(), spell, data.getRace()),
                GoldenCoreDaoBonusHelper.spellDamageMultiplier(data.getGoldenCoreDao(), spell, data.getRace()),
                LooseImmortalBonusHelper.spellDamageMultiplierForLevel(data.getLooseImmortalTribulations()),
                WeaponBonusHelper.spellDamageMultiplier(maid, spell),
                BloodPathModifierHelper.damageMultiplier(maid, spell));
        double status = SpellBalanceTable.bucket(
                BloodCultivationArtHandler.lowHealthSpellOffenseMultiplier(maid, spell),
                BloodFlameRaimentHandler.spellDamageMultiplier(maid));
        double result = SpellBalanceTable.realmDamageFactor(data.getRealm(), data.getLooseImmortalTribulations())
                * aptitude
                * cultivation
                * status
                * (affinity(state, spell) ? 1.5 : 1.0)
                * AdvancedArmorSetEffectService.linghuSpellMultiplier(maid, spell)
                * LingyunSetEffects.spellMultiplier(maid, spell)
                * RealmPressureHandler.outgoingDamageMultiplier(maid);
        // A NaN or infinite product falls back to a neutral 1.0, and a negative one is raised to
        // 0.
        return Double.isFinite(result) ? Math.max(0.0, result) : 1.0;
    }

    public static long spellCost(LivingEntity maid, MaidCultivationState state, Spell spell) {
        return spellCost(maid, state, spell, spell.qiCost());
    }

    /**
     * baseQi lets callers price a spell from a cost other than its own qiCost; the other overload
     * passes spell.qiCost().
     */
    public static long spellCost(LivingEntity maid, MaidCultivationState state, Spell spell, long baseQi) {
        CultivationData data = state.data();
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        // Technique cost, its halving flag and the physique's general multiplier form one stage,
        // e.g. qiCostMult 0.8 with qiCostHalve set gives 0.4 before the physique factor.
        double general = bonus.qiCostMult * (bonus.qiCostHalve ? 0.5 : 1.0)
                * PhysiqueBonusHelper.generalQiCostMultiplier(data.getPhysique());
        // The wood discount applies to WOOD spells and to BUDDHA_FIRE_LOTUS; all other spells get
        // 1.0 for this stage.
        double wood = spell.element() == SpellElement.WOOD || spell == Spell.BUDDHA_FIRE_LOTUS
                ? bonus.woodSpellCostMult * (bonus.woodSpellCostHalve ? 0.5 : 1.0) : 1.0;
        TechniqueBonusHelper.SpellQiCostStages stages = new TechniqueBonusHelper.SpellQiCostStages(
                general,
                SpiritRootBonusHelper.spellQiCostMultiplier(data.getSpiritRoot(), data.getPhysique(), spell),
                PhysiqueBonusHelper.spellQiCostMultiplier(data.getPhysique(), spell),
                FoundationDaoBonusHelper.spellQiCostMultiplier(data.getFoundationDao(), spell, data.getRace()),
                GoldenCoreDaoBonusHelper.spellQiCostMultiplier(data.getGoldenCoreDao(), spell, data.getRace()),
                LooseImmortalBonusHelper.spellQiCostMultiplierForLevel(data.getLooseImmortalTribulations()),
                wood,
                1.0,
                WeaponBonusHelper.spellQiCostMultiplier(maid),
                affinity(state, spell) ? 0.5 : 1.0);
        // TechniqueBonusHelper combines the stages with baseQi and returns the quote; only its
        // final cost is used here.
        return TechniqueBonusHelper.quoteSpellQiCost(maid, spell, baseQi, stages).finalCost();
    }

    public static void update(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        // The equipment zhenyuan bonus is stored before the helpers below receive data.
        data.setEquipmentZhenyuanBonus(EquipmentSetService.zhenyuanBonus(maid));
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        AttributeInstance healthAttribute = maid.m_21051_(Attributes.f_22276_);
        // With no instance for f_22276_, a native value of 20.0 is assumed.
        double nativeHealth = healthAttribute == null ? 20.0 : healthAttribute.m_22115_();
        // The physique's hpMult acts on the native value as an extra flat amount, e.g. native 20
        // with hpMult 1.5 adds 10.
        double hp = SpellBalanceTable.realmMaxHealthBonus(data.getRealm(), data.getLooseImmortalTribulations())
                + ZhenyuanBonusHelper.constitutionHpBonus(data)
                + bonus.maxHp + data.getPhysique().bonus().maxHpBonus()
                + nativeHealth * (data.getPhysique().bonus().hpMult() - 1.0);
        modifier(maid, Attributes.f_22276_, HP, hp, AttributeModifier.Operation.ADDITION);
        // DEMON maids take the route factor from BeastDaoBonuses by dao ordinal, passing true only
        // for the golden-core dao; other races multiply the two daos' hpMult values.
        double route = data.getRace() == Race.DEMON
                ? BeastDaoBonuses.health(data.getFoundationDao().ordinal(), false)
                * BeastDaoBonuses.health(data.getGoldenCoreDao().ordinal(), true)
                : data.getFoundationDao().hpMult() * data.getGoldenCoreDao().hpMult();
        // MULTIPLY_TOTAL takes route - 1.0, so a route of 1.2 adds 20% and a route of exactly 1.0
        // leaves no modifier.
        modifier(maid, Attributes.f_22276_, HP_ROUTE, route - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        boolean demon = data.getRace() == Race.DEMON;
        modifier(maid, Attributes.f_22281_, ATTACK,
                data.getAttack() + ZhenyuanBonusHelper.physiqueAttackBonus(data) + bonus.attack
                        + (demon ? 0 : data.getFoundationDao().meleeDamageBonus()
                        + data.getGoldenCoreDao().meleeDamageBonus())
                        + LooseImmortalBonusHelper.meleeDamageBonusForLevel(data.getLooseImmortalTribulations()),
                AttributeModifier.Operation.ADDITION);
        // The knockback modifier is all or nothing: 1.0 with the technique flag, otherwise 0.0,
        // which leaves no modifier.
        modifier(maid, Attributes.f_22278_, KNOCKBACK, bonus.knockbackResist ? 1.0 : 0.0, AttributeModifier.Operation.ADDITION);
        // The value from m_21223_ is clamped to m_21233_, since the modifiers above can lower it.
        if (maid.m_21223_() > maid.m_21233_()) maid.m_21153_(maid.m_21233_());
        data.setCurrentQi(data.getCurrentQi());
    }

    /**
     * A modifier already stored under id with the same amount and operation is left alone.
     * Otherwise the id is removed and re-added only if value is non-zero, so zero means no
     * modifier. A missing attribute instance does nothing.
     */
    private static void modifier(LivingEntity entity, Attribute attribute, UUID id, double value,
                                 AttributeModifier.Operation op) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        if (old != null && old.m_22218_() == value && old.m_22217_() == op) return;
        instance.m_22120_(id);
        if (value != 0.0) instance.m_22118_(new AttributeModifier(id, "teldavo_maid_cultivation", value, op));
    }

    public static float absorbIncoming(LivingEntity maid, MaidCultivationState state, float incoming) {
        return absorbIncoming(maid, state, incoming, false);
    }

    /**
     * The qi shield runs first and body defense is then subtracted from what remains. With
     * tribulation set, PlayerTribulationBalance may change the shield amount and the post-defense
     * result. Negative incoming damage counts as 0.
     */
    public static float absorbIncoming(LivingEntity maid, MaidCultivationState state, float incoming, boolean tribulation) {
        CultivationData data = state.data();
        float remaining = Math.max(0.0F, incoming);
        if (data.isSpellUsable(Spell.QI_SHIELD) && !SpiritLockHandler.isEntityLocked(maid)) {
            // Each point absorbed costs at least 1 qi, even when qiCostMult is below 1.
            double qiPerDamage = Math.max(1.0, 1.0 * data.getAggregatedTechniqueBonus().qiCostMult);
            double desired = remaining * data.getRealm()
                    .qiShieldReductionPercent(data.getLooseImmortalTribulations()) / 100.0;
            if (tribulation) {
                desired = PlayerTribulationBalance.maxQiAbsorption(data, remaining, (float) desired);
            }
            // Absorption is limited by available qi, e.g. incoming 10 at 40% wants 4; with 3 qi at
            // 1.5 per point only 2 is absorbed, cost is ceil(3.0) = 3 and 8 damage remains.
            double absorbed = Math.min(desired, data.getCurrentQi() / qiPerDamage);
            // Rounding up can exceed current qi, so the cost is clamped to it.
            long cost = Math.min(data.getCurrentQi(), (long) Math.ceil(absorbed * qiPerDamage));
            data.consumeQi(cost);
            remaining = (float) Math.max(0.0, remaining - absorbed);
        }
        double defense = bodyDefense(maid, state);
        float afterDefense = (float) Math.max(0.0, remaining - defense);
        if (tribulation) {
            afterDefense = PlayerTribulationBalance.afterBodyDefense(remaining, afterDefense);
        }
        return afterDefense;
    }

    public static double bodyDefense(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        // DEMON maids take route defense only from the golden-core dao's ordinal; other races add
        // both daos' body defense bonuses.
        double route = data.getRace() == Race.DEMON
                ? BeastDaoBonuses.protection(data.getGoldenCoreDao().ordinal())
                : data.getFoundationDao().bodyDefenseBonus() + data.getGoldenCoreDao().bodyDefenseBonus();
        double defense = BodyDefenseHelper.baseBodyDefenseFor(data.getRealm()) + data.getDefense()
                + data.getAggregatedTechniqueBonus().defense + route
                + LooseImmortalBonusHelper.bodyDefenseBonusForLevel(data.getLooseImmortalTribulations());
        // Realm pressure scales the whole sum, including base, route and loose-immortal parts.
        defense *= RealmPressureHandler.bodyDefenseMultiplier(maid);
        return defense;
    }

    public static long qiRecovery(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        // DEMON maids get no dao recovery bonus; qi-sea and loose-immortal bonuses apply to every
        // race.
        long recover = ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(d)
                + (d.getRace() == Race.DEMON ? 0 :
                d.getFoundationDao().qiRecoveryPerSecondBonus()
                        + d.getGoldenCoreDao().qiRecoveryPerSecondBonus())
                + LooseImmortalBonusHelper.qiRecoveryPerSecondBonusForLevel(d.getLooseImmortalTribulations());
        // The compound assignment multiplies by 5.0 and casts back to long, so a CHAOS_BODY with 3
        // per second gets 15.
        if (d.getPhysique() == Physique.CHAOS_BODY) recover *= 5.0;
        if (d.getRace() != Race.DEMON) {
            // The golden-core recovery multiplier is skipped for DEMON maids and the realm
            // pressure penalty is applied to every maid.
            recover = GoldenCoreDaoBonusHelper.applyQiRecoveryMultiplier(maid, d.getGoldenCoreDao(), recover);
        }
        return RealmPressureHandler.applyQiRecoveryPenalty(maid, recover);
    }
}
