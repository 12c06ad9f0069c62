/*
 * Animates one firework trail: points fly out from an origin along fixed offsets, each leaving a
 * short coloured tail, while a quadratic drop pulls them down. drawTrail picks the window of steps
 * to show, calls advance to move the head and random-walk the colour, then draws dots for past
 * steps and the shared firework actor at the head. A trail starts finished and draws nothing until
 * its fields are set and finished is cleared. It finishes again once the head is tailSize steps
 * past stepCount.
 */
import javax.microedition.lcdui.Graphics;

public final class Trail {
	int spread;

	int pointCount;

	int stepCount;

	int quadrant;

	boolean finished;

	int originX;

	int originY;
	/**
	 * Direction of each point: after i steps it is offset * i / 64 from the origin.
	 */
	int[] xOffsets;

	int[] yOffsets;

	int colorR;

	int colorG;

	int colorB;
	int headIndex;

	/**
	 * RGB bytes recorded at each step, so it needs at least stepCount rows.
	 */
	byte[][] colorHistory;

	private static int[] fadeColors;

	boolean bigDots;
	private int tailSize;

	/**
	 * Takes the low 12 bits of the shared random source, 0 to 4095, modulo bound; a bound of 0
	 * gives 0.
	 */
	static int randomBelow(int bound) {
		if (bound == 0) return 0;
		return (GameWorld.random.nextInt() & 0xFFF) % bound;
	}

	public Trail(int quadrant) {
		tailSize = 6;
		finished = true;
		this.quadrant = quadrant;
	}

	final void advance() {
		if (finished) return;

		// The head speeds up: headIndex 0 to 15 moves 1 step per call, 16 to 31 moves 2, and so
		// on.
		for (int step = 0; step <= headIndex >> 4; step++) {
			headIndex++;

			// Past the last step nothing is recorded, but headIndex keeps counting so the tail can
			// drain.
			if (headIndex >= stepCount) break;

			int red;

			// Each channel moves by -32 to +31, and a result outside 0 to 255 keeps the old value.
			if ((red = randomBelow(64) - 32 + colorR) >= 0 && red < 256)
				colorR = red;

			int green;

			if ((green = randomBelow(64) - 32 + colorG) >= 0 && green < 256)
				colorG = green;

			int blue;

			if ((blue = randomBelow(64) - 32 + colorB) >= 0 && blue < 256)
				colorB = blue;

			colorHistory[headIndex][0] = (byte) colorR;
			colorHistory[headIndex][1] = (byte) colorG;
			colorHistory[headIndex][2] = (byte) colorB;
		}

		if (headIndex >= stepCount + tailSize)
			finished = true;
	}

	final void drawTrail(Graphics g) {
		if (stepCount == 0) return;

		// The window is taken before advance, so each frame draws the steps from before this
		// call's move.
		int start = headIndex - tailSize;
		int end = headIndex;

		if (start < 0) start = 0;

		if (end >= stepCount) end = stepCount - 1;

		advance();

		if (finished) return;

		for (int i = start; i <= end; i++) {
			// The drop grows with the square of the step: i = 8 gives 600 * 64 >> 12 = 9 pixels.
			int z = (600 * i * i) >> 12;

			for (int p = 0; p < pointCount; p++) {
				int x = originX + ((xOffsets[p] * i) >> 6);
				int y = originY - ((((yOffsets[p] * i) >> 6) - z));

				if (i != end) {
					int c = ((colorHistory[i][0] & 0xFF) << 16)
							| ((colorHistory[i][1] & 0xFF) << 8)
							| (colorHistory[i][2] & 0xFF);

					// the second half of the trail fades towards the first fade colour
					if (i > stepCount >> 1) {
						// The blend fraction is i/stepCount. With stepCount 40 and i 30, the
						// colour is 75% of the way to fadeColors[0].
						int c1 = fadeColors[0];
						int e = i;

						if (e < 0) e = 0;
						if (e > stepCount) e = stepCount;

						int c0r, c0g, c0b, c1r, c1g, c1b;

						c0r = (c >> 16) & 0xFF;
						c0g = (c >> 8) & 0xFF;
						c0b = c & 0xFF;

						c1r = (c1 >> 16) & 0xFF;
						c1g = (c1 >> 8) & 0xFF;
						c1b = c1 & 0xFF;

						int fr = c0r + (((c1r - c0r) * e) / stepCount);
						int fb = c0b + (((c1b - c0b) * e) / stepCount);

						fr <<= 16;

						int fg = c0g + (((c1g - c0g) * e) / stepCount) << 8;

						c = 0xFF000000 + (fr + fb + fg);

						g.setColor(c);
					} else {
						g.setColor(c);
					}

					// The first 11 steps draw 1-pixel dots unless bigDots is set; later steps draw
					// 2 by 2.
					if (i <= 10 && !bigDots) {
						g.fillRect(x, y, 1, 1);
					} else {
						g.fillRect(x, y, 2, 2);
					}
				} else {
					// The newest step in the window draws the shared actor there, with its
					// position stored shifted left by 8.
					GameWorld.fireworkActor.posX = (x) << 8;
					GameWorld.fireworkActor.posY = (y) << 8;
					GameWorld.fireworkActor.drawEntity(g);
				}
			}
		}
	}

	static {
		fadeColors = new int[] { 6031882, 11555, 6199, 986949, 4328514 };
	}
}
