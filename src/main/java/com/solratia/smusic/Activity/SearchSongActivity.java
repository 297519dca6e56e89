/*
 * Lets the user search songs and build a selection that is returned to the calling activity. The
 * caller's current selection arrives as a parcelable list under "data", and a ListViewAdapter
 * shows it in a second list. Each edit to the search box cancels the pending search and starts a
 * new one, whose results replace the contents of the upper list. Tapping a result appends it to
 * the selection, the remove control in the lower list deletes one entry, and the confirm button
 * sends a copy of the selection back.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingAddSongList;
import com.solratia.smusic.view_tool.ImplMappingSongList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchSongActivity extends Activity {

    IconFontTextView ftv_back;
    IconFontTextView ftv_load;
    EditText editText;
    Button btn_add;
    MsgListView listView, listView_added;
    ListViewAdapter adapter, adapter_added;

    /**
     * Search results; cleared and refilled in place so the adapter built over this same list sees
     * the change.
     */
    List<SongListItem> data = new ArrayList<>();
    /**
     * Replaced in onCreate by the list from the intent, so its initial empty value is not what the
     * adapters use.
     */
    ArrayList<SongListItem> data_added = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchsong);
        // semi-transparent black status bar
        StatusBar.setColor(this, 0x20000000);
        // The received list object is used directly as the adapter's backing data, so additions
        // and removals below change it in place.
        data_added = getIntent().getParcelableArrayListExtra("data");

        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        ftv_load = (IconFontTextView) findViewById(R.id.ftv_load);
        listView = (MsgListView) findViewById(R.id.listView);
        listView_added = (MsgListView) findViewById(R.id.listView_added);
        // Uses adapter_added and btn_add, which are set further down in onCreate; this is fine
        // because clicks arrive only after onCreate has finished.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no duplicate check, so tapping the same result twice puts it in the
                // selection twice.
                data_added.add(data.get(position));
                adapter_added.notifyDataSetChanged();
                btn_add.setText("确定(已选" + data_added.size() + ")");
            }
        });
        adapter = new ListViewAdapter(this, data,
                new ImplMappingSongList(), R.layout.item_songlist, R.id.iv_name, R.id.iv_songer, R.id.iv_state);

        adapter_added = new ListViewAdapter(this, data_added,
                new ImplMappingAddSongList(), R.layout.item_myplaylist, R.id.iv_title, R.id.iv_info, R.id.ftv_remove);

        listView.setAdapter(adapter);

        listView_added.setAdapter(adapter_added);

        adapter_added.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // The first event argument is cast to int and removed by index; the cast to the
                // primitive type picks remove(int) rather than remove(Object).
                data_added.remove((int) objects[0]);
                adapter_added.notifyDataSetChanged();
                btn_add.setText("确定(已选" + data_added.size() + ")");
            }
        });

        editText = (EditText) findViewById(R.id.edit_songname);
        btn_add = (Button) findViewById(R.id.btn_add);

        editText.addTextChangedListener(watcher);

        ftv_back.setOnClickListener(onClickListener);
        btn_add.setOnClickListener(onClickListener);

        // Shows the count of the songs passed in before any change is made.
        btn_add.setText("确定(已选" + data_added.size() + ")");
    }


    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the box itself rather than the Editable argument; both hold the same text.
            String key = editText.getText().toString();
            // The spinner starts before the empty check, and the else branch stops it again at
            // once.
            ViewRotater.rotate(ftv_load, true);
            ftv_load.setVisibility(View.VISIBLE);
            if (key.length() != 0) {
                JsonArrayRequest request = new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.SEARCH, key), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<SongListItem> ss = JsonUtil.toSearchSongList(response);
                        data.clear();
                        data.addAll(ss);
                        adapter.notifyDataSetChanged();
                        // Scrolls back to the top so a new result set does not open at the old
                        // scroll position.
                        listView.setSelection(0);
                        ViewRotater.rotate(ftv_load, false);
                        ftv_load.setVisibility(View.INVISIBLE);
                        // An empty result array shows a message inside the list instead of a blank
                        // view.
                        if (data.size() == 0) {
                            listView.setMsg("没搜到任何东西，请换个关键字");
                            listView.setShowMsg(true);
                        } else {
                            listView.setShowMsg(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listView.setMsg("搜索失败，请重试");
                        listView.setShowMsg(true);
                        ViewRotater.rotate(ftv_load, false);
                        ftv_load.setVisibility(View.INVISIBLE);
                    }
                });
                // only the latest search request stays queued
                request.setTag("search");
                MainActivity.rQ.cancelAll("search");
                MainActivity.rQ.add(request);

            } else {
                // Clearing the box only cancels a search that has not returned yet; the last
                // results stay on screen.
                MainActivity.rQ.cancelAll("search");
                ViewRotater.rotate(ftv_load, false);
                ftv_load.setVisibility(View.INVISIBLE);
            }

        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.btn_add:
                    // Confirming with an empty selection only shows a toast and keeps the screen
                    // open.
                    if (data_added.size() != 0) {
                        Intent back = new Intent();
                        // ArrayList.clone makes a shallow copy, so the returned list is separate
                        // but holds the same item objects.
                        back.putExtra("data", (ArrayList<SongListItem>) data_added.clone());
                        // The result code is RESULT_CANCELED, so the caller has to look at the
                        // "data" extra to see the picks.
                        setResult(RESULT_CANCELED, back);
                        finish();
                    } else {
                        Toast.makeText(SearchSongActivity.this, "请至少选择一首歌曲", Toast.LENGTH_SHORT).show();

                    }
                    break;
            }
        }
    };
}
