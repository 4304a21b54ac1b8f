package com.veldefen.linglong.service;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.dao.LocalSalonDraftDao;
import com.veldefen.linglong.fragment.DraftListFragment;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.ContentPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sends every salon draft kept on the device to the server (salondraft/save), after uploading its
 * local pictures as a publish does (ContentPublisher), so the server keeps their keys. A draft the
 * server took is removed from the device and the draft count is refreshed; the others wait for the
 * next run.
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
            // The local cover goes first, then the body's local pictures, as the create page queues them.
            List<Content> contents = new Gson().fromJson(draft.getContent(), new TypeToken<List<Content>>() {
            }.getType());
            List<ContentPublisher.UploadItem> items = new ArrayList<>();
            for (int i = -1; i < contents.size(); i++) {
                String image = i < 0 ? draft.getImg() : contents.get(i).getImage();
                if (image != null && Uri.parse(image).isAbsolute()) {
                    ContentPublisher.UploadItem item = new ContentPublisher.UploadItem();
                    item.localPath = image;
                    item.contentIndex = i;
                    item.imageType = i < 0 ? ContentPublisher.ImageType.TYPE_COVER : ContentPublisher.ImageType.TYPE_CONTENT;
                    items.add(item);
                }
            }
            ContentPublisher publisher = new ContentPublisher(ContentPublisher.PublishDestination.DESTINATION_DRAFT,
                    ContentPublisher.PublishType.TYPE_SALON, ContentPublisher.PublishAction.ACTION_NEW);
            publisher.setListener(new ContentPublisher.PublishListener() {
                @Override
                public void onUploadProgress() {
                }

                @Override
                public void onPublishSuccess(String id) {
                    draftDao.delete(draft);
                    LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
                            .sendBroadcast(new Intent(DraftListFragment.ACTION_UPDATE_DRAFT_COUNT));
                }

                @Override
                public void onPublishError(String errorMessage, int code) {
                    Log.e(TAG, "draft upload failed: " + code + " " + errorMessage);
                }
            });
            publisher.publish(params, contents, items);
        }
    }
}
