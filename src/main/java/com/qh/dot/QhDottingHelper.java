/*
 * Reports analytics events through two channels: the QHStatAgent reporting SDK, and a direct
 * signed HTTP POST to UPLOAD_URL. initInstance creates the singleton once and starts a
 * HandlerThread. Each record call posts to that thread, which runs recordImpl: it hands the event
 * to the SDK, builds identifier headers, then builds a form body signed with SHA over sorted
 * fields and posts it. Application_OnCreate configures and initialises the SDK and forwards
 * Activity resume and pause to it. initInstance must run before any record call, or the event is
 * silently dropped.
 */
package com.qh.dot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportServerAddress;
import com.qihoo360.qos.DeviceIdCallback;
import com.qihoo360.qos.DeviceIdInfo;
import com.qihoo360.qos.IdFeature;
import com.qihoo360.qos.QosSdk;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * 通用的应用程序数据分析helper类
 */
public class QhDottingHelper {

    private static final Boolean DEBUG = DottingEnv.DEBUG;
    private static final String TAG = "qhxx_QhDottingHelper";

    /**
     * Used by recordImpl as the endpoint of every direct upload.
     */
    private static final String UPLOAD_URL = DottingEnv.serverUrl("https://gw.dotting.example/d/bus");//上传服务器地址

    /**
     * Process-wide singleton, set once by initInstance; every static entry point reaches instance
     * state through it.
     */
    private static QhDottingHelper sInst = null;

    private String mProductID;
    private Context mContext;
    /**
     * Posts onto mWorkThread's looper, so uploads and file I/O run on one background thread, one
     * event at a time in posting order.
     */
    private Handler mHandler;
    private HandlerThread mWorkThread;
    /**
     * Cache for getUUID; empty means not yet loaded or the last load failed.
     */
    private String mUUID;

    private QhDottingHelper() {
    }

    /**
     * APP_TYPE is overwritten on every call, but the instance and worker thread are built only on
     * the first call. Later calls ignore their context argument.
     */
    public synchronized static QhDottingHelper initInstance(Context context, int app_type) {
        DottingEnv.APP_TYPE = app_type;

        if (null == sInst) {
            sInst = new QhDottingHelper();
            sInst.init(context);
        }
        return sInst;
    }

    public synchronized static QhDottingHelper getInst() {
        return sInst;
    }

    public synchronized static Context getContext() {
        return sInst.mContext;
    }

    /**
     * Returns immediately; the work is posted to mHandler. If initInstance has not run, getInst
     * returns null, the exception is caught below, and the event is dropped.
     */
    public static void record(final String event_id,
                              final HashMap<String, String> event_attrs) {
        try {
            if (DEBUG)
                Log.d(TAG, "record,event_id: " + event_id);

            final QhDottingHelper helper = QhDottingHelper.getInst();
            helper.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> attr = event_attrs;
                        if (null == attr)
                            attr = new HashMap<String, String>();
                        // A fresh random UUID is added to each event, so two identical events
                        // still differ. When the caller supplied a map, this entry is written into
                        // that same map object.
                        attr.put("uuid", UUID.randomUUID().toString());//每次单独生成UUID附加在参数中

                        helper.recordImpl(event_id, attr);
                    } catch (Throwable e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            if (DEBUG)
                Log.w(TAG, "record exception: " + e);
        }
    }

    public static void record(final String event_id) {
        record(event_id, null);
    }

    /**
     * The count is sent as a decimal string attribute. For example, recordCount("open", "times",
     * 3) records "open" with {"times":"3"}.
     */
    public static void recordCount(String event_id, String key, int n) {
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put(key, Integer.toString(n, 10));
        record(event_id, attrs);
    }

    public static void recordCount(String event_id, String key) {
        recordCount(event_id, key, 1);
    }

    /**
     * Lets other code post its own tasks onto the same serial worker thread used for uploads.
     */
    public static Handler getWorkHander() {
        return QhDottingHelper.getInst().mHandler;
    }

    /**
     * Throwing and catching a RuntimeException captures the current call stack without crashing.
     * Nothing is logged unless DEBUG is set.
     */
    public static void traceStack(String msg) {
        try {
            throw new RuntimeException(msg);
        } catch (Throwable e) {
            if (DEBUG) {
                Log.i("qhxx_stack", "    ");
                Log.i("qhxx_stack", "===============traceStack Begin==============");

                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                // Carriage returns are removed so that splitting on newlines gives clean single
                // lines for logcat.
                trace = trace.replace("\r", "");

                String[] arrStrings = trace.split("\n");
                if (null != arrStrings && arrStrings.length > 0) {
                    for (String itemString : arrStrings) {
                        Log.i("qhxx_stack", itemString);
                    }

                }
                Log.i("qhxx_stack", "===============traceStack End==============");
                Log.i("qhxx_stack", "    ");
            }
        }
    }

    ////////////////private methods
    private void recordImpl(String event_id,
                            HashMap<String, String> event_attrs) {

        try {
            QHStatAgent.onEvent(mContext, event_id, event_attrs);
        } catch (Throwable e) {
            if (DottingEnv.DEBUG)
                e.printStackTrace();
        }

        try {
            if (DEBUG) {
                StringBuilder s = new StringBuilder();
                s.append("recordImpl,event_id: ");
                s.append(event_id);
                if (null != event_attrs) {
                    s.append(",attrs=");
                    JSONObject attr = new JSONObject(event_attrs);
                    String content = attr.toString();
                    s.append(content);
                }
                Log.i(TAG, s.toString());
            }

            // A one-element array serves as an out-parameter. getUploadHeads writes a new bid into
            // it, and getUploadPostData then reads the same value. That is why the header bid, the
            // body bid and the signed bid match, and why the two calls must keep this order.
            String bid_tmp[] = {""};
            HashMap<String, String> header = getUploadHeads(bid_tmp);
            String postData = getUploadPostData(event_id, event_attrs, bid_tmp);
            if (DEBUG) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    Log.d(TAG, "net send header: key=" + entry.getKey() + ", val=" + entry.getValue());
                }

                Log.d(TAG, "net post data: " + postData);
            }

            if (DEBUG) Log.d(TAG, "net,url: " + UPLOAD_URL);
            HttpURLConnection conn = null;
            OutputStream writer = null;
            try {
                URL url = new URL(UPLOAD_URL);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The request is configured before any output is written, because
                // HttpURLConnection rejects most setters once the connection is open.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    conn.setRequestProperty("Connection", "close");//android 4.4以前使用close
                }

                // Headers from getUploadHeads are applied after the line above, so a key present
                // in both maps takes the value from getUploadHeads.
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
                // The connect timeout is 45 seconds and the read timeout is 60 seconds.
                conn.setConnectTimeout(45000);
                conn.setReadTimeout(60000);
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);

                byte[] rawRequestBytes = postData.getBytes("UTF-8");
                long contentLength = rawRequestBytes.length;
                // The long overload of setFixedLengthStreamingMode only exists from API 19
                // (KitKat). Older devices use the int overload, which is enough for a form body
                // this size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    conn.setFixedLengthStreamingMode(contentLength);
                } else {
                    conn.setFixedLengthStreamingMode((int) contentLength);
                }
                conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
                conn.setDoOutput(true);

                writer = conn.getOutputStream();
                writer.write(rawRequestBytes);
                writer.flush();

                // The full response is read before the finally block disconnects.
                ResponseData responseData = getResponseData(conn);
                //读取服务器反馈后再断开

                if (responseData.statusCode >= HttpURLConnection.HTTP_OK && responseData.statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    if (DEBUG) {
                        String body = responseData.getBodyText("UTF-8");
                        Log.i(TAG, "ResponseData:" + body);
                    }
                }
            } catch (Throwable e) {
                if (DEBUG)
                    Log.w(TAG, "recordImpl 0 exception: " + e);
            } finally {
                // The writer is closed only when a connection was opened; if the URL or connection
                // setup failed, there is nothing to release.
                if (null != conn) {
                    DottingUtils.closeQuietly(writer);
                    conn.disconnect();
                }
            }


        } catch (Throwable e) {
            if (DEBUG)
                Log.w(TAG, "recordImpl 1 exception: " + e);
        }
    }

    /**
     * A new bid is generated per upload, while the identifier headers stay stable across uploads.
     * Build fields describe the device: brand, model, OS release and API level.
     */
    private HashMap<String, String> getUploadHeads(String[] bid_tmp) {
        HashMap<String, String> retVal = new HashMap<String, String>();
        bid_tmp[0] = UUID.randomUUID().toString();
        retVal.put("shouji-cm-5wV4", DottingUtils.getWid(mContext));//WID
        retVal.put("shouji-cm-3M7y", "0");
        retVal.put("shouji-cm-43De", DottingUtils.getAndroidId(mContext));//android_id
        retVal.put("shouji-cm-9Bu7", DottingUtils.getAndroidIdMD5(mContext));//androidid_md5
        retVal.put("shouji-cm-Gj73", getUUID());//get_uuid

        retVal.put("shouji-cm-z8M4", "1");
        retVal.put("shouji-cm-aOPn", bid_tmp[0]);//数据唯一标识(bid)
        retVal.put("shouji-cm-QmNP", "1");

        retVal.put("shouji-cm-brand", Build.BRAND);
        retVal.put("shouji-cm-model", Build.MODEL);
        retVal.put("shouji-cm-os-version", Build.VERSION.RELEASE);
        retVal.put("shouji-cm-os-api", String.valueOf(Build.VERSION.SDK_INT));

        retVal.put("Connection", "Keep-Alive");
        retVal.put("Accept", "*/*");
        retVal.put("Accept-Charset", "utf-8");
        // gzip is advertised here, and getResponseData handles a gzip or identity reply.
        retVal.put("Accept-Encoding", "gzip,identity");
        retVal.put("Cache-Control", "no-cache");
        retVal.put("Pragma", "no-cache");

        return retVal;
    }

    /**
     * Returns "" if any step throws, for example a null field reaching URLEncoder. recordImpl
     * would then post an empty body.
     */
    private String getUploadPostData(String eventID, HashMap<String, String> eventAttrs, String[] bid_tmp) {
        String retVal = "";
        try {
            JSONObject attrJS;
            if (null != eventAttrs) {
                attrJS = new JSONObject(eventAttrs);
            } else {
                attrJS = new JSONObject();
            }

            String app_package = mContext.getPackageName();
            String app_version = DottingUtils.getVerName(mContext);
            String product = mProductID;
            String event_attrs = attrJS.toString();

            // The signature input is the salt string plus six request fields, including the bid
            // from getUploadHeads.
            ArrayList<String> list = new ArrayList<String>();
            list.add("SIGN_SALT_PLACEHOLDER");
            list.add(app_package);
            list.add(app_version);
            list.add(product);
            list.add(eventID);
            list.add(event_attrs);
            list.add(bid_tmp[0]);
            // Sorting makes the signed string independent of insertion order. For example, items
            // "b", "a", "c" become "a.b.c" once joined below.
            Collections.sort(list);//按字典序升序排序

            StringBuilder all = new StringBuilder();

            // A dot separator goes before every item except the first.
            for (String item : list) {
                if (!(all.length() <= 0))
                    all.append(".");
                all.append(item);
            }

            // The server can rebuild this digest from the posted fields plus the salt, so each
            // signed value must be posted unchanged.
            String sha1Txt = DottingUtils.toSHA(all.toString());

            // Each value is URL-encoded as UTF-8. event_attrs is the same JSON text that went into
            // the signature.
            StringBuilder post = new StringBuilder();
            post.append("bid=");
            post.append(URLEncoder.encode(bid_tmp[0], "UTF-8"));
            post.append("&product=");
            post.append(URLEncoder.encode(product, "UTF-8"));
            post.append("&app_package=");
            post.append(URLEncoder.encode(app_package, "UTF-8"));
            post.append("&app_version=");
            post.append(URLEncoder.encode(app_version, "UTF-8"));

            post.append("&event_id=");
            post.append(URLEncoder.encode(eventID, "UTF-8"));
            post.append("&event_attrs=");
            post.append(URLEncoder.encode(event_attrs, "UTF-8"));
            post.append("&sign=");
            post.append(URLEncoder.encode(sha1Txt, "UTF-8"));

            retVal = post.toString();
        } catch (Throwable e) {
        }

        return retVal;
    }


    /**
     * doAppHooks runs first and is empty here. If anything below throws, mHandler stays null, and
     * record calls then fail inside their own catch.
     */
    private void init(Context context) {
        try {
            doAppHooks(context);

            mContext = context;
            // Becomes the product field of every upload and is part of its signature.
            mProductID = "game";

            //初始化工作线程
            mWorkThread = new HandlerThread(TAG);
            mWorkThread.start();
            mHandler = new Handler(mWorkThread.getLooper());
        } catch (Throwable e) {
            if (DEBUG)
                Log.w(TAG, "init exception: " + e);
        }
    }

    /**
     * The identifier persists across launches in qh_uuid.dat under the app's files directory. On
     * an exception "" is returned and cached, but because the check above uses isEmpty, the next
     * call tries the file again.
     */
    private String getUUID() {
        if (!TextUtils.isEmpty(mUUID))
            return mUUID;

        String uuid = "";
        try {
            File uuidFile = new File(mContext.getFilesDir(), "qh_uuid.dat");
            uuid = DottingUtils.readFileString(uuidFile);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();//首次生成后保存到文件
                DottingUtils.writeFile(uuidFile, uuid);
            }
        } catch (Throwable e) {
            uuid = "";
            if (DEBUG)
                Log.w(TAG, "getUUID exception: " + e);
        }

        mUUID = uuid;
        return uuid;
    }


    /**
     * Holds one HTTP reply. The default statusCode of -1 means the request failed before any
     * status code was read.
     */
    public static class ResponseData {
        public int statusCode;
        public byte[] body;
        public Map<String, List<String>> responseHeaders;

        public ResponseData() {
            statusCode = -1;
            body = null;
            responseHeaders = new HashMap<String, List<String>>();
        }

        /**
         * Returns "" when body is null or the charset cannot decode it.
         */
        public String getBodyText(String charset) {
            String retVal = "";
            try {
                if (null != body)
                    retVal = new String(body, charset);
            } catch (Throwable e) {
            }

            return retVal;
        }

        /**
         * body is assigned by reference, so both objects share one array. Headers are merged into
         * the existing map rather than replacing it.
         */
        public void copyFrom(ResponseData that) {
            if (null == that)
                return;
            statusCode = that.statusCode;
            body = that.body;
            responseHeaders.putAll(that.responseHeaders);
        }
    }

    /**
     * Failures are logged, not thrown. Whatever fields were set before the error, such as the
     * status and headers, are still returned.
     */
    public static ResponseData getResponseData(HttpURLConnection httpURLConnection) {
        ResponseData retVal = new ResponseData();
        InputStream inputStream = null;
        try {
            retVal.statusCode = httpURLConnection.getResponseCode();
            retVal.responseHeaders = httpURLConnection.getHeaderFields();
            // Only an exact 200 reads the normal stream. Any other code, including other 2xx
            // codes, reads the error stream.
            if (retVal.statusCode == HttpURLConnection.HTTP_OK) {
                String contentEncoding = httpURLConnection.getHeaderField("Content-Encoding");
                if (!TextUtils.isEmpty(contentEncoding)) {
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        inputStream = new GZIPInputStream(httpURLConnection.getInputStream());
                    } else if ("identity".equalsIgnoreCase(contentEncoding)) {
                        inputStream = httpURLConnection.getInputStream();
                    } else {
                        // Any encoding other than gzip or identity is rejected. The exception is
                        // caught below, so body stays null while the status code is kept.
                        throw new RuntimeException("invalid Content-Encoding: [" + contentEncoding + "]");
                    }
                } else {
                    inputStream = httpURLConnection.getInputStream();
                }
                retVal.body = DottingUtils.getNetworkInputBytes(inputStream);
            } else {
                inputStream = httpURLConnection.getErrorStream();
                retVal.body = DottingUtils.getNetworkInputBytes(inputStream);
            }
        } catch (Throwable e) {
            if (DEBUG)
                Log.e(TAG, "getResponseData error: ", e);
        } finally {
            DottingUtils.closeQuietly(inputStream);
        }

        return retVal;
    }

    /**
     * Every QHConfig setting is applied before QHStatAgent.init. Any exception, including a failed
     * cast of appContext to Application, ends setup at that point.
     */
    public static void Application_OnCreate(Context appContext, final String app_key) {
        try {
            QHConfig.setAppkey(appContext, app_key);
            QHStatAgent.setChannel(appContext, "default");//channel：用于进行不同渠道统计
            QHStatAgent.setLoggingEnabled(DottingEnv.DEBUG);//日志
            QHConfig.setFileNameUseAppkey(false);//文件名不使用appkey
            QHConfig.openAutoCollectNativeCrash();//启用native crash自动采集
            QHConfig.setDefaultSafeModel(appContext, false);//安全模式
            QHConfig.setDefaultManualModel(appContext, false);//手动模式
            QHConfig.setDebugMode(appContext, DottingEnv.DEBUG);//调试模式

            QHConfig.setReportServer(new ReportServerAddress()
                    .setServerURL(DottingEnv.serverUrl("https://dotting.example/ps"))
                    .setControlURL(DottingEnv.serverUrl("https://dotting.example/sdks"))
                    .setABTestURL(DottingEnv.serverUrl("https://dotting.example/abtestms"))
                    .setAdverActiveURL(DottingEnv.serverUrl("https://dotting.example/g9h"))
            );

            QHConfig.setABTestListener(null);
            // With periodic sending disabled, the SDK only reports when its own triggers fire.
            QHConfig.disableTimeTickTrigger();//禁用sdk的周期发送
            QHConfig.setNetWorkServiceCallBack(null);
            QHConfig.setDataBaseName("qh");

            QHStatAgent.init(appContext);

            //OAID
            Application application = (Application)appContext;
            // The callback fetches the OAID asynchronously and only logs it in DEBUG builds; its
            // value is not stored or uploaded here.
            QosSdk.getDeviceIdsAsync(appContext, EnumSet.of(IdFeature.OAID),
                    new DeviceIdCallback() {
                        @Override
                        public void onValue(DeviceIdInfo deviceIdInfo) {
                            if (DottingEnv.DEBUG) {
                                try {
                                    String oaid = deviceIdInfo.getOAID();
                                    Log.d(TAG, "fetch oaid:" + oaid);
                                } catch (Exception e) {
                                    Log.d(TAG, "fetch oaid error:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            //对每个Activity的生命周期进行监控
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                // Resume and pause are forwarded for every Activity, so the SDK can track sessions
                // without code in each screen. Errors are swallowed so that analytics cannot crash
                // the lifecycle callback.
                @Override
                public void onActivityResumed(Activity activity) {
                    try {
                        QHStatAgent.onResume(activity);
                    } catch (Throwable e) {

                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    try {
                        QHStatAgent.onPause(activity);
                    } catch (Throwable e) {

                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });

        } catch (Throwable e) {
            if (DEBUG)
                Log.e(TAG, "Application_OnCreate exception: " + e);
        }
    }

    /**
     * Called at the start of init on the first initInstance call; its body is empty.
     */
    public static void doAppHooks(Context context) {
    }
}
