/*
 * Defines a drinkable beast blood essence bound to one canonical tier. A right-click starts the
 * drink only if the player has no cultivation data or BeastBloodEssenceRules allows this tier.
 * When the drink ends on the server, it records a dose and raises a half-demon's bloodline share.
 * It then grants cultivation based on age, pays attribute points and lifespan only if doses
 * remained, syncs to the client, sends feedback, plays effects, suppresses the hungry ghost curse
 * and shrinks the stack. The name and tooltip read the stack's age through HumanBloodEssenceItem
 * and, on the client, the local player's remaining doses.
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

/**
 * 兽血精华：右键饮用，按层级提升对应境界的突破几率；每层最多吸收 5 份。
 */
public class BeastBloodEssenceItem extends Item {

    /** 饮用时长：32 tick。 */
    private static final int USE_TICKS = 32;

    /**
     * The canonical form of the constructor's tier; every rules call, translation key and dose
     * index (its ordinal) in this class uses this value.
     */
    private final ItemTier tier;

    public BeastBloodEssenceItem(Properties properties, ItemTier tier) {
        super(properties);
        // A null tier fails here; canonicalTier may then map the given tier to another, so tier()
        // can differ from the argument.
        if (tier == null) {
            throw new IllegalArgumentException("Beast blood essence needs a tier");
        }
        this.tier = BloodEssenceRules.canonicalTier(tier);
    }

    public ItemTier tier() {
        return tier;
    }

    @Override
    public int m_8105_(final @NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(final @NotNull ItemStack stack) {
        return UseAnim.DRINK;
    }

    /**
     * The drink starts when the player has no data or can still consume this tier; a player with
     * no data gains nothing, because the finish step returns early on missing data. Otherwise the
     * use is refused, and the wrong-race notice goes out only on the server side when
     * raceCanConsume fails; any other refusal stays silent.
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(final @NotNull Level level, final @NotNull Player player, final @NotNull InteractionHand hand) {
        final ItemStack held = player.m_21120_(hand);
        final CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || BeastBloodEssenceRules.canConsume(data, tier)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(held);
        }
        if (!level.f_46443_ && player instanceof ServerPlayer sp && !BloodEssenceRules.raceCanConsume(data.getRace(), false)) {
            sp.m_5661_(Component.m_237115_("message.teldavo_cultivation.essence.wrong_race"), true);
        }
        return InteractionResultHolder.m_19100_(held);
    }

    /**
     * Only a ServerPlayer with data goes past the first checks; client-side calls and other
     * entities get the stack back untouched, so effects and the shrink happen once.
     */
    @Override
    public @NotNull ItemStack m_5922_(final @NotNull ItemStack stack, final @NotNull Level level, final @NotNull LivingEntity user) {
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        final CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return stack;
        }
        // 只有尚有剩余份数时才给属性点与寿元
        final boolean paysStats = BeastBloodEssenceRules.remainingDoses(data, tier) > 0;
        // A refused consume ends here, with no share change, cultivation, messages or shrink.
        if (!BeastBloodEssenceRules.consume(data, tier)) {
            return stack;
        }
        // This runs after the dose is recorded and before the sync, so the new share is part of
        // the update sent to the client.
        applyHalfDemonShare(player, data, level);
        // The gain is kept for the cultivation message; the chance text that follows reads
        // BreakthroughChance.total after this dose and grant.
        final long cultivationGain = BloodEssenceRules.grantAgeCultivation(data, stack);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.chance",
                        BloodEssenceRules.chanceBonus(BloodEssenceRules.rank(tier), data.getCultivationDifficulty()),
                        String.format(Locale.ROOT, "%.1f", BreakthroughChance.total(data))),
                false);

        final int points = paysStats ? BeastBloodEssenceRules.attributePoints(tier) : 0;
        final int extraLifespan = paysStats ? BeastBloodEssenceRules.lifespanYears(tier) : 0;
        // Read after consume, so the message shows the updated count against the fixed cap of 5.
        final int doses = data.getEssenceDoses(tier.ordinal());
        // Sent after every data change above (dose, share, cultivation) so the client copy is
        // current.
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.cultivation", cultivationGain), false);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.beast_essence.consumed",
                        stack.m_41786_(), points, extraLifespan, doses, 5)
                .m_130940_(ChatFormatting.RED), false);
        // Reuses the tooltip unlock key for this rank and is sent with the true flag, unlike the
        // chat lines above, which pass false.
        player.m_5661_(Component.m_237110_("tooltip.teldavo_cultivation.essence.beast_unlock_"
                        + BloodEssenceRules.rank(tier),
                        BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).displayName())
                .m_130940_(ChatFormatting.GOLD), true);
        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_11911_, SoundSource.PLAYERS, 0.7f, 0.8f);
        if (level instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123798_, user.m_20185_(), user.m_20227_(0.6), user.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.02);
        }
        // 按层级压制饿鬼诅咒
        HungryGhostCurseHandler.suppress(player, tier.ordinal());
        // The stack shrinks by one only while the abilities flag read here is false; the same
        // stack object is returned either way.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * 半妖：饮用后提升血脉占比；已满时只提示。
     */
    private void applyHalfDemonShare(ServerPlayer player, CultivationData data, Level level) {
        // Other races skip all of this; a share that is already full only gets a message, so
        // afterEssence is never asked to raise it.
        if (data.getRace() != Race.HALF_DEMON) {
            return;
        }
        final double before = data.bloodlineShare();
        if (BloodlineShareRules.isFull(before)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.bloodline_share.full")
                    .m_130940_(ChatFormatting.GOLD), false);
            return;
        }
        // The new share is written back before both values are formatted with percentText.
        final double after = BloodlineShareRules.afterEssence(data.getRace(), before, tier);
        data.setBloodlineShare(after);
        // With no bloodline, the message names the half-demon race and the dust falls back to
        // FIRE's colour.
        final net.minecraft.network.chat.Component bloodName = data.getBloodline() == null
                ? Component.m_237115_("race.teldavo_cultivation.half_demon")
                : data.getBloodline().bloodlineName(data.getRealm());
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.bloodline_share.raised",
                                bloodName, BloodlineShareRules.percentText(before),
                                BloodlineShareRules.percentText(after))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE),
                false);
        // Particles and sound need a ServerLevel; the dust colour takes the element's r, g and b.
        if (level instanceof ServerLevel sl) {
            final QiElement e = data.getBloodline() == null ? QiElement.FIRE : data.getBloodline().element();
            sl.m_8767_(new DustParticleOptions(new Vector3f(e.r(), e.g(), e.b()), 1.4f),
                    player.m_20185_(), player.m_20227_(1.0), player.m_20189_(), 24, 0.45, 0.6, 0.45, 0.02);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    /**
     * Combines the stack's age with a tier-specific key; a tier whose id is x uses
     * beast_blood_essence_x.
     */
    @Override
    public @NotNull Component m_7626_(final @NotNull ItemStack stack) {
        final int age = HumanBloodEssenceItem.age(stack);
        return Component.m_237110_("progression.teldavo_cultivation.blood_name",
                age, Component.m_237115_("item.teldavo_cultivation.beast_blood_essence_" + tier.id()));
    }

    /**
     * The attribute and lifespan lines always show the rule values, while the finish step pays
     * them only if doses remained; tolerance shows live remaining doses out of 5.
     */
    @Override
    public void m_7373_(final @NotNull ItemStack stack, @Nullable final Level level,
                        final @NotNull List<Component> tooltip, final @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.source_" + BloodEssenceRules.rank(tier)));
        tooltip.add(BloodEssenceRules.chanceTooltip(BloodEssenceRules.rank(tier)));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.chance_limit"));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.beast_consumers"));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.essence.cultivation",
                HumanBloodEssenceItem.age(stack)));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.essence.beast_unlock_" + BloodEssenceRules.rank(tier),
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
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.beast_essence.tolerance",
                liveRemainingDoses(), 5)));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.beast_essence.hint")));
    }

    /** 客户端本地玩家在该层剩余可吸收份数；取不到时按上限 5 计。 */
    private int liveRemainingDoses() {
        // On a non-client dist the call gives null, so the line shows the cap of 5; a negative
        // client value is clamped, so -1 becomes 0.
        Integer remaining = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientPillTooltipHooks.localBeastEssenceRemainingDoses(tier));
        return remaining == null
                ? 5
                : Math.max(0, remaining);
    }

    private static void showToleranceMax(final ServerPlayer player, final ItemStack stack) {
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.beast_essence.tolerance_max",
                        stack.m_41786_(), 5)
                .m_130940_(ChatFormatting.YELLOW), true);
    }

}
