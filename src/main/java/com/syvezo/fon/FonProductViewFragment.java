/*
 * Fragment base that gives subclasses helpers to show or hide an arrow button.
 */
package com.syvezo.fon;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

public class FonProductViewFragment extends Fragment {
	protected void showArrow(Button arrow){
		arrow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE keeps the arrow's space in the layout.
	 */
	protected void hideArrow(Button arrow){
		arrow.setVisibility(View.INVISIBLE);
	}

}
