package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Beast-form body flight filter. The check is state-based: a current beast form whose body
 * cannot fly blocks cultivated flight.
 */
public final class BeastFlightRules {
    public static final String BLOCKED_MESSAGE = "message.teldavo_cultivation.flight.beast_form_blocked";

    private BeastFlightRules() {
    }

    /**
     * Null data never blocks. A soul state never blocks either. Otherwise flight is blocked only
     * for a beast-shaped body (full demon, not in human form, known lineage) whose lineage cannot
     * fly.
     */
    public static boolean blocksCultivatedFlight(@Nullable CultivationData data) {
        return data != null && !data.isSoulState()
                && BeastFormRenderRules.isBeastShaped(data.getRace(), data.isHumanForm(), data.getBloodline())
                && !canBodyFly(data.getBloodline());
    }

    /** QingLong, Jin Yu and the flying jiangshi/mowu lineages may fly in beast form. */
    public static boolean canBodyFly(BeastLineage lineage) {
        // Any lineage not named here, including null, counts as flightless.
        return lineage == BeastLineage.QINGLONG
                || lineage == BeastLineage.JIN_YU
                || JiangshiRules.flying(lineage)
                || MowuPlayerArts.flyingType(lineage);
    }

    /**
     * This is the same rule as blocksCultivatedFlight, applied to an NPC's own state. Unlike the
     * data overload, npc must be non-null.
     */
    public static boolean blocksNpc(WanderingCultivatorEntity npc) {
        return !npc.isNpcSoulState()
                && BeastFormRenderRules.isBeastShaped(npc.race(), npc.humanForm(), npc.bloodline())
                && !canBodyFly(npc.bloodline());
    }

    /** Blocks the four flight spells when the caster's current state blocks cultivated flight. */
    public static boolean blocksSpell(@Nullable CultivationData data, @Nullable Spell spell) {
        // Every other spell, and a null spell, is never blocked here, whatever the form.
        return (spell == Spell.SWORD_FLIGHT || spell == Spell.QI_FLIGHT
                || spell == Spell.DUN_GUANG || spell == Spell.VOID_ESCAPE)
                && blocksCultivatedFlight(data);
    }
}
