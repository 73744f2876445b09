/*
 * Draws a 3D preview of a fate beast into a GUI area, using a dragon renderer for the QINGLONG
 * lineage and the Baishe snake model for every other lineage. draw builds a view rotation from the
 * given yaw and pitch, and measure computes the model's bounding box in that rotated space. draw
 * then scales and translates the pose so the box fits the given area and rests on its bottom edge.
 * The bounds are cached and are recomputed only when the tick, yaw or pitch changes.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.dragonplayer.DragonPlayerRenderer;
import com.teldavo.cultivation.client.model.BaishePlayerModel;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.dragonplayer.DragonControl;
import com.teldavo.cultivation.qinglong.QinglongPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FateBeastPortrait {
    private final BeastLineage lineage;
    /**
     * The constructor sets either control and dragon or snake, and the other methods pick the
     * snake path whenever dragon is null.
     */
    private DragonControl control;
    private DragonPlayerRenderer dragon;
    private BaishePlayerModel snake;
    private int lastTick = Integer.MIN_VALUE;
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();
    /**
     * NaN never equals itself, so the first measure call always computes bounds.
     */
    private float lastYaw = Float.NaN, lastPitch = Float.NaN;

    FateBeastPortrait(BeastLineage lineage) {
        this.lineage = lineage;
        if (lineage == BeastLineage.QINGLONG) {
            control = new DragonControl(1.0);
            dragon = new DragonPlayerRenderer(QinglongPose.asset());
        } else {
            snake = new BaishePlayerModel(Minecraft.m_91087_().m_167973_().m_171103_(BaishePlayerModel.LAYER));
        }
    }

    private void measure(int tick, float yaw, float pitch, Quaternionf view) {
        if (tick == lastTick && yaw == lastYaw && pitch == lastPitch) {
            return;
        }
        // The bounds start inverted so that the first min and max calls take the first box's
        // values.
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        if (dragon != null) {
            control.time = tick / 20.0;
            dragon.update(control, tick);
            dragon.projectedBounds(new Matrix4f().rotation(view), min, max);
        } else {
            // The snake preview pose repeats every 80 ticks.
            snake.posePreview(tick % 80);
            Vector3f lo = new Vector3f();
            Vector3f hi = new Vector3f();
            PoseStack orientation = new PoseStack();
            orientation.m_252781_(view);
            snake.m_142109_().m_171309_(orientation, (part, path, index, cube) -> {
                // Cube coordinates are divided by 16 before each cube's box is transformed by its
                // part pose into view space, and the running min and max are widened to contain
                // it.
                part.m_252922_().transformAab(
                    cube.f_104335_ / 16, cube.f_104336_ / 16, cube.f_104337_ / 16,
                    cube.f_104338_ / 16, cube.f_104339_ / 16, cube.f_104340_ / 16, lo, hi);
                min.min(lo);
                max.max(hi);
            });
        }
        lastTick = tick;
        lastYaw = yaw;
        lastPitch = pitch;
    }

    void draw(GuiGraphics graphics, int x, int top, int width, int bottom, float yaw, float pitch, int tick) {
        Quaternionf view = new Quaternionf().rotationX(pitch + (dragon != null ? 0.19F : 0.48F))
            .rotateY(yaw + (dragon != null ? 1.12F : 0.66F));
        if (dragon != null) {
            // The dragon path adds a half turn around Z on top of its own angle offsets.
            view.rotateZ((float) Math.PI);
        }
        measure(tick, yaw, pitch, view);
        // Takes the largest scale that fits the box into the width minus 4 and the height from top
        // to bottom minus 3. Depth uses the same scale unless the z extent would then exceed 64
        // units.
        float scale = Math.min((width - 4) / (max.x - min.x), (bottom - top - 3) / (max.y - min.y));
        float depth = Math.min(scale, 64 / (max.z - min.z));
        PoseStack pose = graphics.m_280168_();
        graphics.m_280262_();
        pose.m_85836_();
        try {
            // Places the box's horizontal centre at x, its max.y edge on bottom, and its z centre
            // at 100 once the negative depth scale flips z. Example: with scale 10 and x bounds
            // -1..3, the shift is x - 10.
            pose.m_252880_(x - scale * (min.x + max.x) / 2,
                bottom - scale * max.y, 100 + depth * (min.z + max.z) / 2);
            pose.m_252931_(new Matrix4f().scaling(scale, scale, -depth));
            pose.m_252781_(view);
            Lighting.m_166384_();
            var buffers = graphics.m_280091_();
            if (dragon != null) {
                dragon.render(pose, buffers, 0.0, 0.0, 0.0, Minecraft.m_91087_().m_91296_(), 0xF000F0);
            } else {
                snake.m_7695_(pose, buffers.m_6299_(snake.m_103119_(BaishePlayerModel.TEXTURE)),
                    0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
            }
            graphics.m_280262_();
        } finally {
            // The pose pop and the lighting reset run even if rendering throws.
            pose.m_85849_();
            Lighting.m_84931_();
        }
    }

    boolean shows(BeastLineage selected) {
        return lineage == selected;
    }
}
