/*
 * Immutable tick context for generated units; the three-argument form sets
 * physicalOptimizationActive to false, and modIds is copied into an unmodifiable set.
 */
package org.evrivel.minimal;

import java.util.Set;

public record UnitContext(long tick,long previousTickNanos,Set<String>modIds,boolean physicalOptimizationActive){
 public UnitContext(long tick,long previousTickNanos,Set<String>modIds){this(tick,previousTickNanos,modIds,false);}
 public UnitContext{modIds=Set.copyOf(modIds);}}
