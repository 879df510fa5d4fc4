/*
 * Adds request bodies to the network command. onPrepareConnection gathers POST params from the
 * params object and the command itself; when there are any, it writes them as a UTF-8 form of
 * fixed length. Subclasses can stream their own body with the InputStream version of writeBody and
 * follow it through onBodyProgress. A checked IO failure in the form write leaves through rethrow
 * without being declared.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;

/**
 * Base of the commands of the mail service's HTTP API. Adds the form body: the POST params of the
 * params object and of the command are sent url-encoded.
 */
@CommandConfig(getProviderClass = MailApiInterfaceProvider.class, getApiName = MailApiInterfaceProvider.API_NAME)
public abstract class ServerCommandBase<P, V> extends NetworkCommand<P, V> {

    /**
     * Its charset matches the UTF-8 that buildForm encodes with.
     */
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    /**
     * 8 KiB: the size of each read and, in chunked mode, of each chunk.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    public ServerCommandBase(Context context, P params) {
        super(context, params);
    }

    public ServerCommandBase(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * A command run for one account reports NO_AUTH for the login of its params.
     */
    @Override
    public AuthErrorInfo getNoAuthInfo() {
        // Only params that carry a login can name the account; other params fall back to the base
        // class's info.
        if (getParams() instanceof ServerCommandEmailParams) {
            return new AuthErrorInfo(((ServerCommandEmailParams) getParams()).getLogin(), getAuthInfo(), null);
        }
        return super.getNoAuthInfo();
    }

    protected List<NameValuePair> getPostParams() {
        // Params from the params object come first, then the command's own; the list returned
        // first has to accept addAll.
        List<NameValuePair> params = HttpMethod.parsePostParams(getParams());
        params.addAll(HttpMethod.parsePostParams(this));
        return params;
    }

    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        List<NameValuePair> postParams = getPostParams();
        // Without POST params no body is written, and the request method stays as the base class
        // set it.
        if (!postParams.isEmpty()) {
            try {
                writeBody(connection, buildForm(postParams));
            } catch (IOException e) {
                // an IO failure goes to the retry loop of onExecute like any other
                ServerCommandBase.<RuntimeException>rethrow(e);
            }
        }
    }

    protected void writeBody(HttpURLConnection connection, byte[] body) throws IOException {
        // Output, method and content type all have to be set before getOutputStream opens the
        // connection.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", FORM_CONTENT_TYPE);
        // Fixed-length streaming sends exactly body.length bytes without buffering the whole body
        // again.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Sends in as the POST body (of that length, or chunked where length < 0) until it ends or the
     * command is cancelled, telling onBodyProgress the bytes sent so far; closes in.
     */
    protected void writeBody(HttpURLConnection connection, String contentType, long length, InputStream in) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        // A negative length means an unknown size, so the body goes out in chunks; otherwise the
        // declared length has to equal what the stream yields.
        if (length < 0) {
            connection.setChunkedStreamingMode(BUFFER_SIZE);
        } else {
            connection.setFixedLengthStreamingMode((int) length);
        }
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int read;
            // The cancel check runs before each read, so a cancelled command stops within one
            // buffer.
            while (!isCancelled() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                // Cumulative count; for example, a 20000-byte body reports 8192, 16384 and then
                // 20000. A negative length is passed on unchanged.
                onBodyProgress(sent, length);
            }
            out.flush();
        } finally {
            // in is closed even when writing fails, so the caller hands over ownership of the
            // stream.
            in.close();
            out.close();
        }
    }

    /**
     * Empty hook, called by the thread running writeBody after each chunk is written.
     */
    protected void onBodyProgress(long sent, long length) {
    }

    static byte[] buildForm(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder turns spaces into + and this code turns null values into empty strings;
            // for example, pairs (q, "a b") and (x, null) give q=a+b&x=.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        // URL-encoded text is pure ASCII, so each character becomes one byte and the array length
        // is the Content-Length.
        return form.toString().getBytes("UTF-8");
    }

    @SuppressWarnings("unchecked")
    protected static <E extends Throwable> void rethrow(Throwable e) throws E {
        // The cast to E is unchecked and erased, so any Throwable leaves here without having to be
        // declared by the caller.
        throw (E) e;
    }
}
