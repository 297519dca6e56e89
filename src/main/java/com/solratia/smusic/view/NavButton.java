/*
 * A Button whose text takes one of two resource colours depending on whether it is activated; the
 * colours load on the first setActivated call.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solratia.smusic.R;

public class NavButton extends Button {

    public NavButton(Context context) {
        super(context);
    }

    public NavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 0 means not yet loaded; a resource colour of exactly 0 would simply be reloaded on every
     * call.
     */
    private int textColor=0;
    private int textColorAct=0;

    private void init(){
        textColor=getContext().getResources().getColor(R.color.nav_text_color);
        textColorAct=getContext().getResources().getColor(R.color.nav_text_color_act);
    }

    @Override
    public void setActivated(boolean activated) {
        if(textColor==0){
            init();
        }
        // The colour is set after super, so it overrides whatever the state change applied.
        super.setActivated(activated);
        if(activated){
            setTextColor(textColorAct);
        }else{
            setTextColor(textColor);
        }
    }
}
