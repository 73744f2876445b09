package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

/**
 * Totals of the five zhenyuan attributes (constitution, physique, agility, spell power, Qi sea)
 * and what they give. A total is the effective allocated value (own points, pill points,
 * equipment) plus the Immortal Body's flat bonus, the bloodline's points on that axis and the Hantian canon's on the physical three; a human-form
 * demon keeps its points. Null data counts as all zeros.
 */
public final class ZhenyuanBonusHelper {
    private ZhenyuanBonusHelper() {
    }

    private static int withBody(CultivationData data, int effective, CultivationData.ZhenyuanAttr attr) {
        // The Wu ancestry, battle points and Eight-Nine art add to constitution and physique (axes 0 and 1);
        // a beast bloodline adds its points at the blood share, on top of the allocation.
        long total = (long) effective + ImmortalBody.of(data).zhenyuanBonus(attr)
                + com.teldavo.cultivation.cultivation.race.WuCultivationRules.playerAttributeBonus(data, attr.ordinal())
                + com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper.pointFor(data.getBloodline(), data.bloodlineShare(), attr.ordinal())
                // The equipped Hantian canon raises the physical three (constitution, physique, agility: HantianOrigin's axes).
                + (attr.ordinal() <= CultivationData.ZhenyuanAttr.AGILITY.ordinal()
                        ? com.teldavo.cultivation.cultivation.technique.HantianTechnique.physicalAttributeBonus(data) : 0);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, total));
    }

    public static int totalConstitution(@Nullable CultivationData data) {
        return data == null ? 0 : withBody(data, data.getEffectiveAttrConstitution(), CultivationData.ZhenyuanAttr.CONSTITUTION);
    }

    public static int totalPhysique(@Nullable CultivationData data) {
        return data == null ? 0 : withBody(data, data.getEffectiveAttrPhysique(), CultivationData.ZhenyuanAttr.PHYSIQUE);
    }

    public static int totalAgility(@Nullable CultivationData data) {
        return data == null ? 0 : withBody(data, data.getEffectiveAttrAgility(), CultivationData.ZhenyuanAttr.AGILITY);
    }

    public static int totalSpellPower(@Nullable CultivationData data) {
        return data == null ? 0 : withBody(data, data.getEffectiveAttrSpellPower(), CultivationData.ZhenyuanAttr.SPELL_POWER);
    }

    public static int totalQiSea(@Nullable CultivationData data) {
        return data == null ? 0 : withBody(data, data.getEffectiveAttrQiSea(), CultivationData.ZhenyuanAttr.QI_SEA);
    }

    /** The five totals in ZhenyuanAttr order: constitution, physique, agility, spell power, Qi sea. */
    public static int[] totalPoints(@Nullable CultivationData data) {
        return new int[] {totalConstitution(data), totalPhysique(data), totalAgility(data),
                totalSpellPower(data), totalQiSea(data)};
    }

    /** Max health from constitution, per point by body form (human 2, half-demon 3, demon 4). */
    public static double constitutionHpBonus(@Nullable CultivationData data) {
        if (data == null) return 0.0D;
        return RaceBonusHelper.constitutionHpBonus(RaceForm.effectiveForm(data), totalConstitution(data));
    }

    /** Flat melee damage from physique, scaled by body form and realm. */
    public static int physiqueAttackBonus(@Nullable CultivationData data) {
        if (data == null) return 0;
        double bonus = RaceBonusHelper.physiqueAttackBonus(RaceForm.effectiveForm(data), totalPhysique(data),
                data.getRealm(), data.getQiLayer(), data.getLooseImmortalTribulations());
        return Double.isFinite(bonus) ? (int) Math.max(0.0D, Math.min(Integer.MAX_VALUE, bonus)) : 0;
    }

    public static int physiqueAttackBonus(ServerPlayer player) {
        return physiqueAttackBonus(CultivationCapability.get(player).orElse(null));
    }

    /**
     * Flat max Qi from the Qi sea: a curve that gives half its ceiling at 150 points, two per
     * point before that (round(150 x p / (150 + p) x 2)), then scaled by body form. E.g. 50
     * points give 75 for a human.
     */
    public static long qiSeaFlatBonus(@Nullable CultivationData data) {
        if (data == null) return 0L;
        long points = Math.max(0, totalQiSea(data));
        long curve = Math.round(150.0D * points / (150.0D + points) * 2.0D);
        return RaceBonusHelper.scaleQiSea(RaceForm.effectiveForm(data), curve);
    }

    /** Qi recovered per second from the Qi sea: one per ten points, scaled by body form. */
    public static long qiSeaRecoveryPerSecond(@Nullable CultivationData data) {
        if (data == null) return 0L;
        long base = Math.max(0, totalQiSea(data)) / 10L;
        return Math.max(0L, RaceBonusHelper.scaleQiRecovery(RaceForm.effectiveForm(data), base));
    }

    /**
     * The share of a vanilla jump's vertical velocity that zhenyuan agility adds on a jump. No
     * jump listener in this tree applies an agility jump bonus, so the share is 0; a ported
     * agility jump rule must return its real share here.
     */
    public static double agilityJumpVelocityMult(@Nullable net.minecraft.world.entity.player.Player player) {
        return 0.0D;
    }
}
