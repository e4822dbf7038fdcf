/*
 * Binds one store product row and turns a tap on its buy button into a purchase request. The
 * constructor looks up the row's views and registers the holder as the button's click listener.
 * The product to show is handed in later through setProductoSeleccionado, and onClick passes the
 * activity and that product to the shared TiendaHelper instance.
 */
package com.tormerix.fandanztap.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Producto;

public class ListaTiendaHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private static final String TAG = ListaTiendaHolder.class.getSimpleName();

    public ImageView ivMonedasTienda;
    public ImageButton imbtnComprar;
    public TextView tvNombre;
    public TextView tvPrecio;

    private Activity activity;
    private FandanzTapApplication app;
    private TiendaHelper tiendaHelper;

    private Producto productoSeleccionado;

    public ListaTiendaHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        app = (FandanzTapApplication) activity.getApplication();
        tiendaHelper = TiendaHelper.getInstance();

        ivMonedasTienda = (ImageView) itemView.findViewById(R.id.iv_icono_producto_tienda);
        imbtnComprar = (ImageButton) itemView.findViewById(R.id.imbtn_producto_comprar);
        // Only the buy button reacts to taps; the rest of the row has no click listener.
        imbtnComprar.setOnClickListener(this);
        tvNombre = (TextView) itemView.findViewById(R.id.tv_nombre_producto_tienda);
        tvPrecio = (TextView) itemView.findViewById(R.id.tv_precio_producto_tienda);

    }

    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);

        // Uses whichever product was last set on this holder, so it must be set before the row can
        // be tapped.
        tiendaHelper.comprarProducto(activity, productoSeleccionado);
    }

    public void setProductoSeleccionado(Producto productoSeleccionado) {
        this.productoSeleccionado = productoSeleccionado;
    }

}
