package com.teldavo.cultivation.block.refining;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.technology.CoreAutomation;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefinementBlood;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefiningIntent;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.sect.SectFurnaceWork;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import net.minecraft.server.level.ServerPlayer;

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
 * The refining furnace core: a Qi store, the furnace's IO container (slots 0-5 materials, 6-11
 * artifacts) and one running item. Starting takes the materials and Qi; the result tier is rolled
 * by the worker's refining rank when the item starts. An upgrade recipe holds the artifact being
 * upgraded in escrow until it finishes (the escrow drops if the furnace is broken).
 */
public class RefiningCoreBlockEntity extends BlockEntity {
    public static final int INPUT_SLOTS = 6;
    public static final int OUTPUT_SLOTS = 6;
    public static final int CONTAINER_SIZE = INPUT_SLOTS + OUTPUT_SLOTS;
    public static final long MAX_QI = 100_000L;
    public static final int TICKS_PER_ITEM = 200;

    public enum StartRefiningResult {
        SUCCESS, ALREADY_CRAFTING, INSUFFICIENT_MATERIALS, INSUFFICIENT_RANK, RECIPE_LOCKED, SPIRIT_LOCKED, OUTPUT_NOT_EMPTY
    }

    private final SimpleContainer io = new SimpleContainer(CONTAINER_SIZE);
    private final SectFurnaceWork npcWork = new SectFurnaceWork(this);
    /** The pipeline automation's filter slots: inputs 0..5 and the auxiliary slots 7..9. */
    public static final int AUTOMATION_FILTERS = 10;
    /** Pipeline automation: pulls inputs from the storage network, returns outputs, starts runs. */
    private final CoreAutomation automation = new CoreAutomation(this, AUTOMATION_FILTERS);
    private long currentQi;
    private String craftingRecipe = "";
    @Nullable private ItemTier craftingTier;
    private boolean craftingFailed;
    @Nullable private UUID crafter;
    private int craftingTicks;
    private int craftingTotalTicks;
    private int craftingCount = 1;
    private ItemStack upgradeEscrow = ItemStack.f_41583_;
    /** A recipe run's output as paid for at admission (empty after a failed roll); null when none is frozen. */
    @Nullable private ItemStack frozenOutput;
    /** The material an equipment refinement in progress applies (its item); kept across saves. */
    @Nullable private Item refinementMaterial;
    /** The input slot the gear of an equipment refinement came from, where it returns to on failure or repeat. */
    private int refinementTargetSlot;
    /** Repeat equipment refinement: a refined piece goes back to its slot and is refined again while materials last. */
    private boolean repeatRefinement;
    /** Who turned repeat on: the repeat runs as that player, and the pipeline feeds its material only for them. */
    @Nullable private UUID repeatOperator;
    /** The material the last equipment refinement used, as a one-item template: the repeat material. */
    private ItemStack repeatMaterial = ItemStack.f_41583_;

    public RefiningCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.REFINING_CORE.get(), pos, state);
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

    /** Hands out the artifact held for a running upgrade (the block is being broken) and forgets it. */
    public ItemStack takeUpgradeEscrowForDrop() {
        ItemStack out = upgradeEscrow;
        upgradeEscrow = ItemStack.f_41583_;
        if (!out.m_41619_()) m_6596_();
        return out;
    }

    /** A sect member refines the leased recipe at its own rank. */
    public StartRefiningResult tryStartNpc(WanderingCultivatorEntity npc, RefiningRecipe recipe) {
        if (npc == null || recipe == null) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        if (isCrafting()) return StartRefiningResult.ALREADY_CRAFTING;
        if (!npcWork.ownedBy(npc) || !npcWork.canAdvance()) return StartRefiningResult.RECIPE_LOCKED;
        return start(recipe, ((Object) npc) instanceof CultivatorLike c ? c.getRefiningRank() : RefiningRank.APPRENTICE, npc);
    }

    /**
     * A maid refines the leased recipe at her rank. Equipment refinement (no recipe, the
     * refinement flag set) is not run by this core and reports missing materials.
     */
    public StartRefiningResult tryStartMaid(LivingEntity maid, @Nullable RefiningRecipe recipe, boolean refinement) {
        if (maid == null || refinement || recipe == null) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        if (isCrafting()) return StartRefiningResult.ALREADY_CRAFTING;
        if (!npcWork.ownedByMaid(maid)) return StartRefiningResult.RECIPE_LOCKED;
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        RefiningRank rank = state == null ? RefiningRank.APPRENTICE : state.data().getRefiningRank();
        return start(recipe, rank, maid);
    }

    /**
     * A player starts refining count items of the recipe. The result tier is rolled by the caller's
     * supplier as an ItemTier ordinal (-1: the roll gave no tier, so the run fails and an upgrade
     * gives its artifact back). The crafter may be null.
     */
    public StartRefiningResult tryStartRefining(RefiningRecipe recipe, int count, java.util.function.IntSupplier tierRoll,
            @Nullable UUID crafter) {
        if (recipe == null || count <= 0) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        // A player's run needs the recipe's refining knowledge (personal or sect); the crafter is
        // looked up among the core's level's players first (a fake player is in no player list).
        ServerPlayer player = crafter != null && f_58857_ instanceof net.minecraft.server.level.ServerLevel server
                ? server.m_46003_(crafter) instanceof ServerPlayer here ? here : server.m_7654_().m_6846_().m_11259_(crafter) : null;
        if (crafter != null && f_58857_ instanceof net.minecraft.server.level.ServerLevel
                && !com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService.canUse(player, recipe)) return StartRefiningResult.RECIPE_LOCKED;
        // The run is at the crafter's refining rank (apprentice without a player): a recipe above it is refused untouched.
        RefiningRank rank = player == null ? RefiningRank.APPRENTICE : com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .map(com.teldavo.cultivation.cultivation.CultivationData::getRefiningRank).orElse(RefiningRank.APPRENTICE);
        if (!recipe.canRefineAtRank(rank)) return StartRefiningResult.INSUFFICIENT_RANK;
        if (isCrafting()) return StartRefiningResult.ALREADY_CRAFTING;
        // A player's run waits until the output slot is free; the auxiliary slots may hold blood.
        if (!io.m_8020_(INPUT_SLOTS).m_41619_()) return StartRefiningResult.OUTPUT_NOT_EMPTY;
        return start(recipe, count, () -> {
            int ordinal = tierRoll.getAsInt();
            return ordinal >= 0 && ordinal < ItemTier.values().length ? ItemTier.values()[ordinal] : null;
        }, rank, crafter);
    }

    private StartRefiningResult start(RefiningRecipe recipe, RefiningRank rank, LivingEntity worker) {
        if (f_58857_ != null && SpiritLockHandler.isBlockLocked(f_58857_, m_58899_())) return StartRefiningResult.SPIRIT_LOCKED;
        if (!recipe.canRefineAtRank(rank)) return StartRefiningResult.INSUFFICIENT_RANK;
        return start(recipe, 1, () -> recipe.isUpgradeRecipe() ? recipe.upgradeTargetTier() : rank.rollItemResult(worker.m_217043_()),
                rank, worker.m_20148_());
    }

    private StartRefiningResult start(RefiningRecipe recipe, int count, java.util.function.Supplier<ItemTier> tierRoll,
            @Nullable RefiningRank rank, @Nullable UUID worker) {
        if (f_58857_ != null && SpiritLockHandler.isBlockLocked(f_58857_, m_58899_())) return StartRefiningResult.SPIRIT_LOCKED;
        long cost = (long) recipe.qiCostPerItem() * count;
        if (currentQi < cost) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        RefiningRecipe.IngredientAllocation plan = recipe.planIngredientAllocation(io, count, INPUT_SLOTS);
        if (plan == null) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        if (recipe.isUpgradeRecipe()) {
            // An upgrade raises exactly one artifact: a stack of more is refused.
            int sources = 0;
            for (int slot = 0; slot < INPUT_SLOTS; slot++) {
                if (io.m_8020_(slot).m_41720_() == recipe.upgradeSourceItem()) sources += io.m_8020_(slot).m_41613_();
            }
            if (count != 1 || sources != 1) return StartRefiningResult.INSUFFICIENT_MATERIALS;
            for (int slot = 0; slot < INPUT_SLOTS; slot++) {
                ItemStack stack = io.m_8020_(slot);
                if (!stack.m_41619_() && stack.m_41720_() == recipe.upgradeSourceItem() && plan.allocatedFromSlot(slot) > 0) {
                    upgradeEscrow = stack.m_41777_();
                    upgradeEscrow.m_41764_(1);
                    break;
                }
            }
        }
        for (int slot = 0; slot < INPUT_SLOTS; slot++) {
            int n = plan.allocatedFromSlot(slot);
            if (n > 0) io.m_7407_(slot, n);
        }
        currentQi -= cost;
        // A fixed-tier recipe is not rolled: it makes its tier.
        craftingTier = recipe.fixedResultTier() != null && !recipe.isUpgradeRecipe() ? recipe.fixedResultTier()
                : recipe.resolveDynamicResultTier(tierRoll.get(), rank);
        craftingFailed = craftingTier == null;
        // The output is frozen at admission: a later change of the live recipe does not alter what was paid for.
        Item frozenItem = craftingFailed ? null : recipe.outputFor(craftingTier);
        frozenOutput = frozenItem == null ? ItemStack.f_41583_ : new ItemStack(frozenItem, Math.max(1, count));
        craftingRecipe = recipe.id();
        crafter = worker;
        craftingCount = count;
        craftingTicks = 0;
        craftingTotalTicks = recipe.durationTicks() * count;
        m_6596_();
        showLit();
        return StartRefiningResult.SUCCESS;
    }

    public void serverTick() {
        // The pipeline automation runs while idle too: it loads the inputs and starts the next run.
        if (f_58857_ != null && !f_58857_.f_46443_) automation.tick();
        // Repeat refinement: once a second while idle, the gear back in its slot is refined again
        // as the operator who turned repeat on, while the qi and materials last.
        if (f_58857_ != null && !f_58857_.f_46443_ && !isCrafting() && repeatRefinement && repeatOperator != null
                && f_58857_.m_46467_() % 20L == 0L) {
            tryStartEquipmentRefinement(repeatOperator, f_58857_.f_46441_::m_188500_);
        }
        if (f_58857_ == null || f_58857_.f_46443_ || !isCrafting()) return;
        if (!npcWork.canAdvance()) return;
        craftingTicks++;
        if (craftingTicks % 20 == 0) m_6596_();
        if (craftingTicks >= craftingTotalTicks) finishCrafting();
    }

    private void finishCrafting() {
        // An equipment refinement pays its crafter by the gear's level before it (RefiningExperienceRules.forRefinement).
        int refinementLevel = RefinementPlan.RECIPE_ID.equals(craftingRecipe) ? RefinementData.level(upgradeEscrow) : -1;
        if (refinementLevel >= 0) settleRefinement();
        RefiningRecipe recipe = RefiningRecipes.byId(f_58857_, craftingRecipe).orElse(null);
        int experience = RefiningRank.xpGainForFailure();
        Item result = frozenOutput != null ? (frozenOutput.m_41619_() ? null : frozenOutput.m_41720_())
                : recipe == null || craftingFailed ? null : recipe.outputFor(craftingTier);
        if (result != null) {
            ItemStack out = new ItemStack(result);
            out.m_41764_(Math.max(1, craftingCount));
            // An upgrade keeps the artifact's own data on the new tier's item.
            if (!upgradeEscrow.m_41619_() && upgradeEscrow.m_41783_() != null) out.m_41751_(upgradeEscrow.m_41783_().m_6426_());
            putOutput(out);
            experience = RefiningRank.xpGainFor(craftingTier);
            upgradeEscrow = ItemStack.f_41583_;
        } else if (!upgradeEscrow.m_41619_()) {
            // A failed upgrade gives the artifact back: to an empty input slot, else the result
            // slot, else dropped at the furnace. While the world refuses the drop, the run waits
            // with its escrow and settles again next tick.
            for (int slot = 0; slot <= INPUT_SLOTS && !upgradeEscrow.m_41619_(); slot++) {
                if (io.m_8020_(slot).m_41619_()) {
                    io.m_6836_(slot, upgradeEscrow);
                    upgradeEscrow = ItemStack.f_41583_;
                }
            }
            if (!upgradeEscrow.m_41619_()) {
                net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(f_58857_,
                        m_58899_().m_123341_() + 0.5D, m_58899_().m_123342_() + 1.0D, m_58899_().m_123343_() + 0.5D, upgradeEscrow.m_41777_());
                if (!f_58857_.m_7967_(drop)) return;
                upgradeEscrow = ItemStack.f_41583_;
            }
            upgradeEscrow = ItemStack.f_41583_;
        }
        // A player's run pays its crafter; a leased one pays through the work lease below.
        ServerPlayer player = crafter != null && !npcWork.active() && f_58857_ instanceof net.minecraft.server.level.ServerLevel server
                ? server.m_7654_().m_6846_().m_11259_(crafter) : null;
        int paid = experience;
        if (player != null) com.teldavo.cultivation.cultivation.CultivationCapability.get(player).ifPresent(data -> data.addRefiningXp(refinementLevel < 0 ? paid
                : com.teldavo.cultivation.cultivation.refining.RefiningExperienceRules.forRefinement(data.getRefiningRank(), refinementLevel, !craftingFailed)));
        boolean retry = result == null && recipe != null && !RefinementPlan.RECIPE_ID.equals(craftingRecipe);
        craftingRecipe = "";
        craftingTier = null;
        craftingFailed = false;
        frozenOutput = null;
        crafter = null;
        craftingCount = 1;
        craftingTicks = 0;
        craftingTotalTicks = 0;
        npcWork.finish(experience, false);
        m_6596_();
        showLit();
        // Auto-retry: a failed run starts again while the crafter's open refining menu of this core has it on.
        if (retry && player != null && player.f_36096_ instanceof com.teldavo.cultivation.inventory.RefiningMenu menu
                && menu.isAutoRetryEnabled() && menu.getBlockEntity() == this && menu.findRecipeByMaterials() != null
                && recipe.id().equals(menu.findRecipeByMaterials().id())) {
            tryStartRefining(recipe, menu.countPossibleItemsForRecipe(recipe), () -> rollFor(player, recipe), player.m_20148_());
        }
    }

    /** The player's roll for a run of the recipe, as ExecuteRefiningPacket rolls it: an ItemTier ordinal, -1 for a failure. */
    private static int rollFor(ServerPlayer player, RefiningRecipe recipe) {
        RefiningRank rank = com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .map(com.teldavo.cultivation.cultivation.CultivationData::getRefiningRank).orElse(RefiningRank.APPRENTICE);
        ItemTier tier = !recipe.isUpgradeRecipe() || recipe.upgradeTargetTier() == null ? rank.rollItemResult(player)
                : com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules.roll(recipe.upgradeTargetTier(), rank,
                        com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper.refiningTierUpChance(player),
                        player.m_217043_()) ? recipe.upgradeTargetTier() : null;
        return tier == null ? -1 : tier.ordinal();
    }

    /** The core's block is lit while a run goes (the same block, so this entity and its items stay). */
    private void showLit() {
        if (f_58857_ != null && m_58900_().m_61138_(RefiningCoreBlock.LIT) && m_58900_().m_61143_(RefiningCoreBlock.LIT) != isCrafting()) {
            f_58857_.m_7731_(m_58899_(), m_58900_().m_61124_(RefiningCoreBlock.LIT, isCrafting()), 3);
        }
    }

    private void putOutput(ItemStack stack) {
        for (int slot = INPUT_SLOTS; slot < CONTAINER_SIZE && !stack.m_41619_(); slot++) {
            ItemStack existing = io.m_8020_(slot);
            if (existing.m_41619_()) {
                io.m_6836_(slot, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
            } else if (ItemStack.m_150942_(existing, stack)) {
                int move = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                if (move > 0) {
                    existing.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        // What the output slots cannot hold is dropped at the furnace.
        if (!stack.m_41619_() && f_58857_ != null) {
            f_58857_.m_7967_(new net.minecraft.world.entity.item.ItemEntity(f_58857_,
                    m_58899_().m_123341_() + 0.5D, m_58899_().m_123342_() + 1.0D, m_58899_().m_123343_() + 0.5D, stack.m_41777_()));
            stack.m_41764_(0);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi);
        // Each stack keeps its slot (the output stays at index 6 through a reload).
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(io.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < io.m_6643_(); slot++) items.set(slot, io.m_8020_(slot));
        net.minecraft.world.ContainerHelper.m_18973_(tag, items);
        if (!upgradeEscrow.m_41619_()) tag.m_128365_("craftingUpgradeEscrow", upgradeEscrow.m_41739_(new CompoundTag()));
        if (isCrafting()) {
            CompoundTag crafting = new CompoundTag();
            crafting.m_128359_("Recipe", craftingRecipe);
            if (craftingTier != null) crafting.m_128359_("Tier", craftingTier.name());
            crafting.m_128379_("Failed", craftingFailed);
            crafting.m_128405_("Ticks", craftingTicks);
            crafting.m_128405_("Total", craftingTotalTicks);
            crafting.m_128405_("Count", craftingCount);
            if (crafter != null) crafting.m_128362_("Crafter", crafter);
            if (refinementMaterial != null) {
                crafting.m_128365_("RefineMaterial", new ItemStack(refinementMaterial).m_41739_(new CompoundTag()));
                crafting.m_128405_("RefineSlot", refinementTargetSlot);
            }
            tag.m_128365_("Crafting", crafting);
            if (frozenOutput != null) {
                tag.m_128379_("craftingOutputFrozen", true);
                tag.m_128365_("craftingOutputSnapshot", frozenOutput.m_41739_(new CompoundTag()));
            }
        }
        npcWork.save(tag);
        automation.save(tag);
        tag.m_128379_("RepeatRefinement", repeatRefinement);
        if (repeatOperator != null) tag.m_128362_("RepeatOperator", repeatOperator);
        if (!repeatMaterial.m_41619_()) tag.m_128365_("RepeatMaterial", repeatMaterial.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        currentQi = Math.max(0L, Math.min(MAX_QI, tag.m_128454_("Qi")));
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(io.m_6643_(), ItemStack.f_41583_);
        net.minecraft.world.ContainerHelper.m_18980_(tag, items);
        for (int slot = 0; slot < io.m_6643_(); slot++) io.m_6836_(slot, items.get(slot));
        upgradeEscrow = tag.m_128441_("craftingUpgradeEscrow") ? ItemStack.m_41712_(tag.m_128469_("craftingUpgradeEscrow")) : ItemStack.f_41583_;
        CompoundTag crafting = tag.m_128469_("Crafting");
        craftingRecipe = crafting.m_128461_("Recipe");
        String tier = crafting.m_128461_("Tier");
        craftingTier = null;
        for (ItemTier t : ItemTier.values()) if (t.name().equals(tier)) craftingTier = t;
        craftingFailed = crafting.m_128471_("Failed");
        frozenOutput = tag.m_128471_("craftingOutputFrozen") ? ItemStack.m_41712_(tag.m_128469_("craftingOutputSnapshot")) : null;
        craftingTicks = crafting.m_128451_("Ticks");
        craftingTotalTicks = crafting.m_128451_("Total");
        craftingCount = Math.max(1, crafting.m_128451_("Count"));
        crafter = crafting.m_128403_("Crafter") ? crafting.m_128342_("Crafter") : null;
        ItemStack refineMaterial = crafting.m_128441_("RefineMaterial")
                ? ItemStack.m_41712_(crafting.m_128469_("RefineMaterial")) : ItemStack.f_41583_;
        refinementMaterial = refineMaterial.m_41619_() ? null : refineMaterial.m_41720_();
        refinementTargetSlot = Math.max(0, Math.min(INPUT_SLOTS - 1, crafting.m_128451_("RefineSlot")));
        repeatRefinement = tag.m_128471_("RepeatRefinement");
        repeatOperator = tag.m_128403_("RepeatOperator") ? tag.m_128342_("RepeatOperator") : null;
        repeatMaterial = tag.m_128441_("RepeatMaterial") ? ItemStack.m_41712_(tag.m_128469_("RepeatMaterial")) : ItemStack.f_41583_;
        npcWork.load(tag);
        automation.load(tag);
    }

    /**
     * Starts refining the one piece of gear in the inputs with the material beside it (an
     * equipment refinement, not a recipe). The roll is drawn once, after every check passed: a
     * roll below the plan's chance succeeds. Payment is taken at the start: 100 qi, one material,
     * and all the blood — on the grid, in the auxiliary slots and stored on the gear. The gear waits
     * in escrow; when the run ends it comes out refined (output slot, or its own slot on repeat),
     * or back unchanged in its slot on failure. The crafter may be null.
     */
    public StartRefiningResult tryStartEquipmentRefinement(@Nullable UUID crafter, DoubleSupplier roll) {
        if (isCrafting()) return StartRefiningResult.ALREADY_CRAFTING;
        if (f_58857_ != null && SpiritLockHandler.isBlockLocked(f_58857_, m_58899_())) return StartRefiningResult.SPIRIT_LOCKED;
        // The intent reserves a grid that is an upgrade in the making, so it never refines by accident.
        RefinementPlan plan = RefiningIntent.resolve(RefiningRecipes.all(f_58857_), io).refinement();
        if (plan == null || plan.materialSlot() < 0) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        if (!io.m_8020_(INPUT_SLOTS).m_41619_()) return StartRefiningResult.OUTPUT_NOT_EMPTY;
        if (currentQi < RefinementPlan.QI_COST) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        boolean success = roll.getAsDouble() < plan.chance();
        ItemStack material = io.m_8020_(plan.materialSlot());
        refinementMaterial = material.m_41720_();
        repeatMaterial = material.m_255036_(1);
        io.m_7407_(plan.materialSlot(), 1);
        for (int slot = 0; slot < Math.min(10, io.m_6643_()); slot++) {
            if (slot == plan.targetSlot() || slot == INPUT_SLOTS) continue;
            ItemStack stack = io.m_8020_(slot);
            if (!stack.m_41619_() && RefinementMaterials.bloodPoints(stack) > 0) io.m_6836_(slot, ItemStack.f_41583_);
        }
        upgradeEscrow = plan.target().m_41777_();
        RefinementBlood.consume(upgradeEscrow);
        io.m_6836_(plan.targetSlot(), ItemStack.f_41583_);
        refinementTargetSlot = plan.targetSlot();
        currentQi -= RefinementPlan.QI_COST;
        craftingRecipe = RefinementPlan.RECIPE_ID;
        craftingTier = null;
        craftingFailed = !success;
        this.crafter = crafter;
        craftingCount = 1;
        craftingTicks = 0;
        craftingTotalTicks = TICKS_PER_ITEM;
        m_6596_();
        showLit();
        return StartRefiningResult.SUCCESS;
    }

    /** The end of an equipment refinement: the escrowed gear comes out refined, or back as it was on failure. */
    private void settleRefinement() {
        ItemStack gear = upgradeEscrow;
        upgradeEscrow = ItemStack.f_41583_;
        RefinementMaterials.Material material = refinementMaterial == null ? null
                : RefinementMaterials.get(new ItemStack(refinementMaterial));
        refinementMaterial = null;
        if (gear.m_41619_()) return;
        ItemStack result = !craftingFailed && material != null ? RefinementData.refine(gear, material) : gear;
        // A failed piece, and every piece while repeating, goes back to the slot it came from.
        int slot = craftingFailed || repeatRefinement ? refinementTargetSlot : INPUT_SLOTS;
        if (io.m_8020_(slot).m_41619_()) io.m_6836_(slot, result);
        else putOutput(result);
    }

    /** Repeat equipment refinement on or off; the player who turns it on becomes its operator. */
    public void setRepeatRefinement(boolean repeat, @Nullable UUID operator) {
        repeatRefinement = repeat;
        if (repeat) repeatOperator = operator;
        m_6596_();
    }

    public boolean isRepeatRefinement() {
        return repeatRefinement;
    }

    /** Repeating an equipment refinement: the pipeline then only feeds the repeat material. */
    public boolean hasEquipmentRefinementWork() {
        return repeatRefinement && !repeatMaterial.m_41619_()
                && (isCrafting() || !RefinementPlan.findTarget(io, INPUT_SLOTS).m_41619_());
    }

    /** The repeat material as a one-item template, for the operator who set repeat; EMPTY for anyone else. */
    public ItemStack automationRepeatMaterial(@Nullable UUID operator) {
        return operator != null && operator.equals(repeatOperator) ? repeatMaterial.m_41777_() : ItemStack.f_41583_;
    }

    /** The pipeline starts an equipment refinement for its operator, with the operator's luck. */
    public StartRefiningResult tryStartAutomatedEquipmentRefinement(ServerPlayer player) {
        return tryStartEquipmentRefinement(player.m_20148_(), player.m_217043_()::m_188500_);
    }

    /**
     * The pipeline starts a recipe run. Unlike a player's start, only the output slot must be free:
     * the auxiliary slots may hold the blood the pipeline keeps loaded.
     */
    public StartRefiningResult tryStartAutomatedRefining(RefiningRecipe recipe, int count, IntSupplier tierRoll,
            @Nullable UUID crafter) {
        if (recipe == null || count <= 0) return StartRefiningResult.INSUFFICIENT_MATERIALS;
        if (isCrafting()) return StartRefiningResult.ALREADY_CRAFTING;
        if (!io.m_8020_(INPUT_SLOTS).m_41619_()) return StartRefiningResult.OUTPUT_NOT_EMPTY;
        return start(recipe, count, () -> {
            int ordinal = tierRoll.getAsInt();
            return ordinal >= 0 && ordinal < ItemTier.values().length ? ItemTier.values()[ordinal] : null;
        }, null, crafter);
    }

    // ---- the level's loaded cores -------------------------------------------------------------

    /** The refining cores that have joined each level (a weak set: unloaded ones simply drop out). */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Set<RefiningCoreBlockEntity>> LOADED = new java.util.concurrent.ConcurrentHashMap<>();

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
            java.util.Set<RefiningCoreBlockEntity> cores = LOADED.get(server.m_46472_());
            if (cores != null) cores.remove(this);
        }
    }

    public static boolean registeredForGameTest(net.minecraft.server.level.ServerLevel level, RefiningCoreBlockEntity core) {
        java.util.Set<RefiningCoreBlockEntity> cores = LOADED.get(level.m_46472_());
        return core != null && cores != null && cores.contains(core);
    }

    /**
     * Visits the level's registered cores whose chunk is loaded now; a core in a chunk that is not
     * stays registered and is skipped, so the visit never loads a chunk.
     */
    public static void forLoaded(net.minecraft.server.level.ServerLevel level,
                                 java.util.function.Consumer<RefiningCoreBlockEntity> visitor) {
        java.util.Set<RefiningCoreBlockEntity> cores = LOADED.get(level.m_46472_());
        if (cores == null) return;
        java.util.List<RefiningCoreBlockEntity> snapshot;
        synchronized (cores) {
            snapshot = new java.util.ArrayList<>(cores);
        }
        for (RefiningCoreBlockEntity core : snapshot) {
            if (!core.m_58901_() && level.m_46805_(core.m_58899_())) visitor.accept(core);
        }
    }

    public CoreAutomation automation() {
        return automation;
    }
}
