/*
 * Builds the Shiyuan beast-form pose from age, speed, yaw and pitch. A 35-segment spine follows a
 * swaying centerline whose first rows bend toward the head, and eight six-joint arms fan out in
 * two sides of four. Tail cirrus bones sit at the spine tip. Points are computed in world space,
 * and place converts them into the head-relative frame; rebuild must run after the bone arrays are
 * edited.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Procedural pose for the eight-arm Shiyuan beast form. */
public final class ShiyuanFormPose {
    private ShiyuanFormPose() {}
    /**
     * Bone indices are resolved once by name, so ShiyuanPose must define every name looked up here
     * and in the static block.
     */
    private static final int BODY = ShiyuanPose.index("body"), ROOT = ShiyuanPose.index("root");
    private static final int[] SPINE = new int[35];
    private static final int[][] ARMS = new int[8][6];
    /**
     * Source of the jaw bones that keepMouthOpen copies.
     */
    private static final ShiyuanPose OPEN_MOUTH = new ShiyuanPose("alert", 0F);
    static {
        for (int i = 0; i < 35; i++) SPINE[i] = ShiyuanPose.index(String.format(Locale.ROOT, "body_segment_%02d", i));
        for (int a = 0; a < 8; a++) for (int j = 0; j < 6; j++) ARMS[a][j] = ShiyuanPose.index(String.format(Locale.ROOT, "arm_%02d_%d", a, j));
    }
    /**
     * Clamped smoothstep: 0.5 gives 0.5, 0.25 gives 0.15625.
     */
    private static float smooth(float x) { x = Math.max(0F, Math.min(1F, x)); return x * x * (3F - 2F * x); }
    private static float finite(float x) { return Float.isFinite(x) ? x : 0F; }

    /** Copies the jaw bones of the open-mouth alert pose onto the given pose. */
    public static void keepMouthOpen(ShiyuanPose pose) {
        for (int bone = 0; bone < ShiyuanPose.BONES.size(); bone++) {
            if (ShiyuanPose.BONES.get(bone).name().startsWith("jaw_")) {
                pose.positions[bone].set(OPEN_MOUTH.positions[bone]);
                pose.rotations[bone].set(OPEN_MOUTH.rotations[bone]);
                pose.scales[bone].set(OPEN_MOUTH.scales[bone]);
            }
        }
        pose.rebuild();
    }

    /**
     * Spine centerline at a row: sway width grows with movement and ramps in over the first eight
     * rows, height drops from 22 toward 8 by row 10, and depth grows 3.1 per row. Row 0 has no
     * sway.
     */
    private static Vector3f center(float row, float age, float move) {
        float tip = smooth(row / 10F);
        float scale = (1.8F + 7.5F * move) * smooth(row / 8F);
        return new Vector3f(scale * (float)Math.sin(age * 0.095F - row * 0.29F), 22F - 14F * tip + 1.2F * (float)Math.sin(age * 0.045F) * (1F - tip), 4F + row * 3.1F);
    }
    public static void apply(ShiyuanPose pose, float age, float speed, float yaw, float pitch) {
        // Speed of 0.4 or more gives full movement; non-finite inputs become 0.
        age = finite(age); float move = smooth(Math.min(1F, Math.abs(finite(speed)) * 2.5F));
        float y = (float)Math.toRadians(finite(yaw)); float p = (float)Math.toRadians(Math.max(-85F, Math.min(85F, finite(pitch))));
        Vector3f look = new Vector3f((float)(Math.sin(y) * Math.cos(p)), -(float)Math.sin(p), (float)(-Math.cos(y) * Math.cos(p)));
        // Rotates +Y onto the look direction; inv brings world points into this head frame.
        Quaternionf head = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), look);
        Quaternionf inv = new Quaternionf(head).invert();
        Vector3f headCenter = new Vector3f(0, 22F + 1.2F * (float)Math.sin(age * 0.045F), -8F);
        pose.positions[ROOT].zero(); pose.rotations[ROOT].identity(); pose.scales[ROOT].set(1F);
        pose.positions[BODY].set(headCenter); pose.rotations[BODY].set(head); pose.scales[BODY].set(1F);
        for (int i = 0; i < 35; i++) {
            Vector3f start = center(i, age, move), end = center(i + 1, age, move);
            // blend is 1 at row 0 and 0 from row 8, so the neck eases from the mouth point, 12
            // units back along look, into the free centerline.
            float blend = 1F - smooth(i / 8F);
            Vector3f mouth = new Vector3f(look).mul(-12F).add(headCenter);
            start.add(new Vector3f(mouth).sub(center(0, age, move)).mul(blend));
            end.add(new Vector3f(mouth).sub(center(0, age, move)).mul(1F - smooth((i + 1) / 8F)));
            Vector3f dir = end.sub(start); float len = dir.length();
            // Stretches the segment along z by its length over the 3.1 rest spacing, never below
            // 1.
            pose.scales[SPINE[i]].z = Math.max(1F, len / 3.1F);
            place(pose, SPINE[i], start, new Quaternionf().rotationTo(new Vector3f(0, 0, 1), dir.normalize()), headCenter, inv);
        }
        for (int a = 0; a < 8; a++) {
            // Arms 0–3 go on -x and 4–7 on +x, each column a little wider and further back.
            int col = a % 4; float side = a < 4 ? -1F : 1F;
            Vector3f p0 = new Vector3f(side * (10F + col * 1.8F), 12F, 2 + col * 5);
            for (int j = 0; j < 6; j++) {
                float phase = (float)Math.sin(age * 0.095F - col * 0.65F - j * 0.24F) * move * 0.12F;
                Vector3f target = new Vector3f(side * (0.65F - j * 0.08F + phase), j < 2 ? -0.16F : 0F, 1F).normalize();
                // Rest direction from this joint to the next; the last joint has no child, so it
                // reuses the 4→5 direction.
                Vector3f rest = j < 5 ? new Vector3f(ShiyuanPose.BONES.get(ARMS[a][j + 1]).offset()).sub(ShiyuanPose.BONES.get(ARMS[a][j]).offset()) : new Vector3f(ShiyuanPose.BONES.get(ARMS[a][5]).offset()).sub(ShiyuanPose.BONES.get(ARMS[a][4]).offset());
                place(pose, ARMS[a][j], p0, new Quaternionf().rotationTo(rest.normalize(), target), headCenter, inv);
                pose.scales[ARMS[a][j]].set(0.65F);
                // The chain advances along target by segment lengths scaled by 0.65, the same as
                // the bone scale.
                p0.add(new Vector3f(target).mul((new float[]{8F,7F,6F,6F,5F,4F})[j] * 0.65F));
            }
        }
        for (int i = 0; i < ShiyuanPose.BONES.size(); i++) if (ShiyuanPose.BONES.get(i).name().startsWith("tail_cirrus")) {
            // Bones ending in "-1" go 2 to the left of the tip, the rest 2 to the right.
            Vector3f c = center(35, age, move); c.x += ShiyuanPose.BONES.get(i).name().endsWith("-1") ? -2F : 2F;
            place(pose, i, c, new Quaternionf(), headCenter, inv);
        }
        pose.rebuild();
    }
    private static void place(ShiyuanPose pose, int bone, Vector3f point, Quaternionf world, Vector3f root, Quaternionf inv) {
        // Position becomes the offset from root seen in the head frame, and rotation the world
        // rotation seen from that frame.
        pose.positions[bone].set(point).sub(root); inv.transform(pose.positions[bone]);
        pose.rotations[bone].set(inv).mul(world);
    }
}
