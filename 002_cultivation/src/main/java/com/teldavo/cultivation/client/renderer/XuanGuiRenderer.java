/*
 * Draws the Xuan Gui mob with its model and a single texture, and in place of the plain name label
 * draws an overhead status panel with name, realm stage, qi, health and shield status. Both the
 * label gate and the panel method require a local player, f_92062_ to be false, and the entity
 * within 64 blocks. The panel method repeats that check itself rather than relying on the gate.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.model.XuanGuiModel;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class XuanGuiRenderer extends MobRenderer<XuanGuiEntity, XuanGuiModel> {
    public XuanGuiRenderer(EntityRendererProvider.Context context) {
        super(context, new XuanGuiModel(context.m_174023_(XuanGuiModel.LAYER_LOCATION)), 0.80F);
        this.f_114478_ = 0.78F;
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull XuanGuiEntity entity) {
        return XuanGuiModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull XuanGuiEntity entity) {
        // Every entity gets the same constant 0 here, whatever its state.
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull XuanGuiEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return false;
        }
        // Squared distance is compared against 64 * 64 = 4096, so an entity 70 blocks away (4900)
        // gets no panel.
        return mc.f_91074_.m_20280_(entity) <= 64.0D * 64.0D;
    }

    @Override
    protected void m_7649_(@NotNull XuanGuiEntity entity,
                           @NotNull Component displayName,
                           @NotNull PoseStack poseStack,
                           @NotNull MultiBufferSource buffer,
                           int packedLight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_20280_(entity) > 64.0D * 64.0D) {
            return;
        }

        // This push and the matching pop at the end keep the offset, rotation and scale below from
        // carrying over into later draws.
        poseStack.m_85836_();
        // The panel sits 0.72 above the height given by m_20206_.
        poseStack.m_85837_(0.0D, entity.m_20206_() + 0.72D, 0.0D);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The negative X and Y factors mirror those two axes, and 0.018 makes each panel unit less
        // than a fiftieth of a block.
        poseStack.m_85841_(-0.018F, -0.018F, 0.018F);
        // Identity and morality are always the beast and neutral keys and the text colour is
        // constant; only the title, qi, health and shield status change per entity, with the
        // shield looked up by m_19879_.
        OverheadStatusPanel.render(new OverheadStatusPanel.View(
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title",
                        new Object[]{entity.m_5446_(), beastRealmStageComponent(entity)}),
                Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast"),
                Component.m_237115_("hud.teldavo_cultivation.npc_overhead.morality.neutral"),
                0xFFE8E8E8,
                entity.getCurrentQi(),
                entity.getMaxQi(),
                entity.m_21223_(),
                entity.effectiveMaxHealth(),
                PersonalSpiritShieldStatusClient.overheadStatus(entity.m_19879_()),
                1.0F
        ), poseStack, buffer, mc.f_91062_);
        poseStack.m_85849_();
    }

    /**
     * MORTAL and every realm from TRUE_IMMORTAL upward show only the realm name. Other realms
     * append a sub-stage whose key is built from the lower-cased enum name, so a constant FOO
     * would read "sub_stage.teldavo_cultivation.foo".
     */
    private static Component beastRealmStageComponent(XuanGuiEntity entity) {
        Realm realm = entity.getRealm();
        Component realmDisplay = BeastProgressionRules.beastDisplayName(realm);
        // The ordinal test depends on Realm declaration order, so every constant declared after
        // TRUE_IMMORTAL also skips the sub-stage.
        if (realm == Realm.MORTAL || realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) {
            return realmDisplay;
        }
        return Component.m_237110_(
                "hud.teldavo_cultivation.npc_overhead.realm_stage",
                new Object[]{realmDisplay,
                        Component.m_237115_("sub_stage.teldavo_cultivation." + entity.getSubStage().name().toLowerCase())}
        );
    }
}
