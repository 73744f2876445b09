/*
 * Keeps the server-side record of sect task boards: 3×2 walls of board cells tied together by a
 * shared board id, plus per-sect history, NPC cooldowns and queued player notices, all inside one
 * persisted compound tag. Placement, chunk loads and clicks feed into validate, which registers
 * complete boards, re-ids fragments or tears down broken ones. positions and enabled read that
 * registry back, and can break stale boards while doing so. open, authorized, consume and send run
 * a short-lived, nonce-guarded session per player that is held in memory only. provisionNatural
 * spreads its search for a spot to place a sect's first board across several calls.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.block.SectTaskBoardBlockEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSectScreenPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class SectTaskBoards {
    /**
     * Prefix for the translation keys of the messages this class shows to players.
     */
    public static final String PREFIX="sect.teldavo_cultivation.board.";

    private final SectSavedData data;
    /**
     * Persisted state, with the sub-compounds "Boards", "NaturalProvisioned341", "History",
     * "Cooldown" and "Notices" created on first use through map.
     */
    private CompoundTag root=new CompoundTag();
    /**
     * Open board sessions keyed by player UUID. They are never saved, and load clears them.
     */
    private final Map<UUID,Session> sessions=new HashMap<>();
    /**
     * Per-sect search cursor for provisionNatural, so a later call resumes where the last one
     * stopped. It is kept in memory only.
     */
    private final Map<String,Integer> surveys=new HashMap<>();

    /**
     * Ties a session to one board anchor and board id in one dimension for one sect, with a
     * single-use nonce and an expiry in game ticks.
     */
    private record Session(
            String dimension, BlockPos pos, UUID id, String sect,
            UUID nonce, long until
    ) {}

    public SectTaskBoards(SectSavedData data) { this.data=data; }

    /**
     * Works on a copy of the loaded tag, and drops sessions and survey cursors because neither is
     * part of the saved state.
     */
    public void load(CompoundTag tag) {
        root=tag.m_6426_();
        sessions.clear();
        surveys.clear();
    }

    /**
     * Returns a copy so the caller cannot change the live state without going through this class.
     */
    public CompoundTag save() { return root.m_6426_(); }

    /**
     * Creates the compound under key when it is missing or is not a compound (NBT type 10), then
     * returns the stored instance so writes to it land in root.
     */
    private CompoundTag map(String key) {
        if(!root.m_128425_(key,10)) root.m_128365_(key,new CompoundTag());
        return root.m_128469_(key);
    }

    /**
     * Looks up the chunk without loading it (block coordinates shifted right by 4 give 16-block
     * chunk coordinates), so a board in an unloaded area is never pulled into memory.
     */
    private static boolean loaded(ServerLevel level,BlockPos pos) {
        return level.m_7726_().m_7131_(
                pos.m_123341_()>>4,pos.m_123343_()>>4)!=null;
    }

    /**
     * A cell belongs to board id only if its block is a board block with the expected facing,
     * column and row and its block entity carries that same id.
     */
    private boolean matches(
            ServerLevel level,BlockPos pos,Direction face,
            int c,int r,UUID id
    ) {
        BlockState s=level.m_8055_(pos);
        return s.m_60734_() instanceof SectTaskBoardBlock && s.m_61143_(
                SectTaskBoardBlock.FACING)==face
                && s.m_61143_(
                        SectTaskBoardBlock.COLUMN)==c
                && s.m_61143_(
                        SectTaskBoardBlock.ROW)==r
                && level.m_7702_(pos) instanceof SectTaskBoardBlockEntity be
                && be.boardId.equals(id);
    }

    /**
     * Same as matches, but accepts any board id.
     */
    private static boolean sameShape(
            ServerLevel level,BlockPos pos,Direction face,int c,int r
    ) {
        BlockState s=level.m_8055_(pos);
        return s.m_60734_() instanceof SectTaskBoardBlock && s.m_61143_(
                SectTaskBoardBlock.FACING)==face
                && s.m_61143_(
                        SectTaskBoardBlock.COLUMN)==c
                && s.m_61143_(
                        SectTaskBoardBlock.ROW)==r
                && level.m_7702_(pos)
                instanceof SectTaskBoardBlockEntity;
    }

    /**
     * True when the board entity at pos carries an id that already has a row in "Boards".
     */
    private boolean knownIdentity(ServerLevel level,BlockPos pos) {
        return level.m_7702_(pos) instanceof
                SectTaskBoardBlockEntity be && map("Boards")
                .m_128441_(be.boardId.toString());
    }

    /**
     * Treats only chunks that are loaded right now as resident.
     */
    public void validate(
            ServerLevel level,BlockPos anchor,BlockState state,UUID id
    ) {
        validate(level,anchor,state,id,p->loaded(level,p));
    }

    /**
     * Checks all six cells, then either registers or refreshes the board row, re-ids a fragment,
     * breaks a registered board that lost a cell, or clears cells that no longer form a board.
     * resident lets callers judge cells before the chunks count as loaded.
     */
    public void validate(
            ServerLevel level,BlockPos anchor,BlockState state,UUID id,
            Predicate<BlockPos> resident
    ) {
        Direction face=state.m_61143_(SectTaskBoardBlock.FACING);
        // A missing id gives back an empty compound that is not stored, so an empty row means the
        // board is not registered yet.
        CompoundTag row=map("Boards").m_128469_(id.toString());
        if(row.m_128471_("Broken")) {
            cleanup(level,anchor,face,id);
            return;
        }
        boolean complete=true,fragment=false;
        // Order of checks per cell: not resident, then cell already matches, then a registered
        // board breaks and drops its item at the foreign cell, then an unregistered id on a
        // correctly shaped cell marks a fragment, and anything else clears the cells.
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            BlockPos p=SectTaskBoardBlock.cell(anchor,face,c,r);
            if(!resident.test(p)) complete=false;
            // cell already belongs to this board
            else if(matches(level,p,face,c,r,id));
            else if(!row.m_128456_()) {
                breakBoard(level,anchor,face,id,true,p);
                return;
            } else if(sameShape(level,p,face,c,r)
                    && !knownIdentity(level,p)) fragment=true;
            else {
                cleanup(level,anchor,face,id);
                return;
            }
        }
        // Registration waits until every cell is resident. A later call with all chunks loaded
        // finishes the job.
        if(!complete) return;
        if(fragment) {
            // unregistered cells with mixed ids take over the anchor's id
            if(!(level.m_7702_(anchor)
                    instanceof SectTaskBoardBlockEntity anchorCell)) {
                cleanup(level,anchor,face,id);
                return;
            }
            // The row is fetched again under the anchor's id, since it may differ from the id
            // passed in.
            id=anchorCell.boardId;
            assignIdentity(level,anchor,face,id);
            row=map("Boards").m_128469_(id.toString());
        }
        String owner=data.taskBoardOwner(level,anchor,face);
        // First registration stores the anchor as a packed long, the facing name and the dimension
        // id.
        if(row.m_128456_()) {
            row=new CompoundTag();
            row.m_128356_("Pos",anchor.m_121878_());
            row.m_128359_("Face",face.m_122433_());
            row.m_128359_("Dimension",
                    level.m_46472_().m_135782_().toString());
            map("Boards").m_128365_(id.toString(),row);
        }
        // A board that has an owning sect also counts as provisioning for that sect, so
        // provisionNatural will not place another one.
        if(!owner.isEmpty()) {
            map("NaturalProvisioned341").m_128379_(owner,true);
        }
        if(!owner.equals(row.m_128461_("Sect"))) {
            row.m_128359_("Sect",owner);
            data.m_77762_();
        }
        data.m_77762_();
    }

    public void breakBoard(
            ServerLevel level,BlockPos anchor,Direction face,UUID id,
            boolean drop,BlockPos brokenAt
    ) {
        CompoundTag row=map("Boards").m_128469_(id.toString());
        // Unregistered or already broken boards are ignored, so repeated break events drop at most
        // one item.
        if(row.m_128456_() || row.m_128471_("Broken")) return;
        row.m_128379_("Broken",true);
        data.m_77762_();
        // Only one board item is dropped, at the cell that broke, however many cells are then
        // removed.
        if(drop) Block.m_49840_(level,brokenAt,
                new ItemStack(ModItems.SECT_TASK_BOARD.get()));
        cleanup(level,anchor,face,id);
    }

    /**
     * Replaces every loaded cell carrying this id with air, setting suppressDrop first. Update
     * flags 18 send the change to clients without neighbour shape updates.
     */
    private void cleanup(
            ServerLevel level,BlockPos anchor,Direction face,UUID id
    ) {
        boolean allLoaded=true;
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            BlockPos p=SectTaskBoardBlock.cell(anchor,face,c,r);
            if(!loaded(level,p)) allLoaded=false;
            else if(level.m_7702_(p)
                    instanceof SectTaskBoardBlockEntity be
                    && be.boardId.equals(id)) {
                be.suppressDrop=true;
                // Cells carrying another id are left alone, so clearing one board never removes a
                // neighbouring board.
                level.m_7731_(p,Blocks.f_50016_.m_49966_(),18);
            }
        }
        // keep the record while some cells are still unloaded
        if(allLoaded) map("Boards").m_128473_(id.toString());
        data.m_77762_();
    }

    /**
     * Writes id into every board entity found at the six cells and marks each changed one so its
     * new id is saved.
     */
    private static void assignIdentity(
            ServerLevel level,BlockPos anchor,Direction face,UUID id
    ) {
        for(int c=0;c<3;c++) for(int r=0;r<2;r++)
            if(level.m_7702_(
                    SectTaskBoardBlock.cell(anchor,face,c,r))
                    instanceof SectTaskBoardBlockEntity be
                    && !be.boardId.equals(id)) {
                be.boardId=id;
                be.m_6596_();
            }
    }

    /**
     * Returns false only when some cell is not resident yet, asking the caller to retry. true
     * means the structure was handled, including when the cells do not form a board at all.
     */
    public boolean adoptStructureBoard(
            ServerLevel level,BlockPos anchor,Direction face,
            Predicate<BlockPos> resident
    ) {
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            if(!resident.test(
                    SectTaskBoardBlock.cell(anchor,face,c,r))) return false;
        }
        UUID first=null;
        boolean same=true;
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            BlockPos p=SectTaskBoardBlock.cell(anchor,face,c,r);
            // Shape failed, so there is nothing to adopt. The cast below is safe because sameShape
            // already required a board block entity.
            if(!sameShape(level,p,face,c,r)) return true;
            UUID id=((SectTaskBoardBlockEntity)
                    level.m_7702_(p)).boardId;
            if(first==null) first=id;
            else if(!first.equals(id)) same=false;
        }
        // Mixed ids with none registered get a fresh shared id. If any cell's id is registered,
        // first stays as it is and validate settles the conflict.
        if(!same) {
            boolean known=false;
            for(int c=0;c<3;c++) for(int r=0;r<2;r++) known|=
                    knownIdentity(level,
                    SectTaskBoardBlock.cell(anchor,face,c,r));
            if(!known) {
                first=UUID.randomUUID();
                assignIdentity(level,anchor,face,first);
            }
        }
        // The anchor's current state is passed so validate reads the facing from the placed block.
        validate(level,anchor,level.m_8055_(anchor),first,resident);
        return true;
    }

    /**
     * Returns the first cell that is unloaded, not allowed, already has a block entity, cannot be
     * replaced, or is occupied for the wanted state. null means all six cells are free.
     */
    public static BlockPos structureBoardObstruction(
            ServerLevel level,BlockPos anchor,BlockState anchorState,
            Predicate<BlockPos> allowed
    ) {
        Direction face=anchorState.m_61143_(SectTaskBoardBlock.FACING);
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            BlockPos p=SectTaskBoardBlock.cell(anchor,face,c,r);
            if(!loaded(level,p) || !allowed.test(p)) return p;
            BlockState actual=level.m_8055_(p);
            BlockState wanted=anchorState
                    .m_61124_(SectTaskBoardBlock.COLUMN,c)
                    .m_61124_(SectTaskBoardBlock.ROW,r);
            // wanted is the anchor state with this cell's column and row, the same state
            // placeStructureBoard will place there.
            if(actual.m_155947_()
                    || !SectConstructionReplacement.canReplace(
                            level,p,actual)
                    || SectConstructionReplacement
                            .occupied(level,p,wanted)) return p;
        }
        return null;
    }

    /**
     * Checks for obstructions first, then places all six cells through
     * SectConstructionReplacement, rolls back on the first failure, and finally gives the cells
     * one fresh id and registers them.
     */
    public static boolean placeStructureBoard(
            ServerLevel level,SectSavedData data,String sect,
            BlockPos anchor,BlockState anchorState,
            @Nullable Entity actor,Predicate<BlockPos> allowed
    ) {
        if(!(anchorState.m_60734_() instanceof SectTaskBoardBlock)
                || structureBoardObstruction(
                        level,anchor,anchorState,allowed) != null)
            return false;
        Direction face=anchorState.m_61143_(SectTaskBoardBlock.FACING);
        List<BlockPos> placed=new ArrayList<>();
        for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
            BlockPos p=SectTaskBoardBlock.cell(anchor,face,c,r);
            if(!SectConstructionReplacement.place(level,data,sect,p,
                    anchorState
                            .m_61124_(SectTaskBoardBlock.COLUMN,c)
                            .m_61124_(SectTaskBoardBlock.ROW,r),actor)) {
                // roll back the cells placed so far without drops
                for(BlockPos undo:placed) {
                    if(level.m_7702_(undo)
                            instanceof SectTaskBoardBlockEntity be)
                        be.suppressDrop=true;
                    level.m_7731_(undo,Blocks.f_50016_.m_49966_(),18);
                }
                return false;
            }
            placed.add(p);
        }
        // The id is chosen only after all six cells exist, so a partial placement never reaches
        // the registry.
        UUID id=UUID.randomUUID();
        assignIdentity(level,anchor,face,id);
        data.taskBoards.validate(
                level,anchor,level.m_8055_(anchor),id);
        return true;
    }

    /**
     * Lists the anchors of unbroken boards in this dimension whose current owner is sect.
     * residentOnly also drops boards with unloaded cells. A loaded cell that no longer matches
     * breaks its board as a side effect.
     */
    public List<BlockPos> positions(
            ServerLevel level,String sect,boolean residentOnly
    ) {
        List<BlockPos> out=new ArrayList<>();
        if(level==null || sect==null || sect.isBlank()) return out;
        // Iterates over a copy of the keys because breakBoard can remove rows during the loop.
        for(String key:new ArrayList<>(map("Boards").m_128431_())) {
            CompoundTag row=map("Boards").m_128469_(key);
            if(row.m_128471_("Broken") || !row.m_128461_("Dimension")
                    .equals(level.m_46472_().m_135782_().toString()))
                continue;
            BlockPos p=BlockPos.m_122022_(row.m_128454_("Pos"));
            Direction face=Direction.m_122402_(row.m_128461_("Face"));
            if(face==null || !sect.equals(
                    data.taskBoardOwner(level,p,face))) continue;
            UUID id=UUID.fromString(key);
            boolean full=true;BlockPos invalidAt=null;
            for(int c=0;c<3;c++) for(int r=0;r<2;r++) {
                BlockPos part=SectTaskBoardBlock.cell(p,face,c,r);
                if(!loaded(level,part)) full=false;
                else if(!matches(level,part,face,c,r,id)) invalidAt=part;
            }
            // Breaking takes priority over the residency filter, so a board with one bad loaded
            // cell is removed even when other cells are unloaded.
            if(invalidAt!=null) {
                breakBoard(level,p,face,id,true,invalidAt);
                continue;
            }
            if(residentOnly && !full) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * Pushes each owner's display snapshot to every wall-mounted, fully matching board anchor in
     * this dimension, and returns how many block updates were sent.
     */
    public int refreshDisplays(ServerLevel level) {
        if(level==null) return 0;
        String dimension=level.m_46472_().m_135782_().toString();
        long now=level.m_46467_();
        int sent=0;
        for(String key:new ArrayList<>(map("Boards").m_128431_())) {
            CompoundTag row=map("Boards").m_128469_(key);
            if(row.m_128471_("Broken")
                    || !dimension.equals(row.m_128461_("Dimension")))
                continue;
            Direction face=Direction.m_122402_(row.m_128461_("Face"));
            // Boards facing up or down are skipped.
            if(face==null || face.m_122434_().m_122478_()) continue;
            BlockPos anchor=BlockPos.m_122022_(row.m_128454_("Pos"));
            UUID id;
            try { id=UUID.fromString(key); }
            catch(IllegalArgumentException invalid) { continue; }
            // Only the anchor (column 0, row 0) needs to be loaded and matching here, unlike
            // positions, which checks all six cells.
            if(!loaded(level,anchor)
                    || !matches(level,anchor,face,0,0,id)
                    || !(level.m_7702_(anchor)
                            instanceof SectTaskBoardBlockEntity be))
                continue;
            String owner=data.taskBoardOwner(level,anchor,face);
            ListTag rows=owner.isEmpty()
                    ? new ListTag() : data.boardDisplaySnapshot(owner,now);
            // A block update is sent and counted only when setDisplay returns true.
            if(!be.setDisplay(rows)) continue;
            BlockState state=level.m_8055_(anchor);
            level.m_7260_(anchor,state,state,2);
            sent++;
        }
        return sent;
    }

    /**
     * Set by validate when an owned board registers, or by provisionNatural once the sect has a
     * board.
     */
    public boolean naturalProvisioned(String sect) {
        return map("NaturalProvisioned341").m_128471_(sect);
    }

    /**
     * Tries up to 128 candidate anchors per call inside a box of width × 6 × depth starting at
     * origin, and places one board at the first safe spot the sect owns. The search stops once the
     * sect has a board.
     */
    public void provisionNatural(
            ServerLevel level,String sect,BlockPos origin,
            int width,int depth
    ) {
        // A sect that already has a registered board is only flagged, and nothing is placed.
        if(naturalProvisioned(sect)) return;
        if(enabled(level,sect)) {
            map("NaturalProvisioned341").m_128379_(sect,true);
            data.m_77762_();
            return;
        }
        // Width and depth are clamped to 1..128, so limit stays positive and the floorMod calls
        // are well defined.
        int w=Math.max(1,Math.min(128,width));
        int d=Math.max(1,Math.min(128,depth));
        // Four facings × w × d × 6 heights. For example, w=2 and d=3 give limit 144.
        int limit=w*d*6*4;
        int cursor=surveys.getOrDefault(sect,0);
        Direction[] faces={
                Direction.NORTH,Direction.EAST,Direction.SOUTH,Direction.WEST
        };
        for(int n=0;n<128;n++) {
            // cursor encodes facing, then x, z and a height offset of 0..5
            int index=Math.floorMod(cursor++,limit);
            // Worked example with w=2, d=3 and cursor 37: face index 1 is EAST, index becomes 9,
            // and the anchor is origin plus x=9%2=1, y=9/6=1, z=(9/2)%3=1.
            Direction face=faces[index%4];
            index/=4;
            BlockPos anchor=origin.m_7918_(
                    index%w,index/(w*d),(index/w)%d);
            boolean safe=true;
            for(int c=0;c<3 && safe;c++) for(int row=0;row<2 && safe;row++) {
                BlockPos at=SectTaskBoardBlock.cell(anchor,face,c,row);
                BlockPos back=at.m_121945_(face.m_122424_());
                BlockPos front=at.m_121945_(face);
                // Each cell and the blocks in front of and behind it must be loaded, and the cell
                // must be inside the world border and build height, air and without a block
                // entity. The space in front must be air, the block behind must be sturdy on the
                // board's side, and bottom-row cells need sturdy ground under both the cell and
                // the space in front.
                if(!loaded(level,at) || !loaded(level,back)
                        || !loaded(level,front)
                        || !level.m_6857_().m_61937_(at)
                        || level.m_151570_(at) || !level.m_8055_(at).m_60795_()
                        || level.m_7702_(at)!=null
                        || !level.m_8055_(front).m_60795_()
                        || !level.m_8055_(back)
                                .m_60783_(level,back,face)
                        || row==0 && (!level.m_8055_(at.m_7495_())
                                .m_60783_(level,at.m_7495_(),Direction.UP)
                                || !level.m_8055_(front.m_7495_())
                                .m_60783_(level,front.m_7495_(),Direction.UP))) {
                    safe=false;
                }
            }
            // Ownership is checked per candidate because taskBoardOwner depends on the anchor and
            // facing.
            if(!safe || !sect.equals(
                    data.taskBoardOwner(level,anchor,face))) continue;
            Block block=ModBlocks.SECT_TASK_BOARD.get();
            BlockState state=block.m_49966_()
                    .m_61124_(SectTaskBoardBlock.FACING,face);
            // Placement flags 3 notify neighbours and clients. setPlacedBy then runs with no
            // placer and an empty stack, so the block's own placement logic does the rest.
            level.m_7731_(anchor,state,3);
            block.m_6402_(level,anchor,state,null,ItemStack.f_41583_);
            if(enabled(level,sect)) {
                map("NaturalProvisioned341").m_128379_(sect,true);
                data.m_77762_();
                surveys.remove(sect);
                return;
            }
        }
        // The cursor wraps modulo limit, so later calls cycle through the box again.
        surveys.put(sect,Math.floorMod(cursor,limit));
    }

    /**
     * Uses positions without the residency filter, so a board with unloaded cells still counts,
     * and broken ones can be removed on the way.
     */
    public boolean enabled(ServerLevel level,String sect) {
        return !positions(level,sect,false).isEmpty();
    }

    /**
     * A session is valid only while the player is alive and present, the sect matches, the expiry
     * has not passed, the dimension is the same, the player is still a member, and the player is
     * within 8 blocks (squared distance 64) of the anchor's centre.
     */
    public boolean authorized(ServerPlayer player,String sect) {
        Session s=sessions.get(player.m_20148_());
        if(!player.m_6084_() || player.m_213877_() || s==null
                || !s.sect.equals(sect)
                || s.until<player.m_284548_().m_46467_()
                || !s.dimension.equals(player.m_9236_()
                        .m_46472_().m_135782_().toString())
                || !data.taskBoardMember(player,sect)
                || player.m_20275_(s.pos.m_123341_()+.5,
                        s.pos.m_123342_()+.5,s.pos.m_123343_()+.5)>64)
            return false;
        // The board itself must still be loaded, carry the session's id and be listed among the
        // sect's fully resident boards.
        if(!loaded(player.m_284548_(),s.pos)
                || !(player.m_284548_().m_7702_(s.pos)
                        instanceof SectTaskBoardBlockEntity be)
                || !be.boardId.equals(s.id)) return false;
        return positions(player.m_284548_(),sect,true).contains(s.pos);
    }

    public void close(ServerPlayer player) {
        sessions.remove(player.m_20148_());
    }

    /**
     * Accepts only the session's current nonce, then issues a new one and extends the expiry by
     * 1200 ticks, so each nonce works once.
     */
    public boolean consume(ServerPlayer player,UUID nonce) {
        Session s=sessions.get(player.m_20148_());
        if(s==null || !s.nonce.equals(nonce)
                || !authorized(player,s.sect)) return false;
        // The new nonce reaches the client only through a later send call.
        sessions.put(player.m_20148_(),new Session(
                s.dimension,s.pos,s.id,s.sect,UUID.randomUUID(),
                player.m_9236_().m_46467_()+1200L));
        return true;
    }

    public String sessionSect(ServerPlayer player) {
        Session s=sessions.get(player.m_20148_());
        return s==null ? "" : s.sect;
    }

    /**
     * Clicking any cell opens the board at its anchor. validate runs first so a damaged board is
     * repaired or broken before access is checked.
     */
    public void open(ServerPlayer player,BlockPos clicked) {
        ServerLevel level=player.m_284548_();
        BlockState state=level.m_8055_(clicked);
        if(!(state.m_60734_() instanceof SectTaskBoardBlock)
                || !(level.m_7702_(clicked)
                        instanceof SectTaskBoardBlockEntity be)) return;
        // anchor turns the clicked cell back into column 0, row 0 using the block state.
        BlockPos pos=SectTaskBoardBlock.anchor(clicked,state);
        validate(level,pos,state,be.boardId);
        String sect=data.taskBoardOwner(
                level,pos,state.m_61143_(SectTaskBoardBlock.FACING));
        if(!data.taskBoardMember(player,sect)
                || !positions(level,sect,true).contains(pos)) {
            player.m_5661_(Component.m_237115_(
                    PREFIX+"unavailable"),true);
            return;
        }
        // Expired sessions of all players are pruned here. Otherwise they stay until the player's
        // own session is replaced or closed.
        sessions.entrySet().removeIf(e->e.getValue().until<level.m_46467_());
        sessions.put(player.m_20148_(),new Session(
                level.m_46472_().m_135782_().toString(),pos,be.boardId,sect,
                UUID.randomUUID(),
                level.m_46467_()+1200L));
        send(player);
    }

    /**
     * Sends the sect screen. Only a valid session adds the board flag, the current nonce and the
     * task list.
     */
    public void send(ServerPlayer player) {
        String sect=sessionSect(player);
        if(!authorized(player,sect)) {
            close(player);
            player.m_5661_(Component.m_237115_(PREFIX+"unavailable"),true);
            // Even on failure the client gets a plain snapshot without the board fields, after the
            // session is dropped and the action-bar message is shown.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(()->player),
                    new OpenSectScreenPacket(data.snapshot(player,null)));
            return;
        }
        // The session lookup below is safe because authorized already required a session.
        CompoundTag snapshot=data.snapshot(player,null);
        snapshot.m_128379_("TaskBoard",true);
        snapshot.m_128362_("BoardNonce",sessions.get(player.m_20148_()).nonce);
        snapshot.m_128365_("tasks",data.boardTasksSnapshot(player));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),
                new OpenSectScreenPacket(snapshot));
    }

    /**
     * Stores a copy of row in the sect's history list (NBT type 10) and keeps at most the newest
     * 256 entries by dropping from the front.
     */
    public void history(String sect,CompoundTag row) {
        ListTag rows=map("History").m_128437_(sect,10);
        rows.add(row.m_6426_());
        while(rows.size()>256) rows.remove(0);
        // getList hands back a fresh list when the key is absent, so the list is put back every
        // time.
        map("History").m_128365_(sect,rows);
        data.m_77762_();
    }

    /**
     * Returns a copy so callers cannot edit the stored history.
     */
    public ListTag history(String sect) {
        return map("History").m_128437_(sect,10).m_6426_();
    }

    /**
     * A missing key reads as 0, which a caller comparing against the game time sees as no
     * cooldown.
     */
    public long cooldown(String sect,UUID npc) {
        return map("Cooldown").m_128454_(sect+"/"+npc);
    }

    /**
     * Stores the time the cooldown ends, 24000 ticks after now.
     */
    public void cooldown(String sect,UUID npc,long now) {
        map("Cooldown").m_128356_(sect+"/"+npc,now+24000L);
        data.m_77762_();
    }

    /**
     * Queues the message as JSON text in a string list (NBT type 8) under the owner's UUID until
     * deliverNotices runs.
     */
    public void notify(UUID owner,Component message) {
        ListTag rows=map("Notices").m_128437_(owner.toString(),8);
        rows.add(StringTag.m_129297_(
                Component.Serializer.m_130703_(message)));
        map("Notices").m_128365_(owner.toString(),rows);
        data.m_77762_();
    }

    public void deliverNotices(ServerPlayer player) {
        ListTag rows=map("Notices").m_128437_(
                player.m_20148_().toString(),8);
        if(rows.isEmpty()) return;
        // At most 8 notices are delivered per call, always taken from the front so the oldest
        // arrive first.
        int count=Math.min(8,rows.size());
        for(int i=0;i<count;i++) {
            Component message=Component.Serializer.m_130701_(
                    rows.m_128778_(0));
            // Entries that do not parse are removed without being sent.
            if(message!=null) player.m_213846_(message);
            rows.remove(0);
        }
        // The key is removed once emptied so that finished players leave no entry behind.
        if(rows.isEmpty()) map("Notices").m_128473_(
                player.m_20148_().toString());
        data.m_77762_();
    }
}
