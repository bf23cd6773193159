/*
 * Contract for a unit that runs against a UnitContext and returns an int.
 */
package org.evrivel.minimal;

public interface ExecutableUnit {
  int execute(UnitContext context);
}
