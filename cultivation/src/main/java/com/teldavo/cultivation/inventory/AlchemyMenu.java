package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutcomeProfile;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.registry.ModMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The alchemy furnace's menu: the core's six ingredient slots, six pill output slots and the
 * catalyst slot, and the player's inventory. It is bound to the core's position; brewing is
 * started by ExecuteAlchemyPacket against the recipe the ingredients match.
 */
public class AlchemyMenu extends AbstractContainerMenu {
    private static final int INPUTS = AlchemyCoreBlockEntity.INPUT_SLOTS;
    private static final int CATALYST = AlchemyCoreBlockEntity.CATALYST_SLOT;
    private static final int IO_SIZE = AlchemyCoreBlockEntity.CONTAINER_SIZE;

    private final Player player;
    private final BlockPos corePos;
    private final SimpleContainer io;
    /** The core's pipeline automation (a blank one without a core). */
    public final com.teldavo.cultivation.technology.CoreAutomation automation;
    /** Whether the screen shows the automation panel and its filter slots (the client's view state). */
    public boolean automationPanel;
    /** Index of the first filter (ghost) slot: the furnace's and the player's slots come before it. */
    public final int automationStart;

    public AlchemyMenu(int containerId, Inventory inventory, BlockPos corePos) {
        super(ModMenuTypes.ALCHEMY.get(), containerId);
        this.player = inventory.f_35978_;
        this.corePos = corePos;
        AlchemyCoreBlockEntity core = coreAt(player.m_9236_(), corePos);
        // The client (or a missing core) gets an empty stand-in of the same size.
        this.io = core != null ? core.getIoContainer() : new SimpleContainer(IO_SIZE);
        for (int i = 0; i < INPUTS; i++) {
            m_38897_(new Slot(io, i, 30 + (i % 3) * 18, 17 + (i / 3) * 18));
        }
        for (int i = INPUTS; i < CATALYST; i++) {
            int n = i - INPUTS;
            m_38897_(new Slot(io, i, 116 + (n % 3) * 18, 17 + (n / 3) * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false;
                }
            });
        }
        m_38897_(new Slot(io, CATALYST, 88, 62) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return AlchemyCatalystRules.INSTANCE.isCatalyst(stack);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        // The automation filters follow as ghost slots, shown only with the automation panel open.
        this.automation = core != null ? core.automation() : new com.teldavo.cultivation.technology.CoreAutomation(null, IO_SIZE);
        this.automationStart = f_38839_.size();
        for (Slot ghost : automation.ghostSlots(() -> automationPanel)) {
            m_38897_(ghost);
        }
        m_38884_(automation.data());
    }

    /** Whether the io slot takes the stack from outside: inputs take anything, the catalyst slot only catalysts, outputs nothing. */
    public static boolean acceptsInput(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INPUTS) return true;
        return slot == CATALYST && AlchemyCatalystRules.INSTANCE.isCatalyst(stack);
    }

    @Nullable
    private static AlchemyCoreBlockEntity coreAt(Level level, BlockPos pos) {
        return level != null && level.m_7702_(pos) instanceof AlchemyCoreBlockEntity core ? core : null;
    }

    /** The core this menu is bound to, or null when it is gone. */
    @Nullable
    public AlchemyCoreBlockEntity getBlockEntity() {
        return coreAt(player.m_9236_(), corePos);
    }

    public BlockPos getCorePos() {
        return corePos;
    }

    /** The furnace's slots: ingredients 0..5, pills 6..11, the catalyst 12. */
    public SimpleContainer getIoContainer() {
        return io;
    }

    public ItemStack getCatalystStack() {
        return io.m_8020_(CATALYST);
    }

    /** The first loaded alchemy recipe whose ingredients the ingredient slots hold, or null. */
    @Nullable
    public AlchemyRecipe findRecipeByMaterials() {
        Level level = player.m_9236_();
        Container inputs = inputs();
        for (AlchemyRecipe recipe : AlchemyRecipes.all(level)) {
            if (recipe.m_5818_(inputs, level)) return recipe;
        }
        return null;
    }

    /** The player's own chance that a pill comes out one tier higher, before the catalyst. */
    private double baseTierUpChance() {
        return TechniqueBonusHelper.alchemyTierUpChance(player);
    }

    /** How much the catalyst in its slot adds to the player's tier-up chance. */
    public double serverCatalystMarginalChance() {
        return AlchemyCatalystRules.INSTANCE.marginalTierUpChance(baseTierUpChance(), getCatalystStack());
    }

    /** The pill tier chances this player has for the recipe, with the catalyst in its slot. */
    public AlchemyOutcomeProfile outcomeProfile(AlchemyRecipe recipe) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        double tierUp = AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(baseTierUpChance(), getCatalystStack());
        return AlchemyOutcomeProfile.forRecipe(recipe, data == null ? null : data.getAlchemyRank(), tierUp, 0.0D);
    }

    private Container inputs() {
        SimpleContainer inputs = new SimpleContainer(INPUTS);
        for (int i = 0; i < INPUTS; i++) inputs.m_6836_(i, io.m_8020_(i));
        return inputs;
    }

    @Override
    public boolean m_6875_(Player viewer) {
        AlchemyCoreBlockEntity core = getBlockEntity();
        return core != null && !core.m_58901_() && AlchemyFurnaceStructure.isComplete(core.m_58904_(), corePos)
                && viewer.m_20275_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D) <= 64.0D;
    }

    /** Shift-click: furnace slots go to the player's inventory; the player's catalysts go to the catalyst slot, other items to the inputs. */
    @Override
    public ItemStack m_7648_(Player viewer, int index) {
        // Filter slots hold templates, not items: shift-click never moves them.
        if (index >= automationStart) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index < IO_SIZE) {
            moved = m_38903_(stack, IO_SIZE, automationStart, true);
        } else {
            // A catalyst only ever goes to the catalyst slot; what does not fit there stays put.
            moved = AlchemyCatalystRules.INSTANCE.isCatalyst(stack)
                    ? m_38903_(stack, CATALYST, CATALYST + 1, false)
                    : m_38903_(stack, 0, INPUTS, false);
        }
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /** Menu button {@code CoreAutomation.TOGGLE} turns the core's pipeline automation on or off; the presser becomes its operator. */
    @Override
    public boolean m_6366_(Player viewer, int id) {
        AlchemyCoreBlockEntity core = getBlockEntity();
        return id == com.teldavo.cultivation.technology.CoreAutomation.TOGGLE && core != null && m_6875_(viewer)
                && core.automation().toggle(viewer);
    }

    /** A click on a filter slot configures the automation; every other click is the usual one. */
    @Override
    public void m_150399_(int slotIndex, int button, net.minecraft.world.inventory.ClickType type, Player viewer) {
        if (automation.click(this, automationStart, slotIndex, button, type, viewer)) {
            return;
        }
        super.m_150399_(slotIndex, button, type, viewer);
    }
}
