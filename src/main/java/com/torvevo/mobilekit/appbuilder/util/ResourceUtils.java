/*
 * Copies a resource folder that sits beside a class into a local folder, walking it as a Path tree
 * whether the class was loaded from a classes directory or from a jar.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Copies resources out of the classes folder or the jar that holds a class.
 */
public final class ResourceUtils
{

	private ResourceUtils()
	{
	}

	/**
	 * Copies every resource under folder, named relative to the class, into target, sub-folders
	 * kept.
	 */
	public static void unpackResources(final Class<?> type, final String folder, final File target)
			throws IOException, URISyntaxException
	{
		// For a class in package a.b and folder "x/y" this gives "a/b/x/y".
		final String name = type.getPackageName().replace('.', '/') + "/" + folder;
		final Path location = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
		if(Files.isDirectory(location))
		{
			copyTree(location.resolve(name), target.toPath());
		}
		else
		{
			// The jar is opened as a zip file system and closed after copying, so all copying must
			// finish inside this block.
			try(FileSystem jar = FileSystems.newFileSystem(location))
			{
				copyTree(jar.getPath(name), target.toPath());
			}
		}
	}

	private static void copyTree(final Path root, final Path target) throws IOException
	{
		try(Stream<Path> paths = Files.walk(root))
		{
			for(final Iterator<Path> it = paths.iterator(); it.hasNext();)
			{
				final Path path = it.next();
				// Going through a string lets a path from the jar file system resolve against a
				// target on the default file system; the root itself maps to target.
				final Path copy = target.resolve(root.relativize(path).toString());
				if(Files.isDirectory(path))
				{
					Files.createDirectories(copy);
				}
				else
				{
					Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
