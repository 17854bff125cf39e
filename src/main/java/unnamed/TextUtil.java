/*
 * String helpers that run on StringBuffer and Font measurement. replaceAll swaps every occurrence
 * of a pattern, and wrapText breaks text into lines no wider than a pixel width. Lines are split
 * at spaces, and findWrapIndex cuts a single word that is too wide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    /**
     * Because the search resumes after each inserted replacement, replaceAll("aaa", "a", "ab")
     * gives "ababab" and does not loop.
     */
    public static final String replaceAll(String source, String pattern, String replacement) {
        String result;
        int start;
        int from = 0;
        StringBuffer sb;
        int length = pattern.length();
        // Each pass rebuilds the string and searches on after the replacement, so text produced
        // by a replacement is not matched again. An empty pattern replaces nothing.
        for (result = new String(source); length > 0 && (start = result
                .indexOf(pattern, from)) >= 0; result = sb.toString()) {
            sb = new StringBuffer();
            sb.append(result.substring(0, start));
            sb.append(replacement);
            sb.append(result.substring(start + length));
            from = start + replacement.length();
        }

        return result;
    }

    /**
     * Lines are appended to result; any exception ends wrapping silently, leaving the lines added
     * so far. start is the current line's start and last is the end of the text known to fit.
     */
    public static final void wrapText(String text, Vector result, int width, Font font) {
        try {
            int start = 0;
            int last = 0;
            int currentWidth = 0;
            boolean flag = false;
            int nextSpace;
            if ((nextSpace = text.indexOf(' ')) == -1) {
                nextSpace = text.length();
            }
            while (!flag) {
                if ((currentWidth = font.substringWidth(text, start,
                        nextSpace - start)) > width) {
                    // No space fitted on this line, so the word is cut at the widest prefix that
                    // fits.
                    if (last == start) {
                        last = findWrapIndex(font, width, text, start) + 1;
                        result.addElement(text.substring(start, last));
                        start = last;
                    } else {
                        result.addElement(text.substring(start, last));
                        // Skips the space at last so the next line does not start with it.
                        start = ++last;
                    }
                } else {
                    last = nextSpace;
                    if (nextSpace >= text.length() - 1) {
                        flag = true;
                        result.addElement(text.substring(start, last));
                    }
                }
                if (last + 1 < text.length() && (nextSpace = text.indexOf(' ', last + 1)) == -1) {
                    nextSpace = text.length();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With 10-pixel characters and a target of 25, count reaches 3 (30 pixels) and start + 1 is
     * returned; the caller adds 1, giving the 20-pixel prefix of two characters.
     */
    private static int findWrapIndex(Font font, int targetWidth, String text, int start) {
        int maxChars = text.length() - start;
        int count = 0;
        int currentWidth = 0;
        do {
            ++count;
            currentWidth = font.substringWidth(text, start, count);
        } while (count <= maxChars && currentWidth <= targetWidth);
        return  start + count - 2;
    }
}
