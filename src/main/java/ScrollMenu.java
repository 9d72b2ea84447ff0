import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends MenuList {

	protected final void paintFocus(Graphics g, int x, int y, int w, int h) {

		if (state == 5)
			return;
		g.setClip(x, y, w, h);
		g.setColor(0x73d908);
		g.fillRect(x, y, w, h);
		// Restores the full view clip, because later painting relies on the clip not staying
		// narrowed to this cell.
		g.setClip(0, 0, viewWidth, viewHeight2);
	}

	protected final void paintBackground(Graphics g, int x, int y, int w, int h) {

		if (state == 4 || state == 5) {

			paintSelection(g, x, y, w, h);
			return;
		}
		if (state == 1)
			return;
		g.setColor(0x0d98dd);
		g.fillRect(x, y, w, h);
		fillGradient(g, x, y, w, h, 0x134800, 0xa2e00, 0x3);
		if (mode == 1)
			paintSelection(g, -10, listTop, w + 20, listHeight);
	}

	protected final void paintRows(Graphics g, int index, int x, int y, int h) {

		int[] widths = cellWidths[index];
		int[] heights = cellHeights[index];
		int columns = widths.length;
		int rows = heights.length;
		g.setColor(0xffffff);
		int rowY = y;
		int cell = 0;
		for (int row = 0; row < rows; row++) {

			int rowHeight = heights[row] - 3;
			int cellX = x + 3;
			if (index == focusIndex) {

				int barHeight = h;
				barHeight += 3;
				// Limits the bar to the list area so a row scrolled partly out of view does not
				// overdraw the title or arrows.
				g.setClip(0, listTop, viewWidth, listHeight);
				// horizontal colour ramp across the bar, drawn in strips of 3 pixels
				int step = 3;
				for (int stripX = 0; stripX < viewWidth; stripX += step) {

					// Shrinks the last strip so the ramp never paints past viewWidth, e.g. width
					// 100 ends with a strip of 1 at x = 99.
					if (stripX + step > viewWidth)
						step = viewWidth - stripX;
					// Each channel moves linearly from its start to start plus delta across the
					// width; at stripX = 0 the colour is (255, 0, 255), at stripX = viewWidth - 1
					// it is (140, 218, 12). A view width of 1 divides by zero.
					g.setColor(255 + stripX * -115 / (viewWidth - 1), 0 + stripX * 218 / (viewWidth - 1),
							255 + stripX * -243 / (viewWidth - 1));
					g.fillRect(stripX, y, step, barHeight);
				}
				g.setColor(0xe4ff98);
				g.fillRect(0, y, viewWidth, 3);
				g.fillRect(0, y + barHeight - 4, viewWidth, 4);
				g.setColor(0xffffff);
				g.fillRect(0, y, viewWidth, 2);
				g.fillRect(0, y + barHeight - 3, viewWidth, 3);
				g.setColor(0x4a2900);
				g.fillRect(0, y, viewWidth, 1);
				g.fillRect(0, y + barHeight - 2, viewWidth, 2);
			}
			for (int column = 0; column < columns; column++) {

				int cellWidth = widths[column] - 2;
				// alignment flags: 1/4 horizontal centre/right, 2/8 vertical centre/bottom
				int align = ((int[]) null)[column];
				int textX = cellX + 1;
				int textY = rowY;
				if (cellLabels[index] != null && cellLabels[index][cell] != null) {

					String[] lines = cellLabels[index][cell];
					int textHeight = lines.length * fontHeight;
					if ((align & 2) != 0)
						textY += (rowHeight - textHeight >> 1);
					else if ((align & 8) != 0)
						textY += rowHeight - textHeight;
					for (int line = 0; line < lines.length; line++) {

						String text = lines[line];
						int lineX = textX;
						if ((align & 5) != 0) {

							int lineWidth = cellFont.stringWidth(text);
							if ((align & 1) != 0)
								lineX += cellWidth - lineWidth >> 1;
							else if ((align & 4) != 0)
								lineX += cellWidth - lineWidth;
						}
						cellFont.drawString(g, text, lineX, textY, 0x14);
						textY += lineHeight;
					}
				}
				cellX += widths[column];
				cell++;
			}
			rowY += heights[row];
		}
	}

	protected final void paintItem(Graphics g, int index, int x, int y, int w, int h, int left) {

		int bodyWidth = itemBodyHeights[index];
		int iconWidth = itemHeights[index];
		// In table mode the icon column takes no width when the item has body text.
		if (mode == 1 && bodyWidth > 0)
			iconWidth = 0;
		if (index == focusIndex && mode == 0) {

			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			if (AppState.state == 8) {

				g.setColor(0x90c0d6);
				g.fillRect(left, y, viewWidth, h);
			} else {

				fillGradient(g, left, y, viewWidth, h, 0xff7a17, 0xffd400, 3);
				g.setColor(0);
				g.fillRect(left, y, viewWidth, 3);
				g.fillRect(left, y + h - 4, viewWidth, 4);
				g.fillRect(left, y, viewWidth, 2);
				g.fillRect(left, y + h - 3, viewWidth, 3);
				g.fillRect(left, y, viewWidth, 1);
				g.fillRect(left, y + h - 2, viewWidth, 2);
			}
		}
		// Selected rows keep only the focus background; their contents are not drawn here.
		if (isRowSelected(index))
			return;
		// Input items keep footerHeight at the bottom for the input box, which is painted below
		// the shortened body.
		if (itemTypes[index] == 3)
			h -= footerHeight;
		if (itemTypes[index] == 6) {

			paintRows(g, index, x, y, h);
			return;
		}
		paintIcon(g, index, x, y, itemHeights[index], h);
		paintItemText(g, index, x + iconWidth, y, bodyWidth, h);
		if (itemTypes[index] == 5)
			paintSideItem(g, index, x, y, w, h);
		if (itemTypes[index] == 4)
			paintSlider(g, index, x, y, w, h);
		if (itemTypes[index] == 3)
			paintInputBox(g, index, left + contentX, y + h, contentWidth - 6, footerHeight - 3);
	}

	public static void paintSelection(Graphics g, int x, int y, int w, int h) {

		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		fillGradient(g, x, y, w, h, 0x134800, 0xa2e00, 0x3);
		int inset = 0;
		// Pushes the frame down so the outermost rectangle, drawn 3 pixels above y, never starts
		// above the top edge; y = 1 gives an inset of 2.
		if (y < 3)
			inset = 3 - y;
		y += inset;
		h -= inset;
		g.setColor(65280);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.drawRect(x - 2, y - 2, w + 3, h + 3);
		g.drawRect(x - 3, y - 3, w + 5, h + 5);
	}

	protected final void layoutTitle(boolean refresh) {

		if (visible) {

			int width = 0, iconHeight = 0;
			if (headerIcon != null) {

				width = headerIcon.getWidth() + 6;
				iconHeight = headerIcon.getHeight();
			}
			headerWidth = width;
			headerHeight = Math.max(minHeight, iconHeight) + 6;
			int available = hasHeader ? titleWidth : viewWidth;
			if (title != null)
				titleLines = new String[] { title };
			int maxWidth = 0;
			boolean hasText = false;
			if (titleLines != null) {

				for (int line = 0; line < titleLines.length; line++) {

					String s = titleLines[line];
					maxWidth = Math.max(maxWidth, headerFont.stringWidth(s));
				}
				hasText = true;
				// A first layout moves the title into titleLines and clears it, so a later refresh
				// keeps those lines unless a new title is set.
				if (!refresh)
					title = null;
			}
			if (hasText) {

				// The text is capped at the space left after the icon and 6 padding pixels, then
				// padded by 6.
				textWidth = Math.min(maxWidth, available - width - 6) + 6;
				width += textWidth;
			} else
				textWidth = 0;
			textX = 0;
			if ((alignFlags & 1) != 0)
				textX = available - width >> 1;
		} else
			headerHeight = 0;
	}

	public final int[] update(int id) {

		return super.update(id);
	}

	protected final void layoutItems(boolean refresh) {

		int top;
		if (visible) {

			top = headerHeight;
			if (hasHeader)
				top += marginY;
		} else
			top = marginY;
		listTop = top;
		int bottom = 0 + areaHeight - bottomPad;
		int viewBottom = anchorY + viewHeight2;
		// The list stops at whichever comes first, the bottom of the view less its margin or the
		// bottom of the area.
		int fullHeight = Math.min(viewBottom - listTop - marginY, bottom - listTop);
		int scrollHeight = Math.min(viewBottom - marginY - scrollBarHeight, bottom - scrollBarHeight)
				- listTop - padding2;
		int maxIconWidth = 0, maxIconHeight = 0, hasInput = 0, hasSideItems = 0, hasTable = 0;
		if (mode == 0) {

			for (int item = 0; item < itemCount; item++) {

				Image[] images;
				if ((images = itemImages[item]) != null) {

					for (int k = 0; k < images.length; k++) {

						if (images[k] != null) {

							maxIconWidth = Math.max(maxIconWidth, images[k].getWidth() + 6);
							maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 6);
						}
					}
				}
				hasInput |= itemTypes[item] == 3 ? 1 : 0;
				hasSideItems |= itemTypes[item] == 4 || itemTypes[item] == 5 ? 1 : 0;
				if (itemTypes[item] == 5 && (images = itemIcons[item]) != null) {

					for (int k = 0; k < images.length; k++) {

						if (images[k] != null)
							maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 6);
					}
				}
			}
		} else if (mode == 1)
			for (int item = 0; item < itemCount; item++)
				hasTable |= itemTypes[item] == 6 ? 1 : 0;

		// Four ints per item; layout here uses index 0 for x, 1 for y, 2 for width and 3 for
		// height.
		itemBounds = new int[itemCount << 2];
		itemHeights = new int[itemCount];
		itemBodyHeights = new int[itemCount];
		if (mode == 1)
			itemFlags = new int[itemCount];
		if (hasSideItems != 0) {

			slotX = new int[itemCount];
			slotY = new int[itemCount];
		}
		if (hasTable != 0) {

			cellWidths = new int[itemCount][];
			cellHeights = new int[itemCount][];
			cellLabels = new String[itemCount][][];
		}
		itemHeight = Math.max(maxIconHeight, lineHeight + 6);
		if (hasInput != 0) {

			// Every row grows by this footer when any item is an input item, so all rows keep the
			// same height.
			footerHeight = fontHeight + 3 + 5;
			itemHeight += footerHeight;
		}
		computeColumns(maxIconWidth, maxIconHeight, refresh);
		for (int item = 0; item < itemCount; item++) {

			if ((options & 1) != 0)
				itemBounds[item << 2] = contentWidth - itemBounds[(item << 2) + 2] >> 1;
		}
		// lay out once without scroll arrows, and again with them if the content does not fit
		boolean scrolling = false;
		// Runs at most twice: a pass that sets scrolling re-runs with the arrow space reserved,
		// and that second pass always clears it.
		do {

			if (scrolling) {

				listTop = top + padding2;
				listHeight = scrollHeight;
				iconCenterX = viewWidth >> 1;
				iconY = listTop - padding2 + (padding2 >> 1);
				iconYBelow = listTop + listHeight + (scrollBarHeight >> 1);
			} else
				listHeight = fullHeight;
			if (mode == 1) {

				listTop++;
				listHeight -= 3;
				if (!refresh) {

					int rowHeight = fontHeight + 3;
					// Centres the whole rows in the list area: with listHeight 100 and rowHeight
					// 15, 10 spare pixels move listTop down by 5 and listHeight becomes 90.
					listTop += listHeight % rowHeight >> 1;
					listHeight = listHeight / rowHeight * rowHeight;
				}
			}
			int offset = 0;
			for (int item = 0; item < itemCount; item++) {

				itemBounds[(item << 2) + 1] = offset;
				offset += itemBounds[(item << 2) + 3];
				// In mode 1 each item starts on a row boundary: with rows of 15, an offset of 16
				// rounds up to 30, while 15 stays 15.
				if (mode == 1 && offset != 0)
					offset = ((offset - 1) / (fontHeight + 3) + 1) * (fontHeight + 3);
			}
			// With no items contentEnd keeps its previous value.
			if (itemCount > 0)
				contentEnd = itemBounds[((itemCount - 1) << 2) + 1]
						+ itemBounds[((itemCount - 1) << 2) + 3];
			if (scrolling)
				scrolling = false;
			else if (contentEnd > listHeight)
				scrolling = true;
			else if (!refresh && autoScroll)
				if (mode == 0 && scrollHeight / itemHeight >= 3)
					scrolling = true;
				else if (mode == 1 && scrollHeight / (fontHeight + 3) >= 3)
					scrolling = true;
		} while (scrolling);
	}

	public final void relayout(int width, int height) {

		layout(width, height, false);
	}

	protected final void layout(int width, int height, boolean refresh) {

		viewWidth = width;
		viewHeight2 = height;
		contentX = marginX;
		contentWidth = width - (marginX << 1);
		layoutTitle(refresh);
		layoutItems(refresh);
		if (refresh)
			return;
		if (mode == 0)
			pageSize = listHeight / itemHeight;
		if (focusIndex == -1)
			focusIndex = 0;
		// Moves focus forward to a selectable item and then back again, so the focus settles on a
		// selectable item near the old one, or -1 when none is found.
		focusIndex = nextSelectable(focusIndex);
		if (focusIndex != -1)
			focusIndex = prevSelectable(focusIndex);
		scrollOffset = 0;
		if (focusIndex != -1)
			selectItem(focusIndex);
	}

	public final void setPosition(int x, int y, int width, int height) {

		// Layout runs before the anchor is stored, so layoutItems uses the previous anchorY.
		layout(width, height, false);
		anchorX = x;
		anchorY = y;
	}

	protected final void paintScrollArrows(Graphics g, int x, int y, int clipX, int clipY, int clipW,
			int clipH) {

		boolean showUp = false;
		if (scrollOffset > 0)
			showUp = true;
		boolean showDown = false;
		if (scrollOffset + listHeight < contentEnd)
			showDown = true;
		showUp |= upArrow.getState() == 1;
		showDown |= downArrow.getState() == 1;
		int arrowX, arrowY, drawX;
		if (showUp) {

			arrowX = x + iconCenterX;
			arrowY = y + iconY;
			arrowX = arrowX - (upArrow.getWidth() >> 1);
			arrowY = arrowY - (upArrow.getHeight() >> 1);
			g.setClip(clipX, clipY, clipW, clipH);
			upArrow.drawAt(g, arrowX + upArrow.getOffsetX(), arrowY);
		}
		if (showDown) {

			arrowX = x + iconCenterX;
			arrowY = y + iconYBelow;
			drawX = arrowX - (downArrow.getWidth() >> 1);
			// In mode 1 the down arrow is drawn from iconYBelow without vertical centring.
			if (mode != 1)
				arrowY -= downArrow.getHeight() >> 1;
			g.setClip(clipX, clipY, clipW, clipH);
			downArrow.drawAt(g, drawX + downArrow.getOffsetX(), arrowY + downArrow.getOffsetY());
		}
	}

	protected final void paintTitle(Graphics g, int x, int y, int h) {

		int bodyWidth = textWidth, iconWidth = headerWidth;
		paintIcon(g, -2, x, y, iconWidth, h);
		paintItemText(g, -2, x + iconWidth, y, bodyWidth, h);
	}
}
