/*
 * Plugin interface that names a group of images and lists the image names.
 */
package com.hg.xdoc;

/**
 * 图片库插件:有名称的一组图片
 */
public interface XImgLib {
	public String getName();

	/**
	 * 库中各图片的名称
	 */
	public String[] getImgs();
}
