/*
 * Reduces each movie's values to one record keyed by the movie, joining them in the order the
 * framework delivers them.
 */
package com.daldanix.kmeans.mapreduce.dataprep;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Joins a movie's "userId,rating" values with ';', the form Movie reads: "1,5;2,3".
 */
public class DataPrepReducer extends Reducer<Text, Text, Text, Text> {
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		StringBuilder sb = new StringBuilder();
		for(Text value : values) {
			// Checking the builder's length puts ';' only between values, so a single value "1,5"
			// is written as is, with no trailing separator.
			if(sb.length() > 0) {
				sb.append(";");
			}
			sb.append(value.toString());
		}
		context.write(key, new Text(sb.toString()));
	}
}
