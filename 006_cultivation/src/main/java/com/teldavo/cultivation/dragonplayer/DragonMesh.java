/*
 * Deforms the skinned model along a 25-node body chain held in DragonControl. prepareSockets
 * stores the state, builds orthonormal frames at each node, and poses the skeleton three ways:
 * ground, air and water. warp moves a bone-local point through all three poses and blends the
 * results by air and water weights read along the chain. Blended z becomes distance along the
 * chain and x, y become offsets along the frame's side and up axes. update does this per vertex;
 * the socket, point and bounds queries reuse warp, so they need a prior update or prepareSockets.
 */
package com.teldavo.cultivation.dragonplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Skins the dragon mesh and bends it along the spine node chain. */
public final class DragonMesh {
    /**
     * vertices packs nine floats per vertex: world position, world normal, then three attributes
     * copied as-is. update overwrites and returns this same array on every call.
     */
    public final DragonAsset asset; public final float[] vertices; private double[][][] frames; private DragonControl state;
    /**
     * authoredRoot is the idle root matrix, set only while a claw_strike action plays.
     */
    private double[][] groundPose, airPose, waterPose; private double[] authoredRoot;
    // Spine samples by quantized distance, cleared on every update.
    private final Map<Integer,double[][]> cache=new HashMap<>();

    public DragonMesh(DragonAsset model){ this(model,true); }
    /** {@code surface=false} allocates no vertex buffer. */
    public DragonMesh(DragonAsset model, boolean surface) { this.asset = model; this.vertices = surface ? new float[model.vertices.length * 9] : new float[0]; }

    /**
     * Applies a 3x4 affine matrix; pos=false drops the translation so normals and directions are
     * only rotated and scaled.
     */
    static double[] point(double[] m, double[] p, boolean pos) { double[] o = new double[3]; for (int r = 0; r < 3; r++) o[r] = m[r * 4] * p[0] + m[r * 4 + 1] * p[1] + m[r * 4 + 2] * p[2] + (pos ? m[r * 4 + 3] : 0); return o; }

    /**
     * Frames are built from node 24 back to node 0. Each step carries the previous side vector and
     * removes its component along the local chain direction, which keeps the twist between
     * neighbouring frames small. The direction is a central difference, one-sided at the ends.
     * Near-parallel cases fall back to a yaw-based or z-based side vector. Each frame is {side, up
     * = direction×side, direction}.
     */
    private void frames() {
        frames = new double[25][3][];
        double[] right = DragonControl.cross(new double[]{0, 1, 0}, DragonControl.unit(DragonControl.sub(state.nodes[24], state.nodes[23])));
        if (DragonControl.len(right) < 0.01) right = new double[]{Math.cos(state.yaw), 0, -Math.sin(state.yaw)};
        right = DragonControl.unit(right);
        for (int i = 24; i >= 0; i--) {
            double[] back = DragonControl.unit(DragonControl.sub(state.nodes[Math.min(24, i + 1)], state.nodes[Math.max(0, i - 1)]));
            right = DragonControl.sub(right, DragonControl.mul(back, DragonControl.dot(right, back)));
            if (DragonControl.len(right) < 0.01) right = DragonControl.sub(new double[]{0, 0, 1}, DragonControl.mul(back, back[2]));
            right = DragonControl.unit(right);
            frames[i] = new double[][]{right, DragonControl.unit(DragonControl.cross(back, right)), back};
        }
    }

    /**
     * Returns {position, side, up, direction, {air, water weights}} at distance d, where one node
     * spacing equals state.scale. Position is a Catmull-Rom spline through nodes i-1..i+2, with
     * indices clamped at the ends. d = 2.5·scale gives key 640, i=2, u=0.5. Distances past node 24
     * clamp to node 24; negative ones are extrapolated straight along frame 0's direction.
     */
    private double[][] at(double d) {
        // Quantize the distance to 1/256 of a node spacing so nearby lookups
        // share one cache entry.
        int key=(int)Math.floor(d/state.scale*256.0+0.5); double[][] f=cache.get(key); if(f!=null)return f; d=key*state.scale/256.0;

        double index = d / state.scale; int i = (int) DragonControl.clamp(Math.floor(index), 0, 23); double u = DragonControl.clamp(index - i, 0, 1);
        double[] back = DragonControl.unit(DragonControl.mix(frames[i][2], frames[i + 1][2], u)), right = DragonControl.unit(DragonControl.mix(frames[i][0], frames[i + 1][0], u));
        double[] a = state.nodes[Math.max(0, i - 1)], b = state.nodes[i], c = state.nodes[i + 1], e = state.nodes[Math.min(24, i + 2)], p = new double[3];
        for (int k = 0; k < 3; k++) p[k] = 0.5 * (2 * b[k] + (c[k] - a[k]) * u + (2 * a[k] - 5 * b[k] + 4 * c[k] - e[k]) * u * u + (-a[k] + 3 * b[k] - 3 * c[k] + e[k]) * u * u * u);
        right = DragonControl.unit(DragonControl.sub(right, DragonControl.mul(back, DragonControl.dot(right, back))));
        // Before the first node, extrapolate straight along the first frame.
        if (index < 0) p = DragonControl.add(state.nodes[0], DragonControl.mul(frames[0][2], d));
        f = new double[][]{p, right, DragonControl.unit(DragonControl.cross(back, right)), back,
                // Air and water pose weights, interpolated between the two nodes.
                new double[]{b[3]*(1-u)+c[3]*u,b[4]*(1-u)+c[4]*u}};
        cache.put(key,f);
        return f;
    }

    /**
     * Chain distance is (z+115)·scale/16, so z=-115 maps to node 0 and 16 units span one node.
     * Weights come from the ground-posed z, and the blend is then sampled again at its own z.
     * Ground weight is 1-air-water, floored at 0. Air 0.8 and water 0.6 give ground 0, total 1.4,
     * and fractions 0.8/1.4 and 0.6/1.4.
     */
    private double[] warp(int b, double[] p0) { double[] pg = point(groundPose[b], p0, true), pa = point(airPose[b], p0, true), pw = point(waterPose[b], p0, true); double[][] f=at((pg[2]+115.0)*state.scale/16.0); double wa=f[4][0], ww=f[4][1], wg=Math.max(0,1-wa-ww), total=wa+ww+wg; double[] p=DragonControl.mul(DragonControl.add(DragonControl.add(DragonControl.mul(pg,wg),DragonControl.mul(pa,wa)),DragonControl.mul(pw,ww)),1.0/total); f=at((p[2]+115.0)*state.scale/16.0); return DragonControl.add(f[0],DragonControl.add(DragonControl.mul(f[1],p[0]*state.scale/16.0),DragonControl.mul(f[2],p[1]*state.scale/16.0))); }

    /**
     * Returns the bone's warped origin and the unit direction toward its warped local -z point.
     */
    public double[][] attachment(String hole){ if(state==null)throw new IllegalStateException("update first"); int b=java.util.Arrays.asList(asset.names).indexOf(hole); if(b<0)throw new IllegalArgumentException(hole); double[] p=warp(b,new double[3]); double[] tip=warp(b,new double[]{0,0,-1}); return new double[][]{p,DragonControl.unit(DragonControl.sub(tip,p))}; }

    /** Computes the spine frames and the ground, air and water poses for this state. */
    public void prepareSockets(DragonControl st){
        state=st; cache.clear(); frames();
        double[][] g=asset.pose(st,st.speed>.04?(st.sprint?"run":"walk"):"ground_idle"),
                   a=asset.pose(st,st.speed>.1?"fly":"glide"),
                   w=asset.pose(st,st.sprint?"swim_fast":"swim");
        groundPose=g; airPose=a; waterPose=w;
        // Only the matrix of bone 0 is kept from that pose.
        authoredRoot=st.action.startsWith("claw_strike")?asset.pose(st,"idle")[0]:null;
    }

    /** Maps an authored-space point onto the current body. */
    public double[] authoredPoint(float[] p){
        // Inverse of the idle root matrix: each local axis is the matching column dotted with p
        // minus the translation, then divided by that column's squared length. This inverts
        // rotation and per-axis scale when the columns are orthogonal.
        if(authoredRoot!=null){
            double[] l=new double[3];
            for(int c=0;c<3;c++){double n=0;for(int r=0;r<3;r++){double x=authoredRoot[r*4+c];l[c]+=x*(p[r]-authoredRoot[r*4+3]);n+=x*x;}l[c]/=n;}
            return warp(0,l);
        }
        // Without a claw strike the point skips the poses and maps straight onto the chain.
        double u=state.scale/16.0;double[][] f=at((p[2]+115.0F)*u);
        return DragonControl.add(f[0],DragonControl.add(DragonControl.mul(f[1],p[0]*u),DragonControl.mul(f[2],p[1]*u)));
    }

    /** World position of a point given in a bone's local space. */
    public double[] localPoint(String hole,double x,double y,double z){int b=java.util.Arrays.asList(asset.names).indexOf(hole);if(b<0)throw new IllegalArgumentException(hole);return warp(b,new double[]{x,y,z});}

    /** Current mouth direction, scaled by the dragon's size. */
    public double[] clawVisualOffset(){return DragonControl.mul(attachment("socket_mouth")[1],2.4*state.scale);}

    /** World positions of the head followed by the spine bones. */
    public double[][] spinePoints(){
        // Empty until a state is prepared or if no bone is named head. Otherwise the head comes
        // first, then spine_ bones in asset order.
        if(state==null)return new double[0][];
        java.util.List<double[]> p=new java.util.ArrayList<>();int h=java.util.Arrays.asList(asset.names).indexOf("head");
        if(h<0)return new double[0][]; p.add(warp(h,new double[3]));
        for(int b=0;b<asset.names.length;b++)if(asset.names[b].startsWith("spine_"))p.add(warp(b,new double[3]));
        return p.toArray(double[][]::new);
    }

    private record SelectionPoint(double x,double y,double z){}
    private double[][][] interactionLocal;

    /** World-space bounding box of each bone's skinned vertices. */
    public double[][] interactionBounds(){
        // Built once: unique local vertex positions per bone. The record's value equality plus
        // LinkedHashSet remove duplicates and keep first-seen order.
        if(interactionLocal==null){
            ArrayList<Set<SelectionPoint>> groups=new ArrayList<>();
            for(int b=0;b<asset.names.length;b++)groups.add(new LinkedHashSet<>());
            for(int v=0;v<asset.vertices.length;v++){double[] q=asset.vertices[v];groups.get(asset.vertexBones[v]).add(new SelectionPoint(q[0],q[1],q[2]));}
            interactionLocal=new double[asset.names.length][][];
            for(int b=0;b<asset.names.length;b++)interactionLocal[b]=groups.get(b).stream().map(q->new double[]{q.x,q.y,q.z}).toArray(double[][]::new);
        }
        ArrayList<double[]> out=new ArrayList<>();
        for(int b=0;b<interactionLocal.length;b++){
            // Bones without vertices are skipped, so output rows do not line up with bone indices.
            double[][] local=interactionLocal[b];if(local.length==0)continue;
            // Layout is min x, y, z then max x, y, z.
            double[] box={Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY};
            for(double[] l:local){double[] p=warp(b,l);for(int c=0;c<3;c++){box[c]=Math.min(box[c],p[c]);box[c+3]=Math.max(box[c+3],p[c]);}}
            out.add(box);
        }
        return out.toArray(double[][]::new);
    }

    /**
     * Weights are normalised before blending here, matching warp's division by the total.
     */
    public float[] update(DragonControl st) {
        prepareSockets(st); double[][] g = groundPose, a = airPose, w = waterPose;
        for (int v = 0; v < asset.vertices.length; v++) {
            double[] q = asset.vertices[v]; double[] p0 = {q[0], q[1], q[2]}, n0 = {q[3], q[4], q[5]}; int b = asset.vertexBones[v];
            double[] pg = point(g[b], p0, true), pa = point(a[b], p0, true), pw = point(w[b], p0, true);
            double[][] f=at((pg[2]+115.0)*st.scale/16.0);
            double wa = f[4][0], ww = f[4][1], wg=Math.max(0,1-wa-ww), total=wa+ww+wg; wa/=total; ww/=total; wg/=total;
            double[] p = DragonControl.add(DragonControl.add(DragonControl.mul(pg, wg), DragonControl.mul(pa, wa)), DragonControl.mul(pw, ww));
            // Normals use the same weights but only the linear part of each pose.
            double[] n = DragonControl.add(DragonControl.add(DragonControl.mul(point(g[b], n0, false), wg), DragonControl.mul(point(a[b], n0, false), wa)), DragonControl.mul(point(w[b], n0, false), ww));
            f=at((p[2]+115.0)*st.scale/16.0); double[] world = DragonControl.add(f[0], DragonControl.add(DragonControl.mul(f[1], p[0] * st.scale / 16), DragonControl.mul(f[2], p[1] * st.scale / 16)));
            // The normal's x, y and z are taken along the frame's side, up and direction axes,
            // then renormalised.
            double[] wn = DragonControl.unit(DragonControl.add(DragonControl.add(DragonControl.mul(f[1], n[0]), DragonControl.mul(f[2], n[1])), DragonControl.mul(f[3], n[2])));
            for (int j = 0; j < 3; j++) { vertices[v*9+j] = (float) world[j]; vertices[v*9+3+j] = (float) wn[j]; }
            vertices[v*9+6] = (float) q[6]; vertices[v*9+7] = (float) q[7]; vertices[v*9+8] = (float) q[8];
        }
        return vertices;
    }
}
