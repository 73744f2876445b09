/*
 * For NPCs whose city role is GUARD, prepare overrides a humanoid model's two arm poses, choosing
 * each one from the held item and whether that hand is in use. It saves the model's poses before
 * overriding them and restores them at the start of its next call on the same model. As a result,
 * a model shared between entities never carries a guard pose onto a non-guard.
 */
package com.teldavo.cultivation.client.city;

import com.teldavo.cultivation.city.CityRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public final class CityGuardPose {
    private static final Map<HumanoidModel<?>, Previous> SAVED = new WeakHashMap<>();

    private CityGuardPose() {
    }

    public static void prepare(HumanoidModel<?> model, WanderingCultivatorEntity npc) {
        // Restoring happens before the role check, so the previous call's override is undone
        // whichever entity came first.
        Previous previous = SAVED.remove(model);
        if (previous != null) {
            model.f_102815_ = previous.left();
            model.f_102816_ = previous.right();
        }
        if (npc.cityRole() != CityRole.GUARD) {
            return;
        }
        SAVED.put(model, new Previous(model.f_102815_, model.f_102816_));
        InteractionHand main = InteractionHand.MAIN_HAND;
        InteractionHand off = InteractionHand.OFF_HAND;
        HumanoidModel.ArmPose mainPose = pose(npc, main);
        HumanoidModel.ArmPose offPose = pose(npc, off);
        // When m_102897_ holds for the main-hand pose, the off hand drops any use pose and becomes
        // EMPTY or ITEM, depending on whether the m_21206_ stack is empty.
        if (mainPose.m_102897_()) {
            offPose = npc.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        }
        // For RIGHT, the main pose goes to f_102816_ (saved as right); otherwise it goes to
        // f_102815_ (saved as left).
        if (npc.m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = mainPose;
            model.f_102815_ = offPose;
        } else {
            model.f_102815_ = mainPose;
            model.f_102816_ = offPose;
        }
    }

    private static HumanoidModel.ArmPose pose(WanderingCultivatorEntity npc, InteractionHand hand) {
        ItemStack stack = npc.m_21120_(hand);
        if (stack.m_41619_()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Only the hand in use gets a use pose; an idle hand or a non-using NPC shows ITEM.
        if (!npc.m_6117_() || npc.m_7655_() != hand) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return switch (stack.m_41780_()) {
            case BLOCK -> HumanoidModel.ArmPose.BLOCK;
            case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
            case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            default -> HumanoidModel.ArmPose.ITEM;
        };
    }

    private record Previous(HumanoidModel.ArmPose left, HumanoidModel.ArmPose right) {
    }
}
