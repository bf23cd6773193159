/*
 * Searches for an expression that reproduces the outputs of a set of examples, by building bigger
 * and bigger candidates. It starts from the allowed inputs, the constants and any reusable
 * expressions. Each candidate is run on the lesson examples plus any selection witnesses. Its
 * output list is its signature, and only the first expression with each signature is kept. Each
 * round combines the expressions added in the previous round with everything known so far. After
 * each round it checks for an exact match, and optionally for a single conditional built from
 * known parts. If no match is found by the lesson's depth limit, it throws.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Driver for composing only operators present in the learning contract. */
public final class MaintenanceCapabilityLearner {
    private MaintenanceCapabilityLearner() {}

    /**
     * Clones the input array when built and on every read, so neither the caller nor a reader can
     * change a stored example.
     */
    public record Example(long[] inputs, long output) {
        public Example { inputs = inputs.clone(); }
        @Override public long[] inputs() { return inputs.clone(); }
    }

    /**
     * Describes what a search may use: the questioned input count, which input indices and
     * constants may appear, the examples to match, the maximum composition depth and the allowed
     * operators.
     */
    public record Lesson(
            String question,
            int inputCount,
            List<Integer> usableInputs,
            List<Long> constants,
            List<Example> examples,
            int expressionDepth,
            List<MaintenanceProgram.Operator> operators
    ) {
        /**
         * The default operator list has six operators. It leaves out ABS, IF_NONZERO,
         * WRAP_SUBTRACT and GREATER_THAN, so the abs step and the conditional search only run when
         * a caller lists those operators.
         */
        public Lesson(
                String question, int inputCount, List<Integer> usableInputs, List<Long> constants,
                List<Example> examples, int expressionDepth
        ) {
            this(
                    question, inputCount, usableInputs, constants, examples, expressionDepth,
                    List.of(
                            MaintenanceProgram.Operator.MAX, MaintenanceProgram.Operator.MIN,
                            MaintenanceProgram.Operator.SAT_ADD,
                            MaintenanceProgram.Operator.SAT_MULTIPLY,
                            MaintenanceProgram.Operator.SUBTRACT_FLOOR_ZERO,
                            MaintenanceProgram.Operator.DIVIDE_POSITIVE));
        }
        /**
         * Requires a non-blank question, at least one input, a non-negative depth and at least one
         * example.
         */
        public Lesson {
            if (question == null || question.isBlank() || inputCount <= 0 || expressionDepth < 0
                    || examples == null || examples.isEmpty())
                throw new IllegalArgumentException("Missing learning contract");
            // List.copyOf makes each list unmodifiable, and it throws NullPointerException on a
            // null list or a null element.
            usableInputs = List.copyOf(usableInputs);
            constants = List.copyOf(constants);
            examples = List.copyOf(examples);
            operators = List.copyOf(operators);
            // INPUT and CONSTANT are leaf kinds and cannot be used as composing operators.
            if (operators.stream().anyMatch(o -> o == null
                    || o == MaintenanceProgram.Operator.INPUT
                    || o == MaintenanceProgram.Operator.CONSTANT))
                throw new IllegalArgumentException("Unsafe compositional operator inventory");
            // Every usable index must lie in [0, inputCount), and every example must carry exactly
            // inputCount inputs.
            if (usableInputs.stream().anyMatch(i -> i == null || i < 0 || i >= inputCount)
                    || constants.stream().anyMatch(c -> c == null)
                    || examples.stream().anyMatch(e -> e.inputs().length != inputCount))
                throw new IllegalArgumentException("Unsafe learning contract");
        }
    }

    public record Learned(
            MaintenanceProgram.Expression expression,
            int candidatesConsidered,
            String teachingQuestion
    ) {
        /**
         * Renders the result as newline-separated key=value text, stating that the examples are
         * satisfied and nothing more.
         */
        public String knowledge() {
            return "question=" + teachingQuestion + "\n"
                    + "method=enumerate_compositions_of_verified_operators\n"
                    + "program=" + expression.description() + "\n"
                    + "candidates_considered=" + candidatesConsidered + "\n"
                    + "status=EXAMPLES_SATISFIED_NOT_CAUSAL_PERFORMANCE_PROOF\n";
        }
    }

    /**
     * Record equality over the output list makes two expressions equal keys whenever they give the
     * same outputs on every selection example.
     */
    private record Signature(List<Long> outputs) {}

    public static Learned learn(Lesson lesson) {
        return learn(lesson, List.of(), List.of());
    }

    public static Learned learn(
            Lesson lesson, List<MaintenanceProgram.Expression> reusable) {
        return learn(lesson, reusable, List.of());
    }

    public static Learned learn(
            Lesson lesson, List<MaintenanceProgram.Expression> reusable,
            List<Example> selectionWitnesses
    ) {
        // Witnesses join the selection, so they must have the same arity as the lesson examples.
        for (Example witness : selectionWitnesses)
            if (witness.inputs().length != lesson.inputCount())
                throw new IllegalArgumentException("Malformed selection witness");
        // Insertion order is kept, so the match check and branch search prefer the earliest,
        // shallowest expressions found.
        Map<Signature, MaintenanceProgram.Expression> known = new LinkedHashMap<>();
        // The lesson examples come first and the witnesses after, and target holds the expected
        // outputs in that same order. For examples [3,5]→5 and [7,2]→7 the target is [5,7], and
        // MAX(input0,input1) has exactly that signature.
        List<Example> selection = new ArrayList<>(lesson.examples());
        selection.addAll(selectionWitnesses);
        List<Long> target = new ArrayList<>();
        for (Example example : selection) target.add(example.output());
        // A one-element array acts as a counter that the helpers can change. It counts every
        // candidate built, including duplicates and ones that fail.
        final int[] considered = {0};
        // Holds the expressions that first appeared in the latest round; only these are used as
        // left operands in the next round.
        List<MaintenanceProgram.Expression> last = new ArrayList<>();
        for (int idx : lesson.usableInputs())
            accept(selection, MaintenanceProgram.Expression.input(idx), known, last, considered);
        for (long constant : lesson.constants())
            accept(selection, MaintenanceProgram.Expression.constant(constant), known, last, considered);
        for (var saved : reusable)
            if (saved != null) accept(selection, saved, known, last, considered);
        // Round 0 checks the seeds. Each later round adds one level of composition, up to
        // expressionDepth.
        for (int depth = 0; depth <= lesson.expressionDepth(); depth++) {
            for (var found : known.entrySet())
                if (found.getKey().outputs().equals(target))
                    return new Learned(found.getValue(), considered[0], lesson.question());
            // The conditional search runs on every round, each time over all expressions known so
            // far.
            if (lesson.operators().contains(MaintenanceProgram.Operator.IF_NONZERO)
                    && lesson.expressionDepth() > 0) {
                var proposal = conditional(
                        selection, target, known, lesson.expressionDepth(), considered);
                if (proposal != null)
                    return new Learned(proposal, considered[0], lesson.question());
            }
            // Stops at the depth limit, or when the last round produced no new signature, since
            // further rounds could only repeat old pairs.
            if (depth == lesson.expressionDepth() || last.isEmpty()) break;

            // These are snapshots, because accept adds to known while these loops run, and
            // iterating its live values would throw ConcurrentModificationException.
            final List<MaintenanceProgram.Expression> frontier = new ArrayList<>(last);
            final List<MaintenanceProgram.Expression> previous = new ArrayList<>(known.values());
            final List<MaintenanceProgram.Expression> next = new ArrayList<>();
            // ABS takes one operand, so it is applied only to the expressions that are new this
            // round.
            if (lesson.operators().contains(MaintenanceProgram.Operator.ABS))
                for (var value : frontier)
                    accept(selection, MaintenanceProgram.Expression.abs(value),
                            known, next, considered);
            // Pairs each new expression with every known one, including other new ones. This means
            // combinations of two old expressions are never rebuilt.
            for (var left : frontier) {
                for (var right : previous) {
                    for (var op : lesson.operators()) {
                        // These two operators do not take this binary form; ABS is handled above
                        // and IF_NONZERO by the conditional search.
                        if (op == MaintenanceProgram.Operator.IF_NONZERO
                                || op == MaintenanceProgram.Operator.ABS) continue;
                        accept(selection, MaintenanceProgram.Expression.of(op, left, right),
                                known, next, considered);
                        // Only the operators whose order matters are also tried with the operands
                        // swapped; the others are tried in one order.
                        if (op == MaintenanceProgram.Operator.SUBTRACT_FLOOR_ZERO
                                || op == MaintenanceProgram.Operator.DIVIDE_POSITIVE
                                || op == MaintenanceProgram.Operator.WRAP_SUBTRACT
                                || op == MaintenanceProgram.Operator.GREATER_THAN)
                            accept(selection, MaintenanceProgram.Expression.of(op, right, left),
                                    known, next, considered);
                    }
                }
            }
            // The expressions added this round become the next round's left operands.
            last = next;
        }
        throw new IllegalArgumentException(
                "Lesson not solved by the currently verified operators; "
                        + "expand or teach a new capability");
    }

    /**
     * Searches for a single conditional whose condition and both branches are
     * already known expressions below the maximum depth; the condition must
     * split the witnesses into non-empty zero and non-zero groups.
     */
    private static MaintenanceProgram.Expression conditional(
            List<Example> witnesses, List<Long> target,
            Map<Signature, MaintenanceProgram.Expression> known,
            int maximumDepth, int[] considered
    ) {
        // Only expressions shallower than the limit can serve as condition or branches, and the
        // assembled choice is checked against the limit again at the end.
        final var available = known.values().stream()
                .filter(e -> e.depth() < maximumDepth).toList();
        for (var condition : available) {
            final var positive = new ArrayList<Integer>();
            final var negative = new ArrayList<Integer>();
            boolean invalid = false;
            // Sorts witness indices by the condition's value, zero into negative and non-zero into
            // positive. A condition that throws on any witness is dropped.
            for (int i = 0; i < witnesses.size(); i++) {
                try {
                    if (condition.evaluate(witnesses.get(i).inputs()) == 0) negative.add(i);
                    else positive.add(i);
                } catch (RuntimeException failed) {
                    invalid = true; break;
                }
            }
            // A condition that sends every witness to one side is skipped, because then one branch
            // alone would already have matched as a plain expression.
            if (invalid || positive.isEmpty() || negative.isEmpty()) continue;
            // Each branch is the first known expression that is correct on its own group of
            // witnesses.
            final var yes = matchingBranch(available, witnesses, target, positive);
            if (yes == null) continue;
            final var no = matchingBranch(available, witnesses, target, negative);
            if (no == null) continue;
            final var proposal = MaintenanceProgram.Expression.choose(condition, yes, no);
            // Only conditionals that get fully assembled are counted.
            considered[0]++;
            boolean verified = true;
            // The whole conditional is run on every witness, including cases where a branch
            // throws, before it is accepted.
            for (int i = 0; i < witnesses.size(); i++) {
                try {
                    if (proposal.evaluate(witnesses.get(i).inputs())
                            != target.get(i)) { verified = false; break; }
                } catch (RuntimeException invalidBranch) {
                    verified = false; break;
                }
            }
            if (verified && proposal.depth() <= maximumDepth) return proposal;
        }
        return null;
    }

    /**
     * Returns the first expression in the given order whose output matches the target at every
     * listed index. An expression that throws on one of them is skipped, and null means none fits.
     */
    private static MaintenanceProgram.Expression matchingBranch(
            List<MaintenanceProgram.Expression> available, List<Example> witnesses,
            List<Long> target, List<Integer> indices
    ) {
        // The label lets a mismatch or failure at any index move straight to the next candidate.
        candidate: for (var expression : available) {
            for (int index : indices) {
                try {
                    if (expression.evaluate(witnesses.get(index).inputs())
                            != target.get(index)) continue candidate;
                } catch (RuntimeException failed) { continue candidate; }
            }
            return expression;
        }
        return null;
    }

    private static void accept(
            List<Example> selection, MaintenanceProgram.Expression candidate,
            Map<Signature, MaintenanceProgram.Expression> known,
            List<MaintenanceProgram.Expression> added, int[] considered
    ) {
        // The counter is increased before evaluation, so candidates that fail are counted too.
        considered[0]++;
        final var outputs = new ArrayList<Long>(selection.size());
        try {
            // Only these three exception types throw out a candidate quietly; any other exception
            // stops the search.
            for (var e : selection) outputs.add(candidate.evaluate(e.inputs()));
        } catch (IllegalArgumentException | ArithmeticException
                | ArrayIndexOutOfBoundsException problem) {
            return;
        }
        final var key = new Signature(List.copyOf(outputs));
        // The first expression with a new output list wins. A later expression that behaves the
        // same is dropped and is not added to this round's frontier.
        if (!known.containsKey(key)) {
            known.put(key, candidate); added.add(candidate);
        }
    }
}
