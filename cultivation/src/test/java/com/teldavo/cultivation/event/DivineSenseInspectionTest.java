/*
 * Checks that DivineSenseInspection.describe gives a plain mob a single translated line and the
 * host player a multi-line reading whose first two lines are name_realm and vitals. It also checks
 * that DivineSenseInspectionPacket refuses more than eight lines, both in its constructor and in
 * decode. Lines are compared by their translation keys through the key helper, so describe must
 * build every line from TranslatableContents.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.network.DivineSenseInspectionPacket;
import host.Launcher;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class DivineSenseInspectionTest {
    /**
     * Reads a line's translation key by casting its contents to TranslatableContents; a line built
     * any other way, such as a literal, would make this cast throw ClassCastException.
     */
    private static String key(Component line) {
        return ((TranslatableContents) line.m_214077_()).m_237508_();
    }

    @Test
    void anOrdinaryCreatureShowsOneLineAndACultivatorItsFullReadingWithinTheEightLineLimit() {
        Launcher host = TestHost.get();
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        // The value 12.4 shows how the ordinary line formats a fraction: the reading must contain
        // 12 followed by a slash, not 12.4.
        mob.m_21153_(12.4F);
        List<Component> ordinary = DivineSenseInspection.describe(mob);
        assertEquals(1, ordinary.size());
        assertEquals("hud.teldavo_cultivation.divine_sense.ordinary", key(ordinary.get(0)));
        assertTrue(ordinary.get(0).getString().contains("12/"), ordinary.get(0).getString());

        List<Component> player = DivineSenseInspection.describe(host.player);
        List<String> keys = new ArrayList<>();
        // Stripping the shared key prefix leaves short names such as name_realm and vitals, so the
        // order checks below compare the short names.
        player.forEach(line -> keys.add(key(line).replace("hud.teldavo_cultivation.divine_sense.", "")));
        assertEquals("name_realm", keys.get(0));
        assertEquals("vitals", keys.get(1));
        assertTrue(keys.contains("race_blood") && keys.contains("identity"), keys.toString());
        // Eight is the packet's line cap, so constructing the packet on the next line would throw
        // IllegalArgumentException if the player's reading grew past it.
        assertTrue(player.size() <= 8);
        new DivineSenseInspectionPacket(host.level.m_46472_().m_135782_(), host.player.m_19879_(), host.player.m_20148_(), player);
    }

    @Test
    void moreThanEightLinesAreRefusedWhenBuiltAndWhenRead() {
        List<Component> nine = Collections.nCopies(9, Component.m_237113_("x"));
        assertThrows(IllegalArgumentException.class, () -> new DivineSenseInspectionPacket(
                new net.minecraft.resources.ResourceLocation("minecraft", "overworld"), 1, UUID.randomUUID(), nine));
        // The buffer is written in the order decode reads it (location, int, UUID, line count),
        // with a count of 9 and no lines after it. An IllegalArgumentException can therefore only
        // come from the count check, not from running out of bytes.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));
        buf.m_130130_(1);
        buf.m_130077_(UUID.randomUUID());
        buf.m_130130_(9);
        assertThrows(IllegalArgumentException.class, () -> DivineSenseInspectionPacket.decode(buf));
        FriendlyByteBuf negative = new FriendlyByteBuf(Unpooled.buffer());
        negative.m_130085_(new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));
        negative.m_130130_(1);
        negative.m_130077_(UUID.randomUUID());
        // A negative count must also be refused, not read as an empty list.
        negative.m_130130_(-1);
        assertThrows(IllegalArgumentException.class, () -> DivineSenseInspectionPacket.decode(negative));
    }
}
