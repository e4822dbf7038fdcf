// Sustituto del ayudante de facturación de Google Play: responde sin pago. La configuración termina
// bien, el inventario no tiene compras y un flujo de compra termina cancelado, salvo que un test haya
// llamado a compraSiguiente(...) para que el siguiente termine bien. La clave se guarda y no se comprueba.
package com.tormerix.fandanztap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    private static final int RESULTADO_OK = 0;
    private static final int COMPRA_CANCELADA = -1005;

    private static Purchase compraSiguiente;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String clavePublica;
    private int codigoPeticion;
    private OnIabPurchaseFinishedListener listenerCompra;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        this.clavePublica = base64PublicKey;
    }

    /** Solo la llamada de un test hace que el siguiente flujo de compra termine con esta compra. */
    public static void compraSiguiente(Purchase compra) {
        compraSiguiente = compra;
    }

    /**
     * Always succeeds; the real helper throws IllegalStateException when later calls come before
     * setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULTADO_OK));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESULTADO_OK), new Inventory());
            }
        });
    }

    /** No hay tienda que abrir: su respuesta vuelve enseguida por handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // SKU and extra data are ignored.
        codigoPeticion = requestCode;
        listenerCompra = listener;
        final int resultado = compraSiguiente != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultado, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != codigoPeticion || listenerCompra == null) return false;
        OnIabPurchaseFinishedListener listener = listenerCompra;
        listenerCompra = null;
        Purchase compra = resultCode == Activity.RESULT_OK ? compraSiguiente : null;
        compraSiguiente = null;
        listener.onIabPurchaseFinished(new IabResult(compra != null ? RESULTADO_OK : COMPRA_CANCELADA), compra);
        return true;
    }

    public void dispose() {
        listenerCompra = null;
        handler.removeCallbacksAndMessages(null);
    }
}
