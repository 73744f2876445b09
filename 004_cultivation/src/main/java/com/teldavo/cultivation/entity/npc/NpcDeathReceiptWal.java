/*
 * Keeps an append-only file of NBT records, each carrying a sequence number and a Row tag, beside
 * a data file found by sidecarPathOrNull. append serializes the record, checks the round trip,
 * frames it with magic, length and CRC32, and writes it at the end of the file, truncating back if
 * the write fails. replay reads frames from the start, needs strictly rising sequences, and stops
 * at the first bad frame. It truncates a torn tail and reports a damaged stop so the caller can
 * use quarantineAndReopen. readAllQuietly reads the same frame format from a path without a
 * channel and changes nothing.
 */
package com.teldavo.cultivation.entity.npc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.jetbrains.annotations.Nullable;

/**
 * OS 文件 sidecar commit log，不是 SavedData。
 *
 * <p>物理帧：{@code RECORD_MAGIC + length + CRC32 + CompoundTag(Seq, Row)}。
 * 编码后立刻 round-trip 校验，不能原样解回的帧从不写入。</p>
 */
final class NpcDeathReceiptWal implements AutoCloseable {
    /**
     * Magic, payload length and CRC, each one int, make a 12-byte header.
     */
    private static final int HEADER_BYTES = Integer.BYTES * 3;
    private static final int RECORD_MAGIC = 0x58435701;
    /**
     * 8 MiB. Any header claiming more is read as damage, never as a torn tail.
     */
    private static final int MAX_RECORD_BYTES = 8 * 1024 * 1024;
    static final String SEQ_KEY = "Seq";
    static final String ROW_KEY = "Row";
    static final String REMOVED_KEY = "Removed";

    private final Path path;
    private final FileChannel channel;

    private NpcDeathReceiptWal(final Path path, final FileChannel channel) {
        this.path = path;
        this.channel = channel;
    }

    /**
     * Existing contents are kept and the position starts at the end, so appends follow the last
     * frame.
     */
    static NpcDeathReceiptWal open(final Path path) throws IOException {
        final Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        final FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        channel.position(channel.size());
        return new NpcDeathReceiptWal(path, channel);
    }

    Path path() {
        return this.path;
    }

    void append(final long sequence, final CompoundTag row) throws IOException {
        final CompoundTag record = new CompoundTag();
        record.m_128356_(SEQ_KEY, sequence);
        record.m_128365_(ROW_KEY, row);
        // A record whose bytes would not decode back to an equal tag throws here, before any byte
        // reaches the file.
        final byte[] payload = serialize(record);
        if (!deserialize(payload).equals(record)) {
            throw new IOException("NPC death receipt record " + sequence
                    + " does not survive its own NBT round trip");
        }
        final CRC32 crc = new CRC32();
        crc.update(payload, 0, payload.length);

        final ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + payload.length);
        buffer.putInt(RECORD_MAGIC);
        buffer.putInt(payload.length);
        // The CRC is stored as the low 32 bits cast to int, and the readers compare the same cast.
        buffer.putInt((int) crc.getValue());
        buffer.put(payload);
        buffer.flip();
        // Writes at an explicit offset equal to the current size; committed is the rollback point.
        final long committed = this.channel.size();
        long position = committed;
        try {
            while (buffer.hasRemaining()) {
                final int written = this.channel.write(buffer, position);
                // A write that accepts no bytes is treated as a failure so the loop cannot spin
                // forever.
                if (written <= 0) {
                    throw new IOException("NPC death receipt sidecar accepted no bytes at offset "
                            + position);
                }
                position += written;
            }
            this.channel.position(position);
        } catch (final IOException | RuntimeException failure) {
            // Truncating to committed removes a partly written frame so a later replay does not
            // meet it. A second failure here is swallowed so the original one is the one thrown.
            try {
                this.channel.truncate(committed);
                this.channel.position(committed);
            } catch (final IOException | RuntimeException ignored) {
                /* preserve the original durability failure */
            }
            throw failure;
        }
    }

    ReplayResult replay() throws IOException {
        final List<Record> records = new ArrayList<>();
        final long size = this.channel.size();
        long offset = 0L;
        long lastSequence = Long.MIN_VALUE;
        boolean damaged = false;
        final ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);

        // The loop needs a whole header. A remainder of 1 to 11 bytes ends it with offset below
        // size, which is handled as a tail.
        while (offset < size && offset + HEADER_BYTES <= size) {
            header.clear();
            if (!this.readFully(header, offset)) {
                break;
            }
            header.flip();
            final int magic = header.getInt();
            final int length = header.getInt();
            final int expectedCrc = header.getInt();
            // A bad magic or length is reported as damage. A frame that merely runs past the end
            // of the file is reported as a tail.
            if (magic != RECORD_MAGIC || length <= 0 || length > MAX_RECORD_BYTES) {
                damaged = true;
                break;
            }
            // Payload cut off by the end of file is treated as an interrupted append.
            if (offset + HEADER_BYTES + length > size) {
                break;
            }
            final ByteBuffer payload = ByteBuffer.allocate(length);
            if (!this.readFully(payload, offset + HEADER_BYTES)) {
                break;
            }
            final byte[] bytes = payload.array();
            final CRC32 crc = new CRC32();
            crc.update(bytes, 0, bytes.length);
            if ((int) crc.getValue() != expectedCrc) {
                damaged = true;
                break;
            }
            final CompoundTag record;
            try {
                record = deserialize(bytes);
            } catch (final IOException | RuntimeException malformed) {
                damaged = true;
                break;
            }
            final long sequence = record.m_128454_(SEQ_KEY);
            // Sequences must rise strictly, so a repeated or reordered frame stops replay as
            // damage.
            if (!record.m_128441_(ROW_KEY) || sequence <= lastSequence) {
                damaged = true;
                break;
            }
            lastSequence = sequence;
            records.add(new Record(sequence, record.m_128469_(ROW_KEY)));
            offset += HEADER_BYTES + length;
        }

        if (damaged) {
            // damagedBytes counts from the first bad frame to the end of the file. The records
            // before it are still returned.
            return new ReplayResult(records, Stop.DAMAGED, size - offset);
        }
        // The torn tail is cut so the next append starts on a frame boundary: with size 100 and
        // the last good frame ending at 90, the file becomes 90 bytes.
        if (offset < size) {
            this.channel.truncate(offset);
            this.channel.position(offset);
            return new ReplayResult(records, Stop.TAIL, 0L);
        }
        return new ReplayResult(records, Stop.CLEAN, 0L);
    }

    /**
     * Closes this instance and moves the file aside with a millisecond suffix, deleting it if the
     * move fails, then opens an empty file at the same path. Callers must continue with the
     * returned instance.
     */
    NpcDeathReceiptWal quarantineAndReopen() throws IOException {
        this.close();
        final Path quarantined = this.path.resolveSibling(this.path.getFileName()
                + ".damaged-" + System.currentTimeMillis());
        try {
            Files.move(this.path, quarantined, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException | RuntimeException unmovable) {
            Files.deleteIfExists(this.path);
        }
        return open(this.path);
    }

    /** Best-effort hint for the log of where a damaged file is moved. */
    String quarantinePathHint() {
        return this.path + ".damaged-<timestamp>";
    }

    /**
     * Drops every record by truncating to zero.
     */
    void reset() throws IOException {
        this.channel.truncate(0L);
        this.channel.position(0L);
    }

    /**
     * Returns -1 when the size cannot be read.
     */
    long sizeBytes() {
        try {
            return this.channel.size();
        } catch (final IOException unreadable) {
            return -1L;
        }
    }

    @Override
    public void close() throws IOException {
        this.channel.close();
    }

    /**
     * Returns false when the end of file comes before the buffer is full.
     */
    private boolean readFully(final ByteBuffer buffer, final long from) throws IOException {
        long position = from;
        while (buffer.hasRemaining()) {
            final int read = this.channel.read(buffer, position);
            if (read < 0) {
                return false;
            }
            position += read;
        }
        return true;
    }

    private static byte[] serialize(final CompoundTag record) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(record, output);
        }
        return bytes.toByteArray();
    }

    private static CompoundTag deserialize(final byte[] bytes) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return NbtIo.m_128934_(input, NbtAccounter.f_128917_);
        }
    }

    /** Read-only, best-effort replay that stops at the first bad frame. */
    static List<Record> readAllQuietly(final Path path) {
        // Unlike replay, this does no sequence order check and no truncation, and a missing or
        // unreadable file gives an empty list.
        final List<Record> records = new ArrayList<>();
        if (!Files.isRegularFile(path)) {
            return records;
        }
        final byte[] bytes;
        int offset;
        try {
            bytes = Files.readAllBytes(path);
            offset = 0;
        } catch (final IOException unreadable) {
            return records;
        }
        while (offset + HEADER_BYTES <= bytes.length) {
            final ByteBuffer header = ByteBuffer.wrap(bytes, offset, HEADER_BYTES);
            final int magic = header.getInt();
            final int length = header.getInt();
            final int expectedCrc = header.getInt();
            if (magic != RECORD_MAGIC || length <= 0 || length > MAX_RECORD_BYTES
                    || offset + HEADER_BYTES + length > bytes.length) {
                break;
            }
            final byte[] payload = new byte[length];
            System.arraycopy(bytes, offset + HEADER_BYTES, payload, 0, length);
            final CRC32 crc = new CRC32();
            crc.update(payload, 0, payload.length);
            if ((int) crc.getValue() != expectedCrc) {
                break;
            }
            try {
                final CompoundTag record = deserialize(payload);
                if (!record.m_128441_(ROW_KEY)) {
                    break;
                }
                records.add(new Record(record.m_128454_(SEQ_KEY), record.m_128469_(ROW_KEY)));
            } catch (final IOException | RuntimeException malformed) {
                break;
            }
            // Frames have one physical payload shape: wrapped Row tag plus Seq.
            offset += HEADER_BYTES + length;
        }
        return records;
    }

    record Record(long sequence, CompoundTag row) {}

    enum Stop { CLEAN, TAIL, DAMAGED }

    /**
     * complete is true for CLEAN and TAIL, since the records cover everything before the cut.
     */
    record ReplayResult(List<Record> records, Stop stop, long damagedBytes) {
        boolean complete() {
            return this.stop != Stop.DAMAGED;
        }
    }

    /**
     * Replaces the last extension with ".wal", e.g. "deaths.dat" becomes "deaths.wal". A name with
     * no dot or only a leading dot keeps its whole name, so ".dat" becomes ".dat.wal".
     */
    static @Nullable Path sidecarPathOrNull(final @Nullable Path dataFile) {
        if (dataFile == null) {
            return null;
        }
        final String name = dataFile.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        final String base = dot <= 0 ? name : name.substring(0, dot);
        return dataFile.resolveSibling(base + ".wal");
    }
}
