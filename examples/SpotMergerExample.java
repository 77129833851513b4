import java.util.Arrays;
import java.util.Random;

import selnofen.SpotMerger;

/**
 * Runs SpotMerger's whole chain on a small 16-bit 2D image made in code: two clumps of three spots and one lone spot.
 */
public class SpotMergerExample
{
	public static void main(String[] args)
	{
		// Spot centres, 1-based x, y: clump one, clump two, then the lone spot.
		int[][] coords = {{15, 15}, {17, 15}, {16, 17}, {45, 40}, {47, 40}, {46, 42}, {30, 55}};
		int[][] img = new int[64][64]; // [y][x]
		// Fixed seed, so every run prints the same scores.
		Random noise = new Random(7);
		for(int y = 0; y < 64; y++)
			for(int x = 0; x < 64; x++)
			{
				double val = 1000 + noise.nextInt(50);
				for(int[] c : coords)
				{
					// Centres are 1-based; pixel indices are 0-based.
					double dx = x - (c[0] - 1);
					double dy = y - (c[1] - 1);
					// Gaussian of sigma 1.5 and peak 5000 over a background of 1000 to 1049.
					val += 5000 * Math.exp(-(dx * dx + dy * dy) / (2 * 1.5 * 1.5));
				}
				img[y][x] = (int)Math.min(val, SpotMerger.MAX16);
			}

		SpotMerger sm = SpotMerger.importFromU16_2D(img, coords, 4);
		// 3000 lies between that background and a spot's peak of about 6000.
		sm.setBackgroundThreshold_AvgSpot(3000);
		double radius = sm.calculateAverageSpotRadius();
		sm.scoreDeviation();
		sm.scoreBrightness();
		sm.generateDistMatrix();
		sm.clusterSpots();
		sm.updateGroups();
		sm.determineNucleatingSpots();
		int[] groups = sm.mergeGroups();

		System.out.println("Average spot radius: " + radius);
		System.out.println("Brightness scores: " + Arrays.toString(sm.getBrightnessScores()));
		System.out.println("Deviation scores: " + Arrays.toString(sm.getDevScores()));
		System.out.println("Group assignments: " + Arrays.toString(groups));
		System.out.println("Nucleating spots by group: " + Arrays.toString(sm.getNucleatingList()));
	}
}
