/*
 * Serves a streamed terrain map for choosing a Shatter Void destination, with one session per
 * player keyed by UUID. open creates a view with a fresh nonce. Each server tick then samples up
 * to 16 sessions one 128×4 strip at a time and sends the strips to the client. choose and
 * choosePupil accept only the session's nonce before it expires, and they check that the cast is
 * allowed and the qi covers the cost. They pan or zoom the view, or ask MengPoTravelHandler to
 * move the player. The session is removed only after travel is accepted.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.companion.MentorPupils;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.MengPoMapPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoMapHandler {
    /**
     * A full map is SIZE×SIZE pixels, sent as ROWS*8 = 32 strips of 4 rows each.
     */
    private static final int SIZE=128, ROWS=4;
    /**
     * The nonce ties client replies to one session. expires is in game ticks. Each pixel covers
     * scale blocks. strip counts the strips already sent.
     */
    private record View(java.util.UUID nonce, ServerPlayer player, net.minecraft.resources.ResourceKey<Level> dimension,
            int x, int z, long expires, int scale, int strip) {
        View advance() { return new View(nonce,player,dimension,x,z,expires,scale,strip+1); }
    }
    /**
     * The map is keyed by player UUID. Because tick removes a served view and puts it back, it
     * moves to the end of the insertion order, so sessions beyond the 16-per-tick limit get their
     * turn on later ticks.
     */
    private static final Map<UUID,View> VIEWS=new LinkedHashMap<>();
    private MengPoMapHandler(){}

    public static UUID nonceForGameTest(ServerPlayer p) {
        if (!ForgeGameTestHooks.isGametestEnabled())
            throw new IllegalStateException("GameTest only");
        View v=VIEWS.get(p.m_20148_());
        return v==null ? null : v.nonce;
    }
    public static boolean open(ServerPlayer player) { return newView(player,player.m_146903_(),player.m_146907_()); }
    private static boolean newView(ServerPlayer p,int x,int z) {
        if(!allowed(p)||Math.abs((long)x)>29998944L||Math.abs((long)z)>29998944L)
            return false;
        // At most 64 sessions exist at once, but a player who already has one can always replace
        // it.
        if(VIEWS.size()>=64&&!VIEWS.containsKey(p.m_20148_())) return false;
        // A new session lasts 1200 ticks from now and starts at scale 2, so the map spans 256
        // blocks.
        show(new View(UUID.randomUUID(),p,p.m_9236_().m_46472_(),x,z,
                p.m_9236_().m_46467_()+1200,2,0));
        return true;
    }
    private static boolean allowed(ServerPlayer p){
        return MengPoPlayerSpellHandler.canTravel(p,Spell.SHATTER_VOID);
    }
    public static void cancel(ServerPlayer p,UUID nonce){View v=VIEWS.get(p.m_20148_());if(v!=null&&v.nonce.equals(nonce))VIEWS.remove(p.m_20148_());}
    /**
     * Every check must pass for the request to do anything. Failures are silently ignored.
     */
    public static void choose(ServerPlayer p,UUID nonce,int x,int z,boolean pan){
        View v=VIEWS.get(p.m_20148_());if(v==null||!v.nonce.equals(nonce)||v.player!=p||v.dimension!=p.m_9236_().m_46472_()||
                v.expires<p.m_9236_().m_46467_()||!allowed(p))return;
        if(pan){
            int span=v.scale*SIZE, nx=v.x, nz=v.z, scale=v.scale;
            // A unit (x, z) shifts the view by one full span, 256 blocks at scale 2. (0, 0)
            // recentres on the player. (0, ±2) halves or doubles the scale, and the result must
            // pass validScale. Any other input is ignored.
            if(Math.abs((long)x)+Math.abs((long)z)==1){nx+=x*span;nz+=z*span;}
            else if(x==0&&z==0){nx=p.m_146903_();nz=p.m_146907_();}
            else if(x==0&&(z==2||z==-2)){
                scale= z<0?scale/2:scale*2;
                if(!MengPoMapPacket.validScale(scale))return;
            } else return;
            if(Math.abs((long)nx)>29998944L||Math.abs((long)nz)>29998944L)return;
            // Panning keeps the nonce and restarts the streaming at strip 0 with a fresh 1200-tick
            // expiry.
            show(new View(v.nonce,p,v.dimension,nx,nz,p.m_9236_().m_46467_()+1200,scale,0));return;
        }
        // The target must lie within the visible square, using a half-open range. At scale 2, half
        // = 128, so x is accepted from v.x-128 up to v.x+127.
        int half=v.scale*SIZE/2;
        if(x<v.x-half||x>=v.x+half||z<v.z-half||z>=v.z+half)return;
        CultivationData data=CultivationCapability.get(p).orElse(null);if(data==null)return;
        long cost=com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper
                .applySpellQiCostMultiplier(p,Spell.SHATTER_VOID,Spell.SHATTER_VOID.qiCost());
        if(data.getCurrentQi()<cost)return;
        if(MengPoTravelHandler.requestWithCompletion(p,p.m_284548_(),new Vec3(x+.5,p.m_20186_(),z+.5),true,null)){
            MengPoPlayerSpellHandler.settleTravel(p,Spell.SHATTER_VOID); VIEWS.remove(p.m_20148_());
        }
    }
    /**
     * Unlike choose, every failure here is reported to the player through a translated refusal key
     * that names the check that failed.
     */
    public static boolean choosePupil(ServerPlayer p, UUID nonce, UUID pupil) {
        View v=VIEWS.get(p.m_20148_());
        if(v==null||!v.nonce.equals(nonce)||v.player!=p||v.dimension!=p.m_9236_().m_46472_()
                ||v.expires<p.m_9236_().m_46467_()) return refuse(p,"session");
        if(!allowed(p)) return refuse(p,"cast");
        MentorPupils.Destination to=MentorPupils.destination(p,pupil);
        if(to==null) return refuse(p,"destination");
        ServerLevel level=p.f_8924_.m_129880_(to.dimension());
        CultivationData data=CultivationCapability.get(p).orElse(null);
        long cost=com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper
                .quoteSpellQiCost(p,Spell.SHATTER_VOID,Spell.SHATTER_VOID.qiCost()).finalCost();
        if(data==null||data.getCurrentQi()<cost) return refuse(p,"qi");
        if(!(level!=null&&MengPoTravelHandler.requestExact(p,level,to.position(),true))) return refuse(p,"destination");
        MengPoPlayerSpellHandler.settleTravel(p,Spell.SHATTER_VOID);
        VIEWS.remove(p.m_20148_());
        return true;
    }
    private static boolean refuse(ServerPlayer p,String why) {
        p.m_5661_(net.minecraft.network.chat.Component
                .m_237115_("mentorship.rescue.refused."+why),false);
        return false;
    }
    private static void show(View v){
        View previous=VIEWS.put(v.player.m_20148_(),v);
        // Pupil rows are sent only for a new nonce, so pans and zooms within one session do not
        // resend them.
        boolean firstPage=previous==null||!v.nonce.equals(previous.nonce);
        if(v.player.f_8906_!=null) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->v.player),
                new MengPoMapPacket(v.nonce,v.x,v.z,new int[0],
                firstPage?MentorPupils.rows(v.player):List.of(),v.scale,0));
    }
    /**
     * Walks down from the surface height for at most 24 blocks, skipping blocks with no map colour
     * and the two barrier blocks. Unloaded chunks and blocks with nothing found return fixed
     * fallback colours.
     */
    private static int sample(ServerLevel level,int x,int z){
        LevelChunk chunk=level.m_7726_().m_7131_(x>>4,z>>4);if(chunk==null)return 0xff464952;
        int y=chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,x&15,z&15);
        BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos(x,y,z);
        for(int i=0;i<24&&pos.m_123342_()>=level.m_141937_();i++){
            var state=chunk.m_8055_(pos);var color=state.m_284242_(level,pos);
            if(color!=MapColor.f_283808_&&!state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                    &&!state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())){
                // Shading compares the height with the block to the north: 255 when higher, 178
                // when lower, 220 when level or on a chunk's north edge. A channel of 200 at 178
                // becomes 200*178/255 = 139.
                int north=(z&15)==0?y:chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,x&15,(z-1)&15);
                int light=y>north?255:y<north?178:220,rgb=color.f_283871_;
                return 0xff000000|((rgb>>16&255)*light/255)<<16|((rgb>>8&255)*light/255)<<8|((rgb&255)*light/255);
            }pos.m_122173_(Direction.DOWN);
        }return 0xff77777a;
    }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){
        if(e.phase!=TickEvent.Phase.END)return;
        var work=new ArrayList<View>(16); var it=VIEWS.entrySet().iterator();
        while(it.hasNext()){View v=it.next().getValue();ServerPlayer p=v.player;
            // Sessions whose player is gone or has changed dimension, and sessions that have
            // expired, are dropped here. Finished sessions with 32 strips sent stay until they
            // expire, but get no more work.
            if(p.m_213877_()||p.m_9232_()||v.dimension!=p.m_9236_().m_46472_()||v.expires<p.m_9236_().m_46467_())it.remove();
            else if(v.strip<ROWS*8&&work.size()<16){it.remove();work.add(v);} }
        for(var v:work){
            // Strips go out from the centre band outward: strip 0 gives band 16, 1 gives 15, 2
            // gives 17, 3 gives 14, and strip 31 ends at band 0. row is the first pixel row,
            // band*4.
            int band=SIZE/ROWS/2+((v.strip&1)==0?v.strip/2:-(v.strip+1)/2),row=band*ROWS,half=SIZE*v.scale/2;
            int[] colors=new int[SIZE*ROWS];
            // Each pixel samples the centre block of its cell. At scale 2, column 0 samples
            // v.x-128+1.
            for(int i=0;i<colors.length;i++) colors[i]=sample(v.player.m_284548_(),v.x-half+(i%SIZE)*v.scale+v.scale/2,
                    v.z-half+(row+i/SIZE)*v.scale+v.scale/2);
            if(v.player.f_8906_!=null) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->v.player),
                    new MengPoMapPacket(v.nonce,v.x,v.z,colors,List.of(),v.scale,row));
            VIEWS.put(v.player.m_20148_(),v.advance());
        }
    }
    /**
     * Views hold player references, so they are cleared when the server stops and do not carry
     * over to the next one.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e){ VIEWS.clear(); }
}
