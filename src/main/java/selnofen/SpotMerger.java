package selnofen;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One-time-use class for combining FISH simple cells into complex cells.
 * 
 * Input is raw image and list of coordinates of maximum within each spot.
 * Coordinates are 1-based.
 */
public class SpotMerger
{
	/**
	 * These constants are the unsigned 16-bit and signed 31-bit maxima, held as doubles.
	 */
	public static final double MAX16 = 0xFFFF;
	public static final double MAX31 = 0x7FFFFFFF;
		
	private Point3[] coords;      // x/y/z
	private double[][][] img;     // 0-M, x/y/z
	private int search_radius;
	
	private double[][][][] spotAreas; // individual, related spot areas separated out of original image
	private double[][][] avg_spot;    // 2D/3D average of extracted spots
	private double[][][] std_spot;    // standard deviation of extracted spots
	private double[] dev_scores;      // devation scores for spots compared to average
	private double[] avg_bright;      // avarage brightness for spots
	
	private double bkg_thresh_avgspot; // uint16 threshold value to separate spot from background in average spot image
	private double avg_radius;         // radius of average spot
	private double cluster_radius;     // radius/distance within which one spot can be considered to be part of the same group
	
	private ArrayList<double[]> dist_mtx; // Distance matrix of spots in original image, with <n + 1> col. for row *n*
	
	private int[] spot_groups;             // Maps spot IDs to group IDs
	private ArrayList<LinkedList<Integer>> groups; // Maps group IDs to lists of spots in that group
	private double[][] memscores;          // Membership score for each spot against each group
	
	private int[] nucleating;               // List of nucleating spots (spot with highest membership score * avg brightness)
	
	/**
	 * Internal struct for keeping track of inter-group membership scores during clustering operation.
	 */
	private static class ComboStruct implements Comparable<ComboStruct>
	{
		/**
		 * i and j are row indices into the distance matrix, with i < j.
		 */
		public int i;
		public int j;
		public double jaccard;
		public Set<Integer> intersect;
		
		/**
		 * equals is reference identity, so this hash only has to agree for the same object, which
		 * it always does.
		 */
		public int hashCode()
		{
			return i ^ (j << 16);
		}
		
		public boolean equals(Object o)
		{
			if(this == o)
				return true;
			else
				return false;
		}
		
		/**
		 * Sorts in descending Jaccard order, so Collections.sort puts the strongest overlap first.
		 * Ties return 0 and the sort is stable, so equal scores keep their insertion order
		 * (ascending i, then j). A null argument sorts after this object.
		 */
		public int compareTo(ComboStruct o)
		{
			if(o == null)
				return -1;
			if(jaccard > o.jaccard)
				return -1;
			else if(jaccard < o.jaccard)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Two- or three-dimensional coordinate struct.
	 */
	private static class Point3
	{
		/**
		 * After the image imports these are 0-based. The _noimg factories store the table values
		 * unchanged.
		 */
		public int x;
		public int y;
		public int z;
		
		public Point3(int X, int Y, int Z)
		{
			x = X;
			y = Y;
			z = Z;
		}
	}
	
	/**
	 * Two- or three-dimensional rectangle struct.
	 */
	private static class Rec3D
	{
		/**
		 * Width, height and depth are max minus min, so a box around a single spot has size 0, not
		 * 1.
		 */
		public int width;
		public int height;
		public int depth;
		
		public int x;
		public int y;
		public int z;
		
		public Rec3D(int x, int y, int z, int w, int h, int d)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			width = w;
			height = h;
			depth = d;
		}
	}
	
	/**
	 * Struct for holding data after running cluster().
	 */
	private static class ClusterResults
	{
		private int[] group_assign;
		private double[][] member_scores;
		private ArrayList<LinkedList<Integer>> group_lists;
		
		/**
		 * Rebuilds the per-group lists from group_assign. The list size is the highest group id +
		 * 1. Index 0 stays empty because unassigned spots (id 0) are never added. Ids with no
		 * members keep an empty list. If group_assign is null, group_lists is left as it was.
		 */
		public void updateGroups()
		{
			// Create temporary group array list...
			if(group_assign == null)
				return;
			final int pcount = group_assign.length;
			int gcount = 0;
			for(int i = 0; i < pcount; i++)
				if(group_assign[i] > gcount)
					gcount = group_assign[i];
			gcount++;
			group_lists = new ArrayList<LinkedList<Integer>>(gcount);
			for(int g = 0; g < gcount; g++)
				group_lists.add(new LinkedList<Integer>());
			for(int s = 0; s < pcount; s++)
				if(group_assign[s] != 0)
					group_lists.get(group_assign[s]).add(s);
		}
	}
	
	private SpotMerger()
	{
		
	}
	
	/**
	 * Generate <SpotMerger> object from raw 2-dimensional image and center coordinates.
	 * @param img_raw Range (1, Integer.MAX_VALUE)
	 * @param raw_coord_table Range (1, x), (1, y), (value, 0)
	 * @param searchRadius Radius around center coordinates within which to search for spot boundaries. Range: (1,
	 * Integer.MAX_VALUE)
	 * @return <SpotMerger> object
	 */
	public static SpotMerger importFromU16_2D(int[][] img_raw, int[][] raw_coord_table, int searchRadius)
	{
		// This logging reads row 0 of each array, so non-null inputs must have at least one row.
		System.err.println("SpotMerger.importFromU16 || Input arguments --");
		System.err.print("\timg_raw: ");
		if(img_raw == null)
			System.err.print("<NULL>\n");
		else
		{
			final int y = img_raw.length;
			final int x = img_raw[0].length;
			System.err.print(y + " x " + x + " array\n");
		}
		System.err.print("\traw_coord_table: ");
		if(raw_coord_table == null)
			System.err.print("<NULL>\n");
		else
		{
			final int y = raw_coord_table.length;
			final int x = raw_coord_table[0].length;
			System.err.print(y + " x " + x + " array\n");
		}
		System.err.println("\tsearchRadius: " + searchRadius);
		// Initialize SpotMerger object...
		SpotMerger sm = new SpotMerger();
		sm.search_radius = searchRadius;
		// Populate coordinate data...
		final int spot_count = raw_coord_table.length;
		sm.coords = new Point3[spot_count];
		for(int i = 0; i < spot_count; i++)
			sm.coords[i] = new Point3(raw_coord_table[i][0] - 1, raw_coord_table[i][1] - 1, 0);
		// Populate image data...
		final int y = img_raw.length;
		final int x = img_raw[0].length;
		final int z = 1;
		// The internal image is indexed [x][y][z], while img_raw rows are y. That is why the
		// indices are swapped below.
		sm.img = new double[x][y][z];
		for(int r = 0; r < y; r++)
			for(int l = 0; l < x; l++)
				sm.img[l][r][0] = img_raw[r][l];
		// Run processing methods...
		sm.extractSpotSubimages();
		return sm;
	}
	
	/**
	 * Generate <SpotMerger> object from raw 3-dimensional image and center coordinates.
	 * @param img_raw Range (1, Integer.MAX_VALUE)
	 * @param raw_coord_table Range (1, x), (1, y), (1, z)
	 * @param searchRadius Range (1, Integer.MAX_VALUE)
	 * @return <SpotMerger> object
	 */
	public static SpotMerger importFromU16_3D(int[][][] img_raw, int[][] raw_coord_table, int searchRadius)
	{
		System.err.println("SpotMerger.importFromU16 || Input arguments --");
		System.err.print("\timg_raw: ");
		if(img_raw == null)
			System.err.print("<NULL>\n");
		else
		{
			final int y = img_raw.length;
			final int x = img_raw[0].length;
			final int z = img_raw[0][0].length;
			System.err.print(y + " x " + x + " x " + z + " array\n");
		}
		System.err.print("\traw_coord_table: ");
		if(raw_coord_table == null)
			System.err.print("<NULL>\n");
		else
		{
			final int y = raw_coord_table.length;
			final int x = raw_coord_table[0].length;
			System.err.print(y + " x " + x + " array\n");
		}
		System.err.println("\tsearchRadius: " + searchRadius);
		// Initialize SpotMerger object...
		SpotMerger sm = new SpotMerger();
		sm.search_radius = searchRadius;
		// Populate coordinate data...
		final int spot_count = raw_coord_table.length;
		sm.coords = new Point3[spot_count];
		for(int i = 0; i < spot_count; i++)
			sm.coords[i] = new Point3(raw_coord_table[i][0] - 1, raw_coord_table[i][1] - 1, raw_coord_table[i][2] - 1);
		// Populate image data...
		final int y = img_raw.length;
		final int x = img_raw[0].length;
		final int z = img_raw[0][0].length;
		sm.img = new double[x][y][z];
		for(int p = 0; p < z; p++)
			for(int r = 0; r < y; r++)
				for(int l = 0; l < x; l++)
					sm.img[l][r][p] = img_raw[r][l][p];
		// Run processing methods...
		sm.extractSpotSubimages();
		return sm;
	}
	
	/**
	 * Generate <SpotMerger> object from center coordinates, no image.
	 * Specifically for testing generateDistMatrix. Prob. not much other use.
	 * @param raw_coord_table Range (raw_coord_table[0] - 1, M), (raw_coord_table[1] - 1, N), (raw_coord_table[2] - 1,
	 * P)
	 * @param searchRadius Range (1, Integer.MAX_VALUE)
	 * @return <SpotMerger> object.
	 */
	public static SpotMerger importFromU16_2D_noimg(int[][] raw_coord_table, int searchRadius)
	{
		final int scount = raw_coord_table.length;
		SpotMerger sm = new SpotMerger();
		sm.coords = new Point3[scount];
		sm.search_radius = searchRadius;
		for(int s = 0; s < scount; s++)
			sm.coords[s] = new Point3(raw_coord_table[s][0], raw_coord_table[s][1], 0);
		return sm;
	}
	
	/**
	 * Generate 3D <SpotMerger> object from center coordinates, no image.
	 * Specifically for testing generateDistMatrix. Prob. not much other use.
	 * @param raw_coord_table Range (raw_coord_table[0] - 1, M), (raw_coord_table[1] - 1, N), (raw_coord_table[2] - 1,
	 * P)
	 * @param searchRadius Range (1, Integer.MAX_VALUE)
	 * @return <SpotMerger> object.
	 */
	public static SpotMerger importFromU16_3D_noimg(int[][] raw_coord_table, int searchRadius)
	{
		final int scount = raw_coord_table.length;
		SpotMerger sm = new SpotMerger();
		sm.coords = new Point3[scount];
		sm.search_radius = searchRadius;
		for(int s = 0; s < scount; s++)
			sm.coords[s] = new Point3(raw_coord_table[s][0], raw_coord_table[s][1], raw_coord_table[s][2]);
		return sm;
	}
	
	public static void testMethod()
	{
		System.err.println("Method Called!");
	}
	
	/**
	 * From the complete image and the full list of spot coords, extract 2D or 3D subimages for each spot, then create
	 * an average one.
	 */
	private void extractSpotSubimages()
	{
		// Calculate the average size of a complete spot...
		final int dia = (search_radius << 1) + 1;
		// Extract each spot...
		final int X = img.length;
		final int Y = img[0].length;
		final int Z = img[0][0].length;
		final int scount = coords.length;
		// Counts how many spots contributed a real pixel at each offset. Offsets outside the image
		// do not count.
		int[][][] avg_inc = new int[dia][dia][dia];
		avg_spot = new double[dia][dia][dia];
		std_spot = new double[dia][dia][dia];
		spotAreas = new double[scount][dia][dia][dia];
		for(int s = 0; s < scount; s++)
		{
			// Grab spot context...
			Point3 ctr = coords[s];
			// In 2D, Z is 1 and z0 is -search_radius, so only plane z == search_radius holds image
			// data. Every other plane is -1.
			final int x0 = ctr.x - search_radius;
			final int y0 = ctr.y - search_radius;
			final int z0 = ctr.z - search_radius;
			// Sample points within (2 * search_radius + 1)^2 square...
			for(int z = 0; z < dia; z++)
			{
				int zz = z0 + z;
				if(zz < 0 || zz >= Z)
				{
					// Out of bounds, set this whole plane to -1 and continue...
					for(int y = 0; y < dia; y++)
						for(int x = 0; x < dia; x++)
							spotAreas[s][x][y][z] = -1;
					continue;
				}
				for(int y = 0; y < dia; y++)
				{
					int yy = y0 + y;
					if(yy < 0 || yy >= Y)
					{
						// Out of bounds again, set this line to -1 and continue...
						for(int x = 0; x < dia; x++)
							spotAreas[s][x][y][z] = -1;
						continue;
					}
					for(int x = 0; x < dia; x++)
					{
						int xx = x0 + x;
						if(xx < 0 || xx >= X)
						{
							// Out of bounds, point -1, continue...
							spotAreas[s][x][y][z] = -1;
							continue;
						}
						double val = img[xx][yy][zz];
						spotAreas[s][x][y][z] = val;
						avg_inc[x][y][z]++;
						avg_spot[x][y][z] += val;
					}
				}
			}
		}
		// Divide all entries in avg_spot by avg_inc, then obtain dev. for std_spot...
		for(int z = 0; z < dia; z++)
			for(int y = 0; y < dia; y++)
				for(int x = 0; x < dia; x++)
				{
					double n = avg_inc[x][y][z];
					// With 0 or 1 contributions, avg_spot keeps the raw sum (0 or that single
					// value) and std_spot stays 0.
					if(n <= 1)
						continue;
					avg_spot[x][y][z] /= n; // Mean value for this location
					// This is the sample standard deviation with an n - 1 divisor. For example,
					// values 10 and 14 give mean 12 and sd sqrt((4 + 4) / 1) = 2.83.
					n--; // For std. dev. calculations...
					double sum = 0;
					for(int s = 0; s < scount; s++)
					{
						double val = spotAreas[s][x][y][z];
						if(val < 0)
							continue;
						val -= avg_spot[x][y][z];
						val *= val;
						val /= n;
						sum += val;
					}
					std_spot[x][y][z] = Math.sqrt(sum);
				}
	}
	
	/**
	 * Does what it says on the stupid tin.
	 * @return Index mapping is retval[y][x][z].
	 */
	public int[][][] getAverageSpot_u16()
	{
		final int X = avg_spot.length;
		final int Y = avg_spot[0].length;
		final int Z = avg_spot[0][0].length;
		// Output is transposed to [y][x][z] and rounded to the nearest integer.
		int[][][] out = new int[Y][X][Z];
		for(int z = 0; z < Z; z++)
			for(int y = 0; y < Y; y++)
				for(int x = 0; x < X; x++)
					out[y][x][z] = (int)Math.round(avg_spot[x][y][z]);
		return out;
	}
	
	/**
	 * Does what it says on the stupid tin.
	 * @return Index mapping is retval[_y_][_x_][_z_].
	 */
	public double[][][] getAverageSpot_double()
	{
		final int X = avg_spot.length;
		final int Y = avg_spot[0].length;
		final int Z = avg_spot[0][0].length;
		double[][][] out = new double[Y][X][Z];
		for(int z = 0; z < Z; z++)
			for(int y = 0; y < Y; y++)
				for(int x = 0; x < X; x++)
					out[y][x][z] = avg_spot[x][y][z];
		return out;
	}
	
	public void setBackgroundThreshold_AvgSpot(int u16)
	{
		bkg_thresh_avgspot = u16;
	}
	
	public void setMergeRadius(double val)
	{
		cluster_radius = val;
	}
	
	/**
	 * Set average spot image explicitly (in case user wants to reuse old value).
	 * @param s_img Iterator for x and y, such that s_img[_x_][_y_] corresponds to avg_spot[_x_][_y_][0].
	 */
	public void setAverageSpot_2D(double[][] s_img)
	{
		final int X = s_img.length;
		final int Y = s_img[0].length;
		// Depth 1 makes calculateAverageSpotRadius read plane 0.
		avg_spot = new double[X][Y][1];
		for(int x = 0; x < X; x++)
			for(int y = 0; y < Y; y++)
				avg_spot[x][y][0] = s_img[x][y];
	}
	
	/**
	 * Same as 2D version, except ordering is different. Use <getAverageSpot_u16> or <getAverageSpot_double>
	 * to create arrays easily indexable by [_y_][_x_][_z_].
	 * @param s_img Iterator for x and y, such that s_img[_x_][_y_][_z_] corresponds to avg_spot[_x_][_y_][_z_].
	 */
	public void setAverageSpot_3D(double[][][] s_img)
	{
		// Stores the caller's array itself, so later changes to either one are shared.
		avg_spot = s_img;
	}
	
	/**
	 * Estimate the average spot radius using linear search (up, down, left, right) from the center of the
	 * average spot until values fall below the background threshold.
	 */
	public double calculateAverageSpotRadius()
	{
		// Each of the four directions counts consecutive steps from the center whose value is at
		// or above the threshold. The center itself counts in all four. For example, if the center
		// and two neighbors pass in every direction, each count is 3 and the radius is 3.
		int i = 0;
		final int ctr = search_radius;
		double[] cts = new double[4];
		// One bit per direction: 1 is up, 2 is down, 4 is left, 8 is right. A set bit stops that
		// direction's count.
		int stahp = 0b0;
		int z = 0;
		final int Z = avg_spot[0][0].length;
		// For a full 3D cube the middle plane is Z / 2 = search_radius. That is the plane that
		// holds data in 2D imports too.
		if(Z > 1)
			z = Z / 2;
		do
		{
			// Up
			if((stahp & 0b1) == 0)
			{
				// "Up" and "down" move along the first index, which is x.
				if(avg_spot[ctr-i][ctr][z] < bkg_thresh_avgspot)
					stahp |= 0b1;
				else
					cts[0]++;
			}
			// Down
			if((stahp & 0b10) == 0)
			{
				if(avg_spot[ctr+i][ctr][z] < bkg_thresh_avgspot)
					stahp |= 0b10;
				else
					cts[1]++;
			}
			// Left
			if((stahp & 0b100) == 0)
			{
				if(avg_spot[ctr][ctr-i][z] < bkg_thresh_avgspot)
					stahp |= 0b100;
				else
					cts[2]++;
			}
			// Right
			if((stahp & 0b1000) == 0)
			{
				if(avg_spot[ctr][ctr+i][z] < bkg_thresh_avgspot)
					stahp |= 0b1000;
				else
					cts[3]++;
			}
			if(stahp >= 0b1111)
				break;
			i++;
		} while(i <= search_radius);
		// Average the results...
		double sum = 0;
		for(int j = 0; j < 4; j++)
			sum += cts[j];
		avg_radius = sum / 4;
		System.err.println("Average Radius: " + avg_radius);
		// Override cluster_radius...
		cluster_radius = avg_radius;
		// Done!
		return avg_radius;
	}
	
	/**
	 * Check individual spots for deviation from avg_spot, store scores.
	 * The scores are rough number of standard deviations a pixel differs from the complex spot on average over the
	 * whole spot. Array index mapping is spot index from original coordinate table.
	 */
	public void scoreDeviation()
	{
		final int spotcount = coords.length;
		dev_scores = new double[spotcount];
		final int dia = (search_radius << 1) + 1;
		for(int s = 0; s < spotcount; s++)
		{
			double sum = 0;
			int ct = 0;
			for(int z = 0; z < dia; z++)
				for(int y = 0; y < dia; y++)
					for(int x = 0; x < dia; x++)
					{
						double val = spotAreas[s][x][y][z];
						if(val < 0)
							continue;
						double diff = Math.abs(avg_spot[x][y][z] - val);
						// Offsets with zero deviation contribute 0 rather than dividing by zero.
						double sdcount = std_spot[x][y][z] == 0 ? 0 : diff / std_spot[x][y][z];
						sum += sdcount;
						ct++;
					}
			// If no voxel of the spot is in the image, ct is 0 and the score is NaN.
			dev_scores[s] = sum / ct;
		}
	}
	
	/**
	 * Check individual spots for brightness. Used to rank spots by intensity in the complex object.
	 * Score is average intensity in bounds of the spot. Larger = brighter.
	 * Array indexed by spot ID from original coordinate table.
	 */
	public void scoreBrightness()
	{
		final int spotcount = coords.length;
		avg_bright = new double[spotcount];
		final int dia = (search_radius << 1) + 1;
		for(int s = 0; s < spotcount; s++)
		{
			double sum = 0;
			int ct = 0;
			for(int z = 0; z < dia; z++)
				for(int y = 0; y < dia; y++)
					for(int x = 0; x < dia; x++)
					{
						double val = spotAreas[s][x][y][z];
						if(val < 0)
							continue;
						sum += val;
						ct++;
					}
			// This is the mean over in-image voxels only. It is NaN when ct is 0.
			avg_bright[s] = sum / ct;
		}
	}
	
	/**
	 * Using coordinates stored in this object, compute distance between all pairs. Store as lower triangular
	 * matrix, row *i* holding distances to earlier spots.
	 * Also print XY values to a debug file.
	 */
	public void generateDistMatrix()
	{
		final String debug_path = "D:\\usr\\labuser\\labdat\\imgproc\\dist2d.txt";
		BufferedWriter bw = null;
		try
		{
			// If the debug file cannot be opened, bw stays null and the distances are still
			// computed, just not written.
			bw = new BufferedWriter(new FileWriter(debug_path));
		} catch(Exception x) {x.printStackTrace();}
		final int spotcount = coords.length;
		dist_mtx = new ArrayList<double[]>(spotcount);
		List<Double> dists3 = new ArrayList<Double>(spotcount + 1 * spotcount >>> 1);
		List<Double> dists2 = new ArrayList<Double>(spotcount + 1 * spotcount >>> 1);
		for(int i = 0; i < spotcount; i++)
		{
			// Row i has i + 1 entries. Entries j < i hold distances to earlier spots, and entry i
			// stays 0 as the self distance.
			double[] arr = new double[i+1];
			dist_mtx.add(arr);
			if(i != 0)
				for(int j = 0; j < spotcount && j < i; j++) // Dist. from point to self is 0, not including that
				{
					int xdist = Math.abs(coords[i].x - coords[j].x);
					int ydist = Math.abs(coords[i].y - coords[j].y);
					int zdist = Math.abs(coords[i].z - coords[j].z);
					// The squares are int products before widening, so per-axis coordinate
					// differences must stay below 46341.
					double asq = xdist * xdist;
					double bsq = ydist * ydist;
					double csq = zdist * zdist;
					arr[j] = Math.sqrt(asq + bsq + csq);
					double dist2 = Math.sqrt(asq + bsq); // pythagorean theorem to save some code
					if(bw != null)
						try
						{
							// Writes one XY distance per line, in pair order (i ascending, then j
							// < i).
							bw.write(dist2 + "\n");
						} catch(Exception x) {x.printStackTrace();}
					dists3.add(arr[j]);
					dists2.add(dist2);
				}
		}
		if(bw != null)
			try
			{
				bw.close();
			} catch(Exception x) {x.printStackTrace();}
		// Do comparison stuff...
		Collections.sort(dists2);
		int ct = dists2.size();
		double sum = 0;
		for(Double d : dists2)
			sum += d;
		// With fewer than two spots there are no pairs, ct is 0, and the mean is NaN.
		double mean2 = sum / ct;
		System.err.println("XY Mean Distance: " + mean2);
		// For an even count this takes the upper middle value. For example, 4 distances give index
		// 2.
		System.err.println("XY Median Distance: " + (ct == 0 ? Double.NaN : dists2.get(ct/2)));
		Collections.sort(dists3);
		ct = dists3.size();
		sum = 0;
		for(Double d : dists3)
			sum += d;
		double mean3 = sum / ct;
		System.err.println("XYZ Mean Distance: " + mean3);
		System.err.println("XYZ Median Distance: " + (ct == 0 ? Double.NaN : dists3.get(ct/2)));
	}
	
	/**
	 * Get the union of the two sets.
	 */
	public static Set<Integer> union(Collection<Integer> set1, Collection<Integer> set2)
	{
		// Both sets use TreeSet, so duplicates collapse and iteration is in ascending order.
		Set<Integer> u = new TreeSet<Integer>();
		for(Integer i : set1)
			u.add(i);
		for(Integer i : set2)
			u.add(i);
		return u;
	}
	
	/**
	 * Get the intersection of the two sets.
	 * @param set1
	 * @param set2
	 * @return Set of values common to both sets.
	 */
	public static Set<Integer> intersect(Collection<Integer> set1, Collection<Integer> set2)
	{
		Set<Integer> n = new TreeSet<Integer>();
		for(Integer i : set1)
			if(set2.contains(i))
				n.add(i);
		return n;
	}
	
	/**
	 * Choose groups and assign each point to one.
	 * 1. For each spot in distmtx, identify other spots within the specified clustering distance.
	 * 2. Score overlap of neighbor sets (Jaccard index) for each pair of spots.
	 * 3. Assign groups from the highest scoring overlaps down.
	 * @return <ClusterResults> struct containing group assignments and lists of member spots for each group.
	 */
	private static ClusterResults cluster(ArrayList<double[]> distmtx, double dthresh)
	{
		if(distmtx == null)
			return null;
		final int pcount = distmtx.size();
		ClusterResults res = new ClusterResults();
		res.group_assign = new int[pcount];
		// Step 1: Find points within the clustering distance...
		ArrayList<Set<Integer>> hits = new ArrayList<Set<Integer>>(pcount);
		for(int i = 0; i < pcount; i++) // Allocate a set for each point
			hits.add(new TreeSet<Integer>());
		for(int i = 0; i < pcount; i++) // For each point...
		{
			double[] dists = distmtx.get(i);
			// Row i must have at least i entries so that the loop below can read indices 0..i-1.
			if(dists == null || dists.length < i)
				continue;
			// Each point is in its own neighbor set. Neighbor sets are symmetric.
			hits.get(i).add(i); // Add root
			for(int j = 0; j < i; j++) // Add/check points to left (earlier elts)
			{
				if(dists[j] == Double.NaN)
					continue;
				if(dists[j] <= dthresh)           // If point is withing threshold,
				{
					Set<Integer> set = hits.get(i); // add to left and right sets
					set.add(j);
					set = hits.get(j);
					set.add(i);
				}
			}
		}
		// Step 2: Check for overlap and assign score...
			// (This is actually just the Jaccard index...)
		double[][] jaccard_vals = new double[pcount][pcount]; // Default values will be 0
		// Cheating a bit here for the next part...
		LinkedList<ComboStruct> combos = new LinkedList<ComboStruct>();
		for(int i = 0; i < pcount; i++)
		{
			Set<Integer> iset = hits.get(i);
			if(iset.size() < 2) // One spot by itself, ignore
				continue;
			for(int j = i + 1; j < pcount; j++)
			{
				Set<Integer> jset = hits.get(j);
				if(jset.isEmpty())
					continue;
				Set<Integer> isect = intersect(iset, jset);
				if(isect.isEmpty())
					continue;
				Set<Integer> union = union(iset, jset);
				// For example, {0,1,2} and {1,2,3} share 2 of 4 members, giving 0.5.
				double jaccard = (double)isect.size() / union.size();
				// Set scores for both directions of both these spots...
				jaccard_vals[i][j] = jaccard;
				jaccard_vals[j][i] = jaccard;
				// Make a ComboStruct to help with clustering...
				ComboStruct combo = new ComboStruct();
				combo.i = i;
				combo.j = j;
				combo.jaccard = jaccard;
				combo.intersect = isect;
				combos.add(combo);
			}
		}
		// Step 3: Choose groups...
		Collections.sort(combos); // Highest score first
		// Group ids start at 1. Id 0 means unassigned throughout.
		int groupid = 1;
		for(ComboStruct combo : combos)
			{
				Set<Integer> isect = combo.intersect;
				// Check the intersection for group membership... We'll group by it if enough of the spots are in the same
				// group already...
				int ungrouped = 0;
				int bestgroup = 0;
				int bestcount = 0;
				for(Integer s : isect)
					if(res.group_assign[s] == 0)
						ungrouped++;
					else if(bestgroup > 0)
						if(res.group_assign[s] == bestgroup)
							bestcount++;
						else // Spots in different groups...
						{
							// Once two different groups are seen, bestgroup stays -1 for the rest
							// of the scan, because neither later branch matches.
							bestgroup = -1;
							bestcount = 0;
						}
					else if(bestgroup == 0)
					{
						bestgroup = res.group_assign[s];
						bestcount++;
					}
				// A combo whose intersection is already fully assigned changes nothing. Spots that
				// already have a group are never moved in this step.
				if(ungrouped > 0) // Membership to reassign...
				{
					// The quarter uses integer division. For example, an intersection of 7 needs
					// only 1 member already in bestgroup.
					if(bestgroup > 0 && bestcount >= isect.size() / 4) // A quarter of the intersection (or more) is in the
					{
						// same group and there are new members...
						for(Integer s : isect)
							if(res.group_assign[s] == 0)
								res.group_assign[s] = bestgroup;
					}
					else
					{
						for(Integer s : isect)       // Most of them are unassigned or in different groups...
							if(res.group_assign[s] == 0)
								res.group_assign[s] = groupid;
						// Only the previously unassigned members receive the new id.
						groupid++;
					}
				}
			}
		// Step 4: Determine remaining members and compute scores...
		res.updateGroups();
		// Scoring uses the group lists from before reassignment. Reassignment moves each spot to
		// its best group scoring at least 0.5, or to 0 if none does. Lists are then rebuilt, and
		// that can leave empty groups.
		res.member_scores = generateMembershipMatrix(res.group_assign, jaccard_vals, res.group_lists, true);
		res.updateGroups();
		return res;
	}
	
	/**
	 * Generate membership score for each spot and group.
	 * The average overlap score for each spot is calculated for each group, using the stored Jaccard values.
	 * @param reassign If true, reassign each spot to the group it overlaps most strongly with.
	 * @return Matrix retval[s][g] = overlap for spot *s* and group *g*.
	 */
	private static double[][] generateMembershipMatrix(int[] group_assign, double[][] jaccard_vals,
			ArrayList<LinkedList<Integer>> groups, boolean reassign)
	{
		final int pcount = group_assign.length;
		final int gcount = groups.size();
		double[][] mscores = new double[pcount][gcount];
		double thresh = 0.5;
		for(int s = 0; s < pcount; s++)
		{
			// Spots are scored against every group, not only their own.
			for(int g = 1; g < gcount; g++) // Group 0 is unassigned, leave that at 0
			{
				// Check membership agains group g...
				LinkedList<Integer> members = groups.get(g);
				double sum = 0;
				double ct = 0;
				for(Integer m : members)
				{
					if(s == m)
						continue; // (Don't need to compare with self)
					// The score is the mean Jaccard of s against the group's other members. A
					// group containing only s scores 0.
					sum += jaccard_vals[s][m];
					ct++;
				}
				if(ct != 0)
					mscores[s][g] = sum / ct;
				else
					mscores[s][g] = 0.0;
			}
			// Reassign to the highest scoring group at or above threshold (0 if none)
			if(reassign)
			{
				double max = 0;
				int maxg = 0;
				// Column 0 is always 0 and so never passes the threshold. Strict > keeps the lower
				// group id on ties.
				for(int g = 0; g < gcount; g++)
					if(mscores[s][g] < thresh) 
						continue;
					else if(mscores[s][g] > max)
					{
						max = mscores[s][g];
						maxg = g;
					}
				group_assign[s] = maxg;
			}
		}
		// Done?
		return mscores;
	}
	
	/**
	 * These are the same neighbor and Jaccard steps as in cluster, without choosing groups. Null
	 * rows are skipped. Other rows are read up to index i - 1 without a length check.
	 */
	private static double[][] generateJaccardMatrix(ArrayList<double[]> distmtx, double dthresh)
	{
		if(distmtx == null)
			return null;
		final int pcount = distmtx.size();
		// Step 1: Find points within the clustering distance...
		ArrayList<Set<Integer>> hits = new ArrayList<Set<Integer>>(pcount);
		for(int i = 0; i < pcount; i++) // Allocate a set for each point
			hits.add(new TreeSet<Integer>());
		for(int i = 0; i < pcount; i++) // For each point...
		{
			double[] dists = distmtx.get(i);
			if(dists == null)
				continue;
			hits.get(i).add(i); // Add root
			for(int j = 0; j < i; j++) // Add/check points to left (earlier elts)
			{
				if(dists[j] <= dthresh)           // If point is withing threshold,
				{
					Set<Integer> set = hits.get(i); // add to left and right sets
					set.add(j);
					set = hits.get(j);
					set.add(i);
				}
			}
		}
		// Step 2: Check for overlap and assign score...
			// (This is actually just the Jaccard index...)
		double[][] jaccard_vals = new double[pcount][pcount]; // Default values will be 0
		for(int i = 0; i < pcount; i++)
		{
			Set<Integer> iset = hits.get(i);
			if(iset.size() < 2) // One spot by itself, ignore
				continue;
			for(int j = i + 1; j < pcount; j++)
			{
				Set<Integer> jset = hits.get(j);
				if(jset.isEmpty())
					continue;
				Set<Integer> isect = intersect(iset, jset);
				if(isect.isEmpty())
					continue;
				Set<Integer> union = union(iset, jset);
				double jaccard = (double)isect.size() / union.size();
				// Set scores for both directions of both these spots...
				jaccard_vals[i][j] = jaccard;
				jaccard_vals[j][i] = jaccard;
			}
		}
		return jaccard_vals;
	}
	
	/**
	 * Public facade for private cluster() method.
	 */
	public void clusterSpots()
	{
		// Requires generateDistMatrix to have run. The merge radius comes from setMergeRadius or
		// calculateAverageSpotRadius.
		ClusterResults res = cluster(dist_mtx, cluster_radius);
		spot_groups = res.group_assign;
		groups = res.group_lists;
		memscores = res.member_scores;
	}
	
	public int[] getGroupAssignments()
	{
		return spot_groups;
	}
	
	public double[][] getMembershipMatrix()
	{
		return memscores;
	}
	
	/**
	 * Same rebuild as ClusterResults.updateGroups, but over spot_groups.
	 */
	public void updateGroups()
	{
		// Create temporary group array list...
		final int spotcount = coords.length;
		int gcount = 0;
		for(int i = 0; i < spotcount; i++)
			if(spot_groups[i] > gcount)
				gcount = spot_groups[i];
		gcount++;
		groups = new ArrayList<LinkedList<Integer>>(gcount);
		for(int g = 0; g < gcount; g++)
			groups.add(new LinkedList<Integer>());
		for(int s = 0; s < spotcount; s++)
			if(spot_groups[s] != 0)
				groups.get(spot_groups[s]).add(s);
	}
	
	/**
	 * Choose nucleating spots for each cluster by choosing the spot in each cluster with the highest final membership
	 * score and its intensity value.
	 * Call after updateGroups().
	 */
	public void determineNucleatingSpots()
	{
		// Requires avg_bright (from scoreBrightness) and a memscores with at least groups.size()
		// columns.
		if(groups == null || groups.isEmpty())
			return;
		final int gcount = groups.size();
		nucleating = new int[gcount];
		for(int g = 0; g < gcount; g++)
		{
			LinkedList<Integer> members = groups.get(g);
			double bestscore = 0;
			// Group 0 has no members and stays -1, as does any group whose members all score 0.
			int bestspot = -1;
			for(Integer m : members)
			{
				double nscore = avg_bright[m] * memscores[m][g];
				if(nscore > bestscore)
				{
					bestscore = nscore;
					bestspot = m;
				}
			}
			nucleating[g] = bestspot;
		}
	}
	
	/**
	 * For debugging.
	 */
	public double[] getDevScores()
	{
		return Arrays.copyOf(dev_scores, dev_scores.length);
	}
	
	public void setDevScores(double[] scores)
	{
		dev_scores = scores;
	}
	
	public double[] getBrightnessScores()
	{
		return Arrays.copyOf(avg_bright, avg_bright.length);
	}
	
	public void setBrightnessScores(double[] scores)
	{
		avg_bright = scores;
	}
	
	public int[] getNucleatingList()
	{
		return Arrays.copyOf(nucleating, nucleating.length);
	}
	
	/**
	 * Calculate bounding rectangle for each cluster. Index matches group index.
	 * (It is possible that the spots cannot be organized into clusters.)
	 */
	private Rec3D[] groupRectangles()
	{
		final int gcount = groups.size();
		Rec3D[] grec = new Rec3D[gcount];
		// Index 0 (unassigned) and empty groups are left null.
		for(int g = 1; g < gcount; g++)
		{
			LinkedList<Integer> members = groups.get(g);
			if(members == null || members.isEmpty())
				continue;
			// Construct rectangle...
			int xmin = -1;
			int xmax = -1;
			int ymin = -1;
			int ymax = -1;
			int zmin = -1;
			int zmax = -1;
			for(Integer m : members)
			{
				Point3 p = coords[m];
				if(xmin == -1 || p.x < xmin)
					xmin = p.x;
				if(xmax == -1 || p.x > xmax)
					xmax = p.x;
				if(ymin == -1 || p.y < ymin)
					ymin = p.y;
				if(ymax == -1 || p.y > ymax)
					ymax = p.y;
				if(zmin == -1 || p.z < zmin)
					zmin = p.z;
				if(zmax == -1 || p.z > zmax)
					zmax = p.z;
			}
			int w = xmax - xmin;
			int h = ymax - ymin;
			int d = zmax - zmin;
			grec[g] = new Rec3D(xmin, ymin, zmin, w, h, d);
		}
		return grec;
	}
	
	/**
	 * In the very low stringency version, chunk groups together into bigger groups if it looks like they belong
	 * together.
	 * -- Notes --
	 * Create a distance matrix like in clustering step.
	 * The distance matrix is group rectangle center-to-center 3D distance, thresholded at .05 * median distance.
	 * Could be problems with sparsely populated long sides.
	 * @return Modified group_assign array.
	 */
	public int[] mergeGroups()
	{
		final int gcount = groups.size();
		// Generate matrix...
		Rec3D[] grec = groupRectangles();
		List<Double> alldists = new LinkedList<Double>();
		ArrayList<double[]> gdmtx = new ArrayList<double[]>(gcount);
		// Group 0 gets a NaN row and column. NaN <= threshold is always false, so it never becomes
		// anyone's neighbor and its spots stay unassigned.
		gdmtx.add(new double[]{Double.NaN}); // Row zero does not exist...
		for(int g = 1; g < gcount; g++)
		{
			Rec3D gr = grec[g];
			if(gr == null)
			{
				gdmtx.add(new double[]{Double.NaN});
				continue;
			}
			// Center...
			int gx = gr.width / 2 + gr.x;
			int gy = gr.height / 2 + gr.y;
			int gz = gr.depth / 2 + gr.z;
			double[] dists = new double[g];
			gdmtx.add(dists);
			dists[0] = Double.NaN;
			for(int j = 1; j < g; j++)
			{
				gr = grec[j];
				if(gr == null)
				{
					dists[j] = Double.NaN;
					continue;
				}
				int ox = gr.width / 2 + gr.x;
				int oy = gr.height / 2 + gr.y;
				int oz = gr.depth / 2 + gr.z;
				int xdist = Math.abs(gx - ox);
				int ydist = Math.abs(gy - oy);
				int zdist = Math.abs(gz - oz);
				double asq = xdist * xdist;
				double bsq = ydist * ydist;
				double csq = zdist * zdist;
				dists[j] = Math.sqrt(asq + bsq + csq);
				alldists.add(dists[j]);
			}
		}
		// Calculate median of all distances, use as the threshold...
		// Threshold ~ 1/20 median, for now...
		Collections.sort(alldists);
		double median = alldists.isEmpty() ? Double.NaN : alldists.get(alldists.size() / 2);
		// For example, a median of 200 gives a threshold of 10. With no distances the threshold is
		// NaN, no pairs qualify, and every group stays unmerged.
		double distthresh = median / 20;
		System.err.println("SpotMerger.mergeGroups || Median group distance: " + median);
		System.err.println("SpotMerger.mergeGroups || Chosen group distance: " + distthresh);
		// Group up these values...
		ClusterResults res = cluster(gdmtx, distthresh);
		// Modify gmap to combine the appropriate groups...
		int[] gmap = new int[gcount];
		ArrayList<LinkedList<Integer>> groupgroups = res.group_lists;
		int i = 1;
		// Each index m in groupgroups is an old group id. Every merged cluster gets a new
		// sequential id starting at 1.
		for(LinkedList<Integer> l : groupgroups)
			if(l == null || l.isEmpty())
				continue;
			else
			{
				System.err.print("Group group " + i + ": ");
				for(Integer m : l)
				{
					System.err.print(m + " ");
					gmap[m] = i;
				}
				i++;
				System.err.println();
			}
		// Groups not merged with any other get the following ids, so each old group still maps to
		// a unique new id.
		for(int j = 1; j < gmap.length; j++)
			if(gmap[j] == 0)
				gmap[j] = i++;
		// Update spot assignments with group membership and create membership scores...
		for(int s = 0; s < spot_groups.length; s++)
			if(spot_groups[s] != 0)
				spot_groups[s] = gmap[spot_groups[s]];
		updateGroups();
		// To recalculate membership scores, use this big distance matrix
		// with a Jaccard neighbor distance of 3 * avg_radius (sphere/circle with triple radius)... 
		double[][] jmtx = generateJaccardMatrix(dist_mtx, avg_radius * 3);
		// reassign is false here, so the merged assignments are kept exactly as mapped.
		memscores = generateMembershipMatrix(spot_groups, jmtx, groups, false);
		// Recalculate nucleating spots...
		determineNucleatingSpots();
		return spot_groups;
	}
}
