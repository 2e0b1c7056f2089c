/*
 * Encodes text as a QR code with ZXing and fills a black 1x1 rectangle for each set module,
 * leaving unset ones unpainted.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 绘制二维码
 */
public class QRCodeRenderer {
	private String text;

	public QRCodeRenderer(String text) {
		this.text = text;
	}

	public void paint(Graphics2D g, int w, int h) throws Exception {
		// The code is square with side min(w, h): for w = 200 and h = 120 it covers 120x120 from
		// the origin.
		int size = Math.min(w, h);
		HashMap hints = new HashMap();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, new Integer(0));
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		g.setColor(Color.BLACK);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y))
					g.fillRect(x, y, 1, 1);
			}
		}
	}
}
