/*
 * Lets an eligible player pass through earth-type blocks with physics switched off, and checks
 * every move on the server. start validates the player and the spot, saves that spot under KEY and
 * opens a Session in ACTIVE. travel turns input into small moves that permits must allow, and the
 * player tick rolls back moves that go past the regenerating budget or fail permits, saving each
 * safe spot it sees. stop looks for an exit through findExit and restores physics, or schedules
 * another try. ACTIVE holds live sessions, while the KEY tag outlives them so that a later
 * start-phase tick can finish an unfinished exit.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.dongtian.DongtianBoundary;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.ShiyuanArts;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ShiyuanBurrowStatePacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ShiyuanBurrowHandler {
    /**
     * KEY holds the last safe position together with its dimension id; active reads VISUAL for
     * players that are not server players; travel uses VERTICAL as the vertical part of its input.
     */
    public static final String KEY = "ShiyuanBurrow124", VISUAL = "ShiyuanBurrowVisual124", VERTICAL = "ShiyuanBurrowVertical124";
    /**
     * Weak keys let a discarded player object drop out, and logout, clone, dimension change and
     * shutdown also remove entries explicitly.
     */
    private static final Map<ServerPlayer, Session> ACTIVE = new WeakHashMap<>();
    // Per-player burrow state: last accepted position, movement budget and exit retry time.
    private static final class Session { Vec3 last; final boolean previousPhysics; double budget = 2; long clock; long retryAt; Session(Player player){last=player.m_20182_();previousPhysics=player.f_19794_;clock=player.m_9236_().m_46467_();}}
    private ShiyuanBurrowHandler(){}
    /**
     * Requires non-null data, no soul state, the spell learned and enabled, and the demon-blood
     * prerequisite for the spell's tier; the end phase of the player tick re-checks this and calls
     * stop once it fails.
     */
    public static boolean eligible(CultivationData data){return data!=null&&!data.isSoulState()&&data.hasSpell(Spell.SHIYUAN_BURROW)&&data.isSpellEnabled(Spell.SHIYUAN_BURROW)&&SpellPrerequisites.isDemonBloodedFor(data,Spell.SHIYUAN_BURROW.tier());}
    /**
     * On the server the session map decides; any other player can only be judged by the VISUAL
     * flag in persistent data.
     */
    public static boolean active(Player player){return player instanceof ServerPlayer sp?ACTIVE.containsKey(sp):player.getPersistentData().m_128471_(VISUAL);}
    /**
     * While a player is blocked, travel turns every move into zero motion and the tick rolls back
     * any move longer than 0.03 blocks.
     */
    public static boolean blocked(LivingEntity entity){return TimeStasisHandler.isEntityStopped(entity)||beastSpellLocked(entity);}
    private static boolean beastSpellLocked(LivingEntity entity){return IceShellRestraintHandler.isRestrained(entity)||SoulHookHandler.isActionLocked(entity)||WaterPrisonHandler.isImprisoned(entity)||SpiritUnbindingHandler.hasAnyBinding(entity)||SpiritLockHandler.isEntityLocked(entity);}

    /**
     * Refuses while already active, while ineligible, dead, spectating, riding or ridden, during
     * void escape, tribulation or an active DunGuang, while blocked, or when the current spot is
     * not safe or not near earth.
     */
    public static boolean start(ServerPlayer player){CultivationData data=CultivationCapability.get(player).orElse(null);if(active(player)||!eligible(data)||!data.hasSpell(Spell.SHIYUAN_BURROW)||!player.m_6084_()||player.m_5833_()||player.m_20159_()||player.m_20160_()||data.isVoidEscapeActive()||data.isInTribulation()||DunGuangHandler.isActive(player)||blocked(player)||!safe(player,player.m_20182_())||!nearEarth(player,player.m_20182_()))return false;
        // The Session is built before physics is switched off so that previousPhysics records the
        // value stop later restores; the start spot is saved first so findExit always has a
        // fallback.
        ShiyuanArts.cancel(player); remember(player,player.m_20182_()); ACTIVE.put(player,new Session(player)); player.f_19794_=true; player.f_19789_=0F; FlightAbilityLeaseHandler.reconcile(player,data,false,true); sync(player,true); player.m_5661_(Component.m_237115_("message.teldavo_cultivation.shiyuan_burrow.enter"),true); return true;}
    /**
     * Saves the dimension id beside x, y and z so that findExit reuses the spot only in the same
     * dimension.
     */
    private static void remember(ServerPlayer player,Vec3 at){CompoundTag t=new CompoundTag();t.m_128359_("dimension",player.m_9236_().m_46472_().m_135782_().toString());t.m_128347_("x",at.f_82479_);t.m_128347_("y",at.f_82480_);t.m_128347_("z",at.f_82481_);player.getPersistentData().m_128365_(KEY,t);}
    /**
     * Returns false with no change while the player is time-stopped or before retryAt. With no
     * exit it keeps or creates a session, keeps physics off and schedules the next try 20 game
     * ticks later, so the player stays burrowed rather than being released inside blocks. On
     * success the move is skipped when the player is within about 0.03 blocks of the exit (squared
     * distance 0.001), and physics stays off only for spectators or when it was already off before
     * the burrow.
     */
    public static boolean stop(ServerPlayer player){if(!active(player)&&!player.getPersistentData().m_128441_(KEY))return false;if(TimeStasisHandler.isEntityStopped(player))return false;Session existing=ACTIVE.get(player);if(existing!=null&&player.m_9236_().m_46467_()<existing.retryAt)return false;Vec3 out=findExit(player);if(out==null){Session recovery=ACTIVE.computeIfAbsent(player,Session::new);recovery.retryAt=player.m_9236_().m_46467_()+20L;player.f_19794_=true;FlightAbilityLeaseHandler.reconcile(player,CultivationCapability.get(player).orElse(null),false,true);sync(player,true);player.m_5661_(Component.m_237115_("message.teldavo_cultivation.shiyuan_burrow.no_exit"),true);return false;}Session s=ACTIVE.remove(player);player.getPersistentData().m_128473_(KEY);if(player.m_20182_().m_82557_(out)>1.0E-3)relocate(player,out);player.f_19794_=player.m_5833_()||s!=null&&s.previousPhysics;player.f_19789_=0F;player.m_20256_(Vec3.f_82478_);FlightAbilityLeaseHandler.reconcile(player,CultivationCapability.get(player).orElse(null),false,true);sync(player,false);return true;}
    /**
     * relocate teleports through the connection and also sets the server position so that both
     * sides agree. findExit tries the current spot, then each block up to 128 above, ending the
     * climb at the first step permits rejects or within 3 of the build limit. It then tries the
     * saved spot if it lies in this dimension, and up to 32 blocks above it, returning null at the
     * first rejected step.
     */
    private static void relocate(ServerPlayer player,Vec3 out){player.f_8906_.m_9774_(out.f_82479_,out.f_82480_,out.f_82481_,player.m_146908_(),player.m_146909_());player.m_146884_(out);}    public static Vec3 findExit(ServerPlayer player){if(safe(player,player.m_20182_()))return player.m_20182_();for(int y=1;y<=128;y++){Vec3 c=player.m_20182_().m_82520_(0,y,0);if(c.f_82480_>=player.m_9236_().m_151558_()-3||!permits(player,c.m_82520_(0,-1,0),c))break;if(safe(player,c))return c;}CompoundTag tag=player.getPersistentData().m_128469_(KEY);if(tag.m_128461_("dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())){Vec3 at=new Vec3(tag.m_128459_("x"),tag.m_128459_("y"),tag.m_128459_("z"));if(safe(player,at))return at;for(int y=1;y<=32;y++){Vec3 c=at.m_82520_(0,y,0);if(!permits(player,c.m_82520_(0,-1,0),c))return null;if(safe(player,c))return c;}}return null;}
    /**
     * Other levels check whether the chunk is loaded, with chunk coordinates taken as block x and
     * z shifted right by 4, so block 37 lies in chunk 2.
     */
    private static boolean resident(Level level,BlockPos pos){return level instanceof ServerLevel sl?ChunkResidency.isResident(sl,pos):level.m_7232_(pos.m_123341_()>>4,pos.m_123343_()>>4);}
    /**
     * A block counts as earth when it has no block entity, can be broken (destroy speed not
     * negative) and carries one of four block tags.
     */
    public static boolean earth(BlockState state,Level level,BlockPos pos){return !state.m_155947_()&&state.m_60800_(level,pos)>=0&&(state.m_204336_(BlockTags.f_144282_)||state.m_204336_(BlockTags.f_144283_)||state.m_204336_(BlockTags.f_144274_)||state.m_204336_(BlockTags.f_13029_));}
    /**
     * Checks the block at the position and up to three below it, then up to twelve above; an
     * unloaded chunk or the build height ends the search with false instead of skipping ahead.
     */
    public static boolean nearEarth(LivingEntity entity,Vec3 at){for(int y=0;y<=3;y++){BlockPos pos=BlockPos.m_274446_(at).m_6625_(y);if(!resident(entity.m_9236_(),pos))return false;if(earth(entity.m_9236_().m_8055_(pos),entity.m_9236_(),pos))return true;}for(int y=1;y<=12;y++){BlockPos pos=BlockPos.m_274446_(at).m_6630_(y);if(!resident(entity.m_9236_(),pos)||pos.m_123342_()>=entity.m_9236_().m_151558_())return false;if(earth(entity.m_9236_().m_8055_(pos),entity.m_9236_(),pos))return true;}return false;}
    /**
     * Safe means y is at least one above the minimum height and below the maximum minus 3, the
     * player's box moved there (grown by 0.001) stays inside any Dongtian bounds, and every block
     * the box touches is loaded, inside the world border, allowed by sect territory, free of fluid
     * and has an empty collision shape.
     */
    public static boolean safe(LivingEntity entity,Vec3 at){if(at.f_82480_<entity.m_9236_().m_141937_()+1||at.f_82480_>=entity.m_9236_().m_151558_()-3)return false;AABB box=entity.m_20191_().m_82383_(at.m_82546_(entity.m_20182_())).m_82406_(0.001);DongtianBoundary.Bounds boundary=DongtianBoundary.bounds(entity.m_9236_(),entity,box);if(boundary!=null&&!boundary.contains(box))return false;for(BlockPos pos:BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_,box.f_82289_,box.f_82290_),BlockPos.m_274561_(box.f_82291_,box.f_82292_,box.f_82293_)))if(!resident(entity.m_9236_(),pos)||!entity.m_9236_().m_6857_().m_61937_(pos)||!SectTerritoryProtection.allows(entity.m_9236_(),pos,entity))return false;else{BlockState state=entity.m_9236_().m_8055_(pos);if(state.m_60819_().m_76178_()&&state.m_60812_(entity.m_9236_(),pos).m_83281_())continue;return false;}return true;}
    /**
     * Rejects non-finite targets and any step longer than 8 blocks (squared distance over 64) at
     * once.
     */
    public static boolean permits(LivingEntity entity,Vec3 from,Vec3 to){if(!Double.isFinite(to.m_82556_())||from.m_82557_(to)>64.0)return false;
        // A sect dome barrier crossing the segment, tested with half the entity's width, blocks
        // the whole move.
        if(entity.m_9236_() instanceof ServerLevel sl&&SectProtectionDomeHandler.findLivingMovementBarrier(sl,entity,from,to,entity.m_20205_()*0.5)!=null)return false;
        // Takes one sample per quarter block, and at least one; a 1-block move gives 4 samples at
        // 0.25, 0.5, 0.75 and 1.0 of the way, and the start point itself is never tested.
        int samples=Math.max(1,(int)Math.ceil(from.m_82554_(to)/0.25));
        // At each sample, blocks with collision must be earth and none may hold fluid. If the box
        // touches no earth at all, the sample passes only when nearEarth finds earth within three
        // blocks below or twelve above.
        for(int i=1;i<=samples;i++){Vec3 at=from.m_165921_(to,i/(double)samples);if(at.f_82480_<entity.m_9236_().m_141937_()+1||at.f_82480_>=entity.m_9236_().m_151558_()-3)return false;AABB box=entity.m_20191_().m_82383_(at.m_82546_(entity.m_20182_())).m_82406_(0.001);boolean solid=false;DongtianBoundary.Bounds boundary=DongtianBoundary.bounds(entity.m_9236_(),entity,box);if(boundary!=null&&!boundary.contains(box))return false;for(BlockPos pos:BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_,box.f_82289_,box.f_82290_),BlockPos.m_274561_(box.f_82291_,box.f_82292_,box.f_82293_)))if(!resident(entity.m_9236_(),pos)||!entity.m_9236_().m_6857_().m_61937_(pos)||!SectTerritoryProtection.allows(entity.m_9236_(),pos,entity))return false;else{BlockState state=entity.m_9236_().m_8055_(pos);if(!state.m_60819_().m_76178_())return false;if(state.m_60812_(entity.m_9236_(),pos).m_83281_())continue;if(!earth(state,entity.m_9236_(),pos))return false;solid=true;}if(!solid&&!nearEarth(entity,at))return false;}return true;}
    /**
     * Horizontal input plus the stored VERTICAL value is shrunk to unit length if longer, rotated
     * by the player's yaw and scaled to 0.28 blocks per tick; input (1, 0, 1) has length about
     * 1.41, so it is normalised first. Because the tick adds 0.3 of budget per tick, this speed
     * alone never drains the 2-block budget. A rejected or blocked move becomes zero motion, but
     * physics stays off and fall distance is still reset.
     */
    public static boolean travel(Player player,Vec3 input){if(!active(player))return false;Vec3 v=new Vec3(input.f_82479_,player.getPersistentData().m_128459_(VERTICAL),input.f_82481_);if(v.m_82556_()>1D)v=v.m_82541_();v=v.m_82524_((float)-Math.toRadians(player.m_146908_())).m_82490_(0.28D);if(blocked(player)||!permits(player,player.m_20182_(),player.m_20182_().m_82549_(v)))v=Vec3.f_82478_;player.f_19794_=true;player.m_20256_(v);player.m_6478_(MoverType.SELF,v);player.f_19789_=0F;return true;}
    // Server-side validation: movement beyond the regenerating budget or through forbidden blocks is rolled back.
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void tick(TickEvent.PlayerTickEvent event){if(!(event.player instanceof ServerPlayer player))return;Session s=ACTIVE.get(player);if(s==null){if(event.phase==TickEvent.Phase.START&&player.getPersistentData().m_128441_(KEY))stop(player);return;}if(event.phase==TickEvent.Phase.START){player.f_19794_=true;return;}CultivationData data=CultivationCapability.get(player).orElse(null);if(!player.m_6084_()){ACTIVE.remove(player);player.getPersistentData().m_128473_(KEY);player.f_19794_=player.m_5833_();FlightAbilityLeaseHandler.reconcile(player,data,false,true);sync(player,false);return;}if(!eligible(data)||player.m_5833_()||player.m_20159_()||data.isVoidEscapeActive()||data.isInTribulation()||DunGuangHandler.isActive(player)){stop(player);return;}long now=player.m_9236_().m_46467_();s.budget=Math.min(2,s.budget+Math.max(0,now-s.clock)*0.3);s.clock=now;double moved=s.last.m_82554_(player.m_20182_());if(moved>s.budget||!permits(player,s.last,player.m_20182_())||blocked(player)&&moved>0.03){relocate(player,s.last);player.m_20256_(Vec3.f_82478_);}else s.budget=Math.max(0,s.budget-moved);s.last=player.m_20182_();if(safe(player,player.m_20182_()))remember(player,player.m_20182_());player.f_19794_=true;player.f_19789_=0F;if(player.f_19797_%20==0)sync(player,true);}
    /**
     * Sends the state to every client tracking the player and to the player as well.
     */
    private static void sync(ServerPlayer player,boolean active){ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->player),new ShiyuanBurrowStatePacket(player,active));}
    /**
     * Gives a client that starts tracking another player that player's current state, because sync
     * reaches only clients already tracking.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event){if(event.getEntity() instanceof ServerPlayer viewer&&event.getTarget() instanceof ServerPlayer target)ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->viewer),new ShiyuanBurrowStatePacket(target,active(target)));}
    /**
     * stop can fail when there is no exit; the session is dropped anyway, but the KEY tag stays in
     * persistent data, so the first start-phase tick after the player returns calls stop again.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer player){stop(player);ACTIVE.remove(player);}}
    /**
     * Clears the session and the saved spot on both the old player and the new copy so that
     * neither one resumes a burrow.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){if(event.getOriginal() instanceof ServerPlayer old){ACTIVE.remove(old);old.getPersistentData().m_128473_(KEY);}event.getEntity().getPersistentData().m_128473_(KEY);}
    /**
     * Ends the burrow at once without looking for an exit, because the saved spot belongs to the
     * previous dimension.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer player){ACTIVE.remove(player);player.getPersistentData().m_128473_(KEY);player.f_19794_=player.m_5833_();sync(player,false);FlightAbilityLeaseHandler.reconcile(player,CultivationCapability.get(player).orElse(null),false,true);}}
    /**
     * Iterates over a copy because stop removes entries; clear then drops the sessions that found
     * no exit.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event){for(ServerPlayer player:List.copyOf(ACTIVE.keySet()))stop(player);ACTIVE.clear();}
    /**
     * Runs at highest priority and, while the player is burrowing, cancels attacks of the single
     * damage type tested here.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void suffocation(LivingAttackEvent event){if(event.getEntity() instanceof Player player&&active(player)&&event.getSource().m_276093_(DamageTypes.f_268612_))event.setCanceled(true);}
}
