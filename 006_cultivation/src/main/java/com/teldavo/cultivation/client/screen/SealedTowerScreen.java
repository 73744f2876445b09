/*
 * Shows a popup describing one sealed tower floor, built from a tag sent by the server, with
 * paging and a confirm action. The constructor turns the tag into text rows once. Init sizes the
 * popup to the window, derives how many rows fit on a page, clamps the current page and rebuilds
 * the buttons. Render draws the current page, shortens rows that are too wide and shows the full
 * row as a tooltip on hover. Confirm sends the tag's Nonce back, if there is one, and closes.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SealedTowerConfirmPacket;
import com.teldavo.cultivation.util.AttributeDisplayFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SealedTowerScreen extends StyledPopupScreen {
  /**
   * Kept for the confirm button, which reads the Nonce and Ready entries from it.
   */
  private final CompoundTag data;

  public static void receive(CompoundTag data) { Minecraft.m_91087_().m_91152_(new SealedTowerScreen(data)); }
  private final List<Component> rows = new ArrayList<>(); private int left,top,width,height,page,pageSize;

  public SealedTowerScreen(CompoundTag data) { super(Component.m_237110_("sealed_tower.teldavo_cultivation.title", data.m_128451_("Floor"))); this.data = data.m_6426_();
    // Name holds a serialized component; a row is added only when it parses to non-null.
    MutableComponent name = Component.Serializer.m_130701_(data.m_128461_("Name")); if (name != null) rows.add(name);
    // Stage is clamped to 0..3 before indexing the sub-stages, e.g. 7 gives index 3 and -2 gives
    // index 0.
    rows.add(Component.m_237110_("sealed_tower.teldavo_cultivation.realm", Realm.byId(data.m_128461_("Realm")).displayName(), Component.m_237115_("sub_stage.teldavo_cultivation." + SubStage.values()[Math.max(0, Math.min(3, data.m_128451_("Stage")))].name().toLowerCase(Locale.ROOT))));
    for (String id : List.of("Health","Qi","Attack","Defense")) rows.add(Component.m_237110_("sealed_tower.teldavo_cultivation." + id.toLowerCase(Locale.ROOT), AttributeDisplayFormat.rate(data.m_128459_(id))));
    // One row per Zhenyuan entry, with the translation key suffixed by its index.
    int[] zhenyuan = data.m_128465_("Zhenyuan"); for (int i=0;i<zhenyuan.length;i++) rows.add(Component.m_237110_("sealed_tower.teldavo_cultivation.attr" + i, zhenyuan[i]));
    // Type 10 selects compound entries; each row pairs a translated name with its formatted value.
    ListTag attributes = data.m_128437_("Attributes", 10); for (int i=0;i<attributes.size();i++){ CompoundTag attr=attributes.m_128728_(i); rows.add(Component.m_237115_(attr.m_128461_("Name")).m_130946_(": " + AttributeDisplayFormat.rate(attr.m_128459_("Value")))); }
    rows.add(Component.m_237110_("sealed_tower.teldavo_cultivation.cooldown", data.m_128454_("Cooldown")));
  }

  /**
   * The popup is at most 320x244 and shrinks to leave an 8px margin on small windows. At full
   * height (244-100)/14 gives 10 rows per page. After a resize the page is clamped to the last
   * page that exists, e.g. 25 rows give a last index of 2.
   */
  @Override protected void m_7856_() { super.m_7856_(); width=Math.min(320,this.f_96543_-16); height=Math.min(244,this.f_96544_-16); left=(this.f_96543_-width)/2; top=(this.f_96544_-height)/2; pageSize=Math.max(1,(height-100)/14); page=Math.min(page,Math.max(0,(rows.size()-1)/pageSize)); addClose(left,top,width);
    this.m_142416_(PopupButton.secondary(Component.m_237115_("sealed_tower.teldavo_cultivation.cancel"), button -> this.m_7379_()).bounds(left+10,top+height-28,(width-26)/2,20).build());
    // Confirm is active only when Ready is set.
    Button confirm=this.m_142416_(PopupButton.primary(Component.m_237115_("sealed_tower.teldavo_cultivation.confirm"), b -> { if (data.m_128403_("Nonce")) ModNetwork.TAOTIE_CHANNEL.sendToServer(new SealedTowerConfirmPacket(data.m_128342_("Nonce"))); this.m_7379_(); }).bounds(left+16+(width-26)/2,top+height-28,(width-26)/2,20).build()); confirm.f_93623_=data.m_128471_("Ready");
    // The page arrows change the page and rebuild the widgets, so both arrows' active states and
    // the page label are recomputed.
    Button prev=this.m_142416_(PopupButton.secondary(Component.m_237113_("<"), b -> { page--; this.m_232761_(); }).bounds(left+10,top+height-53,34,18).build()); prev.f_93623_=page>0;
    // Enabled while rows remain past this page, e.g. page 1 with size 10 and 25 rows: 20 < 25.
    Button next=this.m_142416_(PopupButton.secondary(Component.m_237113_(">"), b -> { page++; this.m_232761_(); }).bounds(left+width-44,top+height-53,34,18).build()); next.f_93623_=(page+1)*pageSize<rows.size(); }

  @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial) { this.m_280273_(g); popup(g,left,top,width,height); Component hover=null;
    // Rows are 14px apart from top+30; a row wider than width-24 is cut to width-34 plus an
    // ellipsis, and hovering its line area captures the full row.
    for (int i=0;i<pageSize&&page*pageSize+i<rows.size();i++){ Component row=rows.get(page*pageSize+i); int y=top+30+i*14; String text=row.getString(); boolean clipped=this.f_96547_.m_92895_(text)>width-24; g.m_280056_(this.f_96547_, clipped ? this.f_96547_.m_92834_(text,width-34)+"..." : text,left+12,y,0xFF2F4863,false); if(clipped&&mx>=left+10&&mx<left+width-10&&my>=y&&my<y+14)hover=row; }
    // The page total is a ceiling division. The tooltip is drawn after the widgets so it appears
    // on top.
    g.m_280614_(this.f_96547_,Component.m_237113_((page+1)+" / "+((rows.size()+pageSize-1)/pageSize)),left+width/2-15,top+height-48,0xFF607385,false); super.m_88315_(g,mx,my,partial); if(hover!=null) g.m_280557_(Minecraft.m_91087_().f_91062_,hover,mx,my); }
  /**
   * Returns false, so the game keeps running while the popup is open.
   */
  @Override public boolean m_7043_() { return false; }
}
