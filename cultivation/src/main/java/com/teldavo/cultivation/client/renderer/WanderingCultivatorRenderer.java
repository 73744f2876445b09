package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BeastCastSocketRegistry;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.Map;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import com.teldavo.cultivation.client.LongBodyOverheadAnchor;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a wandering cultivator as a player-shaped NPC in its skin from the NPC skin pool: female
 * skins use the slim-armed model, male skins the wide one.
 */
public class WanderingCultivatorRenderer
        extends LivingEntityRenderer<WanderingCultivatorEntity, PlayerModel<WanderingCultivatorEntity>> {
    /**
     * What a cultivator looks like in the Dharma body visuals: its skin, whether the arms are
     * slim, and the player whose model-part flags apply (null for an NPC, so every layer shows).
     */
    public record DharmaAppearance(ResourceLocation texture, boolean slim, AbstractClientPlayer modelPartsSource) {
    }

    private final PlayerModel<WanderingCultivatorEntity> wide;
    private final PlayerModel<WanderingCultivatorEntity> slim;

    public WanderingCultivatorRenderer(EntityRendererProvider.Context context) {
        this(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true));
    }

    private WanderingCultivatorRenderer(EntityRendererProvider.Context context,
            PlayerModel<WanderingCultivatorEntity> wide, PlayerModel<WanderingCultivatorEntity> slim) {
        super(context, wide, 0.5F);
        this.wide = wide;
        this.slim = slim;
    }

    /** The cultivator's skin and arm shape, as the Dharma body visuals project it. */
    public static DharmaAppearance resolveDharmaAppearance(WanderingCultivatorEntity npc, float partialTick) {
        int variant = npc.getSkinVariant();
        return new DharmaAppearance(NpcSkinPool.texture(variant),
                WanderingCultivatorEntity.isFemaleSkinVariant(variant), null);
    }

    /** The shared cultivator name tag (the overhead sect, name and realm panel), drawn in place of the vanilla one. */
    public static void renderCultivatorNameTag(WanderingCultivatorEntity npc, PoseStack pose, MultiBufferSource buffers) {
        CultivatorOverheadRenderer.render(npc, pose, buffers);
        renderSectOverheadLine(npc, pose, buffers);
    }

    /**
     * A sect member's overhead line, one text row above its panel, while the line's window is open and the local
     * player is within the display distance; it fades in and out at the window's ends.
     */
    private static void renderSectOverheadLine(WanderingCultivatorEntity npc, PoseStack pose, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.m_91087_();
        int line = npc.getSectOverheadBubbleLineId();
        long start = npc.getSectOverheadBubbleStart();
        int duration = npc.getSectOverheadBubbleDuration();
        long now = minecraft.f_91073_.m_46467_();
        if (!SectNpcOverheadBubbleRules.isValidLineId(line)
                || !SectNpcOverheadBubbleRules.isWindowActive(now, start, duration)
                || !SectNpcOverheadBubbleRules.isWithinDisplayDistance(minecraft.f_91074_.m_20280_(npc))) {
            return;
        }
        float alpha = SectNpcOverheadBubbleRules.fadeAlpha(now + minecraft.m_91296_(), start, duration);
        // The font draws a colour whose alpha is below 4 fully opaque.
        if (alpha * 255.0F < 4.0F) {
            return;
        }
        // The panel's top, as the panel measures it: its wrapped title and sect rows, and the shield row.
        float top = -(OverheadStatusPanel.OVERHEAD_HEIGHT + OverheadStatusPanel.extraHeight(
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title", npc.getCultivatorName(),
                        CultivatorOverheadRenderer.realmStage(npc)),
                npc.getSectIdentityComponent(), minecraft.f_91062_));
        if (PersonalSpiritShieldStatusClient.overheadStatus(npc.m_19879_()) != null) {
            top -= OverheadStatusPanel.SHIELDED_OVERHEAD_HEIGHT - OverheadStatusPanel.OVERHEAD_HEIGHT;
        }
        pose.m_85836_();
        Vec3 anchor = LongBodyOverheadAnchor.relativePosition(npc, pose);
        pose.m_85837_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        pose.m_252781_(minecraft.m_91290_().m_253208_());
        pose.m_85841_(-OverheadStatusPanel.OVERHEAD_SCALE, -OverheadStatusPanel.OVERHEAD_SCALE,
                OverheadStatusPanel.OVERHEAD_SCALE);
        OverheadStatusPanel.drawMainTextFit(pose, buffers, minecraft.f_91062_,
                Component.m_237115_(SectNpcOverheadBubbleRules.translationKey(line)), 0.0F,
                top - minecraft.f_91062_.f_92710_ - 2.0F, OverheadStatusPanel.OVERHEAD_WIDTH,
                OverheadStatusPanel.withAlpha(OverheadStatusPanel.OVERHEAD_TEXT, alpha),
                OverheadStatusPanel.TextAlign.CENTER, 1.0F, 0.6F);
        pose.m_85849_();
    }

    /** The overhead panel shows where the game would show a name tag, by the shared overhead visibility. */
    @Override
    protected boolean m_6512_(WanderingCultivatorEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(WanderingCultivatorEntity entity, Component name, PoseStack pose, MultiBufferSource buffers,
            int light) {
        renderCultivatorNameTag(entity, pose, buffers);
    }

    @Override
    public ResourceLocation m_5478_(WanderingCultivatorEntity entity) {
        return NpcSkinPool.texture(entity.getSkinVariant());
    }

    @Override
    public void m_7392_(WanderingCultivatorEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // The model follows the skin: slim arms for the female pool.
        f_115290_ = WanderingCultivatorEntity.isFemaleSkinVariant(entity.getSkinVariant()) ? slim : wide;
        // A cultivator casting in beast form casts from its mouth: the socket is recorded on the
        // partial tick the body is drawn at, as the server computes the cast origin.
        BeastCastSocketRegistry.recordFormSocket(entity, partialTick);
        if (renderBeastForm(entity, partialTick, pose, buffers, packedLight)) {
            if (m_6512_(entity)) {
                renderCultivatorNameTag(entity, pose, buffers);
            }
            return;
        }
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /** Beast-form models, baked again on every AddLayers: a cultivator in beast form is drawn as its beast. */
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> beastForms;
    /** The female variants of the beast forms, baked alongside. */
    private static Map<BeastLineage, BeastFormModels.BeastFormModel> femaleBeastForms;

    public static void setBeastFormModels(Map<BeastLineage, BeastFormModels.BeastFormModel> models) {
        beastForms = models;
    }

    public static void setBeastFormFemaleModels(Map<BeastLineage, BeastFormModels.BeastFormModel> models) {
        femaleBeastForms = models;
    }

    /**
     * Draws the cultivator as its beast form, posed by its beast animation, in place of the human
     * body; false when it is not beast-shaped or its form has no model (then the human body is drawn).
     */
    private static boolean renderBeastForm(WanderingCultivatorEntity npc, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        BeastLineage lineage = BeastFormClient.beastShapedLineage(npc);
        BeastFormModels.BeastFormModel form = BeastFormModels.pick(beastForms, femaleBeastForms, lineage,
                npc.isGenderMale());
        if (lineage == null || form == null || npc.m_9236_() == null) {
            return false;
        }
        BeastFormAnimState anim = BeastFormClient.animationFor(npc, lineage);
        anim.tickClientOncePerTick(npc.m_9236_().m_46467_());
        float bodyYaw = Mth.m_14189_(partialTick, npc.f_20884_, npc.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, npc.f_20886_, npc.f_20885_);
        float headPitch = Mth.m_14179_(partialTick, npc.f_19860_, npc.m_146909_());
        pose.m_85836_();
        // As the player renderer: turned to the body, flipped, scaled and lowered onto the ground.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85841_(form.scale(), form.scale(), form.scale());
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        form.setup().apply(anim, npc.f_267362_.m_267590_(partialTick), npc.f_267362_.m_267711_(partialTick),
                npc.f_19797_ + partialTick, Mth.m_14177_(headYaw - bodyYaw), headPitch);
        form.renderToBuffer(pose, buffers.m_6299_(form.model().m_103119_(form.texture())), packedLight,
                LivingEntityRenderer.m_115338_(npc, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        return true;
    }
}
