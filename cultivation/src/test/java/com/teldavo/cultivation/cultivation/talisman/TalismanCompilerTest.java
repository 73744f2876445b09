/*
 * Compiles one four-glyph ATTACH plan and checks that the compiled operations keep their slot
 * indices and that the Echo repeats the Fireball.
 */
package com.teldavo.cultivation.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class TalismanCompilerTest {
    /**
     * Builds a glyph id in the teldavo_cultivation namespace under the talisman/glyph/ path.
     */
    private static ResourceLocation glyph(String name) {
        return new ResourceLocation("teldavo_cultivation", "talisman/glyph/" + name);
    }

    @Test
    void anEchoPastACorpsePaperRepeatsTheFireballAndKeepsSlotOrder() {
        // NPCs roll such plans for their talisman stock; the Echo skips the corpse paper, which cannot repeat.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(glyph("nearby_living"), glyph("fireball"), glyph("control_corpse"), glyph("echo")));
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        List<CompiledTalismanOperation> operations = compiled.operations();
        // Slot 0 (nearby_living) yields no operation, so the list holds three entries: fireball at
        // 1, control_corpse at 2 and echo at 3.
        assertEquals(List.of(1, 2, 3), operations.stream().map(CompiledTalismanOperation::slotIndex).toList());
        // List position 2 is the slot-3 Echo. Its delegate is the slot-1 Fireball, not the corpse
        // paper right before it.
        CompiledTalismanOperation.Echo echo = assertInstanceOf(CompiledTalismanOperation.Echo.class, operations.get(2));
        assertInstanceOf(CompiledTalismanOperation.Fireball.class, echo.delegate());
    }
}
