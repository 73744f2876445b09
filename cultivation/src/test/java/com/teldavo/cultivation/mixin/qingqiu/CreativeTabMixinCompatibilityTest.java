/*
 * Builds minimal class nodes with a SORTED_TABS field and a lambda$setCreativeModeTabOrder$2
 * method to probe CreativeTabMixinCompatibility.supports: the accepted case pairs a private static
 * final List field with a lambda of descriptor (List, boolean) → void, while an instance field,
 * another lambda descriptor or an empty class are refused. It then checks shouldApplyMixin lets an
 * unrelated mixin through.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

class CreativeTabMixinCompatibilityTest {
    /**
     * Varies only the field's access flags and the lambda's descriptor; the names stay fixed, so
     * each refusal is down to that one change.
     */
    private static ClassNode holder(int fieldAccess, String lambdaDesc) {
        ClassNode node = new ClassNode();
        node.fields.add(new FieldNode(fieldAccess, "SORTED_TABS", "Ljava/util/List;", null, null));
        node.methods.add(new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "lambda$setCreativeModeTabOrder$2", lambdaDesc, null, null));
        return node;
    }

    @Test
    void theOrderingMixinAppliesOnlyToATargetWithTheStaticListAndLambdaItBindsTo() {
        int staticField = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL;
        assertTrue(CreativeTabMixinCompatibility.supports(holder(staticField, "(Ljava/util/List;Z)V")));
        assertFalse(CreativeTabMixinCompatibility.supports(holder(Opcodes.ACC_PRIVATE, "(Ljava/util/List;Z)V")), "an instance list");
        assertFalse(CreativeTabMixinCompatibility.supports(holder(staticField, "(Ljava/util/List;)V")), "a lambda of another shape");
        assertFalse(CreativeTabMixinCompatibility.supports(new ClassNode()));

        CreativeTabMixinCompatibility plugin = new CreativeTabMixinCompatibility();
        // An unrelated target and mixin pair must still be allowed, so the check never blocks
        // other mixins.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.server.level.ServerLevel",
                "com.teldavo.cultivation.mixin.qingqiu.PersonalBarrierNavigationMixin"), "every other mixin applies");
    }
}
