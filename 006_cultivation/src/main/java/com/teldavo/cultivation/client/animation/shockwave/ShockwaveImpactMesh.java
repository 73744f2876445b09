/*
 * Loads the impact description once from a bundled JSON resource and keeps it for the camera shake
 * and for geometry building. For a given age, it writes textured vertices for debris cubes that
 * follow sampled trajectories and for camera-facing dust quads. It also writes a separately
 * rendered ring made of flat rectangles. All positions in the data are in pixels and are divided
 * by 16 to give blocks. Every emit method draws nothing once the age is out of range.
 */
package com.teldavo.cultivation.client.animation.shockwave;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** Builds the debris, dust and ring geometry of the shockwave impact from bundled JSON data. */
public final class ShockwaveImpactMesh {
    /**
     * Cached parse of the JSON resource, filled by data() and dropped by clear() so that the next
     * call reads the file again.
     */
    private static JsonObject data;
    private static final ResourceLocation ATLAS=new ResourceLocation("teldavo_cultivation","textures/particle/shockwave/impact_atlas.png");
    public static RenderType renderType(){ return RenderType.m_110473_(ATLAS); }
    /**
     * Parses the resource on first use. A missing resource or any parse failure is rethrown as
     * IllegalStateException, and the cache stays null so a later call retries.
     */
    public static JsonObject data(){ if(data==null){ try(InputStream in=ShockwaveImpactMesh.class.getResourceAsStream("/assets/teldavo_cultivation/player_animations/shockwave_impact.json")){ if(in==null) throw new IllegalStateException("Missing shockwave data"); data=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject(); } catch(Exception e){ throw new IllegalStateException("Invalid shockwave data",e); } } return data; }
    public static void clear(){ data=null; }
    private static Vector3f vec(JsonObject d,String k){ JsonArray a=d.getAsJsonArray(k); return new Vector3f(a.get(0).getAsFloat(),a.get(1).getAsFloat(),a.get(2).getAsFloat()); }
    private static float f(JsonObject d,String k){ return d.get(k).getAsFloat(); }
    private static float clamp(float v){ return Math.max(0,Math.min(1,v)); }
    public static int debrisCount(){ return data().getAsJsonArray("debris").size(); }
    /**
     * Corner indices encode the cube corner in bits: bit 0 picks ±x, bit 1 picks ±y and bit 2
     * picks ±z. Each face lists its four corners in a winding order that matches the NORMALS row
     * at the same index.
     */
    private static final int[][] FACES={{1,3,7,5},{4,6,2,0},{2,6,7,3},{4,0,1,5},{5,7,6,4},{0,2,3,1}};
    private static final float[][] NORMALS={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    /**
     * Same as the full overload with debris drawing turned on.
     */
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light, Vector3f cameraRight, Vector3f cameraUp, boolean sand) {
        emit(pose, out, age, light, cameraRight, cameraUp, sand, true);
    }

    public static void emit(PoseStack pose, VertexConsumer out, float age, int light, Vector3f cameraRight, Vector3f cameraUp, boolean sand, boolean previewDebris) {
        if(!Float.isFinite(age)||age<0||age>=f(data(),"duration")) return;
        // Trajectories hold 20 samples per second. For t=0.33, at=6 and fr=0.6, so the position
        // lerps 60% from sample 6 to sample 7. Clamping at to size-2 keeps at+1 valid, and fr caps
        // at 1 past the last sample. The half-extent s/32 equals half of s pixels in blocks, and
        // it shrinks to zero over the last 0.2 seconds of life.
        if(previewDebris) for(JsonElement e:data().getAsJsonArray("debris")){ JsonObject d=e.getAsJsonObject(); float t=age-f(d,"delay"), life=f(d,"life"); if(t<0||t>=life) continue; float s=f(d,"size"), fade=clamp((life-t)/.2f); JsonArray tr=d.getAsJsonArray("trajectory"); int at=Math.min(tr.size()-2,(int)(t*20)); float fr=Math.min(1,t*20-at); Vector3f p=arrayVec(tr.get(at).getAsJsonArray()).lerp(arrayVec(tr.get(at+1).getAsJsonArray()),fr); pose.m_85836_(); pose.m_252880_(p.x/16,p.y/16,p.z/16); float h=s*fade/32;
            // Sand cubes use atlas tile 4 on every face. Otherwise the +y face uses tile 2, the -y
            // face tile 1 and the sides tile 3. UVs assume a 128×64 atlas of 16-pixel tiles inset
            // by half a pixel, with v flipped.
            for(int face=0;face<6;face++) for(int corner=0;corner<4;corner++){ int index=FACES[face][corner]; int tile=sand?4:face==2?2:face==3?1:3; float u=(tile*16+(corner==1||corner==2?15.5f:.5f))/128, v=1-(corner>=2?15.5f:.5f)/64; vertex(pose,out,new Vector3f((index&1)==0?-h:h,(index&2)==0?-h:h,(index&4)==0?-h:h),u,v,255,light,new Vector3f(NORMALS[face])); }
            pose.m_85849_(); }
        // Drift and rise approach velocity/1.8 and velocity/1.1 as t grows. Curl wobble ramps in
        // over the first half second. Alpha fades in over 0.07 seconds and out over the last 0.8
        // seconds. Each quad is spanned along the camera right and up axes so it faces the viewer,
        // and it grows until its size factor caps at 1.8.
        for(JsonElement e:data().getAsJsonArray("dust")){ JsonObject d=e.getAsJsonObject(); float t=age-f(d,"delay"),life=f(d,"life");if(t<0||t>=life)continue;Vector3f p=vec(d,"position"),v=vec(d,"velocity");float drift=(float)(1-Math.exp(-t*1.8))/1.8f,rise=(float)(1-Math.exp(-t*1.1))/1.1f;float curl=f(d,"curl")*Math.min(1,t*2),phase=f(d,"phase");p.add(v.x*drift+(float)Math.sin(t*2.3+phase)*curl,v.y*rise+(float)Math.sin(t*3+phase)*curl*.35f,v.z*drift+(float)Math.cos(t*1.9+phase)*curl).div(16);JsonArray st=d.getAsJsonArray("stretch");float h=f(d,"size")*(.5f+Math.min(1.3f,t*.75f))/32,hx=h*st.get(0).getAsFloat(),hy=h*st.get(1).getAsFloat();int alpha=Math.round(255*f(d,"opacity")*clamp(t/.07f)*clamp((life-t)/.8f));for(int i=0;i<4;i++){float x=i==0||i==3?-hx:hx,y=i<2?hy:-hy;vertex(pose,out,new Vector3f(p).fma(x,cameraRight).fma(y,cameraUp),i==0||i==3?0:.25f,i<2?.5f:0,alpha,light,new Vector3f(0,0,1));} }}
    public static RenderType ringRenderType(){ return RenderType.m_110502_(); }
    private static Vector3f arrayVec(JsonArray a){return new Vector3f(a.get(0).getAsFloat(),a.get(1).getAsFloat(),a.get(2).getAsFloat());}
    /**
     * Ring frames are sampled at 120 per second, and the index is clamped to the last frame. Each
     * rectangle is written twice with reversed corner order so it shows from both sides, carrying
     * only position and a fixed tint.
     */
    public static void emitRing(PoseStack pose,VertexConsumer out,float age){JsonObject ring=data().getAsJsonObject("ring");if(!Float.isFinite(age)||age<0||age>=f(ring,"life"))return;JsonArray frames=ring.getAsJsonArray("frames");JsonObject frame=frames.get(Math.min(frames.size()-1,(int)(age*120))).getAsJsonObject();float z=f(frame,"forward")/16;int alpha=Math.round(f(frame,"alpha")*255);for(JsonElement e:frame.getAsJsonArray("rects")){JsonArray q=e.getAsJsonArray();float x=q.get(0).getAsFloat()/16,y=q.get(1).getAsFloat()/16,xx=q.get(2).getAsFloat()/16,yy=q.get(3).getAsFloat()/16;Vector3f[] v={new Vector3f(x,y,z),new Vector3f(xx,y,z),new Vector3f(xx,yy,z),new Vector3f(x,yy,z)};for(int side=0;side<2;side++)for(int j=0;j<4;j++){Vector3f p=v[side==0?j:3-j];out.m_252986_(pose.m_85850_().m_252922_(),p.x,p.y,p.z).m_6122_(240,250,255,alpha).m_5752_();}}}

    private static void vertex(PoseStack p,VertexConsumer out,Vector3f v,float u,float w,int alpha,int light,Vector3f n){out.m_252986_(p.m_85850_().m_252922_(),v.x,v.y,v.z).m_6122_(255,255,255,alpha).m_7421_(u,w).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(p.m_85850_().m_252943_(),n.x,n.y,n.z).m_5752_();}
}
