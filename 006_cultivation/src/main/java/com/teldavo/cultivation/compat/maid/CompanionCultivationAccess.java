/*
 * Routes each companion cultivation request by body type: a Jiangshi body is served by its own
 * panel, inventory and refresh, and any other living entity is passed to MaidCultivationAccess.
 * snapshot starts from the state's client tag and, for a Jiangshi, adds its effective zhenyuan
 * attributes and public maximum qi.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.entity.JiangshiEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.items.IItemHandler;

/** Routes cultivation access to Jiangshi panels or to maid cultivation. */
public final class CompanionCultivationAccess {
    private CompanionCultivationAccess() {
    }

    public static MaidCultivationState find(LivingEntity body) {
        return body instanceof JiangshiEntity j ? j.cultivationPanel() : MaidCultivationAccess.find(body);
    }

    public static CompoundTag snapshot(LivingEntity body, MaidCultivationState state) {
        CompoundTag tag = state.saveForClient();
        if (body instanceof JiangshiEntity j) {
            tag.m_128385_("NativeAttrs344", j.getEffectiveZhenyuanAttrs());
            tag.m_128356_("PublicMaxQi", j.data().getMaxQi());
        }
        return tag;
    }

    public static IItemHandler inventory(LivingEntity body) {
        return body instanceof JiangshiEntity j ? j.cultivationInventory() : MaidCultivationAccess.inventory(body);
    }

    public static boolean validOwner(LivingEntity body, ServerPlayer owner) {
        // A Jiangshi body must be alive and not removed, and its owner must be in the same level,
        // within a squared distance of 64 (8 blocks), and match the owner recorded in
        // JiangshiOrders.
        return body instanceof JiangshiEntity j
                ? j.m_6084_() && !j.m_213877_() && j.m_9236_() == owner.m_9236_() && owner.m_20280_(j) <= 64
                && owner.m_20148_().equals(JiangshiOrders.owner(j)) : MaidCultivationAccess.validOwner(body, owner);
    }

    public static void sync(LivingEntity body) {
        if (body instanceof JiangshiEntity j) j.refresh(false);
        else MaidCultivationAccess.sync(body);
    }

    public static void syncPeriodic(LivingEntity body) {
        // A Jiangshi body gets a full refresh on every periodic call.
        if (body instanceof JiangshiEntity) sync(body);
        else MaidCultivationAccess.syncPeriodic(body);
    }

    public static boolean menuOpen(LivingEntity body) {
        // Jiangshi menu state is read from MaidCultivationMenu, and setMenuOpen leaves it
        // untouched for Jiangshi bodies.
        return body instanceof JiangshiEntity ? MaidCultivationMenu.isOpen(body) : MaidCultivationAccess.menuOpen(body);
    }

    public static void setMenuOpen(LivingEntity body, boolean open) {
        if (!(body instanceof JiangshiEntity)) MaidCultivationAccess.setMenuOpen(body, open);
    }

    public static void trialTarget(LivingEntity body, LivingEntity target) {
        // A Jiangshi trial target is set directly as its attack target.
        if (body instanceof JiangshiEntity j) j.m_6710_(target);
        else MaidCultivationAccess.trialTarget(body, target);
    }
}
