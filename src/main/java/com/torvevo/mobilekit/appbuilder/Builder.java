package com.torvevo.mobilekit.appbuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * An application builder.
 *
 */
public interface Builder
{
	/**
	 * Builds the application.
	 *
	 * @param options the build settings
	 * @param configurations the service configurations
	 * @param context the build context
	 * @return the build result
	 * @throws BuildException if the build fails
	 */
	BuildResult buildApp(BuildSettings options, Collection<ServiceConfiguration> configurations, BuildContext context) throws BuildException;

	/**
	 * An abstract application builder.
	 *
	 */
	static abstract class Abstract implements Builder
	{
		/** Constructs an instance of this class. */
		public Abstract()
		{
		}

		/**
		 * Returns the application URL from the build settings.
		 *
		 * @param settings the build settings
		 * @return the application URL
		 */
		protected String getURL(final BuildSettings settings) throws BuildException
		{
			// A missing app.url defaults to the empty string, which fails URL parsing and surfaces
			// as a BuildException.
			final String appURL = settings.getString("app.url", "");
			try
			{
				final StringBuilder url = new StringBuilder(appURL);
				// The query decides the separator: a URL without a query gains "?cordova=true",
				// while one ending in "?x=1" becomes "?x=1&cordova=true".
				if(StringUtils.isEmpty(new URL(appURL).getQuery()))
				{
					url.append("?");
				}
				else
				{
					url.append("&");
				}
				url.append("cordova=true");
				return url.toString();
			}
			catch(final MalformedURLException e)
			{
				throw new BuildException(e);
			}
		}
	}
}
