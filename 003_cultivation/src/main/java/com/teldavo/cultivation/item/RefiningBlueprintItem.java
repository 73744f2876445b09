/*
 * A non-stacking scroll that grants one refining knowledge id in one of two ways: used on a
 * wandering cultivator, or used directly for personal study. RefiningKnowledgeService decides both
 * outcomes. This item only checks side and distance, reports the result, consumes the scroll on
 * success and plays effects. The id is parsed and validated once in the constructor, so the use
 * and tooltip paths pass it to the service without further checks. The tooltip combines the
 * client-side learned status with the names of the recipes the id unlocks.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientRefiningBlueprintTooltipHooks;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefiningBlueprintItem extends Item {
    /**
     * Set only in the constructor, after the service has confirmed support, so every later method
     * sees a supported id.
     */
    private final ResourceLocation knowledgeId;

    public RefiningBlueprintItem(Item.Properties properties, String knowledgeId) {
        // Scrolls do not stack; knowledge ids the service does not support are rejected at construction.
        super(properties.m_41487_(1));
        ResourceLocation parsed = ResourceLocation.m_135820_(knowledgeId == null ? "" : knowledgeId);
        // Failing here means an unsupported id surfaces when the item is created, not later when a
        // player studies it.
        if (!RefiningKnowledgeService.isSupported(parsed)) {
            throw new IllegalArgumentException("Unsupported refining knowledge id " + knowledgeId);
        }
        this.knowledgeId = parsed;
    }

    public ResourceLocation knowledgeId() {
        return knowledgeId;
    }

    @Override
    public @NotNull InteractionResult m_6880_(@NotNull ItemStack stack, @NotNull Player player, @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Study the scroll with a nearby wandering cultivator; the server checks the distance and the service
        // decides the result.
        if (!(target instanceof WanderingCultivatorEntity mentor)) {
            // Any other target falls through to default handling, so the scroll does nothing on
            // ordinary entities.
            return InteractionResult.PASS;
        }
        if (player.m_9236_().f_46443_) {
            // The client reports success immediately without deciding anything. The outcome comes
            // from the server run of this method.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        SectSavedData.RefiningKnowledgeStudyResult result;
        // The distance check lives here, not in the service. Beyond 64 the service is never
        // called, so nothing is learned and the scroll is kept.
        if (player.m_20280_(mentor) > 64.0D) {
            result = SectSavedData.RefiningKnowledgeStudyResult.TOO_FAR;
        } else {
            result = RefiningKnowledgeService.study(serverPlayer, mentor, knowledgeId);
        }
        // Every result, TOO_FAR included, is shown on the action bar with the scroll name as its
        // argument: gold for SUCCESS, red for anything else.
        serverPlayer.m_5661_(Component.m_237110_(result.translationKey(), Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(knowledgeId)))
                .m_130940_(result == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS ? ChatFormatting.GOLD : ChatFormatting.RED), true);
        if (result == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS) {
            // Consume only after the study succeeds; creative players keep the scroll.
            if (!serverPlayer.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }

            var serverLevel = serverPlayer.m_284548_();
            // Particle spread is scaled to the mentor's width and height, so the burst surrounds
            // the cultivator who taught the scroll rather than the player.
            serverLevel.m_8767_(ParticleTypes.f_123809_, mentor.m_20185_(), mentor.m_20227_(0.65D), mentor.m_20189_(),
                    24, mentor.m_20205_() * 0.45D, mentor.m_20206_() * 0.35D, mentor.m_20205_() * 0.45D, 0.08D);
            serverLevel.m_5594_(null, mentor.m_20183_(), SoundEvents.f_11887_, SoundSource.NEUTRAL, 0.9F, 1.1F);
        }
        // Both success and failure return CONSUME, so the server treats the interaction as handled
        // either way.
        return InteractionResult.CONSUME;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client does no studying. Results and messages come only from the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        Component scrollName = Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(knowledgeId));
        // Unlike the mentor path, personal study needs no target or distance check; the service
        // alone picks the outcome handled below.
        RefiningKnowledgeService.PersonalStudyResult result = RefiningKnowledgeService.studyPersonal(serverPlayer, knowledgeId);
        switch (result) {
            case SUCCESS -> {
                // The number of recipes tied to this id is read for the success message.
                int unlocked = RefiningKnowledgeService.recipeCount(level, knowledgeId);
                if (!serverPlayer.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                // Sync after the service records the new knowledge so the client-side data matches
                // the server.
                CapabilityEvents.syncToClient(serverPlayer);
                Component message = Component.m_237110_("message.teldavo_cultivation.refining_scroll.personal_unlocked", scrollName, unlocked)
                        .m_130940_(ChatFormatting.GOLD);
                // The same message is sent twice: once to chat, where it stays, and once to the
                // action bar for immediate notice.
                serverPlayer.m_5661_(message, false);
                serverPlayer.m_5661_(message, true);
                var serverLevel = serverPlayer.m_284548_();
                serverLevel.m_8767_(ParticleTypes.f_123809_, serverPlayer.m_20185_(), serverPlayer.m_20227_(1.1D), serverPlayer.m_20189_(),
                        36, 0.45D, 0.55D, 0.45D, 0.6D);
                serverLevel.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.9F, 1.1F);
            }
            // Both already-known outcomes leave the scroll in the stack and only warn in yellow.
            case ALREADY_KNOWN_PERSONAL -> serverPlayer.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.refining_scroll.personal_already_known", scrollName).m_130940_(ChatFormatting.YELLOW), true);
            case ALREADY_KNOWN_SECT -> serverPlayer.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.refining_scroll.personal_sect_known", scrollName).m_130940_(ChatFormatting.YELLOW), true);
            case UNKNOWN_SCROLL -> serverPlayer.m_5661_(Component.m_237110_(SectSavedData.RefiningKnowledgeStudyResult.UNKNOWN_SCROLL.translationKey(), scrollName)
                    .m_130940_(ChatFormatting.RED), true);
        }
        // Short cooldown against rapid repeat use; failed studies do not consume the scroll.
        player.m_36335_().m_41524_(this, 10);
        // Every server path, failures included, ends here after the cooldown is set.
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The tooltip is built in a fixed order: the knowledge name, the learned line (client
        // only), the unlocked recipe names, and two fixed hint lines.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.refining_scroll.knowledge",
                Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(knowledgeId))).m_130940_(ChatFormatting.GOLD));
        Boolean learned = localStudiedStatus();
        // Null means no client status is available, so the learned line is omitted rather than
        // guessed.
        if (learned != null) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.refining_scroll." + (learned ? "learned" : "not_learned"))
                    .m_130940_(learned ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        // The level may be null, as the tooltip signature allows, and is passed to recipesFor
        // unchanged.
        List<RefiningRecipe> recipes = RefiningKnowledgeService.recipesFor(level, knowledgeId);
        if (!recipes.isEmpty()) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.refining_scroll.unlocks").m_130940_(ChatFormatting.DARK_AQUA));
            MutableComponent names = Component.m_237119_();
            // A separator goes before every name except the first; recipes A, B and C become "A
            // sep B sep C" on one line.
            for (int index = 0; index < recipes.size(); index++) {
                if (index > 0) {
                    names.m_7220_(Component.m_237115_("screen.teldavo_cultivation.sect.blueprints.separator"));
                }
                names.m_7220_(recipes.get(index).displayName());
            }
            tooltip.add(names.m_130940_(ChatFormatting.AQUA));
        }
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.refining_scroll.study_hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.knowledge_source").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Returns null when not running on the client. */
    private @Nullable Boolean localStudiedStatus() {
        // The nested supplier keeps the client hook class from being loaded unless the code is
        // running on the client.
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> ClientRefiningBlueprintTooltipHooks.localStudiedStatus(knowledgeId));
    }
}
