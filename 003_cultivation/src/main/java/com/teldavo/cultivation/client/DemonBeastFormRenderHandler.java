package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.renderer.PlayerOverheadRenderer;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;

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
 * Client takeover for players in a demon beast form: cancels the vanilla player render
 * and draws the baked beast model and its name tag instead.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DemonBeastFormRenderHandler {

    /**
     * After the Y flip and scale, this moves the model origin up by 1.501 times the scale. At
     * scale 2 that is 3.002 blocks.
     */
    private static final float MODEL_Y_OFFSET = -1.501f; // entity origin sits at the feet

    /**
     * Both maps stay null until onAddLayers bakes them.
     */
    @Nullable
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> models;
    @Nullable
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> femaleModels;

    private DemonBeastFormRenderHandler() {}

    /** Fate preview players never show a vanilla name tag. */
    @SubscribeEvent
    public static void hidePreviewName(RenderNameTagEvent event) {
        // DENY suppresses the tag for every preview player, whatever other handlers decide.
        if (event.getEntity() instanceof FatePreviewPlayer) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Reloads the first-person arms and bakes the beast models. */
    public static void onAddLayers(EntityModelSet set) {
        // Each call rebakes and replaces both maps wholesale.
        BeastFirstPersonArms.reload();
        models = BeastFormModels.bake(set);
        femaleModels = BeastFormModels.bakeFemaleVariants(set);
    }

    /** True if the entity is currently rendered as a beast model. */
    public static boolean isRenderingAsBeast(@Nullable Entity entity) {
        // False for null and for any entity that is not a LivingEntity.
        return entity instanceof LivingEntity living
                && BeastFormClient.renderedLineage(living) != null;
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // A player render raised while our beast is drawing falls through to vanilla instead of
        // recursing.
        if (renderingBeast) return;
        Player player = event.getEntity();
        BeastLineage lineage = BeastFormClient.renderedLineage(player);
        if (lineage == null) return;

        // Take over: cancel the vanilla player model draw and render the beast ourselves.
        event.setCanceled(true);
        // The cancel happens before this lookup, so a lineage with no baked model makes the player
        // draw nothing at all, not the vanilla model.
        BeastFormModels.BeastFormModel entry = BeastFormModels.pick(models, femaleModels, lineage,
                BeastFormClient.renderedAsMale(player));
        if (entry == null) return;
        renderingBeast = true;
        try {
            renderBeast(event, player, lineage, entry);
            // The vanilla render (and its name tag) is cancelled; draw the label at beast height.
            renderNameTag(player, lineage, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            // Cleared in finally so an exception while drawing cannot leave every later player
            // render skipped.
            renderingBeast = false;
        }
    }

    /**
     * First person: draws the beast model's arms for beast-shaped players.
     */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // Only beast-shaped players; see BeastFormClient#beastShapedLineage.
        BeastLineage lineage = BeastFormClient.beastShapedLineage(event.getPlayer());
        if (lineage == null) return;
        BeastFormModels.BeastFormModel entry = BeastFormModels.pick(models, femaleModels, lineage,
                BeastFormClient.renderedAsMale(event.getPlayer()));
        // Without a baked model the event is left alone and the vanilla arm draws.
        if (entry == null) return;
        BeastFirstPersonArms.render(event, entry);
    }

    private static void renderBeast(RenderPlayerEvent.Pre event, Player player, BeastLineage lineage,
                                    BeastFormModels.BeastFormModel entry) {
        var mc = Minecraft.m_91087_();
        // Returning here draws nothing, because the vanilla render is already cancelled.
        if (mc.f_91073_ == null) return;
        if (player.m_20145_() || player.m_5833_()) return;

        float pt = event.getPartialTick();
        long gameTime = mc.f_91073_.m_46467_();
        BeastFormAnimState animation = BeastFormClient.animationFor(player, lineage);
        // Called every frame with the game time.
        animation.tickClientOncePerTick(gameTime);
        // Periodically drop cached state of removed players; a backwards clock restarts the interval.
        if (lastPruneGameTime == Long.MIN_VALUE
                || gameTime < lastPruneGameTime
                || gameTime - lastPruneGameTime >= PRUNE_INTERVAL_TICKS) {
            // gameTime - Long.MIN_VALUE would overflow negative, so the sentinel has its own test.
            // From 1000 the next prune is at 1200, and a jump back to 500 prunes at once and
            // restarts from 500.
            lastPruneGameTime = gameTime;
            BeastFormClient.pruneRemoved();
        }

        // Record the cast socket on the same partial tick the model renders on.
        BeastCastSocketRegistry.recordFormSocket(player, pt);
        float bodyYaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        float headYaw = Mth.m_14189_(pt, player.f_20886_, player.f_20885_);
        float headPitch = Mth.m_14179_(pt, player.f_19860_, player.m_146909_());
        float limbSwing = player.f_267362_.m_267590_(pt);
        float limbSwingAmount = player.f_267362_.m_267711_(pt);
        // Tick count plus the partial tick, so the animation advances smoothly between ticks.
        float ageInTicks = player.f_19797_ + pt;

        float modelScale = entry.scale();
        PoseStack pose = event.getPoseStack();
        // Paired with the pop at the end. Every early return comes before this push, so the stack
        // stays balanced.
        pose.m_85836_();
        // Face the body direction + Y-flip correction.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
        // Together with the 180 - bodyYaw turn, this puts the model upright and facing the body
        // direction.
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        // Per-model size correction.
        pose.m_85841_(modelScale, modelScale, modelScale);
        pose.m_252880_(0.0f, MODEL_Y_OFFSET, 0.0f);

        entry.setup().apply(
                animation,
                limbSwing, limbSwingAmount, ageInTicks,
                Mth.m_14177_(headYaw - bodyYaw), headPitch);

        VertexConsumer consumer = event.getMultiBufferSource()
                .m_6299_(entry.model().m_103119_(entry.texture()));
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0f); // hurt tint overlay
        // An all-1 tint leaves the texture colours and alpha unchanged.
        entry.renderToBuffer(pose, consumer, event.getPackedLight(), overlay, 1f, 1f, 1f, 1f);

        pose.m_85849_();
    }

    /**
     * Compared against a squared distance, so the cutoff is 64 blocks.
     */
    private static final double NAME_TAG_MAX_DISTANCE_SQR = 64.0 * 64.0;

    /**
     * Draws the player's overhead label for a beast-form render at a per-lineage height.
     * Players with a cultivation profile keep the label from {@link PlayerOverheadRenderer}.
     */
    private static void renderNameTag(Player player, BeastLineage lineage, PoseStack pose,
                                      MultiBufferSource buffers, int packedLight) {
        if (player instanceof FatePreviewPlayer) return;
        // Players with a cultivation profile get their label from PlayerOverheadRenderer, not
        // here.
        if (PlayerOverheadRenderer.profile(player) != null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_
                || !Minecraft.m_91404_()) return;
        if (player == mc.m_91288_() || player.m_20177_(mc.f_91074_)) return;
        // Distance gate.
        if (mc.m_91290_().m_114471_(player) > NAME_TAG_MAX_DISTANCE_SQR) return;
        Component name = player.m_5446_();
        if (name == null) return;

        boolean seeThrough = !player.m_20163_();
        var font = mc.f_91062_;
        pose.m_85836_();
        // Qingqiu: the label sits above the model's measured top, which depends on the tail count;
        // every other lineage uses its fixed name tag height.
        float tagY = lineage == BeastLineage.QINGQIU_FOX
                ? QingqiuBodySize.visualTop(QingqiuTailClient.get(player).tails()) + 0.5f
                : BeastFormRenderRules.nameTagHeightBlocks(lineage);
        pose.m_252880_(0.0f, tagY, 0.0f);
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Negative X and Y flip the text upright. One font pixel becomes 1/40 block, so an
        // 80-pixel name spans 2 blocks.
        pose.m_85841_(-0.025f, -0.025f, 0.025f);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The option value is scaled to 0..255 and shifted into the alpha byte. A value of 0.25
        // gives 63 << 24.
        int background = (int) (mc.f_91066_.m_92141_(0.25f) * 255.0f) << 24;
        // Centres the label on the player.
        float x = -font.m_92852_(name) / 2.0f;
        font.m_272077_(name, x, 0, 0x20FFFFFF, false, matrix, buffers,
                seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL, background, packedLight);
        // The first pass carries the background. When see-through, a second normal pass with no
        // background redraws the text on top.
        if (seeThrough) {
            font.m_272077_(name, x, 0, -1, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        pose.m_85849_();
    }

    /** Re-entrancy guard for onRenderPlayerPre. */
    private static boolean renderingBeast;

    /** Game time of the last prune of the per-player state caches. */
    private static long lastPruneGameTime = Long.MIN_VALUE;

    /**
     * At 200 ticks, stale per-player state is dropped at most once per interval.
     */
    private static final int PRUNE_INTERVAL_TICKS = 200;
}
