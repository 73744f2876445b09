/*
 * Draws heart-demon NPCs by rendering a TLM maid that stands in for each NPC. register installs a
 * callback that reuses or creates a maid proxy for the NPC, applies the NPC's model string to it,
 * copies the NPC's state onto it, and draws it with the maid renderer through a wrapped buffer.
 * The callback returns false without drawing when the model string is malformed and true once
 * drawn.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.client.renderer.MaidHeartDemonRenderer;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/** Renders heart-demon NPCs through a TLM maid proxy. */
public final class TlmHeartDemonRenderer {
    private TlmHeartDemonRenderer() {
    }

    /** Client-side maid proxies, one per heart-demon NPC. */
    private static final WeakHashMap<WanderingCultivatorEntity, EntityMaid> PROXIES = new WeakHashMap<>();

    /**
     * The callback is installed once per call to register, and PROXIES is shared across all of its
     * invocations.
     */
    public static void register() {
        MaidHeartDemonRenderer.register((npc, entityYaw, partialTick, poseStack, buffer, packedLight) -> {
            // The proxy is built once per NPC and kept while the NPC is strongly referenced
            // elsewhere, so later frames reuse the same maid.
            var proxy = PROXIES.computeIfAbsent(npc, key -> {
                var maid = new EntityMaid(key.m_9236_());
                maid.m_20084_(key.m_20148_());
                maid.m_21557_(true);
                return maid;
            });
            var model = npc.heartDemonMaidModel();
            // Format is ysm:model|texture split at the first bar, so ysm:a|b|c gives model a and
            // texture b|c, and ysm:a with no bar fails.
            if (model.startsWith("ysm:")) {
                var ids = model.substring("ysm:".length()).split("\\|", 2);
                if (ids.length != 2) return false;
                // The proxy's YSM model is only reset when the flag, model id or texture differs,
                // so an unchanged string leaves it as it is.
                if (!proxy.isYsmModel()
                        || !proxy.getYsmModelId().equals(ids[0])
                        || !proxy.getYsmModelTexture().equals(ids[1])) {
                    proxy.setIsYsmModel(true);
                    proxy.setYsmModel(ids[0], ids[1], Component.m_237119_());
                }
            } else if (model.startsWith("model:")) {
                // The YSM flag is cleared on every call, while the model id is only set when it
                // differs from the string after model:.
                proxy.setIsYsmModel(false);
                if (!proxy.getModelId().equals(model.substring("model:".length())))
                    proxy.setModelId(model.substring("model:".length()));
            } else {
                return false;
            }
            // Copies a set of same-named fields and values from the NPC onto the proxy so the
            // proxy is drawn in the NPC's current state; f_20919_ is set to zero instead of
            // copied.
            proxy.m_146884_(npc.m_20182_());
            proxy.f_19854_ = npc.f_19854_;
            proxy.f_19855_ = npc.f_19855_;
            proxy.f_19856_ = npc.f_19856_;
            proxy.m_146922_(npc.m_146908_());
            proxy.f_19859_ = npc.f_19859_;
            proxy.m_146926_(npc.m_146909_());
            proxy.f_19860_ = npc.f_19860_;
            proxy.f_20883_ = npc.f_20883_;
            proxy.f_20884_ = npc.f_20884_;
            proxy.f_20885_ = npc.f_20885_;
            proxy.f_20886_ = npc.f_20886_;
            proxy.f_19797_ = npc.f_19797_;
            proxy.f_20916_ = npc.f_20916_;
            proxy.f_20919_ = 0;
            proxy.f_20911_ = npc.f_20911_;
            proxy.f_20921_ = npc.f_20921_;
            proxy.f_20920_ = npc.f_20920_;
            proxy.m_6853_(npc.m_20096_());
            proxy.m_20256_(npc.m_20184_());
            proxy.m_20242_(npc.m_20068_());
            proxy.f_267362_.m_267566_(npc.f_267362_.m_267731_(), 1);
            // Every equipment slot is copied, so the proxy shows exactly the NPC's items.
            for (EquipmentSlot slot : EquipmentSlot.values())
                proxy.m_8061_(slot, npc.m_6844_(slot));
            EntityRenderer<? super EntityMaid> renderer = Minecraft.m_91087_().m_91290_().m_114382_(proxy);
            // Wraps the caller's buffer: three render types built from the proxy's texture are
            // swapped for a fourth built from the same texture, and any other type passes through
            // unchanged.
            MultiBufferSource translucentBuffer = type -> {
                ResourceLocation texture = renderer.m_5478_(proxy);
                if (type == RenderType.m_110458_(texture)
                        || type == RenderType.m_110452_(texture)
                        || type == RenderType.m_110446_(texture))
                    type = RenderType.m_110473_(texture);
                return buffer.m_6299_(type);
            };
            // The wrapped buffer is handed to the renderer in place of the caller's buffer, so
            // every draw call the renderer makes goes through the swap above.
            renderer.m_7392_(proxy, entityYaw, partialTick, poseStack, translucentBuffer, packedLight);
            return true;
        });
    }
}
