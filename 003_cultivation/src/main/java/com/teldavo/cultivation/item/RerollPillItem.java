/*
 * Shared logic for pills eaten over 32 ticks and settled on the server. Use checks the subclass
 * refusal and starts eating if there is none. When eating finishes, the server asks again before
 * applying, because the player's data may have changed in between. Subclasses supply refusal,
 * which runs on both sides, and apply, whose true result consumes one pill outside creative mode.
 * Static helpers send refusal feedback, build message components under one key prefix and play a
 * particle-and-sound burst.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 重置类丹药的公共基类。
 * 吞服（32 tick）完成后由服务端复验并结算：子类只需声明拒绝原因并实现结算效果。
 */
public abstract class RerollPillItem extends Item {
    /**
     * Prefix joined by message(); the key "rebirth.busy" becomes
     * "message.teldavo_cultivation.reroll_pill.rebirth.busy".
     */
    protected static final String MESSAGE = "message.teldavo_cultivation.reroll_pill.";

    /**
     * Key segment the tooltip uses to build the subclass's description, limit and cost keys.
     */
    private final String id;

    protected RerollPillItem(Item.Properties properties, String id) {
        super(properties);
        this.id = id;
    }

    /**
     * @return 拒绝使用时需要提示的消息；返回 null 表示可以使用。
     */
    @Nullable
    protected abstract Component refusal(Player player, CultivationData data);

    /**
     * 对通过服务端复验的玩家应用效果。
     *
     * @return 为 true 时（非创造模式）消耗一枚丹药
     */
    protected abstract boolean apply(ServerPlayer player, CultivationData data, ItemStack stack);

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        // Eating time in ticks; the finish method below runs only after the full duration.
        return 32;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Without capability data the use passes and eating never starts.
        if (data == null) {
            return InteractionResultHolder.m_19098_(held);
        }
        Component refusal = refusal(player, data);
        // Refusal is checked on both sides and both fail the use, so eating never begins. Only the
        // server sends the message and sets the cooldown.
        if (refusal != null) {
            if (player instanceof ServerPlayer serverPlayer) {
                refuseOnUse(serverPlayer, refusal);
            }
            return InteractionResultHolder.m_19100_(held);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // The client, and any user that is not a ServerPlayer, gets the stack back unchanged. All
        // settlement happens on the server.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return stack;
        }
        // Second check, because state can change during the 32 ticks of eating. This path sets no
        // cooldown, unlike refuseOnUse.
        Component refusal = refusal(player, data);
        if (refusal != null) {
            refuse(player, refusal);
            return stack;
        }
        // apply runs for creative players too; only consumption is skipped for them. A false
        // result keeps the pill.
        if (apply(player, data, stack) && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * 使用入口的拒绝：提示原因，并加一段较短的物品冷却，避免反复触发。
     */
    protected void refuseOnUse(ServerPlayer player, Component reason) {
        refuse(player, reason);
        // The 20-tick cooldown applies to this item, not to a single stack.
        player.m_36335_().m_41524_(this, 20);
    }

    /** 服务端拒绝使用时的反馈：动作栏提示 + 音效。 */
    protected static void refuse(ServerPlayer player, Component reason) {
        player.m_5661_(reason.m_6881_().m_130940_(ChatFormatting.YELLOW), true);
        player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    protected static MutableComponent message(String key, Object... args) {
        return Component.m_237110_(MESSAGE + key, args);
    }

    /** 视听反馈：粒子 + 音效。 */
    protected static void burst(ServerPlayer player, ParticleOptions particle, int count, SoundEvent sound, float volume, float pitch) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        double x = player.m_20185_();
        // Effects are centred at 55% of the player's height, so they appear around the body rather
        // than at the feet.
        double y = player.m_20186_() + player.m_20206_() * 0.55D;
        double z = player.m_20189_();
        serverLevel.m_8767_(particle, x, y, z, count, 0.45D, 0.75D, 0.45D, 0.03D);
        serverLevel.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // 词条前缀由子类传入的 id 决定。
        String base = "tooltip.teldavo_cultivation." + id;
        // Sections always appear in the order effect, usage, warning, obtain. The first three use
        // id-based keys, while the obtain line is shared by every pill.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(base)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(base + ".limit")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.warning");
        tooltip.add(TooltipUtils.warningLine(Component.m_237115_(base + ".cost")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.reroll_pill.obtain")));
    }
}
