package com.tormerix.fandanztap.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Barra de progreso en forma de arco con el valor (o un texto fijado) en el centro y una marca en
 * la puntuación mínima. En modo invertido el arco y el valor muestran lo que falta hasta el máximo
 * (cuenta atrás). El valor mostrado se divide entre la división (por ejemplo ms a segundos).
 */
public class ArcProgress extends View {

	/**
	 * Canvas angles run clockwise from three o'clock, so the arc starts at lower left, sweeps 270°
	 * and leaves a 90° gap at the bottom.
	 */
	private static final float ANGULO_INICIO = 135f;
	private static final float ANGULO_ARCO = 270f;

	private int max = 100;
	private int progress = 0;
	private int progressDivision = 1;
	private boolean progressInvertido = false;
	private String progressText;

	private int puntuacionMinima = 0;
	private boolean marcaPuntuacionMinimaVisible = false;
	private Bitmap imagenMarcaPuntuacionMinima;

	private final Paint paintArco = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectArco = new RectF();

	public ArcProgress(Context context) {
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paintArco.setStyle(Paint.Style.STROKE);
		paintArco.setStrokeCap(Paint.Cap.ROUND);
		paintTexto.setColor(Color.WHITE);
		paintTexto.setTextAlign(Paint.Align.CENTER);
		paintTexto.setFakeBoldText(true);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/**
	 * Se llama en cada fotograma de las animaciones, así que solo guarda el valor y repinta.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
		invalidate();
	}

	public void setProgressDivision(int progressDivision) {
		this.progressDivision = progressDivision;
		invalidate();
	}

	public void setProgressInvertido(boolean progressInvertido) {
		this.progressInvertido = progressInvertido;
		invalidate();
	}

	public void setPuntuacionMinima(int puntuacionMinima) {
		this.puntuacionMinima = puntuacionMinima;
		invalidate();
	}

	public void setMarcaPuntuacionMinimaVisible(boolean marcaPuntuacionMinimaVisible) {
		this.marcaPuntuacionMinimaVisible = marcaPuntuacionMinimaVisible;
		invalidate();
	}

	public void setImagenMarcaPuntuacionMinima(Bitmap imagenMarcaPuntuacionMinima) {
		this.imagenMarcaPuntuacionMinima = imagenMarcaPuntuacionMinima;
		invalidate();
	}

	/** Fracción 0..1 del valor dentro del rango; con máximo 0 el arco queda vacío. */
	private float fraccion(int valor) {
		// Values are clamped. With max 100, 150 gives 1 and -5 gives 0. Max 0 or less returns 0
		// instead of dividing by zero.
		return max <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) valor / max));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// All sizes come from the shorter side. The stroke is 8% of it, so a 200 px side gives a
		// 16 px stroke.
		float lado = Math.min(getWidth(), getHeight());
		float grosor = lado * 0.08f;
		// Half the stroke is subtracted so it stays inside the view, and half the mark's height so
		// the mark is not clipped. A side of 200, stroke 16 and mark 20 high give radius 92 - 10 =
		// 82.
		float radio = (lado - grosor) / 2f - (imagenMarcaPuntuacionMinima != null ? imagenMarcaPuntuacionMinima.getHeight() / 2f : 0f);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		rectArco.set(cx - radio, cy - radio, cx + radio, cy + radio);
		paintArco.setStrokeWidth(grosor);

		// In inverted mode the filled part is what remains: progress 30 of 100 fills 0.7.
		float hecho = progressInvertido ? 1f - fraccion(progress) : fraccion(progress);
		paintArco.setColor(Color.argb(110, 255, 255, 255));
		canvas.drawArc(rectArco, ANGULO_INICIO, ANGULO_ARCO, false, paintArco);
		paintArco.setColor(Color.rgb(255, 193, 7));
		// With an empty fraction only the translucent track is shown.
		if (hecho > 0f)
			canvas.drawArc(rectArco, ANGULO_INICIO, ANGULO_ARCO * hecho, false, paintArco);

		// The text uses its own 0..max clamp and integer division, with the divisor at least 1.
		// Inverted, with max 40000, progress 12500 and division 1000, it shows 27500 / 1000 = 27.
		int valor = Math.max(0, Math.min(progress, max));
		String texto = progressText != null ? progressText
				: String.valueOf((progressInvertido ? max - valor : valor) / Math.max(1, progressDivision));
		paintTexto.setTextSize(lado * 0.22f);
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
		// cy.
		canvas.drawText(texto, cx, cy - (paintTexto.descent() + paintTexto.ascent()) / 2f, paintTexto);

		if (marcaPuntuacionMinimaVisible && imagenMarcaPuntuacionMinima != null) {
			// La marca se coloca sobre el arco en la puntuación mínima, girada hacia el centro.
			float angulo = ANGULO_INICIO + ANGULO_ARCO * fraccion(puntuacionMinima);
			double rad = Math.toRadians(angulo);
			float x = cx + radio * (float) Math.cos(rad), y = cy + radio * (float) Math.sin(rad);
			canvas.save();
			// The rotation is about the mark's own centre. Save/restore keeps it from affecting
			// anything drawn later.
			canvas.rotate(angulo + 90f, x, y);
			canvas.drawBitmap(imagenMarcaPuntuacionMinima, x - imagenMarcaPuntuacionMinima.getWidth() / 2f,
					y - imagenMarcaPuntuacionMinima.getHeight() / 2f, null);
			canvas.restore();
		}
	}
}
