/*
 * Holds one call's state: a mutable parameter map and a readFacturation flag. createDonneesVitale
 * and createDonneesCPS each build a new object and fill it from the same map through the factory's
 * single BeanConverter, so the map's content and the converter's prefix at call time decide the
 * result. clear resets both fields.
 */
package com.raltafen.clm.cnam.core;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import java.util.HashMap;
import java.util.Map;

/**
 * Contexte d'un appel (un par thread) : les paramètres reçus et ceux de la carte CPS.
 */
public class CNAMContext {

	/**
	 * Returned live by getParameters; callers fill it in place.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	private boolean readFacturation;

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void clear() {
		parameters.clear();
		readFacturation = false;
	}

	public boolean isReadFacturation() {
		return readFacturation;
	}

	public void setReadFacturation(boolean readFacturation) {
		this.readFacturation = readFacturation;
	}

	public TypeDonneesVitale createDonneesVitale() {
		TypeDonneesVitale donneesVitale = new TypeDonneesVitale();
		CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(donneesVitale, parameters);
		return donneesVitale;
	}

	public TypeDonneesCPS createDonneesCPS() {
		TypeDonneesCPS donneesCPS = new TypeDonneesCPS();
		CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(donneesCPS, parameters);
		return donneesCPS;
	}

}
