/*
 * Asks Iris through reflection, under either of two API class names, whether a shader pack is in
 * use. If one is, at AFTER_LEVEL it gathers live TiankuCast entities and swaps in the event's
 * projection with an identity model-view. It then calls TiankuFx.draw with late set to true into
 * its own buffer and restores both matrices afterwards.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Draws Tianku effects in a separate late pass while an Iris shader pack is in use. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TiankuLateEffects {
    /**
     * Not final because active() clears it after a failed call.
     */
    private static MethodHandle query = find();
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(262144));
    /**
     * Binds isShaderPackInUse to the getInstance result, and returns null when neither class
     * loads, so active() reports false.
     */
    private static MethodHandle find(){for(String n:new String[]{"net.irisshaders.iris.api.v0.IrisApi","net.coderbot.iris.api.v0.IrisApi"})try{Class<?>c=Class.forName(n);return MethodHandles.publicLookup().unreflect(c.getMethod("isShaderPackInUse")).bindTo(c.getMethod("getInstance").invoke(null));}catch(ReflectiveOperationException|LinkageError ignored){}return null;}
    /**
     * One failed call clears query, turning detection off for the rest of the run.
     */
    public static boolean active(){if(query==null)return false;try{return(boolean)query.invokeExact();}catch(Throwable ignored){query=null;return false;}}
    /**
     * The pose stack holds only the camera rotation, and each cast is translated by its
     * interpolated position minus the eye. BUFFERS is flushed inside the render state before
     * finally restores the projection, sorting and model-view.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent ev){if(ev.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL||!active())return;Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null)return;ArrayList<TiankuCast>c=new ArrayList<>();Vec3 eye=ev.getCamera().m_90583_();for(Entity e:mc.f_91073_.m_104735_())if(e instanceof TiankuCast cast&&cast.m_6084_()&&cast.m_6000_(eye.f_82479_,eye.f_82480_,eye.f_82481_))c.add(cast);if(c.isEmpty())return;PoseStack ps=new PoseStack();ps.m_252781_(Axis.f_252529_.m_252977_(ev.getCamera().m_90589_()));ps.m_252781_(Axis.f_252436_.m_252977_(ev.getCamera().m_90590_()+180));Matrix4f proj=new Matrix4f(RenderSystem.getProjectionMatrix());var sort=RenderSystem.getVertexSorting();PoseStack mv=RenderSystem.getModelViewStack();mv.m_85836_();mv.m_166856_();RenderSystem.applyModelViewMatrix();RenderSystem.setProjectionMatrix(ev.getProjectionMatrix(),VertexSorting.f_276450_);try(var state=new LateEffectRenderState()){LateEffectRenderState.prepareTarget();if(net.minecraft.client.Minecraft.m_91085_()&&mc.f_91060_.m_109828_()!=null)mc.m_91385_().m_83945_(mc.f_91060_.m_109828_());mc.m_91385_().m_83947_(false);float pt=ev.getPartialTick();for(TiankuCast cast:c){ps.m_85836_();ps.m_85837_(Mth.m_14139_(pt,cast.f_19790_,cast.m_20185_())-eye.f_82479_,Mth.m_14139_(pt,cast.f_19791_,cast.m_20186_())-eye.f_82480_,Mth.m_14139_(pt,cast.f_19792_,cast.m_20189_())-eye.f_82481_);TiankuFx.draw(cast,pt,ps,BUFFERS,true);ps.m_85849_();}BUFFERS.m_109911_();}finally{RenderSystem.setProjectionMatrix(proj,sort);mv.m_85849_();RenderSystem.applyModelViewMatrix();}}
}
