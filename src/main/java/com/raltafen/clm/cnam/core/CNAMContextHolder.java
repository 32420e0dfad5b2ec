/*
 * Gives each thread its own CNAMContext, created on first access and reused by later calls on that
 * thread.
 */
package com.raltafen.clm.cnam.core;

public final class CNAMContextHolder {

	private static final ThreadLocal<CNAMContext> CONTEXT = ThreadLocal.withInitial(CNAMContext::new);

	private CNAMContextHolder() {
	}

	public static CNAMContext currentContext() {
		return CONTEXT.get();
	}

}
