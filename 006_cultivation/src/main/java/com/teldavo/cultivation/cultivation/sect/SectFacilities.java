/*
 * Keeps each sect's facility records in one NBT root under Sects/<id>, holding per-site Level,
 * Paused and Caretaker entries, a Pending map of queued member requests, and a Revision counter.
 * Site lists come from SectSavedData and are cached per sect for up to 100 ticks. A site is
 * resolved from a block position, then used for its level, speed, structure readiness and status.
 * Managers queue requests through configure, and the per-worker tick applies them later under a
 * staggered, budgeted schedule. snapshot pages the same data for display, and WorkGoal hands
 * home-visit movement to homeVisits.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/** Named sect facility sites, staffing ledgers, assignment approval and housing. */
public final class SectFacilities {
    /**
     * One in-game day in ticks.
     */
    public static final long DAY = 24000L;
    /**
     * data supplies site definitions, the roster, assignments and busy checks, and is marked dirty
     * after every ledger change here.
     */
    private final SectSavedData data; public final SectHomeVisits homeVisits;
    /**
     * A site's footprint is half-open horizontally: with pos x=100 and width 10, x 100 to 109 is
     * inside and 110 is not. Height is only bounded to 48 blocks above or below pos.
     */
    public record Site(String key, String type, BlockPos pos, int width, int depth, BlockPos constructionCore, SectDepartmentType department, BlockPos workCore){
        public boolean contains(BlockPos p){return p.m_123341_()>=pos.m_123341_()&&p.m_123341_()<pos.m_123341_()+width&&p.m_123343_()>=pos.m_123343_()&&p.m_123343_()<pos.m_123343_()+depth&&Math.abs(p.m_123342_()-pos.m_123342_())<=48;}
        /**
         * Counts as housing when the type is exactly "dwelling", contains "residence" anywhere, or
         * ends in "_house".
         */
        public boolean dwelling(){return type.equals("dwelling")||type.contains("residence")||type.endsWith("_house");}}
    /**
     * root holds every sect's ledger and is what load replaces and save returns. cache maps a sect
     * id to its last built site list.
     */
    private CompoundTag root = new CompoundTag(); private final Map<String,Cached> cache = new HashMap<>();
    /**
     * Throttle state for tick: the server tick the budget belongs to, its start time in
     * nanoseconds, and how many checks have run in it.
     */
    private long budgetTick=-1; private long budgetStart; private int used;
    public SectFacilities(SectSavedData data){this.data=data;homeVisits=new SectHomeVisits(data);}
    /**
     * Drops every cached site list so no sect keeps sites built before the load.
     */
    public void load(CompoundTag t){root=t.m_6426_();cache.clear();}
    /**
     * Stamps schema 1 on the live root before handing it out.
     */
    public CompoundTag save(){root.m_128405_("Schema",1);return root.m_6426_();}
    /**
     * Creates the child whenever the key is absent or holds something other than a compound (tag
     * type 10), so a read through child also writes an empty entry.
     */
    private static CompoundTag child(CompoundTag p,String k){if(!p.m_128425_(k,10))p.m_128365_(k,new CompoundTag());return p.m_128469_(k);}
    /**
     * Returns Sects/<id> and creates both levels if missing.
     */
    private CompoundTag account(String id){return child(child(root,"Sects"),id);}
    /**
     * Annexing moves Sites and Pending entries between two sect accounts, so both cached site
     * lists are dropped afterwards.
     */
    boolean canAnnex(String f,String t){return SectConquestLedger.compatible(root,f,t,"Sites","Pending");}
    void annex(String f,String t){SectConquestLedger.move(root,f,t,"Sites","Pending");invalidate(f);invalidate(t);}
    void retire(String id){SectConquestLedger.retire(root,id);invalidate(id);}
    /**
     * The next sites call for this sect rebuilds its list, whatever the cache age.
     */
    public void invalidate(String id){cache.remove(id);}
    /** Ledger key of a construction site, derived from its core position. */
    static String constructionKey(BlockPos core){return "work:construction@"+core.m_121878_();}
    /**
     * Reads without creating tags: a missing sect, site or flag reads as not paused.
     */
    boolean constructionPaused(String id,BlockPos core){return root.m_128469_("Sects").m_128469_(id).m_128469_("Sites")
        .m_128469_(constructionKey(core)).m_128471_("Paused");}
    /**
     * Moves the "warehouse263" ledger entry to key, but stops, leaving both entries and all
     * pending requests untouched, when key already holds a different entry. With no "warehouse263"
     * entry, only pending requests are remapped.
     */
    void renameWarehouse(String id,String key){var sites=root.m_128469_("Sects").m_128469_(id)
        .m_128469_("Sites");if(sites.m_128441_("warehouse263")){if(sites.m_128441_(key)&&!sites.m_128423_(key)
        .equals(sites.m_128423_("warehouse263")))return;sites.m_128365_(key,sites.m_128423_("warehouse263"));
        sites.m_128473_("warehouse263");data.m_77762_();}remapPending(id,"warehouse263",key);}
    /**
     * Rewrites every pending request whose Key equals from. Hall requests carry no Key, so they
     * read as "" and match only when from is empty.
     */
    void remapPending(String id,String from,String to){var p=root.m_128469_("Sects").m_128469_(id)
        .m_128469_("Pending");for(var u:p.m_128431_())if(p.m_128469_(u).m_128461_("Key").equals(from)){
        p.m_128469_(u).m_128359_("Key",to);data.m_77762_();}}
    /**
     * Returns nothing outside the sect's home dimension. The list is rebuilt when it is absent, at
     * least 100 ticks old, or when game time has gone backwards. For example, a list cached at
     * tick 1000 is reused through 1099 and rebuilt at 1100.
     */
    public List<Site> sites(ServerLevel level,String id){
        if(!data.isSectHomeDimension(id,level))return List.of();
        Cached c=cache.get(id);long now=level.m_46467_();if(c==null||now<c.at||now-c.at>=100){
            c=new Cached(now,data.facilitySites(level,id));cache.put(id,c);}return c.sites;}
    /**
     * Resolves overlapping sites. A site whose work core is exactly pos wins at once. Otherwise
     * the earliest containing site is the fallback, and each later containing site replaces it
     * when the block at pos fits that site's kind. The block is read at most once, and only when
     * its chunk is already loaded, so an unloaded position falls back to the earliest site.
     */
    public Site at(ServerLevel level,String id,BlockPos pos){
        Site first=null;BlockState state=null;
        for(Site site:sites(level,id)){if(!site.contains(pos))continue;if(pos.equals(site.workCore))return site;
            if(first==null){first=site;continue;}
            if(state==null&&level.m_7726_().m_7131_(pos.m_123341_()>>4,pos.m_123343_()>>4)!=null)
                state=level.m_8055_(pos);
            if(state!=null&&((site.department==SectDepartmentType.HERBAL&&state.m_60734_() instanceof SpiritFieldBlock)
                ||(site.dwelling()&&state.m_60734_() instanceof CushionBlock)
                ||(site.department!=null&&site.department.coreMatches(state))))first=site;}return first;}
    /**
     * Creates the site's entry on access, so reads such as level or status also add empty ledger
     * entries.
     */
    private CompoundTag ledger(ServerLevel level,String id,Site site){return child(child(account(id),"Sites"),site.key);}
    public static final int MAX_LEVEL=5;
    /**
     * Indexed by level minus one, covering the climbs from levels 1 to 4.
     */
    private static final int[] LEVEL_COST={16,32,64,128};
    /** Tower halls, gardens, mines, and dwellings share one level/speed surface. */
    public static boolean leveled(Site s){return s!=null&&s.department!=SectDepartmentType.CONSTRUCTION
        &&(s.department!=null||switch(s.type){case"dwelling","disciple_residence","servants_residence","small_house",
            "medium_house","training_hall","tower_gate_courtyard"->true;default->false;});}
    /**
     * An unset Level reads as 0 and is raised to 1, and stored values above MAX_LEVEL read as 5. A
     * non-leveled site reports 0.
     */
    public int level(ServerLevel level,String id,Site s){if(!leveled(s))return 0;
        return Math.max(1,Math.min(MAX_LEVEL,ledger(level,id,s).m_128451_("Level")));}
    /** Cost to climb from this level; 0 outside levels 1 to 4. */
    public static int upgradeCost(int level){return level<1||level>=MAX_LEVEL?0:LEVEL_COST[level-1];}
    /** A worker's tool-time scale from its site: level 1 is normal, +20 % per level. */
    public int speedPercent(ServerLevel level,String id,BlockPos at){
        // Missing inputs, no containing site, or a non-leveled site all give the base 100. A level
        // 3 site gives 100+20*2 = 140.
        if(id==null||id.isEmpty()||at==null)return 100;Site site=at(level,id,at);
        return leveled(site)?100+20*(level(level,id,site)-1):100;}
    /** Shared curve, so a reported plan can never drift from the work it costs. */
    public static int speedPercentAt(int level){return 100+20*(Math.max(1,level)-1);}
    /** Best speed among a type's level-bearing sites. */
    public int bestSpeedPercent(ServerLevel level,String id,String type){int best=100;
        // Starts at 100, so a sect with no leveled site of this type reports the base speed.
        for(Site site:sites(level,id))if(site.type.equals(type)&&leveled(site))
            best=Math.max(best,speedPercentAt(level(level,id,site)));return best;}
    /** Shortens a tick duration by a speed percentage; never below one tick. */
    public static int scaled(int ticks,int percent){
        return percent<=100?ticks:Math.max(1,(int)Math.ceil(ticks*100.0/percent));}
    /**
     * Same rounding and one-tick floor as the int overload, for long durations.
     */
    public static long scaled(long ticks,int percent){
        return percent<=100?ticks:Math.max(1,(long)Math.ceil(ticks*100.0/percent));}
    /**
     * Linear search over the cached list. Gives null for an unknown key or outside the home
     * dimension.
     */
    public Site byKey(ServerLevel level,String id,String key){
        for(Site site:sites(level,id))if(site.key.equals(key))return site;return null;}
    /** Raises the site's level by one. */
    void raise(ServerLevel level,String id,Site site){
        // Writes the clamped level plus one, so a site at 5 stores 6 but still reads as 5. A
        // non-leveled site reads 0 and stores 1.
        ledger(level,id,site).m_128405_("Level",level(level,id,site)+1);data.m_77762_();}
    /**
     * Checks run from cheapest to most specific. A footprint outside 1 to 512 per side is
     * "missing". Any uncovered chunk makes it "sleeping": pos x=30 with width 10 covers blocks 30
     * to 39, so chunks 1 and 2 must be loaded. A construction core must be loaded, present and
     * complete ("survey" until then). A structure-driven department needs its work core area
     * loaded within 5 and its structure complete.
     */
    public String structure(ServerLevel level,Site site){if(site.width<1||site.depth<1||site.width>512||site.depth>512)
        return "missing";for(int x=site.pos.m_123341_()>>4;x<=(site.pos.m_123341_()+site.width-1)>>4;x++)
        for(int z=site.pos.m_123343_()>>4;z<=(site.pos.m_123343_()+site.depth-1)>>4;z++)
            if(level.m_7726_().m_7131_(x,z)==null)return "sleeping";
        if(site.constructionCore!=null){if(!SectLabor.loadedHalo(level,site.constructionCore,0))return "sleeping";
            if(!(level.m_7702_(site.constructionCore) instanceof SectStructureCoreBlockEntity core))return "missing";
            if(!core.complete())return "survey";}
        if(site.workCore!=null&&site.department!=null&&site.department.isStructureDriven()){
            if(!SectLabor.loadedHalo(level,site.workCore,5))return "sleeping";
            if(!site.department.structureComplete(level,site.workCore))return "missing";}return "ready";}
    /**
     * Both checks always report true; no payment or usability condition is applied.
     */
    public boolean paid(ServerLevel level,String id,Site site){return true;}
    public boolean usable(ServerLevel level,String id,Site site){return true;}
    /**
     * Work needs both an unpaused ledger and a fully "ready" structure.
     */
    public boolean workable(ServerLevel level,String id,Site site){
        if(ledger(level,id,site).m_128471_("Paused"))return false;return structure(level,site).equals("ready");}
    /**
     * Unlike workable, a site whose chunks are merely unloaded still houses members. "survey" and
     * "missing" do not.
     */
    public boolean housesMembers(ServerLevel level,String id,Site site){
        if(ledger(level,id,site).m_128471_("Paused"))return false;
        String structure=structure(level,site);return structure.equals("ready")||structure.equals("sleeping");}
    /** Upkeep never lapses. */
    public boolean upkeepLapsed(ServerLevel level,String id,Site site){return false;}
    /**
     * A pending request blocks all work. A worker with an assignment may work only inside that
     * site, as chosen by at. An unassigned worker may work in any workable site containing pos.
     */
    public boolean allowsWork(ServerLevel level,String id,UUID worker,BlockPos pos){
        if(pending(id,worker))return false;Site site=at(level,id,pos);String assigned=data.facilityAssignment(id,worker);
        if(assigned!=null&&(site==null||!assigned.equals(site.key)))return false;
        return site!=null&&workable(level,id,site);}
    /**
     * A member is pending while any Pending entry exists under their UUID string, whether it is a
     * hall request or a site request.
     */
    public boolean pending(String id,UUID member){return child(account(id),"Pending").m_128441_(member.toString());}
    /**
     * Replaces any earlier request for this worker. The Revision bump makes configure calls made
     * with the older revision return "stale".
     */
    void queueHall(String id,UUID worker,String hall){CompoundTag a=new CompoundTag();a.m_128359_("Hall",hall);
        var account=account(id);child(account,"Pending").m_128365_(worker.toString(),a);account.m_128356_("Revision",
        account.m_128454_("Revision")+1);data.m_77762_();}
    /**
     * Removes the worker's request and clears them as caretaker from every site ledger that names
     * them, then bumps Revision.
     */
    void clearWorkerAssignment(String id,UUID worker){var account=account(id);account.m_128469_("Pending")
        .m_128473_(worker.toString());var sites=account.m_128469_("Sites");for(var key:sites.m_128431_()){
        var site=sites.m_128469_(key);if(site.m_128403_("Caretaker")&&worker.equals(site.m_128342_("Caretaker")))
            site.m_128473_("Caretaker");}account.m_128356_("Revision",account.m_128454_("Revision")+1);
        data.m_77762_();}
    /** Queues a member for a training site; a teacher also becomes its caretaker. */
    void queueTrainingAssignment(ServerLevel level,String id,Site site,UUID member,boolean teacher){
        // A new request replaces any earlier one for the member.
        var account=account(id);var request=new CompoundTag();request.m_128359_("Key",site.key());
        child(account,"Pending").m_128365_(member.toString(),request);if(teacher)ledger(level,id,site)
            .m_128362_("Caretaker",member);account.m_128356_("Revision",
            account.m_128454_("Revision")+1);data.m_77762_();}
    /** Withdraws a member from a training site; a pending request for another
     *  site is left alone. */
    void releaseTrainingAssignment(String id,String key,UUID member){var account=account(id);
        // A pending request whose Key differs from key, including a hall request, which reads as
        // "", makes this return with no change.
        var pending=child(account,"Pending");String uuid=member.toString();if(pending.m_128441_(uuid)&&
            !key.equals(pending.m_128469_(uuid).m_128461_("Key")))return;
        // If the member is currently assigned here, an empty-key request is queued, which tick
        // applies as a null site. Otherwise any pending request for this site is simply removed.
        if(key.equals(data.facilityAssignment(id,member))){var request=new CompoundTag();
            request.m_128359_("Key","");pending.m_128365_(uuid,request);}
        else pending.m_128473_(uuid);account.m_128356_("Revision",
            account.m_128454_("Revision")+1);data.m_77762_();}
    public boolean hasAssignment(String id,UUID member){return data.facilityAssignment(id,member)!=null;}
    /**
     * Pending members and those needing rest stay. A workable external-affairs site allows
     * departure when the member is unassigned or assigned to it. Only unassigned members may also
     * leave through a workable treasure pavilion.
     */
    public boolean canDepart(WanderingCultivatorEntity npc){
        if(!(npc.m_9236_() instanceof ServerLevel level)||pending(npc.getSectId(),npc.m_20148_())
            ||data.workSkills.needsRest(npc.m_20148_()))return false;
        String assigned=data.facilityAssignment(npc.getSectId(),npc.m_20148_());
        for(var site:sites(level,npc.getSectId()))if(site.department==SectDepartmentType.EXTERNAL_AFFAIRS
            &&(assigned==null||assigned.equals(site.key))&&workable(level,npc.getSectId(),site))return true;
        if(assigned==null)for(var site:sites(level,npc.getSectId()))
            if(site.type.equals("treasure_pavilion")&&workable(level,npc.getSectId(),site))return true;return false;}
    /**
     * Returns "denied", "stale", "queued" or "saved". The client must send the Revision it last
     * saw: with revision 7 against a stored 8 the call is "stale", and a success stores 8. Only
     * "auto" may omit the site, and only "pause" and "self" skip the roster check on member.
     */
    public String configure(ServerPlayer player,String id,String key,String action,UUID member,long revision){
        if(!data.diplomaticManager(player,id)||!player.m_6084_())return "denied";var account=account(id);
        if(account.m_128454_("Revision")!=revision)return "stale";ServerLevel level=home(player.f_8924_,id);if(level==null)return "denied";
        Site site=sites(level,id).stream().filter(s->s.key.equals(key)).findFirst().orElse(null);
        if((site==null&&!action.equals("auto"))||(!action.equals("pause")&&!action.equals("self")&&!data.facilityWorker(id,member)))return "denied";
        // Members busy on an expedition cannot be given work or made caretaker.
        if((action.equals("assign")||action.equals("auto")||action.equals("caretaker"))&&data.expeditionBusy(member))return "denied";
        // "self" passes the earlier checks but is always refused here.
        if(action.equals("self"))return "denied";
        // pause toggles the stored flag. assign queues the site key and also sets the caretaker,
        // while auto queues an empty key.
        if(action.equals("pause")){var site_=ledger(level,id,site);site_.m_128379_("Paused",!site_.m_128471_("Paused"));}
        else if(action.equals("caretaker"))ledger(level,id,site).m_128362_("Caretaker",member);
        else if(action.equals("assign")||action.equals("auto")){CompoundTag assignment=new CompoundTag();
            assignment.m_128359_("Key",action.equals("auto")?"":key);child(account,"Pending").m_128365_(member.toString(),assignment);
            if(action.equals("assign"))ledger(level,id,site).m_128362_("Caretaker",member);}
        else return "denied";account.m_128356_("Revision",revision+1);data.m_77762_();
        return action.equals("caretaker")||action.equals("pause")||action.equals("self")?"saved":"queued";}
    /**
     * Matches the sect's stored dimension string against each loaded level's id. An unknown sect
     * or an unmatched dimension gives null.
     */
    private ServerLevel home(MinecraftServer server,String id){var sect=data.byId(id).orElse(null);if(sect==null)return null;
        for(ServerLevel l:server.m_129785_())if(l.m_46472_().m_135782_().toString().equals(sect.dimension))return l;return null;}
    /**
     * A paused site has no caretaker. An explicit caretaker is returned only while still a
     * facility worker; otherwise the result is null with no roster fallback.
     */
    public UUID caretaker(ServerLevel level,String id,Site site){CompoundTag ledger=ledger(level,id,site);
        if(ledger.m_128471_("Paused"))return null;if(ledger.m_128403_("Caretaker"))return data.facilityWorker(id,ledger.m_128342_("Caretaker"))?ledger.m_128342_("Caretaker"):null;
        // Without an explicit caretaker, the roster narrows to members of the site's department
        // when any exist. The pick floorMod(key hash, size) stays stable while the roster does: a
        // hash of -7 with 3 candidates picks index 2.
        var roster=data.facilityRoster(id);var filtered=roster.stream().filter(e->site.department!=null&&site.department.id().equals(e.m_128461_("Department"))).toList();if(!filtered.isEmpty())roster=filtered;
        if(roster.isEmpty())return null;return roster.get(Math.floorMod(site.key.hashCode(),roster.size())).m_128342_("Uuid");}
    /**
     * Returns true only when a reassignment finish or a hall request was handled this call.
     * Otherwise it reports false, or whether a request is pending when throttled.
     */
    public boolean tick(WanderingCultivatorEntity npc){
        if(!(npc.m_9236_() instanceof ServerLevel level)||!safe(npc))return false;
        boolean rostered=data.facilityWorker(npc.getSectId(),npc.m_20148_());
        // Only rostered workers or members with a queued hall request are handled here.
        if(!rostered&&!root.m_128469_("Sects").m_128469_(npc.getSectId()).m_128469_("Pending")
            .m_128469_(npc.m_20148_().toString()).m_128441_("Hall"))return false;
        // These visit markers are cleared on every call by a handled worker, before any busy
        // check.
        npc.getPersistentData().m_128473_("FacilityVisit");npc.getPersistentData().m_128473_("FacilityStarted");
        if(data.trade.busy(npc.m_20148_())||data.expeditionBusy(npc.m_20148_())
            ||data.welcome.busy(npc.m_20148_())||data.diplomacy.ordered(npc.m_20148_()))return false;
        boolean waiting=pending(npc.getSectId(),npc.m_20148_());
        // Staggered per worker: roughly one check every 20 ticks.
        if(Math.floorMod(level.m_46467_()+Objects.hash(npc.m_20148_(),level.m_46467_()/200),20)!=0)return waiting;
        // At most eight checks per server tick, within a 2 ms budget.
        long tick=level.m_7654_().m_129783_().m_46467_();if(budgetTick!=tick){budgetTick=tick;used=0;budgetStart=System.nanoTime();}
        if(++used>8||System.nanoTime()-budgetStart>2_000_000L)return waiting;
        String id=npc.getSectId();UUID uuid=npc.m_20148_();
        // Re-checks busy states, now including tower-trial carrying, right before applying a
        // request.
        if(pending(id,uuid)){if(data.trade.busy(uuid)||data.towerTrial.carrying(uuid)
            ||data.welcome.busy(uuid)||data.diplomacy.ordered(uuid))return false;
            // A worker still finishing old work uses this call for that, and the request is kept
            // for a later check.
            if(SectLabor.finishForReassignment(npc))return true;
            var accounts=child(account(id),"Pending");var request=accounts.m_128469_(uuid.toString());
            // A hall request completes a roster change.
            if(request.m_128441_("Hall")){data.finishRosterAssignment(npc,request.m_128461_("Hall"));
                accounts.m_128473_(uuid.toString());data.m_77762_();return true;}
            String key=request.m_128461_("Key");
            // An empty Key means an unassignment and applies a null site.
            Site site=key.isEmpty()?null:sites(level,id).stream().filter(s->s.key.equals(key))
                .findFirst().orElse(null);
            // A request for a site that no longer exists stays pending.
            if(!key.isEmpty()&&site==null)return false;
            // Removing the entry after applying is what ends the pending state.
            data.applyFacilityAssignment(npc,site);
            accounts.m_128473_(uuid.toString());data.m_77762_();}return false;}
    /**
     * A worker is handled only when alive, in a sect, without a current target, and clear of every
     * listed suppression or special state.
     */
    private static boolean safe(WanderingCultivatorEntity npc){
        return npc.m_6084_()&&!npc.getSectId().isEmpty()&&!npc.isNpcSoulState()&&!npc.m_21525_()
            &&!npc.m_5803_()&&npc.m_5448_()==null&&!npc.isTradingFreeze()&&!npc.isOnSectJourney()
            &&!npc.isSectPerformanceActive()
            &&!npc.isSiegeHomeRoutineSuppressed()
            &&!npc.isCombatActionSuppressedByControl();}
    /** Status label shown for a site. */
    public String status(ServerLevel level,String id,Site site){var entry=ledger(level,id,site);
        // Precedence: paused, then any non-ready structure state, then mining trouble, else
        // "active".
        if(entry.m_128471_("Paused"))return "paused";
        String structure=structure(level,site);if(!structure.equals("ready"))return structure;
        // A mining marker in trouble inside the site outranks "active".
        if(site.department==SectDepartmentType.MINING){
            // Looks only at markers inside this site whose surroundings are loaded within 2
            // blocks. The first troubled marker in miningSites order decides the "mine_" label.
            for(BlockPos p:data.miningSites(id))if(site.contains(p)
                &&SectLabor.loadedHalo(level,p,2)
                &&level.m_7702_(p) instanceof SectMiningMarkerBlockEntity marker
                &&Set.of("floor_reached","danger","no_light","combat","securing","recovering",
                    "materials_missing").contains(marker.status))return "mine_"+marker.status;}
        return "active";}
    /**
     * Always reports false.
     */
    public boolean unpaid(ServerLevel viewer,String id){return false;}
    /**
     * Non-members receive only Id, Member and Manage, and nothing further is added when the home
     * level cannot be found. Sites are paged four per page: 9 sites give 3 pages, and a requested
     * page 5 is clamped to 2, showing site index 8 alone.
     */
    public CompoundTag snapshot(ServerPlayer player,String id,int page,int memberPage){CompoundTag out=new CompoundTag();
        out.m_128359_("Id",id);boolean member=data.workforceMember(player,id);boolean manager=data.diplomaticManager(player,id);
        out.m_128379_("Member",member);out.m_128379_("Manage",manager);if(!member)return out;
        ServerLevel level=home(player.f_8924_,id);if(level==null)return out;var list=sites(level,id);
        int pages=Math.max(1,(list.size()+3)/4);page=Math.max(0,Math.min(pages-1,page));out.m_128405_("Page",page);out.m_128405_("Pages",pages);
        // Revision is sent so a later configure call can be checked against it.
        out.m_128356_("Revision",account(id).m_128454_("Revision"));
        List<CompoundTag> people=data.facilityRoster(id);HashMap<UUID,String> names=new HashMap<>();for(var c:people)names.put(c.m_128342_("Uuid"),c.m_128461_("Name"));
        // Each row starts from the site's ledger entry. When no caretaker is computed, for example
        // on a paused site, a stored Caretaker is still shown. Names not on the roster show as "".
        ListTag sites=new ListTag();for(int i=page*4;i<Math.min(list.size(),page*4+4);i++){var site=list.get(i);var row=ledger(level,id,site).m_6426_();row.m_128359_("Key",site.key);row.m_128359_("Type",site.type);row.m_128379_("Orders",SectWorkshopOrders.supported(site.department));row.m_128356_("Pos",site.pos.m_121878_());row.m_128359_("Status",status(level,id,site));UUID caretaker=caretaker(level,id,site);if(caretaker==null&&row.m_128403_("Caretaker"))caretaker=row.m_128342_("Caretaker");if(caretaker!=null){row.m_128362_("Caretaker",caretaker);row.m_128359_("CaretakerName",names.getOrDefault(caretaker,""));}
            if(site.department==SectDepartmentType.HERBAL)row.m_128365_("Garden",data.gardenCare.summary(level,id,site));
            // Members are paged six per page: 13 roster entries give 3 pages, with the last
            // holding one row.
            sites.add(row);}out.m_128365_("Sites",sites);int peoplePages=Math.max(1,(people.size()+5)/6);memberPage=Math.max(0,Math.min(peoplePages-1,memberPage));out.m_128405_("MemberPage",memberPage);
        // Each member row gains the current assignment key ("" when unassigned) and whether a
        // request is pending.
        out.m_128405_("MemberPages",peoplePages);ListTag memberRows=new ListTag();for(int i=memberPage*6;i<Math.min(people.size(),memberPage*6+6);i++){var member_=people.get(i);String assignment=data.facilityAssignment(id,member_.m_128342_("Uuid"));member_.m_128359_("Assignment",assignment==null?"":assignment);member_.m_128379_("Pending",pending(id,member_.m_128342_("Uuid")));memberRows.add(member_);}out.m_128365_("Members",memberRows);return out;}
    /**
     * Site list for one sect, with the game time it was built, used for the 100-tick refresh in
     * sites.
     */
    private record Cached(long at,List<Site> sites){}
    /**
     * Claims movement and looking for as long as homeVisits owns the NPC, since canContinueToUse
     * repeats the start test.
     */
    public static final class WorkGoal extends Goal{private final WanderingCultivatorEntity npc;public WorkGoal(WanderingCultivatorEntity e){npc=e;m_7021_(EnumSet.of(Goal.Flag.MOVE,Goal.Flag.LOOK));}
        @Override public boolean m_8036_(){return npc.m_9236_() instanceof ServerLevel l&&SectSavedData.get(l).facilities.homeVisits.owns(npc);}
        @Override public boolean m_8045_(){return m_8036_();}@Override public boolean m_183429_(){return true;}
        /**
         * Each goal tick hands movement to homeVisits.walk. Stopping the goal calls release so
         * homeVisits drops the NPC.
         */
        @Override public void m_8056_(){npc.m_8127_();}@Override public void m_8037_(){SectSavedData.get((ServerLevel)npc.m_9236_()).facilities.homeVisits.walk(npc);}
        @Override public void m_8041_(){if(npc.m_9236_() instanceof ServerLevel l)SectSavedData.get(l).facilities.homeVisits.release(npc);}}
}
