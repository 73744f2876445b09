/*
 * Defines a drinkable beast blood essence tied to one tier, which spends one of that tier's
 * limited doses from the player's cultivation data. Starting a drink is refused up front when the
 * tier's tolerance is used up, unless the player has the Hungry Ghost effect. The server-side
 * finish step checks the rules a second time. On success it applies the half-demon bloodline gain,
 * syncs the data to the client, and sends chat, sound and particle feedback. The tooltip shows the
 * same per-tier numbers from the rules classes, plus a remaining-dose count read from client-side
 * data when it exists.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BeastBloodEssenceItem extends Item {
    /** 喝用时长（1.6 秒）。 */
    private static final int USE_TICKS = 32;
    /**
     * Stored in canonical form, so every rules lookup, translation key and ordinal below uses the
     * normalised tier rather than the one passed in.
     */
    private final ItemTier tier;

    public BeastBloodEssenceItem(Item.Properties props, ItemTier tier) {
        super(props);
        if (tier == null) {
            throw new IllegalArgumentException("Beast blood essence needs a tier");
        }
        // The null check must run first, because canonicalTier is never reached with a null tier.
        this.tier = BloodEssenceRules.canonicalTier(tier);
    }

    public ItemTier tier() {
        return tier;
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(
            @NotNull Level level,
            @NotNull Player player,
            @NotNull InteractionHand hand
    ) {
        ItemStack stack = player.m_21120_(hand);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A player with no cultivation data skips this gate and always starts drinking. The Hungry
        // Ghost effect also lets a player drink past tolerance, and the finish step then decides
        // what happens.
        if (data != null
                && !BeastBloodEssenceRules.canConsume(data, tier)
                && !player.m_21023_(ModEffects.HUNGRY_GHOST.get())) {
            // The refusal message is sent only on the server. Both sides still return the fail
            // result, so the drink never starts.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                showToleranceMax(serverPlayer, stack);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // Starting the use here is what later leads to the finish step below, once the use
        // duration has passed.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(
            @NotNull ItemStack stack,
            @NotNull Level level,
            @NotNull LivingEntity user
    ) {
        // All state changes happen on the server for a real server player. Any other case hands
        // the stack back untouched and consumes nothing.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return stack;

        // Read before consume, because consume changes the dose count. For example, one dose left
        // gives true and the full reward. If consume succeeds with zero doses already left, the
        // dose still counts but reports 0 points and 0 years.
        boolean paysStats = BeastBloodEssenceRules.remainingDoses(data, tier) > 0;
        // When the rules refuse the dose, the Hungry Ghost handler gets a chance to take the item
        // instead. If it accepts, one item is used up with no rewards. If not, the player only
        // sees the tolerance message and keeps the stack.
        if (!BeastBloodEssenceRules.consume(data, tier)) {
            if (HungryGhostCurseHandler.suppress(player, tier.ordinal())) {
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                return stack;
            }
            showToleranceMax(player, stack);
            return stack;
        }

        // Runs after a successful consume, so the bloodline share only rises for a dose the rules
        // accepted.
        applyHalfDemonShare(player, data, level);
        int gainPoints = paysStats ? BeastBloodEssenceRules.attributePoints(tier) : 0;
        int gainYears = paysStats ? BeastBloodEssenceRules.lifespanYears(tier) : 0;
        // Read after consume, so the message shows the updated count. The literal 5 in the message
        // is the cap shown to the player.
        int doses = data.getEssenceDoses(tier.ordinal());
        // Synced before the messages, so the client already holds the new dose count when it
        // redraws the tooltip.
        CapabilityEvents.syncToClient(player);

        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.beast_essence.consumed",
                stack.m_41786_(), gainPoints, gainYears,
                doses, 5
        ).m_130940_(ChatFormatting.RED), false);
        player.m_5661_(Component.m_237110_(
                "tooltip.teldavo_cultivation.essence.beast_unlock_"
                        + BloodEssenceRules.rank(tier),
                BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).displayName()
        ).m_130940_(ChatFormatting.GOLD), true);

        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_11911_, SoundSource.PLAYERS, 0.7f, 0.8f);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123798_,
                    user.m_20185_(), user.m_20227_(0.6), user.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.02);
        }

        // Called on the success path as well, and its result is ignored. Here the item is always
        // used up below, whatever the handler returns.
        HungryGhostCurseHandler.suppress(player, tier.ordinal());
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }

    /**
     * Only half-demons are affected. A share that is already full gets a notice and stays
     * unchanged. Otherwise afterEssence computes the new share from race, current share and tier,
     * and the player sees the before and after percentages.
     */
    private void applyHalfDemonShare(ServerPlayer player, CultivationData data, Level level) {
        if (data.getRace() != Race.HALF_DEMON) return;
        double before = data.bloodlineShare();
        if (BloodlineShareRules.isFull(before)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.bloodline_share.full")
                    .m_130940_(ChatFormatting.GOLD), false);
            return;
        }

        double after = BloodlineShareRules.afterEssence(data.getRace(), before, tier);
        data.setBloodlineShare(after);
        // With no bloodline set, the message falls back to the generic half-demon name, and the
        // particles below fall back to the fire element's colour.
        Component lineage = data.getBloodline() == null
                ? Component.m_237115_("race.teldavo_cultivation.half_demon")
                : data.getBloodline().bloodlineName(data.getRealm());
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.bloodline_share.raised",
                lineage,
                BloodlineShareRules.percentText(before),
                BloodlineShareRules.percentText(after)
        ).m_130940_(ChatFormatting.LIGHT_PURPLE), false);

        if (level instanceof ServerLevel serverLevel) {
            QiElement element = data.getBloodline() == null
                    ? QiElement.FIRE
                    : data.getBloodline().element();
            serverLevel.m_8767_(new DustParticleOptions(
                            new Vector3f(element.r(), element.g(), element.b()), 1.4f),
                    player.m_20185_(), player.m_20227_(1.0), player.m_20189_(),
                    24, 0.45, 0.60, 0.45, 0.02);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The display name is built from the stack's age value (read through the human essence
        // helper) plus a per-tier name key.
        return Component.m_237110_("progression.teldavo_cultivation.blood_name",
                HumanBloodEssenceItem.age(stack),
                Component.m_237115_("item.teldavo_cultivation.beast_blood_essence_" + tier.id()));
    }

    @Override
    public void m_7373_(
            @NotNull ItemStack stack,
            @Nullable Level level,
            @NotNull List<Component> list,
            @NotNull TooltipFlag flag
    ) {
        list.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.essence.source_" + BloodEssenceRules.rank(tier)));

        TooltipUtils.addBlank(list);
        TooltipUtils.addSection(list, "tooltip.teldavo_cultivation.section.effect");
        list.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.essence.beast_unlock_"
                        + BloodEssenceRules.rank(tier),
                BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).displayName())));
        list.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.attributes",
                BeastBloodEssenceRules.attributePoints(tier))));
        list.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.lifespan",
                BeastBloodEssenceRules.lifespanYears(tier))));
        list.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.bloodline_share",
                BloodlineShareRules.essenceGainPercent(tier))));
        // The remaining-dose figure comes from live client data, not from the stack, so it changes
        // as the local player drinks.
        list.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.tolerance",
                liveRemainingDoses(), 5)));

        TooltipUtils.addBlank(list);
        list.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.beast_essence.hint")));
    }

    /**
     * DistExecutor runs the hook only on the physical client, so a dedicated server gets null here
     * and shows the full 5. Negative values are clamped, so -2 is shown as 0.
     */
    private int liveRemainingDoses() {
        Integer live = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientPillTooltipHooks.localBeastEssenceRemainingDoses(tier));
        return live == null
                ? 5
                : Math.max(0, live);
    }

    /**
     * Static because it needs only the player and the stack's name. Both the use-start gate and
     * the finish step share it.
     */
    private static void showToleranceMax(ServerPlayer player, ItemStack stack) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.beast_essence.tolerance_max",
                stack.m_41786_(), 5
        ).m_130940_(ChatFormatting.YELLOW), true);
    }
}
