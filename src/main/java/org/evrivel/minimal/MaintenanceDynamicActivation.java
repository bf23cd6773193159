/*
 * Turns staged method replacements on inside the running game class loader. It reads witnessed
 * plan receipts from a bootstrap class and checks each against the current scope and the reopened
 * prearm contract. It then flips the woven class's static enable field, compares the candidate
 * with the preserved original over fixed probes, requires the executed-witness flag, and runs a
 * timed trial before writing a grant file. Accepted activations are kept in the active list so
 * rollback can clear their switches and delete their grants. Both state-changing methods and
 * trialEvidence synchronize on the instance.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongBinaryOperator;

/** Activates only plans that the bootstrap reports as witnessed, after an in-process trial. */
public final class MaintenanceDynamicActivation {
  /**
   * One accepted activation: the static boolean that turns it on, the grant path relative to the
   * store root, and the 64-hex plan id.
   */
  private record Active(Field switchField, Path grant, String id) {}

  private final Store store;
  private final Scope scope;
  private final Consumer<String> logger;
  private final ClassLoader gameLoader;
  private final List<Active> active = new ArrayList<>();
  private final List<String> trialEvidence = new ArrayList<>();

  public MaintenanceDynamicActivation(
      Store store, Scope scope, ClassLoader gameLoader, Consumer<String> logger) {
    this.store = store;
    this.scope = scope;
    this.logger = logger;
    this.gameLoader = gameLoader;
  }

  /**
   * Returns how many plans this call activated; a missing bootstrap class or method, or a result
   * that is not a String[], yields 0.
   */
  public synchronized int activateVerifiedPrearms() {
    String[] seen;
    try {
      Class<?> boot =
          Class.forName(
              "org.evrivel.bootstrap.AODynamicPrearm", false, gameLoader);
      Object receipts = boot.getMethod("witnessedPlans").invoke(null);
      if (!(receipts instanceof String[] array)) {
        return 0;
      }
      seen = array;
    } catch (ReflectiveOperationException | LinkageError | SecurityException absent) {
      return 0;
    }
    int accepted = 0;
    for (String raw : seen) {
      // Limit -1 keeps trailing empty fields, so a receipt with extra or missing separators fails
      // the length check. The fields are a 64-hex id, pack, world, a slash-separated class name, a
      // method name, and a suffix equal to the id's first 20 characters.
      String[] p = raw.split("\\|", -1);
      if (p.length != 6
          || !p[0].matches("[0-9a-f]{64}")
          || !scope.pack().equals(p[1])
          || !scope.world().equals(p[2])
          || !p[3].matches(
              "[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
          || !p[4].matches("[A-Za-z_$][A-Za-z0-9_$]*")
          || !p[5].equals(p[0].substring(0, 20))) {
        continue;
      }
      String id = p[0];
      String owner = p[3].replace('/', '.');
      Path directory =
          Path.of("generated", "maintenance", "prearmed", id);
      try {
        // The staged contract on disk must recheck cleanly and name the same class and method as
        // the receipt.
        var verified = MaintenanceDynamicPrearmBridge.reopen(store, scope, id);
        if (!"CURRENT_SCOPE_PREARM_RECHECKED_NOT_AUTHORIZED".equals(verified.status())
            || !p[3].equals(verified.target())
            || !p[4].equals(verified.method())) {
          continue;
        }
        Class<?> target = Class.forName(owner, false, gameLoader);
        String suffix = p[5];
        // The woven class must declare an enable switch, an executed-witness flag and the
        // preserved original, all named with the suffix; a missing member throws into the outer
        // catch and is logged.
        Field enabled = target.getDeclaredField("ao$dynamicEnable$" + suffix);
        Field witness = target.getDeclaredField("ao$dynamicExecuted$" + suffix);
        // Only two-int or two-long static methods are handled.
        boolean ints = "(II)I".equals(verified.descriptor());
        if (!ints && !"(JJ)J".equals(verified.descriptor())) {
          continue;
        }
        Class<?> arg = ints ? int.class : long.class;
        Method original = target.getDeclaredMethod("ao$original$" + suffix, arg, arg);
        Method candidateMethod = target.getDeclaredMethod(p[4], arg, arg);
        original.setAccessible(true);
        candidateMethod.setAccessible(true);
        // A switch that is already on is left as it is and not re-trialled.
        if (enabled.getBoolean(null)) {
          continue;
        }
        // Expected outputs come from the original while the switch is still off.
        List<long[]> samples = probes();
        long[] expected = new long[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
          expected[i] = invoke(original, ints, samples.get(i));
        }
        // Clearing the witness first means a true value afterwards can come only from calls made
        // while the switch was on.
        witness.setBoolean(null, false);
        boolean committed = false;
        boolean equivalent = false;
        try {
          // The candidate is called with the switch on; any differing result, or a witness flag
          // left false, rejects the plan.
          enabled.setBoolean(null, true);
          equivalent = true;
          for (int i = 0; i < samples.size(); i++) {
            if (invoke(candidateMethod, ints, samples.get(i)) != expected[i]) {
              equivalent = false;
              break;
            }
          }
          equivalent &= witness.getBoolean(null);
          if (!equivalent) {
            logger.accept(
                "AO_MINIMAL phase=DYNAMIC_TRIAL_REJECTED id=" + suffix
                    + " reason=semantics_mismatch");
            // continue inside the try still runs the finally, which turns the switch back off.
            continue;
          }
          MaintenancePhysicalMethodTrial.Result micro =
              measurePureMethod(original, candidateMethod, ints, samples);
          // Only these statuses cancel activation; any other status from the timed trial is
          // accepted and logged with its timings.
          if (micro.status().equals("INTERRUPTED")
              || micro.status().equals("COUNTEREXAMPLE_ROLLBACK_REQUIRED")
              || micro.status().equals("MEASURED_OUTPUT_DRIFT_ROLLBACK_REQUIRED")
              || micro.status().equals("WARMUP_OUTPUT_DRIFT")
              || micro.status().startsWith("TRIAL_EXECUTION_FAILED")) {
            logger.accept(
                "AO_MINIMAL phase=DYNAMIC_MICROTRIAL_REJECTED id=" + suffix
                    + " reason=" + micro.status());
            continue;
          }
          trialEvidence.add(
              micro.readable(scope, id, p[3], p[4]));
          logger.accept(
              "AO_MINIMAL phase=DYNAMIC_METHOD_ABA id="
                  + suffix
                  + " status="
                  + micro.status()
                  + " control_ns="
                  + micro.baselineFirstNs()
                  + "/"
                  + micro.baselineLastNs()
                  + " candidate_ns="
                  + micro.candidateNs()
                  + " witness=actual_woven_method local_only=true");

          Path grant =
              Path.of(
                  "trusted", scope.pack(), scope.world(), "dynamic-" + id + ".grant");
          store.text(
              grant,
              "AO_DYNAMIC_TRIAL_V1\npack="
                  + scope.pack()
                  + "\nworld="
                  + scope.world()
                  + "\nimage="
                  + id
                  + "\nstatus=ACTIVE_PROVISIONAL_UNMEASURED\n");
          active.add(new Active(enabled, grant, id));
          accepted++;
          // Set only after the grant is written and the activation recorded, so an exception from
          // store.text still lets the finally reset the switch.
          committed = true;
          logger.accept(
              "AO_MINIMAL phase=DYNAMIC_PHYSICAL_EXECUTED target="
                  + p[3]
                  + " id="
                  + suffix
                  + " witness=JVM_REAL_CALLS authority=fresh_scope_trial rollback=volatile_switch");
        } finally {
          if (!committed) {
            enabled.setBoolean(null, false);
          }
        }
      } catch (Exception | LinkageError failed) {
        logger.accept(
            "AO_MINIMAL phase=DYNAMIC_TRIAL_NOT_ACTIVATED id="
                + p[5]
                + " reason="
                + failed.getClass().getSimpleName());
      }
    }
    return accepted;
  }

  /**
   * Wraps both methods as LongBinaryOperator through method handles. unreflect works on these
   * private methods because setAccessible(true) was called earlier. invokeExact needs exact types,
   * hence the int casts on arguments and result for (II)I. Checked Throwables are wrapped in
   * IllegalStateException so the operator can rethrow them.
   */
  private static MaintenancePhysicalMethodTrial.Result measurePureMethod(
      Method original,
      Method candidate,
      boolean ints,
      List<long[]> samples)
      throws IllegalAccessException {
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    MethodHandle first = lookup.unreflect(original);
    MethodHandle second = lookup.unreflect(candidate);
    LongBinaryOperator baseline =
        ints
            ? (a, b) -> {
              try {
                return (int) first.invokeExact((int) a, (int) b);
              } catch (Throwable fail) {
                throw new IllegalStateException("baseline_call", fail);
              }
            }
            : (a, b) -> {
              try {
                return (long) first.invokeExact(a, b);
              } catch (Throwable fail) {
                throw new IllegalStateException("baseline_call", fail);
              }
            };
    LongBinaryOperator proposed =
        ints
            ? (a, b) -> {
              try {
                return (int) second.invokeExact((int) a, (int) b);
              } catch (Throwable fail) {
                throw new IllegalStateException("candidate_call", fail);
              }
            }
            : (a, b) -> {
              try {
                return (long) second.invokeExact(a, b);
              } catch (Throwable fail) {
                throw new IllegalStateException("candidate_call", fail);
              }
            };
    return MaintenancePhysicalMethodTrial.measure(samples, baseline, proposed);
  }

  /**
   * Joins the readable record of each accepted timed trial, one per line, in acceptance order;
   * returns an empty string when there are none.
   */
  public synchronized String trialEvidence() {
    return String.join("\n", trialEvidence);
  }

  /**
   * For int methods both arguments are narrowed, so 1L << 32 and Long.MIN_VALUE become 0 and
   * Long.MAX_VALUE becomes -1; the boxed result is widened to long.
   */
  private static long invoke(Method m, boolean ints, long[] a) throws ReflectiveOperationException {
    Object result =
        ints
            ? m.invoke(null, (int) a[0], (int) a[1])
            : m.invoke(null, a[0], a[1]);
    return ((Number) result).longValue();
  }

  /**
   * Returns 300 pairs in a fixed order: the 100 pairs of the 10-value edge grid, then 200
   * pseudo-random pairs.
   */
  private static List<long[]> probes() {
    ArrayList<long[]> out = new ArrayList<>();
    long[] edges =
        new long[] {
          0,
          1,
          -1,
          2,
          -2,
          Long.MIN_VALUE,
          Long.MAX_VALUE,
          17,
          -33,
          (1L << 32)
        };
    for (long a : edges) {
      for (long b : edges) {
        out.add(new long[] {a, b});
      }
    }
    // Deterministic xorshift sequence for reproducible probes.
    long value = 0x5eeda021L;
    for (int i = 0; i < 200; i++) {
      value ^= value << 13;
      value ^= value >>> 7;
      value ^= value << 17;
      // Pairing a value with its complement gives two arguments that differ in every bit.
      out.add(new long[] {value, ~value});
    }
    return out;
  }

  /**
   * Turns off each switch recorded since the last rollback and deletes each grant under the store
   * root. Errors for one entry are ignored, so the rest are still processed. The log shows the
   * first 20 id characters, matching the suffix, and the list is then cleared.
   */
  public synchronized void rollback() {
    for (Active a : active) {
      try {
        a.switchField().setBoolean(null, false);
      } catch (IllegalAccessException ignored) {
      }
      try {
        Files.deleteIfExists(store.root().resolve(a.grant()));
      } catch (IOException ignored) {
      }
      logger.accept(
          "AO_MINIMAL phase=DYNAMIC_ROLLBACK id="
              + a.id().substring(0, 20));
    }
    active.clear();
  }
}
