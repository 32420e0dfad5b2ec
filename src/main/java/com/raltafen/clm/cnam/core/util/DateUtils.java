/*
 * Enum singleton holding one DatatypeFactory, created once. If creation fails, the enum fails to
 * initialize with an IllegalStateException.
 */
package com.raltafen.clm.cnam.core.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public enum DateUtils {

	INSTANCE;

	private final DatatypeFactory datatypeFactory;

	DateUtils() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public XMLGregorianCalendar currentXMLDateUTC() {
		// The calendar is built in the UTC zone with the current time, so the result carries zone
		// offset zero.
		return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
	}

	/**
	 * @param date une date au format XML (aaaa-mm-jj)
	 */
	public XMLGregorianCalendar parseToXMLDate(String date) {
		// Text that is not a valid XML Schema lexical date throws IllegalArgumentException.
		return datatypeFactory.newXMLGregorianCalendar(date);
	}

}
