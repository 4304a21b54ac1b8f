/*
 * Shows recommended apps in a plain ListView. One list is shared by an inline adapter, which
 * renders each row, and by the click listener, which opens the row's URL. initView builds both,
 * then asks UserApi.getAppList for the apps; on success the list is refilled in place and the
 * adapter is notified, and on error a toast is shown while the list stays as it was. The screen
 * does not go through Request, so onRequestSuccess does nothing.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.AppInfo;
import com.veldefen.linglong.model.AppRecommend;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用推荐: the apps of recommend/apps, each with its icon, name and brief; a tap opens its url.
 */
public class AppsRecommendActivity extends BaseActivity {

    /**
     * Refilled in place, never reassigned, so the adapter and click listener always read the
     * current contents.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    public int getLayoutId() {
        // Reuses the specials screen layout, which supplies list_wrapper and list_view.
        return R.layout.fragment_specials;
    }

    @Override
    public void initView() {
        setTitle("应用推荐");
        // Disables the list_wrapper view of that layout.
        findViewById(R.id.list_wrapper).setEnabled(false);

        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public AppInfo getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row position serves as the id; no stable ids are offered.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and all three views are set every time, so a reused row shows
                // nothing from its previous app.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.relation_list_item, parent, false);
                }
                AppInfo app = getItem(position);
                ImageLoader.loadThumbnail(AppsRecommendActivity.this, app.pic,
                        (ImageView) convertView.findViewById(R.id.friend_head));
                ((TextView) convertView.findViewById(R.id.friend_name)).setText(app.name);
                ((TextView) convertView.findViewById(R.id.friend_description)).setText(app.brief);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has no header views, so position is the index into apps.
                String url = apps.get(position).url;
                // A null or empty url makes the tap do nothing.
                if (!TextUtils.isEmpty(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        UserApi.getAppList(new IResponseCallback<AppRecommend>() {
            @Override
            public void onSuccess(AppRecommend result) {
                // Cleared first, so a null result or null app list leaves the list empty.
                apps.clear();
                if (result != null && result.apps != null) {
                    apps.addAll(result.apps);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message, int code) {
                // An empty message falls back to a generic one; the current list is kept.
                ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
            }
        });
    }

    @Override
    public void onRequestSuccess(Request request) {
    }
}
