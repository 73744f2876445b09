/*
 * A pill that replaces the holder's innate origin with one drawn at random from the origins
 * selectable for their race. In advance mode the draw is limited to the next higher grade. Use
 * starts a 32-tick eating animation, unless the server player's data fails canApply or time stasis
 * holds them. Finishing re-checks those conditions and applies the draw. It then consumes one pill
 * outside creative mode, refreshes origin attributes, syncs data to the client and reports the new
 * origin in the action bar.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.InnateOriginHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * 出身丹：重掷先天出身，或晋升到更高品阶的出身。
 */
public final class OriginPillItem extends Item {
    /**
     * True for the advancing variant and false for a reroll over the whole race pool. It also
     * picks the tooltip key.
     */
    private final boolean advance;

    public OriginPillItem(Properties properties, boolean advance) {
        super(properties);
        this.advance = advance;
    }

    /**
     * Shared gate for use and finish: null data, soul state, tribulation or a pending breakthrough
     * animation all block the pill.
     */
    public static boolean canApply(CultivationData data) {
        return data != null && !data.isSoulState() && !data.isInTribulation()
                && !BreakthroughAnimationHandler.pending(data);
    }

    public List<InnateOrigin> choices(CultivationData data) {
        // In reroll mode the whole pool is returned, including the current origin, so a reroll can
        // land on the same origin.
        List<InnateOrigin> pool = InnateOrigin.selectableFor(data.getRace());
        if (!advance) return pool;
        int current = data.getInnateOrigin().grade();
        /* 取高于当前的最低品阶；若无更高品阶，取池中最高品阶。 */
        int grade = pool.stream().mapToInt(InnateOrigin::grade).filter(g -> g > current).min()
                .orElseGet(() -> pool.stream().mapToInt(InnateOrigin::grade).max().orElse(current));
        // Example: with pool grades 1, 2 and 3 and current grade 2, grade 3 is kept. With current
        // grade 3 nothing is higher, so the maximum, 3, is redrawn.
        List<InnateOrigin> next = pool.stream().filter(o -> o.grade() == grade).toList();
        /* 同品阶有多个选项时排除当前出身，保证结果有变化。 */
        if (next.size() > 1) { next = next.stream().filter(o -> o != data.getInnateOrigin()).toList(); }
        // If the current origin is the only entry at the chosen grade it stays in the list, so the
        // result can be the same origin.
        return next;
    }

    public boolean apply(CultivationData data, RandomSource random) {
        // choices() is reached only after canApply, so data is non-null there.
        if (!canApply(data)) { return false; }
        List<InnateOrigin> choices = choices(data);
        // nextInt over the list size gives each choice equal odds.
        data.setInnateOrigin(choices.get(random.m_188503_(choices.size())));
        return true;
    }

    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only a server player is checked; CultivationCapability may yield null, which canApply
        // rejects. On the client, use always starts.
        if (player instanceof ServerPlayer sp && (!canApply(CultivationCapability.get(sp).orElse(null))
                || TimeStasisHandler.isEntityStopped(sp))) {
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        // startUsingItem begins the 32-tick EAT use. When it completes, the finish method below
        // runs.
        player.m_6672_(hand); return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The conditions are checked again at finish, because state can change during the 32 ticks
        // of use.
        if (stack.m_41619_() || !(entity instanceof ServerPlayer player)
                || TimeStasisHandler.isEntityStopped(player)) { return stack; }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (!apply(data, player.m_217043_())) { return stack; }
        // Creative players keep the pill.
        if (!player.m_150110_().f_35937_) { stack.m_41774_(1); }
        // Attributes are refreshed and data is synced only after the origin has changed, so both
        // reflect the new origin.
        InnateOriginHandler.refreshAttributes(player);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.origin_pill",
                data.getInnateOrigin().displayName()), true);
        return stack;
    }
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // The advance flag chooses between the advance and reroll description keys.
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.origin_pill." + (advance ? "advance" : "reroll")));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.origin_pill.pool")
                .m_130940_(ChatFormatting.GRAY));
    }
}
