/*
 * Checks TextPager's wrapping and scroll marks on glyph-code bytes, with A a letter, SPACE a space
 * and BREAK a line break. glyphs turns a wrapped line back into letters and spaces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextPagerTest {
    private static final byte A = 1, SPACE = 0x50, BREAK = 0x4f;

    @Test
    public void wrapBreaksAtSpacesAndLineBreaksAndMarksTheScrollArrows() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.waitFor("the font", () -> game.pager != null);
        TextPager pager = new TextPager(176, 208, game, false);
        byte[] text = {A, A, A, SPACE, A, A, A, SPACE, A, A, BREAK, A, SPACE, A};
        // Width 7: "AAA AAA" fills exactly 7, the next space is not kept, "AA" ends at the break,
        // and "A A" is the rest, giving three lines.
        pager.wrap(text, 7, 2);
        assertEquals(3, pager.pageCount);
        assertEquals("AAA AAA", glyphs((byte[]) pager.pages.elementAt(0)));
        assertEquals("AA", glyphs((byte[]) pager.pages.elementAt(1)));
        assertEquals("A A", glyphs((byte[]) pager.pages.elementAt(2)));
        // At width 6 the seven glyphs "AAA AAA" no longer fit on one line, so the text splits into
        // two.
        pager.wrap(new byte[] {A, A, A, SPACE, A, A, A}, 6, 2);
        assertEquals("the space counts towards the width", 2, pager.pageCount);
        // Rewrapping restores the three-line state used by drawVisible below.
        pager.wrap(text, 7, 2);
        // Of four bytes, countGlyphs counts 3; the 101 is left out.
        assertEquals(3, TextPager.countGlyphs(new byte[] {A, 101, A, A}));

        Graphics g = Image.createImage(176, 208).getGraphics();
        // Top 0 shows only the down arrow (scrollMarks 1). Asking for 5 is held to 1, the last top
        // line for 3 lines with 2 per page, and shows only the up arrow (2).
        assertEquals(0, pager.drawVisible(g, 0, 0, 0));
        assertEquals("only the down arrow", 1, pager.scrollMarks);
        assertEquals("the last page stops the scroll", 1, pager.drawVisible(g, 0, 0, 5));
        assertEquals("only the up arrow", 2, pager.scrollMarks);
    }

    private static String glyphs(byte[] line) {
        StringBuilder s = new StringBuilder();
        for (byte b : line) {
            if (b == A) {
                s.append('A');
            } else if (b == SPACE) {
                s.append(' ');
            }
        }
        return s.toString();
    }
}
