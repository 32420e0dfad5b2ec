/*
 * JAXB root element marshalled by field access, so its four fields need no getters. toString
 * returns the marshalled XML document, not a debug string, so logging an instance writes XML.
 */
package com.raltafen.clm.cnam.core;

import java.io.StringWriter;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Erreur rendue par les appels XML ; toString() en donne le document.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CNAMError {

	private String code;

	private String message;

	private String detailCode;

	private String detailLabel;

	/**
	 * JAXB needs this no-arg constructor to create instances when reading.
	 */
	public CNAMError() {
	}

	public CNAMError(String code, String message, String detailCode, String detailLabel) {
		this.code = code;
		this.message = message;
		this.detailCode = detailCode;
		this.detailLabel = detailLabel;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		// Fields left null are omitted from the output.
		JAXB.marshal(this, writer);
		return writer.toString();
	}

}
