package com.example.javier.proyectode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

public class Room {

    // Habitaciones del usuario que muestra el Selector
    public static Vector<Room> Rooms = new Vector<Room>();

    public String nombre;
    public String source;
    public String urlfoto;
    public Bitmap foto;

    // El drawable es la foto de la habitacion hasta que llega la suya
    public Room(Context contexto, String nombre, float x, float y, float z, String fecha, int drawable, String source) {
        this.nombre = nombre;
        this.source = source;
        this.foto = BitmapFactory.decodeResource(contexto.getResources(), drawable);
    }
}
