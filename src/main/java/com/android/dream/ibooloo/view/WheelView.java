package com.android.dream.ibooloo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical picker wheel. It draws the adapter's items around the current one, which sits in a
 * highlighted band in the middle, and a vertical drag moves the current item by one for every item
 * height dragged.
 */
public class WheelView extends View {

	/** Number of items shown at once; odd, so the current one is in the middle. */
	private static final int VISIBLE_ITEMS = 5;

	/** Item text size, in scaled pixels (sp). Read when the wheel is measured and drawn. */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter;
	private int currentItem = 0;

	/** How far the items are dragged away from their rest position, in pixels. */
	private float scrollOffset = 0;
	private float lastTouchY;

	private Paint itemPaint;
	private Paint currentPaint;
	private Paint bandPaint;

	public WheelView(Context context) {
		super(context);
		initPaints();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setFakeBoldText(true);
		bandPaint = new Paint();
		bandPaint.setColor(0x330099CC);
	}

	/**
	 * Shows the adapter's items, starting from the first.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private float getTextSizePx() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, getResources().getDisplayMetrics());
	}

	private int getItemHeight() {
		return (int) (getTextSizePx() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemPaint.setTextSize(getTextSizePx());
		float maxWidth = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				maxWidth = Math.max(maxWidth, itemPaint.measureText(adapter.getItem(i)));
			}
		}
		int width = (int) maxWidth + getItemHeight() + getPaddingLeft() + getPaddingRight();
		int height = VISIBLE_ITEMS * getItemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = getTextSizePx();
		itemPaint.setTextSize(textSize);
		currentPaint.setTextSize(textSize);
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;

		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);

		if (adapter == null) {
			return;
		}
		// One extra item on each side, so items slide in while dragging.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= adapter.getItemsCount()) {
				continue;
			}
			float itemCenterY = centerY + (i - currentItem) * itemHeight + scrollOffset;
			// The baseline that puts the text's middle on itemCenterY.
			float baseline = itemCenterY - (itemPaint.descent() + itemPaint.ascent()) / 2;
			canvas.drawText(adapter.getItem(i), centerX, baseline, i == currentItem ? currentPaint : itemPaint);
		}
	}

	/**
	 * Dragging up brings the following items to the middle, dragging down the preceding ones. On
	 * release the wheel settles on the item nearest to the middle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			while (scrollOffset >= itemHeight && currentItem > 0) {
				currentItem--;
				scrollOffset -= itemHeight;
			}
			while (scrollOffset <= -itemHeight && currentItem < adapter.getItemsCount() - 1) {
				currentItem++;
				scrollOffset += itemHeight;
			}
			// At either end the wheel gives at most half an item.
			if (currentItem == 0 && scrollOffset > itemHeight / 2f) {
				scrollOffset = itemHeight / 2f;
			}
			if (currentItem == adapter.getItemsCount() - 1 && scrollOffset < -itemHeight / 2f) {
				scrollOffset = -itemHeight / 2f;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrollOffset > itemHeight / 2f && currentItem > 0) {
				currentItem--;
			} else if (scrollOffset < -itemHeight / 2f && currentItem < adapter.getItemsCount() - 1) {
				currentItem++;
			}
			scrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
