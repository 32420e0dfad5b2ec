package com.raltafen.clm.cnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.dmt.DMTException;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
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

	@Test
	public void httpErrorThatIsNoSoapFault() {
		new ErrorHandler().handleMessage(reply(500, "application/soap+xml; charset=UTF-8"));
		new ErrorHandler().handleMessage(reply(200, "text/plain"));
		try {
			new ErrorHandler().handleMessage(reply(500, "text/html"));
			fail();
		} catch (Fault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HTTP 500"));
		}
	}

	private static Message reply(int status, String contentType) {
		Message message = new MessageImpl();
		message.put(Message.RESPONSE_CODE, status);
		message.put(Message.CONTENT_TYPE, contentType);
		return message;
	}

}
