/*
 * Decides whether a class image carries the Sponge Mixin annotation by parsing it with ASM into a
 * ClassNode and scanning its class-level annotation descriptors. It also records a fixed-text
 * research report when an attempted change to such a class is set aside. The byte-array check
 * answers true for any image that is empty, over 8 MiB or unparseable, so callers treat unknown
 * bytes like Mixin classes. retainResearch names its report after a digest of the scope, target,
 * original-image digest and attempted value.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** AO-authored Sponge Mixin compatibility evidence; not observed third-party class provenance. */
public final class MaintenanceClassPatchCompatibility {
  /**
   * This is the type-descriptor form that ASM stores in AnnotationNode.desc.
   */
  private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

  private MaintenanceClassPatchCompatibility() {}

  /**
   * A null list means the class has no annotations of that visibility.
   */
  private static boolean hasMixin(List<AnnotationNode> annotations) {
    if (annotations == null) {
      return false;
    }
    for (AnnotationNode annotation : annotations) {
      if (MIXIN.equals(annotation.desc)) {
        return true;
      }
    }
    return false;
  }

  /** Detects the Sponge Mixin annotation, visible or invisible, rather than relying on names. */
  public static boolean spongeMixin(ClassNode node) {
    // Both lists are checked because the annotation's retention decides which list ASM puts it in.
    return node != null && (hasMixin(node.visibleAnnotations) || hasMixin(node.invisibleAnnotations));
  }

  /** Oversized, malformed, or decoder-late bytes are fail-closed because semantics are unknown. */
  public static boolean spongeMixin(byte[] image) {
    // The same 8 MiB cap as MaintenanceClassEvidenceSource; an image outside the cap counts as
    // Mixin-annotated.
    if (image == null || image.length == 0 || image.length > 8 * 1024 * 1024) {
      return true;
    }
    try {
      ClassNode node = new ClassNode(Opcodes.ASM9);
      // Class-level annotations survive these skip flags, while method bodies, debug attributes
      // and frames are never decoded.
      new ClassReader(image)
          .accept(
              node,
              ClassReader.SKIP_DEBUG | ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
      return spongeMixin(node);
    } catch (RuntimeException | LinkageError invalid) {
      return true;
    }
  }

  /** Identity-contracted compatibility research, retained without weakening the safety rule. */
  public static void retainResearch(
      Store store, Scope scope, byte[] original, String target, String attempted)
      throws IOException {
    String image = MaintenanceDynamicPrearmBridge.rawSha(original);
    // The attempted value is part of the identity, so each distinct request gets its own report
    // file.
    String identity =
        MaintenanceDynamicPrearmBridge.rawSha(
            (scope.pack()
                    + "|"
                    + scope.world()
                    + "|"
                    + target
                    + "|"
                    + image
                    + "|"
                    + attempted)
                .getBytes(StandardCharsets.UTF_8));
    Path report =
        Path.of("readable", "maintenance", "prearm-compatibility", identity + ".txt");
    String body =
        "AO_PREARM_CLASS_SEMANTICS_RESEARCH_V1\n"
            + "pack="
            + scope.pack()
            + "\n"
            + "world="
            + scope.world()
            + "\n"
            + "target="
            + target
            + "\n"
            + "baseline="
            + image
            + "\n"
            + "requested="
            + attempted
            + "\n"
            + "observation=SPONGE_MIXIN_ANNOTATED_CLASS\n"
            + "problem=FIELD_BACKED_TRAMPOLINE_HAS_UNVERIFIED_MIXIN_CONTRACT\n"
            + "status=RESEARCH_PENDING_NO_INSTALL_NO_GRANT\n"
            + "next=CONSTRUCT_AND_INDEPENDENTLY_VERIFY_MIXIN_SAFE_INTERVENTION\n"
            + "retain=COUNTEREXAMPLE_AND_ALTERNATIVES\n";
    // A write happens only when the report is absent or its text differs, so repeating a call with
    // the same arguments leaves an existing identical file as it is.
    if (!store.exists(report) || !body.equals(store.read(report))) {
      store.text(report, body);
    }
  }
}
