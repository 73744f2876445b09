/*
 * Edible spirit plant that can also be replanted as a fully grown crop. Using it on a block runs
 * the placement path, which resolves the crop block from the supplier, checks the target spot and
 * sets the block on the server only. Otherwise use starts a 32-tick eat, and when it finishes the
 * server applies the plant type's effect, after which the stack shrinks unless the effect refused.
 * The plant type is the single switch that picks both the eating effect and the tooltip keys,
 * while Blood Ganoderma's health rule is checked twice, when eating starts and again when it ends.
 */
package com.teldavo.cultivation.item;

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
     * Eating duration in ticks at 20 ticks per second, so one plant takes 1.6 seconds to eat.
     */
    private static final int USE_TICKS = 32;
    private static final int SPIRIT_GATHERING_QI = 30;
    private static final int CLEAR_HEART_CLEAR_MIND_TICKS = 200; // 10 seconds
    private static final int FLAME_PEPPER_FIRE_RESISTANCE_TICKS = 300; // 15 seconds
    private static final int SPRING_RETURN_HEAL_AMOUNT = 6; // 3 hearts
    private static final int WIND_FEATHER_DURATION_TICKS = 300; // 15 seconds
    private static final int EARTH_MARROW_ABSORPTION_TICKS = 600; // 30 seconds
    /**
     * Amplifier 0 is the effect's first level.
     */
    private static final int EARTH_MARROW_ABSORPTION_AMPLIFIER = 0;
    /**
     * Health points, two per heart; also the threshold, since a player at or below this health
     * cannot eat the plant.
     */
    private static final float BLOOD_GANODERMA_SELF_DAMAGE = 2.0f; // 1 heart
    private static final int BLOOD_GANODERMA_STRENGTH_TICKS = 300; // 15 seconds
    private static final int GOLDEN_CHRYSANTHEMUM_HASTE_TICKS = 600; // 30 seconds
    /**
     * Hunger points restored, two per drumstick icon, so 6 fills three icons.
     */
    private static final int YOUTH_BLOOM_FOOD_POINTS = 6;
    /**
     * With the usual food formula the saturation gained is 6 × 0.6 × 2 = 7.2, capped at the
     * resulting food level.
     */
    private static final float YOUTH_BLOOM_SATURATION_MODIFIER = 0.6f;
    private static final int YOUTH_BLOOM_REGENERATION_TICKS = 100; // 5 seconds
    private static final int YINYANG_FLOWER_EFFECT_TICKS = 300; // 15 seconds
    private static final int SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS = 1200; // 60 seconds
    private static final int NETHERWORLD_BLOOM_NIGHT_VISION_TICKS = 1200; // 60 seconds
    private static final int NETHERWORLD_BLOOM_BREATH_TICKS = 300; // 15 seconds

    /**
     * Chooses the branch in the eating switch and the suffixes of the tooltip keys.
     */
    private final SpiritPlantType plantType;
    /**
     * Resolved only when the item is used on a block, so the crop can be registered after this
     * item is built.
     */
    private final Supplier<? extends Block> cropBlock;

    public SpiritPlantItem(Properties properties, SpiritPlantType plantType, Supplier<? extends Block> cropBlock) {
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
        // A replaceable clicked block, such as grass, is planted over in place; otherwise the
        // plant goes on the neighbour across the clicked face, for example the space above clicked
        // farmland.
        BlockPos placePos = level.m_8055_(clickedPos).m_247087_()
                ? clickedPos
                : clickedPos.m_121945_(context.m_43719_());
        BlockState existing = level.m_8055_(placePos);
        // Checking the spot as well as the block below keeps a solid neighbour from being
        // overwritten and limits planting to ground the crop class accepts for a mature plant.
        if (!existing.m_247087_() || !SpiritPlantCropBlock.canPlaceMaturePlantOn(level.m_8055_(placePos.m_7495_()))) {
            return InteractionResult.PASS;
        }

        Block block = cropBlock.get();
        // Only the crop class defines the age property used below, so any other block from the
        // supplier is declined rather than given a state it lacks.
        if (!(block instanceof SpiritPlantCropBlock)) {
            return InteractionResult.PASS;
        }

        // Replanting places the crop already fully grown
        BlockState plantedState = block.m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3);
        // Even on accepted ground the fully grown state must pass the block's own survival check,
        // or planting is declined.
        if (!plantedState.m_60710_(level, placePos)) {
            return InteractionResult.PASS;
        }

        Player player = context.m_43723_();
        // The world is changed only on the server; the client skips to the arm swing and returns
        // its own success result.
        if (!level.f_46443_) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.m_7731_(placePos, plantedState, 3);
            SoundType sound = SoundType.f_56740_;
            // Uses the crop sound set, with volume halfway between its own and full and pitch
            // lowered to 80 percent.
            level.m_5594_(null, placePos, sound.m_56777_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
            level.m_142346_(player, GameEvent.f_157797_, placePos);
            // A missing player or a non-creative player uses up one item; creative players keep
            // the stack.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        if (player != null) {
            player.m_21011_(context.m_43724_(), true);
        }
        // Returns success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Eating is refused up front when health is at or below 2 health points, so the player
        // does not spend 32 ticks on a plant that would be rejected.
        if (plantType == SpiritPlantType.BLOOD_GANODERMA && player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
            // The message is sent from the server side only; the client returns the same fail
            // result without it.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // Starting use hands over to the use duration; the effect is applied only when the use
        // finishes.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // Stays true on the client, so the client shrinks its copy of the stack through the same
        // path as the server.
        boolean consumed = true;
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            consumed = applyFoodEffect(level, player);
            if (consumed) {
                // The confirmation and sound follow only a successful effect; a refused Blood
                // Ganoderma has already sent its own message.
                player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_plant.consumed", stack.m_41786_()), true);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }

        // Only non-creative players lose an item; other living users keep the stack, and a refused
        // effect leaves it untouched.
        if (consumed && user instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Returns false only in the Blood Ganoderma branch when health is too low; every other type,
     * including ones with no case, counts as eaten.
     */
    private boolean applyFoodEffect(Level level, ServerPlayer player) {
        switch (plantType) {
            // Without cultivation data nothing is absorbed, yet the plant still counts as eaten;
            // the sync pushes the new qi to the client after absorbing.
            case SPIRIT_GATHERING_FLOWER -> CultivationCapability.get(player).ifPresent(data -> {
                data.absorbQi(SPIRIT_GATHERING_QI, QiElement.PURE);
                CapabilityEvents.syncToClient(player);
            });
            case CLEAR_HEART_ORCHID -> {
                // At most one harmful effect is removed before Clear Mind is granted.
                removeShortestHarmfulEffect(player);
                player.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), CLEAR_HEART_CLEAR_MIND_TICKS, 0));
            }
            case FLAME_PEPPER -> player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, FLAME_PEPPER_FIRE_RESISTANCE_TICKS, 0));
            case SPRING_RETURN_HERB -> player.m_5634_(SPRING_RETURN_HEAL_AMOUNT);
            case WIND_FEATHER_GRASS -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, WIND_FEATHER_DURATION_TICKS, 0));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, WIND_FEATHER_DURATION_TICKS, 0));
            }
            case EARTH_MARROW_GINSENG -> player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, EARTH_MARROW_ABSORPTION_TICKS, EARTH_MARROW_ABSORPTION_AMPLIFIER));
            case BLOOD_GANODERMA -> {
                // Checked again at the end of eating because health may have dropped during the 32
                // ticks since the start check.
                if (player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
                    return false;
                }
                // Health is set directly rather than dealt as damage, and never below 1: at 2.5
                // health the check passes, and 2.5 − 2 = 0.5 is raised to 1.
                player.m_21153_(Math.max(1.0f, player.m_21223_() - BLOOD_GANODERMA_SELF_DAMAGE));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BLOOD_GANODERMA_STRENGTH_TICKS, 0));
            }
            case GOLDEN_CHRYSANTHEMUM -> player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, GOLDEN_CHRYSANTHEMUM_HASTE_TICKS, 0));
            case YOUTH_BLOOM -> {
                player.m_36324_().m_38707_(YOUTH_BLOOM_FOOD_POINTS, YOUTH_BLOOM_SATURATION_MODIFIER);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, YOUTH_BLOOM_REGENERATION_TICKS, 0));
            }
            case YINYANG_FLOWER -> {
                // An even coin flip picks one of two outcomes, a single effect or a pair of
                // effects, each lasting the same 15 seconds.
                if (level.f_46441_.m_188499_()) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                } else {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                }
            }
            case SNOW_SOUL_LOTUS -> {
                // Two entity counters are reset to zero, then the aura handler is called with 1200
                // ticks.
                player.m_7311_(0);
                player.m_146917_(0);
                SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(player, SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS);
            }
            case NETHERWORLD_BLOOM -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, NETHERWORLD_BLOOM_NIGHT_VISION_TICKS, 0));
                // The first grant is a standard effect, while the second goes through the aura
                // handler with its own 300-tick duration.
                SpiritPlantAuraHandler.grantNetherworldBreath(player, NETHERWORLD_BLOOM_BREATH_TICKS);
            }
            // Plant types without a case still return true, so eating them only uses up the item
            // and shows the message.
            default -> {
            }
        }
        return true;
    }

    /**
     * Keeps only harmful effects, picks the one with the fewest ticks left and removes it; with
     * Poison at 100 ticks and Slowness at 40, only Slowness goes. With no harmful effect nothing
     * changes, and on a tie the first one the stream yields wins.
     */
    private static void removeShortestHarmfulEffect(LivingEntity entity) {
        entity.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .min(Comparator.comparingInt(MobEffectInstance::m_19557_))
                .map(MobEffectInstance::m_19544_)
                .ifPresent(entity::m_21195_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category").m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Each plant type needs translations for its id and for the .passive, .eat and .obtain
        // suffixes; a missing one shows as the raw key.
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantType.id())));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantType.id() + ".passive")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.field_no_passive")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.eat");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantType.id() + ".eat")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.replant_usage")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantType.id() + ".obtain")));
    }
}
