import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    public Image sheet;
    public Bounds[] frames;

    private SpriteSheet() {}

    SpriteSheet(Image sheet, Bounds[] frames)
    {
	this.sheet = sheet;
	this.frames = frames;
    }
}
