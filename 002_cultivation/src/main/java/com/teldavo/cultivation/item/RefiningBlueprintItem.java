/*
 * Represents a scroll for one piece of refining knowledge, studied by using it on a
 * WanderingCultivatorEntity. The knowledge id is parsed and checked with RefiningKnowledgeService
 * when the item is built, so an unsupported id fails at construction rather than at use. On use,
 * the server either reports TOO_FAR or hands off to RefiningKnowledgeService.study, then shows
 * that result's translated message. Only on SUCCESS does it consume the scroll and play particles
 * and a sound at the mentor.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Scroll studied by using it on a nearby wandering cultivator to learn refining knowledge. */
public final class RefiningBlueprintItem extends Item {
    private final ResourceLocation knowledgeId;

    public RefiningBlueprintItem(Properties properties, String knowledgeId) {
        super(properties.m_41487_(1));
        // A null id is parsed as an empty string and then goes through the same support check.
        ResourceLocation parsed = ResourceLocation.m_135820_(knowledgeId == null ? "" : knowledgeId);
        if (!RefiningKnowledgeService.isSupported(parsed)) {
            throw new IllegalArgumentException("Unsupported refining knowledge id " + knowledgeId);
        }
        this.knowledgeId = parsed;
    }

    public ResourceLocation knowledgeId() {
        return knowledgeId;
    }

    @NotNull
    @Override
    public InteractionResult m_6880_(@NotNull ItemStack stack, @NotNull Player player,
                                      @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Any other target passes the interaction on untouched. On the f_46443_ side the use
        // reports SUCCESS without studying, and a player that is not a ServerPlayer gets CONSUME
        // with no effect.
        if (!(target instanceof WanderingCultivatorEntity mentor)) return InteractionResult.PASS;
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;

        // 64.0 is the squared distance, i.e. within 8 blocks
        SectSavedData.RefiningKnowledgeStudyResult result = player.m_20280_(mentor) > 64.0D
            ? SectSavedData.RefiningKnowledgeStudyResult.TOO_FAR
            : RefiningKnowledgeService.study(serverPlayer, mentor, knowledgeId);
        // The result supplies the message key, with the scroll's translated name as its argument;
        // gold marks success, red every other outcome.
        serverPlayer.m_5661_(Component.m_237110_(result.translationKey(),
            Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(knowledgeId)))
            .m_130940_(result == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS
                ? ChatFormatting.GOLD : ChatFormatting.RED), true);
        if (result == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS) {
            // Consumption and effects happen only after a successful study, so failed attempts
            // keep the scroll; the stack skips m_41774_(1) when f_35937_ is set.
            if (!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1);
            ServerLevel level = serverPlayer.m_284548_();
            // Emits 24 particles at the mentor, spread in proportion to its width (0.45) and
            // height (0.35).
            level.m_8767_(ParticleTypes.f_123809_,
                mentor.m_20185_(), mentor.m_20227_(0.65D), mentor.m_20189_(),
                24, mentor.m_20205_() * 0.45D, mentor.m_20206_() * 0.35D,
                mentor.m_20205_() * 0.45D, 0.08D);
            level.m_5594_(null, mentor.m_20183_(), SoundEvents.f_11887_,
                SoundSource.NEUTRAL, 0.9F, 1.1F);
        }
        // CONSUME is returned whatever the study result.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.refining_scroll.knowledge",
            Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(knowledgeId)))
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.refining_scroll.study_hint")
            .m_130940_(ChatFormatting.GRAY));
    }
}
