/*
 * Game tests for server-side config overrides that a player's own choices or packets cannot
 * bypass. The first test builds a fake player and resets its cultivation data. It turns on forced
 * random origins and drives IdentityDrawHandler with both custom and random choices, checking
 * which of them set an identity. The second test works on a detached CultivationData: it forces
 * realm learning restrictions on and then off, re-applying the config snapshot each time, and
 * checks how RealmLearningRules answers. Each test clears its config override in a finally block,
 * so later tests start from the unforced value.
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
     * Shared batch name used by both tests in this class.
     */
    private static final String BATCH = "serverEnforcementBatch";

    private ServerEnforcementGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 30, m_177047_ = 2L)
    public static void forcedRandomOriginRejectsCustomAndAllowsDraw(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000014821"), "ForcedDrawOnly"));
        player.m_150110_().f_35937_ = false;
        // orElseThrow ends the test at once if the fake player has no cultivation capability;
        // copying from a fresh CultivationData resets it, so the hasChosenIdentity checks below
        // start from false.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(new CultivationData());
        try {
            // The override is set inside try so that the finally block clears it even when a check
            // below throws.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.FORCE_RANDOM_ORIGIN, true);
            player.m_150109_().m_36054_(new ItemStack(
                    ModItems.REINCARNATION_FATE_PLATE.get()));
            helper.m_246336_(IdentityDrawHandler.openReincarnationFatePlate(player),
                    "The fate plate popup must still open under forced-random mode");
            // The custom choice is tried with the last flag false and then true, and the random
            // draw runs only after both: once the draw sets an identity, the !hasChosenIdentity
            // checks would fail whether or not the custom packet had been rejected.
            IdentityDrawHandler.handleChooseOrigin(player, false, "farmer", "gold", "mortal_body", false);
            helper.m_246336_(!data.hasChosenIdentity(),
                    "A custom origin packet must be rejected while forceRandomOrigin is on");
            IdentityDrawHandler.handleChooseOrigin(player, false, "farmer", "gold", "mortal_body", true);
            helper.m_246336_(!data.hasChosenIdentity(),
                    "A forged reconfigure-mode custom packet must be rejected as well");
            // The random draw passes empty strings for the three custom fields, so its success
            // cannot come from the custom values sent earlier.
            IdentityDrawHandler.handleChooseOrigin(player, true, "", "", "", false);
            helper.m_246336_(data.hasChosenIdentity(),
                    "The random draw must keep working while forceRandomOrigin is on");
            helper.m_177412_();
        } finally {
            // Passing null removes the forced-random override in finally, so a failed check never
            // leaves it on for later tests; the inventory is then cleared and the fake player is
            // handed to GameTestEntityIsolationHooks.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.FORCE_RANDOM_ORIGIN, null);
            player.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 30, m_177047_ = 2L)
    public static void forcedRealmRestrictionOverridesPreferenceForBothReaders(GameTestHelper helper) {
        // No player is needed here: the rules are checked on a detached CultivationData set to Qi
        // Refining with the personal preference switched off.
        try {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED, true);
            CultivationData data = new CultivationData();
            data.setRealm(Realm.QI_REFINING);
            data.setRealmLearningRestrictionsEnabled(false);
            // applySpellTerrainRuleSnapshot must return true and copy the forced config flag onto
            // the data; the effective getter then reports enabled even though the stored
            // preference is still false.
            helper.m_246336_(CapabilityEvents.applySpellTerrainRuleSnapshot(data)
                            && data.isRealmLearningRestrictionsForcedByServer(),
                    "The config snapshot must mirror the forced flag onto player data");
            helper.m_246336_(data.isRealmLearningRestrictionsEnabled()
                            && !data.isRealmLearningRestrictionsPreferenceEnabled(),
                    "The effective getter must report enabled while the raw preference stays off");
            helper.m_246336_(!RealmLearningRules.canLearnSpell(data, Spell.STAR_FALL),
                    "Qi Refining must not learn an immortal spell while the gate is forced on, "
                            + "even with the personal preference disabled");
            // Turning the force off and re-applying the snapshot must fall back to the preference
            // that was set false earlier, so the same STAR_FALL check now passes; the snapshot's
            // return value is not checked on this second call.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED, false);
            CapabilityEvents.applySpellTerrainRuleSnapshot(data);
            helper.m_246336_(RealmLearningRules.canLearnSpell(data, Spell.STAR_FALL),
                    "Releasing the force must restore the player's own disabled preference");
            helper.m_177412_();
        } finally {
            // Null clears the shared config override whatever the outcome, because the forced flag
            // lives in config and not in the detached data.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED, null);
        }
    }
}
