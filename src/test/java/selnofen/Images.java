package selnofen;

import java.util.Arrays;

/**
 * Builds the small 16-bit images the tests hand to SpotMerger, indexed as a caller does: [y][x] or [y][x][z].
 */
final class Images
{
	/**
	 * @param pixels Each {x, y, value}, 1-based.
	 * @return height x width image of the background value with the given pixels set.
	 */
	static int[][] plane(int height, int width, int background, int[]... pixels)
	{
		int[][] img = new int[height][width];
		for(int[] row : img)
			Arrays.fill(row, background);
		for(int[] p : pixels)
			img[p[1] - 1][p[0] - 1] = p[2];
		return img;
	}

	/**
	 * @return 3 x 3n image of n flat 3 x 3 boxes side by side, holding the given values.
	 */
	static int[][] boxes(int... values)
	{
		int[][] img = new int[3][3 * values.length];
		for(int[] row : img)
			for(int x = 0; x < row.length; x++)
				row[x] = values[x / 3];
		return img;
	}

	/**
	 * @param pixels Each {x, y, z, value}, 1-based.
	 * @return height x width x depth image of zeros with the given pixels set.
	 */
	static int[][][] stack(int height, int width, int depth, int[]... pixels)
	{
		int[][][] img = new int[height][width][depth];
		for(int[] p : pixels)
			img[p[1] - 1][p[0] - 1][p[2] - 1] = p[3];
		return img;
	}
}
