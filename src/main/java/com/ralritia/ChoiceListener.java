/*
 * Callback that supplies an image for each option shown in a list.
 */
package com.ralritia;

import java.awt.image.BufferedImage;

/**
 * 为列表中的选项提供图片
 */
public interface ChoiceListener {
	public BufferedImage getImage(Object p);
}
