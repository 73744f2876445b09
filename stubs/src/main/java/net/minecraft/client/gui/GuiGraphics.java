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

    /** renderTooltip(font, lines, mouseX, mouseY): draws nothing here */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    /** renderTooltip(font, lines, image, mouseX, mouseY): draws nothing here */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
    }

    /** renderTooltip(font, text, mouseX, mouseY): draws nothing here */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    /** renderTooltip(font, stack, mouseX, mouseY): the item's tooltip; draws nothing here */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    /** renderItemDecorations(font, stack, x, y): count and damage bar; draws nothing here */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    /** drawCenteredString(font, text, centerX, y, color): draws nothing here */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    /** drawCenteredString(font, string, centerX, y, color): draws nothing here */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    /** drawWordWrap(font, text, x, y, width, color): draws nothing here */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
    }

    /** renderOutline(x, y, width, height, color): draws nothing here */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** pose (readable name) */
    public PoseStack pose() {
        return m_280168_();
    }

    /** renderItem (readable name) */
    public void renderItem(ItemStack stack, int x, int y) {
        m_280480_(stack, x, y);
    }

    /** fill (readable name) */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    /** drawString (readable name) */
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280614_(font, text, x, y, color, shadow);
    }

    /** drawString (readable name, plain string) */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    /** drawCenteredString (readable name) */
    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        m_280653_(font, text, centerX, y, color);
    }

    /** renderTooltip (readable name): lines of text */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        m_280245_(font, lines, mouseX, mouseY);
    }

    /** renderTooltip (readable name): an item's tooltip */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280153_(font, stack, mouseX, mouseY);
    }

    /** blit(texture, x, y, u, v, width, height): draws part of a 256x256 texture (nothing is drawn here) */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    /** renderFakeItem(stack, x, y): an item icon without its count; draws nothing here */
    public void m_280203_(ItemStack stack, int x, int y) {
    }

    /** setColor(r, g, b, a): the tint of what is drawn next */
    public void m_280246_(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** drawString(font, sequence, x, y, color) with a shadow: returns the x after the text */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    /** blit(texture, x, y, blitOffset, u, v, width, height, textureWidth, textureHeight): draws nothing here */
    public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }
}
