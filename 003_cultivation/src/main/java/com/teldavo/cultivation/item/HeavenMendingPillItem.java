/*
 * Gates and applies a spirit-root mending pill. refusal turns away demons and roots with nothing
 * to mend, and apply rolls SpiritRootRerollRules.mend on the current root. A reveal or growth
 * stores and syncs the new root, while a backlash runs RerollPillRules.backlash on the user. Each
 * outcome sends a coloured chat line built from message keys and plays two bursts.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootRerollRules;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Mends a spirit root: a success reveals or grows the root, a backlash costs health.
 */
public class HeavenMendingPillItem extends RerollPillItem {

    public HeavenMendingPillItem(Item.Properties properties) {
        super(properties, "heaven_mending_pill");
    }

    @Override
    @Nullable
    protected Component refusal(Player player, CultivationData data) {
        // Demons are checked first, so a demon gets demon_no_root even when its root would
        // otherwise count as mendable.
        if (data.getRace() == Race.DEMON) {
            return message("demon_no_root", m_41466_());
        }
        SpiritRoot root = data.getSpiritRoot();
        // A root is mendable when it is the hidden heavenly root, one of the two mutant roots, or
        // has any bit set in its basic element mask. A root whose mask is 0 and that is none of
        // those three gets mend.none, and a null result lets the use go ahead.
        boolean mendable = root == SpiritRoot.HEAVENLY_HIDDEN
                || root == SpiritRoot.MUTANT_ICE
                || root == SpiritRoot.MUTANT_LIGHTNING
                || root.basicElementMask() != 0;
        return mendable ? null : message("mend.none");
    }

    @Override
    protected boolean apply(ServerPlayer user, CultivationData data, ItemStack stack) {
        // Kept before the root is replaced, so the messages can show the old and new roots side by
        // side.
        SpiritRoot previous = data.getSpiritRoot();
        SpiritRootRerollRules.MendResult result =
                SpiritRootRerollRules.mend(previous, user.m_217043_());
        switch (result.outcome()) {
            case REVEALED, GROWN -> {
                data.setSpiritRoot(result.root());
                CapabilityEvents.syncToClient(user);
                // Read back after setSpiritRoot rather than taken from result.root(), so the
                // message shows the root as it is stored in the data.
                SpiritRoot now = data.getSpiritRoot();
                Component description = result.outcome() == SpiritRootRerollRules.MendOutcome.REVEALED
                        ? message("mend.hidden",
                        AptitudePresentation.root(previous), AptitudePresentation.root(now))
                        : message("mend.success",
                        result.element() == null ? Component.m_237119_()
                                : result.element().displayName(),
                        AptitudePresentation.root(previous), AptitudePresentation.root(now));
                user.m_213846_(description.m_6881_().m_130940_(ChatFormatting.GOLD));
                burst(user, ParticleTypes.f_175828_, 50, SoundEvents.f_11736_, 0.8F, 1.4F);
                burst(user, ParticleTypes.f_123810_, 16, SoundEvents.f_276532_, 0.8F, 1.0F);
                return true;
            }
            case BACKLASH_SOLITARY, BACKLASH_FULL -> {
                // Only the user value passed through RerollPillRules.backlash changes here. The
                // spirit root is left as it was, and no syncToClient call is made on this path.
                user.m_21153_(RerollPillRules.backlash(user.m_21223_()));
                Component description = result.outcome() == SpiritRootRerollRules.MendOutcome.BACKLASH_SOLITARY
                        ? message("mend.solitary", AptitudePresentation.root(previous))
                        : message("mend.full");
                user.m_213846_(description.m_6881_().m_130940_(ChatFormatting.RED));
                burst(user, ParticleTypes.f_123762_, 30, SoundEvents.f_11937_, 0.8F, 0.7F);
                burst(user, ParticleTypes.f_123798_, 4, SoundEvents.f_12323_, 0.8F, 1.0F);
                // A backlash also returns true, so a failed mend counts as a completed use in the
                // same way as a success.
                return true;
            }
            // Any other outcome refuses with mend.none and returns false, leaving the root
            // untouched.
            default -> {
                refuse(user, message("mend.none"));
                return false;
            }
        }
    }
}
