/*
 * Sends one HTTP POST with an XML text body on an AsyncTask worker thread and reports the outcome
 * through a Callback. configure must store the URL, user agent, body and callback before execute
 * starts doInBackground. doInBackground builds the request, runs it and calls onSuccess or
 * onError. The request object is kept in a field so that abortRequest, called from another thread,
 * can stop it while it is running.
 */
package com.dalratix.avsetupguide.plugin;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends AsyncTask<String,String,Long> {
    //HTTPヘッダ関連
    private final String CONTENT_TYPE = "Content-Type";
    private final String USER_AGENT = "User-Agent";
    private final String CONTENT_TYPE_NAME = "text/xml; charset=\"utf-8\"";

    //タイムアウト関連
    private int SO_TIMEOUT = 4*1000;         //受信タイムアウト
    /**
     * Both timeouts are in milliseconds, so connecting may take up to 3 s and waiting for data up
     * to 4 s.
     */
    private int CONN_TIMEOUT = 3*1000;       //接続タイムアウト

    private String mUrl;                     //POST先URL
    private String mUserAgent;               //送信ユーザエージェント
    private String mMessage;                 //POST送信データ

    /**
     * Set on the worker thread in doInBackground and cleared by abortRequest; it stays null until
     * the request is built, so an abort before that point does nothing.
     */
    private HttpPost mPost = null;           //HTTPリクエスト
    private Callback mCallback;

    /**
     * Both methods are called from doInBackground, so they run on the worker thread rather than
     * the UI thread; onError receives a short label such as HTTP_404 or Connection fail.
     */
    public interface Callback{
        public void onSuccess(String response);

        public void onError(String msg);
    }

    /**
     * Only stores the values; it must run before execute, because doInBackground reads these
     * fields.
     */
    public void configure(String url, String userAgent, String msg, Callback callback){
        mUrl = url;
        mUserAgent = userAgent;
        mMessage = msg;
        mCallback = callback;
    }

    @Override
    protected Long doInBackground(String... params) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = null;

        // 多重Continueの回避
        client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

        // TimeOut 設定
        HttpParams httpParameters = client.getParams();
        // The socket timeout limits waiting for data while reading, and the connection timeout
        // limits setting up the connection.
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
        HttpPost post = new HttpPost(mUrl);
        // Stored before execute so that abortRequest can reach the request while it is running.
        mPost = post;

        // Add http header
        post.addHeader(CONTENT_TYPE,CONTENT_TYPE_NAME);
        post.addHeader(USER_AGENT, mUserAgent);
        StringEntity entity = null;
        try {
            // Encoding the body as UTF-8 matches the charset declared in the Content-Type header.
            entity = new StringEntity(mMessage,"UTF-8");
            post.setEntity(entity);

            response = client.execute(post);
            String res;                        // 取得した受信データ

            int status = 0;
            if (response != null) {
                status = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success; any other code, for example 500, is reported
                // as HTTP_500 and the body is not read.
                if (status == 200) {
                    try {
                        // A failure while reading the body is caught here, so it reports Recv Msg
                        // fail instead of the outer Connection TimeOut label.
                        res = EntityUtils.toString(response.getEntity(), "UTF-8");
                        mCallback.onSuccess(res);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        mCallback.onError("Recv Msg fail");
                    }
                } else {
                    mCallback.onError("HTTP_" +status);
                }
            } else {
                mCallback.onError("Connection fail");
            }

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            mCallback.onError("Message fail");
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            mCallback.onError("Communication fail");
        } catch (IOException e3) {
            e3.printStackTrace();
            // Caught last because the two exceptions above extend IOException; every other I/O
            // failure, not only a timeout, is reported with this label.
            mCallback.onError("Connection TimeOut");
        }
        // Reached after any of the callback paths above, and releases the client's connections
        // once the result has been delivered.
        client.getConnectionManager().shutdown();

        // The return value carries no result; outcomes are reported only through the callback.
        return 0L;
    }

    // スレッド中断処理
    public void abortRequest(){
        // Clearing the field after aborting makes a second call do nothing.
        if(mPost != null){
            mPost.abort();
            mPost = null;
        }
    }
}
