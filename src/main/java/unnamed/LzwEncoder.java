/*
 * Writes byte symbols as LZW codes through a BitWriter. With n = 8, the clear code is 256 and the
 * end code is 257, and codes start at 9 bits. Codes widen as the table grows, and once they would
 * pass 12 bits a clear code is written and the table resets.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class LzwEncoder
{
  public static final void encode(OutputStream os, int n, byte[] cs) throws IOException
  {
    short prefix = -1;

    BitWriter bw = new BitWriter(os);
    LzwTable table = new LzwTable();

    int initial_bits = 1 << n;
    int clear_flag = initial_bits;

    int ending = initial_bits + 1;

    int code_len = n + 1;

    // The max code possible for a prefix
    int max_prefix = (1 << code_len) - 1;

    table.reset(n);
    bw.writeBits(clear_flag, code_len);

    int i = 0;

    while (i < cs.length)
    {
      byte pixel = cs[i];
      short idx;

      if ((idx = table.findEntry(prefix, pixel)) != -1)
      {
        prefix = idx;
      }
      else
      {
        bw.writeBits(prefix, code_len);

        if (table.addEntry(prefix, pixel) > max_prefix)
        {
          code_len++;

          if (code_len > 12)
          {
            bw.writeBits(clear_flag, code_len - 1);
            table.reset(n);
            code_len = n + 1;
          }

          max_prefix = (1 << code_len) - 1;
        }

        // Starts the next string with this byte as an unsigned code, so byte -1 becomes 255.
        prefix = (short)((short)pixel & 0xff);
      }

      i++;
    }

    if (prefix != -1)
    {
      bw.writeBits(prefix, code_len);
    }

    bw.writeBits(ending, code_len);

    bw.flush();
  }
}
