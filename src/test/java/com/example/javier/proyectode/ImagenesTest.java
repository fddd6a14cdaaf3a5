/*
 * Checks Selector's image helpers under Robolectric: shrinking a large JPEG read from a path or
 * from a stream, the null result for a missing file, and corner rounding with and without a square
 * crop. Sample JPEGs are written into the cache dir from blank bitmaps made by SelectorTest.jpeg.
 */
package com.example.javier.proyectode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImagenesTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    /**
     * Each file is named by its size, for example 2048x1024.jpg, so samples of different sizes do
     * not overwrite each other.
     */
    private File jpeg(int ancho, int alto) throws Exception {
        File f = new File(contexto.getCacheDir(), ancho + "x" + alto + ".jpg");
        Files.write(f.toPath(), SelectorTest.jpeg(ancho, alto));
        return f;
    }

    @Test
    public void reducenLasFotosGrandes() throws Exception {
        File f = jpeg(2048, 1024);
        Bitmap desdeFichero = Selector.reduceBitmap(contexto, f.getPath(), 1024, 1024);
        // A 2048x1024 image fitted to a 1024x1024 box keeps its 2:1 ratio: the width limit halves
        // both sides, giving 1024x512.
        assertEquals(1024, desdeFichero.getWidth());
        assertEquals(512, desdeFichero.getHeight());
        Bitmap desdeStream = Selector.reduceBitmapFromStream(contexto, new FileInputStream(f), 1024, 1024);
        assertEquals(1024, desdeStream.getWidth());
        assertEquals(512, desdeStream.getHeight());
        // decodeAndResizeFile takes no bounds, and a 400x400 file comes back 100 pixels wide.
        assertEquals(100, Selector.decodeAndResizeFile(jpeg(400, 400)).getWidth());
    }

    // Robolectric's legacy BitmapFactory.decodeFile makes a bitmap for any path, so only
    // decodeAndResizeFile, which opens the file itself, shows the error path here
    @Test
    public void unFicheroQueNoEstaNoDaFoto() {
        assertNull(Selector.decodeAndResizeFile(new File(contexto.getCacheDir(), "no_esta.jpg")));
    }

    @Test
    public void redondeaLasEsquinas() {
        Bitmap foto = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Bitmap cuadrada = Selector.getRoundedCornerBitmap(foto, true);
        assertEquals(30, cuadrada.getWidth());
        assertEquals(30, cuadrada.getHeight());
        // With false there is no crop, so the width stays 40.
        assertEquals(40, Selector.getRoundedCornerBitmap(foto, false).getWidth());
    }
}
