/*
 * Builds small integer expressions over an indexed long array, evaluates them directly, and
 * compiles them into a JVM class whose evaluate method computes the same values. Trees come from
 * the factory methods or from parse, which reads the same fully parenthesized, space-free text
 * that description prints. compile hashes a purpose tag plus that text to name the class,
 * generates bytecode through emit with ASM, and wraps the bytes in an Image. define loads an Image
 * in a fresh class loader and instantiates it as an Executable. The interpreter and the generated
 * bytecode both call the same static helpers, so they share those helpers' rules.
 */
package org.evrivel.minimal;

import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MaintenanceProgram {
    private MaintenanceProgram() {}

    /**
     * Generated classes implement this interface by its internal name, which compile writes as a
     * literal string, so moving or renaming it breaks loading of newly compiled images.
     */
    public interface Executable { long evaluate(long[] inputs); }

    /**
     * INPUT and CONSTANT are leaves, ABS takes one operand, IF_NONZERO takes three, and every
     * other operator takes two; the compact constructor enforces these arities, and parse, depth,
     * description and emit all branch on the same grouping.
     */
    public enum Operator {INPUT, CONSTANT, MAX, MIN, SAT_ADD, SAT_MULTIPLY,
        SUBTRACT_FLOOR_ZERO, DIVIDE_POSITIVE, WRAP_ADD, WRAP_SUBTRACT,
        WRAP_MULTIPLY, GREATER_THAN, EQUALS, ABS, IF_NONZERO}

    /// A small expression DSL over indexed long inputs.
    public record Expression(Operator operator, long literal,
            Expression left, Expression right, Expression otherwise) {
        /**
         * Supplies a null otherwise, so it suits leaves and binary operators; an IF_NONZERO built
         * this way fails validation.
         */
        public Expression(Operator operator, long literal,
                Expression left, Expression right) {
            this(operator, literal, left, right, null);
        }

        public Expression {
            if (operator == null) throw new IllegalArgumentException("Missing operator");
            boolean terminal = operator == Operator.INPUT || operator == Operator.CONSTANT;
            // For example, ABS with a non-null right, or MAX with a null right, is rejected here,
            // so later code can dereference operands according to the operator without null
            // checks.
            boolean valid = terminal ? (left == null && right == null && otherwise == null)
                : operator == Operator.ABS ? (left != null && right == null && otherwise == null)
                : operator == Operator.IF_NONZERO ? (left != null && right != null && otherwise != null)
                : (left != null && right != null && otherwise == null);
            if (!valid) throw new IllegalArgumentException("Invalid expression operands");
            // The index must fit a non-negative int because evaluate and emit cast it to int; a
            // CONSTANT literal may be any long.
            if (operator == Operator.INPUT && (literal < 0 || literal > Integer.MAX_VALUE))
                throw new IllegalArgumentException("Invalid input index");
        }

        public static Expression input(int index) {
            return new Expression(Operator.INPUT, index, null, null);
        }
        public static Expression constant(long value) {
            return new Expression(Operator.CONSTANT, value, null, null);
        }
        public static Expression of(Operator operator, Expression left,
                Expression right) {
            return new Expression(operator, 0, left, right);
        }
        public static Expression abs(Expression value) {
            return new Expression(Operator.ABS, 0, value, null, null);
        }
        public static Expression choose(Expression condition, Expression trueValue,
                Expression falseValue) {
            return new Expression(Operator.IF_NONZERO, 0,
                condition, trueValue, falseValue);
        }

        /**
         * Counts operator levels with leaves at 0; for example, MAX(input[0],ABS(1)) gives 1 +
         * max(0, 1 + 0) = 2. parse bounds nesting with its own counter, not with this method.
         */
        public int depth() {
            if (operator == Operator.INPUT || operator == Operator.CONSTANT) return 0;
            if (operator == Operator.ABS) return 1 + left.depth();
            return 1 + Math.max(Math.max(left.depth(), right.depth()),
                otherwise == null ? 0 : otherwise.depth());
        }

        /// Evaluates the exact expression contract used by [#compile].
        /// Wrapping operations are two's-complement overflow operations;
        /// saturating operations clamp at signed-long limits.
        public long evaluate(long[] inputs) {
            // An index past the end of the array raises ArrayIndexOutOfBoundsException, which the
            // compiled LALOAD also throws.
            if (inputs == null) throw new IllegalArgumentException("Missing inputs");
            return switch (operator) {
                case INPUT -> inputs[(int) literal];
                case CONSTANT -> literal;
                // The wrapping cases use plain Java long arithmetic, so Long.MAX_VALUE + 1 yields
                // Long.MIN_VALUE, matching LADD, LSUB and LMUL in emit.
                case WRAP_ADD -> left.evaluate(inputs) + right.evaluate(inputs);
                case WRAP_SUBTRACT -> left.evaluate(inputs) - right.evaluate(inputs);
                case WRAP_MULTIPLY -> left.evaluate(inputs) * right.evaluate(inputs);
                case MAX -> Math.max(left.evaluate(inputs), right.evaluate(inputs));
                case MIN -> Math.min(left.evaluate(inputs), right.evaluate(inputs));
                case GREATER_THAN -> greaterThan(left.evaluate(inputs), right.evaluate(inputs));
                case EQUALS -> equalsLong(left.evaluate(inputs), right.evaluate(inputs));
                // Math.abs(Long.MIN_VALUE) stays Long.MIN_VALUE, the same result as the compiled
                // call to Math.abs.
                case ABS -> Math.abs(left.evaluate(inputs));
                // Only the selected branch is evaluated, so an exception in the untaken branch
                // never occurs; the compiled jump in emit skips the other branch in the same way.
                case IF_NONZERO -> left.evaluate(inputs) != 0
                    ? right.evaluate(inputs) : otherwise.evaluate(inputs);
                case SAT_ADD -> MaintenanceEvidenceMath.saturatedAdd(
                    left.evaluate(inputs), right.evaluate(inputs));
                case SAT_MULTIPLY -> MaintenanceEvidenceMath.saturatedMultiply(
                    left.evaluate(inputs), right.evaluate(inputs));
                case SUBTRACT_FLOOR_ZERO -> nonnegativeDifference(
                    left.evaluate(inputs), right.evaluate(inputs));
                case DIVIDE_POSITIVE -> positiveDivide(
                    left.evaluate(inputs), right.evaluate(inputs));
            };
        }

        /**
         * No whitespace is skipped anywhere, so "MAX(1, 2)" fails at the space with "Invalid
         * operator"; the text format must match description exactly.
         */
        public static Expression parse(String text) {
            if (text == null || text.isBlank() || text.length() > 65536)
                throw new IllegalArgumentException("Missing or oversized expression");
            Parser parser = new Parser(text);
            Expression value = parser.expression(0);
            // Rejects input that has a complete expression followed by more text; for example,
            // "1)" parses the constant 1 and then fails here.
            if (parser.position != text.length())
                throw new IllegalArgumentException("Trailing expression text");
            return value;
        }

        /**
         * A recursive-descent reader over one cursor, position, that every method advances; a
         * failure throws at once and leaves no partial tree.
         */
        private static final class Parser {
            private final String text;
            private int position;
            private Parser(String text) { this.text = text; }
            private Expression expression(int depth) {
                // Depth 0 is the root, and children are read at depth + 1 and checked on entry, so
                // any tree whose depth() would exceed 128 is rejected before the recursion can
                // grow the stack further.
                if (depth > 128) throw new IllegalArgumentException("Excessive expression depth");
                if (text.startsWith("input[", position)) {
                    // number() accepts a leading '-', so "input[-1]" gets past this point and is
                    // then rejected by the constructor's index check.
                    position += 6; long index = number(); expect(']');
                    // The range is checked before the cast; without it, 2147483648 would wrap to a
                    // negative int.
                    if (index > Integer.MAX_VALUE)
                        throw new IllegalArgumentException("Input index overflow");
                    return input((int) index);
                }
                if (position < text.length() && (Character.isDigit(text.charAt(position))
                        || text.charAt(position) == '-')) return constant(number());
                int start = position;
                // Accepts only uppercase letters and underscores, relying on && binding tighter
                // than ||; lowercase "max" scans zero characters and fails below.
                while (position < text.length() && text.charAt(position) >= 'A'
                    && text.charAt(position) <= 'Z' || position < text.length()
                    && text.charAt(position) == '_') position++;
                if (position == start) throw new IllegalArgumentException("Invalid operator");
                Operator operator;
                try { operator = Operator.valueOf(text.substring(start, position)); }
                catch (IllegalArgumentException problem) {
                    throw new IllegalArgumentException("Unknown operator", problem);
                }
                // "INPUT" and "CONSTANT" are valid enum names, but these leaves may only be
                // written as input[n] or as a number.
                if (operator == Operator.INPUT || operator == Operator.CONSTANT)
                    throw new IllegalArgumentException("Operator used as function");
                expect('(');
                Expression left = expression(depth + 1);
                // The comma layout depends on arity: ABS closes after one argument, IF_NONZERO
                // reads a second comma and a third argument, and the rest close after two.
                if (operator == Operator.ABS) { expect(')'); return abs(left); }
                expect(',');
                Expression right = expression(depth + 1);
                if (operator == Operator.IF_NONZERO) {
                    expect(',');
                    Expression otherwise = expression(depth + 1);
                    expect(')');
                    return choose(left, right, otherwise);
                }
                expect(')');
                return of(operator, left, right);
            }
            private long number() {
                int start = position;
                if (position < text.length() && text.charAt(position) == '-') position++;
                while (position < text.length() && text.charAt(position) >= '0'
                    && text.charAt(position) <= '9') position++;
                if (start == position) throw new IllegalArgumentException("Missing number");
                // Long.parseLong handles the sign, so -9223372036854775808 parses, while
                // 9223372036854775808 overflows and is reported as too large.
                try { return Long.parseLong(text.substring(start, position)); }
                catch (NumberFormatException tooLarge) {
                    throw new IllegalArgumentException("Number too large", tooLarge);
                }
            }
            private void expect(char value) {
                if (position >= text.length() || text.charAt(position) != value)
                    throw new IllegalArgumentException("Expected " + value);
                position++;
            }
        }

        /// Canonical fully parenthesized DSL accepted by [#parse].
        public String description() {
            // Emits no spaces, so parse(e.description()) rebuilds a tree equal to e; compile
            // hashes this text, so equal trees compiled with the same purpose get the same class
            // name.
            if (operator == Operator.INPUT) return "input[" + literal + "]";
            if (operator == Operator.CONSTANT) return Long.toString(literal);
            if (operator == Operator.ABS)
                return operator + "(" + left.description() + ")";
            if (operator == Operator.IF_NONZERO)
                return operator + "(" + left.description() + "," + right.description()
                    + "," + otherwise.description() + ")";
            return operator + "(" + left.description() + ","
                + right.description() + ")";
        }

        /**
         * Leaves exactly one long on the operand stack, pushing operands left to right as evaluate
         * does; local slot 1 is the long[] argument of the generated evaluate, and slot 0 is the
         * instance.
         */
        private void emit(MethodVisitor method) {
            switch (operator) {
                case INPUT -> { method.visitVarInsn(Opcodes.ALOAD, 1);
                    // The int cast is exact because the constructor limits INPUT literals to 0
                    // through Integer.MAX_VALUE.
                    method.visitLdcInsn((int) literal); method.visitInsn(Opcodes.LALOAD); }
                case CONSTANT -> method.visitLdcInsn(literal);
                case ABS -> { left.emit(method); method.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "java/lang/Math", "abs", "(J)J", false); }
                case IF_NONZERO -> {
                    Label zero = new Label();
                    Label end = new Label();
                    // LCMP against 0 followed by IFEQ jumps to zero only when the condition equals
                    // 0; each branch leaves one long, so the stack heights agree at end.
                    left.emit(method); method.visitInsn(Opcodes.LCONST_0);
                    method.visitInsn(Opcodes.LCMP); method.visitJumpInsn(Opcodes.IFEQ, zero);
                    right.emit(method); method.visitJumpInsn(Opcodes.GOTO, end);
                    method.visitLabel(zero); otherwise.emit(method);
                    method.visitLabel(end);
                }
                default -> {
                String owner; String name;
                left.emit(method); right.emit(method);
                switch (operator) {
                    // These JVM long instructions wrap like Java's +, - and *; the return skips
                    // the static call below because no helper is needed.
                    case WRAP_ADD, WRAP_SUBTRACT, WRAP_MULTIPLY ->
                        { method.visitInsn(operator == Operator.WRAP_ADD ? Opcodes.LADD
                            : operator == Operator.WRAP_SUBTRACT ? Opcodes.LSUB : Opcodes.LMUL); return; }
                    case MAX -> { owner = "java/lang/Math"; name = "max"; }
                    case MIN -> { owner = "java/lang/Math"; name = "min"; }
                    case GREATER_THAN -> {
                        // The owner and method names are literal strings, so renaming or moving
                        // these helpers makes compiled programs fail to link.
                        owner = "org/evrivel/minimal/MaintenanceProgram";
                        name = "greaterThan";
                    }
                    case EQUALS -> {
                        owner = "org/evrivel/minimal/MaintenanceProgram";
                        name = "equalsLong";
                    }
                    case SAT_ADD -> { owner = "org/evrivel/minimal/"
                        + "MaintenanceEvidenceMath"; name = "saturatedAdd"; }
                    case SAT_MULTIPLY -> { owner = "org/evrivel/minimal/"
                        + "MaintenanceEvidenceMath"; name = "saturatedMultiply"; }
                    case SUBTRACT_FLOOR_ZERO -> {
                        owner = "org/evrivel/minimal/MaintenanceProgram";
                        name = "nonnegativeDifference";
                    }
                    case DIVIDE_POSITIVE -> {
                        owner = "org/evrivel/minimal/MaintenanceProgram";
                        name = "positiveDivide";
                    }
                    // INPUT, CONSTANT, ABS and IF_NONZERO never reach this inner switch because
                    // the outer switch handles them.
                    default -> throw new IllegalStateException("Invalid expression operator");
                }
                // Every binary helper named above has the descriptor (JJ)J, so one call
                // instruction serves all of them.
                method.visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, "(JJ)J", false);
                }
            }
        }
    }

    /// Public helper used by compiled [Operator#GREATER_THAN] programs:
    /// 1 when left is strictly greater than right, otherwise 0.
    public static long greaterThan(long left, long right) { return left > right ? 1 : 0; }

    /// Public helper used by compiled [Operator#EQUALS] programs.
    public static long equalsLong(long left, long right) { return left == right ? 1 : 0; }

    /// Deterministic domain function for [Operator#SUBTRACT_FLOOR_ZERO].
    public static long nonnegativeDifference(long left, long right) {
        // Both arguments must be non-negative, so left - right cannot overflow; for example, (5,
        // 3) gives 2 and (3, 5) gives 0.
        if (left < 0 || right < 0)
            throw new IllegalArgumentException("Negative argument");
        return left > right ? left - right : 0;
    }

    /// Deterministic domain function for [Operator#DIVIDE_POSITIVE].
    public static long positiveDivide(long value, long positiveDivisor) {
        // A divisor of 0 is treated as 1 and division truncates; for example, (7, 0) gives 7 and
        // (7, 2) gives 3.
        if (value < 0 || positiveDivisor < 0)
            throw new IllegalArgumentException("Negative argument");
        return value / Math.max(1, positiveDivisor);
    }

    /**
     * The bytes are cloned on construction and on every read, so callers cannot change a stored
     * class image.
     */
    public record Image(String className, byte[] bytes, String hash, String description) {
        public Image {
            bytes = bytes.clone();
        }

        public byte[] bytes() { return bytes.clone(); }
    }

    /**
     * A new loader per definition lets the same generated class name be defined again; its parent
     * is this class's loader, so generated code can resolve Executable and the helper classes.
     */
    private static final class Loader extends ClassLoader {
        Loader() { super(MaintenanceProgram.class.getClassLoader()); }

        Class<?> define(Image image) {
            byte[] bytes = image.bytes();
            return defineClass(image.className(), bytes, 0, bytes.length);
        }
    }

    public static Executable define(Image image) {
        try {
            ClassReader reader = new ClassReader(image.bytes());
            // Compares the class name inside the bytes, in slash form, with the claimed binary
            // name before defining anything.
            if (!reader.getClassName().equals(image.className().replace('.', '/')))
                throw new IllegalArgumentException("Program identity mismatch");
            Class<?> loaded = new Loader().define(image);
            // This needs the public no-argument constructor that compile generates; reflection
            // failures, linkage errors and classes that do not implement Executable all surface as
            // IllegalArgumentException.
            Object value = loaded.getConstructor().newInstance();
            return (Executable) value;
        } catch (ReflectiveOperationException | LinkageError
                | ClassCastException failure) {
            throw new IllegalArgumentException("Composed program failed to load", failure);
        }
    }

    public static Image compile(Expression expression, String purpose) {
        if (expression == null || purpose == null || purpose.isBlank())
            throw new IllegalArgumentException("Missing synthesis inputs");
        // Including purpose means the same expression compiled for two purposes yields two
        // differently named classes; the name takes the first 16 characters of this digest.
        String hash = Digests.sha256("AO_COMPOSED_PROGRAM_V1|" + purpose + "|"
            + expression.description());
        String internal = "org/evrivel/minimal/generated/Composed_"
            + hash.substring(0, 16);
        String binaryName = internal.replace('/', '.');
        // COMPUTE_FRAMES supplies the stack map frames that version 17 class files need at the
        // IF_NONZERO branches, and COMPUTE_MAXS sizes the stack, so the visitMaxs(0, 0) arguments
        // are replaced.
        ClassWriter writer = new ClassWriter(
            ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, internal, null,
            "java/lang/Object", new String[] {"org/evrivel/minimal/MaintenanceProgram$Executable"});
        // The constructor only calls Object's constructor; define depends on it being public and
        // taking no arguments.
        var constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
            "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();
        var evaluate = writer.visitMethod(Opcodes.ACC_PUBLIC, "evaluate", "([J)J", null, null);
        evaluate.visitCode();
        expression.emit(evaluate);
        evaluate.visitInsn(Opcodes.LRETURN);
        evaluate.visitMaxs(0, 0);
        evaluate.visitEnd();
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        // The image hash is taken over the hex text of the class bytes, not over the raw bytes.
        String imageHash = Digests.sha256(HexFormat.of().formatHex(bytes));
        return new Image(binaryName, bytes, imageHash, expression.description());
    }
}
