/*
 * Item that teaches one fixed Technique when used. On the server it reads the player's cultivation
 * data, rejects a technique that is already learned or whose requirements fail, and otherwise
 * records it, may equip it at once, syncs to the client and reports the outcome. After a
 * successful learn it plays a sound and spends one book unless the player's f_35937_ ability flag
 * is set. The tooltip builds either a short blood path layout or a sectioned layout from the same
 * technique.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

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
     * The technique this book teaches, fixed at construction and shared by every stack of this
     * item.
     */
    private final Technique technique;

    public TechniqueBookItem(Properties pProperties, Technique technique) {
        super(pProperties);
        this.technique = technique;
    }

    public Technique technique() { return technique; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // When f_46443_ is set on the level the call returns m_19090_ at once, so learning,
        // syncing and stack changes happen only on the other side.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer sp) {
            // One-element array so the lambda can report success. It stays false if the capability
            // is absent or either check fails, and then no sound plays and no book is spent.
            boolean[] success = {false};

            CultivationCapability.get(sp).ifPresent(data -> {
                // An already learned technique only produces a message and the book is kept.
                if (data.getLearnedTechniques().contains(technique.id())) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.already_learned",
                            technique.displayName()), true);
                    return;
                }
                // The requirement check runs before learnTechnique, so a rejected player's data is
                // left unchanged.
                if (!SpiritRootBonusHelper.canLearnTechnique(sp, technique)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.requirement_not_met",
                            technique.displayName()), true);
                    return;
                }
                data.learnTechnique(technique.id());
                boolean canEquipNow = TechniqueLoadoutHelper.canEquipForCurrentState(data, technique);
                // Auto-equip needs three things: the technique fits the current state, no
                // technique is equipped yet, and equipTechnique returns EQUIPPED. Because of
                // short-circuiting, equipTechnique is only called when the first two hold.
                boolean autoEquipped = canEquipNow
                        && !data.hasEquippedTechnique()
                        && data.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED;
                // The sync comes after both the learn and the optional equip, so one update
                // carries both changes.
                CapabilityEvents.syncToClient(sp);

                // Message choice: learned_equipped when auto-equip succeeded; learned when the
                // technique could be equipped but was not (another is equipped or the equip was
                // refused); learned_incompatible_state otherwise.
                String messageKey = autoEquipped
                        ? "message.teldavo_cultivation.technique_book.learned_equipped"
                        : canEquipNow
                        ? "message.teldavo_cultivation.technique_book.learned"
                        : "message.teldavo_cultivation.technique_book.learned_incompatible_state";
                sp.m_5661_(Component.m_237110_(messageKey, technique.displayName()), false);
                success[0] = true;
            });

            if (success[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.2F);
                if (!sp.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
            // m_41524_(this, 10) runs on every server-side use, whether or not learning succeeded.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Reached only on the server side when the player is not a ServerPlayer.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Blood path techniques get a position line, their own details and the use hint, and skip
        // every section below.
        if (technique.isBloodPathTechnique()) {
            tooltip.add(TooltipUtils.bloodTechniquePositionLine(technique.tier(), technique.primaryElement()));
            TooltipUtils.appendBloodTechniqueDetails(tooltip, technique);
            tooltip.add(TooltipUtils.hintLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
            return;
        }

        tooltip.add(TooltipUtils.tierElementLine(technique.tier(), technique.primaryElement()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.contents");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.technique_book.contains",
                TooltipUtils.tieredName(technique.displayName(), technique.tier()))));
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.technique_book.path",
                Component.m_237115_(technique.daoPathTranslationKey())
        )));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(technique.description()));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
    }
}
