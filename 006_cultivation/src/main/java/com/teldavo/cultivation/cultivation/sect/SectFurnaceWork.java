/*
 * Tracks one sect alchemy or refining job bound to a workstation block entity: the claiming sect
 * and worker, the recipe, a copy of the input stacks and the completion state. Sect NPCs claim an
 * idle station with claim, and can take over a stale claim with takeOver. Maid workers claim with
 * claimMaid under the sect marker "@maid", and their experience is held until
 * collectMaidExperience. ownedBy, takeOver, finish and canAdvance first run reconcileOwner, which
 * can hand the job to a successor sect, and active() wipes the job once its sect is dissolved.
 * Every state change goes through changed(), and the job is stored under the "SectWork" tag.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** 宗门炼丹/炼器工位的一次任务状态。 */
public final class SectFurnaceWork
{
    private final BlockEntity core;
    private String sect = ""; private String recipe = ""; private UUID worker;
    private boolean complete, maidWork; private int maidXp; private boolean maidAlchemy;
    private long completedAt;
    /**
     * touched holds the game time of the worker's last activity. The stale limit is 20 * 150 =
     * 3000 ticks, which is 150 seconds at 20 ticks per second.
     */
    private long touched; public static final long STALE_OWNER_TICKS = 20 * 150;
    private final List<ItemStack> inputs = new ArrayList<>();
    /** 只读返回第 index 格输入物品的副本（index 越界 -> empty）。 */
    public ItemStack input(int index){
        if(index<0||index>=inputs.size())return ItemStack.f_41583_;
        return inputs.get(index).m_41777_();
    }
    /** 以副本替换全部输入物品，不动 sect/recipe/worker/touched。 */
    public void setInputs(List<ItemStack> list){
        inputs.clear();
        list.forEach(st->inputs.add(st.m_41777_()));
        changed();
    }
    public SectFurnaceWork(BlockEntity core){this.core=core;}

    public boolean active(){
        // Maid jobs skip the dissolution check. For sect jobs, a dissolved sect clears every field
        // except maidWork, maidXp and touched, so the station reads as free.
        if(!maidWork && !sect.isEmpty() && core.m_58904_() instanceof ServerLevel sl && SectSavedData.get(sl).isSectDissolved(sect)){
            sect=""; worker=null; recipe=""; complete=false; completedAt=0L; inputs.clear(); changed();
        }
        return !sect.isEmpty();
    }
    public String sect(){return sect;}
    public String recipe(){return recipe;}
    public UUID worker(){return worker;}
    public boolean complete(){return complete;}
    public long completedAt(){return completedAt;}
    private void reconcileOwner(){
        if(maidWork||!active()||!(core.m_58904_() instanceof ServerLevel sl)) return;
        var data=SectSavedData.get(sl); String next=data.diplomacy.successor(sect);
        // Ownership moves only when the successor differs and its labor counts as inside the
        // core's position. The worker is left unchanged.
        if(!next.equals(sect) && data.laborInside(sl,next,core.m_58899_())){sect=next;changed();}
    }
    public boolean ownedBy(WanderingCultivatorEntity npc){reconcileOwner();return npc!=null&&npc.m_20148_().equals(worker)&&sect.equals(npc.getSectId());}

    /** 已登记的宗门成员认领空闲工位。 */
    public boolean claim(WanderingCultivatorEntity npc,String recipeId,SimpleContainer io,boolean crafting){
        // A claim needs an inactive station that is not crafting, an empty container and a
        // non-blank recipe. The NPC must also be a registered member of its own sect.
        if(active()||crafting||!io.m_7983_()||recipeId==null||recipeId.isBlank())return false;
        if(!(core.m_58904_() instanceof ServerLevel sl)||!SectSavedData.get(sl).isRegisteredMemberOfSect(npc.getSectId(),npc.m_20148_()))return false;
        sect=npc.getSectId(); worker=npc.m_20148_(); recipe=recipeId; complete=false; touched=sl.m_46467_(); changed(); return true;
    }
    public boolean takeOver(WanderingCultivatorEntity npc){
        reconcileOwner();
        if(maidWork||!active()||!sect.equals(npc.getSectId())||!(core.m_58904_() instanceof ServerLevel sl)||!SectSavedData.get(sl).isRegisteredMemberOfSect(sect,npc.m_20148_()))return false;
        if(ownedBy(npc))return true; long now=sl.m_46467_();
        // A zero or future timestamp is reset to now, so the elapsed time below never goes
        // negative.
        if(touched<=0||touched>now)touched=now;
        // A living owner keeps the job until 3000 ticks have passed since touched. For example,
        // touched=1000 blocks a takeover at now=3500 (2500 elapsed) but allows it at now=4000. If
        // the owner is not living, the takeover happens at once.
        if(SectSavedData.get(sl).laborMemberLiving(sect,worker)&&now-touched<STALE_OWNER_TICKS)return false;
        worker=npc.m_20148_(); touched=now; changed(); return true;
    }
    public void touch(long gt){touched=gt;}
    /** 把当前任务标记为完成，不结算经验。 */
    public void cancel(){
        if(!active())return;
        complete=true;
        // Without a level, completedAt falls back to 0.
        completedAt=core.m_58904_()==null?0L:core.m_58904_().m_46467_();
        changed();
    }
    /**
     * The complete flag makes sure experience is paid only once. Maid experience is clamped to at
     * least zero and stored for later; sect experience goes straight to the sect's labor record.
     * Both happen only on a ServerLevel.
     */
    public void finish(int experience,boolean alchemy){reconcileOwner();if(!active()||complete)return;complete=true;if(core.m_58904_() instanceof ServerLevel sl){completedAt=sl.m_46467_(); if(maidWork){maidXp=Math.max(0,experience);maidAlchemy=alchemy;}else SectSavedData.get(sl).creditLaborCraft(sect,worker,experience,alchemy);}changed();}
    /** 不在炼制且容器已空时归还工位。 */
    public void releaseIfEmpty(SimpleContainer io,boolean crafting){
        // Inputs and touched are left as they were; only the claim fields are cleared.
        if(!crafting&&io.m_7983_()){maidWork=false;maidXp=0;sect="";recipe="";worker=null;complete=false;completedAt=0L;changed();}
    }
    public void save(CompoundTag root){
        // An inactive job writes nothing. On load, the missing tag reads back as an empty sect,
        // which leaves the job inactive.
        if(!active())return; CompoundTag wrk=new CompoundTag(); wrk.m_128405_("Schema",1);
        wrk.m_128359_("Sect",sect); wrk.m_128359_("Recipe",recipe); if(worker!=null)wrk.m_128362_("Worker",worker);
        wrk.m_128405_("MaidXp",maidXp);wrk.m_128379_("MaidAlchemy",maidAlchemy); wrk.m_128379_("MaidWork",maidWork); wrk.m_128379_("Complete",complete);
        wrk.m_128356_("CompletedAt",completedAt); wrk.m_128356_("Touched272",touched);
        ListTag input=new ListTag(); inputs.forEach(st->input.add(st.m_41739_(new CompoundTag())));wrk.m_128365_("Inputs",input);root.m_128365_("SectWork",wrk);
    }
    public void load(CompoundTag root){
        CompoundTag wrk=root.m_128469_("SectWork"); sect=wrk.m_128461_("Sect"); recipe=wrk.m_128461_("Recipe");
        worker=wrk.m_128403_("Worker")?wrk.m_128342_("Worker"):null;maidXp=Math.max(0,wrk.m_128451_("MaidXp"));maidAlchemy=wrk.m_128471_("MaidAlchemy");maidWork=wrk.m_128471_("MaidWork");complete=wrk.m_128471_("Complete");
        completedAt=wrk.m_128454_("CompletedAt");
        // No more than six input stacks are restored, however many were saved.
        touched=wrk.m_128454_("Touched272");inputs.clear();ListTag input=wrk.m_128437_("Inputs",Tag.TAG_COMPOUND);for(int i=0;i<Math.min(6,input.size());i++)inputs.add(ItemStack.m_41712_(input.m_128728_(i)));}
    /** 完工后把暂存的经验发给认领工位的女仆。 */
    public void collectMaidExperience(LivingEntity maid){
        // maidXp is zeroed after payout, so repeated calls grant nothing more.
        if(!complete||!ownedByMaid(maid)||maidXp<=0)return; MaidCultivationState s=MaidCultivationAccess.find(maid);if(s==null)return;
        if(maidAlchemy)s.data().addAlchemyXp(maidXp);else s.data().addRefiningXp(maidXp); maidXp=0; changed();
    }
    public boolean ownedByMaid(LivingEntity maid){return maidWork&&maid!=null&&maid.m_20148_().equals(worker);}
    public boolean claimMaid(LivingEntity maid,String recipeId,SimpleContainer io,boolean crafting){
        if(active()||crafting||!io.m_7983_()||recipeId==null||recipeId.isBlank()||MaidCultivationAccess.find(maid)==null)return false;
        // The "@maid" marker keeps active() true and exempts the job from the dissolution check.
        // touched is not set.
        maidWork=true;sect="@maid";worker=maid.m_20148_();recipe=recipeId;complete=false;changed();return true;
    }
    public boolean canAdvance(){
        reconcileOwner();
        // An idle station may always advance.
        if(!active())return true;
        // The core's surroundings must pass SectLabor.loadedHalo with the argument 5.
        if(!(core.m_58904_() instanceof ServerLevel sl)||!SectLabor.loadedHalo(sl,core.m_58899_(),5))return false;
        var type=core instanceof AlchemyCoreBlockEntity?SectDepartmentType.ALCHEMY:SectDepartmentType.REFINING;
        // Maid jobs skip the sect-labor presence check, but both kinds need a complete department
        // structure.
        return(maidWork||SectSavedData.get(sl).laborInside(sl,sect,core.m_58899_()))&&type.structureComplete(sl,core.m_58899_());
    }
    /**
     * Marks the block entity dirty. On the server only, it also sends a block update with flags 3
     * so clients see the new state.
     */
    public void changed(){core.m_6596_();if(core.m_58904_()!=null&&!core.m_58904_().f_46443_)core.m_58904_().m_7260_(core.m_58899_(),core.m_58900_(),core.m_58900_(),3);}
}
