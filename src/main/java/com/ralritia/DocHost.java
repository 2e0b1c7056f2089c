/*
 * Receives notice when a server client connects or disconnects.
 */
package com.ralritia;

/**
 * 文档服务器连接的监听
 */
public interface DocHost {
	void onConnected(XdocServerClient client);

	void onDisconnected(XdocServerClient client);
}
