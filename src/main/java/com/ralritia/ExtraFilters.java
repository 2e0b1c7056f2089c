/*
 * Applies an effect named by a class name: a BufferedImageOp class is created through its
 * no-argument constructor; any other name or any failure returns the input image.
 */
package com.ralritia;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * ImageFilters不认识的效果:效果名为BufferedImageOp实现类的类名时,以其缺省设置应用于图片,
 * 其他名称返回原图
 */
public class ExtraFilters {
	public static BufferedImage apply(BufferedImage image, String filterName) {
		try {
			Class<?> cls = Class.forName(filterName, false, ExtraFilters.class.getClassLoader());
			if (!BufferedImageOp.class.isAssignableFrom(cls)) {
				return image;
			}
			BufferedImageOp op = (BufferedImageOp) cls.newInstance();
			return op.filter(image, null);
		} catch (Exception e) {
			return image;
		}
	}
}
