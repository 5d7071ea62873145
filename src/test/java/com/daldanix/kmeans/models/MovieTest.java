/*
 * Checks Movie's similarity measures on two small hand-built rating strings.
 */
package com.daldanix.kmeans.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovieTest {
	@Test
	public void comparesTheDemoMovies() {
		Movie movie1 = new Movie(1234, "1,5;2,4;3,3");
		Movie movie2 = new Movie(1235, "1,3;3,5;4,3");
		// Users 1 and 3 rated both movies; users 2 and 4 rated only one.
		assertEquals(2, movie1.getMatchCount(movie2));
		assertEquals(0.5, movie1.getSimpleDistance(movie2), 1e-9);
		assertEquals(900.0 / 145, movie1.getComplexDistance(movie2), 1e-9);
	}
}
