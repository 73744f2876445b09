/*
 * Derives a cultivating companion's combat numbers from its CultivationData: spell damage
 * multipliers, spell qi costs, max health, attack and knockback modifiers, qi shield and
 * body-defence absorption, and qi recovery per second. Jiangshi companions take their own shorter
 * branch in most of these. Attribute work goes through fixed-UUID modifiers that are swapped only
 * when their value or operation changes, so update can run repeatedly without stacking.
 * restoreHealthAfterLoad relies on update, re-applying the modifiers and then rescaling the saved
 * health to the new maximum. absorbIncoming spends qi from the shared data before subtracting
 * bodyDefense.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.BeastDaoBonuses;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.FoundationDaoBonusHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.HantianOrigin;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.PlayerTribulationBalance;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.companion.HarmonyArts;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.LingyunSetEffects;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TaijiAltarBenefits;
import com.teldavo.cultivation.item.BloodBurnPillItem;
import com.teldavo.cultivation.tianku.YinluoSetEffects;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MaidCultivationStats {
    private MaidCultivationStats() {
    }

    /**
     * Fixed ids let each update call find and replace its own earlier modifier rather than adding
     * another copy every time.
     */
    private static final UUID HP = UUID.fromString("83fa4fb3-3dcd-40ca-a1ce-cdd62e6734fe");
    /**
     * Carries a MULTIPLY_TOTAL halving of max health that is set only at loose immortal with
     * exactly one tribulation.
     */
    private static final UUID FIRST_LOOSE = UUID.fromString("f3a8589d-83a0-4ae1-aead-8ef03bc00114");
    private static final UUID HP_ROUTE = UUID.fromString("26db39a8-2fca-4960-88f5-efbb862416c4");
    private static final UUID ATTACK = UUID.fromString("a55f3f5e-b1f9-40c5-8c24-9f5ddcfc8dcc");
    private static final UUID KNOCKBACK = UUID.fromString("96de6a11-fc93-4080-a55c-fbfd76893054");

    /**
     * && binds tighter than ||, so this is true only for a wine fox casting fire or a snow fox
     * casting ice; a true result gives a 1.5 damage factor in spellMultiplier and a 0.5 cost
     * factor in spellCost.
     */
    public static boolean affinity(MaidCultivationState s, Spell spell) {
        return s.lineage() == MaidCultivationState.Lineage.WINE_FOX && spell.element() == SpellElement.FIRE
                || s.lineage() == MaidCultivationState.Lineage.SNOW_FOX && spell.element() == SpellElement.ICE;
    }

    /**
     * Jiangshi take a short product: realm factor, beast zhenyuan multiplier and technique
     * multiplier. Spells whose element has no matching qi fall back to pure qi.
     */
    public static double spellMultiplier(LivingEntity maid, MaidCultivationState s, Spell spell) {
        if (maid instanceof JiangshiEntity jiangshi) {
            CultivationData data = s.data();
            QiElement qi = spell.element().matchingQi();
            // Depending on the side flag of the entity's level, the beast multiplier reads either
            // the state's native attributes or the jiangshi's effective zhenyuan attributes.
            return SpellBalanceTable.realmDamageFactor(
                    data.getRealm(), data.getQiLayer(), data.getLooseImmortalTribulations())
                    * BeastZhenyuanRules.spellDamageMultiplier(
                            maid.m_9236_().f_46443_ ? s.nativeAttrs() : jiangshi.getEffectiveZhenyuanAttrs())
                    * data.getAggregatedTechniqueBonus().spellMultFor(qi == null ? QiElement.PURE : qi);
        }
        CultivationData data = s.data();
        QiElement qi = spell.element().matchingQi();
        if (qi == null) {
            qi = QiElement.PURE;
        }
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        // laiyan is true only from nascent soul upward with the five element chaos art equipped,
        // and is passed on to every spirit-root lookup below.
        boolean laiyan = data.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal()
                && data.getEquippedTechniqueIds().contains(Technique.FIVE_ELEMENT_CHAOS_ART.id());
        double spirit = SpiritRootBonusHelper.spellElementMultiplier(
                data.getSpiritRoot(), data.getPhysique(), qi, laiyan);
        double technique = bonus.spellMultFor(qi);
        // Buddha fire lotus counts as both wood and fire. The spirit-root and technique
        // multipliers become the mean of the two elements, so wood 1.2 and fire 1.0 give 1.1.
        if (spell == Spell.BUDDHA_FIRE_LOTUS) {
            spirit = (SpiritRootBonusHelper.spellElementMultiplier(
                    data.getSpiritRoot(), data.getPhysique(), QiElement.WOOD, laiyan)
                    + SpiritRootBonusHelper.spellElementMultiplier(
                            data.getSpiritRoot(), data.getPhysique(), QiElement.FIRE, laiyan)) / 2.0D;
            technique = (bonus.spellMultFor(QiElement.WOOD)
                    + bonus.spellMultFor(QiElement.FIRE)) / 2.0D;
        }
        // The physique factor is applied after the lotus averaging, so it scales the averaged
        // value once.
        spirit *= PhysiqueBonusHelper.spellDamageMultiplier(data.getPhysique(), spell);

        // Factors are grouped into three buckets (aptitude, cultivation, status) that
        // combineBuckets merges. How the factors inside a bucket combine is decided by
        // SpellBalanceTable, not here.
        double aptitude = SpellBalanceTable.bucket(
                spirit,
                technique,
                InnateOriginRules.spellMultiplier(maid, spell),
                RelicAccessoryRules.spellMultiplier(maid, spell),
                affinity(s, spell) ? 1.5D : 1.0D,
                YinluoSetEffects.techniqueMultiplier(maid, spell),
                HarmonyArts.damageMultiplier(maid, spell));
        double cultivation = SpellBalanceTable.bucket(
                AttributeGrowth.spellMultiplier(ZhenyuanBonusHelper.totalSpellPower(data)),
                FoundationDaoBonusHelper.spellDamageMultiplier(data.getFoundationDao(), spell, data.getRace()),
                GoldenCoreDaoBonusHelper.spellDamageMultiplier(data.getGoldenCoreDao(), spell, data.getRace()),
                LooseImmortalBonusHelper.spellDamageMultiplierForLevel(data.getLooseImmortalTribulations()),
                WeaponBonusHelper.spellDamageMultiplier(maid, spell),
                BloodPathModifierHelper.damageMultiplier(maid, spell));
        double status = SpellBalanceTable.bucket(
                BloodCultivationArtHandler.lowHealthSpellOffenseMultiplier(maid, spell),
                BloodFlameRaimentHandler.spellDamageMultiplier(maid),
                BloodBurnPillItem.spellDamageMultiplier(maid));
        // The realm factor and the set, pressure and Wu multipliers sit outside the buckets as
        // plain products of the combined value.
        double result = SpellBalanceTable.realmDamageFactor(
                data.getRealm(), data.getQiLayer(), data.getLooseImmortalTribulations())
                * SpellBalanceTable.combineBuckets(aptitude, cultivation, status)
                * AdvancedArmorSetEffectService.linghuSpellMultiplier(maid, spell)
                * LingyunSetEffects.spellMultiplier(maid, spell)
                * YinluoSetEffects.spellMultiplier(maid, spell)
                * RealmPressureHandler.outgoingDamageMultiplier(maid)
                * WuCultivationRules.outgoingSpellMultiplier(maid);
        // A NaN or infinite product falls back to a neutral 1.0, and a negative finite one is
        // clamped to 0.
        return Double.isFinite(result) ? Math.max(0.0D, result) : 1.0D;
    }

    /**
     * Quotes the cost at the spell's own base qi cost.
     */
    public static long spellCost(LivingEntity maid, MaidCultivationState s, Spell spell) {
        return spellCost(maid, s, spell, spell.qiCost());
    }

    public static long spellCost(
            LivingEntity maid, MaidCultivationState s, Spell spell, long requestedBase) {
        CultivationData data = s.data();
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        // General stage: technique cost multiplier, an optional halving, then the physique
        // multiplier. For example, 0.8 with halving and physique 1.0 gives 0.4.
        double general = bonus.qiCostMult
                * (bonus.qiCostHalve ? 0.5D : 1.0D)
                * PhysiqueBonusHelper.generalQiCostMultiplier(data.getPhysique());
        // The wood discount reaches wood spells and Buddha fire lotus, the latter matching its
        // half-wood damage treatment. Every other spell gets 1.0.
        double wood = spell.element() != SpellElement.WOOD && spell != Spell.BUDDHA_FIRE_LOTUS
                ? 1.0D
                : bonus.woodSpellCostMult * (bonus.woodSpellCostHalve ? 0.5D : 1.0D);
        // Arguments are positional, so their order must match the SpellQiCostStages constructor.
        // The eighth stage is fixed at 1.0, and the last one halves cost for a lineage affinity
        // spell.
        TechniqueBonusHelper.SpellQiCostStages stages =
                new TechniqueBonusHelper.SpellQiCostStages(
                        general,
                        SpiritRootBonusHelper.spellQiCostMultiplier(
                                data.getSpiritRoot(), data.getPhysique(), spell),
                        PhysiqueBonusHelper.spellQiCostMultiplier(
                                data.getPhysique(), spell),
                        FoundationDaoBonusHelper.spellQiCostMultiplier(
                                data.getFoundationDao(), spell, data.getRace()),
                        GoldenCoreDaoBonusHelper.spellQiCostMultiplier(
                                data.getGoldenCoreDao(), spell, data.getRace()),
                        LooseImmortalBonusHelper.spellQiCostMultiplierForLevel(
                                data.getLooseImmortalTribulations()),
                        wood,
                        1.0D,
                        WeaponBonusHelper.spellQiCostMultiplier(maid),
                        affinity(s, spell) ? 0.5D : 1.0D);
        // TechniqueBonusHelper combines the stages with the requested base and the maid's context.
        // Only the final cost of the quote is returned.
        return TechniqueBonusHelper.quoteSpellQiCost(maid, spell, requestedBase, stages)
                .finalCost();
    }

    /**
     * Keeps saved health as a fraction of the saved maximum, so modifiers re-applied after loading
     * neither cut nor inflate it. Nothing happens without a Health tag, on the client side of the
     * level, or when the state is null or uninitialized.
     */
    public static void restoreHealthAfterLoad(
            LivingEntity maid, MaidCultivationState s, CompoundTag entity) {
        if (!entity.m_128441_("Health")
                || maid.m_9236_().f_46443_
                || s == null
                || !s.initialized()) {
            return;
        }
        float max;
        // 5 is the NBT float tag type
        if (entity.m_128425_("MaidEffectiveMaxHealth303", 5)) {
            max = entity.m_128457_("MaidEffectiveMaxHealth303");
        } else {
            // No stored effective maximum: rebuild the realm-only health once to
            // derive the old maximum (jiangshi keep their own attributes), then fall
            // through to the normal refresh.
            if (!(maid instanceof JiangshiEntity)) {
                CultivationData data = s.data();
                update(maid, s, SpellBalanceTable.realmMaxHealthBonus(
                        data.getRealm(), data.getLooseImmortalTribulations()));
            }
            // Read after the realm-only rebuild for non-jiangshi, or from current attributes for
            // jiangshi, giving the maximum the saved health was measured against.
            max = maid.m_21233_();
        }
        // The full refresh sets the real current maximum that the ratio is applied to.
        update(maid, s);
        // A non-positive stored maximum skips rescaling to avoid dividing by it. Example: saved 30
        // of 60 gives ratio 0.5, so a new maximum of 80 yields 40 health. The clamp keeps the
        // ratio within 0 to 1.
        if (max > 0.0F) {
            float ratio = Mth.m_14036_(entity.m_128457_("Health") / max, 0.0F, 1.0F);
            maid.m_21153_(maid.m_21233_() * ratio);
        }
    }

    /**
     * Jiangshi refresh their own attributes and skip the modifiers here. Other maids get the realm
     * vitality curve, which also uses sub-stage and qi layer, unlike the load-time rebuild.
     */
    public static void update(LivingEntity maid, MaidCultivationState s) {
        if (maid instanceof JiangshiEntity jiangshi) {
            jiangshi.refresh(false);
            return;
        }
        CultivationData data = s.data();
        update(maid, s, RealmVitalityCurve.healthBonus(
                data.getRealm(), data.getSubStage(), data.getQiLayer(),
                data.getLooseImmortalTribulations()));
    }

    /**
     * Applies the cultivation-derived attribute modifiers to the maid, after
     * recomputing the equipment zhenyuan term from what she currently wears.
     */
    private static void update(LivingEntity maid, MaidCultivationState s, double realmHealth) {
        CultivationData data = s.data();
        // Written first because the bonuses read below, and the qi clamp at the end, may depend on
        // the equipment zhenyuan term.
        data.setEquipmentZhenyuanBonus(EquipmentSetService.zhenyuanBonus(maid));
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        // The flat max-health addition sums realm health, constitution bonus, technique max hp and
        // the physique max hp bonus.
        double hp = realmHealth + ZhenyuanBonusHelper.constitutionHpBonus(data) + bonus.maxHp + data.getPhysique().bonus().maxHpBonus();
        modifier(maid, Attributes.f_22276_, HP, hp, AttributeModifier.Operation.ADDITION);
        // Demons use the beast dao health curves, others the dao hp multipliers;
        // the base point added by the multiply stage is subtracted afterwards.
        double healthRoute = data.getRace() == Race.DEMON
                ? BeastDaoBonuses.health(data.getFoundationDao().ordinal(), false)
                        + BeastDaoBonuses.health(data.getGoldenCoreDao().ordinal(), true) - 1.0D
                : data.getFoundationDao().hpMult() + data.getGoldenCoreDao().hpMult() - 1.0D;
        // MULTIPLY_BASE adds value times base, so each multiplier enters as its excess over 1.
        // Example: daos 1.2 and 1.3 give healthRoute 1.5 and an offset of 0.5. Physique 1.1 adds
        // 0.1, for +60% of base before the blood art total.
        modifier(maid, Attributes.f_22276_, HP_ROUTE, healthRoute - 1.0D
                + data.getPhysique().bonus().hpMult() - 1.0D
                + BloodCultivationArtHandler.techniqueMaxHealthMultiplyTotal(maid),
                AttributeModifier.Operation.MULTIPLY_BASE);
        // A value of -0.5 halves the final maximum. Otherwise 0.0 is passed, and modifier drops
        // zero values, so the halving is removed.
        modifier(maid, Attributes.f_22276_, FIRST_LOOSE,
                data.getRealm() == Realm.LOOSE_IMMORTAL && data.getLooseImmortalTribulations() == 1
                        ? -0.50D : 0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        boolean demon = data.getRace() == Race.DEMON;
        // Attack is a single flat addition: base attack, physique bonus, technique attack, dark
        // dao melee route and the loose immortal melee bonus.
        modifier(maid, Attributes.f_22281_, ATTACK,
                data.getAttack() + ZhenyuanBonusHelper.physiqueAttackBonus(data) + bonus.attack
                        + DarkDaoRoutes.melee(
                                data.getRace(), data.getFoundationDao(), data.getGoldenCoreDao())
                        + LooseImmortalBonusHelper.meleeDamageBonusForLevel(
                                data.getLooseImmortalTribulations()),
                AttributeModifier.Operation.ADDITION);
        // Knockback resistance is all or nothing, depending on the technique flag.
        modifier(maid, Attributes.f_22278_, KNOCKBACK, bonus.knockbackResist ? 1.0 : 0.0,
                AttributeModifier.Operation.ADDITION);
        // A lowered maximum would otherwise leave current health above it.
        if (maid.m_21223_() > maid.m_21233_()) {
            maid.m_21153_(maid.m_21233_());
        }
        // Re-clamp cached qi after equipment contributions change the Qi Sea.
        data.setCurrentQi(data.getCurrentQi());
    }

    /**
     * Returns without action when the entity lacks the attribute. An identical existing modifier
     * is left in place to avoid needless churn. Otherwise the old one is removed, and a new one is
     * added only for non-zero values, so zero means the modifier is absent.
     */
    private static void modifier(LivingEntity e, Attribute a, UUID id,
                                 double value, AttributeModifier.Operation op) {
        AttributeInstance in = e.m_21051_(a);
        if (in == null) {
            return;
        }
        AttributeModifier old = in.m_22111_(id);
        if (old != null && old.m_22218_() == value && old.m_22217_() == op) {
            return;
        }
        in.m_22120_(id);
        if (value != 0.0) {
            in.m_22118_(new AttributeModifier(id, "teldavo_maid_cultivation", value, op));
        }
    }

    /** Absorbs incoming damage through the qi shield and body defence. */
    public static float absorbIncoming(LivingEntity e, MaidCultivationState s, float amount) {
        return absorbIncoming(e, s, amount, false);
    }

    public static float absorbIncoming(LivingEntity e, MaidCultivationState s,
                                       float amount, boolean tribulation) {
        return absorbIncoming(e, s, amount, tribulation, false);
    }

    /**
     * Converts one incoming hit into the damage actually applied to a
     * companion. The qi shield always runs first; body defence follows unless
     * the caller asks to bypass it.
     */
    public static float absorbIncoming(LivingEntity e, MaidCultivationState s,
                                       float amount, boolean tribulation,
                                       boolean bypassBodyDefense) {
        CultivationData data = s.data();
        float remaining = Math.max(0.0F, amount);
        // The shield acts only when the qi shield spell is usable and the entity is not
        // spirit-locked.
        if (data.isSpellUsable(Spell.QI_SHIELD) && !SpiritLockHandler.isEntityLocked(e)) {
            // Qi spent per damage point never falls below 1, so cost multipliers under 1 do not
            // cheapen the shield, while 1.5 makes each point cost 1.5 qi.
            double qiPerDamage = Math.max(1.0D,
                    1.0D * data.getAggregatedTechniqueBonus().qiCostMult);
            // Example: 20 damage at a 40% reduction absorbs 8.
            double absorbed = remaining
                    * data.getRealm().qiShieldReductionPercent(data.getLooseImmortalTribulations()) / 100.0D;
            if (tribulation) {
                absorbed = PlayerTribulationBalance.companionMaxQiAbsorption(
                        data, remaining, (float) absorbed);
            }
            // Absorption is capped by affordable damage. With 9 qi at 1.5 per point, the 8 drops
            // to 6, and consumption is ceil(6 × 1.5) = 9, never more than the qi held.
            absorbed = Math.min(absorbed, data.getCurrentQi() / qiPerDamage);
            long consumption = Math.min(data.getCurrentQi(),
                    (long) Math.ceil(absorbed * qiPerDamage));
            data.consumeQi(consumption);
            remaining = (float) Math.max(0.0D, remaining - absorbed);
        }
        // Bypassing returns the post-shield damage, so body defence and the tribulation adjustment
        // after it do not apply.
        if (bypassBodyDefense) {
            return remaining;
        }
        double defense = bodyDefense(e, s);
        // Defence is flat and subtracted per hit, clamped so damage never goes negative.
        float afterDefense = (float) Math.max(0.0D, remaining - defense);
        if (tribulation) {
            afterDefense = PlayerTribulationBalance.companionAfterBodyDefense(
                    remaining, afterDefense);
        }
        return afterDefense;
    }

    public static double bodyDefense(LivingEntity e, MaidCultivationState s) {
        // Jiangshi defence comes from their stage plus technique defence, passed through the npc
        // formula for their realm.
        if (s.isJiangshi()) {
            return BodyDefenseHelper.npcBodyDefense(s.data().getRealm(),
                    JiangshiRules.bodyDefense(JiangshiRules.stage(s.data()))
                    + s.data().getAggregatedTechniqueBonus().defense);
        }
        CultivationData d = s.data();
        // Holds only the dark dao route term at first, which is then folded into the full sum.
        double defense = DarkDaoRoutes.defense(
                d.getRace(), d.getFoundationDao(), d.getGoldenCoreDao());
        defense = BodyDefenseHelper.baseBodyDefenseFor(d.getRealm(), ImmortalBody.of(d))
                + d.getDefense() + HantianOrigin.defense(d)
                + d.getAggregatedTechniqueBonus().defense + defense
                + LooseImmortalBonusHelper.bodyDefenseBonusForLevel(d.getLooseImmortalTribulations());
        defense += TaijiAltarBenefits.defenseBonus(e);
        // The realm pressure multiplier scales the whole sum, altar bonus included.
        return defense * RealmPressureHandler.bodyDefenseMultiplier(e);
    }

    public static long qiRecovery(LivingEntity e, MaidCultivationState s) {
        // Jiangshi get no qi recovery from this method.
        if (s.isJiangshi()) {
            return 0L;
        }
        CultivationData d = s.data();
        long recovery = ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(d)
                + DarkDaoRoutes.recovery(
                        d.getRace(), d.getFoundationDao(), d.getGoldenCoreDao())
                + LooseImmortalBonusHelper.qiRecoveryPerSecondBonusForLevel(
                        d.getLooseImmortalTribulations());
        // Chaos body doubles the combined flat recovery, truncating back to a whole number.
        if (d.getPhysique() == Physique.CHAOS_BODY) {
            recovery = (long) (recovery * 2.0);
        }
        // Demons skip the golden-core qi recovery multiplier.
        if (d.getRace() != Race.DEMON) {
            recovery = GoldenCoreDaoBonusHelper.applyQiRecoveryMultiplier(
                    e, d.getGoldenCoreDao(), recovery);
        }
        // The realm pressure penalty is applied last, after every bonus and multiplier.
        return RealmPressureHandler.applyQiRecoveryPenalty(e, recovery);
    }
}
