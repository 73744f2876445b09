/*
 * Mixin config plugin that gates CreativeTabOrderMixin on the shape of its target class. Every
 * other mixin is applied unchanged. For that one, the target's bytecode is read and checked by
 * supports. If the check fails or the read throws, the mixin is skipped and a single warning is
 * logged. The remaining callbacks are empty or return null, leaving the config's own settings in
 * force.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class CreativeTabMixinCompatibility implements IMixinConfigPlugin {
    /**
     * Set after the first warning so repeated rejections log only once per plugin instance.
     */
    private boolean warned;

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixinClass, IMixinInfo mixinInfo) {}
    @Override public void postApply(String target, ClassNode targetClass, String mixinClass, IMixinInfo mixinInfo) {}

    @Override
    public boolean shouldApplyMixin(String target, String mixinClass) {
        // Matching is by name suffix, so a class with that simple name in any package is gated.
        if (!mixinClass.endsWith(".CreativeTabOrderMixin")) return true;
        try {
            // Reads the target's class node from the Mixin service's bytecode provider. Exceptions
            // and LinkageErrors are both swallowed, so a failed read is treated like an
            // unsupported class.
            ClassNode holder = MixinService.getService().getBytecodeProvider().getClassNode(target);
            if (supports(holder)) return true;
        } catch (Exception | LinkageError ignored) {}
        if (!warned) {
            warned = true;
            LoggerFactory.getLogger("teldavo_cultivation")
                    .warn("Creative tab ordering hook unavailable; keeping Forge order");
        }
        // Skipping the mixin leaves Forge's tab order as it is.
        return false;
    }

    /**
     * Checks the target's bytecode for the static field and lambda the ordering mixin needs.
     */
    public static boolean supports(ClassNode holder) {
        // Each check must match name, descriptor and static flag. For example, a non-static
        // SORTED_TABS, or a lambda under another name or descriptor, fails the whole test.
        boolean sorted = holder.fields.stream().anyMatch(field ->
                field.name.equals("SORTED_TABS")
                        && field.desc.equals("Ljava/util/List;")
                        && (field.access & Opcodes.ACC_STATIC) != 0);
        boolean lambda = holder.methods.stream().anyMatch(method ->
                method.name.equals("lambda$setCreativeModeTabOrder$2")
                        && method.desc.equals("(Ljava/util/List;Z)V")
                        && (method.access & Opcodes.ACC_STATIC) != 0);
        return sorted && lambda;
    }
}
