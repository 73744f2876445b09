package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The client loads with the skin self-heal armed: its player-list field resolves and it does not switch itself off. */
class PlayerSkinSelfHealClientJobTest {
    @Test
    void theSkinSelfHealStaysOnAfterTheClientLoads() throws ReflectiveOperationException {
        TestHost.get();
        Field pending = PlayerSkinSelfHealHandler.class.getDeclaredField("PENDING_TEXTURES");
        Field disabled = PlayerSkinSelfHealHandler.class.getDeclaredField("disabled");
        pending.setAccessible(true);
        disabled.setAccessible(true);
        assertNotNull(pending.get(null), TestHost.output());
        assertFalse(disabled.getBoolean(null), TestHost.output());
    }
}
