/*
 * Saves a BufferedImage as a PNG file.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes images as PNG files.
 */
public final class PNGWriter
{

	private PNGWriter()
	{
	}

	public static void write(final BufferedImage image, final File file) throws IOException
	{
		// ImageIO returns false, not an exception, when no writer fits, so that case is raised
		// here.
		if(!ImageIO.write(image, "png", file))
		{
			throw new IOException("No PNG writer for " + file);
		}
	}

}
