/*
 * Compares a realm's display name with the public profile's realm-and-stage text, at an immortal
 * realm and at Golden Core.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import org.junit.jupiter.api.Test;

/** A cultivator's shown realm carries its sub-stage, except in the immortal realms, which have none. */
class PublicCultivationProfileStageTest {
    @Test
    void anImmortalShowsTheRealmAloneAndAMortalRealmItsStage() {
        // The returned host is unused; only the call is needed before building display text.
        TestHost.get();
        CultivationData data = new CultivationData();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setSubStage(SubStage.PEAK);
        // At True Immortal the peak sub-stage adds nothing, so both texts match.
        assertEquals(data.realmDisplayName().getString(), PublicCultivationProfile.realmStage(data).getString());

        data.setRealm(Realm.GOLDEN_CORE);
        // At Golden Core the same sub-stage is appended, so the texts differ.
        assertNotEquals(data.realmDisplayName().getString(), PublicCultivationProfile.realmStage(data).getString());
    }
}
