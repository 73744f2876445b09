/*
 * Lets a player pick a Shatter Void destination from a 128×128 surface map centred on them. open,
 * or a pan, stores a per-player View with a random nonce, dimension, centre and 1200-tick expiry.
 * The server tick fills its pixels in batches and sends the finished map to that player. choose
 * checks that the view still matches, then either pans by 2048 blocks or requests travel to the
 * chosen column. All state lives in the static VIEWS map, which is cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.network.MengPoMapPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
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
     * The pixel array is shared between successive copies; advance changes only cursor, the index
     * of the next pixel to sample.
     */
    private record View(UUID nonce, ServerPlayer player, ResourceKey<Level> dimension,
                        int x, int z, long expires, int[] pixels, int cursor) {
        View advance(int cursor) { return new View(nonce,player,dimension,x,z,expires,pixels,cursor); }
    }
    /**
     * Keyed by player UUID, so reopening replaces the earlier view and its nonce.
     */
    private static final Map<UUID,View> VIEWS = new HashMap<>();
    private MengPoMapHandler() {}


    /**
     * Throws unless GameTest is enabled, and returns null when the player has no view.
     */
    public static UUID nonceForGameTest(ServerPlayer p){if(!ForgeGameTestHooks.isGametestEnabled())throw new IllegalStateException("GameTest only");View v=VIEWS.get(p.m_20148_());return v==null?null:v.nonce;}

    public static boolean open(ServerPlayer p){return newView(p,p.m_146903_(),p.m_146907_());}

    /**
     * Centres beyond ±29,998,944 on either axis are rejected, compared as longs. New players are
     * refused once 64 views exist, but a player who already holds a view may replace it.
     */
    private static boolean newView(ServerPlayer p,int x,int z){if(!allowed(p)||Math.abs((long)x)>29_998_944L||Math.abs((long)z)>29_998_944L)return false;if(VIEWS.size()>=64&&!VIEWS.containsKey(p.m_20148_()))return false;VIEWS.put(p.m_20148_(),new View(UUID.randomUUID(),p,p.m_9236_().m_46472_(),x,z,p.m_9236_().m_46467_()+1_200L,new int[128*128],0));return true;}
    private static boolean allowed(ServerPlayer p){return MengPoPlayerSpellHandler.canTravel(p,Spell.SHATTER_VOID);}
    /**
     * A stale nonce leaves the current view in place.
     */
    public static void cancel(ServerPlayer p,UUID nonce){View v=VIEWS.get(p.m_20148_());if(v!=null&&v.nonce.equals(nonce))VIEWS.remove(p.m_20148_());}

    /**
     * Each field must match the live view, and any mismatch is dropped silently. A pan needs
     * exactly one unit step on one axis; for example, (0,-1) moves the centre 2048 blocks toward
     * negative Z. It restarts sampling with a blank array but keeps the nonce and expiry.
     */
    public static void choose(ServerPlayer p,UUID nonce,int x,int z,boolean pan){View v=VIEWS.get(p.m_20148_());if(v==null||!v.nonce.equals(nonce)||v.player!=p||v.dimension!=p.m_9236_().m_46472_()||v.expires<p.m_9236_().m_46467_()||!allowed(p))return;if(pan){if(Math.abs((long)x)+Math.abs((long)z)!=1)return;int nx=v.x+x*2048,nz=v.z+z*2048;if(Math.abs((long)nx)>29_998_944L||Math.abs((long)nz)>29_998_944L)return;VIEWS.put(p.m_20148_(),new View(v.nonce,p,v.dimension,nx,nz,v.expires,new int[128*128],0));return;}
        // The target must lie inside the mapped square (centre ±1024, upper edge exclusive). Qi is
        // only checked here, and settleTravel charges it. The view is removed only when the travel
        // request returns true.
        if(x<v.x-1024||x>=v.x+1024||z<v.z-1024||z>=v.z+1024)return;CultivationData data=CultivationCapability.get(p).orElse(null);if(data==null)return;long cost=TechniqueBonusHelper.applySpellQiCostMultiplier(p,Spell.SHATTER_VOID,Spell.SHATTER_VOID.qiCost());if(data.getCurrentQi()<cost)return;if(MengPoTravelHandler.requestWithCompletion(p,p.m_284548_(),new Vec3(x+.5,p.m_20186_(),z+.5),true,null)){MengPoPlayerSpellHandler.settleTravel(p,Spell.SHATTER_VOID);VIEWS.remove(p.m_20148_());}}

    /**
     * Each tick samples at most 8192 pixels across all views, up to 512 per view, so a lone map
     * takes 32 ticks. Pixel i probes the middle of a 16-block cell at column i%128 and row i/128;
     * for example, i=129 probes (x-1000, z-1000). Non-resident chunks get a fixed dark colour. The
     * packet is sent once, on the tick the cursor reaches 16384.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase!=TickEvent.Phase.END)return;Iterator<Map.Entry<UUID,View>> it=VIEWS.entrySet().iterator();int remaining=8192;while(it.hasNext()){Map.Entry<UUID,View> entry=it.next();View v=entry.getValue();ServerPlayer p=v.player;if(p.m_213877_()||p.m_9232_()||v.dimension!=p.m_9236_().m_46472_()||v.expires<p.m_9236_().m_46467_()){it.remove();continue;}if(v.cursor<128*128&&remaining>0){int count=Math.min(512,remaining);remaining-=count;int end=Math.min(128*128,v.cursor+count);for(int i=v.cursor;i<end;i++){int x=v.x-1024+(i%128)*16+8,z=v.z-1024+(i/128)*16+8;BlockPos probe=new BlockPos(x,0,z);if(!ChunkResidency.isResident(p.m_284548_(),probe)){v.pixels[i]=0xFF242937;continue;}int y=p.m_284548_().m_6924_(Heightmap.Types.WORLD_SURFACE,x,z)-1;BlockPos top=new BlockPos(x,y,z);BlockState s=p.m_9236_().m_8055_(top);MapColor color=s.m_284242_(p.m_9236_(),top);v.pixels[i]=0xFF000000|color.f_283871_;}entry.setValue(v.advance(end));if(end==128*128)ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new MengPoMapPacket(v.nonce,v.x,v.z,v.pixels));}}}

    @SubscribeEvent public static void stop(ServerStoppedEvent e){VIEWS.clear();}
}
