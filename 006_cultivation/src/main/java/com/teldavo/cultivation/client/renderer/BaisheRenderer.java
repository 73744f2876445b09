/*
 * Draws the Baishe entity with its player-style model and one fixed texture, sending its overhead
 * display to CultivatorOverheadRenderer instead of the usual name tag. The main render call is
 * wrapped in the model's overhead capture, begun before and always ended after the parent render.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.BaishePlayerModel;
import com.teldavo.cultivation.entity.BaisheEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class BaisheRenderer extends LivingEntityRenderer<LivingEntity,BaishePlayerModel> {
    public BaisheRenderer(EntityRendererProvider.Context context){
        super(context,new BaishePlayerModel(context.m_174023_(BaishePlayerModel.LAYER)),.6f);
    }

    @Override public void m_7392_(LivingEntity entity,float rotation,float partialTick,
                                  PoseStack pose,MultiBufferSource buffers,int light){
        f_115290_.beginOverheadCapture(entity,pose);
        // The finally block ends the capture even if rendering throws, so it does not carry over
        // into the next entity drawn.
        try{super.m_7392_(entity,rotation,partialTick,pose,buffers,light);}
        finally{f_115290_.endOverheadCapture();}
    }

    @Override protected float m_6441_(LivingEntity entity){return 0f;}
    @Override public ResourceLocation m_5478_(LivingEntity entity){return BaishePlayerModel.TEXTURE;}
    @Override protected void m_7546_(LivingEntity entity,PoseStack pose,float partialTick){
        // When m_6162_ is true the model is shrunk to 0.42 on every axis.
        if(entity.m_6162_())pose.m_85841_(.42f,.42f,.42f);
    }
    @Override protected boolean m_6512_(LivingEntity entity){return CultivatorOverheadRenderer.visible(entity);}
    @Override protected void m_7649_(LivingEntity entity,Component text,PoseStack pose,
                                     MultiBufferSource buffers,int light){
        // The text argument is ignored; this cast requires that the entity really is a
        // BaisheEntity.
        CultivatorOverheadRenderer.render((BaisheEntity)entity,pose,buffers);
    }
}
