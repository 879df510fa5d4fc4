/*
 * Collects recipients, subject and body from mailto-style intents and writes them into the shared
 * builder. accepts both decides and extracts. A plain/text send yields only To addresses, taken
 * from EXTRA_EMAIL or the data Uri. A view or sendto intent with a mailto Uri is fully parsed. Any
 * other sendto intent falls back to address extraction. process then copies all five fields,
 * leaving unset ones null.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class MailtoShareHandler extends ShareIntentHandler {
    private String[] toAddresses;
    private String[] ccAddresses;
    private String[] bccAddresses;
    private String subject;
    private String body;

    protected MailtoShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    /**
     * EXTRA_EMAIL wins over the data Uri, which is used only when the bundle yields null; with
     * neither, the result is an empty array.
     */
    private String[] extractAddresses(Intent intent) {
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        String[] arrEmail;
        if (extras != null) {
            arrEmail = emailFromBundle(extras);
            if (arrEmail == null && data != null) {
                arrEmail = emailFromUri(data);
            }
        } else if (data != null) {
            arrEmail = emailFromUri(data);
        } else {
            arrEmail = new String[]{};
        }
        return arrEmail;
    }

    /**
     * Takes a single String or a String array; an absent key gives null, which lets
     * extractAddresses try the Uri.
     */
    private String[] emailFromBundle(Bundle extras) {
        Object value = extras.get(Intent.EXTRA_EMAIL);
        if (value instanceof String) {
            return new String[]{(String) value};
        }
        return (String[]) value;
    }

    private String[] emailFromUri(Uri uri) {
        return new String[]{uri.getSchemeSpecificPart()};
    }

    @Override
    boolean accepts(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if ("plain/text".equals(intent.getType())) {
                //handler: intent with email addresses extra, no payload
                toAddresses = extractAddresses(intent);
                return true;
            }
            return false;
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction())) {
            //handler: intent with mailto uri and no extras
            if (intent.getData() != null && intent.getData().getScheme().equals("mailto")) {
                parseMailto(intent);
                return true;
            }
        }

        //handler: intent with send to action and email addresses extra, may contain extras with subject and data
        if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            toAddresses = extractAddresses(intent);
            return true;
        }
        return false;
    }

    private void parseMailto(Intent intent) {
        MailtoUriParser parser = new MailtoUriParser();
        parser.parseMailto(intent.getData());
        if (parser.getTo() != null) {
            toAddresses = parser.getTo().split(",");
        }
        if (parser.getCc() != null) {
            ccAddresses = parser.getCc().split(",");
        }
        if (parser.getBcc() != null) {
            bccAddresses = parser.getBcc().split(",");
        }
        subject = parser.getSubject();
        body = parser.getBody();
    }


    @Override
    void process() {
        params.setTo(toAddresses).setCc(ccAddresses)
                .setBcc(bccAddresses).setSubject(subject)
                .setBody(body);
    }
}
