/*
 * Copies generated R ids into static nested holder classes grouped by resource kind. Callers name
 * resources through this one class instead of through R. Several resources are reachable under two
 * naming styles: upper-case constants in classes such as Drawable and Id, and lower-case fields in
 * classes such as drawable and id. Nothing here computes anything. Each field is read from R when
 * its own nested class is first initialized, and two fields that point at the same R entry always
 * hold the same id.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Resource ids used by the file browser, the gallery and the account picker.
 * Each constant points at the generated R.
 */
public final class AppResources {
	/**
	 * Holds one color id, the background the gallery uses behind thumbnails.
	 */
	public static final class ColorResources {
		public static final int thumbnail_background = R.color.thumbnail_background;
	}

	/**
	 * Holds the gallery item size. dimen.gallery_item_size below holds the same
	 * R.dimen.gallery_item_size, so either can be read.
	 */
	public static final class DimenResources {
		public static final int gallery_item_size = R.dimen.gallery_item_size;
	}

	/**
	 * Upper-case drawable constants. They refer to different drawables from those in
	 * DrawableResources and drawable.
	 */
	public static final class Drawable {
		public static final int BACKGROUND_ITEM = R.drawable.background_item;
		public static final int BACKGROUND_LAST = R.drawable.background_last;
		public static final int PICKER_ICON = R.drawable.picker_icon;
	}

	/**
	 * Placeholder and badge drawables, named in lower case after their resource names. Every field
	 * maps one to one to the R.drawable entry of the same name.
	 */
	public static final class DrawableResources {
		public static final int broken_placeholder = R.drawable.broken_placeholder;
		public static final int camera_placeholder = R.drawable.camera_placeholder;
		public static final int checked_icon = R.drawable.checked_icon;
		public static final int default_placeholder = R.drawable.default_placeholder;
		public static final int divider_placeholder = R.drawable.divider_placeholder;
		public static final int empty_placeholder = R.drawable.empty_placeholder;
		public static final int error_placeholder = R.drawable.error_placeholder;
		public static final int folder_placeholder = R.drawable.folder_placeholder;
		public static final int header_placeholder = R.drawable.header_placeholder;
		public static final int home_as_up = R.drawable.home_as_up;
		public static final int image_background = R.drawable.image_background;
		public static final int loading_placeholder = R.drawable.loading_placeholder;
		public static final int overlay_placeholder = R.drawable.overlay_placeholder;
		public static final int selected_badge = R.drawable.selected_badge;
		public static final int shadow_placeholder = R.drawable.shadow_placeholder;
		public static final int video_placeholder = R.drawable.video_placeholder;
	}

	/**
	 * Ids of the account picker's views. TOOLBAR refers to the same R.id.toolbar as id.toolbar
	 * further down.
	 */
	public static final class Id {
		public static final int ACCOUNTS_LIST = R.id.accounts_list;
		public static final int ACCOUNT_NAME = R.id.account_name;
		public static final int LOGO = R.id.logo;
		public static final int TOOLBAR = R.id.toolbar;
	}

	/**
	 * View ids of the gallery folder screens. empty_view and recycler_view here are the same R
	 * entries as id.empty_view and id.recycler_view, so a view found through one holder is found
	 * through the other.
	 */
	public static final class IdResources {
		public static final int empty_view = R.id.empty_view;
		public static final int folder_check = R.id.folder_check;
		public static final int folder_name = R.id.folder_name;
		public static final int recycler_view = R.id.recycler_view;
		public static final int selected_count = R.id.selected_count;
		public static final int thumbnail_1 = R.id.thumbnail_1;
		public static final int thumbnail_2 = R.id.thumbnail_2;
		public static final int thumbnail_3 = R.id.thumbnail_3;
		public static final int thumbnail_4 = R.id.thumbnail_4;
		public static final int total_count = R.id.total_count;
	}

	/**
	 * The two layouts of the account picker: one for the whole screen and one for each account
	 * row.
	 */
	public static final class Layout {
		public static final int ACCOUNT_ITEM = R.layout.account_item;
		public static final int ACCOUNT_PICKER = R.layout.account_picker;
	}

	/**
	 * Folder item layouts of the gallery, plus the layout of the folders screen itself.
	 */
	public static final class LayoutResources {
		public static final int folder_item_double = R.layout.folder_item_double;
		public static final int folder_item_quad = R.layout.folder_item_quad;
		public static final int folder_item_single = R.layout.folder_item_single;
		public static final int folder_item_triple = R.layout.folder_item_triple;
		public static final int gallery_folders = R.layout.gallery_folders;
	}

	/**
	 * String ids of the gallery. The text of selected_of lives in the resources, so any format
	 * arguments it takes are decided there.
	 */
	public static final class StringResources {
		public static final int all_media_folder = R.string.all_media_folder;
		public static final int camera_folder = R.string.camera_folder;
		public static final int gallery_title = R.string.gallery_title;
		public static final int selected_of = R.string.selected_of;
	}

	/**
	 * The int[] is the attribute set to pass to obtainStyledAttributes. Each int field is an index
	 * into the TypedArray that call returns. For example, GalleryFolders_columnCount selects the
	 * column count attribute from that array.
	 */
	public static final class StyleableResources {
		public static final int[] GalleryFolders = R.styleable.GalleryFolders;
		public static final int GalleryFolders_columnCount = R.styleable.GalleryFolders_columnCount;
		public static final int GalleryFolders_doubleItemLayout = R.styleable.GalleryFolders_doubleItemLayout;
		public static final int GalleryFolders_layout = R.styleable.GalleryFolders_layout;
		public static final int GalleryFolders_quadItemLayout = R.styleable.GalleryFolders_quadItemLayout;
		public static final int GalleryFolders_singleItemLayout = R.styleable.GalleryFolders_singleItemLayout;
		public static final int GalleryFolders_tripleItemLayout = R.styleable.GalleryFolders_tripleItemLayout;
	}

	/**
	 * Transition animations, an enter/exit pair and a pop_enter/pop_exit pair, mapped by name to
	 * R.anim.
	 */
	public static final class anim {
		public static final int enter = R.anim.enter;
		public static final int exit = R.anim.exit;
		public static final int pop_enter = R.anim.pop_enter;
		public static final int pop_exit = R.anim.pop_exit;
	}

	/**
	 * Text colors of a dropdown: one for an item and one for the selected item.
	 */
	public static final class color {
		public static final int dropdown_selected_text = R.color.dropdown_selected_text;
		public static final int dropdown_text = R.color.dropdown_text;
	}

	/**
	 * dropdown_item_padding is only here; gallery_item_size duplicates
	 * DimenResources.gallery_item_size.
	 */
	public static final class dimen {
		public static final int dropdown_item_padding = R.dimen.dropdown_item_padding;
		public static final int gallery_item_size = R.dimen.gallery_item_size;
	}

	/**
	 * Icons of the file browser and the badge, in the lower-case style. home_as_up in
	 * DrawableResources is a different drawable from ic_home_as_up here.
	 */
	public static final class drawable {
		public static final int ic_badge = R.drawable.ic_badge;
		public static final int ic_file_default = R.drawable.ic_file_default;
		public static final int ic_home_as_up = R.drawable.ic_home_as_up;
		public static final int ic_navigate_close = R.drawable.ic_navigate_close;
		public static final int ic_navigate_up = R.drawable.ic_navigate_up;
	}

	/**
	 * View ids of the file browser, the gallery and the dropdown and spinner items. Several ids,
	 * such as toolbar, empty_view and recycler_view, are shared with the upper-case holders above.
	 */
	public static final class id {
		public static final int action_confirm = R.id.action_confirm;
		public static final int badge = R.id.badge;
		public static final int checkbox = R.id.checkbox;
		public static final int dropdown_item_icon = R.id.dropdown_item_icon;
		public static final int dropdown_item_label = R.id.dropdown_item_label;
		public static final int empty_view = R.id.empty_view;
		public static final int folder_spinner = R.id.folder_spinner;
		public static final int fragment_container = R.id.fragment_container;
		public static final int gallery_container = R.id.gallery_container;
		public static final int info = R.id.info;
		public static final int item_container = R.id.item_container;
		public static final int item_details = R.id.item_details;
		public static final int item_icon = R.id.item_icon;
		public static final int item_name = R.id.item_name;
		public static final int metadata = R.id.metadata;
		public static final int plain_item_icon = R.id.plain_item_icon;
		public static final int plain_item_name = R.id.plain_item_name;
		public static final int recycler_view = R.id.recycler_view;
		public static final int spinner_item_icon = R.id.spinner_item_icon;
		public static final int spinner_item_label = R.id.spinner_item_label;
		public static final int thumbnail = R.id.thumbnail;
		public static final int toolbar = R.id.toolbar;
	}

	/**
	 * Layouts of the file browser and the gallery: activities, fragments, the spinner and the list
	 * items.
	 */
	public static final class layout {
		public static final int checkable_list_item = R.layout.checkable_list_item;
		public static final int file_browser_activity = R.layout.file_browser_activity;
		public static final int file_browser_fragment = R.layout.file_browser_fragment;
		public static final int file_browser_spinner = R.layout.file_browser_spinner;
		public static final int gallery_activity = R.layout.gallery_activity;
		public static final int gallery_content = R.layout.gallery_content;
		public static final int gallery_item = R.layout.gallery_item;
		public static final int plain_list_item = R.layout.plain_list_item;
	}

	/**
	 * As in StyleableResources, each int[] goes to obtainStyledAttributes and each int field is an
	 * index into the result of that array. For example, FileBrowserItems_plainItemLayout indexes
	 * an array obtained with FileBrowserItems, and GalleryGrid_spacing one obtained with
	 * GalleryGrid.
	 */
	public static final class styleable {
		public static final int[] FileBrowser = R.styleable.FileBrowser;
		public static final int[] FileBrowserItems = R.styleable.FileBrowserItems;
		public static final int FileBrowserItems_checkableItemLayout = R.styleable.FileBrowserItems_checkableItemLayout;
		public static final int FileBrowserItems_plainItemLayout = R.styleable.FileBrowserItems_plainItemLayout;
		public static final int FileBrowser_FileBrowserSpinnerDropDownFolderItem = R.styleable.FileBrowser_FileBrowserSpinnerDropDownFolderItem;
		public static final int FileBrowser_FileBrowserSpinnerHeaderItem = R.styleable.FileBrowser_FileBrowserSpinnerHeaderItem;
		public static final int[] GalleryGrid = R.styleable.GalleryGrid;
		public static final int GalleryGrid_firstFallback = R.styleable.GalleryGrid_firstFallback;
		public static final int GalleryGrid_firstIcon = R.styleable.GalleryGrid_firstIcon;
		public static final int GalleryGrid_secondFallback = R.styleable.GalleryGrid_secondFallback;
		public static final int GalleryGrid_secondIcon = R.styleable.GalleryGrid_secondIcon;
		public static final int GalleryGrid_spacing = R.styleable.GalleryGrid_spacing;
		public static final int[] GalleryTheme = R.styleable.GalleryTheme;
		public static final int GalleryTheme_contentLayout = R.styleable.GalleryTheme_contentLayout;
		public static final int GalleryTheme_itemLayout = R.styleable.GalleryTheme_itemLayout;
	}
}
