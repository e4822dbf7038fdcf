// Sustituto de com.android.vending.billing.IInAppBillingService (facturación de Google Play, AIDL):
// la app solo le pide los detalles de los productos, y este responde sin pago y sin detalles.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Sin binder no hay servicio (null); con uno, la tienda responde sin detalles. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            // Ignores binder and arguments; the real proxy calls the billing service instead.
            return new Stub() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle respuesta = new Bundle();
                    respuesta.putInt("RESPONSE_CODE", 0);
                    respuesta.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return respuesta;
                }
            };
        }
    }
}
