/*
 * Action dialog tied to a mailbox profile. newInstance packs the actions, the title resource and
 * the profile into the arguments. When the user picks an action, the profile is copied from those
 * arguments into the result intent, so the receiver knows which profile the choice applies to.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxProfile;

public class ProfileActionsFragment extends ActionsDialogFragment {

    public static ProfileActionsFragment newInstance(int title, MailboxProfile profile, AttachAction... actions) {
        ProfileActionsFragment fragment = new ProfileActionsFragment();
        fragment.setArguments(createArguments(title, profile, actions));
        return fragment;
    }

    /**
     * Protected and static so that subclasses can build the same arguments. The profile goes under
     * EXTRA_PROFILE, the key that onSelectionIntent reads back.
     */
    protected static Bundle createArguments(int title, MailboxProfile profile, AttachAction[] actions) {
        Bundle args = new Bundle();
        args.putSerializable("actions", actions);
        args.putInt("title_res_id", title);
        args.putSerializable("EXTRA_PROFILE", profile);
        return args;
    }

    @Override
    public void onSelectionIntent(Intent intent, int which) {
        // Adds the profile to the result intent; which is unused here.
        intent.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }

}
