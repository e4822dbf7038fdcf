/*
 * Asks the Google Play In-app Billing service for details on every SKU in the store catalogue,
 * then writes the prices it returns onto the matching Producto objects. The SKU list is built from
 * TiendaHelper's products, and the query runs in the background. The returned Bundle is read on
 * the main thread. Apart from printed stack traces, the task reports nothing back.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Producto;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDetallesProductosGooglePlayTask extends AsyncTask<Void, Void, Bundle> {

    private static final String TAG = GetDetallesProductosGooglePlayTask.class.getSimpleName();

    private FandanzTapApplication app;
    private TiendaHelper tiendaHelper;
    private IInAppBillingService inAppBillingService;

    /**
     * The billing service may be null; doInBackground then makes no query and the task ends
     * without changing any price.
     */
    public GetDetallesProductosGooglePlayTask(
            FandanzTapApplication app,
            TiendaHelper tiendaHelper,
            IInAppBillingService inAppBillingService) {

        this.app = app;
        this.tiendaHelper = tiendaHelper;
        this.inAppBillingService = inAppBillingService;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.nuevoAsyncTaskEnCurso(this);
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        Bundle querySkus = new Bundle();
        ArrayList<String> listaSkus = new ArrayList<String>();

        // Recorrer toda la lista de productos y meter sus SKU
        for (Producto producto : tiendaHelper.getProductos().getListaProductos()) {
            listaSkus.add(producto.getSku());
        }

        // ITEM_ID_LIST is the key the billing API reads for the SKUs to look up.
        querySkus.putStringArrayList("ITEM_ID_LIST", listaSkus);

        Bundle skuDetails = null;
        try {
            if (inAppBillingService != null) {
                // Version 3 of the In-app Billing API, for one-time "inapp" products only; a
                // RemoteException leaves skuDetails null.
                skuDetails = inAppBillingService.getSkuDetails(3, app.getPackageName(), "inapp", querySkus);
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        return skuDetails;
    }

    @Override
    protected void onPostExecute(Bundle bundleRespuesta) {
        super.onPostExecute(bundleRespuesta);

        // Reports an empty string rather than the Bundle, since the application's callback takes a
        // String.
        app.asyncTaskFinalizado(this, "");

        if (bundleRespuesta != null) {
            try {
                // Bundle.getInt returns 0 for a missing key, and 0 is the billing OK code, so a
                // Bundle without RESPONSE_CODE is handled as success.
                int respuesta = bundleRespuesta.getInt("RESPONSE_CODE");
                if (respuesta == 0) {
                    ArrayList<String> responseList = bundleRespuesta.getStringArrayList("DETAILS_LIST");

                    // Each entry is a JSON string; productId and price are required, and a missing
                    // one stops the loop, keeping the prices already written.
                    for (String detalles : responseList) {
                        JSONObject jsonDetalles = new JSONObject(detalles);

                        String sku = jsonDetalles.getString("productId");
                        String precio = jsonDetalles.getString("price");

                        this.modificarPrecioProducto(sku, precio);
                    }
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }
    }

    /**
     * Scans the whole catalogue, so every product with that SKU is updated; a SKU with no match
     * changes nothing.
     */
    private void modificarPrecioProducto(String sku, String precio) {
        for (Producto producto : tiendaHelper.getProductos().getListaProductos()) {
            if (producto.getSku().equals(sku)) {
                producto.setPrecio(precio);
            }
        }
    }
}
