/*
 * Keeps a single Hongmeng Purple Qi item in the accessory slots of human players with the Hongmeng
 * Sword Body, and grants effects while it is worn. The reconcile methods add, move, trim or remove
 * copies. The player-aware version can free a slot by returning a stack to the player. active
 * gates the progress tick, chance bonus and tribulation multiplier.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class HongmengPurpleQi {
    private static final String REMAINDER="hongmeng_purple_qi_fraction";
    private HongmengPurpleQi(){}
    public static boolean isItem(ItemStack stack){return stack!=null&&!stack.m_41619_()&&ModItems.HONGMENG_PURPLE_QI.isPresent()&&stack.m_150930_(ModItems.HONGMENG_PURPLE_QI.get());}
    public static boolean owns(CultivationData data){return data.getPhysique()==Physique.HONGMENG_SWORD_BODY&&data.getRace()==Race.HUMAN;}
    /**
     * True for any accessory slot holding the item, whether or not the player owns it.
     */
    public static boolean locked(CultivationData data,int slot){return CultivationData.isAccessorySlotIndex(slot)&&isItem(data.getEquipmentSlot(slot));}
    public static boolean active(CultivationData data){if(!owns(data)||data.isSoulState())return false;for(int i=0;i<8;i++)if(isItem(data.getAccessorySlot(i)))return true;return false;}
    /**
     * For an owner, the first copy found in an accessory slot is kept and every other copy is
     * cleared. If the kept copy sits in a locked slot, it is swapped with slot 4, and its count is
     * forced to 1. empty records the first unlocked empty accessory slot, checked after any swap.
     */
    public static boolean reconcile(CultivationData data){boolean owner=owns(data),found=false,changed=false;int empty=-1;for(int i=0;i<CultivationData.equipmentSlotCount();i++){ItemStack s=data.getEquipmentSlot(i);if(isItem(s)){if(owner&&!found&&CultivationData.isAccessorySlotIndex(i)){found=true;if(!data.isEquipmentSlotUnlocked(i)){int p=4;ItemStack old=data.getEquipmentSlot(p);data.setEquipmentSlot(p,s);data.setEquipmentSlot(i,old);changed=true;}if(s.m_41613_()!=1){s.m_41764_(1);changed=true;}}else{data.setEquipmentSlot(i,ItemStack.f_41583_);changed=true;}}if(empty<0&&CultivationData.isAccessorySlotIndex(i)&&data.isEquipmentSlotUnlocked(i)&&data.getEquipmentSlot(i).m_41619_())empty=i;}
        // Non-owners lose any stored fraction credit.
        if(!owner&&data.progression().credit(REMAINDER)>0L)data.progression().spendCredit(REMAINDER,data.progression().credit(REMAINDER));
        if(owner&&!found&&empty>=0&&ModItems.HONGMENG_PURPLE_QI.isPresent()){data.setEquipmentSlot(empty,new ItemStack(ModItems.HONGMENG_PURPLE_QI.get()));changed=true;} return changed;}
    public static boolean reconcile(ServerPlayer player,CultivationData data){boolean changed=reconcile(data);
        // When no slot was free, the stack in the last accessory slot is handed back to the
        // player. Removal commits only if that slot still matches the snapshot, and a second
        // reconcile then places the qi in the freed slot.
        if(owns(data)&&!hasManifestation(data)){int slot=4+data.accessoryCapacity()-1;PlayerItemReturn.Outcome r=PlayerItemReturn.returnOwned(player,new PlayerItemReturn.OwnedSource(){public ItemStack snapshot(){return data.getEquipmentSlot(slot).m_41777_();}public boolean commitRemoval(ItemStack e){ItemStack c=data.getEquipmentSlot(slot);if(c.m_41613_()!=e.m_41613_()||!ItemStack.m_150942_(c,e))return false;data.setEquipmentSlot(slot,ItemStack.f_41583_);return true;}},-1);if(r.accepted())changed|=reconcile(data);}
        if(changed){SectTokenAccessCache.invalidatePlayer(player);player.f_36095_.m_38946_();}return changed;}
    private static boolean hasManifestation(CultivationData data){for(int i=0;i<8;i++)if(isItem(data.getAccessorySlot(i)))return true;return false;}
    /**
     * When active, drains all fraction credit. At the cap (progress 100 of max 100) it returns
     * whether any credit was drained; otherwise 99 becomes 100 and it returns true.
     */
    public static boolean advanceSecond(CultivationData data){if(!active(data))return false;long p=data.getCultivationProgress(),m=data.getMaxCultivation();long u=data.progression().credit(REMAINDER);data.progression().spendCredit(REMAINDER,u);if(p>=m)return u!=0L;data.setCultivationProgress(p+1L);return true;}
    public static double chanceBonus(CultivationData data){return active(data)?15.0D:0.0D;}
    public static float tribulationMultiplier(CultivationData data){return active(data)?0.5f:1f;}
}
