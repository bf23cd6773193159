package org.evrivel.minimal;

/**
 * Decides whether already-verified evidence is eligible to be considered at a
 * class-definition boundary. It never performs a swap and never infers an unknown
 * phase. Once target code has defined a class, any new behavior has a distinct
 * defining class identity and must be inherited only by a later launch.
 */
public final class MaintenancePhaseWindowGate {
  private MaintenancePhaseWindowGate() {}

  public enum Window { BOOT_BEFORE_DEFINITION, SERVICE_BEFORE_DEFINITION, CLASS_ALREADY_DEFINED, UNKNOWN }

  public record Evidence(Scope expectedScope, Scope currentScope,
      String originalSha256, String observedSha256,
      Window window, boolean freshScopedAuthorization, boolean independentVerification,
      boolean reversibleEntrypoint) {}

  public record Decision(String status, boolean mayConsiderAtPredefinition, boolean mustWaitForAnotherLaunch) {}

  /**
   * The checks run in a fixed order, and the first failure decides. Only CLASS_ALREADY_DEFINED
   * sets mustWaitForAnotherLaunch, and only a full pass sets mayConsiderAtPredefinition.
   */
  public static Decision assess(Evidence evidence) {
    if (evidence == null || evidence.expectedScope() == null || evidence.currentScope() == null
        || evidence.window() == null) {
      return new Decision("INVALID_PHASE_EVIDENCE_NO_INSTALL", false, false);
    }
    if (!evidence.expectedScope().equals(evidence.currentScope())) {
      return new Decision("SCOPE_CHANGED_NEW_EVIDENCE_REQUIRED", false, false);
    }
    // Each hash must be exactly 64 lowercase hex characters.
    if (evidence.originalSha256() == null || !evidence.originalSha256().matches("[0-9a-f]{64}")
        || evidence.observedSha256() == null || !evidence.observedSha256().matches("[0-9a-f]{64}")) {
      return new Decision("MISSING_BYTECODE_IDENTITY_NO_INSTALL", false, false);
    }
    if (!evidence.originalSha256().equals(evidence.observedSha256())) {
      return new Decision("BYTECODE_CHANGED_REVALIDATE", false, false);
    }
    // Window checks follow the identity checks, so a missed window is reported only for unchanged
    // bytecode.
    if (evidence.window() == Window.CLASS_ALREADY_DEFINED) {
      return new Decision("PREDEFINITION_WINDOW_MISSED_NEXT_LAUNCH_REQUIRED", false, true);
    }
    if (evidence.window() == Window.UNKNOWN) {
      return new Decision("UNKNOWN_CLASS_PHASE_RESEARCH_PENDING", false, false);
    }
    // The three flags are checked only for the two BEFORE_DEFINITION windows.
    if (!evidence.independentVerification()) {
      return new Decision("INDEPENDENT_VERIFICATION_MISSING", false, false);
    }
    if (!evidence.freshScopedAuthorization()) {
      return new Decision("FRESH_SCOPE_AUTHORIZATION_MISSING", false, false);
    }
    if (!evidence.reversibleEntrypoint()) {
      return new Decision("RELIABLE_ROLLBACK_ENTRYPOINT_MISSING", false, false);
    }
    return new Decision("PREDEFINITION_ELIGIBLE_REQUIRES_INSTALLER_AND_CAUSAL_TRIAL", true, false);
  }
}
