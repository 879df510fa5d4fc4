/*
 * Sends log data to a URL over HTTP, one part at a time. execute pulls parts from the Data source
 * until it reports no more and posts each non-empty one. It stops at the first failed post and
 * returns a failed Result that carries that part's text.
 */
package ru.pelraro.util.log.logger.commands;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import ru.pelraro.util.log.logger.data.Data;
import ru.pelraro.util.log.logger.data.DataPart;

public class DefaultSendStatisticsCommand extends SendStatisticsCommand {
    public DefaultSendStatisticsCommand(Data data, String url, CommandCompleteListener listener) {
        super(data, url, listener);
    }

    @Override
    public Result execute() {
        Result result = new Result();
        // A malformed URL gives null here, so the loop below does not run.
        URL baseUrl = getUrlForString(getUrl());
        while (baseUrl != null && getData().hasMoreData()) {
            DataPart dataPart = getData().getNextDataPart();
            // No part means reading or trimming the source failed; the send stops as failed, with
            // nothing to keep, since the source still holds the unread data.
            if (dataPart == null) {
                result = new Result("");
                break;
            }
            // Parts with empty or null data are skipped but still consumed from the source.
            if (dataPart.getData() != null && !dataPart.getData().equals("")) {
                try {
                    if (!sendData(baseUrl, dataPart.getData())) {
                        // The failed part's text goes back in the Result. With LogFileData that
                        // part has already been cut from the file, so this is the place where it
                        // can still be kept.
                        result = new Result(dataPart.getData());
                        break;
                    }
                } catch (IOException e) {
                    result = new Result(dataPart.getData());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Posts the text in the default charset with a 5-second connect timeout. Only status 200
     * counts as delivered, and the connection is released either way.
     */
    protected boolean sendData(URL baseUrl, String data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
        if (conn != null) {
            try {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.connect();

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset());
                writer.write(data);
                writer.flush();
                writer.close();

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
            } finally {
                conn.disconnect();
            }
        }
        return true;
    }

    /**
     * Prints the parse error and returns null rather than throwing.
     */
    public URL getUrlForString(String stringUrl) {
        URL baseUrl = null;
        try {
            baseUrl = new URL(stringUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return baseUrl;
    }
}
