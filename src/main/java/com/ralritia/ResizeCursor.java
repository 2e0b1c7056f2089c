/*
 * Wraps an AWT Cursor and provides shared static instances for the eight resize directions, for
 * moving and for the default pointer. Code that needs one of these cursors can use the shared
 * instance instead of creating a new Cursor each time.
 */
package com.ralritia;

import java.awt.Cursor;

//调整大小和移动用的光标
class ResizeCursor {
    private Cursor cursor;

    public ResizeCursor(Cursor c) {
        cursor = c;
    }

    public Cursor getCursor() {
        return cursor;
    }

    static ResizeCursor nwCursor = new ResizeCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
    static ResizeCursor nCursor = new ResizeCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
    static ResizeCursor neCursor = new ResizeCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
    static ResizeCursor eCursor = new ResizeCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
    static ResizeCursor seCursor = new ResizeCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
    static ResizeCursor sCursor = new ResizeCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
    static ResizeCursor swCursor = new ResizeCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
    static ResizeCursor wCursor = new ResizeCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
    static ResizeCursor moveCursor = new ResizeCursor(new Cursor(Cursor.MOVE_CURSOR));
    static ResizeCursor defaultCursor = new ResizeCursor(new Cursor(Cursor.DEFAULT_CURSOR));

}
