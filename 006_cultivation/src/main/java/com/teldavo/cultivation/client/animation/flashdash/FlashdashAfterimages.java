/*
 * Keeps the latest flashdash afterimage snapshot and decides when it has faded. capture replaces
 * any held snapshot, so at most one exists at a time. visible drops expired snapshots and returns
 * an unmodifiable copy for rendering. Each snapshot owns its own copies of the bone matrices.
 */
package com.teldavo.cultivation.client.animation.flashdash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class FlashdashAfterimages {
    public static final double LIFE = 0.65, CAPTURE_TIMES[] = {LIFE};

    public static final class Snapshot {
        public final double x, y, z, born;
        public final float yaw;
        public final boolean slim;
        public final ResourceLocation skin;
        private final Matrix4f[] frames;
        private Snapshot(double x,double y,double z,float yaw,double born,boolean slim,ResourceLocation skin,Matrix4f[] frames){this.x=x;this.y=y;this.z=z;this.yaw=yaw;this.born=born;this.slim=slim;this.skin=skin;this.frames=copy(frames);}
        public Matrix4f[] frames(){return copy(frames);}
        /**
         * Alpha follows 0.5*(1-age/LIFE)^1.25 and negative ages count as 0. For example, age 0
         * gives 0.5, age 0.325 gives about 0.21, and 0.65 or more gives 0.
         */
        public float alpha(double now){return (float)(0.50*Math.pow(Math.max(0,1-Math.max(0,now-born)/LIFE),1.25));}
    }
    private final List<Snapshot> samples=new ArrayList<>(1);
    private static Matrix4f[] copy(Matrix4f[] f){Matrix4f[] r=new Matrix4f[f.length];for(int i=0;i<f.length;i++)r[i]=new Matrix4f(f[i]);return r;}
    /**
     * Non-finite positions, yaw or time are ignored, so a bad sample never becomes visible. A null
     * frames array throws inside copy.
     */
    public void capture(double x,double y,double z,float yaw,double now,boolean slim,ResourceLocation skin,Matrix4f[] frames){if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(z)||!Double.isFinite(now)||!Float.isFinite(yaw))return;if(samples.size()==1)samples.remove(0);samples.add(new Snapshot(x,y,z,yaw,now,slim,skin,frames));}
    /**
     * Removes snapshots at or past LIFE, and any stamped later than now, before copying the list.
     */
    public List<Snapshot> visible(double now){samples.removeIf(s->now-s.born>=LIFE||now<s.born);return List.copyOf(samples);}
    public void clear(){samples.clear();}
}
