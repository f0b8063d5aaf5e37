// Stand-in for the QRGen Android module (net.glxn.qrgen.android), which no registry here serves.
// It builds on the served QRGen core (AbstractQRCode) and leaves the encoding to zxing.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A QR code for one text, drawn black on white. The size defaults to the core's 125 x 125 px.
 */
public class QRCode extends AbstractQRCode {

    private final String text;

    protected QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    @Override
    public QRCode withSize(int width, int height) {
        super.withSize(width, height);
        return this;
    }

    @Override
    public QRCode withHint(EncodeHintType hintType, Object value) {
        super.withHint(hintType, value);
        return this;
    }

    /**
     * The code as a width x height bitmap, one pixel per matrix cell.
     */
    public Bitmap bitmap() {
        try {
            BitMatrix matrix = createMatrix(text);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image from text due to underlying exception", e);
        }
    }

    @Override
    public File file() {
        try {
            File file = createTempFile();
            writeToFile(file);
            return file;
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }

    @Override
    public File file(String name) {
        try {
            File file = createTempFile(name);
            writeToFile(file);
            return file;
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }

    /**
     * Writes the bitmap as PNG. The core's ImageType is not consulted: Android encodes PNG here.
     */
    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }

    private void writeToFile(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeToStream(out);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }
}
