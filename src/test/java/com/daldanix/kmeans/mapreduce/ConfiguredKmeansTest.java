/*
 * Drives the whole program end to end through ToolRunner, each test writing into a fresh temporary
 * folder whose subfolders receive the prep, canopy, iteration, title and result outputs. Helpers
 * read the sequence-file outputs back into maps and the text result into lines, and
 * assertGroupsClustered checks the final grouping. The tests cover a normal run, a single pass, a
 * second run on changed input, and three failure paths.
 */
package com.daldanix.kmeans.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program on the sample data: movies 1-4, 5-8, 9-12 and 13-16 are each rated mostly by
 * their own group of users.
 */
public class ConfiguredKmeansTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Extra options are appended after the defaults, so a repeated key such as kmeans.in appears
	 * twice and the later value overrides, which the tests rely on.
	 */
	private String[] args(String... extra) {
		String out = tmp.getRoot().getPath();
		List<String> args = new ArrayList<String>(Arrays.asList(
				"-D", "kmeans.in=data/sample/ratings",
				"-D", "kmeans.movie.in=data/sample/movie_titles.txt",
				"-D", "kmeans.prep=" + out + "/prep",
				"-D", "canopy.centers.ouput=" + out + "/canopy",
				"-D", "kmeans.iter.output=" + out + "/iters",
				"-D", "kmeans.movie.output=" + out + "/titles",
				"-D", "kmeans.result=" + out + "/result"));
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	private Map<String, String> readSequenceFiles(String folder) throws IOException {
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.getLocal(conf);
		Map<String, String> records = new HashMap<String, String>();
		// Only files named part-* are read, so marker files and the dot-prefixed checksum files
		// are skipped; records from every part merge into one map.
		for (File part : new File(tmp.getRoot(), folder).listFiles((dir, name) -> name.startsWith("part-"))) {
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(part.getPath()), conf);
			Text key = new Text();
			Text value = new Text();
			while (reader.next(key, value)) {
				records.put(key.toString(), value.toString());
			}
			reader.close();
		}
		return records;
	}

	/**
	 * Reads only part-r-00000, so all result lines are expected in one reduce output.
	 */
	private List<String> readResult() throws IOException {
		return Files.readAllLines(new File(tmp.getRoot(), "result/part-r-00000").toPath(),
				StandardCharsets.UTF_8);
	}

	/** Each sample movie appears once with its title, in the cluster of its own group alone. */
	private void assertGroupsClustered() throws IOException {
		List<String> lines = readResult();
		assertTrue(lines.stream().anyMatch(line -> line.endsWith("\t15:Lock, Stock and Two Smoking Barrels")));
		Map<Integer, String> clusterOf = new HashMap<Integer, String>();
		for (String line : lines) {
			// A result line is center and member separated by a tab, each side "id:title"; the
			// member id is the text before the first ':'.
			String[] centerAndMember = line.split("\t");
			int member = Integer.valueOf(centerAndMember[1].split(":")[0]);
			// A missed title lookup is concatenated as "null", so this catches a member missing
			// from the titles output.
			assertFalse(centerAndMember[1].endsWith(":null"));
			// put returns the previous cluster, so null here means no movie is listed twice.
			assertEquals(null, clusterOf.put(member, centerAndMember[0]));
		}
		assertEquals(16, clusterOf.size());
		for (int a = 1; a <= 16; a++) {
			for (int b = 1; b <= 16; b++) {
				// Integer division maps 1-4 to 0, 5-8 to 1, and so on; a=4, b=5 gives 0 and 1, so
				// they must land in different clusters.
				boolean sameGroup = (a - 1) / 4 == (b - 1) / 4;
				assertEquals(a + " and " + b, sameGroup, clusterOf.get(a).equals(clusterOf.get(b)));
			}
		}
	}

	@Test
	public void clustersTheSampleMovies() throws Exception {
		assertEquals(0, ToolRunner.run(new ConfiguredKmeans(), args()));

		// The "1:" line and the two-field line "99,3" of mv_0000001.txt are dropped.
		Map<String, String> prep = readSequenceFiles("prep");
		assertEquals(16, prep.size());
		assertEquals(new HashSet<String>(Arrays.asList("1,3", "2,1", "3,2", "12,4", "13,5", "14,4",
				"15,5", "16,4", "17,5", "18,4")),
				new HashSet<String>(Arrays.asList(prep.get("1").split(";"))));

		// One canopy center a group, stored as plain ratings.
		Map<String, String> centers = readSequenceFiles("canopy");
		assertEquals(4, centers.size());
		// Each center's value equals its prep record, showing the canopy output holds plain
		// ratings with no id prefix.
		for (Map.Entry<String, String> center : centers.entrySet()) {
			assertEquals(prep.get(center.getKey()), center.getValue());
		}

		assertGroupsClustered();
	}

	@Test
	public void viewReadsEveryCenterOfASinglePass() throws Exception {
		assertEquals(0, ToolRunner.run(new ConfiguredKmeans(), args("-D", "kmeans.iter.num=1")));
		assertGroupsClustered();
	}

	@Test
	public void aSecondRunKeepsNoCenterOfTheFirst() throws Exception {
		assertEquals(0, ToolRunner.run(new ConfiguredKmeans(), args("-D", "kmeans.iter.num=1")));
		// Movies 2 and 6 trade ratings, so the second group's canopy center is 2 instead of 5.
		File ratings = tmp.newFolder("swapped");
		for (File file : new File("data/sample/ratings").listFiles()) {
			String name = file.getName().equals("mv_0000002.txt") ? "mv_0000006.txt"
					: file.getName().equals("mv_0000006.txt") ? "mv_0000002.txt" : file.getName();
			Files.copy(file.toPath(), new File(ratings, name).toPath());
		}
		// The second run writes into the same output folders, and the check below requires every
		// result line's center id, the text before its first ':', to be a canopy center of this
		// run.
		assertEquals(0, ToolRunner.run(new ConfiguredKmeans(),
				args("-D", "kmeans.iter.num=1", "-D", "kmeans.in=" + ratings.getPath())));

		Set<String> centers = readSequenceFiles("canopy").keySet();
		for (String line : readResult()) {
			assertTrue(line, centers.contains(line.split(":")[0]));
		}
	}

	@Test
	public void returnsNonZeroWhenAJobFails() throws Exception {
		// The blank line fails the titles job.
		File titles = tmp.newFile("titles.txt");
		Files.write(titles.toPath(), "1,1979,Alien\n\n".getBytes(StandardCharsets.UTF_8));
		// The failing job shows up as exit code 1 from run rather than as an exception.
		assertEquals(1, ToolRunner.run(new ConfiguredKmeans(),
				args("-D", "kmeans.iter.num=1", "-D", "kmeans.movie.in=" + titles.getPath())));
	}

	@Test
	public void rejectsANonIntegerPassCount() {
		// The pass-count parse error escapes run as an exception instead of becoming an exit code.
		assertThrows(NumberFormatException.class,
				() -> ToolRunner.run(new ConfiguredKmeans(), args("-D", "kmeans.iter.num=five")));
	}

	@Test
	public void failsOnAMissingInputFolder() {
		// A missing ratings folder also escapes run, as an IOException.
		assertThrows(IOException.class,
				() -> ToolRunner.run(new ConfiguredKmeans(), args("-D", "kmeans.in=data/sample/none")));
	}
}
