// Stand-in for Forge's RenderTooltipEvent: GatherComponents lets handlers edit an item tooltip's lines before it is drawn.
package net.minecraftforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** the item the tooltip is for (empty when it is not an item's) */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The tooltip's lines and images, editable in place. */
    @Cancelable
    public static class GatherComponents extends RenderTooltipEvent {
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;

        public GatherComponents(ItemStack itemStack, List<Either<FormattedText, TooltipComponent>> tooltipElements) {
            super(itemStack);
            this.tooltipElements = tooltipElements;
        }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
            return tooltipElements;
        }
    }

    /** Before a tooltip is drawn: handlers may change its font, or cancel it. */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        private net.minecraft.client.gui.Font font;

        public Pre(ItemStack itemStack, net.minecraft.client.gui.Font font) {
            super(itemStack);
            this.font = font;
        }

        public net.minecraft.client.gui.Font getFont() {
            return font;
        }

        public void setFont(net.minecraft.client.gui.Font font) {
            this.font = font;
        }
    }
}
