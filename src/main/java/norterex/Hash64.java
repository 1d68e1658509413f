package norterex;

import org.jetbrains.annotations.NotNull;

// 64-bit FNV-1a hash of a byte sequence, from a seed.
final class Hash64 {
  private final long value;

  Hash64(long seed, byte @NotNull [] data) {
    long hash = 0xcbf29ce484222325L ^ seed;
    for (byte b : data) {
      hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
    }
    value = hash;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Hash64 other && value == other.value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }
}
