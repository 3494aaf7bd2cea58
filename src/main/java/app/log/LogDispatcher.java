/*
 * Queues log events onto a background thread and, on that thread, turns each one into a JSON
 * report, wraps it in an SdkLogInfo record and hands it to LogUploader with the caller's extras
 * map. logEvent is the entry point: it captures the context through init, copies its arguments
 * into a LogEvent and posts it as message 1, and the handler then calls report. report reads the
 * shared context, so init must run before it, which logEvent ensures by calling init before
 * posting.
 */
package app.log;

import app.upload.LogUploader;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class LogDispatcher {

    public static LogDispatcher instance = null;
    public HandlerThread thread;
    public Handler handler;
    public Context context;

    /**
     * The lazy singleton is synchronized, so concurrent first calls share one dispatcher and its
     * thread.
     */
    public static synchronized LogDispatcher getInstance(){
        if(instance==null){
            instance = new LogDispatcher();
        }
        return instance;
    }

    /**
     * Each construction starts its own HandlerThread, so that dispatcher's reports run one at a
     * time, in posting order, off the caller's thread.
     */
    public LogDispatcher(){
        thread = new HandlerThread("postlog");
        thread.start();
        handler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 1 is handled, and logEvent always posts with that code.
                if(msg.what==1){
                    report((LogEvent)msg.obj);
                }
            }
        };
    }

    /**
     * Holds one event's fields as copied from logEvent's arguments; report may fill resId in place
     * before serializing.
     */
    public class LogEvent{
        public Map extras;
        public String userId;
        public String adId;
        public String actionMessage;
        public String resId;
        public String resPath;
        public long actionTime;
        public int resType;
        public String scene;
        public String action;
        public String ext;
    }

    /**
     * Returns the name of the first entry that listFiles gives for resPath/res_id_info, or
     * "no_res_id" when the path is empty, the directory is missing or empty, or listing throws.
     * For example, "/data/res" is looked up as "/data/res/res_id_info". listFiles has no set
     * order, so with several entries the result is whichever comes first.
     */
    public final String findResourceId(String resPath)
    {
        String resId = null;
        try
        {
            if(!TextUtils.isEmpty(resPath)){

                if(!resPath.endsWith("/")){
                    resPath += "/";
                }

                File resIdInfoDir = new File(resPath+"res_id_info");
                File[] resIdFiles = resIdInfoDir.listFiles();

                if(resIdFiles!=null && resIdFiles.length>0){
                    resId = resIdFiles[0].getName();
                }
            }

        }catch (Throwable e){
        }

        if(resId == null)
        {
            resId = "no_res_id";
        }

        return resId;
    }



    public final void report(LogEvent logEvent){
        try {
            JSONObject jsonReport = new JSONObject();

            // A resId from the caller is kept, and the directory lookup runs only when it is null
            // or empty.
            if(TextUtils.isEmpty(logEvent.resId))
            {
                logEvent.resId = findResourceId(logEvent.resPath);
            }

            jsonReport.put("action_message", logEvent.actionMessage);
            jsonReport.put("res_id", logEvent.resId);
            jsonReport.put("ad_id", logEvent.adId);
            jsonReport.put("user_id", logEvent.userId);
            jsonReport.put("action_time", logEvent.actionTime);
            jsonReport.put("res_type", logEvent.resType);
            jsonReport.put("scene", logEvent.scene);
            jsonReport.put("action", logEvent.action);
            jsonReport.put("ext", logEvent.ext);


            // The inner report is carried as a string in the event content, and userId fills the
            // record's oaid slot.
            SdkLogInfo logInfo = new SdkLogInfo(context, 3, "hd_log_info", jsonReport.toString(), logEvent.userId);

            String jsonMsg = logInfo.toString();

            JSONObject sendJson = new JSONObject();

            long nowTime = System.currentTimeMillis();

            try {
                sendJson.put("appId", "adssdkdex");
                sendJson.put("timestamp", nowTime);
                sendJson.put("json", jsonMsg);
            } catch (Exception e) {

            }

            // Any failure above is caught and printed, so a bad event is dropped and the handler
            // thread keeps running.
            LogUploader.getInstance().upload(logEvent.extras, sendJson.toString());
        }
        catch(Throwable e){
            e.printStackTrace();
        }
    }

    public void logEvent(Context context, String actionMessage,String resPath, String resId,String adId,String userId,int resType,long actionTime,String scene,String action,String ext,Map extras){
        // Only the first call's context is kept, and later calls' contexts are ignored.
        if(this.context==null){
            init(context);
        }

        LogEvent logEvent = new LogEvent();
        logEvent.extras = extras;
        logEvent.resId = resId;
        logEvent.resPath = resPath;
        logEvent.userId = userId;
        logEvent.adId = adId;
        logEvent.resType = resType;
        logEvent.actionTime = actionTime;
        logEvent.actionMessage = actionMessage;
        logEvent.scene = scene;
        logEvent.action = action;
        logEvent.ext = ext;

        // Posting moves the file lookup and upload to the background thread, so this returns at
        // once.
        Message msg = Message.obtain();
        msg.obj = logEvent;
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Prefers an application context: an Application is kept as it is, otherwise
     * getApplicationContext is used, falling back to the given context if that returns null. A
     * second call returns at once, and a null argument throws at getApplicationContext.
     */
    public void init(Context context){

        if(this.context!=null){
            return;
        }

        if(context instanceof Application){
            this.context = context;
        }

        if(this.context==null){
            this.context = context.getApplicationContext();
        }

        if(this.context==null){
            this.context = context;
        }
    }

}
