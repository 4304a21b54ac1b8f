/*
 * Reads, replaces and removes the public key strings held by CryptoProvider, keyed by an id looked
 * up from a recipient id. Each public method first calls findConversationId and acts only when the
 * result is positive. Otherwise it returns null or 0.
 */
package com.veldefen.linglong.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class PublicKeyStore {
	private static final String TAG = "PublicKeyStore";

    private Context context;

    PublicKeyStore(Context context) {
        this.context = context;
    }

    public String getPublicKey(long recipientId) {
        long threadId = findConversationId(recipientId);
        if (threadId > 0) {
            Cursor c = context.getContentResolver().query(CryptoProvider.CONTENT_URI,
                    new String[] { "publickey" }, "_id=?", new String[] { String.valueOf(threadId) }, null);
            try {
                if (c != null && c.moveToFirst()) {
                    // Returns the key from the first matching row. The cursor is closed in finally
                    // on every path.
                    return c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    public Uri savePublicKey(long recipientId, String publicKey) {
	    long threadId = findConversationId(recipientId);
        if (threadId > 0) {
            ContentValues values = new ContentValues();
            values.put("_id", threadId);
            values.put("publickey", publicKey);
            // Any existing row with this _id is deleted first, because _id is the primary key and
            // a second insert with the same value would fail.
            context.getContentResolver().delete(CryptoProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(threadId) });
            return context.getContentResolver().insert(CryptoProvider.CONTENT_URI, values);
        }
        return null;
    }

    public int deletePublicKey(long recipientId) {
        long threadId = findConversationId(recipientId);
        if (threadId > 0) {
            return context.getContentResolver().delete(CryptoProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(threadId) });
        }
        return 0;
    }

	/**
	 * Queries the conversation URI with the recipient id appended and parses the recipient_ids
	 * column, which holds space-separated ids. For example, "7" yields 7, while "7 9" logs an
	 * error and yields -1. A missing row or an empty value also yields -1.
	 */
	private long findConversationId(long recipientId) {
		// Uri。parse方法是解析Uri路径的一个东西，也就是Uri + 后面的路径
		Uri uri = Uri.withAppendedPath(Uri.parse("content://mms-sms-im/conversations"), String.valueOf(recipientId));
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"recipient_ids"}, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				long recipient = -1;
				String recipients = cursor.getString(0);
				if (recipients != null && recipients.length() > 0) {
					String[] ids = recipients.split(" ");
					if (ids.length > 1) {
						Log.e(TAG, "It's a broadcast session, is a worng function call.");
					} else {
						recipient = Long.valueOf(ids[0]);
					}
					return recipient;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
}
