/*
 * Draws four translated text lines on a sect mining marker: owner, range, depth and status. It
 * turns the text to follow the block's facing and shrinks any line too wide for the board.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlock;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

public final class SectMiningMarkerRenderer implements BlockEntityRenderer<SectMiningMarkerBlockEntity> {
    public SectMiningMarkerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(SectMiningMarkerBlockEntity marker, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        pose.m_85836_();
        // Rotation below happens about the block's centre column.
        pose.m_85837_(0.5D, 0D, 0.5D);
        Direction facing = marker.m_58900_().m_61143_(SectMiningMarkerBlock.FACING);
        // Turns by 180 minus the facing angle. The following offset is in that rotated frame, and
        // the last 180° turn flips the text to face the other way.
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - facing.m_122435_()));
        pose.m_85837_(-0.0975609756097561D, 0D, -0.1375D);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        Component[] lines = new Component[] {
                tr("board.owner"),
                tr("board.range", marker.width, marker.width),
                tr("board.depth", marker.m_58899_().m_123342_(), marker.targetY),
                tr("board.status", tr("state." + (marker.paused ? "paused" : marker.status)))
        };
        Font font = Minecraft.m_91087_().f_91062_;
        for (int i = 0; i < lines.length; i++) {
            // Shrink long lines so they fit the board width.
            float scale = Math.min(0.008F, 0.54F / Math.max(1, font.m_92852_(lines[i])));
            pose.m_85836_();
            // Lines start at x = -0.27, so a full 0.54-wide line is centred, and each line sits
            // 0.15 lower than the one before it.
            pose.m_85837_(-0.27D, 1.73D - i * 0.15D, 0D);
            pose.m_85841_(scale, -scale, scale);
            // The status line, index 3, gets its own colour unless the marker is paused.
            font.m_272077_(lines[i], 0F, 0F, i == 3 && !marker.paused ? 0x77D29C : 0xE5DDC9,
                    false, pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, light);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_mining." + key, args);
    }

    @Override
    public int m_142163_() {
        return 32;
    }
}
