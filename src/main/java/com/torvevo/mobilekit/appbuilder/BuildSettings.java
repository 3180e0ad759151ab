/*
 * A read-only view of a Properties object that gives string and boolean settings with caller
 * defaults.
 */
package com.torvevo.mobilekit.appbuilder;

import java.util.Properties;

/**
 * The caller's build settings, read by key.
 */
public class BuildSettings
{

	private final Properties properties;

	public BuildSettings(final Properties properties)
	{
		this.properties = properties;
	}

	public String getString(final String key, final String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	public boolean getBoolean(final String key, final boolean defaultValue)
	{
		final String value = properties.getProperty(key);
		// A present key never falls back to the default: " TRUE " gives true, while "yes" or an
		// empty value gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

}
