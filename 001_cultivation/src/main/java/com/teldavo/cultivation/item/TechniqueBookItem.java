/*
 * Lets a book bound to one Technique teach it to a player, and describes that technique in its
 * tooltip. On use, the server reads the player's cultivation capability, rejects the book if the
 * technique is already learned or the spirit-root check fails, and otherwise records the
 * technique. It may then auto-equip the technique, syncs the capability to the client and sends a
 * chat message saying which outcome happened. Only a successful read plays a sound and may consume
 * a book. The tooltip has a compact layout for blood-path techniques and a sectioned layout for
 * all others.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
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

/**
 * 功法书：右键学习对应功法，并在未装备或当前功法不兼容时自动装配。
 */
public class TechniqueBookItem extends Item {

    /**
     * The technique this book teaches, fixed at construction and used for every check, message and
     * tooltip line.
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
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls return at once, so learning, syncing and consumption only run on the
        // server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer sp) {
            // A one-element array lets the lambda report success, because captured locals must be
            // effectively final; it stays false if the capability is absent or either check
            // rejects the book.
            boolean[] success = {false};
            CultivationCapability.get(sp).ifPresent(d -> {
                // The already-learned check comes before the requirement check, and both exit
                // before anything is stored, so a rejected book is neither learned nor consumed.
                if (d.getLearnedTechniques().contains(technique.id())) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.already_learned",
                            technique.displayName()), true);
                    return;
                }
                if (!SpiritRootBonusHelper.canLearnTechnique(sp, technique)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.technique_book.requirement_not_met",
                            technique.displayName()), true);
                    return;
                }

                // The technique is learned before compatibility is worked out, so the checks below
                // already see the new id in the learned set.
                d.learnTechnique(technique.id());

                Technique current = Technique.byId(d.getEquippedTechniqueId());
                // The equipped technique counts as compatible only if its id resolves, it is still
                // learned and it fits the current state; an id that no longer maps to a Technique
                // gives null and so lets the new book replace it.
                boolean currentCompatible = current != null
                        && d.getLearnedTechniques().contains(current.id())
                        && TechniqueLoadoutHelper.canEquipForCurrentState(d, current);
                boolean canEquipNow = TechniqueLoadoutHelper.canEquipForCurrentState(d, technique);
                // For example, if nothing is equipped and the new technique fits, it is equipped;
                // if a fitting technique is already equipped, that one stays and the message is
                // the plain learned one; if the new one does not fit, it is never equipped,
                // whatever is worn.
                boolean autoEquipped = canEquipNow && (!d.hasEquippedTechnique() || !currentCompatible);
                if (autoEquipped) {
                    d.setEquippedTechniqueId(technique.id());
                }

                // The sync runs after both the learn and the optional equip, so one update carries
                // both changes.
                CapabilityEvents.syncToClient(sp);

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
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.2f);
                // One book is used up only after success, and only when this ability flag is off.
                if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            }
            // The ten-tick cooldown applies to every server-side attempt, including rejected ones.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Blood-path techniques return early with five lines and no section headers. All others get a
     * tier/element header, a contents section with the tiered name and dao path, an effect
     * section, then the hint.
     */
    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        if (technique.isBloodPathTechnique()) {
            tooltip.add(TooltipUtils.bloodTechniquePositionLine(technique.tier(), technique.primaryElement()));
            tooltip.add(TooltipUtils.descriptionLine(technique.description()));
            tooltip.add(TooltipUtils.descriptionLine(technique.bloodTechniqueDetail()));
            tooltip.add(TooltipUtils.statsLine(technique.bloodTechniqueNumbers()));
            tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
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
                Component.m_237115_(technique.daoPathTranslationKey()))));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(technique.description()));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.technique_book.use_hint")));
    }
}
