/*
 * Finds a small signed-int expression over two inputs that reproduces expected outputs, and
 * compiles such an expression into a JVM class. learn enumerates expressions bottom-up from inputs
 * and the constants 0 and 1. accept evaluates each candidate on every sample and keeps only the
 * first expression for each distinct output vector, which bounds the search. conditional and
 * matchingArm try to assemble an if-nonzero from known pieces. compile and emit translate the tree
 * into bytecode whose int wraparound and comparison results match evaluate, so the compiled class
 * computes what was searched.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class MaintenanceIntegerSynthesis {
    private MaintenanceIntegerSynthesis() {}
    /**
     * The output vector over all samples, in sample order. Record equality over the list makes two
     * expressions with identical outputs collide in the known map.
     */
    private record Signature(List<Long> results) {}

    /**
     * Training and holdout are merged, so the returned expression must match both. The search
     * checks depth+1 levels and grows candidates at most depth times. It throws if nothing matches
     * or if no supported operator was proposed.
     */
    static MaintenanceProgram.Expression learn(
            List<MaintenanceJvmEquivalenceLab.Witness> training,
            List<Long> expectedTrain,
            List<MaintenanceJvmEquivalenceLab.Witness> holdout,
            List<Long> expectedHoldout,
            List<MaintenanceProgram.Operator> proposed,
            int depth
    ) {
        if (depth < 0 || training == null || holdout == null || training.isEmpty()
                || holdout.isEmpty()
                || training.size() != expectedTrain.size() || holdout.size() != expectedHoldout.size()) {
            throw new IllegalArgumentException("Incomplete signed int learning evidence");
        }
        // Samples and wanted values are concatenated in the same order, so index i of a signature
        // lines up with index i of wanted.
        ArrayList<MaintenanceJvmEquivalenceLab.Witness> samples =
                new ArrayList<>(training);
        samples.addAll(holdout);
        ArrayList<Long> wanted =
                new ArrayList<>(expectedTrain);
        wanted.addAll(expectedHoldout);
        // Unsupported and duplicate operators are dropped before the search.
        List<MaintenanceProgram.Operator> ops = proposed
                .stream()
                .filter(MaintenanceIntegerSynthesis::supported)
                .distinct()
                .toList();
        if (ops.isEmpty()) {
            throw new IllegalArgumentException(
                    "No verified signed int operators taught"
            );
        }

        Map<Signature, MaintenanceProgram.Expression> known =
                new LinkedHashMap<>();
        List<MaintenanceProgram.Expression> frontier =
                new ArrayList<>();
        // Seeds are deduplicated like every other candidate. For example, if every sample's first
        // input is 0, then input(0) and constant(0) share a signature and only input(0) is kept.
        for (MaintenanceProgram.Expression initial : List.of(
                MaintenanceProgram.Expression.input(0),
                MaintenanceProgram.Expression.input(1),
                MaintenanceProgram.Expression.constant(0L),
                MaintenanceProgram.Expression.constant(1L)
        )) {
            accept(samples, known, frontier, initial);
        }

        // Each level first looks for an exact match, then for a conditional, and only then grows
        // the frontier. With depth 0 only the four seeds are checked.
        for (int level = 0; level <= depth; level++) {
            for (Map.Entry<Signature, MaintenanceProgram.Expression> item
                    : known.entrySet()) {
                // LinkedHashMap keeps insertion order, so the earliest found expression wins, and
                // earlier rounds hold the shallower expressions.
                if (item.getKey().results().equals(wanted)) return item.getValue();
            }
            if (ops.contains(MaintenanceProgram.Operator.IF_NONZERO) && depth > 0) {
                MaintenanceProgram.Expression conditional = conditional(known, wanted, depth);
                if (conditional != null) return conditional;
            }
            // An empty frontier means the last round produced no new signature, so further rounds
            // cannot add anything.
            if (level == depth || frontier.isEmpty()) break;
            List<MaintenanceProgram.Expression> next =
                    new ArrayList<>();
            // This snapshot is taken before this round's additions. One operand comes from the
            // newest frontier and the other from everything known so far, in either order, so two
            // expressions new in the same round never pair.
            List<MaintenanceProgram.Expression> previous =
                    new ArrayList<>(known.values());
            // ABS is unary, so it is applied only to frontier expressions.
            if (ops.contains(MaintenanceProgram.Operator.ABS)) {
                for (MaintenanceProgram.Expression value : frontier) {
                    accept(samples, known, next, MaintenanceProgram.Expression.abs(value));
                }
            }
            // Both operand orders are tried because subtraction and greater-than are not
            // symmetric; duplicates from symmetric operators are removed by the signature check.
            for (MaintenanceProgram.Expression left : frontier) {
                for (MaintenanceProgram.Expression right : previous) {
                    for (MaintenanceProgram.Operator op : ops) {
                        // IF_NONZERO is built only by conditional, and ABS is handled above, so
                        // neither is used as a binary combination here.
                        if (op == MaintenanceProgram.Operator.IF_NONZERO
                                || op == MaintenanceProgram.Operator.ABS) continue;
                        accept(samples, known, next,
                                MaintenanceProgram.Expression.of(op, left, right));
                        accept(samples, known, next,
                                MaintenanceProgram.Expression.of(op, right, left));
                    }
                }
            }
            // Only expressions whose signatures were new this round seed the next round.
            frontier = next;
        }
        throw new IllegalArgumentException(
                "Need more observed signed operators, examples or synthesis depth"
        );
    }

    /**
     * Predicates and arms come only from known expressions shallower than the limit. Each
     * predicate splits row indices by nonzero result; for example, results [1,0,3] give true rows
     * {0,2} and false rows {1}. A predicate that is nonzero everywhere or zero everywhere is
     * skipped. The first predicate whose rows can each be covered by some arm is returned,
     * provided the combined depth stays within the limit; otherwise the method returns null.
     */
    private static MaintenanceProgram.Expression conditional(
            Map<Signature, MaintenanceProgram.Expression> known,
            List<Long> target,
            int depth
    ) {
        List<Map.Entry<Signature, MaintenanceProgram.Expression>> available =
                known.entrySet()
                        .stream()
                        .filter(e -> e.getValue().depth() < depth)
                        .toList();
        for (Map.Entry<Signature, MaintenanceProgram.Expression> predicate
                : available) {
            List<Long> result = predicate.getKey().results();
            ArrayList<Integer> trueRows =
                    new ArrayList<>();
            ArrayList<Integer> falseRows =
                    new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                (result.get(i) != 0 ? trueRows : falseRows).add(i);
            }
            if (trueRows.isEmpty() || falseRows.isEmpty()) continue;
            MaintenanceProgram.Expression yes =
                    matchingArm(available, target, trueRows);
            if (yes == null) continue;
            MaintenanceProgram.Expression no =
                    matchingArm(available, target, falseRows);
            if (no == null) continue;
            MaintenanceProgram.Expression expression =
                    MaintenanceProgram.Expression.choose(
                            predicate.getValue(), yes, no);
            if (expression.depth() <= depth) return expression;
        }
        return null;
    }

    /**
     * Returns the first candidate that equals the target at every listed index and ignores all
     * other rows. Long.equals compares values, so boxing does not affect the match. The predicate
     * itself may also serve as an arm.
     */
    private static MaintenanceProgram.Expression matchingArm(
            List<Map.Entry<Signature, MaintenanceProgram.Expression>> candidates,
            List<Long> target,
            List<Integer> indices
    ) {
        for (Map.Entry<Signature, MaintenanceProgram.Expression> candidate : candidates) {
            boolean matches = true;
            for (int index : indices) {
                if (!candidate.getKey().results().get(index).equals(target.get(index))) {
                    matches = false;
                    break;
                }
            }
            if (matches) return candidate.getValue();
        }
        return null;
    }

    /**
     * The class name comes from a digest of the description, so identical descriptions give
     * identical names. ASM computes stack sizes and stack map frames, which the branches from
     * comparisons and IF_NONZERO require, so the zeros passed to visitMaxs are placeholders.
     * compute is static, so locals 0 and 1 are its two int arguments.
     */
    static byte[] compile(MaintenanceProgram.Expression expression) {
        String name = "org/evrivel/minimal/generated/SignedIntCandidate_"
                + Digests.sha256(expression.description()).substring(0, 16);
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        out.visit(Opcodes.V17, Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL, name,
                null, "java/lang/Object", null);
        MethodVisitor body = out.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC,
                "compute", "(II)I", null, null);
        body.visitCode();
        emit(expression, body);
        body.visitInsn(Opcodes.IRETURN);
        body.visitMaxs(0, 0);
        body.visitEnd();
        out.visitEnd();
        return out.toByteArray();
    }

    /**
     * Limits the search to operators that have both an evaluate case and an emit case.
     */
    private static boolean supported(MaintenanceProgram.Operator op) {
        return op == MaintenanceProgram.Operator.WRAP_ADD
                || op == MaintenanceProgram.Operator.WRAP_SUBTRACT
                || op == MaintenanceProgram.Operator.WRAP_MULTIPLY
                || op == MaintenanceProgram.Operator.MIN
                || op == MaintenanceProgram.Operator.MAX
                || op == MaintenanceProgram.Operator.GREATER_THAN
                || op == MaintenanceProgram.Operator.EQUALS
                || op == MaintenanceProgram.Operator.ABS
                || op == MaintenanceProgram.Operator.IF_NONZERO;
    }

    /**
     * Witness inputs are narrowed to int, which keeps their low 32 bits, and results are widened
     * to long for comparison with wanted values. putIfAbsent keeps the first expression for each
     * signature.
     */
    private static void accept(
            List<MaintenanceJvmEquivalenceLab.Witness> witnesses,
            Map<Signature, MaintenanceProgram.Expression> known,
            List<MaintenanceProgram.Expression> next,
            MaintenanceProgram.Expression expr
    ) {
        ArrayList<Long> output =
                new ArrayList<>(witnesses.size());
        for (MaintenanceJvmEquivalenceLab.Witness w : witnesses) {
            output.add((long) evaluate(expr, (int) w.first(), (int) w.second()));
        }
        // Only expressions with a previously unseen output signature join the frontier
        if (known.putIfAbsent(new Signature(List.copyOf(output)), expr) == null) {
            next.add(expr);
        }
    }

    /**
     * Uses Java int arithmetic, so overflow wraps exactly as IADD, ISUB and IMUL do; for example,
     * MAX_VALUE + 1 gives MIN_VALUE. Math.abs(MIN_VALUE) stays negative in both paths. INPUT
     * literal 0 selects a and any other literal selects b. Comparisons yield 1 or 0.
     */
    private static int evaluate(
            MaintenanceProgram.Expression expr,
            int a,
            int b
    ) {
        return switch (expr.operator()) {
            case INPUT -> expr.literal() == 0 ? a : b;
            case CONSTANT -> (int) expr.literal();
            case WRAP_ADD -> evaluate(expr.left(), a, b)
                    + evaluate(expr.right(), a, b);
            case WRAP_SUBTRACT -> evaluate(expr.left(), a, b)
                    - evaluate(expr.right(), a, b);
            case WRAP_MULTIPLY -> evaluate(expr.left(), a, b)
                    * evaluate(expr.right(), a, b);
            case MIN -> Math.min(evaluate(expr.left(), a, b),
                    evaluate(expr.right(), a, b));
            case ABS -> Math.abs(evaluate(expr.left(), a, b));
            case MAX -> Math.max(evaluate(expr.left(), a, b),
                    evaluate(expr.right(), a, b));
            case GREATER_THAN -> evaluate(expr.left(), a, b)
                    > evaluate(expr.right(), a, b) ? 1 : 0;
            case EQUALS -> evaluate(expr.left(), a, b)
                    == evaluate(expr.right(), a, b) ? 1 : 0;
            case IF_NONZERO -> evaluate(expr.left(), a, b) != 0
                    ? evaluate(expr.right(), a, b)
                    : evaluate(expr.otherwise(), a, b);
            default -> throw new IllegalArgumentException(
                    "Unverified signed int operation"
            );
        };
    }

    /**
     * Emits the tree in post-order: the left operand is pushed, then the right, then the operator
     * consumes both and leaves one int on the stack.
     */
    private static void emit(
            MaintenanceProgram.Expression expr,
            MethodVisitor code
    ) {
        switch (expr.operator()) {
            // The local slot is the literal, which matches compute's argument order.
            case INPUT -> code.visitVarInsn(Opcodes.ILOAD, (int) expr.literal());
            case CONSTANT -> code.visitLdcInsn((int) expr.literal());
            case WRAP_ADD, WRAP_SUBTRACT, WRAP_MULTIPLY,
                    MIN, MAX, GREATER_THAN, EQUALS -> {
                emit(expr.left(), code);
                emit(expr.right(), code);
                switch (expr.operator()) {
                    case WRAP_ADD -> code.visitInsn(Opcodes.IADD);
                    case WRAP_SUBTRACT -> code.visitInsn(Opcodes.ISUB);
                    case WRAP_MULTIPLY -> code.visitInsn(Opcodes.IMUL);
                    case MIN, MAX -> code.visitMethodInsn(
                            Opcodes.INVOKESTATIC, "java/lang/Math",
                            expr.operator() == MaintenanceProgram.Operator.MIN
                                    ? "min" : "max",
                            "(II)I", false);
                    // Pops both operands and jumps to push 1 when the comparison holds; otherwise
                    // it pushes 0 and skips ahead. This gives the same 1 or 0 result as evaluate.
                    case GREATER_THAN, EQUALS -> {
                        Label yes = new Label();
                        Label done = new Label();
                        code.visitJumpInsn(expr.operator()
                                        == MaintenanceProgram.Operator.GREATER_THAN
                                ? Opcodes.IF_ICMPGT
                                : Opcodes.IF_ICMPEQ,
                                yes);
                        code.visitInsn(Opcodes.ICONST_0);
                        code.visitJumpInsn(Opcodes.GOTO, done);
                        code.visitLabel(yes);
                        code.visitInsn(Opcodes.ICONST_1);
                        code.visitLabel(done);
                    }
                    default -> throw new IllegalArgumentException(
                            "Unsupported int operator");
                }
            }
            case ABS -> {
                emit(expr.left(), code);
                code.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math",
                        "abs", "(I)I", false);
            }
            // IFEQ pops the condition and jumps to the otherwise arm when it is zero, so only one
            // arm runs, as with the ternary in evaluate.
            case IF_NONZERO -> {
                Label otherwise = new Label();
                Label done = new Label();
                emit(expr.left(), code);
                code.visitJumpInsn(Opcodes.IFEQ, otherwise);
                emit(expr.right(), code);
                code.visitJumpInsn(Opcodes.GOTO, done);
                code.visitLabel(otherwise);
                emit(expr.otherwise(), code);
                code.visitLabel(done);
            }
            default -> throw new IllegalArgumentException(
                    "Operator has no verified int bytecode emitter");
        }
    }
}
