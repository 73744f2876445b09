/*
 * Book item that teaches one fixed Technique on right-click. On the server it runs three checks in
 * order: the technique is not already learned, TechniquePrerequisites reports no blocker, and
 * SpiritRootBonusHelper allows it. If all pass it records the technique, may auto-equip it, syncs
 * to the client and reports the outcome. Only a successful learn plays a sound and may consume the
 * book, while the 10-tick cooldown applies either way. The tooltip uses a shorter layout for
 * blood-path techniques and a sectioned layout otherwise.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.companion.HarmonyArts;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 功法书：右键使用后学习对应的功法。
 */
public class TechniqueBookItem extends Item {
    /**
     * The single technique this book teaches, fixed when the item is constructed, so each
     * technique needs its own item instance.
     */
    private final Technique technique;

    public TechniqueBookItem(Properties props, Technique technique) {
        super(props);
        this.technique = technique;
    }

    public Technique technique() {
        return technique;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is set, the call returns the stack with m_19090_ and does nothing
        // else; learning below runs only for a ServerPlayer.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);

        if (player instanceof ServerPlayer sp) {
            // One-element array so the lambda can report success. It stays false if the capability
            // is absent or any check returns early.
            boolean[] learned = {false};
            CultivationCapability.get(sp).ifPresent(data -> {
                // Each failed check only messages the player and returns, leaving the data and the
                // book untouched.
                if (data.getLearnedTechniques().contains(technique.id())) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.already_learned", technique.displayName()), true);
                    return;
                }
                // A present blocker component is shown as it is, so its wording comes from
                // TechniquePrerequisites.
                Optional<Component> blocker = TechniquePrerequisites.learnBlocker(data, technique);
                if (blocker.isPresent()) {
                    sp.m_5661_(blocker.get(), true);
                    return;
                }
                if (!SpiritRootBonusHelper.canLearnTechnique(sp, technique)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.requirement_not_met",
                            technique.displayName()), true);
                    return;
                }
                // Learning is committed before the equip attempt, so a failed or skipped equip
                // still leaves the technique learned.
                data.learnTechnique(technique.id());
                // 若尚未装备任何功法且当前状态可修，则自动装备；只认实际装备成功的结果。
                boolean canEquipNow = TechniqueLoadoutHelper.canEquipForCurrentState(data, technique);
                // Short-circuit order matters: equipTechnique runs only when the state allows it
                // and nothing is equipped, so an equipped technique is never replaced. For
                // example, allowed with nothing equipped and EQUIPPED returned gives
                // learned_equipped; allowed but something already equipped gives learned; not
                // allowed gives learned_incompatible_state.
                boolean autoEquip = canEquipNow
                        && !data.hasEquippedTechnique()
                        && data.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED;
                // Runs after both the learn and the equip attempt, so the client copy reflects
                // both changes.
                CapabilityEvents.syncToClient(sp);
                // 学会但当前状态不能修时，单独提示。
                String messageKey = autoEquip
                        ? "message.teldavo_cultivation.technique_book.learned_equipped"
                        : canEquipNow
                        ? "message.teldavo_cultivation.technique_book.learned"
                        : "message.teldavo_cultivation.technique_book.learned_incompatible_state";
                // Sent with false, unlike the refusal messages above, which pass true.
                sp.m_5661_(Component.m_237110_(messageKey, technique.displayName()),
                        false);
                // The extra announcement is made only for NATAL_SWORD_ART, after the learn
                // message.
                if (technique == Technique.NATAL_SWORD_ART) {
                    NatalSwordBondService.announceLearnedFromBook(sp, data);
                }
                learned[0] = true;
            });
            // Sound and consumption happen outside the lambda, and only when learned[0] was set
            // inside it.
            if (learned[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.2f);
                // One book is consumed unless sp.m_150110_().f_35937_ is true.
                if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            }
            // 无论是否学会，使用后都冷却 10 刻。
            player.m_36335_().m_41524_(this, 10);
            // The server path returns m_19096_ for both success and refusal. The final m_19098_
            // only covers a non-ServerPlayer on a level where f_46443_ is false.
            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                                @NotNull TooltipFlag flag) {
        // Blood-path techniques get their own compact tooltip and return early, skipping every
        // section below, including the demon-blood hint.
        if (technique.isBloodPathTechnique()) {
            tooltip.add(TooltipUtils.bloodTechniquePositionLine(technique.grade(), technique.primaryElement()));
            TooltipUtils.appendBloodTechniqueDetails(tooltip, technique);
            tooltip.add(TooltipUtils.hintLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
            return;
        }
        tooltip.add(TooltipUtils.tierElementLine(technique.grade(), technique.primaryElement()));
        if (technique == Technique.YINLUO_DEMON_CANON) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.yinluo.canon"));
        }

        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.contents");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.technique_book.contains",
                TooltipUtils.tieredName(technique.displayName(), technique.grade()))));
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.technique_book.path",
                Component.m_237115_(technique.daoPathTranslationKey()))));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(technique.description()));
        HarmonyArts.tooltip(technique, tooltip);
        if (technique == Technique.TAIXUAN_EXTINCTION) {
            // Null data is passed, so TaixuanTechnique adds its lines without any player's state.
            TaixuanTechnique.appendTooltip(tooltip, (CultivationData) null);
        }
        if (technique.isBodyTechnique()) {
            tooltip.add(SpellPath.BODY_PATH.displayName());
            // Body techniques add the body-path label first, then the HantianTechnique lines, also
            // with null data.
            HantianTechnique.appendTooltip(tooltip, null);
        }

        TooltipUtils.addBlank(tooltip);
        // The hint is added only when TechniquePrerequisites reports demon blood as required; the
        // use hint always ends the tooltip.
        if (TechniquePrerequisites.requiresDemonBlood(technique)) {
            tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                    "tooltip.teldavo_cultivation.technique_book.demon_blood_hint")));
        }
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.technique_book.use_hint")));
    }
}
