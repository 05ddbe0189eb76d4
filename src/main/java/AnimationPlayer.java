/**
 * Tracks playback of one animation held by a descriptor: the current sequence, the frame within
 * it, a tick counter for that frame, and a screen position. Callers advance it once per tick with
 * update or updateLoopTo, then either draw it or read coordinates from computeBuffer. Both
 * advancing and rendering read the same sequence, frame and frameTicks. A negative frameTicks
 * stops advancement and switches rendering to whole-sequence or single-frame calls.
 */
public final class AnimationPlayer
{
	public descriptor data;

	public int sequence;

	public int frame;

	public int frameTicks;

	public int posX;
	public int posY;

	public int[] outBuffer;

	public AnimationPlayer()
	{
		outBuffer = new int[4];
	}

	public AnimationPlayer(descriptor animationData, int x, int y)
	{
		posX = x;
		posY = y;

		data = animationData;

		outBuffer = new int[4];
	}

	public final void setData(descriptor animationData)
	{
		data = animationData;

		sequence = 0;

		frame = 0;

		frameTicks = 0;
	}

	public final void setSequence(int index)
	{
		if (index != sequence)
		{
			sequence = index;

			frame = 0;

			frameTicks = 0;
		}
	}

	public final boolean isFinished()
	{
		// Finished means on the last frame with at most one tick left, e.g. 3 frames and a last
		// delay of 4 gives true at frame 2 with frameTicks 3.
		if (frame != (data.getFrameCount(sequence) - 1))
		{
			return false;
		}

		int delay = data.getFrameDuration(sequence, frame);
		if ((delay == 0) || (frameTicks >= (delay - 1)))
		{
			return true;
		}

		return false;
	}

	public final void draw()
	{
		if (data == null)
		{
			return;
		}

		else if (frameTicks >= 0)
		{
			data.drawFrame(sequence, frame, posX, posY, 0);
		}

		else if (sequence >= 0)
		{
			data.drawSequence(sequence, posX, posY, 0);
		}

		else if (frame >= 0)
		{
			data.drawAt(frame, posX, posY, 0);
		}
	}

	public final void update()
	{
		if (data == null)
		{
			return;
		}

		if (frameTicks < 0)
		{
			return;
		}

		int durationInGameTicks;
		// A zero duration holds the current frame forever.
		if ((durationInGameTicks = data.getFrameDuration(sequence, frame)) == 0)
		{
			return;
		}
		else if (++frameTicks < durationInGameTicks)
		{
			return;
		}

		frameTicks = 0;

		if (++frame >= data.getFrameCount(sequence))
		{
			frame = 0;
		}
	}

	// Like update(), but switches to newSequence once the current sequence wraps around.
	public final void updateLoopTo(int newSequence)
	{
		if (data == null)
		{
			return;
		}

		if (frameTicks < 0)
		{
			return;
		}

		int durationInGameTicks;

		if ((durationInGameTicks = data.getFrameDuration(sequence, frame)) == 0)
		{
			return;
		}
		else if (++frameTicks < durationInGameTicks)
		{
			return;
		}

		frameTicks = 0;

		if (++frame >= data.getFrameCount(sequence))
		{
			frame = 0;

			// setSequence resets only when newSequence differs, so passing the current sequence
			// just loops it.
			setSequence(newSequence);
		}
	}

	public final int[] computeBuffer()
	{
		if (data != null)
		{
			if (frameTicks >= 0)
			{
				data.computeFrame(outBuffer, sequence, frame, posX, posY, 0);
			}

			else if (sequence >= 0)
			{
				data.computeSequence(outBuffer, sequence, posX, posY, 0);
			}

			else if (frame >= 0)
			{
				data.computeAt(outBuffer, frame, posX, posY);
			}
		}

		// The same array is reused on every call, so later calls overwrite earlier results.
		return outBuffer;
	}

	public final void setPalette(int newPaletteId)
	{
		data.setPalette(newPaletteId);
	}

	public final int getSize()
	{
		return data.size;
	}
}
