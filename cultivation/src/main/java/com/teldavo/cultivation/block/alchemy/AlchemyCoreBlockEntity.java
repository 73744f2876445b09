package com.teldavo.cultivation.block.alchemy;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutputCapacity;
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
    /** Pipeline automation: pulls ingredients from the storage network, returns pills, starts batches. */
    private final com.teldavo.cultivation.technology.CoreAutomation automation =
            new com.teldavo.cultivation.technology.CoreAutomation(this, CONTAINER_SIZE);
    private long currentQi;
    private String craftingRecipe = "";
    private int craftingBatches;
    @Nullable private AlchemyBatchResult craftingResult;
    @Nullable private UUID crafter;
    /** The pill each tier makes, fixed when the batch starts (null for a batch of an older save: the live recipe decides). */
    @Nullable private java.util.Map<PillTier, Item> outputSnapshot;
    /** The finished batch waits: its player is offline, a rolled tier has no pill or the output slots lack room. */
    private boolean outputBlocked;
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
     * ingredient slots no longer hold {@code batches} batches, when the output slots could not hold
     * every outcome of the batch, or when the catalyst slot cannot back {@code catalystMarginalChance}.
     * Takes both at once.
     */
    public boolean tryBeginCrafting(AlchemyRecipe recipe, int batches, AlchemyBatchResult result, long qiCost,
                                    @Nullable UUID crafter, double catalystMarginalChance) {
        if (recipe == null || result == null || batches <= 0 || isCrafting()) return false;
        if (qiCost > currentQi) return false;
        // A claimed catalyst chance must be backed by the catalyst in the slot.
        if (catalystMarginalChance > 0
                && catalystMarginalChance > AlchemyCatalystRules.INSTANCE.tierUpBonus(getCatalystStack()) + 1.0E-9) return false;
        // The output slots must hold the batch whatever tiers it yields.
        if (!AlchemyOutputCapacity.canFitAnyOutcome(io, INPUT_SLOTS, OUTPUT_SLOTS, recipe, batches)) return false;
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
        outputSnapshot = new java.util.EnumMap<>(recipe.outputs());
        outputBlocked = false;
        craftingTicks = 0;
        craftingTotalTicks = TICKS_PER_PILL * batches;
        m_6596_();
        showLit();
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
        // The pipeline automation runs while idle too: it loads the inputs and starts the next batch.
        if (f_58857_ != null && !f_58857_.f_46443_) automation.tick();
        if (f_58857_ == null || f_58857_.f_46443_ || !isCrafting()) return;
        if (!npcWork.canAdvance()) return;
        craftingTicks++;
        if (craftingTicks % 20 == 0) m_6596_();
        if (craftingTicks >= craftingTotalTicks) finishCrafting();
    }

    private void finishCrafting() {
        java.util.Map<PillTier, Item> outputs = outputSnapshot;
        if (outputs == null) outputs = recipeFor(f_58857_, craftingRecipe).map(AlchemyRecipe::outputs).orElse(null);
        int experience = 0;
        if (outputs != null && craftingResult != null) {
            // The batch waits at its end while its player is offline, a rolled tier has no pill or the output slots lack room.
            boolean blocked = crafter != null && !npcWork.active() && f_58857_ instanceof net.minecraft.server.level.ServerLevel server
                    && server.m_7654_().m_6846_().m_11259_(crafter) == null;
            if (blocked || !AlchemyOutputCapacity.insertExact(io, INPUT_SLOTS, OUTPUT_SLOTS, outputs, craftingResult)) {
                outputBlocked = true;
                craftingTicks = craftingTotalTicks;
                m_6596_();
                return;
            }
            // Each pill pays, the failed ones too.
            experience = craftingResult.experienceGain();
        }
        // A player's batch pays its crafter; a leased one pays through the work lease below.
        net.minecraft.server.level.ServerPlayer player = crafter != null && !npcWork.active()
                && f_58857_ instanceof net.minecraft.server.level.ServerLevel server ? server.m_7654_().m_6846_().m_11259_(crafter) : null;
        int paid = experience;
        if (player != null) com.teldavo.cultivation.cultivation.CultivationCapability.get(player).ifPresent(data -> data.addAlchemyXp(paid));
        craftingRecipe = "";
        craftingBatches = 0;
        craftingResult = null;
        crafter = null;
        catalystChance = 0.0D;
        outputSnapshot = null;
        outputBlocked = false;
        craftingTicks = 0;
        craftingTotalTicks = 0;
        npcWork.finish(experience, true);
        m_6596_();
        showLit();
    }

    /** The core's block is lit while a batch runs (the same block, so this entity and its items stay). */
    private void showLit() {
        if (f_58857_ != null && m_58900_().m_61138_(AlchemyCoreBlock.LIT) && m_58900_().m_61143_(AlchemyCoreBlock.LIT) != isCrafting()) {
            f_58857_.m_7731_(m_58899_(), m_58900_().m_61124_(AlchemyCoreBlock.LIT, isCrafting()), 3);
        }
    }

    /**
     * Saved flat: the Qi, the container slots (by slot number, so a save with fewer slots loads
     * into the first ones), and while crafting the recipe id, the pill count, the ticks and the
     * rolled result per pill tier with the failed count. A save from before the per-tier result
     * (one scalar "craftingResultTier") loads as all its pills of that tier.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi);
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(io.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < io.m_6643_(); slot++) items.set(slot, io.m_8020_(slot));
        net.minecraft.world.ContainerHelper.m_18973_(tag, items);
        tag.m_128379_("crafting", isCrafting());
        if (isCrafting()) {
            tag.m_128359_("craftingRecipeId", craftingRecipe.contains(":") ? craftingRecipe
                    : com.teldavo.cultivation.TeldavoCultivationMod.MODID + ":" + craftingRecipe);
            tag.m_128405_("craftingPillCount", craftingBatches);
            tag.m_128405_("craftingTicks", craftingTicks);
            tag.m_128405_("craftingTotalTicks", craftingTotalTicks);
            tag.m_128347_("craftingCatalystChance", catalystChance);
            if (crafter != null) tag.m_128362_("craftingPlayerUuid", crafter);
            if (craftingResult != null) {
                tag.m_128385_("craftingResultCounts", craftingResult.tierCounts());
                tag.m_128405_("craftingFailedCount", craftingResult.failedCount());
            }
            if (outputSnapshot != null) {
                CompoundTag snapshot = new CompoundTag();
                for (java.util.Map.Entry<PillTier, Item> e : outputSnapshot.entrySet()) {
                    snapshot.m_128359_(e.getKey().id(), String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(e.getValue())));
                }
                tag.m_128379_("craftingHasOutputSnapshot", true);
                tag.m_128365_("craftingOutputItems", snapshot);
            }
            if (outputBlocked) tag.m_128379_("craftingOutputBlocked", true);
        }
        npcWork.save(tag);
        automation.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        currentQi = Math.max(0L, Math.min(MAX_QI, tag.m_128454_("Qi")));
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(io.m_6643_(), ItemStack.f_41583_);
        net.minecraft.world.ContainerHelper.m_18980_(tag, items);
        for (int slot = 0; slot < io.m_6643_(); slot++) io.m_6836_(slot, items.get(slot));
        boolean running = tag.m_128471_("crafting") || tag.m_128451_("craftingTotalTicks") > 0;
        craftingRecipe = running ? tag.m_128461_("craftingRecipeId") : "";
        craftingBatches = tag.m_128451_("craftingPillCount");
        craftingTicks = running ? tag.m_128451_("craftingTicks") : 0;
        craftingTotalTicks = running ? tag.m_128451_("craftingTotalTicks") : 0;
        catalystChance = tag.m_128459_("craftingCatalystChance");
        crafter = tag.m_128403_("craftingPlayerUuid") ? tag.m_128342_("craftingPlayerUuid") : null;
        if (!running) {
            craftingResult = null;
        } else if (tag.m_128441_("craftingResultCounts")) {
            craftingResult = AlchemyBatchResult.fromStoredCounts(craftingBatches,
                    tag.m_128465_("craftingResultCounts"), tag.m_128451_("craftingFailedCount"));
        } else if (tag.m_128441_("craftingResultTier")) {
            craftingResult = AlchemyBatchResult.fromLegacy(craftingBatches, tag.m_128451_("craftingResultTier"));
        } else {
            craftingResult = null;
        }
        outputSnapshot = null;
        if (running && tag.m_128471_("craftingHasOutputSnapshot")) {
            outputSnapshot = new java.util.EnumMap<>(PillTier.class);
            CompoundTag snapshot = tag.m_128469_("craftingOutputItems");
            for (PillTier tier : PillTier.values()) {
                Item item = snapshot.m_128441_(tier.id()) ? net.minecraftforge.registries.ForgeRegistries.ITEMS
                        .getValue(new net.minecraft.resources.ResourceLocation(snapshot.m_128461_(tier.id()))) : null;
                if (item != null && item != net.minecraft.world.item.Items.f_41852_) outputSnapshot.put(tier, item);
            }
        }
        outputBlocked = running && tag.m_128471_("craftingOutputBlocked");
        npcWork.load(tag);
        automation.load(tag);
    }

    /** The recipe a stored id names: a full "namespace:path" id or the bare recipe id. */
    private static java.util.Optional<AlchemyRecipe> recipeFor(net.minecraft.world.level.Level level, String storedId) {
        java.util.Optional<AlchemyRecipe> exact = AlchemyRecipes.byId(level, storedId);
        if (exact.isPresent() || storedId == null || !storedId.contains(":")) return exact;
        return AlchemyRecipes.byId(level, storedId.substring(storedId.indexOf(':') + 1));
    }

    // ---- the level's loaded cores -------------------------------------------------------------

    /** The alchemy cores that have joined each level (a weak set: unloaded ones simply drop out). */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Set<AlchemyCoreBlockEntity>> LOADED = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void m_142339_(net.minecraft.world.level.Level level) {
        super.m_142339_(level);
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            LOADED.computeIfAbsent(server.m_46472_(), key -> java.util.Collections.synchronizedSet(
                    java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()))).add(this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel server) {
            java.util.Set<AlchemyCoreBlockEntity> cores = LOADED.get(server.m_46472_());
            if (cores != null) cores.remove(this);
        }
    }

    public static boolean registeredForGameTest(net.minecraft.server.level.ServerLevel level, AlchemyCoreBlockEntity core) {
        java.util.Set<AlchemyCoreBlockEntity> cores = LOADED.get(level.m_46472_());
        return core != null && cores != null && cores.contains(core);
    }

    /**
     * Visits the level's registered cores whose chunk is loaded now; a core in a chunk that is not
     * stays registered and is skipped, so the visit never loads a chunk.
     */
    public static void forLoaded(net.minecraft.server.level.ServerLevel level, java.util.function.Consumer<AlchemyCoreBlockEntity> visitor) {
        java.util.Set<AlchemyCoreBlockEntity> cores = LOADED.get(level.m_46472_());
        if (cores == null) return;
        java.util.List<AlchemyCoreBlockEntity> snapshot;
        synchronized (cores) {
            snapshot = new java.util.ArrayList<>(cores);
        }
        for (AlchemyCoreBlockEntity core : snapshot) {
            if (!core.m_58901_() && level.m_46805_(core.m_58899_())) visitor.accept(core);
        }
    }

    // ---- other ways a batch starts ------------------------------------------------------------

    /**
     * Puts a batch in the furnace directly (its ingredients and Qi already settled): the recipe,
     * the pill count, every pill of one tier (by ordinal), and who crafts it. False while another
     * batch runs or for no pills.
     */
    public boolean beginCrafting(String recipeId, int pillCount, int tierOrdinal, @Nullable UUID crafter) {
        if (recipeId == null || recipeId.isEmpty() || pillCount <= 0 || isCrafting()) return false;
        craftingRecipe = recipeId;
        craftingBatches = pillCount;
        craftingResult = AlchemyBatchResult.fromLegacy(pillCount, tierOrdinal);
        this.crafter = crafter;
        catalystChance = 0.0D;
        craftingTicks = 0;
        craftingTotalTicks = TICKS_PER_PILL * pillCount;
        m_6596_();
        showLit();
        return true;
    }

    /** Starts a batch with no catalyst riding on it. */
    public boolean tryBeginCrafting(AlchemyRecipe recipe, int batches, AlchemyBatchResult result, long qiCost,
                                    @Nullable UUID crafter) {
        return tryBeginCrafting(recipe, batches, result, qiCost, crafter, 0.0D);
    }

    /** The rolled outcome of the running batch; null while idle. */
    @Nullable
    public AlchemyBatchResult getCraftingResult() {
        return craftingResult;
    }

    /**
     * The pipeline automation starts a batch for its operator. The automation has already checked
     * the recipe, the ingredients, the room for the pills and the qi, so this is a player's start.
     */
    public boolean tryBeginAutomatedCrafting(AlchemyRecipe recipe, int batches, AlchemyBatchResult result, long qiCost,
                                             @Nullable UUID crafter, double catalystMarginalChance) {
        return tryBeginCrafting(recipe, batches, result, qiCost, crafter, catalystMarginalChance);
    }

    public com.teldavo.cultivation.technology.CoreAutomation automation() {
        return automation;
    }
}
