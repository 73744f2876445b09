/*
 * Gives naturally spawned cultivator-like entities a random stock of extra points, split over five
 * slots and kept in persistent data under KEY. mark sets a pending flag at spawn, and the
 * lowest-priority join handler consumes it on the server. A fresh pending spawn is rolled once
 * through initialize; a disk load is topped up once to the full budget under hard or inferno, and
 * otherwise only has its attributes reapplied. augment adds the stored slots onto a caller's
 * array, and track pushes the data to players.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.NaturalSedimentationPacket;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NaturalSedimentation {
    public static final String KEY = "NaturalSedimentation232";
    private static final String PENDING = "NaturalSedimentationPending232";
    private static final String LINEAR_FULL = "LinearFull327";
    private NaturalSedimentation() {}
    public static void mark(Entity entity, MobSpawnType reason){ if(NpcEquipmentRules.isNaturalEquipmentSpawnReason(reason)) entity.getPersistentData().m_128379_(PENDING,true); }
    public static boolean pendingBirth(Entity entity){ return entity.getPersistentData().m_128471_(PENDING); }
    public static int total(Entity entity){ return Math.max(0,entity.getPersistentData().m_128469_(KEY).m_128451_("Count")); }
    /**
     * Returns a new array whose first five entries gain the stored allocation, with negatives
     * counted as zero and sums clamped to Integer.MAX_VALUE; a stored array not exactly five long
     * leaves the copy unchanged.
     */
    public static int[] augment(Entity entity, int[] original){
        int[] result=original.clone(); int[] extra=entity.getPersistentData().m_128469_(KEY).m_128465_("Allocated");
        if(extra.length==5) for(int i=0;i<Math.min(5,result.length);i++) result[i]=(int)Math.min(Integer.MAX_VALUE,(long)Math.max(0,result[i])+Math.max(0,extra[i]));
        return result;
    }

    /** Number of sedimentation ranks affordable within the given maximum. */
    public static int capacity(long maximum){ return RealmSedimentation.affordable(0L,maximum,Integer.MAX_VALUE); }

    /**
     * Equals the sum over j from 1 to k of layers + 1 - j(j+1)/2, since k(k+1)(k+2)/6 totals those
     * triangular numbers; k is the rank count affordable within 100 per layer, and the result is
     * capped at Integer.MAX_VALUE.
     */
    private static long qiBudget(long layers){
        if(layers>=Integer.MAX_VALUE) return Integer.MAX_VALUE;
        long k=capacity(100L*layers);
        long result=k*(layers+1L)-k*(k+1L)*(k+2L)/6L;
        return Math.min(Integer.MAX_VALUE,result);
    }
    public static CultivationDifficulty difficulty(){ return CultivationDifficulty.byId(ModCommonConfig.forcedCultivationDifficulty()); }
    private static boolean full(CultivationDifficulty difficulty){ return difficulty==CultivationDifficulty.HARD || difficulty==CultivationDifficulty.INFERNO; }

    /**
     * Counts the ranks a mortal-body cultivator could afford on the way to this position: all 13
     * qi-refining layers, then each later realm's sub stages up to and including the current one.
     */
    public static int budget(Realm realm,SubStage sub,long qiLayer,int loose){
        if(realm==Realm.MORTAL) return 0;
        if(realm==Realm.QI_REFINING) return (int)qiBudget(Math.max(1,qiLayer));
        long sum=qiBudget(13);
        Realm end=realm==Realm.LOOSE_IMMORTAL ? Realm.TRIBULATION_TRANSCENDENCE : realm;
        Set<Integer> visited=new HashSet<>();
        // The visited set counts each major rank once even if several ladder realms share it;
        // loose immortal is left out here and added below.
        for(Realm candidate:Realm.LADDER) if(candidate!=Realm.MORTAL && candidate!=Realm.QI_REFINING && candidate!=Realm.LOOSE_IMMORTAL && candidate.powerIndex()<=end.powerIndex() && visited.add(candidate.majorRank())) for(SubStage stage:SubStage.values()){
            // Stops after the current sub stage of the entity's own realm, while a loose immortal
            // counts every stage of tribulation transcendence.
            if(candidate==end && realm!=Realm.LOOSE_IMMORTAL && stage.ordinal()>sub.ordinal()) break;
            sum += capacity(CultivationProgressionRules.maxCultivation(candidate,stage,Physique.MORTAL_BODY));
            if(!candidate.hasSubStages()) break;
        }
        // Each tribulation, at least one, adds the capacity of loose-immortal peak.
        if(realm==Realm.LOOSE_IMMORTAL) sum += (long)Math.max(1,loose) * capacity(CultivationProgressionRules.maxCultivation(realm,SubStage.PEAK,Physique.MORTAL_BODY));
        return (int)Math.min(Integer.MAX_VALUE,sum);
    }
    public static CompoundTag roll(Realm realm,SubStage sub,long qiLayer,int loose,RandomSource random){ return roll(realm,sub,qiLayer,loose,random,difficulty()); }
    /**
     * Hard and inferno grant the whole budget and set the linear-full flag; otherwise 6% of rolls
     * give 0 to min(2, budget), and the rest give budget times a factor from 0.25 to 0.90, rounded
     * and at least 1, so budget 100 with a draw of 0.5 gives round(57.5) = 58.
     */
    public static CompoundTag roll(Realm realm,SubStage sub,long qiLayer,int loose,RandomSource random,CultivationDifficulty difficulty){
        int budget=budget(realm,sub,qiLayer,loose);
        int count;
        if(full(difficulty)) count=budget;
        else if(budget==0) count=0;
        else if(random.m_188503_(100)<6) count=random.m_188503_(Math.min(2,budget)+1);
        else count=(int)Math.max(1,Math.round(budget*(0.25+0.65*random.m_188500_())));
        CompoundTag tag=new CompoundTag(); tag.m_128405_("Count",count); tag.m_128385_("Allocated",allocate(count,random)); tag.m_128359_("BirthRealm",realm.id()); tag.m_128405_("BirthStage",sub.ordinal()); if(full(difficulty)) tag.m_128379_(LINEAR_FULL,true); return tag;
    }
    /**
     * Weights of 0.5 to 1.5 split count proportionally; the first four shares are floored and slot
     * 4 takes the remainder so the slots sum to count, e.g. seven points with equal weights give
     * 1, 1, 1, 1, 3. The shuffle then moves that larger remainder to a random slot.
     */
    private static int[] allocate(int count,RandomSource random){
        int[] points=new int[5]; double[] weights=new double[5]; double sum=0; for(int i=0;i<5;i++){ weights[i]=0.5+random.m_188500_(); sum+=weights[i]; }
        int remaining=count; for(int i=0;i<4;i++){ points[i]=(int)Math.floor(count*weights[i]/sum); remaining-=points[i]; }
        points[4]=remaining; for(int i=4;i>0;i--){ int j=random.m_188503_(i+1); int v=points[i]; points[i]=points[j]; points[j]=v; } return points;
    }

    /**
     * Only jiangshi and mowu yield their own cultivation data; other actors get null and skip the
     * qi-sea changes.
     */
    private static CultivationData own(CultivatorLike actor){
        return actor instanceof JiangshiEntity j ? j.data() : actor instanceof MowuEntity m ? m.data() : null;
    }
    private static long layer(CultivatorLike actor){
        CultivationData data=own(actor);
        return actor instanceof WanderingCultivatorEntity npc ? npc.qiLayer() :
                data==null? ProgressionState.legacyLayer(actor.getSubStage()) : data.getQiLayer();
    }
    /**
     * Returns true only when it handled the entity, telling join to skip its refresh; the
     * linear-full flag limits the top-up to once per entity, and a count already at the budget
     * just gets the flag.
     */
    public static boolean upgradeLoaded(CultivatorLike actor){
        LivingEntity entity=actor.asEntity();
        // This never runs on the client, for manufactured summons, for entities never rolled, or
        // below hard difficulty.
        if(entity.m_9236_().f_46443_ || actor.isManufacturedSummon() || !full(difficulty()) || !entity.getPersistentData().m_128441_(KEY)) return false;
        CompoundTag tag=entity.getPersistentData().m_128469_(KEY);
        if(tag.m_128471_(LINEAR_FULL)) return false;
        int count=total(entity), target=budget(actor.getRealm(),actor.getSubStage(),layer(actor),actor.getLooseImmortalTribulations());
        int delta=Math.max(0,target-count);
        if(delta>0){
            int[] points=tag.m_128465_("Allocated"), extra=allocate(delta,entity.m_217043_());
            // A missing or wrong-length array restarts from zeros before the extra points are
            // added.
            if(points.length!=5) points=new int[5];
            for(int i=0;i<5;i++) points[i]=(int)Math.min(Integer.MAX_VALUE,(long)Math.max(0,points[i])+extra[i]);
            tag.m_128405_("Count",target); tag.m_128385_("Allocated",points);
            CultivationData data=own(actor); if(data!=null) data.setAttrQiSea((int)Math.min(Integer.MAX_VALUE,(long)data.getAttrQiSea()+extra[4]));
        }
        tag.m_128379_(LINEAR_FULL,true);
        entity.getPersistentData().m_128365_(KEY,tag);
        refresh(actor,false);
        return true;
    }
    /**
     * Runs once per entity on the server because a stored KEY blocks any reroll. Raising the qi
     * sea before filling current qi lets the fill use the enlarged maximum.
     */
    public static boolean initialize(CultivatorLike actor){
        LivingEntity entity=actor.asEntity();
        if(entity.m_9236_().f_46443_ || entity.getPersistentData().m_128441_(KEY) || actor.isManufacturedSummon()) return false;
        CultivationData own=own(actor); long layer=layer(actor);
        entity.getPersistentData().m_128365_(KEY,roll(actor.getRealm(),actor.getSubStage(),layer,actor.getLooseImmortalTribulations(),entity.m_217043_()));
        if(own!=null){
            int extra=entity.getPersistentData().m_128469_(KEY).m_128465_("Allocated")[4];
            own.setAttrQiSea((int)Math.min(Integer.MAX_VALUE,(long)own.getAttrQiSea()+extra));
            own.setCurrentQi(own.getMaxQi());
        }
        refresh(actor,true);
        return true;
    }
    /**
     * Health is read before the type-specific refresh, which can change max health; a newborn is
     * healed to full, others keep their old health capped at the new maximum.
     */
    public static void refresh(CultivatorLike actor,boolean newborn){
        LivingEntity entity=actor.asEntity(); float hp=entity.m_21223_();
        if(actor instanceof WanderingCultivatorEntity npc) npc.refreshSedimentationAttributes();
        else if(actor instanceof JiangshiEntity j) j.refresh(newborn);
        else if(actor instanceof MowuEntity m) m.refresh(newborn);
        else if(actor instanceof BeastCombatant) BeastZhenyuanEffects.apply(entity,actor.getEffectiveZhenyuanAttrs());
        entity.m_21153_(newborn ? entity.m_21233_() : Math.min(hp,entity.m_21233_()));
    }
    /**
     * Lowest priority puts this after other join listeners.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event){
        if(event.getLevel().f_46443_ || !(event.getEntity() instanceof CultivatorLike actor)) return;
        Entity entity=event.getEntity();
        boolean pending=entity.getPersistentData().m_128471_(PENDING);
        // Removing the flag on every server join means only the first join after a natural spawn
        // can roll.
        entity.getPersistentData().m_128473_(PENDING);
        if(event.loadedFromDisk() && upgradeLoaded(actor)) return;
        // A fresh spawn without the flag, or a load that upgradeLoaded declined, only reapplies
        // attributes, and only when a roll is stored.
        if(!event.loadedFromDisk() && pending) initialize(actor);
        else if(entity.getPersistentData().m_128441_(KEY)) refresh(actor,false);
    }
    /**
     * Sends the sedimentation packet to a server player who starts tracking a cultivator-like
     * entity.
     */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event){ if(event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof CultivatorLike) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(()->player), new NaturalSedimentationPacket(event.getTarget())); }
}
