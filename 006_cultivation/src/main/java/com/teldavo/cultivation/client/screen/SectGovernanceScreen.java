/*
 * Shows a scaled sect-governance popup with three tabs: promotion, policy (government mode and
 * build rights) and traditions. It renders from a copied snapshot tag and asks the server for
 * changes through SectGovernanceActionPacket. request() sends a "view" action and records a
 * pending id and the screen it was opened from. receive() opens a fresh screen from the server's
 * reply only if that reply carries the current pending id. Each send() starts an 80-tick wait that
 * blocks further actions, and tick() clears it if no reply arrives.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectGovernance;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectTradition;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectGovernanceActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 宗门治理界面：晋升、治理制度与传统。 */
public final class SectGovernanceScreen extends StyledPopupScreen {
    /**
     * Layout size of the unscaled panel; every widget and text position below is in this
     * coordinate space.
     */
    public static final int W = 520, H = 434;
    /**
     * Id of the one request whose reply is still accepted; it is static so receive() can check it
     * without a screen instance.
     */
    private static UUID pending;
    /**
     * Screen that was showing when request() ran; receive() still accepts a reply while the player
     * is on that screen.
     */
    private static Screen origin;
    private final CompoundTag data;
    /**
     * tab 0 is promotion, 1 is policy and 2 is traditions; waiting counts ticks down to zero;
     * confirm marks the first click of the two-step promote; selected is the tradition id picked
     * on tab 2.
     */
    private int tab, waiting; private boolean confirm; private String selected;
    private float scale, left, top;

    /**
     * The tag is copied, and the picked tradition starts as the sect's current one.
     */
    public SectGovernanceScreen(CompoundTag data) { super(tr("title")); this.data = data.m_6426_(); selected = data.m_128461_("Tradition383"); }

    public static void request(String id) { origin = Minecraft.m_91087_().f_91080_; pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectGovernanceActionPacket(pending, id, 0L, "view", "", "")); }
    /**
     * Replies are dropped if their id is not the pending one (including after a timeout nulls it)
     * or if no player or level exists.
     */
    public static void receive(UUID request, CompoundTag data) { Minecraft mc = Minecraft.m_91087_(); if (!request.equals(pending) || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // If the player has moved to an unrelated screen, the reply is dropped and the request is
        // forgotten rather than taking over that screen.
        if (!(mc.f_91080_ instanceof SectGovernanceScreen) && mc.f_91080_ != origin) { pending = null; return; }
        SectGovernanceScreen next = new SectGovernanceScreen(data);
        // The old screen's tab carries over, so a refresh does not jump back to the promotion tab.
        if (mc.f_91080_ instanceof SectGovernanceScreen old) next.tab = old.tab; pending = null; mc.m_91152_(next); }

    /**
     * Only one action can be in flight; the new pending id makes replies to earlier requests
     * stale. The packet carries Revision and the current Role along with the action, and the
     * rebuild at the end shows every button as disabled.
     */
    private void send(String action, String value) { if (waiting > 0) return; waiting = 80; pending = UUID.randomUUID(); confirm = false;
        ModNetwork.CHANNEL.sendToServer(new SectGovernanceActionPacket(pending, data.m_128461_("Id"), data.m_128454_("Revision"), action, value, data.m_128461_("Role"))); m_232761_(); }

    private PopupButton button(int x, int y, int w, Component label, Runnable action, boolean primary, boolean enabled) {
        // Buttons are 21 high and stay inactive while waiting is nonzero, whatever enabled says.
        PopupButton b = m_142416_(new PopupButton(x, y, w, 21, label, k -> action.run(), primary)); b.f_93623_ = enabled && waiting == 0; return b; }
    /**
     * An explicit Government383 value wins; older data without it falls back to the
     * ContributionOnly flag, giving "contribution" or "realm".
     */
    private String government() { return data.m_128441_("Government383") ? data.m_128461_("Government383") : data.m_128471_("ContributionOnly") ? "contribution" : "realm"; }
    private SectTradition tradition() { return SectTradition.byId(data.m_128461_("Tradition383")); }

    @Override protected void m_7856_() {
        // The scale fits the panel into the window with a 4-pixel margin per side and never
        // enlarges it. For a 428x300 window: (428-8)/520 = 0.81 and (300-8)/434 = 0.67, so the
        // scale is 0.67 and the panel is centred.
        super.m_7856_(); scale = Math.min(1F, Math.min((f_96543_ - 8F) / W, (f_96544_ - 8F) / H)); left = (f_96543_ - W * scale) / 2F; top = (f_96544_ - H * scale) / 2F;
        addClose(0,0,W); String[] tabs = {"promotion_tab","policy_tab","traditions_tab"};
        // Tab buttons sit 166 apart at x 14, 180 and 346. Switching tabs cancels a half-confirmed
        // promotion and resets the picked tradition to the current one.
        for (int i = 0; i < 3; i++) { final int page=i; button(14+i*166,32,160,tr(tabs[i]),()->{tab=page;confirm=false;selected=tradition().id();m_232761_();},tab==i,true); }
        boolean manage = data.m_128471_("Manage");
        if (data.m_128471_("Member")) {
            if (tab == 1) {
                String[] governments = {"realm","contribution","reputation"};
                for (int i=0;i<3;i++){ String mode=governments[i]; button(24+i*160,84,152,tr(mode),()->send("government",mode),government().equals(mode),manage); }
                CompoundTag rights = data.m_128469_("Build"); int i=0;
                // Each ladder role gets an allow/deny toggle in two columns 246 apart and rows 27
                // apart. Index 3, for example, is column 1, row 1, at x 376, y 207. Clicking sends
                // the opposite of its current state.
                for (SectRole role: SectGovernance.LADDER) { int col=i%2,row=i/2; boolean allow=rights.m_128471_(role.id()); button(130+col*246,180+row*27,120,tr(allow?"allowed":"denied_build"),()->send(allow?"deny":"allow",role.id()),allow,manage); i++; }
            } else if (tab == 2) {
                // Only selectable traditions are listed, three per row with rows 26 apart; picking
                // one changes the selection on the client only.
                int i=0; for (SectTradition t: SectTradition.values()) if (t.selectable()) { button(24+i%3*160,84+i/3*26,152,tr("tradition."+t.id()),()->{selected=t.id();m_232761_();},t.id().equals(selected),true); i++; }
                // Apply is enabled only for managers, only when the pick differs from the current
                // tradition, and only when the pick is selectable.
                button(24,340,472,tr("apply_tradition",tr("tradition."+selected)),()->send("tradition",selected),true,manage&&!selected.equals(tradition().id())&&SectTradition.byId(selected).selectable());
            } else {
                // The pledge button appears only for traditions that need one and stays disabled
                // once Pledged383 is set.
                if (tradition().needsPledge()) button(24,338,472,tr(data.m_128471_("Pledged383")?"pledged":"accept_pledge"),()->send("pledge",tradition().id()),false,!data.m_128471_("Pledged383"));
                // Promotion takes two clicks: the first only sets confirm and rebuilds so the
                // label shows the cost, and the second sends. It is enabled only when the cost is
                // positive, contribution covers it and Blocked383 gives no reason.
                int cost=data.m_128451_("Cost"); button(24,364,472,tr(confirm?"confirm_cost":"promote",cost),()->{ if(confirm)send("promote",""); else {confirm=true;m_232761_();} },true,cost>0&&data.m_128451_("Contribution")>=cost&&data.m_128461_("Blocked383").isEmpty());
            }
        }
        button(14,404,242,tr("refresh"),()->send("view",""),false,true); button(264,404,242,tr("back"),this::m_7379_,false,true);
    }
    /**
     * On timeout the pending id is cleared so a late reply is ignored, and the rebuild re-enables
     * the buttons.
     */
    @Override public void m_86600_() { if (waiting>0 && --waiting==0) {pending=null;m_232761_();} }
    /**
     * Closing forgets the pending request and asks the server for the sect screen with -1.
     */
    @Override public void m_7379_() { pending=null; Minecraft.m_91087_().m_91152_(null); ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1)); origin=null; }
    @Override public boolean m_7043_() { return false; }
    /**
     * The text is shrunk to fit width w and is never drawn above 0.85 scale. A 600-pixel label in
     * 472 pixels is drawn at 472/600 = 0.79.
     */
    private void text(GuiGraphics g, Component text, int x, int y, int w) { float s=Math.min(0.85F,(float)w/Math.max(1,f_96547_.m_92852_(text))); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x,y,0); g.m_280168_().m_85841_(s,s,1); g.m_280614_(f_96547_,text,0,0,0xFF2F4863,false); g.m_280168_().m_85849_(); }
    /**
     * The text wraps at w/0.85 in unscaled units, so at 0.85 scale it fills exactly w; lines are
     * 13 units apart before scaling.
     */
    private void paragraph(GuiGraphics g, Component text, int x, int y, int w) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x,y,0); g.m_280168_().m_85841_(.85F,.85F,1); int line=0; for(FormattedCharSequence row:f_96547_.m_92923_(text,(int)(w/.85F))){g.m_280649_(f_96547_,row,0,line,0xFF2F4863,false); line+=13;} g.m_280168_().m_85849_(); }
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float delta) {
        // The mouse position is mapped into panel space before super.render, so hover checks match
        // the scaled buttons.
        m_280273_(g); int x=(int)((mx-left)/scale), y=(int)((my-top)/scale); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left,top,0); g.m_280168_().m_85841_(scale,scale,1); popup(g,0,0,W,H);
        if (!data.m_128471_("Member")) { text(g,tr("not_member"),24,110,472); }
        else if (tab==1) {
            UnifiedPopupStyle.section(g,f_96547_,tr("government"),14,60,492); paragraph(g,tr(government()+"_desc"),24,116,472);
            UnifiedPopupStyle.section(g,f_96547_,tr("build_rights"),14,154,492); int i=0; for(SectRole r:SectGovernance.LADDER){text(g,r.displayName(),24+i%2*246,187+i/2*27,100);i++;}
            paragraph(g,tr(data.m_128471_("Manage")?"rights_note":"read_only"),24,300,472); text(g,tr(data.m_128471_("TerritoryActive")?"territory_active":"territory_inactive"),24,330,472);
        } else if (tab==2) {
            UnifiedPopupStyle.section(g,f_96547_,tr("traditions_tab"),14,60,492); UnifiedPopupStyle.section(g,f_96547_,tr("charter",tr("tradition."+selected)),14,200,492);
            // The lineage line appears only for the bloodline tradition with a stored race. An
            // unknown blood id shows "unknown", and an empty one shows a dash.
            paragraph(g,tr("tradition_desc."+selected),24,226,472); if(selected.equals("bloodline")&&!data.m_128461_("LineageRace383").isEmpty()){Race race=Race.fromId(data.m_128461_("LineageRace383")); BeastLineage lineage=BeastLineage.byId(data.m_128461_("LineageBlood383")); text(g,tr("lineage_standard",Component.m_237115_(race.translationKey()),lineage==null?(data.m_128461_("LineageBlood383").isEmpty()?Component.m_237113_("—"):tr("unknown")):lineage.bloodlineName()),24,294,472);}
            text(g,tr("current_tradition",tr("tradition."+tradition().id())),24,316,472); text(g,tr(data.m_128471_("Manage")?"tradition_note":"read_only"),24,369,472);
        } else {
            UnifiedPopupStyle.section(g,f_96547_,tr("my_progress"),14,60,492); text(g,tr("current",SectRole.byId(data.m_128461_("Role")).displayName(),data.m_128451_("Contribution")),24,86,472); text(g,tr("reputation_progress",data.m_128451_("Reputation383"),tr(government())),24,105,472); text(g,tr("current_tradition",tr("tradition."+tradition().id())),24,124,472);
            UnifiedPopupStyle.section(g,f_96547_,tr("ladder"),14,148,492);
            // The ladder starts at index 1, skipping the first role, with rows 20 apart. Outer
            // disciple shows a fixed qi requirement instead of a realm, and in reputation mode
            // each row shows the reputation needed instead of cost and realm.
            for(int i=1;i<SectGovernance.LADDER.size();i++){SectRole r=SectGovernance.LADDER.get(i); Component requirement=r==SectRole.OUTER_DISCIPLE?tr("qi_seven"):SectGovernance.requiredRealm(r).displayName(); text(g,government().equals("reputation")?tr("reputation_row",r.displayName(),SectGovernance.reputationRequired(r)):tr("ladder_row",r.displayName(),SectGovernance.cost(r),requirement),24,174+(i-1)*20,472);}
            text(g,tr("ceiling_note"),24,302,472); String reason=data.m_128461_("Blocked383"); text(g,reason.isEmpty()?tr("tradition_ready"):tr("blocked."+reason),24,320,472);
        }
        // The footer priority is the waiting notice, then the server result key, then the default
        // text.
        String result=data.m_128461_("Result"); text(g,waiting>0?tr("waiting"):result.isEmpty()?tr("footer"):tr("result."+result),24,389,472);
        super.m_88315_(g,x,y,delta); g.m_280168_().m_85849_(); }
    /**
     * Mouse input is mapped into panel space the same way as in render, and drag deltas are
     * divided by the scale.
     */
    @Override public boolean m_6375_(double x,double y,int b){return super.m_6375_((x-left)/scale,(y-top)/scale,b);} @Override public boolean m_6348_(double x,double y,int b){return super.m_6348_((x-left)/scale,(y-top)/scale,b);} @Override public boolean m_7979_(double x,double y,int b,double dx,double dy){return super.m_7979_((x-left)/scale,(y-top)/scale,b,dx/scale,dy/scale);}
    private static Component tr(String key,Object... args) { return Component.m_237110_("sect_governance."+key,args); }
}
