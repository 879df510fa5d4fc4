/*
 * Shows a list of attachment actions in a RecyclerView and passes a tapped row to the matching
 * method of a FilePickerPresenter. The constructor builds the list once: names from a string-array
 * resource become enum constants, and the photo entry is dropped when both camera checks return
 * false. Each row shows the action's text and icon and carries its tag string as the view tag. Row
 * ids are the enum ordinals, so they stay the same whatever order the resource lists the names in.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;

import tormail.mail.ru.R;

public class AttachActionsAdapter extends RecyclerView.Adapter<AttachActionsAdapter.ActionViewHolder> {

    private Context context;
    private FilePickerPresenter listener;
    private List<ActionsDialogFragment.AttachAction> actions;

    public AttachActionsAdapter(Context context, FilePickerPresenter listener) {
        this.context = context;
        this.listener = listener;
        // context must be assigned before this call, because building the list reads resources
        // through it. The list is then fixed for the adapter's life.
        actions = new ArrayList<>(buildActions());

        // RecyclerView rejects this call once observers are registered, so it has to run here,
        // before the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filepicker_action, parent, false);
        return new ActionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        ActionsDialogFragment.AttachAction action = actions.get(position);
        String actionString = action.toString(context);
        holder.title.setText(actionString);
        // Rows are recycled, so visibility is set again on every bind rather than relying on the
        // inflated default.
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(action.getIconResId());
        if(action.getTag(context) != null)
            holder.itemView.setTag(action.getTag(context));
    }

    @Override
    public long getItemId(int position) {
        // The id is the enum ordinal, e.g. CREATE_PHOTO gives 1 whether or not SELECT_FILE is
        // listed before it.
        return actions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    private List<ActionsDialogFragment.AttachAction> buildActions() {
        boolean needHideCreatePhoto = !AccountAvatarAndNameFragment.hasCamera(context)
                && !AccountAvatarAndNameFragment.hasFrontCamera(context);
        List<ActionsDialogFragment.AttachAction> actions = loadActionsFromResources();
        if (needHideCreatePhoto) {
            // List.remove(Object) drops only the first matching entry. If the resource never names
            // CREATE_PHOTO, nothing changes.
            actions.remove(AddAttachAction.CREATE_PHOTO);
        }
        return actions;
    }

    private List<ActionsDialogFragment.AttachAction> loadActionsFromResources() {
        String[] actionTypeNames = context.getResources().getStringArray(R.array.add_attach_actions);
        List<ActionsDialogFragment.AttachAction> actions = new ArrayList<>();
        for (String name : actionTypeNames) {
            // valueOf throws IllegalArgumentException for any name that does not match a constant
            // exactly, so the resource must hold constant names, case included.
            AddAttachAction action = AddAttachAction.valueOf(name);
            actions.add(action);
        }
        return actions;
    }

    enum AddAttachAction implements ActionsDialogFragment.AttachAction {
        SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file, R.drawable.ic_add_attach_file),
        CREATE_PHOTO(R.string.take_photo, R.string.tag_take_photo, R.drawable.ic_add_attach_take_photo),
        SELECT_FILE_FROM_CLOUD(R.string.get_file_from_cloud, R.string.tag_get_file_from_cloud, R.drawable.ic_add_attach_form_cloud),
        SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video, R.drawable.ic_add_attach_picture),
        SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app, R.string.tag_attach_by_external_app, R.drawable.ic_add_attach_app);

        private final int mTextResId;
        private final int mTagResId;
        private final int mIconResId;

        AddAttachAction(int textResId, int tagResId, int iconResId) {
            mTextResId = textResId;
            mTagResId = tagResId;
            mIconResId = iconResId;
        }

        @Override
        public String toString(Context context) {
            return context.getResources().getString(mTextResId);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(mTagResId);
        }

        @Override
        public int getId() {
            // Reordering or inserting constants changes these values, and with them the stable row
            // ids.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            return mIconResId;
        }

        /**
         * Maps each constant to exactly one presenter call, and the switch covers all five
         * constants.
         */
        void perform(FilePickerPresenter presenter)
        {
            switch (this) {
                case SELECT_FILE:
                    presenter.openFileManager();
                    break;
                case CREATE_PHOTO:
                    presenter.openCamera();
                    break;
                case SELECT_FILE_FROM_CLOUD:
                    presenter.openCloud();
                    break;
                case SELECT_IMAGE:
                    presenter.openGallery();
                    break;
                case SELECT_FROM_OTHER_APP:
                    presenter.openSystemPicker();
                    break;
            }
        }
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private ImageView icon;

        ActionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.add_attach_action);
            icon = (ImageView) itemView.findViewById(R.id.add_attach_icon);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes back when the row has been removed or its position is not yet
            // known, and in that case the tap is ignored. The cast below holds because every
            // element comes from AddAttachAction.valueOf.
            if (position != RecyclerView.NO_POSITION) {
                ((AddAttachAction) actions.get(position)).perform(listener);
            }
        }

    }

}
