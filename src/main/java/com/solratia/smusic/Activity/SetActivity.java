/*
 * Shows the settings screen: two playback switches, a change-password button and a logout button.
 * The switch values are read from SetSaver when the screen opens, kept in two fields, and each tap
 * flips the field, writes it back to SetSaver and redraws the icons. A stored user id of 0 means
 * no one is logged in, so the account row is hidden, and logout writes that same empty state back
 * through User.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solratia.smusic.R;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.SetSaver;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.view.IconFontTextView;

public class SetActivity extends Activity {
    IconFontTextView ftv_back;
    Button btn_changpwd;
    View ly_set_logbtn, ly_set_playnext, ly_set_playnextloop;
    IconFontTextView ftv_set_playnext, ftv_set_playnextloop;
    Button btn_logout;
    /**
     * Local copies of the saved flags; refreshDisplay draws from these, so each toggle updates the
     * field before it redraws.
     */
    boolean playnext, playnextloop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // semi-transparent black status bar
        StatusBar.setColor(this, 0x20000000);
        btn_logout = (Button) findViewById(R.id.btn_logout);
        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        ly_set_logbtn = findViewById(R.id.ly_set_logbtn);
        ly_set_playnext = findViewById(R.id.ly_set_playnext);
        ly_set_playnextloop = findViewById(R.id.ly_set_playnextloop);
        btn_changpwd = (Button) findViewById(R.id.btn_changpwd);
        ftv_set_playnext = (IconFontTextView) findViewById(R.id.ftv_set_playnext);
        ftv_set_playnextloop = (IconFontTextView) findViewById(R.id.ftv_set_playnextloop);
        ly_set_playnextloop.setOnClickListener(onClickListener);
        ly_set_playnext.setOnClickListener(onClickListener);
        btn_logout.setOnClickListener(onClickListener);
        ftv_back.setOnClickListener(onClickListener);
        btn_changpwd.setOnClickListener(onClickListener);

        // SetSaver.get returns an Object, and the cast unboxes it; a value that is not a Boolean
        // would throw ClassCastException here.
        playnext = (boolean) SetSaver.get(this, SetSaver.SetType.PlayNext);
        playnextloop = (boolean) SetSaver.get(this, SetSaver.SetType.PlayNextLoop);
        // Id 0 is the same value that logout stores, so this row is hidden for a logged-out user.
        if (User.getId(this) == 0) {
            ly_set_logbtn.setVisibility(View.GONE);
        }
        refreshDisplay();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ly_set_playnext:
                    // Each tap is saved at once, so there is no separate save step and leaving the
                    // screen keeps the change.
                    playnext = !playnext;
                    SetSaver.set(SetActivity.this, SetSaver.SetType.PlayNext, playnext);
                    refreshDisplay();
                    break;
                case R.id.ly_set_playnextloop:
                    playnextloop = !playnextloop;
                    SetSaver.set(SetActivity.this, SetSaver.SetType.PlayNextLoop, playnextloop);
                    refreshDisplay();
                    break;
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.btn_changpwd: {
                    Intent intent = new Intent(SetActivity.this, ChangePwdActivity.class);
                    // Passes the full head picture URL, built from ApiUrl.PICBASE and the path
                    // cached in MyFragment, on to the password screen.
                    intent.putExtra("url", ApiUrl.PICBASE + MyFragment.userHeadpic);
                    startActivity(intent);
                    break;
                }
                case R.id.btn_logout: {
                    // Overwrites the stored id, auth token and name with 0 and empty strings
                    // instead of deleting them, matching the id 0 check in onCreate.
                    User.save(SetActivity.this, 0, "", "");
                    MyFragment.newInstance().in(SetActivity.this);
                    finish();
                    break;
                }
            }
        }
    };
    String TAG = "zl";

    /**
     * Each icon shows one of two glyph codes chosen by its flag.
     */
    private void refreshDisplay() {
        ftv_set_playnextloop.setChar(playnextloop ? 0xe657 : 0xe659);
        ftv_set_playnext.setChar(playnext ? 0xe657 : 0xe659);
    }

}
