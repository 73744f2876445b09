/*
 * Draws a player's natal sword into the player portrait of an open screen, only while that screen
 * is being drawn. ScreenPass keeps the static active flag: it is cleared at each render-tick
 * START, set on ScreenEvent.Render.Pre and cleared again on Render.Post, so the layer sees true
 * only between a screen's Pre and Post. The render method then reads the client sword state
 * through ClientNatalSwordStates.get. A ritual state draws one blade in a fixed pose; otherwise a
 * docked state draws bladeCount(tier) blades in a fan, each moved by NatalSwordDockPose.breath.
 */
package com.teldavo.cultivation.client.model.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.ClientNatalSwordStates;
import com.teldavo.cultivation.client.NatalSwordDockRenderer;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordDockPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 屏幕内玩家形象上的本命剑层：剑入鞘（docked）或仪式中时，把剑画在玩家身后。
 * <p>
 * 位姿来自 {@link NatalSwordChoreography#fanOrdinal} 与 {@link NatalSwordDockPose#breath(double, int)}，
 * 身后偏移另加 {@link com.teldavo.cultivation.client.NatalSwordDockRenderer#extraBack}。
 */
public final class NatalSwordPortraitLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public NatalSwordPortraitLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T living,
            float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        if (!(living instanceof Player)) {
            return;
        }
        var mc = Minecraft.m_91087_();
        // 仅在有屏幕打开且屏幕正在绘制时画（由 ScreenPass 开关）。
        if (mc.f_91080_ == null || !ScreenPass.active) {
            return;
        }
        ClientNatalSwordStates.State st = ClientNatalSwordStates.get(living.m_20148_());
        // When ritual and docked are both set, the ritual branch below wins, since it is tested
        // first and returns.
        if (st == null || (!st.docked() && !st.ritual())) {
            return;
        }
        ItemStack sword = st.sword();
        if (sword.m_41619_()) {
            return;
        }

        // A blade count of zero or less leaves the loop empty, so only the outer save and restore
        // of the pose runs.
        int blades = NatalSwordArtRules.bladeCount(st.tier());
        var itemRenderer = mc.m_91291_();
        // Adding partialTicks lets the time move between ticks, so breath(t, i) changes every
        // frame instead of in steps.
        double t = living.f_19797_ + partialTicks;

        poseStack.m_85836_();
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // Ritual pose: one blade offset (0, 0.62, 0.28), turned 80 then 135 degrees about the same
        // axis (215 in total), scaled 0.9, and drawn with 0xF000F0 in place of packedLight. It
        // restores the outer pose itself because it returns before the final restore at the end of
        // the method.
        if (st.ritual()) {
            poseStack.m_85837_(0, 0.62, 0.28);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(80));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(135));
            poseStack.m_85841_(0.9f, 0.9f, 0.9f);
            itemRenderer.m_269128_(sword, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.f_118083_,
                    poseStack, buffer, living.m_9236_(), living.m_19879_());
            poseStack.m_85849_();
            return;
        }

        // 各剑在身后排成横向扇形：离中央越远越高、越靠后。
        for (int i = 0; i < blades; i++) {
            // d is the blade's signed fan position: x = -0.336·d, y = 0.28 + 0.18·|d|, z = 0.32 +
            // extraBack + 0.1·|d|, plus the breath offsets. For d = 1 this gives x -0.336, y 0.46,
            // z 0.42 + extraBack; d = -1 gives x +0.336 with the same y and z.
            int d = NatalSwordChoreography.fanOrdinal(i);
            double span = 0.56;
            NatalSwordDockPose.Breath br = NatalSwordDockPose.breath(t, i);
            poseStack.m_85836_();
            poseStack.m_85837_(
                    -d * span * 0.6 + br.dx(),
                    0.28 + 0.18 * Math.abs(d) + br.dy(),
                    0.32 + NatalSwordDockRenderer.extraBack(living) + 0.1 * Math.abs(d));
            poseStack.m_252781_(Axis.f_252403_.m_252977_((float) br.rollDeg()));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(135));
            float s = i == 0 ? 1.10f : 1.045f;
            poseStack.m_85841_(s, s, s);
            // The last argument is offset by i * 31, so each blade passes a different value from
            // the others.
            itemRenderer.m_269128_(sword, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.f_118083_,
                    poseStack, buffer, living.m_9236_(), living.m_19879_() + i * 31);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * 屏幕绘制期间的剑层显隐开关，在 ScreenEvent.Render.Pre/Post 中置位与复位。
     */
    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
    public static final class ScreenPass {

        /** 屏幕正在绘制时为 true。 */
        static boolean active = false;

        private ScreenPass() {
        }

        /** 每帧起始复位。 */
        @SubscribeEvent
        public static void onFrame(TickEvent.RenderTickEvent event) {
            // Only START clears the flag, so if a Post never arrives the flag is false again by
            // the next frame.
            if (event.phase == TickEvent.Phase.START) {
                active = false;
            }
        }

        /** 屏幕绘制前置位：最早置 true，被取消的事件也接收。 */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public static void onPre(ScreenEvent.Render.Pre event) {
            // Because canceled events are received too, the flag goes on even when another
            // listener cancels the Pre; if no Post follows, the next START reset clears it.
            active = true;
        }

        /** 屏幕绘制后复位。 */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onPost(ScreenEvent.Render.Post event) {
            // LOWEST priority lets Post listeners of higher priority still draw while the flag is
            // set.
            active = false;
        }
    }
}
