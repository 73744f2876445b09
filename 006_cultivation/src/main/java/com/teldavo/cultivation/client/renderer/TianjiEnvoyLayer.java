/*
 * Draws the props held by a wandering cultivator: a tray, plus up to six item stacks read from the
 * NPC's tianji state tag. Nothing is drawn unless SectWelcome.displaysTray accepts the NPC and the
 * state's Offering flag is set. The tray is drawn at a fixed offset. Each listed slot with a
 * positive Count is then decoded from its Stack tag and placed in a three-column grid, with its
 * depth taken from TianjiInteractions.itemForward. Every draw is wrapped in its own
 * m_85836_/m_85849_ pair, so offsets never add up between items.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.sect.SectWelcome;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianji.TianjiContent;
import com.teldavo.cultivation.tianji.TianjiInteractions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Purely visual: draws the tray and item slots supplied in the NPC state. */
public final class TianjiEnvoyLayer extends RenderLayer<WanderingCultivatorEntity, HumanoidModel<WanderingCultivatorEntity>> {
    public TianjiEnvoyLayer(RenderLayerParent<WanderingCultivatorEntity, HumanoidModel<WanderingCultivatorEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
            WanderingCultivatorEntity npc, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        CompoundTag state = npc.tianjiState();
        if (!SectWelcome.displaysTray(npc) || !state.m_128471_("Offering")) return;
        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        pose.m_85836_();
        pose.m_85837_(0.0, 0.48, -0.68);
        // The negative Y and Z factors flip the tray along those two axes.
        pose.m_85841_(0.9F, -0.9F, -0.9F);
        renderer.m_269128_(new ItemStack((ItemLike) TianjiContent.TRAY.get()), ItemDisplayContext.NONE, light,
                OverlayTexture.f_118083_, pose, buffer, npc.m_9236_(), npc.m_19879_());
        pose.m_85849_();

        // 10 is the compound tag type id.
        ListTag page = state.m_128437_("Page", 10);
        // Only the first six entries are drawn; any further ones are ignored.
        for (int i = 0; i < Math.min(6, page.size()); i++) {
            CompoundTag slot = page.m_128728_(i);
            // A slot with a count of zero or less is skipped but keeps its index, so the other
            // items stay in their fixed places.
            if (slot.m_128454_("Count") <= 0) continue;
            ItemStack stack = ItemStack.m_41712_(slot.m_128469_("Stack"));
            pose.m_85836_();
            // i % 3 - 1 gives -1, 0 or 1, which puts slots 0, 1 and 2 at x = -0.24, 0 and 0.24.
            // Slots 3 to 5 repeat those columns, and itemForward(i) sets the depth for each index.
            pose.m_85837_((i % 3 - 1) * 0.24, 0.42, -TianjiInteractions.itemForward(i));
            pose.m_85841_(0.42F, -0.42F, -0.42F);
            renderer.m_269128_(stack, ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                    pose, buffer, npc.m_9236_(), npc.m_19879_() + i);
            pose.m_85849_();
        }
    }
}
