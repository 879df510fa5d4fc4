/*
 * Sends one HTTP request to a server API per attempt, retries on I/O failure, and turns the
 * outcome into a CommandStatus. onExecute calls executeRequest up to getMaxAttemptCount times.
 * Each attempt creates a session setter, resolves the host provider, builds a signed URL in
 * onCreateUrl, prepares headers and timeouts, and reads the body only for HTTP 200.
 * processResponse passes the HttpResponse and a ResponseDelegate to a ResponseProcessor from the
 * API factory; a subclass turns a good body into T in onPostExecuteRequest. The URL, connection
 * and session setter are instance fields that each attempt overwrites, and run details go to the
 * logger map through addLoggerParam.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseCommand;
import unnamed.CommandConfig;
import unnamed.AvatarUrlConfig;
import unnamed.AuthErrorInfo;
import unnamed.BaseResponseProcessor;
import unnamed.HostProvider;
import unnamed.HostProviderAnnotation;
import unnamed.ResponseProcessor;
import unnamed.UrlConnectionOpener;
import unnamed.UrlPath;
import unnamed.UrlToSign;

/**
 * Class that helps to make common server operations - requests to some server.
 * <p/> It uses {@link ru.pelraro.mailbox.cmd.ExecutionPool} to run all requests in the network thread pool.
 */
@ExecutionPool(pool = "NETWORK")
@LogConfig(logLevel = Level.D, logTag = "NetworkCommand")
public abstract class NetworkCommand<P, T> extends BaseCommand<P, CommandStatus<?>> {

    /**
     * Immutable-looking holder for one response: status code, optional exception and raw body. The
     * body is copied on the way in and on every getData call, so callers cannot change the stored
     * bytes.
     */
    public static final class HttpResponse {
        /**
         * Either a real HTTP code or STATUS_CODE_ERROR (-2), which executeRequest uses when the
         * URL could not be parsed.
         */
        private int statusCode;

        private Exception exception;

        private byte[] data;

        private String text;

        public HttpResponse(int statusCode, byte[] data, Exception exception) {
            this.statusCode = statusCode;
            this.exception = exception;
            this.data = data != null ? Arrays.copyOf(data, data.length) : null;
        }

        /**
         * @return http status-code for a response
         */
        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getData() {
            return data != null ? Arrays.copyOf(data, data.length) : null;
        }

        @Deprecated
        public void decode() {
            decodeBody();
        }

        /**
         * Decodes the body as UTF-8 at most once; a null body gives an empty string. Once text is
         * set, the bytes are replaced by an empty array, so getData returns a zero-length array
         * after getText has been called.
         */
        private void decodeBody() {
            if (data == null) {
                text = "";
                return;
            }
            if (text == null) {
                try {
                    text = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                data = new byte[0]; // освобождаем данные (бинарные), чтобы они не держались в памяти
            }
        }

        /**
         * Lazy: the first call decodes and caches, and later calls return the cached string.
         */
        public String getText() {
            if (text == null) {
                decodeBody();
            }
            return text;
        }
    }

    /**
     * Thrown by onPostExecuteRequest when a body cannot be turned into a result; onResponseOk
     * wraps it in CommandStatus.ERROR instead of letting it escape.
     */
    public static class PostExecuteException extends Exception {

        private static final long serialVersionUID = -534233124L;

        public PostExecuteException() {
        }

        public PostExecuteException(final String detailMessage, final Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PostExecuteException(final String detailMessage) {
            super(detailMessage);
        }

        public PostExecuteException(final Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * Non-static inner class, so each delegate can reach its enclosing command's logger, result
     * builder and auth info. Each callback maps one kind of server outcome to a CommandStatus;
     * subclasses must supply getResponseStatusImpl and onFolderAccessDenied.
     */
    public abstract class ResponseDelegate {

        /**
         * Final, so the status found by the subclass is always logged under the key "status"
         * before it is returned.
         */
        public final String getResponseStatus(String url) {
            String status = getResponseStatusImpl(url);
            addLoggerParam("status", status);
            return status;
        }

        public abstract String getResponseStatusImpl(String url);

        public boolean isStringResponse() {
            return NetworkCommand.this.isStringResponse();
        }

        /**
         * Uses getErrorResponse, so the pseudo-code -1 becomes ERROR_RETRY_LIMIT_EXCEEDED and any
         * other code becomes ERROR carrying that code.
         */
        public CommandStatus<?> onError(HttpResponse response) {
            LOG.d("response status code: " + response.statusCode);
            return getErrorResponse(response.statusCode);
        }

        /**
         * Ignores the response text. The default getNoAuthInfo throws
         * UnsupportedOperationException, so commands that can reach this path must override it.
         */
        public CommandStatus<?> onUnauthorized(String responseText) {
            return new CommandStatus.NO_AUTH<>(getNoAuthInfo());
        }

        public abstract CommandStatus<?> onFolderAccessDenied();

        /**
         * A null result is treated as a programming error: the IllegalStateException propagates
         * instead of becoming a status. Only PostExecuteException is turned into ERROR.
         */
        public CommandStatus<?> onResponseOk(HttpResponse response) {
            try {
                T result = onPostExecuteRequest(response);
                if (result == null) {
                    throw new IllegalStateException("result must not be null!");
                }
                return new CommandStatus.OK<>(result);
            } catch (PostExecuteException e) {
                return new CommandStatus.ERROR<>(e);
            }
        }

        public CommandStatus<?> onNotModified() {
            return new CommandStatus.NOT_MODIFIED<>();
        }

        public CommandStatus<?> onBadRequest(JSONObject response) {
            return new CommandStatus.ERROR_WITH_STATUS_CODE(BaseResponseProcessor.STATUS_BAD_REQUEST);
        }

    }

    /**
     * A UrlPath segment written as "{name}" is replaced by the URL path param called name; for
     * example "{id}" with id=42 becomes "42".
     */
    public static final String URL_PATH_PARAM_PREFIX = "{";

    public static final String URL_PATH_PARAM_SUFFIX = "}";

    /**
     * Used to mask tokens that start with "0x" or "@" in logged exception messages.
     */
    public static final String REGULAR_EXPRESSION = "0x[0-9a-zA-Z]*|@[0-9a-zA-Z]*";

    private static final Log LOG = Log.getLog(NetworkCommand.class);

    /**
     * Default for getMaxAttemptCount; subclasses may override that method to change it.
     */
    private static final int MAX_ATTEMPT_COUNT = 3;

    /**
     * Timeouts are in milliseconds (20 s to connect, 30 s to read) and are applied in
     * onPrepareConnection.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000;

    private static final int PARAM_READ_TIMEOUT = 30 * 1000;

    /**
     * Pseudo status codes that are not HTTP codes; getErrorResponse treats -1 as a timeout.
     */
    private static final int STATUS_CODE_TIMEOUT = -1;

    private static final int STATUS_CODE_ERROR = -2;

    /**
     * param for accepting header with user-agent for server
     */
    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";

    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile(NetworkCommand.REGULAR_EXPRESSION);

    private final Context mContext;

    /**
     * Recreated by executeRequest on every attempt; onSetupSessionInUrl and setUpSession use it,
     * so they only work after executeRequest has set it.
     */
    private CommandConfig.SessionSetter mSessionSetter;

    private String mUrl;

    /**
     * The annotation declares a required User-Agent header whose value comes from getUserAgent;
     * addHeaders passes this command to HttpMethod.parseHeadersAdd to collect it. The field may be
     * null until getHostProvider resolves it.
     */
    @Param(method = HttpMethod.HEADER_ADD, name = PARAM_HEADER_USER_AGENT, required = true, useGetter = true, getterName = "getUserAgent")
    private HostProvider mHostProvider;

    /**
     * Holds the latest attempt's connection. It is disconnected at the end of executeRequest, but
     * the reference stays and getConnection returns it.
     */
    private HttpURLConnection mConnection;

    private String mAuthToken;

    public NetworkCommand(Context context, P params) {
        this(context, params, null);
    }

    /**
     * A null hostProvider is allowed; getHostProvider resolves it lazily on the first request.
     */
    public NetworkCommand(Context context, P params, final HostProvider hostProvider) {
        super(params);
        mHostProvider = hostProvider;
        mContext = context;
    }

    /**
     * Returns a provider built from the concrete class's HostProviderAnnotation, or null when the
     * class has none.
     */
    @Nullable
    private HostProvider getHostProviderFromMeta() {
        HostProviderAnnotation msa = getClass().getAnnotation(HostProviderAnnotation.class);

        if (msa != null) {
            return createHostProvider(msa);
        }
        return null;
    }


    /**
     * Builds an AvatarUrlConfig from the annotation's host name, path prefix and API version; a
     * null annotation is rejected with IllegalArgumentException.
     */
    public HostProvider createHostProvider(HostProviderAnnotation msa) {
        if (msa == null) {
            throw new IllegalArgumentException(
                    "Cmd " + getClass().getCanonicalName() + ", HostProviderAnnotation undefined, please, add HostProviderAnnotation for your cmd");
        }

        return new AvatarUrlConfig(getContext(),
                msa.getHostName(), msa.getPathPrefix(), msa.getApiVersion());
    }

    /**
     * Resolution order: the constructor value, then the class annotation, then the API factory's
     * default for this context. The result is cached in the field, so later calls return the same
     * provider.
     */
    @NotNull
    protected HostProvider getHostProvider() {
        if (mHostProvider == null) {
            mHostProvider = getHostProviderFromMeta();
            if (mHostProvider == null) {
                mHostProvider = getApiInterface().getApiFactory().createHostProvider(mContext);
            }
        }
        return mHostProvider;
    }

    /**
     * Only an IOException causes another attempt; any status or auth exception ends the loop at
     * once. With the default of 3 attempts: fail, fail, succeed gives attemptCount "3" and the
     * processed status. Three failures give ERROR_RETRY_LIMIT_EXCEEDED carrying the first
     * IOException. A cancel after a failure also ends the loop early with that status.
     */
    @Override
    public CommandStatus<?> onExecute() {
        CommandStatus<?> result;
        int tryCount = 0;
        IOException ioe = null;

        do {
            tryCount++;
            try {
                HttpResponse response = executeRequest();
                // Cancellation is checked after the request, so a response that arrives late is
                // discarded and CANCELLED is returned.
                if (!isCancelled()) {
                    result = processResponse(response);
                    if (result == null) {
                        throw new IllegalStateException("processResponse() must return CommandStatus<?> NOT NULL!");
                    }
                    saveTryCountForLogger(tryCount);
                } else {
                    LOG.w("onExecute() CommandStatus.CANCELLED()");
                    saveTryCountForLogger(tryCount);
                    result = new CommandStatus.CANCELLED<>();
                }
                return result;
            } catch (IOException e) {
                LOG.w("IOException while requesting server: " + tryCount + " attempt", e);
                // the first failure is the one reported
                if (ioe == null) {
                    ioe = e;
                }

            } catch (BadSignTokenException e) {
                LOG.w("Invalid security token", e);
                saveTryCountForLogger(tryCount);
                return new CommandStatus.NO_AUTH<>(getNoAuthInfo());

            } catch (BadSessionException e) {
                LOG.w("No session specified in the context of request", e);
                saveTryCountForLogger(tryCount);
                return new CommandStatus.BAD_SESSION<>(e.getNoAuthInfo());
            }
        } while (!isCancelled() && tryCount < getMaxAttemptCount());
        // Every other path returns from inside the loop, so this point is only reached after an
        // IOException and ioe is non-null.
        LOG.e("Error while sending request to the server", ioe);
        saveTryCountForLogger(tryCount);
        saveExceptionForLogger(ioe);
        result = new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<>(ioe);
        return result;
    }

    @Override
    public synchronized void setResult(final CommandStatus<?> result) {
        super.setResult(result);
        if (result != null) {
            addLoggerParam("result", result.getClass().getSimpleName());
        }
    }

    private void saveTryCountForLogger(int tryCount) {
        addLoggerParam("attemptCount", String.valueOf(tryCount));
    }

    /**
     * Whitespace runs become "_", identifier-like tokens are masked, and the text is cut to 30
     * characters. For example, "Failed to connect to 0x1F2a port 443" becomes
     * "Failed_to_connect_to_[identifier]_port_443", which is logged as
     * "Failed_to_connect_to_[identifi".
     */
    private void saveExceptionForLogger(Exception e) {
        addLoggerParam("exceptionType", e.getClass().getName());
        String message = e.getMessage();
        if (message != null) {
            String cleared = message.trim().replaceAll("\\s+", "_");
            Matcher m = IDENTIFIER_PATTERN.matcher(cleared);
            cleared = m.replaceAll("[identifier]");
            addLoggerParam("exceptionMessage", cleared.length() > 30 ? cleared.substring(0, 30) : cleared);
        }
    }

    public boolean statusOK() {
        return statusOK(getResult());
    }

    protected int getMaxAttemptCount() {
        return MAX_ATTEMPT_COUNT;
    }

    /**
     * Reads the field directly, so it needs mHostProvider to be set, either by the constructor or
     * by getHostProvider, which executeRequest calls before headers are built.
     */
    public String getUserAgent() {
        return mHostProvider.getUserAgent();
    }

    /**
     * instanceof is false for null, so a command with no result yet is not OK.
     */
    public static boolean statusOK(Object result) {
        return result instanceof CommandStatus.OK;
    }

    public static boolean statusRedirect(Object result) {
        return result instanceof CommandStatus.REDIRECT;
    }

    /**
     * Get data for OK status result of executed request
     *
     * @return data for OK status
     * @throws java.lang.IllegalStateException if this command has no OK status
     */
    public T getOkData() {
        if (!statusOK()) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }

        @SuppressWarnings("unchecked")
        CommandStatus.OK<T> ok = (CommandStatus.OK<T>) getResult();
        return ok.getData();
    }

    /**
     * Checks the given status, not this command's result. The cast is unchecked, so an OK holding
     * another type only fails when the caller uses the value.
     */
    @SuppressWarnings({"unchecked", "UnusedDeclaration", "RedundantCast"})
    public T getOkData(CommandStatus<?> result) {
        if (!statusOK(result)) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }
        CommandStatus.OK<T> ok = (CommandStatus.OK<T>) result;
        return ok.getData();
    }

    /**
     * Hook for subclasses; returning null makes processResponse ask the API factory for its
     * default delegate.
     */
    protected ResponseDelegate getCustomDelegate() {
        return null;
    }

    /**
     * Must return non-null; onResponseOk turns a null into an IllegalStateException.
     */
    @NonNull
    @NotNull
    protected abstract T onPostExecuteRequest(HttpResponse response) throws PostExecuteException;

    protected ResponseProcessor getResponseProcessor(HttpResponse response, final CommandConfig.ApiFactory factory,
                                                  final ResponseDelegate delegate) {
        return factory.createResponseProcessor(response, delegate);
    }

    /**
     * Picks the delegate (custom first, otherwise the factory default) and lets the factory's
     * processor produce the final status for this response.
     */
    public CommandStatus<?> processResponse(HttpResponse response) {
        final CommandConfig.ApiFactory factory = getApiInterface().getApiFactory();
        ResponseDelegate customDelegate = getCustomDelegate();
        return getResponseProcessor(response, factory, (customDelegate != null ? customDelegate : factory.createResponseDelegate(this))).process();
    }

    /**
     * Creates a new provider through its no-arg constructor on every call, using the CommandConfig
     * annotation on the concrete class. An instantiation failure is logged and ends in
     * IllegalArgumentException.
     */
    public CommandConfig.ApiInterface getApiInterface() {
        Class<? extends CommandConfig.ApiInterfaceProvider> cls = getAuthInfo().getProviderClass();
        try {
            CommandConfig.ApiInterfaceProvider p = cls.newInstance();
            return p.createApiInterface(getAuthInfo().getApiName());
        } catch (InstantiationException e) {
            LOG.e("InstantiationException", e);
        } catch (IllegalAccessException e) {
            LOG.e("IllegalAccessException", e);
        }

        throw new IllegalArgumentException("unknow api:" + getAuthInfo().getApiName());
    }

    protected CommandStatus<?> getErrorResponse(int statusCode) {
        CommandStatus<?> status;
        if (statusCode == STATUS_CODE_TIMEOUT) {
            status = new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<>();
        } else {
            status = new CommandStatus.ERROR<>(statusCode);
        }
        return status;
    }

    /**
     * Performs the HTTP request to the server API
     */
    protected HttpResponse executeRequest() throws IOException, BadSessionException {
        HttpResponse response = null;
        InputStream is = null;
        try {
            mSessionSetter = getApiInterface().getApiFactory().createSessionSetter(this);
            mHostProvider = getHostProvider();
            mUrl = onCreateUrl();
            // The logged URL has its Password parameter masked by trimPassword.
            LOG.d(this + " url: " + trimPassword(mUrl));

            mConnection = openConnection(new URL(mUrl));
            onPrepareConnection(mConnection);
            mConnection.connect();
            LOG.d(this + " connected");
            int responseCode = mConnection.getResponseCode();
            addLoggerParam("httpStatusCode", String.valueOf(responseCode));
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = getInputStream();
                byte[] data = getResponseData(is);
                response = new HttpResponse(responseCode, data, null);
            } else {
                response = new HttpResponse(responseCode, new byte[0], null);
            }
        } catch (MalformedURLException e) {
            LOG.e("Url encoding error", e);
            response = new HttpResponse(STATUS_CODE_ERROR, new byte[0], e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.e("Exception while closing input stream", e);
                }
            }

            if (mConnection != null) {
                LOG.d(this + " disconnected");
                mConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * The context, or else its application context, may supply its own connection factory;
     * otherwise the platform default is used. The cast assumes an http or https URL.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        if (mContext instanceof UrlConnectionOpener) {
            return ((UrlConnectionOpener) mContext).openConnection(url);
        } else if (mContext.getApplicationContext() instanceof UrlConnectionOpener) {
            return ((UrlConnectionOpener) mContext.getApplicationContext()).openConnection(url);
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * For example, "a?Login=x&Password=abc&b=1" becomes "a?Login=x&Password=***&b=1"; the value
     * stops at the next "&".
     */
    private String trimPassword(String url) {
        return url.replaceAll("Password=[^&]+", "Password=***");
    }

    public boolean isStringResponse() {
        return true;
    }

    public boolean needPlatformParams() {
        return true;
    }

    /**
     * Builds the URL in this order: host base, annotated path segments, GET params, the subclass's
     * onPrepareUrl, then session and platform params when needed. Signing comes last, so the
     * signature sees a snapshot with every other parameter already present.
     */
    public final String onCreateUrl() throws BadSessionException {
        Uri.Builder builder = onPrepareUrl(appendGetParameters(appendUrlPath(mHostProvider.getUrlBuilder()))).buildUpon();
        if (needPlatformParams()) {
            onSetupSessionInUrl(builder);
            mHostProvider.getPlatformSpecificParams(builder);
        }
        mHostProvider.sign(builder, new UrlToSign(builder.build()));
        return builder.build().toString();
    }

    /**
     * Segments that resolve to empty are skipped. For example, segments {"messages","{id}"} with
     * path param id=42 append "/messages/42".
     */
    private Uri.Builder appendUrlPath(final Uri.Builder builder) {
        UrlPath fps = getClass().getAnnotation(UrlPath.class);
        if (fps != null && fps.segments() != null) {
            for (String pathPart : fps.segments()) {
                String segment = getSegmentValue(pathPart);
                if (!TextUtils.isEmpty(segment)) {
                    builder.appendPath(segment);

                }
            }
        }
        return builder;
    }

    private Uri.Builder appendGetParameters(Uri.Builder builder) {
        for (NameValuePair param : HttpMethod.parseGetParams(getParams())) {
            builder.appendQueryParameter(param.getName(), param.getValue());
        }
        return builder;
    }

    /**
     * addRequestProperty keeps earlier values for the same header name. Headers from the command's
     * own fields come first, then those from the params object.
     */
    private void addHeaders(HttpURLConnection connection) {
        final List<NameValuePair> headerList = HttpMethod.parseHeadersAdd(this);
        headerList.addAll(HttpMethod.parseHeadersAdd(getParams()));
        for (NameValuePair param : headerList) {
            connection.addRequestProperty(param.getName(), param.getValue());
        }
    }

    /**
     * setRequestProperty replaces any existing value; onPrepareConnection calls this before
     * addHeaders.
     */
    private void setHeaders(HttpURLConnection connection) {
        final List<NameValuePair> headerList = HttpMethod.parseHeadersSet(this);
        headerList.addAll(HttpMethod.parseHeadersSet(getParams()));
        for (NameValuePair param : headerList) {
            connection.setRequestProperty(param.getName(), param.getValue());
        }
    }

    /**
     * Strips one prefix and one suffix character; for example, "{id}" looks up the path param
     * "id".
     */
    private String getSegmentValue(String pathPart) {
        if (pathPart.startsWith(URL_PATH_PARAM_PREFIX) && pathPart.endsWith(URL_PATH_PARAM_SUFFIX)) {
            return getUrlPathParam(pathPart.substring(URL_PATH_PARAM_PREFIX.length(), pathPart.length() - URL_PATH_PARAM_SUFFIX.length()));
        }
        return pathPart;
    }

    /**
     * The first param with a matching name wins; an unknown name throws IllegalArgumentException
     * and stops URL building.
     */
    private String getUrlPathParam(String name) {
        final List<NameValuePair> urlPathParams = HttpMethod.parseUrlPathParams(getParams());
        for (NameValuePair param : urlPathParams) {
            if (param.getName().equals(name)) {
                return param.getValue();
            }
        }
        throw new IllegalArgumentException("Can't find param with name " + name);
    }

    /**
     * @return class-provider for authentication
     */
    public CommandConfig getAuthInfo() {
        return getClass().getAnnotation(CommandConfig.class);
    }

    public void onSetupSessionInUrl(Uri.Builder builder) throws BadSessionException {
        mSessionSetter.setInUrl(builder);
    }

    /**
     * Uses non-short-circuit "|", so every comparison runs; the result is the same as with "||".
     * 304 Not Modified is counted here too.
     */
    public boolean isRedirect(int responseCode) {
        return (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                | (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                | (responseCode == HttpURLConnection.HTTP_MULT_CHOICE)
                | (responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                | (responseCode == HttpURLConnection.HTTP_USE_PROXY)
                | (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                | (responseCode == 307); // HTTP_TEMPORARY_REDIRECT
    }

    /**
     * Wraps the stream in gzip decompression only when the server declares gzip content encoding.
     */
    private InputStream getInputStream() throws IOException {
        if ("gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
            return new GZIPInputStream(mConnection.getInputStream());
        }
        return mConnection.getInputStream();
    }

    /**
     * An EOFException is logged and swallowed, so the result is null; HttpResponse then stores
     * null and getText returns "".
     */
    public byte[] getResponseData(final InputStream is) throws IOException {
        byte[] data = null;
        try {
            data = readByParts(is);
        } catch (EOFException eof) {
            LOG.e("EOFException occurs while reading response on request '" + mUrl + "'", eof);
        }
        return data;
    }

    /**
     * Reads in chunks of 4096 - 48 = 4048 bytes until end of stream; a cancellation stops early
     * and returns the bytes read so far.
     */
    private byte[] readByParts(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        int magic = 1024 * 4 - 48;
        byte[] buffer = new byte[magic];
        int info;
        while ((!isCancelled()) && (info = is.read(buffer, 0, magic)) != -1) {
            if (info > 0) {
                dos.write(buffer, 0, info);
            }
        }
        return out.toByteArray();
    }

    /**
     * Fills a buffer of exactly length bytes. If the stream ends or the command is cancelled
     * first, the rest of the buffer stays zero.
     */
    private byte[] readWhole(InputStream is, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        int info;
        while ((!isCancelled()) && (offset != length) && (info = is.read(buffer, offset, length - offset)) != -1) {
            offset += info;
        }
        return buffer;
    }

    /**
     * Set-headers are applied before add-headers; the session setter is applied last, after
     * timeouts and input are configured.
     */
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        setHeaders(connection);
        addHeaders(connection);
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
        connection.setDoInput(true);
        setUpSession(connection);
    }

    public CommandConfig.SessionSetter getSessionSetter() {
        return mSessionSetter;
    }

    public void setUpSession(URLConnection connection) throws BadSessionException {
        mSessionSetter.setInConnection(connection);
    }


    /**
     * Joins the raw UrlPath segments with "_", leaving placeholders unresolved:
     * {"messages","{id}"} gives "messages_{id}". Without segments it falls back to the simple
     * class name.
     */
    @Override
    public String getNameForEventLogger() {
        StringBuilder result = new StringBuilder();
        UrlPath fps = getClass().getAnnotation(UrlPath.class);
        if (fps != null && fps.segments() != null) {
            for (String pathPart : fps.segments()) {
                if (result.length() != 0) {
                    result.append("_");
                }

                result.append(pathPart);
            }
        }

        String name = result.toString();
        return TextUtils.isEmpty(name) ? getClass().getSimpleName() : name;
    }

    /**
     * Writing the same key again overwrites the earlier value in the logger map.
     */
    protected void addLoggerParam(final String key, final String value) {
        getParamsForLogger().put(key, value);
    }

    @NonNull
    @NotNull
    public Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.build();
    }

    public Context getContext() {
        return mContext;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * The default always throws; commands that can get NO_AUTH must override it.
     */
    public AuthErrorInfo getNoAuthInfo() {
        throw new UnsupportedOperationException("Cmd hasn't auth api implementation");
    }

    public void setAuthToken(final String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Carries the AuthErrorInfo that onExecute puts into BAD_SESSION; requests that fail this way
     * are not retried.
     */
    public static class BadSessionException extends Exception {

        private static final long serialVersionUID = -3035311927929667680L;

        @NonNull
        private AuthErrorInfo mNoAuthInfo;

        public BadSessionException(@NonNull AuthErrorInfo info) {
            super();
            setNoAuthInfo(info);
        }

        public BadSessionException(String detailMessage, Throwable throwable, @NonNull AuthErrorInfo info) {
            super(detailMessage, throwable);
            setNoAuthInfo(info);
        }

        public BadSessionException(String detailMessage, @NonNull AuthErrorInfo info) {
            super(detailMessage);
            setNoAuthInfo(info);
        }

        public BadSessionException(Throwable throwable, @NonNull AuthErrorInfo info) {
            super(throwable);
            setNoAuthInfo(info);
        }

        private void setNoAuthInfo(AuthErrorInfo info) {
            mNoAuthInfo = info;
        }

        @NonNull
        public AuthErrorInfo getNoAuthInfo() {
            return mNoAuthInfo;
        }

    }

    /**
     * Caught separately in onExecute and turned into NO_AUTH instead of BAD_SESSION.
     */
    public static final class BadSignTokenException extends BadSessionException {

        private static final long serialVersionUID = 6050969192085384354L;

        public BadSignTokenException(@NonNull AuthErrorInfo info) {
            super(info);
        }

        public BadSignTokenException(String detailMessage, Throwable throwable, @NonNull AuthErrorInfo info) {
            super(detailMessage, throwable, info);
        }

        public BadSignTokenException(String detailMessage, @NonNull AuthErrorInfo info) {
            super(detailMessage, info);
        }

        public BadSignTokenException(Throwable throwable, @NonNull AuthErrorInfo info) {
            super(throwable, info);
        }

    }
}
