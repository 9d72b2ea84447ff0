/*
 * Lays out and paints a scrolling menu list, with its title, item rows, table items, focus bars
 * and scroll arrows. layout stores the size, then runs layoutTitle and layoutItems, and only on a
 * full pass resets selection and scrolling. layoutItems fills itemBounds with four ints per item
 * and sets contentTop, viewHeight and contentHeight. paintIndicators reads those values back, and
 * paintItem sends each item to a painter chosen by its itemTypes entry. mode 0 lays items out in
 * rows of rowHeight, while mode 1 snaps offsets and the view to lines of valueFontHeight + 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends MenuList {

	/**
	 * Style 5 leaves the title area untouched; any other style fills it with flat green.
	 */
	protected final void paintTitleBackground(Graphics g, int x, int y, int w, int h) {

		if (style == 5)
			return;
		g.setClip(x, y, w, h);
		g.setColor(0x73d908);
		g.fillRect(x, y, w, h);
		// Resets the clip to the whole menu, not to the clip that was set before the call.
		g.setClip(0, 0, width, height);
	}

	/**
	 * Styles 4 and 5 draw only the framed selection gradient, style 1 draws nothing, and other
	 * styles draw blue under a gradient.
	 */
	protected final void paintBackground(Graphics g, int x, int y, int w, int h) {

		if (style == 4 || style == 5) {

			paintSelection(g, x, y, w, h);
			return;
		}
		if (style == 1)
			return;
		g.setColor(0x0d98dd);
		g.fillRect(x, y, w, h);
		fillGradient(g, x, y, w, h, 0x134800, 0xa2e00, 0x3);
		// In mode 1 the list area also gets a frame, widened by 10 pixels on each side so that its
		// side edges fall outside the menu.
		if (mode == 1)
			paintSelection(g, -10, contentTop, w + 20, viewHeight);
	}

	/**
	 * Paints a table item: itemRowWidths holds its column widths and itemRowHeights its row
	 * heights, and cells are numbered row by row through cell into itemRowTexts.
	 */
	protected final void paintRows(Graphics g, int index, int x, int y, int h) {

		int[] widths = itemRowWidths[index];
		int[] heights = itemRowHeights[index];
		int columns = widths.length;
		int rows = heights.length;
		g.setColor(0xffffff);
		int rowY = y;
		int cell = 0;
		for (int row = 0; row < rows; row++) {

			// Keeps a 3 pixel margin at the bottom of each cell for vertical alignment.
			int cellHeight = heights[row] - 3;
			int cellX = x + 3;
			// The bar covers the whole item, so it is painted once, under the first row.
			if (index == selectedIndex && row == 0) {

				int barHeight = h;
				barHeight += 3;
				// Clips the bar to the list area, so the bar of a partly scrolled item cannot
				// paint over the title or the arrows.
				g.setClip(0, contentTop, width, viewHeight);
				// horizontal colour ramp across the bar, drawn in strips of 3 pixels
				int step = 3;
				for (int stripX = 0; stripX < width; stripX += step) {

					// Shrinks the last strip so the ramp never paints past width, e.g. width
					// 100 ends with a strip of 1 at x = 99.
					if (stripX + step > width)
						step = width - stripX;
					// Each channel moves linearly from its start to start plus delta across the
					// width; at stripX = 0 the colour is (255, 0, 255), at stripX = width - 1
					// it is (140, 218, 12). A view width of 1 divides by zero.
					g.setColor(255 + stripX * -115 / (width - 1), 0 + stripX * 218 / (width - 1),
							255 + stripX * -243 / (width - 1));
					g.fillRect(stripX, y, step, barHeight);
				}
				// The bands overlap, so the top edge ends up dark, white and light, each 1 pixel,
				// and the bottom edge light 1, white 1 and dark 2.
				g.setColor(0xe4ff98);
				g.fillRect(0, y, width, 3);
				g.fillRect(0, y + barHeight - 4, width, 4);
				g.setColor(0xffffff);
				g.fillRect(0, y, width, 2);
				g.fillRect(0, y + barHeight - 3, width, 3);
				g.setColor(0x4a2900);
				g.fillRect(0, y, width, 1);
				g.fillRect(0, y + barHeight - 2, width, 2);
			}
			for (int column = 0; column < columns; column++) {

				int cellWidth = widths[column] - 2;
				// alignment flags: 1/4 horizontal centre/right, 2/8 vertical centre/bottom
				int align = ((int[]) null)[column];
				int textX = cellX + 1;
				int textY = rowY;
				if (itemRowTexts[index] != null && itemRowTexts[index][cell] != null) {

					String[] lines = itemRowTexts[index][cell];
					// Vertical example: cellHeight 30 with two lines of 12 gives textHeight 24, so
					// centring adds 3 and bottom alignment adds 6.
					int textHeight = lines.length * valueFontHeight;
					if ((align & 2) != 0)
						textY += (cellHeight - textHeight >> 1);
					else if ((align & 8) != 0)
						textY += cellHeight - textHeight;
					for (int line = 0; line < lines.length; line++) {

						String text = lines[line];
						int lineX = textX;
						// Mask 5 tests both horizontal flags, so the text is measured only when it
						// will be moved; centring a 20 pixel line in cellWidth 40 adds 10.
						if ((align & 5) != 0) {

							int lineWidth = valueFont.stringWidth(text);
							if ((align & 1) != 0)
								lineX += cellWidth - lineWidth >> 1;
							else if ((align & 4) != 0)
								lineX += cellWidth - lineWidth;
						}
						valueFont.drawString(g, text, lineX, textY, Graphics.TOP | Graphics.LEFT);
						textY += valueFontHeight;
					}
				}
				// Steps by the full column width, while alignment used cellWidth, which is 2
				// pixels narrower.
				cellX += widths[column];
				cell++;
			}
			rowY += heights[row];
		}
	}

	/**
	 * textOffset places the text after the icon, except in mode 1 with text, where it starts at x.
	 */
	protected final void paintItem(Graphics g, int index, int x, int y, int w, int h, int left) {

		int bodyWidth = itemTextWidths[index];
		int textOffset = itemIconWidths[index];
		if (mode == 1 && bodyWidth > 0)
			textOffset = 0;
		// In mode 0 the focused item gets a full-width bar starting at left, drawn under the clip
		// of the whole device screen.
		if (index == selectedIndex && mode == 0) {

			g.setClip(0, 0, Device.getWidth(), Device.getHeight());
			// Display state 8 gives a flat blue bar; any other state gives an orange gradient with
			// black bands at the top and bottom.
			if (Display.state == 8) {

				g.setColor(0x90c0d6);
				g.fillRect(left, y, width, h);
			} else {

				fillGradient(g, left, y, width, h, 0xff7a17, 0xffd400, 3);
				g.setColor(0);
				g.fillRect(left, y, width, 3);
				g.fillRect(left, y + h - 4, width, 4);
				g.fillRect(left, y, width, 2);
				g.fillRect(left, y + h - 3, width, 3);
				g.fillRect(left, y, width, 1);
				g.fillRect(left, y + h - 2, width, 2);
			}
		}
		// While its blink hides an item, only the focus background is drawn, not its contents.
		if (isBlinkHidden(index))
			return;
		// Input items keep tagSpace at the bottom for the input box, which is painted below
		// the shortened body.
		if (itemTypes[index] == 3)
			h -= tagSpace;
		// Table items are painted only by paintRows, with no icon or text.
		if (itemTypes[index] == 6) {

			paintRows(g, index, x, y, h);
			return;
		}
		paintItemIcon(g, index, x, y, itemIconWidths[index], h);
		paintItemText(g, index, x + textOffset, y, bodyWidth, h);
		if (itemTypes[index] == 5)
			paintChoice(g, index, x, y, w, h);
		if (itemTypes[index] == 4)
			paintLevel(g, index, x, y, w, h);
		if (itemTypes[index] == 3)
			paintInputBox(g, index, left + contentLeft, y + h, contentWidth - 6, tagSpace - 3);
	}

	/**
	 * Draws the gradient, then three nested green outlines 1, 2 and 3 pixels outside the area.
	 * When y is below 3 the top moves down, so the outer outline never starts above 0; with y 1,
	 * inset 2 makes y 3 and h 2 less.
	 */
	public static void paintSelection(Graphics g, int x, int y, int w, int h) {

		g.setClip(0, 0, Device.getWidth(), Device.getHeight());
		fillGradient(g, x, y, w, h, 0x134800, 0xa2e00, 0x3);
		int inset = 0;
		if (y < 3)
			inset = 3 - y;
		y += inset;
		h -= inset;
		g.setColor(65280);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.drawRect(x - 2, y - 2, w + 3, h + 3);
		g.drawRect(x - 3, y - 3, w + 5, h + 5);
	}

	/**
	 * Sets titleHeight, iconWidth, titleTextWidth and iconOffsetX. A full pass moves title into
	 * titleLines and clears it, so later passes measure titleLines.
	 */
	protected final void layoutTitle(boolean measureOnly) {

		if (hasTitle) {

			int usedWidth = 0, iconHeight = 0;
			if (titleIcon != null) {

				usedWidth = titleIcon.getWidth() + 6;
				iconHeight = titleIcon.getHeight();
			}
			iconWidth = usedWidth;
			titleHeight = Math.max(headerFontHeight, iconHeight) + 6;
			// A reversed menu measures the title against the display width, not the menu width.
			int available = reversed ? displayWidth : this.width;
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
				if (!measureOnly)
					title = null;
			}
			if (hasText) {

				// Caps the text to the space left: with available 120, an icon of 22 and text of
				// 100, the width is 92 plus 6, so usedWidth becomes 120.
				titleTextWidth = Math.min(maxWidth, available - usedWidth - 6) + 6;
				usedWidth += titleTextWidth;
			} else
				titleTextWidth = 0;
			iconOffsetX = 0;
			// Flag 1 centres the title: available 120 and used 80 give an offset of 20.
			if ((flags & 1) != 0)
				iconOffsetX = available - usedWidth >> 1;
		} else
			titleHeight = 0;
	}

	public final int[] update(int delta) {

		return super.update(delta);
	}

	/**
	 * Rebuilds every per-item array on each call; itemBounds holds x, y offset, width and height
	 * per item, and computeColumns is the only call between allocating it and reading entries 2
	 * and 3.
	 */
	protected final void layoutItems(boolean measureOnly) {

		int top;
		if (hasTitle) {

			top = titleHeight;
			if (reversed)
				top += gap;
		} else
			top = gap;
		contentTop = top;
		int screenBottom = displayHeight - softKeyHeight;
		int viewBottom = posY + height;
		// fullHeight ends at the nearer of the view bottom less gap and the screen edge above the
		// soft keys.
		int fullHeight = Math.min(viewBottom - contentTop - gap, screenBottom - contentTop);
		// scrollHeight is the same area minus the space for both arrows.
		int scrollHeight = Math.min(viewBottom - gap - downIndicatorSpace, screenBottom - downIndicatorSpace)
				- contentTop - upIndicatorSpace;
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
				// Flags are OR'd as ints, so one input or side item anywhere sets them.
				hasInput |= itemTypes[item] == 3 ? 1 : 0;
				hasSideItems |= itemTypes[item] == 4 || itemTypes[item] == 5 ? 1 : 0;
				// Side images of choice items raise only the row height, never the icon width.
				if (itemTypes[item] == 5 && (images = itemSideImages[item]) != null) {

					for (int k = 0; k < images.length; k++) {

						if (images[k] != null)
							maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 6);
					}
				}
			}
		} else if (mode == 1)
			for (int item = 0; item < itemCount; item++)
				hasTable |= itemTypes[item] == 6 ? 1 : 0;

		itemBounds = new int[itemCount << 2];
		itemIconWidths = new int[itemCount];
		itemTextWidths = new int[itemCount];
		if (mode == 1)
			itemIndentLines = new int[itemCount];
		if (hasSideItems != 0) {

			itemIndicatorWidths = new int[itemCount];
			itemSubWidths = new int[itemCount];
		}
		if (hasTable != 0) {

			itemRowWidths = new int[itemCount][];
			itemRowHeights = new int[itemCount][];
			itemRowTexts = new String[itemCount][][];
		}
		// Example: icons 30 high and a font of 14 give rowHeight 30; with an input item and
		// valueFontHeight 12, tagSpace is 20 and rowHeight 50.
		rowHeight = Math.max(maxIconHeight, itemFontHeight + 6);
		if (hasInput != 0) {

			tagSpace = valueFontHeight + 3 + 5;
			rowHeight += tagSpace;
		}
		computeColumns(maxIconWidth, maxIconHeight, measureOnly);
		for (int item = 0; item < itemCount; item++) {

			// Options flag 1 centres each item: contentWidth 100 and an item width of 60 give x
			// 20.
			if ((options & 1) != 0)
				itemBounds[item << 2] = contentWidth - itemBounds[(item << 2) + 2] >> 1;
		}
		// lay out once without scroll arrows, and again with them if the content does not fit
		boolean scrolling = false;
		// Runs at most twice, since a pass with scrolling set always clears it.
		do {

			if (scrolling) {

				contentTop = top + upIndicatorSpace;
				viewHeight = scrollHeight;
				indicatorX = width >> 1;
				// Centres each arrow in its reserved space above or below the view.
				upIndicatorY = contentTop - upIndicatorSpace + (upIndicatorSpace >> 1);
				downIndicatorY = contentTop + viewHeight + (downIndicatorSpace >> 1);
			} else
				viewHeight = fullHeight;
			if (mode == 1) {

				contentTop++;
				viewHeight -= 3;
				if (!measureOnly) {

					int lineHeight = valueFontHeight + 3;
					// Centres the whole rows in the list area: with viewHeight 100 and lineHeight
					// 15, 10 spare pixels move contentTop down by 5 and viewHeight becomes 90.
					contentTop += viewHeight % lineHeight >> 1;
					viewHeight = viewHeight / lineHeight * lineHeight;
				}
			}
			int offset = 0;
			for (int item = 0; item < itemCount; item++) {

				itemBounds[(item << 2) + 1] = offset;
				offset += itemBounds[(item << 2) + 3];
				if (mode == 1 && offset != 0)
					offset = ((offset - 1) / (valueFontHeight + 3) + 1) * (valueFontHeight + 3);
			}
			// With no items contentHeight keeps its previous value.
			if (itemCount > 0)
				contentHeight = itemBounds[((itemCount - 1) << 2) + 1]
						+ itemBounds[((itemCount - 1) << 2) + 3];
			if (scrolling)
				scrolling = false;
			else if (contentHeight > viewHeight)
				scrolling = true;
			else if (!measureOnly && animates)
				if (mode == 0 && scrollHeight / rowHeight >= 3)
					scrolling = true;
				else if (mode == 1 && scrollHeight / (valueFontHeight + 3) >= 3)
					scrolling = true;
		} while (scrolling);
	}

	public final void relayout(int width, int height) {

		layout(width, height, false);
	}

	/**
	 * A measure-only pass sets sizes but leaves selection and scrolling alone.
	 */
	protected final void layout(int width, int height, boolean measureOnly) {

		this.width = width;
		this.height = height;
		contentLeft = padding;
		contentWidth = width - (padding << 1);
		layoutTitle(measureOnly);
		layoutItems(measureOnly);
		if (measureOnly)
			return;
		// visibleItemCount is updated only in mode 0.
		if (mode == 0)
			visibleItemCount = viewHeight / rowHeight;
		if (selectedIndex == -1)
			selectedIndex = 0;
		// Runs next and then prev from the index; if next gives -1 the selection stays empty and
		// selectItem is skipped.
		selectedIndex = next(selectedIndex);
		if (selectedIndex != -1)
			selectedIndex = prev(selectedIndex);
		// Scrolling restarts at the top before selectItem places the selected item.
		scrollOffset = 0;
		if (selectedIndex != -1)
			selectItem(selectedIndex);
	}

	public final void setPosition(int x, int y, int width, int height) {

		// Layout runs before the anchor is stored, so layoutItems uses the previous posY.
		layout(width, height, false);
		posX = x;
		posY = y;
	}

	/**
	 * Shows an arrow when content lies beyond that edge or its indicator's animation is 1,
	 * centring it horizontally on indicatorX.
	 */
	protected final void paintIndicators(Graphics g, int x, int y, int clipX, int clipY, int clipW,
			int clipH) {

		boolean showUp = false;
		if (scrollOffset > 0)
			showUp = true;
		boolean showDown = false;
		if (scrollOffset + viewHeight < contentHeight)
			showDown = true;
		showUp |= upIndicator.getAnimation() == 1;
		showDown |= downIndicator.getAnimation() == 1;
		int arrowX, arrowY, drawX;
		if (showUp) {

			arrowX = x + indicatorX;
			arrowY = y + upIndicatorY;
			arrowX = arrowX - (upIndicator.getClipWidth() >> 1);
			arrowY = arrowY - (upIndicator.getClipHeight() >> 1);
			g.setClip(clipX, clipY, clipW, clipH);
			upIndicator.paint(g, arrowX + upIndicator.getPivotX(), arrowY);
		}
		if (showDown) {

			arrowX = x + indicatorX;
			arrowY = y + downIndicatorY;
			drawX = arrowX - (downIndicator.getClipWidth() >> 1);
			// In mode 1 the down arrow is drawn from downIndicatorY without vertical centring.
			if (mode != 1)
				arrowY -= downIndicator.getClipHeight() >> 1;
			g.setClip(clipX, clipY, clipW, clipH);
			downIndicator.paint(g, drawX + downIndicator.getPivotX(), arrowY + downIndicator.getPivotY());
		}
	}

	protected final void paintTitle(Graphics g, int x, int y, int h) {

		// Index -2 makes the item painters draw the title instead of a list item.
		int bodyWidth = titleTextWidth, iconWidth = this.iconWidth;
		paintItemIcon(g, -2, x, y, iconWidth, h);
		paintItemText(g, -2, x + iconWidth, y, bodyWidth, h);
	}
}
