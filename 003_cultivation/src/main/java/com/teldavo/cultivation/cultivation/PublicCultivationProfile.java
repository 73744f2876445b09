package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.sect.SectRole;

import net.minecraft.network.chat.Component;

/** Cultivation labels shown for a character. */
public final class PublicCultivationProfile {
    private PublicCultivationProfile() {}

    /** Realm and stage joined through the realm_stage translation; the realm alone when the stage is empty. */
    public static Component realmStage(CultivationData data) {
        // data must be non-null.
        return realmStage(data.realmDisplayName(), data.stageDisplayName());
    }

    public static Component realmStage(Component realm, Component stage) {
        // stage must be non-null. An empty stage yields the realm component unchanged.
        return stage.getString().isEmpty() ? realm : Component.m_237110_(
                "hud.teldavo_cultivation.npc_overhead.realm_stage", realm, stage);
    }

    /** Displayed identity: soul reaper, sect role, or the chosen identity with its default sect. */
    public static Component identity(CultivationData d) {
        // Precedence: soul reaper first, then the sect role display, then the chosen identity.
        if (d.isSoulReaperIdentity()) {
            return Component.m_237115_("entity.teldavo_cultivation.soul_reaper");
        }
        SectRole sectRole = SectRole.byId(d.getSectRoleId());
        if (d.hasSectDisplay() && sectRole != SectRole.NONE) return sectRole.identity(d.getSectName());
        // A character with no chosen identity is shown as a dash.
        if (!d.hasChosenIdentity()) return Component.m_237113_("—");
        Identity ident = Identity.byId(d.getIdentityId());
        Component identName = Component.m_237115_(ident.translationKey());
        // Solo identities are shown without a sect.
        if (ident.isSolo()) return identName;
        Component sect = Component.m_237115_("sect.teldavo_cultivation." + ident.defaultSectId());
        return Component.m_237110_("screen.teldavo_cultivation.attr.id.identity_with_sect",
                identName, sect);
    }
}
