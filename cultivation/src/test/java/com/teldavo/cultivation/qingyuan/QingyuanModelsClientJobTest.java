/*
 * Runs one host tick, then reads two private static fields by reflection: the client's asset
 * future, which must complete with true within 30 seconds, and a map of nine animation futures,
 * each of which must complete with a non-null value within the same time. The waits block the test
 * thread, so a load that never finishes fails on timeout.
 */
package com.teldavo.cultivation.qingyuan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The client loads the Qingyuan rigs, the wheel-sword mesh and the nine field animations its setup starts reading. */
class QingyuanModelsClientJobTest {
    @Test
    void theClientLoadsEveryQingyuanModel() throws Exception {
        // The tick runs before the fields are read, giving the client setup a chance to start the
        // loads.
        TestHost.get().run("tick 1");
        Field assets = QingyuanClient.class.getDeclaredField("ASSETS");
        assets.setAccessible(true);
        // get(null) because the field is static.
        assertEquals(Boolean.TRUE, ((CompletableFuture<?>) assets.get(null)).get(30, TimeUnit.SECONDS), "the models load");
        Field tracks = QingyuanFields.class.getDeclaredField("TRACKS");
        tracks.setAccessible(true);
        Map<?, ?> fields = (Map<?, ?>) tracks.get(null);
        // Nine entries are required before any of them is awaited.
        assertEquals(9, fields.size());
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            // The map key goes into the message to name the track that failed.
            assertNotNull(((CompletableFuture<?>) field.getValue()).get(30, TimeUnit.SECONDS), field.getKey() + " loads");
        }
    }
}
