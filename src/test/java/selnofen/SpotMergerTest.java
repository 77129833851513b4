package selnofen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * One test for each job SpotMerger offers, then the rules those jobs rest on.
 */
class SpotMergerTest
{
	/** Two clumps of three spots and a lone spot, 1-based x, y. */
	private static final int[][] CLUMPS = {{1, 1}, {2, 1}, {1, 2}, {20, 20}, {21, 20}, {20, 21}, {40, 40}};

	/**
	 * Distances come first; the merge radius is set by hand rather than taken from
	 * calculateAverageSpotRadius.
	 */
	private static SpotMerger cluster(SpotMerger sm, double mergeRadius)
	{
		sm.generateDistMatrix();
		sm.setMergeRadius(mergeRadius);
		sm.clusterSpots();
		sm.updateGroups();
		return sm;
	}

	/** Runs the job and returns what it printed to stderr. */
	private static String stderrOf(Runnable job)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so all output is in the buffer before it is read.
		System.setErr(new PrintStream(out, true));
		try
		{
			job.run();
		}
		finally
		{
			// Restored even if the job throws, so later tests still see stderr.
			System.setErr(err);
		}
		return out.toString();
	}

	private static SpotMerger threeFlatSpots()
	{
		// Each spot sits in the middle of its flat 3 x 3 box, so every pixel around spot i holds
		// the i-th value.
		return SpotMerger.importFromU16_2D(Images.boxes(10, 20, 30), new int[][]{{2, 2}, {5, 2}, {8, 2}}, 1);
	}

	@Test
	void import2D_averagesSpotsInMiddlePlane_sameWayRound()
	{
		// Each spot has a brighter pixel to its right (x + 1) and none below it.
		int[][] img = Images.plane(5, 7, 0, new int[]{2, 2, 100}, new int[]{3, 2, 40}, new int[]{6, 4, 51},
				new int[]{7, 4, 40});
		SpotMerger sm = SpotMerger.importFromU16_2D(img, new int[][]{{2, 2}, {6, 4}}, 1);
		double[][][] avg = sm.getAverageSpot_double();
		// Averages are [y][x][z] like the image, and a 2D image fills the middle plane: (100 + 51)
		// / 2 = 75.5.
		assertEquals(75.5, avg[1][1][1]);
		assertEquals(40.0, avg[1][2][1]);
		assertEquals(0.0, avg[2][1][1]);
		assertEquals(0.0, avg[1][1][0]);
		assertEquals(76, sm.getAverageSpot_u16()[1][1][1]);
	}

	@Test
	void import3D_averagesSpotsInTheirPlanes()
	{
		int[][][] img = Images.stack(4, 5, 3, new int[]{2, 3, 2, 80}, new int[]{2, 3, 3, 30}, new int[]{3, 3, 2, 20});
		double[][][] avg = SpotMerger.importFromU16_3D(img, new int[][]{{2, 3, 2}}, 1).getAverageSpot_double();
		// The spot's z = 2 maps to the middle plane, so the pixel one plane deeper is at index 2.
		assertEquals(80.0, avg[1][1][1]);
		assertEquals(30.0, avg[1][1][2]);
		assertEquals(20.0, avg[1][2][1]);
		assertEquals(0.0, avg[2][1][1]);
	}

	@Test
	void coordinatesOnly_feedTheDistanceMatrix()
	{
		SpotMerger sm = SpotMerger.importFromU16_3D_noimg(new int[][]{{0, 0, 0}, {3, 4, 0}, {3, 4, 12}}, 1);
		String log = stderrOf(sm::generateDistMatrix);
		// XY distances 5, 5 and 0 give 10 / 3; with z they are 5, 13 and 12, mean 10, median 12.
		assertTrue(log.contains("XY Mean Distance: " + 10.0 / 3));
		assertTrue(log.contains("XYZ Mean Distance: 10.0"));
		assertTrue(log.contains("XYZ Median Distance: 12.0"));
	}

	@Test
	void reusedAverageSpot_givesTheRadius()
	{
		SpotMerger sm = SpotMerger.importFromU16_2D_noimg(CLUMPS, 1);
		sm.setBackgroundThreshold_AvgSpot(50);
		// Stored as plane 0, [x][y]: bright centre and the pixel at x + 1.
		sm.setAverageSpot_2D(new double[][]{{0, 0, 0}, {0, 90, 0}, {0, 60, 0}});
		assertEquals(60.0, sm.getAverageSpot_double()[1][2][0]);
		// Each in-plane direction counts the centre plus its unbroken run above the threshold: (2
		// + 1 + 1 + 1) / 4.
		assertEquals(1.25, sm.calculateAverageSpotRadius());
		// 3D: plane 0 is dark; the middle plane holds the spot.
		double[][][] spot3 = new double[3][3][3];
		spot3[1][1][1] = 90;
		spot3[0][1][1] = 60;
		spot3[1][0][1] = 60;
		sm.setAverageSpot_3D(spot3);
		// Here the middle plane is read: up 2, left 2, right 1, down 1.
		assertEquals(1.5, sm.calculateAverageSpotRadius());
	}

	@Test
	void radius_countsEachDirectionUpToTheThreshold()
	{
		// Centre (5, 5); bright run of 2 to the left, 1 to the right, 3 below; above it the first pixel is dark.
		int[][] img = Images.plane(9, 9, 10, new int[]{5, 5, 100}, new int[]{4, 5, 80}, new int[]{3, 5, 80},
				new int[]{6, 5, 80}, new int[]{5, 6, 80}, new int[]{5, 7, 80}, new int[]{5, 8, 80}, new int[]{5, 3, 80});
		SpotMerger sm = SpotMerger.importFromU16_2D(img, new int[][]{{5, 5}}, 4);
		sm.setBackgroundThreshold_AvgSpot(50);
		// Down 4, left 3, right 2, up 1: the upward run stops at the first dark pixel.
		assertEquals((3 + 2 + 1 + 4) / 4.0, sm.calculateAverageSpotRadius());
	}

	@Test
	void deviation_isMeanStandardDeviationsFromTheAverage()
	{
		SpotMerger sm = threeFlatSpots();
		sm.scoreDeviation();
		// Per pixel, 10, 20 and 30 have mean 20 and sample standard deviation 10, so the outer
		// spots score 1.
		assertArrayEquals(new double[]{1, 0, 1}, sm.getDevScores(), 1e-12);
		// Where every spot holds the same value there is no spread, and no deviation.
		sm = SpotMerger.importFromU16_2D(Images.boxes(10, 10), new int[][]{{2, 2}, {5, 2}}, 1);
		sm.scoreDeviation();
		assertArrayEquals(new double[]{0, 0}, sm.getDevScores());
		sm.setDevScores(new double[]{4, 5, 6});
		assertArrayEquals(new double[]{4, 5, 6}, sm.getDevScores());
	}

	@Test
	void brightness_isMeanOfTheSpotBox()
	{
		SpotMerger sm = threeFlatSpots();
		sm.scoreBrightness();
		assertArrayEquals(new double[]{10, 20, 30}, sm.getBrightnessScores());
		sm.setBrightnessScores(new double[]{4, 5, 6});
		assertArrayEquals(new double[]{4, 5, 6}, sm.getBrightnessScores());
	}

	@Test
	void distanceMatrix_writesXYDistancesToTheDebugFile() throws Exception
	{
		SpotMerger sm = SpotMerger.importFromU16_2D_noimg(new int[][]{{0, 0}, {3, 4}, {0, 4}}, 1);
		String log = stderrOf(sm::generateDistMatrix);
		assertEquals(Arrays.asList("5.0", "4.0", "3.0"),
				Files.readAllLines(Paths.get("D:\\usr\\labuser\\labdat\\imgproc\\dist2d.txt")));
		assertTrue(log.contains("XY Median Distance: 4.0"));
	}

	@Test
	void clustering_groupsClumpsAndLeavesTheLoneSpot()
	{
		SpotMerger sm = cluster(SpotMerger.importFromU16_2D_noimg(CLUMPS, 1), 1.5);
		// Clump neighbours are 1 or about 1.41 apart, under 1.5.
		assertArrayEquals(new int[]{1, 1, 1, 2, 2, 2, 0}, sm.getGroupAssignments());
		// Rows are spots, columns groups 0 to 2.
		assertArrayEquals(new double[]{0, 1, 0}, sm.getMembershipMatrix()[0]);
		assertArrayEquals(new double[]{0, 0, 0}, sm.getMembershipMatrix()[6]);
	}

	@Test
	void clustering_dropsWeakMembersAndKeepsSpotsApartInZ()
	{
		// A line of five, 1 apart: the end spot and the middle one overlap their group by less than half.
		int[][] line = {{1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}};
		SpotMerger sm = cluster(SpotMerger.importFromU16_2D_noimg(line, 1), 1);
		assertArrayEquals(new int[]{0, 1, 0, 2, 2}, sm.getGroupAssignments());
		// The third spot shares x and y with the first but lies 8 planes off.
		sm = cluster(SpotMerger.importFromU16_3D_noimg(new int[][]{{5, 5, 1}, {6, 5, 1}, {5, 5, 9}}, 1), 1.5);
		assertArrayEquals(new int[]{1, 1, 0}, sm.getGroupAssignments());
	}

	@Test
	void nucleating_isTheBrightestMemberOfEachGroup()
	{
		SpotMerger sm = cluster(SpotMerger.importFromU16_2D_noimg(CLUMPS, 1), 1.5);
		sm.setBrightnessScores(new double[]{5, 9, 7, 8, 3, 4, 99});
		sm.determineNucleatingSpots();
		// Groups 1 and 2 pick brightness 9 (spot 1) and 8 (spot 3); group 0 gets -1, so 99 is
		// ignored.
		assertArrayEquals(new int[]{-1, 1, 3}, sm.getNucleatingList());
	}

	@Test
	void nucleating_emptyGroupAndBeforeClustering()
	{
		SpotMerger sm = SpotMerger.importFromU16_2D_noimg(CLUMPS, 1);
		sm.determineNucleatingSpots(); // no groups yet: returns quietly
		sm = cluster(SpotMerger.importFromU16_2D_noimg(CLUMPS, 1), 1.5);
		sm.setBrightnessScores(new double[]{5, 9, 7, 8, 3, 4, 99});
		int[] assign = sm.getGroupAssignments();
		// The returned array is live: updateGroups rebuilds the groups from these edits, emptying
		// group 1.
		assign[0] = assign[1] = assign[2] = 0;
		sm.updateGroups();
		sm.determineNucleatingSpots();
		assertArrayEquals(new int[]{-1, -1, 3}, sm.getNucleatingList());
	}

	@Test
	void radius_becomesTheMergeRadiusUntilOverridden()
	{
		SpotMerger sm = SpotMerger.importFromU16_2D_noimg(new int[][]{{1, 1}, {3, 1}}, 1);
		sm.generateDistMatrix();
		sm.setBackgroundThreshold_AvgSpot(50);
		sm.setAverageSpot_2D(new double[][]{{0, 90, 0}, {90, 90, 90}, {0, 90, 0}});
		assertEquals(2.0, sm.calculateAverageSpotRadius());
		sm.clusterSpots();
		// The spots are exactly 2 apart, so a distance equal to the radius still joins.
		assertArrayEquals(new int[]{1, 1}, sm.getGroupAssignments());
		sm.setMergeRadius(1.9);
		sm.clusterSpots();
		assertArrayEquals(new int[]{0, 0}, sm.getGroupAssignments());
	}

	@Test
	void merge_joinsGroupsThatSitTogether()
	{
		// A far pair first, then a line that clusters into two pairs side by side.
		SpotMerger sm = SpotMerger.importFromU16_2D_noimg(
				new int[][]{{100, 100}, {101, 100}, {1, 1}, {2, 1}, {3, 1}, {4, 1}}, 1);
		sm.setBackgroundThreshold_AvgSpot(50);
		sm.setAverageSpot_2D(new double[][]{{0, 0, 0}, {0, 90, 0}, {0, 0, 0}});
		sm.calculateAverageSpotRadius(); // 1
		sm.generateDistMatrix();
		sm.clusterSpots();
		sm.updateGroups();
		assertArrayEquals(new int[]{1, 1, 2, 2, 3, 3}, sm.getGroupAssignments());
		sm.setBrightnessScores(new double[]{1, 2, 3, 4, 6, 5});
		sm.determineNucleatingSpots();
		assertArrayEquals(new int[]{2, 2, 1, 1, 1, 1}, sm.mergeGroups());
		// Neighbours within 3 x radius: the whole line overlaps fully.
		assertArrayEquals(new double[]{0, 1, 0}, sm.getMembershipMatrix()[2]);
		// The merged line is group 1, nucleated by spot 4 with brightness 6.
		assertArrayEquals(new int[]{-1, 4, 1}, sm.getNucleatingList());
		// A single group has nothing to merge with.
		sm = cluster(SpotMerger.importFromU16_2D_noimg(new int[][]{{1, 1}, {2, 1}}, 1), 1.5);
		sm.setBrightnessScores(new double[]{1, 2});
		assertArrayEquals(new int[]{1, 1}, sm.mergeGroups());
	}

	@Test
	void importAtTheEdge_leavesOutsidePixelsOut()
	{
		int[][] img = new int[3][3];
		for(int y = 0; y < 3; y++)
			for(int x = 0; x < 3; x++)
				img[y][x] = 3 * y + x + 1;
		// Centre spot, then one in each far corner: their boxes reach past every side.
		SpotMerger sm = SpotMerger.importFromU16_2D(img, new int[][]{{2, 2}, {1, 1}, {3, 3}}, 1);
		double[][][] avg = sm.getAverageSpot_double();
		// Only spots whose box holds this pixel count; the (1, 1) spot's box does not, so 1 and 5
		// are averaged.
		assertEquals((1 + 5) / 2.0, avg[0][0][1]);
		assertEquals((9 + 5) / 2.0, avg[2][2][1]);
		assertEquals(3.0, avg[0][2][1]);
		sm.scoreBrightness();
		// Corner spots average only their four pixels inside the image: (1 + 2 + 4 + 5) / 4 = 3.
		assertArrayEquals(new double[]{5, 3, 7}, sm.getBrightnessScores());
	}

	@Test
	void setHelpers()
	{
		TreeSet<Integer> a = new TreeSet<Integer>(Arrays.asList(1, 2));
		TreeSet<Integer> b = new TreeSet<Integer>(Arrays.asList(2, 3));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3)), SpotMerger.union(a, b));
		assertEquals(new TreeSet<Integer>(Arrays.asList(2)), SpotMerger.intersect(a, b));
	}

	@Test
	void testMethod_printsThatTheClassLoads()
	{
		assertEquals("Method Called!" + System.lineSeparator(), stderrOf(SpotMerger::testMethod));
	}
}
