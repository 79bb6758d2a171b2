/*
 * Prints formatted info lines to standard output and error text to errorStream, which can be
 * replaced.
 */
package client;

import java.io.PrintStream;

public class Message
{
	public static PrintStream errorStream = System.err;
	
	public static void printInfo(String format, Object... args)
	{
		System.out.println(String.format(format, args));
	}
	
	public static void printError(String text)
	{
		errorStream.println(text);
	}
}
