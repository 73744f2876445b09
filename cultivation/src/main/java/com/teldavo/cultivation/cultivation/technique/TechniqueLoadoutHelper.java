package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Keeps the equipped techniques valid after the cultivator's state changes (reincarnation,
 * leaving soul state, race or bloodline change): techniques that can no longer be run are
 * unequipped, and an empty loadout is refilled with one learned technique that can.
 */
public final class TechniqueLoadoutHelper {
    private TechniqueLoadoutHelper() {
    }

    /** What {@link #normalizeForCurrentState} changed. */
    public record NormalizationResult(List<Technique> removed, Technique autoEquipped) {
        public boolean changed() {
            return !removed.isEmpty() || autoEquipped != null;
        }
    }

    /** True when the technique may be equipped in the data's present state. */
    public static boolean canEquipForCurrentState(CultivationData data, Technique technique) {
        if (data == null || technique == null) return false;
        if (!TechniquePrerequisites.canEquip(data, technique)) return false;
        // Ghost-only arts need a soul; ordinary arts cannot be run by a soul.
        return technique.isGhostOnly() == data.isSoulState() || !data.isSoulState();
    }

    /**
     * Unequips what can no longer run (in a soul the ghost slot; the human slots lie dormant);
     * refills an empty loadout with a random valid learned technique.
     */
    public static NormalizationResult normalizeForCurrentState(CultivationData data, RandomSource random) {
        List<Technique> removed = new ArrayList<>();
        List<String> running = data.isSoulState() ? List.of(data.getGhostTechniqueId()) : data.getEquippedTechniqueIds();
        for (String id : new ArrayList<>(running)) {
            if (id.isEmpty()) continue;
            Technique technique = Technique.byId(id);
            if (technique == null || !data.getLearnedTechniques().contains(id) || !canEquipForCurrentState(data, technique)) {
                data.unequipTechnique(id);
                if (technique != null) removed.add(technique);
            }
        }
        Technique autoEquipped = null;
        if (!data.hasEquippedTechnique()) {
            List<Technique> candidates = new ArrayList<>();
            for (String id : data.getLearnedTechniques()) {
                Technique technique = Technique.byId(id);
                if (technique != null && canEquipForCurrentState(data, technique)) candidates.add(technique);
            }
            if (!candidates.isEmpty()) {
                Technique pick = candidates.get(random.m_188503_(candidates.size()));
                if (data.equipTechnique(pick.id()) == CultivationData.TechniqueEquipResult.EQUIPPED) {
                    autoEquipped = pick;
                }
            }
        }
        return new NormalizationResult(List.copyOf(removed), autoEquipped);
    }

    /** Tells the player which techniques were unequipped or equipped by the normalisation. */
    public static void notifyNormalization(ServerPlayer player, CultivationData data, NormalizationResult result) {
        if (player == null || result == null || !result.changed()) return;
        for (Technique technique : result.removed()) {
            player.m_213846_(Component.m_237110_("message.teldavo_cultivation.technique.unequipped_invalid",
                    technique.displayName()).m_130940_(ChatFormatting.YELLOW));
        }
        if (result.autoEquipped() != null) {
            player.m_213846_(Component.m_237110_("message.teldavo_cultivation.technique.auto_equipped",
                    result.autoEquipped().displayName()).m_130940_(ChatFormatting.GREEN));
        }
    }
}
