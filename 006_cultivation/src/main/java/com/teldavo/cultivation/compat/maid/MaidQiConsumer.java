/*
 * Adapts a Maid's cultivation state to the qi-consumer interface used by qi sources. wrap does all
 * eligibility checks up front and returns null when any fails, so a consumer exists only for a
 * Maid who can take qi. Sources use position and attractRadius to reach her and wantsMore to see
 * whether she has room. receiveQi scales each offered amount by efficiency, and the cultivation
 * data then absorbs it.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.companion.CompanionPractice;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A Maid as a qi consumer: qi sources push qi to her and she absorbs it
 * according to her absorption efficiency.
 */
public record MaidQiConsumer(LivingEntity maid, MaidCultivationState state) implements IQiConsumer {

    /** Null when the Maid cannot use qi at all: no initialised data, dead,
     *  locked, frozen meridians, no active techniques or a physique that
     *  cannot cultivate. */
    @Nullable
    public static MaidQiConsumer wrap(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // The checks short-circuit in order, so state.data() is read only once the state is known
        // to be non-null and initialised.
        if (state == null || !state.initialized()
                || !maid.m_6084_()
                || SpiritLockHandler.isEntityLocked(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || state.data().activeTechniques().isEmpty()
                || !PhysiqueBonusHelper.canCultivate(state.data().getPhysique())) {
            return null;
        }
        return new MaidQiConsumer(maid, state);
    }

    @Override
    public Vec3 position() {
        // Chest height.
        return maid.m_20182_().m_82520_(0, maid.m_20192_() * 0.6, 0);
    }

    @Override
    public double attractRadius() {
        CultivationData data = state.data();
        // Base reach is 14 blocks plus the technique and physique range bonuses, plus 10 while
        // meditating; bonuses of 8 and 4 while meditating give 14 + 8 + 4 + 10 = 36.
        double reach = 14.0
                + data.getAggregatedTechniqueBonus().qiAbsorbRange
                + data.getPhysique().bonus().qiAbsorbRange()
                + (data.isMeditating() ? 10.0 : 0.0);
        // Capped at 64, so a computed reach of 70 returns 64.
        return Math.min(64.0, reach);
    }

    @Override
    public boolean wantsMore() {
        CultivationData data = state.data();
        // She keeps accepting qi while either the qi pool or cultivation progress is below its
        // maximum, so a full pool alone does not stop absorption.
        return data.getCurrentQi() < data.getMaxQi()
                || data.getCultivationProgress() < data.getMaxCultivation();
    }

    /**
     * Absorption efficiency: the realm base multiplier scaled by spirit root,
     * physique and technique bonuses, plus the Dao-route, pristine-practice,
     * loose-immortal and meditation terms, clamped at zero and scaled by the
     * innate-origin and relic multipliers.
     */
    public double efficiency(QiElement element) {
        CultivationData data = state.data();

        double base = CultivationProgressionRules.baseAbsorbMultiplier(
                data.getRealm(), true, true);
        double root = SpiritRootBonusHelper.baseCultivationEfficiencyMultiplier(
                data.getSpiritRoot())
                * SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                data.getSpiritRoot(), maid.m_9236_(), maid.m_20183_());
        double physique = data.getPhysique().bonus().qiAbsorbMult()
                * PhysiqueBonusHelper.qiAbsorbElementMultiplier(data.getPhysique(), element);
        double route = DarkDaoRoutes.efficiency(data.getRace(),
                data.getFoundationDao(), data.getGoldenCoreDao());

        // Only base times root times physique is multiplied by the technique term; the pristine
        // bonus enters once inside that factor and once as a flat +1. Example: base 2, root 1.5,
        // physique 1, technique 0.5, pristine, no route or loose-immortal bonus and not meditating
        // gives 2 * 1.5 * 1 * (0.5 + 1) + 1 = 5.5.
        double multiplier = base * root * physique
                * (data.getAggregatedTechniqueBonus().qiAbsorbMult
                + (CompanionPractice.pristine(data) ? 1.0 : 0.0))
                + route
                + (CompanionPractice.pristine(data) ? 1.0 : 0.0)
                + LooseImmortalBonusHelper.cultivationEfficiencyBonusForLevel(
                        data.getLooseImmortalTribulations())
                + (data.isMeditating() ? 10.0 : 0.0);
        // The clamp comes before the origin and relic multipliers, so a negative sum gives zero
        // efficiency whatever those multipliers are.
        return InnateOriginRules.cultivationMultiplier(maid)
                * RelicAccessoryRules.cultivationMultiplier(maid)
                * Math.max(0.0, multiplier);
    }

    @Override
    public int receiveQi(QiElement element, int baseAmount) {
        // Non-positive amounts, and a Maid with no room left, take nothing and report 0.
        if (baseAmount <= 0 || !wantsMore()) {
            return 0;
        }
        CultivationData data = state.data();
        // Efficiency times the raw amount goes through the data's accumulator to become whole qi;
        // efficiency 5.5 on 4 base qi passes in 22.0.
        int converted = data.accumulateCultivationEfficiency(efficiency(element) * baseAmount);
        long cultivationBefore = data.getCultivationProgress();
        int kept = data.absorbQi(converted, element);
        // If cultivation progress rose, the whole converted amount is reported as taken; otherwise
        // only what absorbQi says it kept.
        return data.getCultivationProgress() > cultivationBefore ? converted : kept;
    }
}
