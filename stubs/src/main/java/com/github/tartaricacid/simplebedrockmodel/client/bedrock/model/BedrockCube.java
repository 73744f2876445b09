// Stand-in for Touhou Little Maid's (Simple Bedrock Model) BedrockCube: one cube of a bedrock model part.
package com.github.tartaricacid.simplebedrockmodel.client.bedrock.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Vector3f;

public interface BedrockCube {
    /** Emits the cube's faces (with the given face normals) into the consumer. */
    void compile(PoseStack.Pose pose, Vector3f[] normals, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha);
}
