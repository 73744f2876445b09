/*
 * Lets the player edit a banner's text, limited to 16 characters in the box, while previewing it
 * as a vertical column of glyphs on a banner image. The UUID token given at construction is sent
 * back with the typed text in a BannerEditPacket when Done is pressed, while Cancel closes without
 * sending anything. The preview runs sanitize on every frame, so it shows the text as sanitize
 * leaves it. The screen does not pause the game.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;
import com.teldavo.cultivation.network.BannerEditPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BannerEditScreen extends Screen {
   private final UUID token;
   private final String initial;
   private EditBox input;

   public BannerEditScreen(UUID token, String initial) {
      super(Component.m_237115_("screen.teldavo_cultivation.banner.title"));
      this.token = token;
      this.initial = initial;
   }

   protected void m_7856_() {
      int x = this.f_96543_ / 2 - 140;
      int y = this.f_96544_ / 2 - 90;
      // init runs again on resize, so the text already typed is carried over, and only the first
      // build uses the initial value.
      String previous = this.input == null ? this.initial : this.input.m_94155_();
      this.input = new EditBox(this.f_96547_, x + 104, y + 62, 158, 22, Component.m_237115_("screen.teldavo_cultivation.banner.text"));
      this.input.m_94199_(16);
      this.input.m_94144_(previous);
      this.m_142416_(this.input);
      this.m_264313_(this.input);
      this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> {
         ModNetwork.CHANNEL.sendToServer(new BannerEditPacket(this.token, this.input.m_94155_()));
         this.m_7379_();
      }).m_252987_(x + 104, y + 135, 76, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> {
         this.m_7379_();
      }).m_252987_(x + 186, y + 135, 76, 20).m_253136_());
   }

   public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float tick) {
      this.m_280273_(g);
      int x = this.f_96543_ / 2 - 140;
      int y = this.f_96544_ / 2 - 90;
      // Three nested fills, inset by 3 and 7 pixels, form the frame.
      g.m_280509_(x, y, x + 280, y + 180, -7640767);
      g.m_280509_(x + 3, y + 3, x + 277, y + 177, -13359841);
      g.m_280509_(x + 7, y + 7, x + 273, y + 173, -11979478);
      g.m_280614_(this.f_96547_, this.f_96539_, x + 104, y + 20, 16771005, false);
      String text = QingqiuBannerBlockEntity.sanitize(this.input.m_94155_());
      // An empty sanitized result shows the print texture, and any text switches to the blank
      // texture with the glyphs drawn on top.
      ResourceLocation texture = new ResourceLocation("teldavo_cultivation", "textures/block/qingqiu_banner_" + (text.isEmpty() ? "print" : "blank") + ".png");
      g.m_280163_(texture, x + 16, y + 28, 0.0F, 0.0F, 76, 114, 76, 114);
      if (!text.isEmpty()) {
         // Splitting by code points keeps a surrogate pair together as one glyph.
         List<String> glyphs = text.codePoints().mapToObj((codePoint) -> {
            return new String(Character.toChars(codePoint));
         }).toList();
         // The scale fits the column into 88 units, capped at 2.5. Two glyphs give 4.4, which is
         // capped to 2.5, while four give 2.2, so the column is 88 tall and, centred on y + 85,
         // runs from y + 41.
         float size = Math.min(2.5F, 88.0F / (glyphs.size() * 10));
         g.m_280168_().m_85836_();
         g.m_280168_().m_252880_(x + 54, y + 85 - glyphs.size() * 10 * size / 2.0F, 0.0F);
         g.m_280168_().m_85841_(size, size, 1.0F);

         for(int i = 0; i < glyphs.size(); ++i) {
            // Each glyph is centred on x + 54 by shifting it left by half its own width in scaled
            // units, with rows 10 units apart.
            g.m_280056_(this.f_96547_, glyphs.get(i), -this.f_96547_.m_92895_(glyphs.get(i)) / 2, i * 10, 3484970, false);
         }

         g.m_280168_().m_85849_();
      }

      g.m_280614_(this.f_96547_, Component.m_237115_("screen.teldavo_cultivation.banner.text"), x + 104, y + 47, 14271653, false);
      g.m_280554_(this.f_96547_, Component.m_237115_("screen.teldavo_cultivation.banner.hint"), x + 104, y + 96, 158, 13613984);
      super.m_88315_(g, mouseX, mouseY, tick);
   }

   public boolean m_7043_() {
      return false;
   }
}
