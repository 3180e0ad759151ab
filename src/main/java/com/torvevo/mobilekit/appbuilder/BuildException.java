/*
 * A checked build failure; wrapping a cause makes the cause's class and message this exception's
 * message.
 */
package com.torvevo.mobilekit.appbuilder;

/**
 * Thrown when an application cannot be built.
 */
public class BuildException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BuildException(final String message)
	{
		super(message);
	}

	public BuildException(final Throwable cause)
	{
		super(cause);
	}

}
