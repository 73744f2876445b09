/*
 * Turns a captured stack into a Sample holding two single-line renderings: the complete stack and
 * an inline form of at most 60 frames. priorities() scores frames worth keeping: mod frames,
 * chunk-request or packet anchors, neighbours within eight frames of them, and the edges of the
 * stack. select() keeps the 60 candidates with the lowest scores, and format() joins the kept
 * frames, collapsing each skipped run into a count. The Sample later gains a full-stack receipt
 * and renders itself as metadata text.
 */
package com.teldavo.cultivation.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class SlowTickStackFormatter {
    public static final int INLINE_FRAME_LIMIT = 60;
    public static final int CONTEXT_RADIUS = 8;

    /**
     * Edge band kept from deep stacks: the first six (innermost) and last eight (outermost)
     * frames.
     */
    private static final int INNER_FRAMES = 6;
    private static final int OUTER_FRAMES = 8;
    /**
     * Lower values are kept first: anchors get 0 or 1, neighbours get 2 plus distance (3 to 10),
     * edges get 11, and Integer.MAX_VALUE marks frames that are never shown.
     */
    private static final int MOD_PRIORITY = 0;
    private static final int ANCHOR_PRIORITY = 1;
    private static final int CONTEXT_PRIORITY = 2;
    private static final int EDGE_PRIORITY = 11;

    private SlowTickStackFormatter() {}

    public static Sample format(long sampleTick, StackTraceElement[] frames) {
        int[] priority = priorities(frames);
        boolean[] selected = select(priority);
        boolean chunkRequest = false;
        int inlineFrames = 0;
        int requiredFrames = 0;
        StringBuilder inline = new StringBuilder();
        StringBuilder complete = new StringBuilder();
        int omittedRun = 0;

        for (int index = 0; index < frames.length; index++) {
            StackTraceElement frame = frames[index];
            append(complete, singleLine(frame.toString()));
            chunkRequest |= isChunkRequest(frame);
            // Counts every candidate frame, so required context omitted is the number of
            // candidates that lost to the 60-frame cap.
            if (priority[index] != Integer.MAX_VALUE) requiredFrames++;

            if (!selected[index]) {
                omittedRun++;
                continue;
            }
            // Each gap between kept frames becomes one marker. Example: 86 skipped frames read
            // …(86 frames)….
            if (omittedRun > 0) {
                append(inline, "…(" + omittedRun + " frames)…");
            }
            omittedRun = 0;
            append(inline, shortFrame(frame));
            inlineFrames++;
        }
        if (omittedRun > 0) {
            append(inline, "…(" + omittedRun + " frames)…");
        }

        return new Sample(sampleTick, inline.toString(), complete.toString(), frames.length,
                inlineFrames, Math.max(0, requiredFrames - inlineFrames), chunkRequest, null);
    }

    private static int[] priorities(StackTraceElement[] frames) {
        int[] result = new int[frames.length];
        Arrays.fill(result, Integer.MAX_VALUE);
        for (int index = 0; index < frames.length; index++) {
            boolean mod = frames[index].getClassName().startsWith("com.teldavo.");
            if (!mod && !isChunkRequest(frames[index]) && !isPacketFrame(frames[index])) continue;
            // min keeps the best value when a frame is both an anchor and near another anchor; the
            // inner loop also reaches the anchor itself, but 2 never beats 0 or 1.
            result[index] = Math.min(result[index], mod ? MOD_PRIORITY : ANCHOR_PRIORITY);
            for (int near = Math.max(0, index - CONTEXT_RADIUS);
                 near <= Math.min(frames.length - 1, index + CONTEXT_RADIUS);
                 near++) {
                result[near] = Math.min(result[near],
                        CONTEXT_PRIORITY + Math.abs(index - near));
            }
        }
        // Stacks of 60 frames or fewer mark every frame, so all of them are shown. Example: 200
        // frames with one mod frame at index 100 give candidates 100, 92 to 108, 0 to 5 and 192 to
        // 199, which is 31 frames, all kept.
        for (int index = 0; index < frames.length; index++) {
            if (frames.length <= INLINE_FRAME_LIMIT
                    || index < INNER_FRAMES
                    || index >= frames.length - OUTER_FRAMES) {
                result[index] = Math.min(result[index], EDGE_PRIORITY);
            }
        }
        return result;
    }

    private static boolean[] select(int[] priority) {
        List<Integer> candidates = new ArrayList<>();
        for (int index = 0; index < priority.length; index++) {
            if (priority[index] != Integer.MAX_VALUE) candidates.add(index);
        }
        // Sorting by priority and then by index makes ties favour frames nearer the top of the
        // stack and keeps the choice deterministic.
        candidates.sort(Comparator.comparingInt((Integer candidate) -> priority[candidate])
                .thenComparingInt(Integer::intValue));
        boolean[] selected = new boolean[priority.length];
        for (int index = 0; index < Math.min(INLINE_FRAME_LIMIT, candidates.size()); index++) {
            selected[candidates.get(index)] = true;
        }
        return selected;
    }

    private static boolean isChunkRequest(StackTraceElement frame) {
        String owner = frame.getClassName();
        // Only these three owners count, and only with one of the listed method names.
        if (!owner.equals("net.minecraft.world.level.Level")
                && !owner.equals("net.minecraft.world.level.LevelReader")
                && !owner.equals("net.minecraft.server.level.ServerChunkCache")) {
            return false;
        }
        return switch (frame.getMethodName()) {
            case "getChunk", "m_7587_", "m_6522_", "m_6325_", "m_46819_" -> true;
            default -> false;
        };
    }

    private static boolean isPacketFrame(StackTraceElement frame) {
        String owner = frame.getClassName();
        // Besides the three named classes, any class under the protocol package whose name ends in
        // Packet counts.
        return owner.equals("net.minecraft.server.network.ServerConnectionListener")
                || owner.equals("net.minecraft.server.network.ServerGamePacketListenerImpl")
                || owner.equals("net.minecraft.network.protocol.PacketUtils")
                || (owner.startsWith("net.minecraft.network.protocol.")
                && owner.endsWith("Packet"));
    }

    private static String shortFrame(StackTraceElement frame) {
        String owner = frame.getClassName();
        // Gives the simple class name, method and line number; getLineNumber is negative when the
        // line is unknown.
        return singleLine(owner.substring(owner.lastIndexOf('.') + 1) + "."
                + frame.getMethodName() + ':' + frame.getLineNumber());
    }

    private static String singleLine(String value) {
        return value.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void append(StringBuilder out, String value) {
        // Frames are joined innermost first, so reading left to right goes from callee to caller.
        if (!out.isEmpty()) out.append(" <- ");
        out.append(value);
    }

    public record Sample(
            long sampleTick,
            String inlineStack,
            String completeStack,
            int totalFrames,
            int inlineFrames,
            int requiredContextOmitted,
            boolean chunkRequest,
            RollingStackLog.Receipt fullStackReceipt
    ) {
        /**
         * Records are immutable, so attaching the receipt copies every other field into a new
         * Sample.
         */
        public Sample withFullStackReceipt(RollingStackLog.Receipt receipt) {
            return new Sample(sampleTick, inlineStack, completeStack, totalFrames,
                    inlineFrames, requiredContextOmitted, chunkRequest, receipt);
        }

        public String storageMetadata() {
            // A null receipt means no full-stack write was offered for this sample.
            return fullStackReceipt == null
                    ? " | full_stack_status=not_attempted | stack_ref=unavailable"
                    : fullStackReceipt.metadata();
        }

        public String metadata() {
            return " | sample_tick=" + sampleTick
                    + " | frames=" + totalFrames
                    + " | inline_frames=" + inlineFrames
                    + " | required_context_omitted=" + requiredContextOmitted
                    + (chunkRequest
                    ? " | chunk_request=unavailable"
                    + " chunk_resident=unavailable"
                    + " chunk_context_reason=stacktrace_has_no_locals"
                    : "");
        }
    }
}
