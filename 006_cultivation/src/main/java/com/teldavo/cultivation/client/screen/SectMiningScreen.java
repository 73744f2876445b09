/*
 * Shows a sect mining site and lets a manager edit its square width and depth, pause or resume
 * work, save the plan and upgrade. The map is a 64x64 texture surveyed a few rows per tick from
 * chunks already loaded on the client, drawn at 192x192 with outlines for the chosen width and a
 * fixed 9-block square. Actions are sent as SectLaborActionPacket with a random id kept in the
 * static pending field. receive opens a new screen for a zero id, or for a matching id while a
 * SectMiningScreen is showing. The texture is registered when the map is first built and released
 * when the screen is removed.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectMiningLabor;
import com.teldavo.cultivation.cultivation.sect.SectMiningPlan;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectLaborActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class SectMiningScreen extends StyledPopupScreen {
    private final CompoundTag data;
    private final BlockPos pos;
    private float scale;
    private float left;
    private float top;
    private int waiting;
    private int range;
    private int depth;
    private int mapExtent;
    private int row;
    private DynamicTexture map;
    private ResourceLocation texture;
    private static UUID pending;

    public SectMiningScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
        // Pos is stored as a packed long.
        pos = BlockPos.m_122022_(data.m_128454_("Pos"));
        range = data.m_128451_("Width");
        depth = data.m_128451_("Y");
    }

    public static void receive(UUID id, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Drops empty data, and drops data when there is no level or player or the data's
        // Dimension differs from the player's current level.
        if (data.m_128456_() || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"))) {
            return;
        }
        // A zero id is an unsolicited open; otherwise it must answer this screen's pending request
        if (id.equals(new UUID(0L, 0L)) || id.equals(pending) && minecraft.f_91080_ instanceof SectMiningScreen) {
            pending = null;
            minecraft.m_91152_(new SectMiningScreen(data));
        }
    }

    private PopupButton button(int x, int y, int width, Component label, Runnable run, boolean active) {
        PopupButton button = m_142416_(new PopupButton(x, y, width, 22, label, value -> run.run(), false));
        button.f_93623_ = active && waiting == 0;
        return button;
    }

    private void send(String action) {
        // Locks the buttons for 80 ticks. Unlike a reply, the tick countdown does not clear
        // pending, so a slow reply is still accepted.
        waiting = 80;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectLaborActionPacket(pending, "mine", data.m_128461_("Id"), pos,
                action, new UUID(0L, 0L), data.m_128454_("Revision"), range, depth, 0, 0, 0));
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fits the 460x354 layout. In a 400x300 window the scale is min(392/460, 292/354) ≈ 0.825.
        scale = Math.min(1.0F, Math.min((f_96543_ - 8.0F) / 460.0F, (f_96544_ - 8.0F) / 354.0F));
        left = (f_96543_ - 460.0F * scale) / 2.0F;
        top = (f_96544_ - 354.0F * scale) / 2.0F;
        addClose(0, 0, 460);
        boolean manage = data.m_128471_("Manage");
        // Width, depth and save also need the site not to be Busy. Pause and upgrade only need
        // Manage.
        boolean editable = manage && !data.m_128471_("Busy");
        button(240, 113, 98, tr("smaller"), () -> {
            // Picks the last listed width below range in list order, or 32 when there is none.
            range = SectMiningPlan.WIDTHS.stream().filter(value -> value < range).reduce((a, b) -> b).orElse(32);
            m_232761_();
        }, editable);
        button(346, 113, 98, tr("larger"), () -> {
            // Picks the first listed width above range that does not exceed MaxWidth. With no such
            // width, range stays as it is.
            range = SectMiningPlan.WIDTHS.stream().filter(value -> value > range
                    && value <= data.m_128451_("MaxWidth")).findFirst().orElse(range);
            m_232761_();
        }, editable);
        button(240, 166, 98, tr("shallower"), () -> {
            // Moves up 8, but no higher than 2 below the site's Y. With pos Y 64 and depth 60 the
            // result is min(62, 68) = 62.
            depth = Math.min(pos.m_123342_() - 2, depth + 8);
            m_232761_();
        }, editable);
        button(346, 166, 98, tr("deeper"), () -> {
            // Moves down 8 with MinY as the floor.
            depth = Math.max(data.m_128451_("MinY"), depth - 8);
            m_232761_();
        }, editable);
        button(240, 210, 204, tr(data.m_128471_("Paused") ? "resume" : "pause"), () -> send(
                data.m_128471_("Paused") ? "resume" : "pause"), manage);
        button(240, 242, 204, tr("save"), () -> send("set"), editable);
        button(240, 274, 204, data.m_128451_("Cost") == 0 ? tr("max_level") : tr("upgrade",
                data.m_128451_("Cost")), () -> send("upgrade"), manage && data.m_128451_("Cost") > 0);
        button(14, 320, 208, tr("refresh"), () -> send("view"), true);
        button(240, 320, 204, tr("close"), this::m_7379_, true);

        // The map covers range + 8 blocks. A new range restarts the survey at row 0, and older
        // pixels stay until they are overwritten.
        if (mapExtent != range + 8) {
            mapExtent = range + 8;
            row = 0;
        }
        // The texture is built once per screen object in a flat color, so rebuilding widgets keeps
        // the survey already drawn.
        if (map == null) {
            NativeImage image = new NativeImage(64, 64, false);
            for (int z = 0; z < 64; z++) {
                for (int x = 0; x < 64; x++) {
                    image.m_84988_(x, z, 0xff68635a);
                }
            }
            map = new DynamicTexture(image);
            texture = f_96541_.m_91097_().m_118490_("mining_survey", map);
        }
    }

    @Override
    public void m_86600_() {
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
        // Stops once all 64 rows are drawn or no level is loaded.
        if (row >= 64 || f_96541_.f_91073_ == null) {
            return;
        }
        // Survey up to two map rows per tick from already loaded chunks
        NativeImage image = map.m_117991_();
        for (int rows = 0; rows < 2 && row < 64; rows++) {
            for (int x = 0; x < 64; x++) {
                // With range 32 the extent is 40, so pixel x = 0 is pos.x - 25 and x = 63 is pos.x
                // + 14. The map centre therefore sits 5 blocks west and north of pos.
                int wx = pos.m_123341_() - 5 - mapExtent / 2 + x * mapExtent / 64;
                int wz = pos.m_123343_() - 5 - mapExtent / 2 + row * mapExtent / 64;
                // With load set to false, chunks that are not loaded give null. Their pixels keep
                // their earlier color until a later survey.
                LevelChunk chunk = f_96541_.f_91073_.m_7726_().m_7587_(wx >> 4, wz >> 4, ChunkStatus.f_62326_, false);
                if (chunk == null) {
                    continue;
                }
                int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
                BlockPos position = new BlockPos(wx, y, wz);
                MapColor color = chunk.m_8055_(position).m_284242_(f_96541_.f_91073_, position);
                // Shades against the block one step north. On a chunk's north edge it compares the
                // block with itself, which gives normal brightness.
                int north = (wz & 15) == 0 ? y : chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,
                        wx & 15, (wz - 1) & 15);
                // Blocks whose map color is the f_283808_ constant get a fixed fill instead of a
                // shaded color.
                image.m_84988_(x, row, color == MapColor.f_283808_ ? 0xffb8a899
                        : color.m_284280_(y > north ? MapColor.Brightness.HIGH
                        : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL));
            }
            row++;
        }
        // Uploads the changed image after each tick's rows.
        map.m_117985_();
    }

    @Override
    public void m_7861_() {
        // Frees the registered texture and clears map, so a later init builds a fresh one.
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(texture);
            texture = null;
            map = null;
        }
        super.m_7861_();
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int width) {
        // Text is never drawn larger than 0.85 of full size.
        float s = Math.min(0.85F, width / (float) Math.max(1, f_96547_.m_92852_(value)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(s, s, 1.0F);
        graphics.m_280614_(f_96547_, value, 0, 0, 0xff2f4863, false);
        graphics.m_280168_().m_85849_();
    }

    private void outline(GuiGraphics graphics, int extent, int color) {
        // Converts blocks to pixels at 192 px per range + 8 blocks, centred on the map at (120,
        // 157). With range 32 the outer box is round(32 * 192 / 40) = 154 px and the inner box is
        // 43 px.
        int size = Math.round(extent * 192.0F / (range + 8));
        int x = 120 - size / 2;
        int y = 157 - size / 2;
        graphics.m_280509_(x, y, x + size, y + 2, color);
        graphics.m_280509_(x, y + size - 2, x + size, y + size, color);
        graphics.m_280509_(x, y, x + 2, y + size, color);
        graphics.m_280509_(x + size - 2, y, x + size, y + size, color);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int mx = (int) ((mouseX - left) / scale);
        int my = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        popup(graphics, 0, 0, 460, 354);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("map"), 14, 32, 432);
        // Each texture pixel is drawn as a 3x3 block.
        graphics.m_280411_(texture, 24, 61, 192, 192, 0.0F, 0.0F, 64, 64, 64, 64);
        outline(graphics, range, 0xffd89c35);
        outline(graphics, 9, 0xff5bbbd0);
        text(graphics, tr("level", data.m_128451_("Tier"), data.m_128451_("MaxWidth")), 240, 65, 204);
        text(graphics, tr("range", range, range), 240, 85, 204);
        text(graphics, tr("depth", depth), 240, 145, 204);
        text(graphics, tr(data.m_128471_("Busy") ? "busy" : "idle"), 240, 194, 204);
        text(graphics, data.m_128441_("Skill") ? tr("skill", data.m_128451_("Skill"),
                SectMiningLabor.speedPercent(data.m_128451_("Skill"))) : tr("skill_none"), 240, 100, 204);
        text(graphics, tr("inner"), 24, 270, 200);
        text(graphics, tr("outer"), 24, 285, 200);
        text(graphics, tr(data.m_128461_("Result").equals("denied") ? "denied" : "status",
                tr("state." + data.m_128461_("Status")), data.m_128451_("Cursor")), 24, 302, 420);
        super.m_88315_(graphics, mx, my, partialTick);
        graphics.m_280168_().m_85849_();
        // The tooltip is drawn after the pose is popped, so it uses the raw mouse position.
        if (mx >= 240 && mx < 444 && my >= 98 && my < 112) {
            graphics.m_280245_(Minecraft.m_91087_().f_91062_, Minecraft.m_91087_().f_91062_.m_92923_(
                    tr("skill_hint"), 260), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double px = (mouseX - left) / scale;
        double py = (mouseY - top) / scale;
        if (button == 0 && px >= 24 && px < 216 && py >= 61 && py < 253 && data.m_128471_("Manage")
                && !data.m_128471_("Busy")) {
            // Pick the smallest allowed width that covers the clicked point on the map
            int needed = (int) Math.ceil(Math.max(Math.abs(120 - px), Math.abs(157 - py)) * 2.0D
                    * (range + 8) / 192.0D);
            range = SectMiningPlan.WIDTHS.stream().filter(value -> value >= needed
                    && value <= data.m_128451_("MaxWidth")).findFirst().orElse(data.m_128451_("MaxWidth"));
            m_232761_();
            return true;
        }
        // Clicks outside the map go to the widgets in popup coordinates.
        return super.m_6375_(px, py, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_mining." + key, args);
    }
}
