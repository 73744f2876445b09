/*
 * Lets a player hold their natal treasure in the selected hotbar slot for a while. toggle puts the
 * very stack object kept in the cultivation data into that slot, tags it with the player's UUID
 * under KEY, and records a Loan in LOANS. recall clears every tagged stack from the inventory and
 * the cursor and strips the tag from the data's stack. The tick, login, logout, dimension and
 * clone handlers end a loan once the slot, the stack identity or the player's state stops
 * matching. The interaction and item-entity handlers keep a tagged stack from being used on
 * entities or blocks, or from being spawned into the world.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.NatalSwordBondService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation")
public final class NatalHand {
    public static final String KEY = "NatalHand213";
    private record Loan(int slot, ItemStack stack) {}
    /**
     * Keyed by player UUID, so a player has at most one loan; an entry means the selected slot
     * should hold the loaned stack instance.
     */
    private static final Map<UUID, Loan> LOANS = new HashMap<>();
    private NatalHand() {}
    public static boolean marked(ItemStack stack){return stack!=null&&stack.m_41782_()&&stack.m_41783_().m_128441_(KEY);}
    public static boolean active(Player player){return LOANS.containsKey(player.m_20148_());}
    public static boolean shown(CultivationData data){return data!=null&&marked(data.getNatalTreasure());}
    /**
     * While a loan is active, a second toggle recalls it right after the guard and stale checks,
     * skipping the source checks below. An occupied hand is moved to the first other empty slot in
     * 0..35: with slot 0 selected, a sword held and slots 1 to 4 full, the sword goes to 5 and the
     * treasure to 0. The same instance goes into the slot and into the Loan, and tick compares
     * against both.
     */
    public static EquipmentSlotActionService.Result toggle(ServerPlayer p,CultivationData data,ItemStack expected){if(!p.m_6084_()||p.m_5833_()||p.f_36096_!=p.f_36095_)return INVALID_STATE;if(p.m_6117_())return ITEM_IN_USE;var natal=data.getNatalTreasure();if(!ItemStack.m_41728_(natal,expected))return STALE_SOURCE;if(active(p)){recall(p);return APPLIED;}if(natal.m_41619_()||natal.m_41613_()!=1||!TreasureItemPredicate.isNatalTreasure(natal))return INVALID_SOURCE;if(!data.isEquipmentSlotUnlocked(12))return SLOT_LOCKED;if(HongmengPurpleQi.locked(data,12))return PHYSIQUE_ITEM_LOCKED;if(data.isSwordFlightActive()||NatalSwordBondService.isAway(p))return RESERVED_FOR_SWORD_FLIGHT;int selected=p.m_150109_().f_35977_,empty=-1;var held=p.m_21205_();if(!held.m_41619_())for(int i=0;i<36;i++)if(i!=selected&&p.m_150109_().m_8020_(i).m_41619_()){empty=i;break;}if(!held.m_41619_()&&empty<0)return NO_SPACE;if(empty>=0)p.m_150109_().m_6836_(empty,held);natal.m_41784_().m_128362_(KEY,p.m_20148_());LOANS.put(p.m_20148_(),new Loan(selected,natal));p.m_150109_().m_6836_(selected,natal);sync(p);return APPLIED;}
    /**
     * Tagged stacks are cleared before the tag is removed from the data's stack, because the
     * loaned slot holds that same instance and marked would no longer find it afterwards. This
     * also works with no LOANS entry, which the login handler relies on.
     */
    public static void recall(Player player){var loan=LOANS.remove(player.m_20148_());var data=CultivationCapability.get(player).orElse(null);for(int i=0;i<player.m_150109_().m_6643_();i++)if(marked(player.m_150109_().m_8020_(i)))player.m_150109_().m_6836_(i,ItemStack.f_41583_);if(marked(player.f_36096_.m_142621_()))player.f_36096_.m_142503_(ItemStack.f_41583_);if(data!=null){var natal=data.getNatalTreasure();if(natal.m_41782_())natal.m_41783_().m_128473_(KEY);}if(player instanceof ServerPlayer p)sync(p);}
    public static void sync(ServerPlayer p){p.m_150109_().m_6596_();p.f_36096_.m_182423_();CapabilityEvents.syncToClient(p);}
    /**
     * Returns true, after recalling, only when a loan was active.
     */
    public static boolean guardClick(Player player){if(!active(player))return false;recall(player);return true;}
    /**
     * The comparisons use !=, so a stack with equal content that is a different object ends the
     * loan, just as a change of selected slot, death, m_5833_, missing data or an empty stack
     * does.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void tick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.START||!(e.player instanceof ServerPlayer p))return;var loan=LOANS.get(p.m_20148_());if(loan==null)return;var data=CultivationCapability.get(p).orElse(null);if(!p.m_6084_()||p.m_5833_()||p.m_150109_().f_35977_!=loan.slot()||p.m_150109_().m_8020_(loan.slot())!=loan.stack()||data==null||data.getNatalTreasure()!=loan.stack()||loan.stack().m_41619_())recall(p);}
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void login(PlayerEvent.PlayerLoggedInEvent e){recall(e.getEntity());}
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void logout(PlayerEvent.PlayerLoggedOutEvent e){recall(e.getEntity());}
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){recall(e.getEntity());}
    /**
     * Drops the original player's loan and clears tagged stacks from the new entity's inventory.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void clonePlayer(PlayerEvent.Clone e){LOANS.remove(e.getOriginal().m_20148_());for(int i=0;i<e.getEntity().m_150109_().m_6643_();i++)if(marked(e.getEntity().m_150109_().m_8020_(i)))e.getEntity().m_150109_().m_6836_(i,ItemStack.f_41583_);}
    /**
     * Cancels the spawn, so a tagged stack never enters the world as an item entity.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void join(EntityJoinLevelEvent e){if(e.getEntity() instanceof ItemEntity item&&marked(item.m_32055_()))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void interact(PlayerInteractEvent.EntityInteract e){if(marked(e.getItemStack())){e.setCanceled(true);e.setCancellationResult(InteractionResult.FAIL);}}
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void interactAt(PlayerInteractEvent.EntityInteractSpecific e){if(marked(e.getItemStack())){e.setCanceled(true);e.setCancellationResult(InteractionResult.FAIL);}}
    /**
     * Only block use is denied here.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)public static void block(PlayerInteractEvent.RightClickBlock e){if(marked(e.getItemStack()))e.setUseBlock(Event.Result.DENY);}
    /**
     * LOANS is static, so it is emptied when a server stops and not carried into the next server
     * in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){LOANS.clear();}
    /**
     * Aliases for the result values that toggle returns.
     */
    private static final EquipmentSlotActionService.Result INVALID_STATE=EquipmentSlotActionService.Result.INVALID_STATE;
    private static final EquipmentSlotActionService.Result ITEM_IN_USE=EquipmentSlotActionService.Result.ITEM_IN_USE;
    private static final EquipmentSlotActionService.Result APPLIED=EquipmentSlotActionService.Result.APPLIED;
    private static final EquipmentSlotActionService.Result INVALID_SOURCE=EquipmentSlotActionService.Result.INVALID_SOURCE;
    private static final EquipmentSlotActionService.Result SLOT_LOCKED=EquipmentSlotActionService.Result.SLOT_LOCKED;
    private static final EquipmentSlotActionService.Result STALE_SOURCE=EquipmentSlotActionService.Result.STALE_SOURCE;
    private static final EquipmentSlotActionService.Result RESERVED_FOR_SWORD_FLIGHT=EquipmentSlotActionService.Result.RESERVED_FOR_SWORD_FLIGHT;
    private static final EquipmentSlotActionService.Result PHYSIQUE_ITEM_LOCKED=EquipmentSlotActionService.Result.PHYSIQUE_ITEM_LOCKED;
    private static final EquipmentSlotActionService.Result NO_SPACE=EquipmentSlotActionService.Result.NO_SPACE;
}
