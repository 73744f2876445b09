/*
 * Attaches two goals to each wandering cultivator that joins a server level. Welcome sends a sect
 * member who acts as a recruiter to the nearest cultivator it may admit or apprentice, and settles
 * that applicant once it is close. WaitAtGate holds a flagged applicant in place until it gains a
 * membership or its expiry time passes. INSTALLED, a weakly held set, stops the same entity from
 * getting goals twice, and both goals share the free() readiness check. Welcome reads every sect
 * decision from SectSavedData, which it fetches again on each use.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation")
public final class SectApplicants{private static final Set<WanderingCultivatorEntity> INSTALLED=Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Client-side joins, other entity types and entities already in INSTALLED return early; add()
	 * returning false is what blocks a second install. Welcome is registered at priority 2, ahead
	 * of WaitAtGate at 3.
	 */
	@SubscribeEvent public static void join(EntityJoinLevelEvent event){if(event.getLevel().f_46443_||!(event.getEntity() instanceof WanderingCultivatorEntity npc)||!INSTALLED.add(npc))return;npc.f_21345_.m_25352_(2,new Welcome(npc));npc.f_21345_.m_25352_(3,new WaitAtGate(npc));}
	/**
	 * WaitAtGate claims only the movement flag, so goals that just turn the head can still run
	 * while it holds the NPC still.
	 */
	private static boolean free(WanderingCultivatorEntity npc){return npc.m_6084_()&&!npc.isNpcSoulState()&&!npc.m_21525_()&&!npc.m_20159_()&&npc.m_5448_()==null&&!npc.isTradingFreeze()&&!npc.isNpcBreakingThrough()&&!npc.isCombatActionSuppressedByControl()&&!CompanionOrders.active(npc);}private static final class WaitAtGate extends Goal{private final WanderingCultivatorEntity npc;WaitAtGate(WanderingCultivatorEntity npc){this.npc=npc;m_7021_(EnumSet.of(Flag.MOVE));}
	/**
	 * The start check clears SectApplicant270 itself once the NPC has a membership or the game
	 * time has passed ApplicantExpires270; a missing expiry reads as 0, so that flag is dropped on
	 * the first check.
	 */
	@Override public boolean m_8036_(){if(!npc.getPersistentData().m_128441_("SectApplicant270"))return false;if(npc.hasSectMembership()||npc.m_9236_().m_46467_()>npc.getPersistentData().m_128454_("ApplicantExpires270")){npc.getPersistentData().m_128473_("SectApplicant270");return false;}return free(npc);}
	/**
	 * Starting only stops the current path; the goal has no tick, so the NPC stays put for as long
	 * as it keeps the movement flag.
	 */
	@Override public void m_8056_(){npc.m_21573_().m_26573_();}}
	/**
	 * next spaces out searches and until caps how long one visit may last.
	 */
	private static final class Welcome extends Goal{private final WanderingCultivatorEntity npc;private WanderingCultivatorEntity target;private long next,until;Welcome(WanderingCultivatorEntity npc){this.npc=npc;m_7021_(EnumSet.of(Flag.MOVE,Flag.LOOK));}private SectSavedData sect(){return SectSavedData.get((ServerLevel)npc.m_9236_());}
	/**
	 * next is set before any eligibility test, so a failed check also waits 100 ticks before the
	 * costly 192x64x192 entity search. The nearest candidate by squared distance wins. Example: at
	 * game time 5000, next becomes 5100 and until 6200.
	 */
	@Override public boolean m_8036_(){long now=npc.m_9236_().m_46467_();if(now<next)return false;next=now+100;if(!free(npc)||!npc.hasSectMembership()||!sect().socialVisitAvailable(npc)||!sect().applicantRecruiter(npc))return false;target=npc.m_9236_().m_6443_(WanderingCultivatorEntity.class,npc.m_20191_().m_82377_(96,32,96),c->c!=npc&&(sect().canAdmitApplicant(npc,c)||sect().canApprenticeApplicant(npc,c))).stream().min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);until=now+1200;return target!=null;}
	/**
	 * Every condition is checked again here, so if another recruiter settles the target first, or
	 * either side stops being free, the visit ends.
	 */
	@Override public boolean m_8045_(){return target!=null&&free(npc)&&target.m_6084_()&&free(target)&&npc.m_9236_()==target.m_9236_()&&npc.m_9236_().m_46467_()<until&&sect().socialVisitAvailable(npc)&&(sect().canAdmitApplicant(npc,target)||sect().canApprenticeApplicant(npc,target));}
	/**
	 * The social-visit claim taken here is released in the stop method, so each start is paired
	 * with exactly one release.
	 */
	@Override public void m_8056_(){npc.beginSocialVisit();sect().socialVisitClaim(npc,true);}
	/**
	 * The NPC walks until it is within 3 blocks (squared distance 9) with line of sight,
	 * re-pathing every 10 ticks. Admission is tried before apprenticeship, and until=0 makes the
	 * next continue check fail, which ends the visit.
	 */
	@Override public boolean m_183429_(){return true;}@Override public void m_8037_(){npc.m_21563_().m_24960_(target,30,30);if(npc.m_20280_(target)>9||!npc.m_142582_(target)){if(npc.f_19797_%10==0)npc.m_21573_().m_5624_(target,1);return;}if(sect().canAdmitApplicant(npc,target))sect().admitApplicant(npc,target);else sect().apprenticeApplicant(npc,target);until=0;}
	@Override public void m_8041_(){npc.m_21573_().m_26573_();sect().socialVisitClaim(npc,false);target=null;}}
}
