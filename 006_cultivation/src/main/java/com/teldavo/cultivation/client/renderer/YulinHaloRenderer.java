/*
 * Draws a timed halo of six blades with ornaments around the pose origin, driven only by the
 * seconds since the effect began. From 0 to OPEN the blades charge, growing in radius and size.
 * From OPEN to END they spin, from END to CLIP everything fades while drifting outward and upward,
 * and from CLIP on nothing is drawn. Each frame makes three passes (jade body, gold inlay, light),
 * and each pass uses its own render type. Blade geometry and two of the shaders come from the
 * sculpture class, whose shaders are registered here together with the jade shader.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.OptionalShaders;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YulinHaloRenderer {
    /**
     * Phase boundaries in seconds. CLIP must stay above END, because the fade divides by their
     * difference.
     */
    public static final float OPEN = 1.35f, END = 7.35f, CLIP = 7.9f;
    /**
     * Assigned by the registration callback; render draws nothing while it is null.
     */
    private static ShaderInstance jade;
    /**
     * The pass number selects the shader: 0 uses jade, while 1 and 2 take the sculpture's shell
     * and glow shaders.
     */
    private static final RenderType BODY = Material.make("yulin_jade", 0);
    private static final RenderType GOLD = Material.make("yulin_inlay", 1);
    private static final RenderType LIGHT = Material.make("yulin_light", 2);
    private static final double TAU = Math.PI * 2.0;

    private YulinHaloRenderer() {}

    @SubscribeEvent public static void shaders(RegisterShadersEvent e) throws IOException {
        YulinHaloSculpture.register(e);
        OptionalShaders.register(e, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "yulin_jade"), DefaultVertexFormat.f_85819_, s -> jade = s);
    }

    public static void render(PoseStack p, MultiBufferSource buffers, float seconds, float centreHeight) {
        // Nothing is drawn outside the effect's lifetime or before the jade shader is loaded.
        if (!Float.isFinite(seconds) || seconds < 0.0f || seconds >= CLIP || jade == null) return;
        // Example: at 0.675 s, charge = smooth(0.5) = 0.5 and elapsed is 0. At 7.625 s, death =
        // 0.275 / 0.55 = 0.5, so fade = 0.5.
        double charge = smooth(seconds / OPEN);
        double elapsed = Math.max(0.0f, seconds - OPEN);
        double death = Math.max(0.0f, (seconds - END) / (CLIP - END));
        float fade = (float) (1.0 - smooth(death));
        // Blades fade in between 0.25 s and 0.95 s, separately from the charge.
        float appear = (float) smooth((seconds - .25) / .70);
        for (int pass = 0; pass < 3; pass++) {
            VertexConsumer out = buffers.m_6299_(pass == 0 ? BODY : pass == 1 ? GOLD : LIGHT);
            for (int i = 0; i < 6; i++) {
                // The small epsilon keeps a product such as 2.9999… from truncating to the
                // previous tick. The ornament trails use the same tick, so they line up with the
                // blades.
                double angle = QingxiaoYulinDivineArts.haloBladeAngle(i, (long)(elapsed * 20.0 + 0.0001));
                // The radius grows from 0.95 at zero charge to 2.5 at full charge, and widens by
                // up to 0.6 more while dying.
                double radius = 2.5 * (.38 + .62 * charge) + death * .6;
                p.m_85836_();
                p.m_85837_(Math.cos(angle) * radius, centreHeight + death * .8, Math.sin(angle) * radius);
                p.m_252781_(Axis.f_252436_.m_252961_((float)(-angle - Math.PI / 2.0)));
                p.m_252781_(Axis.f_252403_.m_252961_((float)((1.0 - charge) * -.7 + i * Math.PI / 3.0 + elapsed * 4.7 + death * .8)));
                float size = (float)(.2 + .8 * charge); p.m_85841_(size, size, size);
                // Each layer fades on its own curve: with fade = 0.5, the body is at about 0.29,
                // the inlay at 0.62 and the light at 0.44.
                float layerFade = (float) Math.pow(fade, pass == 0 ? 1.8 : pass == 1 ? .7 : 1.2);
                YulinHaloSculpture.draw(p, out, pass, layerFade * appear, seconds, i);
                p.m_85849_();
            }
            // Ornaments share the light pass's consumer and are drawn once per frame.
            if (pass == 2) ornament(p, out, seconds, charge, fade, centreHeight);
        }
    }

    private static void ornament(PoseStack p, VertexConsumer out, double t, double charge, float fade, double height) {
        // Ornaments grow in with the charge and vanish with the fade; only the trails follow the
        // height argument, and every other ornament sits near y = 0.
        float alpha = (float)(fade * charge);
        arc(p, out, 2.48, .015, .06, 0.0, TAU, 0xD1B66C, alpha * .65f, 96);
        arc(p, out, 2.70, .018, .07, -t * .14, TAU, 0x59CBB3, alpha * .43f, 96);
        for (int i = 0; i < 6; i++) {
            double a = i * TAU / 6.0;
            arc(p, out, 2.85, .012, .07, a + t * .08, .62, 0xC8D5A1, alpha * .55f, 12);
            p.m_85836_(); p.m_85837_(Math.cos(a) * 2.1, .09, Math.sin(a) * 2.1); p.m_252781_(Axis.f_252436_.m_252961_((float)-a));
            int color = 0xF3D592;
            stroke(p, out, -.16, -.22, .16, -.22, .019, color, alpha * .85f); stroke(p, out, -.20, -.08, .20, -.08, .018, color, alpha * .85f);
            stroke(p, out, 0, -.22, 0, .24, .021, color, alpha * .85f); stroke(p, out, -.14, .08, .14, .08, .018, color, alpha * .85f);
            stroke(p, out, -.14, .08, -.14, .23, .018, color, alpha * .85f); stroke(p, out, .14, .08, .14, .23, .018, color, alpha * .85f);
            p.m_85849_();
        }
        // Fading trails behind each blade while the halo is spinning.
        if (t >= OPEN && t < END) for (int i=0; i<6; i++) {
            double a = QingxiaoYulinDivineArts.haloBladeAngle(i, (long)((t-OPEN)*20.0+.0001));
            for (int j=0;j<14;j++) { float falloff=(float)(1.0-j/14.0); arc(p,out,2.5,.055*falloff,height-.34,a-j*.033,-.034,0x4CB99C,alpha*falloff*.28f,1); arc(p,out,2.51,.013*falloff,height+.30,a-j*.033,-.034,0xFFECC4,alpha*falloff*.47f,1); }
        }
        for (int i=0;i<54;i++) {
            // Each spark loops through life in [0, 1) at one of four rates, and its golden-ratio
            // phase offset staggers the sparks.
            double life = fract(t*(.55+(i%4)*.07)+i*.6180339887);
            // Stepping by the golden angle spreads the 54 sparks evenly around the circle.
            double a = i*2.399963+t*.13;
            // Before OPEN the sparks fall inward from 3.35 to 1.55; afterwards they rise outward
            // from 2.1 to 2.75, and past END they are pushed out by 1.4 per second.
            double r = (t<OPEN? 3.35-life*1.8 : 2.1+life*.65)+Math.max(0,t-END)*1.4;
            double y = .08+life*(1.7+(i%5)*.19);
            // Zero at birth and at the end of each loop, peaking at mid-life.
            float visibility=(float)(Math.sin(life*Math.PI)*alpha);
            p.m_85836_();p.m_85837_(Math.cos(a)*r,y,Math.sin(a)*r);
            p.m_252781_(Axis.f_252436_.m_252961_((float)a));p.m_252781_(Axis.f_252403_.m_252961_((float)(a+t)));
            // Each spark is a thin diamond quad, and every third one uses the warm colour.
            double s=.022+(i%3)*.008; quad(p,out,-s,0,0,0,s*2.8,0,s,0,0,0,-s*2.8,0,(i%3==0)?0xFCE6B2:0x7AEAC8,visibility*.85f);p.m_85849_();
        }
        double burst=t-OPEN;
        // A shock ring starts at OPEN and expands from radius 2.5 to about 3.6 over 0.65 s, while
        // its width and alpha fall to zero.
        if (burst>=0&&burst<.65){float a=(float)((1-burst/.65)*.75);arc(p,out,2.5+burst*1.7,.035*(1-burst/.65),.13,0,TAU,0xCAFFDC,a,96);} }

    /**
     * smooth clamps the value to [0, 1] and then applies 3v² − 2v³; for example, smooth(0.25) =
     * 0.15625 and smooth(0.5) = 0.5.
     */
    private static double fract(double v){return v-Math.floor(v);} private static double smooth(double v){v=Math.max(0,Math.min(1,v));return v*v*(3-2*v);}
    /**
     * Builds a flat quad 2w wide by offsetting both ends along the unit perpendicular of the
     * segment in the x/z plane.
     */
    private static void stroke(PoseStack p, VertexConsumer o, double x,double z,double xx,double zz,double w,int color,float alpha){double len=Math.hypot(xx-x,zz-z);double dx=-(zz-z)/len*w,dz=(xx-x)/len*w;quad(p,o,x-dx,0,z-dz,x+dx,0,z+dz,xx+dx,0,zz+dz,xx-dx,0,zz-dz,color,alpha);}    
    /**
     * Emits n quads forming a flat ring band from radius r − w to r + w at height y, starting at
     * angle a; a negative span runs clockwise.
     */
    private static void arc(PoseStack p, VertexConsumer o, double r,double w,double y,double a,double span,int color,float alpha,int n){for(int i=0;i<n;i++){double u=a+span*i/n,v=a+span*(i+1)/n;quad(p,o,Math.cos(u)*(r-w),y,Math.sin(u)*(r-w),Math.cos(u)*(r+w),y,Math.sin(u)*(r+w),Math.cos(v)*(r+w),y,Math.sin(v)*(r+w),Math.cos(v)*(r-w),y,Math.sin(v)*(r-w),color,alpha);}}    
    static void quad(PoseStack p, VertexConsumer o, double ax,double ay,double az,double bx,double by,double bz,double cx,double cy,double cz,double dx,double dy,double dz,int rgb,float alpha){vertex(p,o,ax,ay,az,rgb,alpha);vertex(p,o,bx,by,bz,rgb,alpha);vertex(p,o,cx,cy,cz,rgb,alpha);vertex(p,o,dx,dy,dz,rgb,alpha);}    
    /**
     * The position is transformed by the current pose matrix, local x and y double as texture
     * coordinates, and 0xRRGGBB is split into channels, so 0xFF0000 becomes (1, 0, 0).
     */
    static void vertex(PoseStack p, VertexConsumer o, double x,double y,double z,int rgb,float alpha){o.m_252986_(p.m_85850_().m_252922_(),(float)x,(float)y,(float)z).m_7421_((float)x,(float)y).m_85950_(((rgb>>16)&255)/255f,((rgb>>8)&255)/255f,(rgb&255)/255f,alpha).m_5752_();}    

    /**
     * Subclassing RenderType gives make access to its protected state shards.
     */
    private static final class Material extends RenderType {
        private Material(){super("yulin_access",DefaultVertexFormat.f_85819_,VertexFormat.Mode.QUADS,256,false,false,()->{},()->{});}
        /**
         * The shader supplier is read at draw time, so shaders that load after these static types
         * are created are still picked up. Only pass 2 uses a different transparency shard.
         */
        static RenderType make(String name,int pass){return OptionalShaders.create(name,DefaultVertexFormat.f_85819_,VertexFormat.Mode.QUADS,32768,false,true,RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(()->pass==0?YulinHaloRenderer.jade:YulinHaloSculpture.shader(pass))).m_110685_(pass==2?f_110135_:f_110139_).m_110663_(f_110113_).m_110661_(f_110110_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false),()->pass==0?YulinHaloRenderer.jade:YulinHaloSculpture.shader(pass));}
    }
}
