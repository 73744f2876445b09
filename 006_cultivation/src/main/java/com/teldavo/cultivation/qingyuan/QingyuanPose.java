/*
 * Loads each cast host skeleton once and samples its cast animation, giving bone matrices by index
 * or by name, plus a shield plane derived from an arm bone.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side sampler of the cast host skeletons. */
public final class QingyuanPose {
    private QingyuanPose(){}
    private static final Map<Integer, MoyuanPose.Rig> HOSTS=new HashMap<>();
    /**
     * synchronized because computeIfAbsent on a plain HashMap must not run from two threads at
     * once.
     */
    public static synchronized MoyuanPose.Rig host(int index){ return HOSTS.computeIfAbsent(index,i->MoyuanPose.loadResource("/assets/teldavo_cultivation/qingyuan/host_"+i+".json")); }
    public static Matrix4f[] frame(int index,float ticks){ return MoyuanPose.sample(host(index),"cast",ticks); }
    /**
     * An unknown bone name yields a new identity matrix.
     */
    public static Matrix4f bone(int index,float ticks,String name){ MoyuanPose.Rig rig=host(index); Matrix4f[] frames=frame(index,ticks); for(int i=0;i<frames.length;i++) if(rig.bones().get(i).name().equals(name)) return frames[i]; return new Matrix4f(); }
    /**
     * shield takes normal from the arm's -Y axis and v as Z cross normal, falling back to Y cross
     * normal when the two are parallel. u is v cross normal, and center lies 0.1625 along normal
     * from hand.
     */
    public record Shield(Vector3f center,Vector3f normal,Vector3f u,Vector3f v,Vector3f hand){}
    /** Evaluates the shield plane at the hand of host 6 on the given side. */
    public static Shield shield(float ticks,int side){ Matrix4f arm=bone(6,ticks,side>0?"rightArm":"leftArm"); Vector3f hand=arm.transformPosition(new Vector3f(side/16f,-0.59375f,0)); Vector3f normal=arm.transformDirection(new Vector3f(0,-1,0)).normalize(); Vector3f v=new Vector3f(0,0,1).cross(normal); if(v.lengthSquared()<1.0E-8) v.set(0,1,0).cross(normal); v.normalize(); Vector3f u=new Vector3f(v).cross(normal).normalize(); return new Shield(new Vector3f(hand).fma(0.1625f,normal),normal,u,v,hand); }
}
