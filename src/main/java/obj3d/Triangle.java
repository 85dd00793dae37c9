/*
 * Stores one triangle's three corners as 1-based vertex, texture and normal indexes.
 */
package obj3d;

import java.io.Serializable;

public class Triangle implements Serializable{
	public int[] vertIndexes = new int[3];
	public int[] texIndexes = new int[3];
	public int[] norIndexes = new int[3];
}
