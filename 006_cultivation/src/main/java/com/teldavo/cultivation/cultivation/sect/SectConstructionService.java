/*
 * Handles client construction requests for a sect structure core and answers them with snapshots.
 * input passes palm-prefixed actions on and runs survey actions under their own four-tick gate. It
 * limits every other action to one per player every four ticks and keeps the newest extra input in
 * PENDING for tickInputs to apply later. Applied inputs either open a snapshot or edit the core,
 * and both first pass valid, which checks the player, the core, distance or an earlier survey, the
 * sect and the territory. edit applies changes only when the client's identity and revision match
 * the core. clearInputs empties all per-player state.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.inventory.PalmAbodeMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionSnapshotPacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class SectConstructionService {
    /**
     * Tick of the last applied non-survey input per player, read and written by both input and
     * tickInputs.
     */
    private static final Map<ServerPlayer,Long> LAST_INPUT=new WeakHashMap<>();
    /**
     * At most one waiting input per player, and a newer one overwrites the older; strong keys keep
     * entries until they are applied or cleared.
     */
    private static final Map<ServerPlayer,Input> PENDING=new HashMap<>();
    /**
     * Tick of the last accepted survey request per player, kept apart from LAST_INPUT so survey
     * traffic does not delay edits.
     */
    private static final Map<ServerPlayer,Long> LAST_SCENE=new WeakHashMap<>();
    private record Survey(BlockPos pos,UUID id,ResourceKey<Level> dimension){}
    /**
     * The last core whose snapshot each player received; valid uses it to accept that same core
     * from beyond the distance limit.
     */
    private static final Map<ServerPlayer,Survey> SURVEYS=new WeakHashMap<>();
    public static final int KNOWLEDGE_BIT=1<<8;
    private record Input(BlockPos pos,UUID identity,long revision,String action,String value,UUID request,ResourceKey<Level> dimension){
        void apply(ServerPlayer player){
            // A delayed input is dropped if the player has since changed dimension or fails the
            // player check.
            if(player.m_9236_().m_46472_()!=dimension||player.m_9232_()) return;
            if(action.equals("survey_close")){
                SectConstructionSurvey.close(player);
                return;
            }
            if(action.equals("survey")){
                try{SectConstructionSurvey.request(player,pos,identity,BlockPos.m_122022_(Long.parseLong(value)));}catch(NumberFormatException ignored){}
                return;
            }
            if(action.equals("open")){
                // Clearing the survey first means a fresh open only succeeds in range, since valid
                // then has no record to exempt distance.
                SURVEYS.remove(player);
                open(player,pos,"");
            }else edit(player,pos,identity,revision,action,value,request);
        }
    }

    /** Applies at most one input per player every four ticks; a newer input waits as the pending one. */
    public static void input(ServerPlayer p,BlockPos pos,UUID id,long revision,String action,String value,@Nullable UUID request){
        // Palm-prefixed actions skip the rate limit and all checks below.
        if(p!=null&&action.startsWith("palm_")){
            PalmAbodeService.input(p,pos,id,action,value,request);
            return;
        }
        // With a request id only the listed actions are accepted; inputs without an id may carry
        // any action.
        if(p==null||request!=null&&!Set.of("view","select","build","cancel","layout","capsule","survey","survey_close").contains(action)) return;
        if(action.equals("survey_close")){
            SectConstructionSurvey.close(p);
            LAST_SCENE.remove(p);
            return;
        }
        if(action.equals("survey")){
            // A missing entry defaults to now-4, which passes. Example: last 100, now 102 is
            // rejected and now 104 passes; a time below last passes too.
            long now=p.f_8924_.m_129783_().m_46467_(),last=LAST_SCENE.getOrDefault(p,now-4L);
            if(now>=last&&now-last<4L) return;
            LAST_SCENE.put(p,now);
            try{SectConstructionSurvey.request(p,pos,id,BlockPos.m_122022_(Long.parseLong(value)));}catch(NumberFormatException ignored){}
            return;
        }
        Input next=new Input(pos,id,revision,action,value,request,p.m_9236_().m_46472_());
        long now=p.f_8924_.m_129783_().m_46467_();
        Long last=LAST_INPUT.get(p);
        // Inside the window the new input replaces any pending one; otherwise it runs now and
        // drops the pending one so an older input cannot run after it.
        if(last!=null&&now>=last&&now-last<4L){
            PENDING.put(p,next);
            return;
        }
        PENDING.remove(p);
        LAST_INPUT.put(p,now);
        next.apply(p);
    }

    /**
     * Applies each pending input whose player has left the four-tick window, using the same gate
     * as input; removing through the iterator keeps the loop over PENDING valid.
     */
    static void tickInputs(){
        Iterator<Map.Entry<ServerPlayer,Input>> iterator=PENDING.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<ServerPlayer,Input> entry=iterator.next();
            ServerPlayer player=entry.getKey();
            long now=player.f_8924_.m_129783_().m_46467_(),last=LAST_INPUT.getOrDefault(player,now-4L);
            if(now>=last&&now-last<4L) continue;
            Input next=entry.getValue();
            iterator.remove();
            LAST_INPUT.put(player,now);
            next.apply(player);
        }
    }

    static void clearInputs(){PalmAbodeService.clear();LAST_INPUT.clear();LAST_SCENE.clear();PENDING.clear();SURVEYS.clear();SectConstructionSurvey.clear();}

    /**
     * True when any recipe output is the sect structure core item; a null recipe gives false.
     */
    public static boolean coreRecipe(RefiningRecipe recipe){
        return recipe!=null&&recipe.outputs().containsValue(ModItems.SECT_STRUCTURE_CORE.get());
    }

    /**
     * Returns the core only if every check passes; otherwise null. Beyond a squared distance of 64
     * (8 blocks) the player needs a survey record with the same position, core identity and
     * dimension. It rejects players with no construction sect, a core tied to another sect, claims
     * that do not cover the block, or territory that forbids the player. On success it reconciles
     * the core's owner and the player's construction state as side effects.
     */
    public static SectStructureCoreBlockEntity valid(ServerPlayer p,BlockPos pos){
        if(p==null||!p.m_6084_()||p.m_5833_()||!p.m_284548_().m_46805_(pos)||!(p.m_284548_().m_7702_(pos)instanceof SectStructureCoreBlockEntity be)||be.m_58901_())return null;
        if(p.m_20275_(pos.m_123341_()+.5,pos.m_123342_()+.5,pos.m_123343_()+.5)>64){
            Survey survey=SURVEYS.get(p);
            if(survey==null||!survey.pos.equals(pos)||!survey.id.equals(be.identity())||survey.dimension!=p.m_9236_().m_46472_())return null;
        }
        be.reconcileOwner();
        SectSavedData d=SectSavedData.get(p.m_284548_());String sect=d.constructionSect(p);
        if(sect.isEmpty()||!be.sect().isEmpty()&&!sect.equals(be.sect())||!d.constructionClaims(sect,p.m_9236_().m_46472_().m_135782_().toString(),new AABB(pos))||!d.territoryAllows(p.m_9236_().m_46472_().m_135782_().toString(),pos,p))return null;
        d.reconcileConstruction(p,be);
        return be;
    }

    public static void open(ServerPlayer p,BlockPos pos,String result){open(p,pos,result,null);}

    public static void open(ServerPlayer p,BlockPos pos,String result,@Nullable UUID request){open(p,pos,result,request,null);}

    /** Sends the core's construction snapshot to the player, reusing an existing quote when given. */
    private static void open(ServerPlayer p,BlockPos pos,String result,@Nullable UUID request,SectBuildOrder.Quote existing){
        SectStructureCoreBlockEntity be=valid(p,pos);if(be==null)return;
        SectSavedData d=SectSavedData.get(p.m_284548_());
        String id=d.constructionSect(p);
        // Storing the survey here is what later lets valid accept this player at range for the
        // same core.
        CompoundTag n=new CompoundTag();SURVEYS.put(p,new Survey(pos,be.identity(),p.m_9236_().m_46472_()));
        n.m_128388_("Territory",d.constructionTerritory(p));n.m_128356_("Site",be.site().m_121878_());n.m_128405_("Rotation",be.facing().m_122416_());n.m_128379_("Complete",be.complete());
        n.m_128356_("Pos",pos.m_121878_());n.m_128359_("Dimension",p.m_9236_().m_46472_().m_135782_().toString());n.m_128362_("Identity",be.identity());n.m_128356_("Revision",be.revision());n.m_128359_("Kind",be.kind()==null?"":be.kind().id);n.m_128379_("Manage",d.territoryAllowsBuild(p.m_9236_().m_46472_().m_135782_().toString(),pos,p));n.m_128359_("Status",be.status());n.m_128405_("Matched",be.matched());n.m_128405_("Checked",be.checked());n.m_128405_("Total",be.plan()==null?0:be.plan().size());int workers=d.constructionWorkers(id,pos);n.m_128405_("Workers",workers);
        // Building is true while an order exists or the palm job at this core is unfolding.
        boolean unfolding=PalmAbodeJobs.get(p.m_284548_()).busy(pos,be.identity());n.m_128379_("Building",be.order()!=null||unfolding);n.m_128379_("Unfolding",unfolding);if(be.order()!=null)n.m_128405_("Remaining",be.order().remaining());
        // Materials and build fields are sent only with a plan; a quote passed in from edit is
        // reused, so the snapshot shows post-funding figures. CanBuild needs manage rights, no
        // unfolding job and an empty reason.
        if(be.plan()!=null){SectBuildOrder.Quote q=existing==null?SectBuildOrder.quote(p,be):existing;n.m_128365_("Materials",q.materials());n.m_128405_("StonesNeeded",q.stonesNeeded());n.m_128405_("StonesAvailable",q.stonesAvailable());if(q.blockedPos()!=null)n.m_128356_("BlockedPos",q.blockedPos().m_121878_());String reason=buildReason(be,q,workers);n.m_128359_("BuildReason",reason);n.m_128379_("CanBuild",n.m_128471_("Manage")&&!unfolding&&reason.isEmpty());}
        n.m_128359_("Result",result);if(request!=null)n.m_128362_("Request",request);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectConstructionSnapshotPacket(n));
    }

    /**
     * With an active order it gives "workers" when there are none, otherwise the pause text or
     * "busy". Without one, the quote's reason comes first, then "workers" if none; empty means
     * buildable. Example: no order, empty quote reason and 2 workers gives "".
     */
    private static String buildReason(SectStructureCoreBlockEntity be,SectBuildOrder.Quote quote,int workers){
        if(be.order()!=null)return workers==0?"workers":be.order().pause().isEmpty()?"busy":be.order().pause();
        return !quote.reason().isEmpty()?quote.reason():workers>0?"":"workers";
    }

    /**
     * Any change needs the client's identity and revision to match the core, so a client acting on
     * an old snapshot gets "stale"; view skips that check.
     */
    public static void edit(ServerPlayer p,BlockPos pos,UUID id,long rev,String action,String value,@Nullable UUID request){
        SectStructureCoreBlockEntity be=valid(p,pos);if(be==null)return;SectSavedData d=SectSavedData.get(p.m_284548_());String result="";SectBuildOrder.Quote quote=null;
        if(action.equals("view")){open(p,pos,"",request);return;}
        if(id.equals(be.identity())&&rev==be.revision()){
            // Territory denial and a busy palm job take precedence over every action.
            if(!d.territoryAllowsBuild(p.m_9236_().m_46472_().m_135782_().toString(),pos,p))result="denied";
            else if(PalmAbodeJobs.get(p.m_284548_()).busy(pos,id))result="busy";
            else if(action.equals("capsule")){
                // capsule opens a menu instead of sending a snapshot and passes position,
                // identity, revision and kind to it; it needs a plan, no order and an unfinished
                // core.
                if(be.plan()==null||be.order()!=null||be.complete()) result="stale";
                else{
                    CompoundTag menu=new CompoundTag();menu.m_128356_("Pos",pos.m_121878_());menu.m_128362_("Identity",id);menu.m_128356_("Revision",rev);menu.m_128359_("Kind",be.kind().id);
                    NetworkHooks.openScreen(p,new SimpleMenuProvider((counter,inv,owner)->new PalmAbodeMenu(counter,inv,menu),Component.m_237115_("palm_abode.input")),(FriendlyByteBuf buf)->buf.m_130079_(menu));
                    return;
                }
            }
            else if(action.equals("cancel")){be.cancel();result="cancelled";}
            else if(action.equals("build")){
                if(be.plan()!=null&&be.order()==null){
                    quote=SectBuildOrder.quote(p,be);result=buildReason(be,quote,d.constructionWorkers(be.sect(),pos));
                    // value is the stone count the client agreed to, and a non-number becomes -1.
                    // Example: needed 12 and approved 10 gives "stale". After funding, the quote
                    // is advanced so the snapshot shows what remains.
                    if(result.isEmpty()){int approved; try{approved=Integer.parseInt(value);}catch(NumberFormatException e){approved=-1;} if(quote.stonesNeeded()>approved) result="stale"; else {be.startOrder(SectBuildOrder.fund(p,quote));quote=quote.afterFunding();result="started";}}
                }else result="stale";
            }
            else if(action.equals("layout")){
                // The value is kind/site/rotation, split keeping empty parts, so exactly three
                // fields are needed; a kind different from one already chosen is stale.
                String[] parts=value.split("/",-1);SectConstructionPlan.Kind kind=parts.length==3?SectConstructionPlan.Kind.byId(parts[0]):null;
                if(kind==null||be.order()!=null||be.complete()||be.kind()!=null&&be.kind()!=kind) result="stale";
                else try{
                    BlockPos site=BlockPos.m_122022_(Long.parseLong(parts[1]));int rotation=Integer.parseInt(parts[2]);
                    // Only rotations 0 to 3 reach Direction's 2D lookup; other values and bad
                    // numbers give "denied".
                    if(rotation<0||rotation>3) result="denied";
                    else{Direction facing=Direction.m_122407_(rotation);result=d.reserveConstruction(p,pos,id,kind,site,facing,true);if(result.equals("selected"))be.choose(d.constructionSect(p),kind,site,facing);}
                }catch(NumberFormatException invalid){result="denied";}
            }
            else if(action.equals("select")){
                // select works only before any kind is chosen and uses the core's current facing;
                // the core changes only when the reservation returns "selected".
                SectConstructionPlan.Kind kind=SectConstructionPlan.Kind.byId(value);
                if(kind!=null&&be.kind()==null){
                    result=d.reserveConstruction(p,pos,id,kind,be.facing());
                    if(result.equals("selected"))be.choose(d.constructionSect(p),kind);
                }else result="stale";
            }
        }else result="stale";open(p,pos,result,request,quote);
    }
}
