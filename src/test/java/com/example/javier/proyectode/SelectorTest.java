/*
 * Drives the Selector activity under Robolectric against a local HTTP server started for each
 * test. setUp points the five Selector URL fields at that server and registers Medios for the
 * media authority. Each test opens the activity with a user extra and waits for its AsyncTask work
 * and main-looper callbacks. It then acts on the grid, the long-press menu, the add or edit
 * dialog, the camera or gallery result, or the save menu item. Finally it checks Room.Rooms, the
 * server's maps and the toasts. Room.Rooms is static and is shared by the activity, the adapter
 * and these tests.
 */
package com.example.javier.proyectode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ServidorWeb;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    private ServidorWeb web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back.
        web = new ServidorWeb(0);
        String url = "http://127.0.0.1:" + web.servidor.getAddress().getPort() + "/";
        // Each URL ends where Selector appends a user or a file name, for example urlFoto +
        // "a.jpg".
        Selector.urlMostrar = url + "get_rooms.php?user=";
        Selector.urlReset = url + "clear_user.php?user=";
        Selector.urlSubir = url + "add_rooms.php";
        Selector.urlImagen = url + "upload.php";
        Selector.urlFoto = url + "imagenes/";
        // Makes Uris with the media authority resolve to Medios.
        Robolectric.buildContentProvider(Medios.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Frees the port after each test.
        web.servidor.stop(0);
    }

    // Espera a que acaben las AsyncTask en cola, sin correr aun su onPostExecute
    private static void enCola() throws Exception {
        CountDownLatch hecho = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after
        // every task queued before it has finished. If the queue has not drained within 20
        // seconds, the assertion fails.
        AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
        assertTrue(hecho.await(20, TimeUnit.SECONDS));
    }

    // Espera a las AsyncTask en cola (y a las que estas encolan) y a su onPostExecute
    private static void esperar() throws Exception {
        // A second round is needed because onPostExecute callbacks run by the first idle can queue
        // more tasks. A third level of chained tasks would not be waited for.
        for (int i = 0; i < 2; i++) {
            enCola();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Selector iniciar(String user) {
        // The user extra becomes the activity title, as abreConElUsuarioComoTitulo checks.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Selector.class).putExtra("user", user);
        // setup() takes the activity through create, start and resume. Any background work it
        // started is still pending when this returns, and abrir waits for it.
        return Robolectric.buildActivity(Selector.class, i).setup().get();
    }

    private static Selector abrir(String user) throws Exception {
        Selector selector = iniciar(user);
        esperar();
        return selector;
    }

    static byte[] jpeg(int ancho, int alto) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; only its dimensions matter to these tests.
        Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static GridView grid(Selector selector) {
        GridView grid = (GridView) selector.findViewById(R.id.grid);
        // populateItems builds the grid's child views from the adapter, so getChildAt and item
        // clicks work without a real layout pass.
        shadowOf(grid).populateItems();
        return grid;
    }

    private static Room room(Selector selector, String nombre, String source, Bitmap foto) {
        // Room's constructor ignores the coordinates and the date, so zeros and "fecha" are
        // enough. foto is then overwritten, and a null foto makes the adapter show the
        // placeholder. Adding straight to Room.Rooms puts the room in the grid's data without
        // going through Selector.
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
        // Position and id 1 select Cocina, the second room.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent i = shadowOf(selector).getNextStartedActivity();
        assertEquals(Detalles.class.getName(), i.getComponent().getClassName());
        Activity detalles = Robolectric.buildActivity(Detalles.class, i).setup().get();
        assertEquals("Cocina", ((TextView) detalles.findViewById(R.id.nombre)).getText().toString());
        assertEquals("cam2", ((TextView) detalles.findViewById(R.id.source)).getText().toString());
        ImageView imagen = (ImageView) detalles.findViewById(R.id.imagen);
        Bitmap foto = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        // Cocina's 40x30 photo reaches Detalles through myImage uncropped, and being under the
        // 1024 bound it keeps its size.
        assertEquals(40, foto.getWidth());
        assertEquals(30, foto.getHeight());
        assertEquals("imagen_compartida", imagen.getTransitionName());
    }

    @Test
    public void cargaLasHabitacionesDelUsuarioConSusFotos() throws Exception {
        // Each server room is {name, source, photo URL}, and the photos are served under urlFoto.
        web.imagenes.put("a.jpg", jpeg(200, 100));
        web.imagenes.put("b.jpg", jpeg(60, 80));
        web.habitaciones.put("ana", new ArrayList<>(Arrays.asList(
                new String[]{"Salon", "cam1", Selector.urlFoto + "a.jpg"},
                new String[]{"Cocina", "cam2", Selector.urlFoto + "b.jpg"})));
        GridView grid = grid(abrir("ana"));

        assertEquals(2, grid.getCount());
        assertEquals("Cocina", ((TextView) grid.getChildAt(1).findViewById(R.id.nombre)).getText().toString());
        assertEquals("cam2", Room.Rooms.get(1).source);
        // Room.Rooms keeps the downloaded bitmap at its own size (200x100), while the grid draws a
        // rounded copy.
        assertEquals(200, Room.Rooms.get(0).foto.getWidth());
        assertEquals(100, Room.Rooms.get(0).foto.getHeight());
        assertEquals(80, Room.Rooms.get(1).foto.getHeight());

        // Otra carga: las habitaciones cambian solo en el hilo de la interfaz, y la foto de Cocina
        // le llega aunque se borre Salon mientras se descargan
        CountDownLatch cola = new CountDownLatch(1);
        // Blocks the serial executor on a latch, so the second Selector's load task queues behind
        // it and cannot start until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { cola.await(); } catch (InterruptedException e) { } });
        Selector selector = iniciar("ana");
        Room salon = Room.Rooms.get(0);
        cola.countDown();
        enCola();
        // The load task has finished in the background, but Room.Rooms still holds the earlier
        // Salon object: the list is replaced only when the main looper runs.
        assertSame(salon, Room.Rooms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains whatever that reload queued and leaves its main-thread results pending.
        // Long-press option 1 then deletes Salon before they land, and the checks below show
        // Cocina, now at index 0, still gets its 60x80 photo.
        enCola();
        pulsarLargo(selector, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cocina", Room.Rooms.get(0).nombre);
        assertEquals(80, Room.Rooms.get(0).foto.getHeight());
    }

    @Test
    public void guardaLasHabitacionesEnElServidor() throws Exception {
        Selector selector = abrir("ana");
        // An old server row, whose absence in the check below proves the save clears the user's
        // list before adding rather than appending to it.
        web.habitaciones.put("ana", new ArrayList<>(Arrays.<String[]>asList(new String[]{"Vieja", "", ""})));
        room(selector, "Salon", "cam1", null).urlfoto = "u1";
        room(selector, "Cocina", "cam2", null).urlfoto = "u2";
        // The action_settings item is what saves; the rooms reach the server in grid order with
        // their urlfoto.
        shadowOf(selector).clickMenuItem(R.id.action_settings);
        esperar();
        assertEquals("[[Salon, cam1, u1], [Cocina, cam2, u2]]", Arrays.deepToString(web.habitaciones.get("ana").toArray()));
        assertEquals("Habitaciones guardadas", ShadowToast.getTextOfLatestToast());

        web.servidor.stop(0);
        shadowOf(selector).clickMenuItem(R.id.action_settings);
        esperar();
        // With the server stopped, two error toasts are expected, and "Ha ocurrido un error" is
        // the last one shown.
        assertTrue(ShadowToast.showedToast("Ha habido un error xd"));
        assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
    }

    // Pulsacion larga en una habitacion y una opcion de su menu
    private static void pulsarLargo(Selector selector, int posicion, int opcion) {
        GridView grid = grid(selector);
        // Calls the listener directly, with the position also used as the id. In these tests
        // option 0 adds a room, option 1 deletes and option 2 edits.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(posicion), posicion, posicion);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
    }

    // Rellena el dialogo de nueva habitacion o de edicion y pulsa "Foto" o "Galería"
    private static void rellenar(String nombre, String source, int boton) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup campos = (ViewGroup) shadowOf(dialogo).getView();
        ((TextView) campos.getChildAt(1)).setText(nombre);
        ((TextView) campos.getChildAt(3)).setText(source);
        // As the tests use them, BUTTON_POSITIVE leads to the camera and BUTTON_NEGATIVE to the
        // gallery.
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Hace de camara: escribe una foto en el fichero del Uri que pide el Intent y devuelve RESULT_OK
    private static File fotografiar(Selector selector) throws Exception {
        Intent camara = shadowOf(selector).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        assertEquals("media", ((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Medios.ruta holds the path Selector passed through the provider, so the JPEG is written
        // where Selector will read it back.
        File foto = new File(Medios.ruta);
        Files.write(foto.toPath(), jpeg(120, 90));
        // No data Intent is sent, because a camera given EXTRA_OUTPUT leaves its result in that
        // file.
        shadowOf(selector).receiveResult(camara, Activity.RESULT_OK, null);
        esperar();
        return foto;
    }

    // Hace de MediaStore: ruta es el fichero de la ultima foto, que se lee en la columna DATA, y
    // scanFile le da un Uri content:// como hace Android con el Uri file:// que pide la camara
    public static class Medios extends ContentProvider {
        /**
         * Static, so tests can set it directly and share it with the provider instance created in
         * setUp.
         */
        static String ruta;
        public boolean onCreate() { return true; }
        public Bundle call(String metodo, String arg, Bundle extras) {
            ruta = arg;
            Bundle escaneado = new Bundle();
            // Always the same Uri; query answers with ruta whatever Uri it is asked about.
            escaneado.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return escaneado;
        }
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            // One row with only the DATA column. A null ruta gives a null path, which the gallery
            // test expects to end in the not-found toast.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{ruta});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // La habitacion nueva tiene lo escrito en el dialogo y la foto, que llego al servidor como fichero
    private void comprobarPatio(Room patio, File foto, String fichero) throws Exception {
        assertEquals("Patio", patio.nombre);
        assertEquals("cam3", patio.source);
        assertEquals(120, patio.foto.getWidth());
        assertEquals(90, patio.foto.getHeight());
        // urlfoto is urlFoto plus the uploaded file name, and the bytes stored on the server must
        // match the file exactly.
        assertEquals(Selector.urlFoto + fichero, patio.urlfoto);
        assertArrayEquals(Files.readAllBytes(foto.toPath()), web.imagenes.get(fichero));
    }

    @Test
    public void nuevaHabitacionConFotoDeLaGaleria() throws Exception {
        Selector selector = abrir("ana");
        room(selector, "Salon", "cam1", null);
        // Option 0 adds a new room, which goes after Salon at index 1.
        pulsarLargo(selector, 0, 0);
        rellenar("Patio", "cam3", AlertDialog.BUTTON_NEGATIVE);

        File foto = new File(selector.getCacheDir(), "patio.jpg");
        Files.write(foto.toPath(), jpeg(120, 90));
        // The gallery result is resolved to a file path through Medios, so ruta must point at the
        // JPEG before the result arrives.
        Medios.ruta = foto.getPath();
        Intent galeria = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        shadowOf(selector).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        esperar();

        // Gallery uploads keep the file's own name, patio.jpg.
        comprobarPatio(Room.Rooms.get(1), foto, "patio.jpg");

        // Un proveedor que no da la ruta del fichero: aviso, y la habitacion sigue sin foto
        pulsarLargo(selector, 0, 0);
        rellenar("Jardin", "cam4", AlertDialog.BUTTON_NEGATIVE);
        Medios.ruta = null;
        shadowOf(selector).receiveResult(shadowOf(selector).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The toast appears without esperar, so the missing path is detected on the main thread
        // before any upload starts.
        assertEquals("Fichero/recurso no encontrado", ShadowToast.getTextOfLatestToast());
        // Jardin is still added, at index 2, but without a urlfoto.
        assertNull(Room.Rooms.get(2).urlfoto);
    }

    @Test
    public void nuevaHabitacionConFotoDeLaCamara() throws Exception {
        Selector selector = abrir("ana");
        shadowOf(selector).clickMenuItem(R.id.action_new);
        rellenar("Patio", "cam3", AlertDialog.BUTTON_POSITIVE);
        File foto = fotografiar(selector);

        // Camera photos are uploaded as the user plus the room index: ana's first room gives
        // ana0.jpg, and the edited room at index 1 below gives ana1.jpg.
        comprobarPatio(Room.Rooms.get(0), foto, "ana0.jpg");
        // Only the new room is in the grid, since the server had nothing for ana.
        assertEquals(1, grid(selector).getCount());
    }

    @Test
    public void editarCambiaNombreSourceYFoto() throws Exception {
        Selector selector = abrir("ana");
        room(selector, "Salon", "cam1", null);
        room(selector, "Cocina", "cam2", null);
        pulsarLargo(selector, 1, 2);
        ViewGroup campos = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Edit pre-fills the dialog with the room's current name and source.
        assertEquals("Cocina", ((TextView) campos.getChildAt(1)).getText().toString());
        assertEquals("cam2", ((TextView) campos.getChildAt(3)).getText().toString());
        rellenar("Bano", "cam9", AlertDialog.BUTTON_POSITIVE);
        fotografiar(selector);

        Room bano = Room.Rooms.get(1);
        assertEquals("Bano", bano.nombre);
        assertEquals("cam9", bano.source);
        assertEquals(120, bano.foto.getWidth());
        assertEquals(Selector.urlFoto + "ana1.jpg", bano.urlfoto);
    }

    @Test
    public void borrarQuitaLaHabitacion() throws Exception {
        Selector selector = abrir("ana");
        room(selector, "Salon", "cam1", null);
        room(selector, "Cocina", "cam2", null);
        pulsarLargo(selector, 0, 1);
        GridView grid = grid(selector);
        // Deleting position 0 moves Cocina to the first child.
        assertEquals(1, grid.getCount());
        assertEquals("Cocina", ((TextView) grid.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
    }
}
