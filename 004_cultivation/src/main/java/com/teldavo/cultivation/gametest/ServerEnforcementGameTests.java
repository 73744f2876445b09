/*
 * Game tests for two server config overrides that must take precedence over player input: forced
 * random origin and forced realm learning restrictions. Each test saves the current config flag,
 * sets it, calls the handler and rule methods directly, and puts the saved value back in a finally
 * block so later tests in the batch see the original setting. The first test works on a fake
 * player whose cultivation data is reset. The second needs only a standalone CultivationData.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ServerEnforcementGameTests {
    /**
     * Both tests share this batch name, so they are grouped into one batch.
     */
    private static final String BATCH = "serverEnforcementBatch";

    private ServerEnforcementGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 30)
    public static void forcedRandomOriginRejectsCustomAndAllowsDraw(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The fixed UUID gives this test its own fake player identity.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                java.util.UUID.fromString("00000000-0000-0000-0000-000000014821"),
                "ForcedDrawOnly"));
        player.m_150110_().f_35937_ = false;
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Copying a blank CultivationData clears any identity left by an earlier run, so
        // hasChosenIdentity starts false and the rejection checks below test only this run.
        data.copyFrom(new CultivationData());

        // Saved before the override so the finally block can restore it.
        boolean previous = ModCommonConfig.forceRandomOrigin();
        try {
            ModCommonConfig.setForceRandomOrigin(true);
            player.m_150109_().m_36054_(new ItemStack(ModItems.REINCARNATION_FATE_PLATE.get()));

            helper.m_246336_(IdentityDrawHandler.openReincarnationFatePlate(player),
                    "The fate plate popup must still open under forced-random mode");

            // The second argument false asks for a custom origin. The trailing boolean is the
            // reconfigure-mode flag that the forged packet below sets to true.
            IdentityDrawHandler.handleChooseOrigin(player, false, "farmer", "gold",
                    "mortal_body", false);
            helper.m_246336_(!data.hasChosenIdentity(),
                    "A custom origin packet must be rejected while forceRandomOrigin is on");

            // A forged reconfigure-mode packet must be held to the same rule.
            IdentityDrawHandler.handleChooseOrigin(player, false, "farmer", "gold",
                    "mortal_body", true);
            helper.m_246336_(!data.hasChosenIdentity(),
                    "A forged reconfigure-mode custom packet must be rejected as well");

            // A true second argument selects the random draw, so the origin strings are left
            // empty.
            IdentityDrawHandler.handleChooseOrigin(player, true, "", "", "", false);
            helper.m_246336_(data.hasChosenIdentity(),
                    "The random draw must keep working while forceRandomOrigin is on");

            // Reached only when every check above has passed.
            helper.m_177412_();
        } finally {
            ModCommonConfig.setForceRandomOrigin(previous);
            player.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 30)
    public static void forcedRealmRestrictionOverridesPreferenceForBothReaders(GameTestHelper helper) {
        // Saved so the finally block can restore the server's own setting.
        boolean previous = ModCommonConfig.realmLearningRestrictionsForceEnabled();
        try {
            ModCommonConfig.setRealmLearningRestrictionsForceEnabled(true);

            // A bare CultivationData is enough here, because the rule is read from the data and
            // the config snapshot alone.
            CultivationData data = new CultivationData();
            data.setRealm(Realm.QI_REFINING);
            // The player explicitly opted out; the forced flag must override the preference.
            data.setRealmLearningRestrictionsEnabled(false);

            // The config snapshot mirrors the forced flag onto the player data.
            helper.m_246336_(CapabilityEvents.applySpellTerrainRuleSnapshot(data)
                            && data.isRealmLearningRestrictionsForcedByServer(),
                    "The config snapshot must mirror the forced flag onto player data");

            // The effective getter combines the forced flag with the preference, while the
            // preference getter returns only the player's own stored choice.
            helper.m_246336_(data.isRealmLearningRestrictionsEnabled()
                            && !data.isRealmLearningRestrictionsPreferenceEnabled(),
                    "The effective getter must report enabled while the raw preference stays off");
            helper.m_246336_(!RealmLearningRules.canLearnSpell(data, Spell.STAR_FALL),
                    "Qi Refining must not learn an immortal spell while the gate is forced on, "
                            + "even with the personal preference disabled");

            // Clearing the config alone does not change the data. The snapshot must be applied
            // again, or the data would still carry the forced flag and canLearnSpell would keep
            // returning false.
            ModCommonConfig.setRealmLearningRestrictionsForceEnabled(false);
            CapabilityEvents.applySpellTerrainRuleSnapshot(data);
            helper.m_246336_(RealmLearningRules.canLearnSpell(data, Spell.STAR_FALL),
                    "Releasing the force must restore the player's own disabled preference");

            helper.m_177412_();
        } finally {
            // Restores the flag even if a check above failed.
            ModCommonConfig.setRealmLearningRestrictionsForceEnabled(previous);
        }
    }
}
