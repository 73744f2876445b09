/*
 * Lays out and draws the realm gate's container screen, and on request overlays a build guide
 * beside it. The init pass adds a close button, a guide toggle and an enable button; clicking the
 * enable button sends button id 0 for this menu to the server. Each background pass re-reads the
 * menu's core to pick the hint text, the enable label and whether the button can be pressed, so
 * nothing in the screen caches gate state. The guide flag is flipped by its button and cleared by
 * the next click anywhere.
 */
package com.teldavo.cultivation.client.realmgate;

import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.tower.TowerClaimGates;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class RealmGateScreen extends AbstractContainerScreen<RealmGateMenu> {
    private PopupButton toggle;
    /**
     * Whether the guide panel is open; when true it is drawn on every frame and it swallows the
     * next mouse click.
     */
    private boolean guide;

    public RealmGateScreen(RealmGateMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Sets the panel size to 248 by 244, which the panel drawing and all the fixed button and
        // text offsets below are laid out against.
        f_97726_=248;f_97727_=244;
    }

    @Override protected void m_7856_(){
        super.m_7856_();
        m_142416_(PopupButton.close(f_97735_+226,f_97736_+6,b->m_7379_()));
        toggle=m_142416_(new PopupButton(f_97735_+144,f_97736_+100,88,22,
                RealmGateCore.text("enable"),b->f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,0)));
        m_142416_(new PopupButton(f_97735_+16,f_97736_+100,116,22,RealmGateCore.text("guide"),b->guide=!guide));
    }

    @Override protected void m_7286_(GuiGraphics g,float partial,int mx,int my){
        UnifiedPopupStyle.panel(g,f_97735_,f_97736_,f_97726_,f_97727_);
        UnifiedPopupStyle.header(g,f_96547_,f_96539_,f_97735_,f_97736_,f_97726_);
        // Each slot gets a 18x18 dark border with a 16x16 light fill drawn one pixel inside it,
        // framing the item area.
        for(Slot slot:f_97732_.f_38839_){g.m_280509_(f_97735_+slot.f_40220_-1,f_97736_+slot.f_40221_-1,f_97735_+slot.f_40220_+17,f_97736_+slot.f_40221_+17,0xff87969c);
            g.m_280509_(f_97735_+slot.f_40220_,f_97736_+slot.f_40221_,f_97735_+slot.f_40220_+16,f_97736_+slot.f_40221_+16,0xffdae2e1);}
        Font f=UnifiedPopupStyle.bodyFont();
        g.m_280614_(f,RealmGateCore.text("slot"),f_97735_+53,f_97736_+42,0xff2f4863,false);
        g.m_280614_(f,f_97732_.core.statusText(),f_97735_+53,f_97736_+58,0xff607385,false);
        // Picks the hint: a generated gate shows return_hint, otherwise an origin value of 4 shows
        // invasion_hint, and anything else falls back to insert_hint.
        String key=f_97732_.core.generated()?"return_hint":f_97732_.core.origin()==4?"invasion_hint":"insert_hint";
        // Wraps the hint to 216 pixels and steps 10 pixels per line, starting 77 pixels below the
        // panel top.
        int y=f_97736_+77;for(FormattedCharSequence line:f.m_92923_(RealmGateCore.text(key),216)){g.m_280649_(f,line,f_97735_+16,y,0xff607385,false);y+=10;}
        // Recomputed every frame, so the button greys out as soon as the menu stops letting the
        // local player edit.
        toggle.f_93623_=f_97732_.editable(f_96541_.f_91074_);
        toggle.m_93666_(RealmGateCore.text(f_97732_.core.enabled?"disable":"enable"));
        // The walking hint switches to the tower variant when the item in core inventory slot 0
        // counts as a tower origin.
        g.m_280614_(f,RealmGateCore.text(TowerClaimGates.isTowerOrigin(f_97732_.core.inventory.m_8020_(0))?"tower_walk_hint":"walk_hint"),f_97735_+16,f_97736_+132,0xff607385,false);
        g.m_280614_(f,f_169604_,f_97735_+43,f_97736_+149,0xff2f4863,false);
    }
    /**
     * Left empty so the default labels are not drawn, because the background pass already draws
     * its own text.
     */
    @Override protected void m_280003_(GuiGraphics g,int mx,int my){}
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){m_280273_(g);super.m_88315_(g,mx,my,partial);m_280072_(g,mx,my);
        // The guide panel sits 160 pixels left of the screen panel; if that would start left of x
        // 4 it moves to 20 pixels inside the panel instead, so with a panel at x 100 it is drawn
        // at 120, not -60.
        if(guide){int gx=f_97735_-160,gy=f_97736_+10;if(gx<4)gx=f_97735_+20;UnifiedPopupStyle.panel(g,gx,gy,150,224);
            g.m_280614_(f_96547_,RealmGateCore.text("diagram"),gx+10,gy+10,0xff2f4863,false);
            // Draws a 5 by 5 grid, 10 pixels per cell with z rising upward, filling only the outer
            // columns and the top and bottom rows, so 16 cells form a hollow frame.
            for(int x=-2;x<=2;x++)for(int z=0;z<5;z++){
                boolean solid=Math.abs(x)==2||z==0||z==4;if(solid)g.m_280509_(gx+68+x*10,gy+88-z*10,gx+77+x*10,gy+97-z*10,0xff536d7a);}
            // Recolours the bottom-centre cell (x 0, z 0) over its frame colour so it stands out.
            g.m_280509_(gx+68,gy+88,gx+77,gy+97,0xff25b9bd);
            int y=gy+130;for(FormattedCharSequence l:f_96547_.m_92923_(RealmGateCore.text("build_hint"),130)){g.m_280649_(f_96547_,l,gx+10,y,0xff2f4863,false);y+=10;}
        }
    }
    /**
     * While the guide is open any click closes it and is consumed, so buttons underneath do not
     * fire on the same click.
     */
    @Override public boolean m_6375_(double x,double y,int b){if(guide){guide=false;return true;}return super.m_6375_(x,y,b);}
}
