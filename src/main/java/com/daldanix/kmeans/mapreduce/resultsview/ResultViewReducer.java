package com.daldanix.kmeans.mapreduce.resultsview;

import com.daldanix.kmeans.mapreduce.ConfiguredKmeans;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Writes one text line per member movie of a cluster: the center's id and title as key, the
 * member's id and title as value.
 */
public class ResultViewReducer extends Reducer<Text, Text, Text, Text> {
	private HashMap<String, String> movieTitles = new HashMap<String, String>();

	public void setup(Context context) throws IOException {
		Configuration conf = context.getConfiguration();
		FileSystem fs = FileSystem.get(conf);
		// The titles job has one reduce task, so all titles sit in part-r-00000.
		String titlePath = conf.get(ConfiguredKmeans.MOVIE_TITLE_OUTPUT_KEY);
		titlePath = titlePath.endsWith("/") ? (titlePath + "part-r-00000")
				: (titlePath + "/part-r-00000");
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(titlePath), conf);
		Text key = new Text();
		Text value = new Text();
		try {
			while (reader.next(key, value)) {
				movieTitles.put(key.toString(), value.toString());
			}
		} finally {
			reader.close();
		}
	}

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		Text center = new Text(key.toString() + ":" + movieTitles.get(key.toString()));
		for (Text value : values) {
			// Value from KmeansIterMapper: movie id, then ratings, split on ':'.
			String movieId = value.toString().split(":")[0];
			context.write(center, new Text(movieId + ":" + movieTitles.get(movieId)));
		}
	}
}
