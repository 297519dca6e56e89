/*
 * Builds the registration screen and sends the entered name and password to the server as one
 * Volley request on the shared queue MainActivity.rQ. Input is checked locally first, and the
 * button is disabled while the request is pending so only one attempt runs at a time. On success
 * the returned id and auth token are saved through User, the user fragment is refreshed and the
 * screen closes; on failure the button shows the reason for two seconds before it resets.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.view.IconFontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity {
    IconFontTextView ftv_back;
    EditText edit_name, edit_pwd, edit_pwd2;
    Button btn_regist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        // semi-transparent black status bar
        StatusBar.setColor(this, 0x20000000);
        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        btn_regist = (Button) findViewById(R.id.btn_regist);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        edit_pwd2 = (EditText) findViewById(R.id.edit_pwd2);

        btn_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegist();
            }
        });

        ftv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    String TAG = "zl";

    /**
     * Validates the form, then issues the request; every early return happens before the button is
     * disabled, so a rejected form leaves the button usable.
     */
    private void doRegist() {
        final String name = edit_name.getText().toString();
        final String pwd = edit_pwd.getText().toString();
        // Whitespace counts as input here: a name of a single space passes this check.
        if (name.length() == 0 || pwd.length() == 0) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd2 = edit_pwd2.getText().toString();
        // Only the first password is checked for emptiness; this comparison makes sure the
        // confirmation is non-empty as well.
        if (!pwd.equals(pwd2)) {
            Toast.makeText(this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }

        btn_regist.setText("注册中...");
        btn_regist.setEnabled(false);
        // With a null body Volley's JsonObjectRequest sends a GET, so name and password travel
        // only inside the URI that ApiUrl.makeUri builds.
        JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.REGIST, name, pwd), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "state", "id" or "auth" key throws JSONException and lands
                            // in the catch block below instead of either branch.
                            if (response.getString("state").equals("ok")) {
                                // Stores the new account's id, auth token and the name typed
                                // locally, which makes the user logged in right after registering.
                                User.save(RegistActivity.this
                                        , response.getInt("id"), response.getString("auth"), name);
                                btn_regist.setText("注册成功");
                                MyFragment.newInstance().in(RegistActivity.this);
                                MyFragment.newInstance().reloadUser();
                                Toast.makeText(RegistActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                RegistActivity.this.finish();
                            } else {
                                // Any state other than "ok" is reported as a taken user name.
                                btn_regist.setText("注册失败，用户名已存在");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onResponse " + e);
                            btn_regist.setText("注册失败");

                        }
                        // Runs after either parsed outcome, including success, so the button text
                        // and enabled state return to normal two seconds later.
                        btn_regist.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btn_regist.setText("注册");
                                btn_regist.setEnabled(true);
                            }
                        }, 2000);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on the main thread for timeouts, connection failures and HTTP
                // error statuses alike.
                btn_regist.setText("注册失败，网络错误");

                btn_regist.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_regist.setText("注册");
                        btn_regist.setEnabled(true);
                    }
                }, 2000);
            }
        });
        // Requests go to the queue owned by MainActivity.
        MainActivity.rQ.add(request);

    }
}
