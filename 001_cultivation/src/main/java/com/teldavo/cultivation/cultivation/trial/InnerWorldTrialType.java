/*
 * Defines the three inner-world trials, each tied to one required realm and a translation key, and
 * matches a cultivator's realm and sub-stage to the trial they may take. A trial applies only at
 * the PEAK sub-stage. byId restores a trial from its saved string id.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * The three inner-world trials. Each is available at the peak sub-stage of its
 * required realm.
 */
public enum InnerWorldTrialType {
    SHATTER_CORE_TO_NASCENT_SOUL("shatter_core_to_nascent_soul", Realm.GOLDEN_CORE,
            "screen.teldavo_cultivation.inner_world.trial.shatter_core"),
    QUESTION_HEART_TO_SOUL_FORMATION("question_heart_to_soul_formation", Realm.NASCENT_SOUL,
            "screen.teldavo_cultivation.inner_world.trial.question_heart"),
    COMPREHEND_VOID_AND_STABILIZE_REALM("comprehend_void_and_stabilize_realm", Realm.SOUL_FORMATION,
            "screen.teldavo_cultivation.inner_world.trial.comprehend_void");

    /**
     * Sessions store this id and read it back through byId, so changing it makes previously
     * written sessions unreadable.
     */
    private final String id;
    private final Realm requiredRealm;
    private final String translationKey;

    InnerWorldTrialType(final String id, final Realm requiredRealm, final String translationKey) {
        this.id = id;
        this.requiredRealm = requiredRealm;
        this.translationKey = translationKey;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    public Component displayName() {
        return Component.m_237115_(translationKey);
    }

    /**
     * Null data never matches.
     */
    public boolean matches(final CultivationData data) {
        return data != null && matches(data.getRealm(), data.getSubStage());
    }

    public boolean matches(final Realm realm, final SubStage subStage) {
        return realm == requiredRealm && subStage == SubStage.PEAK;
    }

    /**
     * Reverse lookup. The switch repeats each constant's required realm, so adding a trial or
     * changing a realm has to be done in both places to keep forState and matches in agreement.
     */
    public static Optional<InnerWorldTrialType> forState(final Realm realm, final SubStage subStage) {
        if (subStage != SubStage.PEAK || realm == null) {
            return Optional.empty();
        }
        final InnerWorldTrialType trial = switch (realm) {
            case GOLDEN_CORE -> SHATTER_CORE_TO_NASCENT_SOUL;
            case NASCENT_SOUL -> QUESTION_HEART_TO_SOUL_FORMATION;
            case SOUL_FORMATION -> COMPREHEND_VOID_AND_STABILIZE_REALM;
            // Any other realm gives empty.
            default -> null;
        };
        return Optional.ofNullable(trial);
    }

    public static Optional<InnerWorldTrialType> byId(final String id) {
        // Null, empty or whitespace-only ids give empty before the lookup; any other id must equal
        // a constant's id exactly.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        for (final InnerWorldTrialType trial : values()) {
            if (trial.id.equals(id)) return Optional.of(trial);
        }
        return Optional.empty();
    }
}
