package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class VoraciousGulp {
    /**
     * Persistent-data key holding the game time of the last gulp.
     */
    private static final String LAST = "TeldavoVoraciousGulpTick";
    private VoraciousGulp() {}

    public static boolean enabled(Player p) {
        return p != null && p.m_6084_() && !p.m_5833_() && CultivationCapability.get(p).map(d -> !d.isSoulState() && d.isSpellUsable(Spell.VORACIOUS_GULP)).orElse(false);
    }
    public static boolean supported(ItemStack stack) {
        return !stack.m_41619_() && (stack.m_41720_() instanceof PillItem || stack.m_41720_() instanceof LifespanPillItem || stack.m_41720_() instanceof RerollPillItem || stack.m_41720_() instanceof ProgressionPillItem);
    }
    // 立即食用；同一游戏刻只生效一次。不适用时返回 null
    public static InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
        // Returning null tells the caller to fall back to the normal timed eat.
        if (!enabled(p) || !supported(p.m_21120_(hand))) return null;
        ItemStack stack = p.m_21120_(hand);
        if (!level.f_46443_) {
            long now = level.m_46467_();
            // Only one gulp per game tick. A second call in the same tick does nothing but still
            // returns the holder.
            if (!p.getPersistentData().m_128441_(LAST) || p.getPersistentData().m_128454_(LAST) != now) {
                p.getPersistentData().m_128356_(LAST, now);
                // Finishes the use instantly. The returned stack replaces the held one, and the
                // inventory is marked changed.
                ItemStack result = stack.m_41671_(level, p);
                p.m_21008_(hand, result);
                p.m_150109_().m_6596_();
            }
        }
        return InteractionResultHolder.m_19092_(p.m_21120_(hand), level.f_46443_);
    }
}
