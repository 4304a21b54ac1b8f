package com.veldefen.linglong.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.fragment.CategoryNotificationFragment;
import com.veldefen.linglong.fragment.CommonWebFragment;
import com.veldefen.linglong.fragment.MessageCategoryFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.SalonTakePartFragment;
import com.veldefen.linglong.fragment.TopicDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.fragment.ActivityDetailFragment;
import com.veldefen.linglong.fragment.ActivityDetailFragment2;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description:接收极光推送的
 */
public class PushReceiver extends BroadcastReceiver {
  private final static String TAG = PushReceiver.class.getSimpleName();

  /**
   * Branches on the intent action against JPushInterface constants; each constant's equals is
   * called rather than the action's, so a null action falls through to the final logging branch.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // A missing bundle is only logged here; each branch below checks it again before reading
    // extras.
    if (bundle == null) {
      Log.e(TAG, "bundle is null!!!!!!!!!");
    }

    if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
      String regId = null;
    	if (bundle != null) {
	      regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
    	}
      AppUtils.logDebug(TAG, "[MyReceiver] 接收Registration Id : ");

    } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
      // The custom message body is logged, then the same bundle's extras are turned into local
      // broadcasts.
      AppUtils.logDebug(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + (bundle == null ? "bundle为空" : bundle.getString(JPushInterface.EXTRA_MESSAGE)));
      
      handleNotificationExtras(context, bundle);
      
    } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
    	  AppUtils.logDebug(TAG, "[MyReceiver] 接收到推送下来的通知");


    } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

      if (bundle == null) {
    	AppUtils.logDebug(TAG, "[MyReceiver] 用户点击打开了通知, bundle为空");
      }
      else {
    	  AppUtils.logDebug(TAG, "[MyReceiver] 用户点击打开了通知");
    	  String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
          if (!TextUtils.isEmpty(extraJson)) {
              JSONObject extraObj;
              try {
                  extraObj = NBSJSONObjectInstrumentation.init(extraJson);
                  // An empty object {} skips the lookup and opens nothing.
                  if (extraObj.length() > 0) {
                	  String url = extraObj.getString("url");
                	  if (!TextUtils.isEmpty(url)) {
                		  handleUri(context, Uri.parse(url));
                	  }
		      }
              } catch (Exception e) {
                  // Also catches what handleUri throws, such as a NumberFormatException from a
                  // non-numeric id, so the tap does nothing beyond the printed trace.
                  e.printStackTrace();
              }
          }
      }
    } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
      if (bundle == null) {
    	AppUtils.logDebug(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: bundle 为空");
      }
      else {
    	  AppUtils.logDebug(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
      }
    } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
      // Defaults to false when the extra is absent.
      boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
      Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
    } else {
    	// Any other action, a null one included, is logged by name.
    	AppUtils.logDebug(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
    }
  }

  // 将所有的 intent extra 数据拼成字符串
  private static String bundleToString(Bundle bundle) {
    // Dumps every extra as a new line "key:..., value:..."; the notification id is read with
    // getInt and the connection flag with getBoolean because Bundle.getString yields null for
    // non-String values. The bundle must be non-null.
    StringBuilder sb = new StringBuilder();
    for (String key : bundle.keySet()) {
      if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
        sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));

      } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
        sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));

      } else {
        sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
      }
    }
    return sb.toString();
  }
  
  /**
   * Expects extras such as {"notification":[{"type":3},{"type":5}]} and sends one local broadcast
   * per entry. The notification value may be a real array or a string holding array JSON, since
   * getString returns the array's text either way.
   */
  private void handleNotificationExtras(Context context, Bundle bundle) {
	  if (bundle == null) {
		  return;
	  }
      String pushMsg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
      String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
      AppUtils.logDebug(TAG, "push extra = " + extraJson);
      if (!TextUtils.isEmpty(extraJson)) {
	      JSONObject extraObj;
	      try {
	          extraObj = NBSJSONObjectInstrumentation.init(extraJson);
	          // Without a notification key nothing is sent, and an empty string value is skipped
	          // too.
	          if (extraObj.length() > 0 && extraObj.has("notification")) {
	        	  String notification = extraObj.getString("notification");
	        	  if (!TextUtils.isEmpty(notification)) {
	        		  JSONArray array = NBSJSONArrayInstrumentation.init(notification);
	        		  // Broadcasts go out in array order; if an entry lacks an int type, the
	        		  // JSONException ends the loop, so earlier entries are already sent and later
	        		  // ones are not.
	        		  for (int i = 0; i < array.length(); i++) {
	        			  JSONObject item = array.getJSONObject(i);
	        			  int type = item.getInt("type");
	        			  
	        			  Intent intent = new Intent("ACTION_NEW_MESSAGE");
	        			  intent.putExtra("extra_type", type);
	        			  // Sent through LocalBroadcastManager on the application instance, so
	        			  // only receivers registered with it in this process for
	        			  // ACTION_NEW_MESSAGE get it, reading extra_type.
	        			  LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(intent);
	        		  }
	        	  }
	          }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
      }
  }

  private void handleUri(Context context, Uri linkUri) {

	    if (linkUri != null) {

	      AppUtils.logDebug(TAG, "uri是多少呢"+linkUri);
	      AppUtils.logDebug(TAG, "uri是多少呢"+linkUri.getHost().toLowerCase());
	      // Login state is read once and applies to whichever branch matches.
	      boolean isLogin = Account.hasValidAccount();
	      //判断是否 以linglongsalon://开头
	      if("linglongsalon".equals(linkUri.getScheme().toLowerCase())) {

	        if("opensalon".equals(linkUri.getHost().toLowerCase())) {

	          String salonId = linkUri.getQueryParameter("salonId");
	          HashMap<String,String> eventMap = new HashMap<String,String>();
	          eventMap.put("salon_id",salonId+"");
	          UserLogManager.getInstance().recordWithView("salon_view", eventMap, LinglongApplication.getInstance().getPageName());
	          if(isLogin){
	        	  Intent intent = new Intent(context,MainLLActivity.class);
		          intent.putExtra("extra_top_page", SalonDetailFragment.class);
		          intent.putExtra("extra_salon_id", Integer.parseInt(salonId));
		          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          context.startActivity(intent); 
	      	  }else{
	      		Intent intent = new Intent(context,MainNotLoginActivity.class);
		        intent.putExtra("top_page", SalonDetailFragment.class);
		        intent.putExtra("extra_salon_id", Integer.parseInt(salonId));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent); 
	      	  }
	          MobclickAgent.onEvent(context, "GotoSalonEvent");
	        }
	        // Has no login check and always uses MainLLActivity; its keys EXTRA_SALON_ID and
	        // SALON_TAKEPART_ID differ from the salon branch's extra_salon_id, and takeId feeds
	        // SALON_TAKEPART_ID.
	        if("opentakepart".equals(linkUri.getHost().toLowerCase())) {

	          int salonId = Integer.parseInt(linkUri.getQueryParameter("salonId"));
	          int taskpartId = Integer.parseInt(linkUri.getQueryParameter("takeId"));
	          Intent intent = new Intent(context,MainLLActivity.class); ;
	          intent.putExtra("extra_top_page", SalonTakePartFragment.class);
	          intent.putExtra("EXTRA_SALON_ID", salonId);
	          intent.putExtra("SALON_TAKEPART_ID", taskpartId);
	          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          context.startActivity(intent);
	        }
	        if("openpersondetail".equals(linkUri.getHost().toLowerCase())) {
	          // userId must parse as an int before either activity is chosen.
	          int userId = Integer.parseInt(linkUri.getQueryParameter("userId"));
	          if(isLogin){
	        	  Intent intent = new Intent(context,MainLLActivity.class);
		          intent.putExtra("extra_top_page", UserProfileFragment.class);
		          intent.putExtra("extra_user_id", userId);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          context.startActivity(intent);
	    	  }else{
	    		Intent intent = new Intent(context,MainNotLoginActivity.class);
		        intent.putExtra("top_page", UserProfileFragment.class);
		        intent.putExtra("extra_user_id", userId);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
	    	  }
	          
	        }
	        if("openwebview".equals(linkUri.getHost().toLowerCase())) {
	          // webUrl is passed on as KEY_URL without parsing or checks.
	          String web = linkUri.getQueryParameter("webUrl");
	          if(isLogin){
	        	  Intent intent = new Intent(context,MainLLActivity.class); 
		          intent.putExtra("extra_top_page", CommonWebFragment.class);
		          intent.putExtra("KEY_URL", web);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          context.startActivity(intent);
	    	  }else{
	    		Intent intent = new Intent(context,MainNotLoginActivity.class); 
		        intent.putExtra("top_page", CommonWebFragment.class);
		        intent.putExtra("KEY_URL", web);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
	    	  }
	          
	          
	        }
	        if("openspecial".equals(linkUri.getHost().toLowerCase())) {
	        	int specialId = Integer.parseInt(linkUri.getQueryParameter("specialId"));
	        	if(isLogin){
	        		Intent intent = new Intent(context,MainLLActivity.class); 
	    	        intent.putExtra("extra_top_page", TopicDetailFragment.class);
	    	        // The topic page URL is the constant with "specialid=" and the id appended,
	    	        // e.g. id 7 gives SPECIAL_TOPIC_DETAIL + "specialid=7"; any query separator
	    	        // has to come from the constant.
	    	        String url = LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + specialId;
	    	        intent.putExtra("KEY_URL", url);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}else{
	        		Intent intent = new Intent(context,MainNotLoginActivity.class); 
	    	        intent.putExtra("top_page", TopicDetailFragment.class);
	    	        String url = LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + specialId;
	    	        intent.putExtra("KEY_URL", url);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}
	        }
	        
	        // openactivity maps to ActivityDetailFragment2 with KEY_ACTIVITY_ID, while
	        // openactivitypost below maps to ActivityDetailFragment with KEY_ACTIVITY_POST_ID.
	        if("openactivity".equals(linkUri.getHost().toLowerCase())) {
	        	int id = Integer.parseInt(linkUri.getQueryParameter("activityid"));
	        	if(isLogin){
	        		Intent intent = new Intent(context,MainLLActivity.class); 
	    	        intent.putExtra("extra_top_page", ActivityDetailFragment2.class);
	    	        intent.putExtra("KEY_ACTIVITY_ID", id);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}else{
	        		Intent intent = new Intent(context,MainNotLoginActivity.class); 
	    	        intent.putExtra("top_page", ActivityDetailFragment2.class);
	    	        intent.putExtra("KEY_ACTIVITY_ID", id);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}
	        }
	        
	        if("openactivitypost".equals(linkUri.getHost().toLowerCase())) {
	        	int id = Integer.parseInt(linkUri.getQueryParameter("postid"));
	        	if(isLogin){
	        		Intent intent = new Intent(context,MainLLActivity.class); ;
	    	        intent.putExtra("extra_top_page", ActivityDetailFragment.class);
	    	        intent.putExtra("KEY_ACTIVITY_POST_ID", id);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}else{
	        		Intent intent = new Intent(context,MainNotLoginActivity.class); ;
	    	        intent.putExtra("top_page", ActivityDetailFragment.class);
	    	        intent.putExtra("KEY_ACTIVITY_POST_ID", id);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        context.startActivity(intent);
	        	}
	        }
	        
	        if ("opennotification".equals(linkUri.getHost().toLowerCase())) {
	        	// type serves both as EXTRA_CATEGORY_ID and as the key looked up in
	        	// MessageCategoryFragment.categoryNames for EXTRA_CATEGORY_NAME.
	        	int type = Integer.parseInt(linkUri.getQueryParameter("type"));
	        	if(isLogin){
	        		Intent intent = new Intent(context,MainLLActivity.class); ;
	    	        intent.putExtra("extra_top_page", CategoryNotificationFragment.class);
	    	        intent.putExtra("EXTRA_CATEGORY_ID", type);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        intent
					.putExtra(
							"EXTRA_CATEGORY_NAME",
							MessageCategoryFragment.categoryNames.get(type));
	    	        context.startActivity(intent);
		    	}else{
		    		Intent intent = new Intent(context,MainNotLoginActivity.class); ;
		    	    intent.putExtra("top_page", CategoryNotificationFragment.class);
		    	    intent.putExtra("EXTRA_CATEGORY_ID", type);
		    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	    intent
					.putExtra(
							"EXTRA_CATEGORY_NAME",
							MessageCategoryFragment.categoryNames.get(type));
		    	    context.startActivity(intent);
		    	      
		    	}
			}
	      }
	    }

	  }
}
