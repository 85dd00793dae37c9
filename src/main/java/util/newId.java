package util;

import java.util.Random;

/** Generates random IDs based on java.util.Random, never 0 or -1 */
public class newId {

	private static Random rnd;

	public static int getNextId() {
		// Created on first call.
		if (rnd == null) rnd = new Random();

		int num = 0;

		// Zero and -1 are redrawn, so neither is returned.
		while (num == 0 || num == -1)
			num = rnd.nextInt();

		return num;
	}
}
