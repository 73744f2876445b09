/*
 * Searches for a spot near a manifestation event's site where the entrance ruin fits, checking a
 * few candidates per call. Search state is kept per event across calls, so the caller keeps
 * calling find until it returns a position. A success forgets that event's state.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class SecretEntranceSites {
 private static final List<BlockPos>OFFSETS=new ArrayList<>();
 private static final Map<UUID,Search>SEARCHES=new HashMap<>();
 static{for(int r=0;r<=16;r++)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++)if(Math.max(Math.abs(x),Math.abs(z))==r&&x*x+z*z<=256)OFFSETS.add(new BlockPos(x*8,0,z*8));}
 static void clear(){SEARCHES.clear();}
 static void forget(UUID id){SEARCHES.remove(id);} static RealmGateRuinPlan plan(ManifestationData.Event e){return new RealmGateRuinPlan(Math.floorMod(e.seed,3),e.seed);}
 /**
  * Each call checks at most 16 offsets. If the centre does not fit, the surface height under each
  * base-layer block is sampled, and a floor in either tag or holding fluid rejects the spot. high
  * and low start at the opposite build limits, so the first sample sets both.
  */
 static BlockPos find(ServerLevel level,ManifestationData.Event e){var s=SEARCHES.computeIfAbsent(e.id,k->new Search());long now=ManifestationEvents.now(level.m_7654_());if(now<s.retry)return null;RealmGateRuinPlan plan=plan(e);for(int i=0;i<16&&s.cursor<OFFSETS.size();i++){BlockPos center=e.site.m_121955_(OFFSETS.get(s.cursor++));if(!ChunkResidency.isHaloResident(level,center,12))continue;if(fits(level,center,plan)){forget(e.id);return center;}else{int high=level.m_141937_(),low=level.m_151558_();boolean terrain=true;for(BlockPos p:plan.blocks().keySet())if(p.m_123342_()==0){int x=center.m_123341_()+p.m_123341_(),z=center.m_123343_()+p.m_123343_(),y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z);var floor=level.m_8055_(new BlockPos(x,y-1,z));if(floor.m_204336_(BlockTags.f_13106_)||floor.m_204336_(BlockTags.f_13035_)||!floor.m_60819_().m_76178_()){terrain=false;break;}high=Math.max(high,y);low=Math.min(low,y);}
				// If the surface varies by at most 5 blocks, the plan is retried at the highest
				// surface point.
				if(terrain&&high-low<=5){BlockPos candidate=new BlockPos(center.m_123341_(),high,center.m_123343_());if(fits(level,candidate,plan)){forget(e.id);return candidate;}}}}
			// After a full sweep without success, the search waits 200 ticks before starting over.
			if(s.cursor>=OFFSETS.size()){s.cursor=0;s.retry=now+200;}
			// Players within 80 blocks of the site are told about the search at most once per 1200
			// ticks.
			if(now>=s.notice){s.notice=now+1200;for(ServerPlayer p:level.m_6907_())if(p.m_20238_(Vec3.m_82512_(e.site))<6400)p.m_5661_(ManifestationContent.text("seeking",ManifestationContent.name(e)),false);} return null;}
 /**
  * The root needs at least 6 blocks above the bottom build limit and 12 below the top. Every
  * layout block must be replaceable. Each solid base block needs solid ground within 6 blocks
  * below it, reached only through replaceable blocks and none with negative destroy speed.
  */
 static boolean fits(ServerLevel l,BlockPos root,RealmGateRuinPlan p){if(!ChunkResidency.isHaloResident(l,root,12)||root.m_123342_()<l.m_141937_()+6||root.m_123342_()+12>=l.m_151558_())return false;for(var e:SecretEntranceTerrain.layout(l,root,p).entrySet()){BlockPos b=root.m_121955_(e.getKey());if(!SecretEntranceTerrain.replaceable(l,b))return false;if(e.getKey().m_123342_()==0&&e.getValue().m_280296_()){boolean supported=false;for(int d=1;d<=6;d++){BlockPos below=b.m_6625_(d);var st=l.m_8055_(below);if(!SecretEntranceTerrain.replaceable(l,below))return false;if(st.m_280296_()){supported=true;break;}if(st.m_60800_(l,below)<0)return false;}if(!supported)return false;}}return true;}
 /**
  * The fields start at zero, so the first call searches at once and sends its notice.
  */
 private static final class Search{int cursor;long retry,notice;}}
