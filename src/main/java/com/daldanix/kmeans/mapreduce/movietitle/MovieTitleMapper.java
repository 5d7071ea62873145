/*
 * Maps each CSV line "id,field,title" to the id as key and everything after the second comma as
 * value, so a title that contains commas stays whole.
 */
package com.daldanix.kmeans.mapreduce.movietitle;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class MovieTitleMapper extends Mapper<LongWritable, Text, Text, Text> {
	/**
	 * Reused output objects, overwritten for each record.
	 */
	private Text writeKey = new Text();
	private Text writeValue = new Text();
	
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		
		int index = value.find(",");
		String movieId = Text.decode(value.getBytes(), 0, index);
		index = value.find(",", index + 1);
		// For "5,2003,Foo, Bar" (15 bytes, second comma at 6), this decodes 8 bytes from offset 7:
		// "Foo, Bar".
		String movieTitle = Text.decode(value.getBytes(), index + 1, value.getLength() - index - 1);
		writeKey.set(movieId);
		writeValue.set(movieTitle);
		context.write(writeKey, writeValue);
	}
}
