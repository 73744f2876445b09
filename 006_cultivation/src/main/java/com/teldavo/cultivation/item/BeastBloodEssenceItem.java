/*
 * Implements a drinkable beast blood essence of one tier. m_7203_ checks the player's cultivation
 * data against the tier's dose rules before use begins. m_5922_ then spends a dose on the server,
 * applies the gains and reports them. m_7203_ first defers to VoraciousGulp, and m_5922_ repeats
 * the dose check through BeastBloodEssenceRules.consume, so a refused dose leaves the stack
 * untouched. Half-demon players also get their bloodline share raised through applyHalfDemonShare.
 * The display name and tooltip read the stack's age through HumanBloodEssenceItem.age and, on the
 * client, the local player's remaining doses.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Locale;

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
    /**
     * Fixed use length in ticks, returned by m_8105_ for every stack regardless of tier or age.
     */
    private static final int USE_TICKS = 32;

    /**
     * Holds the canonical form of the constructor's tier, so tier() can differ from the argument
     * passed in.
     */
    private final ItemTier tier;

    public BeastBloodEssenceItem(Properties props, ItemTier tier) {
        super(props);
        // Null is rejected here, before canonicalTier is called, so an item can never exist
        // without a tier.
        if (tier == null) throw new IllegalArgumentException("Beast blood essence needs a tier");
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
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
            @NotNull Player player, @NotNull InteractionHand hand) {
        // A non-null result from VoraciousGulp ends the use at once and skips the dose check
        // below.
        InteractionResultHolder<ItemStack> voracious = VoraciousGulp.use(level, player, hand);
        if (voracious != null) return voracious;
        ItemStack stack = player.m_21120_(hand);
        // Missing cultivation data does not block the start of use; m_5922_ later returns the
        // stack unchanged if the data is still absent.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && !BeastBloodEssenceRules.canConsume(data, tier)) {
            // The wrong-race message goes only to a server player whose race is barred outright;
            // other refusals from canConsume fail with no message.
            if (!level.f_46443_ && player instanceof ServerPlayer sp
                    && !BloodEssenceRules.raceCanConsume(data.getRace(), false)) {
                sp.m_5661_(Component.m_237115_("message.teldavo_cultivation.essence.wrong_race"),
                        true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
            @NotNull LivingEntity user) {
        // The client and any non-player user get the stack back unchanged, so nothing is spent or
        // granted there.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return stack;
        // Sampled before consume so the message reflects the dose state before this drink; when no
        // doses remained, the drink still proceeds but attributes and years are reported as 0.
        boolean firstTolerance = BeastBloodEssenceRules.remainingDoses(data, tier) > 0;
        // consume is the deciding check on the server; if it refuses, no gain, sync, effect or
        // item use follows.
        if (!BeastBloodEssenceRules.consume(data, tier)) {
            return stack;
        }
        // Bloodline share is raised before the cultivation grant; it returns early for anyone who
        // is not a half-demon.
        applyHalfDemonShare(player, data, level);

        // The cultivation gained depends on the stack's age through grantAgeCultivation, and the
        // returned amount is shown in the cultivation message below.
        long cultivationGain = BloodEssenceRules.grantAgeCultivation(data, stack);
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.essence.chance",
                BloodEssenceRules.chanceBonus(BloodEssenceRules.rank(tier),
                        data.getCultivationDifficulty()),
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.displayTotal(data))), false);
        // Example: with 2 doses left before drinking, attrs and years take the tier's full values;
        // with 0 left, both stay 0 even though the dose count still rises.
        int attrs = firstTolerance ? BeastBloodEssenceRules.attributePoints(tier) : 0;
        int years = firstTolerance ? BeastBloodEssenceRules.lifespanYears(tier) : 0;
        int doses = data.getEssenceDoses(tier.ordinal());
        // Sent once after consume, the bloodline share change and the cultivation grant have all
        // altered the data.
        CapabilityEvents.syncToClient(player);

        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.essence.cultivation", cultivationGain), false);
        // The literal 5 is the dose maximum shown to the player, the same figure used by
        // liveRemainingDoses and the tooltip.
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.beast_essence.consumed", stack.m_41786_(),
                attrs, years, doses, 5)
                .m_130940_(net.minecraft.ChatFormatting.RED), false);
        player.m_5661_(Component.m_237110_(
                "tooltip.teldavo_cultivation.essence.beast_unlock_" + BloodEssenceRules.rank(tier),
                BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).displayName())
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);

        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_11911_, SoundSource.PLAYERS, 0.7f, 0.8f);
        if (level instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123798_, user.m_20185_(), user.m_20227_(0.6),
                    user.m_20189_(), 12, 0.3, 0.4, 0.3, 0.02);
        }
        // The curse suppression is keyed by the tier's ordinal, the same index used for
        // getEssenceDoses above.
        HungryGhostCurseHandler.suppress(player, tier.ordinal());
        // The item is removed only at the very end, unless the player's f_35937_ ability flag is
        // set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }

    /**
     * Raises a half-demon's bloodline share by the tier's amount, then announces the change with a
     * message, coloured dust and a sound.
     */
    private void applyHalfDemonShare(ServerPlayer player, CultivationData data, Level level) {
        if (data.getRace() != Race.HALF_DEMON) return;
        double before = data.bloodlineShare();
        // At a full share the player only gets a message; the share is not written, and no
        // particles or sound play.
        if (BloodlineShareRules.isFull(before)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.bloodline_share.full")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
            return;
        }
        double after = BloodlineShareRules.afterEssence(data.getRace(), before, tier);
        data.setBloodlineShare(after);
        // Without a bloodline, the generic half-demon race name stands in for the bloodline name.
        Component bloodline = data.getBloodline() == null
                ? Component.m_237115_("race.teldavo_cultivation.half_demon")
                : data.getBloodline().bloodlineName(data.getRealm());
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.bloodline_share.raised", bloodline,
                BloodlineShareRules.percentText(before), BloodlineShareRules.percentText(after))
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
        if (level instanceof ServerLevel server) {
            // The dust colour comes from the bloodline's element, or from FIRE when there is no
            // bloodline.
            QiElement element = data.getBloodline() == null ? QiElement.FIRE
                    : data.getBloodline().element();
            server.m_8767_(new DustParticleOptions(new org.joml.Vector3f(
                            element.r(), element.g(), element.b()), 1.4f),
                    player.m_20185_(), player.m_20227_(1.0), player.m_20189_(),
                    24, 0.45, 0.6, 0.45, 0.02);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // Combines the stack's age with the tier-specific item name, so essences of one tier but
        // different ages show different names.
        return Component.m_237110_("progression.teldavo_cultivation.blood_name",
                HumanBloodEssenceItem.age(stack),
                Component.m_237115_("item.teldavo_cultivation.beast_blood_essence_" + tier.id()));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.essence.source_" + BloodEssenceRules.rank(tier)));
        // Tier rank drives the source line, chance tooltip and unlock line alike, so every tier
        // shares one set of keys suffixed by rank.
        tooltip.add(BloodEssenceRules.chanceTooltip(BloodEssenceRules.rank(tier)));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.chance_limit"));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.beast_consumers"));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.essence.cultivation",
                HumanBloodEssenceItem.age(stack)));
        TooltipUtils.addBlank(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.essence.beast_unlock_"
                        + BloodEssenceRules.rank(tier),
                BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).displayName())));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.attributes",
                BeastBloodEssenceRules.attributePoints(tier))));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.lifespan",
                BeastBloodEssenceRules.lifespanYears(tier))));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.bloodline_share",
                BloodlineShareRules.essenceGainPercent(tier))));
        // Remaining doses come from the local player on the client, so the tolerance line can
        // differ between players for the same stack.
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.tolerance", liveRemainingDoses(),
                5)));

        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.beast_essence.hint")));
    }

    /**
     * Remaining doses of the local player, read only on the client; elsewhere the full
     * count of five is shown.
     */
    private int liveRemainingDoses() {
        Integer remaining = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () ->
                ClientPillTooltipHooks.localBeastEssenceRemainingDoses(tier));
        // A null result, as off the client, shows 5, and a negative count is clamped to 0.
        return remaining == null ? 5 : Math.max(0, remaining);
    }

    private static void showToleranceMax(ServerPlayer player, ItemStack stack) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.beast_essence.tolerance_max",
                stack.m_41786_(), 5)
                .m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
    }
}
