/*
 * Reads a serialized nine-patch chunk from a byte array in native byte order into padding,
 * division boundaries and region colors; parse is the only method that fills these fields.
 */
package com.ew.commonlogsdk.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 九宫格解析工具类
 */
public class NinePatch {

    public final Rect padding = new Rect();

    public int[] xDivs;

    public int[] yDivs;

    public int[] colors;

    private static void readInts(int[] array, ByteBuffer buffer) {
        for (int i = 0, count = array.length; i < count; i++) {
            array[i] = buffer.getInt();
        }
    }

    private static void checkDivision(int div) {
        // A division count must be nonzero and even, so a count of 0 or 3 throws.
        if (div == 0 || (div & 0x01) != (0)) {
            throw new RuntimeException("invalid nine-patch: " + div);
        }
    }

    public static NinePatch parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(
                ByteOrder.nativeOrder());
        byte wasSerialized = buffer.get();
        // A zero first byte means there is no serialized chunk, and null is returned.
        if (wasSerialized == 0) {
            return null;
        }

        NinePatch patch = new NinePatch();
        // The three count bytes come first, in the order x, y, colors, and set the array lengths
        // that readInts fills later.
        patch.xDivs = new int[buffer.get()];
        patch.yDivs = new int[buffer.get()];
        patch.colors = new int[buffer.get()];
        checkDivision(patch.xDivs.length);
        checkDivision(patch.yDivs.length);
        buffer.getInt(); // skipped
        buffer.getInt(); // skipped
        patch.padding.left = buffer.getInt();
        patch.padding.right = buffer.getInt();
        patch.padding.top = buffer.getInt();
        patch.padding.bottom = buffer.getInt();
        buffer.getInt(); // skipped
        // The arrays are filled in the order x, y, colors; data shorter than the counts demand
        // throws BufferUnderflowException.
        readInts(patch.xDivs, buffer);
        readInts(patch.yDivs, buffer);
        readInts(patch.colors, buffer);
        return patch;
    }
}
