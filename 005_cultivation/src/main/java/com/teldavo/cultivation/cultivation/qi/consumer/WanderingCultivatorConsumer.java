/*
 * Connects a wandering cultivator NPC to the shared Qi field as an IQiConsumer. wrap returns null
 * for NPCs that must not absorb. Otherwise the instance reports an attraction point and radius,
 * says whether the NPC still has room, and turns delivered particles into cultivation. Each
 * particle count is scaled by cultivationEfficiencyPerParticleAverage. That method multiplies
 * realm, spirit root, technique and physique factors, adds flat route and meditation bonuses, then
 * applies sect, innate-origin and relic multipliers. All mutable state, including the fractional
 * absorption carry, lives on the entity.
 */
package com.teldavo.cultivation.cultivation.qi.consumer;

import com.teldavo.cultivation.cultivation.BeastDaoBonuses;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 散修 NPC 的灵气吸收接入
 */
public final class WanderingCultivatorConsumer implements IQiConsumer {

    /** 基础吸收半径(格) */
    public static final double ATTRACT_RADIUS = 14.0;
    /** 最大吸灵范围,含体质可提供的最大聚灵范围加成。 */
    public static final double MAX_ATTRACTION_RADIUS = ATTRACT_RADIUS + 22.0 + maxPhysiqueAbsorbRange();

    /** 吸收效率:基础 1.0 */
    public static final double ABSORB_EFFICIENCY = 1.0;

    /**
     * The only field; every query reads live values from this entity, so the consumer reflects the
     * NPC's current realm, position and bonuses each time it is asked.
     */
    private final WanderingCultivatorEntity npc;

    /**
     * Private so that instances only come from wrap, after all of its checks have passed.
     */
    private WanderingCultivatorConsumer(WanderingCultivatorEntity npc) {
        this.npc = npc;
    }

    /**
     * 静态工厂:满足前置条件才创建消费者,否则返回 null。
     * 条件:实体存活 + 未被 SpiritLock + 已初始化(有功法和体质)
     */
    @Nullable
    public static WanderingCultivatorConsumer wrap(WanderingCultivatorEntity npc) {
        if (npc == null || !npc.m_6084_()) return null;
        if (SpiritLockHandler.isEntityLocked(npc)) return null;
        if (npc.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) return null;
        // 地府 NPC 不在灵气场吸收
        if (npc.m_9236_().m_46472_() == ModDimensions.DIFU) return null;
        // The Heart Demon trial takes exclusive ownership of the actor, so it does not absorb from the Qi field.
        if (npc.isHeartDemonTrial()) return null;
        if (npc.isDifuReaper()) return null;
        // A Soul/unreincarnated NPC does not absorb from the shared Qi field.
        if (npc.isNpcSoulState()) return null;
        // Exclusive sect posts/training keep ownership of these NPCs and must not be interrupted by
        // background Qi absorption.
        if (npc.isSectAmbientInteractionActive(npc.m_9236_().m_46467_())) return null;
        if (npc.activeTechniques().isEmpty() || !PhysiqueBonusHelper.canCultivate(npc.getPhysique())) {
            return null;
        }
        // An NPC whose Qi pool and cultivation cap are both zero or less has nowhere to put
        // absorbed Qi; one positive limit is enough to continue.
        if (npc.getMaxQi() <= 0L && npc.getMaxCultivation() <= 0L) return null;
        return new WanderingCultivatorConsumer(npc);
    }

    public WanderingCultivatorEntity npc() { return npc; }

    @Override
    public Vec3 position() {
        // Places the attraction point above the NPC's base position, raised by 60% of the value
        // from m_20192_.
        return npc.m_20182_().m_82520_(0, npc.m_20192_() * 0.6, 0);
    }

    @Override
    public double attractRadius() {
        // Base 14 plus the technique, legacy-spell and physique range bonus; e.g. technique range
        // 4 raised to 10 by the immortal incantation, plus physique range 3, gives 14 + 13 = 27,
        // or 37 on a cushion.
        double radius = ATTRACT_RADIUS + immortalAbsorbRangeBonus();
        // A seated cultivator is a stationary anchor, so its attraction envelope reaches farther.
        if (npc.isMeditatingOnCushion()) radius += 10.0;
        return radius;
    }

    @Override
    public boolean wantsMore() {
        // True while either pool has room, so a full Qi pool still draws Qi as long as cultivation
        // progress is below its cap.
        return npc.getCurrentQi() < npc.getMaxQi()
                || npc.getCultivationProgress() < npc.getMaxCultivation();
    }

    @Override
    public int receiveQi(QiElement element, int amount) {
        if (amount <= 0) return 0;
        // 按该元素的吸收效率累积灵气,凑满整数份后转为修为
        double efficiency = cultivationEfficiencyPerParticleAverage(npc, element);
        // The scaled amount goes into the entity's accumulator, and only the integer count it
        // returns moves on; e.g. 3 particles at efficiency 0.5 contribute 1.5.
        int absorbed = npc.accumulateQiAbsorption((double) amount * efficiency);
        if (absorbed <= 0) return 0;
        long actual = npc.absorbCultivationQi(absorbed);
        // The long reported by the NPC is clamped to Integer.MAX_VALUE before narrowing, so a huge
        // value cannot wrap negative.
        return (int) Math.min(actual, Integer.MAX_VALUE);
    }

    /**
     * 散修 NPC 的元素亲和吸收效率。
     * @param npc     散修 NPC
     * @param element 场的元素
     * @return 该粒子的吸收效率(基础 1.0 系)
     */
    public static double cultivationEfficiencyPerParticleAverage(WanderingCultivatorEntity npc, QiElement element) {
        if (npc == null) return 0.0;
        // 境界基础吸收倍率(需有功法且体质可修炼)
        double cultivate = CultivationProgressionRules.baseAbsorbMultiplier(
                npc.getRealm(), !npc.activeTechniques().isEmpty(), PhysiqueBonusHelper.canCultivate(npc.getPhysique()));
        // A non-positive realm multiplier returns 0 before any other factor is read, so the flat
        // bonuses below cannot make up for it.
        if (cultivate <= 0.0) return 0.0;
        double rootBase = SpiritRootBonusHelper.baseCultivationEfficiencyMultiplier(npc.getSpiritRoot());
        double rootEnvironment = SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                npc.getSpiritRoot(), npc.m_9236_(), npc.m_20183_());
        double physique = npc.getPhysique().bonus().qiAbsorbMult();
        double physiqueElement = PhysiqueBonusHelper.qiAbsorbElementMultiplier(npc.getPhysique(), element);
        // Demons take their flat bonus from BeastDaoBonuses keyed by the golden core dao ordinal;
        // every other race adds the foundation and golden core dao bonuses.
        double routeFlat = npc.race() == Race.DEMON
                ? BeastDaoBonuses.protection(npc.getGoldenCoreDao().ordinal())
                : npc.getFoundationDao().cultivationEfficiencyBonus()
                        + npc.getGoldenCoreDao().cultivationEfficiencyBonus();
        routeFlat += npc.getRealm() == Realm.LOOSE_IMMORTAL
                ? NpcImmortalScaling.cultivationBonus(npc.getLooseImmortalTribulations())
                : 0;
        double meditationFlat = npc.isMeditatingOnCushion() ? 10.0 : 0.0;
        // The flat route and meditation bonuses are added after the product, so root and physique
        // do not scale them; e.g. a product of 1.2 with route 0.3 while on a cushion gives 1.2 +
        // 0.3 + 10 = 11.5 before the sect and origin multipliers.
        double efficiency = cultivate * rootBase * rootEnvironment * techniqueAbsorbMultiplier(npc)
                * physique * physiqueElement + routeFlat + meditationFlat;
        // 门派灵气环境系数
        efficiency *= SectSavedData.loadedNpcSectQiEnvironmentCoefficient(npc);
        // 先天根性与法宝饰品的修炼倍率
        efficiency *= InnateOriginRules.cultivationMultiplier(npc)
                * RelicAccessoryRules.cultivationMultiplier(npc);
        // A NaN or infinite result from any factor becomes 0 and negatives are clamped to 0, so
        // receiveQi never feeds a negative amount into the accumulator.
        return Double.isFinite(efficiency) ? Math.max(0.0, efficiency) : 0.0;
    }

    private int immortalAbsorbRangeBonus() {
        int range = npc.getAggregatedTechniqueBonus().qiAbsorbRange;
        // The legacy immortal spell floors the technique range at 10 before the physique range is
        // added, so the physique bonus stacks on top of that floor.
        if (hasLegacyImmortalSpell(npc)) range = Math.max(range, 10);
        range += npc.getPhysique().bonus().qiAbsorbRange();
        return range;
    }

    private static double techniqueAbsorbMultiplier(WanderingCultivatorEntity npc) {
        double mult = npc.getAggregatedTechniqueBonus().qiAbsorbMult;
        // The immortal incantation guarantees a technique multiplier of at least 10.
        if (hasLegacyImmortalSpell(npc)) mult = Math.max(mult, 10.0);
        // The 1.5x boost applies only when the photosynthesis flag is set and all four level
        // checks around the block above the NPC pass.
        if (npc.getAggregatedTechniqueBonus().photosynthesis
                && npc.m_9236_().m_6042_().f_223549_()
                && npc.m_9236_().m_46461_()
                && npc.m_9236_().m_45527_(npc.m_20183_().m_7494_())
                && !npc.m_9236_().m_46758_(npc.m_20183_().m_7494_())) {
            mult *= 1.5; // 光合作用日光暴晒
        }
        // A non-finite multiplier falls back to the neutral 1.0, unlike the efficiency, which
        // falls back to 0; negatives become 0.
        return Double.isFinite(mult) ? Math.max(0.0, mult) : 1.0;
    }

    private static boolean hasLegacyImmortalSpell(WanderingCultivatorEntity npc) {
        return npc.getSpellIds().contains(Spell.IMMORTAL_INCANTATION.id());
    }

    /**
     * Runs once during class initialisation to build MAX_ATTRACTION_RADIUS from the largest range
     * bonus of any Physique constant.
     */
    private static int maxPhysiqueAbsorbRange() {
        int range = 0;
        for (Physique physique : Physique.values()) {
            range = Math.max(range, physique.bonus().qiAbsorbRange());
        }
        return range;
    }
}
