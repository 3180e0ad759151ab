/*
 * Runs the real Android build end to end in a temporary folder and checks the APK it makes. The
 * checks cover package name, label, permissions and features as aapt reports them, plus dex and
 * asset contents, services written to config.xml, icons resized per density, URL handling, and
 * signing with a timestamp from a local authority. Each test fills settings and then calls build,
 * which adds defaults, builds, and leaves the work tree in temp for later checks. badging needs
 * build to have run first, since aapt is found under temp.
 */
package com.torvevo.mobilekit.appbuilder.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.instanceOf;

import com.sun.net.httpserver.HttpServer;
import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.ServiceConfiguration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tsa.TimestampAuthority;

public class AndroidBuilderTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by build and the tests; JUnit makes a new instance per test, so each test starts with
	 * empty settings.
	 */
	private final Properties settings = new Properties();
	/**
	 * Collects the build's progress messages through the overridden logInfo.
	 */
	private final List<String> log = new ArrayList<>();
	/**
	 * Set by build; badging and the icon checks look inside it afterwards.
	 */
	private File temp;

	private File build(final List<ServiceConfiguration> services) throws Exception
	{
		// Skips the test, rather than failing it, on other processors.
		Assume.assumeTrue("apktool-lib ships aapt for x86 only, this is " + System.getProperty("os.arch"),
				System.getProperty("os.arch").matches("x86|i386|amd64|x86_64"));
		// putIfAbsent lets values that a test set beforehand win over these defaults.
		settings.putIfAbsent("app.id", "My App/Test");
		settings.putIfAbsent("app.name", "My App");
		settings.putIfAbsent("app.url", "https://example.com/app");
		temp = folder.newFolder("temp");
		final BuildContext context = new BuildContext(temp, folder.newFolder("target"))
		{
			@Override
			public void logInfo(final String message)
			{
				log.add(message);
			}
		};
		return new AndroidBuilder().buildApp(new BuildSettings(settings), services, context).getFile();
	}

	private String badging(final File apk) throws Exception
	{
		final Process aapt = new ProcessBuilder(new File(temp, "apktool/aapt").getPath(), "dump", "badging",
				apk.getPath()).redirectErrorStream(true).start();
		return new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String read(final File apk, final String entry) throws IOException
	{
		try(ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry(entry)))
		{
			// ISO-8859-1 maps every byte to one character, so binary entries such as classes.dex
			// can be searched for ASCII text without decoding errors.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static boolean isSigned(final File apk) throws IOException
	{
		try(ZipFile zip = new ZipFile(apk))
		{
			// An APK counts as signed when the manifest exists, which buildsApp shows an unsigned
			// build lacks.
			return zip.getEntry("META-INF/MANIFEST.MF") != null;
		}
	}

	@Test
	public void buildsApp() throws Exception
	{
		final File apk = build(Collections.emptyList());

		// The file is named from app.name, not from app.id.
		assertEquals(new File(folder.getRoot(), "target/My App.apk"), apk);
		final String badging = badging(apk);
		// app.id "My App/Test" must come out as the lower-case package my.app.test.
		assertThat(badging, containsString("package: name='my.app.test'"));
		assertThat(badging, containsString("application-label:'My App'"));
		assertThat(badging, containsString("launchable-activity: name='my.app.test.MainActivity'"));
		assertThat(read(apk, "classes.dex"), containsString("Lmy/app/test/MainActivity;"));
		// With no query in app.url, cordova=true is added after "?".
		assertThat(read(apk, "assets/www/index.html"), containsString("url=https://example.com/app?cordova=true\""));
		assertFalse("signed without cert.use", isSigned(apk));
		// Without app.icon the template icons stay.
		try(InputStream template = AndroidBuilder.class
				.getResourceAsStream("apps/android/template/res/drawable-hdpi/icon.png"))
		{
			// temp/android holds the builder's work copy of the template, so the icon there must
			// equal the packaged original byte for byte.
			assertArrayEquals(template.readAllBytes(),
					Files.readAllBytes(new File(temp, "android/res/drawable-hdpi/icon.png").toPath()));
		}
	}

	@Test
	public void installsServices() throws Exception
	{
		final List<ServiceConfiguration> services = new ArrayList<>();
		// Two services: one with a preference plus a manifest part naming a permission and a
		// feature, and one with a preference only.
		for(final Element service : new SAXBuilder().build(new StringReader("<services>"
				+ "<service name='camera'><config><preference name='camera' value='on'/></config>"
				+ "<manifest><permission>CAMERA</permission><feature>android.hardware.camera</feature></manifest></service>"
				+ "<service name='vibration'><config><preference name='vibration' value='on'/></config></service>"
				+ "</services>")).getRootElement().getChildren())
		{
			services.add(new ServiceConfiguration(service.getAttributeValue("name"), service));
		}
		// Quotes, an apostrophe and ampersands check escaping in config.xml and in the manifest.
		settings.setProperty("app.name", "Tom's \"Big\" App & Co");
		settings.setProperty("author.name", "Smith & Sons");
		settings.setProperty("author.url", "https://example.com/?a=1&b=2");
		final File apk = build(services);

		assertTrue(log.containsAll(List.of("Installing service: camera", "Installing service: vibration")));
		final String config = Files.readString(new File(temp, "android/res/xml/config.xml").toPath());
		assertThat(config, containsString("<preference name=\"camera\" value=\"on\" />"));
		assertThat(config, containsString("<preference name=\"vibration\" value=\"on\" />"));
		// & must be escaped both in the attribute and in the element text.
		assertThat(config, containsString("<author href=\"https://example.com/?a=1&amp;b=2\">Smith &amp; Sons</author>"));
		final String badging = badging(apk);
		// aapt prints quotes in the label with a backslash, hence the escaped sequences.
		assertThat(badging, containsString("application-label:'Tom's \\\"Big\\\" App & Co'"));
		// A bare CAMERA permission must come out with the android.permission. prefix.
		assertThat(badging, containsString("uses-permission: name='android.permission.CAMERA'"));
		// The feature must be declared but marked as not required.
		assertThat(badging, containsString("uses-feature-not-required: name='android.hardware.camera'"));
	}

	@Test
	public void replacesIconAtEveryDensity() throws Exception
	{
		// Gray with alpha loads as a custom image type, a palette as an indexed one.
		final BufferedImage gray = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
				true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE), Raster.createInterleavedRaster(
						DataBuffer.TYPE_BYTE, 100, 50, 2, null), false, null);
		final BufferedImage palette = new BufferedImage(100, 50, BufferedImage.TYPE_BYTE_BINARY,
				new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[2], new byte[2], new byte[] {0, -1}));
		for(final BufferedImage image : List.of(gray, palette))
		{
			// The left half is opaque, the right half stays transparent.
			final Graphics2D g = image.createGraphics();
			g.setColor(image == gray ? Color.WHITE : Color.RED);
			g.fillRect(0, 0, 50, 50);
			g.dispose();
			// The folder is rebuilt for each image because newFolder and newFile throw when their
			// names already exist.
			folder.delete();
			folder.create();
			final File icon = folder.newFile("icon.png");
			ImageIO.write(image, "png", icon);
			settings.setProperty("app.icon", icon.getPath());
			final File apk = build(Collections.emptyList());

			try(ZipFile zip = new ZipFile(apk))
			{
				final BufferedImage hdpi = ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable-hdpi/icon.png")));
				// The 100x50 source must come out as a 72x72 square at hdpi.
				assertEquals(72, hdpi.getWidth());
				assertEquals(72, hdpi.getHeight());
				// The expected colour is read from the source image itself, so the check holds
				// whatever colour the palette gave the drawn red.
				assertEquals(image.getRGB(0, 0), hdpi.getRGB(0, 0));
				// The top-right pixel must be fully transparent; >>> 24 leaves just the alpha
				// byte, 0 to 255.
				assertEquals(0, hdpi.getRGB(71, 0) >>> 24);
				final BufferedImage xxxhdpi = ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable-xxxhdpi/icon.png")));
				assertEquals(192, xxxhdpi.getWidth());
			}
		}
	}

	@Test
	public void makesJavaPackageNameAndKeepsUrlQuery() throws Exception
	{
		// The expected name shows the id trimmed and lowercased and runs of spaces and slashes
		// turned into single dots. It also shows _ put before 2go and after class, and a--b_-c
		// made into a__b_c.
		settings.setProperty("app.id", " Acme  Corp//2go/Class/a--b_-c ");
		settings.setProperty("app.url", "https://example.com/app?x=1");
		final File apk = build(Collections.emptyList());

		assertThat(badging(apk), containsString("package: name='acme.corp._2go.class_.a__b_c'"));
		// An existing query is kept, and cordova=true is appended with &.
		assertThat(read(apk, "assets/www/index.html"), containsString("url=https://example.com/app?x=1&cordova=true\""));
	}

	@Test
	public void missingUrlFailsBuild() throws Exception
	{
		// putIfAbsent leaves this empty value in place, and getString returns it rather than a
		// default.
		settings.setProperty("app.url", "");
		try
		{
			build(Collections.emptyList());
			fail();
		}
		catch(final BuildException e)
		{
			// The URL error must arrive wrapped as the BuildException's cause.
			assertThat(e.getCause(), instanceOf(MalformedURLException.class));
		}
	}

	private void useKeystore(final String storepass) throws Exception
	{
		final File keystore = new File(folder.getRoot(), "keystore.p12");
		// keytool makes a new RSA key under alias app, in the default keystore type, protected by
		// the password written here.
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-alias", "app", "-keyalg", "RSA",
				"-dname", "CN=App Signer").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		settings.setProperty("cert.use", "true");
		settings.setProperty("cert.keystore", keystore.getPath());
		// Only the store password comes from the argument, so a test can pass a wrong one while
		// the key password stays right.
		settings.setProperty("cert.storepass", storepass);
		settings.setProperty("cert.keypass", "secret");
		settings.setProperty("cert.alias", "app");
	}

	@Test
	public void signsApkWithTimestamp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below.
		final HttpServer authority = TimestampAuthority.start(0);
		try
		{
			useKeystore("secret");
			settings.setProperty("cert.tsa", "http://localhost:" + authority.getAddress().getPort() + "/");
			final File apk = build(Collections.emptyList());

			// Opened with verification on; an entry's signers are known only after its bytes have
			// been read fully.
			try(JarFile jar = new JarFile(apk, true))
			{
				for(final JarEntry entry : Collections.list(jar.entries()))
				{
					// The signature files under META-INF are not signed themselves.
					if(!entry.getName().startsWith("META-INF/"))
					{
						jar.getInputStream(entry).readAllBytes();
						final CodeSigner[] signers = entry.getCodeSigners();
						assertNotNull(entry.getName(), signers);
						assertEquals("CN=App Signer", ((X509Certificate)signers[0].getSignerCertPath().getCertificates()
								.get(0)).getSubjectX500Principal().getName());
						assertNotNull(entry.getName(), signers[0].getTimestamp());
					}
				}
			}
		}
		finally
		{
			authority.stop(0);
		}
	}

	@Test
	public void wrongStorepassFailsSigning() throws Exception
	{
		useKeystore("wrong");
		try
		{
			build(Collections.emptyList());
			fail();
		}
		catch(final BuildException e)
		{
			// The keystore's wrong-password error reaches this message through BuildException's
			// cause constructor.
			assertThat(e.getMessage(), containsString("password"));
			// The unsigned APK must still sit at its target path after the failed signing.
			assertFalse(isSigned(new File(folder.getRoot(), "target/My App.apk")));
		}
	}
}
