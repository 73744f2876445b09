/*
 * Keeps per-level saved data on player-placed jade seams outside the Taotie biome, each with the
 * shale cells it has infected, and uses that data to spread shale and to spawn Taotie. A player
 * placement registers a seam as a source. Every 20 game ticks spread visits a few sources
 * round-robin, and every 200 ticks spawning is attempted for players. All of this works through
 * the shared sources map, whose changes are flagged for saving. A source is dropped once its
 * loaded root no longer holds the seam.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static methods receive mod events, while the data itself is per level and reached through get.
 */
@Mod.EventBusSubscriber(modid="teldavo_cultivation")
public final class TaotieEcology extends SavedData {
    /** A player-placed seam and the shale cells it has infected. */
    private static final class Source { final BlockPos root; final ArrayList<Long> cells = new ArrayList<>(); final HashSet<Long> membership=new HashSet<>();
        /**
         * The root is registered as a cell of its own, so a bare seam can already be picked by
         * spread and matched by infectedSpawn.
         */
        Source(BlockPos root) { this.root=root.m_7949_(); add(root.m_121878_()); }
        /**
         * The list gives indexed random picks and the set gives fast lookups. Checking the set
         * first keeps duplicates out of both.
         */
        void add(long cell) { if(membership.add(cell)) cells.add(cell); }
    }
    /**
     * Key under which the level's data storage files this data; a different value would not find
     * saved sources.
     */
    private static final String ID="teldavo_taotie_ecology158";
    /**
     * Sources are keyed by their root's packed long, and insertion order gives round-robin a
     * stable sequence. The cursor is never saved, so it starts at 0 after each load.
     */
    private final LinkedHashMap<Long,Source> sources=new LinkedHashMap<>(); private int sourceCursor;
    /**
     * Loads the stored data for this level, or creates an empty instance when none exists yet.
     */
    public static TaotieEcology get(ServerLevel level){return level.m_8895_().m_164861_(TaotieEcology::load,TaotieEcology::new,ID);}
    /**
     * Reads the Sources list of compound tags (type 10) and rebuilds each source. Root is re-added
     * by the constructor, and repeated cells are ignored by add, so membership is rebuilt without
     * duplicates.
     */
    public static TaotieEcology load(CompoundTag nbt){TaotieEcology data=new TaotieEcology(); for(Tag tag:nbt.m_128437_("Sources",10)){CompoundTag j=(CompoundTag)tag; Source source=new Source(BlockPos.m_122022_(j.m_128454_("Root"))); for(long cell:j.m_128467_("Cells")) source.add(cell); data.sources.put(source.root.m_121878_(),source);} return data;}
    /**
     * Only root and cells are written; membership is derived from cells on load.
     */
    @Override public CompoundTag m_7176_(CompoundTag nbt){ListTag list=new ListTag(); for(Source source:sources.values()){CompoundTag j=new CompoundTag(); j.m_128356_("Root",source.root.m_121878_()); j.m_128428_("Cells",source.cells); list.add(j);} nbt.m_128365_("Sources",list); return nbt;}
    /**
     * Registers only outside the Taotie biome and only if the seam is really at pos. A new seam at
     * an existing root replaces that source, so its infected cells are forgotten.
     */
    public void placed(ServerLevel level,BlockPos pos){ if(!level.m_204166_(pos).m_203565_(TaotieRegion.BIOME)&&level.m_8055_(pos).m_60713_(ModBlocks.TAOTIE_JADE_SEAM.get())){sources.put(pos.m_121878_(),new Source(pos)); m_77762_();}}
    /**
     * Lowest priority lets every other handler cancel first, and cancelled placements are ignored.
     * Only seams placed by players on a server level become sources.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void place(BlockEvent.EntityPlaceEvent e){if(e.isCanceled()||!(e.getLevel() instanceof ServerLevel level)) return; if(e.getEntity() instanceof Player&&e.getPlacedBlock().m_60713_(ModBlocks.TAOTIE_JADE_SEAM.get())) get(level).placed(level,e.getPos());}
    /**
     * A source counts as active only while its root chunk is resident and the seam is still there.
     * spread skips unloaded roots before calling this, so unloaded sources are kept rather than
     * dropped.
     */
    private boolean active(ServerLevel level,Source s){return ChunkResidency.isResident(level,s.root)&&level.m_8055_(s.root).m_60713_(ModBlocks.TAOTIE_JADE_SEAM.get());}
    /**
     * Accepts shale, the seam, and the two blocks that spread hardens shale into, so hardened
     * cells stay valid picks.
     */
    private static boolean rock(ServerLevel level,BlockPos p){BlockState s=level.m_8055_(p); return s.m_60713_(ModBlocks.TAOTIE_JADE_SHALE.get())||s.m_60713_(Blocks.f_152550_)||s.m_60713_(Blocks.f_50334_)||s.m_60713_(ModBlocks.TAOTIE_JADE_SEAM.get());}
    /**
     * The floor must be resident rock that belongs to an active source; a matching cell of an
     * inactive source does not count.
     */
    public boolean infectedSpawn(ServerLevel level,BlockPos floor){if(!ChunkResidency.isResident(level,floor)||!rock(level,floor)) return false; for(Source s:sources.values()) if(s.membership.contains(floor.m_121878_())&&active(level,s)) return true; return false;}
    /**
     * Terrain may change only if its chunks are resident within a radius of 2 and it lies inside
     * the world border and outside the biome. It must also have no block entity and fall under no
     * sect territory, spawn protection or sect dome.
     */
    private static boolean terrainAllowed(ServerLevel level,BlockPos p){return ChunkResidency.isHaloResident(level,p,2)&&level.m_6857_().m_61937_(p)&&!level.m_204166_(p).m_203565_(TaotieRegion.BIOME)&&level.m_7702_(p)==null&&!SectTerritoryProtection.protectedAt(level,p)&&!SpellTerrainDestructionHelper.isSpawnProtected(level,p)&&!SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(level,p);}
    // Visits up to four sources round-robin; each either hardens a shale cell or infects a neighbouring soil block.
    public void spread(ServerLevel level){ if(sources.isEmpty()||!level.m_46469_().m_46207_(GameRules.f_46132_)) return; ArrayList<Long> keys=new ArrayList<>(sources.keySet()); for(int i=0;i<Math.min(4,keys.size());i++){long key=keys.get(Math.floorMod(sourceCursor++,keys.size())); Source s=sources.get(key); if(!ChunkResidency.isResident(level,s.root))continue; if(!active(level,s)){sources.remove(key); m_77762_(); continue;} BlockPos p=BlockPos.m_122022_(s.cells.get(level.f_46441_.m_188503_(s.cells.size()))); if(!ChunkResidency.isHaloResident(level,p,2)||!rock(level,p))continue; if(!p.equals(s.root)&&level.m_8055_(p).m_60713_(ModBlocks.TAOTIE_JADE_SHALE.get())&&level.f_46441_.m_188503_(5)==0&&terrainAllowed(level,p)){ level.m_7731_(p,(Math.floorMod(p.m_123341_()*13+p.m_123342_()*3+p.m_123343_()*7,11)<2?Blocks.f_50334_:Blocks.f_152550_).m_49966_(),3);continue;} BlockPos n=p.m_121945_(Direction.values()[level.f_46441_.m_188503_(6)]); if(!s.membership.contains(n.m_121878_())&&terrainAllowed(level,n)){BlockState ns=level.m_8055_(n); if((ns.m_204336_(BlockTags.f_144274_)||ns.m_204336_(BlockTags.f_13061_)||ns.m_60713_(Blocks.f_49994_)||ns.m_60713_(Blocks.f_49992_))&&level.m_7731_(n,ModBlocks.TAOTIE_JADE_SHALE.get().m_49966_(),3)){s.add(n.m_121878_()); m_77762_();}} }}
    /**
     * Eligible means in the biome or on infected rock. Failing that, any living Taotie whose
     * squared distance is at most 10000 (100 blocks) also qualifies; the box is inflated by 100 to
     * cover that sphere.
     */
    public static boolean eligible(ServerLevel level,BlockPos floor){ if(!ChunkResidency.isResident(level,floor))return false; if(level.m_204166_(floor).m_203565_(TaotieRegion.BIOME)||get(level).infectedSpawn(level,floor))return true; return !level.m_6443_(TaotieEntity.class,new AABB(floor).m_82400_(100),e->e.m_6084_()&&e.m_20238_(Vec3.m_82512_(floor))<=10000).isEmpty();}
    /**
     * Fails in the MOJIE dimension, during an assault battle, or on Peaceful. It also fails when
     * the game rule is off, the area is unloaded or outside the border, the floor check fails, the
     * floor is not eligible, sect territory protects the spot, or 24 living Taotie are already
     * within the box. A new Taotie stands at the block centre with random yaw, starts at the
     * Mortal realm and carries the TaotieEcology158 flag, and it is added only after the placement
     * and border checks on its box pass.
     */
    public static boolean spawn(ServerLevel level,BlockPos at){ if(level.m_46472_()==ModDimensions.MOJIE)return false; if(TaotieAssault.inBattle(level,at))return false; if(level.m_46791_()==Difficulty.PEACEFUL||!level.m_46469_().m_46207_(GameRules.f_46134_)||!ChunkResidency.isHaloResident(level,at,4)||!level.m_6857_().m_61937_(at)||!eligible(level,at.m_7495_())||!level.m_8055_(at.m_7495_()).m_280296_()||SectTerritoryProtection.protectedAt(level,at)||level.m_6443_(TaotieEntity.class,new AABB(at).m_82400_(100),TaotieEntity::m_6084_).size()>=24)return false; TaotieEntity e=ModEntities.TAOTIE.get().m_20615_(level); if(e==null)return false; e.m_7678_(at.m_123341_()+.5,at.m_123342_(),at.m_123343_()+.5,level.f_46441_.m_188501_()*360,0); e.initializeRealm(Realm.MORTAL); e.getPersistentData().m_128379_("TaotieEcology158",true); return level.m_45786_(e)&&level.m_6857_().m_61935_(e.m_20191_())?level.m_7967_(e):false;}
    // Reservoir-samples one random infected cell within 128 blocks of the player.
    private BlockPos spawnNearSource(ServerLevel level,BlockPos player){int n=0; BlockPos best=null; for(Source s:sources.values()){if(!active(level,s))continue; BlockPos p=BlockPos.m_122022_(s.cells.get(level.f_46441_.m_188503_(s.cells.size()))); if(p.m_123331_(player)>16384||!ChunkResidency.isHaloResident(level,p,4))continue; if(level.f_46441_.m_188503_(++n)==0)best=p.m_7494_();} return best;}
    /**
     * Handled at the END phase on server levels. Spectators are skipped without counting, so only
     * the first four others get a spawn try. A spawn at a random infected cell comes first.
     * Failing that, a surface column at distance 28+nextInt(68), so 28 to 95 blocks, is used; an
     * angle of 0 with distance 28 gives offset (28,0,0).
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e){ if(e.phase==TickEvent.Phase.END&&e.level instanceof ServerLevel level){ if(level.m_46467_()%20L==0L)get(level).spread(level); if(level.m_46467_()%200L!=0L) return; int players=0; for(ServerPlayer player:level.m_6907_()){ if(player.m_5833_()||players++>=4) continue; BlockPos origin=player.m_20183_(); BlockPos source=get(level).spawnNearSource(level,origin); if(source!=null&&spawn(level,source)) continue; double angle=level.f_46441_.m_188500_()*Math.PI*2; int distance=28+level.f_46441_.m_188503_(68); BlockPos column=origin.m_7918_((int)(Math.cos(angle)*distance),0,(int)(Math.sin(angle)*distance)); if(!ChunkResidency.isHaloResident(level,column,4)) continue; int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,column.m_123341_(),column.m_123343_()); spawn(level,new BlockPos(column.m_123341_(),y,column.m_123343_()));}}}
}
