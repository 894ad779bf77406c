/*
 * Scrollable text menu drawn with BitmapFont, laid out by mode: mode 1 is a wrapping horizontal
 * carousel with one item per viewport width, and mode 2 is a vertical list with a moving cursor.
 * The constructor measures the labels and calls layoutItems to place them. scroll starts an
 * animation by setting the start and target positions and the sign of the speed, update advances
 * currentPos and cursorY from the elapsed time, and paint draws slots firstVisible..lastVisible
 * inside a clip. scroll ignores input until update has brought currentPos to targetPos, so update
 * must run every frame for moves to finish.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList
{
    /**
     * Vertical shift of mode-2 viewports, computed from frame 5 of the first mode-2 sheet and
     * reused by every later instance; -1 means not yet computed.
     */
    private static int offset = -1;
    /**
     * Frame numbers in the sprite sheet for the two scroll arrows, each with an alternate frame,
     * and for the menu cell.
     */
    private short pressLeftFrame;
    private short releaseLeftFrame;
    private short pressRightFrame;
    private short releaseRightFrame;
    private short cellFrame;
    private String[] items;
    private int[] values;
    private int[] itemWidths;
    private int[] itemOffsets;
    private byte mode;
    private int fontId;
    private Bounds viewport;
    private long lastTime;
    /**
     * Scroll animation: startPos is where the current move began, targetPos is where it ends, and
     * currentPos is added to every item coordinate, so negative values move content left or up.
     */
    private int startPos;
    private int targetPos;
    private int currentPos;
    /**
     * Inclusive range of slots that paint draws; in mode 1 a slot may be -1 or items.length to
     * draw a wrapped neighbour.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Index into items and values of the highlighted entry; separate from selectedIndex, which
     * only holds the constructor's index argument.
     */
    private int selected;
    private int spacing;
    /**
     * Signed speeds in position units per 1000 time units; scroll flips the sign to match the
     * direction of travel.
     */
    private int speed;
    private int cursorSpeed;
    private int centerX;
    private int cursorY;
    /**
     * Mode-2 cursor animation: cursorY moves from startY toward targetY, both measured from the
     * top of the content.
     */
    private int startY;
    private int targetY;
    private int selectedIndex;
    private SpriteSheet sheet;

    private MenuList()
    {
	pressLeftFrame = 8;
	releaseLeftFrame = 14;
	pressRightFrame = 9;
	releaseRightFrame = 15;
	cellFrame = 21;
	selectedIndex = -1;
    }

    public MenuList(String[] labels, int[] itemValues, Bounds area, byte listMode, int firstReserved, int index, int secondReserved, int thirdReserved, SpriteSheet spriteSheet, long time)
    {
	this.pressLeftFrame = 8;
	this.releaseLeftFrame = 14;
	this.pressRightFrame = 9;
	this.releaseRightFrame = 15;
	this.cellFrame = 21;
	this.selectedIndex = -1;
	this.viewport = new Bounds(area.x, area.y, area.width, area.height);
	this.fontId = 0;
	this.mode = listMode;
	this.selectedIndex = index;
	this.sheet = spriteSheet;
	if (this.mode == 2)
	{
	    if (offset < 0)
	    {
		offset = BitmapFont.scaleRound(spriteSheet.frames[5].height, 60);
	    }

	    // Mode 2 pushes the list down by offset and shrinks it by the same amount, so its bottom
	    // edge stays where area ends.
	    this.viewport = new Bounds(area.x, area.y + offset, area.width, area.height - offset);
	}
	else if (index == 0)
	{
	    // Outside mode 2 with index 0, the viewport becomes a box three cells wide and one cell
	    // high, centred in a 128-wide span: (128 - menuWidth) >> 1, so a cell width of 30 gives
	    // width 90 and x 19.
	    int menuWidth = spriteSheet.frames[this.cellFrame].width * 3;
	    this.viewport = new Bounds(128 - menuWidth >> 1, area.y, menuWidth, spriteSheet.frames[this.cellFrame].height);
	    BitmapFont.setElapsed("2", "menu.anm2", time);
	}

	this.values = new int[itemValues.length];
	System.arraycopy(itemValues, 0, this.values, 0, this.values.length);
	this.cursorSpeed = 300;
	this.items = new String[labels.length];
	this.itemWidths = new int[this.items.length];
	this.itemOffsets = new int[this.items.length];

	for (int i = 0; i < labels.length; ++i)
	{
	    this.items[i] = labels[i];
	    int width = BitmapFont.textWidth(this.items[i], this.fontId);
	    this.itemWidths[i] = width;
	}

	// speed is derived from the viewport width in mode 1 and from its height otherwise; only modes
	// other than 1 get the 3-unit row spacing.
	if (listMode == 1)
	{
	    this.speed = BitmapFont.scaleRound(300, this.viewport.width);
	}
	else
	{
	    this.speed = BitmapFont.scaleRound(300, this.viewport.height);
	    this.spacing = 3;
	}

	this.layoutItems();
    }

    /**
     * Fills itemOffsets for the current items and resets the selection and position to the first
     * item; in mode 2 it also sets lastVisible to the last row that fits. itemOffsets must already
     * match the item count.
     */
    private void layoutItems()
    {
	byte lineHeight = BitmapFont.lineHeights[this.fontId];
	if (this.mode == 2)
	{
	    // Every row takes lineHeight + spacing except the last, so spacing is added to the height
	    // first. With height 60, spacing 3 and line height 12: 63 / 15 = 4 rows, so lastVisible is
	    // 3, clamped for shorter lists.
	    this.lastVisible = (this.viewport.height + this.spacing) / (lineHeight + this.spacing) - 1;
	    if (this.lastVisible >= this.items.length)
	    {
		this.lastVisible = this.items.length - 1;
	    }
	}

	for (int i = 0; i < this.items.length; ++i)
	{
	    if (this.mode == 1)
	    {
		// Item i sits on the i-th viewport-wide page, centred within it; with width 100 and text
		// width 40, item 2 starts at 230.
		this.itemOffsets[i] = i * this.viewport.width + (this.viewport.width - this.itemWidths[i]) / 2;
	    }
	    else
	    {
		this.itemOffsets[i] = i * (lineHeight + this.spacing);
		if (i == 0)
		{
		    this.centerX = this.viewport.width >> 1;
		    // The cursor starts centred on row 0.
		    this.cursorY = this.targetY = this.itemOffsets[i] + lineHeight / 2;
		}
	    }
	}

	this.selected = 0;
	this.currentPos = 0;
    }

    public final int getSelectedIndex()
    {
	return this.selectedIndex;
    }

    public final int getSelectedValue()
    {
	return this.values[this.selected];
    }

    /**
     * Advances both animations from the time elapsed since lastTime, which scroll sets and both
     * animations share.
     */
    public final void update(long time)
    {
	if (this.currentPos != this.targetPos)
	{
	    // Adding ±500 before dividing by 1000 rounds half away from zero: speed -120 over 250
	    // units gives (-30000 - 500) / 1000 = -30.
	    this.currentPos = this.startPos + (this.speed * (int)(time - this.lastTime) + (this.speed > 0 ? 500 : -500)) / 1000;
	    // On reaching or passing the target the position snaps to it. In mode 2 the row that
	    // scrolled out of view is dropped: the top row when content moved up (negative speed),
	    // otherwise the bottom row.
	    if (this.speed > 0 && this.currentPos >= this.targetPos || this.speed < 0 && this.currentPos <= this.targetPos)
	    {
		if (this.mode == 2)
		{
		    this.currentPos = this.targetPos;
		    if (this.speed < 0)
		    {
			++this.firstVisible;
		    }
		    else
		    {
			--this.lastVisible;
		    }
		}
		else
		{
		    // Normalises to the selected page, so after wrapping from last to first the position
		    // -items.length * width becomes 0 and only the selected slot stays visible.
		    this.currentPos = this.targetPos = -this.selected * this.viewport.width;
		    this.firstVisible = this.lastVisible = this.selected;
		}
	    }
	}

	if (this.cursorY != this.targetY)
	{
	    // Same rounded interpolation for the cursor, snapped once it reaches targetY.
	    this.cursorY = this.startY + (this.cursorSpeed * (int)(time - this.lastTime) + (this.cursorSpeed > 0 ? 500 : -500)) / 1000;
	    if (this.cursorSpeed > 0 && this.cursorY >= this.targetY || this.cursorSpeed < 0 && this.cursorY <= this.targetY)
	    {
		this.cursorY = this.targetY;
	    }
	}
    }

    /**
     * Moves the selection one step: direction 1 goes to the next item, and any other value goes to
     * the previous one. Ignored while a scroll animation is still running.
     */
    public final void scroll(byte direction, long time)
    {
	if (this.currentPos != this.targetPos)
	{
	    return;
	}
	else
	{
	    this.lastTime = time;
	    if (direction == 1)
	    {
		if (this.mode == 1)
		{
		    // Wrapping forward from the last item animates to slot items.length, which paint draws
		    // as item 0; update then snaps back to position 0.
		    if (this.selected == this.items.length - 1)
		    {
			this.firstVisible = this.selected;
			this.lastVisible = this.firstVisible + 1;
			this.selected = 0;
			this.targetPos = -this.items.length * this.viewport.width;
		    }
		    else
		    {
			this.firstVisible = this.selected;
			this.lastVisible = ++this.selected;
			this.targetPos = -this.lastVisible * this.viewport.width;
		    }
		}
		else
		{
		    // Mode 2 stops at either end instead of wrapping.
		    if (++this.selected == this.items.length)
		    {
			--this.selected;
			return;
		    }

		    this.targetY = this.itemOffsets[this.selected] + BitmapFont.lineHeights[this.fontId] / 2;
		    this.startY = this.cursorY;
		    this.lastTime = time;
		    if (this.cursorSpeed < 0)
		    {
			this.cursorSpeed = -this.cursorSpeed;
		    }

		    // If the new row is already visible, only the cursor moves. Otherwise one more row is
		    // shown and the content scrolls so row firstVisible + 1 reaches the top; update drops
		    // the old top row on arrival.
		    if (this.selected <= this.lastVisible)
		    {
			return;
		    }

		    ++this.lastVisible;
		    this.targetPos = -this.itemOffsets[this.firstVisible + 1];
		}
	    }
	    else if (this.mode == 1)
	    {
		if (this.selected > 0)
		{
		    this.firstVisible = --this.selected;
		    this.lastVisible = this.selected + 1;
		    this.targetPos = -this.firstVisible * this.viewport.width;
		}
		else
		{
		    // Wrapping backward from item 0 shows slot -1, drawn as the last item, and animates
		    // right by one width; with 3 items, slot -1 maps to 3 + (-1 % 3) = 2.
		    this.firstVisible = -1;
		    this.selected = this.items.length - 1;
		    this.lastVisible = 0;
		    this.targetPos = this.viewport.width;
		}
	    }
	    else
	    {
		if (--this.selected == -1)
		{
		    ++this.selected;
		    return;
		}

		this.targetY = this.itemOffsets[this.selected] + BitmapFont.lineHeights[this.fontId] / 2;
		this.startY = this.cursorY;
		this.lastTime = time;
		if (this.cursorSpeed > 0)
		{
		    this.cursorSpeed = -this.cursorSpeed;
		}

		// Scrolling up adds the row above at once; update removes the bottom row on arrival.
		if (this.selected >= this.firstVisible)
		{
		    return;
		}

		--this.firstVisible;
		this.targetPos = -this.itemOffsets[this.firstVisible];
	    }

	    this.startPos = this.currentPos;
	    this.lastTime = time;
	    // Make the sign of speed match the direction from startPos to targetPos.
	    if (this.targetPos < this.startPos && this.speed > 0 || this.targetPos > this.startPos && this.speed < 0)
	    {
		this.speed = -this.speed;
	    }

	}
    }

    /**
     * Draws the highlight animation, then the visible items clipped to the viewport, then, in mode
     * 2, the scroll arrows below the viewport.
     */
    public final void paint(Graphics graphics, long time)
    {
	if (this.mode == 2)
	{
	    // In mode 2 the highlight follows the cursor and moves with the scrolled content.
	    BitmapFont.drawTimed(graphics, "1", "menu.anm2", this.viewport.x + this.centerX, this.viewport.y + this.currentPos + this.cursorY, time, -1L, true);
	}
	else
	{
	    BitmapFont.drawTimed(graphics, "2", "menu.anm2", this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height / 2, time, -1L, true);
	}

	// Saves the current clip, if any, so it can be restored after the items are drawn.
	Bounds savedClip = BitmapFont.clipEnabled ? BitmapFont.getClip() : null;
	BitmapFont.setClip(this.viewport.x, this.viewport.y, this.viewport.width, this.viewport.height);
	if (this.mode == 1)
	{
	    int textY = this.viewport.y + (this.viewport.height - BitmapFont.lineHeights[this.fontId]) / 2;

	    for (int slot = this.firstVisible; slot <= this.lastVisible; ++slot)
	    {
		int itemIndex;
		if (slot >= 0)
		{
		    itemIndex = slot % this.items.length;
		}
		else
		{
		    // Java's % keeps the sign of a negative slot, so the length is added back to get a
		    // valid index.
		    itemIndex = this.items.length + slot % this.items.length;
		}

		int textX = this.viewport.x + this.currentPos + this.itemOffsets[itemIndex];
		// Slots outside 0..length-1 are shifted by one full cycle of pages, so a wrapped item
		// lands next to its neighbour.
		if (slot >= this.items.length)
		{
		    textX += this.viewport.width * this.items.length;
		}
		else if (slot < 0)
		{
		    textX -= this.viewport.width * this.items.length;
		}

		BitmapFont.drawText(graphics, textX, textY, this.items[itemIndex], this.fontId);
	    }
	}
	else
	{
	    for (int slot = this.firstVisible; slot <= this.lastVisible; ++slot)
	    {
		// Each row is centred horizontally; the width difference is shifted as a whole because >>
		// binds looser than -.
		BitmapFont.drawText(graphics, this.viewport.x + (this.viewport.width - this.itemWidths[slot] >> 1), this.viewport.y + this.currentPos + this.itemOffsets[slot], this.items[slot], this.fontId);
	    }
	}

	if (savedClip != null)
	{
	    BitmapFont.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
	}
	else
	{
	    BitmapFont.clearClip();
	}

	// Arrows are drawn after the clip is restored because they sit just below the viewport, and
	// only when the row capacity differs from the item count.
	if (this.mode == 2)
	{
	    if ((this.viewport.height + this.spacing) / (BitmapFont.lineHeights[this.fontId] + this.spacing) != this.items.length)
	    {
		int arrowX = this.viewport.x + (this.viewport.width - (this.sheet.frames[this.pressLeftFrame].width << 1)) / 2;
		int arrowY = this.viewport.y + this.viewport.height;
		// While the cursor moves, each arrow uses one of its two frames according to the sign of
		// cursorSpeed. The left arrow appears only if rows are hidden above, and the right arrow
		// only if rows are hidden below.
		if (this.cursorY != this.targetY)
		{
		    if (this.firstVisible != 0)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, this.cursorSpeed > 0 ? this.pressLeftFrame : this.releaseLeftFrame, arrowX, arrowY);
		    }

		    arrowX += this.sheet.frames[this.pressLeftFrame].width;
		    if (this.lastVisible != this.items.length - 1)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, this.cursorSpeed < 0 ? this.pressRightFrame : this.releaseRightFrame, arrowX, arrowY);
		    }
		}
		else
		{
		    if (this.firstVisible != 0)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, this.pressLeftFrame, arrowX, arrowY);
		    }

		    arrowX += this.sheet.frames[this.pressLeftFrame].width;
		    if (this.lastVisible != this.items.length - 1)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, this.pressRightFrame, arrowX, arrowY);
		    }
		}
	    }
	}
    }

    /**
     * Height the menu needs: the viewport height in mode 1, otherwise the bottom of the last row;
     * mode 2 also adds the shared offset and one cell frame height.
     */
    public final int getContentExtent()
    {
	int extent = this.mode == 1 ? this.viewport.height : this.itemOffsets[this.items.length - 1] + BitmapFont.lineHeights[this.fontId];
	switch (this.mode)
	{
	    // case 2 falls through into default, so the extra heights are added before returning.
	    case 2:
		extent += offset;
		extent += this.sheet.frames[this.cellFrame].height;
	    default:
		return extent;
	}
    }

    /**
     * Replaces the labels of a mode-2 list; other modes ignore it. With the same count, only the
     * widths are remeasured, so the selection and scroll position stay. A different count rebuilds
     * the offsets and restarts at the top.
     */
    public final void setItems(String[] newItems)
    {
	if (this.mode == 2)
	{
	    boolean resized = newItems.length != this.items.length;
	    this.items = newItems;
	    this.itemWidths = new int[this.items.length];
	    for (int i = 0; i < this.items.length; ++i)
	    {
		this.itemWidths[i] = BitmapFont.textWidth(this.items[i], this.fontId);
	    }

	    if (resized)
	    {
		this.itemOffsets = new int[this.items.length];
		this.firstVisible = this.targetPos = 0;
		this.layoutItems();
	    }
	}
    }
}
