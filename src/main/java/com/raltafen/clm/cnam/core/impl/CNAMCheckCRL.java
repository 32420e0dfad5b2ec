/*
 * Checks the server certificate chain of an https URL. It connects with the given SSLContext,
 * reads the certificates the server presents, checks each one's validity dates, then runs PKIX
 * validation with revocation checking against the JRE cacerts file. Any failure, network or
 * certificate, becomes one CNAMException naming the URL; other schemes return at once.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Vérifie les certificats du serveur (validité, révocation) avant le premier appel.
 */
public final class CNAMCheckCRL {

	private CNAMCheckCRL() {
	}

	public static void checkServerCertificate(SSLContext sslContext, String url) throws CNAMException {
		// The test is case-sensitive, so "HTTPS:" is skipped as well.
		if (!url.startsWith("https:")) {
			return;
		}
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			// The TLS handshake runs here with the SSLContext's own trust managers, before any
			// check below.
			connection.connect();
			Certificate[] certificates = connection.getServerCertificates();
			connection.disconnect();
			// Throws if the current time is outside any certificate's notBefore–notAfter window.
			for (Certificate certificate : certificates) {
				((X509Certificate) certificate).checkValidity();
			}
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Trust anchors come from the cacerts file under java.home, not from sslContext, so a
			// server trusted only by the SSLContext can still be refused here.
			try (InputStream in = new FileInputStream(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
				trustStore.load(in, null);
			}
			PKIXParameters parameters = new PKIXParameters(trustStore);
			parameters.setRevocationEnabled(true);
			// The chain is validated in the order the server sent it, leaf first.
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates)), parameters);
		} catch (Exception e) {
			throw new CNAMException("certificat du serveur " + url + " refusé : " + e.getMessage(), e);
		}
	}

}
