/**
 * Rectangle carrying an int tag; contains tests the strict interior, so points on an edge are
 * outside, and so is every point when width or height is zero or negative.
 */
final class Rect
{
	private int x;
	private int y;
	private int height;
	private int width;
	public int tag;

	Rect(int dx, int dy, int dwidth, int height, int dtag) {
		this.x = dx;
		this.y = dy;
		this.height = height;
		this.width = dwidth;
		this.tag = dtag;
	}

	public final boolean contains(int cx, int cy) {
		if (cx > this.x && cx < this.x + this.width && cy > this.y && cy < this.y + this.height) return true;
		return false;
	}
}
