/*
 * Static file helpers over java.nio: folder creation, whole-file text reads and writes, and copies
 * that overwrite. It also cleans file names and walks a tree recursively through a filter, calling
 * back for each entry the filter accepts.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers; text is read and written as UTF-8.
 */
public final class IOUtils
{

	/**
	 * Called for each file that {@link IOUtils#lookupTree} accepts.
	 */
	@FunctionalInterface
	public interface FileVisitor
	{
		int visit(File file) throws IOException;
	}

	private IOUtils()
	{
	}

	public static void ensureDir(final File dir) throws IOException
	{
		// Succeeds when the folder already exists, and creates any missing parents.
		Files.createDirectories(dir.toPath());
	}

	public static String readString(final File file) throws IOException
	{
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	public static void write(final File file, final String content) throws IOException
	{
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	public static void copy(final File source, final File target) throws IOException
	{
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copy(final InputStream in, final OutputStream out) throws IOException
	{
		// Neither stream is closed; the caller keeps ownership of both.
		in.transferTo(out);
	}

	/**
	 * Replaces each character that a file name may not hold on Windows or Unix with "_".
	 */
	public static String makeValidFilename(final String name)
	{
		// Each bad character is replaced on its own, so "a//b:c" becomes "a__b_c" and the length
		// never changes.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * Hands every file and folder below dir that the filter accepts to the visitor, and goes down
	 * into the accepted folders.
	 */
	public static void lookupTree(final File dir, final FileVisitor visitor, final FileFilter filter)
			throws IOException
	{
		// A folder is visited before its contents, and a folder the filter rejects is neither
		// visited nor entered.
		for(final File file : dir.listFiles(filter))
		{
			visitor.visit(file);
			if(file.isDirectory())
			{
				lookupTree(file, visitor, filter);
			}
		}
	}

}
