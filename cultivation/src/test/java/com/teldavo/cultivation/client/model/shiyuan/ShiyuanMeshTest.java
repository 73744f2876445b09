/*
 * Builds a Shiyuan mesh on an empty root part, poses it, and renders it into a buffer builder that
 * only counts m_5752_ calls, four per drawn quad as the asserts show. Squashing the root bone then
 * checks that a minimum Y scale drops the quad.
 */
package com.teldavo.cultivation.client.model.shiyuan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import org.junit.jupiter.api.Test;

/** The Shiyuan authored mesh (a one-quad test mesh on the root bone) drawn by the pose's matrices. */
class ShiyuanMeshTest {
    @Test
    void aMeshWhoseBoneIsSquashedBelowTheMinimumYScaleIsLeftOut() {
        ModelPart root = new ModelPart(List.of(), Map.of());
        ShiyuanMesh mesh = new ShiyuanMesh(root, "shiyuan_test_quad");
        mesh.pose(new ShiyuanPose("alert", 0.0F));
        int[] drawn = {0};
        BufferBuilder counter = new BufferBuilder(0) {
            @Override
            public void m_5752_() {
                drawn[0]++;
            }
        };
        root.f_233554_ = 0.5F;
        mesh.render(new PoseStack(), counter, 0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
        assertEquals(4, drawn[0], "with no minimum the quad is drawn");
        // The ninth argument is the minimum Y scale, 1; the bone's 0.5 is below it, so the count
        // stays at 4.
        mesh.render(new PoseStack(), counter, 0, 0, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        assertEquals(4, drawn[0], "a bone at Y scale 0.5 is below the minimum of 1, so its quad is left out");
    }
}
