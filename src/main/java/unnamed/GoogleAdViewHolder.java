/*
 * Holds the views of one banner row so a binder can fill them without looking them up again. The
 * constructor passes the callback and two fixed values to the avatar banner holder's constructor.
 * It then finds each child by id inside the given row and stores the banner the holder was built
 * for.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.uikit.view.RecyclingImageView;

import tormail.mail.ru.R;

public class GoogleAdViewHolder extends BannersAdapter.AvatarBannerViewHolder {

    /**
     * Each lookup searches only inside itemView, so the inflated layout must contain these ids
     * with matching view types. A missing id leaves its field null, and a view of a different type
     * makes its cast throw ClassCastException during construction.
     */
    public GoogleAdViewHolder(ViewGroup itemView, ResultCallback3<GoogleAdViewHolder> listener, AdvertisingBanner Banner) {
        super(itemView, listener, 1, 2);
        subjectView = (TextView) itemView.findViewById(R.id.subject);
        snippetView = (TextView) itemView.findViewById(R.id.snippet);
        installButton = (Button) itemView.findViewById(R.id.install);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        labelView = (TextView) itemView.findViewById(R.id.label);
        this.banner = Banner;

        root = (ViewGroup) itemView.findViewById(R.id.item_root);
        contentView = itemView.findViewById(R.id.item_view_base_internal);

        subjectView = (TextView) itemView.findViewById(R.id.subject);
        snippetView = (TextView) itemView.findViewById(R.id.snippet);
        installButton = (Button) itemView.findViewById(R.id.install);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        labelView = (TextView) itemView.findViewById(R.id.label);
        googleAdLabel = (TextView) itemView.findViewById(R.id.google_ad_label);
        appInstallAdView = (NativeAppInstallAdView) itemView.findViewById(R.id.google_ad_application);
        contentAdView = (NativeContentAdView) itemView.findViewById(R.id.google_ad_content);
        avatarView = (RecyclingImageView) itemView.findViewById(R.id.checkbox);
    }
}
