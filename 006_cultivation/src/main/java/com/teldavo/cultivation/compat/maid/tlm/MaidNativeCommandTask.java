/*
 * Defines the TLM idle-derived task entries that stand for maid command orders, one fixed instance
 * per order held in TASKS since the constructor is private. Each instance carries its order, a
 * unique id built from the order name, and an icon chosen by order.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Native TLM task entries, one per maid command order. */
public final class MaidNativeCommandTask extends TaskIdle {
    /**
     * Five fixed instances, one for each listed order; order() lets callers map a task back to its
     * order.
     */
    public static final List<MaidNativeCommandTask> TASKS = List.of(
            new MaidNativeCommandTask(MaidCommands.Order.FOLLOW),
            new MaidNativeCommandTask(MaidCommands.Order.STAY),
            new MaidNativeCommandTask(MaidCommands.Order.PATROL),
            new MaidNativeCommandTask(MaidCommands.Order.MEDITATE),
            new MaidNativeCommandTask(MaidCommands.Order.RAMPAGE)
    );
    private final MaidCommands.Order order;
    private final ResourceLocation id;

    private MaidNativeCommandTask(MaidCommands.Order order) {
        this.order = order;
        // For example MEDITATE gives teldavo_cultivation:maid_meditate. Locale.ROOT keeps the
        // lowercase id the same under any default locale.
        this.id = new ResourceLocation("teldavo_cultivation", "maid_" + order.name().toLowerCase(Locale.ROOT));
    }

    public MaidCommands.Order order() { return order; }
    @Override public ResourceLocation getUid() { return id; }

    @Override
    public ItemStack getIcon() {
        // FOLLOW and any order not listed here fall to the banner icon.
        return switch (order) {
            case RAMPAGE -> Items.f_42393_.m_7968_();
            case MEDITATE -> ModItems.QI_GATHERING_PILL.get().m_7968_();
            case STAY -> Items.f_42740_.m_7968_();
            case PATROL -> Items.f_42522_.m_7968_();
            default -> ModItems.MAID_COMMAND_BANNER.get().m_7968_();
        };
    }

    /**
     * All three hooks return false for every maid and order: the task is never hidden, and the
     * look-and-random-walk and panic hooks are switched off.
     */
    @Override public boolean isHidden(EntityMaid maid) { return false; }
    @Override public boolean enableLookAndRandomWalk(EntityMaid maid) { return false; }
    @Override public boolean enablePanic(EntityMaid maid) { return false; }
}
