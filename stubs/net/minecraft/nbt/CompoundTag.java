package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's NBT compound: named string and long tags, read and written in NBT's binary layout. */
public class CompoundTag {
    private static final byte END = 0, LONG = 4, STRING = 8;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public String m_128461_(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof Long value ? value : 0L;
    }

    public void m_128359_(String key, String value) {
        tags.put(key, value);
    }

    public void m_128356_(String key, long value) {
        tags.put(key, value);
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            out.writeByte(tag.getValue() instanceof Long ? LONG : STRING);
            out.writeUTF(tag.getKey());
            if (tag.getValue() instanceof Long value) out.writeLong(value); else out.writeUTF((String) tag.getValue());
        }
        out.writeByte(END);
    }

    /**
     * Accepts only long and string entries and throws on any other tag type, all of which
     * Minecraft's reader loads.
     */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            if (type == LONG) tag.m_128356_(key, in.readLong());
            else if (type == STRING) tag.m_128359_(key, in.readUTF());
            else throw new IOException("Unsupported tag type " + type);
        }
        return tag;
    }
}
