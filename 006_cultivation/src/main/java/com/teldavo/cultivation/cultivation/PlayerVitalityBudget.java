/*
 * Computes player maximum Qi and maximum health, with bonuses saturating against a realm-dependent
 * headroom instead of stacking freely. qi works straight from cultivation data. Health works
 * through attribute modifiers: updateRealmHealth writes the realm bonus modifier and a BUDGET
 * marker whose amount is the realm's budget scale, and health later reads both back to rebuild a
 * capped pool from every modifier on the attribute. health reads the BUDGET amount without a null
 * check, so a marker must be in place first; marked reports whether one is.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Player-side maximum Qi and health budgets. Bonuses on top of the realm base saturate against a
 * realm-dependent headroom.
 */
public final class PlayerVitalityBudget {
    private PlayerVitalityBudget() {}

    public static final UUID REALM_HEALTH = UUID.nameUUIDFromBytes(
        "teldavo.realm.hp".getBytes(StandardCharsets.UTF_8));
    public static final UUID ATTRIBUTE_HEALTH = UUID.nameUUIDFromBytes(
        "teldavo.zhenyuan.hp".getBytes(StandardCharsets.UTF_8));
    /**
     * Marker modifier whose amount carries the headroom scale that health reads back.
     */
    private static final UUID BUDGET = UUID.fromString("7c6a05a4-6301-4518-a54f-a63d19167cd4");

    public static long qi(CultivationData data) {
        double scale = data.bonusCategoryScale(CultivationBonusCategory.MAX_QI);
        long base = RaceBonusHelper.scaleRealmQi(data.getEffectiveRaceForm(), CombatQi.base(
            data.getRealm(), data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations()));
        // Headroom for the saturating bonuses, taken from the race-scaled realm base and the
        // realm's budget scale.
        double room = RealmVitalityCurve.headroom(base,
            RealmVitalityCurve.playerBudgetScale(data.getRealm()));
        double raw = base + scale * ZhenyuanBonusHelper.qiSeaFlatBonus(data);
        // The category scale pulls multipliers toward 1: at a scale of 0.5, a physique multiplier
        // of 1.4 counts as 1.2.
        double physique = 1.0 + scale * (PhysiqueBonusHelper.maxQiMultiplier(data.getPhysique()) - 1.0);
        double technique = 1.0 + scale * (data.getAggregatedTechniqueBonus().maxQiMult - 1.0);
        double wuFactor = WuCultivationRules.maxQiMultiplier(data);
        // Only the part of the physique and Wu factors above 1 feeds this pool. The innate origin
        // multiplier enters as it is, so a value below 1 lowers the pool.
        double fixedRace = Math.max(0.0, physique - 1.0) + Math.max(0.0, wuFactor - 1.0) +
            InnateOriginRules.maxQiMultiplier(data) - 1.0;
        if (data.getSpiritRoot() == SpiritRoot.HEAVENLY_HIDDEN)
            fixedRace += 0.5;
        if (data.getRace().hasBloodline() &&
            data.getBloodline() == BeastLineage.QINGQIU_FOX &&
            !data.isSoulState()) {
            fixedRace += 0.05 * QingqiuFoxRules.tails(data.getRealm()) * data.bloodlineShare() * scale;
        }
        double raceless = MengPoStaffRules.qiMultiplier(data) - 1.0 +
            RelicAccessoryRules.maxQiMultiplier(data) - 1.0;
        // Three bonus pools saturate separately: fixed race bonuses against 30% of the headroom,
        // and technique bonuses and the staff and relic bonuses against 24% each.
        double maximum = raw +
            RealmVitalityCurve.contribution(raw * fixedRace, room * 0.30) +
            RealmVitalityCurve.contribution(raw * (technique - 1.0), room * 0.24) +
            RealmVitalityCurve.contribution(raw * raceless, room * 0.24);
        // Multipliers below one still reduce the result at full strength.
        return Math.max(0L, Math.round(maximum * Math.min(1.0, physique) *
            Math.min(1.0, technique) * Math.min(1.0, wuFactor)));
    }

    private static void markHealth(AttributeInstance health, CultivationData data) {
        AttributeModifier old = health.m_22111_(BUDGET);
        double value = data == null ? 0.0 :
            RealmVitalityCurve.playerBudgetScale(data.getRealm());
        // An unchanged amount leaves the modifier alone. A zero or negative amount removes the
        // marker without adding a new one, after which marked returns false.
        if (old != null && old.m_22218_() == value) return;
        if (old != null) health.m_22120_(BUDGET);
        if (value > 0.0) health.m_22125_(new AttributeModifier(BUDGET,
            "teldavo_player_vitality", value, AttributeModifier.Operation.ADDITION));
    }

    public static void updateRealmHealth(ServerPlayer player, CultivationData data) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        double value = data == null ? 0.0 : RealmVitalityCurve.healthBonus(data.getRealm(),
            data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations()) *
            data.bonusCategoryScale(CultivationBonusCategory.MAX_HEALTH);
        AttributeModifier old = health.m_22111_(REALM_HEALTH);
        // The modifier is replaced only when the amount changes, and a zero bonus leaves no
        // modifier at all.
        if (old == null || old.m_22218_() != value) {
            if (old != null) health.m_22120_(REALM_HEALTH);
            if (value != 0.0) health.m_22125_(new AttributeModifier(REALM_HEALTH,
                "teldavo_realm_hp", value, AttributeModifier.Operation.ADDITION));
        }
        // The marker is refreshed from the same data right after the realm bonus, so health sees a
        // matching pair.
        markHealth(health, data);
    }

    public static boolean marked(AttributeInstance health) {
        return health.m_22111_(BUDGET) != null;
    }

    public static double health(AttributeInstance health) {
        AttributeModifier realm = health.m_22111_(REALM_HEALTH);
        // The base is 20 plus the realm bonus. ATTRIBUTE_HEALTH is added at full value; the realm,
        // budget and attribute modifiers are kept out of the saturating addition total.
        double base = 20.0 + (realm == null ? 0.0 : realm.m_22218_());
        AttributeModifier budget = health.m_22111_(BUDGET);
        double room = RealmVitalityCurve.headroom(base, budget.m_22218_());
        double additionTotal = health.m_22115_() - 20.0;
        AttributeModifier attribute = health.m_22111_(ATTRIBUTE_HEALTH);
        // All other addition modifiers, together with the m_22115_ value above 20, form one total.
        for (AttributeModifier modifier : health.m_22104_(AttributeModifier.Operation.ADDITION)) {
            if (modifier != realm && modifier != budget && modifier != attribute) additionTotal += modifier.m_22218_();
        }
        // A negative addition total is applied in full, and the total also saturates against 38%
        // of the headroom.
        double raw = base + (attribute == null ? 0.0 : attribute.m_22218_()) +
            Math.min(0.0, additionTotal) + RealmVitalityCurve.contribution(additionTotal, room * 0.38);
        double relative = 0.0;
        for (AttributeModifier modifier : health.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            relative += modifier.m_22218_();
        }
        double percent = 0.0;
        double penalty = 1.0;
        for (AttributeModifier modifier : health.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            // Negative total multipliers stack multiplicatively, each floored at zero: −0.25 and
            // −0.5 leave 0.75 × 0.5 = 0.375 of the pool. Positive ones are summed into percent.
            if (modifier.m_22218_() < 0.0) penalty *= Math.max(0.0, 1.0 + modifier.m_22218_());
            else percent += modifier.m_22218_();
        }
        // Base multipliers saturate against 38% of the headroom and positive total multipliers
        // against 24%, both applied to raw.
        double pool = raw + Math.min(0.0, raw * relative) + RealmVitalityCurve.contribution(raw * relative, room * 0.38)
            + RealmVitalityCurve.contribution(raw * percent, room * 0.24);
        // The final pool passes through the m_6740_ of the attribute's m_22099_.
        return health.m_22099_().m_6740_(pool * penalty);
    }
}
