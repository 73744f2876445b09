/*
 * Recruits demon troops for a siege campaign and drives their behaviour each tick. Spawning
 * validates chunks, height, collision and fluid, then seeds the troop's realm, lineage and race
 * from a RandomSource built from its UUID. Membership and campaign state live in DemonSiegeData,
 * keyed by entity UUID and leader UUID. Each tick, a unit either retreats outward, lets
 * DemonSiegeBreach handle obstacles, picks a human enemy, holds a camp stand, or marches on the
 * target. Per-entity movement state (order throttle, retreat flag, cached camp floor) lives in one
 * persistent-data compound, which release removes.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectGround;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 妖族攻城兵团的召请、目标选择与行军调度。
 */
public final class DemonSiegeArmy {
    /**
     * Persistent-data key for the compound holding NextOrder, Retreat, CampFloor, CampFloorAnchor
     * and NextCampFloorSearch; each writer fetches it and puts it back so that a freshly created
     * compound is actually stored.
     */
    private static final String MOTION = "teldavo_cultivation:SiegeMotion";
    /**
     * Order interval is in ticks; the ranges and waypoint step are in blocks.
     */
    private static final int ORDER_INTERVAL = 20,CAMP_DEFENSE_RANGE = 24,CAMP_ACTOR_LEASH = 32,SCAN_RANGE = 48,WAYPOINT_DISTANCE = 18;
    private static final double WALK_SPEED = 1.1D,FLEE_SPEED = 1.3D;
    /**
     * Pool for troops that do not take the forced Qingqiu fox lineage; it still contains the fox,
     * so non-max campaigns can roll it one time in nine.
     */
    private static final BeastLineage[] LAND_LINEAGES = {
        BeastLineage.QINGQIU_FOX,BeastLineage.SHUANG_YA,BeastLineage.TAI_BEI,BeastLineage.HUANGSHULANG,
        BeastLineage.XUAN_WU,BeastLineage.XUAN_TING,BeastLineage.JIN_YU,BeastLineage.XUAN_YUAN,
        BeastLineage.QINGXIAO_YULIN
    };

    private DemonSiegeArmy() {}

    /** 仅当目标周围 3x3 区块就绪且位于世界边界内时召请兵团成员；失败时返回 null。 */
    @Nullable
    public static WanderingCultivatorEntity spawn(
        ServerLevel level,DemonSiegeData.Campaign campaign,BlockPos at,boolean guard) {
        // The readiness check covers the 3x3 chunks around the target, and the bounds check uses
        // the world border.
        if(!DemonSiegeTickets.ready3x3(level,new ChunkPos(at))||!level.m_6857_().m_61937_(at)) return null;
        var column=ChunkResidency.residentChunk(level,at);
        if(column==null)return null;//只在已驻留的区块中召请。
        BlockPos feet=new BlockPos(at.m_123341_(),
            SectGround.feetY(level,at.m_123341_(),at.m_123343_(),at.m_123342_()),at.m_123343_());
        // Requires the feet block above the minimum build height and at least seven blocks under
        // the maximum, leaving headroom for the body.
        if(feet.m_123342_()<=level.m_141937_()||feet.m_123342_()+6>=level.m_151558_())return null;
        WanderingCultivatorEntity created=ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if(created==null)return null;
        created.m_7678_(feet.m_123341_()+0.5D,feet.m_123342_(),feet.m_123343_()+0.5D,0F,0F);
        // Seeding from the UUID's low bits makes every roll in initializeTroop repeatable for the
        // same entity.
        RandomSource random=RandomSource.m_216335_(created.m_20148_().getLeastSignificantBits());
        // Initialization runs before the collision checks, so those checks test the entity as
        // finalized rather than a blank instance.
        initializeTroop(level,created,campaign,guard,random);
        // Rejects placement when the body's chunk columns are not resident, the bounding box
        // collides, or the feet block holds fluid.
        if(!ChunkResidency.areaColumnsResident(level,created.m_20182_(),created.m_20205_()+1.0F)
            ||!level.m_45756_(created,created.m_20191_())
            ||!level.m_6425_(feet).m_76178_()){
            releaseFailedSpawn(level,created);
            return null;
        }
        // The troop is made persistent, gravity stays on, motion is zeroed and health and qi are
        // filled before the entity enters the world.
        created.m_21530_();
        created.m_20242_(false);
        created.m_20256_(Vec3.f_82478_);
        created.m_21153_(created.m_21233_());
        created.addQi(created.getMaxQi());
        // A failed add also releases the reserved names, so each rejected spawn leaves no
        // reservation behind.
        if(!level.m_7967_(created)||!created.isAddedToWorld()){
            releaseFailedSpawn(level,created);
            return null;}
        return created;
    }

    /** 按守卫/普通兵种掷定境界、血脉与妖族身份；最高规模战役的守卫再穿上灵狐服制。 */
    private static void initializeTroop(ServerLevel level,WanderingCultivatorEntity created,
            DemonSiegeData.Campaign campaign,boolean guard,RandomSource random) {
        // Guards are Nascent Soul, or Soul Formation half the time in a max campaign; others take
        // QI_REFINING or one of the next two constants in enum order.
        Realm realm=guard
                ?(campaign.max&&random.m_188499_()?Realm.SOUL_FORMATION:Realm.NASCENT_SOUL)
                :Realm.values()[Realm.QI_REFINING.ordinal()+random.m_188503_(3)];
        // With && binding tighter than ||, a guard in a max campaign is always a fox and draws no
        // number; other troops in a max campaign are foxes when nextInt(3) is not 0, two chances
        // in three. Any other case draws from LAND_LINEAGES.
        BeastLineage lineage=guard&&campaign.max||campaign.max&&random.m_188503_(3)!=0
                ?BeastLineage.QINGQIU_FOX:LAND_LINEAGES[random.m_188503_(LAND_LINEAGES.length)];
        CompoundTag tag=new CompoundTag();
        NaturalCultivatorRolls.roll(random).writeSpawnTag(tag);
        tag.m_128359_("forcedRealmId",realm.id());
        tag.m_128359_("forcedSubStageId",SubStage.values()[random.m_188503_(SubStage.values().length)].id());
        tag.m_128359_("forcedRaceId",Race.DEMON.id());
        tag.m_128359_("forcedBloodlineId",lineage.id());
        // Only guards are forced into human form.
        tag.m_128379_("forcedHumanForm",guard);
        // The forced ids in the tag are passed to the spawn finalizer as EVENT spawn data.
        created.m_6518_(level,level.m_6436_(created.m_20183_()),MobSpawnType.EVENT,null,tag);
        if(guard&&campaign.max){
            // The clan stays 0 when the leader entity cannot be found in this level or is not a
            // wandering cultivator.
            int clan=0;
            if(level.m_8791_(campaign.leaderId) instanceof WanderingCultivatorEntity boss)
                clan=boss.getPersistentData().m_128469_("QingqiuSettlement").m_128451_("Clan");
            created.initializeQingqiuIdentity(QingqiuRole.GUARD,clan);
            var quality=NpcEquipmentRules.rollNaturalQualityTier(realm,random);
            created.equipFactionUniform(EquipmentSet.LINGHU,quality);
        }
    }

    /** 召请失败时释放为该实体预留的姓名。 */
    private static void releaseFailedSpawn(ServerLevel level,WanderingCultivatorEntity entity) {
        var names=CultivatorNameSavedData.get(level);
        var keys=CultivatorNameSavedData.reservationKeysSnapshot(entity);
        names.releaseProvisionalReservations(level.m_7654_(),keys);
    }

    /**
     * A participant is any entity with a unit record under its UUID; on a non-server level the
     * lookup yields null, so the answer is false.
     */
    public static boolean isParticipant(WanderingCultivatorEntity entity) {
        return unit(entity)!=null;
    }

    /**
     * The UUID form answers without the entity loaded, checking the unit map directly.
     */
    public static boolean isParticipant(MinecraftServer server,UUID id){
        return DemonSiegeData.get(server).units.containsKey(id);
    }

    /**
     * 兵团成员始终暂停家园日常；非最高规模、已结束且攻下过目标的战役首领同样暂停。
     */
    public static boolean suppressesHomeRoutine(MinecraftServer server,UUID id){
        DemonSiegeData data=DemonSiegeData.get(server);
        if(data.units.containsKey(id))return true;
        DemonSiegeData.Campaign campaign=data.campaigns.get(id);
        return campaign!=null&&!campaign.max
            &&campaign.phase==DemonSiegeData.Phase.ENDED
            &&!campaign.capturedTargets.isEmpty();
    }

    @Nullable
    private static DemonSiegeData.Unit unit(WanderingCultivatorEntity entity) {
        // Units are looked up only on the server; a client-side entity never has one.
        return entity.m_9236_() instanceof ServerLevel level
                ?DemonSiegeData.get(level.m_7654_()).units.get(entity.m_20148_()):null;
    }

    /** 撤退中的成员不接战；驻守成员只攻击营地范围内的目标，且自身不能离营过远。 */
    public static boolean allowsCombatTarget(WanderingCultivatorEntity entity,
            @Nullable LivingEntity target) {
        DemonSiegeData.Unit unit=unit(entity);
        // Non-members, and calls with no target, are left to the entity's normal targeting.
        if(unit==null||target==null)return true;
        if(unit.retreat)return false;
        DemonSiegeData.Campaign campaign=DemonSiegeData.get(((ServerLevel)entity.m_9236_()).m_7654_())
                .campaigns.get(unit.leaderId);
        // A unit whose leader has no campaign, or whose battle id no longer matches, accepts no
        // target.
        if(campaign==null||!campaign.battleId.equals(unit.battleId))return false;
        if(!isHolding(campaign,unit))return true;
        Vec3 anchor=Vec3.m_82539_(campaign.camp);
        // A holding unit fights only targets within 24 blocks of the camp horizontally, and only
        // while it stays within CAMP_ACTOR_LEASH of the camp; height is ignored in both checks.
        return horizontalSquared(anchor,target.m_20182_())<=24*24
            &&horizontalSquared(anchor,entity.m_20182_())<=CAMP_ACTOR_LEASH*CAMP_ACTOR_LEASH;
    }

    /** 撤退、破障或没有可追击的合法目标时，由攻城调度接管移动。 */
    public static boolean ownsMovement(WanderingCultivatorEntity entity) {
        DemonSiegeData.Unit unit=unit(entity);
        // Dead entities, entities in soul state and non-members keep their own movement.
        if(unit==null||!entity.m_6084_()||entity.isNpcSoulState())return false;
        if(unit.retreat)return true;
        if(DemonSiegeBreach.ownsMovement(entity))return true;
        LivingEntity target=entity.m_5448_();
        // Siege control takes over whenever there is no live, allowed target that is within
        // pursuit range.
        return target==null||!target.m_6084_()||!allowsCombatTarget(entity,target)
            ||!entity.isWithinCombatPursuitRange(target);
    }

    /** 非突袭成员在总攻阶段之前驻守营地。 */
    private static boolean isHolding(DemonSiegeData.Campaign campaign,DemonSiegeData.Unit unit) {
        // Raiders advance at once; every other role holds camp until FINAL_ASSAULT.
        return unit.role!=DemonSiegeData.Role.RAIDER
            &&campaign.phase!=DemonSiegeData.Phase.FINAL_ASSAULT;
    }

    /**
     * 每刻调度兵团成员：撤退、破障、索敌，然后驻守营地或向目标推进。
     * 被停表、受控或正在突破的实体只取消破障。
     */
    public static void tick(WanderingCultivatorEntity entity,@Nullable DemonSiegeData.Campaign campaign,
            DemonSiegeData.Unit unit,@Nullable DemonSiegeTarget target) {
        // Stopped, controlled or breaking-through entities do nothing this tick except drop any
        // breach in progress.
        if(!(entity.m_9236_() instanceof ServerLevel level)
                ||TimeStasisHandler.isEntityStopped(entity)||entity.isCombatActionSuppressedByControl()
                ||entity.isNpcBreakingThrough()){
            DemonSiegeBreach.cancel(entity);
            return;
        }
        if(entity.m_20077_()||entity.m_20069_()&&entity.m_204036_(FluidTags.f_13131_)>entity.m_20204_())
            entity.m_21569_().m_24901_();//在熔岩或深水中起跳上浮。
        // Retreat comes before the campaign check, so a unit still withdraws after its campaign is
        // gone.
        if(unit.retreat){
            DemonSiegeBreach.cancel(entity);
            retreat(level,entity,campaign,target);
            return;
        }
        // With no matching campaign or no target, the unit drops its target and stands still until
        // its state changes.
        if(campaign==null||!campaign.battleId.equals(unit.battleId)||target==null){
            entity.clearSiegeCombatTarget();
            entity.m_21573_().m_26573_();
            return;
        }
        // While DunGuangHandler reports the entity active, the siege tick does nothing further.
        if(DunGuangHandler.isActive(entity))return;
        // A true result means the breach logic handled this tick.
        if(DemonSiegeBreach.tick(entity,campaign,unit,target))return;
        if(entity.m_5448_()!=null&&!allowsCombatTarget(entity,entity.m_5448_()))
            entity.clearSiegeCombatTarget();//清除不再被允许的仇恨。
        // orderDue stamps the next slot as a side effect, so the enemy scan runs about once per
        // interval rather than every tick.
        if(orderDue(entity,level.m_46467_())){
            LivingEntity enemy=findEnemy(level,entity,campaign,unit,target);
            if(enemy!=null){
                entity.m_6710_(enemy);
                if(entity.m_5448_()==enemy)return;//已锁定敌人时本刻不再调度移动。
            }
        }
        // Holding units return to their stand; advancing units head for the nearest census
        // position and fall back to the target centre when the census returns null.
        if(isHolding(campaign,unit)){
            hold(entity,campaign,unit);
        }else{
            Vec3 real=DemonSiegeCensus.closestPosition(level.m_7654_(),campaign,entity.m_20182_());
            Vec3 destination=real==null?Vec3.m_82539_(target.center()):real;
            route(entity,destination,WALK_SPEED);
        }
    }

    @Nullable
    private static LivingEntity findEnemy(ServerLevel level,WanderingCultivatorEntity entity,
            DemonSiegeData.Campaign campaign,DemonSiegeData.Unit unit,DemonSiegeTarget target) {
        // Scans a box grown by SCAN_RANGE. Holding units take any allowed enemy, which the camp
        // limits already bound, while advancing units take only enemies inside the target area.
        // The nearest candidate by squared distance wins.
        return level.m_6443_(LivingEntity.class,entity.m_20191_().m_82400_(SCAN_RANGE),
            candidate->candidate!=entity&&isHumanEnemy(candidate)&&allowsCombatTarget(entity,candidate)
                &&(isHolding(campaign,unit)||target.contains(candidate.m_20182_()))
                &&entity.isWithinCombatPursuitRange(candidate)
                &&entity.canTargetUnderCombatPolicy(candidate)
                &&entity.m_142582_(candidate)).stream()
            .min(Comparator.comparingDouble(entity::m_20280_)).orElse(null);
    }

    /** 存活的村民、非魂体的人族 NPC 以及非创造模式、非魂体的人族玩家。 */
    private static boolean isHumanEnemy(LivingEntity candidate) {
        // Dead entities and spectators are excluded before any type check.
        if(!candidate.m_6084_()||candidate.m_5833_())return false;
        if(candidate instanceof Villager)return true;
        if(candidate instanceof WanderingCultivatorEntity other)
            return other.race()==Race.HUMAN&&!other.isNpcSoulState();
        // A player counts only with cultivation data present, race HUMAN and not in soul state; a
        // missing capability yields false.
        return candidate instanceof ServerPlayer player&&!player.m_7500_()
            &&CultivationCapability.get(player)
                .map(data->data.getRace()==Race.HUMAN&&!data.isSoulState()).orElse(false);
    }

    /** 在营地站位驻守：离位时寻路回去，到位后悬停或贴地，并面朝攻城目标。 */
    private static void hold(WanderingCultivatorEntity entity,DemonSiegeData.Campaign campaign,
            DemonSiegeData.Unit unit) {
        Vec3 ordinary=campStand(entity,campaign,unit);
        // The squared-distance limit of 2.0 lets a unit drift about 1.41 blocks from its stand
        // before re-routing; a non-flyer in the air also re-routes.
        if(entity.m_20182_().m_82557_(ordinary)>2.0D||!entity.canFly()&&!entity.m_20096_()){
            route(entity,ordinary,WALK_SPEED);
            return;
        }
        entity.m_21573_().m_26573_();
        // When the box moved half a block down is still free, the unit has nothing beneath it. If
        // flight is then granted, it hovers with vertical speed clamped to ±0.08 toward the stand
        // height, so a stand one block below gives -0.08.
        if(entity.m_9236_().m_45756_(entity,entity.m_20191_().m_82386_(0,-0.5,0))
                &&entity.requestSiegeRouteFlight()){
            entity.m_20334_(0,Mth.m_14008_(ordinary.f_82480_-entity.m_20186_(),-0.08,0.08),0);
        } else {
            // Otherwise horizontal motion is zeroed while vertical motion is kept, so the unit
            // settles onto the ground.
            entity.enforceSectJourneyGroundMovement();
            entity.m_20256_(entity.m_20184_().m_82542_(0,1,0));
        }
        // The target is reloaded from the campaign's stored data on every call, and the facing is
        // skipped when it fails to load.
        DemonSiegeTarget liveTarget=DemonSiegeTarget.load(campaign.target);
        if(liveTarget!=null) {
            entity.m_21563_().m_24946_(
                liveTarget.center().m_123341_(),
                entity.m_20188_(),
                liveTarget.center().m_123343_());
        }
    }

    /** 营地站位；守卫按 UUID 环绕营地，不会飞的成员在站位无立足处时搜寻附近可站的地面并缓存。 */
    static Vec3 campStand(WanderingCultivatorEntity entity,DemonSiegeData.Campaign campaign,
            DemonSiegeData.Unit unit) {
        Vec3 base=Vec3.m_82539_(campaign.camp);
        if(unit.role==DemonSiegeData.Role.GUARD){
            // Guards sit five blocks from the camp at an angle taken from the UUID hash; a hash
            // with floorMod 360 of 90 gives π/2, which places the guard about five blocks along
            // +z.
            double angle=Math.floorMod(entity.m_20148_().hashCode(),360)*Math.PI/180.0D;
            base=base.m_82520_(Math.cos(angle)*5.0D,0,Math.sin(angle)*5.0D);
        }
        // Flyers, and any stand that already has a floor, use the base point unchanged.
        if(entity.canFly()||!(entity.m_9236_() instanceof ServerLevel level)
                ||supportedCampFloor(level,entity,base))return base;
        CompoundTag motion=entity.getPersistentData().m_128469_(MOTION);
        // The cached floor is reused only while its anchor equals the current camp position and it
        // is still supported.
        if(motion.m_128454_("CampFloorAnchor")==campaign.camp.m_121878_()
                &&motion.m_128441_("CampFloor")){
            Vec3 cached=Vec3.m_82539_(BlockPos.m_122022_(motion.m_128454_("CampFloor")));
            if(supportedCampFloor(level,entity,cached))return cached;
        }
        // Searches are throttled to one per 40 game ticks, and the base point is returned in
        // between.
        if(level.m_46467_()<motion.m_128454_("NextCampFloorSearch"))return base;
        motion.m_128356_("NextCampFloorSearch",level.m_46467_()+40L);
        Vec3 best=null;double bestScore=Double.MAX_VALUE;
        // Samples a 13x13 grid, every second block within 12 blocks of the camp, and skips
        // non-resident chunks and columns outside camp height -4 to +12.
        for(int dx=-12;dx<=12;dx+=2)for(int dz=-12;dz<=12;dz+=2){
            BlockPos column=campaign.camp.m_7918_(dx,0,dz);
            var chunk=ChunkResidency.residentChunk(level,column);
            if(chunk==null)continue;
            int y=SectGround.feetY(level,column.m_123341_(),column.m_123343_(),campaign.camp.m_123342_());
            if(y<campaign.camp.m_123342_()-4||y>campaign.camp.m_123342_()+12)continue;
            Vec3 candidate=new Vec3(column.m_123341_()+0.5,y,column.m_123343_()+0.5);
            if(!supportedCampFloor(level,entity,candidate))continue;
            // Distance to the entity counts fully and distance to the base a quarter; a candidate
            // 4 blocks from the entity and 8 from the base scores 16 + 64 × 0.25 = 32.
            double score=entity.m_20182_().m_82557_(candidate)+candidate.m_82557_(base)*0.25;
            if(score<bestScore){bestScore=score;best=candidate;}
        }
        // Only a successful search is cached; a failure still stores the new search time when the
        // compound is put back.
        if(best!=null){
            motion.m_128356_("CampFloorAnchor",campaign.camp.m_121878_());
            motion.m_128356_("CampFloor",BlockPos.m_274446_(best).m_121878_());
        }
        entity.getPersistentData().m_128365_(MOTION,motion);
        return best==null?base:best;
    }

    private static boolean supportedCampFloor(ServerLevel level,WanderingCultivatorEntity entity,
            Vec3 candidate) {
        // A valid floor is a block with a non-empty collision shape and no fluid, inside the world
        // border, under resident chunks, with the entity's box free when moved onto the candidate.
        BlockPos floor=BlockPos.m_274446_(candidate).m_7495_();
        return ChunkResidency.areaColumnsResident(level,candidate,entity.m_20205_()+1.0F)
            &&level.m_6857_().m_61937_(floor)
            &&!level.m_8055_(floor).m_60812_(level,floor).m_83281_()
            &&level.m_6425_(floor).m_76178_()
            &&level.m_45756_(entity,entity.m_20191_().m_82383_(candidate.m_82546_(entity.m_20182_())));
    }

    private static void retreat(ServerLevel level,WanderingCultivatorEntity entity,
            @Nullable DemonSiegeData.Campaign campaign,@Nullable DemonSiegeTarget target) {
        CompoundTag motion=entity.getPersistentData().m_128469_(MOTION);
        //刚开始撤退或仍在战斗时清除目标，并让下一次调度立即生效。
        if(!motion.m_128471_("Retreat")||entity.m_5448_()!=null
                ||entity.getNpcCombatChannelSpell()!=null){
            entity.clearSiegeCombatTarget();
            motion.m_128379_("Retreat",true);
            motion.m_128473_("NextOrder");
            entity.getPersistentData().m_128365_(MOTION,motion);
        }
        if(beyondPlayerChunks(level,entity)){//已离开所有玩家视野的区块时直接释放。
            DemonSiegeController.releaseUnit(entity,false);
            return;
        }
        // Retreat movement uses the same staggered throttle as attack orders.
        if(!orderDue(entity,level.m_46467_()))return;
        // Units flee from the target centre, or from the camp when there is no target, or from
        // their own position when there is neither.
        Vec3 center=target==null?campaign==null?entity.m_20182_():Vec3.m_82539_(campaign.camp):Vec3.m_82539_(target.center());
        Vec3 out=entity.m_20182_().m_82546_(center).m_82542_(1,0,1);
        double angle=Math.floorMod(entity.m_20148_().hashCode(),360)*Math.PI/180.0D;
        // Within one block of the centre, the direction comes from the UUID angle alone. Otherwise
        // the outward direction is turned by (angle/π − 1) × 0.6 radians, a spread of about ±0.6,
        // so fleeing troops fan out; an angle of π/2 turns it by −0.3.
        if(out.m_82556_()<1.0)out=new Vec3(Math.cos(angle),0,Math.sin(angle));
        else out=out.m_82541_().m_82524_((float)((angle/Math.PI-1.0)*0.6));
        // Each waypoint lies WAYPOINT_DISTANCE blocks ahead, walked at FLEE_SPEED.
        route(entity,entity.m_20182_().m_82549_(out.m_82541_().m_82490_(WAYPOINT_DISTANCE)),FLEE_SPEED);
    }

    public static boolean beyondPlayerChunks(ServerLevel level,WanderingCultivatorEntity entity) {
        // True when no player has the entity's chunk in view.
        return level.m_7726_().f_8325_.m_183262_(entity.m_146902_(),false).isEmpty();
    }

    /** 按 UUID 错开的间隔节流调度。 */
    private static boolean orderDue(WanderingCultivatorEntity entity,long now) {
        CompoundTag motion=entity.getPersistentData().m_128469_(MOTION);
        if(motion.m_128441_("NextOrder")&&now<motion.m_128454_("NextOrder"))return false;
        // Intervals are staggered by the UUID hash; with floorMod 7 of 3 at tick 1000, the next
        // order is due at 1000 + 20 + 3 = 1023. A missing key counts as already due.
        motion.m_128356_("NextOrder",now+ORDER_INTERVAL+Math.floorMod(entity.m_20148_().hashCode(),7));
        entity.getPersistentData().m_128365_(MOTION,motion);
        return true;
    }

    private static void route(WanderingCultivatorEntity entity,Vec3 destination,double speed) {
        // When the navigator cannot move toward the destination, the breach logic is asked to
        // clear an obstacle on that route.
        if(!DemonSiegeNavigation.move(entity,destination,speed))
            DemonSiegeBreach.clearRouteObstacle(entity,destination);
    }

    private static double horizontalSquared(Vec3 first,Vec3 second) {
        double x=first.f_82479_-second.f_82479_;
        double z=first.f_82481_-second.f_82481_;
        return x*x+z*z;
    }

    /**
     * Tears down every piece of siege state on the entity; removing the motion compound also drops
     * the throttle, retreat flag and cached floor, so a later recruitment starts fresh.
     */
    public static void release(WanderingCultivatorEntity entity) {
        DemonSiegeBreach.release(entity);
        DemonSiegeNavigation.invalidate(entity);
        entity.clearSiegeCombatTarget();
        entity.m_21573_().m_26573_();
        entity.getPersistentData().m_128473_(MOTION);
    }
}
