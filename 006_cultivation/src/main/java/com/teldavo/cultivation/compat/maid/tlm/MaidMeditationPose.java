/*
 * Applies the meditation pose to a TLM maid's four limbs on two model paths and bends limb meshes
 * when they are drawn. On the Bedrock path, nativePose rotates the parts named in NAMES and
 * records a bend for each part in BENDS, and render later looks up that bend, compiles the part's
 * cubes into a cached face list and emits them bent. On the GeckoLib path, geckoPose rotates each
 * upper bone and a lower bone that is its direct child. The i-th entry of NAMES, GEO and LOWER is
 * always paired with the i-th constant of MeditationPose.Limb, so all four orders must line up.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart;
import com.github.tartaricacid.touhoulittlemaid.api.animation.IModelRenderer;
import com.github.tartaricacid.touhoulittlemaid.client.animation.script.GlWrapper;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.MeditationLimbMesh;
import com.teldavo.cultivation.client.MeditationPose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

/**
 * Poses a TLM maid's limbs into MeditationPose, for both bedrock and
 * GeckoLib maid models.
 */
public final class MaidMeditationPose {
    private MaidMeditationPose() {
    }

    /**
     * Bedrock part names looked up by nativePose, in Limb order.
     */
    private static final String[] NAMES = {"legRight", "legLeft", "armRight", "armLeft"};
    /**
     * GeckoLib upper bone names, in Limb order.
     */
    private static final String[] GEO = {"RightLeg", "LeftLeg", "RightArm", "LeftArm"};
    /**
     * For each upper bone, the lower bone names tried in turn; the first that exists and is a
     * direct child of the upper bone is used.
     */
    private static final String[][] LOWER = {
            {"RightForeLeg", "RightLowerLeg"}, {"LeftForeLeg", "LeftLowerLeg"},
            {"RightForeArm", "RightLowerArm"}, {"LeftForeArm", "LeftLowerArm"}};

    /**
     * Bend recorded per Bedrock part by nativePose and read by render; weak keys let an entry go
     * once its part is no longer strongly referenced.
     */
    private static final Map<BedrockPart, MeditationLimbMesh.Bend> BENDS = new WeakHashMap<>();
    /**
     * Faces compiled once per Bedrock part and reused on every later render call.
     */
    private static final Map<BedrockPart, List<List<MeditationLimbMesh.Vertex>>> MESHES = new WeakHashMap<>();

    /**
     * Clears stale limb bends of the given parts, then poses the four limbs and
     * records their bends when all of them are present.
     *
     * @return whether the pose was applied
     */
    public static boolean nativePose(HashMap<String, ? extends IModelRenderer> models, float blend, boolean cushion) {
        // Runs before the blend check, so a bend from an earlier call never outlives a call that
        // skips the pose, and render then returns false for those parts.
        for (IModelRenderer part : models.values()) {
            BENDS.remove(part.getModelRenderer());
        }
        if (blend <= 0) return false;
        for (String n : NAMES)
            if (!models.containsKey(n)) return false;
        for (int i = 0; i < NAMES.length; i++) {
            var part = models.get(NAMES[i]);
            var j = MeditationPose.joint(MeditationPose.Limb.values()[i], blend);
            var v = j.angles();
            part.setRotateAngleX(v.x);
            part.setRotateAngleY(v.y);
            part.setRotateAngleZ(v.z);
            BENDS.put(part.getModelRenderer(), new MeditationLimbMesh.Bend(j.cut(), j.lower()));
        }
        // Seated offset, larger when sitting on a cushion.
        GlWrapper.translate(0, (0.2 + (cushion ? 0.25 : 0)) * blend, 0);
        return true;
    }

    /** GeckoLib path: poses each upper limb bone and its directly attached lower bone. */
    public static boolean geckoPose(AnimatedGeoModel model, float blend) {
        if (blend <= 0) return false;
        String[] lower = new String[GEO.length];
        // First pass only validates and resolves the lower bone names, so nothing is rotated
        // unless all four limbs resolve.
        for (int i = 0; i < GEO.length; i++) {
            var upper = model.bones().get(GEO[i]);
            if (upper == null) return false;
            for (String candidate : LOWER[i]) {
                var child = model.bones().get(candidate);
                if (child != null && child.geoBone().parent() == upper.geoBone()) {
                    lower[i] = candidate;
                    break;
                }
            }
            if (lower[i] == null) return false;
        }
        for (int i = 0; i < GEO.length; i++) {
            var j = MeditationPose.joint(MeditationPose.Limb.values()[i], blend);
            var upperPose = j.angles();
            var lowerPose = j.lowerAngles();
            var upper = model.bones().get(GEO[i]);
            // X and Z are negated here, while nativePose sets all three angles unchanged; the
            // lower bone takes its own angles from lowerAngles.
            upper.setRotation(-upperPose.x, upperPose.y, -upperPose.z);
            var child = model.bones().get(lower[i]);
            child.setRotation(-lowerPose.x, lowerPose.y, -lowerPose.z);
        }
        return true;
    }

    /**
     * Emits one posed limb part as a bent mesh, compiled once from its Bedrock
     * cubes. Returns false when the part has no recorded bend.
     */
    public static boolean render(BedrockPart part, PoseStack.Pose pose, VertexConsumer out,
                                 int light, int overlay, float r, float g, float b, float alpha) {
        var bend = BENDS.get(part);
        if (bend == null) return false;
        // Cubes are compiled against a new PoseStack rather than the live one, so the cached faces
        // do not depend on the current transform; the live pose is passed to emit on each call.
        var faces = MESHES.computeIfAbsent(part, key -> {
            var collector = new MeditationLimbMesh.Collector();
            // One normal per axis direction, passed to each cube's compile.
            Vector3f[] normals = {
                    new Vector3f(0, -1, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1),
                    new Vector3f(0, 0, 1), new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0)
            };
            for (var cube : key.cubes)
                cube.compile(new PoseStack().m_85850_(), normals, collector,
                        0, 0, 1, 1, 1, 1);
            return collector.faces;
        });
        MeditationLimbMesh.emit(faces, bend, pose, out, light, overlay, r, g, b, alpha);
        return true;
    }
}
