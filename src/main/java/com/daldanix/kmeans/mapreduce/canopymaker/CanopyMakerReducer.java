package com.daldanix.kmeans.mapreduce.canopymaker;

import com.daldanix.kmeans.models.Movie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Applies the mapper's rule across the candidates of every split: a candidate is kept unless a
 * center already kept shares T1 or more raters with it. Kept centers are written as movie id and
 * ratings, without the "id:" prefix the mapper adds.
 */
public class CanopyMakerReducer extends Reducer<Text, Text, Text, Text> {
	private List<Movie> canopyMovieCenters;

	public void setup(Context context) {
		canopyMovieCenters = new ArrayList<Movie>();
	}

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		for (Text value : values) {
			String[] splits = value.toString().split(":");
			Movie currentMovie = new Movie(Integer.valueOf(splits[0]), splits[1]);

			if (!CanopyMakerMapper.isTooClose(canopyMovieCenters, currentMovie)) {
				canopyMovieCenters.add(currentMovie);
				context.write(key, new Text(currentMovie.getData()));
			}
		}
	}
}
