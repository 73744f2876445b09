/*
 * Makes a mature spirit plant that can be planted back as a crop or eaten. Using it on a block
 * places its crop at AGE 3 on suitable soil, but spirit-field soil is refused. Holding use runs a
 * 32-tick eating animation, after which the server applies an effect chosen by plantType and one
 * item is removed. plantType also picks the tooltip keys, and the crop block is fetched through a
 * supplier only when the plant is placed. Blood ganoderma is checked against the player's health
 * both before eating starts and again when eating finishes.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritPlantItem extends Item {
    /**
     * Returned by m_8105_ as the eating length; at 20 ticks per second, 32 ticks is 1.6 seconds.
     */
    private static final int USE_TICKS = 32;

    private static final int SPIRIT_GATHERING_QI = 10;
    /**
     * Durations below are in ticks at 20 per second: 200 is 10 seconds, 300 is 15 and 600 is 30.
     */
    private static final int CLEAR_HEART_CLEAR_MIND_TICKS = 200;
    private static final int FLAME_PEPPER_FIRE_RESISTANCE_TICKS = 300;
    private static final int SPRING_RETURN_HEAL_AMOUNT = 6;
    private static final int WIND_FEATHER_DURATION_TICKS = 300;
    private static final int EARTH_MARROW_ABSORPTION_TICKS = 600;
    private static final int EARTH_MARROW_ABSORPTION_AMPLIFIER = 0;
    /**
     * Health removed by blood ganoderma, and also the limit at or below which eating is refused,
     * so a player at exactly 2.0 health cannot eat it.
     */
    private static final float BLOOD_GANODERMA_SELF_DAMAGE = 2.0f;
    private static final int BLOOD_GANODERMA_STRENGTH_TICKS = 300;
    private static final int GOLDEN_CHRYSANTHEMUM_HASTE_TICKS = 600;
    private static final int YOUTH_BLOOM_FOOD_POINTS = 6;
    private static final float YOUTH_BLOOM_SATURATION_MODIFIER = 0.6f;
    private static final int YOUTH_BLOOM_REGENERATION_TICKS = 100;
    private static final int YINYANG_FLOWER_EFFECT_TICKS = 300;
    /**
     * 20 * 60 = 1200 ticks, one minute; the netherworld bloom uses the same length.
     */
    private static final int SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS = 20 * 60;
    private static final int NETHERWORLD_BLOOM_NIGHT_VISION_TICKS = 20 * 60;
    private static final int NETHERWORLD_BLOOM_BREATH_TICKS = 300;

    private final SpiritPlantType plantType;
    /**
     * Read with get() on each placement, not in the constructor, and placement passes unless the
     * result is a SpiritPlantCropBlock.
     */
    private final Supplier<? extends Block> cropBlock;

    public SpiritPlantItem(Item.Properties properties, SpiritPlantType plantType, Supplier<? extends Block> cropBlock) {
        super(properties);
        this.plantType = plantType;
        this.cropBlock = cropBlock;
    }

    public SpiritPlantType plantType() {
        return plantType;
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clickedPos = context.m_8083_();
        // The plant goes into the clicked block if that block passes m_247087_, otherwise into its
        // neighbour on the clicked face; the next check makes the chosen spot pass the same test
        // or the use passes on.
        BlockPos placePos = level.m_8055_(clickedPos).m_247087_()
                ? clickedPos
                : clickedPos.m_121945_(context.m_43719_());
        BlockState existing = level.m_8055_(placePos);
        if (!existing.m_247087_()) return InteractionResult.PASS;

        BlockState soilState = level.m_8055_(placePos.m_7495_());
        Player player = context.m_43723_();
        // Spirit fields get FAIL rather than PASS, and the player is shown the replant usage hint;
        // the message is sent only when f_46443_ is false and a player is known.
        if (soilState.m_60734_() instanceof SpiritFieldBlock) {
            if (!level.f_46443_ && player != null) {
                player.m_5661_(Component.m_237115_(
                        "tooltip.teldavo_cultivation.spirit_plant.replant_usage"), true);
            }
            return InteractionResult.FAIL;
        }
        // Soil rules live in SpiritPlantCropBlock; any soil it rejects lets other handlers act.
        if (!SpiritPlantCropBlock.canPlantMatureItemOn(soilState)) return InteractionResult.PASS;

        Block block = cropBlock.get();
        if (!(block instanceof SpiritPlantCropBlock)) return InteractionResult.PASS;

        // Places the crop at AGE 3 instead of the block's default state, and that state must also
        // pass m_60710_ at placePos.
        BlockState plantedState = block.m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3);
        if (!plantedState.m_60710_(level, placePos)) return InteractionResult.PASS;

        if (!level.f_46443_) {
            level.m_7731_(placePos, plantedState, 3);
            SoundType sound = SoundType.f_56740_;
            // Volume and pitch are scaled from the sound type: a volume of 1.0 gives (1.0 + 1.0) /
            // 2 = 1.0, and a pitch of 1.0 gives 0.8.
            level.m_5594_(null, placePos, sound.m_56777_(),
                    SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 2.0F,
                    sound.m_56774_() * 0.8F);
            level.m_142346_(player, GameEvent.f_157797_, placePos);
            // A null player still costs one item; only a player whose f_35937_ ability flag is set
            // keeps the stack unchanged.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        // The arm swing and the side-dependent result run on both sides, so the client animates
        // even though only the server sets the block.
        if (player != null) player.m_21011_(context.m_43724_(), true);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) { return USE_TICKS; }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                              @NotNull Player player,
                                                              @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Checked before eating starts, so a weak player never begins the 32-tick animation and
        // the stack comes back unchanged. applyFoodEffect repeats the test because health can fall
        // during the animation.
        if (plantType == SpiritPlantType.BLOOD_GANODERMA
                && player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }

        // m_6672_ begins the use; the finishing call reaches m_5922_ once USE_TICKS have passed.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack,
                                      @NotNull Level level,
                                      @NotNull LivingEntity user) {
        // Defaults to true so the client, which never runs applyFoodEffect, still shrinks the
        // stack it holds; only the server result can cancel consumption.
        boolean consumed = true;
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            consumed = applyFoodEffect(level, player);
            if (consumed) {
                // The message and sound follow only a successful effect; a refused blood ganoderma
                // sends its own message from applyFoodEffect instead.
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spirit_plant.consumed",
                        stack.m_41786_()), true);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
        // A LivingEntity that is not a Player gets no effect and keeps the stack, as does a player
        // with the f_35937_ ability flag set.
        if (consumed && user instanceof Player playerUser && !playerUser.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Applies the effect for plantType and returns whether the item is used up. Only blood
     * ganoderma can return false; types not listed fall to the empty default and still count as
     * eaten.
     */
    private boolean applyFoodEffect(Level level, ServerPlayer player) {
        switch (plantType) {
            // Without a cultivation capability the qi is skipped silently, yet the method still
            // returns true and the plant is consumed; the sync runs only after qi is absorbed.
            case SPIRIT_GATHERING_FLOWER -> CultivationCapability.get(player).ifPresent(data -> {
                data.absorbQi(SPIRIT_GATHERING_QI, QiElement.PURE);
                CapabilityEvents.syncToClient(player);
            });
            // The harmful effect is removed before the new effect is added, so the removal search
            // never sees the effect added here.
            case CLEAR_HEART_ORCHID -> {
                removeShortestHarmfulEffect(player);
                player.m_7292_(new MobEffectInstance(
                        ModEffects.CLEAR_MIND.get(), CLEAR_HEART_CLEAR_MIND_TICKS, 0));
            }
            case FLAME_PEPPER -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, FLAME_PEPPER_FIRE_RESISTANCE_TICKS, 0));
            case SPRING_RETURN_HERB -> player.m_5634_(SPRING_RETURN_HEAL_AMOUNT);
            case WIND_FEATHER_GRASS -> {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19591_, WIND_FEATHER_DURATION_TICKS, 0));
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19603_, WIND_FEATHER_DURATION_TICKS, 0));
            }
            case EARTH_MARROW_GINSENG -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_, EARTH_MARROW_ABSORPTION_TICKS,
                    EARTH_MARROW_ABSORPTION_AMPLIFIER));
            case BLOOD_GANODERMA -> {
                // Rechecks health at finish time, because the check in m_7203_ ran 32 ticks
                // earlier. Returning false keeps the stack on the server.
                if (player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
                    return false;
                }
                // Health is written directly and floored at 1.0: from 10.0 it becomes 8.0, and
                // from 2.5 it becomes max(1.0, 0.5) = 1.0.
                player.m_21153_(Math.max(1.0F, player.m_21223_() - BLOOD_GANODERMA_SELF_DAMAGE));
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_, BLOOD_GANODERMA_STRENGTH_TICKS, 0));
            }
            case GOLDEN_CHRYSANTHEMUM -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19598_, GOLDEN_CHRYSANTHEMUM_HASTE_TICKS, 0));
            case YOUTH_BLOOM -> {
                player.m_36324_().m_38707_(YOUTH_BLOOM_FOOD_POINTS, YOUTH_BLOOM_SATURATION_MODIFIER);
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19605_, YOUTH_BLOOM_REGENERATION_TICKS, 0));
            }
            case YINYANG_FLOWER -> {
                // A fair coin from the level's random source: one branch grants a single effect
                // and the other grants two, all lasting 300 ticks.
                if (level.f_46441_.m_188499_()) {
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19609_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                } else {
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19619_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19600_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                }
            }
            case SNOW_SOUL_LOTUS -> {
                // Two timers on the player are reset to zero before SpiritPlantAuraHandler grants
                // 1200 ticks of freeze immunity.
                player.m_7311_(0);
                player.m_146917_(0);
                SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(
                        player, SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS);
            }
            case NETHERWORLD_BLOOM -> {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19611_, NETHERWORLD_BLOOM_NIGHT_VISION_TICKS, 0));
                SpiritPlantAuraHandler.grantNetherworldBreath(
                        player, NETHERWORLD_BLOOM_BREATH_TICKS);
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Removes at most one effect: the one in the HARMFUL category with the fewest remaining ticks.
     * With one effect at 100 ticks and another at 400, only the first goes. With no harmful
     * effects nothing changes, and on a tie the first minimum in the stream wins.
     */
    private static void removeShortestHarmfulEffect(LivingEntity entity) {
        entity.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .min(Comparator.comparingInt(MobEffectInstance::m_19557_))
                .map(MobEffectInstance::m_19544_)
                .ifPresent(entity::m_21195_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                        @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // Keys come from plantType.id(). For id "x", the type needs
        // "tooltip.teldavo_cultivation.x" plus the ".passive", ".eat" and ".obtain" variants. A
        // missing key shows as raw key text.
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category")
                .m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id())));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".passive")));
        // After the type's own line and its passive line, this hint uses one shared key for every
        // plant type.
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_plant.field_no_passive")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.eat");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".eat")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        // Reuses the key that m_6225_ sends when the plant is used on a spirit field.
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_plant.replant_usage")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".obtain")));
    }
}
