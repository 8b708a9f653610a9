/*
 * Performs HTTP requests for Lua on OkHttp and reports their outcome to a Lua listener as event
 * tables. request reads the URL, method, listener and an optional options table, then tags the
 * call with a fresh UUID. It enqueues the call asynchronously and returns that UUID at once;
 * cancel uses the UUID to find the call in the shared client's dispatcher. Completion, failure and
 * optional download progress are passed to TPNEnvironment.dispatchTask, whose task calls the
 * listener with the runtime's Lua state. Stopping the activity cancels every pending request.
 */
package plugin.tpnnetworking;

import android.content.Intent;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class LuaLoader implements JavaFunction, TPNActivityListener {
    /**
     * Built once with the redirect interceptor. Per-request progress clients are derived from it
     * with newBuilder, which in OkHttp shares the dispatcher, so cancel and onStop reach those
     * calls too.
     */
    private OkHttpClient sharedClient;

    /**
     * Called after each body read with the running byte total, the declared length (-1 when
     * unknown) and whether end of stream was reached.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        /**
         * Created on the first source() call and reused after that, so one counting source spans
         * every read of the body.
         */
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }

            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // An end-of-stream result of -1 adds nothing. Reads of 8192 and 1808 bytes
                    // followed by -1 report 8192, 10000 and 10000, the last with done set.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Runs on the reading thread for every read, so one download can produce many
                    // progress events.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    public LuaLoader(){
        // Registers for lifecycle callbacks so that onStop can cancel outstanding calls.
        TPNEnvironment.registerActivityListeners(this);
        sharedClient = new OkHttpClient.Builder()
                .addInterceptor(new RedirectInterceptor())
                .build();
    }

    @Override
    public int invoke(LuaState L){
        // Registers request and cancel under the module name given as argument 1. Each delegates
        // to the private method of the same name.
        L.register(L.checkString(1), new NamedJavaFunction[]{
                new JF("request", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return request(L);
                    }
                }), new JF("cancel", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return cancel(L);
            }
        })
        });

        return 1;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
        // Cancels every queued and running call on the shared dispatcher. A cancelled call fails
        // in OkHttp, so each unfinished request still ends with an error event.
        if(sharedClient != null)
            sharedClient.dispatcher().cancelAll();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Lua arguments are 1 the URL, 2 the method, 3 the listener and 4 an optional options table.
     * The result is the request UUID, pushed as a Java object that cancel accepts.
     */
    private int request(LuaState L) {
        OkHttpClient client = sharedClient;
        // Tags the request and is sent back in every event, so Lua can match events to requests.
        final UUID requestUUID = UUID.randomUUID();
        final String url = L.checkString(1);
        final String method = L.checkString(2);
        final LuaValueProxy listener = L.getProxy(3);
        Map<String, String> headers = new HashMap<>();
        RequestBody body = null;
        String filename = null;

        if(L.isTable(4)) {
            ProgressListener progressListener;

            // Each getField pushes a value that the matching pop removes, keeping the Lua stack
            // balanced for the next lookup.
            L.getField(4, "headers");
            if(!L.isNil(-1))
                headers = LuaTools.checkStringKeysMap(L, -1, String.class);
            L.pop(1);

            // A GET never sends a body, even when the options give one.
            if(!method.equals("GET")) {
                L.getField(4, "body");
                if(!L.isNil(-1))
                    body = RequestBody.create(MediaType.parse(""), L.checkString(-1));
                L.pop(1);
            }

            // Only the value download enables progress; any other string is accepted and ignored.
            L.getField(4, "progress");
            if(!L.isNil(-1)) {
                if (L.checkString(-1).equals("download")) {
                    progressListener = new ProgressListener() {
                        @Override
                        public void update(long bytesRead, long contentLength, boolean done) {
                            dispatchProgressCallback(listener, requestUUID, contentLength, bytesRead);
                        }
                    };
                    // The derived client gives only this call the interceptor. It wraps the
                    // network response body, so the reads made later in onResponse go through the
                    // counting wrapper.
                    client = sharedClient.newBuilder().addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        }
                    }).build();
                }
            }
            L.pop(1);

            // A response table must hold a filename string, or checkString raises a Lua error. The
            // body is then saved to that path instead of being returned.
            L.getField(4, "response");
            if(!L.isNil(-1)){
                L.getField(-1, "filename");
                filename = L.checkString(-1);
                L.pop(1);
            }
            L.pop(1);
        }

        // POST, PUT and the like must carry a body, so without one an empty body is sent.
        if(body == null && HttpMethod.requiresRequestBody(method))
            body = RequestBody.create(null, new byte[0]);

        // cancel matches calls by this UUID tag.
        final Request request = new Request.Builder()
                .url(url)
                .method(method, body)
                .headers(Headers.of(headers))
                .tag(requestUUID)
                .build();

        final String finalFilename = filename;
        // Returns without waiting; the callback runs later on an OkHttp thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reports status -1, no headers, and the exception text as the
                // response bytes.
                dispatchEndedCallback(listener, true, requestUUID, -1, url, null, e.toString().getBytes());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    byte[] responseBytes = null;
                    if(finalFilename != null){
                        // Only a successful response is saved to the file. An error status keeps
                        // the body in memory so the listener can see it.
                        if(response.isSuccessful()){
                            InputStream input = response.body().byteStream();
                            OutputStream output = null;

                            byte[] buffer = new byte[8192];
                            int downloaded;

                            try {
                                output = new FileOutputStream(finalFilename);
                                // read returns -1 at end of stream, which ends the loop. Each
                                // write copies at most 8192 bytes.
                                while((downloaded = input.read(buffer)) >= 0)
                                    output.write(buffer, 0, downloaded);
                            } catch(IOException e) {
                                // drop the partially written file
                                if(output != null)
                                    output.close();
                                // Deletes the partial file and rethrows, so the outer catch
                                // reports the failure as an error event.
                                new File(finalFilename).delete();
                                throw e;
                            } finally {
                                input.close();
                            }
                            output.close();
                        }else{
                            responseBytes = response.body().bytes();
                        }
                    }else {
                        responseBytes = response.body().bytes();
                    }
                    // When the body went to a file, responseBytes stays null and the listener gets
                    // a nil response.
                    dispatchEndedCallback(listener, false, requestUUID, response.code(), url, response.headers(), responseBytes);
                } catch (IOException e) {
                    dispatchEndedCallback(listener, true, requestUUID, -1, url, null, e.toString().getBytes());
                }
            }
        });

        L.pushJavaObject(requestUUID);
        return 1;
    }

    /**
     * Searches both the waiting calls and the executing ones. An id that matches nothing is
     * ignored.
     */
    private int cancel(LuaState L){
        UUID requestId = L.checkJavaObject(1, UUID.class);

        for(Call call : sharedClient.dispatcher().queuedCalls()) {
            if (requestId.equals(call.request().tag()))
                call.cancel();
        }

        for(Call call : sharedClient.dispatcher().runningCalls()) {
            if (requestId.equals(call.request().tag()))
                call.cancel();
        }

        return 0;
    }

    /**
     * isError is true only for failures, so an HTTP error status such as 404 arrives with isError
     * false and its code in status.
     */
    private void dispatchEndedCallback(final LuaValueProxy listener, final boolean isError, final UUID requestId, final int statusCode, final String url, final Headers headers, final byte[] response) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState L = runtime.getLuaState();

                L.pushJavaObject(listener);
                L.newTable();

                L.pushBoolean(isError);
                L.setField(-2, "isError");

                L.pushString("networkRequest");
                L.setField(-2, "name");

                L.pushString("ended");
                L.setField(-2, "phase");

                L.pushJavaObject(requestId);
                L.setField(-2, "requestId");

                L.pushInteger(statusCode);
                L.setField(-2, "status");

                L.pushString(url);
                L.setField(-2, "url");

                L.newTable();
                if(headers != null) {
                    for (int i = 0; i < headers.size(); i++) {
                        L.pushString(headers.value(i));
                        // Header names are lowercased. When a name repeats, the later value
                        // overwrites the earlier one.
                        L.setField(-2, headers.name(i).toLowerCase());
                    }
                }
                L.setField(-2, "responseHeaders");

                L.pushString("text");
                L.setField(-2, "responseType");

                if(response == null) {
                    L.pushNil();
                }else {
                    L.pushBytes(response);
                }
                L.setField(-2, "response");

                // Calls the listener with the event table as its only argument and discards any
                // results.
                L.call(1, 0);
            }
        });
    }

    private void dispatchProgressCallback(final LuaValueProxy listener, final UUID requestId, final double bytesEstimated, final double bytesTransferred) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState L = runtime.getLuaState();

                L.pushJavaObject(listener);
                L.newTable();

                L.pushString("networkRequest");
                L.setField(-2, "name");

                L.pushString("progress");
                L.setField(-2, "phase");

                L.pushJavaObject(requestId);
                L.setField(-2, "requestId");

                // The declared length, or -1 when the server gave none, widened from long to
                // double.
                L.pushNumber(bytesEstimated);
                L.setField(-2, "bytesEstimated");

                L.pushNumber(bytesTransferred);
                L.setField(-2, "bytesTransferred");

                L.call(1, 0);
            }
        });
    }
}
