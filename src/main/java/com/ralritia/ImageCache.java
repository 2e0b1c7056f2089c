/*
 * Wraps another ChoiceListener and keeps the images it returns, keyed by the requested object.
 */
package com.ralritia;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class ImageCache implements ChoiceListener {
	
	private ChoiceListener source;
	/**
	 * The size is checked before each insert, so with the default limit of 20 the map can reach 21
	 * entries before it is cleared.
	 */
	private int maxSize;
	private HashMap cache = new HashMap();
	
	public ImageCache(ChoiceListener source, int maxSize) {
		this.source = source;
		this.maxSize = maxSize;
	}
	
	public ImageCache(ChoiceListener source) {
		this (source, 20);
	}
	
	public BufferedImage getImage(Object p) {
		if (cache.containsKey(p)) return (BufferedImage)cache.get(p);
		
		BufferedImage img = source.getImage(p);
		// the whole cache is dropped once it grows past its limit
		if (cache.size() > maxSize) cache.clear();
		
		// Null results are not stored, so a missing image is requested from the source again on
		// every call.
		if (img != null) {
			cache.put(p, img);
		}
		return img;
	}

}
