/*
 * Pairs a resource object with the release step that ConnectionManager runs when its id is
 * removed.
 */
package com.hg.util;

/**
 * 由ConnectionManager管理的资源，移除时释放
 */
public abstract class ManagedResource {
	public Object resource;

	public ManagedResource(Object resource) {
		this.resource = resource;
	}

	public abstract void release() throws Exception;
}
