/*
 * Sends a form-encoded POST to a fixed URL and passes the body, or the error, to a replaceable
 * ResponseHandler whose methods do nothing by default. setContext must be called before the first
 * request, because each request builds its own queue from that context.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts one call (controller c, action a, form params) to the game server with Volley and hands the
 * answer, or the error, to the response handler on the main thread.
 */
public class ApiClient {

    private static Context context;
    private final String url;
    private ResponseHandler responseHandler = new ResponseHandler();

    public ApiClient(String url) {
        this.url = url;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public void setResponseHandler(ResponseHandler handler) {
        responseHandler = handler;
    }

    public void request(String controller, String action, final HashMap<String, String> params) {
        // Each request gets a new queue, which both listeners stop once the single request
        // finishes, so no queue outlives its call.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, response -> {
            queue.stop();
            responseHandler.onPingResponse(response);
        }, error -> {
            queue.stop();
            Log.w("wordsearch", "api " + controller + "/" + action + " failed: " + error);
            responseHandler.onPingError(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Caching is off, so every call reaches the server rather than a stored response.
        request.setShouldCache(false);
        queue.add(request);
    }

    public static class ResponseHandler {
        void onPingResponse(String response) {
        }

        void onPingError(VolleyError error) {
        }
    }
}
