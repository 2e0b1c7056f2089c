/*
 * Wraps an X509 key manager so that SSL always picks one fixed alias on both the client and server
 * side. Listing aliases and fetching keys and certificate chains pass straight through to the
 * wrapped manager.
 */
package com.hg.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * 只使用指定别名的密钥
 */
public class AliasKeyManager implements X509KeyManager {
	private X509KeyManager manager;
	private String alias;

	public AliasKeyManager(X509KeyManager manager, String alias) {
		this.manager = manager;
		this.alias = alias;
	}

	/**
	 * The key types, issuers and socket are ignored, so this alias is returned even when its key
	 * does not match what was asked for.
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return manager.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return manager.getClientAliases(keyType, issuers);
	}

	public PrivateKey getPrivateKey(String alias) {
		return manager.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return manager.getServerAliases(keyType, issuers);
	}
}
