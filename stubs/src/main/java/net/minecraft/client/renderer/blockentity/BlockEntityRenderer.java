// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity (drawing does nothing here).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    /** render(blockEntity, partialTick, pose, buffers, light, overlay) */
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    /** shouldRenderOffScreen */
    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** getViewDistance: in blocks */
    default int m_142163_() {
        return 64;
    }
}
