/*
 * Defines three inner-world trials, each with a string id, a realm and a translation key, and
 * decides which trial fits a realm and sub-stage. Both matches and forState require the PEAK
 * sub-stage and a non-null realm. Shatter-core and comprehend-void need exactly their own realm.
 * Question-heart covers NASCENT_SOUL through MAHAYANA by ordinal and excludes SOUL_FORMATION, so
 * it never overlaps comprehend-void. byId turns a stored id back into a type.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * 内景视图中可开启的修心试炼类型。
 * <p>
 * 每种试炼只在对应境界的巅峰小境界可用。
 * </p>
 */
public enum InnerWorldTrialType {

    SHATTER_CORE_TO_NASCENT_SOUL(
            "shatter_core_to_nascent_soul",
            Realm.GOLDEN_CORE,
            "screen.teldavo_cultivation.inner_world.trial.shatter_core"
    ),
    QUESTION_HEART_TO_SOUL_FORMATION(
            "question_heart_to_soul_formation",
            Realm.NASCENT_SOUL,
            "screen.teldavo_cultivation.inner_world.trial.question_heart"
    ),
    COMPREHEND_VOID_AND_STABILIZE_REALM(
            "comprehend_void_and_stabilize_realm",
            Realm.SOUL_FORMATION,
            "screen.teldavo_cultivation.inner_world.trial.comprehend_void"
    );

    /**
     * Both bounds are inclusive and are compared by ordinal, so the range follows Realm's
     * declaration order.
     */
    private static final Realm QUESTION_HEART_MIN_REALM = Realm.NASCENT_SOUL;
    private static final Realm QUESTION_HEART_MAX_REALM = Realm.MAHAYANA;

    private final String id;
    /**
     * Only the two exact-match cases in matches read this field. Question-heart uses the range
     * constants instead.
     */
    private final Realm requiredRealm;
    private final String translationKey;

    InnerWorldTrialType(String id, Realm requiredRealm, String translationKey) {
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
    public boolean matches(CultivationData data) {
        return data != null && matches(data.getRealm(), data.getSubStage());
    }

    public boolean matches(Realm realm, SubStage subStage) {
        if (subStage != SubStage.PEAK || realm == null) {
            return false;
        }
        // The switch covers every constant and has no default, so adding a trial type will not
        // compile until it gets a case here.
        return switch (this) {
            case SHATTER_CORE_TO_NASCENT_SOUL -> realm == requiredRealm;
            // Example: VOID_REFINING at PEAK passes if its ordinal lies inside the range.
            // SOUL_FORMATION at PEAK is refused here even if it falls inside, which leaves it to
            // COMPREHEND_VOID.
            case QUESTION_HEART_TO_SOUL_FORMATION -> realm != Realm.SOUL_FORMATION
                    && realm.ordinal() >= QUESTION_HEART_MIN_REALM.ordinal()
                            && realm.ordinal() <= QUESTION_HEART_MAX_REALM.ordinal();
            case COMPREHEND_VOID_AND_STABILIZE_REALM -> realm == requiredRealm;
        };
    }

    public static Optional<InnerWorldTrialType> forState(Realm realm, SubStage subStage) {
        if (subStage != SubStage.PEAK || realm == null) {
            return Optional.empty();
        }
        // Lists the question-heart realms one by one instead of using the ordinal range from
        // matches. A change to either place needs the same change in the other.
        InnerWorldTrialType type = switch (realm) {
            case GOLDEN_CORE -> SHATTER_CORE_TO_NASCENT_SOUL;
            case SOUL_FORMATION -> COMPREHEND_VOID_AND_STABILIZE_REALM;
            case NASCENT_SOUL, VOID_REFINING, BODY_INTEGRATION,
                    MAHAYANA -> QUESTION_HEART_TO_SOUL_FORMATION;
            // Any other realm, QI_REFINING for example, gives an empty result.
            default -> null;
        };
        return Optional.ofNullable(type);
    }

    public static Optional<InnerWorldTrialType> byId(String id) {
        // Null or blank ids give empty. Any other id must equal a type's id exactly, with the same
        // case.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        for (InnerWorldTrialType type : values()) {
            if (type.id.equals(id)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
