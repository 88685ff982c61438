import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Procedural sparkle / firework emitter.  Composes a random tinted burst of
 * small squares that fan out from an origin point along a quadratic arc.<br><br>
 *
 * Behaviour:
 * <ul>
 *   <li>Ten offset slots are generated up-front at {@link #start} time, one per
 *       particle; the per-step motion comes from the quadratic term in
 *       {@link #render}.</li>
 *   <li>The tint walks 0..255 in each channel with a clamped +/- 32 random walk.</li>
 *   <li>{@link #style} selects the origin quadrant, and {@link #trail} controls
 *       how many extra steps are drawn behind the newest one.</li>
 * </ul>
 */
public final class Sparkle
{

	/** Origin quadrant of the burst (0..3, see {@link #start}). */
	byte style;

	/**
	 * True once the burst has played through both the body and the trailing
	 * {@link #trail} frames.  Caller resets by invoking {@link #start} again.
	 */
	boolean done = true;

	int spread;

	/** Colour of each step of the burst, one row per channel. */
	byte[][] colors;

	private int baseX;
	private int baseY;

	private int[] offsetX;
	private int[] offsetY;

	private int red;
	private int green;
	private int blue;

	public static int lastX;
	public static int lastY;
	/**
	 * Additional frames the emitter keeps running after the body of the burst
	 * has completed.
	 */
	int trail = 6;

	boolean large;

	/** Current step of the burst; later steps advance faster. */
	private int step;
	int length;
	static int[] palette = { 0x5c0a0a, 0x2d23, 0x1837, 0xf0f45, 0x420c42 };
	public static Random random = new Random();

	static int randomBelow(int limit)
	{
		if (limit == 0)
			return 0;
		else
		{
			// Masking with 0xfff keeps the value between 0 and 4095 and never negative. A positive
			// limit then gives 0 to limit-1, and no result exceeds 4095.
			return (Sparkle.random.nextInt() & 0xfff) % limit;
		}
	}

	private static int blendColor(int colorA, int colorB, int progress, int total)
	{
		// progress is clamped to 0..total. total must be non-zero; render returns early when
		// length is 0.
		if (progress < 0)
		{
			progress = 0;
		}
		if (progress > total)
		{
			progress = total;
		}
		
		int rA = colorA >> 16 & 0xff,	gA = colorA >> 8 & 0xff,	bA = colorA & 0xff;
		int rB = colorB >> 16 & 0xff,	gB = colorB >> 8 & 0xff,	bB = colorB & 0xff;
		
		int rN = rA + ((rB - rA) * progress / total);
		int gN = gA + ((gB - gA) * progress / total);
		int bN = bA + ((bB - bA) * progress / total);
		
		// The alpha is forced opaque. Halfway from 0x000000 to 0x5c0a0a gives 0xff2e0505.
		return 0xff000000 + (rN << 16) + (gN << 8) + bN;
	}

	/**
	 * Constructs an emitter pinned to one of the four corner quadrants.
	 *
	 * @param styleIndex 0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right
	 */
	public Sparkle(int styleIndex)
	{
		style = (byte) styleIndex;
	}

	/**
	 * Arms the emitter for a fresh burst.  Picks a random origin within the
	 * requested quadrant (the vertical origin is then fixed at 320) and primes
	 * the per-particle offsets and tint walk.
	 *
	 * @param spread        spatial radius for particle scatter (used in arc + jitter calcs)
	 * @param lifespan      number of steps the burst body runs (colour walk step budget)
	 * @param largeParticles when true every particle renders as a 2x2 square, otherwise the first steps render as single pixels
	 */
	public final void start(int spread, int lifespan, boolean largeParticles)
	{
		this.spread = spread;
		length = lifespan;
		large = largeParticles;
		offsetX = new int[10];
		offsetY = new int[10];
		colors = new byte[3][length];
		// Each channel starts between 128 and 255.
		red = Sparkle.randomBelow(128) + 128;
		green = Sparkle.randomBelow(128) + 128;
		blue = Sparkle.randomBelow(128) + 128;
		switch (style)
		{

		case 0: // top-left
			// The left quadrants give baseX 41..124 and the right ones 125..208.
			baseX = 11 + Sparkle.randomBelow(84) + 30;
			baseY = 18 + Sparkle.randomBelow(65) + 10;
			break;

		case 1: // top-right
			baseX = 11 + Sparkle.randomBelow(84) + 114;
			baseY = 18 + Sparkle.randomBelow(65) + 10;
			break;

		case 2: // bottom-left
			baseX = 11 + Sparkle.randomBelow(84) + 30;
			baseY = 18 + Sparkle.randomBelow(65) + 75;
			break;

		case 3: // bottom-right
			baseX = 11 + Sparkle.randomBelow(84) + 114;
			baseY = 18 + Sparkle.randomBelow(65) + 75;
			break;
		}

		// This overwrites the quadrant's baseY, so only baseX keeps the quadrant choice.
		baseY = 320;

		for (int i = 0; i < 10; i++)
		{
			// With spread 16, offsetX is -8..7 and offsetY is 32 + (0..111 >> 3) = 32..45.
			offsetX[i] = Sparkle.randomBelow(spread) - (spread >> 1);
			offsetY[i] = (Sparkle.randomBelow(spread * 7) >> 3) + (spread << 1);
		}
		step = 0;
		done = false;
	}

	/**
	 * Advances the per-frame state: walks the tint and the step counter, and
	 * flips {@link #done} once both the body and the trailing frames have
	 * elapsed.  Called from {@link #render}.
	 */
	final void update()
	{
		if (done)
			return;
		// The bound grows with step. Up to step 15 one step is taken per call, and from step 16
		// two or more. Index 0 of colors is never written and stays 0.
		for (int i = 0; i <= step >> 4; i++)
		{
			step++;
			// Stops writing at the end of colors. After this point step grows by one per call
			// through the trail frames.
			if (step >= length)
				break;
			int n = Sparkle.randomBelow(64) - 32 + red;
			// A walk that would leave 0..255 is rejected, and the channel keeps its old value.
			if (n >= 0 && n < 256)
				red = n;
			n = Sparkle.randomBelow(64) - 32 + green;
			if (n >= 0 && n < 256)
				green = n;
			n = Sparkle.randomBelow(64) - 32 + blue;
			if (n >= 0 && n < 256)
				blue = n;
			colors[0][step] = (byte) red;
			colors[1][step] = (byte) green;
			colors[2][step] = (byte) blue;
		}

		if (step >= length + trail)
		{
			done = true;
		}
	}

	/**
	 * Renders the sparkle burst to {@code g} after advancing its state.  Every
	 * step inside the trail window is drawn for each of the ten particles,
	 * coloured from the random walk; for the newest step the position is stored
	 * in {@link #lastX}/{@link #lastY} and drawn through
	 * {@link GameState#drawSparkHead}.
	 *
	 * @param g destination graphics
	 */
	final void render(Graphics g)
	{
		if (length == 0)
			return;
		// The window is taken before update runs, so the steps drawn lag the state by one call.
		int iter_start = step - trail;
		int iter_end = step;
		if (iter_start < 0)
			iter_start = 0;
		if (iter_end >= length)
			iter_end = length - 1;
		update();
		if (done)
			return;
		int iter_idx;
		for (iter_idx = iter_start; iter_idx <= iter_end; iter_idx++)
			for (int gapx = 0; gapx < 10; gapx++)
			{
				int px = baseX + (offsetX[gapx] * iter_idx / 1 >> 6);
				// A linear rise plus a quadratic drop. At step 16 with offsetY 32, this is 320 - 4
				// + 56 = 372.
				int py = baseY - ((offsetY[gapx] * iter_idx / 2 >> 6) - (iter_idx * iter_idx * 900 >> 12));
				if (iter_idx != iter_end)
				{
					int c = ((colors[0][iter_idx] & 0xff) << 16) + ((colors[1][iter_idx] & 0xff) << 8) + (colors[2][iter_idx] & 0xff);
					// The second half of the burst fades toward palette[0].
					if (iter_idx > length >> 1)
					{
						g.setColor(blendColor(c, palette[0], iter_idx, length));
					}
					else
					{
						g.setColor(c);
					}
					// Steps 0 to 10 are single pixels unless large is set.
					if (iter_idx <= 10 && !large)
					{
						g.fillRect(px, py, 1, 1);
					}
					else
					{
						g.fillRect(px, py, 2, 2);
					}
				}
				else
				{
					// lastX and lastY are static and shared by every emitter, so they hold this
					// position only during this call.
					lastX = px;
					lastY = py;
					GameState.drawSparkHead(g);
				}
			}
	}
}
