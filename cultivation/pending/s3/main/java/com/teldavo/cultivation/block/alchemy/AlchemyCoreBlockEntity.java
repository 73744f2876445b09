package com.teldavo.cultivation.block.alchemy;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.sect.SectFurnaceWork;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The alchemy furnace core: a Qi store, the furnace's IO container (slots 0-5 ingredients, 6-11
 * pills, 12 catalyst) and one running batch. A batch takes its ingredients and Qi when it
 * starts, runs {@link #TICKS_PER_PILL} ticks per pill, then puts the rolled pills into the output
 * slots and settles the sect/maid work lease.
 */
public class AlchemyCoreBlockEntity extends BlockEntity {
    public static final int INPUT_SLOTS = 6;
    public static final int OUTPUT_SLOTS = 6;
    public static final int CATALYST_SLOT = INPUT_SLOTS + OUTPUT_SLOTS;
    public static final int CONTAINER_SIZE = CATALYST_SLOT + 1;
    /** Qi the core holds when full. */
    public static final long MAX_QI = 100_000L;
    public static final int TICKS_PER_PILL = 100;

    private final SimpleContainer io = new SimpleContainer(CONTAINER_SIZE);
    private final SectFurnaceWork npcWork = new SectFurnaceWork(this);
    private long currentQi;
    private String craftingRecipe = "";
    private int craftingBatches;
    @Nullable private AlchemyBatchResult craftingResult;
    @Nullable private UUID crafter;
    private double catalystChance;
    private int craftingTicks;
    private int craftingTotalTicks;

    public AlchemyCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ALCHEMY_CORE.get(), pos, state);
        io.m_19164_(container -> m_6596_());
    }

    public SimpleContainer getIoContainer() {
        return io;
    }

    public SectFurnaceWork npcWork() {
        return npcWork;
    }

    public long getMaxQi() {
        return MAX_QI;
    }

    public long getCurrentQi() {
        return currentQi;
    }

    public void setCurrentQi(long qi) {
        currentQi = Math.max(0L, Math.min(MAX_QI, qi));
        m_6596_();
    }

    /** Adds Qi up to capacity; returns the amount taken. */
    public long addQi(long amount) {
        long taken = Math.max(0L, Math.min(amount, MAX_QI - currentQi));
        if (taken > 0L) setCurrentQi(currentQi + taken);
        return taken;
    }

    public boolean isCrafting() {
        return craftingTotalTicks > 0;
    }

    public int getCraftingTicks() {
        return craftingTicks;
    }

    public int getCraftingTotalTicks() {
        return craftingTotalTicks;
    }

    public ItemStack getCatalystStack() {
        return io.m_8020_(CATALYST_SLOT);
    }

    /**
     * Starts a batch: false while another runs, when the Qi does not cover {@code qiCost} or the
     * ingredient slots no longer hold {@code batches} batches. Takes both at once.
     */
    public boolean tryBeginCrafting(AlchemyRecipe recipe, int batches, AlchemyBatchResult result, long qiCost,
                                    @Nullable UUID crafter, double catalystMarginalChance) {
        if (recipe == null || result == null || batches <= 0 || isCrafting()) return false;
        if (qiCost > currentQi) return false;
        int[] taken = recipe.allocate(io, batches, INPUT_SLOTS);
        if (taken == null) return false;
        for (int slot = 0; slot < taken.length; slot++) {
            if (taken[slot] > 0) io.m_7407_(slot, taken[slot]);
        }
        if (catalystMarginalChance > 0 && !getCatalystStack().m_41619_()) io.m_7407_(CATALYST_SLOT, 1);
        currentQi -= Math.max(0L, qiCost);
        craftingRecipe = recipe.id();
        craftingBatches = batches;
        craftingResult = result;
        this.crafter = crafter;
        catalystChance = catalystMarginalChance;
        craftingTicks = 0;
        craftingTotalTicks = TICKS_PER_PILL * batches;
        m_6596_();
        return true;
    }

    /** A sect member starts the leased recipe with its own rank: as many batches as the core can pay for. */
    public boolean tryStartNpc(WanderingCultivatorEntity npc, AlchemyRecipe recipe) {
        if (npc == null || recipe == null || isCrafting() || !npcWork.ownedBy(npc) || !npcWork.canAdvance()) return false;
        return start(recipe, ((Object) npc) instanceof CultivatorLike c ? c.getAlchemyRank() : AlchemyRank.APPRENTICE, npc);
    }

    /** A maid starts the leased recipe with her own alchemy rank. */
    public boolean tryStartMaid(LivingEntity maid, @Nullable AlchemyRecipe recipe) {
        if (maid == null || recipe == null || isCrafting() || !npcWork.ownedByMaid(maid)) return false;
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        AlchemyRank rank = state == null ? AlchemyRank.APPRENTICE : state.data().getAlchemyRank();
        return start(recipe, rank, maid);
    }

    private boolean start(AlchemyRecipe recipe, AlchemyRank rank, LivingEntity worker) {
        int batches = recipe.countPossiblePills(io, currentQi, INPUT_SLOTS);
        if (batches <= 0) return false;
        AlchemyBatchResult result = AlchemyBatchResult.roll(batches, rank, worker.m_217043_(), 0.0D, 0.0D);
        return tryBeginCrafting(recipe, batches, result, (long) recipe.qiCostPerPill() * batches, worker.m_20148_(), 0.0D);
    }

    /** Advances the running batch (while the work lease lets it) and finishes it. */
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_ || !isCrafting()) return;
        if (!npcWork.canAdvance()) return;
        craftingTicks++;
        if (craftingTicks % 20 == 0) m_6596_();
        if (craftingTicks >= craftingTotalTicks) finishCrafting();
    }

    private void finishCrafting() {
        AlchemyRecipe recipe = AlchemyRecipes.byId(f_58857_, craftingRecipe).orElse(null);
        int experience = 0;
        if (recipe != null && craftingResult != null) {
            for (PillTier tier : PillTier.values()) {
                int count = craftingResult.count(tier);
                Item pill = recipe.outputFor(tier);
                if (count <= 0 || pill == null) continue;
                putOutput(new ItemStack(pill, count));
                experience += AlchemyRank.xpGainFor(tier) * count;
            }
        }
        craftingRecipe = "";
        craftingBatches = 0;
        craftingResult = null;
        crafter = null;
        catalystChance = 0.0D;
        craftingTicks = 0;
        craftingTotalTicks = 0;
        npcWork.finish(experience, true);
        m_6596_();
    }

    /** Puts pills into the output slots; what does not fit stays in the last stack it met. */
    private void putOutput(ItemStack stack) {
        for (int slot = INPUT_SLOTS; slot < INPUT_SLOTS + OUTPUT_SLOTS && !stack.m_41619_(); slot++) {
            ItemStack existing = io.m_8020_(slot);
            if (existing.m_41619_()) {
                io.m_6836_(slot, stack.m_41777_());
                stack.m_41764_(0);
            } else if (ItemStack.m_150942_(existing, stack)) {
                int move = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                if (move > 0) {
                    existing.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi);
        tag.m_128365_("Items", io.m_7927_());
        if (isCrafting()) {
            CompoundTag crafting = new CompoundTag();
            crafting.m_128359_("Recipe", craftingRecipe);
            crafting.m_128405_("Batches", craftingBatches);
            crafting.m_128405_("Ticks", craftingTicks);
            crafting.m_128405_("Total", craftingTotalTicks);
            crafting.m_128347_("Catalyst", catalystChance);
            if (crafter != null) crafting.m_128362_("Crafter", crafter);
            if (craftingResult != null) {
                crafting.m_128385_("Counts", craftingResult.tierCounts());
                crafting.m_128405_("Failed", craftingResult.failedCount());
            }
            tag.m_128365_("Crafting", crafting);
        }
        npcWork.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        currentQi = Math.max(0L, Math.min(MAX_QI, tag.m_128454_("Qi")));
        for (int slot = 0; slot < io.m_6643_(); slot++) io.m_6836_(slot, ItemStack.f_41583_);
        io.m_7797_(tag.m_128437_("Items", 10));
        CompoundTag crafting = tag.m_128469_("Crafting");
        craftingRecipe = crafting.m_128461_("Recipe");
        craftingBatches = crafting.m_128451_("Batches");
        craftingTicks = crafting.m_128451_("Ticks");
        craftingTotalTicks = crafting.m_128451_("Total");
        catalystChance = crafting.m_128459_("Catalyst");
        crafter = crafting.m_128403_("Crafter") ? crafting.m_128342_("Crafter") : null;
        craftingResult = crafting.m_128441_("Counts")
                ? AlchemyBatchResult.fromStoredCounts(craftingBatches, crafting.m_128465_("Counts"), crafting.m_128451_("Failed"))
                : null;
        npcWork.load(tag);
    }
}
