package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp follows redirects itself, except a 307 or 308 for a method with a body: this follows
 * those with the same method and body, up to OkHttp's own limit of 20.
 */
class RedirectInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Counts only the follow-ups made here, and stops at the first response that is neither
        // 307 nor 308.
        for (int followUps = 0; followUps < 20 && (response.code() == 307 || response.code() == 308); followUps++) {
            String location = response.header("Location");
            // A relative Location resolves against the current URL. An unparseable Location yields
            // null, and that redirect response is returned as is.
            HttpUrl url = location == null ? null : request.url().resolve(location);
            if (url == null)
                break;
            // The previous response must be closed before the chain can proceed again.
            response.close();
            // newBuilder keeps the method, headers and body; only the URL changes.
            request = request.newBuilder().url(url).build();
            response = chain.proceed(request);
        }
        return response;
    }
}
