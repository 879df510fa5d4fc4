/*
 * Lets quick multi-select gestures on the gallery grid toggle file selection. After the parent
 * builds the view, the selector group gets a GallerySelectionCallback only when the hosting
 * BaseBrowser allows multi-select, and null otherwise. The callback maps item ids to adapter
 * positions and turns positions into SelectedFileInfo through the grid adapter. It then updates
 * the shared selection and refreshes the changed cell.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.filemanager.BaseBrowser;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.fragments.view.MultiSelectViewGroup;

import tormail.mail.ru.R;

public class GallerySelectionFragment extends GalleryMediaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        final MultiSelectViewGroup multiSelectViewGroup = (MultiSelectViewGroup) root.findViewById(R.id.selector);
        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // The host activity must be a BaseBrowser, or this cast throws ClassCastException.
        multiSelectViewGroup.setQuickSelectable(((BaseBrowser) getActivity()).isMultiSelectEnabled() ? new GallerySelectionCallback(recyclerView) : null);
        return root;

    }

    class GallerySelectionCallback extends MultiSelectViewGroup.ViewGroupSelectable<RecyclerView> {

        public GallerySelectionCallback(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void selectItem(long id) {
            setSelected(id, true);
        }

        @Override
        public void deselectItem(long id) {
            setSelected(id, false);
        }

        @Override
        public boolean isSelected(long id) {
            // Follows the same id to position to file info path as setSelected, but only reads the
            // selection.
            return getSelection().isItemSelected(getFileInfo(getPosition(id)));
        }

        private void setSelected(long id, boolean select) {
            int position = getPosition(id);
            SelectedFileInfo selectedInfo = getFileInfo(position);
            // Order: record the selection, redraw that cell so its new state shows, then apply the
            // selection.
            getSelection().setItemSelected(selectedInfo, select);
            getViewGroup().getAdapter().notifyItemChanged(position);
            getSelection().applySelection();
        }

        private int getPosition(long id) {
            // With stable ids, the position comes from the view holder found for that id. Without
            // them, id and position are the same number, matching getItemId.
            return getViewGroup().getAdapter().hasStableIds() ?
                    getViewGroup().findViewHolderForItemId(id).getAdapterPosition() : (int) id;
        }

        private SelectedFileInfo getFileInfo(int position) {
            // The cast requires the recycler's adapter to be the parent fragment's GridAdapter.
            GalleryMediaFragment.GridAdapter adapter = (GalleryMediaFragment.GridAdapter) getViewGroup().getAdapter();
            return SelectedFileInfo.fromThumbnail(adapter.getItem(position));
        }

        @Override
        public long getItemId(View view) {
            RecyclerView.ViewHolder holder = getViewGroup().getChildViewHolder(view);
            int adapterPosition = holder.getAdapterPosition();
            // Mirrors getPosition: with stable ids it returns the adapter's id, otherwise the
            // position itself, so position 7 yields id 7.
            return getViewGroup().getAdapter().hasStableIds()
                    ? getViewGroup().getAdapter().getItemId(adapterPosition)
                    : adapterPosition;
        }
    }



}
