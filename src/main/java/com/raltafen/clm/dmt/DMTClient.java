/*
 * Declares the client operations, which take parameter maps or XML strings and return bytes,
 * strings or a structured response. The nested Factory lazily fetches one shared implementation
 * from the Spring context exposed by CNAMFactoryImpl.
 */
package com.raltafen.clm.dmt;

import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;

import ir.si_infomt.SIINFOMTSIINFOMT;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public interface DMTClient {

	void init(Map<String, String> parameters) throws CNAMException ;
	
	void initSession(Map<String, String> parameters) ;
	
	byte[] teledeclarerMT() throws CNAMException ;
	
	String teledeclarerMT(String xmlBienSante) throws Exception;
	
	public byte[] getCerfa(Map<String, String> parameters) throws CNAMException ;
	
	String infosMT(Map<String, String> parameters) throws CNAMException;
	
	String infosMT(String xmlDmt) throws DMTException, Exception;
	
	SIINFOMTSIINFOMT infosMTStructuredResponse(Map<String, String> parameters) throws CNAMException;
	
	SIINFOMTSIINFOMT infosMTHomologation(String xmlTelemt) throws CNAMException;
	
	public static class Factory {
		
		/**
		 * Cached instance shared by all callers; it stays null until getInstance first resolves
		 * it.
		 */
		private static DMTClient DMT_CLIENT = null;
		
		public static DMTClient getInstance() {
			// The bean is looked up only while the cache is empty, so the Spring context must be
			// available by then.
			if (DMT_CLIENT == null) {
				ApplicationContext springContext = CNAMFactoryImpl.getApplicationContext();
				// Throws ClassCastException if the bean registered under this name does not
				// implement DMTClient.
				DMT_CLIENT = (DMTClient) springContext.getBean("dmt-client.client");
			}
			return DMT_CLIENT;
		}
		
	}

}
