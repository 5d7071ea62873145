/*
 * Assigns each canopy-tagged movie to the k-means center with the highest complex distance score
 * among the centers reachable through its canopies. setup loads the canopy centers and the current
 * k-means centers and drops any with five or fewer raters. It then links each canopy center to the
 * k-means centers that share at least T2 raters with it. map parses the "c1:...:id:data" value
 * written by CanopyDataMapper, scores each linked center once and writes the best center's id with
 * "id:data".
 */
package com.daldanix.kmeans.mapreduce.kmeansiter;

import com.daldanix.kmeans.mapreduce.ConfiguredKmeans;
import com.daldanix.kmeans.models.Movie;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class KmeansIterMapper extends Mapper<Text, Text, Text, Text> {
	/**
	 * Per instance, like the load flag below: in local mode every job runs in one JVM, where a
	 * static map would keep the centers of earlier passes and runs.
	 */
	private HashMap<Integer, ArrayList<Movie>> canopyKmeansCenters = new HashMap<Integer, ArrayList<Movie>>();
	private boolean hasLoadCenters = false;
	/**
	 * Pads a part index to five digits, e.g. 3 becomes "00003", giving the name part-r-00003.
	 */
	private NumberFormat nf = new DecimalFormat("00000");

	public void setup(Context context) throws IOException {
		if (hasLoadCenters) {
			return;
		}

		hasLoadCenters = true;

		List<Movie> canopyCenters = new ArrayList<Movie>();
		List<Movie> kmeansCenters = new ArrayList<Movie>();

		Configuration conf = context.getConfiguration();
		FileSystem fs = FileSystem.get(conf);

		String canopyPath = conf.get(ConfiguredKmeans.CANOPY_CENTERS_OUTPUT_KEY);
		canopyPath = canopyPath.endsWith("/") ? (canopyPath + "part-r-00000")
				: (canopyPath + "/part-r-00000");

		String kmeansPath = conf.get(ConfiguredKmeans.KMEANS_OUTPUT_KEY);
		kmeansPath = kmeansPath.endsWith("/") ? (kmeansPath + "part-r-")
				: (kmeansPath + "/part-r-");

		// Count of k-means part files; parts 0 through count minus one are each opened in turn.
		int kmeansPartCount = Integer.valueOf(conf.get(ConfiguredKmeans.KMEANS_OUTPUT_NUM_KEY));

		loadCanopyCenters(canopyPath, conf, fs, canopyCenters);
		for (int i = 0; i < kmeansPartCount; i++) {
			loadKmeansCenters(kmeansPath + nf.format(i), conf, fs, kmeansCenters);
		}

		// A k-means center can be listed under several canopy centers; map removes those repeats.
		for (Movie cMovie : canopyCenters) {
			for (Movie kMovie : kmeansCenters) {
				if (cMovie.getMatchCount(kMovie) >= ConfiguredKmeans.T2) {
					if (!canopyKmeansCenters.containsKey(cMovie.getMovieId())) {
						canopyKmeansCenters.put(cMovie.getMovieId(),
								new ArrayList<Movie>());
					}
					canopyKmeansCenters.get(cMovie.getMovieId())
							.add(kMovie);
				}
			}
		}
	}

	private void loadCanopyCenters(String input, Configuration conf,
			FileSystem fs, List<Movie> canopyCenters) throws IOException {
		Path path = new Path(input);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
		Text key = new Text();
		Text value = new Text();
		try {
			while (reader.next(key, value)) {
				Movie currentMovie = new Movie(Integer.valueOf(key.toString()),
						value.toString());
				// Keeps only centers rated by more than five users, so a center with exactly five
				// raters is left out of the links.
				if (currentMovie.getMap().size() > 5) {
					canopyCenters.add(currentMovie);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Same parsing and five-rater filter as loadCanopyCenters, adding to the k-means list instead.
	 */
	private void loadKmeansCenters(String input, Configuration conf,
			FileSystem fs, List<Movie> kmeansCenters) throws IOException {
		Path path = new Path(input);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
		Text key = new Text();
		Text value = new Text();
		try {
			while (reader.next(key, value)) {
				Movie currentMovie = new Movie(Integer.valueOf(key.toString()),
						value.toString());
				if (currentMovie.getMap().size() > 5) {
					kmeansCenters.add(currentMovie);
				}
			}
		} finally {
			reader.close();
		}
	}

	@Override
	public void map(Text key, Text value, Context context) throws IOException,
			InterruptedException {
		String[] splits = value.toString().split(":");
		// The last two fields are the movie id and its data, and every field before them is a
		// canopy id.
		int movieId = Integer.valueOf(splits[splits.length - 2]);
		String data = splits[splits.length - 1];
		Movie currentMovie = new Movie(movieId, data);
		
		// Holds the centers already scored. It relies on Movie.equals and hashCode, which compare
		// id and raw data.
		HashSet<Movie> hasCalcCenters = new HashSet<Movie>();
		// getComplexDistance is never negative, so any scored center replaces this -1 start value.
		double maxDst = -1;
		Movie maxMovie = null;
		for (int i = 0; i < splits.length - 2; i++) {
			Integer cId = Integer.valueOf(splits[i]);
			ArrayList<Movie> movies = canopyKmeansCenters.get(cId);
			if(movies != null) {
				for(Movie movie : movies) {
					if(hasCalcCenters.contains(movie)) {
						continue;
					}
					
					hasCalcCenters.add(movie);
					double dst = movie.getComplexDistance(currentMovie);
					// A strict comparison keeps the first center found when two scores tie.
					if(dst > maxDst) {
						maxDst = dst;
						maxMovie = movie;
					}
				}
			}
		}
		
		// Skips movies whose canopies have no linked k-means center, since nothing was scored for
		// them.
		if(maxDst > -1) {
			context.write(new Text(String.valueOf(maxMovie.getMovieId())),
					new Text(movieId + ":" + data));
		}
	}

}
