/*
 * Reads the cached mentorship compound of a companion profile by UUID and turns it into display
 * text. The master name and each pupil entry are stored as serialized component strings, and any
 * entry that fails to parse is dropped or shown as "none". open() asks the server for one of two
 * dialogs and then passes null to m_91152_.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.companion.Mentorship;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestCompanionDialogPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Client-side mentorship text for tooltips and opening the mentorship dialogs. */
public final class MentorshipProfiles {
    private MentorshipProfiles() {}

    public static Component master(UUID id) {
        try {
            // A missing or blank "Master" string may parse to null or throw, and both cases fall
            // back to the "none" text.
            Component name = Component.Serializer.m_130701_(
                CompanionProfiles.get(id).mentorship().m_128461_("Master"));
            return name == null ? Mentorship.text("none") : name;
        } catch (RuntimeException ignored) {
            return Mentorship.text("none");
        }
    }

    public static Component pupils(UUID id) {
        return Mentorship.text("count", CompanionProfiles.get(id).mentorship().m_128451_("Count"));
    }

    public static List<Component> tooltip(UUID id) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Mentorship.text("master_value", master(id)));
        lines.add(Mentorship.text("pupils_value", pupils(id)));
        // Reads the "Pupils" list with element type 8, the NBT string tag id. An entry that fails
        // to parse is skipped without leaving a gap line.
        for (Tag raw : CompanionProfiles.get(id).mentorship().m_128437_("Pupils", 8))
            try {
                lines.add(Component.Serializer.m_130701_(raw.m_7916_()));
            } catch (RuntimeException ignored) {
            }
        lines.add(Mentorship.text("manage_hint"));
        return lines;
    }

    public static void open(boolean pupils) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The two negative ids choose between the pupils dialog and the master dialog.
        ModNetwork.TAOTIE_CHANNEL.sendToServer(
            new RequestCompanionDialogPacket(
                pupils ? -271 : -270, mc.f_91074_.m_20148_()));
        mc.m_91152_(null);
    }
}
