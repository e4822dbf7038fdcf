/*
 * Runs the in-app store. It prepares Google Play billing through IabHelper for non-guest users,
 * keeps the product catalogue, starts purchases and applies their results to the user. Setup is
 * chained: startSetup calls back onIabSetupFinished, which queries the inventory, and
 * onQueryInventoryFinished sets the user's ad flag from whether the ad-free product is owned, then
 * syncs it. The billing service is also bound directly, so product details can be fetched with the
 * raw binder. Purchases end in manejarRespuestaIab, which grants coins or removes ads, then
 * reports to the server and to analytics.
 */
package com.tormerix.fandanztap.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.Producto;
import com.tormerix.fandanztap.model.Productos;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.tasks.BuyProductoTask;
import com.tormerix.fandanztap.tasks.GetDetallesProductosGooglePlayTask;
import com.tormerix.fandanztap.tasks.SyncPublicidadTask;
import com.tormerix.fandanztap.util.IabHelper;
import com.tormerix.fandanztap.util.IabResult;
import com.tormerix.fandanztap.util.Inventory;
import com.tormerix.fandanztap.util.Purchase;

public class TiendaHelper implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    private IabHelper inAppBillingHelper;
    private FandanzTapApplication app;
    private IabHelper.OnIabPurchaseFinishedListener inAppBillingListener;

    private SesionHelper sesionHelper;
    private Usuario usuario;

    /**
     * Static, so the catalogue is shared by every caller; setProductos replaces it and starts a
     * product-details request.
     */
    private static Productos productos;
    private IInAppBillingService inAppBillingService;

    public static boolean sePuedeMostrar=true;

    /**
     * Holds the result of bindService, true when the bind request was accepted.
     */
    private boolean servicioEnlazado=false;

    /**
     * Set elsewhere to ask for the store to open; SesionHelper.abrirTienda reads it and clears it
     * once Google connects.
     */
    private boolean hayQueAbrir = false;

    /**
     * The instance is created once, when getInstance first loads this holder.
     */
    private static class TiendaHelperHolder {
        private static final TiendaHelper instance = new TiendaHelper();
    }

    public static TiendaHelper getInstance() {
        return TiendaHelperHolder.instance;
    }

    /**
     * Holds the billing binder only between connect and disconnect; solicitarDetallesProductos
     * passes whatever value is current, which is null until onServiceConnected has run.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            inAppBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Takes the session user at construction, so SesionHelper.setUsuario must have run first; a
     * guest gets no billing until setProductos tries again.
     */
    public TiendaHelper() {

        this.app = FandanzTapApplication.getInstance();
        sesionHelper = SesionHelper.getInstance();
        usuario = sesionHelper.getUsuario();

        inicializarTienda();

    }


    private void inicializarTienda() {

        // Skipped without Play services or for a guest, which leaves inAppBillingHelper null;
        // comprarProducto and setProductos check for that.
        if (app.checkPlayServices() && !usuario.esInvitado()) {
            inAppBillingHelper = new IabHelper(app, app.getResources().getString(R.string.in_app_billing_key));
            inAppBillingHelper.startSetup(this);

            inAppBillingListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    manejarRespuestaIab(result, info);
                    if(result.isFailure()){
                    }

                }
            };

            // The Play Store package is set on the intent, because newer Android versions reject
            // binding a service through an implicit intent.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            servicioEnlazado=app.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        }
    }

    /**
     * The inventory is queried only after a successful setup, so the ad flag stays unchanged if
     * billing fails to start.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            inAppBillingHelper.queryInventoryAsync(this);
        }
    }

    public void destroyInAppBilling() {
        if (inAppBillingHelper != null) {
            inAppBillingHelper.dispose();
            inAppBillingHelper = null;
        }
        if(mServiceConn!=null && servicioEnlazado){
        }
    }

    /**
     * Does nothing unless Google is connected, billing is set up and an activity is given. The
     * developer payload is the user token followed by the SKU, so token "abc" and SKU "x" give
     * "abcx".
     */
    public void comprarProducto(Activity activity, Producto producto) {

        if (sesionHelper.isGApiClientConnected() && inAppBillingHelper != null && activity!=null) {
            AnalyticsHelper.getInstance().iniciaProcesoCompra(producto);
            inAppBillingHelper.launchPurchaseFlow(activity, producto.getSku(),1002, inAppBillingListener, usuario.getToken()+producto.getSku());
        }
    }

    public Productos getProductos() {
        return productos;
    }

    public void setProductos(Productos productosTienda) {
        productos = productosTienda;
        // Los productos llegan con cada sesión registrada: la tienda toma su usuario y, si no la
        // tiene (se creó con un invitado o se cerró con el menú), vuelve a preparar la facturación.
        usuario = sesionHelper.getUsuario();
        if (inAppBillingHelper == null) {
            inicializarTienda();
        }
        solicitarDetallesProductos();
    }

    private void solicitarDetallesProductos(){
        new GetDetallesProductosGooglePlayTask(app,this,inAppBillingService).execute();
    }

    /**
     * Only response 0 (success) and -1005 (cancelled) are handled; any other code leaves the user
     * unchanged.
     */
    public void manejarRespuestaIab(IabResult result,Purchase info){
        switch (result.getResponse()){
            case 0:
                //SUCCESS = 0 (Succesful finish)
                String sku = info.getSku();
                Producto productoComprado = productos.getProductoPorSku(sku);

                // The ad-free product turns ads off and unlocks the VIP achievement; every other
                // product is treated as a coin pack.
                if(productoComprado.getSku().equals("com.tormerix.fandanztap.adfree")){
                    //Desactivamos los anuncios
                    usuario.setIsConPublicidad(false);
                    LogrosHelper.getInstance().desbloquearLogro(app.getActivityActual().
                            getString(R.string.achievement_bienvenido_al_club_de_los_vip));

                }else{
                    // The coins go both to the spendable balance and to the running total bought,
                    // which the 1000-coin achievement check reads.
                    usuario.sumarMonedas(productoComprado.getCantidad());
                    usuario.sumarMonedasCompradas(productoComprado.getCantidad());
                    comprobarLogroMilMonedasCompradas();
                }

                AnalyticsHelper.getInstance().productoComprado(productoComprado);
                // The server is told about the purchase after the local user has been updated.
                new BuyProductoTask(productoComprado.getSku()).execute();
                break;
            case -1005:
                //-1005: Transaction was cancelled by the user.
                if (productos!=null && info!=null)
                    AnalyticsHelper.getInstance().compraProductoCancelado(productos.getProductoPorSku(info.getSku()));
                break;
        }
    }

    /**
     * If the ad-free SKU is owned, ads are turned off; if it is not, ads stay on.
     * SyncPublicidadTask then reports the value.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {

        if (!result.isFailure() && app != null && usuario != null) {
            usuario.setIsConPublicidad(!inv.hasPurchase("com.tormerix.fandanztap.adfree"));

            new SyncPublicidadTask().execute();

        }
    }

    public IabHelper getInAppBillingHelper() {
        return inAppBillingHelper;
    }

    public boolean isHayQueAbrir() {
        return hayQueAbrir;
    }

    public void setHayQueAbrir(boolean hayQueAbrir) {
        this.hayQueAbrir = hayQueAbrir;
    }

    private void comprobarLogroMilMonedasCompradas(){
        // The comparison is strict, so a total of 1000 unlocks nothing and 1001 does; every later
        // coin purchase calls the unlock again.
        if(usuario.getCantidadMonedasCompradas()>1000) {
            LogrosHelper.getInstance().desbloquearLogro(app.getActivityActual().getResources().
                    getString(R.string.achievement_1000_monedas_de_reluciente_oro));
        }
    }
}
