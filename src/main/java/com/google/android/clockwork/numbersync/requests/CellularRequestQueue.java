/*
 * Keeps a Volley request queue whose connections go over a cellular network with internet
 * capability, active only while at least one caller holds a reference. The first reference() asks
 * ConnectivityManager for such a network and arms a 30-second timeout on mHandler. When the
 * network arrives, a queue is built and waiting ReadyCallbacks get onReady. If the timeout fires
 * first, they get onFailure. unreference() down to zero unregisters the request and tears the
 * queue down, so add() belongs between onReady and the matching unreference.
 */
package com.google.android.clockwork.numbersync.requests;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.clockwork.numbersync.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class CellularRequestQueue {

    /**
     * If no cellular network is available within this time, waiting callbacks get onFailure.
     */
    private static final long CONNECT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    private final ConnectivityManager mConnectivityManager;
    private final Context mContext;

    private RequestQueue mQueue;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Guards mReferences and the swap of mPendingReadyCallbacks.
     */
    private Object mLock = new Object();

    /**
     * Number of reference() calls not yet matched by unreference().
     */
    private int mReferences;

    public interface ReadyCallback {
        void onReady();
        void onFailure();
    }

    /**
     * Callbacks waiting for the first network. notifyCallbacks replaces the whole list.
     */
    private LinkedList<ReadyCallback> mPendingReadyCallbacks;
    /**
     * The default Handler constructor binds to the Looper of the thread that builds this object,
     * so timeout handling runs there. Message what 0 is the connect timeout posted by start().
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // On timeout, the network request is withdrawn so a late network cannot build a
                // queue, and every waiting callback fails. mReferences is left unchanged, so
                // callers still call unreference(), and the next reference() requests anew.
                if (mNetworkCallback != null) {
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }
                notifyCallbacks(false);
            }
        }
    };

    public CellularRequestQueue(Context context) {
        mContext = context;
        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
        mPendingReadyCallbacks = new LinkedList<>();
    }

    public void reference(ReadyCallback callback) {
        boolean notifyImmediately;

        synchronized (mLock) {
            // A network request withdrawn by the connect timeout counts as off, so the next
            // caller asks for a network again instead of being told a queue is ready.
            boolean alreadyTurnedOn = mReferences > 0 && mNetworkCallback != null;
            mReferences++;

            if (!alreadyTurnedOn) {
                start();
            }

            // A caller is notified at once only if the network was already requested and nothing
            // is still waiting. A second caller arriving while the first still waits for
            // onAvailable is queued instead.
            notifyImmediately = alreadyTurnedOn && mPendingReadyCallbacks.size() == 0;
            if (notifyImmediately) {
                // trivial case: we are already ready, just call the callback
            } else {
                // Because of addFirst, queued callbacks are later notified newest first.
                mPendingReadyCallbacks.addFirst(callback);
            }
        }

        // Called outside the lock, so the callback can call back into this class.
        if (notifyImmediately) {
            callback.onReady();
        }
    }

    public void unreference() {
        synchronized (mLock) {
            mReferences--;

            // Stopping happens only when the count reaches exactly zero, so every reference()
            // needs exactly one unreference().
            if (mReferences == 0) {
                stop();
            }
        }
    }

    public <T> Request<T> add(Request<T> request) {
        // mQueue is null until onAvailable builds it and again after stop(), so this must run only
        // after onReady.
        return mQueue.add(request);
    }

    private void start() {
        // Cancels any earlier timeout, and stop() clears a leftover callback or queue before a new
        // request is registered.
        mHandler.removeMessages(0);
        stop();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            // Belongs to this callback instance. Non-null means its queue has already been
            // created.
            private NetworkHurlStack mStack;

            @Override
            public void onAvailable(Network network) {
                LogUtil.d("TwinningApi", "connected to cell network");
                // A network arrived, so the pending timeout must not fail the callbacks.
                mHandler.removeMessages(0);

                // check if we already have a connection that may need to be updated
                if (mStack != null) {
                    LogUtil.d("TwinningApi", "already connected, just updating");
                    // A later onAvailable only points future connections at the new Network. The
                    // queue and cache stay, and no callbacks run again.
                    mStack.updateNetwork(network);
                    return;
                }

                mStack = new NetworkHurlStack(network);
                // 1024 * 1024 bytes gives a 1 MiB Volley disk cache in the app's cache directory.
                mQueue = new RequestQueue(new DiskBasedCache(mContext.getCacheDir(), 1024 * 1024),
                        new BasicNetwork(mStack));
                mQueue.start();
                notifyCallbacks(true);
            }
        };
        LogUtil.d("TwinningApi", "connecting to cell network");
        mConnectivityManager.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), mNetworkCallback);
        mHandler.sendEmptyMessageDelayed(0, CONNECT_TIMEOUT_MS);
    }

    private void notifyCallbacks(boolean success) {
        LinkedList<ReadyCallback> callbacks;
        synchronized (mLock) {
            // The list is swapped under the lock and iterated outside it, so callbacks added
            // during notification land in the fresh list.
            callbacks = mPendingReadyCallbacks;
            mPendingReadyCallbacks = new LinkedList<>();
        }

        for (int i = 0; i < callbacks.size(); ++i) {
            if (success) {
                callbacks.get(i).onReady();
            } else {
                callbacks.get(i).onFailure();
            }
        }
    }

    private void stop() {
        LogUtil.d("TwinningApi", "unregistering for cell network");
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        if (mQueue != null) {
            // Stops the queue's dispatchers. A new queue is built only on the next start().
            mQueue.stop();
            mQueue = null;
        }
    }

    private static class NetworkHurlStack extends HurlStack {
        private Network mNetwork;

        public NetworkHurlStack(Network network) {
            mNetwork = network;
        }

        public void updateNetwork(Network network) {
            mNetwork = network;
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            // Network.openConnection binds the connection to that network rather than the default
            // route. The wrapper then pins timeouts and disables redirects.
            return new HttpUrlConnectionWrapper((HttpURLConnection) mNetwork.openConnection(url));
        }
    }
}
