/*
 * Defines a book item tied to one Technique that teaches it on server use and may equip it at
 * once. Inside the capability lambda it checks, in order, whether the id is already learned,
 * whether TechniquePrerequisites reports a blocker, and whether SpiritRootBonusHelper allows the
 * technique. It then learns the technique, decides on auto-equip, syncs and sends one of three
 * messages. A boolean array carries success out of the lambda to drive the sound and stack shrink.
 * The tooltip has a short form for blood path techniques and a full sectioned form otherwise.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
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

public class TechniqueBookItem extends Item {

    /**
     * The one technique this book teaches, fixed at construction; the learned check compares its
     * id.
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
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer sp) {
            // The lambda flags success through this array; if the capability is absent nothing
            // runs and the book is kept.
            boolean[] success = {false};
            CultivationCapability.get(sp).ifPresent(data -> {
                // Refusals return early with the flag true, so only the first failed check is
                // reported.
                if (data.getLearnedTechniques().contains(technique.id())) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.already_learned",
                            technique.displayName()), true);
                    return;
                }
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
                // Learning happens before the equip decision, so a technique that cannot be
                // equipped now is still learned.
                data.learnTechnique(technique.id());

                // Auto-equip needs three things: the technique fits the current state, nothing is
                // equipped yet, and equipTechnique returns EQUIPPED. Because of &&, equipTechnique
                // is called only when the first two hold.
                boolean canEquipNow = TechniqueLoadoutHelper.canEquipForCurrentState(data, technique);
                boolean autoEquipped = canEquipNow
                        && !data.hasEquippedTechnique()
                        && data.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED;

                CapabilityEvents.syncToClient(sp);
                // Auto-equipped gives learned_equipped. Equippable but not auto-equipped, because
                // another technique is equipped or equipTechnique gave another result, gives
                // learned. Not equippable in the current state gives learned_incompatible_state.
                String messageKey = autoEquipped
                        ? "message.teldavo_cultivation.technique_book.learned_equipped"
                        : canEquipNow
                        ? "message.teldavo_cultivation.technique_book.learned"
                        : "message.teldavo_cultivation.technique_book.learned_incompatible_state";
                sp.m_5661_(Component.m_237110_(messageKey, technique.displayName()), false);
                // NATAL_SWORD_ART also gets an announcement from NatalSwordBondService after the
                // learned message.
                if (technique == Technique.NATAL_SWORD_ART) {
                    NatalSwordBondService.announceLearnedFromBook(sp, data);
                }
                success[0] = true;
            });
            if (success[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.2F);
                if (!sp.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
            // As in the spell book, this runs on every ServerPlayer attempt, success or refusal.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Blood path techniques get a position line, details from TooltipUtils and the use hint
        // only, with no sections or blank lines.
        if (technique.isBloodPathTechnique()) {
            tooltip.add(TooltipUtils.bloodTechniquePositionLine(technique.grade(), technique.primaryElement()));
            TooltipUtils.appendBloodTechniqueDetails(tooltip, technique);
            tooltip.add(TooltipUtils.hintLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
            return;
        }
        tooltip.add(TooltipUtils.tierElementLine(technique.grade(), technique.primaryElement()));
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

        TooltipUtils.addBlank(tooltip);
        // A demon blood hint is added before the use hint when TechniquePrerequisites marks the
        // technique as needing demon blood.
        if (TechniquePrerequisites.requiresDemonBlood(technique)) {
            tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                    "tooltip.teldavo_cultivation.technique_book.demon_blood_hint")));
        }
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
    }
}
