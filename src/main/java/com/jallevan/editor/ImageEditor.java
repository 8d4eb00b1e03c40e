/*
 * Keeps a list of bitmaps, each drawn centred on its own point at its own scale, and lets touches
 * move or resize only the last one added. onDraw paints the list in order, so later items cover
 * earlier ones. onTouchEvent edits the last item from the pointer position and finger spacing it
 * keeps in lastX, lastY and lastSpacing between events. After finalize, touches pass through until
 * definalize.
 */
package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The tattoo layer: images that one finger drags and two fingers pinch-scale, until it is finalised. */
public class ImageEditor extends View {

	/**
	 * x and y place the bitmap's centre in view coordinates, and scale multiplies its pixel size.
	 */
	private static class Item {
		Bitmap bitmap;
		float x, y, scale;
	}

	private final List<Item> items = new ArrayList<Item>();
	private boolean finalized = false;
	private float lastX, lastY, lastSpacing;

	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds the image of that resource, centred and scaled to fit half the view. */
	public void addImageResource(int resId) {
		Item item = new Item();
		item.bitmap = BitmapFactory.decodeResource(getResources(), resId);
		item.x = getWidth() / 2f;
		item.y = getHeight() / 2f;
		// The smaller ratio lets the whole bitmap fit half the view: a 400 × 300 view and a 100 ×
		// 100 bitmap give min(2, 1.5) = 1.5.
		item.scale = Math.min(getWidth() / 2f / item.bitmap.getWidth(), getHeight() / 2f / item.bitmap.getHeight());
		items.add(item);
		invalidate();
	}

	public void reset() {
		items.clear();
		invalidate();
	}

	/** Touches no longer change the images. */
	@Override
	public void finalize() {
		finalized = true;
	}

	public void definalize() {
		finalized = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Item item : items) {
			canvas.save();
			canvas.translate(item.x, item.y);
			canvas.scale(item.scale, item.scale);
			// Drawing at minus half the size puts the centre on (x, y), so scaling grows the image
			// about its centre.
			canvas.drawBitmap(item.bitmap, -item.bitmap.getWidth() / 2f, -item.bitmap.getHeight() / 2f, null);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (finalized || items.isEmpty()) {
			return false;
		}
		Item item = items.get(items.size() - 1);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays becomes the drag origin, so a later one-finger move does not
			// jump by the gap between the fingers.
			int left = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(left);
			lastY = event.getY(left);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float spacing = spacing(event);
				if (lastSpacing > 0) {
					item.scale *= spacing / lastSpacing;
				}
				lastSpacing = spacing;
			} else {
				item.x += event.getX() - lastX;
				item.y += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
			}
			invalidate();
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
