/*
 * Stamps a local salon draft with the server's clock, inserts it into the local draft table, and
 * can then start the upload service. run asks the server for its time; success and error both end
 * in applyServerTime, with the device clock as the fallback. Using the server clock keeps the
 * stored time comparable with the server update times that the draft list checks. The draft must
 * be set through the three-argument constructor before run is called.
 */
package com.veldefen.linglong.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.dao.LocalSalonDraftDao;
import com.veldefen.linglong.fragment.DraftListFragment;
import com.veldefen.linglong.model.ServerDate;
import com.veldefen.linglong.service.LinglongService;

public class DraftTimeSyncTask implements Runnable {

    private LocalSalonDraft draft;
    private Context context;
    /**
     * When true, the draft is followed by an upload request to the service and a draft-count
     * broadcast.
     */
    private boolean upload = false;
    private LocalSalonDraftDao draftDao = LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao();

    public DraftTimeSyncTask() {
    }

    public DraftTimeSyncTask(Context context, boolean upload2Server, LocalSalonDraft draft) {
        this.draft = draft;
        this.context = context;
        this.upload = upload2Server;
    }

    @Override
    public void run() {
        SalonDraftApi.getServerDate(new IResponseCallback() {
            @Override
            public void onSuccess(Object content) {
                ServerDate serverDate = (ServerDate) content;
                handleServerDate(serverDate);
            }

            public void handleServerDate(ServerDate serverDate) {
                Long timeStamp = null;
                try {
                    // If reading systime throws, for example because serverDate is null, the
                    // device clock is used instead.
                    timeStamp = serverDate.systime;
                } catch (Exception e) {
                    timeStamp = System.currentTimeMillis();
                }
                applyServerTime(timeStamp);
            }

            @Override
            public void onError(String errMsg, int errCode) {
                // A failed time request still saves the draft, using the device clock.
                applyServerTime(System.currentTimeMillis());
            }
        });
    }

    private void applyServerTime(long timeStamp) {
        draft.setLocalUpdateTime(timeStamp);
        // insert returns the new row key, which is copied back so the in-memory draft carries its
        // database key.
        long result = draftDao.insert(draft);
        draft.setId(result);

        if (upload) {
            Intent intent = new Intent(LinglongApplication.getInstance(), LinglongService.class);
            intent.setAction("ACTION_UPLOAD_SALON_DRAFT");
            // Starts the service with the upload action on the context given to the constructor.
            context.startService(intent);
            //更新草稿的未读计数
            LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent(DraftListFragment.ACTION_UPDATE_DRAFT_COUNT));
        }
    }
}
