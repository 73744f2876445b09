/*
 * Advances the user's qi layer by one when a dose is finished. m_7203_ refuses at once on the
 * server if the dose can't be taken. Otherwise it takes an instant result from VoraciousGulp.use,
 * or starts a timed use. m_5922_ runs the same checks again on the server, advances the layer and
 * shrinks the stack. It then syncs the data to the client, reports the new layer and plays a
 * sound. The public instance hooks and textStem let a subclass swap the gate, the effect and every
 * message and tooltip key.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * 永固丹：服用后推进一层练气。
 */
public class EternalQiPillItem extends Item {

    public EternalQiPillItem(Properties properties) {
        super(properties);
    }

    /** 效果门禁：练气境、未达层数上限、非魂体、非渡劫、无待播突破动画。 */
    public static boolean canApply(CultivationData data) {
        // A null data yields false, so a capability lookup's orElse(null) can be passed straight
        // in. The layer must be strictly below 92233720368547758L, so a layer equal to that value
        // is refused.
        return data != null
                && data.getRealm() == Realm.QI_REFINING
                && data.getQiLayer() < 92233720368547758L
                && !data.isSoulState()
                && !data.isInTribulation()
                && !BreakthroughAnimationHandler.pending(data);
    }

    /** 成功推进 Layer 后返回 {@code true}。 */
    public static boolean apply(CultivationData data) {
        // The gate is checked here too, so a direct caller can't advance the layer while any
        // condition fails.
        if (!canApply(data)) {
            return false;
        }
        data.advanceQiLayer();
        return true;
    }

    /**
     * Static twin of canConsumeDose. It calls the static canApply, so a subclass override of
     * canApplyDose does not change its result.
     */
    public static boolean canConsume(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !TimeStasisHandler.isEntityStopped(player)
                && canApply(CultivationCapability.get(player).orElse(null));
    }

    /**
     * Forms the middle of every message and tooltip key. Here the refusal key becomes
     * "message.teldavo_cultivation.eternal_qi_pill.refused".
     */
    protected String textStem() {
        return "eternal_qi_pill";
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only a ServerPlayer is checked, so on the client this falls through to the instant path
        // or the timed use.
        if (player instanceof ServerPlayer sp && !canConsumeDose(sp)) {
            sp.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation." + textStem() + ".refused"), true);
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        // A non-null holder from VoraciousGulp.use is returned as is, and the timed use is never
        // started.
        InteractionResultHolder<ItemStack> instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) {
            return instant;
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The conditions are checked again when the use finishes, not only when it starts. A
        // failed check returns the stack untouched.
        if (!level.f_46443_
                && !stack.m_41619_()
                && entity instanceof ServerPlayer player
                && canConsumeDose(player)) {
            // orElseThrow can't throw here: canConsumeDose has already required non-null data
            // through canApply.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // If the effect fails, nothing is consumed and no message or sound follows.
            if (!applyDose(data)) {
                return stack;
            }
            // The stack shrinks by one only while the f_35937_ flag of m_150110_() is unset.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            // The sync runs after the advance, and the success text reads getQiLayer() afterwards,
            // so both show the new layer.
            CapabilityEvents.syncToClient(player);
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation." + textStem() + ".success",
                    QiLayerText.number(data.getQiLayer())), false);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11912_,
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            return stack;
        }
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> lines, TooltipFlag flag) {
        BreakthroughPillTooltip.append(
                stack, level, lines,
                Component.m_237115_("tooltip.teldavo_cultivation."
                        + textStem() + ".effect"),
                false, true);
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation."
                + textStem() + ".limit").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation."
                + textStem() + ".sources").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Instance hooks that by default forward to the static gate and effect. canConsumeDose routes
     * through canApplyDose so that an override takes effect.
     */
    public boolean canApplyDose(CultivationData data) {
        return canApply(data);
    }

    public boolean applyDose(CultivationData data) {
        return apply(data);
    }

    public boolean canConsumeDose(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !TimeStasisHandler.isEntityStopped(player)
                && canApplyDose(CultivationCapability.get(player).orElse(null));
    }
}
