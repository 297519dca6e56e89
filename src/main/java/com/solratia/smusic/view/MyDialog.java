/*
 * A dialog built from R.layout.dialog with a title text and a button area, sized to 80% of the
 * screen width. Only the title constructor inflates the layout and finds tv_title and layout_btn,
 * so setTitle, setOnClick and setShowTitleOnly need that constructor. setShowTitleOnly fades the
 * buttons out and slides the title to the centre of its parent.
 */
package com.solratia.smusic.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.solratia.smusic.R;

public class MyDialog extends Dialog {

    private View.OnClickListener onClickListener;
    TextView tv_title;
    View layout_btn;

    public MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
    public MyDialog(Context context,String title) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);

        // Window features must be requested before content is set, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        tv_title=(TextView)findViewById(R.id.tv_title);
        layout_btn=findViewById(R.id.layout_btn);
        // Goes through the overridden setTitle, which writes into tv_title, so it must follow the
        // findViewById calls.
        setTitle(title);
        //设置大小
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = getWindow().getWindowManager();
        Point size = new Point();
        m.getDefaultDisplay().getSize(size);
        // Only the width changes: a 1080 px wide display gives 864 px; the height stays as the
        // layout sets it.
        lp.width = (int) (size.x * 0.8); // 设置宽度

        dialogWindow.setAttributes(lp);
    }
    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Cancel and OK share one listener, which must tell them apart by view id; null leaves any
     * earlier listeners in place.
     */
    public void setOnClick(View.OnClickListener onClickListener){

        this.onClickListener=onClickListener;
        if(onClickListener!=null) {
            findViewById(R.id.dia_btn_can).setOnClickListener(onClickListener);
            findViewById(R.id.dia_btn_ok).setOnClickListener(onClickListener);
        }
    }
    public void setShowTitleOnly(boolean b){
        // False does nothing, so there is no way back to showing the buttons.
        if(b){
            Animation aa=new AlphaAnimation(1,0);
            aa.setDuration(200);
            // View animations change only drawing, so the buttons stay in place in the layout even
            // while invisible.
            aa.setFillAfter(true);
            layout_btn.startAnimation(aa);
            View v= (View) tv_title.getParent();
            int h=v.getMeasuredHeight();
            int w=v.getMeasuredWidth();
            // Offsets that move the title from where it is to the centre of its parent: a 600 px
            // parent, 200 px title at x 20 gives x = 200 - 20 = 180. Measured sizes are needed, so
            // this only works after layout.
            int y=(int)((h-tv_title.getHeight())/2-tv_title.getY());
            int x=(int)((w-tv_title.getWidth())/2-tv_title.getX());
            Animation ta=new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                    x, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, y);
            ta.setDuration(300);
            ta.setFillAfter(true);
            tv_title.startAnimation(ta);
        }
    }
}
