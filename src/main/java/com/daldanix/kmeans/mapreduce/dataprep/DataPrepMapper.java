/*
 * Turns per-movie rating files into records keyed by movie id with the value "user,rating". The id
 * comes from the input file's name. Header lines ending in ":" are skipped, and lines without
 * exactly three comma fields are dropped. The third field is discarded.
 */
package com.daldanix.kmeans.mapreduce.dataprep;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class DataPrepMapper extends Mapper<LongWritable, Text, Text, Text> {
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		
		String content = value.toString();
		if(content.endsWith(":")) {
			return;
		}
		
		FileSplit fileSplit = (FileSplit) context.getInputSplit();
		String fileName = fileSplit.getPath().getName();
		// The id is the text from the fourth character up to ".txt", so a file named "xyz0042.txt"
		// gives 42.
		int movieId = Integer.valueOf(fileName.substring(3, fileName.indexOf(".txt")));
		
		String[] splits = content.split(",");
		if(splits.length == 3) {
			context.write(new Text(String.valueOf(movieId)),
					new Text(splits[0].trim() + "," + splits[1].trim()));
		}
	}
}
