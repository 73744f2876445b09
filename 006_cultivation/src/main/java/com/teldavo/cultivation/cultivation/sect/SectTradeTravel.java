/*
 * Carries a sect resident through a trade trip to another sect and back. The resident walks out of
 * its home, is saved into the trip record and removed ("parked"), reappears at the target to meet
 * a receiver, walks out again, reappears at home and deposits its cargo into reachable sect
 * storage. All trip state lives in the CompoundTag from SectTrade.trip: TradeGoal drives tickBody
 * while the body is live, and tickParked advances trips while only the saved body exists. The
 * phases run outbound, travel_out, visiting, leaving_target, travel_home, returning; cancellation
 * sends the trip down the home-bound branch. A lease written into both the trip and the body lets
 * admit reject any stale copy of the body.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;

public final class SectTradeTravel {
    /**
     * Key in the body's persistent data that holds the lease issued by materialize; admit compares
     * it with SectTrade.lease.
     */
    public static final String LEASE = "SectTradeLease367";
    private SectTradeTravel() {}

    /**
     * One conjunction of checks with no side effects: any failing check, whether another sect
     * activity, a control state, carried labor cargo or the alive and target checks, rejects the
     * resident.
     */
    static boolean eligible(SectTrade trade, WanderingCultivatorEntity npc) {
        return trade.data.facilities.canDepart(npc) && !trade.data.welcome.busy(npc.m_20148_()) && !trade.busy(npc.m_20148_()) && !trade.data.expeditionBusy(npc.m_20148_())&& trade.data.laborMemberLiving(npc.getSectId(),npc.m_20148_()) && !npc.isOnSectJourney()&& !npc.isSectPerformanceActive() && !npc.isTradingFreeze() && !npc.isNpcSoulState()&& !npc.isNpcBreakingThrough() && !trade.data.training.controls(npc)&&!trade.data.treasuryExchange.controls(npc)&&!npc.isAwaitingDeathReceiptReconcile()&& !npc.m_21525_() && !npc.m_20159_() && !npc.m_20160_()&& !npc.isSiegeHomeRoutineSuppressed() && !npc.isCombatActionSuppressedByControl()&& !trade.data.diplomacy.ordered(npc.m_20148_()) && !SectMiningLabor.busy(npc) && !SectLabor.hasCargo(npc)&& npc.m_5448_() == null && npc.m_6084_();
    }

    /**
     * Accepts a body only if its saved lease equals the lease SectTrade holds for this resident.
     * For example, saved 5 against expected 6 fails because a newer body has been materialized
     * since.
     */
    public static boolean admit(SectTrade trade, WanderingCultivatorEntity npc) {
        long saved = npc.getPersistentData().m_128454_(LEASE);
        long expected = trade.lease(npc.m_20148_());
        if (saved != expected) return false;
        CompoundTag trip = trade.trip(npc.m_20148_());
        // Without a trip the body is accepted. A parked trip's only valid body is the tag stored
        // in the trip, so a live copy is refused.
        return trip.m_128456_() || !trip.m_128471_("Parked");
    }

    public static final class TradeGoal extends Goal {
        private final WanderingCultivatorEntity npc;
        public TradeGoal(WanderingCultivatorEntity npc) {
            this.npc = npc; m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        /**
         * Runs only on a server level, and only while SectTrade reports this resident busy and
         * none of the blocking states apply.
         */
        @Override public boolean m_8036_() {
            return npc.m_9236_() instanceof ServerLevel level && npc.m_5448_() == null && npc.m_6084_()&&!npc.isNpcSoulState()&&!npc.isTradingFreeze()&&!npc.isSiegeHomeRoutineSuppressed()&& !npc.isCombatActionSuppressedByControl()&&!npc.isSectPerformanceActive() && SectSavedData.get(level).trade.busy(npc.m_20148_());
        }
        /**
         * Reuses the start check, so the goal stops as soon as any condition fails mid-trip.
         */
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8056_() { if (npc.m_5803_()) npc.m_5796_(); }
        @Override public void m_8037_() {
            // Trip logic runs only when the counter is a multiple of 20. Waits such as the
            // meeting's 60 are measured in level time, not in calls.
            if (npc.f_19797_ % 20 == 0) tickBody(SectSavedData.get((ServerLevel)npc.m_9236_()).trade, npc);
        }
    }

    /**
     * Each call first records where the body is, then revalidates the trip: a home with a
     * successor, lost trade permission or lost membership cancel the trip rather than end it, and
     * the phase switch then routes the resident home.
     */
    static void tickBody(SectTrade trade, WanderingCultivatorEntity npc) {
        CompoundTag trip = trade.trip(npc.m_20148_());
        if (trip.m_128456_() || trip.m_128471_("Dead")) return;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        // LastPos and BodyDimension are what releaseDead uses to drop the cargo if the resident
        // dies later.
        trip.m_128356_("LastPos", npc.m_20183_().m_121878_());
        trip.m_128359_("BodyDimension", level.m_46472_().m_135782_().toString());
        String revalidated=trade.data.diplomacy.successor(trip.m_128461_("Home"));
        if(!revalidated.equals(trip.m_128461_("Home"))){
            // The home sect has a successor: cancel the trip and re-home the body.
            trade.cancel(trip);trip.m_128359_("Home",revalidated);trade.data.reconcileDiplomaticBody(npc);
        }
        // Once Exchanged is set, losing trade permission no longer cancels, so a trip already
        // carrying exchanged goods still completes.
        if(!trip.m_128471_("Exchanged")&&!trade.canTrade(trip.m_128461_("Home"),trip.m_128461_("Target")))trade.cancel(trip);
        // A body whose sect no longer matches Home hands its cargo to itself. The trip is finished
        // only if that hand-over succeeded; otherwise the next call tries again.
        if (!trip.m_128461_("Home").equals(npc.getSectId())) {
            trade.cancel(trip);
            if (releaseCargo(npc, trip)) trade.finish(trip, level.m_46467_(), "cancelled");
            return;
        }
        String phase = trip.m_128461_("Phase");
        if(!trade.data.laborMemberLiving(trip.m_128461_("Home"),npc.m_20148_()))trade.cancel(trip);
        // A cancelled outbound trip jumps straight to returning, and a cancelled visit jumps to
        // leaving_target. The travel_out and travel_home phases are parked and handled only by
        // tickParked, so they fall to the empty default here.
        switch (phase) {
            case "outbound" -> {
                if (trip.m_128471_("Cancelled")) { trip.m_128359_("Phase", "returning"); break; }
                // Departed is stamped only on this first leg; tickParked measures both its 12000
                // and 24000 waits from it.
                if (leave(trade, npc, trip, trip.m_128461_("Home"), trip.m_128461_("Target"))) { trip.m_128356_("Departed", level.m_46467_()); park(trade, npc, trip, "travel_out"); }
            }
            case "visiting" -> {
                if (trip.m_128471_("Cancelled")) { trip.m_128359_("Phase", "leaving_target"); break; }
                meet(trade, npc, trip);
            }
            case "leaving_target" -> {
                if (leave(trade, npc, trip, trip.m_128461_("Target"), trip.m_128461_("Home"))) park(trade, npc, trip, "travel_home");
            }
            case "returning" -> deposit(trade, npc, trip);
            default -> {}
        }
        trade.changed();
    }

    /**
     * Picks the first roster member of the target sect that is not on its own trade trip, is
     * present in this level and is free to act. If none qualifies, the meeting timer is cleared
     * and the resident waits.
     */
    private static void meet(SectTrade trade, WanderingCultivatorEntity npc, CompoundTag trip) {
        ServerLevel level = (ServerLevel) npc.m_9236_(); WanderingCultivatorEntity receiver=null;
        for (CompoundTag row : trade.data.tradeRoster(trip.m_128461_("Target"))) {
            if (trade.busy(row.m_128342_("Uuid"))) continue;
            if (!(level.m_8791_(row.m_128342_("Uuid")) instanceof WanderingCultivatorEntity candidate)||!candidate.m_6084_()||candidate.isNpcSoulState()||candidate.m_5448_()!=null||candidate.isTradingFreeze()||candidate.isCombatActionSuppressedByControl()) continue; receiver=candidate;break;
        }
        if(receiver==null){trip.m_128473_("MeetingAt");return;}
        npc.m_21563_().m_24960_(receiver,30,30);
        // Beyond the threshold of 9 the meeting timer is reset, and the resident paths toward the
        // receiver only when the receiver's surroundings are loaded.
        if(npc.m_20280_(receiver)>9){trip.m_128473_("MeetingAt");if(SectLabor.loadedHalo(level,receiver.m_20183_(),4))npc.m_21573_().m_5624_(receiver,.9);return;}
        // Both sides stop navigating so they stay together for the whole meeting.
        npc.m_21573_().m_26573_();receiver.m_21573_().m_26573_();receiver.m_21563_().m_24960_(npc,30,30);
        long now=level.m_46467_();
        // The first close call stamps MeetingAt and Receiver, shows the meeting line to players
        // under the 1024 threshold, and returns, so the exchange never happens on that same call.
        if(!trip.m_128441_("MeetingAt")){trip.m_128356_("MeetingAt",now);trip.m_128362_("Receiver",receiver.m_20148_());Component line=Component.m_237110_("sect_trade.meeting",new Object[]{npc.getCultivatorName(),receiver.getCultivatorName()});for(ServerPlayer player:level.m_6907_())if(player.m_20280_(npc)<1024)player.m_5661_(line,true);return;}
        // A different receiver than the stamped one restarts the meeting from zero.
        if(!trip.m_128342_("Receiver").equals(receiver.m_20148_())){trip.m_128473_("MeetingAt");return;}
        // For example, MeetingAt 1000 waits at now 1040 and goes on at now 1060.
        if(now-trip.m_128454_("MeetingAt")<60)return;
        // The exchange result gates only the swing, sound and worked credit. The phase moves to
        // leaving_target whether or not goods changed hands.
        if(trade.exchange(trip)){npc.m_21011_(InteractionHand.MAIN_HAND,true);receiver.m_21011_(InteractionHand.MAIN_HAND,true);level.m_5594_(null,npc.m_20183_(),SoundEvents.f_12508_,SoundSource.NEUTRAL,.8f,1);trade.data.workforce.worked(npc);trade.data.workforce.worked(receiver);}
        // Clearing LeaveStart makes leave measure its 32 blocks from where the meeting took place.
        trip.m_128473_("LeaveStart");trip.m_128359_("Phase","leaving_target");
    }

    /**
     * Runs under the sect's serialized treasury mutation. The lambda returns true only once all
     * cargo is stored. The remainder is written back to Cargo after every insertion, so partial
     * deposits survive a reload.
     */
    private static void deposit(SectTrade trade, WanderingCultivatorEntity npc, CompoundTag trip) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        SectTreasuryHandler.runSerializedAuthorityMutation(
                level, trade.data, npc.getSectId(), () -> {
            ItemStack cargo = ItemStack.m_41712_(trip.m_128469_("Cargo"));
            List<IItemHandler> handlers = trade.data.laborStorage(level, npc.getSectId());
            for (IItemHandler handler : handlers) {
                BlockPos container=StorageNetwork.positionOf(handler);
                if(!canReachContainer(npc,container))continue;
                cargo = SectStock.insert(handler, cargo, false);
                trip.m_128365_("Cargo", cargo.m_41739_(new CompoundTag()));
                trade.changed();
                if (cargo.m_41619_()) {
                    npc.m_21011_(InteractionHand.MAIN_HAND, true);trade.data.workforce.worked(npc);trade.data.workforce.settle(npc,level,Math.floorDiv(level.m_46468_(),24000));
                    // The outcome depends on the Cancelled flag: a cancelled trip still deposits
                    // its cargo but finishes as "cancelled".
                    trade.finish(trip, level.m_46467_(), trip.m_128471_("Cancelled") ? "cancelled" : "completed");
                    npc.m_21573_().m_26573_();
                    return true;
                }
            }
            // Storage is sampled in a rotating window of 64 so that unreachable
            // containers at the front of the list do not block the rest.
            int cursor=trip.m_128451_("DepositCursor382");
            // With cargo given, handlers that cannot accept any of it yield no stands, so the
            // resident walks only toward useful containers.
            Set<BlockPos> stands = containerStands(npc, handlers,cargo,cursor);
            if(!stands.isEmpty()){
                // Prefer the resident's ground planner when it has one.
                PathNavigation navigation=npc.m_21573_();
                var path=navigation instanceof ResidentGroundPathNavigation groundNavigation?groundNavigation.createSectRestPath(stands):npc.m_21573_().m_26548_(stands,0);
                // A path counts only if it ends on one of the stands. Otherwise the window moves
                // on by 64. For example, with 100 handlers, cursor 0 scans 0 to 63, and cursor 64
                // scans 64 to 99 and then wraps to 0 to 27.
                if (path != null && stands.contains(path.m_77406_()))npc.m_21573_().m_26536_(path, .9);
                else trip.m_128405_("DepositCursor382",cursor+64);
            }else trip.m_128405_("DepositCursor382",cursor+64);
    trade.changed();
            return false;
        });
    }
    /**
     * Empty cargo disables the acceptance filter, so every handler in the first window of 64 is
     * considered.
     */
    static Set<BlockPos> containerStands(WanderingCultivatorEntity npc, List<IItemHandler> handlers) { return containerStands(npc,handlers,ItemStack.f_41583_,0); }
    /**
     * Returns at most 32 stand positions from at most 64 handlers, starting at cursor and
     * wrapping. The LinkedHashSet keeps discovery order and drops a stand shared by adjacent
     * containers.
     */
    static Set<BlockPos> containerStands(WanderingCultivatorEntity npc, List<IItemHandler> handlers,ItemStack cargo,int cursor) {
        LinkedHashSet<BlockPos> result=new LinkedHashSet<>(); ServerLevel level=(ServerLevel)npc.m_9236_();
        for(int i=0,bound=Math.min(64,handlers.size());i<bound&&result.size()<32;i++){
            // floorMod on a long keeps the index in range even when the growing cursor has wrapped
            // negative; for example, cursor -10 with 7 handlers gives index 4. An empty list gives
            // a bound of 0, so no division happens.
            IItemHandler handler=handlers.get(Math.floorMod((long)cursor+i,handlers.size()));
            // Insertion is simulated on a copy. A remainder as large as the cargo means the
            // handler takes nothing.
            if(!cargo.m_41619_()&&SectStock.insert(handler,cargo.m_41777_(),true).m_41613_()>=cargo.m_41613_())continue;
            BlockPos container=StorageNetwork.positionOf(handler); if(container==null)continue;
            // Up to 12 candidates per container: the four horizontal sides at the same height,
            // then one lower, then one higher.
            for(int dy:new int[]{0,-1,1})for(Direction facing:Direction.Plane.HORIZONTAL){
                BlockPos stand=container.m_121945_(facing).m_7918_(0,dy,0);
                if(result.size()>=32||!SectLabor.loadedHalo(level,stand,2))continue;
                BlockState floor=level.m_8055_(stand.m_7495_()),feet=level.m_8055_(stand),head=level.m_8055_(stand.m_7494_());
                // The floor block must pass both floor checks, none of the three blocks may be a
                // hazard, and the feet and head blocks must pass the fluid and collision-shape
                // checks.
                if(!floor.m_155947_()&&floor.m_60783_(level,stand.m_7495_(),Direction.UP)&&!SectJourneyRules.isHazard(floor)&&!SectJourneyRules.isHazard(feet)&&!SectJourneyRules.isHazard(head)&&feet.m_60819_().m_76178_()&&head.m_60819_().m_76178_()&&feet.m_60812_(level,stand).m_83281_()&&head.m_60812_(level,stand.m_7494_()).m_83281_()){
                    Vec3 standCenter=Vec3.m_82539_(stand);
                    // The resident's box, shifted so it sits on the stand's centre, must pass the
                    // level's space check.
                    if(!level.m_45756_(npc,npc.m_20191_().m_82383_(standCenter.m_82546_(npc.m_20182_()))))continue;
                    // The ray from eye height above the stand must strike this exact container,
                    // mirroring canReachContainer so that reaching a stand allows the insertion.
                    BlockHitResult view=level.m_45547_(new ClipContext(standCenter.m_82520_(0,npc.m_20192_(),0),Vec3.m_82512_(container),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,npc));
                    if(view.m_82425_().equals(container))result.add(stand);
                }
            }
        }
        return result;
    }
    // Insertion is allowed only within 3 blocks of a loaded container whose
    // interaction ray from the eyes reaches exactly that container.
    static boolean canReachContainer(WanderingCultivatorEntity npc, BlockPos pos) { if(pos==null||!SectLabor.loadedHalo((ServerLevel)npc.m_9236_(),pos,2))return false; if(npc.m_20238_(Vec3.m_82512_(pos))>9)return false; BlockHitResult hit=npc.m_9236_().m_45547_(new ClipContext(npc.m_146892_(),Vec3.m_82512_(pos),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,npc)); return hit.m_82425_().equals(pos); }

    /**
     * If any precondition fails, the phase stays unchanged and the next tickBody retries. leave
     * keeps returning true because the distance already walked stays at 32 or more.
     */
    private static void park(SectTrade trade, WanderingCultivatorEntity npc, CompoundTag trip, String phase) {
        if (!npc.m_6084_() || npc.m_20159_() || npc.m_20160_() || npc.m_5448_() != null || npc.m_7962_() != null) return;
        CompoundTag body = new CompoundTag();
        // Put the resident on foot before its body is saved.
        npc.settleOnFootForSectTrip();
        npc.m_20240_(body);
        // Parked and the saved Body are written before the entity is removed, so from this point
        // the trip tag holds the only copy that admit accepts.
        trip.m_128365_("Body", body); trip.m_128379_("Parked", true); trip.m_128359_("Phase", phase); trade.changed();
        npc.m_146870_();
    }

    /**
     * Advances a trip on server time while its body is saved. For example, with Departed 5000,
     * nothing happens before 17000. At 17000 a travel_out trip appears at the target, or, if the
     * target is not loaded, exchanges off-world and turns to travel_home. From 29000 on, the
     * resident appears at home as returning.
     */
    static void tickParked(SectTrade trade, MinecraftServer server, CompoundTag trip) {
        long now = server.m_129783_().m_46467_();
        trip.m_128342_("Member");
        // A dead resident's trip is settled by releaseDead before any revalidation.
        if (trip.m_128471_("Dead")) { releaseDead(trade, server, trip); return; }
        // If the home sect has a successor, the trip is cancelled and re-homed.
        String revalidated=trade.data.diplomacy.successor(trip.m_128461_("Home"));
        if(!revalidated.equals(trip.m_128461_("Home"))){trade.cancel(trip);trip.m_128359_("Home",revalidated);}
        if(!trip.m_128471_("Exchanged")&&!trade.canTrade(trip.m_128461_("Home"),trip.m_128461_("Target")))trade.cancel(trip);
        // Revalidation above also runs for trips that are not parked; only parked trips go on to
        // travel.
        if (!trip.m_128471_("Parked")) return;
        if (now - trip.m_128454_("Departed") < 12000L) return;
        ServerLevel target = trade.level(server, trip.m_128461_("Target"));
        String phase=trip.m_128461_("Phase");
        // A cancelled travel_out trip skips the target and waits for the 24000 mark like a
        // home-bound one.
        if(phase.equals("travel_out")&&!trip.m_128471_("Cancelled")){
            SectSavedData.SectRecord visited=trade.data.byId(trip.m_128461_("Target")).orElse(null);
            if(target!=null&&visited!=null&&SectLabor.loadedHalo(target,visited.center,1)){materialize(trade,target,trip,trip.m_128461_("Target"),"visiting");return;}
            // There is no return after the off-world exchange, so the same call may go straight on
            // to the home check.
            trade.exchange(trip);trip.m_128359_("Phase","travel_home");trade.changed();
        }
        if (now - trip.m_128454_("Departed") < 24000L) return;
        ServerLevel home = trade.level(server, trip.m_128461_("Home"));
        if (home != null) materialize(trade, home, trip, trip.m_128461_("Home"), "returning");
    }

    /**
     * Rebuilds the resident from Body at an entrance of the site. It gives up with no change if
     * any level already holds an entity with this id, if the site or its centre is missing or
     * unloaded, if Body is empty, or if the entrance chunk is not ready.
     */
    private static void materialize(SectTrade trade, ServerLevel level, CompoundTag trip, String site, String phase) {
        UUID id = trip.m_128342_("Member");
        for (ServerLevel l : level.m_7654_().m_129785_()) if (l.m_8791_(id) != null) return;
        SectSavedData.SectRecord record = trade.data.byId(site).orElse(null);
        if (record == null || !SectLabor.loadedHalo(level, record.center, 2) || trip.m_128469_("Body").m_128456_()) return;
        BlockPos entrance = entrance(level, record.center, record.radius);
        if (entrance == null || !level.m_143319_(new ChunkPos(entrance).m_45588_())) return;
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return;
        // The body keeps its saved data, but its id is forced to the trip's Member.
        npc.m_20258_(trip.m_128469_("Body").m_6426_()); npc.m_20084_(id);
        // A diplomatic transfer may settle while this resident is outside the live world.
        // Its body is forwarded to the successor before it can become active there.
        if(!trade.data.diplomacy.successor(npc.getSectId()).equals(npc.getSectId()))trade.data.reconcileDiplomaticBody(npc);
        npc.m_7678_(entrance.m_123341_()+.5,entrance.m_123342_(),entrance.m_123343_()+.5,npc.m_146908_(),0); npc.m_20256_(Vec3.f_82478_); npc.f_19789_=0;
        // A fresh lease goes into both the trip and the body before the spawn, so admit accepts
        // this body and rejects any older copy.
        long lease = trade.nextLease(id); trip.m_128356_("Lease", lease); npc.getPersistentData().m_128356_(LEASE, lease); trip.m_128379_("Parked", false);
        // If the spawn fails, Parked is restored and Body is kept so a later tickParked retries.
        // The lease has still advanced.
        if (!level.m_7967_(npc)) { trip.m_128379_("Parked", true); trade.changed(); return; }
        // Body is dropped only after a successful spawn. LastPos is set to the entrance for
        // releaseDead.
        trip.m_128473_("Body"); trip.m_128473_("LeaveStart"); trip.m_128359_("Phase", phase); trip.m_128356_("LastPos", entrance.m_121878_());
        trip.m_128359_("BodyDimension", level.m_46472_().m_135782_().toString());
        trade.changed();
    }

    /**
     * Tries three radii with eight headings each at 45° steps, and returns the first grounded spot
     * whose box passes the space check. For example, radius 40 tries 52, then 20, then 24; radius
     * 10 tries 24, 16 and 24 again. The int cast truncates, so cos 45° × 52 ≈ 36.77 gives 36.
     */
    static BlockPos entrance(ServerLevel level, BlockPos center, int radius) {
        for (int r : new int[]{Math.max(24, radius + 12), Math.max(16, radius / 2), 24}) for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4; BlockPos pos = center.m_7918_((int) (Math.cos(a) * r), 0, (int) (Math.sin(a) * r));
            pos = ground(level, pos);
            if (pos != null && level.m_45772_(new AABB(pos).m_82406_(.05).m_82363_(0, 1, 0))) return pos;
        }
        return null;
    }

    /**
     * Returns the feet position SectGround reports for the column, or null if the area is
     * unloaded, if y is at the bottom or within 2 of the top limit, if the floor check fails, or
     * if fluid is at the feet or the floor.
     */
    private static BlockPos ground(ServerLevel level, BlockPos column) {
        if (!SectLabor.loadedHalo(level, column, 3)) return null;
        int y = SectGround.feetY(level, column.m_123341_(), column.m_123343_(), column.m_123342_());
        BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
        if (y <= level.m_141937_() || y >= level.m_151558_() - 2) return null;
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP) || !level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) return null;
        return pos;
    }

    /**
     * Returns true once the resident has walked 32 horizontal blocks from LeaveStart. Until then
     * it steers away from the site's centre toward the destination, or straight outward from the
     * centre if the destination is unknown. It stays false forever when the site record is
     * missing.
     */
    private static boolean leave(SectTrade trade, WanderingCultivatorEntity npc, CompoundTag trip, String from, String to) {
        SectSavedData.SectRecord site = trade.data.byId(from).orElse(null), destination = trade.data.byId(to).orElse(null);
        if (site == null) return false; Vec3 center = Vec3.m_82512_(site.center);
        if (!trip.m_128441_("LeaveStart")) trip.m_128356_("LeaveStart", npc.m_20183_().m_121878_());
        double traveled=npc.m_20182_().m_82546_(Vec3.m_82539_(BlockPos.m_122022_(trip.m_128454_("LeaveStart")))).m_82542_(1,0,1).m_82553_();
        // Leaving ends after 32 blocks of horizontal travel from where it started.
        if(traveled>=32.0)return true;
        Vec3 direction = destination == null ? npc.m_20182_().m_82546_(center) : Vec3.m_82512_(destination.center).m_82546_(center);
        // If the flattened direction is too short, such as a destination centre in the site's own
        // column, the +x axis is used.
        direction = direction.m_82542_(1, 0, 1).m_82541_(); if (direction.m_82556_() < .1) direction = new Vec3(1, 0, 0);
        // Probes 10 blocks ahead at 0, ±45 and ±90 degrees. It skips spots without ground or more
        // than 4 blocks above or below the resident, and takes the first path the path check
        // accepts.
        for (int degrees : new int[]{0, 45, -45, 90, -90}) {
            Vec3 point = direction.m_82524_((float) Math.toRadians(degrees)).m_82490_(10);
            BlockPos ground = ground((ServerLevel) npc.m_9236_(), BlockPos.m_274446_(npc.m_20182_().m_82549_(point)));
            if (ground == null || Math.abs(ground.m_123342_() - npc.m_20186_()) > 4) continue;
            var path = npc.m_21573_().m_148218_(ground, 0, 16); if (path != null && path.m_77403_()) { npc.m_21573_().m_26536_(path, .9); return false; }
        }
        return false;
    }

    /**
     * Drops the cargo at the resident. It returns false and keeps Cargo only when non-empty cargo
     * could not be dropped, which the null result signals.
     */
    private static boolean releaseCargo(WanderingCultivatorEntity npc, CompoundTag trip) {
        ItemStack cargo = ItemStack.m_41712_(trip.m_128469_("Cargo"));
        if (!cargo.m_41619_() && npc.m_19983_(cargo) == null) return false;
        trip.m_128473_("Cargo"); return true;
    }

    /**
     * Drops the dead resident's cargo at LastPos in the level named by BodyDimension and finishes
     * the trip as "lost". An unloaded position or a failed drop returns early, so a later call
     * retries; with no matching level or no LastPos, nothing happens.
     */
    private static void releaseDead(SectTrade trade, MinecraftServer server, CompoundTag trip) {
        for (ServerLevel level : server.m_129785_()) if (level.m_46472_().m_135782_().toString().equals(trip.m_128461_("BodyDimension")) && trip.m_128441_("LastPos")) {
            BlockPos pos = BlockPos.m_122022_(trip.m_128454_("LastPos")); if (!SectLabor.loadedHalo(level, pos, 1)) return;
            ItemStack cargo = ItemStack.m_41712_(trip.m_128469_("Cargo"));
            if (!cargo.m_41619_() && !level.m_7967_(new ItemEntity(level, pos.m_123341_()+.5, pos.m_123342_()+.5, pos.m_123343_()+.5, cargo))) return;
            trip.m_128473_("Cargo"); trade.finish(trip, level.m_46467_(), "lost"); return;
        }
    }
}
