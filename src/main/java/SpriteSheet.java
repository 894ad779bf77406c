/*
 * Pairs one image with its frame rectangles, looked up by frame index.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    public Image image;
    public Bounds[] frames;

    private SpriteSheet() {}

    SpriteSheet(Image image, Bounds[] frames)
    {
	this.image = image;
	this.frames = frames;
    }
}
