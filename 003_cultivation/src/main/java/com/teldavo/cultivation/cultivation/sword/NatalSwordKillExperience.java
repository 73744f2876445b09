/*
 * Turns a slain entity's cultivation realm into natal-sword kill experience, measured in
 * half-levels. snapshotHalf picks where the realm comes from based on the kind of victim, then
 * passes it to forRealmHalf. forRealmHalf gives 10 per major rank, and 2 for mortals, a null realm
 * or missing data. Loose immortals are first mapped to an equivalent major rank using their
 * tribulation count.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 本命剑击杀经验（半级）的额度表：每个大境界 10 半级，凡人或未知境界为 2 半级。
 */
public final class NatalSwordKillExperience {
    private NatalSwordKillExperience() {
    }

    /**
     * 常规修士/妖兽：major×10 半级；凡人或 null 为 2 半级。
     * 散仙按渡劫次数对应的伤害系数折算为不超过该系数的最高大境界。
     */
    public static int forRealmHalf(Realm realm, int tribulations) {
        // For example, a realm with majorRank 3 yields 30.
        if (realm == null || realm == Realm.MORTAL) return 2;
        int major = realm.majorRank();
        if (realm == Realm.LOOSE_IMMORTAL) {
            // The loose immortal's damage factor for its tribulation count is compared with each
            // ordinary realm's base factor; the highest majorRank whose factor does not exceed it
            // is used.
            double f = SpellBalanceTable.npcImmortalDamageFactor(tribulations);
            // Starting at 1 means a factor below every realm still yields 10.
            major = 1;
            for (Realm r : Realm.values()) {
                if (r == Realm.MORTAL || r == Realm.LOOSE_IMMORTAL) continue;
                // The 1e-9 tolerance lets exactly equal factors match despite floating-point
                // rounding.
                if (SpellBalanceTable.realmDamageFactor(r, 0) <= f + 1.0e-9) {
                    major = Math.max(major, r.majorRank());
                }
            }
        }
        return major * 10;
    }

    /** 按受害者境界取击杀经验：玩家读修炼数据，修士 NPC 读自身境界，其余读妖兽数据。 */
    public static int snapshotHalf(LivingEntity victim) {
        if (victim instanceof Player player) {
            // A player without cultivation data yields 2.
            return CultivationCapability.get(player)
                    .map(d -> forRealmHalf(d.getRealm(), d.getLooseImmortalTribulations()))
                    .orElse(2);
        }
        if (victim instanceof CultivatorLike cultivator) {
            return forRealmHalf(cultivator.getRealm(), cultivator.getLooseImmortalTribulations());
        }
        // Beast data has no tribulation count, so 0 is passed; a victim without beast data yields
        // 2.
        return BeastCapability.get(victim)
                .map(d -> forRealmHalf(d.getRealm(), 0))
                .orElse(2);
    }
}
