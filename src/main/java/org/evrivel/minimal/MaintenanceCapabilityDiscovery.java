/*
 * Searches for an operator set and depth under which MaintenanceCapabilityLearner yields an
 * expression that reproduces every observed and independent example of a repair contract. discover
 * widens the contract's input indices and constants. Then, for each depth, it tries the contract's
 * base operators alone, then with each remaining operator added singly, then with each pair of
 * them. It returns the first fitting lesson with an evidence string and its attempt count, or null
 * when no combination fits.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Searches operator and depth variations until a learned expression fits observed and independent samples. */
public final class MaintenanceCapabilityDiscovery {
    private MaintenanceCapabilityDiscovery() {}

    public record Discovery(MaintenanceCapabilityLearner.Lesson lesson, String evidence, int experiments) {}

    public static Discovery discover(MaintenanceAutonomousRepair.Contract contract) {
        // Each input index below arity is appended if missing, after the contract's own entries
        // and in their order.
        List<Integer> inputs = new ArrayList<>(contract.inputInventory());
        for (int i = 0; i < contract.arity(); i++) if (!inputs.contains(i)) inputs.add(i);
        List<Long> constants = new ArrayList<>(contract.constantInventory());
        // Constants 0 and 1 are always offered, appended after the contract's own constants.
        if (!constants.contains(0L)) constants.add(0L);
        if (!constants.contains(1L)) constants.add(1L);
        Set<MaintenanceProgram.Operator> base = new LinkedHashSet<>(contract.operatorInventory());
        List<MaintenanceProgram.Operator> optional = new ArrayList<>();
        // Optional operators are all operators except INPUT, CONSTANT and those already in the
        // base set.
        for (MaintenanceProgram.Operator operator : MaintenanceProgram.Operator.values())
            if (operator != MaintenanceProgram.Operator.INPUT && operator != MaintenanceProgram.Operator.CONSTANT
                    && !base.contains(operator)) optional.add(operator);
        // A requested depth below 1 is tried first and then retried at depth 1, as depths shows.
        int experiments = 0, fixedDepth = Math.max(1, contract.depth());
        for (int depth : depths(contract.depth(), fixedDepth)) {
            // Starting at -1 tries the base set alone before any single addition. Example: 3
            // optional operators give 1 + 3 singles + 3 pairs = 7 experiments per depth.
            for (int add = -1; add < optional.size(); add++) {
                List<MaintenanceProgram.Operator> operators = new ArrayList<>(base);
                if (add >= 0) operators.add(optional.get(add));
                MaintenanceCapabilityLearner.Lesson lesson = lesson(contract, inputs, constants, operators, depth);
                experiments++; if (matches(lesson, contract)) return new Discovery(lesson, source(contract, lesson, experiments), experiments);
            }
            // Pairs are tried only after the base set and every single addition have failed at
            // this depth.
            for (int i = 0; i < optional.size(); i++) for (int j = i + 1; j < optional.size(); j++) {
                List<MaintenanceProgram.Operator> operators = new ArrayList<>(base);
                operators.add(optional.get(i)); operators.add(optional.get(j));
                MaintenanceCapabilityLearner.Lesson lesson = lesson(contract, inputs, constants, operators, depth);
                experiments++; if (matches(lesson, contract)) return new Discovery(lesson, source(contract, lesson, experiments), experiments);
            }
        }
        return null;
    }

    /**
     * Returns [requested] when it is already at least 1, otherwise [requested, 1].
     */
    private static List<Integer> depths(int requested, int minimum) {
        if (requested == minimum) return List.of(requested); return List.of(requested, minimum);
    }

    private static MaintenanceCapabilityLearner.Lesson lesson(MaintenanceAutonomousRepair.Contract c,
            List<Integer> inputs, List<Long> constants, List<MaintenanceProgram.Operator> operators, int depth) {
        // The lesson trains on the contract's observed samples and is named repair: plus the
        // subsystem.
        return new MaintenanceCapabilityLearner.Lesson("repair:" + c.subsystem(), c.arity(), inputs, constants,
                c.observed(), depth, operators);
    }

    private static boolean matches(MaintenanceCapabilityLearner.Lesson lesson,
            MaintenanceAutonomousRepair.Contract contract) {
        // A learner failure, an ArithmeticException or a StackOverflowError marks this combination
        // as not matching instead of ending the search.
        try {
            // Independent samples go to the learner, and both sets are then rechecked against the
            // learned expression, so a lesson counts only if it reproduces every output.
            MaintenanceCapabilityLearner.Learned learned = MaintenanceCapabilityLearner.learn(lesson, List.of(),
                    contract.independent());
            for (MaintenanceCapabilityLearner.Example sample : contract.observed())
                if (learned.expression().evaluate(sample.inputs()) != sample.output()) return false;
            for (MaintenanceCapabilityLearner.Example sample : contract.independent())
                if (learned.expression().evaluate(sample.inputs()) != sample.output()) return false;
            return true;
        } catch (IllegalArgumentException | ArithmeticException | StackOverflowError unresolved) { return false; }
    }

    private static String source(MaintenanceAutonomousRepair.Contract contract,
            MaintenanceCapabilityLearner.Lesson lesson, int attempts) {
        // The evidence lists the attempt count, the contract's starting inventories, and the
        // inputs, operators and depth actually used.
        return "attempts=" + attempts + ";initial_inputs=" + contract.inputInventory()
                + ";selected_inputs=" + lesson.usableInputs() + ";initial_operators=" + contract.operatorInventory()
                + ";selected_operators=" + lesson.operators() + ";depth=" + lesson.expressionDepth()
                + ";authority=AO_LOCAL_VERIFIED_IR_ONLY";
    }
}
