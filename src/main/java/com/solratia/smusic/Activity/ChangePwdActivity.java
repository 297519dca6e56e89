/*
 * Lets a logged-in user change their password: the old password and the new one typed twice are
 * checked locally, then sent through the shared request queue MainActivity.rQ. A reply whose state
 * is "ok" stores the returned id and auth with User.save and closes the screen. The submit button
 * is disabled and relabelled while a request is in flight, and it is restored two seconds after
 * any reply, success or failure. The calling Intent is expected to carry a "url" extra holding the
 * avatar image address.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.view.IconFontTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity {
    EditText edit_pwd_old;
    EditText edit_pwd;
    EditText edit_pwd2;
    TextView tv_name;
    IconFontTextView ftv_back;
    Button btn_regist;
    SimpleDraweeView im_user;
    /**
     * Log tag used when a reply cannot be parsed.
     */
    String TAG = "zl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
        StatusBar.setColor(this, 0x20000000);

        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        btn_regist = (Button) findViewById(R.id.btn_regist);
        tv_name = (TextView) findViewById(R.id.tv_name);
        edit_pwd_old = (EditText) findViewById(R.id.edit_pwd_old);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        edit_pwd2 = (EditText) findViewById(R.id.edit_pwd2);
        im_user = (SimpleDraweeView) findViewById(R.id.im_user);

        btn_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doChangePwd();
            }
        });
        ftv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The name shown comes from User storage, not from the Intent, and doChangePwd saves that
        // same stored name together with the new credentials.
        tv_name.setText(User.getName(this));
        im_user.setImageURI(Uri.parse(getIntent().getStringExtra("url")));
    }

    /**
     * Checks run in order. Any empty value, including an empty stored name, shows the
     * enter-password toast. A mismatch between edit_pwd and edit_pwd2 shows the mismatch toast.
     * Only after both checks pass is a request sent. edit_pwd2 is used only for this comparison
     * and is never sent.
     */
    private void doChangePwd() {
        final String name = User.getName(this);
        final String pwd = edit_pwd.getText().toString();
        final String pwd_old = edit_pwd_old.getText().toString();
        if (name.length() == 0 || pwd.length() == 0 || pwd_old.length() == 0) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else if (!pwd.equals(edit_pwd2.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
        } else {
            btn_regist.setText("修改中...");
            btn_regist.setEnabled(false);

            // With a null body Volley sends this as a GET. The user id, old password and new
            // password are passed to ApiUrl.makeUri to build the address.
            JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.CHANGEPWD, User.getId(this), pwd_old, pwd), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("state").equals("ok")) {
                            // The reply's id and auth replace the stored ones, so later reads of
                            // User.getAuth return the value issued after the change.
                            User.save(ChangePwdActivity.this, response.getInt("id"), response.getString("auth"), name);
                            btn_regist.setText("修改成功");
                            Toast.makeText(ChangePwdActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            btn_regist.setText("修改失败，可能是密码不正确");
                        }
                    } catch (JSONException e) {
                        // A reply that lacks state, id or auth lands here and is shown with the
                        // same failure text as a wrong password.
                        e.printStackTrace();
                        Log.e(TAG, "onResponse " + e);
                        btn_regist.setText("修改失败，可能是密码不正确");
                    }
                    // Runs after every parsed reply, including success, and restores the label and
                    // re-enables the button after 2000 ms.
                    btn_regist.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn_regist.setText("确定");
                            btn_regist.setEnabled(true);
                        }
                    }, 2000);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    btn_regist.setText("注修改失败，网络错误");
                    btn_regist.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn_regist.setText("确定");
                            btn_regist.setEnabled(true);
                        }
                    }, 2000);
                }
            });
            MainActivity.rQ.add(request);
        }
    }
}
