/*
 * Runs a wandering cultivator flagged with TaotieFoot168 as a stationed archer guard. On each tick
 * it first answers a recent attacker near its post in melee. Otherwise it equips the weapon picked
 * by TaotieCrossbow168, walks back to its stored station and, once there, rescans for a target
 * every 20 ticks and fires arrows whose velocity shotVelocity solves. The chosen target in aim and
 * the countdown in shot carry over between ticks. A static event handler stops arrows from hitting
 * entities that share the shooter's guard site tag.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static friendlyArrow handler on the Forge event bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieGuardGoal extends Goal {
    private final WanderingCultivatorEntity npc;
    /**
     * aim is refreshed only on rescan ticks, so it can go stale in between. shot counts down to
     * the next allowed shot.
     */
    private LivingEntity aim; private int shot;

    public TaotieGuardGoal(WanderingCultivatorEntity n) { npc = n; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
    /**
     * The goal can run only for a TaotieFoot168 guard, and only while none of the three blocking
     * checks on npc holds.
     */
    @Override public boolean m_8036_() { return npc.getPersistentData().m_128471_("TaotieFoot168") && !npc.m_20159_() && !npc.isNpcSoulState() && !npc.isCombatActionSuppressedByControl(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel l)) return;
        var tag=npc.getPersistentData(); BlockPos post=BlockPos.m_122022_(tag.m_128454_("TaotieGuardStation"));
        LivingEntity hurt=npc.m_21188_();
        // The melee branch needs an attacker that hurt npc within the last 100 ticks and stands
        // within 12 blocks of the post centre (144 = 12²). It strikes every 20 ticks once within 3
        // blocks (9 = 3²). Otherwise it paths toward the attacker at speed 1.1.
        if (hurt!=null&&hurt.m_6084_()&&npc.f_19797_-npc.m_21213_()<100&&hurt.m_20238_(Vec3.m_82512_(post))<144) { npc.m_5810_(); npc.m_6710_(hurt); equip(Items.f_42383_); npc.m_21563_().m_24960_(hurt,30,30); if (npc.m_20280_(hurt)<9) { if(npc.f_19797_%20==0)npc.m_7327_(hurt); } else npc.m_21573_().m_5624_(hurt,1.1); return; }
        npc.m_6710_(null);
        boolean cross=tag.m_128471_("TaotieCrossbow168"); Item weapon=cross?Items.f_42717_:Items.f_42411_;
        // Without the ranged weapon in hand or in the bag, the guard does nothing this tick.
        if (!equip(weapon)) return;
        // Each station coordinate falls back to the post block, centred on x and z by the +.5.
        double px=tag.m_128441_("TaotieStationX169")?tag.m_128459_("TaotieStationX169"):post.m_123341_()+.5, py=tag.m_128441_("TaotieStationY169")?tag.m_128459_("TaotieStationY169"):post.m_123342_(), pz=tag.m_128441_("TaotieStationZ169")?tag.m_128459_("TaotieStationZ169"):post.m_123343_()+.5;
        // Beyond 1 block from the station the guard only re-paths, every 20 ticks, and only while
        // the post's chunk is resident.
        if (npc.m_20238_(new Vec3(px,py,pz))>1) { if(npc.f_19797_%20==0&&ChunkResidency.isResident(l,post))npc.m_21573_().m_26519_(px,py,pz,1); return; }
        npc.m_21573_().m_26573_(); double range=cross?120:96; boolean pier=tag.m_128461_("TaotiePost169").equals("pier"), upper=tag.m_128461_("TaotiePost169").equals("tower_upper");
        // Adding npc.m_19879_() offsets the 20-tick rescan, so guards with different values rescan
        // on different ticks.
        if ((npc.f_19797_+npc.m_19879_())%20==0) {
            Vec3 fwd=Vec3.m_82498_(0,tag.m_128457_("TaotieForward168"));
            // Candidates must be in range, alive, not retreating, and have a dot product above
            // -.15 with the stored forward direction. An upper-tower guard skips the line-of-sight
            // test, takes only targets whose offset measure exceeds 32, and picks the first of its
            // three nearest that has a solvable arc. A pier guard ranks targets by the m_165925_
            // measure of the offset.
            aim=TaotieDefenses.targets(l).stream().filter(t->npc.m_20280_(t)<=range*range&&t.m_6084_()&&!TaotieAssault.retreating(t)&&t.m_20182_().m_82546_(npc.m_20182_()).m_82541_().m_82526_(fwd)>-.15&&(upper?t.m_20182_().m_82546_(npc.m_20182_()).m_165924_()>32:npc.m_142582_(t))).sorted(Comparator.comparingDouble(t->pier?t.m_20182_().m_82546_(npc.m_20182_()).m_165925_():npc.m_20280_(t))).limit(upper?3:1).filter(t->!upper||shotVelocity(l,npc.m_146892_().m_82520_(0,-.1,0),t,npc)!=null).findFirst().orElse(null);
        }
        // Reload gaps: 50 ticks for crossbow guards, 40 otherwise.
        if(aim==null||!aim.m_6084_()||npc.m_20280_(aim)>range*range){npc.m_5810_();return;} npc.m_21563_().m_24960_(aim,30,30); if(!npc.m_6117_())npc.m_6672_(InteractionHand.MAIN_HAND); if(--shot>0)return; shot=cross?50:40;
        // If no clear arc exists, the guard retries after 10 ticks rather than waiting a full
        // reload. The arrow is tagged with the guard's post name.
        AbstractArrow arrow=ProjectileUtil.m_37300_(npc,new ItemStack(Items.f_42412_),1); arrow.m_36781_(cross?4:3); Vec3 v=shotVelocity(l,arrow.m_20182_(),aim,npc); if(v==null){shot=10;return;} arrow.m_6686_(v.f_82479_,v.f_82480_,v.f_82481_,(float)v.m_82553_(),.2f); arrow.getPersistentData().m_128359_("TaotiePost169",tag.m_128461_("TaotiePost169")); if(l.m_7967_(arrow)){npc.m_6674_(InteractionHand.MAIN_HAND);l.m_5594_(null,npc.m_20183_(),cross?SoundEvents.f_11847_:SoundEvents.f_11687_,SoundSource.HOSTILE,1,1);} npc.m_5810_();
    }
    /** Arrow velocity that hits the target's bounding box center, or null if no clear arc is found. */
    public static Vec3 shotVelocity(ServerLevel l,Vec3 origin,LivingEntity target,LivingEntity shooter){ return shotVelocity(l,origin,target,shooter,target.m_20191_().m_82399_()); }
    /** Solves arrow drag and gravity for flight times of 2-100 ticks, leading the target's horizontal motion, and checks at most three arcs for obstructions. */
    public static Vec3 shotVelocity(ServerLevel l,Vec3 origin,LivingEntity target,LivingEntity shooter,Vec3 hitbox){
        // checks counts the arcs that get traced. At most three are traced per call, each at least
        // 20 ticks of flight after the last.
        Vec3 motion=target.m_20184_(); int checks=0;
        // With speed kept at 0.99 each tick, t ticks cover v·drag, where drag = (1−0.99^t)/0.01.
        // Gravity of 0.05 per tick adds up to a drop of 5·(t−drag). For t = 2 this gives drag 1.99
        // and a drop of 0.05. The horizontal lead is capped at 12 blocks, and any solution faster
        // than 3.2 is skipped.
        for(int t=2,next=0;t<=100;t++){ double drag=(1-Math.pow(.99,t))/.01,gravity=5*(t-drag); Vec3 aim=hitbox.m_82520_(Mth.m_14008_(motion.f_82479_*t,-12,12),0,Mth.m_14008_(motion.f_82481_*t,-12,12)); Vec3 velocity=aim.m_82546_(origin).m_82520_(0,gravity,0).m_82490_(1/drag); if(velocity.m_82553_()>3.2||t<next)continue; if(++checks>3)return null; next=t+20;
            // Steps the arrow tick by tick, just as the formula assumes. Each segment must stay
            // inside resident chunks and must not clip a block.
            Vec3 prev=origin,v=velocity;boolean ok=true;for(int i=0;i<t;i++){Vec3 step=prev.m_82549_(v);if(!ChunkResidency.residentRayPrefixEnd(l,prev,step).equals(step)||ChunkResidency.residentClip(l,prev,step,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,shooter).m_6662_()!=HitResult.Type.MISS){ok=false;break;}prev=step; v=v.m_82490_(.99).m_82520_(0,-.05,0);}
            if(ok)return velocity; }
        return null; }
    /**
     * Only cancels when the site tag is non-empty, so untagged guards never shield each other.
     */
    @SubscribeEvent public static void friendlyArrow(ProjectileImpactEvent e){ if(e.getProjectile() instanceof AbstractArrow arrow&&arrow.m_19749_() instanceof WanderingCultivatorEntity owner&&owner.getPersistentData().m_128471_("TaotieFoot168")&&e.getRayTraceResult() instanceof EntityHitResult hit&&!owner.getPersistentData().m_128461_("TaotieGuardSite").isEmpty()&&owner.getPersistentData().m_128461_("TaotieGuardSite").equals(hit.m_82443_().getPersistentData().m_128461_("TaotieGuardSite")))e.setCanceled(true); }
    /**
     * Swaps the matching bag stack into the main hand and puts the old held item into that slot,
     * so no item is lost.
     */
    private boolean equip(Item wanted){ if(npc.m_21205_().m_150930_(wanted))return true; SimpleContainer bag=npc.m_35311_(); for(int i=0;i<bag.m_6643_();i++)if(bag.m_8020_(i).m_150930_(wanted)){ItemStack old=npc.m_21205_(),now=bag.m_8020_(i);bag.m_6836_(i,old);npc.m_8061_(EquipmentSlot.MAINHAND,now);return true;} return false; }
    @Override public void m_8041_(){npc.m_5810_();aim=null;}
}
