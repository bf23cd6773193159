/*
 * Holds two 64-character lowercase hex digests, one for the pack and one for the world, and
 * rejects anything else at construction. of() hashes the environment plus the sorted mod ids, so
 * mod order does not change the pack.
 */
package org.evrivel.minimal;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public record Scope(String pack, String world) {
    public Scope {
        if (pack == null || !pack.matches("[0-9a-f]{64}") || world == null || !world.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Malformed exact scope");
        }
    }

    public static Scope of(Collection<String> mods, String absoluteWorldPath, String environment) {
        List<String> ordered = mods.stream().sorted(Comparator.naturalOrder()).toList();
        return new Scope(Digests.sha256(environment + "\n" + String.join("\n", ordered)),
                Digests.sha256(absoluteWorldPath));
    }
}
