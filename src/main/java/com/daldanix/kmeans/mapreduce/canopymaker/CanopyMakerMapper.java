/*
 * Picks canopy centers greedily from one mapper's input. A movie becomes a new center, and is
 * written as its key with the value "id:data", only when it shares fewer than T1 raters with every
 * center kept so far. The list grows across map calls, so the centers chosen depend on input
 * order.
 */
package com.daldanix.kmeans.mapreduce.canopymaker;

import com.daldanix.kmeans.mapreduce.ConfiguredKmeans;
import com.daldanix.kmeans.models.Movie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class CanopyMakerMapper extends Mapper<Text, Text, Text, Text> {
	private List<Movie> canopyMovieCenters;

	public void setup(Context context) {
		// Starts each task with no centers, so the first movie seen always becomes a center.
		canopyMovieCenters = new ArrayList<Movie>();
	}

	@Override
	public void map(Text key, Text value, Context context) throws IOException,
			InterruptedException {

		int movieId = Integer.valueOf(key.toString());
		String data = value.toString();
		Movie currentMovie = new Movie(movieId, data);

		if (!isTooClose(canopyMovieCenters, currentMovie)) {
			canopyMovieCenters.add(currentMovie);
			context.write(key, new Text(key.toString() + ":" + data));
		}
	}

	/**
	 * True when one of the centers shares T1 or more raters with the movie; the reducer applies
	 * the same rule.
	 */
	static boolean isTooClose(List<Movie> centers, Movie movie) {
		for (Movie m : centers) {
			if (m.getMatchCount(movie) >= ConfiguredKmeans.T1) {
				return true;
			}
		}
		return false;
	}
}
