package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;

import java.util.UUID;

import siram.lps.ctxlps.ContexteLPS;

public enum CNAMObjectFactory {

	INSTANCE;

	private final BeanConverter beanConverter = new BeanConverter();

	public BeanConverter getBeanConverter() {
		return beanConverter;
	}

	/**
	 * @return le contexte LPS de l'appel : son identifiant, l'heure et l'émetteur (le PS de la carte)
	 */
	public ContexteLPS createContextLPS() {
		ContexteLPS contexteLPS = new ContexteLPS();
		contexteLPS.setId(UUID.randomUUID().toString());
		contexteLPS.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
		contexteLPS.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
		return contexteLPS;
	}

}
