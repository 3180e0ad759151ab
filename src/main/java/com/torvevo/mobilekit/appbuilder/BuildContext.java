/*
 * Gives a build its work and output folders and reports progress on standard output unless a
 * subclass overrides logInfo. It also signs a finished jar in place with a keystore key and a
 * timestamp from the authority at the given URL.
 */
package com.torvevo.mobilekit.appbuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Where a build works and puts its result, how it reports progress and how it signs.
 */
public class BuildContext
{

	private final File tempDir;
	private final File targetDir;

	public BuildContext(final File tempDir, final File targetDir)
	{
		this.tempDir = tempDir;
		this.targetDir = targetDir;
	}

	public File getTempDir()
	{
		return tempDir;
	}

	public File getTargetDir()
	{
		return targetDir;
	}

	public void logInfo(final String message)
	{
		System.out.println(message);
	}

	/**
	 * Signs the jar in place with the key stored under alias, timestamped by the authority at tsa.
	 */
	public void signJarFile(final File jar, final File keystore, final String storepass, final String keypass,
			final String alias, final String tsa) throws BuildException
	{
		// Signing writes to this sibling file and only moves it over the jar once done, so a
		// failure leaves the jar as it was; the finally block removes any leftover copy.
		final File signed = new File(jar.getPath() + ".signed");
		try
		{
			// A wrong store password fails here, and the catch below wraps that error so its text
			// becomes the BuildException message.
			final KeyStore store = KeyStore.getInstance(keystore, storepass.toCharArray());
			// Checked first so that a missing alias, or an entry that holds no private key, gives
			// a clear message instead of a failed cast.
			if(!store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
			{
				throw new BuildException("No private key " + alias + " in " + keystore);
			}
			final KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry)store.getEntry(alias,
					new KeyStore.PasswordProtection(keypass.toCharArray()));
			final JarSigner signer = new JarSigner.Builder(key).tsa(new URI(tsa)).build();
			try(ZipFile zip = new ZipFile(jar); OutputStream out = new FileOutputStream(signed))
			{
				signer.sign(zip, out);
			}
			Files.move(signed.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(final BuildException e)
		{
			throw e;
		}
		catch(final Exception e)
		{
			// The signer reports an unreachable authority as a plain RuntimeException.
			throw new BuildException(e);
		}
		finally
		{
			signed.delete();
		}
	}

}
