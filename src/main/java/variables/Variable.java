/*
 * Common interface for editable values: a scaled value, a name and a group.
 */
package variables;

public interface Variable {
	public float getScaledValue(float poz);

	public String getName();

	public String getGroup();
}
