/*
 * Draws the manifestation anchor entity in stages that depend on its phase, timed from the tick
 * stored by reveal(). Phase 0 draws nothing. Phase 3 draws a pulsing, wobbling wireframe of the
 * ruin plan built from the entity's seed, plus sparks that fly in toward its blocks. Every other
 * phase draws a rising, spinning item with stacked glows and orbiting motes, and phase 1 adds a
 * fading sphere. Outlines are built on first use and cached per seed, and the static handlers
 * register this renderer and the secret realm sky effects on the client mod bus.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.DharmaCloudShader;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.manifestation.ManifestationEntity;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * QiLight extends RenderType only so that type() can reach the protected ShaderStateShard,
 * TextureStateShard and TransparencyStateShard classes and the inherited shard constants. The glow
 * type samples the qi texture with blur on and mipmaps off. Its transparency shard enables
 * blending on setup and restores the default blend function on clear, so glow quads don't leak
 * blend state into later draws.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ManifestationRenderer extends EntityRenderer<ManifestationEntity> { private static final ResourceLocation QI=ManifestationContent.id("textures/particle/qi.png"),WHITE=ManifestationContent.id("textures/entity/spell_solid_white.png"); private static final RenderType QI_LIGHT=QiLight.type(); private static final class QiLight extends RenderType {private QiLight(){super("manifest_qi_access",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,256,false,false,()->{},()->{});}private static RenderType type(){return OptionalShaders.create("manifest_qi_light",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,32768,false,false,RenderType.CompositeState.m_110628_().m_173292_(new ShaderStateShard(DharmaCloudShader::bodyLight)).m_173290_(new TextureStateShard(QI,true,false)).m_110685_(new TransparencyStateShard("manifest_qi_blend",()->{new BlendMode().m_85526_();RenderSystem.enableBlend();RenderSystem.blendEquation(32774);RenderSystem.blendFunc(770,1);},()->{RenderSystem.disableBlend();RenderSystem.defaultBlendFunc();})).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false),DharmaCloudShader::bodyLight);}}
    /**
     * OUTLINES is an insertion-ordered map that drops its oldest entry once a 33rd seed is added,
     * and outline(seed) fills it on demand. outline picks plan variant floorMod(seed,3), so seed
     * -4 gives variant 2. It keeps the blocks for which m_60795_() is false and emits four edges
     * for each face with no occupied neighbour. Blocks are shifted by (-.5,-1.5,-.5): for an up
     * face at (x,y,z), edge j=0 runs from (x-.5,y-.5,z-.5) to (x-.5,y-.5,z+.5). Every edge starts
     * at its lower corner, so shared edges compare equal and the set drops them. Blocks are sorted
     * by their long key, so spark targets don't depend on HashSet order.
     */
    private record Edge(Vec3 start,Vec3 end){} private record Outline(List<Edge> edges,List<BlockPos> blocks){}private static final Map<Long,Outline> OUTLINES=new LinkedHashMap<>(){protected boolean removeEldestEntry(Map.Entry<Long,Outline> eldest){return size()>32;}};
    /** Collects the exposed block-face edges and the occupied blocks of the ruin plan for the given seed. */
    private static Outline outline(long seed){RealmGateRuinPlan plan=new RealmGateRuinPlan(Math.floorMod(seed,3),seed);var occupied=new HashSet<BlockPos>();plan.blocks().forEach((pos,state)->{if(!state.m_60795_())occupied.add(pos);});var edges=new LinkedHashSet<Edge>();for(BlockPos pos:occupied)for(Direction dir:Direction.values())if(!occupied.contains(pos.m_121945_(dir))){int axis=dir.m_122434_().ordinal();int sign=dir.m_122421_()==Direction.AxisDirection.POSITIVE?1:0;int u=(axis+1)%3,v=(axis+2)%3;for(int j=0;j<4;j++){double[] a={pos.m_123341_()-.5,pos.m_123342_()-1.5,pos.m_123343_()-.5};var b=a.clone();a[axis]+=sign;b[axis]+=sign;int moving=j<2?u:v,fixed=j<2?v:u;a[fixed]+=j%2;b[fixed]+=j%2;b[moving]+=1;edges.add(new Edge(new Vec3(a[0],a[1],a[2]),new Vec3(b[0],b[1],b[2])));}}return new Outline(List.copyOf(edges),occupied.stream().sorted(Comparator.comparingLong(BlockPos::m_121878_)).toList());}
    /**
     * The renderer is registered for the ANCHOR entity type, and the secret_realms id is bound to
     * SecretRealmEffects.
     */
    public ManifestationRenderer(EntityRendererProvider.Context context){super(context);f_114477_=0;} @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event){event.registerEntityRenderer(ManifestationContent.ANCHOR.get(),ManifestationRenderer::new);} @SubscribeEvent public static void dimension(RegisterDimensionSpecialEffectsEvent event){event.register(ManifestationContent.id("secret_realms"),new SecretRealmEffects());}
    /**
     * With tick counted from reveal(), p is a smoothstep over 80 ticks, so tick 40 gives p=.5. In
     * phase 3 each edge is split into four wobbling segments. Alpha ranges from .10 to .68 times a
     * 25-tick fade-in. Each of the 48 sparks loops every 100 ticks, offset 19.7 ticks per index,
     * from a ring of radius 10–16, and leaves a trail of five larger, dimmer copies. Otherwise the
     * body rises from -3 to +.5 and bobs. Phase 1's aura falls from 1 to 0 between ticks 80 and
     * 120, and other phases use .18. The four glows grow in size from .32 to 1.01.
     */
    @Override public ResourceLocation m_5478_(ManifestationEntity entity){return QI;} @Override public void m_7392_(ManifestationEntity entity,float yaw,float partial,PoseStack pose,MultiBufferSource buffers,int light){if(entity.phase()==0)return;double tick=entity.m_9236_().m_46467_()+partial-entity.reveal();float p=Mth.m_14036_((float)tick/80F,0,1);p=p*p*(3-2*p);pose.m_85836_();if(entity.phase()==3){Outline outline=OUTLINES.computeIfAbsent(entity.seed(),ManifestationRenderer::outline);float fade=Mth.m_14036_((float)tick/25F,0,1);VertexConsumer lines=buffers.m_6299_(RenderType.m_110504_());int index=0;for(Edge e:outline.edges()){double phase=index++*2.399963D;Vec3 span=e.end().m_82546_(e.start());for(int s=0;s<4;s++){Vec3 a=wobble(e.start(),span,s/4D,tick,phase),b=wobble(e.start(),span,(s+1)/4D,tick,phase);float pulse=(float)Math.pow(.5+.5*Math.sin(tick*.12-phase-s*.9),3);Vec3 n=b.m_82546_(a).m_82541_();float alpha=fade*(.10F+.58F*pulse);line(lines,pose,a,n,alpha);line(lines,pose,b,n,alpha);}}
            // sparks that fly in from a ring around the anchor towards the outlined blocks
            for(int i=0;i<48&&!outline.blocks().isEmpty();i++){double phase=i*2.399963D+(entity.seed()&255)*.017D,local=((tick+i*19.7D)%100D)/100D;BlockPos target=outline.blocks().get(Math.floorMod(i*37,outline.blocks().size()));for(int t=4;t>=0;t--){double u=local-t*.018D;if(u<0)continue;double smooth=u*u*(3-2*u);double side=10+i%7,x=Math.cos(phase)*side,z=Math.sin(phase)*side,y=1.5+i%9;pose.m_85836_();pose.m_85837_(Mth.m_14139_(smooth,x,target.m_123341_())+Math.sin(u*Math.PI)*Math.sin(u*7+phase)*1.1,Mth.m_14139_(smooth,y,target.m_123342_()-1)+Math.sin(u*Math.PI)*1.8,Mth.m_14139_(smooth,z,target.m_123343_())+Math.sin(u*Math.PI)*Math.cos(u*6+phase));pose.m_252781_(f_114476_.m_253208_());glow(pose,buffers,.10F+t*.026F,fade*(float)Math.sin(u*Math.PI)*(.55F-t*.09F));pose.m_85849_();}}}else{pose.m_85837_(0,-3+p*3.5D+.04*Math.sin((entity.m_9236_().m_46467_()+partial)*.04),0);float aura=entity.phase()==1?1-Mth.m_14036_(((float)tick-80)/40F,0,1):.18F;if(entity.phase()==1)sphere(pose,buffers,aura);if(tick>75||entity.phase()==2){pose.m_85836_();pose.m_252781_(Axis.f_252436_.m_252977_((entity.m_9236_().m_46467_()+partial)*1.1F));pose.m_85841_(.8F,.8F,.8F);Minecraft.m_91087_().m_91291_().m_269128_(entity.item(),ItemDisplayContext.GROUND,15728880,OverlayTexture.f_118083_,pose,buffers,entity.m_9236_(),entity.m_19879_());pose.m_85849_();}for(int i=0;i<4;i++){pose.m_85836_();pose.m_252781_(f_114476_.m_253208_());float size=.32F+i*.23F;glow(pose,buffers,size,aura*(1-i*.18F));pose.m_85849_();}for(int i=0;i<12;i++){double a=tick*.025+i*Math.PI/6;pose.m_85836_();pose.m_85837_(Math.cos(a)*.6,Math.sin(a*.7+i)*.45,Math.sin(a)*.6);pose.m_252781_(f_114476_.m_253208_());glow(pose,buffers,.045F,aura*.65F);pose.m_85849_();}}pose.m_85849_();}
    /**
     * The offset is scaled by sin(PI*part), so it vanishes at part 0 and 1 and edge ends stay on
     * the block corners where neighbouring edges meet. It peaks at .045 blocks mid-edge.
     */
    private static Vec3 wobble(Vec3 a,Vec3 span,double part,double tick,double phase){double fade=Math.sin(Math.PI*part)*.045D;return a.m_82549_(span.m_82490_(part)).m_82520_(fade*Math.sin(tick*.07+phase+part*8),fade*Math.cos(tick*.09+phase+part*6),fade*Math.sin(tick*.06-phase+part*5));}
    /**
     * n, the segment direction, is passed as the normal, and line() is called for both endpoints
     * of a segment with the same n.
     */
    private static void line(VertexConsumer out,PoseStack pose,Vec3 p,Vec3 n,float alpha){out.m_252986_(pose.m_85850_().m_252922_(),(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_85950_(.25F,.80F,1,alpha).m_252939_(pose.m_85850_().m_252943_(),(float)n.f_82479_,(float)n.f_82480_,(float)n.f_82481_).m_5752_();}
    /**
     * The sphere is skipped once alpha is under .01. It has 12 latitude bands from -PI/2 to PI/2
     * and 24 longitude steps of PI/12, which make a full turn of radius .29. The corners of each
     * quad run (i,j),(i,j+1),(i+1,j+1),(i+1,j). Colour brightens from c=.8 at the bottom to 1 at
     * the top, and the unit position is used as the normal.
     */
    private static void sphere(PoseStack pose,MultiBufferSource buffers,float alpha){if(alpha<.01F)return;VertexConsumer out=buffers.m_6299_(RenderType.m_234338_(WHITE));int seg=12,rings=24;for(int i=0;i<seg;i++)for(int j=0;j<rings;j++)for(int k=0;k<4;k++){int a=i+(k>=2?1:0),b=j+(k==1||k==2?1:0);double lat=-Math.PI/2+a*Math.PI/seg,lon=b*Math.PI/seg;float x=(float)(Math.cos(lat)*Math.cos(lon)),y=(float)Math.sin(lat),z=(float)(Math.cos(lat)*Math.sin(lon)),c=.8F+.2F*(y+1)*.5F;out.m_252986_(pose.m_85850_().m_252922_(),x*.29F,y*.29F,z*.29F).m_85950_(.27F+c*.18F,.73F+c*.2F,1F,alpha).m_7421_(.5F,.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(),x,y,z).m_5752_();}}
    /**
     * Draws one quad of half-width size in the pose's XY plane, with UVs covering the whole
     * texture. Callers first rotate by f_114476_.m_253208_() so that the quad faces the viewer.
     */
    private static void glow(PoseStack pose,MultiBufferSource buffers,float size,float alpha){VertexConsumer out=buffers.m_6299_(QI_LIGHT);Matrix4f mat=pose.m_85850_().m_252922_();Matrix3f normal=pose.m_85850_().m_252943_();float[][] v={{-1,-1,0,1},{1,-1,1,1},{1,1,1,0},{-1,1,0,0}};for(float[] q:v)out.m_252986_(mat,q[0]*size,q[1]*size,0).m_85950_(.25F,.78F,1,alpha).m_7421_(q[2],q[3]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal,0,0,1).m_5752_();}
}
