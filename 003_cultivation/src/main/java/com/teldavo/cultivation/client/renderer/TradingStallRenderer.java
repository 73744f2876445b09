/*
 * Draws a trading stall's contents. When stock is positive, the product floats above the block. On
 * the front face it shows the product name, a product icon, the stock count, and price items with
 * their counts. Everything is turned to match the block's facing. Prices are shown two per page,
 * and the page changes every 60 game ticks. label and item each wrap their drawing in their own
 * push/pop.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.TradingStallBlock;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders a stall's product, its stock count and its price entries, two at a time. */
public final class TradingStallRenderer implements BlockEntityRenderer<TradingStallBlockEntity> {
    public TradingStallRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(TradingStallBlockEntity stall, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // An empty product or an inactive stall draws nothing, prices included.
        if (stall.product.m_41619_() || !stall.active) return;
        Minecraft minecraft = Minecraft.m_91087_();
        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        // Turns about the vertical axis at the block centre by 180 minus the facing's angle, so
        // the face follows the block's rotation.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - stall.m_58900_()
                .m_61143_(TradingStallBlock.f_54117_).m_122435_()));

        // The floating product needs stock above zero. The front-face text and icons are still
        // drawn at zero stock.
        if (stall.stock.signum() > 0) {
            pose.m_85836_();
            pose.m_85837_(0, 1.17, 0);
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            minecraft.m_91291_().m_269128_(stall.product,
                    ItemDisplayContext.GROUND, light, overlay, pose, buffer,
                    stall.m_58904_(), 0);
            pose.m_85849_();
        }

        pose.m_85836_();
        // −0.501 sets the face just past the block surface at −0.5 in the rotated frame.
        pose.m_85837_(0, 0, -0.501);
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        label(pose, buffer, stall.product.m_41786_(), 0.855, 0.0115F, 0xF1E5C8, light);
        item(pose, buffer, stall.product, -0.21, 0.60, 0.250F,
                light, overlay, stall);

        pose.m_85836_();
        pose.m_85837_(0.16, 0, 0);
        // The stock text is capped at 0.010 and shrunk to fit 0.35 units. A width of 50 gives
        // min(0.010, 0.007) = 0.007, and label then applies its own 0.72 limit.
        label(pose, buffer, Component.m_237113_("x " + stall.stock), 0.645,
                Math.min(0.010F, 0.35F / Math.max(1, minecraft.f_91062_.m_92895_("x " + stall.stock))),
                0xF1E5C8, light);
        pose.m_85849_();
        if (!stall.prices.isEmpty()) {
            // Cycle through pages of two prices every 60 ticks.
            int page = (int) (stall.m_58904_().m_46467_() / 60
                    % ((stall.prices.size() + 1) / 2));
            // Stops at the end of the list, so a final page holding one price draws only slot 0.
            for (int slot = 0; slot < 2 && page * 2 + slot < stall.prices.size(); slot++) {
                StallAmount price = stall.prices.get(page * 2 + slot);
                boolean single = stall.prices.size() == 1;
                // A lone price gets a larger icon and more text room at x −0.2. Otherwise the two
                // slots sit at −0.28 and 0.08.
                double x = single ? -0.200 : -0.280 + slot * 0.360;
                item(pose, buffer, price.item, x, 0.270, single ? 0.160F : 0.120F,
                        light, overlay, stall);
                String count = "x " + price.count;
                float glyphWidth = single ? 0.320F : 0.170F;
                pose.m_85836_();
                pose.m_85837_(x + (single ? 0.310 : 0.170), 0, 0);
                label(pose, buffer, Component.m_237113_(count), 0.305,
                        Math.min(single ? 0.010F : 0.007F,
                                glyphWidth / Math.max(1, minecraft.f_91062_.m_92895_(count))),
                        0xFFF0CF, light);
                pose.m_85849_();
            }
        }
        // The two pops close the front-face push and the outer push made at the top.
        pose.m_85849_();
        pose.m_85849_();
    }

    private void label(PoseStack pose, MultiBufferSource buffer, Component text,
                       double y, float size, int color, int light) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Shrink long text so it fits within 0.72 units.
        size = Math.min(size, 0.72F / Math.max(1, font.m_92852_(text)));
        pose.m_85836_();
        pose.m_85837_(0, y, 0.003);
        // The negative y scale flips the text so it reads upright in block space.
        pose.m_85841_(size, -size, size);
        // Shifting left by half the width centres the text on the current x.
        font.m_272077_(text, -font.m_92852_(text) / 2F, 0, color, false,
                pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }

    private void item(PoseStack pose, MultiBufferSource buffer, ItemStack item,
                      double x, double y, float size, int light, int overlay,
                      TradingStallBlockEntity stall) {
        pose.m_85836_();
        pose.m_85837_(x, y, 0.005);
        // Depth is squashed to 0.025 so the icon lies nearly flat against the face.
        pose.m_85841_(size, size, 0.025F);
        Minecraft.m_91087_().m_91291_().m_269128_(item,
                ItemDisplayContext.FIXED, light, overlay, pose, buffer,
                stall.m_58904_(), 0);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 32;
    }
}
