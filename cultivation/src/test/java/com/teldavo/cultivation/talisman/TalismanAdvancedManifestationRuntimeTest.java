/*
 * Composes FIRE_LOTUS_SHIELD and WARD_DOMAIN into one ACTIVE plan and runs it with
 * TalismanExecutor.executeCombatSpell against a cow three blocks from the player. After five
 * ticks, FireLotusShieldHandler and ZhenYueJinZhangHandler must each report an active instance for
 * the player. The finally block dismisses both, discards the cow and puts the player back.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A composed support spell raises the live Fire Lotus Shield and Ward Domain controllers. */
class TalismanAdvancedManifestationRuntimeTest {
    @Test
    void aComposedSupportSpellStartsTheLotusShieldAndTheWardDomain() {
        Launcher host = TestHost.get();
        // The starting position is saved so the player can be returned after being moved to the
        // test's spot.
        Vec3 at = host.player.m_20182_();
        Cow target = EntityType.f_20557_.m_20615_(host.level);
        try {
            host.player.m_6034_(184010.5D, 64.0D, 10.5D);
            target.m_6034_(184010.5D, 64.0D, 13.5D);
            target.m_21557_(true);
            host.level.m_7967_(target);
            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.FIRE_LOTUS_SHIELD, TalismanGlyphCatalog.WARD_DOMAIN));
            // executeCombatSpell must report success for the target, or the handlers are not
            // checked.
            assertTrue(TalismanExecutor.executeCombatSpell(host.player, plan, target));
            // Five ticks pass before the check, so the controllers are looked up after the host
            // has run them.
            host.tick(5);
            assertNotNull(FireLotusShieldHandler.active(host.player));
            assertNotNull(ZhenYueJinZhangHandler.active(host.player));
        } finally {
            FireLotusShieldHandler.dismiss(host.player);
            ZhenYueJinZhangHandler.dismiss(host.player);
            target.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
