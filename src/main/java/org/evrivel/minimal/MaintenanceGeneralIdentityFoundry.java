/*
 * Rewrites a compiled class image into a candidate image in which short, exactly equivalent
 * arithmetic instruction patterns are simplified, and can store the original and candidate as
 * research files. propose parses the bytes into an ASM tree and walks each eligible method's
 * instruction list with a window of up to four nodes. It tries the pattern matchers in a fixed
 * order, edits the list in place and records each match as an Edit. verify reruns propose on the
 * original and accepts a candidate only if it matches byte for byte. retain relies on verify
 * before writing or rechecking files keyed by a digest of the scope and both hashes.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MaintenanceGeneralIdentityFoundry {
  private MaintenanceGeneralIdentityFoundry() {}

  /**
   * One applied rewrite: the name and descriptor of the method it occurred in, plus a rule tag
   * such as INTEGER_ONE_IDENTITY or TWO_STEP_INT_IDENTITY_ followed by the numeric opcode.
   */
  public record Edit(String method, String descriptor, String rule) {}

  /**
   * Result of propose; status names the outcome, candidateHash and image are null whenever no
   * rewritten class was produced, and owner is the internal class name read from the image.
   */
  public record Proposal(
      String status,
      String owner,
      String baselineHash,
      String candidateHash,
      List<Edit> edits,
      byte[] image) {
    /**
     * List.copyOf rejects a null list or null elements and freezes the edits, and the array is
     * cloned so later changes by the caller cannot alter the stored image.
     */
    public Proposal {
      edits = List.copyOf(edits);
      image = image == null ? null : image.clone();
    }

    /**
     * Returns a fresh copy on each call, so callers that compare or write the image never share
     * the record's array.
     */
    public byte[] image() {
      return image == null ? null : image.clone();
    }
  }

  public static Proposal propose(byte[] original) {
    return propose(original, null, null);
  }

  /**
   * When selectedName is given, only the method with exactly that name and descriptor is
   * rewritten; both must then be non-null, and an exception from that comparison ends in the
   * capability status below rather than propagating.
   */
  public static Proposal propose(
      byte[] original, String selectedName, String selectedDescriptor) {
    // Rejects images shorter than eight bytes or over 8 MiB before any parsing; the hash is taken
    // of the untouched bytes, so it identifies the baseline even when parsing later fails.
    if (original == null || original.length < 8 || original.length > (8 * 1024 * 1024))
      throw new IllegalArgumentException("Invalid observed class image");
    String hash = MaintenanceDynamicPrearmBridge.rawSha(original);
    try {
      ClassNode node = new ClassNode(Opcodes.ASM9);
      new ClassReader(original).accept(node, 0);
      List<Edit> edits = new ArrayList<>();
      for (MethodNode method : node.methods) {
        if (selectedName != null
            && (!selectedName.equals(method.name)
                || !selectedDescriptor.equals(method.desc)))
          continue;
        // Methods whose name starts with this prefix are left untouched, as are native, abstract
        // and synthetic ones, which the access check below filters out.
        if (method.name.startsWith("ao$typed")) continue;
        if ((method.access
                & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC))
            != 0)
          continue;
        // Walks the list by hand because matches replace and remove nodes; each matching branch
        // sets current to the node after what it consumed, and an unmatched node advances by
        // exactly one.
        var current = method.instructions.getFirst();
        while (current != null) {
          // The stack-local grammar is tried first and, when it matches, decides for itself where
          // scanning resumes.
          var localGrammar =
              MaintenanceStackLocalGrammar.synthesize(method, current);
          if (localGrammar != null) {
            edits.add(
                new Edit(method.name, method.desc, localGrammar.rule()));
            current = localGrammar.next();
            continue;
          }
          // The window is current plus up to three following nodes; any of them may be null near
          // the end of the list, and every matcher treats that as no match.
          var operator = current.getNext();
          var second = operator == null ? null : operator.getNext();
          var op2 = second == null ? null : second.getNext();
          DuplicateLaw duplicate = duplicatedValueLaw(current, operator);
          if (duplicate != null) {
            // The successor is saved before editing, since replaced or removed nodes no longer
            // link into the list.
            var after = operator.getNext();
            // For x DUP ISUB, the DUP becomes POP and the ISUB becomes ICONST_0, so the stack goes
            // from holding x to holding 0 at the same depth; POP2 and LCONST_0 do the same for a
            // long.
            if (duplicate.isZero()) {
              method.instructions.set(
                  current,
                  new InsnNode(duplicate.isLong() ? Opcodes.POP2 : Opcodes.POP));
              method.instructions.set(
                  operator,
                  new InsnNode(duplicate.isLong() ? Opcodes.LCONST_0 : Opcodes.ICONST_0));
            } else {
              // x DUP IAND or x DUP IOR leaves x itself, so both instructions simply vanish.
              method.instructions.remove(operator);
              method.instructions.remove(current);
            }
            edits.add(
                new Edit(
                    method.name,
                    method.desc,
                    "DUPLICATED_VALUE_" + duplicate.rule()));
            current = after;
            continue;
          }
          // Same local loaded twice: x - x and x ^ x become zero, x & x and
          // x | x keep the first load only.
          LocalValueIdentity local = localValueIdentity(current, operator, second);
          // For ILOAD 3 ILOAD 3 ISUB, the first load turns into ICONST_0 and the second load and
          // the ISUB are removed, leaving a single push of zero.
          if (local != null) {
            var after = second.getNext();
            if (local.isZero())
              method.instructions.set(
                  current,
                  new InsnNode(local.isLong() ? Opcodes.LCONST_0 : Opcodes.ICONST_0));
            method.instructions.remove(operator);
            method.instructions.remove(second);
            edits.add(new Edit(method.name, method.desc, "SAME_LOCAL_" + local.rule()));
            current = after;
            continue;
          }
          // Two constant steps on the same value, such as x ICONST_3 ISUB ICONST_5 IADD, fold into
          // one constant step.
          Pair pair = pair(current, operator, second, op2);
          if (pair != null) {
            var after = op2.getNext();
            // When the folded constant is the operation's neutral element, all four nodes go;
            // otherwise the first constant and operator are replaced and the second pair removed,
            // so x-3+5 becomes x ICONST_2 IADD.
            if (pair.neutral()) {
              method.instructions.remove(current);
              method.instructions.remove(operator);
              method.instructions.remove(second);
              method.instructions.remove(op2);
            } else {
              method.instructions.set(current, intConstant(pair.value()));
              method.instructions.set(operator, new InsnNode(pair.opcode()));
              method.instructions.remove(second);
              method.instructions.remove(op2);
            }
            edits.add(
                new Edit(
                    method.name,
                    method.desc,
                    "TWO_STEP_INT_IDENTITY_" + pair.opcode()));
            current = after;
            continue;
          }
          // The same folding for long constants; longPair returns null when either constant is an
          // int.
          LongPair longs = longPair(current, operator, second, op2);
          if (longs != null) {
            var after = op2.getNext();
            if (longs.neutral()) {
              method.instructions.remove(current);
              method.instructions.remove(operator);
              method.instructions.remove(second);
              method.instructions.remove(op2);
            } else {
              method.instructions.set(current, longConstant(longs.value()));
              method.instructions.set(operator, new InsnNode(longs.opcode()));
              method.instructions.remove(second);
              method.instructions.remove(op2);
            }
            edits.add(
                new Edit(
                    method.name,
                    method.desc,
                    "TWO_STEP_LONG_IDENTITY_" + longs.opcode()));
            current = after;
            continue;
          }
          // Last comes a single constant followed by an operator, which either vanishes or turns a
          // multiplication into a shift.
          String rule = identity(current, operator);
          if (rule != null) {
            var after = operator.getNext();
            if (rule.startsWith("INTEGER_POWER_OF_TWO_SHIFT_")) {
              // The shift amount is parsed back out of the rule tag, where 27 is the length of
              // INTEGER_POWER_OF_TWO_SHIFT_; BIPUSH 8 IMUL yields suffix 3 and becomes ICONST_3
              // ISHL.
              int power = Integer.parseInt(rule.substring(27));
              method.instructions.set(current, intConstant(power));
              method.instructions.set(operator, new InsnNode(Opcodes.ISHL));
            } else if (rule.startsWith("LONG_POWER_OF_TWO_SHIFT_")) {
              // 24 is the length of LONG_POWER_OF_TWO_SHIFT_; the amount is pushed as an int
              // because LSHL takes an int shift count, so LDC 8L LMUL becomes ICONST_3 LSHL.
              int power = Integer.parseInt(rule.substring(24));
              method.instructions.set(current, intConstant(power));
              method.instructions.set(operator, new InsnNode(Opcodes.LSHL));
            } else {
              // Neutral identities such as ICONST_0 IADD or ICONST_1 IDIV leave the operand as it
              // was, so the constant and the operator are both dropped.
              method.instructions.remove(operator);
              method.instructions.remove(current);
            }
            edits.add(new Edit(method.name, method.desc, rule));
            current = after;
            continue;
          }
          // No pattern started here, so the next window starts one node later, at the old
          // operator.
          current = operator;
        }
      }
      // With no edits the class is not re-emitted, so image and candidate hash stay null and
      // verify returns false for this original.
      if (edits.isEmpty())
        return new Proposal(
            "NO_LOCAL_IDENTITY_FOUND",
            node.name,
            hash,
            null,
            edits,
            null);
      // COMPUTE_MAXS recomputes the maximum stack and local sizes after the edits; it does not
      // recompute stack map frames.
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      node.accept(writer);
      byte[] image = writer.toByteArray();
      return new Proposal(
          "EXACT_LOCAL_REWRITE_RESEARCH_NOT_ADMITTED",
          node.name,
          hash,
          MaintenanceDynamicPrearmBridge.rawSha(image),
          edits,
          image);
    } catch (RuntimeException | LinkageError invalid) {
      // Any runtime failure or linkage error during parsing, matching or writing becomes a status
      // naming the exception class, with no owner, edits or image.
      return new Proposal(
          "LOCAL_REWRITE_NEEDS_CAPABILITY_"
              + invalid.getClass().getSimpleName(),
          null,
          hash,
          null,
          List.of(),
          null);
    }
  }

  public static boolean verify(byte[] original, byte[] proposed) {
    return verify(original, proposed, null, null);
  }

  /**
   * Accepts proposed only when rerunning propose on original with the same method selection yields
   * an identical image, so the check depends on propose producing the same bytes for the same
   * input.
   */
  public static boolean verify(
      byte[] original, byte[] proposed, String method, String descriptor) {
    if (original == null || proposed == null) return false;
    Proposal expected = propose(original, method, descriptor);
    return expected.image() != null && Arrays.equals(expected.image(), proposed);
  }

  /**
   * Matches a constant immediately followed by a zero-operand instruction and returns a rule tag,
   * or null. An int zero before LSHL, LSHR or LUSHR counts because shift counts are ints even for
   * long shifts.
   */
  private static String identity(AbstractInsnNode constant, AbstractInsnNode operator) {
    if (constant == null
        || operator == null
        || !(operator instanceof InsnNode)) return null;
    Object value = constantValue(constant);
    int op = operator.getOpcode();
    if (value instanceof Integer n) {
      if (n == 0
          && switch (op) {
              case Opcodes.IADD,
                      Opcodes.ISUB,
                      Opcodes.ISHL,
                      Opcodes.ISHR,
                      Opcodes.IUSHR,
                      Opcodes.LSHL,
                      Opcodes.LSHR,
                      Opcodes.LUSHR,
                      Opcodes.IOR,
                      Opcodes.IXOR ->
                  true;
              default -> false;
            })
        return "INTEGER_ZERO_IDENTITY";
      if (n == 1 && (op == Opcodes.IMUL || op == Opcodes.IDIV))
        return "INTEGER_ONE_IDENTITY";
      if (n == -1 && op == Opcodes.IAND) return "INTEGER_ALL_BITS_IDENTITY";
      // Powers of two other than 1 become a left shift by the trailing-zero count: 8 gives 3, and
      // Integer.MIN_VALUE gives 31, which still agrees because int multiplication wraps modulo
      // 2^32.
      if (op == Opcodes.IMUL && Integer.bitCount(n) == 1 && n != 1)
        return "INTEGER_POWER_OF_TWO_SHIFT_" + Integer.numberOfTrailingZeros(n);
      return null;
    }
    if (value instanceof Long n) {
      if (n == 0L
          && (op == Opcodes.LADD
              || op == Opcodes.LSUB
              || op == Opcodes.LOR
              || op == Opcodes.LXOR)) return "LONG_ZERO_IDENTITY";
      if (n == 1L && (op == Opcodes.LMUL || op == Opcodes.LDIV))
        return "LONG_ONE_IDENTITY";
      // Same rule for longs, where Long.MIN_VALUE gives a shift of 63.
      if (op == Opcodes.LMUL && Long.bitCount(n) == 1 && n != 1)
        return "LONG_POWER_OF_TWO_SHIFT_" + Long.numberOfTrailingZeros(n);
      if (n == -1L && op == Opcodes.LAND) return "LONG_ALL_BITS_IDENTITY";
    }
    return null;
  }

  /**
   * isLong selects the two-slot instruction forms, isZero says the result is a constant zero
   * rather than the original value, and rule becomes the suffix of the edit tag.
   */
  private record DuplicateLaw(boolean isLong, boolean isZero, String rule) {}

  /**
   * Recognises DUP followed by an int operator, or DUP2 followed by a long operator, where
   * combining a value with its own copy has a fixed result: subtract and xor give zero, while and
   * and or give the value back.
   */
  private static DuplicateLaw duplicatedValueLaw(
      AbstractInsnNode duplicate, AbstractInsnNode operator) {
    if (!(duplicate instanceof InsnNode) || !(operator instanceof InsnNode)) return null;
    int op = operator.getOpcode();
    if (duplicate.getOpcode() == Opcodes.DUP)
      return switch (op) {
          case Opcodes.ISUB, Opcodes.IXOR -> new DuplicateLaw(
              false, true, "INT_ZERO_" + op);
          case Opcodes.IAND, Opcodes.IOR -> new DuplicateLaw(
              false, false, "INT_UNCHANGED_" + op);
          default -> null;
        };
    if (duplicate.getOpcode() == Opcodes.DUP2)
      return switch (op) {
          case Opcodes.LSUB, Opcodes.LXOR -> new DuplicateLaw(
              true, true, "LONG_ZERO_" + op);
          case Opcodes.LAND, Opcodes.LOR -> new DuplicateLaw(
              true, false, "LONG_UNCHANGED_" + op);
          default -> null;
        };
    return null;
  }

  private record LocalValueIdentity(
      boolean isLong, boolean isZero, String rule) {}

  /**
   * Parameters arrive as two loads and then the operator, matching the order in which propose
   * passes current, its next node and the one after. Both loads must use the same opcode and slot,
   * and only ILOAD and LLOAD qualify.
   */
  private static LocalValueIdentity localValueIdentity(
      AbstractInsnNode firstNode,
      AbstractInsnNode secondNode,
      AbstractInsnNode operator) {
    if (!(firstNode instanceof VarInsnNode first)
        || !(secondNode instanceof VarInsnNode second)
        || !(operator instanceof InsnNode)
        || first.var != second.var
        || first.getOpcode() != second.getOpcode()) return null;
    int code = operator.getOpcode();
    boolean isLong = first.getOpcode() == Opcodes.LLOAD;
    if (first.getOpcode() != Opcodes.ILOAD && !isLong) return null;
    if (isLong)
      return switch (code) {
          case Opcodes.LSUB, Opcodes.LXOR -> new LocalValueIdentity(
              true, true, "LONG_ZERO_" + code);
          case Opcodes.LAND, Opcodes.LOR -> new LocalValueIdentity(
              true, false, "LONG_UNCHANGED_" + code);
          default -> null;
        };
    return switch (code) {
      case Opcodes.ISUB, Opcodes.IXOR -> new LocalValueIdentity(
          false, true, "INTEGER_ZERO_" + code);
      case Opcodes.IAND, Opcodes.IOR -> new LocalValueIdentity(
          false, false, "INTEGER_UNCHANGED_" + code);
      default -> null;
    };
  }

  /**
   * opcode is the single operator that replaces both steps, value is the folded constant, and
   * neutral says the whole step can be dropped.
   */
  private record Pair(int opcode, int value, boolean neutral) {}

  /**
   * Folds const op1 const op2 when both operators are IADD or ISUB, normalising them to a single
   * IADD, or when both are the same operator among IADD, IMUL, IAND, IOR and IXOR.
   */
  private static Pair pair(
      AbstractInsnNode firstNode,
      AbstractInsnNode op1,
      AbstractInsnNode secondNode,
      AbstractInsnNode op2) {
    if (!(op1 instanceof InsnNode) || !(op2 instanceof InsnNode)) return null;
    if (!(constantValue(firstNode) instanceof Integer first)
        || !(constantValue(secondNode) instanceof Integer second)) return null;
    int left = op1.getOpcode(), right = op2.getOpcode();
    boolean add =
        (left == Opcodes.IADD || left == Opcodes.ISUB)
            && (right == Opcodes.IADD || right == Opcodes.ISUB);
    boolean associative =
        left == right
            && switch (left) {
              case Opcodes.IADD,
                      Opcodes.IMUL,
                      Opcodes.IAND,
                      Opcodes.IOR,
                      Opcodes.IXOR ->
                  true;
              default -> false;
            };
    if (!add && !associative) return null;
    int opcode = add ? Opcodes.IADD : left;
    // Subtraction is folded as adding the negated constant, and int arithmetic wraps just as the
    // JVM's does; x-3-5 gives -8, and negating Integer.MIN_VALUE still yields an exact result.
    int combined =
        add
            ? (left == Opcodes.ISUB ? -first : first)
                + (right == Opcodes.ISUB ? -second : second)
            : switch (opcode) {
              case Opcodes.IMUL -> first * second;
              case Opcodes.IAND -> first & second;
              case Opcodes.IOR -> first | second;
              case Opcodes.IXOR -> first ^ second;
              default -> first + second;
            };
    // Neutral elements are 0 for add, or and xor, 1 for multiply and -1 for and; x ICONST_5 IXOR
    // ICONST_5 IXOR folds to 0 and is removed entirely.
    boolean neutral =
        switch (opcode) {
          case Opcodes.IADD, Opcodes.IOR, Opcodes.IXOR -> combined == 0;
          case Opcodes.IMUL -> combined == 1;
          case Opcodes.IAND -> combined == -1;
          default -> false;
        };
    return new Pair(opcode, combined, neutral);
  }

  private record LongPair(int opcode, long value, boolean neutral) {}

  /**
   * Long counterpart of pair, with the same rules and the same wrap-around arithmetic in 64 bits.
   */
  private static LongPair longPair(
      AbstractInsnNode firstNode,
      AbstractInsnNode op1,
      AbstractInsnNode secondNode,
      AbstractInsnNode op2) {
    if (!(op1 instanceof InsnNode)
        || !(op2 instanceof InsnNode)
        || !(constantValue(firstNode) instanceof Long x)
        || !(constantValue(secondNode) instanceof Long y)) return null;
    int first = op1.getOpcode(), last = op2.getOpcode();
    boolean addition =
        (first == Opcodes.LADD || first == Opcodes.LSUB)
            && (last == Opcodes.LADD || last == Opcodes.LSUB);
    boolean associative =
        first == last
            && switch (first) {
              case Opcodes.LADD,
                      Opcodes.LMUL,
                      Opcodes.LAND,
                      Opcodes.LOR,
                      Opcodes.LXOR ->
                  true;
              default -> false;
            };
    if (!addition && !associative) return null;
    int opcode = addition ? Opcodes.LADD : first;
    long result =
        addition
            ? (first == Opcodes.LSUB ? -x : x) + (last == Opcodes.LSUB ? -y : y)
            : switch (first) {
              case Opcodes.LMUL -> x * y;
              case Opcodes.LAND -> x & y;
              case Opcodes.LOR -> x | y;
              case Opcodes.LXOR -> x ^ y;
              default -> x + y;
            };
    boolean neutral =
        switch (opcode) {
          case Opcodes.LADD, Opcodes.LOR, Opcodes.LXOR -> result == 0;
          case Opcodes.LMUL -> result == 1;
          case Opcodes.LAND -> result == -1;
          default -> false;
        };
    return new LongPair(opcode, result, neutral);
  }

  /**
   * Uses the one-byte LCONST forms for 0 and 1 and an LDC constant for every other value.
   */
  private static AbstractInsnNode longConstant(long value) {
    if (value == 0) return new InsnNode(Opcodes.LCONST_0);
    if (value == 1) return new InsnNode(Opcodes.LCONST_1);
    return new LdcInsnNode(value);
  }

  private static AbstractInsnNode intConstant(int n) {
    // ICONST_M1 through ICONST_5 are consecutive opcodes, so adding n to ICONST_0 picks the right
    // one, with -1 mapping to ICONST_M1; values within a byte use BIPUSH and all others use LDC,
    // never SIPUSH.
    if (n >= -1 && n <= 5) return new InsnNode(Opcodes.ICONST_0 + n);
    if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE)
      return new IntInsnNode(Opcodes.BIPUSH, n);
    return new LdcInsnNode(n);
  }

  /**
   * Returns the Integer or Long an instruction pushes when it is an int or long constant; float,
   * double, string and all other instructions give null.
   */
  private static Object constantValue(AbstractInsnNode node) {
    if (node instanceof InsnNode instruction)
      return switch (instruction.getOpcode()) {
        case Opcodes.ICONST_M1 -> -1;
        case Opcodes.ICONST_0 -> 0;
        case Opcodes.ICONST_1 -> 1;
        case Opcodes.ICONST_2 -> 2;
        case Opcodes.ICONST_3 -> 3;
        case Opcodes.ICONST_4 -> 4;
        case Opcodes.ICONST_5 -> 5;
        case Opcodes.LCONST_0 -> 0L;
        case Opcodes.LCONST_1 -> 1L;
        default -> null;
      };
    if (node instanceof IntInsnNode number
        && (number.getOpcode() == Opcodes.BIPUSH
            || number.getOpcode() == Opcodes.SIPUSH)) return number.operand;
    if (node instanceof LdcInsnNode value
        && (value.cst instanceof Integer || value.cst instanceof Long))
      return value.cst;
    return null;
  }

  /**
   * Stores an accepted proposal under an id derived from the scope and both hashes, refusing any
   * proposal that cannot be rebuilt from original. A repeated call with the same inputs compares
   * the existing files instead of overwriting them.
   */
  public static String retain(Store store, Scope scope, byte[] original, Proposal proposal)
      throws IOException {
    // The candidate is checked against a whole-class rerun of propose with no method selection,
    // and original must hash to the recorded baseline.
    if (store == null
        || scope == null
        || proposal == null
        || proposal.image() == null
        || !MaintenanceDynamicPrearmBridge.rawSha(original)
            .equals(proposal.baselineHash())
        || !verify(original, proposal.image()))
      throw new IllegalArgumentException(
          "Exact identity candidate is not independently reconstructable");
    // Fields are joined with | before hashing, so the same pack, world, owner and pair of hashes
    // always give the same id.
    String id =
        Digests.sha256(
            scope.pack()
                + "|"
                + scope.world()
                + "|"
                + proposal.owner()
                + "|"
                + proposal.baselineHash()
                + "|"
                + proposal.candidateHash());
    var base =
        Path.of(
            "generated",
            "maintenance",
            "typed-identity-research",
            id);
    // Suffixes are appended to the path's string form, giving sibling files id.original.class,
    // id.candidate.class and id.contract in the same directory.
    var source = Path.of(base + ".original.class");
    var candidate = Path.of(base + ".candidate.class");
    var contract = Path.of(base + ".contract");
    // The contract counts edits and, separately, distinct name-plus-descriptor pairs, so three
    // edits in two methods give identities=3 and methods=2.
    String text =
        "AO_TYPED_IDENTITY_RESEARCH_V1\n"
            + "pack="
            + scope.pack()
            + "\nworld="
            + scope.world()
            + "\nowner="
            + proposal.owner()
            + "\nbaseline="
            + proposal.baselineHash()
            + "\ncandidate="
            + proposal.candidateHash()
            + "\nidentities="
            + proposal.edits().size()
            + "\nmethods="
            + proposal.edits().stream()
                .map(x -> x.method() + x.descriptor())
                .distinct()
                .count()
            + "\nstatus=EXACT_LOCAL_REWRITE_RESEARCH_NOT_ADMITTED\nauthority=NONE_NOT_INSTALLABLE\nmissing=GENERATE_TYPED_EFFECT_LIFECYCLE_AND_ROLLBACK_ADAPTER_FOR_METHOD\nnext=RECHECK_SEMANTIC_PROOF_AND_SCOPE_THEN_BUILD_REVERSIBLE_RUNTIME_PATH\n";
    // An existing contract must match this text, and both stored images must match byte for byte;
    // any difference throws instead of overwriting.
    if (store.exists(contract)) {
      if (!text.equals(store.read(contract))
          || !Arrays.equals(original, store.readBytes(source))
          || !Arrays.equals(proposal.image(), store.readBytes(candidate)))
        throw new IOException("Identity research artifact content changed");
    } else {
      // The images are written before the contract, and a readable copy of the contract goes under
      // a separate tree.
      store.write(source, original);
      store.write(candidate, proposal.image());
      store.text(contract, text);
      store.text(
          Path.of(
              "readable",
              "maintenance",
              "typed-identity-research",
              id + ".txt"),
          text);
    }
    return id;
  }
}
