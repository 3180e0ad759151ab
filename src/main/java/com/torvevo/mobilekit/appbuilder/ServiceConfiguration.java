/*
 * Pairs a service name with its JDOM configuration element; AndroidBuilder logs the name and reads
 * the element's config and manifest children.
 */
package com.torvevo.mobilekit.appbuilder;

import org.jdom2.Element;

public class ServiceConfiguration
{

	private final String service;
	private final Element configuration;

	public ServiceConfiguration(final String service, final Element configuration)
	{
		this.service = service;
		this.configuration = configuration;
	}

	public String getService()
	{
		return service;
	}

	public Element getConfiguration()
	{
		return configuration;
	}

}
