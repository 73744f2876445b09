/*
 * Carves terrain for area spells while keeping a per-level, per-tick work budget. capsule sweeps
 * sample points around a segment, and ring picks noisy columns along a circle. Both pass each
 * block to fracture, which checks residency, build height, the world border, carving rules and
 * barriers before removing the block silently and sometimes sending debris and sound. One Budget
 * per level, refreshed by budget() when the game tick changes, is shared by every call in that
 * tick, so later calls that tick get less room.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.network.MengPoDebrisPacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MengPoTerrainHandler {
   /**
    * Weak keys let the budget of a level that is no longer referenced be collected.
    */
   private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
   private MengPoTerrainHandler() {}
   // Per-level work counters, reset whenever the game time changes.
   private static final class Budget { long tick; int scans, writes, visuals; }
   private static Budget budget(ServerLevel level){ Budget b=BUDGETS.computeIfAbsent(level, k->new Budget()); if(b.tick!=level.m_46467_()){b.tick=level.m_46467_();b.visuals=b.writes=b.scans=0;} return b; }
   /**
    * Going through budget() means counts left over from an earlier tick read as zero.
    */
   public static int writesThisTick(ServerLevel level){ return budget(level).writes; }
   public static void capsule(ServerLevel level, LivingEntity owner, Entity carrier, Vec3 from, Vec3 to, double radius){
      // u and v span the plane across the axis; the helper vector switches to x when the axis is
      // nearly vertical, since crossing with a parallel vector would give zero. A zero-length
      // segment falls back to an upward axis.
      if(!SpellTerrainDestructionHelper.canModifyBlocks(level,owner))return; Budget budget=budget(level); int scans=0, initial=budget.writes; Vec3 delta=to.m_82546_(from); Vec3 axis=delta.m_82556_()>1.0E-8?delta.m_82541_():new Vec3(0,1,0); Vec3 u=axis.m_82537_(Math.abs(axis.f_82480_)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).m_82541_(); Vec3 v=axis.m_82537_(u).m_82541_(); Set<BlockPos> visited=new HashSet<>(); int slices=Math.max(1,(int)Math.ceil(delta.m_82553_()/.8));
      // Rings step 0.8 outward, with points spaced about 0.8 apart on each ring; for radius 2 the
      // radii are 0, 0.8 and 1.6, and the last ring gets ceil(2π·1.6/0.8)=13 points. A call stops
      // after 4096 samples or 600 writes of its own, or once the tick has 8192 scans; visited
      // keeps a block from being fractured twice.
      for(double r=0;r<=radius;r+=.8){int around=Math.max(1,(int)Math.ceil(Math.PI*2*r/.8));for(int i=0;i<around;i++)for(int slice=0;slice<=slices;slice++){if(++scans>4096||budget.writes-initial>=600||budget.scans>=8192)return;budget.scans++;double theta=Math.PI*2*i/around;Vec3 middle=from.m_165921_(to,(double)slice/slices);BlockPos p=BlockPos.m_274446_(middle.m_82549_(u.m_82490_(Math.cos(theta)*r)).m_82549_(v.m_82490_(Math.sin(theta)*r)));if(visited.add(p))fracture(level,owner,carrier,p,middle,axis,budget);}}
   }
   public static void ring(ServerLevel level, LivingEntity owner, Entity carrier, Vec3 center, double radius, boolean upheaval){
      if(!SpellTerrainDestructionHelper.canModifyBlocks(level,owner))return; Budget budget=budget(level); int initial=budget.writes; record Column(int x,int z,double strength){}
      java.util.List<Column> columns=new java.util.ArrayList<>(); int reach=(int)Math.ceil(Math.min(96,radius)+2); int cx=Mth.m_14107_(center.f_82479_), cz=Mth.m_14107_(center.f_82481_);
      // Cells are kept only if their noise-warped distance falls in (radius−3, radius], giving a
      // ragged band; the warp shifts distance by at most ±1.5. Strength mixes coarse and fine
      // noise, and only cells above 0.55 become columns.
      for(int dx=-reach;dx<=reach;dx++)for(int dz=-reach;dz<=reach;dz++){double distance=Math.hypot(cx+dx+.5-center.f_82479_,cz+dz+.5-center.f_82481_);if(distance>radius+2||distance<Math.max(0,radius-5))continue;double warped=distance+(noise(dx*.09+17,dz*.09-41)-.5)*3;if(warped>radius||warped<=radius-3)continue;double strength=noise(dx*.14+73,dz*.14-19)*.78+noise(dx*.43-29,dz*.43+11)*.22;if(strength>.55)columns.add(new Column(cx+dx,cz+dz,strength));}
      // The strongest columns go first, so they are the ones done when the budget runs out.
      columns.sort(Comparator.comparingDouble(Column::strength).reversed());
      // Upheaval digs deeper for strong columns: strength 0.8 gives 1+(int)4=5 blocks, while 0.6
      // gives 1+(int)0.8=1. Debris direction is flat and points outward from the center.
      for(Column column:columns){if(budget.scans>=8192||budget.writes-initial>=600)return;BlockPos top=surface(level,new BlockPos(column.x,Mth.m_14107_(center.f_82480_),column.z),budget);if(top==null)continue;int depth=upheaval?Mth.m_14045_(1+(int)((column.strength-.55)*16),1,5):1;Vec3 dir=Vec3.m_82512_(top).m_82546_(center).m_82542_(1,0,1).m_82541_();for(int dy=0;dy<depth;dy++){if(budget.scans++>=8192||budget.writes-initial>=600)return;fracture(level,owner,carrier,top.m_6625_(dy),Vec3.m_82512_(top.m_7494_()),dir,budget);}}
   }
   // Smoothly interpolated value noise in [0,1).
   private static double noise(double x,double z){int ix=Mth.m_14107_(x),iz=Mth.m_14107_(z);double fx=x-ix,fz=z-iz;fx=fx*fx*(3-2*fx);fz=fz*fz*(3-2*fz);return Mth.m_14139_(fz,Mth.m_14139_(fx,hash(ix,iz),hash(ix+1,iz)),Mth.m_14139_(fx,hash(ix,iz+1),hash(ix+1,iz+1)));}
   /**
    * The coordinates are mixed into 64 bits, then the top 53 bits are scaled by 2⁻⁵³ into [0,1).
    */
   private static double hash(int x,int z){long n=x*-7046029254386353131L+z*-4417276706812531889L+1609587929392839161L;n=(n^(n>>>30))*-4658895280553007687L;n=(n^(n>>>27))*-7723592293110705685L;return ((n^(n>>>31))>>>11)*(1d/(1L<<53));}
   /**
    * Scans down from 8 above to 32 below the given height, clipped to the world, and returns the
    * first block with a non-empty collision shape. It returns null when the chunk is not resident,
    * nothing is found or the scan budget runs out.
    */
   private static BlockPos surface(ServerLevel level,BlockPos center,Budget budget){if(!ChunkResidency.isResident(level,center))return null;int high=Math.min(level.m_151558_()-1,center.m_123342_()+8),low=Math.max(level.m_141937_(),center.m_123342_()-32);for(int y=high;y>=low;y--){if(budget.scans++>=8192)return null;BlockPos p=new BlockPos(center.m_123341_(),y,center.m_123343_());if(!level.m_8055_(p).m_60812_(level,p).m_83281_())return p;}return null;}
   private static boolean fracture(ServerLevel level,LivingEntity owner,Entity carrier,BlockPos raw,Vec3 source,Vec3 direction,Budget budget){
      // Only 1200 removals per level per tick are allowed across all callers. PUNCH carriers carve
      // with 0.25 clearance and all others with 2.5. Debris goes out on the first write and on
      // every fifth write, capped at 20 per tick, and sound plays on visuals 1, 6, 11 and 16.
      if(budget.writes>=1200)return false;BlockPos p=raw.m_7949_();if(!ChunkResidency.isResident(level,p)||level.m_151570_(p)||!level.m_6857_().m_61937_(p))return false;BlockState state=level.m_8055_(p);if(state.m_60795_())return false;double clearance=carrier instanceof MengPoPowerEntity power&&power.kind()==MengPoPowerEntity.Kind.PUNCH?.25:2.5;if(!DharmaSwordCollision.canCarve(level,owner,p,clearance))return false;Vec3 c=Vec3.m_82512_(p);if(SectProtectionDomeHandler.findProjectileBarrier(level,carrier,source,c,owner,0,source)!=null)return false;if(!SpellTerrainDestructionHelper.destroyBlockSilently(level,p,owner,owner))return false;budget.writes++;if(budget.visuals<20&&(budget.writes%5==0||budget.visuals==0)){budget.visuals++;MengPoDebrisPacket.send(level,c,direction,Block.m_49956_(state),carrier.m_19879_()*31+budget.writes,1.0F);if(budget.visuals%5==1)level.m_5594_(null,p,state.getSoundType(level,p,owner).m_56775_(),SoundSource.BLOCKS,1.8F,.65F);}
      return true;
   }
}
