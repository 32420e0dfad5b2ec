package com.raltafen.clm.security;

/**
 * Identité de sécurité du poste : celle que la carte CPS a ouverte.
 */
public final class CLMSecurityContext {

	private static final CLMSecurityContext INSTANCE = new CLMSecurityContext();

	private final KeyStoreInfo keyStoreInfo = new KeyStoreInfo();

	public static CLMSecurityContext get() {
		return INSTANCE;
	}

	public KeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	public static class KeyStoreInfo {

		private String nameId;

		public String getNameId() {
			return nameId;
		}

		public void setNameId(String nameId) {
			this.nameId = nameId;
		}

	}

}
