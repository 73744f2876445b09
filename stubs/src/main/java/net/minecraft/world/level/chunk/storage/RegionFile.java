// Stand-in for Minecraft's RegionFile: one region (32x32 chunks) of a world save in the sectored region layout:
// an 8 KiB header of chunk locations and timestamps, then each chunk as a length, a compression byte and its data.
package net.minecraft.world.level.chunk.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final byte GZIP = 1;
    private static final byte DEFLATE = 2;
    private static final byte NONE = 3;

    private final FileChannel file;
    private final int[] offsets = new int[1024];
    private final int[] timestamps = new int[1024];

    /**
     * Unlike Minecraft's RegionFile, which keeps oversized chunks as files in the directory and
     * forces writes to disk when sync is set, this stub ignores both arguments.
     */
    public RegionFile(Path path, Path directory, boolean sync) throws IOException {
        this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        if (file.size() < 2L * SECTOR) {
            file.write(ByteBuffer.allocate(2 * SECTOR), 0);
        }
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        file.read(header, 0);
        header.flip();
        for (int i = 0; i < 1024; i++) {
            offsets[i] = header.getInt();
        }
        for (int i = 0; i < 1024; i++) {
            timestamps[i] = header.getInt();
        }
    }

    private static int index(ChunkPos pos) {
        return (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
    }

    /** getChunkDataInputStream: the chunk's uncompressed data, or null when the region holds no such chunk */
    public DataInputStream m_63645_(ChunkPos pos) throws IOException {
        int location = offsets[index(pos)];
        if (location == 0) {
            return null;
        }
        long start = (long) (location >>> 8) * SECTOR;
        ByteBuffer head = ByteBuffer.allocate(5);
        file.read(head, start);
        head.flip();
        int length = head.getInt() - 1;
        byte compression = head.get();
        if (length < 0) {
            return null;
        }
        ByteBuffer body = ByteBuffer.allocate(length);
        file.read(body, start + 5);
        InputStream raw = new ByteArrayInputStream(body.array(), 0, body.position());
        InputStream data = switch (compression) {
            case GZIP -> new GZIPInputStream(raw);
            case DEFLATE -> new InflaterInputStream(raw);
            case NONE -> raw;
            default -> throw new IOException("Unknown chunk compression " + compression + " at " + pos);
        };
        return new DataInputStream(new BufferedInputStream(data));
    }

    /** getChunkDataOutputStream: data written to it replaces the chunk (deflated) when the stream is closed */
    public DataOutputStream m_63678_(ChunkPos pos) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return new DataOutputStream(new DeflaterOutputStream(bytes) {
            @Override
            public void close() throws IOException {
                super.close();
                RegionFile.this.write(pos, bytes.toByteArray());
            }
        });
    }

    /**
     * This stub always appends the chunk past the file's end and never reuses freed sectors,
     * unlike Minecraft's, which allocates free sectors; a chunk of 256 or more sectors also gets
     * no external file here, only a sector count capped at 255.
     */
    private synchronized void write(ChunkPos pos, byte[] compressed) throws IOException {
        int sectors = (compressed.length + 5 + SECTOR - 1) / SECTOR;
        long end = Math.max(2L * SECTOR, file.size());
        int firstSector = (int) ((end + SECTOR - 1) / SECTOR);
        ByteBuffer chunk = ByteBuffer.allocate(sectors * SECTOR);
        chunk.putInt(compressed.length + 1);
        chunk.put(DEFLATE);
        chunk.put(compressed);
        chunk.rewind();
        file.write(chunk, (long) firstSector * SECTOR);
        int i = index(pos);
        offsets[i] = firstSector << 8 | Math.min(sectors, 255);
        timestamps[i] = (int) (System.currentTimeMillis() / 1000L);
        writeHeader();
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        for (int offset : offsets) {
            header.putInt(offset);
        }
        for (int timestamp : timestamps) {
            header.putInt(timestamp);
        }
        header.flip();
        file.write(header, 0);
    }

    /** flush */
    public void m_63637_() throws IOException {
        file.force(true);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
