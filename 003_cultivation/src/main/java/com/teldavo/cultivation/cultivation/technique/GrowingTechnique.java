package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;

/**
 * 成长型功法契约。
 *
 * <p>普通 {@link Technique} 的品阶与加成是常量；成长型功法的品阶随玩家的某项
 * 累积度量动态跃迁，加成随品阶阶梯成长。查询经 {@link GrowingTechniques}。</p>
 */
public interface GrowingTechnique {

    /** 玩家当前生效品阶（按成长度量推导）。 */
    ItemTier tier(CultivationData data);

    /**
     * NPC 的品阶（按境界/练气层数等赋予）。
     *
     * @param qiLayer      练气层数
     * @param tribulations 渡劫次数
     */
    ItemTier npcTier(Realm realm, long qiLayer, int tribulations);

    /** 对应品阶的功法加成。 */
    Technique.Bonus bonus(ItemTier tier);

    default Technique.Bonus bonus(CultivationData data) { return bonus(tier(data)); }

    default Technique.Bonus npcBonus(Realm realm, long qiLayer, int tribulations) { return bonus(npcTier(realm, qiLayer, tribulations)); }
}
