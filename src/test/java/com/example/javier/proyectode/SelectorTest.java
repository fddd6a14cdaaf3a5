package com.example.javier.proyectode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ServidorWeb;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    private ServidorWeb web;

    @Before
    public void setUp() throws Exception {
        web = new ServidorWeb(0);
        String url = "http://127.0.0.1:" + web.servidor.getAddress().getPort() + "/";
        Selector.urlMostrar = url + "get_rooms.php?user=";
        Selector.urlReset = url + "clear_user.php?user=";
        Selector.urlSubir = url + "add_rooms.php";
        Selector.urlImagen = url + "upload.php";
        Selector.urlFoto = url + "imagenes/";
    }

    @After
    public void tearDown() {
        web.servidor.stop(0);
    }

    // Espera a las AsyncTask en cola (y a las que estas encolan) y a su onPostExecute
    private static void esperar() throws Exception {
        for (int i = 0; i < 2; i++) {
            CountDownLatch hecho = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
            assertTrue(hecho.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Selector abrir(String user) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Selector.class).putExtra("user", user);
        Selector selector = Robolectric.buildActivity(Selector.class, i).setup().get();
        esperar();
        return selector;
    }

    private static byte[] jpeg(int ancho, int alto) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static GridView grid(Selector selector) {
        GridView grid = (GridView) selector.findViewById(R.id.grid);
        shadowOf(grid).populateItems();
        return grid;
    }

    private static Room room(Selector selector, String nombre, String source, Bitmap foto) {
        Room room = new Room(selector, nombre, 0f, 0f, 0f, "fecha", R.drawable.ic_placeholder_photo_150, source);
        room.foto = foto;
        Room.Rooms.add(room);
        return room;
    }

    @Test
    public void abreConElUsuarioComoTitulo() throws Exception {
        Selector selector = abrir("ana");
        assertEquals("ana", selector.getTitle().toString());
        assertTrue(grid(selector).getAdapter() instanceof AdaptadorRooms);
    }

    @Test
    public void tocarUnaHabitacionMuestraSusDetalles() throws Exception {
        Selector selector = abrir("ana");
        room(selector, "Salon", "cam1", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        room(selector, "Cocina", "cam2", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        GridView grid = grid(selector);
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent i = shadowOf(selector).getNextStartedActivity();
        assertEquals(Detalles.class.getName(), i.getComponent().getClassName());
        Activity detalles = Robolectric.buildActivity(Detalles.class, i).setup().get();
        assertEquals("Cocina", ((TextView) detalles.findViewById(R.id.nombre)).getText().toString());
        assertEquals("cam2", ((TextView) detalles.findViewById(R.id.source)).getText().toString());
        ImageView imagen = (ImageView) detalles.findViewById(R.id.imagen);
        Bitmap foto = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        assertEquals(40, foto.getWidth());
        assertEquals(30, foto.getHeight());
        assertEquals("imagen_compartida", imagen.getTransitionName());
    }
}
