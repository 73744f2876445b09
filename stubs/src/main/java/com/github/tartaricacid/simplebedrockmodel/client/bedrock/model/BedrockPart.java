// Stand-in for Touhou Little Maid's (Simple Bedrock Model) BedrockPart: one part of a bedrock model with its cubes.
package com.github.tartaricacid.simplebedrockmodel.client.bedrock.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

public class BedrockPart {
    /** The cubes of this part. */
    public final List<BedrockCube> cubes = new ArrayList<>();

    /** Emits every cube of the part (the stand-in draws nothing itself; its cubes decide). */
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        Vector3f[] normals = {
                new Vector3f(0, -1, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1),
                new Vector3f(0, 0, 1), new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0)
        };
        for (BedrockCube cube : cubes) {
            cube.compile(pose, normals, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
