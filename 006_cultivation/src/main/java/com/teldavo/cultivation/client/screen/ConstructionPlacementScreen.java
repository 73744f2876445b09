/*
 * Runs a client screen where the player picks the site and rotation of a sect construction plan,
 * while the game camera is steered from the screen instead of the player's view. The constructor
 * reads the site, core position, rotation and claimed territory chunks from the given tag and
 * starts the construction scene. Moves, rotations and the coordinate fields change site or facing
 * and then call changed, which restarts a block-by-block survey that each tick advances. Confirm
 * is enabled only once that survey reads ready. Submitting sends an action packet tagged with a
 * fresh request id, and receive matches the server's reply by that id.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ConstructionPreviewMesh;
import com.teldavo.cultivation.client.ConstructionScene;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.cultivation.sect.SectConstructionReplacement;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionActionPacket;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ConstructionPlacementScreen extends Screen {
    /**
     * Panel size in unscaled units; widgets are laid out in these units and the whole panel is
     * drawn and hit-tested through panelScale.
     */
    private static final int PANEL_W = 540, PANEL_H = 98;
    public final ConstructionPreviewMesh previewMesh = new ConstructionPreviewMesh();
    /**
     * Tag this screen was opened with; its Revision is overwritten when the server rejects a
     * request, and it is handed back to the parent screens on close.
     */
    private final CompoundTag data;
    private final SectConstructionPlan plan;
    private final CameraType previousCamera;
    private final ClientLevel world;
    /**
     * Packed chunk positions of the claimed territory; the block bounds minX..maxZ and every site
     * check are derived from it.
     */
    private final Set<Long> claims = new HashSet<>();
    /**
     * GLFW key codes currently held plus the two pseudo tokens; tick reads it for movement, and it
     * is cleared when the window loses focus and when the screen is removed.
     */
    private final Set<Integer> heldKeys = new HashSet<>();
    // Pseudo key codes kept in heldKeys while the descend and boost bindings are held
    private static final int DESCEND_TOKEN = -2, BOOST_TOKEN = -3;
    /**
     * Starting site and facing, restored by the reset_site button.
     */
    private final BlockPos initialSite, core;
    private final Direction initialFacing;
    /**
     * Origin of the plan in the world; the pivot the player sees and moves is derived from site
     * and facing.
     */
    private BlockPos site;
    private Direction facing;
    /**
     * focus is the target the camera orbits; renderedFocus trails it smoothly and is what
     * updateCamera actually uses, and the same target/rendered split applies to yaw, pitch,
     * distance and the free-flight position.
     */
    private Vec3 focus, renderedFocus;
    private double yaw, pitch = 38, distance, renderedYaw, renderedPitch = 38, renderedDistance;
    /**
     * System.nanoTime of the previous camera update, zero before the first frame.
     */
    private long lastFrame;
    /**
     * dragButton is -1 when the current press started inside the panel; surveyCursor is the next
     * plan block index to survey; sentTicks counts ticks since submit; statusAge counts ticks a
     * finished survey has been held as ready.
     */
    private int dragButton = -1, surveyCursor, sentTicks, statusAge;
    /**
     * status is a translation-key suffix; an empty serverError means no server error is shown.
     */
    private String status = "checking", serverError = "";
    /**
     * Request id of the submit awaiting a reply; while it is set the site cannot be moved or
     * rotated.
     */
    private UUID pending;
    /**
     * Block bounds of the claimed chunks, with maxX and maxZ exclusive.
     */
    private int minX, maxX, minZ, maxZ;
    private float panelScale, panelX, panelY;
    private EditBox xField, yField, zField;
    private PopupButton confirm;
    private boolean freeFlight;
    private Vec3 freePosition, renderedFreePosition;
    /**
     * NaN marks that no previous mouse sample exists, so the first free-look movement does not
     * jump.
     */
    private double lastMouseX = Double.NaN, lastMouseY;
    private int savedCursorMode = GLFW.GLFW_CURSOR_NORMAL;

    /**
     * Camera distance starts at max(22, 1.7 times the larger of width and depth), so a 20-wide
     * plan gives 34. The territory bounds fall back to the core's chunk when no claims are listed:
     * core x=100 is chunk 6, giving minX 96 and maxX 112. The previous camera type is kept so
     * m_7861_ can restore it after forcing third person.
     */
    public ConstructionPlacementScreen(CompoundTag data, SectConstructionPlan.Kind kind) { super(tr("placement")); this.data = data.m_6426_(); plan = SectConstructionPlan.get(kind); site = initialSite = BlockPos.m_122022_(data.m_128454_("Site")); core = BlockPos.m_122022_(data.m_128454_("Pos")); facing = initialFacing = Direction.m_122407_(data.m_128451_("Rotation")); Minecraft mc = Minecraft.m_91087_(); world = mc.f_91073_; previousCamera = mc.f_91066_.m_92176_(); yaw = renderedYaw = mc.f_91074_ == null ? 0 : mc.f_91074_.m_146908_() + 25; distance = renderedDistance = Math.max(22, Math.max(plan.width, plan.depth) * 1.7); focus = renderedFocus = center().m_82520_(0, plan.height * 0.35, 0); for (long packed : data.m_128467_("Territory")) claims.add(packed); minX = claims.stream().mapToInt(ChunkPos::m_45592_).min().orElse(core.m_123341_() >> 4) * 16; maxX = (claims.stream().mapToInt(ChunkPos::m_45592_).max().orElse(core.m_123341_() >> 4) + 1) * 16; minZ = claims.stream().mapToInt(ChunkPos::m_45602_).min().orElse(core.m_123343_() >> 4) * 16; maxZ = (claims.stream().mapToInt(ChunkPos::m_45602_).max().orElse(core.m_123343_() >> 4) + 1) * 16; ConstructionScene.begin(data); mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    private static Component tr(String key, Object... args) { return Component.m_237110_("sect_construction." + key, args); }

    /**
     * Accessors for the current plan, site and facing.
     */
    public SectConstructionPlan plan() { return plan; } public BlockPos site() { return site; } public net.minecraft.core.Direction facing() { return facing; }

    /**
     * True only after a full survey of the current site has passed.
     */
    public boolean validSite() { return status.equals("ready"); }

    private Vec3 center() { return Vec3.m_82512_(pivot()); }

    /**
     * Pivot is the plan block at the middle of the width and depth on the base layer, mapped into
     * the world by site and facing; a 9 by 5 plan uses local (4, 0, 2).
     */
    private BlockPos pivot() { return plan.world(site, facing, plan.index(plan.width / 2, 0, plan.depth / 2)); }

    /**
     * Clamps the requested pivot into the territory horizontally and vertically so the plan's
     * height still fits below the build limit, then shifts site by the pivot's offset so the pivot
     * lands exactly on the target. With maxX 112, a target x of 130 becomes 111.
     */
    private void movePivot(BlockPos target) {
        if (pending != null) return;
        target = new BlockPos(Mth.m_14045_(target.m_123341_(), minX, maxX - 1), Mth.m_14045_(target.m_123342_(), world.m_141937_(), world.m_151558_() - plan.height), Mth.m_14045_(target.m_123343_(), minZ, maxZ - 1));
        site = site.m_121955_(target.m_121996_(pivot())); changed();
    }

    /**
     * Any change to site or facing invalidates the previous survey, so it restarts from the first
     * block and drops any stale server error.
     */
    private void changed() { surveyCursor = 0; statusAge = 0; status = "checking"; serverError = ""; syncFields(); }

    /**
     * Does nothing before init has created the fields.
     */
    private void syncFields() { if (xField == null) return; BlockPos pivot = pivot(); xField.m_94144_(Integer.toString(pivot.m_123341_())); yField.m_94144_(Integer.toString(pivot.m_123342_())); zField.m_94144_(Integer.toString(pivot.m_123343_())); }

    private PopupButton button(int x, int y, int width, String key, Runnable action, boolean primary) {
        PopupButton button = new PopupButton(x, y, width, 18, tr(key), ignored -> action.run(), primary); m_142416_(button); return button;
    }

    /**
     * The panel scale fits the panel into the screen width minus 16, capped at 0.82; a 427-wide
     * screen gives 411/540, about 0.76. Button positions are in panel units because the mouse
     * handlers convert clicks into that space.
     */
    @Override protected void m_7856_() {
        lastMouseX = Double.NaN;
        panelScale = Math.min(0.82F, (f_96543_ - 16) / (float) PANEL_W); panelX = (f_96543_ - PANEL_W * panelScale) / 2; panelY = f_96544_ - 8 - PANEL_H * panelScale;
        xField = coordinate(22, "X"); yField = coordinate(78, "Y"); zField = coordinate(134, "Z");
        button(136, 40, 48, "apply_position", this::applyFields, false); button(8, 40, 28, "left", () -> nudge(-1, 0, 0), false);
        button(40, 40, 28, "forward", () -> nudge(0, 0, 1), false); button(72, 40, 28, "back", () -> nudge(0, 0, -1), false);
        button(104, 40, 28, "right", () -> nudge(1, 0, 0), false); button(198, 19, 65, "rotate_left", () -> rotate(false), false);
        button(267, 19, 65, "rotate_right", () -> rotate(true), false);
        button(198, 40, 42, "lower", () -> nudge(0, -1, 0), false); button(244, 40, 42, "ground", this::ground, false); button(290, 40, 42, "raise", () -> nudge(0, 1, 0), false);
        button(346, 19, 90, "focus_building", this::recenter, false);
        button(440, 19, 92, "reset_site", () -> { if (pending != null) return; site = initialSite; facing = initialFacing; changed(); recenter(); }, false);
        button(346, 40, 90, "top_view", () -> { pitch = 80; recenter(); }, false);
        button(440, 40, 92, "wide_view", () -> { distance = Math.min(96, Math.max(plan.width, plan.depth) * 2.5); pitch = 40; recenter(); }, false);
        button(8, 73, 64, "exit_placement", this::m_7379_, false);
        confirm = button(384, 73, 148, "confirm_site", this::submit, true);
        if (data.m_128471_("Palm")) confirm.m_93666_(Component.m_237115_("palm_abode.confirm"));
        syncFields();
    }

    /**
     * The filter also admits an empty box and a lone minus sign, so a negative number can be typed
     * one character at a time; input is limited to 10 characters.
     */
    private EditBox coordinate(int x, String label) {
        EditBox box = new EditBox(f_96547_, x, 20, 48, 16, Component.m_237113_(label)); box.m_94199_(10);
        box.m_94153_(value -> value.isEmpty() || value.equals("-") || value.matches("-?[0-9]+")); m_142416_(box); return box;
    }

    /**
     * A field that is empty or just a minus sign fails to parse, and the fields are reset to the
     * current pivot. Clearing focus afterwards lets movement keys steer the view again.
     */
    private void applyFields() {
        try { movePivot(new BlockPos(Integer.parseInt(xField.m_94155_()), Integer.parseInt(yField.m_94155_()), Integer.parseInt(zField.m_94155_()))); }
        catch (NumberFormatException invalid) { syncFields(); }
        m_7522_(null);
    }

    /**
     * Directions follow the horizontal direction nearest the camera yaw, with right taken as its
     * clockwise neighbour: at yaw 0 the heading is south, so forward is +Z and right is -X.
     */
    private void nudge(int right, int up, int forward) { Direction heading = Direction.m_122364_(yaw); movePivot(pivot().m_5484_(heading, forward).m_5484_(heading.m_122427_(), right).m_6630_(up)); }

    /**
     * Records the pivot before turning and shifts site by the old pivot minus the new one, so the
     * building spins in place around the same pivot.
     */
    private void rotate(boolean clockwise) { if (pending != null) return; BlockPos center = pivot(); facing = clockwise ? facing.m_122427_() : facing.m_122428_(); site = site.m_121955_(center.m_121996_(pivot())); changed(); }

    /**
     * Returns null when the chunk is not loaded or no block qualifies. Scanning down from the
     * heightmap top, it skips blocks in the excluded tag and replaceable blocks that hold no
     * fluid, so water counts as ground.
     */
    private Integer groundAt(int x, int z) {
        LevelChunk chunk = world.m_7726_().m_7587_(x >> 4, z >> 4, ChunkStatus.f_62326_, false); if (chunk == null) return null;
        int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // Under a ceiling, start below the logical height and skip down to the first air block
        if (world.m_6042_().f_63856_()) { y = Math.min(y, world.m_141937_() + world.m_6042_().f_63865_() - 1); while (y >= world.m_141937_() && !chunk.m_8055_(cursor.m_142448_(y)).m_60795_()) y--; }
        for (; y >= world.m_141937_(); y--) { cursor.m_142448_(y); BlockState state = chunk.m_8055_(cursor); if (!state.m_204336_(BlockTags.f_13035_) && (!state.m_247087_() || !state.m_60819_().m_76178_())) return y; }
        return null;
    }

    /**
     * Leaves the pivot where it is when no ground is found.
     */
    private void ground() { BlockPos pivot = pivot(); Integer y = groundAt(pivot.m_123341_(), pivot.m_123343_()); if (y != null) movePivot(new BlockPos(pivot.m_123341_(), y, pivot.m_123343_())); }

    /**
     * Aims at the building's centre raised by 35% of its height; a 20-high plan puts focus 7
     * blocks above the pivot.
     */
    private void recenter() { focus = center().m_82520_(0, plan.height * 0.35, 0); }

    /**
     * Unit view vector in the game's yaw and pitch convention: yaw 0, pitch 0 gives (0, 0, 1), and
     * pitch 90 points straight down.
     */
    private static Vec3 look(double yaw, double pitch) { double horizontal = Math.toRadians(yaw), vertical = Math.toRadians(pitch); return new Vec3(-Math.sin(horizontal) * Math.cos(vertical), -Math.sin(vertical), Math.cos(horizontal) * Math.cos(vertical)); }

    /**
     * Keeps the view target within the territory plus a margin of at least 32 blocks (more when
     * zoomed out), and between just above the minimum build height and 64 above the maximum.
     */
    private Vec3 clampView(Vec3 pos) {
        double margin = Math.max(32, distance);
        return new Vec3(Mth.m_14008_(pos.f_82479_, minX - margin, maxX + margin), Mth.m_14008_(pos.f_82480_, world.m_141937_() + 0.25, world.m_151558_() + 64), Mth.m_14008_(pos.f_82481_, minZ - margin, maxZ + margin));
    }

    /**
     * The right vector at yaw 0 is (-1, 0, 0), matching nudge. Orbit mode moves forward with pitch
     * 0, so it stays level; free flight follows the pitch.
     */
    private void moveView(double right, double up, double forward) {
        double yawRadians = Math.toRadians(yaw);
        Vec3 movement = new Vec3(-Math.cos(yawRadians) * right, up, -Math.sin(yawRadians) * right).m_82549_(look(yaw, freeFlight ? pitch : 0).m_82490_(forward));
        if (freeFlight) freePosition = clampView(freePosition.m_82549_(movement));
        else focus = clampView(focus.m_82549_(movement));
    }

    /**
     * Leaving free flight puts the orbit focus at the point the free camera was looking at,
     * rendered distance away, and copies the rendered angles so the view does not jump. Entering
     * it takes the live camera position and angles, drops focus and any drag, and hides the cursor
     * after saving its mode.
     */
    private void toggleFreeFlight() {
        if (freeFlight) {
            freeFlight = false;
            renderedFocus = focus = renderedFreePosition.m_82549_(look(renderedYaw, renderedPitch).m_82490_(renderedDistance));
            yaw = renderedYaw; pitch = renderedPitch; distance = renderedDistance;
            releaseViewCursor();
        } else {
            Camera camera = f_96541_.f_91063_.m_109153_(); freePosition = renderedFreePosition = camera.m_90583_();
            yaw = renderedYaw = camera.m_90590_(); pitch = renderedPitch = camera.m_90589_(); freeFlight = true;
            m_7522_(null); dragButton = -1; lastMouseX = Double.NaN;
            long window = f_96541_.m_91268_().m_85439_(); savedCursorMode = GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR); GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        }
    }

    /**
     * Restores the cursor mode saved on entering free flight and clears the last mouse sample.
     */
    private void releaseViewCursor() { GLFW.glfwSetInputMode(f_96541_.m_91268_().m_85439_(), GLFW.GLFW_CURSOR, savedCursorMode); f_96541_.f_91067_.m_91599_(); lastMouseX = Double.NaN; }

    private void pan(double right, double forward) { moveView(right, 0, forward); }

    /**
     * Returns the viewed block if its chunk is claimed; otherwise the centre of the claimed chunk
     * nearest horizontally, keeping the viewed Y, or of the core's chunk when there are no claims.
     */
    private BlockPos viewCenter() {
        Vec3 viewed = freeFlight ? freePosition : focus;
        BlockPos center = BlockPos.m_274446_(viewed); if (claims.contains(new ChunkPos(center).m_45588_())) return center;
        long closest = claims.stream().min(Comparator.comparingDouble(c -> { double dx = ChunkPos.m_45592_(c) * 16 + 8 - viewed.f_82479_, dz = ChunkPos.m_45602_(c) * 16 + 8 - viewed.f_82481_; return dx * dx + dz * dz; })).orElse(new ChunkPos(core).m_45588_());
        return new BlockPos(ChunkPos.m_45592_(closest) * 16 + 8, center.m_123342_(), ChunkPos.m_45602_(closest) * 16 + 8);
    }

    /**
     * The payload is the plan kind id, the packed site and the facing joined by slashes. A reply
     * not received within 160 ticks is cleared in tick with the session error.
     */
    private void submit() { if (pending != null || !validSite()) return; pending = UUID.randomUUID(); sentTicks = 0; ModNetwork.CHANNEL.sendToServer(new SectConstructionActionPacket(core, data.m_128342_("Identity"), data.m_128454_("Revision"), data.m_128471_("Palm") ? "palm_place" : "layout", plan.kind.id + "/" + site.m_121878_() + "/" + facing.m_122416_(), pending)); }

    /**
     * Returns false for replies that carry no Request id or a different one, leaving them
     * unhandled. palm_started closes the screen, selected opens the construction screen with the
     * reply, and any other result is shown as an error while storing the server's revision for the
     * next submit.
     */
    public boolean receive(CompoundTag reply) {
        if (pending == null || !reply.m_128403_("Request") || !pending.equals(reply.m_128342_("Request"))) return false;
        pending = null;
        if (reply.m_128461_("Result").equals("palm_started")) { ConstructionScene.close(); f_96541_.m_91152_(null); }
        else if (reply.m_128461_("Result").equals("selected")) { ConstructionScene.begin(reply); f_96541_.m_91152_(new SectConstructionScreen(reply)); }
        else { serverError = reply.m_128461_("Result"); data.m_128356_("Revision", reply.m_128454_("Revision")); }
        return true;
    }

    /**
     * Cheap checks run first: vertical range, overlap with the core block (skipped for Palm), and
     * that every chunk under the bounds and the site's own chunk is claimed. The block survey then
     * advances 512 blocks per tick, or 8192 when the plan has more than 32768, so a 100000-block
     * plan takes 13 ticks. A finished survey stays ready for 20 ticks before restarting.
     */
    private void validateSite() {
        AABB bounds = plan.bounds(site, facing);
        if (bounds.f_82289_ < world.m_141937_() || bounds.f_82292_ > world.m_151558_() || (!data.m_128471_("Palm") && bounds.m_82381_(new AABB(core)))) { status = "outside"; return; }
        // The upper chunk index uses ceil(max) - 1 because the bound is exclusive: a max of 32.0
        // gives block 31, chunk 1 rather than 2.
        for (int x = (int) Math.floor(bounds.f_82288_) >> 4; x <= (int) Math.ceil(bounds.f_82291_) - 1 >> 4; x++) for (int z = (int) Math.floor(bounds.f_82290_) >> 4; z <= (int) Math.ceil(bounds.f_82293_) - 1 >> 4; z++) if (!claims.contains(ChunkPos.m_45589_(x, z))) { status = "outside"; return; }
        if (!claims.contains(new ChunkPos(site).m_45588_())) { status = "outside"; return; }
        // A finished survey stays "ready" for a while, then starts over
        if (surveyCursor >= plan.size()) { status = "ready"; if (++statusAge >= 20) { surveyCursor = 0; statusAge = 0; } return; }
        int count = 0, limit = plan.size() > 32768 ? 8192 : 512;
        while (count < limit && surveyCursor < plan.size()) {
            BlockPos block = plan.world(site, facing, surveyCursor);
            // An unloaded chunk restarts the survey, so a site only turns ready once every block
            // has been checked in loaded chunks.
            if (world.m_7726_().m_7587_(block.m_123341_() >> 4, block.m_123343_() >> 4, ChunkStatus.f_62326_, false) == null) { status = "loading"; surveyCursor = 0; return; }
            BlockState actual = world.m_8055_(block);
            // A block blocks the site only if it differs from the plan and also cannot be
            // replaced.
            if (!plan.matchesAt(surveyCursor, facing, actual) && !SectConstructionReplacement.canReplace(world, block, actual)) { status = "site_protected"; surveyCursor = 0; return; }
            count++; surveyCursor++;
        }
        if (surveyCursor >= plan.size()) status = "ready";
    }

    /**
     * Closes when the level changes, the player is gone or dead, or the player's f_20916_ counter
     * is above zero. An unfocused window drops held keys and free flight. Movement speed is 0.9
     * blocks per tick in orbit mode or 0.55 in free flight, tripled by boost; the direction is
     * normalised, so W plus D moves about 0.64 on each axis instead of 0.9.
     */
    @Override public void m_86600_() {
        if (f_96541_.f_91073_ != world || f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) { ConstructionScene.close(); f_96541_.m_91152_(null); return; }
        if (f_96541_.f_91074_.f_20916_ > 0) { ConstructionScene.close(); f_96541_.m_91152_(null); return; }
        xField.m_94120_(); yField.m_94120_(); zField.m_94120_();
        if (pending != null && ++sentTicks > 160) { pending = null; serverError = "session"; }
        if (!f_96541_.m_91302_()) {
            heldKeys.clear();
            if (freeFlight) toggleFreeFlight();
        } else if (!(m_7222_() instanceof EditBox)) {
            boolean fast = heldKeys.contains(BOOST_TOKEN);
            double forward = (fast ? 3 : 1) * (freeFlight ? 0.55 : 0.9);
            double right = ((heldKeys.contains(GLFW.GLFW_KEY_D) ? 1 : 0) - (heldKeys.contains(GLFW.GLFW_KEY_A) ? 1 : 0)), front = ((heldKeys.contains(GLFW.GLFW_KEY_W) ? 1 : 0) - (heldKeys.contains(GLFW.GLFW_KEY_S) ? 1 : 0)), up = (heldKeys.contains(GLFW.GLFW_KEY_SPACE) ? 1 : 0) - (heldKeys.contains(DESCEND_TOKEN) ? 1 : 0);
            double length = Math.sqrt(right * right + front * front + up * up);
            if (length > 0) moveView(right * forward / length, up * forward / length, front * forward / length);
        }
        ConstructionScene.focus(viewCenter()); validateSite(); confirm.f_93623_ = pending == null && validSite();
    }

    /**
     * No lower bound is checked on y because the panel reaches the bottom of the screen.
     */
    private boolean inPanel(double x, double y) { return y >= panelY && x >= panelX && x <= panelX + PANEL_W * panelScale; }

    /**
     * The map is a quarter of the screen height, kept between 54 and 86 pixels; the larger
     * territory span fills it minus an 8-pixel border, so size 60 and a 64-block span give 0.8125
     * pixels per block.
     */
    private int mapSize() { return Math.min(86, Math.max(54, f_96544_ / 4)); } private double mapScale() { return (mapSize() - 8) / (double) Math.max(maxX - minX, maxZ - minZ); }

    private boolean inMap(double x, double y) { return x >= 8 && x <= 8 + mapSize() && y >= 42 && y <= 42 + mapSize(); }

    /**
     * In free flight, mouse buttons bound to descend or boost set their tokens and every click is
     * consumed. Panel clicks are converted into panel units. A map click moves the focus using the
     * same 12, 46 origin the map is drawn with. Clicks on the help bar are ignored, and any other
     * press starts a drag with that button.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (freeFlight) { if (f_96541_.f_91066_.f_92090_.m_90830_(button)) heldKeys.add(DESCEND_TOKEN); if (f_96541_.f_91066_.f_92091_.m_90830_(button)) heldKeys.add(BOOST_TOKEN); return true; }
        if (inPanel(mouseX, mouseY)) return super.m_6375_((mouseX - panelX) / panelScale, (mouseY - panelY) / panelScale, button);
        m_7522_(null);
        if (inMap(mouseX, mouseY) && button == 0) {
            double wx = minX + (mouseX - 12) / mapScale(), wz = minZ + (mouseY - 46) / mapScale();
            focus = new Vec3(Mth.m_14008_(wx, minX, maxX), focus.f_82480_, Mth.m_14008_(wz, minZ, maxZ)); return true;
        }
        if (mouseY < 38) return true;
        dragButton = button; if (button == 0) placeAtMouse(mouseX, mouseY); return true;
    }

    private void placeAtMouse(double x, double y) {
        if (pending != null) return;
        // Cast a ray through the cursor using the fixed 65 degree field of view
        Camera camera = f_96541_.f_91063_.m_109153_(); double tangent = Math.tan(Math.toRadians(65) / 2), aspect = f_96543_ / (double) f_96544_;
        // For a 16:9 screen the left factor at the left edge is about 1.78 times tan(32.5
        // degrees), roughly 1.13, and zero at the centre; the ray is then cast 256 blocks against
        // block outlines and source fluids only.
        Vector3f direction = new Vector3f(camera.m_253058_()).add(new Vector3f(camera.m_252775_()).mul((float) ((1 - 2 * x / f_96543_) * aspect * tangent)));
        direction.add(new Vector3f(camera.m_253028_()).mul((float) ((1 - 2 * y / f_96544_) * tangent)));
        Vec3 from = camera.m_90583_(), to = from.m_82549_(new Vec3(direction.normalize()).m_82490_(256));
        BlockHitResult hit = world.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, f_96541_.f_91074_));
        if (hit.m_6662_() == HitResult.Type.BLOCK) movePivot(hit.m_82425_());
    }

    /**
     * A drag that began in the panel goes to its widgets in panel units. Right drag orbits at 0.45
     * degrees yaw per pixel, with pitch held within 85 degrees; middle drag pans scaled by
     * distance, so at distance 40 a pixel moves 0.1 blocks; left drag keeps placing.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (freeFlight) return true;
        if (dragButton < 0) return super.m_7979_((mouseX - panelX) / panelScale, (mouseY - panelY) / panelScale, button, dx / panelScale, dy / panelScale);
        if (button == 1) { yaw -= dx * 0.45; pitch = Mth.m_14008_(pitch + dy * 0.35, -85, 85); }
        else if (button == 2) pan(-dx * distance * 0.0025, dy * distance * 0.0025);
        else if (button == 0) placeAtMouse(mouseX, mouseY);
        return true;
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Tokens are released even outside free flight, so a button released after leaving it does
        // not stay held.
        if (f_96541_.f_91066_.f_92090_.m_90830_(button)) heldKeys.remove(DESCEND_TOKEN); if (f_96541_.f_91066_.f_92091_.m_90830_(button)) heldKeys.remove(BOOST_TOKEN);
        if (freeFlight) return true;
        dragButton = -1; return super.m_6348_((mouseX - panelX) / panelScale, (mouseY - panelY) / panelScale, button);
    }

    /**
     * Each scroll notch multiplies distance by 0.88, so 40 becomes 35.2; the maximum is 12 blocks
     * per unit of the m_193772_ option value, but never below 48.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (freeFlight) return true;
        distance = Mth.m_14008_(distance * Math.pow(0.88, delta), 7, Math.max(48, f_96541_.f_91066_.m_193772_() * 12)); return true;
    }

    /**
     * Free look applies a cubic sensitivity curve: at sensitivity 0.5 the factor is 0.5, giving
     * 0.15 degrees per pixel before the window's m_85449_ multiplier. The invert option flips
     * pitch, which is held within 89.5 degrees.
     */
    @Override public void m_94757_(double mouseX, double mouseY) {
        if (!freeFlight) { super.m_94757_((mouseX - panelX) / panelScale, (mouseY - panelY) / panelScale); return; }
        if (!Double.isNaN(lastMouseX)) {
            double sensitivity = f_96541_.f_91066_.m_231964_().m_231551_(), factor = sensitivity * 0.6 + 0.2;
            sensitivity = factor * factor * factor * 8 * 0.15 * f_96541_.m_91268_().m_85449_();
            yaw += (mouseX - lastMouseX) * sensitivity; pitch = Mth.m_14008_(pitch + (mouseY - lastMouseY) * sensitivity * (f_96541_.f_91066_.m_231820_().m_231551_() ? -1 : 1), -89.5, 89.5);
        }
        lastMouseX = mouseX; lastMouseY = mouseY;
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape first leaves free flight and only closes the placement when already in orbit
        // mode.
        if (key == GLFW.GLFW_KEY_ESCAPE) { if (freeFlight) toggleFreeFlight(); else m_7379_(); return true; }
        // Alt toggles only on its first press, because the set rejects repeats until the key is
        // released.
        if (key == GLFW.GLFW_KEY_LEFT_ALT || key == GLFW.GLFW_KEY_RIGHT_ALT) { if (heldKeys.add(key)) toggleFreeFlight(); return true; }
        if (m_7222_() instanceof EditBox) { if (key == GLFW.GLFW_KEY_ENTER) { applyFields(); return true; } return super.m_7933_(key, scan, modifiers); }
        // Movement keys are recorded and consumed in both modes; the placement shortcuts below
        // work only outside free flight.
        heldKeys.add(key); if (f_96541_.f_91066_.f_92090_.m_90832_(key, scan)) heldKeys.add(DESCEND_TOKEN); if (f_96541_.f_91066_.f_92091_.m_90832_(key, scan)) heldKeys.add(BOOST_TOKEN);
        if (f_96541_.f_91066_.f_92090_.m_90832_(key, scan) || f_96541_.f_91066_.f_92091_.m_90832_(key, scan) || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_SPACE) return true;
        if (freeFlight) return true;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> nudge(-1, 0, 0); case GLFW.GLFW_KEY_RIGHT -> nudge(1, 0, 0);
            case GLFW.GLFW_KEY_UP -> nudge(0, 0, 1); case GLFW.GLFW_KEY_DOWN -> nudge(0, 0, -1);
            case GLFW.GLFW_KEY_PAGE_UP -> nudge(0, 1, 0); case GLFW.GLFW_KEY_PAGE_DOWN -> nudge(0, -1, 0);
            case GLFW.GLFW_KEY_Q -> rotate(false); case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R -> rotate(true);
            case GLFW.GLFW_KEY_HOME -> recenter(); case GLFW.GLFW_KEY_ENTER -> submit(); default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }

    @Override public boolean m_7920_(int key, int scan, int modifiers) {
        heldKeys.remove(key); if (f_96541_.f_91066_.f_92090_.m_90832_(key, scan)) heldKeys.remove(DESCEND_TOKEN); if (f_96541_.f_91066_.f_92091_.m_90832_(key, scan)) heldKeys.remove(BOOST_TOKEN); return super.m_7920_(key, scan, modifiers);
    }

    /**
     * Free flight draws only the help bar and a crosshair. Otherwise the panel is drawn under a
     * translated and scaled pose, and the mouse is converted into panel units for the widgets. The
     * status line prefers the pending message, then any server error, then the survey status,
     * scaled to fit 298 units.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(6, 6, f_96543_ - 6, 32, 0xDD1B292B);
        help(g, tr(freeFlight ? "free_view_controls" : "view_controls"), 9, 0xFFFFFF);
        help(g, tr(freeFlight ? "free_view_keys" : "view_keys", f_96541_.f_91066_.f_92090_.m_90863_(), f_96541_.f_91066_.f_92091_.m_90863_()), 21, 0xB8D6D3);
        if (freeFlight) {
            g.m_280509_(f_96543_ / 2 - 3, f_96544_ / 2, f_96543_ / 2 + 4, f_96544_ / 2 + 1, 0xCCFFFFFF);
            g.m_280509_(f_96543_ / 2, f_96544_ / 2 - 3, f_96543_ / 2 + 1, f_96544_ / 2 + 4, 0xCCFFFFFF);
            return;
        }
        renderMap(g);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(panelX, panelY, 0); g.m_280168_().m_85841_(panelScale, panelScale, 1);
        g.m_280509_(0, 0, PANEL_W, PANEL_H, 0xF4E8EFED); g.m_280509_(0, 0, PANEL_W, 2, 0xFF4A8C7E);
        g.m_280614_(f_96547_, tr("position"), 8, 6, 0x253B3B, false); g.m_280614_(f_96547_, Component.m_237113_("X"), 9, 24, 0x253B3B, false); g.m_280614_(f_96547_, Component.m_237113_("Y"), 65, 24, 0x253B3B, false); g.m_280614_(f_96547_, Component.m_237113_("Z"), 121, 24, 0x253B3B, false);
        g.m_280614_(f_96547_, tr("orientation"), 198, 6, 0x253B3B, false); g.m_280614_(f_96547_, tr("camera"), 346, 6, 0x253B3B, false);
        Component message = pending != null ? tr("checking") : serverError.isEmpty() ? tr("placement." + status) : tr("result." + serverError);
        float scale = Math.min(0.9F, 298 / (float) Math.max(1, f_96547_.m_92852_(message)));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(80, 79, 0); g.m_280168_().m_85841_(scale, scale, 1); g.m_280614_(f_96547_, message, 0, 0, validSite() ? 0x255E4E : 0x9C4736, false); g.m_280168_().m_85849_();
        super.m_88315_(g, (int) ((mouseX - panelX) / panelScale), (int) ((mouseY - panelY) / panelScale), partialTick); g.m_280168_().m_85849_();
    }

    /**
     * Centres the text and shrinks it to fit the screen width minus 24, at most 0.82 scale.
     */
    private void help(GuiGraphics g, Component text, int y, int rgb) {
        float scale = Math.min(0.82F, (f_96543_ - 24) / (float) Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(f_96543_ / 2F, y, 0); g.m_280168_().m_85841_(scale, scale, 1); g.m_280653_(f_96547_, text, 0, 0, rgb); g.m_280168_().m_85849_();
    }

    /**
     * Each claimed chunk is drawn as a square of at least one pixel, then markers for the core,
     * the pivot and the camera focus.
     */
    private void renderMap(GuiGraphics g) {
        int size = mapSize(); double scale = mapScale();
        g.m_280509_(8, 42, 8 + size, 42 + size, 0xDC182726);
        for (long c : claims) {
            int x = 12 + (int) ((ChunkPos.m_45592_(c) * 16 - minX) * scale), z = 46 + (int) ((ChunkPos.m_45602_(c) * 16 - minZ) * scale), s = Math.max(1, (int) Math.ceil(16 * scale));
            g.m_280509_(x, z, x + s - 1, z + s - 1, 0xFF4A7966);
        }
        mark(g, core.m_123341_(), core.m_123343_(), 0xFFF4D18B); mark(g, pivot().m_123341_(), pivot().m_123343_(), 0xFFFFFFFF); mark(g, focus.f_82479_, focus.f_82481_, 0xFF63E7E9);
        g.m_280614_(f_96547_, data.m_128471_("Palm") ? Component.m_237115_("palm_abode.area_map") : tr("territory_map"), 12, 45 + size, 0xFFFFFF, true);
    }

    /**
     * Uses the same 12, 46 origin and scale as the chunk squares and the map click handler.
     */
    private void mark(GuiGraphics g, double x, double z, int color) { int px = 12 + (int) ((x - minX) * mapScale()), py = 46 + (int) ((z - minZ) * mapScale()); g.m_280509_(px - 1, py - 1, px + 2, py + 2, color); }

    /**
     * Smoothing is frame-rate independent: blend = 1 - e^(-14 dt), about 0.21 at 60 fps, with dt
     * capped at 0.05. Yaw eases along the wrapped difference, so 350 to 10 turns 20 degrees rather
     * than 340. In orbit mode the camera sits renderedDistance behind the focus along the view
     * vector.
     */
    public void updateCamera(ViewportEvent.ComputeCameraAngles event) {
        long now = System.nanoTime();
        double dt = lastFrame == 0 ? 0.016 : Math.min(0.05, (now - lastFrame) / 1_000_000_000.);
        lastFrame = now; double blend = 1 - Math.exp(-dt * 14);
        renderedFocus = renderedFocus.m_165921_(focus, blend);
        renderedYaw += Mth.m_14175_(yaw - renderedYaw) * blend;
        renderedPitch += (pitch - renderedPitch) * blend;
        renderedDistance += (distance - renderedDistance) * blend;
        Vec3 position; float yaw, pitch;
        if (freeFlight) {
            renderedFreePosition = renderedFreePosition.m_165921_(freePosition, blend); position = renderedFreePosition; yaw = (float) renderedYaw; pitch = (float) renderedPitch;
        } else {
            position = renderedFocus.m_82546_(look(renderedYaw, renderedPitch).m_82490_(renderedDistance)); yaw = (float) renderedYaw; pitch = (float) renderedPitch;
        }
        event.getCamera().m_90581_(position); event.getCamera().m_90572_(yaw, pitch); event.setYaw(yaw); event.setPitch(pitch); event.setRoll(0);
    }

    /**
     * Keeps the world running while the screen is open.
     */
    @Override public boolean m_7043_() { return false; }

    /**
     * Palm placement returns to the abode screen when Any is set and otherwise closes it; other
     * placements go back to the construction screen with the same tag.
     */
    @Override public void m_7379_() {
        if (data.m_128471_("Palm")) { if (data.m_128471_("Any")) f_96541_.m_91152_(new PalmAbodeScreen(data)); else { PalmAbodeClient.close(data); f_96541_.m_91152_(null); } }
        else f_96541_.m_91152_(new SectConstructionScreen(data));
    }

    /**
     * Restores the cursor and the saved camera type and releases held keys and the preview mesh,
     * whichever way the screen is left.
     */
    @Override public void m_7861_() { if (freeFlight) { freeFlight = false; releaseViewCursor(); } previewMesh.close(); heldKeys.clear(); Minecraft.m_91087_().f_91066_.m_92157_(previousCamera); Minecraft.m_91087_().f_91060_.m_109818_(); }

    /**
     * Lowest priority lets these camera and FOV values be applied after other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void camera(ViewportEvent.ComputeCameraAngles event) { if (Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen screen) screen.updateCamera(event); }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void fov(ViewportEvent.ComputeFov event) { if (Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen) event.setFOV(65); }

    /**
     * The hand and the HUD are hidden while the placement screen is open.
     */
    @SubscribeEvent public static void hand(RenderHandEvent event) { if (Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen) event.setCanceled(true); }

    @SubscribeEvent public static void hud(RenderGuiEvent.Pre event) { if (Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen) event.setCanceled(true); }
}
