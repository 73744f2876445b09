/*
 * Loads rigs from JSON resources on first use through nested holder classes, and derives two
 * variants of the body rig that share its bones and clips. banner keeps only the meshes attached
 * at or below the banner bone, and unarmed keeps the rest. descendant and bone search the body
 * rig's bone list, so the indices they take and return are body-rig indices, valid for both
 * variants.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.List;

/** Loads the Tianku rigs and looks up their bones. */
public final class TiankuRig {
    // Holder classes load each rig on first use.
    static MoyuanPose.Rig load(String name) {
        // load("body") reads /assets/teldavo_cultivation/tianku/body.json from the classpath.
        return MoyuanPose.loadResource("/assets/teldavo_cultivation/tianku/" + name + ".json");
    }

    private static class Body { static final MoyuanPose.Rig R = load("body"); }
    private static class Member { static final MoyuanPose.Rig R = load("member132"); }
    /**
     * Building this forces Body.R to load first, so the first call to banner() also loads the body
     * rig.
     */
    private static class Banner { static final MoyuanPose.Rig R = new MoyuanPose.Rig(Body.R.bones(),
            Body.R.clips(), Body.R.meshes().stream().filter(m -> descendant(m.bone(), "banner")).toList()); }
    private static class Unarmed { static final MoyuanPose.Rig R = new MoyuanPose.Rig(Body.R.bones(),
            Body.R.clips(), Body.R.meshes().stream().filter(m -> !descendant(m.bone(), "banner")).toList()); }

    /** The body rig without the banner meshes. */
    public static MoyuanPose.Rig unarmed() { return Unarmed.R; }
    /** The full body rig. */
    public static MoyuanPose.Rig body() { return Body.R; }

    /** The member132 rig. */
    public static MoyuanPose.Rig member() { return Member.R; }

    public static MoyuanPose.Rig banner() { return Banner.R; }

    public static boolean descendant(int index, String ancestor) {
        List<MoyuanPose.Bone> bones = body().bones();
        // Counts the starting bone itself and climbs parent links until the index turns negative.
        for (int i = index; i >= 0; i = bones.get(i).parent()) if (bones.get(i).name().equals(ancestor)) return true;
        return false;
    }

    public static int bone(String name) {
        List<MoyuanPose.Bone> b = body().bones();
        for (int i = 0; i < b.size(); i++) if (b.get(i).name().equals(name)) return i;
        // A linear scan returns the first matching name; an unknown name throws instead of
        // returning a sentinel.
        throw new IllegalArgumentException(name);
    }
}
