package com.tormerix.fandanztap.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.interfaces.JuegoInterface;
import com.tormerix.fandanztap.model.juego.Tap;

/**
 * Botón de Fandanz tap. Extiende su clase base View
 */
public class ButtonView extends View implements JuegoInterface.JuegoListener{

	private long tiempoFinBien; 
	private long tiempoFinPerfecto;
	
	//Imagen botón
	private Bitmap buttonImg; 
	private Bitmap buttonImgLongTap; 
	private Bitmap defaultButtonImg; 
	
	private Context context;
	private Vibrator vibrar;
	private int defaultImg =0;
	
	//Explosiones
	private Bitmap[] listaImgExplosionBien;
	private Bitmap[] listaImgExplosionMal;
	private Bitmap[] listaImgAnimacionMoneda;
	
	private Bitmap extraImg;
	
	//Tamaño círculo mínimo
	private int imgRadius;
	
	private int tipoCasilla;

	//movimiento
	private Thread threadMovimientoBorde;
	private Thread threadExplosionMal;
	
	
	//Animaciones
	private Thread threadAnimacionBien;
	private boolean isAnimacionBienVisible;
	
	/** Radio del circulo en el que está dentro el efecto de la animación bien */
	private int animacionBienDentroRadius;
	
	/** Radio del circulo en el que está fuera el efecto de la animación bien */
	private int animacionBienFueraRadius;
	
	/** Factor de transparencia del color dentro del circulo. En la animación. */
	private int alphaColorAnimacionBienDentro = 0;
	
	/** Factor de transparencia del color fuera del circulo. En la animación. */
	private int alphaColorAnimacionBienFuera = 0;
	
	private Thread threadExplosionPerfecto;
	private Thread threadContadorTiempo;
	
	private long tiempoDisponible =0;
	private long tiempoDiferenciaTapLargo;
	private long tiempoInicioPerfecto;
	private long tiempoNota;
	
	/** Tiempo que lleva tocada o visible la burbuja */
	private long tiempoTranscurrido = 0;
	
	/** Cantidad de tiempo hasta que cambia el tamaño del borde. En milisegundos */
	private float borderSizeChangeDelay = 0;

	/** Altura que se añade a la medida de la vista */
	private float alturaElementos = 0;
	
	/** Ancho de los bordes */
	private float borderWidth = 0;

	/** Tamaño del borde que varía */
	private float borderRadius = 0;
	
	/** Radio del boton, incluyendo separacion, por defecto */
	private float defaultBorderRadius = 0;
	
	/** Separacion entre el borde y el boton */
	private float borderSeparation = 0;
	
	/** ancho vista */
	private float viewWidth=0;
	
	/** altura de la vista */
	private float viewHeight=0;
	
	/**Tamaño de la imagen de botón por defecto */
	private float defaultImageSize = 0;
	
	/**Tamaño del ancho de la imagen de botón que varía */
	private float imageWidth = 0;

	/**Tamaño del alto de la imagen de botón que varía */
	private float imageHeight = 0;

    /** Posición del centro de la imagen dibujada en ejeX */
    private float imageCenterX = 0;
    
    /** Posición del centro de la imagen dibujada en ejeY */
    private float imageCenterY = 0;
    
    /** Desplazamiento vertical de la imagen de la animación moneda */
    private float saltoMoneda =0;

    private float botonChangeDistance;
    
    /** Distancia que se reduce el tamaño del circulo en su borde **/
    private float borderChangeDistance;
    
    
	private boolean isBiggerThanCircle = true;
	private boolean isBorderVisible = false;
	private boolean isExtraImageVisible = false;
	
	private boolean presionado = false;
	
	private boolean isExplosionPerfectoVisible = false;
	private boolean isExplosionMalVisible = false;
	private boolean isAnimacionMonedaVisible = false;
	private boolean isAnimacionTapLargoVisible = true;
	

	
	/** Color del borde */
	private int borderColor;
	
	/** Color del borde del tap largo */
	private int borderColorLongTap;
	
	
	private boolean drawTestCircle = false;
	
	private Paint borderPaint; 
	private Paint borderFillPaint; 
	private Paint animacionBienPaintDentro; 
	private Paint animacionBienPaintFuera; 
	private Paint imagePaint;
	private Paint extraImagePaint;
	private Paint circlePaint;
	private Paint imagePaintAnimacionMal;
	private Paint imagePaintAnimacionMoneda;
	private Paint imagePaintExplosionPerfecto;
	private int id;
	
	private boolean animacionBienEnCurso = false;
	
	private Tap tap; 
	
	//Controlar que no se registra más de una vez al llegar al final
	private boolean movimientoTerminadoNotificado = false; 
	
	private boolean juegoPausado = false;
		
	public ButtonView(Context context) {
		super(context);
		tiempoTranscurrido = 0;
	}

	/**
	 * Constructor principal
	 * Obtiene los atributos definidos en el framework view
	 */
	public ButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.vibrar =(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.id = getId();
		

		borderPaint = new Paint(); 
		borderFillPaint = new Paint(); 
		animacionBienPaintDentro = new Paint(); 
		animacionBienPaintFuera = new Paint(); 
		imagePaint = new Paint();
		extraImagePaint = new Paint();
		circlePaint = new Paint();
		imagePaintAnimacionMal = new Paint();
		imagePaintAnimacionMoneda = new Paint();
		imagePaintExplosionPerfecto = new Paint();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonView, 0, 0);
		try {
			borderColor =  a.getInteger(R.styleable.ButtonView_colorBorde, 0);
			borderColorLongTap =  a.getInteger(R.styleable.ButtonView_colorBordeTapLargo, 0);
			borderWidth = a.getDimension(R.styleable.ButtonView_anchoBorde, 1);
			borderSeparation = a.getDimension(R.styleable.ButtonView_separacionBorde, 0);
			defaultImg =  a.getResourceId(R.styleable.ButtonView_imagenPorDefecto, 0);
			defaultImageSize = a.getDimension(R.styleable.ButtonView_tamanoImagen, 0); 

			defaultImageSize= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
			
			borderChangeDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

			
		} finally {
			a.recycle();
		}

		imageCenterX = getWidth();
		imageCenterY = getHeight();
		tiempoTranscurrido = 0;
	}

	public void setButtonImg(Bitmap bm){
		
		buttonImg = bm;
		defaultButtonImg = buttonImg;
		
		imageWidth = buttonImg.getWidth() / 2; 
		imageHeight = buttonImg.getHeight() / 2; 
		
		float distanciaAnimacionBienBordeBoton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		
		imgRadius = (int)imageWidth; 
		
		animacionBienDentroRadius = (int)(imgRadius - distanciaAnimacionBienBordeBoton); 
		animacionBienFueraRadius = (int)(imgRadius + distanciaAnimacionBienBordeBoton);
		
		borderRadius = imgRadius + borderSeparation;
		
		alturaElementos = imgRadius + borderSeparation;
		
		defaultBorderRadius = borderRadius;
	}
	
	public void setButtonLongTapImg(Bitmap bm){
		buttonImgLongTap = bm;		
		imageWidth = buttonImg.getWidth() / 2; 
		imageHeight = buttonImg.getHeight() / 2; 
	}
	
	public void setSaltoMoneda(float salto){
		saltoMoneda = salto;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isBorderVisible){
			if(tipoCasilla != Tap.VACIO)
				drawBorder(canvas); 
		}
		drawImage(canvas);
		if(isExtraImageVisible == true){
			drawExtraImage(canvas); 
		}
		if(isExplosionMalVisible == true){
			drawExplosionMal(canvas); 
		}
		if(isExplosionPerfectoVisible == true){
			drawExplosionPerfecto(canvas); 
		}
		if(isAnimacionBienVisible == true){
			drawAnimacionBien(canvas); 
		}
		if(isAnimacionMonedaVisible == true){
			drawAnimacionMoneda(canvas); 
		}
	}
	
	/**
	 * Dibuja la imagen de fondo predeterminada, en el centro del view.
	 * @param canvas
	 */
	private void drawImage(Canvas canvas){
		if(buttonImg != null){
			// Centres the bitmap in the canvas; the division runs on ints before widening to
			// float, so an odd leftover pixel is dropped.
			float left = (canvas.getWidth() - buttonImg.getWidth()) / 2; //coordenadas 'x' e 'y' desde donde se pintará la imagen
	        float top = (canvas.getHeight() - buttonImg.getHeight()) / 2; 
	        
	        if(buttonImg != null && !buttonImg.isRecycled()){
	        	canvas.drawBitmap(buttonImg, left, top, imagePaint);
	        }
		}
	}
	
	/**
	 * Dibuja una imagen extar en el centro del view.
	 * @param canvas
	 */
	private void drawExtraImage(Canvas canvas){
		if(extraImg != null){
			float left = (canvas.getWidth() - extraImg.getWidth()) / 2; //coordenadas 'x' e 'y' desde donde se pintará la imagen
	        float top = (canvas.getHeight() - extraImg.getHeight()) / 2; 
	        if(!extraImg.isRecycled() ){
	        	canvas.drawBitmap(extraImg, left, top, extraImagePaint);
	        }
	        
		}
	}
	/**
	 * Dibuja el círculo del borde externo y, en el tap largo, rellena el centro. Utiliza los atributos pasados al xml.
	 * @param canvas
	 */
	private void drawBorder(Canvas canvas){
		int measuredWidth = getMeasuredWidth();
	    int measuredHeight = getMeasuredHeight();

	    int viewWidthHalf = measuredWidth/2;
	    int viewHeightHalf = measuredHeight/2; 

		if(tipoCasilla != Tap.LARGO){
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			
			// The colour is only set while still inside the "bien" window; after tiempoFinBien the
			// paint keeps whatever colour it last had.
			if (tiempoTranscurrido <= tiempoFinBien ){
				borderPaint.setColor(borderColor);
			}
				
			borderPaint.setStrokeWidth(borderWidth);
			
			// Circulo que rellena el borde
		    canvas.drawCircle(viewWidthHalf, viewHeightHalf, borderRadius, borderPaint); // Circulo que rellena el borde	
		}else{
			
			// Relleno del tap largo
			borderFillPaint.setStyle(Paint.Style.FILL);
			borderFillPaint.setAntiAlias(true);
			
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			

			// Type 5 is the long tap: a stroked ring plus a translucent fill (alpha 70 of 255) of
			// the same colour over the same radius.
			if (tiempoTranscurrido <= tiempoFinBien ){
				borderPaint.setColor(borderColorLongTap);
				borderFillPaint.setColor(borderColorLongTap);
				borderFillPaint.setAlpha(70);
			}
				
			borderPaint.setStrokeWidth(borderWidth);
			
			// Circulo que rellena el borde
		    canvas.drawCircle(viewWidthHalf, viewHeightHalf, borderRadius, borderPaint); // Circulo que rellena el borde	
		 // Circulo que rellena por dentro el borde
		    canvas.drawCircle(viewWidthHalf, viewHeightHalf, borderRadius, borderFillPaint);
		}
	}
	
	/**
	 * Establece el tiempo de retardo en que tarda el borde con el círculo, en cada cambio. Para la velocidad del movimiento.
	 * @param delay
	 */
	public void setBorderSizeChangeDelay(long delay){
		// The distance the ring must shrink is borderSeparation while borderRadius still equals
		// defaultBorderRadius, so call this after setButtonImg and before the ring starts moving.
		// A zero distance makes the float division infinite.
		float distance = borderRadius - imgRadius; //Distancia que tiene que recorrer
		// Milliseconds to wait between shrink steps so the ring reaches the image edge in about
		// delay ms. Example: delay 600, distance 20 px, step 2 px gives 60 ms per step, 10 steps.
		borderSizeChangeDelay = (delay / distance) * borderChangeDistance;

	}
	
	// Measure View and its content to determine the measured width and the measured height
	@Override
	protected void 
	onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Calcula el ancho de la vista y tiene en cuenta el padding.
		viewWidth = measureWidth(widthMeasureSpec); // Ancho view según proporcione el framework view
		viewHeight = measureHeight(heightMeasureSpec); 
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	/**
	 * Mide el ancho de la vista y tiene en cuenta el padding (margen interno)
	 * @param measureSpec
	 * @return
	 */
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result;
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// With no exact size given, the width is the 55 dp image plus one border radius plus
			// horizontal padding.
			result = (int) (defaultImageSize + defaultBorderRadius) + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Mide el alto de la vista y tiene en cuenta el padding (margen interno).
	 * Añade siempre la altura de los elementos.
	 * @param measureSpec
	 * @return
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result;
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = (int) (defaultBorderRadius) + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		// alturaElementos is added in every mode, including EXACTLY, so the measured height is
		// always larger than the spec by that amount.
		return ((int)alturaElementos + result);
	}

	/**
	 * Recibe el evento del dedo en pantalla. Si es tocado el booton lo notifica
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Touches are only evaluated while the note is still unpressed and the game is running.
		// Any touch after a press, or during pause, shows the "mal" explosion instead.
		if (presionado != true && juegoPausado != true){
			final int action = MotionEventCompat.getActionMasked(event);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				float moveX = getMeasuredWidth() / 2;
				float moveY = getMeasuredHeight() / 2;
				// The hit test uses the image radius around the view centre, not the border ring,
				// so the ring size does not change what counts as a hit.
				if(inCircle(event.getX(), event.getY(), moveX, moveY, imgRadius)) {
					comprobarToqueDentroCirculo();
				}	
				invalidate();
				break;
			}
		}else{
			iniciarExplosionMal();
		}

	    // Returning true keeps this view as the target for the rest of the gesture.
	    return true;  
	}

	/**
	 * Comprueba que tipo de casilla es y realiza la acción correspondiente
	 */
	private void comprobarToqueDentroCirculo(){
		if(juegoPausado != true){
			// Types 0 (empty) and 3 (pisar) count as failures with vibration, 1 and 2 are graded
			// by timing, 4 plays the coin animation, and 5 has no branch here.
			switch(tipoCasilla) {
				case Tap.VACIO: //casilla vacia
					vibrar.vibrate(50);
					isAnimacionBienVisible =false;
					iniciarExplosionMal();
					if(presionado == false)
						botonPresionado();
					break;
				case Tap.ILUMINADO: //casilla nota izquierda
	
					// A press up to tiempoFinBien shows the "bien" animation. A press after that,
					// up to tiempoFinPerfecto, shows the "perfecto" explosion. Later presses show
					// neither.
					if ((tiempoTranscurrido) <= tiempoFinBien){
						iniciarAnimacionBien();
					}else if ((tiempoTranscurrido > tiempoFinBien) && (tiempoTranscurrido <= tiempoFinPerfecto)){ 
						 iniciarExplosionPerfecto();
					}
	
					if(presionado == false)
						botonPresionado();
					break;
				case Tap.SUMA:				//casilla nota derecha
					if ((tiempoTranscurrido) <= tiempoFinBien){
						iniciarAnimacionBien();
					}else if ((tiempoTranscurrido > tiempoFinBien) && (tiempoTranscurrido <= tiempoFinPerfecto)){ 
						 iniciarExplosionPerfecto();
					}
	
					if(presionado == false)
						botonPresionado();
					break;
				case Tap.RESTA: //Pisar
					vibrar.vibrate(50);
					 isAnimacionBienVisible =false;
					 iniciarExplosionMal();
					if(presionado == false)
						botonPresionado();
					break;
				case Tap.MONEDA: //Indicador saltar
					 isAnimacionBienVisible =false;
					 iniciarAnimacionMoneda();	
					if(presionado == false)
						botonPresionado();
					break;
			
	
			}
		}
	}
	
	public void iniciarMovimiento(){
		// State must be reset before the threads start, because both threads read
		// tiempoTranscurrido and the visibility flags from the first tick.
		reiniciarValores();
		
		threadMovimientoBorde = new Thread(){
			@Override
			public void run() {
				// The loop runs until changeBorderSize clears isBiggerThanCircle when the ring
				// reaches imgRadius, or until detenerMovimiento clears it.
				while(isBiggerThanCircle)
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								if(juegoPausado != true){
									if(ButtonView.this != null)
										changeBorderSize(borderChangeDistance); //Cambia el tamaño del boton
								}
							}
						});
						Thread.sleep((long) borderSizeChangeDelay); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			threadMovimientoBorde.start();
		
		threadContadorTiempo = new Thread(){
			@Override
			public void run() {
				// The counter advances 50 ms per tick on the UI thread and stops once it passes
				// tiempoFinPerfecto. Pausing freezes the count but the loop keeps sleeping.
				while(tiempoTranscurrido <=tiempoFinPerfecto)
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(juegoPausado != true){
									tiempoTranscurrido +=50;
									controlarTiempo();
								}
							}
						});
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		};
		threadContadorTiempo.start();
		if(tipoCasilla == Tap.LARGO){				
			isAnimacionTapLargoVisible= true; 
		}
	}
	
	private void reiniciarValores(){
		// This re-arms the single end-of-movement notification sent from resetearBoton.
		movimientoTerminadoNotificado = false;
		presionado = false;
		tiempoTranscurrido = 0;
		isExplosionPerfectoVisible = false;
		isExplosionMalVisible = false;
		isAnimacionMonedaVisible = false;
		
		isBorderVisible = true;
		
		contadorImagenesExplosionPerfecto = 0;
		contadorImagenesExplosionMal = 0;
		contadorImagenesAnimacionMoneda = 0; 
		 
		alphaColorAnimacionBienDentro = 0;
		alphaColorAnimacionBienFuera = 0;
		
		animacionBienEnCurso = false;

	}
	
	private void calcularTiempos(){
		tiempoNota =tap.getTiempoDisponible();
		// Integer division on the note time. Example: tiempoNota 1000 gives tiempoDisponible
		// 1000+250+500=1750, tiempoFinBien 750 and tiempoFinPerfecto 1250.
		tiempoDisponible = tiempoNota +(tiempoNota/4 + tiempoNota/2);
		tiempoFinBien = tiempoNota - tiempoNota/4;
		// The "perfecto" window starts exactly where the "bien" window ends.
		tiempoInicioPerfecto = tiempoFinBien;
		tiempoFinPerfecto = tiempoNota + tiempoNota/4;
	}
	
	/** Imagen actual de cada animación */
	private int contadorImagenesExplosionPerfecto = 0;
	private int contadorImagenesExplosionMal = 0;
	private int contadorImagenesAnimacionMoneda = 0;
	private int contadorImagenesAnimacionTapLargo = 0;
	
	/** Inicia el hilo de la animación y muestra una animación sobre la imagen base del boton */
	public void iniciarExplosionPerfecto(){
		
		isExplosionPerfectoVisible = true;
		
		if(isExplosionMalVisible == true)
			isExplosionMalVisible = false;
		
		contadorImagenesExplosionPerfecto = 0;
		threadExplosionPerfecto = new Thread(){
			@Override
			public void run() {
				// 15 frames at 66 ms each is about one second; the counter indexes
				// listaImgExplosionBien, which needs at least 15 entries.
				while(contadorImagenesExplosionPerfecto < 15){
					try {
								contadorImagenesExplosionPerfecto ++;
								Thread.sleep(66); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		threadExplosionPerfecto.start();
		
	}
	
	/** Inicia el hilo de la animación y muestra una animación sobre la imagen base del boton */
	public void iniciarExplosionMal(){
		isExplosionMalVisible = true;
		
		if(isExplosionPerfectoVisible == true)
			isExplosionPerfectoVisible = false;
		
		contadorImagenesExplosionMal = 0;
		threadExplosionMal = new Thread(){
			@Override
			public void run() {
				// 15 frames at 66 ms each index listaImgExplosionMal, which needs at least 15
				// entries.
				while(contadorImagenesExplosionMal < 15){
					try {
								contadorImagenesExplosionMal ++;
								Thread.sleep(66); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		threadExplosionMal.start();
		
	}
	
	/** Inicia el hilo de la animación y muestra una animación sobre la imagen base del boton */
	public void iniciarAnimacionMoneda(){
		// The coin animation replaces any explosion and the extra image.
		isExplosionPerfectoVisible = false;
		isExplosionMalVisible = false;
		isExtraImageVisible = false;
		isAnimacionMonedaVisible = true;
		
		contadorImagenesAnimacionMoneda = 0;
		threadAnimacionBien = new Thread(){
			@Override
			public void run() {
				// 25 frames at 40 ms each. saltoMoneda grows by half of itself each frame, so the
				// coin rises faster and faster. Example: a start of 2 gives 3, then 4.5, then
				// 6.75.
				while(contadorImagenesAnimacionMoneda < 25){
					try {
								contadorImagenesAnimacionMoneda ++;
								saltoMoneda = saltoMoneda + (saltoMoneda/2);
								Thread.sleep(40); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		threadAnimacionBien.start();
		
	}
		
	/**
	 * Dibuja un letrero sobre la imagen base (boton). Anima mediante varias imágenes y las reproduce en orden.
	 * @param canvas
	 */
	public void drawExplosionPerfecto(Canvas canvas){
		isExplosionPerfectoVisible = true;
		
		 // Frames are only drawn while the counter is in 0..14. The invalidate below keeps
		 // redrawing until the worker thread has advanced past the last frame.
		 if( contadorImagenesExplosionPerfecto  >= 0 && contadorImagenesExplosionPerfecto  < 15 ){
			 
			 try {
				float left = (canvas.getWidth() - listaImgExplosionBien[contadorImagenesExplosionPerfecto].getWidth()) / 2; //coordenadas 'x' e 'y' desde donde se pintará la imagen
				 float top = (canvas.getHeight() - listaImgExplosionBien[contadorImagenesExplosionPerfecto].getHeight()) / 2; 
				 
				 Bitmap bmExplosion = listaImgExplosionBien[contadorImagenesExplosionPerfecto];

				 if(bmExplosion != null && !bmExplosion.isRecycled()){
					canvas.drawBitmap(bmExplosion, left, top, imagePaintExplosionPerfecto);
				 }
				 
				 invalidate();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dibuja una animación que avisa al jugador de que lo hizo bien, bajo los bordes del circulo de la nota
	 * @param canvas
	 */
	public void drawAnimacionBien(Canvas canvas){
		
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		int viewWidthHalf = measuredWidth/2;
		int viewHeightHalf = measuredHeight/2;
	
		drawAnimacionBienDentro(canvas,viewWidthHalf,viewHeightHalf); //Dibuja el relleno del interior del circulo
		drawAnimacionBienFuera(canvas,viewWidthHalf,viewHeightHalf); //Dibuja el relleno del exterior del circulo
	
		isExplosionPerfectoVisible = false;
		isExplosionMalVisible = false;
	}
	
	/**
	 * Dibuja una animación que avisa al jugador de que lo hizo bien. Circulo interior.
	 * @param canvas
	 */
	public void drawAnimacionBienDentro(Canvas canvas, int ancho, int alto){
		
		animacionBienPaintDentro.setStyle(Paint.Style.FILL); //Tipo dibujo. En este caso, circulo relleno por dentro sin bordes.
		animacionBienPaintDentro.setAntiAlias(true); // Suaviza el dibujo
		// The inner circle sits 3 dp inside the image edge and the outer one 3 dp outside; both
		// share one teal colour and differ only in alpha.
		animacionBienPaintDentro.setColor(Color.argb(alphaColorAnimacionBienDentro, 79, 225, 189)); // Color del círculo
		
		animacionBienPaintDentro.setStrokeWidth(borderWidth); // Ancho de pixeles del borde del circulo
		
		// Círculo que rellena el borde
	    canvas.drawCircle(ancho, alto, animacionBienDentroRadius, animacionBienPaintDentro); // Circulo que rellena el borde	
	}
	
	/**
	 * Dibuja una animación que avisa al jugador de que lo hizo bien. Circulo exterior.
	 * @param canvas
	 */
	public void drawAnimacionBienFuera(Canvas canvas, int ancho, int alto){
		
		animacionBienPaintFuera.setStyle(Paint.Style.FILL); //Tipo dibujo. En este caso, circulo relleno por dentro sin bordes.
		animacionBienPaintFuera.setAntiAlias(true); // Suaviza el dibujo
		animacionBienPaintFuera.setColor(Color.argb(alphaColorAnimacionBienFuera, 79, 225, 189)); // Color del círculo
		animacionBienPaintFuera.setStrokeWidth(borderWidth); // Ancho de pixeles del borde del circulo
		
		// Circulo que rellena el borde
	    canvas.drawCircle(ancho, alto, animacionBienFueraRadius, animacionBienPaintFuera); // Circulo que rellena el borde	
	}
	
	
	/** Inicia el hilo de la animación y muestra una animación sobre la imagen base del boton */
	private void iniciarAnimacionBien(){
		isAnimacionBienVisible = true;
	
		threadAnimacionBien = new Thread(){
			@Override
			public void run() {
				// Each 5 ms step raises the outer alpha by 1 and the inner alpha by 4, up to 255.
				// At outer alpha 255, after about 1.3 s, both reset and the animation hides.
				while(alphaColorAnimacionBienFuera <= 255 && animacionBienEnCurso == true){
					try {
						alphaColorAnimacionBienFuera++;
						alphaColorAnimacionBienDentro = Math.min(255, alphaColorAnimacionBienDentro+4); //Incrementa la opacidad de la animación
						
						if(alphaColorAnimacionBienFuera == 255){
							animacionBienEnCurso = false;
							isAnimacionBienVisible = false;
							alphaColorAnimacionBienFuera = 0;
							alphaColorAnimacionBienDentro = 0;
						}
						Thread.sleep(5); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The thread is started only when no "bien" animation is running, so repeated hits do not
		// stack threads.
		if(animacionBienEnCurso == false){
			animacionBienEnCurso = true;
			threadAnimacionBien.start();
		}
	}
	
	/**
	 * Dibuja un letrero sobre la imagen base (boton)
	 * @param canvas
	 */
	public void drawExplosionMal(Canvas canvas){
		isExplosionMalVisible = true;
		
		 if( contadorImagenesExplosionMal  >= 0 && contadorImagenesExplosionMal  < 15 ){
			 
			 try {
					float left = (canvas.getWidth() - listaImgExplosionMal[contadorImagenesExplosionMal].getWidth()) / 2; //coordenadas 'x' e 'y' desde donde se pintará la imagen
					 float top = (canvas.getHeight() - listaImgExplosionMal[contadorImagenesExplosionMal].getHeight()) / 2; 
					 
					 Bitmap bmExplosion = listaImgExplosionMal[contadorImagenesExplosionMal];
					 if(bmExplosion != null && !bmExplosion.isRecycled()){
						 canvas.drawBitmap(bmExplosion, left, top, imagePaintAnimacionMal);
					}
					 
					 invalidate();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Dibuja un letrero sobre la imagen base (boton)
	 * @param canvas
	 */
	public void drawAnimacionMoneda(Canvas canvas){
		isAnimacionMonedaVisible = true;
		
		 if( contadorImagenesAnimacionMoneda  >= 0 && contadorImagenesAnimacionMoneda  < 25 ){
			 
			 try {
					float left = (canvas.getWidth() - listaImgAnimacionMoneda[contadorImagenesAnimacionMoneda].getWidth()) / 2; //coordenadas 'x' e 'y' desde donde se pintará la imagen
					 float top = (canvas.getHeight() - listaImgAnimacionMoneda[contadorImagenesAnimacionMoneda].getHeight()) / 2; 
					 
					 Bitmap bmMoneda = listaImgAnimacionMoneda[contadorImagenesAnimacionMoneda];
					 
					 if(bmMoneda != null && !bmMoneda.isRecycled()){
						 canvas.drawBitmap(bmMoneda, left, top-saltoMoneda, imagePaintAnimacionMoneda);
					 }
					 invalidate();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
	}
	

	/**
	 * Recalcula el tamaño del circulo en su borde exterior.
	 * Va reduciendo el tamaño
	 * @param radius
	 */
	public void changeBorderSize(float radius){
		if(juegoPausado != true){
			borderRadius = borderRadius - radius; // Va reduciendo el tamaño

			// Once the ring reaches the image radius the shrink loop ends, and the radius is
			// restored for the next movement while the ring is hidden.
			if (borderRadius <= imgRadius){
				isBiggerThanCircle = false;
				borderRadius =defaultBorderRadius;
				isBorderVisible = false;
			}
			invalidate(); // Vuelve a dibujar el boton 
		}

	}
	
	/**
	 * Define el tap para ser pintado y sus atributos
	 * @param Tap t
	 */
	 public void setTap(Tap t){
		 tap = t;	
		 calcularTiempos();
		 tipoCasilla = tap.getTipoCasilla(); // Muestra el tipo de casilla en grafico
		 
		 if(tap.getImagenExtra() != null){
			 extraImg = tap.getImagenExtra();
			 isExtraImageVisible = true;
		 }
		 
		 if(tipoCasilla == Tap.LARGO){
			 // For long taps the extra time is 35% of the available time, e.g. 1000 ms gives 350
			 // ms. Other types use 0.
			 tiempoDiferenciaTapLargo = (tap.getTiempoDisponible()* 35) / 100;
		 }else{
			 tiempoDiferenciaTapLargo = 0;
		 }
	 }
	
	public void setIsBiggerThanCircle(boolean bigger){
		isBiggerThanCircle = bigger;
	}
	
	/** Restaura los valores originales del boton para poder volte a presionar
	 * */
	public void resetearBoton(){
		resetImagen();
		
		// After a reset the cell acts as empty (type 0), so touches count as failures until a new
		// tap is set.
		tipoCasilla = Tap.VACIO;
		isExtraImageVisible = false;
		alphaColorAnimacionBienFuera = 0;
		alphaColorAnimacionBienDentro = 0;
		
		presionado = false;
		
		requestLayout();
		invalidate();
		
		// The end-of-movement notification is sent at most once per movement, even though both a
		// press and the timeout call this method.
		if (movimientoTerminadoNotificado == false){
			JuegoInterface.notificarMovimientoTapTerminado(this);
			movimientoTerminadoNotificado = true;
		}
	}
	
	
	/**
   	 * Comprueba si las coordenadas enviadas están dentro del circulo o no
   	 */
   	private boolean inCircle(float x, float y, float circleCenterX, float circleCenterY, float circleRadius) {	
   		double dx = Math.pow(x - circleCenterX, 2);
   		double dy = Math.pow(y - circleCenterY, 2);
   		// A 5 px tolerance around the radius: with radius 40, touches within 45 px of the centre
   		// count.
   		float radioPermitido = circleRadius + 5; // Margen de error al pulsar
   		// Squared distances are compared, so no square root is needed.
   		if ((dx + dy) < Math.pow(radioPermitido, 2)){
   			return true;
   		} else
   			return false;
   	}
   	
	public int getTipoCasilla(){
		return tipoCasilla;
	}

	/**
	 * Controla que se haya pulsado o nó la casilla dentro del tiempo.
	 * Si el tiempo del contador llegue al final se resetea el boton
	 */
	private void controlarTiempo(){
		if(juegoPausado != true){
			// When the time runs out without a press, the miss is reported first and then the
			// button is reset.
			if (tiempoTranscurrido >= tiempoFinPerfecto ){ 
				alphaColorAnimacionBienFuera = 0;
				alphaColorAnimacionBienDentro = 0;
				isAnimacionBienVisible = false;
				
				drawTestCircle = false;
				if(presionado == false){
					botonNoPresionado();
				}
				resetearBoton();
			}
		}
	}
	
	public float getDefaultButtonSize(){
		return defaultImageSize;
	}
	
	public void botonPresionado(){
		if(juegoPausado != true){
			
			if(presionado != true){
				
				// A press after tiempoFinPerfecto sends no grade, but it still marks the button as
				// pressed and resets it.
				if(tiempoTranscurrido <= tiempoFinBien){
					JuegoInterface.notificarBotonPresionadoBien(this);
				}
				else if((tiempoTranscurrido > tiempoFinBien) && (tiempoTranscurrido <= tiempoFinPerfecto)){
					JuegoInterface.notificarBotonPresionadoPerfecto(this);
				}
				resetearBoton();
				// Stays pressed until the next movement, so a second touch is not graded again.
				presionado = true;
			}
		}
	}
	
	public void botonNoPresionado(){
		if(juegoPausado != true){
			// Empty cells do not report a miss; the button is reset either way.
			if(tipoCasilla != Tap.VACIO)
				JuegoInterface.notificarBotonNoPresionado(this);
			presionado = false;
			resetearBoton();
		}
	}
	
	public void setListaImgsExplosionBien(Bitmap[] listaImgExplosion){
		listaImgExplosionBien = listaImgExplosion;
	}
	
	public void setListaImgsExplosionMal(Bitmap[] listaImgsExplosionMal){
		listaImgExplosionMal = listaImgsExplosionMal;
	}
	
	public void setListaImgsAnimacionMoneda(Bitmap[] listaImgAnimacionMoneda){
		this.listaImgAnimacionMoneda = listaImgAnimacionMoneda;
	}
	
	public void setBotonChangeDistance(float distancia){
		botonChangeDistance = distancia;
	}
	
	/** Elimina cualquier imagen extra de exception que se esté mostrando */
	private void resetImagen(){
		//Pone las transparencias a 0
		alphaColorAnimacionBienFuera = 0;
		alphaColorAnimacionBienDentro = 0;
		
		//resetea imagen a base
		buttonImg = defaultButtonImg;
		if(extraImg != null)
			extraImg = null;
		invalidate(); // Vuelve a dibujar el boton 
	}
	
	
	/**
	 * Stops the shrink loop, hides every overlay and resets the radius and counter. It also runs
	 * resetearBoton, which may send the end-of-movement notification.
	 */
	private void detenerMovimiento()
	{
		isBiggerThanCircle = false;
		isExtraImageVisible = false; 
		 	isExplosionMalVisible = false;
		  	isExplosionPerfectoVisible = false;
		  	isAnimacionBienVisible = false;
		  	isAnimacionMonedaVisible = false;
		  	isBorderVisible = false;
		  	isBiggerThanCircle =false;   	
		  	borderRadius =defaultBorderRadius;
		  	isBorderVisible = false;
		  	tiempoTranscurrido = 0;
		  	resetearBoton();
		  	invalidate();
			
	}

	@Override
	public void juegoReiniciado() {
		detenerMovimiento();
		
	}

	@Override
	public void botonPresionadoBien(ButtonView bv) {
	}

	@Override
	public void botonPresionadoPerfecto(ButtonView bv) {
	}

	@Override
	public void botonNoPresionado(ButtonView bv) {
	}
	
	@Override
	public void movimientoTapTerminado(ButtonView bv) {
	}

	@Override
	public void juegoPausado(boolean pausado) {
		
		juegoPausado = pausado;
	}

	public Tap getTap(){
		return tap;
	}
}
