/*
 * Draws an active stall's product and its price list on the block, and skips stalls with an empty
 * product. After turning to match the block's facing, it floats the product above the stall while
 * stock is positive. On the front face it draws the product icon, up to two price items, and name,
 * quantity and cost labels. With three or more prices, the two visible prices change every 60 game
 * ticks. Shaped labels are cached for each stall and rebuilt when the stall's tracked fields or
 * the client language change.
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
    /** A shaped text label caches its visual order and string width, avoiding redundant glyph reshaping. */
    private record Label(FormattedCharSequence text, int width) {}
    private static Label prepare(Component text) {
        FormattedCharSequence shaped = text.m_7532_();
        return new Label(shaped, Minecraft.m_91087_().f_91062_.m_92724_(shaped));
    }

    /**
     * Holds the stall values the labels were built from, so matches can tell when the labels are
     * out of date.
     */
    private static final class DisplayText {
        final int revision;
        final int priceCount;
        final int saleAmount;
        final ItemStack product;
        final BigInteger stock;
        final String language;
        final Label name;
        final Label quantity;
        final Label[] costs;

        DisplayText(TradingStallBlockEntity stall, String language) {
            this.revision = stall.revision;
            this.priceCount = stall.prices.size();
            this.saleAmount = stall.saleAmount;
            this.product = stall.product;
            this.stock = stall.stock;
            this.language = language;
            // The name and quantity labels are built right away; cost labels are built only when
            // first drawn.
            this.name = prepare(stall.product.m_41786_());
            this.quantity = prepare(Component.m_237113_("x" + stall.saleAmount + " (" + stock + ")"));
            this.costs = new Label[priceCount];
        }

        boolean matches(TradingStallBlockEntity stall, String language) {
            // The product is compared by reference, so a new ItemStack object causes a rebuild
            // even if it is equal. Price entries are covered only by revision and list size.
            return revision == stall.revision && saleAmount == stall.saleAmount && product == stall.product
                    && stock.equals(stall.stock) && priceCount == stall.prices.size()
                    && this.language.equals(language);
        }

        /**
         * The index must be below priceCount, since the array was sized when the object was built.
         */
        Label cost(TradingStallBlockEntity stall, int index) {
            if (costs[index] == null) {
                costs[index] = prepare(Component.m_237113_("x " + stall.prices.get(index).count));
            }
            return costs[index];
        }
    }

    /**
     * Weak keys let an entry be dropped once the stall object is no longer reachable anywhere
     * else.
     */
    private final Map<TradingStallBlockEntity, DisplayText> textCache = new WeakHashMap<>();

    public TradingStallRenderer(BlockEntityRendererProvider.Context context) {
    }

    private DisplayText text(TradingStallBlockEntity stall) {
        // The language code is part of the match, so switching language reshapes every label.
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        DisplayText text = textCache.get(stall);
        if (text == null || !text.matches(stall, language)) {
            text = new DisplayText(stall, language);
            textCache.put(stall, text);
        }
        return text;
    }

    @Override
    public void m_6922_(TradingStallBlockEntity stall, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        if (stall.product.m_41619_() || !stall.active) return;
        Minecraft client = Minecraft.m_91087_();
        DisplayText text = text(stall);
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turns the stall so its front faces out, using the angle read from the block state's
        // f_54117_ value plus 180 degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_(-stall.m_58900_().m_61143_(TradingStallBlock.f_54117_).m_122435_() + 180.0F));
        // The floating product appears only while stock is above zero.
        if (stall.stock.signum() > 0) {
            pose.m_85836_();
            pose.m_85837_(0.0, 1.17, 0.0);
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            client.m_91291_().m_269128_(stall.product, ItemDisplayContext.GROUND, light, overlay,
                    pose, buffer, stall.m_58904_(), 0);
            pose.m_85849_();
        }
        pose.m_85836_();
        // Moving just over half a block places the catalog a little in front of the face rather
        // than on it.
        pose.m_85837_(0.0, 0.0, -0.5010);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        item(pose, buffer, stall.product, -0.24, 0.600, 0.22F, light, overlay, stall);
        // Two prices make up a page. With 5 prices there are (5 + 1) / 2 = 3 pages, so the first
        // visible index goes 0, 2, 4, 0… every 60 ticks. The empty check avoids taking the
        // remainder of zero pages.
        int visiblePage = stall.prices.isEmpty() ? 0 :
                (int) ((stall.m_58904_().m_46467_() / 60) % ((stall.prices.size() + 1) / 2)) * 2;
        // A single price gets a larger item and wider label space.
        boolean wideCatalog = stall.prices.size() == 1;
        for (int visibleOffer = 0; visibleOffer < 2 && visiblePage + visibleOffer < stall.prices.size(); visibleOffer++) {
            // Two prices go in columns at x = -0.28 and 0.08, and a single price is placed at
            // -0.20.
            double left = wideCatalog ? -0.20 : -0.28 + visibleOffer * 0.36;
            item(pose, buffer, stall.prices.get(visiblePage + visibleOffer).item,
                    left, 0.270, wideCatalog ? 0.16F : 0.12F, light, overlay, stall);
        }
        label(pose, buffer, text.name, 0.855, 0.0115F, 0xF1E5C8, light);
        pose.m_85836_();
        pose.m_85837_(0.17, 0.0, 0.0);
        // The quantity scale is capped so the text spans at most 0.46 units; a width of 92 gives
        // 0.46 / 92 = 0.005.
        label(pose, buffer, text.quantity, 0.645, Math.min(0.0100F, 0.46F / Math.max(1, text.quantity.width())),
                0xF1E5C8, light);
        pose.m_85849_();
        for (int visibleOffer = 0; visibleOffer < 2 && visiblePage + visibleOffer < stall.prices.size(); visibleOffer++) {
            double left = wideCatalog ? -0.20 : -0.28 + visibleOffer * 0.36;
            Label cost = text.cost(stall, visiblePage + visibleOffer);
            pose.m_85836_();
            pose.m_85837_(left + (wideCatalog ? 0.31 : 0.17), 0.0, 0.0);
            label(pose, buffer, cost, 0.305, Math.min(wideCatalog ? 0.0100F : 0.0070F,
                    (wideCatalog ? 0.32F : 0.17F) / Math.max(1, cost.width())), 0xFFF0CF, light);
            pose.m_85849_();
        }
        // These two pops match the pushes made before the facing rotation and before the
        // front-face offset.
        pose.m_85849_();
        pose.m_85849_();
    }

    private void label(PoseStack pose, MultiBufferSource buffer, Label text,
            double y, float scale, int color, int light) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Caps every label at 0.72 units wide. Math.max(1, …) avoids dividing by zero for empty
        // text.
        float fittedScale = Math.min(scale, 0.72F / Math.max(1, text.width()));
        pose.m_85836_();
        pose.m_85837_(0.0, y, 0.003);
        pose.m_85841_(fittedScale, -fittedScale, fittedScale);
        // Starting at minus half the width centres the text on the current origin.
        font.m_272191_(text.text(), -text.width() / 2.0F, 0.0F, color, false, pose.m_85850_().m_252922_(),
                buffer, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }

    private void item(PoseStack pose, MultiBufferSource buffer, ItemStack item, double x, double y,
            float scale, int light, int overlay, TradingStallBlockEntity stall) {
        pose.m_85836_();
        pose.m_85837_(x, y, 0.005);
        // The small Z factor flattens the item so it lies almost flat against the face.
        pose.m_85841_(scale, scale, 0.025F);
        Minecraft.m_91087_().m_91291_().m_269128_(item, ItemDisplayContext.FIXED, light,
                overlay, pose, buffer, stall.m_58904_(), 0);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() { return 32; }
}
