/**
 * /dataIGP, the "more games" pages' archive (GameWorld paint, screen state 18; notes/gameworld.md
 * §3.6, §4.2): a LE count of offsets, the LE offsets, then the entries. Flat-colour images of the
 * sizes drawn, short texts, and the indexed font image whose palette entry 1 the loader turns red.
 */
class IgpData {
    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFD040, GREY = 0xFF808080, BLUE = 0xFF4060C0;

    /**
     * Texts by id: pages 0-7 (the JAD's pages: games 0-2, operator 3, the category lists 4-6, page
     * 7), the link prompts 8 (lists) and 9 (games), then the items of the categories from 10, 15
     * and 21, in the order of GameWorld's categoryCodes.
     */
    static final String[] TEXTS = {"Game one", "Game two", "Game three", "Operator", "New games",
        "Best sellers", "Categories", "More games", "Select", "Get it", "New one", "New two", "New three",
        "New four", "All new", "Best one", "Best two", "Best three", "Best four", "Best five", "All best",
        "Top game", "Action", "All games"};

    static byte[] archive() {
        MakeData.Out text = new MakeData.Out(), ends = new MakeData.Out();
        for (int i = 0; i < TEXTS.length; i++) {
            // Each text ends with one byte that is not drawn; the last end is the text length.
            text.bytes(TEXTS[i].getBytes()).u8(0);
            // Only the starts of texts 1 to 23 are written. The first text starts at 0, and the
            // last one's end is the text size written before.
            if (i < TEXTS.length - 1) {
                ends.le16(text.size());
            }
        }
        byte[][] entries = {
            new MakeData.Out().le16(0).le16(text.size()).bytes(text.toByteArray()).le16(0)
                .le16(TEXTS.length).bytes(ends.toByteArray()).toByteArray(),
            font(),
            // UI: left arrow pressed and not, right arrow pressed and not, the back and select soft
            // key marks, the title of pages 3 to 7, the icon of a list's last ("all") item.
            images(new int[][] {{WHITE, 5, 9}, {YELLOW, 5, 9}, {WHITE, 5, 9}, {YELLOW, 5, 9},
                {GREY, 11, 7}, {GREY, 11, 7}, {BLUE, 64, 16}, {GREY, 16, 16}}),
            // The titles of games 0 to 2, the operator page's picture.
            images(new int[][] {{BLUE, 96, 48}}),
            images(new int[][] {{BLUE, 96, 48}}),
            images(new int[][] {{BLUE, 96, 48}}),
            images(new int[][] {{GREY, 64, 32}}),
            // The item icons of categories 0, 1 and 2.
            images(icons(4)),
            images(icons(5)),
            images(icons(3)),
            // Page 7 (URL-ORANGE 1): its title and bottom picture.
            images(new int[][] {{BLUE, 64, 16}, {GREY, 32, 16}})};
        // The 11 entries get 12 offsets, the last being the data size, so each entry's length is
        // the next offset minus its own. Offsets count from the start of the data, not the file.
        MakeData.Out head = new MakeData.Out().le16(entries.length + 1), data = new MakeData.Out();
        for (byte[] e : entries) {
            head.le32(data.size());
            data.bytes(e);
        }
        return head.le32(data.size()).bytes(data.toByteArray()).toByteArray();
    }

    static int[][] icons(int n) {
        int[][] icons = new int[n][];
        for (int i = 0; i < n; i++) {
            icons[i] = new int[] {YELLOW, 16, 16};
        }
        return icons;
    }

    /** Images as the loader reads them (MoreGames.readImage): a LE length, then the PNG. */
    static byte[] images(int[][] images) {
        MakeData.Out out = new MakeData.Out();
        for (int[] i : images) {
            byte[] png = MakeData.flatPng(i[0], i[1], i[2]);
            // The length is 16 bits, so a PNG must stay under 65536 bytes.
            out.le16(png.length).bytes(png);
        }
        return out.toByteArray();
    }

    /**
     * The font: an indexed PNG (palette: clear, white, the edge) of MakeData's glyph sheet, whose
     * 5x7 cells MoreGames draws 1 px closer, so 4 px a glyph and 6 px a line. Then a glyph record
     * (code, x, y, w, h) for each of ' ' to '~': a letter shows its capital, ' ' the blank cell.
     */
    static byte[] font() {
        byte[] png = MakeData.glyphSheet(WHITE);
        // 95 glyphs, codes 32 to 126, of 5 bytes each, make 475 bytes.
        MakeData.Out out = new MakeData.Out().le16(png.length).bytes(png).le16(95 * 5);
        for (int c = 32; c < 127; c++) {
            int upper = Character.toUpperCase(c);
            // '!' to '`' take cells 0-63 in code order. Lower case folds to its capital: 'a'
            // becomes 'A', cell 32, at x 0, y 14. '{' to '~' share cell 64, and the blank is cell
            // 65.
            int cell = c == ' ' ? 65 : upper <= '`' ? upper - '!' : 64;
            out.u8(c).u8(cell % 16 * 5).u8(cell / 16 * 7).u8(5).u8(7);
        }
        return out.toByteArray();
    }
}
