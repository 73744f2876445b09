/*
 * Turns a sect structure plan into a paid build order and has a construction cultivator carry it
 * out. quote() compares each plan index with the world and the player's inventory, records which
 * indices still differ and which of those must be paid in low spirit stones, and picks one reason
 * when work cannot go ahead. fund() takes the payment and keeps the quote's bit sets. dispatch()
 * picks a builder and records it in the static ASSIGNED map from NPC to core, and work() reads
 * that map on each call to place blocks, clear bits and finish the order. refund() returns one
 * item for each index still pending, and save()/load() persist the two bit sets.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.BitSet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * pending holds the plan indices still to build, and stones the subset of them paid with spirit
 * stones. afterFunding sets Available to 0 in the same material tags, so the earlier Quote sees
 * that change too, and it lowers stonesAvailable by the stones spent.
 */
public final class SectBuildOrder{private final BitSet pending,stones;private static final Map<WanderingCultivatorEntity,SectStructureCoreBlockEntity>ASSIGNED=new WeakHashMap<>();private WanderingCultivatorEntity builder;private long nextDispatch;private String pause="";private SectBuildOrder(BitSet pending,BitSet stones){this.pending=pending;this.stones=stones;}public record Quote(ListTag materials,BitSet pending,BitSet stones,Map<Item,Integer>payment,int stonesAvailable,String reason,BlockPos blockedPos){public int stonesNeeded(){return stones.cardinality();}Quote afterFunding(){for(Tag tag:materials)((CompoundTag)tag).m_128405_("Available",0);return new Quote(materials,pending,stones,payment,stonesAvailable-stonesNeeded(),reason,blockedPos);}}
	/**
	 * Only the level, position and current state are passed on; the sect and foundation arguments
	 * are not used.
	 */
	private static boolean canReplace(SectSavedData sect,ServerLevel level,BlockPos pos,BlockState actual,boolean foundation){return SectConstructionReplacement.canReplace(level,pos,actual);}
	/**
	 * The TreeMap orders materials by block registry id, so the list comes out in a stable order.
	 * Chunk ranges use (max-1)>>4 because the box's upper edge is exclusive: x from 16 to 32
	 * covers chunk 1 only. If any chunk is unloaded, totals are still counted but no index becomes
	 * pending. Inventory items are handed out one per mismatched index. With 5 mismatched brick
	 * indices and 3 bricks held, 3 are paid in bricks and 2 are marked for stones. Blocks with no
	 * item also fall to stones.
	 */
	public static Quote quote(ServerPlayer player,SectStructureCoreBlockEntity core){ServerLevel level=player.m_284548_();SectSavedData data=SectSavedData.get(level);SectConstructionPlan plan=core.plan();Map<Item,Integer>available=new HashMap<>();for(ItemStack stack:player.m_150109_().f_35974_)if(!stack.m_41619_()&&!stack.m_41782_())available.merge(stack.m_41720_(),stack.m_41613_(),Integer::sum);int stones=available.getOrDefault(ModItems.LOW_SPIRIT_STONE.get(),0);Map<Block,CompoundTag>tags=new TreeMap<>(Comparator.comparing(block->BuiltInRegistries.f_256975_.m_7981_(block)));Map<Item,Integer>payment=new HashMap<>();BitSet pending=new BitSet(),needStones=new BitSet();BlockPos blocked=null;boolean unloaded=false;Direction facing=core.facing();AABB bounds=plan.bounds(core.site(),facing);for(int x=((int)bounds.f_82288_)>>4;x<=(((int)bounds.f_82291_)-1)>>4;x++)for(int z=((int)bounds.f_82290_)>>4;z<=(((int)bounds.f_82293_)-1)>>4;z++)if(level.m_7726_().m_7131_(x,z)==null)unloaded=true;for(int i=0;i<plan.size();i++){if(plan.taskBoardFollower(i))continue;BlockState state=plan.state(i,facing);CompoundTag material=null;if(!state.m_60795_()){material=tags.computeIfAbsent(state.m_60734_(),block->{CompoundTag tag=new CompoundTag();tag.m_128359_("Block",BuiltInRegistries.f_256975_.m_7981_(block).toString());return tag;});material.m_128405_("Total",material.m_128451_("Total")+1);}if(unloaded)continue;BlockPos pos=plan.world(core.site(),facing,i);BlockState actual=level.m_8055_(pos);if(plan.matchesAt(i,facing,actual))continue;if(blocked==null&&!canReplace(data,level,pos,actual,plan.local(i).m_123342_()==0))blocked=pos;if(blocked==null&&plan.taskBoardAnchor(i))blocked=SectTaskBoards.structureBoardObstruction(level,pos,state,ignored->true);pending.set(i);if(material!=null){material.m_128405_("Need",material.m_128451_("Need")+1);Item required=state.m_60734_().m_5456_();int inventory=available.getOrDefault(required,0);if(required==Items.f_41852_||inventory<=0)needStones.set(i);else{available.put(required,inventory-1);payment.merge(required,1,Integer::sum);material.m_128405_("Available",material.m_128451_("Available")+1);}}}
	// Reasons are checked in a fixed order: outside, paused, sleeping, site_protected, complete,
	// then materials. An empty string means the order can be funded. Example: needing 4 stones
	// while holding 3 gives "materials".
	payment.merge(ModItems.LOW_SPIRIT_STONE.get(),needStones.cardinality(),Integer::sum);String reason="";if(!data.constructionClaims(core.sect(),level.m_46472_().m_135782_().toString(),bounds))reason="outside";else if(data.facilities.constructionPaused(core.sect(),core.m_58899_()))reason="paused";else if(unloaded)reason="sleeping";else if(blocked!=null)reason="site_protected";else if(pending.isEmpty())reason="complete";else if(needStones.cardinality()>stones)reason="materials";ListTag list=new ListTag();list.addAll(tags.values());return new Quote(list,pending,needStones,payment,stones,reason,blocked);}
	/**
	 * Matching stacks are reduced in inventory order until each due count reaches zero. Items with
	 * no due entry, or whose count is already zero, are left alone.
	 */
	public static SectBuildOrder fund(ServerPlayer player,Quote quote){Map<Item,Integer>due=new HashMap<>(quote.payment());for(ItemStack stack:player.m_150109_().f_35974_)if(!stack.m_41619_()&&!stack.m_41782_()){int need=due.getOrDefault(stack.m_41720_(),0);if(need<=0)continue;int use=Math.min(need,stack.m_41613_());due.put(stack.m_41720_(),need-use);stack.m_41774_(use);}
	// The new order keeps the quote's own BitSet objects, so later changes to the order also show
	// in that Quote.
	player.m_150109_().m_6596_();player.f_36096_.m_38946_();return new SectBuildOrder(quote.pending(),quote.stones());}
	public CompoundTag save(){CompoundTag tag=new CompoundTag();tag.m_128388_("Pending",pending.toLongArray());tag.m_128388_("Stones",stones.toLongArray());return tag;}
	/**
	 * length() is the highest set bit plus one, so with size 100 a set bit 100 gives 101 and the
	 * tag is rejected. Stones are masked by pending so no stone refund can exist without a pending
	 * index.
	 */
	public static SectBuildOrder load(CompoundTag tag,int size){BitSet pending=BitSet.valueOf(tag.m_128467_("Pending"));if(pending.isEmpty()||pending.length()>size)return null;BitSet stones=BitSet.valueOf(tag.m_128467_("Stones"));stones.and(pending);return new SectBuildOrder(pending,stones);}
	private Item refundItem(SectStructureCoreBlockEntity core,int index){return stones.get(index)?ModItems.LOW_SPIRIT_STONE.get():core.plan().state(index,core.facing()).m_60734_().m_5456_();}
	/**
	 * Items are dropped in stacks no larger than the item's maximum: 130 of a 64-stack item drop
	 * as 64, 64 and 2. The air item drops nothing.
	 */
	private static void returnItems(ServerLevel level,BlockPos pos,Item item,int amount){if(item==Items.f_41852_)return;while(amount>0){int count=Math.min(item.m_41459_(),amount);Containers.m_18992_(level,pos.m_123341_()+0.5,pos.m_123342_()+0.5,pos.m_123343_()+0.5,new ItemStack(item,count));amount-=count;}}
	/**
	 * The bits are cleared before items drop, so calling refund again gives nothing back.
	 */
	public void refund(ServerLevel level,SectStructureCoreBlockEntity core){Map<Item,Integer>refund=new HashMap<>();for(int i=pending.nextSetBit(0);i>=0;i=pending.nextSetBit(i+1))refund.merge(refundItem(core,i),1,Integer::sum);pending.clear();stones.clear();release();refund.forEach((item,count)->returnItems(level,core.m_58899_(),item,count));}
	public void release(){if(builder!=null){ASSIGNED.remove(builder);builder.showConstructionMaterial(ItemStack.f_41583_);}builder=null;}
	static boolean available(SectSavedData data,WanderingCultivatorEntity npc){return!ASSIGNED.containsKey(npc)&&mayWork(data,npc);}
	/**
	 * Besides the NPC's own state, this needs the construction department and no member order,
	 * rest need, labour assignment, exclusive duty or companion ownership.
	 */
	private static boolean mayWork(SectSavedData data,WanderingCultivatorEntity npc){return npc.m_6084_()&&!npc.m_213877_()&&!npc.m_21525_()&&!npc.m_5803_()&&!npc.m_20159_()&&npc.m_5448_()==null&&!npc.isNpcSoulState()&&!npc.isTradingFreeze()&&!npc.isOnSectJourney()&&!npc.isSectPerformanceActive()&&!npc.isCombatActionSuppressedByControl()&&!npc.isSiegeHomeRoutineSuppressed()&&data.laborDepartment(npc)==SectDepartmentType.CONSTRUCTION&&!data.memberOrders.owns(npc.m_20148_())&&!data.workSkills.needsRest(npc.m_20148_())&&!SectLabor.assignmentBusy(npc)&&!data.hasExclusiveDuty(npc.m_20148_(),npc)&&!CompanionOrders.owns(npc);}
	/**
	 * Runs at most once every 20 ticks. A pause releases the builder. Only the "paused" reason is
	 * cleared here; work() sets and clears the others. A builder that changed level, changed sect
	 * or can no longer work is swapped for a new one from availableBuilder.
	 */
	public void dispatch(ServerLevel level,SectStructureCoreBlockEntity core,SectSavedData data){if(level.m_46467_()<nextDispatch)return;nextDispatch=level.m_46467_()+20;if(data.facilities.constructionPaused(core.sect(),core.m_58899_())){release();pause="paused";return;}if(pause.equals("paused"))pause="";if(builder!=null&&(builder.m_9236_()!=level||!core.sect().equals(builder.getSectId())||!mayWork(data,builder)))release();if(builder==null){builder=data.availableBuilder(level,core.sect(),core.m_58899_());if(builder!=null)ASSIGNED.put(builder,core);}}
	public String pause(){return pause;}public int remaining(){return pending.cardinality();}
	/**
	 * stopped() forgets every assignment at once; the orders keep their builder fields until they
	 * release them.
	 */
	public static boolean assigned(WanderingCultivatorEntity npc){return ASSIGNED.containsKey(npc);}static void stopped(){ASSIGNED.clear();}
	/**
	 * Returns false when the NPC should drop the job, and true otherwise, even on the four ticks
	 * out of five when nothing happens. A facility assignment for another site releases the
	 * builder. A lost claim or identity mismatch only sets "outside" and keeps the builder.
	 */
	static boolean work(WanderingCultivatorEntity npc,ServerLevel level,SectSavedData data){SectStructureCoreBlockEntity core=ASSIGNED.get(npc);if(core==null||core.order()==null||core.m_58901_())return false;if(npc.f_19797_%5!=0)return true;SectBuildOrder order=core.order();String assigned=data.facilityAssignment(core.sect(),npc.m_20148_());if(data.facilities.constructionPaused(core.sect(),core.m_58899_())){order.pause="paused";order.release();return false;}if(!core.sect().equals(npc.getSectId())||!mayWork(data,npc)||(assigned!=null&&!assigned.equals(SectFacilities.constructionKey(core.m_58899_())))){order.release();return false;}SectConstructionPlan plan=core.plan();Direction facing=core.facing();if(!data.constructionClaims(core.sect(),level.m_46472_().m_135782_().toString(),plan.bounds(core.site(),facing))||!data.constructionIdentityMatches(core.sect(),level,core.m_58899_(),core.identity())){order.pause="outside";return true;}
	// The NPC must stand within 1.5 blocks (squared 2.25) of the standing spot. If it stalls on
	// the way, the core is marked to avoid and the builder is released.
	BlockPos stand=SectLabor.standAt(level,core.site());if(stand==null){npc.showConstructionMaterial(ItemStack.f_41583_);order.pause="site_blocked";return true;}if(npc.m_20238_(Vec3.m_82539_(stand))>2.25&&!SectLabor.approach(npc,stand)){npc.showConstructionMaterial(ItemStack.f_41583_);if(SectLabor.stalled(npc,stand)){SectLabor.avoid(npc,core.m_58899_());order.pause="site_blocked";order.release();return false;}return true;}
	// Up to six indices are handled per working call. Liquids wait until nothing else is pending.
	// Task-board followers are cleared without placing anything. A position that already matches
	// returns its paid item. Any failure breaks out with the bit still set, so that index is tried
	// again later. The first non-air block placed is shown in the NPC's hand.
	npc.m_21573_().m_26573_();Vec3 lookAt=plan.bounds(core.site(),facing).m_82399_();npc.m_21563_().m_24950_(lookAt.f_82479_,npc.m_20188_(),lookAt.f_82481_,30,10);order.pause="";ItemStack display=ItemStack.f_41583_;for(int placed=0;placed<6;placed++){int first=order.pending.nextSetBit(0);if(first<0)break;int index=first;/* skip liquids while other blocks are still pending */while(index>=0&&plan.state(index,facing).m_60734_()instanceof LiquidBlock)index=order.pending.nextSetBit(index+1);if(index<0)index=first;if(plan.taskBoardFollower(index)){order.pending.clear(index);order.stones.clear(index);continue;}BlockPos pos=plan.world(core.site(),facing,index);if(level.m_7726_().m_7131_(pos.m_123341_()>>4,pos.m_123343_()>>4)==null){order.pause="sleeping";break;}BlockState actual=level.m_8055_(pos);if(plan.matchesAt(index,facing,actual))returnItems(level,core.m_58899_(),order.refundItem(core,index),1);else{BlockState state=plan.state(index,facing);if(!canReplace(data,level,pos,actual,plan.local(index).m_123342_()==0)){order.pause="site_protected";break;}if(SectConstructionReplacement.occupied(level,pos,state)){order.pause="palm_occupied";break;}boolean builtTaskBoard=plan.taskBoardAnchor(index)&&SectTaskBoards.placeStructureBoard(level,data,core.sect(),pos,state,npc,ignored->true);if(!plan.taskBoardAnchor(index)&&!SectConstructionReplacement.place(level,data,core.sect(),pos,state,npc)){order.pause="site_blocked";break;}if(plan.taskBoardAnchor(index)&&!builtTaskBoard){order.pause="site_blocked";break;}data.rememberBuiltTreasuryBox(core,pos,state);if(!state.m_60795_()&&display.m_41619_())display=new ItemStack(state.m_60734_());}order.pending.clear(index);order.stones.clear(index);core.m_6596_();}npc.showConstructionMaterial(display);if(!display.m_41619_())npc.m_21011_(InteractionHand.MAIN_HAND,true);if(order.pending.isEmpty())core.finishOrder();return true;}
	/**
	 * The goal may start only while the NPC is in ASSIGNED, has no target and is not frozen by
	 * trading.
	 */
	public static final class WorkGoal extends Goal{private final WanderingCultivatorEntity npc;public WorkGoal(WanderingCultivatorEntity npc){this.npc=npc;m_7021_(EnumSet.of(Flag.MOVE,Flag.LOOK));}@Override public boolean m_8036_(){return assigned(npc)&&npc.m_5448_()==null&&!npc.isTradingFreeze();}}
}
