package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefinementBlood;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningOutcomeProfile;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.technology.CoreAutomation;

import javax.annotation.Nullable;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The refining furnace's menu: the core's six input and six output slots and the player's
 * inventory. It is bound to the core's position; the refining itself is started by
 * ExecuteRefiningPacket against the recipe the inputs match.
 */
public class RefiningMenu extends AbstractContainerMenu {
    private static final int INPUTS = RefiningCoreBlockEntity.INPUT_SLOTS;
    private static final int IO_SIZE = RefiningCoreBlockEntity.CONTAINER_SIZE;
    /** The output slot; the auxiliary blood slots follow it up to MENU_IO. */
    private static final int OUTPUT = INPUTS;
    /** How many of the core's slots the menu shows (inputs, output, three auxiliary). */
    private static final int MENU_IO = 10;
    private static final int FURNACE_DATA_SLOTS = 8;

    private final Player player;
    private final BlockPos corePos;
    private final SimpleContainer io;
    /** Whether a finished refining starts again on its own while the inputs last (the screen's checkbox). */
    private boolean autoRetry;
    /** The core's pipeline automation (a blank one without a core, as on the client). */
    public final CoreAutomation automation;
    /** Whether the screen shows the automation panel and its filter slots (the client's view state). */
    public boolean automationPanel;
    /** Index of the first filter (ghost) slot: the furnace's and the player's slots come before it. */
    public final int automationStart;
    /** What the client last received through the furnace data slots (the server reads live values). */
    private final int[] syncedData = new int[FURNACE_DATA_SLOTS];
    /**
     * The furnace state the screen shows, synced through data slots: qi in two 16-bit halves,
     * crafting ticks, total ticks, the crafting flag, the player's refining-knowledge mask and the
     * repeat flag and the auto-retry flag. On the server every read comes from the core, the player and this menu.
     */
    private final ContainerData furnaceData = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (player == null || player.m_9236_() == null || player.m_9236_().f_46443_) return syncedData[index];
            RefiningCoreBlockEntity core = getBlockEntity();
            return switch (index) {
                case 0 -> core == null ? 0 : (int) (core.getCurrentQi() & 0xFFFF);
                case 1 -> core == null ? 0 : (int) ((core.getCurrentQi() >>> 16) & 0xFFFF);
                case 2 -> core == null ? 0 : core.getCraftingTicks();
                case 3 -> core == null ? 0 : core.getCraftingTotalTicks();
                case 4 -> core != null && core.isCrafting() ? 1 : 0;
                case 5 -> player instanceof ServerPlayer sp ? RefiningKnowledgeService.knownMask(sp) : 0;
                case 6 -> core != null && core.isRepeatRefinement() ? 1 : 0;
                case 7 -> autoRetry ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            syncedData[index] = value;
        }

        @Override
        public int m_6499_() {
            return FURNACE_DATA_SLOTS;
        }
    };

    public RefiningMenu(int containerId, Inventory inventory, BlockPos corePos) {
        super(ModMenuTypes.REFINING.get(), containerId);
        this.player = inventory.f_35978_;
        this.corePos = corePos;
        RefiningCoreBlockEntity core = coreAt(player.m_9236_(), corePos);
        // The client (or a missing core) gets an empty stand-in of the same size.
        this.io = core != null ? core.getIoContainer() : new SimpleContainer(IO_SIZE);
        // Menu slots 0..9 are the furnace's: the 3 x 2 input grid, the output (take only) and the
        // three auxiliary blood slots, where the refining screen draws them.
        for (int i = 0; i < INPUTS; i++) {
            m_38897_(new Slot(io, i, 100 + (i % 3) * 18, 32 + (i / 3) * 18));
        }
        m_38897_(new Slot(io, OUTPUT, 178, 41) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        for (int i = OUTPUT + 1; i < MENU_IO; i++) {
            m_38897_(new Slot(io, i, 100 + (i - OUTPUT - 1) * 18, 84) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return acceptsInput(m_150661_(), stack);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 98 + col * 18, 156 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 98 + col * 18, 216));
        }
        // The automation filters follow as ghost slots, shown only with the automation panel open.
        this.automation = core != null ? core.automation() : new CoreAutomation(null, RefiningCoreBlockEntity.AUTOMATION_FILTERS);
        this.automationStart = f_38839_.size();
        for (Slot ghost : automation.ghostSlots(() -> automationPanel)) {
            m_38897_(ghost);
        }
        m_38884_(automation.data());
        m_38884_(furnaceData);
    }

    /**
     * Whether the io slot takes the stack from outside: the inputs take anything, the auxiliary
     * slots 7..9 only blood essence, the output nothing.
     */
    public static boolean acceptsInput(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INPUTS) return true;
        return slot > OUTPUT && slot < MENU_IO && stack != null && RefinementMaterials.bloodPoints(stack) > 0;
    }

    @Nullable
    private static RefiningCoreBlockEntity coreAt(Level level, BlockPos pos) {
        return level != null && level.m_7702_(pos) instanceof RefiningCoreBlockEntity core ? core : null;
    }

    /** The core this menu is bound to, or null when it is gone. */
    @Nullable
    public RefiningCoreBlockEntity getBlockEntity() {
        return coreAt(player.m_9236_(), corePos);
    }

    public BlockPos getCorePos() {
        return corePos;
    }

    /** The furnace's slots: inputs 0..5, output 6, auxiliary blood 7..9. */
    public SimpleContainer getIoContainer() {
        return io;
    }

    /** The first loaded refining recipe whose ingredients the input slots hold, or null. */
    @Nullable
    public RefiningRecipe findRecipeByMaterials() {
        Level level = player.m_9236_();
        Container inputs = inputs();
        for (RefiningRecipe recipe : RefiningRecipes.all(level)) {
            if (recipe.m_5818_(inputs, level)) return recipe;
        }
        return null;
    }

    /** How many items of the recipe the inputs hold ingredients for (0 when not even one). */
    public int countPossibleItemsForRecipe(RefiningRecipe recipe) {
        if (recipe == null) return 0;
        int count = 0;
        while (count < 64 && recipe.planIngredientAllocation(io, count + 1, INPUTS) != null) {
            count++;
        }
        return count;
    }

    /**
     * True when the inputs hold a piece of equipment to be refined rather than the ingredients of
     * a recipe: no recipe matches and some input is refinable equipment.
     */
    public boolean isEquipmentRefinement() {
        if (findRecipeByMaterials() != null) return false;
        for (int i = 0; i < INPUTS; i++) {
            ItemStack stack = io.m_8020_(i);
            if (!stack.m_41619_() && RefinementData.eligible(stack)) return true;
        }
        return false;
    }

    public boolean isAutoRetryEnabled() {
        return furnaceData.m_6413_(7) != 0;
    }

    public void setAutoRetryEnabled(boolean enabled) {
        this.autoRetry = enabled;
    }

    /** The player's refining rank, or null without cultivation data. */
    @Nullable
    public RefiningRank getRefiningRank() {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data == null ? null : data.getRefiningRank();
    }

    /** The player's chance that a refined item comes out one tier higher. */
    public double getRefiningTierUpChance() {
        return TechniqueBonusHelper.refiningTierUpChance(player);
    }

    /** The tier chances this player has for the recipe. */
    public RefiningOutcomeProfile outcomeProfile(RefiningRecipe recipe) {
        return RefiningOutcomeProfile.forRecipe(recipe, getRefiningRank(), getRefiningTierUpChance());
    }

    private Container inputs() {
        SimpleContainer inputs = new SimpleContainer(INPUTS);
        for (int i = 0; i < INPUTS; i++) inputs.m_6836_(i, io.m_8020_(i));
        return inputs;
    }

    @Override
    public boolean m_6875_(Player viewer) {
        RefiningCoreBlockEntity core = getBlockEntity();
        return core != null && !core.m_58901_() && RefiningFurnaceStructure.isComplete(core.m_58904_(), corePos)
                && viewer.m_20275_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D) <= 64.0D;
    }

    /** Shift-click: furnace slots go to the player's inventory, the player's items go to the inputs. */
    @Override
    public ItemStack m_7648_(Player viewer, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        // Filter slots hold templates, not items: shift-click never moves them.
        if (index >= automationStart) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int playerEnd = automationStart;
        // Furnace slots empty into the player's inventory; from the inventory, blood essence goes
        // to the auxiliary slots first and everything else to the input grid.
        boolean moved = index < MENU_IO
                ? m_38903_(stack, MENU_IO, playerEnd, true)
                : RefinementMaterials.bloodPoints(stack) > 0
                        ? m_38903_(stack, OUTPUT + 1, MENU_IO, false) || m_38903_(stack, 0, INPUTS, false)
                        : m_38903_(stack, 0, INPUTS, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /**
     * An upgrade waiting for its stones: the grid holds one artifact that an upgrade recipe takes,
     * plus {@code present} of the {@code required} spirit stones the target tier costs.
     */
    public record PendingUpgrade(RefiningRecipe recipe, Item stone, int required, int present) {
        /** The stones still owed (never below 0). */
        public int deficit() {
            return Math.max(0, required - present);
        }
    }

    /**
     * The upgrade the grid points at, or null. Only a grid holding exactly one artifact (a single
     * item that is the source of an upgrade recipe) and otherwise only that upgrade's stones hints;
     * an empty grid, two artifacts, stones alone or any other ingredient give null.
     */
    @Nullable
    public static PendingUpgrade detectPendingUpgrade(List<RefiningRecipe> recipes, List<ItemStack> grid) {
        if (recipes == null || grid == null) return null;
        ItemStack artifact = ItemStack.f_41583_;
        RefiningRecipe match = null;
        for (ItemStack stack : grid) {
            if (stack == null || stack.m_41619_()) continue;
            RefiningRecipe recipe = upgradeFor(recipes, stack.m_41720_());
            if (recipe == null) continue;
            if (!artifact.m_41619_() || stack.m_41613_() != 1) return null;
            artifact = stack;
            match = recipe;
        }
        if (match == null) return null;
        Item stone = ArtifactUpgradeRegistry.stoneForTarget(match.upgradeTargetTier());
        int present = 0;
        for (ItemStack stack : grid) {
            if (stack == null || stack.m_41619_() || stack == artifact) continue;
            if (stack.m_41720_() != stone) return null;
            present += stack.m_41613_();
        }
        return new PendingUpgrade(match, stone, ArtifactUpgradeRegistry.stoneCostForTarget(match.upgradeTargetTier()), present);
    }

    @Nullable
    private static RefiningRecipe upgradeFor(List<RefiningRecipe> recipes, Item item) {
        for (RefiningRecipe recipe : recipes) {
            if (recipe.isUpgradeRecipe() && recipe.upgradeSourceItem() == item) return recipe;
        }
        return null;
    }

    /** The core's qi, as the screen shows it. */
    public long getCurrentQi() {
        return (furnaceData.m_6413_(0) & 0xFFFFL) | ((furnaceData.m_6413_(1) & 0xFFFFL) << 16);
    }

    public long getMaxQi() {
        return RefiningCoreBlockEntity.MAX_QI;
    }

    public boolean isCrafting() {
        return furnaceData.m_6413_(4) != 0;
    }

    public int getCraftingTicks() {
        return furnaceData.m_6413_(2);
    }

    public int getCraftingTotalTicks() {
        return furnaceData.m_6413_(3);
    }

    /** Every loaded refining recipe, in load order. */
    public List<RefiningRecipe> getAllRecipes() {
        return RefiningRecipes.all(player.m_9236_());
    }

    /** Whether the player's refining rank is high enough for the recipe. */
    public boolean canUseRecipeAtCurrentRank(RefiningRecipe recipe) {
        RefiningRank rank = getRefiningRank();
        return recipe != null && rank != null && recipe.canRefineAtRank(rank);
    }

    /** Whether the player (or their sect) holds the knowledge the recipe needs, from the synced mask. */
    public boolean hasKnowledgeForRecipe(RefiningRecipe recipe) {
        return RefiningKnowledgeService.maskAllows(furnaceData.m_6413_(5), recipe);
    }

    /** Rank and knowledge both allow the recipe. */
    public boolean canUseRecipeAtCurrentProfile(RefiningRecipe recipe) {
        return canUseRecipeAtCurrentRank(recipe) && hasKnowledgeForRecipe(recipe);
    }

    /** Tier chances can be shown: the player has a refining rank. */
    public boolean hasOutcomeProfile() {
        return getRefiningRank() != null;
    }

    /** The upgrade the input slots point at, or null (see {@link #detectPendingUpgrade}). */
    @Nullable
    public PendingUpgrade pendingUpgrade() {
        List<ItemStack> grid = new java.util.ArrayList<>(INPUTS);
        for (int i = 0; i < INPUTS; i++) grid.add(io.m_8020_(i));
        return detectPendingUpgrade(getAllRecipes(), grid);
    }

    /** The single piece of gear in the inputs that equipment refinement works on (the slot's own stack), or EMPTY. */
    public ItemStack refinementTarget() {
        return RefinementPlan.findTarget(io, INPUTS);
    }

    /** The equipment refinement the inputs make up (gear, material, blood), or null. */
    @Nullable
    public RefinementPlan refinementPlan() {
        return RefinementPlan.parse(io, INPUTS);
    }

    /** In equipment refinement the screen's checkbox is the repeat setting instead of auto-retry. */
    public boolean showsRefinementRepeat() {
        return isEquipmentRefinement();
    }

    public boolean isRepeatRefinementEnabled() {
        return furnaceData.m_6413_(6) != 0;
    }

    /**
     * The furnace buttons: 11 stores the inputs' blood essence on the target gear, 12 takes the
     * gear's stored blood back into the player's inventory, 13 starts the equipment refinement,
     * 14 and 15 turn the core's repeat refinement on and off.
     */
    @Override
    public boolean m_6366_(Player viewer, int id) {
        switch (id) {
            case 11 -> {
                ItemStack target = refinementTarget();
                return !target.m_41619_() && RefinementBlood.deposit(target, io, INPUTS) > 0L;
            }
            case 12 -> {
                ItemStack target = refinementTarget();
                return !target.m_41619_() && RefinementBlood.withdraw(target, viewer) > 0L;
            }
            case 13 -> {
                RefiningCoreBlockEntity core = getBlockEntity();
                return core != null && !viewer.m_9236_().f_46443_ && m_6875_(viewer)
                        && core.tryStartEquipmentRefinement(viewer.m_20148_(), viewer.m_217043_()::m_188500_)
                        == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS;
            }
            case CoreAutomation.TOGGLE -> {
                return automation.toggle(viewer);
            }
            case 14, 15 -> {
                RefiningCoreBlockEntity core = getBlockEntity();
                if (core == null || viewer.m_9236_().f_46443_) return false;
                core.setRepeatRefinement(id == 14, viewer.m_20148_());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** A click on a filter slot configures the automation; every other click is the usual one. */
    @Override
    public void m_150399_(int slotIndex, int button, ClickType type, Player viewer) {
        if (automation.click(this, automationStart, slotIndex, button, type, viewer)) {
            return;
        }
        super.m_150399_(slotIndex, button, type, viewer);
    }
}
