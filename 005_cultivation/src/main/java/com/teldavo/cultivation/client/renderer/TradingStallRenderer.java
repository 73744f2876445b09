/*
 * Renders an active trading stall that has a product set: the product floats above the block while
 * stock is positive, and the front face shows the product icon, its name, the stock count and up
 * to two price items with their counts. Text is kept as measured labels in a per-stall
 * DisplayText, rebuilt when the stall's revision, product, stock, price count or client language
 * changes. When a stall has more than two prices, the shown pair pages through them with world
 * time.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.trading.TradingStallBlock;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;

import java.math.BigInteger;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class TradingStallRenderer implements BlockEntityRenderer<TradingStallBlockEntity> {
    /**
     * Weak keys let an entry go once its stall object is no longer referenced elsewhere.
     */
    private final Map<TradingStallBlockEntity, DisplayText> textCache = new WeakHashMap<>();

    /**
     * Width is measured once, in font units, and reused to centre and scale the text.
     */
    private record Label(FormattedCharSequence text, int width) {}

    private static Label prepare(Component text) {
        var visual = text.m_7532_();
        return new Label(visual, Minecraft.m_91087_().f_91062_.m_92724_(visual));
    }

    /**
     * Snapshot of the fields that feed the text, compared on each frame to decide whether the
     * labels are stale.
     */
    private static final class DisplayText {
        final int revision, priceCount;
        final ItemStack product;
        final BigInteger stock;
        final String language;
        final Label name, quantity;
        final Label[] costs;

        DisplayText(TradingStallBlockEntity stall, String language) {
            revision = stall.revision;
            priceCount = stall.prices.size();
            product = stall.product;
            stock = stall.stock;
            this.language = language;
            name = prepare(product.m_41786_());
            quantity = prepare(Component.m_237113_("x " + stock));
            costs = new Label[priceCount];
        }

        /**
         * Product is compared by reference, so a different stack object with the same contents
         * still forces a rebuild.
         */
        boolean matches(TradingStallBlockEntity stall, String language) {
            return revision == stall.revision && product == stall.product && stock.equals(stall.stock)
                    && priceCount == stall.prices.size() && this.language.equals(language);
        }

        /**
         * Cost labels are built lazily per price index; price counts themselves aren't compared in
         * matches(), so these refresh only through the checked fields.
         */
        Label cost(TradingStallBlockEntity stall, int index) {
            if (costs[index] == null) {
                costs[index] = prepare(Component.m_237113_("x " + stall.prices.get(index).count));
            }
            return costs[index];
        }
    }

    public TradingStallRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int m_142163_() {
        // View distance in blocks within which the stall is drawn.
        return 32;
    }

    private DisplayText text(TradingStallBlockEntity stall) {
        // The client's language is part of the cache check, so switching language rebuilds the
        // name label.
        var language = Minecraft.m_91087_().m_91102_().m_264236_();
        var text = textCache.get(stall);
        if (text == null || !text.matches(stall, language)) {
            text = new DisplayText(stall, language);
            textCache.put(stall, text);
        }
        return text;
    }

    @Override
    public void m_6922_(TradingStallBlockEntity stall, float tick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (stall.product.m_41619_() || !stall.active) return;
        Minecraft client = Minecraft.m_91087_();
        DisplayText text = text(stall);
        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        // Turns the frame from the stall's facing direction so its front side is where the face
        // drawing below lands.
        pose.m_252781_(Axis.f_252436_.m_252977_(-stall.m_58900_().m_61143_(TradingStallBlock.f_54117_).m_122435_() + 180));

        if (stall.stock.signum() > 0) {
            pose.m_85836_();
            pose.m_85837_(0, 1.17, 0);
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            client.m_91291_().m_269128_(stall.product, ItemDisplayContext.GROUND, light, overlay, pose, buffers, stall.m_58904_(), 0);
            pose.m_85849_();
        }

        pose.m_85836_();
        // Steps just past the block's side and turns 180 degrees so the icons and text face
        // outward.
        pose.m_85837_(0, 0, -0.501);
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        item(pose, buffers, stall.product, -0.21, 0.60, 0.25F, light, overlay, stall);
        // Prices are paged two at a time, advancing every 60 ticks; e.g. with 5 prices there are 3
        // pages and game time 150 gives page 2, start 4, showing only the fifth price.
        int start = stall.prices.isEmpty() ? 0 : (int) ((stall.m_58904_().m_46467_() / 60) % ((stall.prices.size() + 1) / 2)) * 2;
        // A lone price gets a larger icon at a fixed spot, and its count label gets a wider limit.
        boolean single = stall.prices.size() == 1;
        for (int i = 0; i < 2 && start + i < stall.prices.size(); i++) item(pose, buffers,
                stall.prices.get(start + i).item, single ? -0.20 : -0.28 + i * 0.36, 0.27, single ? 0.16F : 0.12F, light, overlay, stall);
        label(pose, buffers, text.name, 0.855, 0.0115F, 0xF1E5C8, light);
        pose.m_85836_();
        pose.m_85837_(0.16, 0, 0);
        // Quantity text is capped at 0.35 blocks wide as well as the 0.72 limit inside label().
        label(pose, buffers, text.quantity, 0.645, Math.min(0.01F, 0.35F / Math.max(1, text.quantity.width())), 0xF1E5C8, light);
        pose.m_85849_();
        for (int i = 0; i < 2 && start + i < stall.prices.size(); i++) {
            double x = single ? -0.20 : -0.28 + i * 0.36;
            Label count = text.cost(stall, start + i);
            pose.m_85836_();
            // Places each count to the right of its icon, 0.31 beside a lone price and 0.17 beside
            // either of a pair.
            pose.m_85837_(x + (single ? 0.31 : 0.17), 0, 0);
            label(pose, buffers, count, 0.305,
                    Math.min(single ? 0.01F : 0.007F, (single ? 0.32F : 0.17F) / Math.max(1, count.width())),
                    0xFFF0CF, light);
            pose.m_85849_();
        }
        // Closes the front-face frame, then the rotated base frame pushed before the floating
        // item.
        pose.m_85849_();
        pose.m_85849_();
    }

    private void label(PoseStack pose, MultiBufferSource buffers, Label text, double y, float size, int color, int light) {
        var font = Minecraft.m_91087_().f_91062_;
        // The size is only a ceiling: long text shrinks so it never exceeds 0.72 blocks, e.g.
        // width 144 gives at most 0.005 per unit.
        float scale = Math.min(size, 0.72F / Math.max(1, text.width()));
        pose.m_85836_();
        // The small z offset lifts the text off the face so it isn't hidden by the block's
        // surface.
        pose.m_85837_(0, y, 0.003);
        pose.m_85841_(scale, -scale, scale);
        // Negative Y scale above turns the text upright, and the -width/2 x start centres it on
        // the label's position.
        font.m_272191_(text.text(), -text.width() / 2F, 0, color, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }

    private void item(PoseStack pose, MultiBufferSource buffers, ItemStack item, double x, double y, float size, int light, int overlay,
                      TradingStallBlockEntity stall) {
        pose.m_85836_();
        pose.m_85837_(x, y, 0.005);
        // Depth is squashed to 0.025 so the fixed-display item lies nearly flat against the face.
        pose.m_85841_(size, size, 0.025F);
        Minecraft.m_91087_().m_91291_().m_269128_(item, ItemDisplayContext.FIXED, light, overlay, pose, buffers, stall.m_58904_(), 0);
        pose.m_85849_();
    }
}
