/*
 * Loads baked spell effects, which are binary meshes plus named tracks of gzip-compressed
 * half-float vertex frames, and draws them as textured quads at a TiankuCast. Effects load once
 * each on the single WORK thread and stay in EFFECTS. Frames decode on the same thread into an
 * access-ordered cache of 32, and sample blends two neighbouring frames. draw maps the cast's
 * spell to an effect, picks the tracks and fade time, and emits each visible face, sending
 * pressure-shader meshes to the late pass when TiankuLateEffects is active.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ModThreads;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders Tianku spell effects from baked, frame-animated meshes. */
public final class TiankuFx {
    /**
     * Loads and frame decodes share one thread, so they run one at a time. The full queue of 96
     * throws under AbortPolicy, which frame avoids by refusing new work below 3 free slots.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(1, 1, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(96),
            ModThreads.factory("Tianku-native-animation"), new ThreadPoolExecutor.AbortPolicy());
    private static final Map<String, CompletableFuture<Fx>> EFFECTS = new HashMap<>();
    private static final LinkedHashMap<Key, CompletableFuture<float[]>> FRAMES =
            new LinkedHashMap<>(32, 0.75f, true);
    private static final String[] NAMES = {"spell","claw","domain","tether","apparition","avatar","orb","guard"};
    private record Mesh(int count,int offset,String texture,float opacity,float emission,float[] color,
                        float[] attrib,int[] faces) {}
    private record Track(float fps,byte[][] frames){}
    private record Fx(List<Mesh> meshes,int stride,Map<String,Track>tracks){}
    private record Key(String effect,String track,int frame){}

    /**
     * Queues all eight effect loads without waiting, so a later draw is less likely to find its
     * future unfinished.
     */
    public static void warm(){for(String n:NAMES)effect(n);}
    /**
     * Synchronized so an effect is never queued twice; a failed load stays cached as an
     * exceptional future and is not retried.
     */
    private static synchronized CompletableFuture<Fx> effect(String n){return EFFECTS.computeIfAbsent(n,k->CompletableFuture.supplyAsync(()->load(k),WORK));}
    /**
     * Reads a schema int that must match, then for each mesh its vertex count, offset, texture,
     * opacity, emission, RGB tint, 10 floats per vertex and 4 indices per quad. After the meshes
     * come the frame stride and each named track with its fps and length-prefixed frame blobs; any
     * exception becomes IllegalStateException.
     */
    private static Fx load(String n){try(DataInputStream in=new DataInputStream(new BufferedInputStream(TiankuFx.class.getResourceAsStream("/assets/teldavo_cultivation/tianku/"+n+".fx")))){if(in.readInt()!=130)throw new IOException("Unknown native effect schema");ArrayList<Mesh>m=new ArrayList<>();for(int meshes=in.readInt(),mi=0;mi<meshes;mi++){int c=in.readInt(),o=in.readInt();String t=in.readUTF();float op=in.readFloat(),em=in.readFloat();float[]col=new float[3];for(int j=0;j<3;j++)col[j]=in.readFloat();float[]a=new float[c*10];for(int j=0;j<a.length;j++)a[j]=in.readFloat();int[]f=new int[in.readInt()*4];for(int j=0;j<f.length;j++)f[j]=in.readInt();m.add(new Mesh(c,o,t,op,em,col,a,f));}int stride=in.readInt();HashMap<String,Track>tracks=new HashMap<>();for(int ti=0,tc=in.readInt();ti<tc;ti++){String k=in.readUTF();int c=in.readInt();float fps=in.readFloat();byte[][]d=new byte[c][];for(int j=0;j<c;j++)d[j]=in.readNBytes(in.readInt());tracks.put(k,new Track(fps,d));}return new Fx(m,stride,tracks);}catch(Exception e){throw new IllegalStateException("Cannot load Tianku effect "+n,e);}}
    /**
     * Decodes an IEEE 754 half. Exponent 0 gives zero or the subnormal m·2^-24, 31 gives infinity
     * or NaN, and other exponents are rebiased by 112; for example 0x3C00 gives (15+112)<<23,
     * which is 1.0f.
     */
    private static float half(int h){int sign=(h&0x8000)<<16,exp=(h>>>10)&0x1f,m=h&0x3ff;if(exp==0){if(m==0)return Float.intBitsToFloat(sign);float v=Math.scalb(m,-24);return sign==0?v:-v;}if(exp==31)return Float.intBitsToFloat(sign|0x7f800000|(m<<13));return Float.intBitsToFloat(sign|((exp+112)<<23)|(m<<13));}
    /**
     * Returns the frame only once decoded, or null while it is pending, has failed or was
     * cancelled. A miss queues a decode of big-endian halves, and each insert past 32 entries
     * drops the least recently used one, cancelling it if unfinished.
     */
    private static synchronized float[] frame(String e,String n,int i,Track t){Key k=new Key(e,n,i);var f=FRAMES.get(k);if(f==null){if(WORK.getQueue().remainingCapacity()<3)return null;f=CompletableFuture.supplyAsync(()->{try(DataInputStream in=new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(t.frames[i])))){var b=in.readAllBytes();var a=new float[b.length/2];for(int j=0;j<a.length;j++)a[j]=half(((b[j*2]&255)<<8)|(b[j*2+1]&255));return a;}catch(IOException x){throw new IllegalStateException(x);}},WORK);FRAMES.put(k,f);while(FRAMES.size()>32){var it=FRAMES.entrySet().iterator();var old=it.next();if(!old.getValue().isDone())old.getValue().cancel(false);it.remove();}}return f.isDone()&&!f.isCompletedExceptionally()&&!f.isCancelled()?f.getNow(null):null;}
    /**
     * Only peeks and never schedules work, so fallbacks use frames that are already decoded.
     */
    private static synchronized float[] ready(String e,String n,int i){var f=FRAMES.get(new Key(e,n,i));return f!=null&&f.isDone()&&!f.isCancelled()&&!f.isCompletedExceptionally()?f.getNow(null):null;}
    private record Sample(float[]a,float[]b,float w){float at(int i){return a[i]+(b[i]-a[i])*w;}}
    /**
     * For example, 1.3 s at 24 fps gives k 31.2, blends frames 31 and 32 with weight 0.2, and
     * prefetches 33. If frame 31 is not ready, the nearest ready frame up to 3 back is held still.
     */
    private static Sample sample(String e,Fx f,String n,float time){Track t=f.tracks.get(n);if(t==null)return null;float k=Mth.m_14036_(time*t.fps,0,t.frames.length-1);int i=(int)k;var a=frame(e,n,i,t);var b=frame(e,n,Math.min(i+1,t.frames.length-1),t);frame(e,n,Math.min(i+2,t.frames.length-1),t);if(a==null){for(int g=1;g<=3&&i>=g;g++){var old=ready(e,n,i-g);if(old!=null)return new Sample(old,old,0);}return null;}return new Sample(a,b==null?a:b,k-i);}
    /**
     * Smoothstep, or a hard step at b when the window is empty; a 0, b 6, v 1.5 gives x 0.25 and
     * 0.15625.
     */
    private static float smooth(float a,float b,float v){if(b<=a)return v>=b?1:0;float x=Mth.m_14036_((v-a)/(b-a),0,1);return x*x*(3-2*x);}

    public static void draw(TiankuCast c,float partial,PoseStack ps,MultiBufferSource buffers){draw(c,partial,ps,buffers,false);}
    public static void draw(TiankuCast c,float partial,PoseStack ps,MultiBufferSource buffers,boolean late){
        String spell=switch(c.originatingSpell()){case TIANKU_BARRAGE->"spell";case TIANKU_CLAW->"claw";case TIANKU_DOMAIN->"domain";case TIANKU_TETHER->"tether";case TIANKU_APPARITION->"apparition";case TIANKU_AVATAR->"avatar";case TIANKU_ORB->"orb";case TIANKU_GUARD->"guard";default->null;};
        String name=spell;
        // Spells without an effect get the escape cloud, in the normal pass only, so it is drawn
        // once.
        if(name==null){if(!late)escape(c,partial,ps,buffers);return;}
        var future=effect(name); if(!future.isDone()||future.isCompletedExceptionally())return; Fx fx=future.getNow(null);
        // Ticks become seconds at 20 per second. Avatar loops its flow track every 4 s, and the
        // orb starts 0.8 s late and also fades on that delayed time.
        float t=(c.age()+partial)/20f; String mainTrack=name.equals("avatar")?"flow":"main";
        float sampleTime=name.equals("avatar")?t%4f:t; if(name.equals("orb"))sampleTime=Math.max(0f,t-0.8f);
        var a=sample(name,fx,mainTrack,sampleTime); if(a==null)return; Sample b=null; float fade=name.equals("orb")?sampleTime:t;
        // Avatar holds fade at 4.4 after 3.2 s and adds a second track: the owner's orb track,
        // else summon for 3.2 s, else a swipe for 18 ticks after lastPunch (tick 42 picks
        // swipe_1).
        if(name.equals("avatar")){fade=t<3.2f?t:4.4f; var owner=c.owner();var orb=owner==null?null:TiankuCombat.owned(owner).stream().filter(cast->cast.originatingSpell()==Spell.TIANKU_ORB).findFirst().orElse(null);if(orb!=null)b=sample(name,fx,"orb",Math.max(0f,(orb.age()+partial)/20f-0.8f));else if(t<3.2f)b=sample(name,fx,"summon",t);else if(c.age()-c.lastPunch()<18)b=sample(name,fx,"swipe_"+Math.floorMod(c.lastPunch()/6,6),(c.age()-c.lastPunch()+partial)/20f);}
        ps.m_85836_(); double yaw=Math.toDegrees(Math.atan2(-(c.aim().f_82479_-c.m_20185_()),(c.aim().f_82481_-c.m_20189_())));
        ps.m_252781_(Axis.f_252436_.m_252977_((float)(180-(name.equals("domain")||name.equals("guard")||name.equals("avatar")?c.m_146908_():yaw))));
        Vec3 d=c.aim().m_82546_(c.m_20182_()); double distance=Math.max(2,d.m_165924_());
        // claw at distance 13 gives scale 13/6.5 = 2, stretching local z toward the aim; domain
        // shrinks uniformly instead.
        float authored=switch(name){case"spell"->10.25f;case"claw"->6.5f;case"tether"->8f;case"apparition"->44.375f;case"orb"->213.9817f;default->0f;};float scale=authored==0?1:(float)(distance/authored);if(name.equals("domain"))ps.m_85841_(0.43f,0.43f,0.43f);
        Matrix4f m=ps.m_85850_().m_252922_(); int overlay=OverlayTexture.f_118083_;
        for(int mi=0;mi<fx.meshes.size();mi++){if(name.equals("orb")&&mi==3)continue;var mesh=fx.meshes.get(mi);if(mesh.opacity<=0)continue;String tex=mesh.texture.equals("soul_face.png")?"spectral_face.png":mesh.texture;if(name.equals("orb")&&mi==0)tex="orb_plasma.png";ResourceLocation texture=tex.equals("white.png")?ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","textures/entity/spell_solid_white.png"):ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","tianku/"+tex);
            // Pressure meshes draw only in the late pass, and the normal pass skips them while
            // that pass is active.
            boolean orbCore=name.equals("orb")&&mi<3; boolean orbVolume=name.equals("orb")&&mi>=4;boolean orbMist=mesh.texture.equals("domain_density.png")||mesh.texture.equals("soul_vapour.png");boolean usePressure=orbCore||orbVolume||orbMist;if(late?!usePressure:(usePressure&&TiankuLateEffects.active()))continue;VertexConsumer out=buffers.m_6299_(usePressure?TiankuMistShader.type(texture):RenderType.m_110473_(texture));
            // A face's visibility comes from its first vertex: fade-in at attributes 6-7, fade-out
            // at 8-9, times opacity and attribute 5. Faces under 0.003 are dropped, and positions
            // are read at offset + vertex*stride with the second track added.
            float[]la=mesh.attrib; for(int idx=0;idx<mesh.faces.length;idx+=4){int av=mesh.faces[idx]*10;float life=smooth(la[av+6],la[av+7],fade)*(1-smooth(la[av+8],la[av+9],fade));if(life*mesh.opacity*la[av+5]<0.003f)continue; for(int i=0;i<4;i++){int idx2=mesh.faces[idx+i]; int bi=idx2*10;int k=mesh.offset+idx2*fx.stride;float x=a.at(k),y=a.at(k+1),z=a.at(k+2);if(b!=null){x+=b.at(k);y+=b.at(k+1);z+=b.at(k+2);}if(name.equals("orb")){if(mi>=5&&z<-100){float s=0.14545454f;x*=s;y=(y-3.13350002f)*s+(float)d.f_82480_;z=(z+213.9817f)*s-(float)distance;}else if(z<-7.8125f){float far=Mth.m_14036_((-z-7.8125f)/206.1692f,0,1);float center=8.90625f-(-z-7.8125f)*0.028f;float wide=(float)Math.min(1,Math.sqrt(distance/128));float stable=smooth(4.6f,4.68f,sampleTime);float width=1+(wide-1)*stable;x*=width;y=8.90625f+((float)d.f_82480_-8.90625f)*far+(y-center)*width;z=-7.8125f+(z+7.8125f)*(float)(Math.max(10,distance)-7.8125f)/206.1692f;}}else{if(name.equals("spell"))x-=2*Mth.m_14036_(-z/10,0,1);z*=scale;}
                // A stride of 7 replaces the attribute colour with per-frame RGB and alpha. With
                // value 1, tint 0.5 and emission 1, brightness is 1 and the square root gives
                // about 0.707. The overlay slot carries shader data, which for orb volume is the
                // mesh index with alpha*1000 above bit 16.
                float alpha=life*mesh.opacity*la[bi+5];float cr=la[bi+2],cg=la[bi+3],cb=la[bi+4];if(fx.stride==7){cr=a.at(k+3);cg=a.at(k+4);cb=a.at(k+5);alpha*=a.at(k+6);}float brightness=0.65f+mesh.emission*0.35f;cr=(float)Math.sqrt(Math.max(0,cr*mesh.color[0]*brightness));cg=(float)Math.sqrt(Math.max(0,cg*mesh.color[1]*brightness));cb=(float)Math.sqrt(Math.max(0,cb*mesh.color[2]*brightness)); out.m_252986_(m,x,y,z).m_85950_(Math.min(1,cr),Math.min(1,cg),Math.min(1,cb),Math.min(1,alpha)).m_7421_(la[bi],1-la[bi+1]).m_86008_(orbVolume?mi|(Math.round(a.at(k+6)*1000)<<16):orbCore?1:orbMist?0:overlay).m_85969_(15728880).m_252939_(ps.m_85850_().m_252943_(),0,1,0).m_5752_(); }
        }}
        ps.m_85849_();
    }

    /**
     * The alpha factor rises over ticks 0-6 and falls over 26-40, so at tick 30 it is about 0.80.
     */
    private static void escape(TiankuCast c,float partial,PoseStack ps,MultiBufferSource buffers){float t=c.age()+partial;float a=smooth(0,6,t)*(1-smooth(26,40,t));if(a<=0)return;ps.m_85836_();ps.m_85837_(0,0.9,0);ps.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());VertexConsumer out=buffers.m_6299_(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","tianku/escape_cloud.png")));Matrix4f m=ps.m_85850_().m_252922_();
        // Four layered quads each use one cell of an 8x8 sheet, advancing 1.6 cells per tick with
        // each layer 11 cells ahead; frame 13 samples u 5/8, v 1/8.
        for(int i=0;i<4;i++){int frame=Math.floorMod((int)(t*1.6f)+i*11,64);float u=(frame%8)/8f,v=(frame/8)/8f;float s=1.2f+i*.4f;float r=(float)Math.sin(t*.2+i)*.1f;float z=-i*.12f;float[][]corners={{-s,-s+r,0,1},{s,-s+r,1,1},{s,s+r,1,0},{-s,s+r,0,0}};for(float[]q:corners)out.m_252986_(m,q[0],q[1],z).m_85950_(1,.08f,.1f,a*.55f).m_7421_(u+q[2]/8f,v+q[3]/8f).m_86008_(0).m_85969_(0xF000F0).m_252939_(ps.m_85850_().m_252943_(),0,0,1).m_5752_();}
        ps.m_85849_();
    }

}
