package com.raltafen.clm.stubs;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.security.CLMSecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * STAND-IN for the CPS card and its reader (cnam-core's CPSListenerAndTLSManager), which this
 * project cannot have: the card is the classpath file cps-card.properties (porteur.* entries),
 * read at init; the TLS context is the JVM's default one.
 */
public class CPSCardStub implements CPSListenerAndTLSManager {

	private static final String IDENTIFIANT = "porteur.caracteristiquesNationales.identifiantNational.value";

	private static final String CARD = "cps-card.properties";

	private Properties card;

	@Override
	public void init(Map<String, String> parameters) throws CNAMException {
		card = null;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(CARD)) {
			if (in != null) {
				card = new Properties();
				card.load(in);
			}
		} catch (IOException e) {
			throw new CNAMException("lecture de la carte CPS impossible", e);
		}
	}

	@Override
	public SSLContext createSSLContext() throws CNAMException {
		CLMSecurityContext.get().getKeyStoreInfo().setNameId(card == null ? null : card.getProperty(IDENTIFIANT));
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new CNAMException(e.getMessage(), e);
		}
	}

	@Override
	public void setTLS(BindingProvider provider, SSLContext sslContext) {
		TLSClientParameters tls = new TLSClientParameters();
		tls.setSSLSocketFactory(sslContext.getSocketFactory());
		((HTTPConduit) ClientProxy.getClient(provider).getConduit()).setTlsClientParameters(tls);
	}

	@Override
	public void check(boolean cardRequired) throws CNAMException {
		if (cardRequired && card == null) {
			throw new CNAMException("aucune carte CPS lue");
		}
	}

	@Override
	public void checkPS() throws CNAMException {
		if (StringUtils.isBlank(card.getProperty("porteur.nomPatronymique"))) {
			throw new CNAMException("la carte CPS ne porte aucun professionnel de santé");
		}
	}

	@Override
	public void initPSParams() {
		Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
		boolean facturation = CNAMContextHolder.currentContext().isReadFacturation();
		for (String key : card.stringPropertyNames()) {
			if (facturation || !key.contains("situationFacturation")) {
				parameters.putIfAbsent(key, card.getProperty(key));
			}
		}
	}

}
