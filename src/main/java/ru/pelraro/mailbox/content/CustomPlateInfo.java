/*
 * Holds the content of a custom plate as plain serializable data: a list of Buttons, a list of
 * TextInfo entries, an image URL, a type string and a close-button flag. Each nested Button can
 * carry an IntentInfo that describes an intent by action, URI, extras, category, component class
 * and package, and type. The classes only store and return values. No field is validated, parsed
 * or copied, and no setter call depends on another.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CustomPlateInfo implements Serializable {

    /**
     * The serial version is fixed so that instances written earlier still deserialize. Change it
     * only when the serialized form is meant to become incompatible, because a mismatch makes
     * reading old data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7295189120986472120L;
    /**
     * Index constants with the values 0 and 1, for callers working with the button list. Nothing
     * in this class orders or checks that list, so the code that fills it and the code that reads
     * it must agree on positions.
     */
    public static final int BUTTON_DISAGREE_INDEX = 0;
    public static final int BUTTON_AGREE_INDEX = 1;
    /**
     * The lists and strings stay null until they are set. For serialization to succeed, the
     * concrete List stored here and in mTexts must itself be serializable, because the List
     * interface is not.
     */
    private List<Button> mButtons;
    private List<TextInfo> mTexts;
    private String mImageUrl;
    private String mType;
    private boolean mVisibleCloseButton;

    public boolean isVisibleCloseButton() {
        return mVisibleCloseButton;
    }

    public void setVisibleCloseButton(boolean visibleCloseButton) {
        this.mVisibleCloseButton = visibleCloseButton;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public List<Button> getButtons() {
        return mButtons;
    }

    /**
     * Keeps the passed list reference rather than a copy, so later changes the caller makes to
     * that list show through getButtons.
     */
    public void setButtons(List<Button> buttons) {
        this.mButtons = buttons;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public List<TextInfo> getTexts() {
        return mTexts;
    }

    public void setTexts(List<TextInfo> texts) {
        this.mTexts = texts;
    }

    @Override
    public String toString() {
        // Meant for logging. It prints the nested lists through their own toString, and Button
        // does not override toString, so buttons appear as default object identities.
        return "CustomPlateInfo{" +
                "mButtons=" + mButtons +
                ", mTexts=" + mTexts +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mType='" + mType + '\'' +
                ", mVisibleCloseButton=" + mVisibleCloseButton +
                '}';
    }

    /**
     * One text entry of the plate. Alignment and size are raw ints that default to 0 when never
     * set, and the color stays a string. This class does not interpret any of them.
     */
    public static class TextInfo implements Serializable {

        private static final long serialVersionUID = 8172648448791108951L;
        private int mAlignment;
        private int mSize;
        private String mTextColor;
        private String mText;

        public TextInfo() {
        }

        public void setAlignment(int alignment) {
            this.mAlignment = alignment;
        }

        public void setSize(int size) {
            this.mSize = size;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }

        public int getAlignment() {
            return mAlignment;
        }

        public int getSize() {
            return mSize;
        }

        public String getText() {
            return mText;
        }

        public String getTextColor() {
            return mTextColor;
        }

        @Override
        public String toString() {
            return "TextInfo{" +
                    "mAlignment=" + mAlignment +
                    ", mSize=" + mSize +
                    ", mTextColor='" + mTextColor + '\'' +
                    ", mText='" + mText + '\'' +
                    '}';
        }
    }

    /**
     * A plate button with a title, three colors kept as strings and an optional IntentInfo. All
     * fields start as null.
     */
    public static class Button implements Serializable {

        private static final long serialVersionUID = -7315411151921901083L;
        private String mTitle;
        private String mFillColor;
        private String mTextColor;
        private String mStrokeColor;
        private IntentInfo mIntent;

        public Button() {
        }

        public String getFillColor() {
            return mFillColor;
        }

        public void setFillColor(String fillColor) {
            this.mFillColor = fillColor;
        }

        /**
         * setIntent and setIntentInfo both write mIntent, so whichever call runs last decides the
         * value.
         */
        public void setIntent(IntentInfo intent) {
            this.mIntent = intent;
        }

        public String getStrokeColor() {
            return mStrokeColor;
        }

        public void setStrokeColor(String strokeColor) {
            this.mStrokeColor = strokeColor;
        }

        public IntentInfo getIntent() {
            return mIntent;
        }

        public void setIntentInfo(IntentInfo intent) {
            this.mIntent = intent;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }

        /**
         * Describes an intent as plain strings plus a map of string extras. The Map held in
         * mExtras must be a serializable implementation for the enclosing object to serialize.
         */
        public static class IntentInfo implements Serializable {

            private static final long serialVersionUID = 7363002281792971070L;
            private String mAction;
            private String mUri;
            private Map<String, String> mExtras;
            private String mCategory;
            private String mComponentClassName;
            private String mComponentPackage;
            private String mType;

            public IntentInfo() {
            }

            public String getType() {
                return mType;
            }

            public void setType(String type) {
                this.mType = type;
            }

            public String getComponentClassName() {
                return mComponentClassName;
            }

            public void setComponentClassName(String componentClassName) {
                this.mComponentClassName = componentClassName;
            }

            public String getComponentPackage() {
                return mComponentPackage;
            }

            public void setComponentPackage(String componentPackage) {
                this.mComponentPackage = componentPackage;
            }

            public String getCategory() {
                return mCategory;
            }

            public void setCategory(String category) {
                this.mCategory = category;
            }

            public String getAction() {
                return mAction;
            }

            public void setAction(String action) {
                this.mAction = action;
            }

            public Map<String, String> getExtras() {
                return mExtras;
            }

            public void setExtras(Map<String, String> extras) {
                this.mExtras = extras;
            }

            public String getUri() {
                return mUri;
            }

            public void setUri(String uri) {
                this.mUri = uri;
            }

            @Override
            public String toString() {
                // Prints only the action, the URI and the extras. Category, component class,
                // component package and type do not appear in the output.
                return "IntentInfo{" +
                        "mAction='" + mAction + '\'' +
                        ", mUri='" + mUri + '\'' +
                        ", mExtras=" + mExtras +
                        '}';
            }
        }
    }
}
