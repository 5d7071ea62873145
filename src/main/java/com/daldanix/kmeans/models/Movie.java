/*
 * Holds one movie's raw "user,rating;..." string and a parsed user-to-rating map, and offers three
 * comparisons. The mappers use the shared-rater count against the canopy thresholds and the
 * complex score for k-means assignment, where a higher score means closer. Equality and hashing
 * use the id and the raw string, so Movie objects can be kept in hash sets.
 */
package com.daldanix.kmeans.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each line of initial data represents a movie.
 * A movie object contains all of the user id and rate score.
 *
 */
public class Movie {

	private int movieId;
	private String data;
	private HashMap<Integer, Integer> map;


	public Movie(int movieId, String rawData) {
		this.movieId = movieId;
		this.data = rawData;
		map = new HashMap<Integer, Integer>();

		parseData(rawData);
	}

	public Map<Integer, Integer> getMap() {
		return map;
	}

	public int getMovieId() {
		return movieId;
	}

	public String getData() {
		return data;
	}

	/** 
	 * 1,5;2,3;3,4;4,2
	 * place all of the user ids and ratings of this movie in a map
	 */
	private void parseData(String data) {
		String[] splits = data.split(";");
		for (String split : splits) {
			String[] userAndRating = split.split(",");
			// Skips fragments without exactly one comma, such as an empty string or "7". A user
			// listed twice keeps the later rating.
			if (userAndRating.length != 2) {
				continue;
			}
			map.put(Integer.valueOf(userAndRating[0]),
					Integer.valueOf(userAndRating[1]));
		}
	}

	public int getMatchCount(Movie other) {
		// Copies the keys first, because retainAll on the keySet view would remove entries from
		// this movie's map.
		Set<Integer> thisUsers = new HashSet<Integer>(this.map.keySet());
		Set<Integer> otherUsers = other.getMap().keySet();
		
		thisUsers.retainAll(otherUsers);
		return thisUsers.size();
	}

	public double getSimpleDistance(Movie other) {
		Set<Integer> thisUsers = map.keySet();
		Set<Integer> otherUsers = other.getMap().keySet();

		Set<Integer> unionUsers = new HashSet<Integer>(thisUsers);
		unionUsers.addAll(otherUsers);
		Set<Integer> intersectionUsers = new HashSet<Integer>(thisUsers);
		intersectionUsers.retainAll(otherUsers);

		// For {1,2,3} and {1,3,4}, the 2 shared raters over a union of 4 give 0.5. Two movies with
		// no raters give 0/0, which is NaN.
		return ((double) intersectionUsers.size()) / unionUsers.size();
	}

	public double getComplexDistance(Movie other) {
		Set<Integer> thisUsers = map.keySet();
		Set<Integer> otherUsers = other.getMap().keySet();

		Set<Integer> intersectionUsers = new HashSet<Integer>(thisUsers);
		intersectionUsers.retainAll(otherUsers);
		Set<Integer> thisOnlyUsers = new HashSet<Integer>(thisUsers);
		thisOnlyUsers.removeAll(otherUsers);
		Set<Integer> otherOnlyUsers = new HashSet<Integer>(otherUsers);
		otherOnlyUsers.removeAll(thisUsers);

		double intersectionNum = 0, thisNum = 0, otherNum = 0;
		for (Integer userId : intersectionUsers) {
			intersectionNum += map.get(userId) * other.getMap().get(userId);
		}

		for (Integer userId : thisOnlyUsers) {
			int rating = map.get(userId);
			thisNum += rating * rating;
		}

		for (Integer userId : otherOnlyUsers) {
			int rating = other.getMap().get(userId);
			otherNum += rating * rating;
		}

		// For the sample in main, the shared part is 5*3 + 3*5 = 30, this-only is 4*4 = 16 and
		// other-only is 3*3 = 9, so 900/(1+144) ≈ 6.21. The added 1 keeps the divisor nonzero when
		// either side has no unshared raters.
		return intersectionNum * intersectionNum / (1 + thisNum * otherNum);
	}

	@Override
	public boolean equals(Object other) {
		Movie otherMovie = (Movie) other;
		// Requires an identical raw string, so the same ratings listed in a different order are
		// not equal.
		if (this.movieId == otherMovie.movieId
				&& this.getData().equals(otherMovie.getData())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.movieId + data.hashCode();
	}

	public static void main(String[] args) {
		// Prints 2, 0.5 and about 6.21 for these two sample movies.
		Movie movie1 = new Movie(1234, "1,5;2,4;3,3");
		Movie movie2 = new Movie(1235, "1,3;3,5;4,3");
		System.out.println(movie1.getMatchCount(movie2));
		System.out.println(movie1.getSimpleDistance(movie2));
		System.out.println(movie1.getComplexDistance(movie2));
	}
}
