/*
 * Draws the brush item lying on a talisman table when the table holds one. The pose is first
 * turned about the block centre to match the table's horizontal facing. It is then moved to a
 * fixed spot on the tabletop, tilted and scaled, so all the fixed offsets are in the table's own
 * frame whatever its facing.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public final class TalismanTableRenderer implements BlockEntityRenderer<TalismanTableBlockEntity> {
    /**
     * Brush placement in block units within the table's frame, given as if the table faces north,
     * since north maps to no rotation.
     */
    private static final double BRUSH_X = 0.659375d;
    private static final double BRUSH_Y = 0.95875d;
    private static final double BRUSH_Z = 0.44375d;
    private static final float BRUSH_PLAN_YAW = 70.0f;
    private static final float BRUSH_TABLE_TILT = -84.0f;
    private static final float BRUSH_SCALE = 0.82f;
    private final ItemRenderer itemRenderer;

    public TalismanTableRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.m_234447_();
    }

    @Override
    public void m_6922_(@NotNull TalismanTableBlockEntity table, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ItemStack brush = table.getBrushStack();
        // Nothing is drawn for an empty slot or for any item that is not a TalismanBrushItem.
        if (brush.m_41619_() || !(brush.m_41720_() instanceof TalismanBrushItem)) return;
        Level level = table.m_58904_();
        if (level == null) return;
        BlockState state = table.m_58900_();
        // Falls back to north when the state has no facing property, which leaves the table frame
        // unrotated.
        Direction facing = state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61143_(HorizontalDirectionalBlock.f_54117_) : Direction.NORTH;
        poseStack.m_85836_();
        rotateWithTable(poseStack, facing);
        poseStack.m_85837_(BRUSH_X, BRUSH_Y, BRUSH_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(BRUSH_PLAN_YAW));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(BRUSH_TABLE_TILT));
        poseStack.m_85841_(BRUSH_SCALE, BRUSH_SCALE, BRUSH_SCALE);
        // The final half turn comes after the tilt and scale, so it flips the item within its
        // tilted frame.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        // Seeding from the hashed block position keeps the item's render stable for a given table.
        this.itemRenderer.m_269128_(brush, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffer, level, Long.hashCode(table.m_58899_().m_121878_()));
        poseStack.m_85849_();
    }

    /**
     * Translates to the block centre, rotates, then translates back, so the turn pivots about the
     * centre instead of the block corner. East maps to -90, west to 90 and south to 180.
     */
    private static void rotateWithTable(PoseStack poseStack, Direction facing) {
        float yaw = switch (facing) {
            case EAST -> -90.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            default -> 0.0f;
        };
        poseStack.m_85837_(0.5d, 0.0d, 0.5d);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_85837_(-0.5d, 0.0d, -0.5d);
    }
}
