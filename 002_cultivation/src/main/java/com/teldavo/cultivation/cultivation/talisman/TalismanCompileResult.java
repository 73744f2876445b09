/*
 * Holds the outcome of compiling a talisman plan: either a compiled plan with no issues, or no
 * plan with at least one issue. The success and failure factories are the only ways to build it,
 * and the constructor rejects any mix of the two.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class TalismanCompileResult {
    private final Optional<CompiledTalismanPlan> compiledPlan;
    private final List<TalismanCompileIssue> issues;

    private TalismanCompileResult(
            Optional<CompiledTalismanPlan> compiledPlan,
            List<TalismanCompileIssue> issues) {
        this.compiledPlan = Objects.requireNonNull(compiledPlan, "compiledPlan");
        // The copy is immutable, so later changes to the caller's list do not show here;
        // List.copyOf also throws on null elements.
        this.issues = List.copyOf(issues);
        // Having a plan must coincide with having no issues; a plan with issues, or neither,
        // throws.
        if (compiledPlan.isPresent() == !this.issues.isEmpty()) {
            throw new IllegalArgumentException("Compile result must contain exactly one outcome");
        }
    }

    public static TalismanCompileResult success(CompiledTalismanPlan compiledPlan) {
        return new TalismanCompileResult(Optional.of(Objects.requireNonNull(compiledPlan)), List.of());
    }

    public static TalismanCompileResult failure(List<TalismanCompileIssue> issues) {
        Objects.requireNonNull(issues, "issues");
        // The constructor would also reject an empty list without a plan, but only with its
        // general message.
        if (issues.isEmpty()) {
            throw new IllegalArgumentException("Failure requires at least one issue");
        }
        return new TalismanCompileResult(Optional.empty(), issues);
    }

    public boolean isSuccess() {
        return compiledPlan.isPresent();
    }

    public Optional<CompiledTalismanPlan> compiledPlan() {
        return compiledPlan;
    }

    public List<TalismanCompileIssue> issues() {
        return issues;
    }

    /**
     * The issues' errors in the same order, without slot or glyph; empty on success.
     */
    public List<TalismanCompileError> errors() {
        return issues.stream().map(TalismanCompileIssue::error).toList();
    }
}
