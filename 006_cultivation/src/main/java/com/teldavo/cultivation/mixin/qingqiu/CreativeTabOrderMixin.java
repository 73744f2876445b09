/*
 * Lets CreativeTabGrouping rearrange Forge's sorted tab list each time the ordering lambda
 * finishes. The plugin above applies this only when that field and that lambda exist.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.registry.CreativeTabGrouping;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.common.CreativeModeTabRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reapplies tab grouping to Forge's sorted tab list at the end of its
 * {@code setCreativeModeTabOrder} lambda.
 */
@Mixin(value = CreativeModeTabRegistry.class, remap = false)
public abstract class CreativeTabOrderMixin {
    /**
     * Shadow of Forge's static list. The field's own list object is what reaches keepTogether.
     */
    @Shadow
    @Final
    private static List<CreativeModeTab> SORTED_TABS;

    @Inject(method = "lambda$setCreativeModeTabOrder$2", at = @At("TAIL"))
    private static void cultivation$groupTabs(List<CreativeModeTab> order, boolean server, CallbackInfo ci) {
        // TAIL runs after the lambda's body, so grouping sees the order just built. The lambda's
        // order and server arguments are not used.
        CreativeTabGrouping.keepTogether(SORTED_TABS);
    }
}
