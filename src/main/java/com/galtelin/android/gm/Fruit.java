package com.galtelin.android.gm;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class Fruit extends ImageView implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "Fruit";
	
	private static final int sideA_DEFAULT = R.drawable.fruit_a_default;
	private static final int sideB_DEFAULT = R.drawable.fruit_b_default;
	private static final int sideC_DEFAULT = R.drawable.fruit_c_default;
	private static final int sideD_DEFAULT = R.drawable.fruit_d_default;
	
	private static final int sideA_STATE = 0;
	private static final int sideB_STATE = 1;
	private static final int sideC_STATE = 2;
	private static final int sideD_STATE = 3;
	
	private static final int state_DEFAULT = Fruit.sideA_STATE;
	
	//array of resources for each fruit's side. Length have to be equal to the number of fruit's sides
	private int[] sides;
	
	//interface for attaching a listener to the state of the fruit 
	public static interface OnChangedListener{
		public void onChanged(Fruit fruit, int state);
	}
	
	//current state of the fruit
	public int state;
	
	//listener to the state of the fruit
	private OnChangedListener mListener;
	
	/**Constructors
	 * @param context
	 */
	public Fruit(Context context) {
		this(context, null);
	}
	/**
	 * @param context
	 * @param attrs
	 */
	public Fruit(Context context, AttributeSet attrs) {
		// The default fruit has only the side A and side B drawables, so turnState toggles between
		// those two and sides C and D are never shown.
		this(context, attrs, 0, new int[]{sideA_DEFAULT,sideB_DEFAULT});
	}
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Fruit(Context context, AttributeSet attrs, int defStyle, int[] sides_val) {
		super(context, attrs);
		
		sides = sides_val;
		// Every fruit starts on side A, at index 0 of sides.
		state = state_DEFAULT;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is looked up from sides[state] on every draw, so a direct write to the
		// public state field shows up at the next redraw.
		this.setImageDrawable(getResources().getDrawable(sides[state]));
		super.onDraw(canvas);
	}
	/**Set a listener for the CellState changes
	 * 
	 */
	public void setOnChangeListener(Fruit.OnChangedListener listener) {
		mListener = listener;
	}
	
	/**Call CellListener for CellState change
	 * 
	 */
	protected void notifyChange(){
		// setOnChangeListener has to be called before this.
		mListener.onChanged(this, state);
	}
	/**Turn the cell to the next state
	 * 
	 */
	public void turnState(){
		// The state cycles from 0 to sides.length-1 and then wraps to 0, so with the two default
		// sides it alternates 0, 1, 0.
		if (state < sides.length-1){
			state++;
		} else state = 0;
		
		this.setImageDrawable(getResources().getDrawable(sides[state]));
	}
	public void setSides(int[] sides_val){
		sides = sides_val;
		
		// The current state is kept when the sides change, so the new array must be longer than
		// state.
		this.setImageDrawable(getResources().getDrawable(sides[state]));
	}
	/* (non-Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		System.out.println("CLICK");

	}
}
