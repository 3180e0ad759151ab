/*
 * Escaping helper for XML text.
 */
package com.torvevo.mobilekit.appbuilder.util;

/**
 * XML text helpers.
 */
public final class XMLWriter
{

	private XMLWriter()
	{
	}

	/**
	 * Escapes text for an XML element's content.
	 */
	public static String escapeElement(final String text)
	{
		// Replacing & first keeps the entities added after it from being escaped twice; quotes
		// stay as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
