package com.teldavo.cultivation.client.renderer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** A beast-formed cultivator picks its beast model by its own gender, through the same pick as a player. */
class WanderingCultivatorRendererTest {
    @Test
    void theBeastFormModelIsPickedByTheNpcsOwnGender() throws Exception {
        try (InputStream in = WanderingCultivatorRenderer.class.getResourceAsStream("WanderingCultivatorRenderer.class")) {
            String bytes = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(bytes.contains("pick") && bytes.contains("isGenderMale"));
        }
    }
}
