/*
 * Feeds the navigation drawer's RecyclerView, where position 0 is a header for the logged-in user
 * and positions 1 to n show the entries of listaElementos. getItemViewType marks the header with 0
 * and rows with 1, and onCreateViewHolder uses that value to choose a layout. onBindViewHolder
 * then fills a row from the element at position - 1, or fills the header with a photo and name
 * picked by the login type. The header's medal counters appear or hide according to
 * debeMostrarMedallas, which the constructor sets to true and setDebeMostrarMedallas can change.
 */
package com.tormerix.fandanztap.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.holder.ListaDrawerHolder;
import com.tormerix.fandanztap.model.ElementoDrawer;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.CircleTransform;

import java.util.ArrayList;

/**
 * Adaptador de datos de la lista lateral, la cual muestra todos los items a elegir para
 * poder navegar por la aplicación.
 */

public class ListaDrawerAdapter extends RecyclerView.Adapter<ListaDrawerHolder> {

    //Lista de objetos a mostrar.
    private ArrayList<ElementoDrawer> listaElementos;

    //Usuario, para obtener los datos e información del login para mostrar los datos del
    //mismo en la cabecera.
    private Usuario usuario;

    /**
     * Read only while binding the header, so a new value takes effect the next time the header is
     * bound.
     */
    private boolean debeMostrarMedallas;

    private Context contexto;
    private FandanzTapApplication app;
    private Activity activity;

    /**
     * The activity is passed to each holder and to CircleTransform, and its application context is
     * what Glide loads the header photo with.
     */
    public ListaDrawerAdapter(Activity activity, ArrayList<ElementoDrawer> listaElementos,
            Usuario usuario) {
        this.debeMostrarMedallas = true;
        this.activity = activity;
        this.contexto = activity.getApplicationContext();
        this.listaElementos = listaElementos;
        this.usuario = usuario;

        this.app = (FandanzTapApplication) activity.getApplication();
    }

    @Override
    public ListaDrawerHolder onCreateViewHolder(ViewGroup viewGroup, int tipoView) {

        View itemView;
        ListaDrawerHolder listaDrawerHolder = null;

        // tipoView comes from getItemViewType: 1 inflates a menu row, and any other value (0 for
        // position 0) inflates the header layout.
        if (tipoView == 1) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.drawer_row, viewGroup, false);
            listaDrawerHolder = new ListaDrawerHolder(itemView, tipoView, activity);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.drawer_header, viewGroup, false);
            listaDrawerHolder = new ListaDrawerHolder(itemView, tipoView, activity);
        }

        return listaDrawerHolder;
    }

    @Override
    public void onBindViewHolder(ListaDrawerHolder listaDrawerHolder, int position) {

        // Rows are shifted by one because the header takes position 0, so position 3 binds
        // listaElementos.get(2) for its text, its selected state and its icon.
        if (listaDrawerHolder.holderId == 1) {
            listaDrawerHolder.tvElementoTexto.setText(listaElementos.get(position - 1).getTexto());
            listaDrawerHolder.establecerOpcionSeleccionada(listaElementos.get(position - 1));
            listaDrawerHolder.ivItemMenu
                    .setImageResource(listaElementos.get(position - 1).getIdIcono());
        } else {
            //Segun el tipo de usuario, mostramos una foto u otra. También se muestra el nombre del usuario.
            if (usuario.getTipoLogin() == Sesion.TIPO.GOOGLE) {
                // Every header photo goes through the same pipeline: Glide resizes the image to
                // 200 by 200 and passes it through CircleTransform before setting it in
                // ivFotoUsuario.
                Glide.with(contexto).load(usuario.getGoogle().getFotoUrl()).override(200, 200)
                        .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                        .into(listaDrawerHolder.ivFotoUsuario);

                listaDrawerHolder.tvNombre.setText(usuario.getGoogle().getNombre());
            } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK) {
                Glide.with(contexto).load(usuario.getFacebook().getFotoUrl()).override(200, 200)
                        .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                        .into(listaDrawerHolder.ivFotoUsuario);

                listaDrawerHolder.tvNombre.setText(usuario.getFacebook().getNombre());
            } else if (usuario.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK) {
                // For GOOGLE_FACEBOOK the Google profile wins, and the Facebook profile is used
                // only when getGoogle() is null.
                if (usuario.getGoogle() != null) {
                    Glide.with(contexto).load(usuario.getGoogle().getFotoUrl())
                            .override(200, 200)
                            .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                            .into(listaDrawerHolder.ivFotoUsuario);

                    listaDrawerHolder.tvNombre.setText(usuario.getGoogle().getNombre());
                } else {
                    Glide.with(contexto).load(usuario.getFacebook().getFotoUrl())
                            .override(200, 200)
                            .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                            .into(listaDrawerHolder.ivFotoUsuario);

                    listaDrawerHolder.tvNombre.setText(usuario.getFacebook().getNombre());
                }

            } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE) {
                // FACEBOOK_GOOGLE reverses the priority, so Facebook data are shown unless
                // getFacebook() is null.
                if (usuario.getFacebook() != null) {
                    Glide.with(contexto).load(usuario.getFacebook().getFotoUrl())
                            .override(200, 200)
                            .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                            .into(listaDrawerHolder.ivFotoUsuario);

                    listaDrawerHolder.tvNombre.setText(usuario.getFacebook().getNombre());
                } else {
                    Glide.with(contexto).load(usuario.getGoogle().getFotoUrl())
                            .override(200, 200)
                            .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                            .into(listaDrawerHolder.ivFotoUsuario);

                    listaDrawerHolder.tvNombre.setText(usuario.getGoogle().getNombre());
                }

            } else if (usuario.getTipoLogin() == Sesion.TIPO.INVITADO) {
                // A guest has no profile, so the app icon resource is loaded in place of a photo
                // and the name is the fixed text "Invitado".
                Glide.with(contexto).load(Integer.valueOf(R.drawable.icono_app))
                        .override(200, 200)
                        .transform(new BitmapTransformation[]{new CircleTransform(activity)})
                        .into(listaDrawerHolder.ivFotoUsuario);

                listaDrawerHolder.tvNombre.setText("Invitado");
            }

            // Concatenating with "" turns each count into text, so 3 gold medals shows "3". The
            // hidden branch uses GONE, so the three counters also stop taking space.
            if (debeMostrarMedallas) {
                mostrarMedallas(listaDrawerHolder);

                listaDrawerHolder.tvMedallasOro.setText(usuario.getNumMedallasOro() + "");
                listaDrawerHolder.tvMedallasPlata.setText(usuario.getNumMedallasPlata() + "");
                listaDrawerHolder.tvMedallasBronce.setText(usuario.getNumMedallasBronce() + "");
            } else {
                ocultarMedallas(listaDrawerHolder);
            }
        }
    }

    private void mostrarMedallas(ListaDrawerHolder listaDrawerHolder) {
        listaDrawerHolder.tvMedallasOro.setVisibility(View.VISIBLE);
        listaDrawerHolder.tvMedallasPlata.setVisibility(View.VISIBLE);
        listaDrawerHolder.tvMedallasBronce.setVisibility(View.VISIBLE);
    }

    private void ocultarMedallas(ListaDrawerHolder listaDrawerHolder) {
        listaDrawerHolder.tvMedallasOro.setVisibility(View.GONE);
        listaDrawerHolder.tvMedallasPlata.setVisibility(View.GONE);
        listaDrawerHolder.tvMedallasBronce.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // The extra item is the header: 5 elements give 6 items, and an empty list still gives the
        // header alone.
        return listaElementos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // These are the two values onCreateViewHolder checks, 0 for the header and 1 for every
        // menu row.
        return isPositionHeader(position) ? 0 : 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Comprobamos si debemos mostrar las medallas o ocultarlas. No podemos desde esta clase
     * saberlo, así que utilizamos un método para establecer esto desde una clase externa.
     */

    public void setDebeMostrarMedallas(boolean debeMostrarMedallas) {
        // Nothing here notifies the adapter, so the header keeps its current medal state until it
        // is bound again.
        this.debeMostrarMedallas = debeMostrarMedallas;
    }
}
