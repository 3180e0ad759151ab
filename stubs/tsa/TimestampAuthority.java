/*
 * Runs a local RFC 3161 timestamp server over HTTP on the loopback address; start returns the
 * running server so a caller can read its port and stop it.
 */
package tsa;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for a public RFC 3161 timestamp authority, so that signing runs and tests stay on this
 * machine. It makes a key and a self-signed timestamping certificate at start and answers the
 * requests POSTed to http://localhost:PORT/.
 *
 * Start: java -cp CLASSPATH stubs/tsa/TimestampAuthority.java PORT
 */
public class TimestampAuthority
{
	public static HttpServer start(final int port) throws Exception
	{
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keys = generator.generateKeyPair();
		final X500Name name = new X500Name("CN=Local Timestamp Authority");
		final Date now = new Date();
		// Unlike a public authority, whose certificate chains up to a certificate authority, this
		// one is self-signed, made fresh at each start and valid for 365 days.
		final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L * 365),
						name, keys.getPublic())
						.addExtension(Extension.extendedKeyUsage, true,
								new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		final TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
				new ASN1ObjectIdentifier("1.2.3.4"));
		// Put in a reply only when its request asks for the certificate.
		tokens.addCertificates(new JcaCertStore(List.of(certificate)));
		final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		final AtomicLong serial = new AtomicLong();

		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				final TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
				final byte[] reply = responses
						.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			catch(final Exception e)
			{
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(final String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
		System.out.println("Timestamp authority at http://localhost:" + args[0] + "/");
	}
}
