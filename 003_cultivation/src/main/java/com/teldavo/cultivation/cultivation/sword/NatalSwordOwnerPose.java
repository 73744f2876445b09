/*
 * Computes how much farther back a natal sword docks behind its owner. Only players are handled:
 * their race, bloodline, human form and Qingqiu body width, taken from the tail count for their
 * realm, go to NatalSwordDockPose.extraBack.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 本命剑停靠位置的额外后移：玩家按种族、血脉、是否人形与青丘体型宽度计算，其余实体为 0。
 */
public final class NatalSwordOwnerPose {
    private NatalSwordOwnerPose() {
    }

    public static double extraBack(LivingEntity owner) {
        // Entities that are not players get no offset.
        if (!(owner instanceof Player player)) return 0.0;
        // A player without cultivation data also gets 0.0.
        return CultivationCapability.get(player).map(data -> NatalSwordDockPose.extraBack(
                data.getRace(),
                data.getBloodlineId(),
                data.isHumanForm(),
                // 青丘体型宽度随当前境界对应的尾数变化
                QingqiuBodySize.width(QingqiuFoxRules.tails(data.getRealm()))
        )).orElse(0.0);
    }
}
