/*
 * Wraps a wandering cultivator NPC as a qi consumer so that ambient qi particles can feed its qi
 * and cultivation. wrap runs every guard once and returns null when the NPC should not absorb. A
 * live instance reports where particles should fly, how far it pulls them and whether it still has
 * room. receiveQi scales each incoming amount by the per-particle efficiency, hands the result to
 * the NPC's absorption accumulator, then turns whole absorbed units into cultivation. The guards
 * are not re-checked after wrapping; only wantsMore is evaluated live.
 */
package com.teldavo.cultivation.cultivation.qi.consumer;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 将散修 NPC 包进 {@link IQiConsumer}，让天地灵气能直接被 NPC 吸收，提升其 cultivationProgress。
 *
 * <p>吸收效率模型（每灵粒子对修为的贡献）：
 * <ul>
 *   <li>境界基础倍率 × 灵根基础 × 环境倍率</li>
 *   <li>× （功法吸纳倍率 + 伴修纯净 +1）× 体质通用倍率 × 体质元素倍率</li>
 *   <li>+ 道途效率（{@code foundationDao} / {@code goldenCoreDao}）</li>
 *   <li>+ 散仙时 {@code NpcImmortalScaling.cultivationBonus(渡劫次数)}</li>
 *   <li>+ 蒲团打坐 +10</li>
 *   <li>+ 伴修纯净 +1</li>
 * </ul>
 * 之后再乘宗门灵气环境系数、先天血脉倍率与遗物饰品倍率。
 *
 * <p>守卫：
 * <ul>
 *   <li>锁灵 / 经脉冻结 / 身处地府 → 不吸</li>
 *   <li>心魔试炼 / 地府勾魂 / 魂体状态 / 宗门互动中 → 不吸</li>
 *   <li>无功法 / 体质不可修炼 / 无灵气与修为上限 → 不吸</li>
 *   <li>灵气与修为均满 → wantsMore=false，自然停吸</li>
 * </ul>
 */
public final class WanderingCultivatorConsumer implements IQiConsumer {

    /**
     * 灵气粒子被吸引向 NPC 的基础半径。
     */
    public static final double ATTRACT_RADIUS = 14.0;
    /** 粒子吸引半径上限（含体质最大吸纳范围加成）。 */
    public static final double MAX_ATTRACTION_RADIUS = 36.0 + maxPhysiqueAbsorbRange();
    public static final double ABSORB_EFFICIENCY = 1.0;

    private final WanderingCultivatorEntity npc;

    private WanderingCultivatorConsumer(WanderingCultivatorEntity npc) {
        this.npc = npc;
    }

    /**
     * 创建 consumer，对于「不应吸气」的 NPC（锁灵/经脉冻结/心魔试炼等）返回 null。
     */
    @Nullable
    public static WanderingCultivatorConsumer wrap(WanderingCultivatorEntity npc) {
        // Guards run in order and the first match returns null. The remaining checks rely on a
        // non-null NPC, so this one must stay first.
        if (npc == null || !npc.m_6084_()) return null;
        if (SpiritLockHandler.isEntityLocked(npc)) return null;
        if (npc.m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get())) return null;
        if (npc.m_9236_().m_46472_() == com.teldavo.cultivation.registry.ModDimensions.DIFU) return null;
        if (npc.isHeartDemonTrial() || npc.isDifuReaper() || npc.isNpcSoulState()) return null;
        // The sect interaction check is given the level's current time value, so the result can
        // change from tick to tick.
        if (npc.isSectAmbientInteractionActive(npc.m_9236_().m_46467_())) return null;
        if (npc.activeTechniques().isEmpty()) return null;
        if (!com.teldavo.cultivation.cultivation.PhysiqueBonusHelper.canCultivate(npc.getPhysique())) return null;
        // Null is returned only when both maxima are zero or below. One positive cap is enough,
        // because wantsMore accepts either one being unfilled.
        if (npc.getMaxQi() <= 0 && npc.getMaxCultivation() <= 0) return null;
        return new WanderingCultivatorConsumer(npc);
    }

    public WanderingCultivatorEntity npc() {
        return npc;
    }

    @Override
    public Vec3 position() {
        // 胸口高度
        return npc.m_20182_().m_82520_(0, npc.m_20192_() * 0.6, 0);
    }

    @Override
    public double attractRadius() {
        // Example: a base of 14, technique range 0 raised to 10 by the legacy spell, and a
        // physique range of 4 give 28. Meditating on a cushion then makes it 38.
        double r = ATTRACT_RADIUS + immortalAbsorbRangeBonus();
        if (npc.isMeditatingOnCushion()) r += 10.0;
        return r;
    }

    @Override
    public boolean wantsMore() {
        // 灵气或修为任一未满即继续吸
        return npc.getCurrentQi() < npc.getMaxQi() || npc.getCultivationProgress() < npc.getMaxCultivation();
    }

    @Override
    public int receiveQi(QiElement element, int baseAmount) {
        // A zero or negative amount returns 0 without touching the NPC's accumulator.
        if (baseAmount <= 0) return 0;
        // 每灵气粒子对修为的综合效率
        double effMul = cultivationEfficiencyPerParticleAverage(npc, element);
        // The scaled amount is passed as a double. Only a positive integer result goes on to
        // cultivation.
        int absorbed = npc.accumulateQiAbsorption(baseAmount * effMul);
        if (absorbed <= 0) return 0;
        long bonus = npc.absorbCultivationQi(absorbed);
        // The long bonus is capped at Integer.MAX_VALUE before the narrowing cast, so it cannot
        // wrap to a negative value.
        return (int) Math.min(bonus, Integer.MAX_VALUE);
    }

    /**
     * 单粒子吸收对修为的综合倍率（含境界、灵根、环境、功法、体质、道途、宗门环境、血脉、遗物饰品等）。
     * 元素仅用于体质元素系数。
     */
    public static double cultivationEfficiencyPerParticleAverage(WanderingCultivatorEntity npc,
                                                                 QiElement element) {
        if (npc == null) return 0.0;
        double base = com.teldavo.cultivation.cultivation.CultivationProgressionRules.baseAbsorbMultiplier(
                npc.getRealm(), !npc.activeTechniques().isEmpty(),
                com.teldavo.cultivation.cultivation.PhysiqueBonusHelper.canCultivate(npc.getPhysique()));
        // A non-positive realm multiplier short-circuits, so no other factor or flat bonus can
        // make this NPC absorb.
        if (base <= 0.0) return 0.0;
        double rootMul = com.teldavo.cultivation.cultivation.SpiritRootBonusHelper
                .baseCultivationEfficiencyMultiplier(npc.getSpiritRoot());
        double envMul = com.teldavo.cultivation.cultivation.SpiritRootBonusHelper
                .environmentCultivationEfficiencyMultiplier(
                        npc.getSpiritRoot(), npc.m_9236_(), npc.m_20183_());
        // The companion pristine state counts twice: plus 1 on the technique multiplier here, and
        // plus 1 flat further down. Example with all factors at 1 and a technique multiplier of 2:
        // 3, then plus dao 0.5 gives 3.5, the cushion makes 13.5, pristine makes 14.5, and a sect
        // coefficient of 1.2 gives 17.4.
        double techMul = techniqueAbsorbMultiplier(npc)
                + (com.teldavo.cultivation.cultivation.companion.CompanionPractice.pristine(npc) ? 1 : 0);
        double physiqueGeneral = npc.getPhysique().bonus().qiAbsorbMult();
        double physiqueElement = com.teldavo.cultivation.cultivation.PhysiqueBonusHelper
                .qiAbsorbElementMultiplier(npc.getPhysique(), element);
        double dDao = com.teldavo.cultivation.cultivation.DarkDaoRoutes.efficiency(
                npc.race(), npc.getFoundationDao(), npc.getGoldenCoreDao());
        double immortalBonus = npc.getRealm() == com.teldavo.cultivation.cultivation.realm.Realm.LOOSE_IMMORTAL
                ? com.teldavo.cultivation.cultivation.NpcImmortalScaling.cultivationBonus(npc.getLooseImmortalTribulations())
                : 0;
        // The dao and immortal bonuses are added after the product, so they are not scaled by
        // root, environment or physique. The sect, origin and relic factors below do scale them.
        double eff = base * rootMul * envMul * techMul
                * physiqueGeneral * physiqueElement
                + dDao
                + immortalBonus;
        if (npc.isMeditatingOnCushion()) {
            eff += 10.0;
        }
        if (com.teldavo.cultivation.cultivation.companion.CompanionPractice.pristine(npc)) {
            eff += 1.0;
        }
        eff *= com.teldavo.cultivation.cultivation.sect.SectSavedData
                .loadedNpcSectQiEnvironmentCoefficient(npc);
        eff *= com.teldavo.cultivation.cultivation.race.InnateOriginRules.cultivationMultiplier(npc)
                * com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules.cultivationMultiplier(npc);
        // A NaN or infinite result becomes 0, and a negative result is clamped to 0.
        return Double.isFinite(eff) ? Math.max(0.0, eff) : 0.0;
    }

    /**
     * 仙人化 NPC 的吸气范围加成。
     */
    private int immortalAbsorbRangeBonus() {
        int range = npc.getAggregatedTechniqueBonus().qiAbsorbRange;
        // The legacy immortal spell raises the technique range to at least 10 before the physique
        // range is added on top.
        if (hasLegacyImmortalSpell(npc)) range = Math.max(range, 10);
        range += npc.getPhysique().bonus().qiAbsorbRange();
        return range;
    }

    /**
     * 总吸收倍率 = 功法随身 * 光合(NPC 在阳光下吸力更猛)
     */
    private static double techniqueAbsorbMultiplier(WanderingCultivatorEntity npc) {
        double mult = npc.getAggregatedTechniqueBonus().qiAbsorbMult;
        // The same spell raises the multiplier to at least 10, before the sunlight factor of 1.5
        // is applied.
        if (hasLegacyImmortalSpell(npc)) mult = Math.max(mult, 10.0);
        // 光合：有天光 + 白天 + 头顶露天 + 未淋雨 → *1.5
        if (npc.getAggregatedTechniqueBonus().photosynthesis
                && npc.m_9236_().m_6042_().f_223549_()
                && npc.m_9236_().m_46461_()
                && npc.m_9236_().m_45527_(npc.m_20183_().m_7494_())
                && !npc.m_9236_().m_46758_(npc.m_20183_().m_7494_())) {
            mult *= 1.5;
        }
        // A non-finite multiplier falls back to 1.0, the neutral value for a factor. The outer
        // method falls back to 0 instead.
        return Double.isFinite(mult) ? Math.max(0.0, mult) : 1.0;
    }

    private static boolean hasLegacyImmortalSpell(WanderingCultivatorEntity npc) {
        return NpcSpellCaster.knows(npc, Spell.IMMORTAL_INCANTATION);
    }

    private static int maxPhysiqueAbsorbRange() {
        // Starting from 0 means a physique with a negative range never lowers the maximum.
        int max = 0;
        for (Physique value : Physique.values()) {
            max = Math.max(max, value.bonus().qiAbsorbRange());
        }
        return max;
    }
}
