/*
 * An ImageView that can paint its drawable again as tiles across the whole view, side by side or
 * stacked, after the normal image drawing. onSizeChanged records the view size, setDrawableMode
 * picks the tiling mode, and draw dispatches to a routine that reuses the one drawable by moving
 * its bounds for each tile. Horizontal tiles are scaled to the full view height and vertical tiles
 * to the full view width, keeping the drawable's aspect ratio.
 */
package jp.co.obraria.android.lib.social.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像表示のカスタムImageView
 */
public class CustomImageView extends ImageView {

	// Viewの大きさ
	private int mWidth, mHeight;

	// 描画モードなど
	private DrawableMode mDrawableMode = DrawableMode.EDrawDefault;

	/**
	 * 描画のモード
	 */
	public static enum DrawableMode {
		EDrawDefault, /** 通常. 描画処理は変更しない. */
		EDrawRepeatHorizon, /** 横方向に繰り返し描画する. */
		EDrawRepeatVertical, /** 縦方向に繰り返し描画する. */
	}

	/**
	 * コンストラクタ
	 */
	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 */
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 描画モードを設定する.
	 * 
	 * @param drawableMode
	 *            描画モード
	 */
	public void setDrawableMode(DrawableMode drawableMode) {
		// The mode is only read in draw and nothing here calls invalidate, so the new mode shows
		// on the next redraw that something else triggers.
		mDrawableMode = drawableMode;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Viewのサイズを取得しておく
		mWidth = w;
		// These cached sizes feed the tiling routines and stay 0 until the first size change is
		// reported.
		mHeight = h;
	}

	@Override
	public void draw(Canvas canvas) {
		// Tiles are painted over what super.draw produced, including the image at its normal
		// position.
		super.draw(canvas);
		switch (mDrawableMode) {
		case EDrawRepeatHorizon:
			// 横方向に繰り返し描画する
			repeatHorizon(canvas);
			break;
		case EDrawRepeatVertical:
			// 縦方向に繰り返し描画する
			repeatVertical(canvas);
			break;
		case EDrawDefault:
		default:
			// ディフォルトの描画処理
			break;
		}
	}

	/**
	 * 横方向に繰り返し描画する
	 */
	private void repeatHorizon(Canvas canvas) {
		// Viewの縦幅とdrawableの縦幅からdrawableのスケールを計算
		float scale = getDrawable().getIntrinsicHeight() / (float) mHeight;
		// drawableのbounds横幅（1px未満に切り捨てても1pxずつ進む）
		int width = Math.max(1, (int) (getDrawable().getIntrinsicWidth() / scale));
		// Example: view 300x100 and drawable 40x50 give scale 50/100 = 0.5 and tile width 80, so
		// tiles start at 0, 80, 160 and 240, and the last one runs past the right edge to 320.
		// Math.max(1, ...) keeps left moving forward.
		for (int left = 0; left < mWidth;) {
			int right = left + width;
			// The single drawable is re-bounded before each draw, so after the loop its bounds are
			// those of the last tile.
			getDrawable().setBounds(left, 0, right, mHeight);
			getDrawable().draw(canvas);
			left = right;
		}
	}

	/**
	 * 縦方向に繰り返し描画する
	 */
	private void repeatVertical(Canvas canvas) {
		// Viewの横幅とdrawableの横幅からdrawableのスケールを計算
		float scale = getDrawable().getIntrinsicWidth() / (float) mWidth;
		// drawableの縦幅（1px未満に切り捨てても1pxずつ進む）
		int height = Math.max(1, (int) (getDrawable().getIntrinsicHeight() / scale));
		// bottomは、はみ出してもよいので、 top が mHeight より小さい間繰り返し描画
		for (int top = 0; top < mHeight;) {
			// Example: view 200 wide and 300 tall and drawable 100x60 give scale 0.5 and tile
			// height 120, so tiles start at 0, 120 and 240.
			int bottom = top + height;
			getDrawable().setBounds(0, top, mWidth, bottom);
			getDrawable().draw(canvas);
			top = bottom;
		}
	}
}
