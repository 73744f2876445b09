/*
 * Draws the offering display held by a wandering cultivator: a tray item, then up to six items
 * from the "Page" list in tianjiState. It draws only when the state's "Role" is 2 and "Offering"
 * is true. The tray and each item get their own push/pop, so no transform carries over between
 * them. Each item's depth comes from TianjiInteractions.itemForward for its slot index.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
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

public final class TianjiEnvoyLayer extends RenderLayer<WanderingCultivatorEntity, HumanoidModel<WanderingCultivatorEntity>> {

    public TianjiEnvoyLayer(RenderLayerParent<WanderingCultivatorEntity, HumanoidModel<WanderingCultivatorEntity>> parent) {
        super(parent);
    }

    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, WanderingCultivatorEntity entity,
            float swing, float amount, float partialTick, float bob, float yaw, float pitch) {
        CompoundTag state = entity.tianjiState();
        // Any other role skips the layer entirely, as does a false "Offering" flag on the next
        // line.
        if (state.m_128451_("Role") != 2) return;
        if (!state.m_128471_("Offering")) return;

        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        pose.m_85836_();
        pose.m_85837_(0, 0.48, -0.68);
        // The negative y and z scales mirror the tray on those axes at 0.9 size.
        pose.m_85841_(0.9F, -0.9F, -0.9F);
        renderer.m_269128_(new ItemStack(TianjiContent.TRAY.get()), ItemDisplayContext.NONE, light,
                OverlayTexture.f_118083_, pose, buffer, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        // 10 = compound tag type
        ListTag page = state.m_128437_("Page", 10);
        // At most six entries are drawn. A page of eight shows indices 0 to 5.
        for (int i = 0; i < Math.min(6, page.size()); i++) {
            CompoundTag compact = page.m_128728_(i);
            // Entries with a count of zero or less are skipped but keep their slot, so later items
            // do not shift position.
            if (compact.m_128454_("Count") <= 0) continue;
            ItemStack shown = ItemStack.m_41712_(compact.m_128469_("Stack"));
            pose.m_85836_();
            // Columns repeat every three slots: i = 0, 1, 2 give x = −0.24, 0, 0.24, and 3, 4, 5
            // reuse them. The depth from itemForward(i) separates them.
            pose.m_85837_((i % 3 - 1) * 0.24, 0.42, -TianjiInteractions.itemForward(i));
            pose.m_85841_(0.42F, -0.42F, -0.42F);
            // The seed is the entity id plus the slot, so each slot renders with its own seed.
            renderer.m_269128_(shown, ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                    pose, buffer, entity.m_9236_(), entity.m_19879_() + i);
            pose.m_85849_();
        }
    }
}
