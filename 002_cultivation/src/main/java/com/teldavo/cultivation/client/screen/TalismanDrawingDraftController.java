/*
 * Keeps a client-side copy of the talisman draft, which local actions change through
 * TalismanDraftActions.reduce. Every read and every apply first compares the menu's draft revision
 * with the one last seen. When the revision differs, the local copy is replaced by the menu's
 * authoritative draft, which drops local edits made since.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

final class TalismanDrawingDraftController {
    private final TalismanDrawingMenu menu;
    private TalismanDraft draft;
    private int observedRevision;

    TalismanDrawingDraftController(TalismanDrawingMenu menu) {
        this.menu = menu;
        draft = menu.authoritativeDraft();
        observedRevision = menu.authoritativeDraftRevision();
    }

    /**
     * Returns false when the reducer yields an equal draft, so callers can tell that the action
     * changed nothing.
     */
    boolean apply(int actionId) {
        synchronize();
        TalismanDraft next = TalismanDraftActions.reduce(draft, actionId);
        if (next.equals(draft)) {
            return false;
        }
        draft = next;
        return true;
    }

    TalismanUseMode mode() {
        synchronize();
        return draft.mode();
    }

    List<ResourceLocation> glyphs() {
        synchronize();
        return draft.glyphs();
    }

    TalismanDraft snapshot() {
        synchronize();
        return draft;
    }

    private void synchronize() {
        int revision = menu.authoritativeDraftRevision();
        if (revision == observedRevision) {
            return;
        }
        draft = menu.authoritativeDraft();
        observedRevision = revision;
    }
}
