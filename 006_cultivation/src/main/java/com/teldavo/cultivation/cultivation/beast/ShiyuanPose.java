/*
 * Loads a bone hierarchy from bind.json and keyframed clips from clips.json when the class loads,
 * then builds one posed frame per instance. The constructor samples a clip into per-bone position,
 * rotation and scale, and rebuild turns those into model-space matrices, parents first. rootPitch,
 * aim and arm then adjust that pose, each ending with rebuild, and point reads positions from the
 * result.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ShiyuanPose {
    public record Bone(String name, int parent, Vector3f offset, Vector3f rotation) {}
    /**
     * Filled in bind.json order by the first static block; the clip loader and every name lookup
     * depend on it, so that block must run first.
     */
    private static final Map<String,Integer> INDEX=new HashMap<>();
    private static final Vector3f ZERO=new Vector3f(), ONE=new Vector3f(1,1,1);
    /**
     * A missing resource or read failure becomes ExceptionInInitializerError, so the class fails
     * to load.
     */
    private static JsonObject read(String file) { try(InputStream in=ShiyuanPose.class.getResourceAsStream("/assets/teldavo_cultivation/shiyuan/"+file)) { if(in==null) throw new IOException(file); return JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject(); } catch(IOException ex) { throw new ExceptionInInitializerError(ex); } }
    private static Vector3f vec(JsonArray v) { return new Vector3f(v.get(0).getAsFloat(),v.get(1).getAsFloat(),v.get(2).getAsFloat()); }
    public static final List<Bone> BONES;
    static {
        JsonObject scene=read("bind.json"); ArrayList<Bone> bones=new ArrayList<>(); ArrayList<Vector3f> pivots=new ArrayList<>();
        // A parent is found only if listed earlier, so parents must precede children; an absent or
        // unknown parent makes a root (-1). Offset is pivot minus parent pivot over 16, e.g.
        // (0,24,8) under (0,8,0) gives (0,1,0.5).
        for(JsonElement e:scene.getAsJsonArray("bones")) { JsonObject b=e.getAsJsonObject(); String name=b.get("name").getAsString(); int parent=b.has("parent")&&!b.get("parent").isJsonNull()?INDEX.getOrDefault(b.get("parent").getAsString(),-1):-1; Vector3f pivot=vec(b.getAsJsonArray("pivot")); bones.add(new Bone(name, parent, new Vector3f(pivot).sub(parent<0?ZERO:pivots.get(parent)).div(16), b.has("rotation")?vec(b.getAsJsonArray("rotation")).mul((float)Math.PI/180F):new Vector3f())); INDEX.put(name,bones.size()-1); pivots.add(pivot); }
        BONES=List.copyOf(bones);
    }
    /**
     * Times must be ascending for the binary search; before the first or after the last key the
     * end value holds, between keys it blends linearly, e.g. keys 0→(0,0,0) and 1→(10,0,0) give
     * (2.5,0,0) at 0.25. Results are fresh vectors.
     */
    private record Track(float[] times,Vector3f[] values) { Vector3f at(float time, Vector3f fallback) { if(times.length==0) return new Vector3f(fallback); int i=Arrays.binarySearch(times,time); if(i>=0) return new Vector3f(values[i]); i=-i-1; if(i==0) return new Vector3f(values[0]); if(i==times.length) return new Vector3f(values[i-1]); return new Vector3f(values[i-1]).lerp(values[i],(time-times[i-1])/(times[i]-times[i-1])); } }
    private static Track track(JsonObject json,String key) { if(!json.has(key)) return new Track(new float[0],new Vector3f[0]); JsonArray a=json.getAsJsonArray(key); float[] times=new float[a.size()]; Vector3f[] values=new Vector3f[a.size()]; for(int i=0;i<a.size();i++) { JsonObject k=a.get(i).getAsJsonObject(); times[i]=k.get("time").getAsFloat(); values[i]=vec(k.getAsJsonArray("value")); } return new Track(times,values); }
    private record Channels(Track rotation,Track position,Track scale) {}
    private record Clip(float length,boolean loop,Map<Integer,Channels> channels) {}
    private static final Map<String,Clip> CLIPS=new HashMap<>();
    static { for(Map.Entry<String,JsonElement> e:read("clips.json").entrySet()) { JsonObject c=e.getValue().getAsJsonObject(); Map<Integer,Channels> tracks=new HashMap<>(); for(Map.Entry<String,JsonElement> b:c.getAsJsonObject("bones").entrySet()) { JsonObject v=b.getValue().getAsJsonObject(); tracks.put(INDEX.get(b.getKey()),new Channels(track(v,"rotation"),track(v,"position"),track(v,"scale"))); } CLIPS.put(e.getKey(),new Clip(c.get("length").getAsFloat(),c.get("loop").getAsString().equals("loop"),Map.copyOf(tracks))); } }
    public final Vector3f[] positions=new Vector3f[BONES.size()], scales=new Vector3f[BONES.size()];
    public final Quaternionf[] rotations=new Quaternionf[BONES.size()];
    public final Matrix4f[] matrices=new Matrix4f[BONES.size()];
    /**
     * Ticks become seconds at 20 per second, clamped at zero; looping clips wrap and others hold
     * their end, e.g. length 2 looping at 50 ticks samples 0.5. Unknown clips fall back to alert;
     * bones without channels keep their bind pose.
     */
    public ShiyuanPose(String name,float ticks) { Clip clip=CLIPS.getOrDefault(name,CLIPS.get("alert")); float t=Math.max(0,ticks/20); t=clip.loop?t%clip.length:Math.min(t,clip.length); for(int i=0;i<BONES.size();i++) { Bone b=BONES.get(i); Channels ch=clip.channels.get(i); Vector3f r=ch==null?new Vector3f():ch.rotation.at(t,ZERO).mul((float)Math.PI/180F); r.add(b.rotation); rotations[i]=new Quaternionf().rotationZYX(r.z,r.y,r.x); positions[i]=new Vector3f(b.offset).add(ch==null?new Vector3f():ch.position.at(t,ZERO).div(16)); scales[i]=ch==null?new Vector3f(ONE):ch.scale.at(t,ONE); matrices[i]=new Matrix4f(); } rebuild(); }
    /**
     * Reads the parent's matrix, so parents need lower indices; each matrix is parent × translate
     * × rotate × scale.
     */
    public void rebuild() { for(int i=0;i<BONES.size();i++) { int p=BONES.get(i).parent; matrices[i].set(p<0?new Matrix4f():matrices[p]).translate(positions[i]).rotate(rotations[i]).scale(scales[i]); } }
    /**
     * Unknown names resolve to bone 0 rather than failing.
     */
    public static int index(String name) { return INDEX.getOrDefault(name,0); }
    public Vec3 point(String name, Vec3 offset) { Vector3f p=new Vector3f((float)offset.f_82479_,(float)offset.f_82480_,(float)offset.f_82481_); matrices[index(name)].transformPosition(p); return new Vec3(p.x,p.y,p.z); }
    /**
     * Premultiplying applies the pitch outside the root's animated rotation.
     */
    public void rootPitch(float degrees) { rotations[index("root")].premul(new Quaternionf().rotationX((float)Math.toRadians(degrees))); rebuild(); }
    /**
     * Segment 5 has no next bone, so it reuses the segment 4 to 5 direction.
     */
    public static Vec3 armAxis(int arm,int segment) { int i=index(String.format(Locale.ROOT,"arm_%02d_%d",arm,segment)); int j=index(String.format(Locale.ROOT,"arm_%02d_%d",arm,segment==5?4:segment+1)); Vector3f v=segment==5?new Vector3f(BONES.get(i).offset).sub(BONES.get(j).offset):new Vector3f(BONES.get(j).offset).sub(BONES.get(i).offset); v.normalize(); return new Vec3(v.x,v.y,v.z); }

    private static void safeLength(Vector3f v,float length) {
        // A near-zero vector has no direction, so it becomes +Z at the wanted length instead of
        // NaN.
        if(v.lengthSquared()<1.0e-10F) v.set(0,0,length); else v.normalize(length);
    }

    public void aim(Quaternionf aim) {
        int body=index("body"); Vector3f previous=new Vector3f(positions[index("body_segment_00")]);
        for(int n=0;n<35;n++) {
            int id=index(String.format(Locale.ROOT,"body_segment_%02d",n)); Vector3f old=new Vector3f(positions[id]);
            // Slerps from identity toward the inverse aim, weighted by smooth((n+1)/10), whose
            // input reaches 1 at segment 9.
            Quaternionf inverse=new Quaternionf().slerp(new Quaternionf(aim).invert(),(float)ShiyuanMotion.smooth((n+1)/10.0));
            // Re-places each segment after the already moved one by its original gap, turned by
            // this counter-rotation; previous holds the unmoved position.
            if(n>0) { int before=index(String.format(Locale.ROOT,"body_segment_%02d",n-1)); Vector3f delta=new Vector3f(old).sub(previous); inverse.transform(delta); positions[id].set(positions[before]).add(delta); }
            rotations[id].premul(inverse); previous=old;
        }
        for(int n=0;n<BONES.size();n++) if(BONES.get(n).name.startsWith("tail_cirrus")) new Quaternionf(aim).invert().transform(positions[n]);
        // The aim goes onto the body bone last, then one rebuild.
        rotations[body].premul(aim); rebuild();
    }

    public void arm(int arm,Vec3 target) {
        // Lengths are fixed here, not read from the bones; their sum, 36, is the farthest reach.
        int[] ids=new int[6]; Vector3f[] joints=new Vector3f[7]; float[] length={8,7,6,6,5,4};
        for(int j=0;j<6;j++) { ids[j]=index(String.format(Locale.ROOT,"arm_%02d_%d",arm,j)); joints[j]=matrices[ids[j]].getTranslation(new Vector3f()); }
        Vector3f tip=new Vector3f(0,0,4); matrices[ids[5]].transformPosition(tip); joints[6]=tip;
        Vector3f[] rest=new Vector3f[6]; for(int j=0;j<6;j++) rest[j]=j<5?new Vector3f(BONES.get(ids[j+1]).offset).sub(BONES.get(ids[j]).offset).normalize():new Vector3f(BONES.get(ids[5]).offset).sub(BONES.get(ids[4]).offset).normalize();
        // Replaces the tip just computed with one 4 units along the rest direction in bone 5's
        // frame.
        tip=matrices[ids[5]].transformPosition(new Vector3f(rest[5]).mul(4)); joints[6]=tip;
        Vector3f base=new Vector3f(joints[0]), goal=new Vector3f((float)target.f_82479_,(float)target.f_82480_,(float)target.f_82481_);
        // FABRIK: pull the chain onto the goal, then back onto the fixed base, keeping segment lengths
        for(int pass=0;pass<6;pass++) {
            joints[6].set(goal);
            // Backward pass: from the tip pinned to the goal, each joint is pulled onto the line
            // toward its child at that segment's length.
            for(int j=5;j>=0;j--) { joints[j].sub(joints[j+1]); safeLength(joints[j],length[j]); joints[j].add(joints[j+1]); }
            joints[0].set(base);
            // Forward pass from the pinned base; convergence is not checked, so after six passes
            // the tip may still miss the goal.
            for(int j=0;j<6;j++) { joints[j+1].sub(joints[j]); safeLength(joints[j+1],length[j]); joints[j+1].add(joints[j]); }
        }
        for(int j=0;j<6;j++) {
            int id=ids[j], parent=BONES.get(id).parent; Vector3f direction=new Vector3f(joints[j+1]).sub(joints[j]).normalize();
            Quaternionf parentRotation=parent<0?new Quaternionf():matrices[parent].getUnnormalizedRotation(new Quaternionf());
            // Direction and joint are brought into the parent's frame; the rotation is the
            // shortest turn from rest and replaces the animated one.
            parentRotation.invert().transform(direction); positions[id]=parent<0?new Vector3f(joints[j]):new Matrix4f(matrices[parent]).invert().transformPosition(new Vector3f(joints[j])); rotations[id]=new Quaternionf().rotationTo(rest[j],direction);
        } rebuild();
    }
    public static Vec3 world(Vec3 local, Vec3 origin, float yaw, float scale) { return local.m_82490_(scale).m_82524_((float)Math.toRadians(180-yaw)).m_82549_(origin); }
    /**
     * Takes world's steps in reverse order, with the angle negated and the scale inverted.
     */
    public static Vec3 local(Vec3 world, Vec3 origin, float yaw, float scale) { return world.m_82546_(origin).m_82524_((float)Math.toRadians(yaw-180)).m_82490_(1/scale); }
}
