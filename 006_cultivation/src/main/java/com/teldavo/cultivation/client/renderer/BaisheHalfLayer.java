/*
 * Decides per frame which kind of pass, if any, the tail rig gets, and poses it with the same
 * animation values as its parent. An entity drawn normally uses the plain type, one that is
 * invisible but m_20177_ returns false for the local player is drawn faintly, and one seen only as
 * an outline gets the outline type. The skin is resolved from the parent renderer's texture and
 * the jacket setting.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BaisheHalfPose;
import com.teldavo.cultivation.client.BaisheSkins;
import com.teldavo.cultivation.client.model.BaisheLamiaModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

/** Renders the lamia tail rig on top of a humanoid model while the half form is active. */
public final class BaisheHalfLayer<T extends LivingEntity,M extends HumanoidModel<T>>
        extends RenderLayer<T,M> {
    private final BaisheLamiaModel rig;

    public BaisheHalfLayer(RenderLayerParent<T,M> parent, EntityModelSet models){
        super(parent);
        // Bakes the rig once, from the set of model layers given to this layer when it was
        // created.
        rig=new BaisheLamiaModel(models.m_171103_(BaisheLamiaModel.LAYER));
    }

    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                  T entity, float limb, float amount, float partialTick,
                                  float age, float yaw, float pitch){
        if(!BaisheHalfPose.active(entity)) return;
        Minecraft mc=Minecraft.m_91087_();
        boolean visible=!entity.m_20145_();
        // Ghost means invisible to the world but still not hidden from the local player according
        // to m_20177_.
        boolean ghost=!visible&&!entity.m_20177_(mc.f_91074_);
        boolean outline=mc.m_91314_(entity);
        // Nothing is drawn when the entity is neither visible, ghosted nor outlined.
        if(!visible&&!ghost&&!outline) return;
        // Uses the parent's limb, age and head values so the tail moves in step with the humanoid
        // body.
        rig.m_6973_(entity,limb,amount,age,yaw,pitch);
        // Hides the upper_root part so only the lower rig is drawn over the humanoid model.
        rig.part("upper_root").f_104207_=false;
        // Entities that are not players always use the jacket skin; players follow their own
        // jacket setting.
        boolean jacket=!(entity instanceof Player player)
                || player.m_36170_(PlayerModelPart.JACKET);
        ResourceLocation texture=BaisheSkins.resolve(m_117347_(entity), jacket);
        RenderType type=ghost?RenderType.m_110467_(texture)
                :visible?RenderType.m_110458_(texture):RenderType.m_110491_(texture);
        // Passes the overlay from m_115338_ and full white colour, with alpha dropped to 0.15 for
        // the ghost pass.
        rig.m_7695_(pose,buffers.m_6299_(type),light,
                LivingEntityRenderer.m_115338_(entity,0f),1f,1f,1f,ghost?0.15f:1f);
    }
}
