/*
 * Centred message panel with pre-rendered top and bottom borders, a white body, optional left and
 * right label images, and wrapped, pageable text. state drives paint: 1 is hidden, 4 grows from
 * minHeight to height, 3 is open, and 2 shrinks back. slideOut and slideIn start those animations,
 * and paint advances them from the time passed in. setText wraps and measures the text, show makes
 * it visible and shrinks the panel to fit short text, and scrollDown and scrollUp page through it
 * by linesPerPage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePanel
{
    /**
     * Sprite frame used for the top border; frame 2 is the bottom border.
     */
    private short topFrame = 1;
    private int width;
    private int height;
    /**
     * Height painted this frame, animated between minHeight and height.
     */
    private int currentHeight;
    private byte style;
    private byte state;
    /**
     * Height of the two borders together; the body is whatever exceeds it.
     */
    private int minHeight;
    private int fontId;
    /**
     * Height available for text; -1 means not yet computed, and getTextHeight fills it lazily.
     */
    private int textHeight = -1;
    private Image leftIcon;
    private Image rightIcon;
    private SpriteSheet sheet;
    private long slideStart;
    private Image topBorder;
    private Image bottomBorder;
    private String[] lines;
    private int[] lineWidths;
    private boolean textVisible;
    /**
     * Index of the first line shown; it moves in whole pages.
     */
    private int scrollOffset;
    private boolean scrollable;
    /**
     * Lines per page; fewer when scrollable, because room is kept for the arrows.
     */
    private int linesPerPage;
    private byte priority = 0;

    private MessagePanel() {}

    public MessagePanel(SpriteSheet spriteSheet, int firstReserved, int panelHeight, String leftLabel, String rightLabel, int lastReserved)
    {
	// firstReserved and lastReserved are not used
	this.width = 128;
	this.height = panelHeight;
	this.state = 1;
	this.sheet = spriteSheet;
	this.textVisible = false;
	// The collapsed height is just the two borders stacked.
	this.minHeight = this.currentHeight = this.sheet.frames[2].height + this.sheet.frames[this.topFrame].height;
	this.state = 1;
	this.topBorder = BitmapFont.createImageSafe(128, this.sheet.frames[this.topFrame].height);
	Graphics borderGraphics = this.topBorder.getGraphics();

	int x;
	// Tiles the border frame across the image; the last tile is clipped to the image width.
	for (x = 0; x < this.topBorder.getWidth(); x += this.sheet.frames[this.topFrame].width)
	{
	    BitmapFont.drawGlyphClipped(borderGraphics, this.sheet, this.topFrame, x, 0, 0, 0, this.topBorder.getWidth(), this.topBorder.getHeight());
	}

	this.bottomBorder = BitmapFont.createImageSafe(128, this.sheet.frames[2].height);
	borderGraphics = this.bottomBorder.getGraphics();
	for (x = 0; x < this.bottomBorder.getWidth(); x += this.sheet.frames[2].width)
	{
	    BitmapFont.drawGlyphClipped(borderGraphics, this.sheet, 2, x, 0, 0, 0, this.bottomBorder.getWidth(), this.bottomBorder.getHeight());
	}

	if (leftLabel != null)
	{
	    this.leftIcon = BitmapFont.createTextImage(leftLabel, 0xFFFFFF, 0);
	}

	if (rightLabel != null)
	{
	    this.rightIcon = BitmapFont.createTextImage(rightLabel, 0xFFFFFF, 0);
	}

	// Runs after the icons exist, so the icon row is subtracted from the text height.
	this.getTextHeight();
    }

    public final void setStyle(byte style)
    {
	this.style = style;
    }

    /**
     * Hides at once, without animation, whatever mode is.
     */
    public final void close(byte mode)
    {
	this.state = 1;
    }

    /**
     * Advances the slide animation, then draws the panel centred on (64, 80), clipped to its
     * current size; contents appear only when it is fully open (state 3).
     */
    public final void paint(Graphics graphics, int anchorX, int anchorY, long time)
    {
	switch (this.state)
	{
	    case 1:
		return;
	    case 2:
		// Shrinking: when the height reaches minHeight the panel becomes hidden, though this frame
		// is still drawn.
		this.currentHeight = BitmapFont.interpolate(time, this.slideStart, this.height, this.minHeight, 350);
		if (this.currentHeight == this.minHeight)
		{
		    this.state = 1;
		}
		break;
	    case 3:
	    default:
		break;
	    case 4:
		this.currentHeight = BitmapFont.interpolate(time, this.slideStart, this.minHeight, this.height, 350);
		// The growing height never drops below both borders, so both stay visible.
		if (this.currentHeight < this.bottomBorder.getHeight() + this.topBorder.getHeight())
		{
		    this.currentHeight = this.bottomBorder.getHeight() + this.topBorder.getHeight();
		}

		if (this.currentHeight == this.height)
		{
		    this.state = 3;
		}
	}

	Bounds savedClip = BitmapFont.clipEnabled ? BitmapFont.getClip() : null;
	int panelWidth = this.width;
	// With width 128 the left edge is 0; the top moves so the panel grows and shrinks about its
	// vertical centre at 80.
	int left = 64 - (panelWidth >> 1);
	int top = 80 - (this.currentHeight >> 1);
	BitmapFont.setClip(left, top, panelWidth, this.currentHeight);
	graphics.drawImage(this.topBorder, left, top, Graphics.TOP | Graphics.LEFT);
	// The bottom border is pinned to the current bottom edge, so it slides with the animation.
	graphics.drawImage(this.bottomBorder, left, top + this.currentHeight - this.sheet.frames[2].height, Graphics.TOP | Graphics.LEFT);
	top += this.sheet.frames[this.topFrame].height;
	graphics.setColor(0xFFFFFF);
	// White body between the borders, empty while currentHeight equals minHeight.
	graphics.fillRect(left, top, panelWidth, this.currentHeight - this.minHeight);
	// 2-pixel inner padding, matched by the 2 + 2 in getTextHeight and setContentHeight.
	top += 2;
	if (this.state == 3)
	{
	    if (this.leftIcon != null)
	    {
		// Icons sit in a row just below the text area.
		graphics.drawImage(this.leftIcon, left + 2, top + this.textHeight + 2, 0);
	    }

	    if (this.rightIcon != null)
	    {
		graphics.drawImage(this.rightIcon, left + panelWidth - this.rightIcon.getWidth() - 2, top + this.textHeight + 2, 0);
	    }

	    if (this.lines != null && this.textVisible)
	    {
		if (this.scrollable)
		{
		    // When scrollable, the text area gives up a strip at its bottom for the arrows. The
		    // left arrow appears when pages lie above, and the right arrow when more lines follow.
		    BitmapFont.drawLines(graphics, this.lines, 64, top, this.textHeight - this.sheet.frames[this.topFrame].height, this.fontId, this.scrollOffset, true, this.lineWidths);
		    if (this.scrollOffset != 0)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, 8, 64 - this.sheet.frames[8].width, top + this.textHeight - this.sheet.frames[this.topFrame].height);
		    }

		    if (this.scrollOffset + this.linesPerPage < this.lines.length)
		    {
			BitmapFont.drawGlyph(graphics, this.sheet, 9, 64, top + this.textHeight - this.sheet.frames[this.topFrame].height);
		    }
		}
		else
		{
		    BitmapFont.drawLines(graphics, this.lines, 64, top, this.textHeight, this.fontId, this.scrollOffset, true, this.lineWidths);
		}
	    }
	    else
	    {
		// Without visible text, the panel shows a canvas layer instead: layers[1] for style 1,
		// layers[2] for style 4, and nothing otherwise.
		switch (this.style)
		{
		    case 1:
			GameCanvas.layers[1].paint(graphics, time);
			break;
		    case 2:
		    case 3:
		    default:
			break;
		    case 4:
			GameCanvas.layers[2].paint(graphics, time);
		}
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
    }

    public final void slideOut(long time)
    {
	this.slideStart = time;
	this.currentHeight = this.minHeight;
	this.state = 4;
    }

    public final void slideIn(long time)
    {
	this.slideStart = time;
	this.currentHeight = this.height;
	this.state = 2;
    }

    public final int getWidth()
    {
	return this.width;
    }

    public final int getHeight()
    {
	return this.height;
    }

    public final int getInnerWidth()
    {
	return this.width - 2;
    }

    /**
     * Computed once: height minus the borders, minus 4 of padding, and, if an icon exists, minus
     * its height plus 2 (the left icon is checked first). With height 100, minHeight 20 and a
     * 10-high left icon: 100 - 20 - 4 - 10 - 2 = 64.
     */
    public final int getTextHeight()
    {
	if (this.textHeight < 0)
	{
	    this.textHeight = this.height - this.minHeight - 2 - 2;
	    if (this.leftIcon != null)
	    {
		this.textHeight -= this.leftIcon.getHeight();
		this.textHeight -= 2;
	    }
	    else if (this.rightIcon != null)
	    {
		this.textHeight -= this.rightIcon.getHeight();
		this.textHeight -= 2;
	    }
	}

	return this.textHeight;
    }

    /**
     * Inverse of getTextHeight: sets height so the text area is exactly contentHeight, then
     * re-pages any text. Content 36 with minHeight 20 and a 10-high icon gives 20 + 36 + 4 + 10 +
     * 2 = 72.
     */
    public final void setContentHeight(int contentHeight)
    {
	this.height = this.minHeight + contentHeight + 2 + 2;
	if (this.leftIcon != null)
	{
	    this.height += this.leftIcon.getHeight();
	    this.height += 2;
	}
	else if (this.rightIcon != null)
	{
	    this.height += this.rightIcon.getHeight();
	    this.height += 2;
	}

	this.textHeight = contentHeight;
	if (this.lines != null)
	{
	    this.updateScroll();
	}
    }

    /**
     * Requires lines. If not all lines fit, linesPerPage is recomputed with the arrow frame height
     * plus 2 taken from the room.
     */
    private void updateScroll()
    {
	this.linesPerPage = BitmapFont.unitsPerLine(this.textHeight, this.fontId);
	this.scrollable = this.linesPerPage < this.lines.length;
	if (this.scrollable)
	{
	    this.linesPerPage = BitmapFont.unitsPerLine(this.textHeight - this.sheet.frames[8].height - 2, this.fontId);
	}
    }

    public final byte getState()
    {
	return this.state;
    }

    public final byte getStyle()
    {
	return this.style;
    }

    /**
     * Wraps the text to width - 2 in font 0, caches each line's width for drawing, and returns to
     * the first page.
     */
    public final void setText(String text, int reserved)
    {
	this.fontId = 0;

	this.lines = BitmapFont.wrapText(text, 0, this.width - 2);
	this.lineWidths = new int[this.lines.length];

	for (int i = 0; i < this.lineWidths.length; ++i)
	{
	    this.lineWidths[i] = BitmapFont.textWidth(this.lines[i], 0);
	}

	this.updateScroll();
	this.scrollOffset = 0;
    }

    /**
     * Needs setText first. Makes the text paintable and, if all lines take less than the text
     * area, shrinks the panel to fit: 3 lines of 12 against 64 gives setContentHeight(36).
     */
    public final void show(boolean first, boolean second)
    {
	this.textVisible = true;
	int linesHeight;
	if ((linesHeight = this.lines.length * BitmapFont.lineHeights[this.fontId]) < this.textHeight)
	{
	    this.setContentHeight(linesHeight);
	}
    }

    /**
     * Moves one page forward unless that would start past the last line: 10 lines at 4 per page go
     * 0, 4, 8 and then stay at 8.
     */
    public final void scrollDown()
    {
	this.scrollOffset += this.linesPerPage;
	if (this.scrollOffset >= this.lines.length)
	{
	    this.scrollOffset -= this.linesPerPage;
	}
    }

    /**
     * Moves one page back, staying put if that would go below 0.
     */
    public final void scrollUp()
    {
	this.scrollOffset -= this.linesPerPage;
	if (this.scrollOffset < 0)
	{
	    this.scrollOffset += this.linesPerPage;
	}
    }

    public final void setPriority(byte priority)
    {
	this.priority = priority;
    }

    public final byte getPriority()
    {
	return this.priority;
    }

    public final boolean hasRightIcon()
    {
	return this.rightIcon != null;
    }
}
