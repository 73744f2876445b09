/*
 * Keeps two consecutive snapshots of a dragon mesh's vertex data and spine so the body can be
 * drawn blended between ticks. update asks DragonMesh for new vertices at most once per state,
 * tick and generation, and rotates the previous and current arrays. render blends positions by
 * partial tick and emits quads, with a second pass for emissive faces; bounds and projectedBounds
 * cover both snapshots. Vertex data is read in strides of nine floats: position in slots 0 to 2,
 * slots 3 to 5 and 6 to 7 passed per vertex to the consumer, and slot 8 as the emissive marker,
 * with four vertices per face.
 */
package com.teldavo.cultivation.client.dragonplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.dragonplayer.DragonAsset;
import com.teldavo.cultivation.dragonplayer.DragonControl;
import com.teldavo.cultivation.dragonplayer.DragonMesh;
import com.teldavo.cultivation.qinglong.QinglongPose;
import com.teldavo.cultivation.util.OverheadPanelAnchor;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DragonPlayerRenderer {
    private static final ResourceLocation SKIN = new ResourceLocation("teldavo_cultivation",
            "textures/entity/dongfang_long_player.png");
    /**
     * Package-visible so QinglongClaws can warp its points through the same mesh.
     */
    final DragonMesh mesh;
    /**
     * Both arrays are null until the first update; after that they take next's length and are
     * swapped rather than reallocated.
     */
    private float[] previous;
    private float[] current;
    private long lastTick = -1L;
    private long generation = -1L;
    private DragonControl lastState;
    private List<Vec3> previousSpine = List.of();
    private List<Vec3> currentSpine = List.of();

    public DragonPlayerRenderer(DragonAsset asset) {
        this.mesh = new DragonMesh(asset);
    }

    public void update(DragonControl state, long tick) {
        // A repeat call with the same state object, tick and generation leaves both snapshots
        // untouched, so drawing an entity several times in one tick costs one mesh update.
        if (state == lastState && tick == lastTick && generation == state.generation) {
            return;
        }
        float[] next = mesh.update(state);
        if (current == null) {
            current = new float[next.length];
            previous = new float[next.length];
        } else {
            float[] swap = previous;
            previous = current;
            current = swap;
        }
        // next is copied into current rather than referenced, so both snapshot arrays stay owned
        // here.
        System.arraycopy(next, 0, current, 0, next.length);
        previousSpine = currentSpine;
        currentSpine = QinglongPose.spineNodes(mesh, Vec3.f_82478_);
        // Blending only makes sense between adjacent ticks of the same state; otherwise previous
        // is overwritten with current so no frame is drawn halfway to a stale pose. Example:
        // updates at ticks 10 then 11 blend, while 10 then 13, or a generation change, draw tick
        // 13 unblended. The first call always lands here because lastState starts null.
        if (lastState != state || generation != state.generation || tick != lastTick + 1L) {
            System.arraycopy(current, 0, previous, 0, current.length);
            previousSpine = currentSpine;
        }
        lastTick = tick;
        generation = state.generation;
        lastState = state;
    }

    public List<Vec3> interpolatedSpine(float partial) {
        return OverheadPanelAnchor.interpolateSpine(previousSpine, currentSpine, partial);
    }

    /**
     * Before any update this is a zero-size box at the origin.
     */
    public AABB bounds() {
        if (current == null) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        double x = 1e30, y = 1e30, z = 1e30, X = -1e30, Y = -1e30, Z = -1e30;
        // Min and max span both snapshots, so the box holds the body wherever t places it between
        // them; the result then goes through m_82400_(.5).
        for (int k = 0; k < current.length; k += 9) {
            x = Math.min(x, Math.min(previous[k], current[k]));
            y = Math.min(y, Math.min(previous[k + 1], current[k + 1]));
            z = Math.min(z, Math.min(previous[k + 2], current[k + 2]));
            X = Math.max(X, Math.max(previous[k], current[k]));
            Y = Math.max(Y, Math.max(previous[k + 1], current[k + 1]));
            Z = Math.max(Z, Math.max(previous[k + 2], current[k + 2]));
        }
        return new AABB(x, y, z, X, Y, Z).m_82400_(.5);
    }

    /**
     * Only widens min and max, so the caller must seed them. Both snapshot arrays are read
     * directly, so update must have run at least once.
     */
    public void projectedBounds(Matrix4f view, Vector3f min, Vector3f max) {
        Vector3f point = new Vector3f();
        for (float[] frame : new float[][]{previous, current}) {
            for (int i = 0; i < frame.length; i += 9) {
                view.transformPosition(frame[i], frame[i + 1], frame[i + 2], point);
                min.min(point);
                max.max(point);
            }
        }
    }

    public void render(PoseStack cameraPose, MultiBufferSource buffers, double cameraX, double cameraY, double cameraZ,
                       float partialTick, int light) {
        if (current == null) {
            return;
        }
        // Clamping to [0, 1] keeps the blend from extrapolating past either snapshot.
        float t = Math.max(0f, Math.min(1f, partialTick));
        PoseStack.Pose pose = cameraPose.m_85850_();
        // There are two passes only when the asset lists emissive entries. Pass 0 uses m_110458_
        // with the given light; pass 1 uses m_110488_ at fixed light 0x00F000F0.
        for (int pass = 0; pass < (mesh.asset.emissive.length > 0 ? 2 : 1); pass++) {
            VertexConsumer out = buffers.m_6299_(pass == 0 ? RenderType.m_110458_(SKIN) : RenderType.m_110488_(SKIN));
            for (int face = 0; face < current.length / 36; face++) {
                int start = face * 36;
                // The emissive pass skips any face whose first vertex has slot 8 below .5.
                if (pass == 1 && current[start + 8] < .5) {
                    continue;
                }
                for (int q = 0; q < 4; q++) {
                    int k = start + q * 9;
                    // Only positions blend; slots 3 to 7 come from current alone.
                    float x = previous[k] * (1 - t) + current[k] * t;
                    float y = previous[k + 1] * (1 - t) + current[k + 1] * t;
                    float z = previous[k + 2] * (1 - t) + current[k + 2] * t;
                    // Camera offsets are subtracted in double before the float cast, which keeps
                    // precision at large coordinates.
                    out.m_252986_(pose.m_252922_(), (float) (x - cameraX), (float) (y - cameraY),
                            (float) (z - cameraZ)).m_6122_(255, 255, 255, 255).m_7421_(current[k + 6], current[k + 7])
                            .m_86008_(OverlayTexture.f_118083_).m_85969_(pass == 1 ? 0x00F000F0 : light)
                            .m_252939_(pose.m_252943_(), current[k + 3], current[k + 4], current[k + 5]).m_5752_();
                }
            }
        }
    }
}
