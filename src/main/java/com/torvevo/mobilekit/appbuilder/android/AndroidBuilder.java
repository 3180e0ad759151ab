/*
 * Builds an Android APK from a bundled template: the template is unpacked into a temp directory,
 * its placeholder text is filled from the build settings, service configurations add XML to
 * config.xml and the manifest, every icon.png is replaced by the app icon, and smali sources are
 * generated under a package derived from app.id. The directory is then packed with Androlib using
 * an aapt binary extracted for the current OS, and optionally signed through the build context.
 * All steps write into the same androidDir, so the order in buildApp matters.
 */
package com.torvevo.mobilekit.appbuilder.android;

import brut.androlib.Androlib;
import brut.androlib.AndrolibException;
import brut.androlib.options.BuildOptions;
import brut.common.BrutException;
import brut.util.OSDetection;

import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.BuildResult;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.Builder;
import com.torvevo.mobilekit.appbuilder.ServiceConfiguration;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;
import com.torvevo.mobilekit.appbuilder.util.PNGWriter;
import com.torvevo.mobilekit.appbuilder.util.ResourceUtils;
import com.torvevo.mobilekit.appbuilder.util.XMLWriter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class AndroidBuilder extends Builder.Abstract
{

	/**
	 * Lowercased package fragments found in this list get an underscore appended, so app.id
	 * "org.New" yields "org.new_".
	 */
	private final List<String> keywords = Arrays.asList("abstract", "assert", "boolean", "break", "byte", "case",
			"catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends",
			"final", "finally", "float", "for", "if", "goto", "implements", "import", "instanceof", "int", "interface",
			"long", "native", "new", "package", "private", "protected", "public", "repeat", "return", "short", "static",
			"strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
			"volatile", "while");

	public AndroidBuilder()
	{
	}

	/**
	 * Runs every step on a freshly unpacked template under tempDir/android and returns the APK
	 * placed in the target directory; a BuildException from any step passes through unchanged,
	 * while any other exception is wrapped in one.
	 */
	@Override
	public BuildResult buildApp(final BuildSettings options, final Collection<ServiceConfiguration> configurations,
			final BuildContext context) throws BuildException
	{
		try
		{
			final File tempDir = context.getTempDir();

			final File androidDir = new File(tempDir, "android");
			IOUtils.ensureDir(androidDir);
			ResourceUtils.unpackResources(AndroidBuilder.class, "apps/android/template/", androidDir);
			final String packageName = getPackageName(options);

			// Placeholders are filled first so that populateServices parses the finished
			// config.xml and manifest; the XML escaping applied there keeps config.xml parseable.
			populateVariables(options, packageName, androidDir);
			populateServices(options, configurations, context, androidDir);
			replaceIcon(options, context, androidDir);
			createSmalis(androidDir, packageName);

			// Signing works on the same file that is returned, so it must follow packing.
			final File apk = packApk(options, context, tempDir, androidDir);
			if(options.getBoolean("cert.use", false))
			{
				signApk(options, context, apk);
			}

			return new BuildResult(apk);
		}
		catch(final BuildException e)
		{
			throw e;
		}
		catch(final Exception e)
		{
			throw new BuildException(e);
		}
	}

	/**
	 * Turns app.id into a dotted Java package name. Example: "My  App/2nd" collapses whitespace to
	 * "My App/2nd", spaces and slashes become dots giving "My.App.2nd", and the loop lowercases
	 * each part and prefixes the digit-led one, yielding "my.app._2nd". An empty app.id gives an
	 * empty string.
	 */
	private String getPackageName(final BuildSettings options)
	{
		String id = options.getString("app.id", "");

		id = Pattern.compile("\\s+").matcher(id).replaceAll(" ");
		id = id.replace(' ', '.');
		id = id.replace('/', '.');
		// Runs of dots become one, so "a / b", which turns into "a...b" above, ends as "a.b".
		id = Pattern.compile("\\.+").matcher(id).replaceAll(".");

		final StringBuilder sb = new StringBuilder(id.length());
		for(String part : StringUtils.split(id, '.'))
		{
			if(sb.length() > 0)
			{
				sb.append('.');
			}
			part = part.toLowerCase();
			// StringUtils.split drops empty tokens, so charAt(0) always exists; a part that cannot
			// start an identifier, such as "2nd", gets a leading underscore instead of losing its
			// first character.
			if(!Character.isJavaIdentifierStart(part.charAt(0)))
			{
				part = '_' + part;
			}
			// Any remaining invalid characters inside the part are replaced here.
			part = this.toJavaIdentifier(part);
			sb.append(part);

			// The keyword check runs on the cleaned, lowercased part, and the underscore goes
			// after it.
			if(this.keywords.contains(part))
			{
				sb.append('_');
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces each character that is invalid at its position with an underscore, but drops it
	 * when the previous input character is an underscore; the check looks at the input, not the
	 * output. Example: "a_-b" gives "a_b", while "a--b" gives "a__b".
	 */
	private String toJavaIdentifier(final String name)
	{
		final char[] ch = name.toCharArray();
		final StringBuilder sb = new StringBuilder(ch.length);
		for(int i = 0; i < ch.length; ++i)
		{
			boolean ok = false;
			if(i == 0)
			{
				ok = Character.isJavaIdentifierStart(ch[i]);
			}
			else
			{
				ok = Character.isJavaIdentifierPart(ch[i]);
			}

			if(ok)
			{
				sb.append(ch[i]);
			}
			else if(i > 0 && ch[i - 1] == '_')
			{
				// no replacement directly after an underscore
			}
			else
			{
				sb.append('_');
			}
		}
		return sb.toString();
	}

	/**
	 * Fills four template files, escaping per target: the manifest gets the derived package name,
	 * index.html the raw name and URL, strings.xml the XML-escaped name with quotes backslashed,
	 * and config.xml XML-escaped values.
	 */
	private void populateVariables(final BuildSettings options, final String packageName, final File dir)
			throws BuildException, IOException
	{
		final String appName = options.getString("app.name", "");
		final String appId = options.getString("app.id", "");
		final String appVersion = options.getString("app.version", "1.0.0");
		final String appDescription = options.getString("app.description", "");
		// getURL throws BuildException when app.url is empty or not a valid URL, which stops the
		// build before any placeholder is filled.
		final String appURL = this.getURL(options);
		final String authorName = options.getString("author.name", "");
		final String authorURL = options.getString("author.url", "");

		this.populate(new File(dir, "AndroidManifest.xml"), "package", packageName);
		this.populate(new File(dir, "assets/www/index.html"), "app.name", appName, "app.url", appURL);
		// aapt reads an unescaped apostrophe or double quote in a string resource as quoting.
		this.populate(new File(dir, "res/values/strings.xml"), "app.name",
				XMLWriter.escapeElement(appName).replace("'", "\\'").replace("\"", "\\\""));
		this.populate(new File(dir, "res/xml/config.xml"),
				"app.name", XMLWriter.escapeElement(appName),
				"app.id", XMLWriter.escapeElement(appId),
				"app.version", XMLWriter.escapeElement(appVersion),
				"app.description", XMLWriter.escapeElement(appDescription),
				"author.name", XMLWriter.escapeElement(authorName),
				"author.url", XMLWriter.escapeElement(authorURL));
	}

	/**
	 * Replacements come as key/value pairs, so the array must have even length; each pair replaces
	 * every ${key} in the file, in order, so a value containing a later key's placeholder is
	 * replaced too.
	 */
	private void populate(final File file, final String... replacements) throws IOException
	{
		String content = IOUtils.readString(file);
		for(int i = 0; i < replacements.length; i += 2)
		{
			content = content.replace("${" + replacements[i] + "}", replacements[i + 1]);
		}
		IOUtils.write(file, content);
	}

	/**
	 * Each service element may carry a config child, whose content is appended to config.xml's
	 * root, and a manifest child, whose permission and feature children become uses-permission and
	 * uses-feature entries; other children are ignored. Each file is parsed only on first need and
	 * written back once at the end, pretty-printed with a four-space indent, and only if it was
	 * touched.
	 */
	private void populateServices(final BuildSettings options, final Collection<ServiceConfiguration> configurations,
			final BuildContext context, final File dir) throws IOException, JDOMException
	{
		final File configFile = new File(dir, "res/xml/config.xml");
		final File manifestFile = new File(dir, "AndroidManifest.xml");
		Document configDocument = null;
		Document manifestDocument = null;
		for(final ServiceConfiguration serviceConfiguration : configurations)
		{
			context.logInfo("Installing service: " + serviceConfiguration.getService());

			final Element serviceElement = serviceConfiguration.getConfiguration();

			final Element serviceConfigElem = serviceElement.getChild("config", serviceElement.getNamespace());
			if(serviceConfigElem != null)
			{
				if(configDocument == null)
				{
					configDocument = new SAXBuilder().build(configFile);
				}
				// cloneContent copies the children, so the service's own element tree is not moved
				// or altered.
				configDocument.getRootElement().addContent(serviceConfigElem.cloneContent());
			}

			final Element serviceManifestElement = serviceElement.getChild("manifest", serviceElement.getNamespace());
			if(serviceManifestElement != null)
			{
				if(manifestDocument == null)
				{
					manifestDocument = new SAXBuilder().build(manifestFile);
				}
				final Element manifestRoot = manifestDocument.getRootElement();
				// Resolves the "android" prefix declared on the manifest root, used as the
				// namespace of the attributes below.
				final Namespace androidNamespace = manifestRoot.getNamespace("android");

				for(final Element child : serviceManifestElement.getChildren())
				{
					switch(child.getName())
					{
						case "permission":
						{
							final Element permissionElement = new Element("uses-permission", manifestRoot.getNamespace());
							final String permissionName = child.getTextTrim();
							// A permission text such as CAMERA becomes
							// android:name="android.permission.CAMERA".
							permissionElement.setAttribute("name", "android.permission." + permissionName,
									androidNamespace);
							manifestRoot.addContent(permissionElement);
						}
						break;

						case "feature":
						{
							final Element featureElement = new Element("uses-feature", manifestRoot.getNamespace());
							final String featureName = child.getTextTrim();
							featureElement.setAttribute("name", featureName, androidNamespace);
							// Features added by services are declared as not required.
							featureElement.setAttribute("required", "false", androidNamespace);
							manifestRoot.addContent(featureElement);
						}
						break;
					}
				}
			}
		}

		if(configDocument != null || manifestDocument != null)
		{
			final Format format = Format.getPrettyFormat();
			format.setIndent("    ");
			final XMLOutputter serializer = new XMLOutputter(format);
			if(configDocument != null)
			{
				try(FileOutputStream out = new FileOutputStream(configFile))
				{
					serializer.output(configDocument, out);
				}
			}
			if(manifestDocument != null)
			{
				try(FileOutputStream out = new FileOutputStream(manifestFile))
				{
					serializer.output(manifestDocument, out);
				}
			}
		}
	}

	/**
	 * Does nothing when app.icon is unset or names a missing file; otherwise walks dir, descending
	 * into every directory and visiting only files named icon.png, and replaces each one.
	 */
	private void replaceIcon(final BuildSettings options, final BuildContext context, final File dir)
			throws IOException
	{
		final String appIconPath = options.getString("app.icon", null);
		if(!StringUtils.isEmpty(appIconPath))
		{
			final File appIconFile = new File(appIconPath);
			if(appIconFile.exists())
			{
				IOUtils.lookupTree(dir, file -> {
					if(file.isFile())
					{
						context.logInfo(
								"Replacing image: " + file.getAbsolutePath().substring(dir.getAbsolutePath().length()));
						this.replaceIcon(appIconFile, file);

					}
					return 0;
				}, file -> {
					return file.isDirectory() || file.getName().equals("icon.png");
				});
			}
		}
	}

	/**
	 * The target size follows the density qualifier of the parent folder, e.g. drawable-hdpi gives
	 * 72 pixels. Qualifiers are matched with their leading dash, so drawable-xhdpi does not match
	 * -hdpi and gets 96. A folder without the drawable- prefix or a known qualifier keeps -1, and
	 * the icon is copied unchanged.
	 */
	private void replaceIcon(final File iconFile, final File target) throws IOException
	{
		int size = -1;
		final String parentName = target.getParentFile().getName();
		if(parentName.startsWith("drawable-"))
		{
			if(parentName.contains("-ldpi"))
			{
				size = 36;
			}
			else if(parentName.contains("-mdpi"))
			{
				size = 48;
			}
			else if(parentName.contains("-tvdpi"))
			{
				size = 64;
			}
			else if(parentName.contains("-hdpi"))
			{
				size = 72;
			}
			else if(parentName.contains("-xhdpi"))
			{
				size = 96;
			}
			else if(parentName.contains("-xxhdpi"))
			{
				size = 144;
			}
			else if(parentName.contains("-xxxhdpi"))
			{
				size = 192;
			}
		}

		if(size == -1)
		{
			IOUtils.copy(iconFile, target);
		}
		else
		{
			BufferedImage image = ImageIO.read(iconFile);
			image = this.resizeImage(image, size);
			PNGWriter.write(image, target);
		}
	}

	/**
	 * Returns the original when it is already size by size; otherwise draws it scaled onto a
	 * square ARGB canvas, stretching non-square input.
	 */
	private BufferedImage resizeImage(final BufferedImage original, final int size)
	{
		if(original.getWidth() == size && original.getHeight() == size)
		{
			return original;
		}

		final BufferedImage resizedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = resizedImage.createGraphics();
		// The Src composite writes source pixels, alpha included, instead of blending them over
		// the empty canvas.
		g.setComposite(AlphaComposite.Src);

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.drawImage(original, 0, 0, size, size, null);
		g.dispose();

		return resizedImage;
	}

	/**
	 * Creates smali/<package path>, unpacks the template smali files there and rewrites the
	 * template's class descriptor prefix to the app package, e.g. "my.app._2nd" gives
	 * "Lmy/app/_2nd/", matching the package written into the manifest.
	 */
	private void createSmalis(final File dir, final String packageName) throws URISyntaxException, IOException
	{
		final String[] packageFragments = StringUtils.split(packageName, '.');
		File smaliDir = new File(dir, "smali");
		for(final String packageFragment : packageFragments)
		{
			smaliDir = new File(smaliDir, packageFragment);
		}
		smaliDir.mkdirs();

		final String smaliPackageName = "L" + packageName.replace('.', '/') + "/";

		ResourceUtils.unpackResources(AndroidBuilder.class, "apps/android/smali/", smaliDir);

		// Only the files directly inside smaliDir are read and rewritten.
		for(final File smaliFile : smaliDir.listFiles())
		{
			String content = IOUtils.readString(smaliFile);
			content = content.replace("Lcom/torvevo/mobile/container/", smaliPackageName);
			IOUtils.write(smaliFile, content);
		}
	}

	/**
	 * The APK is named after app.name, made into a valid filename, and placed in the target
	 * directory; Androlib builds androidDir into it using the extracted aapt.
	 */
	private File packApk(final BuildSettings options, final BuildContext context, final File tempDir,
			final File androidDir) throws IOException, AndrolibException, BuildException, BrutException
	{
		final String appName = options.getString("app.name", "");
		final File apk = new File(context.getTargetDir(), IOUtils.makeValidFilename(appName) + ".apk");

		// aapt binary is needed to build the apk (work dir: tempDir/apktool)
		final File binDir = new File(tempDir, "apktool");
		IOUtils.ensureDir(binDir);

		// get correct aapt binary for current operating system
		final File aaptBinary = this.getAaptBinaryFile(binDir);

		final BuildOptions apkOptions = new BuildOptions();
		apkOptions.aaptPath = aaptBinary.getAbsolutePath();
		new Androlib(apkOptions).build(androidDir, apk);

		return apk;
	}

	/**
	 * Picks the prebuilt aapt bundled with the Androlib library for the detected OS, testing
	 * Windows first, then Unix, then macOS, whose 64-bit binary is saved as plain aapt; any other
	 * system raises BuildException.
	 */
	private File getAaptBinaryFile(final File targetDir)
			throws AndrolibException, IOException, BuildException
	{
		File aaptBinary;
		if(OSDetection.isWindows())
		{
			aaptBinary = this.extractAaptBinary("/prebuilt/windows/aapt.exe", "aapt.exe", targetDir);
		}
		else if(OSDetection.isUnix())
		{
			aaptBinary = this.extractAaptBinary("/prebuilt/linux/aapt", "aapt", targetDir);
		}
		else if(OSDetection.isMacOSX())
		{
			aaptBinary = this.extractAaptBinary("/prebuilt/macosx/aapt_64", "aapt", targetDir);
		}
		else
		{
			throw new BuildException("Unsupported operation system: " + OSDetection.returnOS());
		}

		// try to set binary executable
		if(!aaptBinary.setExecutable(true))
		{
			throw new AndrolibException("Can't set aapt binary as executable");
		}

		return aaptBinary;
	}

	/**
	 * Copies the classpath resource at path, resolved against the Androlib class, to
	 * targetDir/name, overwriting any earlier copy on each build.
	 */
	private File extractAaptBinary(final String path, final String name, final File targetDir)
			throws IOException
	{
		final File aapt = new File(targetDir, name);

		try(FileOutputStream out = new FileOutputStream(aapt))
		{
			try(InputStream in = Androlib.class.getResourceAsStream(path))
			{
				IOUtils.copy(in, out);
			}
		}

		return aapt;
	}

	/**
	 * Reads the keystore path, passwords and alias from the cert settings, each defaulting to
	 * empty, and hands signing of the APK file to the build context.
	 */
	private void signApk(final BuildSettings options, final BuildContext context, final File apk) throws BuildException
	{
		context.logInfo("Signing app...");

		final String keystore = options.getString("cert.keystore", "");
		final String storepass = options.getString("cert.storepass", "");
		final String keypass = options.getString("cert.keypass", "");
		final String alias = options.getString("cert.alias", "");
		String tsa = options.getString("cert.tsa", "");
		// An unset cert.tsa falls back to a fixed public timestamp authority.
		if(tsa.isEmpty())
		{
			tsa = "http://timestamp.digicert.com";
		}

		context.signJarFile(apk, new File(keystore), storepass, keypass, alias, tsa);
	}

}
