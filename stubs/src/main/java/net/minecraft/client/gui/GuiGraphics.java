// Stand-in for Minecraft's GuiGraphics: the GUI drawing context (pose stack, buffer source, scissor); drawing calls do nothing.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;
import java.util.Optional;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.network.chat.FormattedText;
import com.mojang.datafixers.util.Either;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** guiWidth: the window width in GUI units */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** guiHeight: the window height in GUI units */
    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush: ends the pending batches */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** renderItem(stack, x, y) */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** fill(x1, y1, x2, y2, argb) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** enableScissor(x1, y1, x2, y2) */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /** disableScissor */
    public void m_280618_() {
        scissors.pop();
    }

    /** drawString(font, text, x, y, color, shadow): returns the x after the text */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** renderComponentTooltip(font, lines, mouseX, mouseY) */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
    }

    /** Forge: draws a tooltip of text lines and images for an item */
    public void renderComponentTooltipFromElements(Font font, List<Either<FormattedText, TooltipComponent>> elements,
            int mouseX, int mouseY, ItemStack stack) {
    }

    /** Forge: draws a tooltip of text lines for an item */
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY,
            ItemStack stack) {
    }

    /** Forge: draws an item's tooltip (text lines and an optional image) */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
            int mouseX, int mouseY) {
    }

    /** drawString(font, sequence, x, y, color, shadow): returns the x after the text */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    /** fillGradient(x1, y1, x2, y2, colorFrom, colorTo): a vertical gradient fill; nothing is drawn here */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** drawString(font, text, x, y, color, shadow) for a plain string: returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    /** blit: draws a width x height region of the texture (scaled from the given source size); the stand-in draws nothing */
    public void m_280411_(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height,
            int u, int v, int srcWidth, int srcHeight, int textureWidth, int textureHeight) {
    }

    /** blit: draws a width x height region of the texture from a float texture offset; the stand-in draws nothing */
    public void m_280411_(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height,
            float u, float v, int srcWidth, int srcHeight, int textureWidth, int textureHeight) {
    }
}
