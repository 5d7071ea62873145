/*
 * Chains Hadoop MapReduce jobs over movie data. Text input is turned into sequence files, a
 * single-reducer job writes canopy centers, and the prepared data is copied into iter00. A set
 * number of passes then each reread iter00 and write new centers to iter01, iter02 and so on. A
 * title job and a results job finish the chain. Paths and counts come from the Hadoop
 * configuration, with defaults filled in by run, and centers reach each job only through the
 * kmeans.output and kmeans.output.num keys. Each job starts only if every earlier one succeeded.
 */
package com.daldanix.kmeans.mapreduce;

import com.daldanix.kmeans.mapreduce.canopydata.CanopyDataMapper;
import com.daldanix.kmeans.mapreduce.canopymaker.CanopyMakerMapper;
import com.daldanix.kmeans.mapreduce.canopymaker.CanopyMakerReducer;
import com.daldanix.kmeans.mapreduce.dataprep.DataPrepMapper;
import com.daldanix.kmeans.mapreduce.dataprep.DataPrepReducer;
import com.daldanix.kmeans.mapreduce.kmeansiter.KmeansIterMapper;
import com.daldanix.kmeans.mapreduce.kmeansiter.KmeansIterReducer;
import com.daldanix.kmeans.mapreduce.movietitle.MovieTitleMapper;
import com.daldanix.kmeans.mapreduce.resultsview.ResultViewReducer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ConfiguredKmeans extends Configured implements Tool{
    public static final String KMEANS_IN_KEY = "kmeans.in";
    public static final String DATA_PREP_OUTPUT_KEY = "kmeans.prep";
    public static final String CANOPY_CENTERS_OUTPUT_KEY = "canopy.centers.ouput";
    public static final String KMEANS_ITER_NUM_KEY = "kmeans.iter.num";
    public static final String KMEANS_ITER_OUTPUT_KEY = "kmeans.iter.output";
    public static final String MOVIE_TITLE_IN_KEY = "kmeans.movie.in";
    public static final String MOVIE_TITLE_OUTPUT_KEY = "kmeans.movie.output";
    public static final String KMEANS_RESULT_KEY = "kmeans.result";
    public static final String KMEANS_OUTPUT_KEY = "kmeans.output";
    public static final String KMEANS_OUTPUT_NUM_KEY = "kmeans.output.num";
    
    public static final int T1 = 8;
    public static final int T2 = 2;

    /**
     * Assigned only in run from getConf and shared by every job launcher and ensurePathNotExist,
     * so the public run* methods need run to have been called first or they work with a null
     * configuration.
     */
    private Configuration conf;
    
    /**
     * Pads pass numbers to at least two digits, so 0 becomes "00" and 5 becomes "05"; 100 or more
     * print in full, as "100".
     */
    private NumberFormat nf = new DecimalFormat("00");
    
    public static void main(String[] args) throws Exception {
        // ToolRunner parses generic Hadoop options such as -D key=value into the configuration
        // before calling run, which is how the defaults below can be overridden; run's 0 or 1
        // becomes the process exit code.
        int exitCode = ToolRunner.run(new ConfiguredKmeans(), args);
        System.exit(exitCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        conf = getConf();
        
        // Each default applies only when the key is absent, so values given on the command line
        // win.
        if(conf.get(KMEANS_IN_KEY) == null){
            conf.set(KMEANS_IN_KEY, "/kmeans/in");
        }
        if(conf.get(DATA_PREP_OUTPUT_KEY) == null){
            conf.set(DATA_PREP_OUTPUT_KEY, "/kmeans/prep");
        }
        if(conf.get(CANOPY_CENTERS_OUTPUT_KEY) == null){
            conf.set(CANOPY_CENTERS_OUTPUT_KEY, "/kmeans/canopy");
        }
        if(conf.get(KMEANS_ITER_OUTPUT_KEY) == null){
            conf.set(KMEANS_ITER_OUTPUT_KEY, "/kmeans/iters");
        }
        if(conf.get(KMEANS_ITER_NUM_KEY) == null){
            conf.set(KMEANS_ITER_NUM_KEY, "5");
        }
        // This default is overwritten by the iteration loop and the results step before the
        // k-means and results jobs start, so a value passed in does not reach those jobs.
        if(conf.get(KMEANS_OUTPUT_NUM_KEY) == null){
            conf.set(KMEANS_OUTPUT_NUM_KEY, "10");
        }
        if(conf.get(MOVIE_TITLE_IN_KEY) == null){
            conf.set(MOVIE_TITLE_IN_KEY, "/kmeans/movie_titles.txt");
        }
        if(conf.get(MOVIE_TITLE_OUTPUT_KEY) == null){
            conf.set(MOVIE_TITLE_OUTPUT_KEY, "/kmeans/titles");
        }
        if(conf.get(KMEANS_RESULT_KEY) == null){
            conf.set(KMEANS_RESULT_KEY, "/kmeans/result");
        }
        
        String kmeansInPath = conf.get(KMEANS_IN_KEY);
        String dataPrepPath = conf.get(DATA_PREP_OUTPUT_KEY);
        String canopyCenterPath = conf.get(CANOPY_CENTERS_OUTPUT_KEY);
        String kmeansIterPath = conf.get(KMEANS_ITER_OUTPUT_KEY);
        // A non-numeric value throws NumberFormatException here, before any job runs; zero skips
        // the loop, so the results view uses iter00 itself as its centers path.
        int iterNum = Integer.valueOf(conf.get(KMEANS_ITER_NUM_KEY));
        String movieTitlePath = conf.get(MOVIE_TITLE_IN_KEY);
        String movieTitleOutPath = conf.get(MOVIE_TITLE_OUTPUT_KEY);
        String resultPath = conf.get(KMEANS_RESULT_KEY);
        
        // flag gates every following step, so the first failed job turns all later steps into
        // no-ops and run returns 1.
        boolean flag = runDataPrep(kmeansInPath, dataPrepPath);
        
        if (flag) {
            flag = runCanopyMaker(dataPrepPath, canopyCenterPath);
        }

        // iter00 holds the copy of the prepared data that every k-means pass and the results view
        // read; each pass only changes which centers travel in the configuration.
        if (flag) {
            String outputPath;
            if (kmeansIterPath.endsWith("/")) {
                outputPath = kmeansIterPath + "iter00";
            } else {
                outputPath = kmeansIterPath + "/iter00";
            }
            flag = runMoviesWithCanopyData(dataPrepPath, outputPath);
        }

        // kmeans iteration
        String inputPath;
        String outputPath;

        // Trace for the default five passes: pass 0 reads centers from the canopy path as one part
        // and writes iter01, pass 1 reads iter01 as ten parts and writes iter02, and pass 4 reads
        // iter04 and writes iter05. If a job fails, the loop keeps counting but runs nothing.
        for (int i = 0; i < iterNum; i++) {
            if (flag) {
                if (kmeansIterPath.endsWith("/")) {
                    inputPath = kmeansIterPath + "iter00";
                    outputPath = kmeansIterPath + "iter";
                } else {
                    inputPath = kmeansIterPath + "/iter00";
                    outputPath = kmeansIterPath + "/iter";
                }
                // This iterNN name is used only when i is above zero, as the previous pass's
                // output holding the centers; it is replaced below by the name for this pass's
                // output.
                outputPath = outputPath + nf.format(i);

                // The part count matches the job that wrote the centers: the canopy job has one
                // reducer, runKmeansIter has ten.
                if (i == 0) {
                    conf.set(KMEANS_OUTPUT_KEY, canopyCenterPath);
                    conf.set(KMEANS_OUTPUT_NUM_KEY, "1");
                } else {
                    conf.set(KMEANS_OUTPUT_KEY, outputPath);
                    conf.set(KMEANS_OUTPUT_NUM_KEY, "10");
                }

                if (kmeansIterPath.endsWith("/")) {
                    outputPath = kmeansIterPath + "iter";
                } else {
                    outputPath = kmeansIterPath + "/iter";
                }
                outputPath = outputPath + nf.format(i + 1);

                // Job copies the configuration when it is built, so the keys above must be set
                // before this call; setting them afterwards would not reach the running job.
                flag = runKmeansIter(inputPath, outputPath);
            }
        }

        if (flag) {
            flag = runMovieTitles(movieTitlePath, movieTitleOutPath);
        }

        // The view rereads iter00 with the centers from the last pass, iterNN with NN equal to
        // iterNum (iter05 by default), all ten parts that runKmeansIter wrote.
        if (flag) {
            if (kmeansIterPath.endsWith("/")) {
                inputPath = kmeansIterPath + "iter00";
                outputPath = kmeansIterPath + "iter";
            } else {
                inputPath = kmeansIterPath + "/iter00";
                outputPath = kmeansIterPath + "/iter";
            }
            outputPath = outputPath + nf.format(iterNum);
            conf.set(KMEANS_OUTPUT_KEY, outputPath);
            conf.set(KMEANS_OUTPUT_NUM_KEY, "10");
            
            flag = runResultsView(inputPath, resultPath);
        }
        
        return flag ? 0 : 1;
    }
    
    /**
     * Deletes the directory recursively if present, because FileOutputFormat fails a job whose
     * output directory already exists; this lets the whole chain be rerun over the same paths, and
     * it also discards any earlier results there.
     */
    private void ensurePathNotExist(String outputPath) throws IOException{
        FileSystem fs = FileSystem.get(conf);
        Path output = new Path(outputPath);
        if(fs.exists(output)){
            fs.delete(output, true);
        }
    }
    
    /**
     * No input format is set, so the raw input is read with the default TextInputFormat; ten
     * reducers write ten sequence-file parts, which the canopy job and the iter00 job both read.
     */
    public boolean runDataPrep(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Prepare movie data");
        job.setJarByClass(ConfiguredKmeans.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(DataPrepMapper.class);
        job.setReducerClass(DataPrepReducer.class);
        job.setNumReduceTasks(10);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        return job.waitForCompletion(true);
    }
    
    /**
     * A single reducer writes all canopy centers into one part file, which is why the first
     * k-means pass is told to read one part.
     */
    public boolean runCanopyMaker(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Generate canopy centers");
        job.setJarByClass(ConfiguredKmeans.class);

        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(CanopyMakerMapper.class);
        job.setReducerClass(CanopyMakerReducer.class);
        job.setNumReduceTasks(1);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        return job.waitForCompletion(true);
    }
    
    /**
     * No reducer class is set, so Hadoop's identity Reducer passes the mapper output through
     * unchanged, spread over ten parts in iter00.
     */
    public boolean runMoviesWithCanopyData(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Iterate movies to get canopy centers");
        job.setJarByClass(ConfiguredKmeans.class);

        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(CanopyDataMapper.class);
        job.setNumReduceTasks(10);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        return job.waitForCompletion(true);
    }
    
    /**
     * Ten reducers give ten part files per iteration directory, the count that the next pass and
     * the results view are told to read.
     */
    public boolean runKmeansIter(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Iterate kmeans");
        job.setJarByClass(ConfiguredKmeans.class);

        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(KmeansIterMapper.class);
        job.setReducerClass(KmeansIterReducer.class);
        job.setNumReduceTasks(10);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        return job.waitForCompletion(true);
    }
    
    /**
     * Reads plain text and writes a sequence file; unlike the other jobs, the reducer count is
     * left to the configuration.
     */
    public boolean runMovieTitles(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Gen movieId and movieTitles");
        job.setJarByClass(ConfiguredKmeans.class);

        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(MovieTitleMapper.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        return job.waitForCompletion(true);
    }
    
    /**
     * Reuses the k-means mapper over iter00 but pairs it with ResultViewReducer, and leaves the
     * output format at its default, so the result directory holds text files rather than sequence
     * files.
     */
    public boolean runResultsView(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException{
        ensurePathNotExist(outputPath);
        
        Job job = new Job(conf, "Gen results");
        job.setJarByClass(ConfiguredKmeans.class);

        job.setInputFormatClass(SequenceFileInputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        job.setMapperClass(KmeansIterMapper.class);
        job.setReducerClass(ResultViewReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        return job.waitForCompletion(true);
    }
    
}
