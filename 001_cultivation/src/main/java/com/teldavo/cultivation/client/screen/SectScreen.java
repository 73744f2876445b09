/*
 * Client screen for a sect ledger. The constructor parses one server snapshot tag into row
 * records, and every frame redraws the chosen tab from those rows in a fixed 380x240 design space,
 * scaled to fit the window. Drawing also clears and refills lists of hit and hover rectangles, so
 * clicks, drags and wheel steps are matched against whatever the last frame drew, mapped back
 * through that frame's viewport. Player choices go to the server as packets, while local edits
 * touch only view state, the publish draft and an immediate flip of the immunity flag. Fresh
 * server state arrives as a new snapshot that replaces this screen with a new instance. Opened
 * from a task board, the screen also adds plain widget buttons keyed by a board nonce, and its
 * techniques and facilities tabs hand drawing and clicks to a dashboard view served by the
 * package-level methods at the end.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectTaskMarketRules;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.LeaveSectPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RemoveDeceasedCardPacket;
import com.teldavo.cultivation.network.RequestSectJoinDialoguePacket;
import com.teldavo.cultivation.network.SectPlayerTaskPacket;
import com.teldavo.cultivation.network.SectTaskActionPacket;
import com.teldavo.cultivation.network.SectTaskBoardPacket;
import com.teldavo.cultivation.network.SectWarehouseActionPacket;
import com.teldavo.cultivation.network.SetSectFriendlyFirePacket;
import com.teldavo.cultivation.network.TrackSectTaskIssuerPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class SectScreen extends Screen {
    /**
     * Prefix of every translation key built by tr. The string keys passed to tr across this class
     * are only the suffixes after it, such as "tab.members" or "tasks.publish.reward".
     */
    private static final String KEY_PREFIX = "screen.teldavo_cultivation.sect.";
    /**
     * The single texture atlas that every blit and blit9 samples. The int[] part arrays further
     * down are {u, v, width, height} regions inside it, read against the 256x256 atlas size given
     * below.
     */
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/gui/sect_u1_atlas.png");
    /**
     * A member face loads a skin texture whose path is this prefix, the member's skinVariant
     * number and the suffix. A variant of 7 gives textures/entity/wandering_cultivator_7.png in
     * the mod namespace.
     */
    private static final String SKIN_PREFIX = "textures/entity/wandering_cultivator_";
    private static final String SKIN_SUFFIX = ".png";
    private static final int ATLAS_W = 256;
    private static final int ATLAS_H = 256;
    /**
     * All ledger layout is written in this 380x240 design space. sectViewport scales the box into
     * the window, and every hit rectangle is stored in these same design units, not in screen
     * pixels.
     */
    private static final int DESIGN_W = 380;
    private static final int DESIGN_H = 240;
    /**
     * Padding kept around the design box in sectViewport, also used as an x offset for the header
     * seal, the footer legend and the tab strip.
     */
    private static final int SAFE_MARGIN = 4;
    /**
     * Top of the tab body: 4 + 54 = 58. A panel at CONTENT_TOP + 2 therefore starts at design y
     * 60, just below the tab strip, which spans y 40 to 54.
     */
    private static final int CONTENT_TOP = SAFE_MARGIN + 54;
    private static final int CONTENT_BOTTOM = DESIGN_H - 27;
    /**
     * Baseline of the legend and preview footer text: 240 - 11 = 229, which is below the shell
     * panel ending at 6 + 223.
     */
    private static final int FOOTER_Y = DESIGN_H - 11;
    /**
     * Drawn width of every scroll bar. The clickable band adds SCROLL_HIT_PAD on each side, so a 4
     * px bar accepts presses over 12 px.
     */
    private static final int SCROLL_BAR_W = 4;
    private static final int SCROLL_HIT_PAD = 4;
    private static final int MEMBER_VIEW_X = 24;
    /**
     * The member org tree is clipped to this viewport. With CONTENT_TOP + 22 = 80, the view spans
     * x 24 to 350 and y 80 to 214, and its bar sits 4 px to the right at x 354.
     */
    private static final int MEMBER_VIEW_Y = CONTENT_TOP + 22;
    private static final int MEMBER_VIEW_W = 326;
    private static final int MEMBER_VIEW_H = 134;
    /**
     * Card grid for department sections: four 76 px cards with 3 px gaps fill 4 * 76 + 3 * 3 = 313
     * px per row, and rows are 39 + 4 = 43 px apart.
     */
    private static final int DEPARTMENT_CARD_W = 76;
    private static final int DEPARTMENT_CARD_H = 39;
    private static final int DEPARTMENT_CARDS_PER_ROW = 4;
    private static final int DEPARTMENT_CARD_GAP = 3;
    /**
     * Org tree member cards. With the 5 px column gap, the 326 px view fits (326 + 5) / (60 + 5) =
     * 5 columns, and cards in a column step 34 + 3 = 37 px.
     */
    private static final int ORG_CARD_W = 60;
    private static final int ORG_CARD_H = 34;
    private static final int ORG_COLUMN_GAP = 5;
    private static final int ORG_LINE = 0x885C7180;
    /**
     * Department id used as the catch-all. Members whose department is blank, unknown or equal to
     * this id are drawn under it, and it never gets its own column in the org tree.
     */
    private static final String HEADQUARTERS_DEPARTMENT = "headquarters";
    /**
     * The leave dialog and the deceased-removal dialog share this frame and button geometry.
     * Clicks on their buttons are resolved against these constants in the click handler, not
     * through action rectangles, so drawing and hit testing must change together.
     */
    private static final int LEAVE_MODAL_X = 58;
    private static final int LEAVE_MODAL_Y = 44;
    private static final int LEAVE_MODAL_W = 264;
    private static final int LEAVE_MODAL_H = 153;
    private static final int LEAVE_CANCEL_X = 104;
    private static final int LEAVE_CONFIRM_X = 204;
    private static final int LEAVE_MODAL_BUTTON_Y = 174;
    private static final int LEAVE_MODAL_BUTTON_W = 72;
    private static final int LEAVE_MODAL_BUTTON_H = 15;

    /**
     * Palette as ARGB values. All have full alpha except the placeholder hatch line at the end of
     * the block.
     */
    private static final int SILK = 0xFFEFE4CA;
    private static final int PAPER_LIGHT = 0xFFFBF4DF;
    private static final int PAPER_DEEP = 0xFFE4D1AA;
    private static final int CARD = 0xFFF7EDD4;
    private static final int INK = 0xFF211915;
    private static final int INK_SOFT = 0xFF4A392F;
    private static final int MUTED = 0xFF6B5A48;
    private static final int LINE = 0xFF7A6041;
    private static final int LINE_LIGHT = 0xFFD5BD83;
    private static final int GOLD = 0xFFC89B38;
    private static final int GOLD_LIGHT = 0xFFF1D27A;
    private static final int CINNABAR = 0xFFAA342C;
    private static final int JADE = 0xFF26765F;
    private static final int BLUEGRAY = 0xFF526A7D;
    private static final int PURPLE = 0xFF704595;
    private static final int DISABLED = 0xFF9A907F;
    private static final int PLACEHOLDER_LINE = 0x99C5B48F;

    /**
     * Atlas regions as {u, v, width, height}. blit9 keeps an edge-wide border of a region unscaled
     * and stretches the rest, so a region must be wider and taller than twice the edge it is drawn
     * with for any middle to show.
     */
    private static final int[] PANEL = {0, 0, 64, 64};
    private static final int[] INK_FRAME = {64, 0, 64, 64};
    private static final int[] CARD_FRAME = {128, 0, 48, 48};
    private static final int[] PLACEHOLDER = {0, 72, 64, 48};
    private static final int[] TAB_NORMAL = {0, 128, 48, 18};
    private static final int[] TAB_HOVER = {0, 148, 48, 18};
    private static final int[] TAB_ACTIVE = {0, 168, 48, 18};
    private static final int[] BUTTON_NORMAL = {64, 128, 64, 18};
    private static final int[] BUTTON_HOVER = {64, 148, 64, 18};
    private static final int[] BUTTON_DISABLED = {64, 188, 64, 18};
    private static final int[] CHIP_JADE = {136, 72, 44, 16};
    private static final int[] CHIP_BLUE = {136, 90, 44, 16};
    private static final int[] CHIP_PURPLE = {136, 108, 44, 16};
    private static final int[] CHIP_GOLD = {136, 126, 44, 16};
    private static final int[] SCROLL_TRACK = {184, 0, 8, 64};
    private static final int[] SCROLL_THUMB = {194, 0, 8, 32};
    private static final int[] SEAL = {208, 0, 32, 32};
    private static final int[] SLOT = {208, 40, 18, 18};
    private static final int[] EVENT_BADGE = {232, 40, 18, 18};

    /**
     * Tab order matters. renderTabs draws only the ordinals up to EVENTS plus FACILITIES, so
     * BLUEPRINTS and TECHNIQUES get no ledger tab. With a sect, dashboardPage sends TECHNIQUES and
     * FACILITIES to the dashboard view.
     */
    enum Tab { OVERVIEW, MEMBERS, TASKS, WAREHOUSE, EVENTS, BLUEPRINTS, TECHNIQUES, FACILITIES }
    /**
     * What a clicked ActionRect does in handleAction. The rect's taskId string carries a task id
     * for task actions, and a decimal index for the two publish slot kinds.
     */
    private enum ActionKind { JOIN, IMMUNITY, TASK_ACCEPT, TASK_TURN_IN, TASK_TRACK, TASK_CANCEL, TASK_POST, PUBLISH_NEED_PREV, PUBLISH_NEED_NEXT, PUBLISH_NEED_SLOT, PUBLISH_COUNT_MINUS, PUBLISH_COUNT_PLUS, PUBLISH_REWARD_SLOT, PUBLISH_REWARD_PAGE_PREV, PUBLISH_REWARD_PAGE_NEXT, PUBLISH_REWARD_MINUS, PUBLISH_REWARD_PLUS, PUBLISH_DURATION, WAREHOUSE_DEPOSIT, WAREHOUSE_SORT, WAREHOUSE_PREV, WAREHOUSE_NEXT, LEAVE, MEMORIAL }
    /**
     * Task list filters. REPORT keeps the tasks that isReportableTask accepts, each tier filter
     * keeps tasks whose tierRealmId equals one exact realm id, and ALL keeps everything.
     */
    private enum TaskFilter { ALL, QI, FOUNDATION, CORE, NASCENT, REPORT }
    /**
     * Each filter's id is compared with an event's category string. The categories "revenge" and
     * "lineage", which fallbackEventCategory can produce, have no filter of their own, so those
     * events show only under ALL.
     */
    private enum EventFilter {
        ALL("all"), BREAKTHROUGH("breakthrough"), DEATH("death"), SUCCESSION("succession"),
        JOIN("join"), TASK("task"), WAREHOUSE("warehouse"), DEPARTMENT("department"),
        DEFENSE("defense"), INTERACTION("interaction"), EXPEDITION_RECRUITMENT("expedition_recruitment");

        private final String id;

        EventFilter(String id) {
            this.id = id;
        }

        /**
         * ALL matches even a null event. Any other filter needs a non-null event whose category
         * equals its id exactly, with case counting.
         */
        private boolean matches(EventRow event) {
            return this == ALL || event != null && this.id.equals(event.category);
        }
    }
    /**
     * Names which of the three scrollable lists a drag or wheel step targets. scrollMetrics,
     * currentScroll and setScroll all switch on it.
     */
    private enum ScrollKind { MEMBERS, TASKS, EVENTS }

    /**
     * Builds a component for KEY_PREFIX plus the suffix, passing the given values as format
     * arguments.
     */
    private static Component tr(String suffix, Object... args) {
        return Component.m_237110_(KEY_PREFIX + suffix, args);
    }

    /**
     * Server snapshot this screen was built from. readSnapshot turns most of it into row lists
     * once, but hasSect, sectName, the crisis fields, catchUpLineageNotice and currentDay are
     * still read straight from it while drawing.
     */
    private final CompoundTag snapshot;

    /**
     * Row lists filled once by readSnapshot and never changed afterwards. A new snapshot means a
     * new screen, not a refill of these lists.
     */
    private final List<MemberRow> members = new ArrayList<>();
    private final List<MemberRow> memorial = new ArrayList<>();
    private final List<TaskRow> tasks = new ArrayList<>();
    private final List<ItemStack> warehouse = new ArrayList<>();
    private final List<EventRow> events = new ArrayList<>();
    private final List<HallRow> halls = new ArrayList<>();
    private final List<DepartmentRow> departments = new ArrayList<>();
    /**
     * Hit and hover rectangles in design units. They are cleared at the start of each ledger frame
     * and refilled as things are drawn, so input is always matched against the layout of the last
     * frame.
     */
    private final List<TabRect> tabRects = new ArrayList<>();
    private final List<ActionRect> actionRects = new ArrayList<>();
    private final List<MemberRect> memberRects = new ArrayList<>();
    private final List<WarehouseSlotRect> warehouseSlotRects = new ArrayList<>();
    private final List<ItemHoverRect> itemHoverRects = new ArrayList<>();
    private final List<HoverTipRect> hoverTips = new ArrayList<>();
    private final List<TaskFilterRect> taskFilterRects = new ArrayList<>();
    private final List<EventFilterRect> eventFilterRects = new ArrayList<>();
    /**
     * Curated item list that the publish panel steps through. publishNeedIndex points into it and
     * is wrapped with floorMod wherever it is read or changed.
     */
    private final List<Item> publishItems = SectTaskMarketRules.curatedRequestItems();

    /**
     * Current tab. It starts on OVERVIEW, or on TASKS when the snapshot is a task board.
     */
    private Tab tab = Tab.OVERVIEW;
    private TaskFilter taskFilter = TaskFilter.ALL;
    private EventFilter eventFilter = EventFilter.ALL;
    private boolean sameSectImmunity;
    private boolean canJoin;
    private boolean viewerMember;
    private boolean viewerEnemy;
    /**
     * Entity the ledger was opened on, or -1 when there is none. The join request, issuer-bound
     * task actions and the immunity packet all send it.
     */
    private int targetEntityId = -1;
    /**
     * Opened from a sect task board: the snapshot carries the board's tasks and the session nonce
     * that each SectTaskBoardPacket sends back.
     */
    private boolean taskBoard;
    /**
     * Nonce taken from the snapshot's BoardNonce. Without it, the widget init adds no board
     * buttons even in task-board mode.
     */
    @Nullable
    private UUID boardNonce;
    /**
     * Viewer's role, contribution and publish quota as the server reported them. The screen
     * enables its leave, warehouse and publish controls from these values.
     */
    private SectRole viewerRole = SectRole.NONE;
    private int viewerContribution;
    /**
     * Both values are clamped to at least zero on read. Publishing is offered only while
     * activePublishedTasks stays below taskPublishLimit.
     */
    private int taskPublishLimit;
    private int activePublishedTasks;
    /**
     * Capacity in stacks. Together with the stored stack count it sets the page count, at 54 slots
     * a page.
     */
    private int warehouseCapacity;
    /**
     * Zero-based warehouse page, clamped again every frame to the current page count.
     */
    private int warehousePage;
    /**
     * Id of the last member card clicked without opening the removal dialog, or null. It only
     * controls the gold outline.
     */
    private String selectedMemberId;
    private String selectedTaskId;
    /**
     * Sect id from the snapshot. It is sent with every sect-scoped packet and compared in
     * acceptSnapshot.
     */
    private String sectId = "";
    /**
     * Scroll offsets in design pixels. Each is clamped at draw time to its list's content height
     * minus its view height.
     */
    private int memberScroll;
    private int taskScroll;
    private int eventScroll;
    /**
     * The mail notice shows the larger of these two counts; see mailNoticeCount.
     */
    private int pendingMailCount;
    private int claimedMailStacks;
    /**
     * Draft of a task to publish: the requested item index and count (1 to 256), the inventory
     * slot and count offered as reward, the first visible reward slot, and a duration cycling
     * through 1, 3 and 7 days. None of it survives a new snapshot, since that builds a new screen.
     */
    private int publishNeedIndex;
    private int publishCount = 1;
    /**
     * -1 means no reward is chosen. inventoryStack then yields an empty stack, which disables the
     * reward plus button and the confirm button.
     */
    private int publishRewardSlot = -1;
    private int publishRewardCount = 1;
    private int publishRewardOffset;
    private int publishDurationDays = 3;
    /**
     * True from a press on a scroll bar until the release. Tab changes and opening any dialog also
     * clear it, so a drag never continues behind a dialog.
     */
    private boolean draggingScroll;
    /**
     * At most one of these dialogs is drawn, checked in this order. While one is open, clicks
     * never reach the page beneath it.
     */
    private boolean leaveConfirmOpen;
    private boolean deceasedConfirmOpen;
    private boolean memorialOpen;
    private int memorialScroll;
    /**
     * Member chosen for removal while deceasedConfirmOpen is set. It is cleared whenever that
     * dialog closes.
     */
    private MemberRow pendingDeceasedRemoval;
    /**
     * Set once a leave packet is sent. Nothing in this class clears it, so the leave button stays
     * disabled until a new screen replaces this one.
     */
    private boolean leaveRequestPending;
    /**
     * Which list a drag moves, and how far below the thumb's top the cursor took hold, so the
     * thumb does not jump under the pointer while dragging.
     */
    private ScrollKind dragKind = ScrollKind.MEMBERS;
    private double scrollGrab;
    /**
     * Viewport of the last ledger frame. Mouse handlers and scissor rectangles convert through it.
     * The starting identity value maps screen to design 1:1 until the first frame is drawn.
     */
    private SectViewport lastViewport = new SectViewport(0, 0, 1.0F);

    /**
     * Builds the whole view from one snapshot. A null snapshot becomes an empty tag, which reads
     * as a viewer with no sect and leaves every list empty.
     */
    public SectScreen(CompoundTag snapshot) {
        super(Component.m_237115_(KEY_PREFIX + "title"));
        this.snapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
        // Runs after the field initializers, so the row lists and the dashboard view already exist
        // when rows are added.
        readSnapshot();
    }

    /**
     * Decodes one member or memorial entry. Absent keys fall back to defaults (0, -1, an empty
     * stack, a blank string), so partial rows still render. The id is the member UUID as a string
     * when present, else the role and name joined with a colon, like "<role>:<name>". Such an id
     * cannot be parsed as a UUID in the removal path, so no removal packet goes out for that row.
     */
    private static MemberRow readMemberRow(CompoundTag row) {
        String id = row.m_128403_("uuid") ? row.m_128342_("uuid").toString() : row.m_128461_("role") + ":" + row.m_128461_("name");
        return new MemberRow(
                id,
                row.m_128461_("name"),
                SectRole.byId(row.m_128461_("role")),
                row.m_128471_("player"),
                row.m_128451_("contribution"),
                row.m_128461_("realmId"),
                row.m_128461_("subStageId"),
                row.m_128425_("looseImmortalTribulations", 3) ? row.m_128451_("looseImmortalTribulations") : 0,
                row.m_128425_("skinVariant", 3) ? row.m_128451_("skinVariant") : -1,
                row.m_128461_("hallId"),
                row.m_128461_("departmentId"),
                row.m_128461_("activityId"),
                row.m_128425_("ageDays", 6) ? row.m_128459_("ageDays") : 0.0,
                row.m_128425_("lifespanDays", 3) ? row.m_128451_("lifespanDays") : 0,
                row.m_128425_("cultivationProgress", 6) ? row.m_128459_("cultivationProgress") : 0.0,
                row.m_128425_("cultivationMax", 6) ? row.m_128459_("cultivationMax") : 0.0,
                row.m_128461_("foundationDaoId"),
                row.m_128461_("goldenCoreDaoId"),
                row.m_128425_("currentNeed", 10) ? ItemStack.m_41712_(row.m_128469_("currentNeed")) : ItemStack.f_41583_,
                row.m_128471_("onExpedition"),
                row.m_128425_("expeditionDaysRemaining", 6) ? row.m_128459_("expeditionDaysRemaining") : 0.0,
                row.m_128461_("journeyKind"),
                row.m_128461_("journeyPhase"),
                row.m_128471_("soulState"),
                row.m_128471_("deceased"),
                row.m_128425_("deathGameTime", 4) ? row.m_128454_("deathGameTime") : -1L,
                row.m_128461_("deathCauseId"),
                row.m_128461_("killerName")
        );
    }

    /**
     * Reads every field once, in the order the constructor needs. Board mode forces the TASKS tab
     * before any frame is drawn.
     */
    private void readSnapshot() {
        this.sameSectImmunity = this.snapshot.m_128471_("sameSectImmunity");
        this.targetEntityId = this.snapshot.m_128425_("targetEntityId", 3) ? this.snapshot.m_128451_("targetEntityId") : -1;
        this.canJoin = this.snapshot.m_128471_("canJoin");
        this.taskBoard = this.snapshot.m_128471_("TaskBoard");
        this.boardNonce = this.snapshot.m_128403_("BoardNonce") ? this.snapshot.m_128342_("BoardNonce") : null;
        // A task-board snapshot always opens on TASKS, overriding the OVERVIEW default.
        if (this.taskBoard) this.tab = Tab.TASKS;
        this.viewerMember = this.snapshot.m_128471_("viewerMember");
        this.viewerEnemy = this.snapshot.m_128471_("viewerEnemy");
        this.viewerRole = SectRole.byId(this.snapshot.m_128461_("viewerRole"));
        this.viewerContribution = this.snapshot.m_128451_("viewerContribution");
        this.taskPublishLimit = Math.max(0, this.snapshot.m_128451_("taskPublishLimit"));
        this.activePublishedTasks = Math.max(0, this.snapshot.m_128451_("activePublishedTasks"));
        // These optional counters are read only when the key is present with the expected tag
        // type, and are 0 otherwise.
        this.pendingMailCount = this.snapshot.m_128425_("pendingMailCount", 3) ? this.snapshot.m_128451_("pendingMailCount") : 0;
        this.claimedMailStacks = this.snapshot.m_128425_("claimedMailStacks", 3) ? this.snapshot.m_128451_("claimedMailStacks") : 0;
        this.sectId = this.snapshot.m_128461_("sectId");
        ListTag memberList = this.snapshot.m_128437_("members", 10);
        for (int i = 0; i < memberList.size(); i++) {
            this.members.add(readMemberRow(memberList.m_128728_(i)));
        }
        // Members sort by role rank, then by name. masterName, departmentChief and the org tree
        // take the first matching member, so this order decides who they pick.
        this.members.sort(Comparator.comparingInt((MemberRow row) -> row.role.rank()).thenComparing(row -> row.name));
        // Memorial rows keep the snapshot's order; they are not sorted.
        ListTag memorialList = this.snapshot.m_128437_("memorial", 10);
        for (int i = 0; i < memorialList.size(); i++) {
            this.memorial.add(readMemberRow(memorialList.m_128728_(i)));
        }
        ListTag taskList = this.snapshot.m_128437_("tasks", 10);
        for (int i = 0; i < taskList.size(); i++) {
            CompoundTag row = taskList.m_128728_(i);
            // rewardAvailable defaults to true when its key is absent. Every other boolean in the
            // row defaults to false.
            this.tasks.add(new TaskRow(
                    row.m_128461_("id"),
                    row.m_128461_("issuerName"),
                    SectRole.byId(row.m_128461_("issuerRole")),
                    row.m_128461_("titleKey"),
                    row.m_128461_("conditionKey"),
                    row.m_128461_("source"),
                    row.m_128461_("tierRealmId"),
                    row.m_128461_("posterName"),
                    row.m_128425_("expiresGameTime", 4) ? row.m_128454_("expiresGameTime") : -1L,
                    row.m_128451_("contribution"),
                    row.m_128425_("requiredStack", 10) ? ItemStack.m_41712_(row.m_128469_("requiredStack")) : ItemStack.f_41583_,
                    row.m_128425_("heldRequired", 3) ? row.m_128451_("heldRequired") : 0,
                    row.m_128425_("requiredCount", 3) ? row.m_128451_("requiredCount") : 0,
                    row.m_128425_("rewardStack", 10) ? ItemStack.m_41712_(row.m_128469_("rewardStack")) : ItemStack.f_41583_,
                    row.m_128461_("rewardKind"),
                    row.m_128471_("accepted"),
                    row.m_128471_("completed"),
                    row.m_128471_("ready"),
                    !row.m_128425_("rewardAvailable", 1) || row.m_128471_("rewardAvailable"),
                    row.m_128471_("marketReserved"),
                    row.m_128471_("requiresIssuer"),
                    row.m_128471_("canAccept"),
                    row.m_128471_("canTurnIn"),
                    row.m_128471_("viewerPoster"),
                    row.m_128471_("canCancel")
            ));
        }
        // Tasks sort first by taskPriority, so turn-ins lead and completed tasks trail, then by
        // issuer rank, issuer name, title key and id. The id tiebreak gives two tasks that match
        // on everything else a fixed order.
        this.tasks.sort(Comparator.comparingInt(SectScreen::taskPriority)
                .thenComparing(row -> row.issuerRole.rank())
                .thenComparing(row -> row.issuerName)
                .thenComparing(row -> row.titleKey)
                .thenComparing(row -> row.id));
        this.warehouseCapacity = this.snapshot.m_128425_("warehouseCapacity", 3) ? this.snapshot.m_128451_("warehouseCapacity") : 0;
        // Empty stacks are dropped, so warehouse indices are positions among non-empty stacks in
        // snapshot order. The withdraw click sends that position.
        ListTag warehouseList = this.snapshot.m_128437_("warehouse", 10);
        for (int i = 0; i < warehouseList.size(); i++) {
            CompoundTag row = warehouseList.m_128728_(i);
            ItemStack stack = row.m_128425_("stack", 10) ? ItemStack.m_41712_(row.m_128469_("stack")) : ItemStack.f_41583_;
            if (!stack.m_41619_()) {
                this.warehouse.add(stack);
            }
        }
        // Events keep the snapshot's order. eventRenderRows starts a new day header whenever the
        // day differs from the previous event, so the list reads as grouped only when the snapshot
        // groups it.
        ListTag eventList = this.snapshot.m_128437_("events", 10);
        for (int i = 0; i < eventList.size(); i++) {
            CompoundTag row = eventList.m_128728_(i);
            // Events from snapshots that carry no category string get one from
            // fallbackEventCategory, based on their type.
            this.events.add(new EventRow(
                    row.m_128461_("type"),
                    row.m_128451_("day"),
                    row.m_128461_("timeKey"),
                    row.m_128461_("actorName"),
                    SectRole.byId(row.m_128461_("actorRole")),
                    row.m_128461_("targetName"),
                    SectRole.byId(row.m_128461_("targetRole")),
                    row.m_128461_("realmId"),
                    row.m_128451_("count"),
                    row.m_128451_("secondaryCount"),
                    row.m_128425_("category", 8) ? row.m_128461_("category") : fallbackEventCategory(row.m_128461_("type")),
                    row.m_128471_("retrospective"),
                    row.m_128425_("retrospectiveDaysAgo", 3) ? row.m_128451_("retrospectiveDaysAgo") : 0
            ));
        }
        // Hall rows. Only the first one feeds the overview summary.
        ListTag hallList = this.snapshot.m_128437_("halls", 10);
        for (int i = 0; i < hallList.size(); i++) {
            CompoundTag row = hallList.m_128728_(i);
            this.halls.add(new HallRow(
                    row.m_128461_("hallId"),
                    row.m_128451_("members"),
                    row.m_128461_("chiefName"),
                    SectRole.byId(row.m_128461_("chiefRole"))
            ));
        }
        ListTag departmentList = this.snapshot.m_128437_("departments", 10);
        for (int i = 0; i < departmentList.size(); i++) {
            CompoundTag row = departmentList.m_128728_(i);
            // A department chief may arrive as a UUID or as a plain string under the same key.
            // Both end up as a string compared with member ids.
            String chiefId = row.m_128403_("chiefUuid") ? row.m_128342_("chiefUuid").toString() : row.m_128461_("chiefUuid");
            ItemStack output = row.m_128425_("outputStack", 10)
                    ? ItemStack.m_41712_(row.m_128469_("outputStack"))
                    : ItemStack.f_41583_;
            // Produced-today and daily cap are clamped to at least zero. A cap of zero shows the
            // no-output text in the chips and tooltips.
            this.departments.add(new DepartmentRow(
                    row.m_128461_("departmentId"),
                    row.m_128461_("hallId"),
                    row.m_128451_("memberCount"),
                    chiefId,
                    row.m_128461_("chiefName"),
                    SectRole.byId(row.m_128461_("chiefRole")),
                    row.m_128461_("statusId"),
                    Math.max(0, row.m_128451_("producedToday")),
                    Math.max(0, row.m_128451_("dailyCap")),
                    output
            ));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The task-board mode: a refresh button and, for each of the board's tasks, the buttons its
     * row allows (accept, deliver, abandon, cancel), each sent as a SectTaskBoardPacket.
     */
    @Override
    protected void m_7856_() {
        // Board buttons need both the mode and a nonce, because every SectTaskBoardPacket carries
        // that nonce.
        if (!this.taskBoard || this.boardNonce == null) return;
        // Refresh sits at the top-left corner in raw screen pixels. These widgets are drawn
        // outside the ledger's scale, not in design units.
        this.m_142416_(this.boardButton("board.refresh", SectTaskBoardPacket.REFRESH, "", 4, 4));
        for (int i = 0; i < this.tasks.size(); i++) {
            TaskRow task = this.tasks.get(i);
            // One 16 px row per task in sorted order: the first row is at y 26 and the fifth at 26
            // + 4 * 16 = 90.
            int y = 26 + i * 16;
            // Accept and deliver share x 4. The task's flags decide which of them appears.
            if (task.canAccept) this.m_142416_(this.boardButton("board.accept", SectTaskBoardPacket.ACCEPT, task.id, 4, y));
            if (task.canTurnIn) this.m_142416_(this.boardButton("board.deliver", SectTaskBoardPacket.DELIVER, task.id, 4, y));
            // Abandon is offered for any accepted task that is not completed, judged from those
            // two row flags rather than from a dedicated server flag.
            if (task.accepted && !task.completed) this.m_142416_(this.boardButton("board.abandon", SectTaskBoardPacket.ABANDON, task.id, 66, y));
            if (task.canCancel) this.m_142416_(this.boardButton("board.cancel", SectTaskBoardPacket.CANCEL, task.id, 128, y));
        }
    }

    /**
     * Makes a 60x14 button that sends one board action for one task. The refresh button passes an
     * empty task id. The trailing empty string and numbers are fixed values for every board action
     * sent from here.
     */
    private Button boardButton(String key, int action, String taskId, int x, int y) {
        return Button.m_253074_(tr(key), b -> ModNetwork.TAOTIE_CHANNEL.sendToServer(
                new SectTaskBoardPacket(this.boardNonce, action, taskId, "", 0, -1, 0, 0)))
                .m_252987_(x, y, 60, 14).m_253136_();
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Draws the background first on both paths. A dashboard page then takes the whole frame,
        // and the ledger path is skipped.
        this.m_280273_(gfx);
        if (this.renderDashboard(gfx, mouseX, mouseY)) return;
        // The viewport is recomputed every frame so window resizes take effect, and it is stored
        // for the input handlers.
        SectViewport vp = sectViewport();
        this.lastViewport = vp;
        int mx = vp.toLocalX(mouseX);
        int my = vp.toLocalY(mouseY);
        // Hit lists are emptied before drawing and refilled by the draw calls below, so they
        // always describe this frame.
        this.clearFrameState();
        // Everything between push and pop is drawn in design units: translated to the viewport
        // corner and scaled uniformly.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(vp.left, vp.top, 0.0F);
        gfx.m_280168_().m_85841_(vp.scale, vp.scale, 1.0F);
        this.renderShell(gfx, mx, my);
        gfx.m_280168_().m_85849_();
        // Tooltips are drawn after the pop, at the raw screen mouse position, so they are not
        // shrunk with the ledger. Hit testing inside uses the design-space mouse.
        this.renderHoverTooltip(gfx, mx, my, mouseX, mouseY);
        // Widgets exist only in task-board mode, so the base render runs only then. It draws them
        // unscaled, above the ledger.
        if (this.taskBoard) super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * Fits the 380x240 design box into the window minus a 4 px margin, never enlarging it and
     * never shrinking it below 0.55. For a 427x240 window the available area is 419x232, the scale
     * is min(1, 419/380, 232/240) = 0.967, left is round((427 - 367.3) / 2) = 30 and top is
     * round((240 - 232) / 2) = 4.
     */
    private SectViewport sectViewport() {
        // The 80 px floor keeps the ratios positive on tiny windows. The 0.55 floor below can then
        // make the box larger than the window, and left and top are clamped to 0 so it starts at
        // the corner.
        int availableW = Math.max(80, this.f_96543_ - SAFE_MARGIN * 2);
        int availableH = Math.max(80, this.f_96544_ - SAFE_MARGIN * 2);
        float scale = Math.min(1.0F, Math.min((float) availableW / DESIGN_W, (float) availableH / DESIGN_H));
        scale = Math.max(0.55F, scale);
        int left = Math.round((this.f_96543_ - DESIGN_W * scale) / 2.0F);
        int top = Math.round((this.f_96544_ - DESIGN_H * scale) / 2.0F);
        return new SectViewport(Math.max(0, left), Math.max(0, top), scale);
    }

    /**
     * Runs before each ledger frame so that rectangles left from an earlier layout or tab can
     * never catch a click.
     */
    private void clearFrameState() {
        this.tabRects.clear();
        this.actionRects.clear();
        this.memberRects.clear();
        this.warehouseSlotRects.clear();
        this.itemHoverRects.clear();
        this.hoverTips.clear();
        this.taskFilterRects.clear();
        this.eventFilterRects.clear();
    }

    /**
     * Draws the frame shared by all ledger tabs, the current tab's body, the footer, and then at
     * most one dialog on top. A dialog clears the hover lists gathered so far, so nothing under it
     * shows a tooltip. The click handler returns before the page rectangles are checked.
     */
    private void renderShell(GuiGraphics gfx, int mx, int my) {
        this.blit9(gfx, PANEL, 6, 6, DESIGN_W - 12, 223, 6);
        this.line(gfx, SAFE_MARGIN + 17, 35, DESIGN_W - 21, 35, LINE);
        this.blit(gfx, SEAL, SAFE_MARGIN + 20, 15, 24, 24);
        this.drawCentered(gfx, tr("seal"), SAFE_MARGIN + 32, 21, 0xFFFFFFFF);
        this.drawCenteredFitted(gfx, this.screenTitle(), DESIGN_W / 2, 20, 170, INK, true);
        this.renderTabs(gfx, mx, my);

        // Without a sect, every tab shows the same notice. Tabs still switch, but the body does
        // not change.
        if (!this.snapshot.m_128471_("hasSect")) {
            this.renderNoSect(gfx);
        } else {
            // TECHNIQUES and FACILITIES have no case here because, with a sect, they are dashboard
            // pages and this method is not reached. BLUEPRINTS draws no body.
            switch (this.tab) {
                case OVERVIEW -> this.renderOverview(gfx, mx, my);
                case MEMBERS -> this.renderMembers(gfx, mx, my);
                case TASKS -> this.renderTasks(gfx, mx, my);
                case WAREHOUSE -> this.renderWarehouse(gfx, mx, my);
                case EVENTS -> this.renderEvents(gfx, mx, my);
            }
        }

        this.drawFitted(gfx, tr("legend"), SAFE_MARGIN + 15, FOOTER_Y, 265, MUTED);
        this.drawRightFitted(gfx, tr("preview_id"), DESIGN_W - 21, FOOTER_Y, 128, MUTED);
        // Only the first open dialog in this order is drawn, matching the order the click and key
        // handlers check them in.
        if (this.leaveConfirmOpen) {
            this.hoverTips.clear();
            this.itemHoverRects.clear();
            this.renderLeaveConfirmation(gfx, mx, my);
        } else if (this.deceasedConfirmOpen) {
            this.hoverTips.clear();
            this.itemHoverRects.clear();
            this.renderDeceasedConfirmation(gfx, mx, my);
        } else if (this.memorialOpen) {
            this.hoverTips.clear();
            this.itemHoverRects.clear();
            this.renderMemorialRoster(gfx, mx, my);
        }
    }

    /**
     * Without a sect the title is the no-sect title. Otherwise the stored sect name is passed
     * through the name generator's display and placed in the ledger title.
     */
    private Component screenTitle() {
        if (!this.snapshot.m_128471_("hasSect")) {
            return tr("none_title");
        }
        return tr("title_ledger", SectNameGenerator.display(this.snapshot.m_128461_("sectName")));
    }

    /**
     * Lays tabs left to right from x 65 and records a click rectangle and a hover tip for each one
     * drawn.
     */
    private void renderTabs(GuiGraphics gfx, int mx, int my) {
        int x = SAFE_MARGIN + 61;
        for (Tab next : Tab.values()) {
            // Skips BLUEPRINTS and TECHNIQUES, the ordinals after EVENTS other than FACILITIES,
            // which leaves six tabs.
            if (next.ordinal() > Tab.EVENTS.ordinal() && next != Tab.FACILITIES) continue;
            boolean active = this.tab == next;
            // Hover is tested by hand against the same 42x14 box that is recorded in tabRects
            // below.
            boolean hover = mx >= x && mx < x + 42 && my >= 40 && my < 54;
            // Active styling wins over hover styling.
            int[] part = active ? TAB_ACTIVE : hover ? TAB_HOVER : TAB_NORMAL;
            this.blit9(gfx, part, x, 40, 42, 14, 4);
            this.drawCenteredFitted(gfx, this.tabLabel(next), x + 21, 43, 36, active ? INK : INK_SOFT, active);
            this.tabRects.add(new TabRect(x, 40, 42, 14, next));
            // Each tab also gets a hover tip with its own label, so a label cut to 36 px can still
            // be read in full.
            this.hoverTips.add(new HoverTipRect(x, 40, 42, 14, List.of(this.tabLabel(next))));
            // 42 px tabs with a 6 px gap. Six tabs span x 65..347.
            x += 48;
        }
    }

    /**
     * Maps each tab to its label key suffix. Every constant has a case, including the two that
     * renderTabs never draws.
     */
    private Component tabLabel(Tab value) {
        return tr("tab." + switch (value) {
            case OVERVIEW -> "overview";
            case MEMBERS -> "members";
            case TASKS -> "tasks";
            case WAREHOUSE -> "warehouse";
            case EVENTS -> "events";
            case BLUEPRINTS -> "blueprints";
            case TECHNIQUES -> "techniques";
            case FACILITIES -> "facilities";
        });
    }

    /**
     * Centred notice for a viewer with no sect: a panel, a bold title and up to three wrapped body
     * lines.
     */
    private void renderNoSect(GuiGraphics gfx) {
        this.panel(gfx, 34, 70, DESIGN_W - 68, 120, tr("none"));
        this.drawCenteredFitted(gfx, tr("none_title").m_6881_().m_130940_(ChatFormatting.BOLD), DESIGN_W / 2, 105, 220, INK, true);
        this.drawWrapped(gfx, tr("none_body"), 76, 126, DESIGN_W - 152, MUTED, 3);
    }

    /**
     * Lays out the overview as fixed boxes: the sect card, crisis, halls and memorial on the left,
     * three recent lines at the top right, and the viewer's identity at the bottom right with the
     * join, immunity, contribution and leave controls.
     */
    private void renderOverview(GuiGraphics gfx, int mx, int my) {
        int leftW = 158;
        int rightX = 184;
        this.panel(gfx, 18, CONTENT_TOP + 2, leftW, 145, tr("overview.title"));
        Component localizedSectName = SectNameGenerator.display(this.snapshot.m_128461_("sectName"));
        // The seal shows the first two characters of the localized sect name; a name "Azure Cloud"
        // would give "Az".
        this.drawSeal(gfx, 49, CONTENT_TOP + 43, 20, this.sealText(localizedSectName.getString()));
        this.drawFitted(gfx, localizedSectName.m_6881_().m_130940_(ChatFormatting.BOLD), 78, CONTENT_TOP + 26, 86, INK);
        this.drawFitted(gfx, tr("overview.master", this.masterName()), 78, CONTENT_TOP + 41, 88, INK_SOFT);
        // The member count excludes deceased and soul-state members. The task count is every task
        // not completed, whatever the filter.
        this.chip(gfx, 80, CONTENT_TOP + 66, 43, 12, tr("overview.members_count", this.liveMemberCount()), CHIP_JADE);
        this.chip(gfx, 128, CONTENT_TOP + 66, 43, 12, tr("overview.tasks_count", this.activeTaskCount()), CHIP_BLUE);

        // The crisis key ends with the snapshot's crisisLevel string and takes crisisDeathCount as
        // its argument.
        this.placeholderBox(gfx, 32, CONTENT_TOP + 90, 60, 28,
                tr("overview.crisis_value." + this.snapshot.m_128461_("crisisLevel"), this.snapshot.m_128451_("crisisDeathCount")), tr("overview.crisis"), 48);
        this.placeholderBox(gfx, 100, CONTENT_TOP + 90, 60, 28,
                this.hallSummary(), tr("overview.halls"), 34);
        // The memorial button narrows from 128 to 78 px when there is mail, which ends it at x 110
        // and leaves room for the gold mail chip at x 114.
        int memorialWidth = this.mailNoticeCount() > 0 ? 78 : 128;
        this.button(gfx, 32, CONTENT_TOP + 123, memorialWidth, 15, tr("overview.memorial", this.memorial.size()), true, mx, my,
                new ActionRect(32, CONTENT_TOP + 123, memorialWidth, 15, ActionKind.MEMORIAL, null));
        if (this.mailNoticeCount() > 0) {
            this.chip(gfx, 114, CONTENT_TOP + 125, 46, 11, tr("overview.pending_mail_short", this.mailNoticeCount()), CHIP_GOLD);
        }

        this.panel(gfx, rightX, CONTENT_TOP + 2, 176, 78, tr("overview.recent"));
        for (int i = 0; i < 3; i++) {
            int y = CONTENT_TOP + 24 + i * 18;
            this.placeholderBox(gfx, rightX + 6, y, 160, 16, this.recentLine(i), null, 122);
        }

        this.panel(gfx, rightX, CONTENT_TOP + 88, 176, 59, tr("overview.identity"));
        int actionX = rightX + 14;
        // Join is offered only when the server allows it and the ledger was opened on an entity,
        // because the join request is addressed to that entity.
        if (this.canJoin && this.targetEntityId >= 0) {
            this.button(gfx, actionX, CONTENT_TOP + 108, 62, 20, tr("book.action.join"), true, mx, my, new ActionRect(actionX, CONTENT_TOP + 108, 62, 20, ActionKind.JOIN, null));
            this.drawCenteredFitted(gfx, tr("overview.join_hint"), actionX + 31, CONTENT_TOP + 128, 60, MUTED, false);
        } else {
            this.drawFitted(gfx, tr("overview.my_role"), actionX, CONTENT_TOP + 107, 62, MUTED);
            this.drawFitted(gfx, this.viewerRoleLabel().m_6881_().m_130940_(ChatFormatting.BOLD), actionX, CONTENT_TOP + 118, 62, this.viewerMember ? this.roleColor(this.viewerRole) : MUTED);
            // Only members can toggle immunity. For anyone else the button is drawn disabled with
            // no action.
            this.button(gfx, actionX, CONTENT_TOP + 132, 62, 13,
                    this.sameSectImmunity ? tr("same_immunity_on") : tr("same_immunity_off"), this.viewerMember, mx, my,
                    this.viewerMember ? new ActionRect(actionX, CONTENT_TOP + 132, 62, 13, ActionKind.IMMUNITY, null) : null);
        }

        this.drawCenteredFitted(gfx, tr("overview.my_contribution"), 306, CONTENT_TOP + 105, 72, MUTED, false);
        int contributionX = 268;
        // Contribution is drawn as a button but passes no action, so clicking it does nothing.
        this.button(gfx, contributionX, CONTENT_TOP + 115, 76, 14, tr("overview.contribution_value", this.viewerContribution), this.viewerMember, mx, my, null);
        if (this.viewerMember) {
            // A master cannot leave from here, and neither can a viewer whose leave request is
            // already pending. Both get a disabled button, and the master also gets a hint tooltip
            // over it.
            boolean canLeave = this.viewerRole != SectRole.MASTER && !this.leaveRequestPending;
            Component leaveLabel = this.leaveRequestPending ? tr("leave.pending") : tr("overview.leave");
            ActionRect leaveAction = canLeave
                    ? new ActionRect(contributionX, CONTENT_TOP + 132, 76, 13, ActionKind.LEAVE, null)
                    : null;
            this.dangerButton(gfx, contributionX, CONTENT_TOP + 132, 76, 13, leaveLabel, canLeave, mx, my, leaveAction);
            if (this.viewerRole == SectRole.MASTER) {
                this.hoverTips.add(new HoverTipRect(contributionX, CONTENT_TOP + 132, 76, 13, List.of(tr("overview.leave_master_hint"))));
            }
        }
    }

    /**
     * Dims the whole design area and lists what leaving costs. Both buttons pass no action,
     * because the click handler tests the LEAVE_* rectangles directly while this dialog is open.
     */
    private void renderLeaveConfirmation(GuiGraphics gfx, int mx, int my) {
        gfx.m_280509_(0, 0, DESIGN_W, DESIGN_H, 0xA6000000);
        this.blit9(gfx, INK_FRAME, LEAVE_MODAL_X, LEAVE_MODAL_Y, LEAVE_MODAL_W, LEAVE_MODAL_H, 6);
        this.line(gfx, LEAVE_MODAL_X + 7, LEAVE_MODAL_Y + 24, LEAVE_MODAL_X + LEAVE_MODAL_W - 7, LEAVE_MODAL_Y + 24, 0xFFE2A59A);
        this.drawCenteredFitted(gfx, tr("leave.confirm.title").m_6881_().m_130940_(ChatFormatting.BOLD), DESIGN_W / 2, LEAVE_MODAL_Y + 10, LEAVE_MODAL_W - 24, CINNABAR, true);
        this.drawWrapped(gfx, tr("leave.confirm.body"), LEAVE_MODAL_X + 16, LEAVE_MODAL_Y + 32, LEAVE_MODAL_W - 32, INK_SOFT, 2);

        // Four consequence lines start 57 px below the dialog top and are 17 px apart, each
        // trimmed to the dialog width minus 36.
        int consequenceX = LEAVE_MODAL_X + 18;
        int consequenceY = LEAVE_MODAL_Y + 57;
        this.drawFitted(gfx, tr("leave.consequence.role"), consequenceX, consequenceY, LEAVE_MODAL_W - 36, INK);
        this.drawFitted(gfx, tr("leave.consequence.contribution"), consequenceX, consequenceY + 17, LEAVE_MODAL_W - 36, INK);
        this.drawFitted(gfx, tr("leave.consequence.warehouse"), consequenceX, consequenceY + 34, LEAVE_MODAL_W - 36, INK);
        this.drawFitted(gfx, tr("leave.consequence.tasks"), consequenceX, consequenceY + 51, LEAVE_MODAL_W - 36, INK);

        this.button(gfx, LEAVE_CANCEL_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, tr("leave.cancel"), true, mx, my, null);
        this.dangerButton(gfx, LEAVE_CONFIRM_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, tr("leave.confirm"), true, mx, my, null);
    }

    /**
     * Uses the same frame and button positions as the leave dialog, so the click handler tests the
     * same rectangles for both.
     */
    private void renderDeceasedConfirmation(GuiGraphics gfx, int mx, int my) {
        gfx.m_280509_(0, 0, DESIGN_W, DESIGN_H, 0xA6000000);
        this.blit9(gfx, INK_FRAME, LEAVE_MODAL_X, LEAVE_MODAL_Y, LEAVE_MODAL_W, LEAVE_MODAL_H, 6);
        this.line(gfx, LEAVE_MODAL_X + 7, LEAVE_MODAL_Y + 24, LEAVE_MODAL_X + LEAVE_MODAL_W - 7, LEAVE_MODAL_Y + 24, 0xFFE2A59A);
        this.drawCenteredFitted(gfx, tr("members.deceased.remove.title").m_6881_().m_130940_(ChatFormatting.BOLD), DESIGN_W / 2, LEAVE_MODAL_Y + 10, LEAVE_MODAL_W - 24, CINNABAR, true);
        // Handles a null pending row, so the dialog still draws, with an empty name.
        String name = this.pendingDeceasedRemoval == null ? "" : this.pendingDeceasedRemoval.name;
        this.drawWrapped(gfx, tr("members.deceased.remove.body", StoredNameResolver.display(name)), LEAVE_MODAL_X + 16, LEAVE_MODAL_Y + 38, LEAVE_MODAL_W - 32, INK_SOFT, 4);
        this.drawWrapped(gfx, tr("members.deceased.remove.history_kept"), LEAVE_MODAL_X + 16, LEAVE_MODAL_Y + 90, LEAVE_MODAL_W - 32, MUTED, 2);
        this.button(gfx, LEAVE_CANCEL_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, tr("members.deceased.remove.cancel"), true, mx, my, null);
        this.dangerButton(gfx, LEAVE_CONFIRM_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, tr("members.deceased.remove.confirm"), true, mx, my, null);
    }

    /**
     * Shows six memorial rows at a time starting at memorialScroll, after clamping the scroll to
     * the size minus six. The close glyph is drawn without an action. The click handler tests x
     * DESIGN_W - 38 - 25 = 317 and y 42, which equal x + w - 25 and y + 7 here.
     */
    private void renderMemorialRoster(GuiGraphics gfx, int mx, int my) {
        gfx.m_280509_(0, 0, DESIGN_W, DESIGN_H, 0xA6000000);
        int x = 38;
        int y = 35;
        int w = DESIGN_W - x * 2;
        int h = 174;
        this.blit9(gfx, INK_FRAME, x, y, w, h, 6);
        this.drawCenteredFitted(gfx, tr("memorial.title").m_6881_().m_130940_(ChatFormatting.BOLD), DESIGN_W / 2, y + 9, w - 50, CINNABAR, true);
        this.drawFitted(gfx, tr("memorial.summary", this.memorial.size()), x + 12, y + 25, w - 40, MUTED);
        this.button(gfx, x + w - 25, y + 7, 14, 14, Component.m_237113_("\u00d7"), true, mx, my, null);
        this.line(gfx, x + 9, y + 39, x + w - 9, y + 39, LINE_LIGHT);
        int rowH = 18;
        int visibleRows = 6;
        this.memorialScroll = clamp(this.memorialScroll, 0, Math.max(0, this.memorial.size() - visibleRows));
        for (int row = 0; row < visibleRows; row++) {
            int index = this.memorialScroll + row;
            int ry = y + 45 + row * rowH;
            // Past the end the loop stops. Only an empty roster shows the empty text, on its first
            // row.
            if (index >= this.memorial.size()) {
                if (row == 0) this.drawCenteredFitted(gfx, tr("memorial.empty"), x + w / 2, ry + 4, w - 30, MUTED, false);
                break;
            }
            MemberRow member = this.memorial.get(index);
            gfx.m_280509_(x + 10, ry, x + w - 18, ry + rowH - 2, row % 2 == 0 ? PAPER_LIGHT : PAPER_DEEP);
            this.drawDeceasedSeal(gfx, x + 14, ry + 2);
            this.drawFitted(gfx, CultivatorNames.displayStored(member.name), x + 30, ry + 3, 72, INK);
            // The day is deathGameTime / 24,000 + 1, so 30,000 gives day 2 and 0 gives day 1. The
            // -1 default for a missing time also gives day 1, because integer division truncates
            // toward zero.
            this.drawFitted(gfx, tr("memorial.day", member.deathGameTime / 24_000L + 1L), x + 104, ry + 3, 48, MUTED);
            // A blank or missing cause id uses the "unknown" cause key.
            Component cause = tr("members.deceased.cause." + (member.deathCauseId == null || member.deathCauseId.isBlank() ? "unknown" : member.deathCauseId));
            this.drawFitted(gfx, cause, x + 154, ry + 3, 68, CINNABAR);
            this.drawRightFitted(gfx, member.role.displayName(), x + w - 24, ry + 3, 70, this.roleColor(member.role));
        }
        // The roster bar only shows position; the wheel handler is what moves it. The thumb is
        // proportional and at least 18 px. With 10 rows the track is 106 px, the thumb is max(18,
        // 106 * 6 / 10) = 63, and at scroll 2 of a maximum of 4 it sits (106 - 63) * 2 / 4 = 21 px
        // down.
        int max = Math.max(0, this.memorial.size() - visibleRows);
        if (max > 0) {
            int trackY = y + 45;
            int trackH = visibleRows * rowH - 2;
            gfx.m_280509_(x + w - 13, trackY, x + w - 10, trackY + trackH, PAPER_DEEP);
            int thumbH = Math.max(18, trackH * visibleRows / this.memorial.size());
            int thumbY = trackY + (trackH - thumbH) * this.memorialScroll / max;
            gfx.m_280509_(x + w - 14, thumbY, x + w - 9, thumbY + thumbH, GOLD);
        }
        this.drawCenteredFitted(gfx, tr("memorial.history_kept"), DESIGN_W / 2, y + h - 17, w - 30, MUTED, false);
    }

    /**
     * Supplies one of the three recent lines. Index 0 is always today's event count, and index 1
     * prefers the lineage notice over the ready-task count before falling through to events.
     */
    private Component recentLine(int index) {
        if (index == 0) {
            return tr("overview.today_events", this.todayEventCount());
        }
        if (index == 1 && this.snapshot.m_128471_("catchUpLineageNotice")) {
            return tr("overview.lineage_notice");
        }
        if (index == 1 && this.readyTaskCount() > 0) {
            return tr("overview.recent.ready", this.readyTaskCount());
        }
        // Recent lines after the first skip one slot when the lineage notice or a ready-task line
        // takes index 1. With either, index 2 shows event 0. Without them, index 1 shows event 0
        // and index 2 shows event 1. Index 2 falls back to the first task title when there are too
        // few events.
        int eventIndex = index - 1 - (this.snapshot.m_128471_("catchUpLineageNotice") || this.readyTaskCount() > 0 ? 1 : 0);
        if (eventIndex >= 0 && eventIndex < this.events.size()) {
            return this.eventDescription(this.events.get(eventIndex));
        }
        // Only index 2 falls back to the first task's title, which after sorting is the
        // highest-priority task.
        if (index == 2 && !this.tasks.isEmpty()) {
            return Component.m_237115_(this.tasks.get(0).titleKey);
        }
        return tr("feature.soon");
    }

    /**
     * Summarises only the first hall row, naming it and its member count. With no halls the
     * pending text is shown.
     */
    private Component hallSummary() {
        if (this.halls.isEmpty()) {
            return tr("overview.halls_pending");
        }
        HallRow first = this.halls.get(0);
        return tr("overview.halls_value", this.hallName(first.hallId), first.members);
    }

    /**
     * Hostility outranks membership: a hostile viewer sees the hostile label even when also
     * flagged as a member.
     */
    private Component viewerRoleLabel() {
        if (this.viewerEnemy) {
            return tr("viewer_hostile");
        }
        if (!this.viewerMember) {
            return tr("summary.guest");
        }
        return this.viewerRole.displayName();
    }

    /**
     * Clamps the scroll to the tree's computed height, draws the tree shifted up by the scroll
     * inside a scissor, and then draws the scroll bar outside the scissor.
     */
    private void renderMembers(GuiGraphics gfx, int mx, int my) {
        this.panel(gfx, 17, CONTENT_TOP, 346, 163, tr("members.org.title"));

        // The height comes from organizationTreeContentHeight, which repeats the tree's layout
        // arithmetic without drawing. A spacing change in one must be made in the other, or the
        // scroll range will not match what is drawn.
        int contentH = this.organizationTreeContentHeight();
        this.memberScroll = clamp(this.memberScroll, 0, Math.max(0, contentH - MEMBER_VIEW_H));
        this.enableScissor(gfx, MEMBER_VIEW_X, MEMBER_VIEW_Y, MEMBER_VIEW_W, MEMBER_VIEW_H);
        // The finally block turns the scissor off even if drawing throws, so later draws are not
        // clipped.
        try {
            this.renderOrganizationTree(gfx, MEMBER_VIEW_X, MEMBER_VIEW_Y - this.memberScroll, MEMBER_VIEW_W, mx, my, MEMBER_VIEW_Y, MEMBER_VIEW_Y + MEMBER_VIEW_H);
        } finally {
            gfx.m_280618_();
        }
        this.drawScrollBar(gfx, ScrollKind.MEMBERS, MEMBER_VIEW_X + MEMBER_VIEW_W + 4, MEMBER_VIEW_Y, MEMBER_VIEW_H, contentH, MEMBER_VIEW_H, this.memberScroll);
    }

    /**
     * Lays out top to bottom: one centred tier each for ancestors, masters and grand elders, then
     * rows of up to five department columns joined by trunk lines, then the members who fall back
     * to headquarters. cursorY carries the running y, and clipTop and clipBottom are passed down
     * so cards outside the view are skipped and their hit boxes are trimmed.
     */
    private void renderOrganizationTree(GuiGraphics gfx, int x, int y, int w, int mx, int my, int clipTop, int clipBottom) {
        int cursorY = y + 2;
        List<MemberRow> ancestors = this.membersWithRole(SectRole.ANCESTOR);
        List<MemberRow> masters = this.membersWithRole(SectRole.MASTER);
        List<MemberRow> grandElders = this.membersWithRole(SectRole.GRAND_ELDER);
        cursorY = renderLeadershipTier(
                gfx, ancestors, tr("members.org.ancestor"), x, cursorY, w, mx, my, clipTop, clipBottom);
        cursorY = renderLeadershipTier(
                gfx, masters, tr("members.org.master"), x, cursorY, w, mx, my, clipTop, clipBottom);
        cursorY = renderLeadershipTier(
                gfx, grandElders, tr("members.org.grand_elder"), x, cursorY, w, mx, my, clipTop, clipBottom);

        // Headquarters is left out of the columns. Its members are drawn in the unassigned block
        // at the bottom.
        List<DepartmentRow> active = this.visibleDepartments().stream()
                .filter(department -> !HEADQUARTERS_DEPARTMENT.equals(department.departmentId))
                .toList();
        if (!active.isEmpty()) {
            // The full visible list, headquarters included, is still passed to
            // membersForDepartment so it can tell which department ids exist.
            List<DepartmentRow> visible = this.visibleDepartments();
            // Column count: (326 + 5) / 65 = 5 for the member view, capped at five and never below
            // one.
            int columnsPerRow = Math.max(1, Math.min(5, (w + ORG_COLUMN_GAP)
                    / (ORG_CARD_W + ORG_COLUMN_GAP)));
            for (int rowStart = 0; rowStart < active.size(); rowStart += columnsPerRow) {
                int rowCount = Math.min(columnsPerRow, active.size() - rowStart);
                // Each row is centred. Three columns need 3 * 60 + 2 * 5 = 190 px and so start
                // (326 - 190) / 2 = 68 px in.
                int rowWidth = rowCount * ORG_CARD_W + (rowCount - 1) * ORG_COLUMN_GAP;
                int startX = x + Math.max(0, (w - rowWidth) / 2);
                // trunkY is 3 px above the row. A short vertical drops from the block above at the
                // centre, a horizontal spans from the first to the last column centre, and each
                // column gets its own drop.
                int trunkY = cursorY - 3;
                int firstCenter = startX + ORG_CARD_W / 2;
                int lastCenter = startX + (rowCount - 1)
                        * (ORG_CARD_W + ORG_COLUMN_GAP) + ORG_CARD_W / 2;
                this.line(gfx, x + w / 2, trunkY - 5, x + w / 2, trunkY, ORG_LINE);
                this.line(gfx, firstCenter, trunkY, lastCenter, trunkY, ORG_LINE);
                int maxHeight = 0;
                for (int i = 0; i < rowCount; i++) {
                    DepartmentRow department = active.get(rowStart + i);
                    int columnX = startX + i * (ORG_CARD_W + ORG_COLUMN_GAP);
                    this.line(gfx, columnX + ORG_CARD_W / 2, trunkY, columnX + ORG_CARD_W / 2, cursorY + 2, ORG_LINE);
                    int height = this.renderOrganizationColumn(gfx, department, this.membersForDepartment(department.departmentId, visible), columnX, cursorY, mx, my, clipTop, clipBottom);
                    maxHeight = Math.max(maxHeight, height);
                }
                // The next row starts below the tallest column plus 8 px, matching the + 8 in the
                // height calculation.
                cursorY += maxHeight + 8;
            }
        }

        // The unassigned members are those outside the three leadership roles whose department is
        // blank, is headquarters, or is not among the visible departments.
        List<MemberRow> unassigned = this.unassignedOrganizationMembers();
        if (!unassigned.isEmpty()) {
            this.line(gfx, x + w / 2, cursorY - 6, x + w / 2, cursorY + 1, ORG_LINE);
            this.drawCenteredFitted(gfx, tr("members.org.unassigned"), x + w / 2, cursorY, w - 8, MUTED, true);
            cursorY += 12;
            for (int i = 0; i < unassigned.size(); i++) {
                // Unassigned cards flow five per row from the left edge; they are not centred like
                // the tiers.
                int column = i % 5;
                int row = i / 5;
                int cardX = x + 3 + column * (ORG_CARD_W + ORG_COLUMN_GAP);
                int cardY = cursorY + row * (ORG_CARD_H + 3);
                this.drawOrgMemberCard(gfx, cardX, cardY, unassigned.get(i), mx, my, clipTop, clipBottom);
            }
        }
    }

    /**
     * Draws one leadership tier, centred row by row, and returns the y where the next block
     * starts, or y unchanged for an empty tier. With 7 members there are 2 rows: the first holds 5
     * cards 320 px wide and the second 2 cards 125 px wide, each centred. The return is y + 11 + 2
     * * 37 + 5 = y + 90, the same as leadershipTierHeight(7).
     */
    private int renderLeadershipTier(GuiGraphics gfx, List<MemberRow> tier, Component label, int x, int y, int w, int mx, int my, int clipTop, int clipBottom) {
        if (tier.isEmpty()) return y;
        this.drawCenteredFitted(gfx, label, x + w / 2, y, w - 8, MUTED, true);
        int rows = ((tier.size() + 4) / 5);
        for (int i = 0; i < tier.size(); i++) {
            // Cards in the current row: a full row holds five and the last row holds the
            // remainder.
            int rowCount = Math.min(5, tier.size() - (i / 5) * 5);
            int rowWidth = rowCount * ORG_CARD_W + (rowCount - 1) * ORG_COLUMN_GAP;
            int cardX = x + (w - rowWidth) / 2 + (i % 5) * (ORG_CARD_W + ORG_COLUMN_GAP);
            int cardY = y + 11 + (i / 5) * (ORG_CARD_H + 3);
            this.drawOrgMemberCard(gfx, cardX, cardY, tier.get(i), mx, my, clipTop, clipBottom);
        }
        int next = y + 11 + rows * (ORG_CARD_H + 3) + 5;
        // The connector spans the last 5 px of the tier and leads down toward the next block.
        this.line(gfx, x + w / 2, next - 5, x + w / 2, next, ORG_LINE);
        return next;
    }

    /**
     * Draws one department column: a 14 px header, the chief card or an empty elder card, then
     * each organisation role's members under a role label, leaving out the chief. Returns the
     * column height, which is 17 + 37 = 54 px before any role group; each non-empty group adds 9
     * px plus 37 px per member.
     */
    private int renderOrganizationColumn(GuiGraphics gfx, DepartmentRow department, List<MemberRow> departmentMembers, int x, int y, int mx, int my, int clipTop, int clipBottom) {
        gfx.m_280509_(x, y, x + ORG_CARD_W, y + 14, PAPER_DEEP);
        gfx.m_280509_(x, y, x + 3, y + 14, departmentAccent(department.departmentId));
        this.drawCenteredFitted(gfx, this.departmentName(department), x + ORG_CARD_W / 2, y + 3, ORG_CARD_W - 6, INK, true);

        int cursorY = y + 17;
        MemberRow chief = this.departmentChief(department, departmentMembers);
        if (chief == null) {
            this.drawEmptyMemberCard(gfx, x, cursorY, ORG_CARD_W, ORG_CARD_H, tr("member.empty.elder"));
        } else {
            this.drawOrgMemberCard(gfx, x, cursorY, chief, mx, my, clipTop, clipBottom);
        }
        cursorY += ORG_CARD_H + 3;
        // Enforcement lists only guard disciples. Other departments list direct, inner and outer
        // disciples and servants. A member in any other role shows in the column only as its
        // chief.
        for (SectRole role : organizationRoles(department.departmentId)) {
            List<MemberRow> roleMembers = departmentMembers.stream()
                    .filter(member -> (chief == null || !chief.id.equals(member.id))
                            && member.role == role)
                    .toList();
            if (roleMembers.isEmpty()) continue;
            this.drawCenteredFitted(gfx, role.displayName(), x + ORG_CARD_W / 2, cursorY, ORG_CARD_W - 4, this.roleColor(role), false);
            cursorY += 9;
            for (MemberRow member : roleMembers) {
                this.drawOrgMemberCard(gfx, x, cursorY, member, mx, my, clipTop, clipBottom);
                cursorY += ORG_CARD_H + 3;
            }
        }
        return cursorY - y;
    }

    /**
     * Skips cards that lie fully outside the clip band. Otherwise it draws the whole card and lets
     * the scissor hide any overflow, but records hit and hover boxes trimmed to the visible part,
     * so a card half under an edge is clickable only where it shows.
     */
    private void drawOrgMemberCard(GuiGraphics gfx, int x, int y, MemberRow member, int mx, int my, int clipTop, int clipBottom) {
        int clippedTop = Math.max(y, clipTop);
        int clippedBottom = Math.min(y + ORG_CARD_H, clipBottom);
        if (clippedBottom <= clippedTop) return;
        boolean hover = contains(x, clippedTop, ORG_CARD_W, clippedBottom - clippedTop, mx, my);
        boolean selected = member.id.equals(this.selectedMemberId);
        this.blit9(gfx, CARD_FRAME, x, y, ORG_CARD_W, ORG_CARD_H, 4);
        // Left stripe colour: grey for the deceased, blue-grey for soul state, otherwise the role
        // colour.
        gfx.m_280509_(x, y, x + 3, y + ORG_CARD_H,
                member.deceased ? DISABLED : member.soulState ? BLUEGRAY : this.roleColor(member.role));
        if (hover || selected) {
            // Selected cards get solid gold rules and hovered ones the lighter gold. Selection
            // wins when both apply.
            this.line(gfx, x, y, x + ORG_CARD_W, y, selected ? GOLD : GOLD_LIGHT);
            this.line(gfx, x, y + ORG_CARD_H - 1, x + ORG_CARD_W, y + ORG_CARD_H - 1, selected ? GOLD : GOLD_LIGHT);
        }
        this.drawMemberFace(gfx, member, x + 6, y + 6, 14);
        // Deceased cards get a translucent grey wash over the face and the frame.
        if (member.deceased) gfx.m_280509_(x + 3, y + 1, x + ORG_CARD_W - 1, y + ORG_CARD_H - 1, 0x667A746B);
        this.drawFitted(gfx, CultivatorNames.displayStored(member.name).m_130940_(ChatFormatting.BOLD),
                x + 23, y + 5, ORG_CARD_W - (member.deceased || member.soulState ? 38 : 27),
                member.deceased ? MUTED : member.soulState ? BLUEGRAY : INK);
        this.drawFitted(gfx, member.role.displayName(), x + 23, y + 16, 33,
                member.deceased ? DISABLED : member.soulState ? BLUEGRAY : this.roleColor(member.role));
        if (member.deceased) {
            this.drawDeceasedSeal(gfx, x + ORG_CARD_W - 13, y + 3);
        } else if (member.soulState) {
            this.drawSoulSeal(gfx, x + ORG_CARD_W - 13, y + 3);
        }
        // A small blue square in the bottom-right corner marks a member who is on an expedition.
        if (member.onExpedition) {
            gfx.m_280509_(x + ORG_CARD_W - 7, y + ORG_CARD_H - 7, x + ORG_CARD_W - 3,
                    y + ORG_CARD_H - 3, 0xFF4C86A8);
        }
        this.memberRects.add(new MemberRect(x, clippedTop, ORG_CARD_W, clippedBottom - clippedTop, member));
        this.hoverTips.add(new HoverTipRect(x, clippedTop, ORG_CARD_W, clippedBottom - clippedTop, this.memberTooltip(member)));
    }

    /**
     * Computes the tree's height without drawing, following renderOrganizationTree step by step,
     * and never returns less than the 134 px view. Example: one master (16 + 37 = 53), two
     * department columns of 54 and 100 px in one row (100 + 8) and no unassigned members give 2 +
     * 53 + 108 + 2 = 165, a scroll range of 31 px.
     */
    private int organizationTreeContentHeight() {
        int total = 2;
        total += leadershipTierHeight(this.membersWithRole(SectRole.ANCESTOR).size());
        total += leadershipTierHeight(this.membersWithRole(SectRole.MASTER).size());
        total += leadershipTierHeight(this.membersWithRole(SectRole.GRAND_ELDER).size());
        List<DepartmentRow> visible = this.visibleDepartments();
        List<Integer> columnHeights = new ArrayList<>();
        for (DepartmentRow department : visible) {
            if (HEADQUARTERS_DEPARTMENT.equals(department.departmentId)) continue;
            List<MemberRow> departmentMembers = this.membersForDepartment(department.departmentId, visible);
            MemberRow chief = this.departmentChief(department, departmentMembers);
            int height = 17 + ORG_CARD_H + 3;
            for (SectRole role : organizationRoles(department.departmentId)) {
                int count = (int) departmentMembers.stream()
                        .filter(member -> (chief == null || !chief.id.equals(member.id))
                                && member.role == role)
                        .count();
                if (count > 0) height += 9 + count * (ORG_CARD_H + 3);
            }
            columnHeights.add(height);
        }
        // Same column count as the drawing code, taken from the view width here rather than a
        // passed width; both are 326.
        int columnsPerRow = Math.max(1, Math.min(5, (MEMBER_VIEW_W + ORG_COLUMN_GAP)
                / (ORG_CARD_W + ORG_COLUMN_GAP)));
        for (int rowStart = 0; rowStart < columnHeights.size(); rowStart += columnsPerRow) {
            int maxColumn = 0;
            for (int i = rowStart; i < Math.min(columnHeights.size(), rowStart + columnsPerRow); i++) {
                maxColumn = Math.max(maxColumn, columnHeights.get(i));
            }
            total += maxColumn + 8;
        }
        int unassigned = this.unassignedOrganizationMembers().size();
        // Unassigned block: a 12 px label plus rows of five cards at 37 px each.
        if (unassigned > 0) total += 12 + ((unassigned + 4) / 5) * (ORG_CARD_H + 3);
        return Math.max(MEMBER_VIEW_H, total + 2);
    }

    /**
     * Height of a tier: 16 px of label and spacing plus 37 px per row of up to five, or 0 when the
     * tier is empty. This matches what renderLeadershipTier returns.
     */
    private static int leadershipTierHeight(int count) {
        return count <= 0 ? 0 : 16 + ((count + 4) / 5) * (ORG_CARD_H + 3);
    }

    /**
     * Includes deceased and soul-state members, so they keep their place in their tier.
     */
    private List<MemberRow> membersWithRole(SectRole role) {
        return this.members.stream().filter(member -> member.role == role).toList();
    }

    /**
     * Leadership roles are left out because they always have their own tiers, whatever department
     * they carry.
     */
    private List<MemberRow> unassignedOrganizationMembers() {
        List<DepartmentRow> visible = this.visibleDepartments();
        return this.members.stream()
                .filter(member -> member.role != SectRole.ANCESTOR && member.role != SectRole.MASTER
                        && member.role != SectRole.GRAND_ELDER
                        && memberDepartmentFallsBackToHeadquarters(member, visible))
                .toList();
    }

    /**
     * Returns a new array on each call, in the order the role groups are drawn down a column.
     */
    private static SectRole[] organizationRoles(String departmentId) {
        if ("enforcement".equals(departmentId)) return new SectRole[]{ SectRole.GUARD_DISCIPLE };
        return new SectRole[]{
                SectRole.DIRECT_DISCIPLE, SectRole.INNER_DISCIPLE,
                SectRole.OUTER_DISCIPLE, SectRole.SERVANT
        };
    }

    /**
     * Stacks one section per visible department, headquarters first, each sized by
     * departmentSectionHeight, with a 4 px gap between them.
     */
    private void renderDepartmentRows(GuiGraphics gfx, int x, int y, int w, int mx, int my, int clipTop, int clipBottom) {
        List<DepartmentRow> visible = this.visibleDepartments();
        int cursorY = y + 2;
        for (DepartmentRow department : visible) {
            List<MemberRow> departmentMembers = this.membersForDepartment(department.departmentId, visible);
            MemberRow chief = this.departmentChief(department, departmentMembers);
            int sectionHeight = departmentSectionHeight(departmentMembers, chief);
            this.renderDepartmentSection(
                    gfx, department, departmentMembers, chief, x, cursorY, w, sectionHeight,
                    mx, my, clipTop, clipBottom
            );
            cursorY += sectionHeight + 4;
        }
    }

    /**
     * Draws a framed department header with count, status and output chips aligned to the right, a
     * hover tip over the header, and a four-wide grid of member cards with the chief first. A
     * missing chief takes the first cell as an empty card, so an empty department still draws that
     * one cell.
     */
    private void renderDepartmentSection(GuiGraphics gfx, DepartmentRow department, List<MemberRow> departmentMembers, MemberRow chief, int x, int y, int w, int h, int mx, int my, int clipTop, int clipBottom) {
        // Sections wholly outside the clip band are skipped.
        if (y + h < clipTop || y > clipBottom) return;
        this.blit9(gfx, INK_FRAME, x, y, w, h, 5);
        int accent = departmentAccent(department.departmentId);
        this.blit9(gfx, CARD_FRAME, x + 3, y + 3, w - 6, 17, 4);
        gfx.m_280509_(x + 3, y + 3, x + 7, y + 20, accent);
        this.line(gfx, x + 7, y + 3, x + w - 4, y + 3, GOLD_LIGHT);

        // Chips are laid out right to left from the section's right edge: output 78 px, status 82
        // px and count 36 px, 3 px apart. The name gets what is left, at least 36 px.
        int outputW = 78;
        int statusW = 82;
        int countW = 36;
        int outputX = x + w - 5 - outputW;
        int statusX = outputX - 3 - statusW;
        int countX = statusX - 3 - countW;
        this.drawFitted(gfx, departmentName(department), x + 10, y + 7,
                Math.max(36, countX - x - 14), INK);
        this.chip(gfx, countX, y + 6, countW, 11,
                tr("members.department.count_short", Math.max(0, department.memberCount)),
                CHIP_JADE);
        this.chip(gfx, statusX, y + 6, statusW, 11,
                this.departmentStatus(department), CHIP_BLUE);
        this.chip(gfx, outputX, y + 6, outputW, 11,
                this.departmentOutputShort(department), CHIP_GOLD);
        int clippedTop = Math.max(y, clipTop);
        int clippedBottom = Math.min(y + 20, clipBottom);
        if (clippedBottom > clippedTop) {
            this.hoverTips.add(new HoverTipRect(
                    x, clippedTop, w, clippedBottom - clippedTop,
                    this.departmentTooltip(department)
            ));
        }

        List<MemberRow> cards = new ArrayList<>();
        if (chief != null) cards.add(chief);
        for (MemberRow member : departmentMembers) {
            if (chief != null && chief.id.equals(member.id)) continue;
            cards.add(member);
        }
        boolean chiefVacant = chief == null;
        int cardCount = cards.size() + (chiefVacant ? 1 : 0);
        for (int i = 0; i < Math.max(1, cardCount); i++) {
            int row = i / DEPARTMENT_CARDS_PER_ROW;
            int column = i % DEPARTMENT_CARDS_PER_ROW;
            int cardX = x + 4 + column * (DEPARTMENT_CARD_W + DEPARTMENT_CARD_GAP);
            int cardY = y + 24 + row * (DEPARTMENT_CARD_H + 4);
            if (chiefVacant && i == 0) {
                this.drawEmptyMemberCard(gfx, cardX, cardY, DEPARTMENT_CARD_W, DEPARTMENT_CARD_H,
                        tr(HEADQUARTERS_DEPARTMENT.equals(department.departmentId)
                                ? "member.empty.master" : "member.empty.elder"));
            } else {
                // Once a vacant-chief card fills cell 0, each later cell reads the card list one
                // position back.
                MemberRow member = cards.get(i - (chiefVacant ? 1 : 0));
                this.drawMemberCard(gfx, cardX, cardY, DEPARTMENT_CARD_W, DEPARTMENT_CARD_H,
                        member, mx, my, clipTop, clipBottom);
            }
        }
    }

    /**
     * Adds up the department sections stacked in order, with their 4 px gaps, and never returns
     * less than the view height.
     */
    private int memberDepartmentContentHeight() {
        List<DepartmentRow> visible = this.visibleDepartments();
        int total = 2;
        for (DepartmentRow department : visible) {
            List<MemberRow> departmentMembers = this.membersForDepartment(department.departmentId, visible);
            total += departmentSectionHeight(departmentMembers, this.departmentChief(department, departmentMembers)) + 4;
        }
        return Math.max(MEMBER_VIEW_H, total + 2);
    }

    /**
     * Height of a department section: 27 px of header and padding plus 43 px per row of four
     * cards, where a vacant chief adds one card. Six members with no chief make 7 cards, 2 rows
     * and 27 + 86 = 113 px.
     */
    private static int departmentSectionHeight(List<MemberRow> departmentMembers, MemberRow chief) {
        int cardCount = Math.max(1, (departmentMembers == null ? 0 : departmentMembers.size())
                + (chief == null ? 1 : 0));
        int rows = (cardCount + DEPARTMENT_CARDS_PER_ROW - 1) / DEPARTMENT_CARDS_PER_ROW;
        return 23 + 4 + rows * (DEPARTMENT_CARD_H + 4);
    }

    /**
     * Tall cards (h of 36 or more) stack face, name, role and a full-width realm chip. Shorter
     * cards put a 27 px realm chip at the bottom right. Hit and hover boxes are trimmed to the
     * clip band as in drawOrgMemberCard.
     */
    private void drawMemberCard(GuiGraphics gfx, int x, int y, int w, int h, MemberRow member, int mx, int my, int clipTop, int clipBottom) {
        int clippedTop = Math.max(y, clipTop);
        int clippedBottom = Math.min(y + h, clipBottom);
        if (clippedBottom <= clippedTop) return;
        boolean hover = mx >= x && mx < x + w && my >= clippedTop && my < clippedBottom;
        boolean selected = member.id.equals(this.selectedMemberId);
        this.blit9(gfx, CARD_FRAME, x, y, w, h, 4);
        if (hover || selected) {
            this.line(gfx, x, y, x + w, y, selected ? GOLD : GOLD_LIGHT);
            this.line(gfx, x, y + h - 1, x + w, y + h - 1, selected ? GOLD : GOLD_LIGHT);
        }
        gfx.m_280509_(x, y, x + 4, y + h,
                member.deceased ? DISABLED : member.soulState ? BLUEGRAY : roleColor(member.role));
        if (h >= 36) {
            this.drawMemberFace(gfx, member, x + 7, y + 7, 16);
            // An expedition chip takes 29 px off the name width, and the name keeps at least 22
            // px.
            int nameW = w - 33 - (member.onExpedition ? 29 : 0);
            this.drawFitted(gfx, CultivatorNames.displayStored(member.name).m_130940_(ChatFormatting.BOLD),
                    x + 27, y + 4, Math.max(22, nameW), member.deceased ? MUTED : member.soulState ? BLUEGRAY : INK);
            if (member.onExpedition) {
                this.chip(gfx, x + w - 31, y + 4, 27, 10, tr("member.status.expedition"), CHIP_BLUE);
            }
            this.drawFitted(gfx, member.role.displayName(), x + 27, y + 16, w - 33,
                    member.deceased ? DISABLED : member.soulState ? BLUEGRAY : roleColor(member.role));
            this.drawRealmChip(gfx, x + 6, y + h - 12, Math.max(30, w - 10), member);
        } else {
            this.drawMemberFace(gfx, member, x + 7, y + 5, 16);
            this.drawFitted(gfx, CultivatorNames.displayStored(member.name).m_130940_(ChatFormatting.BOLD),
                    x + 27, y + 5, w - 32, member.deceased ? MUTED : member.soulState ? BLUEGRAY : INK);
            this.drawFitted(gfx, member.role.displayName(), x + 27, y + 16, Math.max(22, w - 58),
                    member.deceased ? DISABLED : member.soulState ? BLUEGRAY : roleColor(member.role));
            this.drawRealmChip(gfx, x + w - 31, y + h - 13, 27, member);
        }
        if (member.deceased) {
            gfx.m_280509_(x + 4, y + 1, x + w - 1, y + h - 1, 0x557A746B);
        }
        if (member.deceased) {
            this.drawDeceasedSeal(gfx, x + w - 14, y + 3);
        } else if (member.soulState) {
            this.drawSoulSeal(gfx, x + w - 14, y + 3);
        }
        this.memberRects.add(new MemberRect(x, clippedTop, w, clippedBottom - clippedTop, member));
        this.hoverTips.add(new HoverTipRect(x, clippedTop, w, clippedBottom - clippedTop, this.memberTooltip(member)));
    }

    /**
     * Placeholder card for a vacant seat: a light label box sized to the text, at least 28 px and
     * at most w - 12, plus the coming-soon mark in the corner. It records no hit box, so it cannot
     * be clicked.
     */
    private void drawEmptyMemberCard(GuiGraphics gfx, int x, int y, int w, int h, Component label) {
        this.blit9(gfx, PLACEHOLDER, x, y, w, h, 4);
        int textW = Math.min(w - 12, Math.max(28, this.f_96547_.m_92852_(label) + 4));
        gfx.m_280509_(x + 4, y + 4, x + 4 + textW, y + h - 4, PAPER_LIGHT);
        this.drawFitted(gfx, label, x + 7, y + 9, textW - 4, MUTED);
        this.drawSoon(gfx, x + w - 18, y + h - 9);
    }

    /**
     * With a skin variant it draws that skin's face and hat regions scaled to the given size.
     * Without one (-1) it draws the first character of the display name in the role colour on a
     * plain square.
     */
    private void drawMemberFace(GuiGraphics gfx, MemberRow member, int x, int y, int size) {
        gfx.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, LINE);
        gfx.m_280509_(x, y, x + size, y + size, PAPER_DEEP);
        if (member.skinVariant >= 0) {
            ResourceLocation skin = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                    SKIN_PREFIX + member.skinVariant + SKIN_SUFFIX);
            // Face layer of the 64x64 skin, then the hat layer on top of it.
            gfx.m_280411_(skin, x, y, size, size, 8, 8, 8, 8, 64, 64);
            gfx.m_280411_(skin, x, y, size, size, 40, 8, 8, 8, 64, 64);
        } else {
            this.drawCenteredFitted(gfx, Component.m_237113_(firstGlyph(CultivatorNames.displayStored(member.name).getString())),
                    x + size / 2, y + 4, size - 2, roleColor(member.role), true);
        }
    }

    /**
     * An 11 px boxed seal with a translucent red fill and a label fitted to 9 px.
     */
    private void drawDeceasedSeal(GuiGraphics gfx, int x, int y) {
        gfx.m_280509_(x, y, x + 11, y + 11, 0x44A6342C);
        this.line(gfx, x, y, x + 11, y, CINNABAR);
        this.line(gfx, x, y + 10, x + 11, y + 10, CINNABAR);
        this.line(gfx, x, y, x, y + 11, CINNABAR);
        this.line(gfx, x + 10, y, x + 10, y + 11, CINNABAR);
        this.drawCenteredFitted(gfx, tr("members.deceased.seal"), x + 5, y + 2, 9, CINNABAR, true);
    }

    /**
     * Same shape as the deceased seal, in blue-grey, for members in soul state.
     */
    private void drawSoulSeal(GuiGraphics gfx, int x, int y) {
        gfx.m_280509_(x, y, x + 11, y + 11, 0x44526A7D);
        this.line(gfx, x, y, x + 11, y, BLUEGRAY);
        this.line(gfx, x, y + 10, x + 11, y + 10, BLUEGRAY);
        this.line(gfx, x, y, x, y + 11, BLUEGRAY);
        this.line(gfx, x + 10, y, x + 10, y + 11, BLUEGRAY);
        this.drawCenteredFitted(gfx, tr("members.soul.seal"), x + 5, y + 2, 9, BLUEGRAY, true);
    }

    /**
     * Chip colour follows realmTier: jade for tiers 0 and 1, blue for 2, purple for 3 and gold for
     * anything higher.
     */
    private void drawRealmChip(GuiGraphics gfx, int x, int y, int w, MemberRow member) {
        Component text = this.memberRealmChipText(member);
        int[] part = switch (this.realmTier(member.realmId)) {
            case 0, 1 -> CHIP_JADE;
            case 2 -> CHIP_BLUE;
            case 3 -> CHIP_PURPLE;
            default -> CHIP_GOLD;
        };
        this.blit9(gfx, part, x, y, w, 11, 3);
        this.drawCenteredFitted(gfx, text, x + w / 2, y + 2, w - 4, 0xFFFFFFFF, false);
    }

    /**
     * Short chip text: a pending label for a missing realm, a numbered loose-immortal label when
     * tribulations are counted, a short key for the twelve listed realms, and the full realm text
     * for any other id.
     */
    private Component memberRealmChipText(MemberRow member) {
        if (member == null || member.realmId == null || member.realmId.isBlank()) {
            return tr("member.realm_pending");
        }
        if ("loose_immortal".equals(member.realmId) && member.looseImmortalTribulations > 0) {
            return tr("member.realm_short.loose_immortal_level", member.looseImmortalTribulations);
        }
        return switch (member.realmId) {
            case "mortal", "qi_refining", "foundation_building", "golden_core",
                    "nascent_soul", "soul_formation", "void_refining",
                    "body_integration", "mahayana", "tribulation_transcendence",
                    "true_immortal", "loose_immortal" -> tr("member.realm_short." + member.realmId);
            default -> this.memberRealmText(member);
        };
    }

    /**
     * The left panel lists filtered task cards, one per 48 px, in a 103 px scissored view. The
     * right panel is the publish form. Five tasks give 240 px of content and a scroll range of
     * 137.
     */
    private void renderTasks(GuiGraphics gfx, int mx, int my) {
        this.panel(gfx, 17, CONTENT_TOP, 224, 155, tr("tasks.title"));
        if (this.mailNoticeCount() > 0) {
            this.chip(gfx, 151, CONTENT_TOP + 4, 78, 12, tr("tasks.mail_badge", this.mailNoticeCount()), CHIP_GOLD);
        }
        this.renderTaskFilters(gfx, mx, my);

        List<TaskRow> visibleTasks = this.filteredTasks();
        int listX = 28;
        int listY = CONTENT_TOP + 42;
        int listW = 204;
        int listH = 103;
        // Content is never shorter than the view, so with two or fewer tasks the range is zero and
        // no bar is drawn.
        int contentH = Math.max(listH, visibleTasks.size() * 48);
        this.taskScroll = clamp(this.taskScroll, 0, Math.max(0, contentH - listH));
        this.enableScissor(gfx, listX, listY, listW, listH);
        try {
            // Cards are drawn 8 px narrower than the clip, leaving a gap before the scroll bar at
            // x 233.
            this.renderTaskCards(gfx, visibleTasks, listX, listY - this.taskScroll, listW - 8, mx, my, listY, listY + listH);
        } finally {
            gfx.m_280618_();
        }
        this.drawScrollBar(gfx, ScrollKind.TASKS, 233, listY, listH, contentH, listH, this.taskScroll);

        this.renderTaskPublishPanel(gfx, mx, my);
    }

    /**
     * Six filter buttons whose rectangles are added again each frame. A click sets the filter,
     * resets the task scroll and clears the selected task.
     */
    private void renderTaskFilters(GuiGraphics gfx, int mx, int my) {
        this.taskFilterButton(gfx, 30, CONTENT_TOP + 22, 28, 13, tr("tasks.filter.all"), this.taskFilter == TaskFilter.ALL, mx, my, TaskFilter.ALL);
        this.taskFilterButton(gfx, 61, CONTENT_TOP + 22, 28, 13, tr("tasks.filter.qi"), this.taskFilter == TaskFilter.QI, mx, my, TaskFilter.QI);
        this.taskFilterButton(gfx, 92, CONTENT_TOP + 22, 34, 13, tr("tasks.filter.foundation"), this.taskFilter == TaskFilter.FOUNDATION, mx, my, TaskFilter.FOUNDATION);
        this.taskFilterButton(gfx, 129, CONTENT_TOP + 22, 31, 13, tr("tasks.filter.core"), this.taskFilter == TaskFilter.CORE, mx, my, TaskFilter.CORE);
        this.taskFilterButton(gfx, 163, CONTENT_TOP + 22, 34, 13, tr("tasks.filter.nascent"), this.taskFilter == TaskFilter.NASCENT, mx, my, TaskFilter.NASCENT);
        this.taskFilterButton(gfx, 200, CONTENT_TOP + 22, 30, 13, tr("tasks.filter.report"), this.taskFilter == TaskFilter.REPORT, mx, my, TaskFilter.REPORT);
    }

    /**
     * Draws 42 px cards every 48 px from y, skipping cards entirely outside the clip band. Each
     * card shows phase and tier chips, title, requirement, reward, source, one action button and
     * the required item, and adds a hover tip trimmed to its visible part.
     */
    private void renderTaskCards(GuiGraphics gfx, List<TaskRow> visibleTasks, int x, int y, int w, int mx, int my, int clipTop, int clipBottom) {
        if (visibleTasks.isEmpty()) {
            // The empty text is placed from clipTop rather than from the scrolled y, so it always
            // stays in view.
            this.drawCenteredFitted(gfx, tr("no_tasks"), x + w / 2, clipTop + 34, w - 20, MUTED, false);
            return;
        }
        for (int i = 0; i < visibleTasks.size(); i++) {
            TaskRow task = visibleTasks.get(i);
            int cy = y + i * 48;
            if (cy + 42 < clipTop || cy > clipBottom) continue;
            boolean selected = task.id.equals(this.selectedTaskId);
            this.blit9(gfx, CARD_FRAME, x, cy, w, 42, 4);
            if (selected) gfx.m_280509_(x, cy, x + 2, cy + 42, GOLD);

            this.chip(gfx, x + 6, cy + 6, 38, 13, this.taskPhase(task), this.taskChip(task));
            this.chip(gfx, x + w - 45, cy + 5, 40, 12, this.taskTierLabel(task), this.taskTierChip(task));
            this.drawFitted(gfx, Component.m_237115_(task.titleKey).m_130940_(ChatFormatting.BOLD), x + 50, cy + 5, 74, INK);
            this.drawFitted(gfx, tr("tasks.requirement", this.requirementText(task)), x + 50, cy + 17, 86, INK_SOFT);
            this.drawFitted(gfx, tr("tasks.reward", this.rewardText(task)), x + 130, cy + 18, 78, INK_SOFT);
            this.drawFitted(gfx, this.taskSourceText(task), x + 50, cy + 30, 94, MUTED);
            int buttonX = x + w - 45;
            int buttonY = cy + 27;
            int buttonW = 40;
            int buttonH = 12;
            this.drawTaskButton(gfx, task, buttonX, buttonY, buttonW, buttonH, mx, my);
            if (!task.requiredStack.m_41619_()) {
                // The required item is drawn with its count overlay and gets its own item tooltip,
                // which takes precedence over the card tip.
                gfx.m_280480_(task.requiredStack, x + 31, cy + 21);
                gfx.m_280370_(this.f_96547_, task.requiredStack, x + 31, cy + 21);
                this.itemHoverRects.add(new ItemHoverRect(x + 31, cy + 21, 16, 16, task.requiredStack.m_41777_()));
            }
            this.hoverTips.add(new HoverTipRect(x, Math.max(cy, clipTop), w,
                    Math.min(cy + 42, clipBottom) - Math.max(cy, clipTop), List.of(
                    Component.m_237115_(task.titleKey).m_130940_(ChatFormatting.BOLD), this.taskStatus(task), this.taskNextStep(task))));
        }
    }

    /**
     * Picks one button by precedence: cancel, turn in, accept, a disabled taken mark for
     * market-reserved tasks, track issuer, else a disabled placeholder. Hostile viewers never get
     * an enabled button; they see the taken mark or the placeholder.
     */
    private void drawTaskButton(GuiGraphics gfx, TaskRow task, int x, int y, int w, int h, int mx, int my) {
        if (!this.viewerEnemy && task.canCancel) {
            this.button(gfx, x, y, w, h, tr("task.cancel"), true, mx, my, new ActionRect(x, y, w, h, ActionKind.TASK_CANCEL, task.id));
        } else if (!this.viewerEnemy && task.canTurnIn) {
            this.button(gfx, x, y, w, h, tr("task.turn_in"), true, mx, my, new ActionRect(x, y, w, h, ActionKind.TASK_TURN_IN, task.id));
        } else if (!this.viewerEnemy && task.canAccept) {
            this.button(gfx, x, y, w, h, tr("task.accept"), true, mx, my, new ActionRect(x, y, w, h, ActionKind.TASK_ACCEPT, task.id));
        } else if (task.marketReserved) {
            this.button(gfx, x, y, w, h, tr("task.taken"), false, mx, my, null);
        } else if (task.requiresIssuer && !task.completed && !this.viewerEnemy) {
            this.button(gfx, x, y, w, h, tr("task.track_issuer"), true, mx, my, new ActionRect(x, y, w, h, ActionKind.TASK_TRACK, task.id));
        } else {
            this.button(gfx, x, y, w, h, tr("feature.soon"), false, mx, my, null);
        }
    }

    /**
     * Publish form in the right panel, titled with active published tasks against the limit.
     * Non-members, hostile viewers, viewers with a zero limit and viewers at their quota see only
     * a notice and a disabled confirm button.
     */
    private void renderTaskPublishPanel(GuiGraphics gfx, int mx, int my) {
        this.panel(gfx, 249, CONTENT_TOP, 114, 155, tr("tasks.publish_title_limit", this.activePublishedTasks, this.taskPublishLimit));
        if (!this.viewerMember || this.viewerEnemy) {
            this.placeholderBox(gfx, 258, CONTENT_TOP + 24, 92, 40,
                    this.viewerEnemy ? tr("task.hostile_locked") : tr("task.join_first"), null, 70);
            this.button(gfx, 273, CONTENT_TOP + 135, 77, 14, tr("tasks.publish_confirm"), false, mx, my, null);
            return;
        }
        if (this.taskPublishLimit <= 0 || this.activePublishedTasks >= this.taskPublishLimit) {
            this.placeholderBox(gfx, 258, CONTENT_TOP + 24, 92, 40,
                    this.taskPublishLimit <= 0
                            ? tr("tasks.publish.role_forbidden")
                            : tr("tasks.publish.quota_full", this.activePublishedTasks, this.taskPublishLimit), null, 70);
            this.button(gfx, 273, CONTENT_TOP + 135, 77, 14, tr("tasks.publish_confirm"), false, mx, my, null);
            return;
        }

        // selectedPublishItem also re-wraps the stored index before returning the item.
        Item selectedItem = this.selectedPublishItem();
        this.drawFitted(gfx, tr("tasks.publish.required"), 258, CONTENT_TOP + 18, 86, MUTED);
        this.renderPublishItemStrip(gfx, selectedItem, mx, my);
        this.drawFitted(gfx, selectedItem.m_41466_(), 258, CONTENT_TOP + 53, 92, INK);

        // The requested count runs from 1 to 256. At either end the button is disabled and adds no
        // action.
        this.button(gfx, 258, CONTENT_TOP + 66, 18, 12, tr("button.minus"), this.publishCount > 1, mx, my, this.publishCount > 1
                ? new ActionRect(258, CONTENT_TOP + 66, 18, 12, ActionKind.PUBLISH_COUNT_MINUS, null) : null);
        this.drawCenteredFitted(gfx, tr("tasks.publish.count_value", this.publishCount), 304, CONTENT_TOP + 68, 50, INK, true);
        this.button(gfx, 332, CONTENT_TOP + 66, 18, 12, tr("button.plus"), this.publishCount < 256, mx, my, this.publishCount < 256
                ? new ActionRect(332, CONTENT_TOP + 66, 18, 12, ActionKind.PUBLISH_COUNT_PLUS, null) : null);

        this.drawFitted(gfx, tr("tasks.publish.reward"), 258, CONTENT_TOP + 82, 42, MUTED);
        this.renderPublishRewardSlots(gfx, mx, my);
        // selectedRewardStack clamps the reward count to the chosen stack's size as it reads it,
        // so the count shown never exceeds what the slot holds.
        ItemStack reward = this.selectedRewardStack();
        Component rewardText = reward.m_41619_()
                ? tr("tasks.publish.reward_empty")
                : tr("tasks.stack_count", reward.m_41786_(), publishRewardCount);
        this.drawFitted(gfx, rewardText, 258, CONTENT_TOP + 108, 92, INK_SOFT);
        this.button(gfx, 258, CONTENT_TOP + 120, 18, 12, tr("button.minus"), this.publishRewardCount > 1, mx, my,
                this.publishRewardCount > 1 ? new ActionRect(258, CONTENT_TOP + 120, 18, 12, ActionKind.PUBLISH_REWARD_MINUS, null) : null);
        this.button(gfx, 280, CONTENT_TOP + 120, 44, 12, tr("tasks.publish.duration_days", this.publishDurationDays), true, mx, my,
                new ActionRect(280, CONTENT_TOP + 120, 44, 12, ActionKind.PUBLISH_DURATION, null));
        // Reward plus and confirm both need a non-empty reward stack; with no slot chosen, both
        // are disabled.
        this.button(gfx, 332, CONTENT_TOP + 120, 18, 12, tr("button.plus"), !reward.m_41619_(), mx, my,
                !reward.m_41619_() ? new ActionRect(332, CONTENT_TOP + 120, 18, 12, ActionKind.PUBLISH_REWARD_PLUS, null) : null);

        // The contribution shown comes from the market rules, applied to the tier those rules
        // assign to the selected item.
        this.drawFitted(gfx, tr("tasks.publish.contribution_value",
                SectTaskMarketRules.contributionReward(SectTaskMarketRules.tierRealmFor(selectedItem))), 258, CONTENT_TOP + 135, 42, GOLD);
        this.button(gfx, 305, CONTENT_TOP + 135, 45, 14, tr("tasks.publish_confirm"), !reward.m_41619_(), mx, my,
                !reward.m_41619_() ? new ActionRect(305, CONTENT_TOP + 135, 45, 14, ActionKind.TASK_POST, null) : null);
    }

    /**
     * Shows the previous, selected and next curated items in three 16 px slots, each wrapped
     * around the list, and clicking a slot selects its index. With 5 items and index 0 the slots
     * show indices 4, 0 and 1. With a single item, all three slots show it and all are outlined.
     */
    private void renderPublishItemStrip(GuiGraphics gfx, Item selectedItem, int mx, int my) {
        this.button(gfx, 258, CONTENT_TOP + 30, 13, 14, tr("button.prev"), true, mx, my,
                new ActionRect(258, CONTENT_TOP + 30, 13, 14, ActionKind.PUBLISH_NEED_PREV, null));
        for (int i = -1; i <= 1; i++) {
            int index = this.wrapPublishIndex(this.publishNeedIndex + i);
            // An empty list draws air, which counts as empty, so no hover or click rectangle is
            // added.
            ItemStack stack = new ItemStack(this.publishItems.isEmpty() ? Items.f_41852_ : this.publishItems.get(index));
            int x = 278 + (i + 1) * 20;
            int y = CONTENT_TOP + 28;
            this.blit(gfx, SLOT, x, y, 16, 16);
            if (!stack.m_41619_()) {
                gfx.m_280480_(stack, x, y);
                this.itemHoverRects.add(new ItemHoverRect(x, y, 16, 16, stack.m_41777_()));
                this.actionRects.add(new ActionRect(x, y, 16, 16, ActionKind.PUBLISH_NEED_SLOT, Integer.toString(index)));
            }
            // The outline compares items rather than indices.
            if (stack.m_150930_(selectedItem)) {
                this.line(gfx, x, y, x + 16, y, GOLD);
                this.line(gfx, x, y + 16, x + 16, y + 16, GOLD);
                this.line(gfx, x, y, x, y + 16, GOLD);
                this.line(gfx, x + 16, y, x + 16, y + 16, GOLD);
            }
        }
        this.button(gfx, 337, CONTENT_TOP + 30, 13, 14, tr("button.next"), true, mx, my,
                new ActionRect(337, CONTENT_TOP + 30, 13, 14, ActionKind.PUBLISH_NEED_NEXT, null));
    }

    /**
     * Pages through the viewer's non-empty inventory slots three at a time. The offset is clamped
     * here every frame, and this clamp is what bounds the next-page action, which only increments.
     * With 8 filled slots the offset stays within 0 to 5.
     */
    private void renderPublishRewardSlots(GuiGraphics gfx, int mx, int my) {
        List<Integer> slots = this.visibleRewardSlots();
        int visible = 3;
        this.publishRewardOffset = clamp(this.publishRewardOffset, 0, Math.max(0, slots.size() - visible));
        this.button(gfx, 258, CONTENT_TOP + 93, 13, 13, tr("button.prev"), this.publishRewardOffset > 0, mx, my,
                this.publishRewardOffset > 0 ? new ActionRect(258, CONTENT_TOP + 93, 13, 13, ActionKind.PUBLISH_REWARD_PAGE_PREV, null) : null);
        for (int i = 0; i < visible; i++) {
            int x = 276 + i * 19;
            int y = CONTENT_TOP + 92;
            this.blit(gfx, SLOT, x, y, 16, 16);
            int slotListIndex = this.publishRewardOffset + i;
            // Cells beyond the last filled slot are hatched and have no action.
            if (slotListIndex >= slots.size()) {
                this.diagonalLine(gfx, x + 2, y + 2, x + 14, y + 14, 0x777A6041);
                continue;
            }
            int slotIndex = slots.get(slotListIndex);
            ItemStack stack = this.inventoryStack(slotIndex);
            gfx.m_280480_(stack, x, y);
            gfx.m_280370_(this.f_96547_, stack, x, y);
            this.itemHoverRects.add(new ItemHoverRect(x, y, 16, 16, stack.m_41777_()));
            // The action carries the real inventory slot index as text, and handleAction parses it
            // back.
            this.actionRects.add(new ActionRect(x, y, 16, 16, ActionKind.PUBLISH_REWARD_SLOT, Integer.toString(slotIndex)));
            if (slotIndex == this.publishRewardSlot) {
                this.line(gfx, x, y, x + 16, y, GOLD);
                this.line(gfx, x, y + 16, x + 16, y + 16, GOLD);
                this.line(gfx, x, y, x, y + 16, GOLD);
                this.line(gfx, x + 16, y, x + 16, y + 16, GOLD);
            }
        }
        this.button(gfx, 337, CONTENT_TOP + 93, 13, 13, tr("button.next"), this.publishRewardOffset + visible < slots.size(), mx, my,
                this.publishRewardOffset + visible < slots.size() ? new ActionRect(337, CONTENT_TOP + 93, 13, 13, ActionKind.PUBLISH_REWARD_PAGE_NEXT, null) : null);
    }

    /**
     * Returns air for an empty list. Otherwise it wraps and stores the index before reading it, so
     * a stale index never goes out of range.
     */
    private Item selectedPublishItem() {
        if (this.publishItems.isEmpty()) return Items.f_41852_;
        this.publishNeedIndex = this.wrapPublishIndex(this.publishNeedIndex);
        return this.publishItems.get(this.publishNeedIndex);
    }

    /**
     * floorMod keeps steps in range in both directions: with 5 items, -1 becomes 4 and 5 becomes
     * 0.
     */
    private int wrapPublishIndex(int index) {
        if (this.publishItems.isEmpty()) return 0;
        int size = this.publishItems.size();
        return Math.floorMod(index, size);
    }

    /**
     * Indices of the client player's non-empty inventory slots in slot order, read fresh on every
     * call; empty when there is no player.
     */
    private List<Integer> visibleRewardSlots() {
        List<Integer> slots = new ArrayList<>();
        if (Minecraft.m_91087_().f_91074_ == null) return slots;
        for (int i = 0; i < Minecraft.m_91087_().f_91074_.m_150109_().m_6643_(); i++) {
            ItemStack stack = Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) slots.add(i);
        }
        return slots;
    }

    /**
     * Returns the stack in that slot, or an empty stack when there is no player or the index is
     * out of range, such as the -1 default.
     */
    private ItemStack inventoryStack(int slotIndex) {
        if (Minecraft.m_91087_().f_91074_ == null || slotIndex < 0 || slotIndex >= Minecraft.m_91087_().f_91074_.m_150109_().m_6643_()) {
            return ItemStack.f_41583_;
        }
        return Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(slotIndex);
    }

    /**
     * Reads the chosen slot, clamps publishRewardCount to the range 1 to stack size, and returns a
     * stack built from it with that count. postTask and the reward text both use the result.
     */
    private ItemStack selectedRewardStack() {
        ItemStack stack = this.inventoryStack(this.publishRewardSlot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        this.publishRewardCount = clamp(this.publishRewardCount, 1, stack.m_41613_());
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(this.publishRewardCount);
        return copy;
    }

    /**
     * A 6x9 grid shows one page of 54 entries. Only a master member who is not hostile gets
     * withdraw rectangles and the deposit and sort buttons; others see disabled buttons and a lock
     * note. Item tooltips are shown to everyone.
     */
    private void renderWarehouse(GuiGraphics gfx, int mx, int my) {
        this.panel(gfx, 18, CONTENT_TOP, 342, 155, tr("warehouse.title"));
        int pages = this.warehousePages();
        // Clamped before use, so a drop in the page count never leaves a page selected that no
        // longer exists.
        this.warehousePage = clamp(this.warehousePage, 0, pages - 1);
        // Page index 1 starts at entry 54.
        int pageStart = this.warehousePage * 54;
        boolean masterAccess = this.canManageWarehouse();
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int pageIndex = row * 9 + col;
                int index = pageStart + pageIndex;
                int x = 30 + col * 18;
                int y = CONTENT_TOP + 33 + row * 18;
                this.blit(gfx, SLOT, x, y, 15, 15);
                if (index < this.warehouse.size()) {
                    ItemStack stack = this.warehouse.get(index);
                    gfx.m_280480_(stack, x, y);
                    gfx.m_280370_(this.f_96547_, stack, x, y);
                    this.itemHoverRects.add(new ItemHoverRect(x, y, 16, 16, stack.m_41777_()));
                    if (masterAccess) {
                        // Withdraw targets carry the entry's index in the filtered warehouse list.
                        this.warehouseSlotRects.add(new WarehouseSlotRect(x, y, 16, 16, index));
                        this.hoverTips.add(new HoverTipRect(x, y, 16, 16, List.of(stack.m_41786_(), tr("warehouse.click_withdraw"))));
                    }
                } else {
                    // Slots past the stored entries are hatched. Every slot of the page is drawn,
                    // filled or not.
                    this.diagonalLine(gfx, x + 2, y + 2, x + 13, y + 13, 0x887A6041);
                }
            }
        }

        this.panel(gfx, 249, CONTENT_TOP + 20, 101, 106, tr("warehouse.status_title"));
        this.drawCenteredFitted(gfx, tr("warehouse.summary", this.warehouse.size(), this.warehouseCapacity),
                249 + 50, CONTENT_TOP + 40, 82, INK, true);
        this.drawCenteredFitted(gfx, tr("warehouse.page", this.warehousePage + 1, pages),
                249 + 50, CONTENT_TOP + 53, 82, MUTED, false);
        if (masterAccess) {
            this.drawWrapped(gfx, tr("warehouse.master_body"), 262, CONTENT_TOP + 72, 80, INK_SOFT, 4);
            this.button(gfx, 36, CONTENT_TOP + 140, 62, 13, tr("warehouse.deposit_held"), true, mx, my,
                    new ActionRect(36, CONTENT_TOP + 140, 62, 13, ActionKind.WAREHOUSE_DEPOSIT, null));
            this.button(gfx, 108, CONTENT_TOP + 140, 48, 13, tr("warehouse.sort"), true, mx, my,
                    new ActionRect(108, CONTENT_TOP + 140, 48, 13, ActionKind.WAREHOUSE_SORT, null));
        } else {
            this.button(gfx, 281, CONTENT_TOP + 66, 40, 18, tr("warehouse.master_only"), false, mx, my, null);
            this.drawWrapped(gfx, tr("warehouse.lock_body"), 262, CONTENT_TOP + 90, 80, INK_SOFT, 3);
            this.button(gfx, 36, CONTENT_TOP + 140, 48, 13, tr("warehouse.deposit"), false, mx, my, null);
            this.button(gfx, 94, CONTENT_TOP + 140, 48, 13, tr("warehouse.withdraw"), false, mx, my, null);
            this.button(gfx, 152, CONTENT_TOP + 140, 48, 13, tr("warehouse.sort"), false, mx, my, null);
        }
        // Prev and next are disabled with no action at the first and last pages.
        this.button(gfx, 279, CONTENT_TOP + 140, 30, 13, tr("warehouse.prev"), this.warehousePage > 0, mx, my,
                this.warehousePage > 0 ? new ActionRect(279, CONTENT_TOP + 140, 30, 13, ActionKind.WAREHOUSE_PREV, null) : null);
        this.button(gfx, 314, CONTENT_TOP + 140, 30, 13, tr("warehouse.next"), this.warehousePage < pages - 1, mx, my,
                this.warehousePage < pages - 1 ? new ActionRect(314, CONTENT_TOP + 140, 30, 13, ActionKind.WAREHOUSE_NEXT, null) : null);
    }

    /**
     * Turns filtered events into day headers and event rows, clips them to an 84 px view and
     * scrolls by pixels. Headers take 15 px and events 31 px. Two days with 3 and 2 events give 2
     * * 15 + 5 * 31 = 185 px and a scroll range of 101.
     */
    private void renderEvents(GuiGraphics gfx, int mx, int my) {
        this.panel(gfx, 18, CONTENT_TOP, 342, 155, tr("events.title"));
        this.renderEventFilters(gfx, mx, my);
        List<EventRow> visibleEvents = this.filteredEvents();
        List<EventRenderRow> renderRows = eventRenderRows(visibleEvents);
        int listX = 31;
        int listY = CONTENT_TOP + 51;
        int listW = 309;
        int listH = 84;
        // An empty list uses a fixed 54 px placeholder, shorter than the view, so there is no
        // scroll range.
        int contentH = Math.max(listH, renderRows.isEmpty() ? 54 : eventRowsContentHeight(renderRows));
        this.eventScroll = clamp(this.eventScroll, 0, Math.max(0, contentH - listH));
        this.enableScissor(gfx, listX, listY, listW, listH);
        try {
            if (renderRows.isEmpty()) {
                this.placeholderBox(gfx, listX, listY + 15, listW, 54, tr("events.empty_title"), tr("events.empty_body"), 152);
            } else {
                // y walks the rows from the scrolled top. Rows outside the view still advance y by
                // their height, so later rows keep their place.
                int y = listY - this.eventScroll;
                for (EventRenderRow row : renderRows) {
                    if (row.header) {
                        if (y + 13 >= listY && y <= listY + listH) {
                            this.drawFitted(gfx, tr("events.day_header", row.day), listX + 4, y + 2, 92, MUTED);
                            this.line(gfx, listX + 64, y + 8, listX + listW - 12, y + 8, LINE);
                        }
                        y += 15;
                        continue;
                    }
                    EventRow event = row.event;
                    if (y + 27 < listY || y > listY + listH) {
                        y += 31;
                        continue;
                    }
                    int color = this.eventColor(event);
                    // Retrospective events use lighter text and time colours.
                    int textColor = event.retrospective ? 0xFF887D70 : INK;
                    this.blit9(gfx, CARD_FRAME, listX + 8, y, listW - 18, 27, 4);
                    gfx.m_280509_(listX + 8, y, listX + 11, y + 27, color);
                    this.drawFitted(gfx, this.eventTime(event), listX + 17, y + 4, 58, event.retrospective ? 0xFF9A9084 : MUTED);
                    this.drawFitted(gfx, this.eventDescription(event), listX + 77, y + 4, listW - 104, textColor);
                    this.drawFitted(gfx, this.eventBadge(event), listX + 17, y + 16, 66, color);
                    y += 31;
                }
            }
        } finally {
            gfx.m_280618_();
        }
        this.drawScrollBar(gfx, ScrollKind.EVENTS, listX + listW + 7, listY, listH, contentH, listH, this.eventScroll);
    }

    /**
     * Two rows of filter buttons. Clicking one sets the filter and resets the event scroll.
     */
    private void renderEventFilters(GuiGraphics gfx, int mx, int my) {
        this.eventFilterButton(gfx, 31, CONTENT_TOP + 18, 27, 13, tr("events.filter.all"), this.eventFilter == EventFilter.ALL, mx, my, EventFilter.ALL);
        this.eventFilterButton(gfx, 61, CONTENT_TOP + 18, 38, 13, tr("events.filter.breakthrough"), this.eventFilter == EventFilter.BREAKTHROUGH, mx, my, EventFilter.BREAKTHROUGH);
        this.eventFilterButton(gfx, 102, CONTENT_TOP + 18, 30, 13, tr("events.filter.death"), this.eventFilter == EventFilter.DEATH, mx, my, EventFilter.DEATH);
        this.eventFilterButton(gfx, 135, CONTENT_TOP + 18, 32, 13, tr("events.filter.succession"), this.eventFilter == EventFilter.SUCCESSION, mx, my, EventFilter.SUCCESSION);
        this.eventFilterButton(gfx, 170, CONTENT_TOP + 18, 69, 13, tr("events.filter.interaction"), this.eventFilter == EventFilter.INTERACTION, mx, my, EventFilter.INTERACTION);
        this.eventFilterButton(gfx, 31, CONTENT_TOP + 33, 30, 13, tr("events.filter.join"), this.eventFilter == EventFilter.JOIN, mx, my, EventFilter.JOIN);
        this.eventFilterButton(gfx, 64, CONTENT_TOP + 33, 30, 13, tr("events.filter.task"), this.eventFilter == EventFilter.TASK, mx, my, EventFilter.TASK);
        this.eventFilterButton(gfx, 97, CONTENT_TOP + 33, 34, 13, tr("events.filter.warehouse"), this.eventFilter == EventFilter.WAREHOUSE, mx, my, EventFilter.WAREHOUSE);
        this.eventFilterButton(gfx, 134, CONTENT_TOP + 33, 58, 13, tr("events.filter.expedition_recruitment"), this.eventFilter == EventFilter.EXPEDITION_RECRUITMENT, mx, my, EventFilter.EXPEDITION_RECRUITMENT);
        this.eventFilterButton(gfx, 195, CONTENT_TOP + 33, 44, 13, tr("events.filter.department"), this.eventFilter == EventFilter.DEPARTMENT, mx, my, EventFilter.DEPARTMENT);
        this.eventFilterButton(gfx, 242, CONTENT_TOP + 33, 43, 13, tr("events.filter.defense"), this.eventFilter == EventFilter.DEFENSE, mx, my, EventFilter.DEFENSE);
    }

    /**
     * Left clicks only; other buttons go to the base class. The order of checks is the priority:
     * dashboard page, an open dialog (which takes every click), tabs, scroll bars, filters,
     * warehouse slots, actions, member cards, and finally the base class for widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        // Dashboard pages convert the click into the dashboard's 640x386 space and return whatever
        // the view reports.
        if (this.dashboardPage()) return this.dashboardView.click(this.dashboardX((int) mouseX), this.dashboardY((int) mouseY));
        // Rectangles were recorded in design units, so the mouse is converted through the viewport
        // of the last frame.
        double lx = this.lastViewport.toLocalX((int) mouseX);
        double ly = this.lastViewport.toLocalY((int) mouseY);
        if (this.leaveConfirmOpen) {
            if (contains(LEAVE_CANCEL_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, lx, ly)) {
                this.leaveConfirmOpen = false;
                return true;
            }
            // Confirm marks the request pending before sending, which disables the leave button
            // until a new screen arrives.
            if (contains(LEAVE_CONFIRM_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, lx, ly)) {
                this.leaveConfirmOpen = false;
                this.leaveRequestPending = true;
                ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(this.sectId));
                return true;
            }
            // Clicks elsewhere are consumed, so nothing behind the dialog reacts.
            return true;
        }
        if (this.deceasedConfirmOpen) {
            if (contains(LEAVE_CANCEL_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, lx, ly)) {
                this.deceasedConfirmOpen = false;
                this.pendingDeceasedRemoval = null;
                return true;
            }
            // Confirm needs a pending row, and its id must parse as a UUID. For a row keyed by
            // role and name the parse fails, nothing is sent and the dialog just closes.
            if (contains(LEAVE_CONFIRM_X, LEAVE_MODAL_BUTTON_Y, LEAVE_MODAL_BUTTON_W, LEAVE_MODAL_BUTTON_H, lx, ly)
                    && this.pendingDeceasedRemoval != null) {
                try {
                    ModNetwork.CHANNEL.sendToServer(new RemoveDeceasedCardPacket(
                            this.sectId, UUID.fromString(this.pendingDeceasedRemoval.id)));
                } catch (IllegalArgumentException ignored) {
                }
                this.deceasedConfirmOpen = false;
                this.pendingDeceasedRemoval = null;
                return true;
            }
            return true;
        }
        if (this.memorialOpen) {
            // Only the close glyph reacts. Its box matches where renderMemorialRoster draws it: x
            // 317, y 42, 14 px square.
            if (contains(DESIGN_W - 38 - 25, 42, 14, 14, lx, ly)) this.memorialOpen = false;
            return true;
        }

        for (TabRect rect : this.tabRects) {
            if (rect.contains(lx, ly)) {
                this.tab = rect.tab;
                // Switching tabs ends any scroll drag.
                this.draggingScroll = false;
                return true;
            }
        }
        // Scroll bars are checked before filters and actions, and only for the tab whose list is
        // showing.
        if (this.tab == Tab.MEMBERS && this.startScroll(lx, ly, ScrollKind.MEMBERS)) return true;
        if (this.tab == Tab.TASKS && this.startScroll(lx, ly, ScrollKind.TASKS)) return true;
        if (this.tab == Tab.EVENTS && this.startScroll(lx, ly, ScrollKind.EVENTS)) return true;
        if (this.tab == Tab.TASKS) {
            for (TaskFilterRect rect : this.taskFilterRects) {
                if (rect.contains(lx, ly)) {
                    this.taskFilter = rect.filter;
                    // A new filter starts at the top and clears the task selection.
                    this.taskScroll = 0;
                    this.selectedTaskId = null;
                    return true;
                }
            }
        }
        if (this.tab == Tab.EVENTS) {
            for (EventFilterRect rect : this.eventFilterRects) {
                if (rect.contains(lx, ly)) {
                    this.eventFilter = rect.filter;
                    this.eventScroll = 0;
                    return true;
                }
            }
        }
        // The manager check is repeated here. Action code 1 sends the slot's index in the filtered
        // list for withdrawal.
        if (this.tab == Tab.WAREHOUSE && this.canManageWarehouse()) {
            for (WarehouseSlotRect rect : this.warehouseSlotRects) {
                if (rect.contains(lx, ly)) {
                    ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(this.sectId, 1, rect.slotIndex));
                    return true;
                }
            }
        }
        // The first action rectangle that contains the point wins, in the order the rectangles
        // were recorded.
        for (ActionRect rect : this.actionRects) {
            if (rect.contains(lx, ly)) {
                this.handleAction(rect);
                return true;
            }
        }
        for (MemberRect rect : this.memberRects) {
            if (rect.contains(lx, ly)) {
                // A member viewer clicking a deceased card opens the removal dialog. Anyone else
                // clicking any card just selects it.
                if (rect.member.deceased && this.viewerMember) {
                    this.pendingDeceasedRemoval = rect.member;
                    this.deceasedConfirmOpen = true;
                    this.draggingScroll = false;
                } else {
                    this.selectedMemberId = rect.member.id;
                }
                return true;
            }
        }
        // Unhandled clicks go to the base class, which handles the task-board widgets.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Key code 256 closes whichever dialog is open, one per press, in the same order the dialogs
     * are drawn. Other keys, and 256 with no dialog open, go to the base class.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.leaveConfirmOpen && keyCode == 256) {
            this.leaveConfirmOpen = false;
            return true;
        }
        if (this.deceasedConfirmOpen && keyCode == 256) {
            this.deceasedConfirmOpen = false;
            this.pendingDeceasedRemoval = null;
            return true;
        }
        if (this.memorialOpen && keyCode == 256) {
            this.memorialOpen = false;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * While a bar drag is active, moves the scroll so that the grabbed point of the thumb follows
     * the mouse. Only the vertical position matters.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && this.draggingScroll) {
            int ly = this.lastViewport.toLocalY((int) mouseY);
            ScrollMetrics metrics = scrollMetrics(this.dragKind);
            this.setScroll(this.dragKind, scrollFromMouseY(ly, metrics, this.scrollGrab));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the left button ends a drag and consumes the event. Other releases pass through.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingScroll) {
            this.draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * With the memorial open, the wheel moves one row per notch within 0 to size - 6. On the
     * members, tasks and events tabs it moves 16, 22 or 16 px per event, against the sign of
     * delta, and other tabs pass the event through. Only the sign counts, so a large delta moves
     * no further than a small one.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.memorialOpen) {
            this.memorialScroll = clamp(this.memorialScroll - (int) Math.signum(delta), 0, Math.max(0, this.memorial.size() - 6));
            return true;
        }
        // Picks the list for the current tab; null means the tab has no scrolling list.
        ScrollKind kind = this.tab == Tab.MEMBERS ? ScrollKind.MEMBERS : this.tab == Tab.TASKS ? ScrollKind.TASKS : this.tab == Tab.EVENTS ? ScrollKind.EVENTS : null;
        if (kind == null) return super.m_6050_(mouseX, mouseY, delta);
        int step = kind == ScrollKind.TASKS ? 22 : 16;
        this.setScroll(kind, clamp(this.currentScroll(kind) - (int) Math.signum(delta) * step, 0, this.scrollMetrics(kind).maxScroll()));
        return true;
    }

    /**
     * Starts a drag when the press lands in the bar's padded band and the list can scroll. The
     * first move is applied at once, so a press on the track away from the thumb centres the thumb
     * on the cursor.
     */
    private boolean startScroll(double lx, double ly, ScrollKind kind) {
        ScrollMetrics metrics = this.scrollMetrics(kind);
        if (metrics.maxScroll() <= 0 || lx < metrics.x - SCROLL_HIT_PAD
                || lx >= metrics.x + SCROLL_BAR_W + SCROLL_HIT_PAD
                || ly < metrics.y || ly >= metrics.y + metrics.height) return false;
        this.dragKind = kind;
        this.draggingScroll = true;
        this.scrollGrab = scrollGrabOffset(ly, metrics, this.currentScroll(kind));
        this.setScroll(kind, scrollFromMouseY(ly, metrics, this.scrollGrab));
        return true;
    }

    /**
     * Carries out one action. Server-bound kinds send a packet and leave the view as it is,
     * publish-form kinds edit the local draft, and LEAVE and MEMORIAL open dialogs.
     */
    private void handleAction(ActionRect rect) {
        switch (rect.kind) {
            case JOIN -> {
                if (this.targetEntityId >= 0) {
                    ModNetwork.CHANNEL.sendToServer(new RequestSectJoinDialoguePacket(this.targetEntityId));
                    // After sending the join request, the current screen is cleared, so the ledger
                    // closes.
                    Minecraft.m_91087_().m_91152_(null);
                }
            }
            case IMMUNITY -> this.toggleImmunity();
            case TASK_ACCEPT -> {
                TaskRow task = this.taskById(rect.taskId);
                if (task != null && rect.taskId != null) {
                    // Issuer-bound tasks are addressed to the entity the ledger was opened on, and
                    // without one nothing is sent. Other tasks send -1 as the issuer.
                    int issuerId = task.requiresIssuer ? this.targetEntityId : -1;
                    if (issuerId >= 0 || !task.requiresIssuer) {
                        ModNetwork.CHANNEL.sendToServer(new SectTaskActionPacket(issuerId, rect.taskId, false));
                    }
                }
            }
            case TASK_TURN_IN -> {
                TaskRow task = this.taskById(rect.taskId);
                if (task != null && rect.taskId != null) {
                    int issuerId = task.requiresIssuer ? this.targetEntityId : -1;
                    if (issuerId >= 0 || !task.requiresIssuer) {
                        ModNetwork.CHANNEL.sendToServer(new SectTaskActionPacket(issuerId, rect.taskId, true));
                    }
                }
            }
            // Cancel and track need a task id; a null id sends nothing.
            case TASK_CANCEL -> { if (rect.taskId != null) ModNetwork.CHANNEL.sendToServer(SectPlayerTaskPacket.cancel(this.sectId, rect.taskId)); }
            case TASK_TRACK -> { if (rect.taskId != null) ModNetwork.CHANNEL.sendToServer(new TrackSectTaskIssuerPacket(rect.taskId)); }
            case TASK_POST -> this.postTask();
            case PUBLISH_NEED_PREV -> this.publishNeedIndex = this.wrapPublishIndex(this.publishNeedIndex - 1);
            case PUBLISH_NEED_NEXT -> this.publishNeedIndex = this.wrapPublishIndex(this.publishNeedIndex + 1);
            case PUBLISH_NEED_SLOT -> {
                if (rect.taskId != null) {
                    try {
                        // A parse failure keeps the current index, wrapped again.
                        this.publishNeedIndex = this.wrapPublishIndex(Integer.parseInt(rect.taskId));
                    } catch (NumberFormatException ignored) {
                        this.publishNeedIndex = this.wrapPublishIndex(this.publishNeedIndex);
                    }
                }
            }
            case PUBLISH_COUNT_MINUS -> this.publishCount = Math.max(1, this.publishCount - 1);
            case PUBLISH_COUNT_PLUS -> this.publishCount = Math.min(256, this.publishCount + 1);
            case PUBLISH_REWARD_SLOT -> {
                if (rect.taskId != null) {
                    try {
                        this.publishRewardSlot = Integer.parseInt(rect.taskId);
                        // Picking a new reward slot resets the reward count to one.
                        this.publishRewardCount = 1;
                    } catch (NumberFormatException ignored) {
                        this.publishRewardSlot = -1;
                    }
                }
            }
            case PUBLISH_REWARD_PAGE_PREV -> this.publishRewardOffset = Math.max(0, this.publishRewardOffset - 1);
            // Not bounded here; renderPublishRewardSlots clamps it on the next frame.
            case PUBLISH_REWARD_PAGE_NEXT -> this.publishRewardOffset++;
            case PUBLISH_REWARD_MINUS -> this.publishRewardCount = Math.max(1, this.publishRewardCount - 1);
            case PUBLISH_REWARD_PLUS -> {
                ItemStack reward = this.inventoryStack(this.publishRewardSlot);
                // Plus is capped at the size of the stack in the slot. An empty slot leaves the
                // count unchanged.
                if (!reward.m_41619_()) this.publishRewardCount = Math.min(reward.m_41613_(), this.publishRewardCount + 1);
            }
            // Duration cycles 1, 3, 7, then back to 1. Any other value goes to 1.
            case PUBLISH_DURATION -> this.publishDurationDays = this.publishDurationDays == 1 ? 3 : this.publishDurationDays == 3 ? 7 : 1;
            // Warehouse action codes sent here are 0 for deposit and 2 for sort, with -1 as the
            // slot. Slot clicks send code 1 from the click handler.
            case WAREHOUSE_DEPOSIT -> ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(this.sectId, 0, -1));
            case WAREHOUSE_SORT -> ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(this.sectId, 2, -1));
            case WAREHOUSE_PREV -> this.warehousePage = Math.max(0, this.warehousePage - 1);
            // Next stops at the last page even if the button's own check were bypassed.
            case WAREHOUSE_NEXT -> this.warehousePage = Math.min(this.warehousePages() - 1, this.warehousePage + 1);
            case LEAVE -> {
                // Repeats the button's checks, because overviewAction can reach this without any
                // drawn button.
                if (this.viewerMember && this.viewerRole != SectRole.MASTER && !this.leaveRequestPending) {
                    this.leaveConfirmOpen = true;
                    this.draggingScroll = false;
                }
            }
            case MEMORIAL -> {
                this.memorialOpen = true;
                this.memorialScroll = 0;
                this.draggingScroll = false;
            }
        }
    }

    /**
     * Linear search of the sorted task list. Returns null for a null id or for an id that no task
     * has.
     */
    @Nullable
    private TaskRow taskById(String taskId) {
        if (taskId == null) return null;
        for (TaskRow task : this.tasks) {
            if (task.id.equals(taskId)) return task;
        }
        return null;
    }

    /**
     * Sends the publish request: item registry id, requested count, reward inventory slot, reward
     * count (already clamped to the stack) and duration. Nothing is sent for air, an unregistered
     * item or an empty reward slot, and the draft stays as it was after sending.
     */
    private void postTask() {
        Item item = this.selectedPublishItem();
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        ItemStack reward = this.selectedRewardStack();
        if (itemId == null || item == Items.f_41852_ || reward.m_41619_()) return;
        ModNetwork.CHANNEL.sendToServer(SectPlayerTaskPacket.post(
                this.sectId, itemId.toString(), this.publishCount, this.publishRewardSlot,
                reward.m_41613_(), this.publishDurationDays
        ));
    }

    /**
     * Sends the inverted flag with the target entity, then flips the local value at once, so the
     * button label changes before any reply.
     */
    private void toggleImmunity() {
        ModNetwork.CHANNEL.sendToServer(new SetSectFriendlyFirePacket(!this.sameSectImmunity, this.targetEntityId));
        this.sameSectImmunity = !this.sameSectImmunity;
    }

    /**
     * Framed box with a bold title trimmed to the inner width and a rule 18 px down. Content is
     * placed below that rule by the callers.
     */
    private void panel(GuiGraphics gfx, int x, int y, int w, int h, Component title) {
        this.blit9(gfx, INK_FRAME, x, y, w, h, 5);
        this.drawFitted(gfx, title.m_6881_().m_130940_(ChatFormatting.BOLD), x + 6, y + 6, w - 12, INK);
        this.line(gfx, x + 5, y + 18, x + w - 5, y + 18, LINE_LIGHT);
    }

    /**
     * Draws a nine-slice button, where hover counts only when enabled. The action rectangle is
     * recorded only for an enabled button with an action, so a disabled button can never be
     * clicked.
     */
    private void button(GuiGraphics gfx, int x, int y, int w, int h, Component label, boolean enabled, int mx, int my, @Nullable ActionRect action) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        this.blit9(gfx, enabled ? hover ? BUTTON_HOVER : BUTTON_NORMAL : BUTTON_DISABLED, x, y, w, h, 4);
        // The label is centred vertically for a 9 px line and kept at least 2 px from the top, so
        // a 15 px button puts it at y + 3.
        this.drawCenteredFitted(gfx, label.m_6881_().m_130940_(ChatFormatting.BOLD), x + w / 2, y + Math.max(2, (h - 9) / 2), w - 6, enabled ? INK : MUTED, true);
        if (enabled && action != null) this.actionRects.add(action);
    }

    /**
     * Same contract as button, drawn with flat fills in cinnabar tones instead of atlas parts.
     */
    private void dangerButton(GuiGraphics gfx, int x, int y, int w, int h, Component label, boolean enabled, int mx, int my, @Nullable ActionRect action) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        int fill = !enabled ? 0xFFE0D7C5 : hover ? 0xFFE9B7AB : 0xFFF2D4CB;
        int border = enabled ? CINNABAR : DISABLED;
        gfx.m_280509_(x, y, x + w, y + h, border);
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        if (enabled) this.line(gfx, x + 3, y + 2, x + w - 3, y + 2, hover ? 0xFFFFD8D0 : 0xFFF4B7AA);
        this.drawCenteredFitted(gfx, label.m_6881_().m_130940_(ChatFormatting.BOLD), x + w / 2, y + Math.max(2, (h - 9) / 2),
                w - 6, enabled ? CINNABAR : MUTED, true);
        if (enabled && action != null) this.actionRects.add(action);
    }

    /**
     * Half-open test: the right and bottom edges count as outside.
     */
    private static boolean contains(int x, int y, int w, int h, double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Filter buttons are always clickable. Active ones are drawn with the hover style and get a
     * gold rule.
     */
    private void taskFilterButton(GuiGraphics gfx, int x, int y, int w, int h, Component label, boolean active, int mx, int my, TaskFilter filter) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        this.blit9(gfx, active || hover ? BUTTON_HOVER : BUTTON_NORMAL, x, y, w, h, 4);
        if (active) this.line(gfx, x + 4, y + 2, x + w - 4, y + 2, GOLD_LIGHT);
        this.drawCenteredFitted(gfx, label.m_6881_().m_130940_(ChatFormatting.BOLD), x + w / 2, y + Math.max(2, (h - 9) / 2), w - 6, INK, true);
        this.taskFilterRects.add(new TaskFilterRect(x, y, w, h, filter));
    }

    private void eventFilterButton(GuiGraphics gfx, int x, int y, int w, int h, Component label, boolean active, int mx, int my, EventFilter filter) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        this.blit9(gfx, active || hover ? BUTTON_HOVER : BUTTON_NORMAL, x, y, w, h, 4);
        if (active) this.line(gfx, x + 4, y + 2, x + w - 4, y + 2, GOLD_LIGHT);
        this.drawCenteredFitted(gfx, label.m_6881_().m_130940_(ChatFormatting.BOLD), x + w / 2, y + Math.max(2, (h - 9) / 2), w - 6, INK, true);
        this.eventFilterRects.add(new EventFilterRect(x, y, w, h, filter));
    }

    /**
     * Hatched, disabled filter look: diagonal strokes every 5 px across the box, a paper label
     * area leaving 12 px at the right for a coming-soon mark drawn at 0.55 scale, and a tooltip
     * only while hovered. It records no filter rectangle.
     */
    private void disabledTaskFilterButton(GuiGraphics gfx, int x, int y, int w, int h, Component label, int mx, int my) {
        this.blit9(gfx, BUTTON_DISABLED, x, y, w, h, 4);
        for (int sx = x - h; sx < x + w + h; sx += 5) {
            this.diagonalLine(gfx, sx, y + h - 2, sx + h, y + 2, PLACEHOLDER_LINE);
        }
        gfx.m_280509_(x + 3, y + 3, x + w - 12, y + h - 3, PAPER_LIGHT);
        this.drawFitted(gfx, label.m_6881_().m_130940_(ChatFormatting.BOLD), x + 5, y + 3, Math.max(8, w - 18), MUTED);
        this.drawScaledRightFitted(gfx, tr("feature.soon"), x + w - 3, y + h - 7, 24, MUTED, 0.55F);
        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            this.hoverTips.add(new HoverTipRect(x, y, w, h, List.of(tr("tasks.filter.tier_soon_tooltip"))));
        }
    }

    /**
     * Small nine-slice label in one of the chip colours, with white text centred and trimmed to w
     * - 4.
     */
    private void chip(GuiGraphics gfx, int x, int y, int w, int h, Component label, int[] part) {
        this.blit9(gfx, part, x, y, w, h, 3);
        this.drawCenteredFitted(gfx, label, x + w / 2, y + Math.max(2, (h - 9) / 2), w - 4, 0xFFFFFFFF, false);
    }

    /**
     * Placeholder frame with a light text area whose width is the given text width, at least 24
     * and at most w - 8. With a label, the label sits at the top and the bold value at the bottom;
     * without one, the value is centred vertically. The coming-soon mark is always drawn in the
     * corner.
     */
    private void placeholderBox(GuiGraphics gfx, int x, int y, int w, int h, Component value, @Nullable Component label, int textSafeW) {
        this.blit9(gfx, PLACEHOLDER, x, y, w, h, 4);
        int safeW = Math.min(w - 8, Math.max(24, textSafeW));
        gfx.m_280509_(x + 3, y + 3, x + 3 + safeW, y + h - 3, PAPER_LIGHT);
        if (label != null) {
            this.drawFitted(gfx, label, x + 6, y + 5, safeW - 4, MUTED);
            this.drawFitted(gfx, value.m_6881_().m_130940_(ChatFormatting.BOLD), x + 6, y + h - 13, safeW - 4, INK);
        } else {
            this.drawFitted(gfx, value, x + 6, y + Math.max(4, (h - 9) / 2), safeW - 4, INK_SOFT);
        }
        this.drawSoon(gfx, x + w - 18, y + h - 9);
    }

    private void drawSoon(GuiGraphics gfx, int x, int y) {
        this.drawFitted(gfx, tr("feature.soon"), x, y, 18, MUTED);
    }

    /**
     * Three circles, a dark rim, a red disc and a faint ring 3 px inside, then the text centred
     * just above the middle.
     */
    private void drawSeal(GuiGraphics gfx, int cx, int cy, int r, Component text) {
        fillCircle(gfx, cx, cy, r + 2, INK);
        fillCircle(gfx, cx, cy, r + 1, CINNABAR);
        fillCircleOutline(gfx, cx, cy, r - 3, 0x55FFFFFF);
        this.drawCenteredFitted(gfx, text.m_6881_().m_130940_(ChatFormatting.BOLD), cx, cy - 7, r * 2 - 5, 0xFFFFFFFF, true);
    }

    /**
     * Draws nothing when the content fits. The hover tip covers the same padded band in which
     * startScroll accepts a press.
     */
    private void drawScrollBar(GuiGraphics gfx, ScrollKind kind, int x, int y, int h, int total, int visible, int offset) {
        if (total <= visible) return;
        this.blit9(gfx, SCROLL_TRACK, x, y, SCROLL_BAR_W, h, 2);
        ScrollMetrics metrics = new ScrollMetrics(x, y, h, total, visible);
        int thumbH = scrollThumbHeight(metrics);
        int thumbY = scrollThumbY(metrics, offset);
        this.blit9(gfx, SCROLL_THUMB, x, thumbY, SCROLL_BAR_W, thumbH, 2);
        this.hoverTips.add(new HoverTipRect(x - SCROLL_HIT_PAD, y, SCROLL_BAR_W + SCROLL_HIT_PAD * 2, h, List.of(tr("scrollbar"))));
    }

    /**
     * Draws an atlas region at its requested size; the region is scaled to fill w by h.
     */
    private void blit(GuiGraphics gfx, int[] part, int x, int y, int w, int h) {
        gfx.m_280411_(ATLAS, x, y, w, h, part[0], part[1], part[2], part[3], ATLAS_W, ATLAS_H);
    }

    // Nine-slice: corners keep their size, edges and centre stretch to fill the target rectangle.
    private void blit9(GuiGraphics gfx, int[] part, int x, int y, int w, int h, int edge) {
        // Empty targets draw nothing.
        if (w <= 0 || h <= 0) return;
        // The edge is clamped to the range 1 to min(w, h) / 2, so opposite borders never overlap:
        // an 11 px chip keeps edge 3, and a 5x5 box drops edge 6 to 2. The same edge is cut from
        // the atlas region.
        edge = Math.max(1, Math.min(edge, Math.min(w, h) / 2));
        int u = part[0];
        int v = part[1];
        int sw = part[2];
        int sh = part[3];
        // Nine draws: the corners at natural size, the top and bottom edges stretched in width,
        // the sides stretched in height, and the centre stretched both ways.
        this.blit(gfx, u, v, edge, edge, x, y, edge, edge);
        this.blit(gfx, u + edge, v, sw - edge * 2, edge, x + edge, y, w - edge * 2, edge);
        this.blit(gfx, u + sw - edge, v, edge, edge, x + w - edge, y, edge, edge);
        this.blit(gfx, u, v + edge, edge, sh - edge * 2, x, y + edge, edge, h - edge * 2);
        this.blit(gfx, u + edge, v + edge, sw - edge * 2, sh - edge * 2, x + edge, y + edge, w - edge * 2, h - edge * 2);
        this.blit(gfx, u + sw - edge, v + edge, edge, sh - edge * 2, x + w - edge, y + edge, edge, h - edge * 2);
        this.blit(gfx, u, v + sh - edge, edge, edge, x, y + h - edge, edge, edge);
        this.blit(gfx, u + edge, v + sh - edge, sw - edge * 2, edge, x + edge, y + h - edge, w - edge * 2, edge);
        this.blit(gfx, u + sw - edge, v + sh - edge, edge, edge, x + w - edge, y + h - edge, edge, edge);
    }

    /**
     * Skips pieces of zero or negative size, such as the centre when w is exactly twice the edge.
     */
    private void blit(GuiGraphics gfx, int u, int v, int sw, int sh, int x, int y, int w, int h) {
        if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0) return;
        gfx.m_280411_(ATLAS, x, y, w, h, u, v, sw, sh, ATLAS_W, ATLAS_H);
    }

    /**
     * Only axis-aligned lines: equal x draws a vertical line, and anything else draws a horizontal
     * one at y1 with y2 ignored. Both ends are included, hence the + 1.
     */
    private void line(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2) gfx.m_280509_(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
        else gfx.m_280509_(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
    }

    /**
     * Plots max(|dx|, |dy|) + 1 single pixels by rounding along the line, so from (2, 2) to (14,
     * 14) that is 13 pixels.
     */
    private void diagonalLine(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            gfx.m_280509_(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (i / (float) steps));
            int y = y1 + Math.round((y2 - y1) * (i / (float) steps));
            gfx.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Fills one row per dy with a half-width of round(sqrt(r² - dy²)). For r = 22 the centre row
     * is 45 px wide and the top and bottom rows are 1 px.
     */
    private void fillCircle(GuiGraphics gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int dx = (int) Math.round(Math.sqrt((double) r * r - dy * dy));
            gfx.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /**
     * Plots only the two end pixels of each row, so the steep parts near the top and bottom show
     * gaps.
     */
    private void fillCircleOutline(GuiGraphics gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int dx = (int) Math.round(Math.sqrt((double) r * r - dy * dy));
            gfx.m_280509_(cx - dx, cy + dy, cx - dx + 1, cy + dy + 1, color);
            gfx.m_280509_(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /**
     * Centred text with the base drawing call's own settings, with no trimming to a width.
     */
    private void drawCentered(GuiGraphics gfx, Component text, int x, int y, int color) {
        gfx.m_280653_(this.f_96547_, text, x, y, color);
    }

    /**
     * Left-aligned, with no shadow, trimmed by fit.
     */
    private void drawFitted(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int color) {
        gfx.m_280614_(this.f_96547_, this.fit(text, maxWidth), x, y, color, false);
    }

    /**
     * Measures the trimmed text so that its right end lands on rightX.
     */
    private void drawRightFitted(GuiGraphics gfx, Component text, int rightX, int y, int maxWidth, int color) {
        Component draw = this.fit(text, maxWidth);
        gfx.m_280614_(this.f_96547_, draw, rightX - this.f_96547_.m_92852_(draw), y, color, false);
    }

    /**
     * Draws at a reduced scale by dividing the target position and width by the scale. At 0.55, a
     * 24 px width allows about 44 px of unscaled text. A non-positive scale draws nothing.
     */
    private void drawScaledRightFitted(GuiGraphics gfx, Component text, int rightX, int y,
                                       int maxWidth, int color, float scale) {
        if (scale <= 0.0F) return;
        Component draw = this.fit(text, Math.round(maxWidth / scale));
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        int sx = Math.round(rightX / scale);
        int sy = Math.round(y / scale);
        gfx.m_280614_(this.f_96547_, draw, sx - this.f_96547_.m_92852_(draw), sy, color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Bold is applied before trimming, so the width used for trimming and centring is the bold
     * width.
     */
    private void drawCenteredFitted(GuiGraphics gfx, Component text, int centerX, int y, int maxWidth, int color, boolean bold) {
        Component draw = this.fit(bold ? text.m_6881_().m_130940_(ChatFormatting.BOLD) : text, maxWidth);
        gfx.m_280614_(this.f_96547_, draw, centerX - this.f_96547_.m_92852_(draw) / 2, y, color, false);
    }

    /**
     * Returns the text unchanged when it fits or when maxWidth is not positive. Otherwise it
     * rebuilds the text as a literal string cut by the font to maxWidth, keeping only the outer
     * style, so nested styles are lost.
     */
    private Component fit(Component text, int maxWidth) {
        if (maxWidth <= 0 || this.f_96547_.m_92852_(text) <= maxWidth) return text;
        String value = text.getString();
        return Component.m_237113_(this.f_96547_.m_92834_(value, maxWidth)).m_130948_(text.m_7383_());
    }

    private int drawWrapped(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int color, int maxLines) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, maxWidth);
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            gfx.m_280649_(this.f_96547_, lines.get(i), x, y + i * 10, color, false);
        }
        return y + count * 10;
    }

    /**
     * Scissor rectangles are not transformed by the pose, so design coordinates are converted to
     * screen pixels through the viewport by hand. At scale 0.967 with left 30, design x 24 becomes
     * round(30 + 23.2) = 53.
     */
    private void enableScissor(GuiGraphics gfx, int x, int y, int w, int h) {
        gfx.m_280588_(this.toScreenX(x), this.toScreenY(y), this.toScreenX(x + w), this.toScreenY(y + h));
    }

    private int toScreenX(int designX) {
        return Math.round(this.lastViewport.left + designX * this.lastViewport.scale);
    }

    private int toScreenY(int designY) {
        return Math.round(this.lastViewport.top + designY * this.lastViewport.scale);
    }

    /**
     * Item tooltips take precedence over text tips. Within each list the first recorded rectangle
     * that contains the mouse wins, so in an overlap the element drawn earlier wins.
     */
    private void renderHoverTooltip(GuiGraphics gfx, int lmx, int lmy, int screenX, int screenY) {
        for (ItemHoverRect rect : this.itemHoverRects) {
            if (rect.contains(lmx, lmy) && !rect.stack.m_41619_()) {
                gfx.m_280153_(this.f_96547_, rect.stack, screenX, screenY);
                return;
            }
        }
        for (HoverTipRect rect : this.hoverTips) {
            if (rect.contains(lmx, lmy)) {
                gfx.m_280666_(this.f_96547_, rect.lines, screenX, screenY);
                return;
            }
        }
    }

    /**
     * First living master not in soul state, in member order, or the empty-master label when there
     * is none.
     */
    private String masterName() {
        MemberRow master = this.members.stream()
                .filter(member -> !member.deceased && !member.soulState && member.role == SectRole.MASTER)
                .findFirst().orElse(null);
        return master == null
                ? tr("member.empty.master").getString()
                : CultivatorNames.displayStored(master.name).getString();
    }

    /**
     * Counts members who are neither deceased nor in soul state.
     */
    private int liveMemberCount() {
        return (int) this.members.stream()
                .filter(member -> !member.deceased && !member.soulState).count();
    }

    /**
     * Only a member who is not hostile and holds the master role may deposit, withdraw or sort.
     */
    private boolean canManageWarehouse() {
        return this.viewerMember && !this.viewerEnemy && this.viewerRole == SectRole.MASTER;
    }

    /**
     * Ceiling of max(capacity, stored) / 54, at least 1. Capacity 100 gives (100 + 53) / 54 = 2
     * pages, and capacity 0 with 60 stored also gives 2.
     */
    private int warehousePages() {
        return Math.max(1, (Math.max(this.warehouseCapacity, this.warehouse.size()) + 53) / 54);
    }

    /**
     * Builds the department list in snapshot order, without blank or duplicate ids (the first
     * wins), and puts headquarters at index 0. When the server sends no headquarters row, one is
     * made with no chief, status day_cultivation and a count of the members who fall back to it.
     */
    private List<DepartmentRow> visibleDepartments() {
        List<DepartmentRow> result = new ArrayList<>();
        DepartmentRow headquarters = null;
        for (DepartmentRow department : this.departments) {
            if (department == null || department.departmentId == null
                    || department.departmentId.isBlank()) {
                continue;
            }
            if (HEADQUARTERS_DEPARTMENT.equals(department.departmentId)) {
                if (headquarters == null) headquarters = department;
                continue;
            }
            if (!containsDepartment(result, department.departmentId)) {
                result.add(department);
            }
        }
        if (headquarters == null) {
            // Counted against the list without headquarters, so members of unknown departments are
            // included.
            int headquartersMembers = 0;
            for (MemberRow member : this.members) {
                if (memberDepartmentFallsBackToHeadquarters(member, result)) {
                    headquartersMembers++;
                }
            }
            headquarters = new DepartmentRow(
                    HEADQUARTERS_DEPARTMENT, "", headquartersMembers, "", "",
                    SectRole.NONE, "day_cultivation", 0, 0, ItemStack.f_41583_);
        }
        result.add(0, headquarters);
        return result;
    }

    /**
     * Null or blank inputs never match; otherwise it scans for an exact id match.
     */
    private static boolean containsDepartment(List<DepartmentRow> departments, String departmentId) {
        if (departments == null || departmentId == null || departmentId.isBlank()) return false;
        for (DepartmentRow department : departments) {
            if (department != null && departmentId.equals(department.departmentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a null member, a blank or headquarters department, or a department id not among the
     * visible ones.
     */
    private static boolean memberDepartmentFallsBackToHeadquarters(
            MemberRow member, List<DepartmentRow> visible) {
        if (member == null || member.departmentId == null || member.departmentId.isBlank()
                || HEADQUARTERS_DEPARTMENT.equals(member.departmentId)) {
            return true;
        }
        return !containsDepartment(visible, member.departmentId);
    }

    /**
     * Headquarters collects every fallback member. Other departments take members whose id is
     * exactly equal. The member order, role rank then name, is kept.
     */
    private List<MemberRow> membersForDepartment(String departmentId, List<DepartmentRow> visible) {
        List<MemberRow> result = new ArrayList<>();
        boolean headquarters = departmentId == null || departmentId.isBlank()
                || HEADQUARTERS_DEPARTMENT.equals(departmentId);
        for (MemberRow member : this.members) {
            boolean matches = headquarters
                    ? memberDepartmentFallsBackToHeadquarters(member, visible)
                    : departmentId.equals(member.departmentId);
            if (matches) result.add(member);
        }
        return result;
    }

    /**
     * Finds the chief among the department's members: first by id, then by name with a matching
     * role (NONE matches any role), then, for headquarters, the first master, ancestor, grand
     * elder or elder in that order, and otherwise the first elder. Returns null when the list is
     * empty or nobody qualifies.
     */
    private MemberRow departmentChief(DepartmentRow department, List<MemberRow> departmentMembers) {
        if (department == null || departmentMembers == null || departmentMembers.isEmpty()) return null;
        if (department.chiefId != null && !department.chiefId.isBlank()) {
            for (MemberRow member : departmentMembers) {
                if (department.chiefId.equals(member.id)) return member;
            }
        }
        if (department.chiefName != null && !department.chiefName.isBlank()) {
            for (MemberRow member : departmentMembers) {
                if (department.chiefName.equals(member.name)
                        && (department.chiefRole == SectRole.NONE
                        || department.chiefRole == member.role)) {
                    return member;
                }
            }
        }
        if (HEADQUARTERS_DEPARTMENT.equals(department.departmentId)) {
            for (SectRole role : new SectRole[]{
                    SectRole.MASTER, SectRole.ANCESTOR, SectRole.GRAND_ELDER, SectRole.ELDER}) {
                for (MemberRow member : departmentMembers) {
                    if (member.role == role) return member;
                }
            }
            return null;
        }
        for (MemberRow member : departmentMembers) {
            if (member.role == SectRole.ELDER) return member;
        }
        return null;
    }

    /**
     * Headquarters and blank ids share one label. A department tied to a hall is named by the
     * hall; otherwise its id picks the key.
     */
    private Component departmentName(DepartmentRow department) {
        if (department == null || department.departmentId == null
                || department.departmentId.isBlank()
                || HEADQUARTERS_DEPARTMENT.equals(department.departmentId)) {
            return tr("members.department.headquarters");
        }
        if (department.hallId != null && !department.hallId.isBlank()) {
            return this.hallName(department.hallId);
        }
        return tr("members.department." + department.departmentId);
    }

    /**
     * A missing status falls back to day_cultivation, the same status a made-up headquarters row
     * carries.
     */
    private Component departmentStatus(DepartmentRow department) {
        String statusId = department == null || department.statusId == null
                || department.statusId.isBlank() ? "day_cultivation" : department.statusId;
        return tr("members.department.status." + statusId);
    }

    /**
     * Short chip form: produced today over the daily cap, or the no-output text when the cap is
     * zero.
     */
    private Component departmentOutputShort(DepartmentRow department) {
        if (department == null || department.dailyCap <= 0) {
            return tr("members.department.output_none");
        }
        return tr("members.department.output_short", department.producedToday, department.dailyCap);
    }

    /**
     * Tooltip form: the same numbers, with the output item's name added when the department has
     * one.
     */
    private Component departmentOutput(DepartmentRow department) {
        if (department == null || department.dailyCap <= 0) {
            return tr("members.department.output_none");
        }
        if (department.outputStack == null || department.outputStack.m_41619_()) {
            return tr("members.department.output_today",
                    department.producedToday, department.dailyCap);
        }
        return tr("members.department.output_today_item", department.outputStack.m_41786_(),
                department.producedToday, department.dailyCap);
    }

    /**
     * Four tooltip lines: bold name, member count, status and output.
     */
    private List<Component> departmentTooltip(DepartmentRow department) {
        return List.of(
                this.departmentName(department).m_6881_().m_130940_(ChatFormatting.BOLD),
                tr("members.department.count_short",
                        Math.max(0, department == null ? 0 : department.memberCount)),
                this.departmentStatus(department), this.departmentOutput(department));
    }

    /**
     * Header accent colour: copper for alchemy, blue-grey for refining, gold for every other
     * department.
     */
    private static int departmentAccent(String departmentId) {
        if ("alchemy".equals(departmentId)) return 0xFFC57532;
        if ("refining".equals(departmentId)) return BLUEGRAY;
        return GOLD;
    }

    /**
     * First member in sorted order with that role, or null.
     */
    private MemberRow firstByRole(SectRole role) {
        for (MemberRow row : this.members) {
            if (row.role == role) return row;
        }
        return null;
    }

    /**
     * Full realm line: pending for no realm, a numbered loose-immortal key when tribulations are
     * counted, the bare realm for mortal, true immortal, loose immortal or a blank sub-stage, and
     * otherwise the realm together with its sub-stage.
     */
    private Component memberRealmText(MemberRow member) {
        if (member.realmId.isBlank()) {
            return tr("member.realm_pending");
        }
        if ("loose_immortal".equals(member.realmId) && member.looseImmortalTribulations > 0) {
            return Component.m_237115_(
                    "realm.teldavo_cultivation.loose_immortal.level."
                            + member.looseImmortalTribulations);
        }
        Component realm = Component.m_237115_("realm.teldavo_cultivation." + member.realmId);
        if ("mortal".equals(member.realmId) || "true_immortal".equals(member.realmId) || "loose_immortal".equals(member.realmId) || member.subStageId.isBlank()) {
            return realm;
        }
        return tr("member.realm_with_stage",
                realm, Component.m_237115_("sub_stage.teldavo_cultivation." + member.subStageId));
    }

    /**
     * Names the member's hall, or gives the no-hall text when the hall id is blank.
     */
    private Component memberHallText(MemberRow member) {
        if (member.hallId == null || member.hallId.isBlank()) {
            return tr("members.hall.none");
        }
        return tr("members.hall.member", this.hallName(member.hallId));
    }

    /**
     * Builds the member hover lines in three shapes. Deceased members get death day, cause (with
     * the killer when named), former role and hall, and a removal hint. Soul-state members get a
     * status, an exclusion note, realm and hall. Living members get role and contribution, realm
     * and hall, then each optional line only when its data is present.
     */
    private List<Component> memberTooltip(MemberRow member) {
        List<Component> lines = new ArrayList<>();
        lines.add(CultivatorNames.displayStored(member.name).m_130940_(ChatFormatting.BOLD));
        if (member.deceased) {
            // Death day computed as in the memorial, never below 1.
            long day = Math.max(1L, member.deathGameTime / 24_000L + 1L);
            lines.add(tr("members.deceased.tooltip.day", day).m_6881_().m_130940_(ChatFormatting.DARK_RED));
            Component cause = tr("members.deceased.cause." + (member.deathCauseId == null || member.deathCauseId.isBlank() ? "unknown" : member.deathCauseId));
            lines.add(member.killerName == null || member.killerName.isBlank() ? tr("members.deceased.tooltip.cause", cause) : tr("members.deceased.tooltip.cause_killer", cause, member.killerName));
            lines.add(tr("members.deceased.tooltip.former_role", member.role.displayName()));
            lines.add(tr("members.deceased.tooltip.former_hall", this.memberHallText(member)));
            lines.add(tr("members.deceased.tooltip.remove_hint").m_6881_().m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        if (member.soulState) {
            lines.add(tr("members.soul.tooltip.status").m_6881_().m_130940_(ChatFormatting.BLUE));
            lines.add(tr("members.soul.tooltip.count_excluded").m_6881_().m_130940_(ChatFormatting.GRAY));
            lines.add(this.memberRealmText(member));
            lines.add(this.memberHallText(member));
            return lines;
        }
        lines.add(tr("member_meta", member.role.displayName(), member.contribution));
        lines.add(this.memberRealmText(member));
        lines.add(this.memberHallText(member));
        if (member.activityId != null && !member.activityId.isBlank()) {
            lines.add(tr("member.tooltip.activity", tr("member.activity." + member.activityId)));
        }
        // Age is rounded to whole days, so 41.6 shows as 42.
        if (member.lifespanDays > 0) {
            lines.add(tr("member.tooltip.age_lifespan",
                    Math.max(0L, Math.round(member.ageDays)), member.lifespanDays));
        }
        // Cultivation progress is rounded and kept at least 0; the maximum is rounded and kept at
        // least 1.
        if (member.cultivationMax > 0.0D) {
            lines.add(tr("member.tooltip.cultivation",
                    Math.max(0L, Math.round(member.cultivationProgress)),
                    Math.max(1L, Math.round(member.cultivationMax))));
        }
        if (member.currentNeed != null && !member.currentNeed.m_41619_()) {
            lines.add(tr("member.tooltip.need",
                    tr("tasks.stack_count", member.currentNeed.m_41786_(), member.currentNeed.m_41613_())));
        }
        if (member.onExpedition) {
            // A blank journey kind or phase falls back to the none or queued key.
            lines.add(tr("member.tooltip.journey",
                    tr("journey.kind." + (member.journeyKind.isBlank() ? "none" : member.journeyKind)),
                    tr("journey.phase." + (member.journeyPhase.isBlank() ? "queued" : member.journeyPhase))));
        }
        if (member.foundationDaoId != null && !member.foundationDaoId.isBlank() && !"none".equals(member.foundationDaoId)) {
            lines.add(tr("member.tooltip.foundation",
                    Component.m_237115_("foundation_dao.teldavo_cultivation." + member.foundationDaoId)));
        }
        if (member.goldenCoreDaoId != null && !member.goldenCoreDaoId.isBlank() && !"none".equals(member.goldenCoreDaoId)) {
            lines.add(tr("member.tooltip.golden_core",
                    Component.m_237115_("golden_core_dao.teldavo_cultivation." + member.goldenCoreDaoId)));
        }
        return lines;
    }

    /**
     * Groups realms for chip colours: 0 for a blank id, mortal and qi refining, 1 for foundation
     * building, 2 for golden core and nascent soul, 3 for soul formation, void refining and body
     * integration, and 4 for every other id, including ids it does not know.
     */
    private int realmTier(String realmId) {
        if (realmId == null || realmId.isBlank() || "mortal".equals(realmId) || "qi_refining".equals(realmId)) return 0;
        if ("foundation_building".equals(realmId)) return 1;
        if ("golden_core".equals(realmId) || "nascent_soul".equals(realmId)) return 2;
        if ("soul_formation".equals(realmId) || "void_refining".equals(realmId) || "body_integration".equals(realmId)) return 3;
        return 4;
    }

    /**
     * Colour per role; roles not listed, such as NONE, use the disabled grey.
     */
    private int roleColor(SectRole role) {
        return switch (role) {
            case ANCESTOR -> 0xFF4B3417;
            case MASTER -> GOLD;
            case GRAND_ELDER -> 0xFF9B6B2D;
            case ELDER -> PURPLE;
            case DIRECT_DISCIPLE -> 0xFF3E7A86;
            case INNER_DISCIPLE -> BLUEGRAY;
            case OUTER_DISCIPLE -> 0xFF62735D;
            case GUARD_DISCIPLE -> 0xFF5F7180;
            case SERVANT -> 0xFF76685D;
            default -> DISABLED;
        };
    }

    /**
     * A blank hall id shows the pending text instead of a hall key.
     */
    private Component hallName(String hallId) {
        if (hallId == null || hallId.isBlank()) {
            return tr("overview.halls_pending");
        }
        return Component.m_237115_("sect.teldavo_cultivation.hall." + hallId);
    }

    /**
     * Event day number together with the translated time-of-day key.
     */
    private Component eventTime(EventRow event) {
        return tr("events.time_label", event.day, Component.m_237115_(event.timeKey));
    }

    /**
     * Maps an event type to a badge key, and unknown types use the task badge. The badges differ
     * from the filter categories: mentorship gets its own badge but files under join, and
     * recruitment and journeys file under expedition_recruitment.
     */
    private Component eventBadge(EventRow event) {
        String badge = switch (event.type) {
            case "breakthrough", "tribulation_start", "tribulation_success", "tribulation_failure" -> "breakthrough";
            case "lifespan_death", "tribulation_death" -> "death";
            case "succession", "vacancy" -> "succession";
            case "lineage_summary" -> "lineage";
            case "mentorship" -> "mentorship";
            case "recruitment" -> "recruitment";
            case "journey_departed", "journey_completed", "journey_failed" -> "journey";
            case "warehouse_income", "warehouse_expense", "treasury_container_broken" -> "warehouse";
            case "department_founded", "department_dissolved", "department_production" -> "department";
            case "sparring" -> "interaction";
            case "member_murdered", "revenge_sworn", "revenge_alert" -> "revenge";
            case "defense_started", "defense_escalated", "defense_resolved" -> "defense";
            case "task_posted", "task_accepted", "task_completed", "task_expired", "task_cancelled" -> "task";
            case "join", "leave" -> "join";
            default -> "task";
        };
        return tr("events.badge." + badge);
    }

    /**
     * Retrospective events all share one muted colour, whatever their type.
     */
    private int eventColor(EventRow event) {
        if (event.retrospective) return 0xFF8D8172;
        return switch (event.type) {
            case "breakthrough", "tribulation_start", "tribulation_success" -> GOLD;
            case "tribulation_failure" -> CINNABAR;
            case "lifespan_death", "tribulation_death" -> CINNABAR;
            case "succession", "vacancy" -> PURPLE;
            case "mentorship" -> GOLD;
            case "recruitment" -> JADE;
            case "journey_departed" -> BLUEGRAY;
            case "journey_completed" -> JADE;
            case "journey_failed" -> CINNABAR;
            case "warehouse_income" -> JADE;
            case "warehouse_expense" -> MUTED;
            case "treasury_container_broken" -> CINNABAR;
            case "department_founded" -> JADE;
            case "department_dissolved" -> CINNABAR;
            case "department_production" -> GOLD;
            case "sparring" -> GOLD;
            case "member_murdered", "revenge_alert" -> CINNABAR;
            case "revenge_sworn" -> GOLD;
            case "defense_started" -> BLUEGRAY;
            case "defense_escalated" -> CINNABAR;
            case "defense_resolved" -> JADE;
            case "task_posted" -> GOLD;
            case "task_accepted" -> BLUEGRAY;
            case "task_completed" -> JADE;
            case "task_expired", "task_cancelled" -> CINNABAR;
            case "join" -> BLUEGRAY;
            case "leave" -> CINNABAR;
            case "lineage_summary" -> MUTED;
            default -> MUTED;
        };
    }

    /**
     * Wraps the sentence for retrospective events with how many days ago they happened.
     */
    private Component eventDescription(EventRow event) {
        Component body = this.eventDescriptionBody(event);
        if (event != null && event.retrospective) {
            return tr("events.retrospective", event.retrospectiveDaysAgo, body);
        }
        return body;
    }

    /**
     * Builds the sentence for each type from the fields that type uses. Several types reuse
     * fields: realmId holds an item id for task, journey and production events, and targetName
     * holds a route, journey kind or defense stage.
     */
    private Component eventDescriptionBody(EventRow event) {
        Component actor = StoredNameResolver.display(event.actorName);
        Component actorRole = event.actorRole.displayName();
        return switch (event.type) {
            case "breakthrough" -> event.targetName == null || event.targetName.isBlank()
                    ? tr("events.desc.breakthrough", actor, actorRole,
                    Component.m_237115_("realm.teldavo_cultivation." + event.realmId))
                    : tr("events.desc.breakthrough_route", actor, actorRole,
                    Component.m_237115_("realm.teldavo_cultivation." + event.realmId),
                    this.eventRouteText(event.targetName));
            case "lifespan_death" -> tr("events.desc.lifespan_death", actor, actorRole);
            case "tribulation_start" -> tr("events.desc.tribulation_start", actor, actorRole, event.count);
            case "tribulation_success" -> tr("events.desc.tribulation_success",
                    actor, actorRole, Component.m_237115_("realm.teldavo_cultivation." + event.realmId));
            case "tribulation_failure" -> tr("events.desc.tribulation_failure", actor, actorRole);
            case "tribulation_death" -> tr("events.desc.tribulation_death", actor, actorRole);
            case "succession" -> tr("events.desc.succession", actor, actorRole, event.targetRole.displayName());
            case "join" -> tr("events.desc.join", actor, actorRole);
            case "leave" -> tr("events.desc.leave", actor, actorRole);
            case "mentorship" -> tr("events.desc.mentorship", actor, StoredNameResolver.display(event.targetName));
            case "recruitment" -> tr("events.desc.recruitment", actor,
                    StoredNameResolver.display(event.targetName), event.targetRole.displayName());
            case "warehouse_income" -> event.secondaryCount > 0
                    ? tr("events.desc.warehouse_income_overflow",
                    actor, actorRole, event.count, event.secondaryCount)
                    : tr("events.desc.warehouse_income", actor, actorRole, event.count);
            case "warehouse_expense" -> tr("events.desc.warehouse_expense", actor, actorRole, event.count);
            case "treasury_container_broken" -> tr("events.desc.treasury_container_broken", actor);
            // A blank actor, or the external_affairs actor, gives the hall wording without an
            // actor.
            case "task_posted" -> event.actorName != null && !event.actorName.isBlank()
                    && !"external_affairs".equals(event.actorName)
                    ? tr("events.desc.task_posted", actor, actorRole, this.eventItemName(event), event.count)
                    : tr("events.desc.task_posted_hall", this.eventItemName(event), event.count);
            case "task_accepted" -> tr("events.desc.task_accepted", actor, actorRole, this.eventItemName(event), event.count);
            case "task_completed" -> tr("events.desc.task_completed", actor, actorRole, this.eventItemName(event), event.count);
            case "task_expired" -> tr("events.desc.task_expired", actor, this.eventItemName(event), event.count);
            case "task_cancelled" -> tr("events.desc.task_cancelled", actor, this.eventItemName(event), event.count);
            case "journey_departed" -> event.count > 0
                    ? tr("events.desc.journey_departed",
                    actor, actorRole, this.eventJourneyKind(event), this.eventItemName(event), event.count)
                    : tr("events.desc.journey_departed_simple",
                    actor, actorRole, this.eventJourneyKind(event));
            case "journey_completed" -> event.count > 0
                    ? tr("events.desc.journey_completed",
                    actor, actorRole, this.eventJourneyKind(event), this.eventItemName(event), event.count)
                    : tr("events.desc.journey_completed_simple",
                    actor, actorRole, this.eventJourneyKind(event));
            // realmId doubles as the failure reason, and the actor_died reason gets its own
            // sentence.
            case "journey_failed" -> "actor_died".equals(event.realmId)
                    ? tr("events.desc.journey_actor_died",
                    actor, actorRole, this.eventJourneyKind(event))
                    : tr("events.desc.journey_failed",
                    actor, actorRole, this.eventJourneyKind(event), this.eventJourneyFailure(event));
            // Department events carry the hall id in actorName.
            case "department_founded" -> tr("events.desc.department_founded", this.hallName(event.actorName));
            case "department_dissolved" -> tr("events.desc.department_dissolved", this.hallName(event.actorName));
            case "department_production" -> tr("events.desc.department_production",
                    this.hallName(event.actorName), this.eventItemName(event), event.count);
            case "sparring" -> tr("events.desc.sparring", actor, actorRole,
                    StoredNameResolver.display(event.targetName), event.targetRole.displayName());
            case "member_murdered" -> tr("events.desc.member_murdered", actor, actorRole, StoredNameResolver.display(event.targetName));
            case "revenge_sworn" -> tr("events.desc.revenge_sworn", actor, actorRole, StoredNameResolver.display(event.targetName), StoredNameResolver.display(event.realmId));
            case "revenge_alert" -> tr("events.desc.revenge_alert", actor, actorRole, StoredNameResolver.display(event.targetName));
            case "defense_started" -> tr("events.desc.defense_started", actor, tr("defense.stage." + event.targetName));
            case "defense_escalated" -> tr("events.desc.defense_escalated", actor, tr("defense.stage." + event.targetName));
            case "defense_resolved" -> tr("events.desc.defense_resolved", actor);
            case "vacancy" -> tr("events.desc.vacancy", event.targetRole.displayName());
            case "lineage_summary" -> tr("events.desc.lineage_summary", event.count, event.secondaryCount);
            default -> tr("events.desc.unknown");
        };
    }

    /**
     * Resolves realmId as an item registry id and uses the item's name. A blank id, a failed parse
     * or an unknown item falls back to targetName as literal text.
     */
    private Component eventItemName(EventRow event) {
        if (event == null || event.realmId == null || event.realmId.isBlank()) {
            return Component.m_237113_(event == null ? "" : event.targetName);
        }
        ResourceLocation id = ResourceLocation.m_135820_(event.realmId);
        Item item = id == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return Component.m_237113_(event.targetName);
        }
        return new ItemStack(item).m_41786_();
    }

    /**
     * Route ids prefixed foundation: or golden_core: become dao names, so foundation:x becomes
     * foundation_dao.teldavo_cultivation.x. Other ids show as written, and a blank id shows
     * nothing.
     */
    private Component eventRouteText(String routeId) {
        if (routeId == null || routeId.isBlank()) return Component.m_237119_();
        if (routeId.startsWith("foundation:")) {
            return Component.m_237115_("foundation_dao.teldavo_cultivation." + routeId.substring("foundation:".length()));
        }
        if (routeId.startsWith("golden_core:")) {
            return Component.m_237115_("golden_core_dao.teldavo_cultivation." + routeId.substring("golden_core:".length()));
        }
        return Component.m_237113_(routeId);
    }

    /**
     * Journey kind from targetName, falling back to the none key.
     */
    private Component eventJourneyKind(EventRow event) {
        String kind = event == null || event.targetName == null || event.targetName.isBlank()
                ? "none" : event.targetName;
        return tr("journey.kind." + kind);
    }

    /**
     * Failure reason from realmId, falling back to the generic failed key.
     */
    private Component eventJourneyFailure(EventRow event) {
        String reason = event == null || event.realmId == null || event.realmId.isBlank()
                ? "failed" : event.realmId;
        return tr("journey.failure." + reason);
    }

    /**
     * Category for events the server sent without one. Null and unknown types file under task.
     */
    private static String fallbackEventCategory(String type) {
        if (type == null) return "task";
        return switch (type) {
            case "breakthrough", "tribulation_start", "tribulation_success",
                    "tribulation_failure" -> "breakthrough";
            case "lifespan_death", "tribulation_death" -> "death";
            case "succession", "vacancy" -> "succession";
            case "join", "leave", "mentorship" -> "join";
            case "recruitment", "journey_departed", "journey_completed",
                    "journey_failed" -> "expedition_recruitment";
            case "warehouse_income", "warehouse_expense",
                    "treasury_container_broken" -> "warehouse";
            case "department_founded", "department_dissolved",
                    "department_production" -> "department";
            case "sparring" -> "interaction";
            case "member_murdered", "revenge_sworn", "revenge_alert" -> "revenge";
            case "defense_started", "defense_escalated", "defense_resolved" -> "defense";
            case "task_posted", "task_accepted", "task_completed", "task_expired",
                    "task_cancelled" -> "task";
            case "lineage_summary" -> "lineage";
            default -> "task";
        };
    }

    /**
     * Status line, checked in order: completed, hostile, not a member, market reserved, not
     * accepted, ready (with a separate unavailable-reward line only for tasks without an issuer),
     * else accepted.
     */
    private Component taskStatus(TaskRow task) {
        if (task.completed) return tr("task.completed");
        if (viewerEnemy) return tr("task.hostile_locked");
        if (!viewerMember) return tr("task.join_first");
        if (task.marketReserved) return tr("task.taken_detail");
        if (!task.accepted) return task.requiresIssuer ? tr("task.requires_issuer") : tr("task.can_accept");
        if (task.ready) {
            if (!task.rewardAvailable && !task.requiresIssuer) {
                return tr("task.reward_unavailable");
            }
            return task.requiresIssuer ? tr("task.ready_find_issuer") : tr("task.ready");
        }
        return tr("task.accepted");
    }

    /**
     * Phase chip text, checked in the same order as the status line. A ready task reads report
     * when its reward is available and blocked when it is not.
     */
    private Component taskPhase(TaskRow task) {
        String prefix = "task.phase.";
        if (task.completed) return tr(prefix + "completed");
        if (viewerEnemy) return tr(prefix + "hostile");
        if (!viewerMember) return tr(prefix + "join_first");
        if (task.marketReserved) return tr(prefix + "blocked");
        if (!task.accepted) return tr(prefix + "accept");
        if (task.ready) return tr(prefix + (task.rewardAvailable ? "report" : "blocked"));
        return tr(prefix + "collect");
    }

    /**
     * Chip colour: blue for completed tasks and for viewers who cannot act, gold for tasks not yet
     * accepted, jade when ready to report, purple when ready but the reward is unavailable, and
     * blue while collecting.
     */
    private int[] taskChip(TaskRow task) {
        if (task.completed || viewerEnemy || !viewerMember) return CHIP_BLUE;
        if (!task.accepted) return CHIP_GOLD;
        if (task.ready && task.rewardAvailable) return CHIP_JADE;
        if (task.ready) return CHIP_PURPLE;
        return CHIP_BLUE;
    }

    /**
     * A blank tier shows the qi filter label.
     */
    private Component taskTierLabel(TaskRow task) {
        if (task.tierRealmId == null || task.tierRealmId.isBlank()) {
            return tr("tasks.filter.qi");
        }
        return Component.m_237115_("realm.teldavo_cultivation." + task.tierRealmId);
    }

    private int[] taskTierChip(TaskRow task) {
        return switch (this.realmTier(task.tierRealmId)) {
            case 0, 1 -> CHIP_JADE;
            case 2 -> CHIP_BLUE;
            case 3 -> CHIP_PURPLE;
            default -> CHIP_GOLD;
        };
    }

    /**
     * System purchases and player posts name their source; every other task names its issuer and
     * the issuer's role.
     */
    private Component taskSourceText(TaskRow task) {
        if ("SYSTEM_PURCHASE".equals(task.source)) {
            return tr("tasks.source.system");
        }
        if ("PLAYER_POST".equals(task.source)) {
            return tr("tasks.source.player", task.posterName);
        }
        return tr("issuer", CultivatorNames.displayStored(task.issuerName), task.issuerRole.displayName());
    }

    /**
     * Hint for the next step, checked in the same order as the status line, adding whether the
     * action happens here, at the market or at the issuer.
     */
    private Component taskNextStep(TaskRow task) {
        String prefix = "task.next.";
        if (task.completed) return tr(prefix + "completed");
        if (viewerEnemy) return tr(prefix + "hostile");
        if (!viewerMember) return tr(prefix + "join_first");
        if (task.marketReserved) return tr(prefix + "market_taken");
        Component issuer = CultivatorNames.displayStored(task.issuerName);
        if (!task.accepted) {
            if (!task.requiresIssuer) return tr(prefix + "accept_market");
            return task.canAccept ? tr(prefix + "accept_here", issuer)
                    : tr(prefix + "accept_issuer", issuer);
        }
        if (task.ready) {
            if (!task.rewardAvailable) return tr(prefix + "reward_unavailable", issuer);
            if (!task.requiresIssuer) return tr(prefix + "turn_in_market");
            return task.canTurnIn ? tr(prefix + "turn_in_here", issuer)
                    : tr(prefix + "turn_in_issuer", issuer);
        }
        // Collection progress caps the held count at the required count, so holding 12 of 8 shows
        // 8 / 8.
        if (task.requiredCount > 0) {
            return tr(prefix + "collect",
                    Math.min(task.heldRequired, task.requiredCount), task.requiredCount);
        }
        return tr(prefix + "accepted");
    }

    /**
     * Prefers the required item with its count, then the condition key, then a dash.
     */
    private Component requirementText(TaskRow task) {
        if (!task.requiredStack.m_41619_()) {
            return tr("tasks.stack_count", task.requiredStack.m_41786_(), task.requiredStack.m_41613_());
        }
        if (!task.conditionKey.isBlank()) {
            return Component.m_237115_(task.conditionKey);
        }
        return tr("book.dash");
    }

    /**
     * Shows the reward item with its count, or contribution alone when the task has no reward
     * item.
     */
    private Component rewardText(TaskRow task) {
        if (!task.rewardStack.m_41619_()) {
            return tr("tasks.stack_count", task.rewardStack.m_41786_(), task.rewardStack.m_41613_());
        }
        return tr("reward_contribution_only", task.contribution);
    }

    /**
     * Counts every task not completed, whatever the current filter.
     */
    private int activeTaskCount() {
        int n = 0;
        for (TaskRow task : this.tasks) if (!task.completed) n++;
        return n;
    }

    /**
     * Counts tasks accepted, not completed, ready and with an available reward.
     */
    private int readyTaskCount() {
        int n = 0;
        for (TaskRow task : this.tasks) {
            if (isReportableTask(task)) n++;
        }
        return n;
    }

    /**
     * Counts events on the snapshot's currentDay that are not retrospective; the day is 0 when
     * absent.
     */
    private int todayEventCount() {
        int currentDay = this.snapshot.m_128425_("currentDay", 3) ? this.snapshot.m_128451_("currentDay") : 0;
        int n = 0;
        for (EventRow event : this.events) if (event.day == currentDay && !event.retrospective) n++;
        return n;
    }

    /**
     * ALL returns the task list itself. Other filters build a new list that keeps the sorted
     * order.
     */
    private List<TaskRow> filteredTasks() {
        if (this.taskFilter == TaskFilter.ALL) return this.tasks;
        List<TaskRow> result = new ArrayList<>();
        for (TaskRow task : this.tasks) {
            if (this.taskFilter == TaskFilter.REPORT && isReportableTask(task)) result.add(task);
            else if (this.taskFilter == TaskFilter.QI && "qi_refining".equals(task.tierRealmId)) result.add(task);
            else if (this.taskFilter == TaskFilter.FOUNDATION && "foundation_building".equals(task.tierRealmId)) result.add(task);
            else if (this.taskFilter == TaskFilter.CORE && "golden_core".equals(task.tierRealmId)) result.add(task);
            else if (this.taskFilter == TaskFilter.NASCENT && "nascent_soul".equals(task.tierRealmId)) result.add(task);
        }
        return result;
    }

    /**
     * ALL returns the event list itself; other filters copy the matching events in order.
     */
    private List<EventRow> filteredEvents() {
        if (this.eventFilter == EventFilter.ALL) return this.events;
        List<EventRow> result = new ArrayList<>();
        for (EventRow event : this.events) {
            if (this.eventFilter.matches(event)) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Inserts a header before an event whenever its day differs from the previous event's. The
     * Integer.MIN_VALUE start makes sure the first event always gets one. Days 5, 5, 4, 5 give
     * headers for 5, 4 and 5 again.
     */
    private List<EventRenderRow> eventRenderRows(List<EventRow> visibleEvents) {
        List<EventRenderRow> rows = new ArrayList<>();
        int lastDay = Integer.MIN_VALUE;
        for (EventRow event : visibleEvents) {
            if (event.day != lastDay) {
                rows.add(EventRenderRow.header(event.day));
                lastDay = event.day;
            }
            rows.add(EventRenderRow.event(event));
        }
        return rows;
    }

    /**
     * Content height: 15 px per header and 31 px per event, the same steps renderEvents advances
     * by.
     */
    private static int eventRowsContentHeight(List<EventRenderRow> rows) {
        int height = 0;
        for (EventRenderRow row : rows) {
            height += row.header ? 15 : 31;
        }
        return height;
    }

    /**
     * Either counter alone is enough to show the mail chip.
     */
    private int mailNoticeCount() {
        return Math.max(this.pendingMailCount, this.claimedMailStacks);
    }

    private static boolean isReportableTask(TaskRow task) {
        return task.accepted && !task.completed && task.ready && task.rewardAvailable;
    }

    /**
     * Sort key: 0 can turn in, 1 ready with reward, 2 can accept, 3 accepted, 4 needs issuer, 5
     * reward unavailable, 6 anything else, 7 completed. The unavailable-reward check runs before
     * the accepted one, so an accepted task whose reward is unavailable sorts at 5, not 3.
     */
    private static int taskPriority(TaskRow task) {
        if (task.completed) return 7;
        if (task.canTurnIn) return 0;
        if (task.ready && task.rewardAvailable) return 1;
        if (task.canAccept) return 2;
        if (!task.rewardAvailable) return 5;
        if (task.accepted) return 3;
        if (task.requiresIssuer) return 4;
        return 6;
    }

    /**
     * Up to the first two characters of the name, or the default seal text when the name is blank.
     */
    private Component sealText(String value) {
        if (value == null || value.isBlank()) return tr("seal");
        return Component.m_237113_(value.substring(0, Math.min(2, value.length())));
    }

    /**
     * First char of the name, or an empty string when the name is blank.
     */
    private static String firstGlyph(String value) {
        if (value == null || value.isBlank()) return "";
        return value.substring(0, Math.min(1, value.length()));
    }

    /**
     * When max is below min, min wins, so clamp(5, 0, -1) is 0. The scroll clamps rely on this for
     * lists that fit their view.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Bar position and content height for each list, matching what the render methods pass to
     * drawScrollBar. It is recomputed on every call, so drags and wheel steps use the current
     * filters.
     */
    private ScrollMetrics scrollMetrics(ScrollKind kind) {
        return switch (kind) {
            case MEMBERS -> new ScrollMetrics(
                    MEMBER_VIEW_X + MEMBER_VIEW_W + 4, MEMBER_VIEW_Y, MEMBER_VIEW_H,
                    this.organizationTreeContentHeight(), MEMBER_VIEW_H
            );
            // 233 and CONTENT_TOP + 42 match the bar and list origin in renderTasks, with 48 px
            // per task.
            case TASKS -> new ScrollMetrics(233, CONTENT_TOP + 42, 103,
                    Math.max(103, this.filteredTasks().size() * 48), 103);
            // 337 + 10 = 347 equals listX + listW + 7 in renderEvents.
            case EVENTS -> new ScrollMetrics(337 + 10, CONTENT_TOP + 51, 84,
                    Math.max(84, eventRowsContentHeight(eventRenderRows(this.filteredEvents()))), 84);
        };
    }

    /**
     * Reads the stored offset for the list, which may be stale until the next setScroll or frame
     * clamps it.
     */
    private int currentScroll(ScrollKind kind) {
        return switch (kind) {
            case MEMBERS -> this.memberScroll;
            case TASKS -> this.taskScroll;
            case EVENTS -> this.eventScroll;
        };
    }

    /**
     * Every scroll write is clamped to the current maximum, so a wheel step or drag never leaves
     * an offset beyond the content.
     */
    private void setScroll(ScrollKind kind, int value) {
        int next = clamp(value, 0, this.scrollMetrics(kind).maxScroll());
        switch (kind) {
            case MEMBERS -> this.memberScroll = next;
            case TASKS -> this.taskScroll = next;
            case EVENTS -> this.eventScroll = next;
        }
    }

    /**
     * Keeps the grab point when the press is on the thumb. A press elsewhere on the track grabs
     * the thumb's middle.
     */
    private static double scrollGrabOffset(double y, ScrollMetrics metrics, int offset) {
        int thumbH = scrollThumbHeight(metrics);
        int thumbY = scrollThumbY(metrics, offset);
        if (y >= thumbY && y < thumbY + thumbH) return y - thumbY;
        return thumbH / 2.0D;
    }

    /**
     * Maps the thumb's top to a scroll offset with progress = (y - barTop - grab) / (height -
     * thumbH). For the members view with a 59 px thumb and a maximum of 166, holding the thumb's
     * middle (29.5) at 67 px below the bar top gives (67 - 29.5) / 75 = 0.5, an offset of 83.
     */
    private static int scrollFromMouseY(double y, ScrollMetrics metrics, double grab) {
        int max = metrics.maxScroll();
        if (max <= 0) return 0;
        int thumbH = scrollThumbHeight(metrics);
        int travel = Math.max(1, metrics.height - thumbH);
        double progress = (y - metrics.y - grab) / travel;
        return clamp((int) Math.round(progress * max), 0, max);
    }

    /**
     * Thumb height proportional to the visible share, at least 14 px and at most the bar height. A
     * 134 px view over 300 px of content gives 134 * 134 / 300 = 59.
     */
    private static int scrollThumbHeight(ScrollMetrics metrics) {
        if (metrics.total <= 0) return metrics.height;
        return Math.min(metrics.height, Math.max(14, metrics.height * metrics.visible / metrics.total));
    }

    /**
     * Thumb top moves linearly over the track: with a 59 px thumb on 134 px and offset 83 of 166,
     * it sits (134 - 59) * 83 / 166 = 37 px down.
     */
    private static int scrollThumbY(ScrollMetrics metrics, int offset) {
        int max = metrics.maxScroll();
        if (max <= 0) return metrics.y;
        int thumbH = scrollThumbHeight(metrics);
        return metrics.y + (metrics.height - thumbH) * clamp(offset, 0, max) / max;
    }

    /**
     * One member or memorial entry as decoded by readMemberRow. id is either a UUID string or a
     * role:name key.
     */
    private record MemberRow(String id, String name, SectRole role, boolean player, int contribution, String realmId,
            String subStageId, int looseImmortalTribulations, int skinVariant, String hallId, String departmentId,
            String activityId, double ageDays, int lifespanDays, double cultivationProgress, double cultivationMax,
            String foundationDaoId, String goldenCoreDaoId, ItemStack currentNeed, boolean onExpedition,
            double expeditionDaysRemaining, String journeyKind, String journeyPhase, boolean soulState,
            boolean deceased, long deathGameTime, String deathCauseId, String killerName) {}

    /**
     * One task row. The can* flags and the viewerPoster flag are the server's judgement for this
     * viewer; the screen only reads them.
     */
    private record TaskRow(String id, String issuerName, SectRole issuerRole, String titleKey, String conditionKey,
            String source, String tierRealmId, String posterName, long expiresGameTime, int contribution,
            ItemStack requiredStack, int heldRequired, int requiredCount, ItemStack rewardStack, String rewardKind,
            boolean accepted, boolean completed, boolean ready, boolean rewardAvailable, boolean marketReserved,
            boolean requiresIssuer, boolean canAccept, boolean canTurnIn, boolean viewerPoster, boolean canCancel) {}

    /**
     * One sect event. The field names describe their main use only; eventDescriptionBody reuses
     * targetName and realmId for other data.
     */
    private record EventRow(String type, int day, String timeKey, String actorName, SectRole actorRole,
            String targetName, SectRole targetRole, String realmId, int count, int secondaryCount, String category,
            boolean retrospective, int retrospectiveDaysAgo) {}

    /**
     * A row of the event list, either a day header with no event or an event row carrying its day.
     */
    private record EventRenderRow(boolean header, int day, EventRow event) {
        private static EventRenderRow header(int day) {
            return new EventRenderRow(true, day, null);
        }

        private static EventRenderRow event(EventRow event) {
            return new EventRenderRow(false, event == null ? 0 : event.day, event);
        }
    }

    /**
     * Hall summary row from the snapshot.
     */
    private record HallRow(String hallId, int members, String chiefName, SectRole chiefRole) {}

    /**
     * Department row. chiefId is kept as a string so it can be compared directly with member ids.
     */
    private record DepartmentRow(String departmentId, String hallId, int memberCount, String chiefId, String chiefName,
            SectRole chiefRole, String statusId, int producedToday, int dailyCap, ItemStack outputStack) {}

    /**
     * Each hit record below repeats the same half-open contains test, in design units.
     */
    private record TabRect(int x, int y, int w, int h, Tab tab) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * taskId is null for actions that need no argument; for publish slots it holds a decimal
     * index.
     */
    private record ActionRect(int x, int y, int w, int h, ActionKind kind, @Nullable String taskId) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record MemberRect(int x, int y, int w, int h, MemberRow member) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record WarehouseSlotRect(int x, int y, int w, int h, int slotIndex) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record TaskFilterRect(int x, int y, int w, int h, TaskFilter filter) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record EventFilterRect(int x, int y, int w, int h, EventFilter filter) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record HoverTipRect(int x, int y, int w, int h, List<Component> lines) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Hovering shows this stack's item tooltip, which outranks text tips.
     */
    private record ItemHoverRect(int x, int y, int w, int h, ItemStack stack) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * maxScroll is never negative, so a list shorter than its view has a range of zero.
     */
    private record ScrollMetrics(int x, int y, int height, int total, int visible) {
        int maxScroll() {
            return Math.max(0, this.total - this.visible);
        }
    }

    /**
     * Subtracts the corner and then divides by the scale. With left 30 and scale 0.967, screen x
     * 53 maps to round(23 / 0.967) = 24.
     */
    private record SectViewport(int left, int top, float scale) {
        int toLocalX(int screenX) {
            return Math.round((screenX - this.left) / this.scale);
        }

        int toLocalY(int screenY) {
            return Math.round((screenY - this.top) / this.scale);
        }
    }

    // ---- The dashboard API the sect dashboard views call (SectDashboardView, SectOverviewReference,
    // SectDashboardPopup, SectLeadershipPopup, SectDashboardSnapshotPacket). ----

    /** One sect activity, as the dashboard lists it. */
    record Activity(int day, String category, Component time, Component badge, Component description, int color) {}

    /** Draws the dashboard pages (techniques, facilities) in their own 640x386 space. */
    private final SectDashboardView dashboardView = new SectDashboardView(this);

    /** A sect's techniques and facilities tabs are the dashboard view's pages; the other tabs are this screen's. */
    private boolean dashboardPage() {
        // Without a sect these tabs fall back to the ledger shell, which shows the no-sect notice.
        return this.snapshot.m_128471_("hasSect") && (this.tab == Tab.TECHNIQUES || this.tab == Tab.FACILITIES);
    }

    /** The dashboard's 640x386 page fitted into the window with a 4 px margin, never enlarged. */
    private float dashboardScale() {
        // A 427x240 window gives min(1, 419/640, 232/386) = 0.601. There is no lower bound here,
        // unlike the ledger's 0.55.
        return Math.min(1.0F, Math.min((this.f_96543_ - 8.0F) / 640.0F, (this.f_96544_ - 8.0F) / 386.0F));
    }

    /**
     * Inverse of the translate and scale used in renderDashboard, so clicks and hover reach the
     * view in its own 640x386 units.
     */
    private int dashboardX(int screenX) {
        return Math.round((screenX - (this.f_96543_ - 640.0F * this.dashboardScale()) / 2.0F) / this.dashboardScale());
    }

    private int dashboardY(int screenY) {
        return Math.round((screenY - (this.f_96544_ - 386.0F * this.dashboardScale()) / 2.0F) / this.dashboardScale());
    }

    /** On a dashboard page the view draws the whole frame (its sidebar leads back to this screen's tabs). */
    private boolean renderDashboard(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!this.dashboardPage()) return false;
        float scale = this.dashboardScale();
        gfx.m_280168_().m_85836_();
        // Centres the scaled page; the view receives a mouse position already converted.
        gfx.m_280168_().m_252880_((this.f_96543_ - 640.0F * scale) / 2.0F, (this.f_96544_ - 386.0F * scale) / 2.0F, 0.0F);
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        this.dashboardView.render(gfx, this.dashboardX(mouseX), this.dashboardY(mouseY));
        gfx.m_280168_().m_85849_();
        return true;
    }

    /** The screen that sent the dashboard request in flight, so a reply finds it even under a popup. */
    private static SectScreen dashboardOwner;
    /** The latest sect snapshot from a dashboard reply; the screen's own snapshot until then. */
    private CompoundTag dashboardSnapshot;
    /**
     * Random id of the dashboard request in flight, or null. Only the matching reply clears it.
     */
    private UUID pendingDashboard;

    CompoundTag snapshot() {
        return this.snapshot;
    }

    /** The sect's dashboard state (main technique, sites, warehouses, notice, revision). */
    CompoundTag dashboard() {
        // Reads the Dashboard compound from the latest reply when there is one, otherwise from the
        // opening snapshot.
        return (this.dashboardSnapshot != null ? this.dashboardSnapshot : this.snapshot).m_128469_("Dashboard");
    }

    /** The server's answer to the last dashboard request ("view", "denied", "stale", ...), "" before any. */
    String result() {
        return this.dashboardSnapshot == null ? "" : this.dashboardSnapshot.m_128461_("DashboardResult");
    }

    /** A dashboard request is in flight. */
    boolean waiting() {
        return this.pendingDashboard != null;
    }

    /** Sends a dashboard action (with the revision it was made against); the reply replaces dashboard(). */
    void requestDashboard(String action, String value) {
        // A fresh id for each request replaces any earlier one, so only the reply to the latest
        // request is taken. The static owner is set so the reply can find this screen.
        this.pendingDashboard = UUID.randomUUID();
        dashboardOwner = this;
        ModNetwork.CHANNEL.sendToServer(new com.teldavo.cultivation.network.SectDashboardActionPacket(this.pendingDashboard,
                this.sectId, dashboard().m_128454_("Revision"), action, value == null ? "" : value));
    }

    /** A dashboard reply: taken only by the screen whose request it answers. */
    public static void receiveDashboard(UUID request, CompoundTag snapshot) {
        // Ignores the reply when no owner is set, when the id is null, or when it answers an
        // earlier request or another screen's request. An accepted reply clears the pending id and
        // stores the snapshot, with null becoming an empty tag.
        SectScreen owner = dashboardOwner;
        if (owner == null || request == null || !request.equals(owner.pendingDashboard)) return;
        owner.pendingDashboard = null;
        owner.dashboardSnapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
    }

    Tab currentTab() {
        return this.tab;
    }

    /**
     * Sets the tab directly, without ending a drag or resetting any scroll.
     */
    void selectTab(Tab next) {
        this.tab = next;
    }

    String sectId() {
        return this.sectId;
    }

    boolean isMember() {
        return this.viewerMember;
    }

    boolean canJoinSect() {
        // Unlike the overview button, this ignores targetEntityId; the JOIN action itself still
        // needs one to send anything.
        return this.canJoin && !this.viewerMember;
    }

    boolean immunity() {
        return this.sameSectImmunity;
    }

    int contribution() {
        return this.viewerContribution;
    }

    Component memberRole() {
        return this.viewerRoleLabel();
    }

    Component master() {
        return Component.m_237113_(this.masterName());
    }

    /** The task page shows the board (true) or the report history (false). */
    boolean boardMode() {
        return this.taskFilter != TaskFilter.REPORT;
    }

    /** The sect's activities, as the event tab lists them. */
    List<Activity> activities() {
        // Every event, unfiltered and in snapshot order, with its time, badge, description and
        // colour already resolved.
        List<Activity> out = new ArrayList<>();
        for (EventRow event : this.events) {
            out.add(new Activity(event.day(), event.category(), this.eventTime(event), this.eventBadge(event),
                    this.eventDescription(event), this.eventColor(event)));
        }
        return out;
    }

    /** Runs an overview action by its name: "JOIN", "IMMUNITY", "LEAVE" or "MEMORIAL". */
    void overviewAction(String kind) {
        // valueOf throws for a name that is not an ActionKind constant. Any constant can be run
        // this way, with no rectangle and a null task id, so the task kinds that need an id send
        // nothing.
        this.handleAction(new ActionRect(0, 0, 0, 0, ActionKind.valueOf(kind), null));
    }

    boolean canLeaveSect() {
        // Masters can never leave; every other member can, subject to the pending check below.
        return this.viewerMember && this.viewerRole != SectRole.MASTER;
    }

    boolean canRequestLeave() {
        return this.canLeaveSect() && !this.leaveRequestPending;
    }

    /** Asks the server to let the viewer leave; the request stays pending for the life of the screen. */
    void requestLeave() {
        // Guarded by the same conditions as the overview button, so repeated calls send at most
        // one packet per screen.
        if (!this.canRequestLeave()) return;
        this.leaveRequestPending = true;
        ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(this.sectId));
    }

    boolean leaveWaiting() {
        return this.leaveRequestPending;
    }

    Component leaveResult() {
        return this.leaveRequestPending ? tr("leave.pending") : Component.m_237119_();
    }

    /** The server's answer to a leave request: the ledger reopens on the refreshed snapshot. */
    public static void receiveLeave(CompoundTag snapshot) {
        // Replaces whatever screen is open with a fresh ledger, so the tab, scrolls and the
        // pending flag start over.
        Minecraft.m_91087_().m_91152_(new SectScreen(snapshot));
    }

    /** While the leave confirmation is open, a new snapshot rebuilds the screen with it still open. */
    public static boolean refreshLeavePopup(CompoundTag snapshot) {
        // Acts only when the open screen is a ledger showing the leave dialog. The new screen
        // keeps the tab and the dialog, but not scrolls, filters or the pending flag.
        if (!(Minecraft.m_91087_().f_91080_ instanceof SectScreen open) || !open.leaveConfirmOpen) return false;
        SectScreen next = new SectScreen(snapshot);
        next.tab = open.tab;
        next.leaveConfirmOpen = true;
        Minecraft.m_91087_().m_91152_(next);
        return true;
    }

    /** An open ledger of the same sect takes a new snapshot in place of itself, keeping its tab. */
    public boolean acceptSnapshot(CompoundTag snapshot) {
        // Only a snapshot for the same sect id replaces this screen. The replacement keeps the tab
        // and loses the scroll positions, filters, selections and the publish draft.
        if (snapshot == null || !this.sectId.equals(snapshot.m_128461_("sectId"))) return false;
        SectScreen next = new SectScreen(snapshot);
        next.tab = this.tab;
        Minecraft.m_91087_().m_91152_(next);
        return true;
    }
}
