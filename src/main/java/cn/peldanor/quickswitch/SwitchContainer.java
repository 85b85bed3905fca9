/*
 * Scrollable column of switch views in the overlay panel, sized and placed from fixed icon
 * dimensions. A vertical drag past the slop is intercepted from the children and then scrolled in
 * onTouchEvent. Both paths share touchY and pointerId, which onPointerUp hands over to another
 * pointer. The service changes icons through setSwitchState.
 */
package cn.peldanor.quickswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldanor.quickswitcher.R;

public class SwitchContainer extends ViewGroup {
	/**
	 * Distance in pixels a touch must move before the drag is taken from the child switches.
	 */
	private final int touchSlop = 10;
	private float touchY;
	private int pointerId;
	private int panelWidth;
	private int iconWidth;
	private int iconHeight;
	private int viewGap;

	public SwitchContainer(Context context) {
		this(context, null);
	}

	public SwitchContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		panelWidth = context.getResources().getDimensionPixelSize(
				R.dimen.panel_width);
		iconWidth = context.getResources().getDimensionPixelSize(
				R.dimen.icon_width);
		iconHeight = context.getResources().getDimensionPixelSize(
				R.dimen.icon_height);
		viewGap = context.getResources().getDimensionPixelSize(
				R.dimen.view_gap);
	}

	/**
	 * State codes are 0 on, 1 off, 2 changing and 3 problem; any other value leaves the icon as it
	 * is, and every child with the given type is updated.
	 */
	public void setSwitchState(int type, int state) {
		SwitchView child;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = (SwitchView) getChildAt(i);
			if (child.getType() == type) {
				switch (state) {
				case 0:
					child.applyOnState();
					break;
				case 1:
					child.applyOffState();
					break;
				case 2:
					child.applyChangingState();
					break;
				case 3:
					child.applyProblemState();
				default:
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchY = ev.getY();
			pointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onPointerUp(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY(ev.findPointerIndex(pointerId));
			// Returning true takes the gesture away from the child switch, so a tap stays a click
			// while a drag of more than 10 px scrolls the column.
			if ((int) Math.abs(y - touchY) > touchSlop) {
				touchY = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * When the tracked pointer lifts while another stays down, tracking moves on to another
	 * pointer from where it is now.
	 */
	private void onPointerUp(MotionEvent ev) {
		int index = ev.getActionIndex();
		if (ev.getPointerId(index) == pointerId) {
			// Picks the other of the first two pointers, which is the one still down in a
			// two-finger touch.
			int newIndex = index == 0 ? 1 : 0;
			touchY = ev.getY(newIndex);
			pointerId = ev.getPointerId(newIndex);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child;
		int left = (panelWidth - iconWidth) / 2;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			// Child i starts at i times the icon height plus the gap; with a height of 60 and a
			// gap of 5, child 1 spans 65 to 130.
			child.layout(left, i * iconHeight + viewGap, left + iconWidth,
					(i + 1) * iconHeight + viewGap + viewGap);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View childView;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			childView = getChildAt(i);
			childView.measure(
					MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
					MeasureSpec
							.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			touchY = ev.getY();
			pointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getY(ev.findPointerIndex(pointerId));
			// A positive dy means the finger moved up, which raises scrollY to reveal lower
			// switches.
			float dy = touchY - y;
			touchY = y;
			
			// Scrolling back stops once the column is at the top, and scrolling on stops once the
			// last child's bottom is within view.
			if (dy < 0) {
				if (getScrollY() > 0)
					scrollBy(0, (int) dy);
			} else {
				if (getChildAt(getChildCount() -1).getBottom() - getScrollY() - getHeight() > 0)
					scrollBy(0, (int) dy);
			}
			
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			onPointerUp(ev);
			break;
		}
		case MotionEvent.ACTION_UP: {

		}
		case MotionEvent.ACTION_CANCEL: {

		}
		default:

		}
		return true;
	}
}
