/*
 * Builds a WanderingCultivatorEntity whose teleport override records whether
 * CommandTeleportScope.permits reports it as marked at the moment it is moved. Two teleports then
 * go through CommandTeleportScope.teleport, first from a source at permission level 2 and then
 * from one at level 0. Only the first records true, and no mark remains afterwards. The entity
 * still ends at the second x, so the plain source's move is made without the mark.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.RelativeMovement;
import org.junit.jupiter.api.Test;

class CommandTeleportScopeTest {
    @Test
    void onlyAnOperatorsTeleportMarksItsTargetAndOnlyWhileItMoves() {
        Launcher host = TestHost.get();
        List<Boolean> seen = new ArrayList<>();
        // The anonymous subclass is the probe: it captures the mark's state inside the move, which
        // the caller cannot see once teleport has returned.
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level) {
            @Override
            public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch) {
                seen.add(CommandTeleportScope.permits(this));
                return super.m_264318_(level, x, y, z, relative, yaw, pitch);
            }
        };
        try {
            assertTrue(CommandTeleportScope.teleport(new CommandSourceStack(host.server, host.level, host.player, 2), npc, host.level,
                    17200.5, 70, 10.5, Set.of(), 0F, 0F));
            CommandTeleportScope.teleport(new CommandSourceStack(host.server, host.level, host.player, 0), npc, host.level,
                    17201.5, 70, 10.5, Set.of(), 0F, 0F);
            assertEquals(List.of(true, false), seen, "marked for the operator, not for a plain source");
            assertFalse(CommandTeleportScope.permits(npc), "no mark outlives the teleport");
            assertEquals(17201.5, npc.m_20185_());
        } finally {
            // The entity is discarded in finally so that it does not stay in the shared level.
            npc.m_146870_();
        }
    }
}
