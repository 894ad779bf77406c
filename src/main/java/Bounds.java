/**
 * Immutable rectangle given by its top-left corner x, y plus width and height.
 */
final class Bounds
{
    final int x;
    final int y;
    final int width;
    final int height;

    Bounds(int x, int y, int width, int height)
    {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }
}
