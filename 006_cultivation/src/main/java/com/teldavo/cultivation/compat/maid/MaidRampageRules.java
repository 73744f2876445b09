/*
 * Decides which entities a Maid under the rampage order may target. active needs both the stored
 * order to be RAMPAGE and a present provider that reports the rampage task. candidate adds checks
 * on the target itself: present, in the same level, not an armor stand, passing the entity and
 * player flag checks, and not protected. protectedFrom holds the friend rules based on the Maid's
 * owner.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class MaidRampageRules {
    private MaidRampageRules() {
    }

    public static boolean active(LivingEntity maid) {
        var state = MaidCultivationAccess.find(maid);
        return state != null
                && MaidCommands.order(state) == MaidCommands.Order.RAMPAGE
                && MaidCultivationAccess.provider() != null
                && MaidCultivationAccess.provider().rampageTask(maid);
    }

    public static boolean protectedFrom(LivingEntity maid, LivingEntity target) {
        if (maid == target) {
            return true;
        }
        var state = MaidCultivationAccess.find(maid);
        // Without a state or a known owner every target is protected, so a Maid without an owner
        // never has a rampage candidate.
        if (state == null || state.owner() == null) {
            return true;
        }
        UUID owner = state.owner();
        if (owner.equals(target.m_20148_())) {
            return true;
        }
        // Tamed creatures whose owner is the Maid's owner are spared as well.
        if (target instanceof OwnableEntity tame && owner.equals(tame.m_21805_())) {
            return true;
        }
        // Summon ownership is resolved only on a server level; anywhere else a target that got
        // past the checks above is not protected.
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(target, level);
        // A target whose ruling actor is the Maid herself or her owner is spared.
        return actor != null && (actor == maid || owner.equals(actor.m_20148_()));
    }

    public static boolean candidate(LivingEntity maid, LivingEntity target) {
        return active(maid)
                && target != null
                && target.m_6084_()
                && target.m_9236_() == maid.m_9236_()
                && !(target instanceof ArmorStand)
                && !target.m_5833_()
                && (!(target instanceof Player player) || !player.m_7500_())
                && !protectedFrom(maid, target);
    }
}
