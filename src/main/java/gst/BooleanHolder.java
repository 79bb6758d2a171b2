/*
 * A volatile flag that threads share by reference, so a change one makes is seen by the others.
 */
package gst;

class BooleanHolder
{
	private volatile boolean value;
	
	BooleanHolder(boolean value)
	{
		this.value = value;
	}
	
	boolean getValue()
	{
		return value;
	}
	
	void setValue(boolean value)
	{
		this.value = value;
	}
}
