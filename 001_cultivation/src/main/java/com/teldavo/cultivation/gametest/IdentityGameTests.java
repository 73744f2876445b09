/*
 * Checks on a fresh CultivationData that identity origins apply their default gender code,
 * overwriting any code already stored, and that a stored 0 reads back as 1.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Protects the identity-to-gender defaults.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class IdentityGameTests {
    private IdentityGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void identityDefaultGenderMatchesGenderedOrigins(GameTestHelper helper) {
        CultivationData data = new CultivationData();

        Identity.EXILED_PRINCESS.applyDefaultGender(data);
        helper.m_246336_(data.getGender() == 2, "Exiled princess origin should apply female gender");

        // The gender is preset to 2 so the next check shows that MERCHANT_SON overwrites an
        // existing code.
        data.setGender(2);
        Identity.MERCHANT_SON.applyDefaultGender(data);
        helper.m_246336_(data.getGender() == 1, "Male-coded origins should apply male gender");

        // A stored 0 must read back as 1, so getGender does not return the raw value in this case.
        data.setGender(0);
        helper.m_246336_(data.getGender() == 1,
                "Legacy secret gender value should normalize to male");

        helper.m_177412_();
    }
}
