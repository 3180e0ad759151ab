/*
 * Command-line driver: it loads build settings from the properties file named by the first
 * argument and, if given, service definitions from the XML file named by the second. It then runs
 * the Android build into target/example and prints where the APK was written.
 */
import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.ServiceConfiguration;
import com.torvevo.mobilekit.appbuilder.android.AndroidBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Builds an APK: Example SETTINGS.properties [SERVICES.xml]; the APK lands in target/example.
 */
public class Example
{
	public static void main(final String[] args) throws Exception
	{
		final Properties properties = new Properties();
		try(Reader in = new FileReader(args[0]))
		{
			properties.load(in);
		}

		final List<ServiceConfiguration> services = new ArrayList<>();
		if(args.length > 1)
		{
			// Only direct service children of the root count; each whole element is handed on with
			// its name attribute, which JDOM gives as null when absent.
			for(final Element service : new SAXBuilder().build(new File(args[1])).getRootElement().getChildren("service"))
			{
				services.add(new ServiceConfiguration(service.getAttributeValue("name"), service));
			}
		}

		// A fresh temporary work folder is made on each run, and nothing here deletes it
		// afterwards.
		final BuildContext context = new BuildContext(Files.createTempDirectory("appbuilder").toFile(),
				new File("target/example"));
		context.getTargetDir().mkdirs();
		final File apk = new AndroidBuilder().buildApp(new BuildSettings(properties), services, context).getFile();
		System.out.println("APK: " + apk.getAbsolutePath());
	}
}
