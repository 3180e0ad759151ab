/*
 * Defines string keys for certificate settings; as interface fields, they are implicitly public,
 * static and final constants.
 */
package com.torvevo.mobilekit.appbuilder.windows;

public interface WindowsBuildSettings
{
	final static String CERT_USE = "cert.use";
	final static String CERT_KEYSTORE = "cert.keystore";
	final static String CERT_STOREPASS = "cert.storepass";
}
