package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Stand-in for Minecraft's data storage: each named SavedData is cached, loaded from or saved to data/NAME.dat. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** Returns the cached data, else loads it from its file through load, else creates it. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = folder.resolve(key + ".dat");
            if (!Files.isRegularFile(file)) return create.get();
            // A read failure throws here, where Minecraft logs it and falls back to create.
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                return load.apply(CompoundTag.read(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every dirty data back to its file. */
    public void save() throws IOException {
        Files.createDirectories(folder);
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(folder.resolve(entry.getKey() + ".dat"))))) {
                // Writes the data's tag as the root file tag, without the outer data tag and data
                // version that Minecraft adds.
                entry.getValue().m_7176_(new CompoundTag()).write(out);
            }
            entry.getValue().setClean();
        }
    }
}
