/*
 * Shows the rooms of the user named in the launching intent as a grid, backed by the shared
 * Room.Rooms vector, and keeps that list in step with an HTTP server. On start CargarDato fetches
 * the user's rooms as JSON off the UI thread, swaps them into the vector on the UI thread and then
 * starts one BajarImagen per room to fetch its photo. Dialogs add, remove or edit rooms; adding or
 * editing goes through the camera or an image picker, and onActivityResult uploads the image with
 * ServerUpdate and attaches a scaled copy to the room at lastID. Saving submits a Reset task that
 * clears the user's rooms on the server, then one SubirDatos per room, and static helpers decode
 * scaled bitmaps and clip them to rounded corners.
 */
package com.example.javier.proyectode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Selector extends AppCompatActivity {

    private String user;
    /**
     * Same Vector object as Room.Rooms, and the adapter reads it directly, so its contents are
     * only ever changed in place and never reassigned.
     */
    private Vector<Room> vectorRooms;
    private GridView gridview;
    private AdaptadorRooms adaptador;
    private Activity actividad;
    /**
     * Request codes that tell onActivityResult whether a camera capture or a picker selection came
     * back.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GALLERY = 2;

    /**
     * Last scaled bitmap built in onActivityResult, just before it is attached to the room at
     * lastID.
     */
    public Bitmap foto;
    /**
     * Text of the dialog's second field, copied here when a dialog button is pressed.
     */
    public String source;
    /**
     * Index of the room the next camera or picker result belongs to; set by the dialogs, read by
     * hacerFoto for the file name and by onActivityResult to pick the room.
     */
    public int lastID;

    /**
     * The user name is URL-encoded and appended by cargarDatos.
     */
    public static String urlMostrar = "http://habitaciones.example/get_rooms.php?user=";
    /**
     * The user name is URL-encoded and appended by reset.
     */
    public static String urlReset = "http://habitaciones.example/clear_user.php?user=";
    /**
     * subirDato appends user, name, src and url as encoded query parameters.
     */
    public static String urlSubir = "http://habitaciones.example/add_rooms.php";
    /**
     * Receives the multipart image upload sent by uploadFoto.
     */
    public static String urlImagen = "http://habitaciones.example/upload.php";
    /**
     * Prefix for a room's photo address; a file name is appended to form Room.urlfoto.
     */
    public static String urlFoto = "http://habitaciones.example/imagenes/";


    protected String filename = "rooms.dat";
    protected boolean FLAG_SAVED = false;

    /**
     * Text of the dialog's first field, copied here when a dialog button is pressed.
     */
    public String nombre = new String();

    public int reqWidth = 800;
    public int reqHeight = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_selector);
        Intent i = getIntent();
        // The user name goes into every server URL and into camera file names.
        user = i.getStringExtra("user");
        setTitle(user);
        vectorRooms = Room.Rooms;
        adaptador = new AdaptadorRooms(this, vectorRooms);
        actividad = this;
        gridview = (GridView) findViewById(R.id.grid);
        gridview.setAdapter(adaptador);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int posicion, long id) {

                // The name and source travel as extras, but the bitmap is written to the private
                // file from createImageFromBitmap instead of being put in the intent.
                Intent i = new Intent(Selector.this, Detalles.class);
                i.putExtra("Nombre", vectorRooms.elementAt((int) id).nombre);
                i.putExtra("Source", vectorRooms.elementAt((int) id).source);
                createImageFromBitmap(vectorRooms.elementAt((int) id).foto);
                // Shared-element transitions exist only from Lollipop on; older versions open the
                // details screen without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Transicion de la imagen compartida ("imagen_compartida") hacia la siguiente actividad
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            Selector.this,
                            new Pair<View, String>(adaptador.getView(posicion, v, parent),
                                    "imagen_compartida")
                    );
                    ActivityCompat.startActivity(Selector.this, i, options.toBundle());
                } else {
                    startActivity(i);
                }

            }
        });
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // The chosen option index maps straight to the switch cases below.
            public boolean onItemLongClick(AdapterView<?> padre, View v, int posicion, final long id) {
                AlertDialog.Builder menu = new AlertDialog.Builder(actividad);
                CharSequence[] opciones = {"Nueva Habitacion", "Borrar Habitacion", "Editar Habitacion"};
                menu.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int opcion) {
                        switch (opcion) {
                            case 0:
                                // crearRoom adds the new room at the end of the vector, not next
                                // to the pressed one.
                                crearRoom((int)id);
                                break;
                            case 1:
                                // Removal shifts every later room down one index; the server copy
                                // changes only at the next save.
                                vectorRooms.remove((int) id);
                                adaptador.notifyDataSetChanged();
                                break;
                            case 2:
                                editarRoom((int)id);
                                break;
                            default:
                                break;
                        }
                    }
                });
                menu.create().show();
                return true;
            }
        });
        // The load runs in the background; until its onPostExecute replaces the vector, the grid
        // shows whatever Room.Rooms already held.
        new CargarDato().execute();
        adaptador.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings saves the list to the server, action_new opens the new-room dialog, and
        // any other item goes to the superclass.
        boolean flag = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                guardar();
                break;
            case R.id.action_new:
                crearRoom(lastID);
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }

        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote to domos/<user><lastID>.jpg as set up in hacerFoto, so the same path is
        // rebuilt here; with user "ana" and lastID 3 the file is ana3.jpg and the room's urlfoto
        // becomes urlFoto + "ana3.jpg".
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            new ServerUpdate(Environment.getExternalStorageDirectory() + "/domos/" + user + lastID + ".jpg").execute();    // Subimos la imagen por POST
            // Decoded on the UI thread while the upload runs in the background, scaled so that
            // neither side exceeds 1024.
            foto = reduceBitmap(this, Environment.getExternalStorageDirectory() + "/domos/" + user + lastID + ".jpg", 1024, 1024);
            vectorRooms.elementAt(lastID).foto = foto;
            vectorRooms.elementAt(lastID).urlfoto = urlFoto + user + lastID + ".jpg";
            adaptador.notifyDataSetChanged();

        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {

            // data carries a content URI, which is resolved to a file path through the media
            // store.
            Uri gallery = data.getData();

            // Asks the provider for the DATA column, which holds a file path; getColumnIndex gives
            // -1 when the provider lacks that column, and then the path is null.
            String[] s = {MediaStore.Images.Media.DATA};      // Conseguir el path
            Cursor cursor = getContentResolver().query(gallery, s, null, null, null);
            cursor.moveToFirst();
            int colum = cursor.getColumnIndex(s[0]);
            String galeriaPath = colum < 0 ? null : cursor.getString(colum);
            cursor.close();
            if (galeriaPath == null) {      // El proveedor no da la ruta del fichero
                Toast.makeText(this, "Fichero/recurso no encontrado", Toast.LENGTH_LONG).show();
                return;
            }
            // The file is uploaded under its own name, which is why urlfoto is built from
            // photo.getName() below.
            new ServerUpdate(galeriaPath).execute();    // Subimos la imagen por POST

            foto = reduceBitmap(this, galeriaPath, 1024, 1024);
            File photo = new File(galeriaPath);
            vectorRooms.elementAt(lastID).foto = foto;
            vectorRooms.elementAt(lastID).urlfoto = urlFoto + photo.getName();
            adaptador.notifyDataSetChanged();
        }
    }

    /**
     * Both buttons copy the fields, start the image request, and append a room with zeroed
     * numbers, a placeholder drawable and "fecha" at index size(); with 4 rooms the new room is
     * index 4 and lastID is 4.
     */
    public void crearRoom(int id) {
        AlertDialog.Builder nuevo = new AlertDialog.Builder(actividad);
        nuevo.setTitle("Nueva Habitacion");

        TextView nm = new TextView(actividad);
        nm.setText("Nombre: ");
        final EditText name = new EditText(actividad);

        TextView sc = new TextView(actividad);
        sc.setText("Source: ");
        final EditText surse = new EditText(actividad);

        LinearLayout lay = new LinearLayout(actividad);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.addView(nm);
        lay.addView(name);
        lay.addView(sc);
        lay.addView(surse);

        nuevo.setView(lay);

        nuevo.setPositiveButton("Foto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable valor1 = name.getText();
                Editable valor2 = surse.getText();
                nombre = valor1.toString();
                source = valor2.toString();
                // lastID must be set before hacerFoto, since the capture file is named after it.
                lastID = vectorRooms.size();
                hacerFoto();
                // startActivityForResult returns at once and the result arrives later, so the room
                // already sits at index lastID when onActivityResult reads it.
                vectorRooms.add(new Room(Selector.this, nombre, (float)0.0, (float)0.0, (float)0.0, "fecha", R.drawable.ic_placeholder_photo_150,source));
            }
        });
        nuevo.setNegativeButton("Galería", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable valor1 = name.getText();
                Editable valor2 = surse.getText();
                nombre = valor1.toString();
                source = valor2.toString();
                // galeria does not read lastID, so setting it afterwards is enough; only
                // onActivityResult needs it.
                galeria(null);
                lastID = vectorRooms.size();
                vectorRooms.add(new Room(Selector.this, nombre, (float)0.0, (float)0.0, (float)0.0, "fecha", R.drawable.ic_placeholder_photo_150,source));
            }
        });
        nuevo.show();
    }

    /**
     * Same dialog as crearRoom but with the fields prefilled; the name and source are changed in
     * place on the existing room before the image request starts.
     */
    public void editarRoom(final int id){
        AlertDialog.Builder nuevo = new AlertDialog.Builder(actividad);
        nuevo.setTitle("Editando " + vectorRooms.elementAt(id).nombre);

        TextView nm = new TextView(actividad);
        nm.setText("Nombre: ");
        final EditText name = new EditText(actividad);

        TextView sc = new TextView(actividad);
        sc.setText("Source: ");
        final EditText surse = new EditText(actividad);

        name.setText(vectorRooms.elementAt(id).nombre);
        surse.setText(vectorRooms.elementAt(id).source);

        LinearLayout lay = new LinearLayout(actividad);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.addView(nm);
        lay.addView(name);
        lay.addView(sc);
        lay.addView(surse);

        nuevo.setView(lay);

        nuevo.setPositiveButton("Foto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable valor1 = name.getText();
                Editable valor2 = surse.getText();
                nombre = valor1.toString();
                source = valor2.toString();
                Log.d("PENE", nombre + "  " + source);
                Log.d("PENE", "Editando: " + nombre + "  " + source);
                vectorRooms.elementAt(id).nombre = nombre;
                vectorRooms.elementAt(id).source = source;

                // Set before hacerFoto so the capture file is named after the edited room's index.
                lastID = id;
                hacerFoto();
            }
        });

        nuevo.setNegativeButton("Galería", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable valor1 = name.getText();
                Editable valor2 = surse.getText();
                nombre = valor1.toString();
                source = valor2.toString();
                vectorRooms.elementAt(id).nombre = nombre;
                vectorRooms.elementAt(id).source = source;
                galeria(null);
                lastID = id;
                // Shows the new name at once; in the camera branch the grid refreshes only when
                // onActivityResult notifies.
                adaptador.notifyDataSetChanged();
            }
        });
        nuevo.show();
    }

    /**
     * Creates the domos folder on external storage if needed and tells the camera to write
     * straight to <user><lastID>.jpg, which onActivityResult then reads back from the same path.
     */
    private void hacerFoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File imagesFolder = new File(Environment.getExternalStorageDirectory(), "domos");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        File image = new File(imagesFolder, user + lastID + ".jpg");
        Uri uriSavedImage = Uri.fromFile(image);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Asks for any openable image content; the answer comes back under REQUEST_GALLERY.
     */
    public void galeria(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory, then overwrites the private file
     * myImage and returns its name; a room with no photo yet passes null, compress then throws,
     * the catch deletes the file and null is returned.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "myImage";//no .png or .jpg needed
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream fo = openFileOutput(fileName, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the file so the details screen cannot show an earlier room's photo.
            deleteFile(fileName);   // Que Detalles no muestre la foto de otra habitacion
            fileName = null;
        }
        return fileName;
    }

    /**
     * Two passes over the file: the first reads only its bounds, the second decodes with a sample
     * size that fits both limits.
     */
    public static Bitmap reduceBitmap(Context contexto, String ruta, int maxAncho, int maxAlto) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ruta, options);
            // Takes the larger rounded-up ratio; a 4000x3000 image with 1024 limits gives
            // max(ceil(3.9), ceil(2.9)) = 4, decoding to about 1000x750; BitmapFactory rounds a
            // non power of two down to one.
            options.inSampleSize = (int) Math.max(Math.ceil((double) options.outWidth / maxAncho), Math.ceil((double) options.outHeight / maxAlto));
            options.inJustDecodeBounds = false;
            // A missing or undecodable file makes decodeFile return null instead of throwing, so
            // the caller gets null.
            return BitmapFactory.decodeFile(ruta, options);
        } catch (Exception e) {
            Toast.makeText(contexto, "Fichero/recurso no encontrado", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream into memory byte by byte so the data can be decoded twice, once for
     * bounds and once for pixels; any failure returns null.
     */
    public static Bitmap getBitmapFromStream(InputStream stream, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // En primer lugar el Bytestream se copia en un Bytebuffer
            BufferedInputStream bis = new BufferedInputStream(stream, 4096);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            // Closing the buffered wrapper also closes the underlying stream.
            bis.close();
            byte[] imageData = baf.toByteArray();

            // options is never null here, so the scaled branch always runs.
            if (options != null) {
                // Con inJustDecodeBounds, se evita asignar memoria para tener el bitmap
                BitmapFactory.Options optionsSize = new BitmapFactory.Options();
                optionsSize.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, optionsSize);
                //Si se indican valores del ImageView se redimensiona el bitmap si no se muestra en resolución original
                options.inSampleSize = calculateInSampleSize(optionsSize, reqWidth, reqHeight);
                optionsSize.inJustDecodeBounds = false;
            }

            if (options == null)
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            else
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            stream.close();

        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while both half dimensions still exceed the request, so the decoded
     * image stays at least as large as requested on both sides; 2048x1536 with 512x512 gives
     * halves 1024 and 768, steps to 2, then 1024/2 = 512 is not above 512, so the result is 2 and
     * the image decodes to 1024x768.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Calcula el mejor inSampleSize valor que es una potencia de 2 e identifica exactamente
        // cual es la sampleSize correcta que corresponde con las dimensiones de la imagen

        // Raw height y width del fichero
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both limits keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * POSTs to the read endpoint with the encoded user in the query and returns the body as text;
     * a network or protocol error returns "".
     */
    private String cargarDatos() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlMostrar + codificar(user));
        String resultado = "";
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
            resultado = convertStreamToString(instream);
            httpclient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultado;
    }

    /**
     * Reads UTF-8 text line by line and adds "\n" after every line, so any non-empty body ends
     * with a newline; a null stream gives "".
     */
    private String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Fills the given vector from JSON shaped as {"Configuracion":[{"NAME":…,"SRC":…,"URL":…}]},
     * where optString gives "" for a missing key; it returns false for an empty or "[]" body and
     * true otherwise, even when parsing fails part way, in which case the rooms read before the
     * error stay added.
     */
    private boolean filtrarDatos(Vector<Room> habitaciones) {
        String resultado = cargarDatos();
        if (resultado.equalsIgnoreCase("") || resultado.equalsIgnoreCase("[]"))
            return false;
        else {
            JSONObject json;
            try {
                json = new JSONObject(resultado);
                JSONArray jObjects = json.optJSONArray("Configuracion");
                for (int i = 0; i < jObjects.length(); i++) {
                    Room room = new Room(this, "", (float)0.0, (float)0.0, (float)0.0, "", R.drawable.ic_placeholder_photo_150,"");
                    JSONObject jsonArrayChild = jObjects.getJSONObject(i);
                    room.nombre = jsonArrayChild.optString("NAME");
                    room.source = jsonArrayChild.optString("SRC");
                    room.urlfoto = jsonArrayChild.optString("URL");
                    habitaciones.add(room);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * POSTs to the clear endpoint for the given user; true means the request completed, whatever
     * HTTP status came back.
     */
    private boolean reset(String user){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlReset + codificar(user));
        try {
            httpclient.execute(httppost);
            httpclient.getConnectionManager().shutdown();
            Log.d("HACENDO", "EL RESET");
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Submits the Reset task first, then one SubirDatos per current index; each upload reads the
     * room by index when it runs.
     */
    private void guardar(){
        new Reset(user, this).execute();
        for(int i = 0; i < vectorRooms.size(); i++){
            Log.d("QUIERO SUBIR", "El id: " + i);
            new SubirDatos(this, i).execute();
        }
    }

    // Codifica un valor para usarlo como parametro de la URL
    private static String codificar(String valor) {
        // UTF-8 is a charset every Java platform supports, so the fallback is not expected to run;
        // String.valueOf turns null into the text "null", and "Sala 1" encodes as "Sala+1".
        try {
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(valor);
        }
    }

    /**
     * Sends one room as query parameters, for example ?user=ana&name=Sala+1&src=…&url=…; a room
     * that never got a photo sends url=null, and true means the request completed.
     */
    private boolean subirDato(int id){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlSubir + "?user=" + codificar(user) + "&name=" + codificar(vectorRooms.elementAt(id).nombre) + "&src=" + codificar(vectorRooms.elementAt(id).source) + "&url=" + codificar(vectorRooms.elementAt(id).urlfoto));
        try {
            httpclient.execute(httppost);
            httpclient.getConnectionManager().shutdown();
            Log.d("SUBIENDO", vectorRooms.elementAt(id).nombre);
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each task is bound to the Room object at its index when it is created.
     */
    public void descargarImagenes(){
        for(int i = 0; i < vectorRooms.size(); i++) {
            new BajarImagen(vectorRooms.elementAt(i).urlfoto, i).execute();
        }
    }

    /**
     * Fetches with a plain GET and decodes scaled toward 512x512; an empty or malformed address
     * throws MalformedURLException, an IOException, so null is returned.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap m = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            m = getBitmapFromStream(input, 512,512);
            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return m;
    }

    /**
     * Sends the file as the single multipart part fotoUp with type image/jpeg; FileBody uses the
     * file's own name, and errors are only printed, so the caller never learns of a failure.
     */
    private void uploadFoto(String fotop){
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(urlImagen);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody foto = new FileBody(new File(fotop), "image/jpeg");
        mpEntity.addPart("fotoUp", foto);
        httppost.setEntity(mpEntity);
        try {
            httpclient.execute(httppost);
            httpclient.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the network read off the UI thread and hands the result to the UI thread for the swap.
     */
    class CargarDato extends AsyncTask<String, String, String> {
        // Se leen aqui y pasan a vectorRooms en el hilo de la interfaz, que es el que lee el adaptador
        private Vector<Room> leidas = new Vector<Room>();
        private boolean resultado;
        @Override
        protected String doInBackground(String... params) {
            resultado = filtrarDatos(leidas);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing and refilling keeps the same Vector that the adapter and Room.Rooms hold;
            // when nothing was loaded, leidas is empty and the grid ends up empty.
            vectorRooms.clear();
            vectorRooms.addAll(leidas);
            if (resultado) {
                // Photos are fetched only when the server returned rooms.
                descargarImagenes();
            }
            adaptador.notifyDataSetChanged();
        }
    }

    class BajarImagen extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private Room room;

        BajarImagen(String url, int id){
            this.url = url;
            this.room = vectorRooms.elementAt(id);  // La foto es de esta habitacion aunque se borre otra
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap resultado = null;
            try {
                // An image too large to decode leaves the room without a photo instead of crashing
                // the task.
                resultado = getBitmapFromURL(url);
            } catch (OutOfMemoryError e) {

            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task still writes null into the room's photo.
            if (isCancelled())
                result = null;
            room.foto = result;
            adaptador.notifyDataSetChanged();
        }
    }

    class SubirDatos extends AsyncTask<String, String, String> {
        private Activity context;
        private int id;
        SubirDatos(Activity context, int id){
            this.context = context;
            this.id = id;
        }
        @Override
        protected String doInBackground(String... params) {
            // The upload runs on the worker thread; toasts are posted with runOnUiThread because
            // they must be shown from the UI thread.
            boolean resultado  = subirDato(id);
            if(!resultado){
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
                    }
                });
            } else if(id == vectorRooms.size() - 1){
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Habitaciones guardadas", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    class Reset extends AsyncTask<String, String, String> {
        private Activity context;
        private String user;
        Reset(String user, Activity context){
            this.context = context;
            this.user = user;
        }
        @Override
        protected String doInBackground(String... params) {
            // Either outcome is reported with a toast on the UI thread.
            boolean resultado  = reset(user);
            if(resultado) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Listo para guardar", Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Ha habido un error xd", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    class ServerUpdate extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;
        private String foto;
        ServerUpdate(String foto){
            this.foto = foto;
        }

        @Override
        protected String doInBackground(String... arg0) {
            uploadFoto(foto);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Selector.this);
            pDialog.setMessage("Subiendo foto al Servidor, espere...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
        }
    }

    /**
     * Halves the dimensions while both halves stay at least 70; 1000x600 goes to 500x300, 250x150
     * and 125x75, then 62 is under 70, so scale is 8 and the result is about 125x75; an
     * IOException, including a missing file, returns null.
     */
    public static Bitmap decodeAndResizeFile(File f) {
        Bitmap b = null;
        int scale = 1;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream entrada = new FileInputStream(f);
            BitmapFactory.decodeStream(entrada, null, o);
            entrada.close();
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            while (true) {
                if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            entrada = new FileInputStream(f);
            b = BitmapFactory.decodeStream(entrada, null, o2);
            entrada.close();
        } catch (IOException e) {
        }
        return b;
    }

    /**
     * Copies the stream into memory so it can be decoded twice, reading the bounds first and then
     * the pixels with the same rounded-up ratio as reduceBitmap.
     */
    public static Bitmap reduceBitmapFromStream(Context contexto, InputStream stream,
                                                int maxAncho, int maxAlto) {
        Bitmap bitmap = null;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            copy(stream, baos);
            is = new ByteArrayInputStream(baos.toByteArray());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // A ByteArrayInputStream resets to its start, since no mark was set, so the second
            // decode reads the data from the beginning.
            is.reset();
            options.inSampleSize = (int) Math.max(
                    Math.ceil((double) options.outWidth / maxAncho),
                    Math.ceil((double) options.outHeight / maxAlto));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Toast.makeText(contexto, "Fichero/recurso no encontrado",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Copies in 16 KB chunks until end of stream and returns the byte count; neither stream is
     * closed.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 16];
        int count = 0, n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Square mode uses the shorter side; a 400x300 bitmap becomes 300x300, and because the same
     * rect serves as the source, the top-left 300x300 is kept rather than the center.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean square) {
        //Primero debemos calcular en funcion de si la imagen es cuadrada o no sus dimensiones para determinar la imágen final
        int newWidth = 0;
        int newHeight = 0;

        if (square) {
            if (bitmap.getWidth() < bitmap.getHeight()){
                newWidth = bitmap.getWidth();
                newHeight = bitmap.getWidth();
            } else {
                newWidth = bitmap.getHeight();
                newHeight = bitmap.getHeight();
            }

        } else {
            newHeight = bitmap.getHeight();
            newWidth = bitmap.getWidth();
        }

        //Imagen vacia sobre la que se dibuja el bitmap con las esquinas redondeadas
        final Bitmap output = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, newWidth, newHeight);
        final RectF rectF = new RectF(rect);
        final int color = 0xff424242;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Draws an opaque rounded mask with 90-pixel radii; only its alpha matters, because SRC_IN
        // then keeps the bitmap's pixels only where the mask was drawn.
        canvas.drawRoundRect(rectF, 90, 90, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
