/*
 * Shows one room's details. The name and source come as Intent extras, and the photo is read back
 * from the app-private file myImage, reduced to fit 1024 by 1024 pixels.
 */
package com.example.javier.proyectode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;

public class Detalles extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_detalles);
        Intent i = getIntent();
        ((TextView) findViewById(R.id.nombre)).setText(i.getStringExtra("Nombre"));
        ((TextView) findViewById(R.id.source)).setText(i.getStringExtra("Source"));
        // Foto que el Selector dejo en el fichero privado "myImage"
        try {
            ((ImageView) findViewById(R.id.imagen)).setImageBitmap(
                    Selector.reduceBitmapFromStream(this, openFileInput("myImage"), 1024, 1024));
        } catch (FileNotFoundException e) {
            // If myImage is missing, the image view keeps its layout default while the name and
            // source still show.
            e.printStackTrace();
        }
    }
}
