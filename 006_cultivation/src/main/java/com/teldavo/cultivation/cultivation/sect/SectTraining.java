/*
 * Runs sect training halls, where one teacher NPC and up to three student NPCs share a hall built
 * from a completed training structure. Course assignments live in a persisted NBT tree, and an
 * in-memory index from member UUID to course is rebuilt from that tree on load and after sites
 * change hands. configure edits that tree and is guarded by a per-sect revision number. tick walks
 * each controlled NPC to the teacher's stand or to its cushion, and once a student is seated it
 * calls lesson. lesson spends the teacher's qi on a deterministic roll that may add cultivation
 * progress, and writes a receipt. snapshot builds a paged roster view for players, and WorkGoal
 * holds the NPC's move and look controls while tick has marked it active.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SectTraining {
    /**
     * Owning save data, used for permission checks, facility lookups, work skills and marking
     * changes for saving.
     */
    private final SectSavedData data;
    /**
     * Persisted tree: Sects/<id> holds Revision and Sites/<key>, and each site holds Teacher,
     * Students and Paused; Receipts/<uuid> holds each pupil's lesson history.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Where a member is enrolled: sect id, site key, and whether they teach or study.
     */
    private record Enrollment(String sect, String key, boolean teacher) {}
    /**
     * Derived index with at most one enrollment per member, rebuilt from root rather than saved.
     */
    private final Map<UUID, Enrollment> enrolled = new HashMap<>();
    /**
     * Runtime data for each loaded entity; weak keys let entries go once the entity is no longer
     * referenced, and none of it is saved.
     */
    private final Map<WanderingCultivatorEntity, Runtime> bodies = new WeakHashMap<>();
    // Transient per-entity state: last shown status, teacher readiness window and last throttled check tick.
    private static final class Runtime { String status = "waiting"; long readyUntil; long checked=-1; }
    /**
     * Check budget shared by all entities within one server tick; budgetTick tells when a new tick
     * has begun, so used and budgetStart are reset.
     */
    private long budgetTick=-1; private long budgetStart; private int used;
    public SectTraining(SectSavedData data) { this.data=data; }

    /**
     * Returns the compound under key, first putting in an empty one when the key is missing or is
     * not a compound (tag type 10), so later writes land inside n.
     */
    private static CompoundTag child(CompoundTag n,String key){ if(!n.m_128425_(key,10)) n.m_128365_(key,new CompoundTag()); return n.m_128469_(key); }
    /**
     * Keeps a copy of the loaded tag and drops all runtime data, then rebuilds the member index
     * from every site of every sect.
     */
    public void load(CompoundTag n){ root=n.m_6426_(); enrolled.clear(); bodies.clear(); var sects=root.m_128469_("Sects"); for(String id:sects.m_128431_()) for(String key:sects.m_128469_(id).m_128469_("Sites").m_128431_()) index(id,key); }
    /**
     * Returns a copy, so the caller cannot change live state, and stamps it with schema version 1.
     */
    public CompoundTag save(){ CompoundTag n=root.m_6426_(); n.m_128405_("Schema",1); return n; }
    /**
     * Write path: creates Sects/<id> when missing.
     */
    private CompoundTag account(String id){ return child(child(root,"Sects"),id); }
    /**
     * Read-only lookup; a missing level yields an empty compound that is not attached to root, so
     * writes must go through child/account instead.
     */
    private CompoundTag course(String id,String key){ return root.m_128469_("Sects").m_128469_(id).m_128469_("Sites").m_128469_(key); }
    /**
     * Reads the student list, skipping entries without a Uuid, dropping duplicates and keeping
     * only the first three; stored [A,A,B,C,D] reads as [A,B,C].
     */
    private static List<UUID> students(CompoundTag course){ ArrayList<UUID> out=new ArrayList<>(); for(Tag t:course.m_128437_("Students",10)){CompoundTag n=(CompoundTag)t; if(n.m_128403_("Uuid")&&!out.contains(n.m_128342_("Uuid"))&&out.size()<3)out.add(n.m_128342_("Uuid"));} return out; }
    /**
     * Replaces the whole Students list with ids, in the given order.
     */
    private static void students(CompoundTag c,List<UUID> ids){ ListTag list=new ListTag(); for(UUID id:ids){CompoundTag n=new CompoundTag(); n.m_128362_("Uuid",id); list.add(n);} c.m_128365_("Students",list); }
    /**
     * With putIfAbsent, a member listed at more than one site keeps whichever enrollment was
     * indexed first.
     */
    private void index(String id,String key){ CompoundTag c=course(id,key); if(c.m_128403_("Teacher"))enrolled.putIfAbsent(c.m_128342_("Teacher"),new Enrollment(id,key,true)); for(UUID u:students(c))enrolled.putIfAbsent(u,new Enrollment(id,key,false)); }
    /**
     * Asks the conquest ledger whether the Sites of sect from can be merged into sect to.
     */
    boolean canAnnex(String from,String to){ return SectConquestLedger.compatible(root,from,to,"Sites"); }
    /**
     * Moves the sites, then rebuilds the index, because enrollments now point at the new sect id.
     */
    void annex(String from,String to){ SectConquestLedger.move(root,from,to,"Sites"); reindexConquest(); }
    /**
     * Removes the sect's training data through the ledger and rebuilds the index.
     */
    void retire(String id){ SectConquestLedger.retire(root,id); reindexConquest(); }
    /**
     * Same rebuild as load, but keeps the per-entity runtime data.
     */
    private void reindexConquest(){ enrolled.clear(); var sects=root.m_128469_("Sects"); for(String id:sects.m_128431_()) for(String key:sects.m_128469_(id).m_128469_("Sites").m_128431_()) index(id,key); }
    boolean enrolledAnywhere(UUID member){ return enrolled.containsKey(member); }
    /**
     * Acts only when the member is enrolled in this sect; it clears the Teacher slot or the
     * student entry, then raises the revision so editors holding the old number get "stale".
     */
    void clearEnrollment(String id,UUID member){ Enrollment previous=enrolled.get(member); if(previous==null||!id.equals(previous.sect())) return; CompoundTag course=course(id,previous.key()); if(previous.teacher())course.m_128473_("Teacher"); else{List<UUID> students=students(course);students.remove(member);students(course,students);} enrolled.remove(member); account(id).m_128356_("Revision",revision(id)+1L); data.m_77762_(); }
    /**
     * Returns 0 for a sect with no recorded revision.
     */
    public long revision(String id){ return root.m_128469_("Sects").m_128469_(id).m_128454_("Revision"); }
    /**
     * Copy of the pupil's receipt, or an empty compound when the pupil has none.
     */
    public CompoundTag receipt(UUID id){ return root.m_128469_("Receipts").m_128469_(id.toString()).m_6426_(); }
    /**
     * Base lesson interval of 200 ticks, shortened by teaching skill through the workshop duration
     * rule.
     */
    public static int interval(int skill){ return SectWorkshopOrders.duration(200,skill); }
    /**
     * Success chance in percent, with skill clamped to 0..5; skill 3 gives 50+24=74, and any skill
     * of 5 or more gives 90.
     */
    public static int chance(int skill){ return 50+8*Math.max(0,Math.min(5,skill)); }

    /**
     * Finds the loaded level whose dimension id string matches the sect record; null when the
     * record or the level is missing.
     */
    private ServerLevel home(MinecraftServer server,String id){ SectSavedData.SectRecord r=data.byId(id).orElse(null); if(r==null)return null; for(ServerLevel l:server.m_129785_())if(l.m_46472_().m_135782_().toString().equals(r.dimension))return l; return null; }
    /**
     * Only facility sites of type training_hall count.
     */
    public SectFacilities.Site site(ServerLevel l,String id,String key){ return data.facilities.sites(l,id).stream().filter(s->s.key().equals(key)&&s.type().equals("training_hall")).findFirst().orElse(null); }
    /**
     * Checks run in this order: live manager, matching revision, a resolvable hall, an allowed
     * action. Every action except pause then checks membership and location: the member must be a
     * facility worker (remove skips this), must not be enrolled at another site, must hold the
     * teacher role to become teacher, cannot be the current teacher when added as a student, and
     * cannot join a full class of three. A new teacher displaces and releases the old one and
     * leaves the student list. Remove clears whichever slot the member holds. The revision becomes
     * revision+1, which equals the current value plus one because it passed the check.
     */
    public String configure(ServerPlayer p,String id,String key,String action,UUID member,long revision){ if(!p.m_6084_()||!data.diplomaticManager(p,id))return "denied"; if(revision(id)!=revision)return "stale"; ServerLevel l=home(p.f_8924_,id); SectFacilities.Site s=l==null?null:site(l,id,key); if(s==null)return "denied"; if(!Set.of("train_teacher","train_student","train_remove","train_pause").contains(action))return "denied"; CompoundTag previous=course(id,key),c; List<UUID> list=students(previous); if(!action.equals("train_pause")){ if(!action.equals("train_remove")&&!data.facilityWorker(id,member))return "denied"; Enrollment e=enrolled.get(member); if(e!=null&&(!e.sect.equals(id)||!e.key.equals(key)))return "elsewhere"; if(action.equals("train_teacher")&&!data.trainingTeacher(id,member))return "teacher_role"; if(action.equals("train_student")&&previous.m_128403_("Teacher")&&previous.m_128342_("Teacher").equals(member))return "same_person"; if(action.equals("train_student")&&!list.contains(member)&&list.size()>=3)return "full"; if(action.equals("train_remove")&&(e==null||!e.sect.equals(id)||!e.key.equals(key)))return "denied"; } c=child(child(account(id),"Sites"),key); if(action.equals("train_pause"))c.m_128379_("Paused",!c.m_128471_("Paused")); else if(action.equals("train_teacher")){ if(c.m_128403_("Teacher")&&!c.m_128342_("Teacher").equals(member)){UUID old=c.m_128342_("Teacher");enrolled.remove(old);data.facilities.releaseTrainingAssignment(id,key,old);} list.remove(member); students(c,list); c.m_128362_("Teacher",member); enrolled.put(member,new Enrollment(id,key,true)); data.facilities.queueTrainingAssignment(l,id,s,member,true);} else if(action.equals("train_student")){ if(!list.contains(member))list.add(member); students(c,list); enrolled.put(member,new Enrollment(id,key,false)); data.facilities.queueTrainingAssignment(l,id,s,member,false);} else{ if(c.m_128403_("Teacher")&&c.m_128342_("Teacher").equals(member))c.m_128473_("Teacher"); list.remove(member); students(c,list); enrolled.remove(member); data.facilities.releaseTrainingAssignment(id,key,member);} account(id).m_128356_("Revision",revision+1); data.m_77762_(); return "saved"; }

    /**
     * Enrollment counts only while it matches the NPC's current sect, the NPC is still a facility
     * worker whose assignment equals this site key, and no assignment change is pending.
     */
    private boolean assigned(WanderingCultivatorEntity n,Enrollment e){ return e!=null&&e.sect.equals(n.getSectId())&&data.facilityWorker(e.sect,n.m_20148_())&&e.key.equals(data.facilityAssignment(e.sect,n.m_20148_()))&&!data.facilities.pending(e.sect,n.m_20148_()); }
    /**
     * True only when none of the listed combat, journey, trade, rest, diplomacy or labour states
     * is active.
     */
    private boolean safe(WanderingCultivatorEntity n){ return n.m_6084_()&&!n.isNpcSoulState()&&!n.m_21525_()&&!n.m_5803_()&&n.m_5448_()==null&&!n.m_5912_()&&!n.isTradingFreeze()&&!n.isOnSectJourney()&&!n.isSectPerformanceActive()&&!n.isSiegeHomeRoutineSuppressed()&&!n.isCombatActionSuppressedByControl()&&!data.workSkills.needsRest(n.m_20148_())&&!data.trade.busy(n.m_20148_())&&!data.expeditionBusy(n.m_20148_())&&!data.welcome.busy(n.m_20148_())&&!data.diplomacy.ordered(n.m_20148_())&&!SectLabor.assignmentBusy(n); }
    /**
     * assigned is checked before course is read, so a null enrollment stops here. Training also
     * needs the day-duties phase, an unpaused site and progress below the maximum.
     */
    public boolean controls(WanderingCultivatorEntity n){ Enrollment e=enrolled.get(n.m_20148_()); return n.m_9236_() instanceof ServerLevel l&&assigned(n,e)&&safe(n)&&SectDailyScheduleRules.phaseAt(l.m_46468_())==SectDailyScheduleRules.Phase.DAY_DUTIES&&!course(e.sect,e.key).m_128471_("Paused")&&n.getCultivationProgress()<n.getMaxCultivation(); }
    /**
     * Setting readyUntil to 0 makes lesson treat this teacher as away, and clearing the flag stops
     * WorkGoal.
     */
    public void release(WanderingCultivatorEntity n){ Runtime r=bodies.get(n); if(r!=null)r.readyUntil=0; n.endSectTraining(); n.getPersistentData().m_128473_("Training380Active"); }
    /**
     * All or nothing: returns the three cushion positions at plan cells x=5..7, y=2, z=6 only when
     * the core is a complete training structure and every cushion is loaded and present; otherwise
     * it returns an empty list.
     */
    public List<BlockPos> seats(ServerLevel l,SectFacilities.Site s){ if(s==null||s.constructionCore()==null||!SectLabor.loadedHalo(l,s.constructionCore(),0)||!(l.m_7702_(s.constructionCore()) instanceof SectStructureCoreBlockEntity core)||!core.complete()||core.kind()!=SectConstructionPlan.Kind.TRAINING)return List.of(); SectConstructionPlan plan=core.plan(); ArrayList<BlockPos> out=new ArrayList<>(); for(int x=5;x<=7;x++){BlockPos p=plan.world(core.site(),core.facing(),plan.index(x,2,6)); if(!SectLabor.loadedHalo(l,p,2)||!(l.m_8055_(p).m_60734_() instanceof CushionBlock))return List.of(); out.add(p);} return out; }
    /**
     * A non-null answer needs three seats, which also proves the core is a complete training core,
     * so the cast cannot fail; the stand is plan cell (6,2,4).
     */
    public BlockPos teacherStand(ServerLevel l,SectFacilities.Site s){ if(seats(l,s).size()!=3)return null; SectStructureCoreBlockEntity core=(SectStructureCoreBlockEntity)l.m_7702_(s.constructionCore()); return core.plan().world(core.site(),core.facing(),core.plan().index(6,2,4)); }
    /**
     * A valid stand has no fluid and no collision in p or the block above, a sturdy top face on
     * the block below that is not a hazard, and no collision for the entity's box shifted to p.
     */
    private boolean stand(ServerLevel l,WanderingCultivatorEntity n,BlockPos p){ return p!=null&&SectLabor.loadedHalo(l,p,2)&&l.m_8055_(p).m_60819_().m_76178_()&&l.m_8055_(p.m_7494_()).m_60819_().m_76178_()&&l.m_8055_(p).m_60812_(l,p).m_83281_()&&l.m_8055_(p.m_7494_()).m_60812_(l,p.m_7494_()).m_83281_()&&l.m_8055_(p.m_7495_()).m_60783_(l,p.m_7495_(),Direction.UP)&&!SectJourneyRules.isHazard(l.m_8055_(p.m_7495_()))&&l.m_45756_(n,n.m_20191_().m_82383_(Vec3.m_82539_(p).m_82546_(n.m_20182_()))); }
    /**
     * Returns true once within 1 block (squared distance ≤ 1) and stops navigation. Otherwise it
     * paths there, preferring the resident rest path. When navigation has finished but the NPC is
     * still within 1.5 blocks (2.25 squared), it steers there directly.
     */
    private boolean approach(WanderingCultivatorEntity n,BlockPos p){ if(n.m_20238_(Vec3.m_82539_(p))<=1){n.m_21573_().m_26573_();return true;} Path path=n.m_21573_() instanceof ResidentGroundPathNavigation nav?nav.createSectRestPath(Set.of(p)):n.m_21573_().m_7864_(p,0); if(path!=null)n.m_21573_().m_26536_(path,.9); if(n.m_21573_().m_26571_()&&n.m_20238_(Vec3.m_82539_(p))<2.25){Vec3 v=Vec3.m_82539_(p);n.m_21566_().m_6849_(v.f_82479_,v.f_82480_,v.f_82481_,.9);} return false; }
    /**
     * Resolves the teacher only when loaded, still validly assigned under its own enrollment, and
     * still holding the teaching role.
     */
    private WanderingCultivatorEntity teacher(ServerLevel l,Enrollment e){ CompoundTag c=course(e.sect,e.key); if(!c.m_128403_("Teacher"))return null; UUID u=c.m_128342_("Teacher"); return l.m_8791_(u) instanceof WanderingCultivatorEntity n&&assigned(n,enrolled.get(u))&&data.trainingTeacher(e.sect,u)?n:null; }
    /**
     * Negative when a ranks below b, 0 when equal, positive when above.
     */
    public static int compare(WanderingCultivatorEntity a,WanderingCultivatorEntity b){ return compare(a.getRealm(),a.getLooseImmortalTribulations(),a.qiLayer(),a.getSubStage(),b); }
    /**
     * Scores each side by realm and tribulations, plus the qi layer in Qi Refining or the
     * sub-stage ordinal otherwise; a tie between two Qi Refining cultivators falls back to
     * comparing layers.
     */
    private static int compare(Realm realm,int tribulations,long layer,SubStage stage,WanderingCultivatorEntity b){ int v=Double.compare(TianjiCultivationRank.score(realm,tribulations,realm==Realm.QI_REFINING?layer:stage.ordinal()),TianjiCultivationRank.score(b.getRealm(),b.getLooseImmortalTribulations(),b.getRealm()==Realm.QI_REFINING?b.qiLayer():b.getSubStage().ordinal())); return v==0&&realm==Realm.QI_REFINING&&b.getRealm()==Realm.QI_REFINING?Long.compare(layer,b.qiLayer()):v; }
    /**
     * Tests whether the pupil's next step would still not pass the teacher. Below layer 13 of Qi
     * Refining, layer+1 is compared, so a layer-5 pupil is scored as layer 6; the MAX_VALUE guard
     * stops that +1 overflowing. Otherwise the next realm and stage after a successful
     * breakthrough are scored.
     */
    public static boolean nextWithin(WanderingCultivatorEntity pupil,WanderingCultivatorEntity teacher){ if(!pupil.getRealm().allowsOrdinaryBreakthrough())return false; if(pupil.getRealm()==Realm.QI_REFINING&&pupil.qiLayer()!=13)return pupil.qiLayer()<Long.MAX_VALUE&&compare(Realm.QI_REFINING,0,pupil.qiLayer()+1,pupil.getSubStage(),teacher)<=0; var next=CultivationProgressionRules.nextAfterSuccess(pupil.getRealm(),pupil.getSubStage()); return compare(next.realm(),0,1,next.subStage(),teacher)<=0; }
    /**
     * Only a validly assigned student is limited, and only to breakthroughs its teacher outranks;
     * a missing teacher blocks them.
     */
    public boolean permitsBreakthrough(WanderingCultivatorEntity n){ Enrollment e=enrolled.get(n.m_20148_()); if(e==null||e.teacher||!assigned(n,e))return true; if(!(n.m_9236_() instanceof ServerLevel l))return true; WanderingCultivatorEntity t=teacher(l,e); return t!=null&&nextWithin(n,t); }
    // Heavy checks run on a staggered schedule and share a per-server-tick budget (8 checks, 2 ms).
    public boolean tick(WanderingCultivatorEntity n){ if(!(n.m_9236_() instanceof ServerLevel l))return false; Runtime r=bodies.computeIfAbsent(n,ignored->new Runtime()); if(!controls(n)){release(n); r.status=data.workSkills.needsRest(n.m_20148_())?"tired":n.getCultivationProgress()>=n.getMaxCultivation()?"full_progress":"waiting"; return false;} n.getPersistentData().m_128379_("Training380Active",true); long now=l.m_46467_(); if(r.checked==now||Math.floorMod(now+Objects.hash(n.m_20148_(),now/200),20)!=0)return true; r.checked=now; long tick=l.m_7654_().m_129783_().m_46467_(); if(budgetTick!=tick){budgetTick=tick; used=0; budgetStart=System.nanoTime();} if(++used>8||System.nanoTime()-budgetStart>2_000_000L)return true; Enrollment e=enrolled.get(n.m_20148_()); SectFacilities.Site s=site(l,e.sect,e.key); if(s==null||!data.facilities.workable(l,e.sect,s)){release(n); r.status="facility_wait"; return false;} List<BlockPos> places=seats(l,s); BlockPos lecturer=teacherStand(l,s); if(places.size()!=3||lecturer==null){release(n); r.status="seats"; return false;} if(!n.m_20159_()&&!n.enforceSectJourneyGroundMovement()){r.status="walking"; return true;} if(e.teacher){ if(!data.trainingTeacher(e.sect,n.m_20148_())){release(n); r.status="teacher_role"; return false;} if(!stand(l,n,lecturer)){r.status="no_path"; return true;} if(!approach(n,lecturer)){r.status="walking"; return true;} n.beginSectTeaching(); Vec3 v=Vec3.m_82512_(places.get(1)); n.m_21563_().m_24946_(v.f_82479_,v.f_82480_+.8,v.f_82481_); r.readyUntil=now+40; r.status="teaching"; data.workSkills.markWork(n); return true; } WanderingCultivatorEntity t=teacher(l,e); if(t==null||!safe(t)){release(n); r.status="teacher_away"; return false;} if(compare(n,t)>=0||!nextWithin(n,t)){release(n); r.status="cap"; return false;} if(n.activeTechniques().isEmpty()||!PhysiqueBonusHelper.canCultivate(n.getPhysique())){release(n); r.status="technique"; return false;} int index=students(course(e.sect,e.key)).indexOf(n.m_20148_()); if(index<0){release(n); return false;} BlockPos cushion=places.get(index); if(!(n.m_20202_() instanceof SeatEntity seat)||!seat.cushionPosition().equals(cushion)){ if(!n.canClaimWorkRest(cushion)){r.status="occupied"; return true;} n.claimWorkRest(cushion); if(!n.sitForSectTraining(cushion)){Direction f=((SectStructureCoreBlockEntity)l.m_7702_(s.constructionCore())).facing(); BlockPos beside=cushion.m_121945_(f); if(!stand(l,n,beside)){r.status="no_path"; return true;} approach(n,beside); r.status="walking"; return true;} } n.beginSectTeaching(); Vec3 v=t.m_20182_(); n.m_21563_().m_24946_(v.f_82479_,t.m_20188_(),v.f_82481_); data.workSkills.markWork(n); r.status=lesson(n); return true; }
    /**
     * Rechecks every precondition from tick, plus a teacher standing ready at the stand within its
     * readyUntil window. The lesson interval is scaled by facility speed, and a Last value in the
     * future also counts as "studying". Gain is maxCultivation/1000 clamped to 1..32: max 20000
     * gives 20, and 500000 gives 32. The teacher pays the qi whether the roll succeeds or fails.
     * The roll is seeded from the pupil UUID and the attempt count, so a given attempt always
     * gives the same result. Progress added is capped at the maximum.
     */
    public String lesson(WanderingCultivatorEntity pupil){ if(!(pupil.m_9236_() instanceof ServerLevel l)||!controls(pupil))return "waiting"; Enrollment e=enrolled.get(pupil.m_20148_()); if(e==null||e.teacher)return "waiting"; WanderingCultivatorEntity t=teacher(l,e); if(t==null||!controls(t))return "teacher_away"; SectFacilities.Site s=site(l,e.sect,e.key); if(s==null||!data.facilities.workable(l,e.sect,s))return "facility_wait"; List<BlockPos> places=seats(l,s); int i=students(course(e.sect,e.key)).indexOf(pupil.m_20148_()); BlockPos lecturer=teacherStand(l,s); if(i<0||i>=places.size()||lecturer==null||!(pupil.m_20202_() instanceof SeatEntity seat)||!seat.cushionPosition().equals(places.get(i)))return "seats"; Runtime runtime=bodies.get(t); long now=l.m_46467_(); if(runtime==null||runtime.readyUntil<now||!stand(l,t,lecturer)||t.m_20238_(Vec3.m_82539_(lecturer))>1)return "teacher_away"; if(compare(pupil,t)>=0||!nextWithin(pupil,t))return "cap"; if(pupil.activeTechniques().isEmpty()||!PhysiqueBonusHelper.canCultivate(pupil.getPhysique()))return "technique"; int skill=data.workSkills.level(t.m_20148_(),SectWorkSkills.Skill.TEACHING); CompoundTag receipt=child(child(root,"Receipts"),pupil.m_20148_().toString()); int lesson=SectFacilities.scaled(interval(skill),SectFacilities.speedPercentAt(data.facilities.level(l,e.sect,s))); if(receipt.m_128441_("Last")&&(now<receipt.m_128454_("Last")||now-receipt.m_128454_("Last")<lesson))return "studying"; long gain=Math.max(1,Math.min(32,pupil.getMaxCultivation()/1000)); if(t.getCurrentQi()<gain)return "qi"; t.deductQi(gain); long attempt=receipt.m_128454_("Attempts"); receipt.m_128356_("Last",now); receipt.m_128356_("Attempts",attempt+1); boolean success=new Random(pupil.m_20148_().getMostSignificantBits()^Long.rotateLeft(pupil.m_20148_().getLeastSignificantBits(),17)^attempt*-7046029254386353131L).nextInt(100)<chance(skill); if(success){long before=pupil.getCultivationProgress(); pupil.setCultivationProgress(before+Math.min(gain,pupil.getMaxCultivation()-before)); receipt.m_128356_("Successes",receipt.m_128454_("Successes")+1); receipt.m_128356_("Granted",receipt.m_128454_("Granted")+pupil.getCultivationProgress()-before);} receipt.m_128359_("LastResult",success?"success":"failed"); data.recordLessonReputation(e.sect,pupil,attempt+1); data.m_77762_(); t.m_21011_(InteractionHand.MAIN_HAND,true); data.workforce.worked(t); return success?"success":"failed"; }

    /**
     * The roster row is merged after Uuid and Receipt are set, so its keys override them; later
     * fields override the roster. An unloaded entity gets only status "unloaded", with no skill or
     * realm.
     */
    private CompoundTag person(ServerLevel l,String id,UUID uuid,Map<UUID,CompoundTag> roster){ CompoundTag row=new CompoundTag(); row.m_128362_("Uuid",uuid); row.m_128365_("Receipt",receipt(uuid)); row.m_128391_(roster.getOrDefault(uuid,new CompoundTag())); row.m_128379_("TeacherEligible",data.trainingTeacher(id,uuid)); Enrollment e=enrolled.get(uuid); row.m_128359_("Course",e==null?"":e.key); row.m_128379_("Teacher",e!=null&&e.teacher); row.m_128379_("Pending",data.facilities.pending(id,uuid)); if(l.m_8791_(uuid) instanceof WanderingCultivatorEntity n){ row.m_128405_("Skill",data.workSkills.level(uuid,SectWorkSkills.Skill.TEACHING)); Component realm=n.getRealm()==Realm.QI_REFINING?Realm.QI_REFINING.displayName().m_6881_().m_130946_(" ").m_7220_(Component.m_237110_("progression.teldavo_cultivation.qi_layer",n.qiLayer())):n.getRealm()==Realm.LOOSE_IMMORTAL?Realm.looseImmortalDisplayName(n.getLooseImmortalTribulations()):n.getRealm().displayName().m_6881_().m_130946_(" ").m_7220_(n.getSubStage().displayName()); row.m_128359_("Realm",Component.Serializer.m_130703_(realm)); row.m_128359_("Status",bodies.containsKey(n)?bodies.get(n).status:"waiting"); row.m_128356_("Progress",n.getCultivationProgress()); row.m_128356_("Max",n.getMaxCultivation()); } else row.m_128359_("Status","unloaded"); return row; }
    /**
     * Non-members get only Id, Key and Member; anything past an invalid hall is left out. Six
     * roster rows per page: 13 rows give (13+5)/6=3 pages, and a request for page 9 is clamped to
     * page 2, showing row 12.
     */
    public CompoundTag snapshot(ServerPlayer p,String id,String key,int page){ CompoundTag out=new CompoundTag(); out.m_128359_("Id",id); out.m_128359_("Key",key); out.m_128379_("Member",p.m_6084_()&&data.workforceMember(p,id)); if(!out.m_128471_("Member"))return out; ServerLevel l=home(p.f_8924_,id); SectFacilities.Site s=l==null?null:site(l,id,key); if(s==null)return out; out.m_128379_("Valid",true); out.m_128379_("Manage",data.diplomaticManager(p,id)); out.m_128356_("Revision",revision(id)); CompoundTag c=course(id,key); out.m_128379_("Paused",c.m_128471_("Paused")); out.m_128359_("Facility",data.facilities.status(l,id,s)); List<CompoundTag> roster=data.facilityRoster(id); HashMap<UUID,CompoundTag> indexed=new HashMap<>(); for(CompoundTag row:roster)indexed.put(row.m_128342_("Uuid"),row); if(c.m_128403_("Teacher"))out.m_128365_("Teacher",person(l,id,c.m_128342_("Teacher"),indexed)); ListTag learners=new ListTag(); for(UUID u:students(c))learners.add(person(l,id,u,indexed)); out.m_128365_("Students",learners); int pages=Math.max(1,(roster.size()+5)/6); page=Math.max(0,Math.min(pages-1,page)); out.m_128405_("Page",page); out.m_128405_("Pages",pages); ListTag rows=new ListTag(); for(int i=page*6;i<Math.min(roster.size(),page*6+6);i++)rows.add(person(l,id,roster.get(i).m_128342_("Uuid"),indexed)); out.m_128365_("Members",rows); return out; }

    /**
     * Can start only after tick has set the active flag and while controls holds. Continuing uses
     * the same test, and stopping releases the NPC.
     */
    public static final class WorkGoal extends Goal { private final WanderingCultivatorEntity n; public WorkGoal(WanderingCultivatorEntity n){this.n=n; m_7021_(EnumSet.of(Goal.Flag.MOVE,Goal.Flag.LOOK));} @Override public boolean m_8036_(){ return n.m_9236_() instanceof ServerLevel l&&(SectSavedData.get(l).training.controls(n)&&n.getPersistentData().m_128471_("Training380Active")); } @Override public boolean m_8045_(){return m_8036_();} @Override public void m_8041_(){ if(n.m_9236_() instanceof ServerLevel l)SectSavedData.get(l).training.release(n); }}
}
