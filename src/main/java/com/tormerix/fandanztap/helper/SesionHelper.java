/*
 * Keeps one app-wide login session for the current Usuario across Facebook and Google sign-in, and
 * acts as the callback target of both SDKs. The private constructor registers itself with the
 * Facebook LoginManager and builds the shared GoogleApiClient with Games and Plus scopes. Screens
 * then start a login through conectarFacebook or conectarGoogle, and must pass Facebook activity
 * results to the exposed CallbackManager. A successful login stores the Google or Facebook profile
 * in usuario, sets the session's login type, notifies the SesionConectadaListener and starts a
 * SyncUsuario server sync. setUsuario must run before any callback fires, because the callbacks
 * read usuario directly.
 */
package com.tormerix.fandanztap.helper;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.model.PersonaFacebook;
import com.tormerix.fandanztap.model.PersonaGoogle;
import com.tormerix.fandanztap.model.Sesion.TIPO;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.tasks.SyncUsuario;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Helper para el manejo de las sesiones de usuario.
 *
 */
public class SesionHelper implements FacebookCallback<LoginResult>,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Built once in the constructor and handed out by getGoogleApiClient, so connect and
	 * disconnect calls from any screen act on this one client.
	 */
	private static GoogleApiClient googleApiClient;
	private final CallbackManager callbackManager;
	/**
	 * Read once at construction; isConectadoFacebook checks this stored token, so a Facebook login
	 * made later does not change its answer.
	 */
	private final AccessToken facebookAccessToken;
	private static int RC_SIGN_IN = 9001;
	private FandanzTapApplication app = FandanzTapApplication.getInstance();

	private Usuario usuario;

	/**
	 * Raised by one on each call of solicitarDatosServidor, once per profile stored.
	 */
	public int numSolicitudesServidor = 0;
	/**
	 * True while a Google sign-in resolution is under way, so onConnectionFailed can tell a failed
	 * retry from a first failure; conectarGoogle, onConnectionSuspended, onConnected with a
	 * profile, and cerrarSesion clear it.
	 */
	public boolean gApiResolvingError = false;
	public boolean gApiSignInClicked = false;
	private final LoginManager facebookLoginManager;
	private SesionConectadaListener sesionConectadaListener;
	/**
	 * Cleared in onSuccess when a Facebook login completes; other screens set and read it through
	 * its accessors.
	 */
	private boolean facebookProcesoLoginIniciado=false;

	/**
	 * The JVM creates the instance once, when getInstance first loads this holder class.
	 */
	private static class SesionHelperHolder {
		private static final SesionHelper instance = new SesionHelper();
	}

	public static SesionHelper getInstance() {
		return SesionHelperHolder.instance;
	}

	/**
	 * The Facebook callback is registered before the Google client is built, and the three Games
	 * and Plus scopes go on one client, so a single connect requests all of them.
	 */
	private SesionHelper() {
		facebookLoginManager = LoginManager.getInstance();
		callbackManager = CallbackManager.Factory.create();
		facebookLoginManager.registerCallback(callbackManager, this);
		googleApiClient = new GoogleApiClient.Builder(
				app.getApplicationContext())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();

		facebookAccessToken = AccessToken.getCurrentAccessToken();
		
		// When the Facebook token is not valid, a Facebook-only session drops to guest and a
		// Facebook-plus-Google one drops to Google only; any Google-type session then starts
		// connecting.
		if (usuario != null) {
			if (!isConectadoFacebook()) {
				if (usuario.getSesion().getTipoLogin() == TIPO.FACEBOOK) {
					usuario.getSesion().setTipoLogin(TIPO.INVITADO);
				} else if (usuario.getSesion().getTipoLogin() == TIPO.FACEBOOK_GOOGLE) {
					usuario.getSesion().setTipoLogin(TIPO.GOOGLE);
				}
			}
			if (usuario.getTipoLogin() == TIPO.GOOGLE
					|| usuario.getTipoLogin() == TIPO.FACEBOOK_GOOGLE
					|| usuario.getTipoLogin() == TIPO.GOOGLE_FACEBOOK) {
				conectarGoogle();
			}
		}
	}


	/**
	 * Runs once the Google client connects: it marks the session as Google and builds the
	 * achievement list, and only when a Plus profile is available does it copy that profile into
	 * usuario, start a server sync and open a store or achievements window that was queued during
	 * sign-in.
	 */
	@Override
	public void onConnected(Bundle bundle) {

		Activity activityActual = app.getActivityActual();
		if (activityActual != null
				&& activityActual instanceof MenuFragmentActivity) {
			((MenuFragmentActivity) activityActual)
					.setLogrosView(googleApiClient);
		}
		usuario.getSesion().setTipoLogin(TIPO.GOOGLE);

		inicializarLogrosHelper();

		if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
			Person perfilGoogle = Plus.PeopleApi
					.getCurrentPerson(googleApiClient);
			String googleId = perfilGoogle.getId();
			String googleNombreUsuario = perfilGoogle.getDisplayName();
			Person.Image googleFotoUsuario = perfilGoogle.getImage();
			String googleEmail = Plus.AccountApi.getAccountName(googleApiClient);
			Plus.PeopleApi.loadConnected(googleApiClient);

			// Everything from the last "sz=" to the end is swapped for "sz=300", so a URL ending
			// in "?sz=50" ends in "?sz=300".
			String fotoUrl = googleFotoUsuario.getUrl();
			fotoUrl = fotoUrl.replace(
					fotoUrl.substring(fotoUrl.lastIndexOf("sz="),
							fotoUrl.length()), "sz=300");

			PersonaGoogle personaGoogle = new PersonaGoogle(googleId, googleNombreUsuario,
					googleEmail, fotoUrl);

			personaGoogle.setNombre(googleNombreUsuario);
			personaGoogle.setEmail(googleEmail);
			personaGoogle.setFotoUrl(fotoUrl);

			usuario.setGoogle(personaGoogle);

			solicitarDatosServidor();
			gApiResolvingError = false;

			if(activityActual instanceof MenuFragmentActivity) {
				((MenuFragmentActivity)activityActual).actualizarListaDrawer();
			}

			actualizarDrawer();
            abrirTienda();
            abrirLogros();
			// Sends the achievements that DesbloqueoLogrosHelper reports as pending, now that the
			// client is connected.
			if(DesbloqueoLogrosHelper.getInstance().hayLogrosPendientes()){
				DesbloqueoLogrosHelper.getInstance().desbloquearLogrosPendientes();
			}

			if(app.getActivityActual() instanceof MenuFragmentActivity) {
				((MenuFragmentActivity)app.getActivityActual()).setLogrosView(googleApiClient);
			}

			AnalyticsHelper.getInstance().nuevoInicioSesion(usuario.getSesion());
		}

	}

    /**
     * The store opens only when TiendaHelper's flag is set and the current screen is the menu; the
     * flag is then cleared, so one request opens the store once.
     */
    private void abrirTienda() {
        Activity activityActual = app.getActivityActual();
        if(TiendaHelper.getInstance().isHayQueAbrir() && activityActual instanceof MenuFragmentActivity) {
            ((MenuFragmentActivity) activityActual).mostrarVentanaTienda();
            TiendaHelper.getInstance().setHayQueAbrir(false);
        }
    }

    /**
     * Unlike the store, the achievements window has no screen check; its flag is cleared right
     * after it is shown.
     */
    private void abrirLogros(){
        if(LogrosHelper.getInstance().isHayQueAbrir()){
            LogrosHelper.getInstance().mostrarVentanaLogros();
            LogrosHelper.getInstance().setHayQueAbrir(false);
        }
    }

    /**
     * Hides the login spinner and clears the resolution flag, so the next failure counts as a
     * first one.
     */
    @Override
	public void onConnectionSuspended(int i) {
		ocultarCargandoLogin();
		gApiResolvingError = false;
	}

	/**
	 * The Facebook login has finished, but the profile comes from an asynchronous Graph "me"
	 * request, so usuario changes only inside its callback.
	 */
	@Override
	public void onSuccess(LoginResult loginResult) {

		facebookProcesoLoginIniciado=false;
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),

				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							JSONObject object,
							GraphResponse response) {

						// Sin perfil (la petición ha fallado, p. ej. sin red) el login acaba como en onError.
						if (object == null) {
							ocultarCargandoLogin();
							return;
						}

						usuario.getSesion().setTipoLogin(TIPO.FACEBOOK);

						String fbNombre = "";
						String fbId = "";
						String fbEmail = "";


						// Fields are read in the order name, id, email; the first missing one
						// throws and leaves itself and every later field empty, so a profile
						// without email keeps its name and id but has an empty email.
						try {
							fbNombre = object.getString("name");
							fbId = object.getString("id");
							fbEmail = object.getString("email");
						} catch (JSONException je) {
							je.printStackTrace();
						}


						// The URL is built from the id alone, so an empty id leaves the path
						// without a user segment.
						String fotoFacebookUrl = "https://graph.facebook.com/"+fbId+"/picture";
						PersonaFacebook personaFacebook = new PersonaFacebook(fbId, fbNombre, fbEmail, fotoFacebookUrl);
						
						usuario.setFacebook(personaFacebook);
						actualizarDrawer();

						solicitarDatosServidor();
						AnalyticsHelper.getInstance().nuevoInicioSesion(usuario.getSesion());
					}
				});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,email,name,locale,link,picture");
		request.setParameters(parameters);
		request.executeAsync();

	}

	/**
	 * A cancelled Facebook login hides the spinner and drops the Facebook part of the session.
	 */
	@Override
	public void onCancel() {
		ocultarCargandoLogin();
		usuario.getSesion().cerrarFacebook();
	}

	@Override
	public void onError(FacebookException error) {
		ocultarCargandoLogin();
	}

	/**
	 * A failure that happens during an earlier resolution ends the attempt. A resolvable failure
	 * launches the resolution from the current activity with request code 1001 and drops Google
	 * from the session until it succeeds. Any other failure asks GooglePlayServicesUtil for its
	 * error dialog.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		Activity activityActual = app.getActivityActual();

		if (gApiResolvingError) {
			ocultarCargandoLogin();
			gApiResolvingError = false;
		} else if (connectionResult.hasResolution()) {

			try {
				gApiResolvingError = true;
				if (app.getApplicationContext() != null) {
					connectionResult.startResolutionForResult(
							activityActual, 1001);
				}
				usuario.getSesion().cerrarGoogle();
			} catch (IntentSender.SendIntentException e) {
				// When the resolution intent cannot be sent, the client connects again directly
				// with gApiResolvingError still true, so a further failure ends the attempt.
				googleApiClient.connect();
			}

		} else {

			gApiResolvingError = true;
			ocultarCargandoLogin();
			GooglePlayServicesUtil.getErrorDialog(
					connectionResult.getErrorCode(), activityActual,
					1001);
		}
	}

	/**
	 * Builds the list only when the session reports a Google connection; onConnected sets the
	 * Google login type just before calling this.
	 */
	private void inicializarLogrosHelper() {
		if (usuario.getSesion().estaConectadoAGoogle()) {
			LogrosHelper.getInstance().crearListaLogros(false);
		}
	}

	public GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}

	public LoginManager getFacebookLoginManager() {
		return facebookLoginManager;
	}

	/**
	 * The Google default account is cleared before disconnecting, so the next connect does not
	 * reuse it. The drawer is refreshed after each provider, then the session becomes guest and
	 * the current activity is ended through the application.
	 */
	public void cerrarSesion() {

		Activity activityActual = app.getActivityActual();

		if (googleApiClient != null
				&& (googleApiClient.isConnected() || googleApiClient
						.isConnecting())) {
			Plus.AccountApi.clearDefaultAccount(googleApiClient);
			googleApiClient.disconnect();
			gApiResolvingError = false;
			if (activityActual instanceof MenuFragmentActivity) {
				((MenuFragmentActivity) activityActual).actualizarListaDrawer();
			}
		}

		if (facebookLoginManager != null) {
			facebookLoginManager.logOut();
			if (activityActual instanceof MenuFragmentActivity) {
				((MenuFragmentActivity) activityActual).actualizarListaDrawer();
			}
		}

		usuario.getSesion().setTipoLogin(TIPO.INVITADO);


		app.finalizarActivity(activityActual);
	}

	/**
	 * Clearing the flag first makes a failure on this new attempt count as a first failure, which
	 * may start a resolution.
	 */
	public void conectarGoogle() {
		gApiResolvingError = false;
		googleApiClient.connect();
	}

	/**
	 * The result comes back through onSuccess, onCancel or onError only once the activity forwards
	 * it to getFacebookCallbackManager().
	 */
	public void conectarFacebook() {

		Activity activityActual = app.getActivityActual();
		facebookLoginManager.logInWithReadPermissions(activityActual,
				Arrays.asList("public_profile", "user_friends", "email","read_custom_friendlists"));
	}

	public boolean isgApiResolvingError() {
		return gApiResolvingError;
	}

	public void setgApiResolvingError(boolean gApiResolvingError) {
		this.gApiResolvingError = gApiResolvingError;
	}

	public void setgApiSignInClicked(boolean gApiSignInClicked) {
		this.gApiSignInClicked = gApiSignInClicked;
	}

	/**
	 * Disconnects only a connected client; a client that is still connecting is left as is, unlike
	 * in cerrarSesion.
	 */
	public void stopGoogleApiClient() {
		if (googleApiClient != null) {
			if (googleApiClient.isConnected()) {
				googleApiClient.disconnect();
			}
		}
	}

	/**
	 * Only LoginActivity has a spinner; on any other screen this does nothing.
	 */
	public void ocultarCargandoLogin() {
		Activity activityActual = app.getActivityActual();
		if (activityActual != null && activityActual instanceof LoginActivity) {
			((LoginActivity) activityActual).mostrarOcultarCargando(false);
		}
	}
	
	/**
	 * Called after each Facebook or Google profile is stored; does nothing until a listener has
	 * been set.
	 */
	private void actualizarDrawer(){
		if(sesionConectadaListener!=null)
			sesionConectadaListener.conectado();	
	}

	public CallbackManager getFacebookCallbackManager() {
		return callbackManager;
	}

	public boolean isGApiClientConnected() {
		return googleApiClient.isConnected();
	}

	public boolean isGApiClientConnecting() {
		return googleApiClient.isConnecting();
	}

	/**
	 * Reconnects only for a session of Google type (Google, Facebook-plus-Google or
	 * Google-plus-Facebook) whose client is not connected, so repeated calls do not stack
	 * connects.
	 */
	public void reconectarGoogle() {
		if (usuario != null
				&& (usuario.getTipoLogin() == TIPO.GOOGLE
						|| usuario.getTipoLogin() == TIPO.FACEBOOK_GOOGLE || usuario
						.getTipoLogin() == TIPO.GOOGLE_FACEBOOK)
				&& !isGApiClientConnected()) {

			conectarGoogle();
		}
	}

	public boolean isConectadoFacebook() {
		return facebookAccessToken != null
				&& !facebookAccessToken.isExpired();
	}

	public void setSesionConectadaListener(
			SesionConectadaListener sesionConectadaListener) {
		this.sesionConectadaListener = sesionConectadaListener;
	}

	public interface SesionConectadaListener {
		public void conectado();
	}

	public boolean isFacebookProcesoLoginIniciado() {
		return facebookProcesoLoginIniciado;
	}

	public void setFacebookProcesoLoginIniciado(
			boolean facebookProcesoLoginIniciado) {
		this.facebookProcesoLoginIniciado = facebookProcesoLoginIniciado;
	}
	
	public Usuario getUsuario() {
		return usuario;
	}

	/**
	 * For a guest the given Usuario is ignored and may be null; a new one is built with
	 * placeholder Google and Facebook profiles, friend code 0 and 100 points. Otherwise the given
	 * user is stored after its session type is set to tipoLogin.
	 */
	public void setUsuario(Usuario us, TIPO tipoLogin) {
		if (tipoLogin == TIPO.INVITADO) {
			Usuario usuarioInvitado = new Usuario();
			PersonaGoogle personaGoogle = new PersonaGoogle("0", "Invitado",
					"invitado",
					"http://www.lcfc.com/images/common/bg_player_profile_default_big.png");
			usuarioInvitado.setGoogle(personaGoogle);

			PersonaFacebook personaFacebook = new PersonaFacebook("0", "Invitado",
					"invitado",
					"http://www.lcfc.com/images/common/bg_player_profile_default_big.png");

			usuarioInvitado.setFacebook(personaFacebook);
			usuarioInvitado.setCodigoAmigo(0);
			usuarioInvitado.setPuntos(100);
			usuarioInvitado.setIsInvitado(true);
			this.usuario = usuarioInvitado;
		} else {
			us.getSesion().setTipoLogin(tipoLogin);
			this.usuario = us;
		}
	}

	/**
	 * Each call starts a new SyncUsuario tagged with this class's simple name, so two logins in a
	 * row start two syncs.
	 */
	private void solicitarDatosServidor() {
		numSolicitudesServidor++;
		new SyncUsuario(SesionHelper.class.getSimpleName()).execute();
	}

}
