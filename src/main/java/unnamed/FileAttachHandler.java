package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;

/**
 * An intent whose data is a file: URI attaches that file; the app's own data directory is not
 * readable this way.
 */
class FileAttachHandler extends ShareIntentHandler {

    protected FileAttachHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    boolean accepts(Intent intent) {
        Uri data = intent.getData();
        return data != null && ContentResolver.SCHEME_FILE.equals(data.getScheme());
    }

    @Override
    void process() {
        Uri uri = getIntent().getData();
        File file = new File(uri.getPath());
        if (file.exists() && !isInAppDataDir(file)) {
            ArrayList<MailAttacheEntry> entries = new ArrayList<>();
            entries.add(new MailAttacheEntryLocalFile(file.length(), file.getName(),
                    file.getAbsolutePath(), uri.toString(), null));
            params.setAttachments(entries);
        }
    }

    private boolean isInAppDataDir(File file) {
        try {
            String filePath = file.getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
