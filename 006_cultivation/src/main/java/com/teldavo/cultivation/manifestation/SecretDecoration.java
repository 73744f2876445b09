/*
 * Decorates one chunk of a spirit cave during world generation. It scatters plants on cavern
 * floors, sometimes grows small trees, and places the cell's unique treasure ruin. Except in
 * human-grade cells, it also places smaller ruins laid out on an 80-block grid. Every random
 * choice comes from seeds mixed from the world seed, the cell and the chunk or grid position, so
 * each chunk is decorated on its own and still agrees with its neighbours. place writes only the
 * ruin blocks that fall inside the current chunk, so a ruin spanning several chunks is built piece
 * by piece as each chunk is decorated.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.technology.TechBlock;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechContent;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;
import com.teldavo.cultivation.worldgen.mojie.MojieRuinPlan;
import com.teldavo.cultivation.worldgen.mojie.MojieTreeFeature;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SecretDecoration {
 public static void decorate(WorldGenLevel l, ChunkAccess chunk, long seed) {
 ChunkPos cp = chunk.m_7697_();
 int bx = cp.m_45604_(), bz = cp.m_45605_();
 // Chunks whose centre lies outside the caves' allocated space get nothing.
 if (!SecretGeometry.allocatedSpace(bx + 8, bz + 8))return;
 var cell = SecretGeometry.at(seed, bx + 8, bz + 8);
 // Mixing the cell seed with the chunk position gives each chunk its own random stream, which
 // repeats the same way on regeneration.
 RandomSource random = RandomSource.m_216335_(RealmGateRuinPlan.mix(cell.seed()^cp.m_45588_()));
 boolean dark = cell.grade() == SecretGrade.CORRUPTED;
 // 树丛是否出现由大尺度噪声决定。
 boolean grove = SecretGeometry.noise(cell.seed()+8, bx/120.0, bz/120.0)>.38;
 for(int i=0;i<50;i++){
 int x=bx+random.m_188503_(16), z=bz+random.m_188503_(16); var c=SecretGeometry.column(seed,x,z);
 // A plant needs a dry cavern floor with at least 20 blocks of headroom, at least 22 blocks from
 // the cell centre.
 if(!c.cavern()||c.floor()<c.water()||c.ceiling()-c.floor()<20||Math.hypot(x-cell.x(),z-cell.z())<22)continue;
 BlockPos p=new BlockPos(x,c.floor()+1,z); if(!l.m_8055_(p).m_60795_())continue;
 BlockState plant=(dark?MojieContent.GRASS.get():random.m_188503_(8)==0?Blocks.f_50113_:Blocks.f_50034_).m_49966_();
 // Attempts 0, 13, 26 and 39 use a herb instead, and crops are set to age 3 so they appear grown.
 if(i%13==0)plant=herb(dark,random).m_49966_(); if(plant.m_61138_(SpiritPlantCropBlock.AGE))plant=plant.m_61124_(SpiritPlantCropBlock.AGE,3);
 l.m_7731_(p,plant,18);}
 // Trees get two tries in the chunk's inner 8 by 8 area, with stricter limits: 25 blocks of
 // headroom and 24 blocks from the centre.
 if(grove)for(int i=0;i<2;i++){int x=bx+4+random.m_188503_(8),z=bz+4+random.m_188503_(8);var c=SecretGeometry.column(seed,x,z);if(c.cavern()&&c.floor()>=c.water()&&c.ceiling()-c.floor()>=25&&Math.hypot(x-cell.x(),z-cell.z())>=24){
 if(dark){MojieTreeFeature.generate(l,new BlockPos(x,c.floor()+1,z),random,random.m_188503_(3)==0);}
 else{int h=5+random.m_188503_(4);Block log=dark?MojieContent.LOG.get():Blocks.f_49999_;Block leaves=dark?MojieContent.LEAVES.get():Blocks.f_50050_;
 for(int y=1;y<=h;y++)l.m_7731_(new BlockPos(x,c.floor()+y,z),log.m_49966_(),18);
 // Leaves fill a diamond of Manhattan radius under 6 around the trunk top, skipping the trunk's
 // own column at or below it. The distance property is that radius plus one, capped at 6, so dx=1,
 // dz=1, dy=0 gives 3. Only air is replaced.
 for(int dx=-3;dx<=3;dx++)for(int dz=-3;dz<=3;dz++)for(int dy=-2;dy<=2;dy++)if(Math.abs(dx)+Math.abs(dz)+Math.abs(dy)<6&&(dx!=0||dz!=0||dy>0)){BlockPos p=new BlockPos(x+dx,c.floor()+h+dy,z+dz);BlockState leaf=leaves.m_49966_();if(leaf.m_61138_(LeavesBlock.f_54418_))leaf=leaf.m_61124_(LeavesBlock.f_54418_,Math.min(6,Math.abs(dx)+Math.abs(dz)+Math.abs(dy)+1));if(l.m_8055_(p).m_60795_())l.m_7731_(p,leaf,18);}
 }}}

 // 每座灵洞放置一处独有的宝藏废墟。
 var unique=SecretRuinSites.treasure(seed,cell);
 // Only the unique ruin gets a prize position and item; grid ruins pass null and an empty stack.
 place(l,cp,unique.root(),unique.plan(),unique.turn(),dark,cell.grade(),cell.seed(),unique.prize(),SecretTreasure.prize(cell));
 if(cell.grade()==SecretGrade.HUMAN)return;
 // 小型废墟按 80×80 栅格分配，每格至多一座，且与独有废墟保持距离。
 for(int gx=Math.floorDiv(bx-40,80);gx<=Math.floorDiv(bx+55,80);gx++)for(int gz=Math.floorDiv(bz-40,80);gz<=Math.floorDiv(bz+55,80);gz++){long salt=RealmGateRuinPlan.mix(seed^gx*341873128712L^gz*132897987541L);
 // A site must lie in a cavern at least 38 blocks from its edge, with a floor more than 2 blocks
 // above water and at least 36 blocks from the cell centre.
 int x=gx*80+24+Math.floorMod(salt,24),z=gz*80+24+Math.floorMod(salt>>>12,24);var c=SecretGeometry.column(seed,x,z);if(!c.cavern()||c.edge()<38||c.floor()<=c.water()+2||Math.hypot(x-cell.x(),z-cell.z())<36)continue;
 // One in three non-corrupted sites uses a legacy layout.
 SecretLegacyRuins.Plan legacy=(!dark&&Math.floorMod(salt,3)==0)?SecretLegacyRuins.choose(salt>>>4):null;
 SecretRuinSites.Plan plan;if(dark){var a=new MojieRuinPlan((int)salt,salt);plan=SecretRuinSites.weather(a.blocks(),a.containers(),salt);}
 else if(legacy!=null){plan=SecretRuinSites.weather(legacy.blocks(),legacy.boxes(),salt);}
 else{var a=new SecretRuinPlan((int)salt,salt);plan=SecretRuinSites.weather(a.blocks,a.containers,salt);}
 if(dark)plan=SecretRuinSites.darkPalette(plan);
 // Bits 20 and 21 of the salt pick the rotation. The site and then four points 8 blocks away are
 // tried in order until one fits.
 int turn=(int)(salt>>>20)&3;BlockPos root=null;for(int[]o:new int[][]{{0,0},{8,0},{-8,0},{0,8},{0,-8}}){root=SecretRuinSites.fit(seed,x+o[0],z+o[1],plan,turn,5);if(root!=null)break;}
 // A grid ruin is dropped if its root is within 48 blocks of the unique ruin's root.
 if(root!=null&&root.m_123333_(unique.root())>=48)place(l,cp,root,plan,turn,dark,cell.grade(),salt,null,ItemStack.f_41583_);}
 }

 private static void place(WorldGenLevel l,ChunkPos cp,BlockPos root,SecretRuinSites.Plan plan,int turn,boolean dark,SecretGrade grade,long salt,BlockPos prizePos,ItemStack prize){
 // The prize counts as already placed when the pedestal is in this chunk and a block entity
 // already stands there.
 BlockPos pedestal=prizePos==null?null:root.m_121955_(RealmGateRuinPlan.rotate(prizePos,turn)); boolean existingPrize=pedestal!=null&&inside(cp,pedestal)&&l.m_7702_(pedestal)!=null;
 // First pass: each non-air block on the plan's base layer gets up to 5 blocks of filler below it,
 // stopping at solid ground. It also gets up to 20 blocks of air above it, sparing block entities.
 for(var e:plan.blocks().entrySet()){if(e.getKey().m_123342_()!=0||e.getValue().m_60795_())continue;BlockPos p=root.m_121955_(RealmGateRuinPlan.rotate(e.getKey(),turn));if(!inside(cp,p))continue;
 for(int y=1;y<=5;y++){BlockPos q=p.m_6625_(y);if(l.m_8055_(q).m_280296_())break;l.m_7731_(q,(dark?MojieContent.SHALE.get():Blocks.f_50069_).m_49966_(),18);}
 for(int y=1;y<=20;y++)if(l.m_7702_(p.m_6630_(y))==null)l.m_7731_(p.m_6630_(y),Blocks.f_50016_.m_49966_(),18);
 }
 // Second pass places the rotated plan, leaving existing block entities and the three-block
 // pedestal column untouched. Each container's loot seed mixes the salt with the container's world
 // position.
 for(var e:plan.blocks().entrySet()){BlockPos p=root.m_121955_(RealmGateRuinPlan.rotate(e.getKey(),turn));if(!inside(cp,p)||l.m_7702_(p)!=null||pedestal!=null&&(p.equals(pedestal)||p.equals(pedestal.m_7495_())||p.equals(pedestal.m_7494_())))continue;l.m_7731_(p,e.getValue().m_60717_(RealmGateRuinPlan.rotation(turn)),18);if(plan.boxes().contains(e.getKey())&&l.m_7702_(p) instanceof RandomizableContainerBlockEntity box){long loot=RealmGateRuinPlan.mix(salt^p.m_121878_());SecretSharedLoot.fill(l,box,grade,loot,e.getKey().equals(prizePos)?prize:ItemStack.f_41583_);}}
 // 奖品祭坛只在所在区块内、尚未放置过且奖品非空时生成。
 if(pedestal==null||!inside(cp,pedestal)||existingPrize||prize.m_41619_())return;
 // An existing block entity below the pedestal also stops it from being built.
 if(l.m_7702_(pedestal.m_7495_())!=null)return;
 l.m_7731_(pedestal.m_7495_(),ModBlocks.LOW_SPIRIT_VEIN_CORE.get().m_49966_(),18);
 // The vein core beneath the pedestal is filled to its maximum qi.
 if(l.m_7702_(pedestal.m_7495_()) instanceof SpiritVeinCoreBlockEntity supply)supply.addQi(supply.getMaxQi());
 l.m_7731_(pedestal,TechContent.block("tiangong_hover_pillar").m_49966_().m_61124_(TechBlock.LIT,true),18);
 l.m_7731_(pedestal.m_7494_(),Blocks.f_50016_.m_49966_(),18);
 // The display gets a copy of the prize in slot 0, plus 20 qi.
 if(l.m_7702_(pedestal) instanceof TechBlockEntity display){display.items.setStackInSlot(0,prize.m_41777_());display.addQi(20);} }

 /**
  * The arithmetic shift rounds negative coordinates down, so x=-1 maps to chunk -1.
  */
 private static boolean inside(ChunkPos c,BlockPos p){return p.m_123341_()>>4==c.f_45578_&&p.m_123343_()>>4==c.f_45579_;}
 /**
  * Corrupted caves pick one of three herbs evenly. Otherwise each of the six named herbs has a one
  * in eight chance, and the plain herb takes the remaining two in eight.
  */
 private static Block herb(boolean dark,RandomSource random){return dark?(switch(random.m_188503_(3)){case 0->MojieContent.BLOOM.get();case 1->MojieContent.FERN.get();default->MojieContent.REED.get();}):(switch(random.m_188503_(8)){case 0->ModBlocks.CLEAR_HEART_ORCHID.get();case 1->ModBlocks.SPIRIT_GATHERING_FLOWER.get();case 2->ModBlocks.SPRING_RETURN_HERB.get();case 3->ModBlocks.EARTH_MARROW_GINSENG.get();case 4->ModBlocks.BLOOD_GANODERMA.get();case 5->ModBlocks.WIND_FEATHER_GRASS.get();default->ModBlocks.HERB.get();});}}
