/*
 * Draws a barcode element from two attributes, a symbology type and a value, which setAttMap and
 * getAttMap keep in step with the attribute map. QR codes are painted by QRCodeRenderer. Other
 * types go through createBarcode, which finds a Barbecue BarcodeFactory method named after the
 * type by reflection, and paintContent prints the result. autoSize builds the same barcode to size
 * the element, and any painting failure is shown as red text instead.
 */
package com.ralritia;

import com.hg.util.LibraryLoader;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

public class EleBarcode extends Block {
    /**
     * Symbology name; it selects the QR path when equal to QRCode and otherwise forms the factory
     * method name create<type>.
     */
    private String barcodeType;
    private String barcodeValue;

    /**
     * Copies are built from the attribute map, which carries type and value along with the block's
     * own attributes.
     */
    protected DocElement createCopy(XDoc doc) {
        return new EleBarcode(doc, this.getAttMap());
    }

    public EleBarcode(XDoc doc, HashMap map) {
        super(doc, map);
    }

    public EleBarcode(XDoc doc) {
        super(doc);
    }

    public Object clone() {
        return new EleBarcode(this.document, this.getAttMap());
    }

    /**
     * Empty type and value make createBarcode return null, so a fresh element paints nothing until
     * both are set.
     */
    protected void init() {
        super.init();
        this.label = "barcode";
        this.barcodeType = "";
        this.barcodeValue = "";
        this.content = null;
    }

    public void setAttMap(HashMap map) {
        super.setAttMap(map);
        this.barcodeType = MapUtil.getString(map, "type", this.barcodeType);
        this.barcodeValue = MapUtil.getString(map, "value", this.barcodeValue);
    }

    public HashMap getAttMap() {
        HashMap attMap = super.getAttMap();
        attMap.put("type", this.barcodeType);
        attMap.put("value", this.barcodeValue);
        return attMap;
    }

    /**
     * Returns null when type or value is empty or no matching factory method exists; errors raised
     * inside the factory reach the caller wrapped in an InvocationTargetException.
     */
    private Barcode createBarcode() throws Exception {
        Barcode barcode = null;
        // 去掉校验位等只用于绘制,保存的值不变
        String value = this.barcodeValue;
        if (this.barcodeType.length() > 0 && value.length() > 0) {
            // A 13-character EAN13 value loses its last character and a 17-character Bookland
            // value loses its first four, e.g. 9780306406157 is drawn from 978030640615.
            if (this.barcodeType.equals("EAN13") && value.length() == 13) {
                value = value.substring(0, 12);
            } else if (this.barcodeType.equals("Bookland") && value.length() == 17) {
                value = value.substring(4);
            }

            if (this.barcodeType.equals("UCC128")) {
                // Split at commas into two arguments, e.g. 01,123 gives 01 and 123, while 123
                // alone gives 123 and an empty string.
                String[] parts = value.split(",");
                barcode = BarcodeFactory.createUCC128(parts[0], parts.length > 1 ? parts[1] : "");
            } else {
                // 0: create<type>(String), 1: create<type>(String, boolean)
                byte variant = 0;
                Method factoryMethod = null;

                try {
                    Class factoryClass = barcodeFactoryClass;
                    if (barcodeFactoryClass == null) {
                        try {
                            factoryClass = barcodeFactoryClass = Class.forName("net.sourceforge.barbecue.BarcodeFactory");
                        } catch (ClassNotFoundException ex) {
                            throw new NoClassDefFoundError(ex.getMessage());
                        }
                    }

                    // For a type such as Code128 this looks up createCode128(String); if getMethod
                    // throws, the catch below retries with a (String, boolean) signature.
                    String methodName = (new StringBuffer()).append("create").append(this.barcodeType).toString();
                    Class[] paramTypes = new Class[1];
                    Class paramType = stringClass;
                    if (stringClass == null) {
                        try {
                            paramType = stringClass = Class.forName("java.lang.String");
                        } catch (ClassNotFoundException ex) {
                            throw new NoClassDefFoundError(ex.getMessage());
                        }
                    }

                    paramTypes[0] = paramType;
                    factoryMethod = factoryClass.getMethod(methodName, paramTypes);
                } catch (Throwable e) {
                    // Still null here means the one-argument lookup failed; any failure of this
                    // second lookup is ignored, leaving factoryMethod null.
                    if (factoryMethod == null) {
                        try {
                            Class factoryClass = barcodeFactoryClass;
                            if (barcodeFactoryClass == null) {
                                try {
                                    factoryClass = barcodeFactoryClass = Class.forName("net.sourceforge.barbecue.BarcodeFactory");
                                } catch (ClassNotFoundException ex2) {
                                    throw new NoClassDefFoundError(ex2.getMessage());
                                }
                            }

                            String methodName = (new StringBuffer()).append("create").append(this.barcodeType).toString();
                            Class[] paramTypes = new Class[2];
                            Class paramType = stringClass;
                            if (stringClass == null) {
                                try {
                                    paramType = stringClass = Class.forName("java.lang.String");
                                } catch (ClassNotFoundException ex2) {
                                    throw new NoClassDefFoundError(ex2.getMessage());
                                }
                            }

                            paramTypes[0] = paramType;
                            paramTypes[1] = Boolean.TYPE;
                            factoryMethod = factoryClass.getMethod(methodName, paramTypes);
                            variant = 1;
                        } catch (Throwable e2) {
                        }
                    }
                }

                // The boolean variant is always invoked with true.
                if (factoryMethod != null) {
                    if (variant == 0) {
                        barcode = (Barcode)factoryMethod.invoke((Object)null, value);
                    } else {
                        barcode = (Barcode)factoryMethod.invoke((Object)null, value, true);
                    }
                }
            }
        }

        return barcode;
    }

    protected void paintContent(Graphics2D g, Shape shape) {
        try {
            if (this.isQRCode()) {
                // The zxing library is loaded before rendering; the QR code is drawn to the full
                // width and height of the shape bounds.
                LibraryLoader.load("zxing");
                Rectangle bounds = shape.getBounds();
                (new QRCodeRenderer(this.barcodeValue)).paint(g, (int)bounds.getWidth(), (int)bounds.getHeight());
            } else {
                Barcode barcode = this.createBarcode();
                if (barcode != null) {
                    // Bars take the element height less 16, e.g. 60 gives 44-unit bars.
                    barcode.setBarHeight(this.height - 16);
                    // Alpha 0 makes the barcode background fully transparent, so only the bars and
                    // text are painted.
                    barcode.setBackground(new Color(255, 255, 255, 0));
                    barcode.setFont(FontCache.getFont("", 0, 14.0F));
                    barcode.print(g);
                }
            }
        } catch (Throwable e) {
            // Factory exceptions arrive wrapped by reflection, so the target is unwrapped to show
            // its own message, or toString when that is null.
            Throwable cause = e;
            if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)e).getTargetException();
            }

            g.setFont(FontCache.getFont("", 0, 12.0F));
            g.setColor(Color.RED);
            g.drawString(cause.getMessage() != null ? cause.getMessage() : cause.toString(), 0, 12);
        }

    }

    private boolean isQRCode() {
        return this.barcodeType.equals("QRCode");
    }

    /**
     * Any ContainerElement child hands sizing entirely to Block.
     */
    public void autoSize() {
        boolean hasContainer = false;

        for(int i = 0; i < this.children.size(); ++i) {
            if (this.children.get(i) instanceof ContainerElement) {
                hasContainer = true;
                break;
            }
        }

        if (hasContainer) {
            super.autoSize();
        } else {
            try {
                if (!this.isQRCode()) {
                    Barcode barcode = this.createBarcode();
                    if (barcode != null) {
                        Dimension size = barcode.getPreferredSize();
                        // A 0 by 0 preferred size is ignored; size is replaced only in autosize
                        // mode when not fixed.
                        if (size.width != 0 || size.height != 0) {
                            if (this.sizeMode.equals("autosize") && !isFixedSize(this)) {
                                this.width = size.width;
                                this.height = size.height;
                                return;
                            }
                        }
                    }
                } else {
                    if (this.sizeMode.equals("autosize") && !isFixedSize(this)) {
                        // QR codes are made square at the smaller side, e.g. 120 by 80 becomes 80
                        // by 80.
                        this.width = this.height = Math.min(this.width, this.height);
                        return;
                    }
                }
            } catch (Throwable e) {
            }

            // Reached when a size was not applied or an error was swallowed, so Block's sizing
            // acts as the fallback.
            super.autoSize();
        }
    }

    static Class barcodeFactoryClass;
    static Class stringClass;
    static Class unusedClass;
}
