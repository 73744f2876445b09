/*
 * Builds each halo blade as a curved, tapered, double-sided shell in the caller's pose. Passes 0
 * and 1 emit a quad grid on both faces, and pass 1 is larger, thicker and rippled. Pass 2 instead
 * emits a thin glowing strip along the blade's edge. The shell and glow shaders are registered
 * here and handed to the renderer through shader.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/** Continuous bent-shell renderer for the Yulin blade, with a glowing edge pass. */
final class YulinHaloSculpture {
    private static ShaderInstance shell;
    private static ShaderInstance glow;
    /**
     * Per shell pass, each face emits 32 × 4 = 128 quads.
     */
    private static final int SEGMENTS = 32, CROSS_SECTIONS = 4;
    private YulinHaloSculpture() {}
    static void register(RegisterShadersEvent e) throws IOException {
        OptionalShaders.register(e, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","yulin_trim"),DefaultVertexFormat.f_85819_,s->shell=s);
        OptionalShaders.register(e, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","yulin_glow"),DefaultVertexFormat.f_85819_,s->glow=s);
    }
    /**
     * Pass 1 gets the shell shader and any other pass gets glow; pass 0 never asks, because it
     * uses jade.
     */
    static ShaderInstance shader(int pass){return pass==1?shell:glow;}
    static void draw(PoseStack p, VertexConsumer out, int pass, float alpha, float seconds, int blade) {
        // Offsetting the phase by 1.73 per blade keeps the six ripples out of step.
        double phase=seconds*3.2+blade*1.73;
        if(pass<2){for(int side=-1;side<=1;side+=2)for(int i=0;i<SEGMENTS;i++){double u=i/(double)SEGMENTS,v=(i+1.0)/SEGMENTS;for(int j=0;j<CROSS_SECTIONS;j++){double a=j/(double)CROSS_SECTIONS,b=(j+1.0)/CROSS_SECTIONS;emit(p,out,u,a,side,pass,phase,alpha);emit(p,out,u,b,side,pass,phase,alpha);emit(p,out,v,b,side,pass,phase,alpha);emit(p,out,v,a,side,pass,phase,alpha);}}
        } else for(int i=0;i<SEGMENTS;i++){double u=i/(double)SEGMENTS,v=(i+1.0)/SEGMENTS;edge(p,out,u,0,phase,alpha);edge(p,out,u,.033,phase,alpha);edge(p,out,v,.033,phase,alpha);edge(p,out,v,0,phase,alpha);}    
    }
    private static void emit(PoseStack p, VertexConsumer out,double u,double w,int side,int pass,double phase,float alpha){
        // u runs along an arc from −1.34 to 1.34 rad, and the envelope is 0 at both tips and 1 in
        // the middle, so width and thickness taper to points.
        double envelope=Math.sin(Math.PI*u), a=-1.34+u*2.68;
        // The ripple applies only to pass 1, and it is scaled by w, so it vanishes at the inner
        // edge.
        double width=.52*Math.pow(Math.max(0,envelope),.7), swell=(pass==0?1.0:1.23), curl=pass==0?0:Math.sin(u*22-phase)*.045*envelope*w;
        double x=(1.05*Math.cos(a)-.51-w*width)*swell+curl, y=1.16*Math.sin(a)*swell, z=(double)side*Math.sin(Math.PI*w)*envelope*(pass==0?.17:.32);
        // Side −1 is shaded darker to suggest lighting.
        float shade=(float)(side==1?0.9+0.1*Math.sin(w*Math.PI):0.72+0.2*Math.sin(w*Math.PI)); out.m_252986_(p.m_85850_().m_252922_(),(float)x,(float)y,(float)z).m_7421_((float)u,(float)w).m_85950_(shade,shade,shade,alpha*(pass==0?.72f:.85f)).m_5752_();
    }
    /**
     * Follows the same centreline as the shell with w from 0 to 0.033. Brightness tapers toward
     * the tips and pulses along the blade.
     */
    private static void edge(PoseStack p, VertexConsumer out,double u,double w,double phase,float alpha){double a=-1.34+u*2.68,x=1.05*Math.cos(a)-.51-w*.52*Math.sin(Math.PI*u),y=1.16*Math.sin(a);YulinHaloRenderer.vertex(p,out,x,y,.014,0xDDFFE6,alpha*(float)(Math.pow(Math.sin(Math.PI*u),.45)*(.73+.14*Math.sin(u*26-phase*2))));}    
}
