/*
 * Keeps resources by id: get returns the wrapped object, and remove releases a resource as it
 * leaves the table.
 */
package com.hg.util;

import java.util.Hashtable;

/**
 * 按id登记的连接
 */
public class ConnectionManager {
	private Hashtable resources = new Hashtable();

	/**
	 * Registering an id that already exists replaces the entry without releasing the old resource.
	 */
	public void register(String id, ManagedResource res) {
		resources.put(id, res);
	}

	public Object get(String id) {
		ManagedResource res = id == null ? null : (ManagedResource) resources.get(id);
		return res == null ? null : res.resource;
	}

	public void remove(String id) throws Exception {
		ManagedResource res = (ManagedResource) resources.remove(id);
		if (res != null) {
			res.release();
		}
	}
}
