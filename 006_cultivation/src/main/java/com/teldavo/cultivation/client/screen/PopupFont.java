/*
 * A Font subclass for popups. It resolves glyphs through PopupFontResources, mapping the default
 * style font to a body resource and the "popup_title" id to a title resource. Every string,
 * Component and char-sequence draw overload ends in m_272191_, which hands the text to
 * PopupGlyphDraw.draw with no shadow. Width, trimming, wrapping and height use a StringSplitter
 * built on the same glyph lookup, so measured text matches the glyphs that are drawn.
 */
package com.teldavo.cultivation.client.screen;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;

/** 自带字形提交与文本拆分的弹窗字体。 */
final class PopupFont extends Font {
    /**
     * Each code point's width comes from the font set for the style's font id, through that
     * glyph's m_83827_ with the style's m_131154_ flag. Measurement therefore follows the same
     * remapped fonts as drawing.
     */
    private final StringSplitter localSplitter =
        new StringSplitter((code, style) -> f_92713_.apply(style.m_131192_()).m_243128_(code, false).m_83827_(style.m_131154_()));
    private static final ResourceLocation BODY = new ResourceLocation("teldavo_cultivation", "book_reference");
    PopupFont() { this(BODY, new ResourceLocation("teldavo_cultivation", "popup_title")); }
    PopupFont(ResourceLocation body, ResourceLocation title) {
        // Ids other than the default style font and "popup_title" pass to
        // PopupFontResources.resolve unchanged.
        super(id -> PopupFontResources.resolve(id.equals(Style.f_131100_) ? body : id.equals(new ResourceLocation("teldavo_cultivation", "popup_title")) ? title : id), false); }
    /**
     * The shadow argument is ignored in this overload and the others, since false is always passed
     * on.
     */
    @Override public int m_271703_(String s, float x, float y, int c, boolean shadow, Matrix4f m, MultiBufferSource buf, DisplayMode mode, int bg, int light) {
        return m_272191_(Component.m_237113_(s).m_7532_(), x, y, c, false, m, buf, mode, bg, light); }
    @Override public int m_272078_(String s, float x, float y, int c, boolean shadow, Matrix4f m, MultiBufferSource buf, DisplayMode mode, int bg, int light, boolean vanilla) {
        // When vanilla is false, the string goes through StringDecomposer.m_14346_ with
        // Style.f_131099_ instead of being wrapped as a literal Component.
        return m_272191_(vanilla ? Component.m_237113_(s).m_7532_() : sink -> StringDecomposer.m_14346_(s, Style.f_131099_, sink), x, y, c, false, m, buf, mode, bg, light); }
    @Override public int m_272077_(Component text, float x, float y, int c, boolean shadow, Matrix4f m, MultiBufferSource buf, DisplayMode mode, int bg, int light) {
        return m_272191_(text.m_7532_(), x, y, c, false, m, buf, mode, bg, light); }
    @Override public int m_272191_(FormattedCharSequence text, float x, float y, int c, boolean shadow, Matrix4f m, MultiBufferSource buf, DisplayMode mode, int bg, int light) {
        return PopupGlyphDraw.draw(this, text, x, y, c, m, buf, mode, bg, light); }
    @Override public StringSplitter m_92865_() { return localSplitter; }
    /**
     * This and the next two width methods convert the splitter's float width to int with
     * Mth.m_14167_.
     */
    @Override public int m_92895_(String text) { return Mth.m_14167_(localSplitter.m_92353_(text)); }
    @Override public int m_92852_(FormattedText text) { return Mth.m_14167_(localSplitter.m_92384_(text)); }
    @Override public int m_92724_(FormattedCharSequence text) { return Mth.m_14167_(localSplitter.m_92336_(text)); }
    @Override public String m_92834_(String text, int width) { return localSplitter.m_92410_(text, width, Style.f_131099_); }
    /**
     * When back is false this gives the same result as the two-argument m_92834_.
     */
    @Override public String m_92837_(String text, int width, boolean back) { return back ? localSplitter.m_92423_(text, width, Style.f_131099_) : m_92834_(text, width); }
    @Override public FormattedText m_92854_(FormattedText text, int width) { return localSplitter.m_92389_(text, width, Style.f_131099_); }
    /**
     * The splitter's wrapped lines go through Language.m_128107_().m_128112_ to become the
     * returned FormattedCharSequence list.
     */
    @Override public List<FormattedCharSequence> m_92923_(FormattedText text, int width) { return Language.m_128107_().m_128112_(localSplitter.m_92414_(text, width, Style.f_131099_)); }
    /**
     * The height is 9 per wrapped line: text that wraps into 3 lines at the given width reports
     * 27.
     */
    @Override public int m_92920_(String text, int width) { return 9 * localSplitter.m_92432_(text, width, Style.f_131099_).size(); }
    @Override public int m_239133_(FormattedText text, int width) { return 9 * localSplitter.m_92414_(text, width, Style.f_131099_).size(); }
}
