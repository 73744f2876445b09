/*
 * Meng Po is spawned at a fixed home with frozen meridians. A player built only as a damage source
 * hits her once a turn while her shield absorbs every blow. Three player contacts must leave her
 * without a pursued target, and the fourth must make the player her target. After completePursuit,
 * a single absorbed blow from a zombie must make the zombie her target at once. The finally block
 * discards Meng Po and the zombie.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A hit Meng Po's shield swallows is still a hit: a beast is pursued at once, a player after three harmless contacts. */
class PersonalSpiritShieldHandlerTest {

    @Test
    void anAbsorbedHitStillStartsMengPosPursuitAfterHerToleranceOfPlayers() {
        Launcher host = TestHost.get();
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        // The player is constructed and positioned but never added to the level; it only serves as
        // the source of the player-attack damage.
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Visitor"));
        try {
            BlockPos home = new BlockPos(94040, 61, 40);
            mengPo.m_20219_(home.m_252807_());
            // Meng Po is finalised with the STRUCTURE spawn type at her home position before she
            // is added to the level.
            mengPo.m_6518_(host.level, host.level.m_6436_(home), MobSpawnType.STRUCTURE, null, null);
            host.level.m_7967_(mengPo);
            // frozen meridians bar her agility side-step (a chance roll), so every blow reaches her shield
            mengPo.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            zombie.m_6034_(94042.5, 61, 40.5);
            host.level.m_7967_(zombie);
            player.m_6034_(94038.5, 61, 40.5);
            // Health is read after setup, so any change from here on would come from the blows.
            float health = mengPo.m_21223_();

            for (int i = 0; i < 3; i++) {
                mengPo.m_6469_(mengPo.m_269291_().m_269075_(player), 1.0F);
            }
            assertEquals(health, mengPo.m_21223_(), "her shield takes the blows");
            assertNull(mengPo.pursuedTargetId(), "three harmless contacts from a player are tolerated");
            mengPo.m_6469_(mengPo.m_269291_().m_269075_(player), 1.0F);
            assertEquals(player.m_20148_(), mengPo.pursuedTargetId(), "the fourth opens the pursuit");

            // Completing the pursuit clears the player target first, so the next assertion can
            // only pass because of the zombie's blow.
            mengPo.completePursuit();
            mengPo.m_6469_(mengPo.m_269291_().m_269333_(zombie), 1.0F);
            assertEquals(zombie.m_20148_(), mengPo.pursuedTargetId(), "a beast's absorbed blow is pursued at once");
        } finally {
            mengPo.m_146870_();
            zombie.m_146870_();
        }
    }
}
