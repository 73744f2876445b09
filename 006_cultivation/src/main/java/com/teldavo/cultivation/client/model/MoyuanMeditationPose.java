/*
 * Builds the bone matrices for Moyuan sitting cross-legged and draws the figure with them.
 * seatedFrame samples the idle clip with a per-bone callback that first adds motion offsets and
 * then folds the body. It then overwrites the sword's bone so the blade spans the two palms. draw
 * renders the given figure with that frame, bends the inner robe's bone matrix in place, and draws
 * the robe-only rig a second time.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Moyuan's seated frame, with the sword held between the hands. */
public final class MoyuanMeditationPose {
    /**
     * ROBE shares the body's bones and clips but keeps only the inner_lower_robe mesh, so draw can
     * redraw it alone. Class initialisation fails if that mesh, weapon_grip_core or a looked-up
     * socket is absent.
     */
    private static final MoyuanPose.Rig BODY = MoyuanPose.body();
    private static final MoyuanPose.Rig ROBE = new MoyuanPose.Rig(
            BODY.bones(), BODY.clips(), BODY.meshes().stream().filter(m -> m.name().equals("inner_lower_robe")).toList());
    private static final int SWORD = BODY.meshes().stream()
            .filter(m -> m.name().equals("weapon_grip_core"))
            .findFirst()
            .orElseThrow()
            .bone();
    private static int bone(String name) {
        for (int i = 0; i < BODY.bones().size(); i++) {
            if (BODY.bones().get(i).name().equals(name)) return i;
        }
        throw new IllegalStateException(name);
    }

    /**
     * Static initialisers run in textual order, so these must stay below BODY, which bone() reads.
     */
    private static final int LEFT_PALM = bone("socket_hand_l");

    private static final int RIGHT_PALM = bone("socket_hand_r");
    private static final float SWORD_MIDDLE = swordMiddle();

    /**
     * Midpoint of the held sword's Y extent over all its vertices; e.g. Y from -0.2 to 1.0 gives
     * 0.4. With no vertices the sum of the two infinities makes it NaN.
     */
    private static float swordMiddle() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (MoyuanPose.Mesh mesh : MoyuanPose.heldSword().meshes()) {
            for (MoyuanPose.Vertex vertex : mesh.vertices()) {
                min = Math.min(min, vertex.y());
                max = Math.max(max, vertex.y());
            }
        }
        return (min + max) * .5F;
    }

    private static final float DEG = 0.017453292f;

    public static void draw(float ticks, MoyuanMotion motion, MoyuanPose.Rig figure,
                            PoseStack pose, VertexConsumer out, int light, int overlay) {
        Matrix4f[] frame = seatedFrame(ticks, motion);
        MoyuanMesh.draw(figure, frame, pose, out, light, overlay, 1F);
        // Tilt and flatten the inner robe over the folded legs.
        frame[ROBE.meshes().get(0).bone()].rotateX(49F * DEG).scale(1F, .72F, 1F);
        MoyuanMesh.draw(ROBE, frame, pose, out, light, overlay, 1F);
    }

    static Matrix4f[] seatedFrame(float ticks, MoyuanMotion motion) {
        // With walking false, motion adds only hair offsets. fold runs after it, so fold's rot.set
        // cases replace those rotations while its += cases add to them.
        Matrix4f[] frame = MoyuanPose.sample(BODY, "idle", ticks, (name, pos, rot) -> {
            motion.apply(name, pos, rot, false);
            fold(name, pos, rot);
        });
        // Place the sword between the palms, its long axis running from one palm to the other.
        Vector3f right = frame[RIGHT_PALM].getTranslation(new Vector3f());
        Vector3f left = frame[LEFT_PALM].getTranslation(new Vector3f());
        Vector3f across = new Vector3f(left).sub(right);
        // Anchor halfway between the palms, shifted .11 down and .06 along Z.
        Vector3f middle = right.lerp(left, .5F).add(0F, -.11F, .06F);
        // translation() discards whatever the clip gave this bone. rotateTowards points local +Z
        // along across, and the quarter turn about X then swings local +Y onto that line.
        frame[SWORD]
                .translation(middle)
                .rotateTowards(across, new Vector3f(0F, 1F, 0F))
                .rotateX(1.5707964F)
                // Center the sword's vertical extent on the anchor point.
                .translate(0F, -SWORD_MIDDLE, 0F);
        return frame;
    }

    private static void fold(String bone, Vector3f pos, Vector3f rot) {
        // A bone ending in _l mirrors to side -1; e.g. knee_l gets Y -98° and Z +25°, knee_r the
        // opposite signs. Unsuffixed names get side 1.
        int side = bone.endsWith("_l") ? -1 : 1;
        switch (bone) {
            // Offsets that lower the body and fold the legs and arms into a cross-legged seat.
            case "root" -> pos.y -= .48125F;
            case "leg_l", "leg_r" -> rot.set(77F * DEG, -side * 47F * DEG, 0F);
            case "knee_l", "knee_r" -> rot.set(87F * DEG, side * 98F * DEG, -side * 25F * DEG);
            case "foot_l", "foot_r" -> rot.set(-155F * DEG, side * 52F * DEG, side * 107F * DEG);
            case "arm_l", "arm_r" -> rot.set(22F * DEG, 0F, side * 6F * DEG);
            case "forearm_l", "forearm_r" -> rot.set(35F * DEG, side * 23F * DEG, -side * 24F * DEG);
            case "front_skirt", "belt_pendant" -> rot.x += 63F * DEG;
            case "skirt_l", "skirt_r" -> rot.set(49F * DEG, -side * 18F * DEG, side * 12F * DEG);
            case "back_mantle" -> rot.x -= 50F * DEG;
            case "head" -> rot.x -= 5F * DEG;
            default -> {}
        }
    }
}
