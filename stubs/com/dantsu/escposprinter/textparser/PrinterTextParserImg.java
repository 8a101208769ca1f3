// Stand-in for com.dantsu.escposprinter.textparser.PrinterTextParserImg of DantSu's ESCPOS-ThermalPrinter-Android
// library. Encodes a bitmap as an ESC/POS raster image command (GS v 0) in hexadecimal, for an <img> tag.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinterSize;

public class PrinterTextParserImg {

    /**
     * Each pixel darker than mid-grey prints black; the row is padded to whole bytes. gradient is accepted for
     * the library's signature; this stand-in always thresholds.
     */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap, boolean gradient) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] cmd = new byte[8 + bytesPerRow * height];
        cmd[0] = 0x1d;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        cmd[4] = (byte) (bytesPerRow & 0xff);
        cmd[5] = (byte) ((bytesPerRow >> 8) & 0xff);
        cmd[6] = (byte) (height & 0xff);
        cmd[7] = (byte) ((height >> 8) & 0xff);
        int i = 8;
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width) {
                        int c = bitmap.getPixel(x, y);
                        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        if (Color.alpha(c) > 127 && lum < 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                cmd[i++] = (byte) b;
            }
        }
        final String digits = "0123456789ABCDEF";
        StringBuilder hex = new StringBuilder(cmd.length * 2);
        for (byte v : cmd) {
            hex.append(digits.charAt((v >> 4) & 0x0f)).append(digits.charAt(v & 0x0f));
        }
        return hex.toString();
    }
}
