/*
 * Tags each incoming movie with the canopy centers it lies near. setup reads the canopy centers
 * once into a list, and map then checks the movie against each of them. When one or more centers
 * share at least T2 raters with the movie, it writes the movie id with the value
 * "c1:c2:...:movieId:data". A movie near no center produces no output.
 */
package com.daldanix.kmeans.mapreduce.canopydata;

import com.daldanix.kmeans.mapreduce.ConfiguredKmeans;
import com.daldanix.kmeans.models.Movie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class CanopyDataMapper extends Mapper<Text, Text, Text, Text> {
	private boolean hasLoadCanopyCenters = false;
	private List<Movie> canopyMovieCenters = new ArrayList<Movie>();
	
	public void setup(Context context) throws IOException, InterruptedException {
		// Guard so a repeated setup call on the same instance does not append the centers to the
		// list a second time.
		if(hasLoadCanopyCenters) {
			return;
		}
		
		hasLoadCanopyCenters = true;
		
		Configuration conf = context.getConfiguration();
		FileSystem fs = FileSystem.get(conf);
		String folderPath = conf.get(ConfiguredKmeans.CANOPY_CENTERS_OUTPUT_KEY);
		// Only the part-r-00000 file of the canopy output folder is read, whether or not the
		// folder path ends in a slash.
		folderPath = folderPath.endsWith("/") ?
				(folderPath + "part-r-00000") : (folderPath + "/part-r-00000");
		Path path = new Path(folderPath);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
		Text key = new Text();
		Text value = new Text();
		
		try {
			while(reader.next(key, value)) {
				Movie movie = new Movie(Integer.valueOf(key.toString()), value.toString());
				canopyMovieCenters.add(movie);
			}
		} finally {
			reader.close();
		}
	}
	
	@Override
	public void map(Text key, Text value, Context context)
			throws IOException, InterruptedException {
		
		int movieId = Integer.valueOf(key.toString());
		String data = value.toString();
		Movie currentMovie = new Movie(movieId, data);
		
		boolean emit = false;
		StringBuilder sb = new StringBuilder();
		// Every center is tested, so a movie can be tagged with several canopies.
		for(Movie canopyMovie : canopyMovieCenters) {
			if(currentMovie.getMatchCount(canopyMovie) >= ConfiguredKmeans.T2) {
				emit = true;
				if(sb.length() > 0) {
					sb.append(":");
				}
				sb.append(canopyMovie.getMovieId());
			}
		}
		if(emit) {
			// With centers 7 and 12 matching movie 3 whose data is "1,5;2,3", the value is
			// "7:12:3:1,5;2,3". The rating data holds no colons, so the last two colon fields are
			// always the id and the data.
			sb.append(":").append(movieId).append(":").append(data);
			context.write(key, new Text(sb.toString()));
		}
	}
}
