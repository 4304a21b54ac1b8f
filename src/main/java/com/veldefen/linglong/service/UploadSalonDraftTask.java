package com.veldefen.linglong.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.dao.LocalSalonDraftDao;
import com.veldefen.linglong.fragment.DraftListFragment;

import java.util.HashMap;
import java.util.List;

/**
 * Sends every salon draft kept on the device to the server (salondraft/save). A draft the server
 * took is removed from the device and the draft count is refreshed; the others wait for the next
 * run.
 */
public class UploadSalonDraftTask extends AsyncTask<Void, Void, List<LocalSalonDraft>> {

    private static final String TAG = "UploadSalonDraftTask";

    private final LocalSalonDraftDao draftDao = LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao();

    @Override
    protected List<LocalSalonDraft> doInBackground(Void... params) {
        return draftDao.loadAll();
    }

    @Override
    protected void onPostExecute(List<LocalSalonDraft> drafts) {
        for (final LocalSalonDraft draft : drafts) {
            HashMap<String, String> params = new HashMap<>();
            params.put("title", draft.getTitle());
            params.put("content", draft.getContent());
            params.put("img", draft.getImg());
            params.put("label_id", String.valueOf(draft.getLabelId()));
            params.put("type", String.valueOf(draft.getType()));
            if (draft.getRules() != null) {
                params.put("rules", draft.getRules());
            }
            // A draft the server does not have yet (-1) is sent without an id and gets a new one.
            if (draft.getDraftId() != null && draft.getDraftId() > 0) {
                params.put("draft_id", String.valueOf(draft.getDraftId()));
            }
            SalonDraftApi.save(params, new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    draftDao.delete(draft);
                    LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
                            .sendBroadcast(new Intent(DraftListFragment.ACTION_UPDATE_DRAFT_COUNT));
                }

                @Override
                public void onError(String errorMessage, int code) {
                    Log.e(TAG, "draft upload failed: " + code + " " + errorMessage);
                }
            });
        }
    }
}
