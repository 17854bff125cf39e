/*
 * Dictionary for LZW compression with up to 4096 entries, each a prefix code plus a suffix byte,
 * found through a 9973-slot open-addressed hash table that steps by 2039 on collision. reset must
 * run before use: it marks every slot empty and seeds the root entries.
 */
package unnamed;

public final class LzwTable {

  /** 儲存當前編碼的位元組陣列 */
  public byte suffixes[] = new byte[4096];
  /**
   * <p>
   * 長度：LZW Table 的容量 (4096).<br>
   * 該陣列儲存每個項目的前置索引號碼，沒有前置索引號碼時數值為-1。
   *
   * @see #findEntry
   */
  public short prefixes[] = new short[4096];

  /**
   * 以前置索引號碼與位元組計算的雜湊值為位置，儲存對應項目的索引號碼；空位的數值為-1。
   */
  public short hashTable[] = new short[9973];

  public short count;

  public final int addEntry(short prefix, byte b)
    {
      int i;

      // A full table adds nothing and returns 65535.
      if (count >= 4096)
        return 65535;

      i = hash(prefix, b);
      while (hashTable[i] != -1) {
        i = (i + 2039) % 9973;
      }
      hashTable[i] = count;
      suffixes[count] = b;
      prefixes[count] = prefix != -1 ? prefix : -1;
      i = count++;
      return i;
    }

  public final short findEntry(short code, byte b)
    {
      short node;

      // A code of -1 means no prefix, so the byte itself, from 0 to 255, is the root code.
      if (code == -1) {
        return (short) (b & 0xFF);
      }
      else {
        for (int j = hash(code, b); (node =
            hashTable[j]) != -1; j = (j + 2039) % 9973) {
          if (prefixes[node] == code && suffixes[node] == b) {
            return node;
          }
        }

        return -1;
      }
    }

  public final void reset(int paletteSize)
    {
      int i;

      count = 0;
      for (i = 0; i < 9973; ++i) {
        hashTable[i] = -1;
      }
      // For paletteSize 8 this seeds 258 entries, codes 0..257.
      int entries = (1 << paletteSize) + 2;
      for (i = 0; i < entries; ++i) {
        addEntry((short) -1, (byte) i);
      }
    }

  public static final int hash(short prefix, byte b)
    {
      return ((short) (prefix ^ b << 8) & 0xFFFF) % 9973;
    }

}
