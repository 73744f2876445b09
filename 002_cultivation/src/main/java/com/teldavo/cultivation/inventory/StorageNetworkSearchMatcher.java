/*
 * Builds one normalized text document for each storage-network entry from its sample stack, and
 * matches queries against those documents. A query is split into space-separated tokens, and a
 * document matches only when every token occurs as a substring of its text. Queries and documents
 * go through the same normalize step, so case, formatting and compatibility forms line up on both
 * sides. Results come back as a BitSet keyed by each document's snapshotIndex, so it refers back
 * to the entry list given to index. StackIdentity is a separate equality key that pairs an item
 * with its tag.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.StorageNetwork;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable, bounded search primitive for storage-network entries.
 *
 * <p>The matcher builds one immutable search document per snapshot entry and returns a
 * bitset over that snapshot.</p>
 */
public final class StorageNetworkSearchMatcher {
    public static final int MAX_QUERY_LENGTH = 64;
    public static final int MAX_MATCH_WORDS = 512;

    /** Maximum length of each text field added to a search document. */
    private static final int MAX_FIELD_LENGTH = 256;
    /**
     * Used by normalize to collapse whitespace runs into one space, so splitting on a single space
     * never yields empty tokens.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private StorageNetworkSearchMatcher() {}

    /** One immutable document for one snapshot entry. */
    public record SearchDocument(int snapshotIndex, String haystack) {}

    /** Exact item identity: the item together with its NBT tag. */
    public static final class StackIdentity {
        private final Item item;
        @Nullable private final CompoundTag tag;
        /**
         * Computed once at construction; a lookup key keeps the caller's tag uncopied, so its hash
         * reflects that tag as it was when the key was made.
         */
        private final int hashCode;

        private StackIdentity(Item item, @Nullable CompoundTag tag, boolean copyTag) {
            this.item = Objects.requireNonNull(item, "item");
            // When copyTag is true the tag is replaced by the result of m_6426_, otherwise the
            // caller's instance is kept.
            this.tag = tag == null ? null : copyTag ? tag.m_6426_() : tag;
            // A null tag contributes 0, so tagless keys hash on the item alone.
            this.hashCode = 31 * item.hashCode() + Objects.hashCode(this.tag);
        }

        /** Owns both item and a copy of the NBT tag; the item alone does not identify a storage stack. */
        public static StackIdentity of(ItemStack stack) {
            if (stack == null || stack.m_41619_()) throw new IllegalArgumentException("A storage search identity requires an item");
            return new StackIdentity(stack.m_41720_(), stack.m_41783_(), true);
        }

        /** A key that borrows the stack's tag without copying it, for transient lookups. */
        public static StackIdentity lookup(ItemStack stack) {
            if (stack == null || stack.m_41619_()) throw new IllegalArgumentException("A storage search lookup requires an item");
            return new StackIdentity(stack.m_41720_(), stack.m_41783_(), false);
        }

        public boolean matches(ItemStack stack) {
            // A stored null tag matches only a stack whose m_41783_ is also null.
            return stack != null && !stack.m_41619_() && stack.m_150930_(this.item) && Objects.equals(this.tag, stack.m_41783_());
        }

        @Override public boolean equals(Object other) {
            // Items compare by reference and tags by equals, so a lookup key and an owned key with
            // equal tags are interchangeable as map keys.
            return this == other || other instanceof StackIdentity identity
                    && this.item == identity.item && Objects.equals(this.tag, identity.tag);
        }

        @Override public int hashCode() { return this.hashCode; }
    }

    /**
     * Build one immutable document per snapshot entry.
     */
    public static List<SearchDocument> index(List<StorageNetwork.Entry> entries) {
        List<SearchDocument> documents = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            // The document index is the entry's position, which is the bit that match sets for it.
            documents.add(new SearchDocument(index, searchableText(entries.get(index).sample())));
        }
        return List.copyOf(documents);
    }

    /**
     * Return a compact bitset: bit {@code i} is set exactly when entry {@code i} matches.
     * An empty query matches nothing.
     */
    public static BitSet match(List<SearchDocument> documents, String query) {
        List<String> tokens = tokens(query);
        BitSet result = new BitSet(documents.size());
        if (tokens.isEmpty()) return result;
        // On the first missing token, control jumps to the next document, giving AND semantics
        // across tokens.
        scan:
        for (SearchDocument document : documents) {
            for (String token : tokens) {
                if (!document.haystack.contains(token)) continue scan;
            }
            // The set bit is the stored snapshotIndex, not the document's position in this list.
            result.set(document.snapshotIndex);
        }
        return result;
    }

    public static List<String> tokens(String query) {
        // The length cap applies before normalization, so formatting characters count toward the
        // 64.
        String normalized = normalize(bounded(query, MAX_QUERY_LENGTH));
        if (normalized.isEmpty()) return List.of();
        return List.of(normalized.split(" "));
    }

    public static boolean isActiveQuery(String query) {
        return !tokens(query).isEmpty();
    }

    public static boolean matchesAll(String haystack, List<String> tokens) {
        // An empty token list fails here, as in match, so a blank query never matches.
        if (haystack == null || tokens.isEmpty()) return false;
        for (String token : tokens) if (!haystack.contains(token)) return false;
        return true;
    }

    public static String searchableText(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        StringBuilder result = new StringBuilder();
        // Each lookup goes through safe, so a call that throws adds nothing instead of aborting
        // the whole document.
        append(result, safe(() -> stack.m_41786_().getString()));
        append(result, safe(() -> stack.m_41720_().m_7626_(stack).getString()));
        append(result, safe(stack::m_41778_));
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id != null) {
            append(result, id.toString());
            append(result, id.m_135827_());
            append(result, id.m_135815_());
            // Repeats the id's second part with '_' and '/' turned into spaces, so "a_b/c" also
            // yields "a b c" and each word can match alone.
            append(result, id.m_135815_().replace('_', ' ').replace('/', ' '));
        }
        // The joined text gets the same normalize as query tokens, so substring checks compare
        // like with like.
        return normalize(result.toString());
    }

    private static void append(StringBuilder target, String value) {
        String bounded = bounded(value, MAX_FIELD_LENGTH);
        // Blank fields are dropped, so no doubled separator spaces appear.
        if (bounded.isBlank()) return;
        if (!target.isEmpty()) target.append(' ');
        target.append(bounded);
    }

    /** Remove formatting, compatibility-normalize, lowercase, trim, and collapse whitespace. */
    private static String normalize(String value) {
        String stripped = ChatFormatting.m_126649_(value == null ? "" : value);
        // A null from m_126649_ is treated as empty text.
        if (stripped == null) stripped = "";
        // NFKC folds compatibility forms, such as full-width letters, onto their plain form.
        String compatible = Normalizer.normalize(stripped, Normalizer.Form.NFKC);
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String folded = compatible.toLowerCase(Locale.ROOT).trim();
        return WHITESPACE.matcher(folded).replaceAll(" ");
    }

    private static String bounded(String value, int maximum) {
        // A null value becomes "", and longer text is cut to its first maximum characters.
        return value == null || value.length() <= maximum ? (value == null ? "" : value) : value.substring(0, maximum);
    }

    private static String safe(java.util.function.Supplier<String> supplier) {
        try { return supplier.get(); }
        catch (RuntimeException | LinkageError ignored) { return ""; }
    }
}
