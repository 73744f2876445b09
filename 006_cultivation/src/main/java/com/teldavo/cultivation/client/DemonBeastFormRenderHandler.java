/*
 * Replaces vanilla player rendering for players whose rendered lineage is a beast form, and also
 * hides jiangshi-family players in a coffin. The player pre-render handler cancels the vanilla
 * render, then either calls the Qinglong visual or picks a baked male or female model and draws it
 * with tick-stepped animation before drawing a name tag. The model maps are filled by onAddLayers
 * and stay null until then, in which case the player is left undrawn. First-person arms use the
 * same models through the arm event, and a static flag keeps a nested player render from entering
 * the beast path again.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.dragonplayer.QinglongVisual;
import com.teldavo.cultivation.client.model.BaishePlayerModel;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.renderer.JiangshiCoffinRenderer;
import com.teldavo.cultivation.client.renderer.PlayerOverheadRenderer;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.util.OverheadPanelAnchor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders players in a demon-beast form by substituting the
 * corresponding beast model for vanilla player rendering.
 *
 * <p>Threading: client-only. Runs on the render thread. Canceling
 * {@link RenderPlayerEvent.Pre} suppresses vanilla player rendering (including
 * the held item and nametag) for that player, so the beast body and nametag are
 * drawn here instead.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "teldavo_cultivation")
public final class DemonBeastFormRenderHandler {

    /** Vertical model-space offset applied after the flip and scale. */
    private static final float MODEL_Y_OFFSET = -1.501f;

    /**
     * Compared with the renderer's squared distance, so tags stop beyond 64 blocks.
     */
    private static final double NAME_TAG_MAX_DISTANCE_SQR = 64.0 * 64.0;

    /**
     * Clears of removed players' client state run at most once per this many game ticks, however
     * many frames draw beasts.
     */
    private static final int PRUNE_INTERVAL_TICKS = 200;

    /** Beast-form models baked in {@link #onAddLayers}. */
    @Nullable
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> models;
    /**
     * Holds the female variants; pick receives both maps and the male flag to choose between them.
     */
    @Nullable
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> femaleModels;

    /** Re-entrancy guard while a beast form is being drawn. */
    private static boolean renderingBeast;

    private DemonBeastFormRenderHandler() {}

    /** Hide the fate-preview dummies' own nametags. */
    @SubscribeEvent
    public static void hidePreviewName(RenderNameTagEvent event) {
        if (event.getEntity() instanceof FatePreviewPlayer) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Long.MIN_VALUE means no prune has run yet, so the first beast render prunes at once.
     */
    private static long lastIdlePruneTick = Long.MIN_VALUE;

    /** Bake every beast-form model once models are ready. */
    public static void onAddLayers(EntityModelSet modelSet) {
        // Arm and coffin caches are reset before the new maps are stored, so none of them keeps
        // models from the previous model set.
        BeastFirstPersonArms.reload();
        JiangshiCoffinRenderer.resetRitualModels();
        models = BeastFormModels.bake(modelSet);
        femaleModels = BeastFormModels.bakeFemaleVariants(modelSet);
    }

    /** Whether the entity is currently rendered in a beast form. */
    public static boolean isRenderingAsBeast(@Nullable Entity entity) {
        return entity instanceof LivingEntity living
                && BeastFormClient.renderedLineage(living) != null;
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (renderingBeast) {
            return; // already drawing a beast form
        }
        final Player player = event.getEntity();
        // A jiangshi-family player in a coffin is cancelled without drawing a body or name tag.
        if (JiangshiRules.inCoffin(player)
                && JiangshiRules.family(BeastFormClient.renderedLineage(player))) {
            event.setCanceled(true);
            return;
        }
        BeastLineage lineage = BeastFormClient.renderedLineage(player);
        if (lineage == null) {
            return; // not in a beast form: vanilla render
        }
        event.setCanceled(true);
        // Qinglong skips the baked models and the re-entrancy flag entirely and only needs its own
        // visual plus the name tag.
        if (lineage == BeastLineage.QINGLONG) {
            QinglongVisual.draw(
                    player, event.getPartialTick(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight());
            renderNameTag(player, lineage,
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            return;
        }
        BeastFormModels.BeastFormModel form = BeastFormModels.pick(
                models, femaleModels, lineage, BeastFormClient.renderedAsMale(player));
        // The render is already cancelled at this point, so returning leaves the player undrawn
        // for this frame.
        if (form == null) {
            return; // layers not baked yet: stay invisible rather than crash
        }

        // A player render fired while the flag is set returns at the top without cancelling, so
        // any nested render is drawn by vanilla instead of looping back here.
        renderingBeast = true;
        try {
            renderBeast(event, player, lineage, form);
            renderNameTag(player, lineage,
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            renderingBeast = false;
        }
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // Uses beastShapedLineage rather than renderedLineage, so the arms can follow a different
        // rule from the full body.
        BeastLineage lineage = BeastFormClient.beastShapedLineage(event.getPlayer());
        if (lineage == null) return;
        BeastFormModels.BeastFormModel form = BeastFormModels.pick(models, femaleModels, lineage,
                BeastFormClient.renderedAsMale(event.getPlayer()));
        if (form != null) BeastFirstPersonArms.render(event, form);
    }

    private static void renderBeast(RenderPlayerEvent.Pre event, Player player,
                                    BeastLineage lineage, BeastFormModels.BeastFormModel form) {
        Minecraft mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        if (level == null || player.m_20145_() || player.m_5833_()) {
            return;
        }
        float partialTick = event.getPartialTick();

        // --- tick-stepped animation state ---
        long gameTime = level.m_46467_();
        BeastFormAnimState anim = BeastFormClient.animationFor(player, lineage);
        // Animation is advanced from game time, not per frame, so several frames within one tick
        // step it only once.
        anim.tickClientOncePerTick(gameTime);
        // Prunes on the first call, when game time goes backwards (such as on joining another
        // world), or after 200 ticks: with the last prune at 1000, time 1150 skips, 1200 prunes,
        // and 500 prunes.
        if (lastIdlePruneTick == Long.MIN_VALUE || gameTime < lastIdlePruneTick
                || gameTime - lastIdlePruneTick >= PRUNE_INTERVAL_TICKS) {
            lastIdlePruneTick = gameTime;
            BeastFormClient.pruneRemoved();
        }

        BeastCastSocketRegistry.recordFormSocket(player, partialTick);

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
        float headPitchDeg = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        float limbSwing = player.f_267362_.m_267590_(partialTick);
        float limbSwingAmount = player.f_267362_.m_267711_(partialTick);
        float ageInTicks = player.f_19797_ + partialTick;

        float scale = form.scale();
        if (lineage == BeastLineage.BAISHE) {
            // Baishe forms carry an extra per-player render scale.
            scale *= (float) BaisheCombat.scale(player);
        }
        var poseStack = event.getPoseStack();
        // The matrix is copied before any of this method's transforms, so the snake model can
        // relate its overhead point to the unrotated entity position.
        Matrix4f positionOrigin = form.model() instanceof BaishePlayerModel
                ? new Matrix4f(poseStack.m_85850_().m_252922_()) : null;

        poseStack.m_85836_();

        // Turn to the body yaw, flip like the vanilla player renderer, then
        // scale and lower the model.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_252880_(0.0f, MODEL_Y_OFFSET, 0.0f);

        form.setup().apply(anim, limbSwing, limbSwingAmount, ageInTicks,
                Mth.m_14177_(headYaw - bodyYaw), headPitchDeg);
        if (form.model() instanceof BaishePlayerModel snake) {
            snake.captureOverhead(player, positionOrigin, poseStack);
        }

        VertexConsumer buffer = event.getMultiBufferSource()
                .m_6299_(form.model().m_103119_(form.texture()));
        // Drawn with full white color and full alpha; the overlay comes from the player with a 0
        // argument.
        form.renderToBuffer(
                poseStack, buffer, event.getPackedLight(),
                LivingEntityRenderer.m_115338_(player, 0.0f), 1.0f, 1.0f, 1.0f, 1.0f);

        poseStack.m_85849_();
    }

    /**
     * Draws the player name tag above the beast form, with the same
     * see-through and normal passes as the vanilla name tag.
     */
    private static void renderNameTag(Player player, BeastLineage lineage,
                                      PoseStack poseStack,
                                      MultiBufferSource multiBufferSource,
                                      int packedLight) {
        // Preview dummies never get a tag, matching hidePreviewName.
        if ((Object) player instanceof FatePreviewPlayer) {
            return;
        }
        if (PlayerOverheadRenderer.profile(player) != null) {
            // Players with an overhead profile get their own overhead panel.
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (!Minecraft.m_91404_() || player == mc.m_91288_()
                || player.m_20177_(mc.f_91074_)) {
            return;
        }
        // The distance check runs after the cheaper checks, and a null display name also skips the
        // tag.
        if (mc.m_91290_().m_114471_(player) > NAME_TAG_MAX_DISTANCE_SQR) {
            return;
        }
        Component name = player.m_5446_();
        if (name == null) {
            return;
        }
        boolean shadow = !player.m_20163_(); // not sneaking
        Font font = mc.f_91062_;

        poseStack.m_85836_();
        // Long-bodied lineages anchor on their collision top with a net offset of -0.22 blocks;
        // others place the tag 0.5 above visual height, so a height of 2.0 puts it at 2.5.
        if (OverheadPanelAnchor.usesCollisionTop(lineage)) {
            Vec3 p = LongBodyOverheadAnchor.relativePosition(player, poseStack);
            poseStack.m_85837_(p.f_82479_, p.f_82480_ - 0.72 + 0.5, p.f_82481_);
        } else {
            poseStack.m_252880_(0.0f, BeastFormClient.visualHeight(player, lineage) + 0.5f, 0.0f);
        }
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        poseStack.m_85841_(-0.025f, -0.025f, 0.025f); // vanilla negative scale (Y-flip)

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Puts the opacity value into the alpha byte: a returned 0.25 gives (int) 63.75 = 63, so
        // the background is 0x3F000000.
        int background = (int) (mc.f_91066_.m_92141_(0.25f) * 255.0f) << 24;
        // Despite its name this holds minus half the text width, so the text is centred on the
        // anchor.
        float halfWidth = -font.m_92852_(name) / 2.0f;
        // The first pass draws dim translucent text with the background; it is see-through for a
        // standing player and normal for a sneaking one.
        font.m_272077_(name, halfWidth, 0, 0x20FFFFFF, false, matrix,
                multiBufferSource, shadow ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                background, packedLight);
        if (shadow) {
            // Only when not sneaking, an opaque white pass with no background is drawn over the
            // dim one, so a sneaking player's tag stays faint and hidden behind blocks.
            font.m_272077_(name, halfWidth, 0, -1, false, matrix,
                    multiBufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        poseStack.m_85849_();
    }
}
