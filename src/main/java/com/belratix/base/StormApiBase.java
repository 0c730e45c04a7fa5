/*
 * Sends named API calls to a remote JSON endpoint on background threads and delivers each result
 * on the UI thread. Calls judged blocking go into a shared queue, which the worker thread started
 * in the constructor drains one at a time; non-blocking calls each get their own short-lived
 * thread. Every call is serialized to JSON, signed with the native calculateHash, sent by GET or
 * POST with retries, and parsed into a StormHashMap. receivedApiCallResult then merges that map
 * into the game context and notifies the delegates. Synchronous callers wait on the ApiCall
 * monitor until the HTTP exchange ends, and HttpClient instances are reused through a small static
 * pool.
 */
package com.belratix.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object is itself the worker thread for blocking calls. Its queue is both the work list and
 * the monitor that run() waits on and asyncCallMethod and syncCallMethod notify.
 */
public class StormApiBase extends Thread {
    public static final int  MAINTENANCE_REQUEST_ERROR_CODE = -1999;
    public static final boolean usePost = true;
    public static final boolean useCompression = true;

    /**
     * Global observer of every result, called before and after the per-call delegate in
     * receivedApiCallResult. It may be null.
     */
    public StormApiDelegate delegate;
    /**
     * Holds the raw parsed response of the most recent login. It is written on whichever
     * background thread performed that request.
     */
    public JSONObject cachedJsonResponse = null;

    private static final int RETRIES = 2;
    private static final int RETRY_INTERVAL = 1000;
    /**
     * Guarded by its own monitor. Every offer, poll, copy and clear happens inside synchronized
     * (queue).
     */
    protected Queue<ApiCall> queue;

    private static final int MAX_NUM_HTTP_CLIENTS = 5;
    /**
     * Shared by all instances. At most MAX_NUM_HTTP_CLIENTS idle clients are kept; any client
     * checked in beyond that is dropped.
     */
    private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();

    /**
     * The worker thread starts here, so blocking calls queued right after construction are picked
     * up.
     */
    public StormApiBase() {
        queue = new LinkedList<ApiCall>();
        start();
    }
    
    public static StormApiBase instance() {
        return (StormApiBase) ConfigManager.instance().getValue("StormApi");
    }
    
    protected String getApiContext() {
        return null;
    }
    
    protected boolean isNonBlockingCall(String methodName) {
        return false;
    }
    
    /**
     * With the default isNonBlockingCall every method counts as blocking, so all calls are
     * serialized through the worker queue unless a subclass opts out.
     */
    protected boolean isBlockingCall(String methodName) {
        return !isNonBlockingCall(methodName);
    }
        //use this for piggy backing on apiCall's
    protected void addPiggyBackedParameters(ApiCall apiCall) {
    }
    
    public void getAds(StormApiRequestDelegate delegate) {}
    
    public void applyChanges(StormApiRequestDelegate delegate) {}
    
    public void processAndroidMarketTransactions(int resultCode, String data, String signature, StormApiRequestDelegate delegate) {
        StormHashMap parameters = new StormHashMap();
        parameters.put("id", String.valueOf(resultCode));
        parameters.put("data", data);
        parameters.put("signature", signature);
        asyncCallMethod("processAndroidMarketTransactions", parameters, delegate);
    }

    public void processAmazonMarketTransaction(String userId, String token, String sku, StormApiRequestDelegate delegate) {
        StormHashMap parameters = new StormHashMap();
        parameters.put("userId", userId);
        parameters.put("token", token);
        parameters.put("sku", sku);
        asyncCallMethod("processAmazonMarketTransaction", parameters, delegate);
    }
    
    /**
     * The client is taken from the pool under the lock, but a new DefaultHttpClient is created
     * outside it. An empty pool therefore never blocks a caller.
     */
    protected HttpClient checkOutHttpClient() {
        HttpClient httpClient = null;
        
        synchronized (httpClients) {
            httpClient = httpClients.poll();

        }
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    protected void checkInHttpClient(HttpClient httpClient) {
        synchronized (httpClients) {
            if (httpClients.size() < MAX_NUM_HTTP_CLIENTS) {
                httpClients.offer(httpClient);
            }
        }
    }

    /**
     * Loops forever. When the queue is empty it waits for a notify and then polls once more; if
     * that still yields nothing, the loop simply goes round again.
     */
    public void run() {
        while (true) {
            ApiCall apiCall;
            
            synchronized (queue) {
                apiCall = queue.poll();
                if (apiCall == null) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {}
                    
                    apiCall = queue.poll();
                }
            }
            if (apiCall != null) {
                HttpClient httpClient = checkOutHttpClient();
                // A failed blocking call flushes every call still queued behind it. Each one with
                // a delegate gets success = false on the UI thread, and each synchronous caller is
                // released.
                if (!executeApiCall(httpClient, apiCall)) {
                    // By this point executeApiCall has already posted the failing call's own
                    // result, so only the calls queued behind it are handled here.
                    synchronized (queue) {
                        RootAppBase.runOnUiThread(new Runnable() {
                            // This initializer runs while the queue lock is held and before
                            // queue.clear(), so the UI-thread runnable still sees every dropped
                            // call after the shared queue is emptied.
                            Queue<ApiCall> queueCopy = new LinkedList<ApiCall>(queue);
                            
                            public void run() {
                                StormHashMap fakeCallResult = new StormHashMap();
                                fakeCallResult.put("success", false);
                                for (ApiCall tempApiCall : queueCopy) {
                                    if(tempApiCall.delegate != null) {
                                        tempApiCall.delegate.apiCalledWithResult(fakeCallResult);
                                    }
                                }
                                queueCopy.clear();
                            }
                        });
                        // Synchronous callers of dropped calls are woken here, because
                        // executeApiCall will never run for them to notify.
                        for (ApiCall droppedApiCall : queue) {
                            if (droppedApiCall.synchronously) {
                                synchronized (droppedApiCall) {
                                    droppedApiCall.notify();
                                }
                            }
                        }
                        queue.clear();
                    }
                }
                checkInHttpClient(httpClient);
            }
        }
    }

    /**
     * For a non-blocking call the success value from executeApiCall is ignored, so its failure
     * never flushes the worker queue.
     */
    public void asyncCallMethod(String methodName, StormHashMap parameters, StormApiRequestDelegate delegate) {
        ApiCall apiCall = new ApiCall(methodName, parameters, delegate);
        apiCall.synchronously = false;

        if (isBlockingCall(methodName)) {
            synchronized (queue) {
                queue.offer(apiCall);
                queue.notify();
            }
        } else {
            new Thread() {
                public void run() {
                    HttpClient httpClient = checkOutHttpClient();
                    executeApiCall(httpClient, apiCall);
                    checkInHttpClient(httpClient);
                }
            }.start();
        }
    }
    
    public void syncCallMethod(String methodName, StormHashMap parameters, StormApiRequestDelegate delegate) {
        ApiCall apiCall = new ApiCall(methodName, parameters, delegate);
        apiCall.synchronously = true;

        // The caller locks apiCall before enqueueing. The worker's notify in executeApiCall needs
        // that same monitor, so it cannot fire until wait() has released it, and the wakeup cannot
        // be lost. The caller resumes once the HTTP exchange ends, which can be before the
        // UI-thread delivery of the result. An interrupt also lets the caller return early.
        if (isBlockingCall(methodName)) {
            synchronized (apiCall) {
                synchronized (queue) {
                    queue.offer(apiCall);
                    queue.notify();
                }
                try {
                    apiCall.wait();
                } catch (InterruptedException e) {}
            }
        } else {
            synchronized (apiCall) {
                new Thread() {
                    public void run() {
                        HttpClient httpClient = checkOutHttpClient();
                        executeApiCall(httpClient, apiCall);
                        checkInHttpClient(httpClient);
                    }
                }.start();
                try {
                    apiCall.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Returns false when there is no response, no callResult, a failing callSucceeded, or a false
     * success flag. On the worker thread, false triggers the queue flush in run().
     */
    protected boolean executeApiCall(final HttpClient httpClient, final ApiCall apiCall) {
        String context = getApiContext();
        String nflrt = "";
        String st = "";
        RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        // Without a session, or without a token in it, st stays empty and the request is sent
        // unsigned by any session token.
        if(gameContext.session != null) {
            st = gameContext.session.getString("token");
            if(st == null) st = "";
        }
        String method = apiCall.method;
        // Piggy-backed parameters are added before serialization, so they are part of both the
        // request body and the hash.
        addPiggyBackedParameters(apiCall);
        String parameters = null;
        if(apiCall.parameters != null) {
            parameters = (new JSONObject(apiCall.parameters)).toString();
        } else {
            parameters = (new JSONObject()).toString();
        }
        
        String oldHash;
        String newHash;
        
        if(method.equals("login")) {
            // Login is always signed and sent with an empty session token, even when an older
            // session exists.
            st = "";
            oldHash = calculateHash(st, method, parameters, context);
            newHash = calculateHash(st, method, parameters, context);
        } else {
            oldHash = calculateHash(st, method, parameters, context);
            newHash = calculateHash(st, method, parameters, context);
        }
        
        if(!oldHash.equals(newHash)) {
            Log.d("Storm8", "The new hash function doesn't match. Got: " + newHash + ", expected: " + oldHash);
            Log.d("Storm8", "Input: " + method + ", " + parameters + ", " + context);
            System.exit(1);
        }

        // The endpoint can be overridden with the storm.api.url system property. The hash is sent
        // as sh, and nflrt is always empty here.
        String urlString = System.getProperty("storm.api.url", "https://api.game.example/api.php") + "?cv=1.0.5.1"
            + "&method=" + method + "&ctx="
            + URLEncoder.encode(context) + "&nflrt=" + URLEncoder.encode(nflrt)
            + "&st=" + URLEncoder.encode(st) + "&sh=" + URLEncoder.encode(oldHash);
        
        StormHashMap returnDictionary = executeHttpRequest(httpClient, apiCall, urlString, parameters, RETRIES);

        boolean success = true;
        // The synchronous caller is released as soon as the HTTP exchange ends, whether or not it
        // succeeded, and before delegates run on the UI thread.
        if (apiCall.synchronously) {
            synchronized (apiCall) {
                apiCall.notify();
            }
        }

        // A shallow copy is passed to the UI thread, so clearing returnDictionary below does not
        // empty it. After a failed request the UI thread receives an empty map;
        // receivedApiCallResult then finds no callResult and reports success false.
        final StormHashMap resultToPass = new StormHashMap();
        
        if (returnDictionary != null) {
            resultToPass.putAll(returnDictionary);
        }
        RootAppBase.runOnUiThread(new Runnable() {
            public void run() {
                receivedApiCallResult(apiCall, resultToPass);
            }
        });
        
        if(returnDictionary == null) {
            success = false;
        } else {
            StormHashMap callResult = returnDictionary.getDictionary("callResult");
            if(callResult == null) {
                returnDictionary.clear();
                success = false;
            } else if (!callSucceeded(callResult)) {
                returnDictionary.clear();
                success = false;
            } else
            {
                Boolean successObj = callResult.getBoolean("success");
                if(!successObj) {
                    returnDictionary.clear();
                    success = false;
                } else {
                    returnDictionary.clear();
                }
            }
        }
        return success;
    }

    /**
     * retries counts the attempts still allowed after this one. It starts at RETRIES, so there are
     * at most three tries.
     */
    protected StormHashMap executeHttpRequest(final HttpClient httpClient, final ApiCall apiCall, final String urlString, final String parameters, int retries) {
        if(retries < 0) return null;
        // The delays are worked out as follows. For retries 2 the shift count is -1, which Java
        // masks to 31, and 1000 << 31 is 0 because 1000 is even, so there is no wait. For retries
        // 1 the wait is 1000 << 0, which is 1000 ms; for retries 0 it is 1000 << 1, which is 2000
        // ms.
        int sleepTime = RETRY_INTERVAL << (RETRIES - retries - 1);
        if(sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch(InterruptedException e) {}
        }

        StormHashMap hashMap = null;
        StringBuffer sb = new StringBuffer();

        try {
            
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            pairs.add(new BasicNameValuePair("p", parameters));
            
            HttpUriRequest request;
            // Short payloads go in the query string as p. From 100 characters up, they are sent as
            // a UTF-8 form-encoded POST body.
            if(parameters.length() >= 100) {
                HttpPost postRequest = new HttpPost(urlString);
                postRequest.setHeader("Accept-Encoding", "gzip,deflate");
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
                postRequest.setEntity(entity);
                request = postRequest;
            } else {
                request = new HttpGet(urlString+"&"+URLEncodedUtils.format(pairs, HTTP.UTF_8));
                request.setHeader("Accept-Encoding", "gzip,deflate");
            }

            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            if(entity != null) {
                InputStream is = entity.getContent();
                        
                Header contentEncoding = entity.getContentEncoding();
                // Only gzip and deflate are unwrapped; any other or absent encoding is read as
                // plain text.
                if(contentEncoding != null) {
                    if(contentEncoding.getValue().equals("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                    else if(contentEncoding.getValue().equals("deflate")) {
                        is = new InflaterInputStream(is);
                    }
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(is),8192);
                String line = in.readLine();
                // Lines are joined without separators, which is harmless for JSON but drops
                // newlines inside the body.
                while(line != null) {
                    sb.append(line);
                    line = in.readLine();
                }
                is.close();

                JSONObject jsonHashMap = new JSONObject(sb.toString());

                if ("login".equals(apiCall.method)) {
                    cachedJsonResponse = jsonHashMap;
                }
                ModelObjectManager modelObjectManager = new ModelObjectManager();
                hashMap = modelObjectManager.parseHashMap(jsonHashMap);
                in.close();
            } else {
                // A response without an entity counts as a transient failure and uses up one
                // retry.
                return executeHttpRequest(httpClient, apiCall, urlString, parameters, retries-1);
            }
        } catch(JSONException e) {
            Log.e("Storm8", "StormApi JSONException buffer:" + sb.toString(), e);
        } catch(UnsupportedEncodingException e) {
            Log.e("Storm8", "" , e);
        } catch(ClientProtocolException e) {
            Log.e("Storm8", "" , e);
        } catch(IllegalStateException e) {
            Log.e("Storm8", "" , e);
            return executeHttpRequest(httpClient, apiCall, urlString, parameters, retries-1);
        } catch(UnknownHostException e) {
            Log.e("Storm8", "" , e);
        } catch(NoRouteToHostException e) {
            Log.e("Storm8", "" , e);
        } catch(Exception e) {
            Log.e("Storm8", "StormApi IOException method:" + apiCall.method, e);
            return executeHttpRequest(httpClient, apiCall, urlString, parameters, retries-1);
        }

        
        return hashMap;
    }

    /**
     * Runs on the UI thread. A null result reports connectionError true to the call's delegate
     * only, without touching the global delegate.
     */
    protected void receivedApiCallResult(ApiCall apiCall, StormHashMap result) {
        if (result == null) {
            if (apiCall.delegate != null) {
                StormHashMap fakeCallResult = new StormHashMap();
                fakeCallResult.put("success", new Boolean(false));
                fakeCallResult.put("connectionError", new Boolean(true));
                apiCall.delegate.apiCalledWithResult(fakeCallResult);
            }
        } else {
            StormHashMap gameData = result.getDictionary("gameData");
            if (gameData != null) {
                RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
                // gameData is merged into the shared context before updateGameData and before any
                // delegate sees the result, so delegates observe the updated state.
                gameContext.mergeChanges(gameData);
                updateGameData(gameData);
                if (gameData.containsKey("userInfo")) {
                    gameContext.cacheUserInfo();
                }
            }

            StormHashMap callResult = result.getDictionary("callResult");
            if (callResult == null) {
                // A response without callResult is reported to the delegates as success false.
                callResult = new StormHashMap();
                callResult.put("success", new Boolean(false));
            }

            if (delegate != null) {
                delegate.willReceiveResult(callResult);
            }
            if (apiCall.delegate != null) {
                apiCall.delegate.apiCalledWithResult(callResult);
            }
            if (delegate != null) {
                delegate.didReceiveResult(callResult);
            }
            // The map is cleared only after all delegates have run, so delegates must copy
            // anything they want to keep.
            result.clear();
        }
    }

    protected void updateGameData(StormHashMap gameData) {
    }

    
    /**
     * A call succeeds only when requestErrorCode is 0 and serverErrorCode is not sessionTimeOut.
     * For example, code 0 with a sessionTimeOut server error gives false.
     */
    static public boolean callSucceeded(StormHashMap callResult) {
        boolean result = false;
        int requestErrorCode = callResult.getInt("requestErrorCode");

        if (requestErrorCode == 0) {
            result = true;
            String serverErrorCode = callResult.getString("serverErrorCode");
            if (serverErrorCode != null && serverErrorCode.equals("sessionTimeOut")) {
                result = false;
            }
        }

        return result;
    }

    public void setDeviceToken(String deviceToken,StormApiRequestDelegate delegate){
        // A null or empty token sends no request, and the delegate is not called.
        if((deviceToken != null) && (deviceToken.length() > 0)) {
            StormHashMap parameters = new StormHashMap();
            parameters.put("deviceToken",deviceToken);
            asyncCallMethod("setDeviceToken",parameters,delegate);
        }
    }

    /**
     * Signs the session token, method, JSON parameter string and context. executeApiCall sends the
     * result as the sh query parameter.
     */
    static public native String calculateHash(String st, String method, String parameters, String context);
	static public native String calculateHmac(String uid, String authToken);
}
