/*
 * Derives Qingqiu NPC combat figures from realm, sub-stage, qi layer and tribulation count by
 * delegating to the shared qi, vitality and damage curves. Loose immortals use tribulation-based
 * scaling for extra qi and damage, and the mistress role gets a qi boost.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CombatQi;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.util.SpellBalanceTable;

/** 青丘 NPC 的上限、灵气、生命与伤害数值。 */
public final class QingqiuNpcPower {
    private QingqiuNpcPower() {
    }

    public static int maximum(WanderingCultivatorEntity npc) {
        // A fixed cap that does not depend on the NPC.
        return 81;
    }

    public static long baseQi(WanderingCultivatorEntity npc) {
        long base = CombatQi.base(npc.getRealm(), npc.getSubStage(), npc.qiLayer(),
            npc.getLooseImmortalTribulations());
        // The mistress gets 5% more, rounded; base 1000 gives 1050.
        return npc.getQingqiuRole() == QingqiuRole.MISTRESS ? Math.round(base * 1.05) : base;
    }

    public static double healthBonus(WanderingCultivatorEntity npc) {
        return RealmVitalityCurve.healthBonus(npc.getRealm(), npc.getSubStage(), npc.qiLayer(),
            npc.getLooseImmortalTribulations());
    }

    public static long qiBonus(WanderingCultivatorEntity npc) {
        // Gives the gap between tribulation-scaled qi and the realm's max qi for loose immortals,
        // and zero for every other realm.
        return npc.getRealm() == Realm.LOOSE_IMMORTAL
            ? NpcImmortalScaling.baseQi(npc.getLooseImmortalTribulations())
                - npc.getRealm().maxQi(npc.getSubStage())
            : 0L;
    }

    /** 散仙按渡劫次数缩放，其余境界使用法术伤害曲线。 */
    public static double damageFactor(WanderingCultivatorEntity npc) {
        return npc.getRealm() == Realm.LOOSE_IMMORTAL
            ? NpcImmortalScaling.damageFactor(npc.getLooseImmortalTribulations())
            : SpellBalanceTable.realmDamageFactor(npc.getRealm(), npc.qiLayer(), 0);
    }
}
