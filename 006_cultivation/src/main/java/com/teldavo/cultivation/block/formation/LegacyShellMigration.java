/*
 * Removes legacy formation-shell barrier blocks from saved worlds, either just before levels load
 * or from the command line against a stopped world. For each dimension it streams the legacy
 * journal and the shell state lists on formation core plate block entities into per-chunk spool
 * files of original block states, and it builds a dome index from active sect-protection cores.
 * Each region holding barrier palette entries or barrier block ticks is then copied, edited in a
 * staging folder, checksummed and copied back. Receipt files in the shell-migration253 work folder
 * let an interrupted run resume. Afterwards the journal is deleted, and any existing dome index is
 * reconciled against the cores found in the chunks.
 */
package com.teldavo.cultivation.block.formation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LegacyShellMigration {
  /**
   * Journal file looked up in each dimension's data folder; it is read once and is deleted only
   * after its recorded checksum still matches.
   */
  private static final String LEGACY = "teldavo_cultivation_formation_shell_maintenance.dat";
  /**
   * Block ids counted as barriers both in section palettes and in block ticks; states with these
   * names are never spooled or restored as originals.
   */
  private static final String SECT = "teldavo_cultivation:sect_protection_barrier";
  private static final String PERSONAL = "teldavo_cultivation:personal_spirit_shield_barrier";

  private LegacyShellMigration() {
  }

  /**
   * Any I/O failure aborts server start, so the world never opens half-migrated; work folders and
   * copied originals stay on disk for the offline entry point to resume from.
   */
  @SubscribeEvent
  public static void beforeLevels(ServerAboutToStartEvent event) {
    try {
      migrateWorld(event.getServer().m_129843_(LevelResource.f_78182_));
    } catch (IOException exception) {
      throw new IllegalStateException("Shell migration incomplete; source logs retained. Run the offline shell migration tool before opening this world.", exception);
    }
  }

  /**
   * Accepts exactly "--world <dir>". The world's session.lock is created if absent and locked with
   * tryLock; a null lock means another process holds it, so nothing is touched.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2 || !args[0].equals("--world")) {
      throw new IllegalArgumentException("Usage: LegacyShellMigration --world <stopped-world-directory>");
    }
    Path world = Path.of(args[1]).toRealPath();
    try (FileChannel lockFile = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         FileLock lock = lockFile.tryLock()) {
      if (lock == null) throw new IOException("World is running: session.lock is held");
      migrateWorld(world);
    }
    System.out.println("Shell migration verified. Checksums and original regions retained in shell-migration253.");
  }

  /**
   * Dimension roots are kept in insertion order without duplicates: the world root, the two
   * vanilla folders if present, and the parent of every folder named region found up to 8 levels
   * below dimensions. Reconciliation runs after migration for every root, even when complete.txt
   * makes migration return at once.
   */
  public static void migrateWorld(Path world) throws IOException {
    Set<Path> dimensions = new LinkedHashSet<>();
    dimensions.add(world);
    for (String vanilla : List.of("DIM-1", "DIM1")) if (Files.isDirectory(world.resolve(vanilla))) dimensions.add(world.resolve(vanilla));
    Path custom = world.resolve("dimensions");
    if (Files.isDirectory(custom)) try (Stream<Path> paths = Files.walk(custom, 8)) {
      paths.filter(p -> Files.isDirectory(p) && p.getFileName().toString().equals("region")).map(Path::getParent).forEach(dimensions::add);
    }
    for (Path dimension : dimensions) {
      migrateDimension(dimension.toAbsolutePath().normalize());
      reconcileIndex(dimension);
    }
  }

  /**
   * Rebuilds the Domes list by reloading each indexed core's chunk. An entry is dropped when its
   * region file, chunk or matching core plate block entity is missing, or when geometry returns
   * null for it. A surviving entry is replaced by freshly derived geometry that keeps only the
   * stored Sect string. The file is rewritten only when the new list differs.
   */
  private static void reconcileIndex(Path dimension) throws IOException {
    Path file = dimension.resolve("data").resolve("teldavo_active_domes253.dat");
    if (!Files.exists(file)) return;
    CompoundTag root = NbtIo.m_128937_(file.toFile()), data = root.m_128469_("data");
    ListTag old = data.m_128437_("Domes", 10), next = new ListTag();
    for (int i = 0; i < old.size(); i++) {
      CompoundTag entry = old.m_128728_(i); BlockPos core = BlockPos.m_122022_(entry.m_128454_("Core")); ChunkPos pos = new ChunkPos(core);
      // A region spans 32 chunks, so the region coordinate is the chunk coordinate shifted right
      // by 5; the shift floors, so chunk x 40 gives region 1 and chunk x -1 gives region -1.
      Path regionFile = dimension.resolve("region").resolve("r." + (pos.f_45578_ >> 5) + "." + (pos.f_45579_ >> 5) + ".mca");
      if (!Files.exists(regionFile)) continue;
      try (RegionFile region = new RegionFile(regionFile, regionFile.getParent(), false); DataInputStream input = region.m_63645_(pos)) {
        if (input == null) continue;
        CompoundTag chunk = NbtIo.m_128928_(input); ListTag entities = chunk.m_128437_("block_entities", 10);
        for (int j = 0; j < entities.size(); j++) {
          CompoundTag be = entities.m_128728_(j);
          if (be.m_128451_("x") == core.m_123341_() && be.m_128451_("y") == core.m_123342_() && be.m_128451_("z") == core.m_123343_() && be.m_128461_("id").contains("formation_core_plate")) {
            // Only the first matching block entity is used; when none matches, the entry is not
            // carried into the new list.
            CompoundTag actual = geometry(be); if (actual != null) { actual.m_128359_("Sect", entry.m_128461_("Sect")); next.add(actual); } break;
          }
        }
      }
    }
    if (!next.equals(old)) { data.m_128365_("Domes", next); writeTag(file, root); }
  }

  /**
   * Lets chunk callbacks throw IOException, which the standard functional interfaces cannot do.
   */
  @FunctionalInterface private interface ChunkVisitor { void visit(ChunkPos pos, CompoundTag chunk) throws IOException; }

  /**
   * Runs in phases, each guarded by a marker file: spooling, which is skipped once spooled.txt
   * exists; per-region migration with its own receipts; index installation; journal deletion; and
   * finally complete.txt.
   */
  private static void migrateDimension(Path dim) throws IOException {
    Path work = dim.resolve("shell-migration253"), done = work.resolve("complete.txt");
    // complete.txt is written last, so its presence means every later step has finished for this
    // dimension.
    if (Files.exists(done)) return; Files.createDirectories(work);
    Path region = dim.resolve("region"), data = dim.resolve("data"), journal = data.resolve(LEGACY), spool = work.resolve("restores");
    Files.createDirectories(spool);
    List<Path> regions = new ArrayList<>();
    if (Files.isDirectory(region)) try (Stream<Path> paths = Files.list(region)) {
      paths.filter(p -> p.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca")).sorted().forEach(regions::add);
    }
    // Spool files are appended to, so this phase is marked done only after both the journal and
    // every region have been read.
    if (!Files.exists(work.resolve("spooled.txt"))) {
      if (Files.exists(journal)) {
        // The journal copy is made once and is never overwritten on a rerun.
        Path original = work.resolve("legacy-original.dat"); if (!Files.exists(original)) Files.copy(journal, original);
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(journal))))) {
          // The journal is gzipped NBT: the root type byte must be 10, a compound, and its name is
          // read and discarded before the children are streamed.
          if (input.readUnsignedByte() != 10) throw new IOException("Invalid legacy journal root");
          input.readUTF(); readJournal(input, spool, 0);
        }
        // This checksum is compared again before deletion; if the journal changed in between,
        // migration aborts and the journal is kept.
        atomicText(work.resolve("legacy.sha256"), sha(journal));
      }
      CompoundTag index = new CompoundTag(); ListTag domes = new ListTag();
      // Journal states are spooled before these block entity states, and restore uses the first
      // usable row per position, so journal states take precedence.
      for (Path file : regions) visitRegion(file, (pos, chunk) -> { ListTag entities = chunk.m_128437_("block_entities", 10);
        for (int i = 0; i < entities.size(); i++) { CompoundTag core = entities.m_128728_(i); if (!core.m_128461_("id").contains("formation_core_plate")) continue;
          // Each row supplies a packed position in p and the original block state in s.
          for (String key : List.of("savedShellStates", "pendingShellRemovalStates")) { ListTag states = core.m_128437_(key, 10); for (int j=0;j<states.size();j++) { CompoundTag row=states.m_128728_(j);spool(spool,row.m_128454_("p"),row.m_128469_("s"));} }
          CompoundTag dome = geometry(core); if (dome != null) domes.add(dome); } });
      index.m_128365_("Domes", domes); CompoundTag root = new CompoundTag(); root.m_128365_("data", index); writeTag(work.resolve("index.dat"), root);
      atomicText(work.resolve("spooled.txt"), "verified source traversal\n");
    }
    // Regions are processed in sorted file-name order.
    for (Path file : regions) migrateRegion(file, work, spool);
    Files.createDirectories(data); Path targetIndex = data.resolve("teldavo_active_domes253.dat");
    // An index already in place is left alone; reconcileIndex corrects it afterwards.
    if (!Files.exists(targetIndex)) atomicCopy(work.resolve("index.dat"), targetIndex);
    if (Files.exists(journal)) { if (!sha(journal).equals(Files.readString(work.resolve("legacy.sha256")))) throw new IOException("Legacy journal changed during migration: " + journal); Files.delete(journal); }
    atomicText(done, "253\nregions=" + regions.size() + "\nindex=" + sha(targetIndex) + "\n");
  }

  private static CompoundTag geometry(CompoundTag core) {
    // Only activated cores with positive currentQi can yield a dome.
    if (!core.m_128471_("activated") || core.m_128454_("currentQi") <= 0L) return null;
    // The last activeFormations entry whose type is sect_protection is chosen.
    ListTag active = core.m_128437_("activeFormations", 10); CompoundTag protection = null; for (int i=0;i<active.size();i++) if(active.m_128728_(i).m_128461_("type").equals("sect_protection")) protection=active.m_128728_(i);
    // Falls back to the single activeFormation fields when the list has no sect_protection entry,
    // copying activeRadius and activeFlagTier.
    if(protection==null && core.m_128461_("activeFormation").equals("sect_protection")) {protection=new CompoundTag();protection.m_128405_("radius",core.m_128451_("activeRadius"));protection.m_128359_("tier",core.m_128461_("activeFlagTier"));}
    if(protection==null) return null; long pos=new BlockPos(core.m_128451_("x"),core.m_128451_("y"),core.m_128451_("z")).m_121878_();
    // Identity falls back to UUID(0,0) without TransportId; Owner is set only when present, and
    // Sect starts empty because reconcileIndex fills it from the existing index.
    CompoundTag result=new CompoundTag();result.m_128356_("Core",pos);result.m_128362_("Identity",core.m_128403_("TransportId")?core.m_128342_("TransportId"):new UUID(0,0));if(core.m_128403_("ActivationOwner148"))result.m_128362_("Owner",core.m_128342_("ActivationOwner148"));result.m_128359_("Tier",protection.m_128461_("tier"));result.m_128359_("Sect","");
    // Radii come from each sphere's r, deduplicated in first-seen order, or from the single radius
    // when there are no spheres.
    ListTag spheres=new ListTag();ListTag old=protection.m_128437_("spheres",10);Set<Integer>radii=new LinkedHashSet<>();for(int i=0;i<old.size();i++)radii.add(old.m_128728_(i).m_128451_("r"));if(radii.isEmpty())radii.add(protection.m_128451_("radius"));
    // Radii outside 1..255 are dropped; for example r values 12, 12 and 300 give one sphere of
    // radius 12, and a dome with no remaining sphere yields null.
    for(int r:radii){ if(r<=0||r>255)continue; CompoundTag sphere=new CompoundTag();sphere.m_128356_("Center",pos);sphere.m_128405_("Radius",r);spheres.add(sphere);} if(spheres.isEmpty())return null;result.m_128365_("Spheres",spheres);return result;
  }

  // Streams the legacy journal tag by tag, spooling restore states without loading the whole file.
  private static void readJournal(DataInputStream in, Path spool, int depth) throws IOException {
    // Nesting deeper than 4 compounds is rejected.
    if (depth > 4) throw new IOException("Unexpected journal nesting");
    // Type byte 0 ends the current compound and returns to the caller.
    for (int type; (type = in.readUnsignedByte()) != 0;) {
      String name = in.readUTF();
      if (type == 10 && name.equals("data")) { readJournal(in, spool, depth + 1); continue; }
      // Journal versions above 5 are rejected.
      if (type == 3 && name.equals("Version")) { int version = in.readInt(); if (version > 5) throw new IOException("Unsupported shell journal version: " + version); continue; }
      if (type == 9 && (name.equals("Chunks") || name.equals("IngestionBatches"))) {
        int element = in.readUnsignedByte(); int length = in.readInt();
        // The element type must be compound, or end with length zero for an empty list; negative
        // lengths are rejected.
        if ((element != 10 && (element != 0 || length != 0)) || length < 0) throw new IOException("Invalid journal bucket list");
        for (int i = 0; i < length; i++) {
          CompoundTag bucket = (CompoundTag) TagTypes.m_129397_(element).m_7300_(in, 0, NbtAccounter.f_128917_);
          long[] positions = bucket.m_128467_("Positions"); ListTag restores = bucket.m_128437_("RestoreStates", 10);
          for (int j = 0; j < restores.size(); j++) { CompoundTag r = restores.m_128728_(j); int at = r.m_128451_("Index");
            // Each restore's Index points into the bucket's Positions array, and an out-of-range
            // index aborts the migration.
            if (at < 0 || at >= positions.length) throw new IOException("Invalid legacy restore index"); spool(spool, positions[at], r.m_128469_("State")); }
        }
      } else {
        // Any other tag is consumed through its TagTypes entry, so the stream stays aligned on the
        // next type byte.
        TagTypes.m_129397_(type).m_196159_(in);
      }
    }
  }

  private static boolean air(CompoundTag state) {
    // An empty name counts as air.
    return Set.of("", "minecraft:air", "minecraft:cave_air", "minecraft:void_air").contains(state.m_128461_("Name"));
  }

  private static boolean barrier(CompoundTag state) {
    String name = state.m_128461_("Name"); return name.equals(SECT) || name.equals(PERSONAL);
  }

  /**
   * Air and barrier originals are dropped here because Section.restore would reject them anyway.
   * Rows are appended to one file per chunk named from the block coordinates shifted right by 4,
   * so block x -1, z 35 goes to "-1.2.nbt-stream", matching the name restoreChunk builds from
   * chunk coordinates.
   */
  private static void spool(Path directory, long packed, CompoundTag original) throws IOException {
    if (air(original) || barrier(original)) return;
    BlockPos p = BlockPos.m_122022_(packed); Path file = directory.resolve((p.m_123341_() >> 4) + "." + (p.m_123343_() >> 4) + ".nbt-stream");
    CompoundTag row = new CompoundTag(); row.m_128356_("Pos", packed); row.m_128365_("State", original);
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)))) {
      NbtIo.m_128941_(row, out);
    }
  }

  /**
   * Region coordinates are parsed from names already filtered to r.<x>.<z>.mca. All 32x32 chunk
   * slots are tried, with z in the outer loop; for example r.-1.2 covers chunk x -32..-1 and z
   * 64..95, and empty slots are skipped.
   */
  private static void visitRegion(Path file, ChunkVisitor visitor) throws IOException {
    String[] parts = file.getFileName().toString().split("\\.");
    int rx = Integer.parseInt(parts[1]), rz = Integer.parseInt(parts[2]);
    try (RegionFile region = new RegionFile(file, file.getParent(), false)) {
      for (int z=0; z<32; z++) for (int x=0; x<32; x++) {
        ChunkPos pos = new ChunkPos(rx*32+x, rz*32+z);
        try (DataInputStream in = region.m_63645_(pos)) { if (in != null) visitor.visit(pos, NbtIo.m_128928_(in)); }
      }
    }
  }

  private static void migrateRegion(Path source, Path work, Path spool) throws IOException {
    // Each region gets a job folder named after its file; committed.txt there means the region is
    // finished.
    String name = source.getFileName().toString(); Path job = work.resolve(name), receipt = job.resolve("committed.txt"); if (Files.exists(receipt)) return;
    Path staged = job.resolve("staged"), ready = job.resolve("ready.properties");
    // ready.properties marks a completed staging, so a crash during copy-back only repeats the
    // verified copies and does not edit again.
    if (!Files.exists(ready)) {
      boolean[] needed = {false}; visitRegion(source, (pos, chunk) -> { if (hasBarriers(chunk) || hasOldTicks(chunk)) needed[0] = true; });
      // Regions without barrier palette entries or barrier ticks only get a receipt holding their
      // checksum and are never copied.
      Files.createDirectories(job); if (!needed[0]) { atomicText(receipt, "unchanged=" + sha(source) + "\n"); return; }
      // The backup and the staged copy both receive the .mca file and every c.<x>.<z>.mcc side
      // file for its chunks.
      Files.createDirectories(staged); Path backup = job.resolve("original"); Files.createDirectories(backup); copyRegionFiles(source, backup); copyRegionFiles(source, staged);
      Path edited = staged.resolve(name);
      try (RegionFile region = new RegionFile(edited, staged, true)) {
        // Chunks are read from the untouched source file, and only the ones restoreChunk changed
        // are written into the staged copy.
        visitRegion(source, (pos, chunk) -> { if (restoreChunk(chunk, pos, spool)) try (DataOutputStream out = region.m_63678_(pos)) { NbtIo.m_128941_(chunk, out); } });
        region.m_63637_();
      }
      Properties manifest = new Properties();
      // The manifest records a checksum for every staged file, so the commit can verify each file
      // before and after copying.
      try (Stream<Path> files = Files.list(staged)) { for (Path p : files.toList()) manifest.setProperty(p.getFileName().toString(), sha(p)); }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(); manifest.store(bytes, "Verified staged region transaction"); atomicBytes(ready, bytes.toByteArray());
      atomicText(job.resolve("original.sha256"), sha(backup.resolve(name)));
    }
    Properties manifest = new Properties(); try (InputStream input = Files.newInputStream(ready)) { manifest.load(input); }
    // A checksum mismatch aborts before the receipt is written, so the next run retries the commit
    // from the same staged files.
    for (String file : manifest.stringPropertyNames()) {
      Path from = staged.resolve(file), to = source.getParent().resolve(file);
      if (!sha(from).equals(manifest.getProperty(file))) throw new IOException("Staged migration checksum mismatch: " + from);
      atomicCopy(from, to);
      if (!sha(to).equals(manifest.getProperty(file))) throw new IOException("Committed migration checksum mismatch: " + to);
    }
    atomicText(receipt, "verified=" + sha(source) + "\n");
  }

  private static void copyRegionFiles(Path region, Path target) throws IOException {
    Files.copy(region, target.resolve(region.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    String[] parts = region.getFileName().toString().split("\\."); int rx=Integer.parseInt(parts[1]), rz=Integer.parseInt(parts[2]);
    // Side files are named from absolute chunk coordinates, one possible name for each of the 1024
    // chunks.
    for (int z=0; z<32; z++) for (int x=0; x<32; x++) { String name="c."+(rx*32+x)+"."+(rz*32+z)+".mcc"; Path p=region.getParent().resolve(name); if (Files.exists(p)) Files.copy(p, target.resolve(name), StandardCopyOption.REPLACE_EXISTING); }
  }

  private static boolean hasBarriers(CompoundTag chunk) {
    // Only palettes are scanned, so a barrier entry that no cell uses still counts.
    ListTag sections = chunk.m_128437_("sections", 10);
    for (int i=0;i<sections.size();i++) {
      ListTag palette=sections.m_128728_(i).m_128469_("block_states").m_128437_("palette",10);
      for(int j=0;j<palette.size();j++) if(barrier(palette.m_128728_(j))) return true;
    }
    return false;
  }

  private static boolean hasOldTicks(CompoundTag chunk) {
    ListTag ticks = chunk.m_128437_("block_ticks", 10); for(int i=0;i<ticks.size();i++){String id=ticks.m_128728_(i).m_128461_("i"); if(id.equals(PERSONAL)||id.equals(SECT)) return true;} return false;
  }

  public static boolean restoreChunk(CompoundTag chunk, ChunkPos pos, Path spool) throws IOException {
    // Ticks are removed from the end backward so removal does not shift entries not yet checked.
    boolean changed=false; ListTag ticks=chunk.m_128437_("block_ticks",10); for(int i=ticks.size()-1;i>=0;i--){String id=ticks.m_128728_(i).m_128461_("i");if(id.equals(PERSONAL)||id.equals(SECT)){ticks.remove(i);changed=true;}}
    // Without a spool file or any barrier in a palette, only the tick removal can count as a
    // change.
    Path records=spool.resolve(pos.f_45578_+"."+pos.f_45579_+".nbt-stream"); if(!Files.exists(records)||!hasBarriers(chunk))return changed;
    // Sections are keyed by their Y byte, and a row's section is found by shifting its y right by
    // 4, so y -5 goes to section -1; rows with no matching section are skipped.
    Map<Integer,Section>sections=new HashMap<>();ListTag list=chunk.m_128437_("sections",10);for(int i=0;i<list.size();i++){CompoundTag s=list.m_128728_(i);if(s.m_128441_("block_states"))sections.put((int)s.m_128445_("Y"),new Section(s.m_128469_("block_states")));}
    // A position that appears in several rows is restored from the first one, because afterwards
    // its cell no longer holds a barrier and later rows are rejected.
    try(DataInputStream in=new DataInputStream(new BufferedInputStream(Files.newInputStream(records)))){while(in.available()>0){CompoundTag row=NbtIo.m_128928_(in);BlockPos p=BlockPos.m_122022_(row.m_128454_("Pos"));Section s=sections.get(p.m_123342_()>>4);if(s!=null&&s.restore(p,row.m_128469_("State")))changed=true;}}
    // Heightmaps are removed and isLightOn is cleared whenever a block changed, since the stored
    // height and light data may no longer match the blocks.
    for(Section s:sections.values())s.save(); if(changed){chunk.m_128473_("Heightmaps");chunk.m_128379_("isLightOn",false);} return changed;
  }

  // Unpacked 16x16x16 palette indices of a chunk section; cells never span two longs.
  private static final class Section {
    final CompoundTag tag; final ListTag palette; final int[] cells=new int[4096]; boolean dirty;
    Section(CompoundTag tag) throws IOException { this.tag=tag; palette=tag.m_128437_("palette",10); long[] data=tag.m_128467_("data"); if(palette.isEmpty()) throw new IOException("Missing block palette"); int bits=Math.max(4,32-Integer.numberOfLeadingZeros(palette.size()-1)),per=64/bits; if(palette.size()>1){ if(data.length<(4096+per-1)/per) throw new IOException("Truncated section palette data"); for(int i=0;i<4096;i++) cells[i]=(int)(data[i/per]>>((i%per)*bits)&((1L<<bits)-1));} }
    /**
     * A cell changes only while it holds a barrier. An equal palette entry is reused; otherwise a
     * copy is appended, which may widen the bit count that save recomputes, for example from 4 to
     * 5 bits when 16 entries grow to 17.
     */
    boolean restore(BlockPos pos, CompoundTag original) throws IOException { int at=(pos.m_123342_()&15)*256+(pos.m_123343_()&15)*16+(pos.m_123341_()&15); if(cells[at]>=palette.size())throw new IOException("Invalid palette index"); if(!barrier(palette.m_128728_(cells[at]))||air(original)||barrier(original))return false; int index=palette.indexOf(original); if(index<0){index=palette.size();palette.add(original.m_6426_());} cells[at]=index; dirty=true; return true; }
    void save(){ if(!dirty)return; int bits=Math.max(4,32-Integer.numberOfLeadingZeros(palette.size()-1)),per=64/bits; long[] data=new long[(4096+per-1)/per]; for(int i=0;i<4096;i++) data[i/per]|=((long)cells[i])<<((i%per)*bits); tag.m_128388_("data",data); }
  }

  /**
   * Hex SHA-256 read in 64 KiB blocks; every Java platform must provide SHA-256, so the
   * missing-algorithm case becomes an AssertionError.
   */
  private static String sha(Path file) throws IOException { try { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream input=Files.newInputStream(file)){byte[] buffer=new byte[65536];int count;while((count=input.read(buffer))>=0)digest.update(buffer,0,count);} return HexFormat.of().formatHex(digest.digest()); } catch(NoSuchAlgorithmException e){throw new AssertionError(e);} }
  /**
   * The tag is serialized in memory first, so the target file is replaced in one atomic move.
   */
  private static void writeTag(Path path, CompoundTag tag) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); NbtIo.m_128947_(tag,out); atomicBytes(path,out.toByteArray()); }

  /**
   * The copy goes to a .shell253.tmp sibling and is forced to disk before the atomic move, so the
   * target holds either its old or its new content, never a partial copy.
   */
  private static void atomicCopy(Path source, Path target) throws IOException { Path temporary=target.resolveSibling(target.getFileName()+".shell253.tmp"); Files.copy(source,temporary,StandardCopyOption.REPLACE_EXISTING); try(FileChannel channel=FileChannel.open(temporary,StandardOpenOption.WRITE)){channel.force(true);} Files.move(temporary,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
  private static void atomicText(Path path, String text) throws IOException { atomicBytes(path,text.getBytes(StandardCharsets.UTF_8)); }
  /**
   * Same pattern as atomicCopy, using a .tmp sibling that is replaced if it is left over from an
   * earlier run.
   */
  private static void atomicBytes(Path target, byte[] bytes) throws IOException { Path temporary=target.resolveSibling(target.getFileName()+".tmp"); Files.write(temporary,bytes); try(FileChannel channel=FileChannel.open(temporary,StandardOpenOption.WRITE)){channel.force(true);} Files.move(temporary,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
}
