/*
 * Shows the confirmation popup for leaving a sect, transferring leadership or dissolving it,
 * opened either from the sect overview or from a sect core screen. Waiting state and results come
 * from whichever parent opened it. Confirm calls that parent's request method, and tick() rebuilds
 * the popup once the parent stops waiting. A transfer first lists successor candidates in pages of
 * six, then shows the confirm body for the chosen one. For a core parent, acceptCoreSnapshot()
 * swaps in a fresh core screen from each matching server snapshot.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** 宗门总览内的移交、退出与解散确认。 */
final class SectLeadershipPopup extends StyledPopupScreen {
    /**
     * This is null when the popup was opened from a core screen.
     */
    final SectScreen parent;
    private SectCoreScreen coreParent;
    private String coreResult = "";
    private final String action;
    private CompoundTag selected;
    /**
     * resultY and panelHeight are recomputed in init for the non-transfer layouts; transfer keeps
     * 480x340 with the result at y 260.
     */
    private int page, panelWidth = 480, panelHeight = 340, resultY = 260;
    private float scale, left, top;
    private boolean wasWaiting;

    SectLeadershipPopup(SectScreen parent, String action) {
        super(action.equals("leave")?leaveText("confirm.title"):tr(action.equals("transfer")?"transfer":"dissolve")); this.parent=parent; this.action=action;
    }

    /**
     * Opening from a core screen always means dissolve, with no overview parent.
     */
    SectLeadershipPopup(SectCoreScreen parent) {
        this((SectScreen)null, "dissolve"); coreParent=parent;
    }

    boolean leaving() { return action.equals("leave"); }

    private static Component leaveText(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.sect.leave."+key);
    }

    /**
     * Waiting is read from the leave state, the core screen's edit wait or the overview, depending
     * on how the popup was opened.
     */
    private boolean waiting() {
        return leaving()?parent.leaveWaiting():coreParent==null?parent.waiting():coreParent.waitingForEdit();
    }

    private String result() {
        return coreParent==null?parent.result():coreResult;
    }

    /**
     * The snapshot is taken only when it is for this popup's core position; returning false leaves
     * it for other handlers.
     */
    boolean acceptCoreSnapshot(CompoundTag snapshot) {
        if (coreParent==null || !coreParent.corePos().equals(BlockPos.m_122022_(snapshot.m_128454_("Pos")))) return false;
        coreResult=snapshot.m_128461_("Result");
        // A dissolved sect has no core screen to return to, so every screen is closed.
        if (coreResult.equals("dissolved")) { Minecraft.m_91087_().m_91152_(null); return true; }
        // The new core screen is initialised at this popup's size so it can draw behind the popup
        // or take over on cancel; wasWaiting is cleared because the reply has arrived.
        coreParent=new SectCoreScreen(snapshot); coreParent.m_6575_(Minecraft.m_91087_(), f_96543_, f_96544_); wasWaiting=false; m_232761_();
        return true;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_dashboard.leadership."+key, args);
    }

    private List<CompoundTag> choices() {
        // Type 10 is the NBT compound tag id, so only compound entries are read.
        return parent.dashboard().m_128437_("Successors327",10).stream().map(t->(CompoundTag)t).toList();
    }

    private void button(int x, int y, int width, Component text, Runnable run, boolean enabled) {
        PopupButton button=PopupButton.primary(text,b->run.run()).bounds(x,y,width,22).build();
        button.f_93623_=enabled;
        m_142416_(button);
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // The compact layout grows with its text: the body starts at y 36 with 13-pixel lines, the
        // result starts 10 below it, and 52 more leaves room for the buttons. A 5-line body gives
        // 101 and a result at 111; a 2-line result makes the panel 189 high.
        if (compact()) { panelWidth=320; int bodyBottom=36+f_96547_.m_92923_(body(),panelWidth-36).size()*13; resultY=bodyBottom+10; int contentBottom=resultText().getString().isEmpty()?bodyBottom:resultY+f_96547_.m_92923_(resultText(),panelWidth-36).size()*13; panelHeight=contentBottom+52; }
        // The smaller of the two scales is used, so a short compact panel is never drawn larger
        // than the 640x386 base would allow.
        scale=Math.min(SectPopupLayout.scale(640,386),SectPopupLayout.scale(panelWidth,panelHeight)); left=SectPopupLayout.left(panelWidth,scale); top=SectPopupLayout.top(panelHeight,scale); addClose(0,0,panelWidth);
        boolean picking=action.equals("transfer")&&selected==null;
        if (picking) {
            // The page count rounds up with a minimum of one, and the page is clamped if the list
            // shrank. Thirteen candidates give (13+5)/6 = 3 pages, and the last page shows only
            // index 12.
            List<CompoundTag> rows=choices(); int pages=Math.max(1,(rows.size()+5)/6); page=Math.min(page,pages-1);
            // Choosing copies the row and rebuilds, which switches to the confirm view for that
            // successor.
            for(int i=page*6;i<Math.min(rows.size(),page*6+6);i++){CompoundTag row=rows.get(i); Component text=tr("candidate",StoredNameResolver.display(row.m_128461_("Name")),SectRole.byId(row.m_128461_("Role")).displayName()); button(18,66+i%6*29,444,text,()->{selected=row.m_6426_();m_232761_();},!parent.waiting());}
            button(18,252,104,Component.m_237115_("gui.back"),()->{page--;m_232761_();},page>0); button(132,252,104,Component.m_237115_("gui.proceed"),()->{page++;m_232761_();},page+1<pages);
        } else { button(panelWidth-244,panelHeight-38,112,leaving()?leaveText("confirm"):tr("confirm"),()->{if(leaving())parent.requestLeave(); else if(coreParent!=null)coreParent.send("dissolve"); else parent.requestDashboard(action,selected==null?"":selected.m_128342_("Uuid").toString()); wasWaiting=true; m_232761_();},!waiting()&&(!leaving()||parent.canRequestLeave())); }
        // Cancel returns to the parent without sending anything.
        m_142416_(PopupButton.secondary(leaving()?leaveText("cancel"):tr("cancel"),b->m_7379_()).bounds(panelWidth-122,panelHeight-38,104,22).build());
    }

    /**
     * Unless a transfer has just completed, the choice is cleared, which sends a transfer back to
     * the candidate list.
     */
    void updated() {
        if (!leaving()&&parent.result().equals("transferred")) { m_7379_(); return; }
        selected=null; m_232761_();
    }

    /**
     * Forwards the tick so the parent's own per-tick logic keeps running while the popup covers
     * it, then rebuilds once the wait started by confirm ends so the button comes back.
     */
    @Override
    public void m_86600_() { if(coreParent!=null)coreParent.m_86600_(); else parent.m_86600_(); if(wasWaiting&&!waiting()){wasWaiting=false;m_232761_();} }

    private void wrapped(GuiGraphics g, Component text, int y, int color) {
        for(FormattedCharSequence line:f_96547_.m_92923_(text,panelWidth-36)){g.m_280649_(f_96547_,line,18,y,color,false);y+=13;}
    }

    private boolean compact() { return !action.equals("transfer"); }

    private Component body() {
        if (leaving()) { MutableComponent text=SectNameGenerator.display(parent.snapshot().m_128461_("sectName")).m_6881_().m_130946_("\n").m_7220_(leaveText("confirm.body")); for(String key:List.of("role","contribution","warehouse","tasks")) text.m_130946_("\n").m_7220_(leaveText("consequence."+key)); return text; }
        // The transfer branch reads selected, which only happens after a candidate is chosen,
        // since render and init check picking first.
        return action.equals("transfer")?tr("transfer_body",StoredNameResolver.display(selected.m_128461_("Name"))):tr(action.equals("leave_only")?"alone_body":"dissolve_body");
    }

    private Component resultText() {
        if (leaving()) return parent.leaveResult();
        if (result().isBlank()||result().equals("view")) return Component.m_237119_();
        // Core results use sect_core keys, except leadership_busy, denied and stale, which share
        // the dashboard's keys.
        return Component.m_237115_(coreParent!=null&&!List.of("leadership_busy","denied","stale").contains(result())?"sect_core.result_"+result():"sect_dashboard.result."+result());
    }

    @Override
    public void m_88315_(GuiGraphics g,int mx,int my,float dt){
        // The picking view shows the choose/empty prompt in place of the body; results are drawn
        // in a reddish colour at resultY.
        m_280273_(g); int x=(int)((mx-left)/scale),y=(int)((my-top)/scale); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left,top,0); g.m_280168_().m_85841_(scale,scale,1); popup(g,0,0,panelWidth,panelHeight); if(action.equals("transfer")&&selected==null)wrapped(g,tr(choices().isEmpty()?"empty":"choose"),40,0xFF314C62); else wrapped(g,body(),compact()?36:48,0xFF314C62); wrapped(g,resultText(),resultY,0xFF8B4438); super.m_88315_(g,x,y,dt); g.m_280168_().m_85849_();
    }

    @Override public boolean m_6375_(double x,double y,int b){return super.m_6375_((x-left)/scale,(y-top)/scale,b);}
    @Override public boolean m_7979_(double x,double y,int b,double dx,double dy){return super.m_7979_((x-left)/scale,(y-top)/scale,b,dx/scale,dy/scale);}
    @Override public boolean m_6348_(double x,double y,int b){return super.m_6348_((x-left)/scale,(y-top)/scale,b);}
    @Override public boolean m_7043_(){return false;}
    /**
     * Closing returns to the opening screen rather than clearing the screen.
     */
    @Override public void m_7379_(){Minecraft.m_91087_().m_91152_(coreParent==null?parent:coreParent);}
}
