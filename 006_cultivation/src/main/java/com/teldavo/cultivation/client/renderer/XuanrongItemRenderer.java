/*
 * Renders an armor item as a small copy of its worn model. The item's id selects a cached model
 * built from that id's layer, and the equipment slot decides which part of the model is prepared
 * and how it is shifted and scaled. The model is then drawn with the id's armor texture inside its
 * own pose push and pop. Stacks holding any other item draw nothing.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.XuanrongModel;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws Xuanrong armor items with their worn model, centred and scaled per slot. */
public final class XuanrongItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Keyed by item id, so each model is built on the first render of that id and reused
     * afterwards; nothing in this class removes entries.
     */
    private final Map<String, XuanrongModel> models = new HashMap<>();

    public XuanrongItemRenderer() { super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()); }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource out, int light, int overlay) {
        if (!(stack.m_41720_() instanceof XuanrongArmorItem item)) return;
        XuanrongModel model = models.computeIfAbsent(item.id, id -> new XuanrongModel(Minecraft.m_91087_().m_167973_().m_171103_(XuanrongArmorItem.layer(id))));
        model.f_102610_ = false;
        model.prepare(item.m_40402_());
        // Model-space height that lands on the item's pivot: for FEET, the model point at y = 1.3
        // ends up at (0.5, 0.5, 0.5). Any slot not listed uses the LEGS value.
        float offset = switch (item.m_40402_()) {
            case LEGS -> 1.1f;
            case FEET -> 1.3f;
            case HEAD -> -0.35f;
            case CHEST -> 0.65f;
            default -> 1.1f;
        };
        float center = offset;
        // CHEST is shrunk most (0.58) and FEET enlarged most (1.25); slots not listed draw at 1.0.
        float baseScale = switch (item.m_40402_()) {
            case CHEST -> 0.58f;
            case HEAD -> 0.9f;
            case LEGS -> 1.0f;
            case FEET -> 1.25f;
            default -> 1.0f;
        };
        float scale = baseScale;
        pose.m_85836_();
        // Order matters: move to the centre of the unit cube, turn 155° about the vertical axis,
        // negate y and z to flip model space, then shift last so the offset is measured in scaled
        // model units.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(155.0f));
        pose.m_85841_(scale, -scale, -scale);
        pose.m_252880_(0.0f, -center, 0.0f);
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/models/armor/" + item.id + ".png");
        // All four colour factors are 1.0, so the texture is drawn untinted and fully opaque.
        model.m_7695_(pose, out.m_6299_(RenderType.m_110458_(texture)), light, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
        pose.m_85849_();
    }
}
