package com.raltafen.clm.cnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltafen.clm.dmt.DMTException;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Test;

public class ErrorHelperTest {

	@Test
	public void soapFaultIsKeptAsDetail() throws Exception {
		SOAPFaultException fault = new SOAPFaultException(SOAPFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL)
				.createFault("Matricule absent", new QName(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE, "Sender")));

		DMTException e = ErrorHelper.handleException(new WebServiceException(fault), "DMT_CLIENT_001", DMTException.class);

		assertEquals("DMT_CLIENT_001", e.getErrorCode());
		assertTrue(e.getDetailCode().endsWith(":Sender"));
		assertEquals("Matricule absent", e.getDetailLabel());
	}

	@Test
	public void otherExceptions() {
		DMTException e = ErrorHelper.handleException(new IOException("connexion refusée"), "DMT_CLIENT_002", DMTException.class);
		assertEquals("DMT_CLIENT_002", e.getErrorCode());
		assertTrue(e.getMessage().endsWith("connexion refusée"));
		assertNull(e.getDetailCode());

		assertSame(e, ErrorHelper.handleException(e, "DMT_CLIENT_001", DMTException.class));
	}

}
