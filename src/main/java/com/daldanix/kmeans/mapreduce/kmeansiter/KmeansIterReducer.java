package com.daldanix.kmeans.mapreduce.kmeansiter;

import com.daldanix.kmeans.models.Movie;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Writes a cluster's new center under the old center's id: for each user who rated any member,
 * the mean of that user's ratings over the members, rounded to a whole number.
 */
public class KmeansIterReducer extends Reducer<Text, Text, Text, Text> {
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		// Value from KmeansIterMapper: movie id, then ratings, split on ':'.
		Map<Integer, Integer> sums = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (Text value : values) {
			String[] splits = value.toString().split(":");
			Movie movie = new Movie(Integer.valueOf(splits[0]), splits[1]);
			for (Map.Entry<Integer, Integer> entry : movie.getMap().entrySet()) {
				Integer userId = entry.getKey();
				Integer sum = sums.get(userId);
				sums.put(userId, sum == null ? entry.getValue() : sum + entry.getValue());
				Integer count = counts.get(userId);
				counts.put(userId, count == null ? 1 : count + 1);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Integer> entry : sums.entrySet()) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			long rating = Math.round((double) entry.getValue() / counts.get(entry.getKey()));
			sb.append(entry.getKey()).append(",").append(rating);
		}
		context.write(key, new Text(sb.toString()));
	}
}
