/*
 * Draws plain ModelPart cubes bent at a cut height while keeping their UVs. bind records a Bend
 * per part, and copy moves one part's bend to another. renderPart applies the part's transform,
 * draws the bent mesh and then draws the children the normal way. It falls back to the part's own
 * render for subclasses, for parts with no cubes of their own and for parts with no bend. render
 * fills a Collector once per part with the cube quads in model units and caches it. emit clips
 * each quad into four height bands with clip, where false keeps y≥lo and true keeps y≤hi. It then
 * draws each band as a fan of triangles repeated as degenerate quads.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Bends a ModelPart's cubes into upper and lower limb halves while keeping their UVs. */
public final class MeditationLimbMesh { public record Bend(float cut, Quaternionf rotation) {}
 /**
  * mix linearly interpolates position, UV and normal. For example, u of 0 and 8 with a=.25 gives
  * 2. The normal is not renormalized here, and emit normalizes it after rotating.
  */
 public record Vertex(Vector3f p,float u,float v,Vector3f normal){Vertex mix(Vertex other,float a){return new Vertex(new Vector3f(p).lerp(other.p,a),u+(other.u-u)*a,v+(other.v-v)*a,new Vector3f(normal).lerp(other.normal,a));}}
 /**
  * Both maps hold their parts weakly, so an entry goes once its part is unreachable. Each
  * reflected field is looked up by its readable name and then by its alternate one. If both
  * lookups fail, class initialization throws, and the class can't be used.
  */
 private static final Map<ModelPart,Bend> BENDS=new WeakHashMap<>(); private static final Map<ModelPart,List<List<Vertex>>> MESHES=new WeakHashMap<>(); private static final Field CUBES,CHILDREN; static{try{Field f;try{f=ModelPart.class.getDeclaredField("cubes");}catch(NoSuchFieldException e){f=ModelPart.class.getDeclaredField("f_104212_");}f.setAccessible(true);CUBES=f;try{f=ModelPart.class.getDeclaredField("children");}catch(NoSuchFieldException e){f=ModelPart.class.getDeclaredField("f_104213_");}f.setAccessible(true);CHILDREN=f;}catch(ReflectiveOperationException e){throw new ExceptionInInitializerError(e);} }
 /**
  * renderPart returns without drawing when f_104207_ is false, and it skips the part's own cubes
  * when f_233556_ is true while still drawing its children. render returns false when no bend is
  * bound. It compiles the cubes with an identity pose, so the cached mesh is in part-local space.
  * emit rotates each vertex about (0,cut,0) by a smoothstep fraction of the bend over cut±.7, so
  * y=cut gets half of the rotation. It then divides the position by 16.
  */
 private MeditationLimbMesh(){} public static void bind(ModelPart part,Bend bend){if(bend==null)BENDS.remove(part);else BENDS.put(part,bend);} public static void copy(ModelPart from,ModelPart to){bind(to,BENDS.get(from));} public static void renderPart(ModelPart part,PoseStack pose,VertexConsumer vertex,int light,int overlay,float r,float g,float b,float a){if(part.getClass()!=ModelPart.class){part.m_104306_(pose,vertex,light,overlay,r,g,b,a);return;}boolean own;try{own=!((List<?>)CUBES.get(part)).isEmpty();}catch(IllegalAccessException e){throw new IllegalStateException(e);}if(!BENDS.containsKey(part)||!own){part.m_104306_(pose,vertex,light,overlay,r,g,b,a);return;}if(!part.f_104207_)return;pose.m_85836_();try{part.m_104299_(pose);if(!part.f_233556_){render(part,pose.m_85850_(),vertex,light,overlay,r,g,b,a);}for(Object child:((java.util.Map<?,?>)CHILDREN.get(part)).values())((ModelPart)child).m_104306_(pose,vertex,light,overlay,r,g,b,a);}catch(IllegalAccessException e){throw new IllegalStateException(e);}finally{pose.m_85849_();}} public static boolean render(ModelPart part,PoseStack.Pose pose,VertexConsumer vertex,int light,int overlay,float r,float g,float b,float a){Bend bend=BENDS.get(part);if(bend==null)return false;List<List<Vertex>> cache=MESHES.computeIfAbsent(part,p->{Collector c=new Collector();try{for(Object cube:(List<?>)CUBES.get(p))((ModelPart.Cube)cube).m_171332_(new PoseStack().m_85850_(),c,0,0,1,1,1,1);}catch(IllegalAccessException e){throw new IllegalStateException(e);}return c.faces;});emit(cache,bend,pose,vertex,light,overlay,r,g,b,a);return true;}
 /** Splits each face into height bands around the cut and rotates vertices by a smoothed fraction of the bend. */
 public static void emit(List<List<Vertex>> faces,Bend bend,PoseStack.Pose pose,VertexConsumer vertex,int light,int overlay,float r,float g,float b,float a){float cut=bend.cut,blend=.7F;for(List<Vertex> source:faces)for(int b0=0;b0<4;b0++){float lo=b0==0?-1000:cut-blend+(b0-1)*blend,hi=b0==3?1000:cut-blend+b0*blend;List<Vertex> poly=clip(clip(source,lo,false),hi,true);if(poly.size()<3)continue;for(int i=1;i<poly.size()-1;i++)for(int index:new int[]{0,i,i+1,i+1}){Vertex item=poly.get(index);float t=Math.max(0,Math.min(1,(item.p.y-cut+blend)/(2*blend)));t=t*t*(3-2*t);Quaternionf rotation=new Quaternionf().slerp(bend.rotation,t);Vector3f p=new Vector3f(item.p).sub(0,cut,0).rotate(rotation).add(0,cut,0).div(16);Vector3f n=new Vector3f(item.normal).rotate(rotation).normalize();vertex.m_252986_(pose.m_252922_(),p.x,p.y,p.z).m_85950_(r,g,b,a).m_7421_(item.u,item.v).m_86008_(overlay).m_85969_(light).m_252939_(pose.m_252943_(),n.x,n.y,n.z).m_5752_();}}} private static List<Vertex> clip(List<Vertex> input,float y,boolean keepAbove){List<Vertex> output=new ArrayList<>();if(input.isEmpty())return output;Vertex prev=input.get(input.size()-1);boolean prevIn=keepAbove?prev.p.y<=y:prev.p.y>=y;for(Vertex current:input){boolean in=keepAbove?current.p.y<=y:current.p.y>=y;if(in!=prevIn){float t=(y-prev.p.y)/(current.p.y-prev.p.y);output.add(prev.mix(current,t));}if(in)output.add(current);prev=current;prevIn=in;}return output;} /** Records cube vertices in model units, grouped into quads. */ public static final class Collector implements VertexConsumer{public final List<List<Vertex>> faces=new ArrayList<>();private List<Vertex> face=new ArrayList<>();private Vector3f p;private Vector3f n=new Vector3f(0,1,0);private float u,v;@Override public VertexConsumer m_5483_(double x,double y,double z){p=new Vector3f((float)x*16,(float)y*16,(float)z*16);return this;}@Override public VertexConsumer m_6122_(int r,int g,int b,int a){return this;}@Override public VertexConsumer m_7421_(float u,float v){this.u=u;this.v=v;return this;}@Override public VertexConsumer m_7122_(int u,int v){return this;}@Override public VertexConsumer m_7120_(int u,int v){return this;}@Override public VertexConsumer m_5601_(float x,float y,float z){n=new Vector3f(x,y,z);return this;}@Override public void m_5752_(){face.add(new Vertex(p,u,v,n));if(face.size()==4){faces.add(List.copyOf(face));face=new ArrayList<>();}}@Override public void m_7404_(int r,int g,int b,int a){}@Override public void m_141991_(){}}}
