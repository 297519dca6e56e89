/*
 * Shows the login form and sends the typed name and password to the server as a Volley JSON
 * request. The request goes through the queue that MainActivity creates. A reply with state "ok"
 * stores the returned id and auth token together with the name through User, refreshes MyFragment
 * and closes the screen. Any other outcome shows a failure text on the login button. After two
 * seconds the button is restored and enabled again.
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

public class LoginActivity extends Activity {
    IconFontTextView ftv_back;
    Button btn_login;
    EditText edit_name, edit_pwd;
    /**
     * Log tag used when a reply cannot be parsed.
     */
    String TAG = "zl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBar.setColor(this, 0x20000000);

        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        btn_login = (Button) findViewById(R.id.btn_login);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        ftv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /*登陆*/
    private void doLogin() {

        // The button is disabled until one of the delayed runnables below re-enables it, so
        // repeated taps cannot queue duplicate login requests while one is in flight.
        btn_login.setText("登录中...");

        btn_login.setEnabled(false);

        // Captured as final so the callback saves the name that was actually sent, even if the
        // field is edited meanwhile.
        final String name = edit_name.getText().toString();
        final String pwd = edit_pwd.getText().toString();

        JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.LOGIN, name, pwd), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any state other than "ok" is reported as a wrong password, while a reply
                    // missing "state", "id" or "auth" lands in the JSONException branch.
                    if (response.getString("state").equals("ok")) {
                        User.save(LoginActivity.this, response.getInt("id"), response.getString("auth"), name);
                        btn_login.setText("登录成功");
                        // MyFragment is brought up to date before finish() so the My tab shows the
                        // logged-in user when MainActivity is visible again.
                        MyFragment.newInstance().in(LoginActivity.this);
                        MyFragment.newInstance().reloadUser();
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        btn_login.setText("登录失败，密码不正确");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onResponse " + e);
                    btn_login.setText("登录失败");
                }
                
                // Runs on every parsed reply, including the success path after finish(), restoring
                // the label and enabled state after 2000 ms.
                btn_login.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_login.setText("登录");
                        btn_login.setEnabled(true);
                    }
                }, 2000);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures land here and get the same 2000 ms restore as a failed
                // reply.
                btn_login.setText("登录失败");
                btn_login.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_login.setText("登录");
                        btn_login.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // rQ is only created in MainActivity.onCreate, so that must have run before a login is
        // attempted.
        MainActivity.rQ.add(request);
    }
}
