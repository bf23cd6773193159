/*
 * Checks that a study's claimed dynamic-bootstrap and method-handle facts match what a class image
 * actually contains, then condenses the agreed facts into a hashed witness and keeps it as a text
 * receipt. mayContainBootstrapDependencies is a quick constant-pool scan that can rule such facts
 * out. verify parses the image and hands the tree to verifyFromTree, which first ties the image
 * hash and class name to the study and then compares the observe result against the study's
 * relevant evidence. retain writes the witness once under an id derived from scope and
 * certificate, and later calls only compare against it. reopen recomputes the witness from the
 * current image and requires that a matching receipt already exists.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MaintenanceBootstrapWitnessFoundry {
  private MaintenanceBootstrapWitnessFoundry() {}

  public record Witness(
      String imageSha256,
      String owner,
      String factsSha256,
      int facts,
      String certificateSha256) {}

  /**
   * Returns true at the first constant-pool entry tagged 15, 17 or 18, and false means no method
   * handle or dynamic constant can appear in the code. Images outside 8 bytes to 8 MiB are
   * refused. Indexing starts at 1 because pool slot 0 is unused. getItem gives the offset just
   * past the tag byte, so the tag sits at o - 1. getItem gives 0 for slots that hold no entry,
   * such as the second slot of a long or double, and the o > 0 test skips those.
   */
  public static boolean mayContainBootstrapDependencies(byte[] image) {
    if (image == null
        || image.length < 8
        || image.length > 8388608)
      throw new IllegalArgumentException("Invalid callback image");
    ClassReader r = new ClassReader(image);
    for (int i = 1; i < r.getItemCount(); i++) {
      int o = r.getItem(i);
      if (o > 0) {
        // Constant pool tags: MethodHandle (15), Dynamic (17), InvokeDynamic (18)
        int t = image[o - 1] & 0xff;
        if (t == 15 || t == 17 || t == 18) return true;
      }
    }
    return false;
  }

  private static MaintenanceMethodEffectAnalyzer.DeferredEvidence fact(
      String method,
      String desc,
      String kind,
      String opcode,
      String owner,
      String member,
      String targetDesc,
      String capability) {
    return new MaintenanceMethodEffectAnalyzer.DeferredEvidence(
        method, desc, kind, opcode, owner, member, targetDesc, capability);
  }

  /**
   * Only these four kinds take part in the comparison, so any other deferred evidence a study
   * carries is ignored by verification.
   */
  private static boolean relevant(MaintenanceMethodEffectAnalyzer.DeferredEvidence evidence) {
    return switch (evidence.kind()) {
      case "DYNAMIC_CALL_UNVERIFIED",
              "DYNAMIC_CONSTANT_UNVERIFIED",
              "DYNAMIC_BOOTSTRAP_HANDLE",
              "METHOD_HANDLE_RESOLUTION" ->
          true;
      default -> false;
    };
  }

  /**
   * For each invokedynamic, this adds one call fact and then walks its bootstrap handle and
   * non-null arguments. Each ldc of a ConstantDynamic is walked the same way. Each ldc of a bare
   * Handle adds a single method-handle fact. Because the facts are records compared by value,
   * repeated sites in one method collapse into one entry.
   */
  static Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> observe(ClassNode node) {
    Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> out = new HashSet<>();
    for (MethodNode method : node.methods) {
      for (AbstractInsnNode insn = method.instructions.getFirst();
          insn != null;
          insn = insn.getNext()) {
        if (insn instanceof InvokeDynamicInsnNode dynamic) {
          out.add(
              fact(
                  method.name,
                  method.desc,
                  "DYNAMIC_CALL_UNVERIFIED",
                  "INVOKEDYNAMIC",
                  dynamic.bsm.getOwner(),
                  dynamic.name,
                  dynamic.desc,
                  "dynamic-call-bootstrap-contract"));
          // The walk starts from the bootstrap handle, so each call site also yields a
          // DYNAMIC_BOOTSTRAP_HANDLE fact for it. A Handle loaded directly by ldc is reported as
          // METHOD_HANDLE_RESOLUTION instead.
          ArrayDeque<Object> roots = new ArrayDeque<>();
          roots.add(dynamic.bsm);
          for (Object argument : dynamic.bsmArgs) if (argument != null) roots.add(argument);
          walk(method.name, method.desc, roots, out);
        } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof ConstantDynamic constant) {
          ArrayDeque<Object> roots = new ArrayDeque<>();
          roots.add(constant);
          walk(method.name, method.desc, roots, out);
        } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Handle handle) {
          out.add(
              fact(
                  method.name,
                  method.desc,
                  "METHOD_HANDLE_RESOLUTION",
                  "LDC_HANDLE",
                  handle.getOwner(),
                  handle.getName(),
                  handle.getDesc(),
                  "method-handle-resolution-contract"));
        }
      }
    }
    return Set.copyOf(out);
  }

  /**
   * This is a breadth-first walk over bootstrap material. Handles become handle facts, and each
   * ConstantDynamic becomes a constant fact whose bootstrap handle and non-null arguments are
   * queued in turn. Other argument types, such as strings, numbers and types, are dropped without
   * a fact.
   */
  private static void walk(
      String method,
      String descriptor,
      ArrayDeque<Object> pending,
      Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> out) {
    // The seen map is keyed by object identity and is local to one walk. A constant object that
    // occurs more than once in a nested argument tree is therefore expanded only once, which also
    // ends any cycle between constants.
    IdentityHashMap<ConstantDynamic, Boolean> seen = new IdentityHashMap<>();
    for (; ; ) {
      Object item;
      if (pending.isEmpty()) {
        break;
      } else {
        item = pending.removeFirst();
      }
      if (item instanceof Handle handle) {
        out.add(
            fact(
                method,
                descriptor,
                "DYNAMIC_BOOTSTRAP_HANDLE",
                "HANDLE",
                handle.getOwner(),
                handle.getName(),
                handle.getDesc(),
                "bootstrap-handle-effect-contract"));
      } else if (item instanceof ConstantDynamic dynamic
          && seen.put(dynamic, Boolean.TRUE) == null) {
        Handle bsm = dynamic.getBootstrapMethod();
        out.add(
            fact(
                method,
                descriptor,
                "DYNAMIC_CONSTANT_UNVERIFIED",
                "LDC_CONDY",
                bsm.getOwner(),
                dynamic.getName(),
                dynamic.getDescriptor(),
                "dynamic-constant-bootstrap-contract"));
        // The bootstrap handle is queued so that the next pass records it as a
        // DYNAMIC_BOOTSTRAP_HANDLE fact.
        pending.add(bsm);
        for (int n = 0; n < dynamic.getBootstrapMethodArgumentCount(); n++) {
          Object arg = dynamic.getBootstrapMethodArgument(n);
          if (arg != null) pending.add(arg);
        }
      }
    }
  }

  /**
   * Each field is written as its length, a colon and the text, so "ab" becomes "2:ab". Each record
   * string gets the same length prefix again after sorting. The prefixes keep field and record
   * boundaries unambiguous, and the sort makes the output independent of the set's iteration
   * order.
   */
  private static String canonical(Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> facts) {
    StringBuilder text = new StringBuilder();
    facts.stream()
        .map(
            f ->
                List.of(
                        f.methodName(),
                        f.methodDescriptor(),
                        f.kind(),
                        f.opcode(),
                        f.targetOwner(),
                        f.targetMember(),
                        f.targetDescriptor(),
                        f.nextCapability())
                    .stream()
                    .map(s -> s.length() + ":" + s)
                    .reduce("", String::concat))
        .sorted()
        .forEach(s -> text.append(s.length()).append(':').append(s));
    return text.toString();
  }

  public static Witness verify(
      byte[] image, MaintenanceMethodEffectAnalyzer.Study study) {
    if (image == null
        || study == null
        || image.length < 8
        || image.length > 8388608)
      throw new IllegalArgumentException("Invalid exact callback image");
    ClassNode tree = new ClassNode();
    // Debug and frame data are skipped because observe reads only instructions and constants.
    new ClassReader(image).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    return verifyFromTree(image, study, tree);
  }

  static Witness verifyFromTree(
      byte[] image,
      MaintenanceMethodEffectAnalyzer.Study study,
      ClassNode tree) {
    // The same checks are repeated here because callers in the package may pass a tree they
    // already parsed.
    if (image == null
        || study == null
        || image.length < 8
        || image.length > 8388608
        || tree == null)
      throw new IllegalArgumentException("Invalid shared exact callback image");
    String hash = MaintenanceDynamicPrearmBridge.rawSha(image);
    // The image's raw SHA-256 and the parsed internal class name must both equal what the study
    // recorded. Otherwise the study describes a different class.
    if (!hash.equals(study.imageSha256()) || !tree.name.equals(study.owner()))
      throw new IllegalArgumentException("Bootstrap witness origin mismatch");
    Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> expected = observe(tree);
    Set<MaintenanceMethodEffectAnalyzer.DeferredEvidence> claimed = new HashSet<>();
    for (MaintenanceMethodEffectAnalyzer.DeferredEvidence item : study.deferredEvidence())
      if (relevant(item)) claimed.add(item);
    // Set equality rejects both kinds of mismatch: a fact the code has but the study omits, and a
    // claim with no matching instruction.
    if (!expected.equals(claimed))
      throw new IllegalArgumentException("Dynamic bootstrap dependency inventory differs");
    String factsHash = Digests.sha256(canonical(expected));
    // The certificate hash binds image hash, owner and facts hash under a fixed version tag, so
    // any change to one of them changes the certificate and the receipt id.
    return new Witness(
        hash,
        study.owner(),
        factsHash,
        expected.size(),
        Digests.sha256(
            "AO_BOOTSTRAP_WITNESS_V1|" + hash + "|" + study.owner() + "|" + factsHash));
  }

  /**
   * The receipt id depends on pack, world and certificate. The first call writes the file. Later
   * calls with identical content just return the id, and any difference in content throws. The
   * authority and next lines are fixed text, stored in every receipt.
   */
  public static String retain(Store store, Scope scope, Witness witness) throws IOException {
    if (store == null || scope == null || witness == null)
      throw new IllegalArgumentException("Missing witness");
    String id =
        Digests.sha256(
            "AO_BOOTSTRAP_WITNESS_V1|"
                + scope.pack()
                + "|"
                + scope.world()
                + "|"
                + witness.certificateSha256());
    Path path = Path.of("generated", "maintenance", "verification", id + ".txt");
    String content =
        "AO_BOOTSTRAP_WITNESS_V1\n"
            + "pack="
            + scope.pack()
            + "\n"
            + "world="
            + scope.world()
            + "\n"
            + "owner="
            + witness.owner()
            + "\n"
            + "image_sha256="
            + witness.imageSha256()
            + "\n"
            + "facts_sha256="
            + witness.factsSha256()
            + "\n"
            + "facts="
            + witness.facts()
            + "\n"
            + "certificate_sha256="
            + witness.certificateSha256()
            + "\n"
            + "authority=NONE_RESEARCH_ONLY\n"
            + "next=INDEPENDENT_EFFECT_ORACLE_AND_INSTALLATION_CONTRACT\n";
    // Comparing the full text lets a stored receipt for the same id but differing fields, for
    // example another facts count, be reported as drift rather than overwritten.
    if (store.exists(path)) {
      if (!content.equals(store.read(path))) throw new IOException("Bootstrap witness receipt drift");
    } else {
      store.text(path, content);
    }
    return id;
  }

  public static String reopen(
      Store store,
      Scope scope,
      byte[] currentImage,
      MaintenanceMethodEffectAnalyzer.Study currentStudy)
      throws IOException {
    // The witness is recomputed from the current image and study, so reopening fails with the
    // verify errors if either has changed since the receipt was retained.
    Witness replay = verify(currentImage, currentStudy);
    String id =
        Digests.sha256(
            "AO_BOOTSTRAP_WITNESS_V1|"
                + scope.pack()
                + "|"
                + scope.world()
                + "|"
                + replay.certificateSha256());
    Path path = Path.of("generated", "maintenance", "verification", id + ".txt");
    // The receipt must already exist, because calling retain alone would write a new one instead
    // of confirming the old one.
    if (!store.exists(path)) throw new IOException("Bootstrap witness not retained");
    if (!id.equals(retain(store, scope, replay)))
      throw new IOException("Bootstrap witness changed");
    return id;
  }
}
