package com.tormerix.fandanztap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.Amigo;
import com.tormerix.fandanztap.model.compartir.ElementoImagen;
import com.tormerix.fandanztap.model.compartir.Imagen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Clase de utilidades generales de la aplicacion
 * 
 */
public class Utils {

	/**
	 * Conversor de dp a pixeles
	 * 
	 * @param res
	 * @param dp
	 * @return
	 */
	public static float dp2px(Resources res, float dp) {
		final float scale = res.getDisplayMetrics().density;
		// The added 0.5 rounds the result once a caller casts it to int; for example, 10dp at
		// density 1.5 gives 15.5, which becomes 15.
		return dp * scale + 0.5f;
	}

	/**
	 * Conversor de sp a pixeles
	 * 
	 * @param res
	 * @param sp
	 * @return
	 */
	public static float sp2px(Resources res, float sp) {
		final float scale = res.getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

	/**
	 * Genera un ArrayList de la lista de amigos eliminando los amigos que se
	 * repiten
	 * 
	 * @param listaAmigos
	 * @return
	 */
	public static ArrayList<Amigo> getListaAmigosSinRepetir(ArrayList<Amigo> listaAmigos) {
		ArrayList<Amigo> listaAmigosSinRepetir = new ArrayList<Amigo>();

		Set<Amigo> uniqueSet = new HashSet<Amigo>();

		for (int i = 0; i < listaAmigos.size(); i++) {
			// add returns false for an item already seen, so only the first of each set of equal
			// friends is kept and the order is preserved; equality comes from Amigo's equals and
			// hashCode.
			if (uniqueSet.add(listaAmigos.get(i))) {
				listaAmigosSinRepetir.add(listaAmigos.get(i));
			}
		}

		return listaAmigosSinRepetir;
	}

	/**
	 * Hace un recorte de una view y lo guarda como imagen. Si se produce un error con la SD
	 * o con la creacion de la carpeta o la imagen devolvera null, si no devolvera la ruta
	 * de la imagen
	 * 
	 * @param c
	 * @param imagenCompartir
	 * @return
	 */
	public static String guardarImagenDeView(Context c, Imagen imagenCompartir) {
		String rutaFichero = null;

		if (Dispositivo.isSdDisponible()) {
			// obtener la imagen
			Bitmap b = getBitmapFromView(c, imagenCompartir);

			String ruta = Environment.getExternalStorageDirectory().toString() + File.separator + "FanDanzTap";

			// comprobar si ya existe la carpeta donde se guardan las imagenes
			// compartidas
			if (!Dispositivo.existeCarpeta(ruta)) {
				boolean carpetaCreada = Dispositivo.crearCarpeta(ruta);
				// si se ha creado podremos escribir en la carpeta
				if (carpetaCreada) {
					rutaFichero = crearFicheroImagen(c, ruta, b, imagenCompartir);
				}

			} else {
				rutaFichero = crearFicheroImagen(c, ruta, b, imagenCompartir);
			}

			// crear el fichero .nomedia una vez existe la carpeta
			if (!Dispositivo.existeFichero(ruta, ".nomedia")) {
				Dispositivo.crearFichero(ruta, ".nomedia");
			}

		}

		return rutaFichero;
	}

	private static String crearFicheroImagen(Context c, String ruta, Bitmap b, Imagen imagenCompartir) {
		String rutaFichero = null;

		// obtener la fecha actual para asignar el nombre al fichero
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss'.jpg'")
				.format(new Date());

		// crear el fichero
		File ficheroImagen = new File(ruta, fileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(ficheroImagen);
			// The data is compressed as JPEG, as the .jpg file name says.
			b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			ficheroImagen.createNewFile();

			fos.write(bytes.toByteArray());
			fos.flush();
			fos.close();

			// The bitmap passed in is recycled on every path, so callers must not use it again
			// after this call.
			b.recycle();

			rutaFichero = ficheroImagen.getAbsolutePath();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			b.recycle();

		} catch (Exception e) {
			e.printStackTrace();
			b.recycle();
		}

		return rutaFichero;
	}

	/**
	 * Devuelve un bitmap con todas las imagenes superpuestas por capas dada la
	 * lista de ElementoImagen
	 * 
	 * @param c
	 * @param imagenCompartir
	 * @return
	 */
	public static Bitmap getBitmapFromView(Context c, Imagen imagenCompartir) {

		ArrayList<ElementoImagen> elementos = imagenCompartir.getListaElementos();

		ArrayList<Bitmap> bitmapsRedimensionados = new ArrayList<Bitmap>();

		int alto = 0;

		for (ElementoImagen elemento : elementos) {

			View view = elemento.getView();

			view.setDrawingCacheEnabled(true);

			// crear el cache para capturar la imagen
			view.buildDrawingCache();

			// Each view is scaled by its own factors, and its scaled height is added to the total
			// height of the image.
			float altoVista = view.getDrawingCache().getHeight() * elemento.getEscalaY();
			float anchoVista = view.getDrawingCache().getWidth() * elemento.getEscalaX();

			Bitmap bm = getResizedBitmap(view.getDrawingCache(), altoVista, anchoVista);
			bitmapsRedimensionados.add(bm);

			// The cache is switched off only after the resized copy has been made.
			view.setDrawingCacheEnabled(false);

			// incrementar el alto
			alto += altoVista;

		}

		// calcular las dimensiones segun el dispositivo
		float margenRespectoCabecera = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources()
						.getDisplayMetrics());

		float margenIzquierda = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources()
						.getDisplayMetrics());

		float margenFinal = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, c.getResources()
						.getDisplayMetrics());

		// cargar la cabecera
		Bitmap bitmapCabeceraWeb = BitmapFactory.decodeResource(
				c.getResources(), R.drawable.replica_cabecera_android);

		// redimensionar la cabecera
		bitmapCabeceraWeb = getResizedBitmap(bitmapCabeceraWeb, bitmapCabeceraWeb.getHeight() * 1.09f, bitmapCabeceraWeb.getWidth() * 1.09f);

		// incrementar el alto final
		if (imagenCompartir.isConCabeceraWeb()) {
			alto += (calcularAltoMargenes(c, elementos) + bitmapCabeceraWeb.getHeight() + margenFinal);
		} else {
			alto += (calcularAltoMargenes(c, elementos) + margenFinal);
		}

		// Elements start 10dp below the header, or 10dp below the top when the header is not drawn.
		int lastPos = (int) ((imagenCompartir.isConCabeceraWeb() ? bitmapCabeceraWeb.getHeight() : 0) + margenRespectoCabecera);

		// cargar el fondo
		Bitmap bitmapFondo = BitmapFactory.decodeResource(c.getResources(), R.drawable.fondo_degradado_tall);
		bitmapFondo = getResizedBitmap(bitmapFondo, bitmapFondo.getHeight() * 1.05f, bitmapFondo.getWidth() * 1.05f);

		// cargar el logo de google play
		Bitmap bitmapGooglePlay = BitmapFactory.decodeResource(c.getResources(), R.drawable.replica_google_play_android);
		bitmapGooglePlay = getResizedBitmap(bitmapGooglePlay, bitmapGooglePlay.getHeight() * 1.105f, bitmapGooglePlay.getWidth() * 1.105f);

		int ancho;
		// calcularAnchoMaximo uses the widths of the views after scaling.
		if (calcularAnchoMaximo(elementos) > bitmapFondo.getWidth()) {
			ancho = calcularAnchoMaximo(elementos);
		} else {
			ancho = bitmapFondo.getWidth();
		}
		// The width is raised to at least the height, so the result is never taller than it is
		// wide.
		if (ancho < alto) {
			ancho = alto;
		}

		Bitmap returnedBitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		canvas.drawColor(ContextCompat.getColor(c, R.color.azul_fondo_bitmap));

		if (imagenCompartir.isConFondo()) {
			canvas.drawBitmap(bitmapFondo, (canvas.getWidth() / 2) - (bitmapFondo.getScaledWidth(canvas) / 2), (canvas.getHeight() / 2) - (bitmapFondo.getScaledHeight(canvas) / 2),
					new Paint());
		}

		int i = 0;

		// dibujar el fondo azul de la cabecera de la web antes que los
		// elementos para que éstos queden por encima
		if (imagenCompartir.isConCabeceraWeb()) {
			// The blue band is drawn first so the header image and the elements appear on top of
			// it.
			dibujarFondoCabeceraWeb(canvas, c, bitmapCabeceraWeb.getScaledHeight(canvas));
			canvas.drawBitmap(bitmapCabeceraWeb, (canvas.getWidth() / 2) - (bitmapCabeceraWeb.getWidth() / 2), 0, new Paint());
		}

		if (imagenCompartir.isConLogoGooglePlay()) {
			canvas.drawBitmap(bitmapGooglePlay, margenIzquierda, bitmapCabeceraWeb.getHeight() + margenRespectoCabecera, new Paint());
		}

		// dibujar los elementos de la lista
		for (Bitmap bm : bitmapsRedimensionados) {
			if (bm != null) {
				Paint bg = new Paint();
				float margenVertical = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, elementos.get(i).getMargenVertical(), c.getResources().getDisplayMetrics());

				// Each element is centred horizontally and placed under the previous one,
				// separated by its own vertical margin in dp.
				canvas.drawBitmap(bm, (canvas.getWidth() / 2) - (bm.getWidth() / 2), lastPos + margenVertical, bg);

				lastPos = (int) (lastPos + (bm.getScaledHeight(canvas) + margenVertical));
			}

			if (bm != null) {
				// Each resized copy is recycled as soon as it has been drawn; only the returned
				// bitmap stays alive.
				bm.recycle();
			}
			i++;
		}

		// All the helper bitmaps are recycled, so the only one still usable is the result.
		bitmapFondo.recycle();
		bitmapCabeceraWeb.recycle();
		bitmapGooglePlay.recycle();
		bitmapsRedimensionados.clear();

		return returnedBitmap;
	}

	private static void dibujarFondoCabeceraWeb(Canvas canvas, Context c, int alto) {
		Paint bgCabeceraWeb = new Paint();
		bgCabeceraWeb.setColor(ContextCompat.getColor(c, R.color.azul_fondo_cabecera));
		canvas.drawRect(0, 0, canvas.getWidth(), alto, bgCabeceraWeb);
	}

	private static Bitmap getResizedBitmap(Bitmap bitmap, float newHeight, float newWidth) {
		Bitmap resizedBitmap = null;

		if (bitmap != null) {
			// The sizes are truncated to int; for example, a 100x50 bitmap scaled by 1.09 gives
			// 109x54.
			resizedBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);

			float ratioX = newWidth / (float) bitmap.getWidth();
			float ratioY = newHeight / (float) bitmap.getHeight();
			float middleX = newWidth / 2.0f;
			float middleY = newHeight / 2.0f;

			Matrix scaleMatrix = new Matrix();
			// Scaling about the centre and drawing the source centred on that point makes it fill
			// the new bitmap exactly.
			scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

			Canvas canvas = new Canvas(resizedBitmap);
			canvas.setMatrix(scaleMatrix);

			canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2,
					new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
		}

		return resizedBitmap;
	}

	private static int calcularAltoMargenes(Context c, ArrayList<ElementoImagen> elementos) {
		int altoMargenes = 0;

		for (ElementoImagen elemento : elementos) {
			// Each margin is converted from dp to pixels and cut to int when it is added.
			altoMargenes += TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, elemento.getMargenVertical(), c.getResources().getDisplayMetrics());
		}

		return altoMargenes;
	}

	private static int calcularAnchoMaximo(ArrayList<ElementoImagen> elementos) {
		int anchoMaximo = 0;

		for (ElementoImagen elemento : elementos) {
			int anchoVista = (int) (elemento.getView().getWidth() * elemento.getEscalaX());
			if (anchoVista > anchoMaximo) {
				anchoMaximo = anchoVista;
			}
		}

		return anchoMaximo;
	}

	/**
	 * Elimina las imagenes dada una lista de Uris
	 * 
	 * @param listaUris
	 */
	public static void eliminarImagenesUri(ArrayList<Uri> listaUris) {
		for(Uri uri:listaUris){
			File file = new File(uri.getPath());
			// The result of delete is ignored, so a failed deletion goes unnoticed.
			file.delete();
		}
	}
}
