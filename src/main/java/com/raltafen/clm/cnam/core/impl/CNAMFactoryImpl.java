package com.raltafen.clm.cnam.core.impl;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class CNAMFactoryImpl {

	/**
	 * Les fichiers Spring des clients (dmt-client.client) et de la carte CPS (cnam-core.cpsTlsManager).
	 */
	private static final String SPRING_FILES = "classpath*:spring/*-context.xml";

	private static ApplicationContext applicationContext;

	private CNAMFactoryImpl() {
	}

	public static synchronized ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			applicationContext = new ClassPathXmlApplicationContext(SPRING_FILES);
		}
		return applicationContext;
	}

}
