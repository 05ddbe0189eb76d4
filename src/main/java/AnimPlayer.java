/*
 * Drives a frame animation over a SpriteSheet at a fixed x, y position. update or updateLoopTo
 * counts ticks against the current element's weight to step frames, and paint or render then draw
 * or measure whatever sequence, frame and tick select. A negative tick switches to static modes in
 * which sequence or frame are passed on as plain indexes and no stepping happens.
 */
import javax.microedition.lcdui.Graphics;

final class AnimPlayer
{
	public SpriteSheet sheet;
	int[] buffer;
	int x;
	int y;
	int sequence;
	int frame;
	int tick;

	AnimPlayer() {
		this.buffer = new int[4];
	}

	AnimPlayer(SpriteSheet as, int x, int y) {
		this.x = x;
		this.y = y;
		this.sheet = as;
		this.buffer = new int[4];
	}

	final void setSheet(SpriteSheet as) {
		this.sheet = as;
		this.sequence = 0;
		this.frame = 0;
		this.tick = 0;
	}

	final void setSequence(int newSequence) {
		if (newSequence != this.sequence) {
			this.sequence = newSequence;
			this.frame = 0;
			this.tick = 0;
		}
	}

	final boolean isFinished() {
		if (this.frame != sheet.getSequenceLength(this.sequence) - 1) return false;
		int elementWeight;
		// With weight 3 on the last frame, ticks 0 and 1 return false and tick 2 returns true; a
		// zero weight counts as finished as soon as the last frame is reached.
		if ((elementWeight = sheet.getElementWeight(this.sequence, this.frame)) != 0 && this.tick < elementWeight - 1) return false;
		return true;
	}

	final void paint(Graphics g) {
		if (this.sheet == null) return;
		// Draws the element when tick is nonnegative, otherwise a frame by sequence, otherwise a
		// sequence by frame.
		if (this.tick >= 0) {
			this.sheet.drawElement(this.sequence, this.frame, this.x, this.y, 0);
		}
		else if (this.sequence >= 0) {
			this.sheet.drawFrame(this.sequence, this.x, this.y, 0);
		}
		else if (this.frame >= 0) {
			this.sheet.drawSequence(this.frame, this.x, this.y, 0);
		}
	}

	final void update() {
		if (this.sheet == null) return;
		if (this.tick < 0) return;
		int elementWeight;
		// A zero weight holds the current frame for good.
		if ((elementWeight = this.sheet.getElementWeight(this.sequence, this.frame)) == 0) return;
		// With weight 3 the frame advances on every third call.
		if (++this.tick < elementWeight) return;
		this.tick = 0;
		if (++this.frame >= this.sheet.getSequenceLength(this.sequence)) this.frame = 0;
	}

	/**
	 * Like update, but at the end of the sequence switches to newSequence instead of looping.
	 */
	final void updateLoopTo(int newSequence) {
		if (this.sheet == null) return;
		if (this.tick < 0) return;
		int elementWeight;
		if ((elementWeight = this.sheet.getElementWeight(this.sequence, this.frame)) == 0) return;
		if (++this.tick < elementWeight) return;
		this.tick = 0;
		// If newSequence equals the current sequence, setSequence changes nothing and the
		// animation loops as in update.
		if (++this.frame >= this.sheet.getSequenceLength(this.sequence)) {
			this.frame = 0;
			this.setSequence(newSequence);
		}
	}
	/**
	 * Fills the same buffer through the measure call that matches paint's branch, so every call
	 * returns the same array.
	 */
	final int[] render() {
		if (this.sheet != null) {
			if (this.tick >= 0) {
				this.sheet.measureBounds(this.buffer, this.sequence, this.frame, this.x, this.y, 0);
			}
			else if (this.sequence >= 0) {
				this.sheet.measureFrame(this.buffer, this.sequence, this.x, this.y, 0);
			}
			else if (this.frame >= 0) {
				this.sheet.measureSequence(this.buffer, this.frame, this.x, this.y, 0);
			}
		}
		return this.buffer;
	}
}
