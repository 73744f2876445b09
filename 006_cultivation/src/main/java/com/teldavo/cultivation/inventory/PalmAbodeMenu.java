/*
 * Server-checked menu for starting a palm-abode build at a sect structure core. The menu's tag
 * carries the core's Pos, Identity, Revision and Kind, and its one input slot accepts only a
 * PalmAbodeItem that can take that kind. Button 0 calls build, which rechecks the core against the
 * tag and commissions the job through PalmAbodeJobs; the key it returns is sent to the player as a
 * chat message. The same identity and revision checks decide whether the menu stays open.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.cultivation.sect.PalmAbodeJobs;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.cultivation.sect.SectConstructionService;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PalmAbodeMenu extends AbstractContainerMenu {
    public final CompoundTag data; public final SimpleContainer input = new SimpleContainer(1); private final Player player;
    /**
     * Slot 0 is the input. Slots 1 to 27 show inventory indices 9 to 35, and slots 28 to 36 show
     * hotbar indices 0 to 8; quick-move relies on this layout.
     */
    public PalmAbodeMenu(int id, Inventory inventory, CompoundTag data){super((MenuType<?>) ModMenuTypes.PALM_ABODE.get(), id);this.data=data.m_6426_();this.player=inventory.f_35978_;this.m_38897_(new Slot(input,0,28,67){@Override public boolean m_5857_(ItemStack stack){return stack.m_41720_() instanceof PalmAbodeItem item&&item.accepts(SectConstructionPlan.Kind.byId(PalmAbodeMenu.this.data.m_128461_("Kind")));}@Override public int m_6641_(){return 1;}});for(int row=0;row<3;row++)for(int col=0;col<9;col++)this.m_38897_(new Slot(inventory,col+row*9+9,28+col*18,137+row*18));for(int col=0;col<9;col++)this.m_38897_(new Slot(inventory,col,28+col*18,195));}
    /**
     * Returns a result key: "denied" and "stale" come from the checks here, and every other key
     * comes from commission. A core whose identity or revision differs from the tag, or that has
     * no plan, counts as stale.
     */
    public String build(){if(!(player instanceof ServerPlayer p)||!m_6875_(player))return "denied";BlockPos pos=BlockPos.m_122022_(data.m_128454_("Pos"));var core=SectConstructionService.valid(p,pos);if(core==null||!core.identity().equals(data.m_128342_("Identity"))||core.revision()!=data.m_128454_("Revision")||core.plan()==null)return "stale";String result=PalmAbodeJobs.get(p.m_284548_()).commission(p,core.kind(),core.site(),core.facing(),input.m_8020_(0),core);input.m_6596_();m_38946_();return result;}
    /**
     * On "palm_started" the menu closes and the construction screen reopens for the same position.
     * A button id other than 0, or a player that is not a server player, is not handled.
     */
    @Override public boolean m_6366_(Player player,int id){if(id!=0||!(player instanceof ServerPlayer p))return false;String result=build();p.m_5661_(Component.m_237115_("sect_construction.result."+result),false);if(result.equals("palm_started")){p.m_6915_();SectConstructionService.open(p,BlockPos.m_122022_(data.m_128454_("Pos")),"palm_started");}return true;}
    /**
     * Always true on the client. On the server it also requires territory permission at Pos in the
     * player's dimension, but unlike build it does not require a plan.
     */
    @Override public boolean m_6875_(Player player){if(player.m_9236_().f_46443_)return true;if(!(player instanceof ServerPlayer p))return false;BlockPos pos=BlockPos.m_122022_(data.m_128454_("Pos"));var core=SectConstructionService.valid(p,pos);return core!=null&&core.identity().equals(data.m_128342_("Identity"))&&core.revision()==data.m_128454_("Revision")&&SectSavedData.get(p.m_284548_()).territoryAllowsBuild(p.m_9236_().m_46472_().m_135782_().toString(),pos,p);}
    /**
     * Index 0 moves to slots 1 to 36, filling from the end; any other slot moves into the input
     * only if the input accepts the stack. Returns the stack as it was before the move.
     */
    @Override public ItemStack m_7648_(Player player,int index){if(index<0||index>=this.f_38839_.size())return ItemStack.f_41583_;Slot slot=this.f_38839_.get(index);if(!slot.m_6657_())return ItemStack.f_41583_;ItemStack stack=slot.m_7993_(),old=stack.m_41777_();if(index==0){if(!this.m_38903_(stack,1,37,true))return ItemStack.f_41583_;}else if(!this.f_38839_.get(0).m_5857_(stack)||!this.m_38903_(stack,0,1,false))return ItemStack.f_41583_;if(stack.m_41619_())slot.m_5852_(ItemStack.f_41583_);else slot.m_6654_();slot.m_142406_(player,stack);return old;}
    /**
     * input belongs to this menu alone, so on the server its item is passed to m_150411_ when the
     * menu closes.
     */
    @Override public void m_6877_(Player player){super.m_6877_(player);if(!player.m_9236_().f_46443_)this.m_150411_(player,input);}
}
