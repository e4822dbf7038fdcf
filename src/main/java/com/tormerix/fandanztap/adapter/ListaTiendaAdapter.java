/*
 * Binds a list of Producto objects to shop rows, one row per product in list order. Each row gets
 * its product, name and price, plus an image found by looking up the product's image name among
 * the app's drawables. For the SKU compared in onBindViewHolder the name text is made smaller.
 * When the session user no longer has ads, that row's buy button is disabled and its price is
 * replaced by a "not available" string.
 */
package com.tormerix.fandanztap.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.holder.ListaTiendaHolder;
import com.tormerix.fandanztap.model.Producto;

import java.util.ArrayList;

/**
 * Adaptador de datos de la lista de productos, los cuales se mostrarán en la tienda.
 */

public class ListaTiendaAdapter extends RecyclerView.Adapter<ListaTiendaHolder> {

    private ArrayList<Producto> listaProductos;

    private FandanzTapApplication app;
    private Activity activity;

    /**
     * The activity supplies each holder, Glide's context and the resources used to look up product
     * images.
     */
    public ListaTiendaAdapter(ArrayList<Producto> listaProductos, Activity activity) {
        this.listaProductos = listaProductos;
        this.activity = activity;

        app = (FandanzTapApplication) activity.getApplication();
    }

    @Override
    public ListaTiendaHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_lista_tienda, viewGroup, false);

        return new ListaTiendaHolder(itemView, activity);
    }

    @Override
    public void onBindViewHolder(ListaTiendaHolder listaTiendaHolder, int i) {

        listaTiendaHolder.setProductoSeleccionado(listaProductos.get(i));
        listaTiendaHolder.tvNombre.setText("" + listaProductos.get(i).getNombre());
        listaTiendaHolder.tvPrecio.setText("" + listaProductos.get(i).getPrecio());

        // getImagen() holds a drawable name, which getIdentifier turns into a resource id at bind
        // time; a name with no matching drawable yields 0.
        Glide.with(activity)
                .load(Integer.valueOf(activity.getResources().getIdentifier(listaProductos.get(i).getImagen(),
                "drawable", activity.getPackageName())))
                .into(listaTiendaHolder.ivMonedasTienda);

        if (listaProductos.get(i).getSku().equals("com.tormerix.fandanztap.adfree")) {
            // The name for this SKU is set to 12sp, whatever size the layout gives it.
            listaTiendaHolder.tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        //Si el usuario ya ha deshabilitado los anuncios, ya no queremos poder comprar
        //la opción para quitarlos.
        if (listaProductos.get(i).getSku().equals("com.tormerix.fandanztap.adfree")
                && !SesionHelper.getInstance().getUsuario().isConPublicidad()) {
            // The row stays visible, but the button ignores clicks, shows no image, and the price
            // text set above is overwritten.
            listaTiendaHolder.imbtnComprar.setClickable(false);
            listaTiendaHolder.imbtnComprar.setImageDrawable(null);
            listaTiendaHolder.tvPrecio.setText(activity.getResources()
                    .getString(R.string.no_disponible_nd));
        }
    }

    @Override
    public int getItemCount() {
        // One row per product, with no header or extra items.
        return listaProductos.size();
    }
}
