/*
 * Builds and paints a paged promotional screen of other titles and links, drawn with a bitmap font
 * into a 128 by 149 area. Callers fill pages and pageUrls through loadUrlProperty and
 * loadCategoryItems, which read application properties either one key at a time or from combined
 * "key=value;" lists. open then resets navigation to pages[0], and initPage must run for each page
 * shown, because it sets the softkeys, the link flag and the prompt box. paintScreen draws a
 * loading bar when screenState is 0 and the current page when it is 1. All text goes through
 * drawTextBlock, which leaves lineWidths, textWidth and textHeight for callers that only ask it to
 * measure.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGames {
	/**
	 * Shared read cursor for readShort, readByte and readImage; each call moves it past the bytes
	 * it consumed.
	 */
	static int readOffset;

	/**
	 * For each byte code, the glyph's x, y, width and height inside a font image, used as the
	 * source region when drawing.
	 */
	static byte[][] glyphRects;

	static int fontHeight;

	static Image[] fontImages;

	private static int currentFont;
	/**
	 * Width of each line from the latest drawTextBlock call; open allocates 10 slots.
	 */
	static int[] lineWidths;

	private static int textHeight;
	private static int textWidth;

	private static int charSpacing = -1;
	private static int lineSpacing = -1;

	/**
	 * One-shot flag: the next drawTextBlock only measures and then clears it, so callers may pass
	 * a null Graphics.
	 */
	private static boolean measureOnly;

	private static String[] urlKeys = { "URL-WN", "URL-BS", "URL" };

	static String gameUrlTemplate;
	static boolean useCombinedProperties;

	static byte[] textData;
	/**
	 * End offset of each string in textData; a string runs from the previous entry (or 0) up to
	 * one byte before its own entry.
	 */
	static short[] textOffsets;

	private static int arrowPressTimer;

	static boolean leftArrowPressed;
	static boolean rightArrowPressed;

	private static int promptColor;

	static String selectedUrl;

	static boolean isReady;

	static int screenState;
	static int currentPage;
	static int pageIndex;
	static int loadProgress;
	static int loadTotal;
	/**
	 * Number of used entries in pages; a page id is appended only when a usable URL or item was
	 * found for it.
	 */
	static int pageCount;

	/**
	 * Page ids in display order; pageIndex walks this list and currentPage holds the id it
	 * selects.
	 */
	static int[] pages;

	static Image[] uiImages;

	static Image[] titleImages;
	static Image[][] itemIcons;
	static String[][] itemUrls;
	/**
	 * Per category, maps a list slot to the index of its item key, so icons and text ids are
	 * looked up by key index.
	 */
	static int[][] itemIndices;
	static int[][] itemTextIds;

	static int[] itemCounts;
	static int category;
	static int categoryItemCount;
	static int visibleItemCount;
	static int firstVisibleItem;
	static int selectedItem;
	static String[] pageUrls;

	private static int pageTextId;
	private static boolean hasLink;

	/**
	 * Bit 1 shows the right softkey image, bit 2 the left one.
	 */
	private static byte softkeyFlags;
	static boolean isCategoryPage;

	private static boolean isSimplePage;

	private static int promptTextId;
	private static int promptWidth;
	private static int promptHeight;
	private static int promptX;
	private static int promptY;

	static Image bottomImage;
	static Image promoImage;

	static String promoText;
	static String loadingTitle;
	static boolean skipCategories;
	static String catalogUrl;

	/**
	 * Reads an unsigned little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234.
	 */
	static int readShort(byte[] a) {
		return (a[readOffset++] & 0xFF) + ((a[readOffset++] & 0xFF) << 8);
	}

	static byte readByte(byte[] a) {
		return a[readOffset++];
	}

	/**
	 * Reads a two-byte length and then that many bytes of image data, decoding them with
	 * Image.createImage and leaving readOffset just past the data.
	 */
	static Image readImage(byte[] a) {
		int len = readShort(a);

		Image img = Image.createImage(a, readOffset, len);

		readOffset += len;

		return img;
	}

	/**
	 * With textOffsets[0] = 6, id 0 covers bytes 0 to 4; the sixth byte ends the string and is not
	 * drawn. An empty string returns early and leaves textWidth and textHeight unchanged.
	 */
	private static void drawTextItem(int id, Graphics g, int x, int y, int anchor) {
		int off = (id == 0) ? (0) : (textOffsets[id - 1] & 0xFFFF);
		int len = (textOffsets[id] & 0xFFFF) - off - 1;

		if (len == 0) return;

		drawTextBlock(textData, off, len, g, x, y, anchor);
	}

	/**
	 * First pass fills lineWidths and textWidth. Only while the line index is under 9 does a
	 * newline open a new line, so the lines fit the 10 slots allocated in open.
	 */
	private static void drawTextBlock(byte[] arr, int off, int len, Graphics g, int x, int y, int anchor) {
		// first pass: measure the width of every line
		lineWidths[0] = 0;
		textWidth = 0;
		int line = 0;

		for (int i = off; i < off + len; i++) {
			int cur = arr[i] & 0xFF;

			if (cur == '\n' && line < 9) {
				// This takes off the spacing added after the last glyph. Glyph widths 4 and 5 with
				// charSpacing -1 give 3 + 4 + 1 = 8.
				lineWidths[line] -= charSpacing;
				if (lineWidths[line] > textWidth) textWidth = lineWidths[line];

				line++;
				lineWidths[line] = 0;
			} else if (cur != 0 && cur != 1) {
				// Codes 0 and 1 add no width; any other code adds its glyph width plus the
				// spacing.
				lineWidths[line] += glyphRects[cur][2] + charSpacing;
			}
		}

		lineWidths[line] -= charSpacing;
		if (lineWidths[line] > textWidth) textWidth = lineWidths[line];

		// Only the gaps between lines count toward the spacing: 3 lines with fontHeight 10 and
		// lineSpacing -1 give 30 - 2 = 28.
		textHeight = (line + 1) * fontHeight + line * lineSpacing;
		if (measureOnly) {
			measureOnly = false;

			return;
		}

		int accY = y + lineSpacing * line / 2;
		int row = 0;

		// Anchor bits follow the Graphics constants: BOTTOM (32) lifts the block by its full
		// height, VCENTER (2) by half, and otherwise y is the top.
		if ((anchor & 32) != 0) {
			accY -= textHeight;
		} else if ((anchor & 2) != 0) {
			accY -= textHeight >> 1;
		}

		int accX = x;

		boolean newLine = true;

		for (int i = off; i < off + len; i++) {
			int cur = arr[i] & 0xFF;

			if (newLine) {
				accX = x;

				// Each line is aligned on its own: RIGHT (8) ends it at x, and HCENTER (1) centres
				// its measured width on x.
				if ((anchor & 8) != 0) {
					accX -= lineWidths[row];
				} else if ((anchor & 1) != 0) {
					accX -= lineWidths[row] >> 1;
				}

				newLine = false;
			}

			// From the tenth line on, a newline is drawn as a glyph, as it was counted in the
			// measuring pass, so row stays within lineWidths.
			if (cur == '\n' && row < 9) {
				accY += fontHeight + lineSpacing;
				row++;
				newLine = true;
			} else if (cur == 0) {
				// the byte after a 0 selects the font image
				i++;

				currentFont = arr[i] & 0xFF;
			} else {

				// Clipping to the glyph's box makes drawRegion copy only that cell of the font
				// image at the pen position, anchored top-left (20).
				g.setClip(accX, accY, glyphRects[cur][2], glyphRects[cur][3]);
				g.drawRegion(fontImages[currentFont], glyphRects[cur][0], glyphRects[cur][1], glyphRects[cur][2], glyphRects[cur][3], 0, accX, accY, 20);

				accX += glyphRects[cur][2] + charSpacing;
			}
		}

		// Clip returns to the full screen and the font to 0, so a font switch lasts only until the
		// end of this block.
		g.setClip(0, 0, 128, 149);
		currentFont = 0;
	}

	/**
	 * Flag bit 1 rejects null and blank text, bit 2 rejects "DEL" and bit 4 rejects "NO" or "0".
	 * Text is compared after trimming and ignoring case, and null passes when bit 1 is clear.
	 */
	static boolean isValidUrl(String url, int flags) {
		if (url == null) {

			if ((flags & 1) != 0) {
				return false;
			}

			return true;
		}

		url = url.trim();

		if ((flags & 1) != 0 && url.length() == 0
				|| (flags & 2) != 0 && (url.toUpperCase()).compareTo("DEL") == 0
				|| (flags & 4) != 0 && ((url.toUpperCase()).compareTo("NO") == 0 || (url.toUpperCase()).compareTo("0") == 0)) {
			return false;
		}

		return true;
	}

	// takes the value of urlKey from a "key=value;..." list and puts it in place of XXXX in baseUrl
	private static String extractUrlParam(String prop, String urlKey, String baseUrl) {
		int i,
			last;
		String url = "";

		try {
			if (baseUrl != null && prop != null && urlKey != null) {
				// Only the first occurrence of "key=" is used, and the value runs to the next ';'
				// or to the end of the list.
				int keyPos = prop.indexOf(new StringBuffer().append(urlKey).append("=").toString());
				baseUrl = baseUrl.trim();

				if (keyPos >= 0 && baseUrl.length() > 0) {
					i = keyPos + (urlKey.length() + 1);
					last = prop.indexOf(";", i);

					if (last < 0) {
						last = prop.length();
					}

					url = prop.substring(i, last);
					url = url.trim();
					url = url.toUpperCase();

					// The value is upper-cased before these checks, so "no" counts as "NO". For
					// the list "A= 12;B=0" and the base "p?g=XXXX", key A gives "p?g=12" and key B
					// gives "".
					if (url.length() == 0 || url.compareTo("0") == 0 || url.compareTo("NO") == 0) {
						url = "";
					} else if (url.compareTo("DEL") != 0) {
						int marker = baseUrl.indexOf("XXXX");

						url = new StringBuffer().append(baseUrl.substring(0, marker)).append(url)
								.append(baseUrl.substring(marker + "XXXX".length())).toString();
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, such as substring failing on a base without XXXX, yields an empty
			// string.
			url = "";
		}

		return url;
	}

	/**
	 * Fills pageUrls[pageId] from a combined list property or from a "URL-" key, and appends
	 * pageId to pages when isValidUrl accepts the value under flags. An accepted NO or 0 keeps the
	 * page but clears its link to an empty string. Any exception ends the call silently, and the
	 * page may already have been appended.
	 */
	static void loadUrlProperty(int pageId, String key, int flags, String propertyName, String urlTemplate) {
		try {
			if (useCombinedProperties) {
				pageUrls[pageId] = extractUrlParam(GloftMAM2.instance.getAppProperty(propertyName), key, urlTemplate);
			} else {
				pageUrls[pageId] = GloftMAM2.instance.getAppProperty(new StringBuffer().append("URL-").append(key).toString());
			}

			if (isValidUrl(pageUrls[pageId], flags)) {
				pages[pageCount++] = pageId;

				if ((pageUrls[pageId].toUpperCase()).compareTo("NO") == 0 || ((pageUrls[pageId].toUpperCase()).compareTo("0") == 0)) {
					pageUrls[pageId] = "";
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Accepted URLs (flags 7: not blank, DEL, NO or 0) are packed into the next slot of itemUrls
	 * and itemIndices in key order, and the key index gets text id firstTextId plus that index.
	 * The arrays are created even when skipCategories is set, which leaves the category empty. The
	 * page is appended and itemCounts set only if at least one item passed.
	 */
	static void loadCategoryItems(int catIdx, String[] itemKeys, int pageId, int maxItems, int firstTextId, String propertyName) {
		itemUrls[catIdx] = new String[maxItems];
		itemIndices[catIdx] = new int[maxItems];
		itemTextIds[catIdx] = new int[maxItems];

		int found = 0;

		if (skipCategories) return;

		String template = "";

		if (useCombinedProperties) {
			try {
				propertyName = GloftMAM2.instance.getAppProperty(propertyName);

				// Category 2 builds its template from catalogUrl with a ctg parameter; the other
				// categories use gameUrlTemplate.
				if (catIdx != 2) {
					template = gameUrlTemplate;
				} else if (catalogUrl.length() > 0) {
					template = new StringBuffer().append(catalogUrl).append("&ctg=XXXX").toString();
				}
			} catch (Exception ex) {
			}
		}

		for (int i = 0; i < itemKeys.length; i++) {
			try {
				String productUrl = "";

				// The key at position maxItems - 1 has its own source: categories 0 and 1 use
				// their own URL key or the IGP-CATEGORIES list, and any other category uses
				// catalogUrl itself.
				if (i == maxItems - 1) {
					if (catIdx <= 1) {
						if (!useCombinedProperties) {
							productUrl = GloftMAM2.instance.getAppProperty(urlKeys[catIdx]);
						} else if (catalogUrl.length() > 0) {
							productUrl = extractUrlParam(GloftMAM2.instance.getAppProperty("IGP-CATEGORIES"), itemKeys[i], new StringBuffer().append(catalogUrl).append("&ctg=XXXX").toString());
						}
					} else {
						productUrl = catalogUrl;
					}
				} else {
					if (useCombinedProperties) {
						productUrl = extractUrlParam(propertyName, itemKeys[i], template);
					} else {
						productUrl = GloftMAM2.instance.getAppProperty(new StringBuffer().append(urlKeys[catIdx]).append("-").append(itemKeys[i]).toString());
					}
				}

				if (isValidUrl(productUrl, 7)) {
					itemUrls[catIdx][found] = productUrl;

					itemIndices[catIdx][found++] = i;

					itemTextIds[catIdx][i] = firstTextId + i;
				}
			} catch (Exception ex) {
			}
		}

		if (found > 0) {
			pages[pageCount++] = pageId;
			itemCounts[catIdx] = found;
		}
	}

	/**
	 * Resets navigation to the first page id, so pages must already hold at least one entry. It
	 * also allocates the 10 lineWidths slots that drawTextBlock fills.
	 */
	public static void open(String title) {
		loadingTitle = title;

		loadProgress = -1;
		screenState = 0;
		pageIndex = 0;
		currentPage = pages[0];

		firstVisibleItem = 0;
		selectedItem = 0;
		currentFont = 0;

		lineWidths = new int[10];
	}

	/**
	 * Pages 4, 5 and 6 are the lists of categories 0, 1 and 2, and page 6 always counts as linked.
	 */
	static void initPage() {
		currentPage = pages[pageIndex];
		softkeyFlags = 0;

		pageTextId = currentPage;

		selectedItem = 0;
		categoryItemCount = 0;
		firstVisibleItem = 0;
		isCategoryPage = false;

		// A link exists only for a non-empty URL other than DEL.
		hasLink = (pageUrls[currentPage] != null && pageUrls[currentPage].length() > 0) && (pageUrls[currentPage].compareTo("DEL") != 0);

		promptColor = 0xFF0000;

		if (currentPage == 4) {
			category = 0;
			isCategoryPage = true;
		}

		if (currentPage == 5) {
			category = 1;
			isCategoryPage = true;
		}

		if (currentPage == 6) {
			category = 2;
			isCategoryPage = true;
			hasLink = true;
		}

		if (isCategoryPage) {
			categoryItemCount = itemCounts[category];
		}

		// The right softkey appears only when there is something to open; the left one always
		// appears.
		if (hasLink || isCategoryPage) {
			softkeyFlags |= 1;
		}

		softkeyFlags |= 2;
		promptTextId = 8;
		// Pages 0 to 2 are simple pages whose prompt, text 9, sits mid-screen; the other pages use
		// text 8 near the bottom.
		isSimplePage = currentPage < 3;
		if (isSimplePage) {
			promptTextId = 9;
		}

		measureOnly = true;
		drawTextItem(promptTextId, null, 0, 0, 3);

		// The prompt is measured without drawing, and the box adds 2 pixels of padding per side
		// and is centred on x 64.
		promptWidth = textWidth + 4;
		promptHeight = textHeight + 4;

		promptX = 64 - promptWidth / 2;
		promptY = 74 - promptHeight / 2;

		// A prompt 10 pixels high gives promptHeight 14 and promptY 149 - 14 - 2 = 133, or 97 on
		// page 7.
		if (!isSimplePage)
			promptY = 149 - promptHeight - 2;

		if (currentPage == 7)
			promptY = 149 - promptHeight - 38;
	}

	public static void paintScreen(Graphics g) {
		g.setClip(0, 0, 128, 149);

		if (!isReady)
			return;

		switch (screenState) {
		case 0: {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 149);

			int progress = loadProgress;
			// Capping progress keeps the bar inside its frame; loadTotal 10 and progress 5 give 92
			// * 5 / 10 + 1 = 47.
			if (progress > loadTotal) {
				progress = loadTotal;
			}

			g.setColor(0xFFFFFF);
			g.drawRect(16, 74, 96, 6);
			int barWidth = 92 * progress / loadTotal + 1;
			g.setColor(0xFF0000);
			g.fillRect(18, 76, barWidth, 3);

			if (loadingTitle != null && !loadingTitle.trim().equals("")) {
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(0, 0, 8));
				g.drawString(loadingTitle, 64, 69, 33);
				return;
			}

			break;
		}
		case 1: {
			g.setClip(0, 0, 128, 149);

			int bar_color2 = 201756;
			int bar_color1 = 35031;

			if (currentPage == 3) {
				bar_color2 = 16756742;
				bar_color1 = 16052737;
			}

			int highlight_color = 16777215;

			if (currentPage == 7) {
				bar_color2 = 0;
				bar_color1 = 0;
			}

			// vertical gradient from the top colour to the bottom colour and back
			int bar_r2 = bar_color2 >> 16;
			int bar_g2 = bar_color2 >> 8 & 0xFF;
			int bar_b2 = bar_color2 & 0xFF;
			int bar_r1 = bar_color1 >> 16;
			int bar_g1 = bar_color1 >> 8 & 0xFF;
			int bar_b1 = bar_color1 & 0xFF;

			int dr = bar_r1 - bar_r2;
			int dg = bar_g1 - bar_g2;
			int db = bar_b1 - bar_b2;

			int red = bar_r2;
			int green = bar_g2;
			int blue = bar_b2;

			for (int y = 0; y < 149; y++) {
				int d;

				// Rows above 74 blend from the top colour toward the middle colour by y/74. From
				// row 74 the base becomes the middle colour and the negative d blends back, so row
				// 148 (d = -74) returns to the top colour.
				if (y < 74) {
					d = y;
				} else if (y == 74) {
					red = bar_r1;
					green = bar_g1;
					blue = bar_b1;
					d = 0;
				} else {
					d = 74 - y;
				}

				g.setColor(red + dr * d / 74, green + dg * d / 74, blue + db * d / 74);
				g.drawLine(0, y, 128, y);
			}

			if (((softkeyFlags & 1) != 0))
				g.drawImage(uiImages[5], 117, 147, 36);

			if (((softkeyFlags & 2) != 0))
				g.drawImage(uiImages[4], 13, 147, 40);

			// cent is the y of the page text. It is 24, top-anchored, on category pages and 74 on
			// other pages, and on simple pages it is moved down by half the title image's height.
			int logoY = 2;
			int cent = 24;
			int anchor = 17;
			boolean draw_logo = titleImages[currentPage] != null;
			boolean drawPageText = true;

			if (isSimplePage) {
				logoY = 2;
				cent = 74 + (2 + titleImages[currentPage].getHeight()) / 2 - 2;
				anchor = 3;
			} else if (!isCategoryPage) {
				anchor = 3;
				cent = 74;
			}

			if (currentPage == 7) {
				logoY = 3;
				g.drawImage(bottomImage, 115, 136, 40);
				drawTextItem(7, g, 25, 20, 20);
				drawPageText = false;
			}

			// With promo text, the text is centred at y 103 and the image moves up to 55;
			// otherwise the image is centred at 74.
			if (currentPage == 3) {
				if (promoText != null && promoText.length() > 0) {
					cent = 55;
					drawTextBlock(promoText.getBytes(), 0, promoText.length(), g, 64, 103, 3);
				}

				g.drawImage(promoImage, 64, cent, 3);
			}

			if (isCategoryPage) {
				// Each row is at least two font lines tall or as tall as the first listed icon,
				// plus 2 pixels.
				int rowHeight = Math.max(2 * fontHeight, itemIcons[category][itemIndices[category][0]].getHeight());

				measureOnly = true;
				drawTextItem(pageTextId, null, 0, 0, 0);

				// The page text is measured so that the list starts just below it.
				int listTop = cent + textHeight;
				int listHeight;

				if (category == 2) {
					rowHeight += 2;
					listHeight = promptY - listTop - 2;
				} else {
					rowHeight += 2;
					listHeight = 149 - listTop - 2;
				}

				visibleItemCount = categoryItemCount;
				// When not all rows fit, 10 pixels are kept for the arrows: listHeight 100,
				// rowHeight 22 and 6 items give (100 - 10) / 22 = 4 visible rows.
				if (listHeight / rowHeight < categoryItemCount) {
					visibleItemCount = (listHeight - 10) / rowHeight;
				}

				int listY = listTop + ((listHeight - visibleItemCount * rowHeight) / 2 + 1);

				if (visibleItemCount < categoryItemCount) {
					// The arrows depend on the selection, not the scroll window: the up arrow
					// shows unless the first item is selected, and the down arrow unless the last
					// is.
					if (selectedItem > 0) {
						drawArrow(g, 64, listY - 5 + 2, 6, 65535, true, false);
					}

					if (selectedItem < categoryItemCount - 1) {
						drawArrow(g, 64, listY + visibleItemCount * rowHeight + 5, 6, 65535, true, true);
					}
				}

				int rowY = listY + rowHeight / 2;
				// firstVisibleItem is not adjusted here, so it must keep the window within
				// categoryItemCount.
				for (int item = firstVisibleItem; item < firstVisibleItem + visibleItemCount; item++) {
					int idx = itemIndices[category][item];

					g.drawImage(itemIcons[category][idx], 22, rowY, 6);

					drawTextItem(itemTextIds[category][idx], g, 22 + itemIcons[category][idx].getWidth() + 1, rowY - 1, 6);

					rowY += rowHeight;
				}

				int row = selectedItem - firstVisibleItem;
				int selY = listY + rowHeight * row;
				int selWidth = 88;
				// The highlight is 5 pixels wider for the item whose key index is 4.
				if (itemIndices[category][selectedItem] == 4) {
					selWidth += 5;
				}

				g.setColor(highlight_color);
				g.drawRect(20, selY, selWidth, rowHeight);
			}

			if (draw_logo) {
				g.drawImage(titleImages[currentPage], 64, logoY, 17);
			}

			if (drawPageText) {
				drawTextItem(pageTextId, g, 64, cent, anchor);
			}

			// The prompt blinks, showing only during the second half of each second.
			if (((System.currentTimeMillis() % 1000L) > 500L))
				if (hasLink) {
					g.setColor(promptColor);
					g.fillRect(promptX, promptY, promptWidth, promptHeight);
					drawTextItem(promptTextId, g, 64, promptY + promptHeight / 2 - 2, 3);
				}

			if (pageCount > 1) {
				// bounce alternates between 1 and 0 every 200 ms and nudges both page arrows
				// inward.
				int bounce = Math.abs(Math.abs((int) System.currentTimeMillis()) / 200 % 2 - 1);

				int leftImage = 1;
				int rightImage = 3;
				if (leftArrowPressed) {
					leftImage = 0;
					arrowPressTimer++;
				}

				g.drawImage(uiImages[leftImage], 0 + bounce, 74, 6);

				if (rightArrowPressed) {
					rightImage = 2;
					arrowPressTimer++;
				}

				g.drawImage(uiImages[rightImage], 128 - bounce, 74, 10);

				// Pressed arrow images revert after more than 4 increments; with both arrows
				// pressed, each frame counts twice.
				if (arrowPressTimer > 4) {
					leftArrowPressed = false;
					rightArrowPressed = false;
					arrowPressTimer = 0;
				}
			}

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws, in white on column 64 whatever x is, a triangle 4 pixels wide and 2 tall with its tip
	 * at y; the tip points down when pointsDown is true.
	 */
	private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean filled, boolean pointsDown) {
		int dir = pointsDown ? -1 : 1;
		g.setColor(16777215);
		g.fillTriangle(64, y, 62, y + (dir << 1), 66, y + (dir << 1));
		g.setColor(color);
		g.fillTriangle(64, y + dir, 64, y + (dir << 1) - dir, 64, y + (dir << 1) - dir);
	}
}
