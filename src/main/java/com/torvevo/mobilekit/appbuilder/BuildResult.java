/*
 * Carries the file a finished build produced back to the builder's caller.
 */
package com.torvevo.mobilekit.appbuilder;

import java.io.File;

/**
 * The outcome of a build: the application file it made.
 */
public class BuildResult
{

	private final File file;

	public BuildResult(final File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

}
