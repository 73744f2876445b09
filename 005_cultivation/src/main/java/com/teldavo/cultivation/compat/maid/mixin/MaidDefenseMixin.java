/*
 * Widens the maid's monster-type attack check so that a maid with cultivation state may attack a
 * restricted target that provoked her, as long as MaidSpellService says she can harm it. The hook
 * can only force true; each failed condition leaves the original canAttack result in place.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.touhoulittlemaid.entity.data.inner.AttackListData;
import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitTaskData;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidEngagementRules;
import com.teldavo.cultivation.maidspell.MaidSpellService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.misc.DefaultMonsterType",
    remap = false)
public abstract class MaidDefenseMixin {
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private static void cultivation$defend(EntityMaid maid, LivingEntity target, MonsterType type,
                                           CallbackInfoReturnable<Boolean> result) {
        // Skips when the target is not restricted, the maid has no cultivation state, m_6084_() on
        // the target is false, or the two are friendly.
        if (!MaidEngagementRules.isRestricted(target)
                || MaidCultivationAccess.find(maid) == null
                || !target.m_6084_()
                || MaidCultivationAccess.friendly(maid, target)) return;

        AttackListData choices = maid.getData(InitTaskData.ATTACK_LIST);
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A target type listed in the maid's attack groups is left to that configuration; a null
        // attack list counts as not listed.
        if (choices != null && choices.attackGroups().containsKey(id)) return;
        if (!MaidEngagementRules.provoked(maid, target)) return;
        if (MaidSpellService.canHarm(maid, target)) result.setReturnValue(true);
    }
}
