/*
 * A TextView that draws outlined text centred in the view. onDraw replaces TextView's own drawing
 * (super.onDraw is not called) with two passes of the same string: a 6-pixel stroke in the edge
 * color, then a fill in the inner color on top. The two setters store the colors and request a
 * redraw. Both colors are 0 until they are set.
 */
package jp.co.obraria.android.lib.social.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 縁取り文字のテキストビュー
 */
public class EdgeTextView extends TextView {
	
	// 縁取りの文字色の色
	private int mEdgeColor; 
	// 文字色
	private int mInnerColor;
	// Viewの幅、高さ
	private int mWidth, mHeight;
	
	/**
	 * コンストラクタ
	 */
	public EdgeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * コンストラクタ
	 */
	public EdgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 */
	public EdgeTextView(Context context) { 
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Viewの中心座標を取得
		float centerX = getWidth() / 2;
		// getWidth() / 2 and getHeight() / 2 are integer divisions, so for odd sizes the centre
		// falls on the lower whole pixel.
		float centerY = getHeight() / 2;
		
		// 縁取りの文字描画
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(6);
		paint.setColor(mEdgeColor);	// 縁まど用の文字色
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getTextSize());
		paint.setStyle(Paint.Style.STROKE);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative and descent positive, so this baseline centres the glyph box
		// vertically. Example: ascent -30 and descent 8 give startY = centerY + 11.
		float startY = centerY - ((fm.ascent + fm.descent) / 2);
		// With LEFT alignment, x is the centre minus half the measured text width.
		canvas.drawText(getText().toString(),
				centerX - (paint.measureText(getText().toString()) / 2),
				startY, paint);
		

        // 文字色の描画
		Paint numberPaint = new Paint();
		numberPaint.setAntiAlias(true);
		numberPaint.setStrokeWidth(0);
		numberPaint.setColor(mInnerColor);
		numberPaint.setTextSize(getTextSize());
		numberPaint.setTextAlign(Paint.Align.LEFT);
		numberPaint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fmn = numberPaint.getFontMetrics();
		float numberStartY = centerY - ((fmn.ascent + fmn.descent) / 2);
		// The fill is drawn second so it covers the inner half of the stroke, which is centred on
		// the glyph outline, and leaves the outer rim in the edge color.
		canvas.drawText(getText().toString(),
				centerX - (numberPaint.measureText(getText().toString()) / 2),
				numberStartY, numberPaint);
	}

	/**
	 * TextViewの縁部分の色を設定する
	 */
	public void setTextEdgeColor(int color) {
		mEdgeColor = color;
		// invalidate makes the new color appear on the next draw.
		invalidate();
	}

	/**
	 * TextViewの文字の中身の色をセットする
	 */
	public void setTextInnerColor(int color) {
		mInnerColor = color;
		invalidate();
	}
}
