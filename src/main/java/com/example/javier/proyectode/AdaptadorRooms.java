/*
 * Feeds a list of Room objects to a grid. Each position becomes a view inflated from
 * elemento_room, showing the room's name and its photo with rounded corners, or a placeholder
 * drawable when the photo is null. The adapter keeps the vector it was given rather than a copy,
 * so rooms added or removed there appear the next time the grid asks for views.
 */
package com.example.javier.proyectode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class AdaptadorRooms extends BaseAdapter {

    private LayoutInflater inflater;
    private Vector<Room> vectorRooms;

    public AdaptadorRooms(Context contexto, Vector<Room> vectorRooms) {
        this.inflater = LayoutInflater.from(contexto);
        this.vectorRooms = vectorRooms;
    }

    @Override
    public int getCount() {
        return vectorRooms.size();
    }

    @Override
    public Object getItem(int posicion) {
        return vectorRooms.elementAt(posicion);
    }

    // El Selector lee la habitacion por este id: es su posicion en el vector
    @Override
    public long getItemId(int posicion) {
        return posicion;
    }

    @Override
    public View getView(int posicion, View vista, ViewGroup padre) {
        // A non-null vista is a recycled row, so inflation happens only when there is none to
        // reuse. Passing false uses padre for layout params without attaching the row to it.
        if (vista == null) {
            vista = inflater.inflate(R.layout.elemento_room, padre, false);
        }
        Room room = vectorRooms.elementAt(posicion);
        ((TextView) vista.findViewById(R.id.nombre)).setText(room.nombre);
        ImageView imagen = (ImageView) vista.findViewById(R.id.imagen);
        if (room.foto == null) {
            imagen.setImageResource(R.drawable.ic_placeholder_photo_150);
        } else {
            // With true, the rounding helper also crops to a square; ImagenesTest shows a 40x30
            // photo becoming 30x30.
            imagen.setImageBitmap(Selector.getRoundedCornerBitmap(room.foto, true));
        }
        return vista;
    }
}
