package com.raltafen.clm.cnam.core;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.ws.BindingProvider;

/**
 * La carte CPS du professionnel de santé, son lecteur et la connexion TLS qu'elle authentifie.
 */
public interface CPSListenerAndTLSManager {

	void init(Map<String, String> parameters) throws CNAMException;

	SSLContext createSSLContext() throws CNAMException;

	void setTLS(BindingProvider provider, SSLContext sslContext) throws CNAMException;

	/**
	 * @param cardRequired une carte doit avoir été lue
	 */
	void check(boolean cardRequired) throws CNAMException;

	/**
	 * Vérifie que la carte porte un professionnel de santé.
	 */
	void checkPS() throws CNAMException;

	/**
	 * Copie les données du PS de la carte dans les paramètres du contexte courant.
	 */
	void initPSParams() throws CNAMException;

}
