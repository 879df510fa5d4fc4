/*
 * Catalogues the kinds of plate, each binding a lower-case id, a default PlateBindDelegate, a tree
 * of TupleNode steps, a PlateShownChecker, a preferences key and a Strategy. A Strategy reads a
 * Plate three ways: it finds the current node by walking the plate's history of 0/1 answers down
 * the tree, picks the bind delegate (the node's own if set, else the type's), and builds a
 * ShowLogicCalculator that pairs a ShowCounter with a checker. Every constant but CUSTOM uses
 * Strategy.Default over its fixed tree, while CUSTOM builds a flat node, delegate and counter from
 * the plate on each call. create maps a stored id back to a constant, falling back to UNKNOWN.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.PlateBindDelegate;
import ru.pelraro.fragments.adapter.PlatePendingAction;

import tormail.mail.ru.R;

import unnamed.PlateState;
import unnamed.PlateShownChecker;

/**
 * Each id is the lower-case form of its constant's name, so toString, which upper-cases the id,
 * yields the constant's own name and create finds a constant by either spelling.
 */
public enum PlateType {

    /**
     * Fallback that create returns for any id it cannot match; its head is null, so it has no
     * steps to walk.
     */
    UNKNOWN(
            "unknown",
            new PlateBindDelegate.Stub(),
            null,
            new PlateShownChecker.DefaultChecker(),
            ""
    ),
    /**
     * The only constant given Strategy.Custom; the shown Custom strategy never reads the null
     * head, building node, delegate and counter from the plate instead.
     */
    CUSTOM(
            "custom",
            new PlateBindDelegate.Stub(),
            null,
            new PlateShownChecker.DefaultChecker(),
            "",
            new Strategy.Custom()
    ),
    /**
     * Single-step plate: OK requests the contacts permission, the other button runs a Stub and
     * closing uses DefaultClose; the 8-argument TupleNode adds R.string.cancel as cancel text and
     * no node delegate.
     */
    PERMISSION_CONTACTS(
            "permission_contacts",
            new PlateBindDelegate.ContactPermissions(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.RequestPermissions(Permission.READ_CONTACTS),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_contacts,
                    R.string.permission_contacts_description,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionChecker(Permission.READ_CONTACTS),
            "messages_list_contact_permissions_plate"
    ),
    /**
     * Reuses the contact-permission bind delegate, while its node requests write access to
     * external storage.
     */
    PERMISSION_EXTERNAL_STORAGE(
            "permission_external_storage",
            new PlateBindDelegate.ContactPermissions(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.RequestPermissions(Permission.WRITE_EXTERNAL_STORAGE),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.ic_prom_lock,
                    R.string.permission_external_storage_plate,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionChecker(Permission.WRITE_EXTERNAL_STORAGE),
            "messages_list_external_storage_permissions_plate"
    ),
    THREADS(
            "threads",
            new PlateBindDelegate.Threads(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.EnableThreads(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enable_threads_plate_text,
                    R.string.enable
            ),
            new PlateShownChecker.SettingsChecker(),
            "threads_plate_secret_prefs_key"
    ),
    /**
     * Two-step tree: history 1 moves from the head to the agree child, whose OK opens the market,
     * and history 0 to the disagree child, whose OK opens feedback; both children close on their
     * other button and on close, and as leaves they stay put on any later step.
     */
    RATE_APP(
            "rate_app",
            new PlateBindDelegate.RateApp(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenMarket(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_stars,
                            R.string.rate_app_sec_step_like_message,
                            R.string.rate_app_sec_step_like_btn_ok,
                            R.string.rate_app_sec_step_like_btn_cancel
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.BaseChecker(),
            "rate_app_secret_prefs_key"
    ),
    ADD_MAILBOX(
            "add_mailbox",
            new PlateBindDelegate.AddMailBox(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.AddMailBox(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_add_mailbox,
                    R.string.add_mailbox_plate_text,
                    R.string.add_mailbox_plate_button
            ),
            new PlateShownChecker.AccountNamesChecker(),
            "add_mailbox_prefs_key"
    ),
    /**
     * Passes a null message id, so getTextMsgId returns null for this node.
     */
    ADD_GOOGLE(
            "add_google",
            new PlateBindDelegate.AddGoogle(),
            new TupleNode(null,
                    null,
                    new PlatePendingAction.AddGoogle(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_add_mailbox,
                    null,
                    R.string.add_google_plate_button
            ),
            new PlateShownChecker.GoogleAccountsChecker(),
            "add_google_prefs_key"
    ),
    TRY_BETA(
            "try_beta",
            new PlateBindDelegate.TryBeta(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.TryBeta(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_beta,
                    R.string.try_beta_plate_text,
                    R.string.try_beta_plate_button
            ),
            new PlateShownChecker.RestrictedBrandChecker(),
            "try_beta_prefs_key"
    ),
    /**
     * Node with no image, message or OK-text resource; the 8-argument constructor still sets the
     * cancel text to R.string.cancel.
     */
    FACEBOOK_APP(
            "facebook_app",
            new PlateBindDelegate.FacebookLike(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    null,
                    null,
                    null
            ),
            new PlateShownChecker.FacebookAccountChecker(),
            "fb_like_key"
    ),
    /**
     * Passes nine arguments, so unlike FACEBOOK_APP its cancel text id is null too.
     */
    GPLUS_APP(
            "gplus_app",
            new PlateBindDelegate.GooglePlus(),
            new TupleNode(
                    null,
                    null,
                    new PlatePendingAction.GooglePlus(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    null,
                    null,
                    null,
                    null
            ),
            new PlateShownChecker.GoogleAccountChecker(),
            "gplus_app_prefs_key"
    ),
    /**
     * Same two-step shape as RATE_APP, but the agree child carries its own SharingDelegate, which
     * Default.getBindDelegate prefers over the type's SocialSharingDelegate after a 1 step.
     */
    INVITE_FB(
            "invite_fb",
            new PlateBindDelegate.SocialSharingDelegate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.FacebookShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_fb_mail,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.BuildChecker(),
            "invite_fb_prefs_key"
    ),
    /**
     * Differs from INVITE_FB in the agree child's share action and image and in the shown checker.
     */
    INVITE_ANDROID(
            "invite_android",
            new PlateBindDelegate.SocialSharingDelegate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.GoogleShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.InviteAndroidChecker(),
            "invite_android_prefs_key"
    ),
    /**
     * Like INVITE_ANDROID, but shares through IntentShareAction with its own OK text and checker.
     */
    SHARE_UNIFIED(
            "share_unified",
            new PlateBindDelegate.SocialSharingDelegate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.IntentShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.intent_share_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.ShareTargetChecker(),
            "share_unified_prefs_key"
    );

    /**
     * Lower-case id, upper-cased by toString for create's lookup and used as the counter id by
     * createCounter(Context, int, int).
     */
    @NonNull
    private final String mTypeId;
    @NonNull
    private final PlateBindDelegate mPlateBindDelegate;
    /**
     * Root of the answer tree; Strategy.Default reads it through getHead at the start of every
     * walk.
     */
    @NonNull
    private final TupleNode mHead;
    @NotNull
    private PlateShownChecker mShownChecker;
    /**
     * Shared by every ShowCounter and PlateState this type creates; the shown code assigns it only
     * in the constructor.
     */
    @NotNull
    private String mPrefKey;
    @NonNull
    private Strategy mStrategy;

    /**
     * Five-argument form used by every constant except CUSTOM; it supplies Strategy.Default.
     */
    PlateType(@NonNull String id, @NotNull PlateBindDelegate plateBindDelegate, @NonNull TupleNode head, @NotNull PlateShownChecker checker, @NotNull String prefKey) {
        this(id, plateBindDelegate, head, checker, prefKey, new Strategy.Default());
    }

    PlateType(@NonNull String id, @NotNull PlateBindDelegate plateBindDelegate, @NonNull TupleNode head, @NotNull PlateShownChecker checker, @NotNull String prefKey, @NonNull Strategy strategy) {
        mTypeId = id;
        mPlateBindDelegate = plateBindDelegate;
        mHead = head;
        mShownChecker = checker;
        mPrefKey = prefKey;
        mStrategy = strategy;
    }

    /**
     * Keys the counter by this type's own id.
     */
    private ShowCounter createCounter(Context context, int minCount, int maxCount) {
        return createCounter(context, mTypeId, minCount, maxCount);
    }

    /**
     * Builds an OrdinalShowCounter under this type's preference key with the given id and count
     * bounds.
     */
    private ShowCounter createCounter(Context context, String id, int minCount, int maxCount) {
        return new ShowCounter.OrdinalShowCounter(context, mPrefKey, id, minCount, maxCount);
    }

    /**
     * Pairs a counter keyed by the type id with this type's checker; Strategy.Default passes the
     * plate's counter as minCount and its show limit as maxCount.
     */
    public ShowLogicCalculator createCalculator(Context context, int minCount, int maxCount) {
        return new ShowLogicCalculator(createCounter(context, minCount, maxCount), mShownChecker);
    }

    /**
     * Returns a PlateState built on the same preference key the counters use.
     */
    public PlateState createCounterUpdater(Context context) {
        return new PlateState(context, mPrefKey);
    }

    /**
     * Same as the overload above, except the counter is keyed by the given id rather than the type
     * id.
     */
    public ShowLogicCalculator createCalculator(Context context, String id, int minCount, int maxCount) {
        return new ShowLogicCalculator(createCounter(context, id, minCount, maxCount), mShownChecker);
    }

    /**
     * Private, yet Strategy.Default can call it because it is nested in this enum.
     */
    @NotNull
    private TupleNode getHead() {
        return mHead;
    }

    @NotNull
    public String getPrefKey() {
        return mPrefKey;
    }

    @NonNull
    public Strategy getStrategy() {
        return mStrategy;
    }

    /**
     * Compares case-insensitively with toString, so "rate_app" and "RATE_APP" both give RATE_APP;
     * a null or unmatched id gives UNKNOWN, since equalsIgnoreCase returns false for null.
     */
    public static PlateType create(String typeId) {
        for (PlateType type : values()) {
            if (type.toString().equalsIgnoreCase(typeId)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Upper-cases the id with the default locale; create compares against this form.
     */
    @Override
    public String toString() {
        return mTypeId.toUpperCase();
    }

    /**
     * Type-level fallback that Strategy.Default returns when the current node has no delegate.
     */
    @NonNull
    private PlateBindDelegate getBindDelegate() {
        return mPlateBindDelegate;
    }

    /**
     * Immutable holder pairing a ShowCounter with a PlateShownChecker; it adds no logic, leaving
     * callers to consult both.
     */
    public static class ShowLogicCalculator {
        @NotNull
        private final ShowCounter mCounter;
        @NotNull
        private final PlateShownChecker mChecker;

        public ShowLogicCalculator(@NotNull ShowCounter mCounter, @NotNull PlateShownChecker mChecker) {
            this.mCounter = mCounter;
            this.mChecker = mChecker;
        }

        @NotNull
        public PlateShownChecker getChecker() {
            return mChecker;
        }

        @NotNull
        public ShowCounter getCounter() {
            return mCounter;
        }
    }

    /**
     * One step of a plate: image, message, OK and cancel texts, agree, disagree and close actions,
     * and optional agree/disagree children, forming a binary tree that Strategy.Default.getCurrent
     * walks. An optional node bind delegate overrides the type's delegate for this step only.
     */
    public static class TupleNode {
        /**
         * Node reached by a 1 step; null means a 1 step leaves the walk on this node.
         */
        private final TupleNode mAgree;
        /**
         * Node reached by a 0 step; null means a 0 step leaves the walk on this node.
         */
        private final TupleNode mDisagree;
        @NonNull
        private final PlatePendingAction mAgreeAction;
        @NonNull
        private final PlatePendingAction mDisagreeAction;
        @NonNull
        private final PlatePendingAction mCloseAction;
        /**
         * Resource ids are boxed so that null can stand for an absent resource, as FACEBOOK_APP
         * and GPLUS_APP pass.
         */
        @NonNull
        private final Integer mImgId;
        @NonNull
        private final Integer mTextMsgId;
        @NonNull
        private final Integer mBtnOkTextId;
        @NonNull
        private final Integer mBtnCancelTextId;
        /**
         * When non-null, Default.getBindDelegate returns it instead of the type's delegate.
         */
        @Nullable
        private final PlateBindDelegate mNodeBindDelegate;

        public TupleNode(@Nullable TupleNode mAgree,
                         @Nullable TupleNode mDisagree,
                         @NonNull PlatePendingAction mAgreeAction,
                         @NonNull PlatePendingAction mDisagreeAction,
                         @NonNull PlatePendingAction mCloseAction,
                         @DrawableRes @NotNull Integer mImgId,
                         @StringRes @NotNull Integer mTextMsgId,
                         @StringRes @NotNull Integer mBtnOkTextId,
                         @StringRes @NotNull Integer mBtnCancelTextId,
                         @Nullable PlateBindDelegate nodeBindDelegate) {
            this.mAgree = mAgree;
            this.mDisagree = mDisagree;
            this.mAgreeAction = mAgreeAction;
            this.mDisagreeAction = mDisagreeAction;
            this.mCloseAction = mCloseAction;
            this.mImgId = mImgId;
            this.mTextMsgId = mTextMsgId;
            this.mBtnOkTextId = mBtnOkTextId;
            this.mBtnCancelTextId = mBtnCancelTextId;
            this.mNodeBindDelegate = nodeBindDelegate;
        }

        /**
         * Sets the cancel text to R.string.cancel and the node delegate to null.
         */
        public TupleNode(@Nullable TupleNode mAgree,
                         @Nullable TupleNode mDisagree,
                         @NonNull PlatePendingAction mAgreeAction,
                         @NonNull PlatePendingAction mDisagreeAction,
                         @NonNull PlatePendingAction mCloseAction,
                         @DrawableRes Integer mImgId,
                         @StringRes Integer mTextMsgId,
                         @StringRes Integer mBtnOkTextId
        ) {
            this(mAgree, mDisagree, mAgreeAction, mDisagreeAction, mCloseAction, mImgId, mTextMsgId, mBtnOkTextId, R.string.cancel, null);
        }

        /**
         * Keeps the given cancel text and sets no node delegate.
         */
        public TupleNode(@Nullable TupleNode mAgree,
                         @Nullable TupleNode mDisagree,
                         @NonNull PlatePendingAction mAgreeAction,
                         @NonNull PlatePendingAction mDisagreeAction,
                         @NonNull PlatePendingAction mCloseAction,
                         @DrawableRes @NotNull Integer mImgId,
                         @StringRes @NotNull Integer mTextMsgId,
                         @StringRes @NotNull Integer mBtnOkTextId,
                         @StringRes @NotNull Integer mBtnCancelTextId) {
            this(mAgree, mDisagree, mAgreeAction, mDisagreeAction, mCloseAction, mImgId, mTextMsgId, mBtnOkTextId, mBtnCancelTextId, null);
        }

        /**
         * Right means agree and left means disagree: getRightChild and getAgree return the same
         * field, as do getLeftChild and getDisagree, and getRightAction and getAgreeAction.
         */
        public TupleNode getRightChild() {
            return mAgree;
        }

        public TupleNode getLeftChild() {
            return mDisagree;
        }

        @NonNull
        public PlatePendingAction getRightAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlatePendingAction getLeftAction() {
            return mDisagreeAction;
        }

        @NonNull
        public PlatePendingAction getCloseAction() {
            return mCloseAction;
        }

        public TupleNode getAgree() {
            return mAgree;
        }

        public TupleNode getDisagree() {
            return mDisagree;
        }

        @NonNull
        public PlatePendingAction getAgreeAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlatePendingAction getDisagreeAction() {
            return mDisagreeAction;
        }

        @NonNull
        public Integer getImgId() {
            return mImgId;
        }

        @NonNull
        public Integer getTextMsgId() {
            return mTextMsgId;
        }

        @NonNull
        public Integer getBtnOkTextId() {
            return mBtnOkTextId;
        }

        @NonNull
        public Integer getBtnCancelTextId() {
            return mBtnCancelTextId;
        }

        @Nullable
        public PlateBindDelegate getNodeBindDelegate() {
            return mNodeBindDelegate;
        }

        /**
         * Compares the children recursively and the four resource ids, but not the three actions
         * or the node delegate, so two nodes that differ only in actions are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TupleNode)) return false;

            TupleNode that = (TupleNode) o;

            if (mAgree != null ? !mAgree.equals(that.mAgree) : that.mAgree != null) {
                return false;
            }
            if (mDisagree != null ? !mDisagree.equals(that.mDisagree) : that.mDisagree != null) {
                return false;
            }
            if (mImgId != null ? !mImgId.equals(that.mImgId) : that.mImgId != null) {
                return false;
            }
            if (mTextMsgId != null ? !mTextMsgId.equals(that.mTextMsgId) : that.mTextMsgId != null) {
                return false;
            }
            if (mBtnOkTextId != null ? !mBtnOkTextId.equals(that.mBtnOkTextId) : that.mBtnOkTextId != null) {
                return false;
            }
            return mBtnCancelTextId != null ? mBtnCancelTextId.equals(that.mBtnCancelTextId) : that.mBtnCancelTextId == null;

        }

        /**
         * Hashes exactly the fields equals compares, keeping the two consistent; for a leaf both
         * children add 0, so the result is img*31^3 + text*31^2 + ok*31 + cancel, wrapping on int
         * overflow.
         */
        @Override
        public int hashCode() {
            int result = mAgree != null ? mAgree.hashCode() : 0;
            result = 31 * result + (mDisagree != null ? mDisagree.hashCode() : 0);
            result = 31 * result + (mImgId != null ? mImgId.hashCode() : 0);
            result = 31 * result + (mTextMsgId != null ? mTextMsgId.hashCode() : 0);
            result = 31 * result + (mBtnOkTextId != null ? mBtnOkTextId.hashCode() : 0);
            result = 31 * result + (mBtnCancelTextId != null ? mBtnCancelTextId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Reads a plate's state in three ways: its current node, the delegate that binds it, and the
     * calculator for its show counting; each implementation takes what it needs from the Plate
     * passed in.
     */
    public abstract static class Strategy {

        @NonNull
        public abstract TupleNode getCurrent(Plate plate);

        @NonNull
        public abstract PlateBindDelegate getBindDelegate(Plate plate);

        @NonNull
        public abstract ShowLogicCalculator getCalculator(@NotNull Context context, Plate plate);

        public static class Default extends Strategy {

            @NonNull
            @Override
            public TupleNode getCurrent(@NotNull Plate plate) {
                // Starts from the type's head on every call, so the result depends only on the
                // whole history.
                TupleNode node = plate.getType().getHead();
                // history steps: 1 follows the agree branch, 0 the disagree branch
                for (Integer step : plate.getHistory()) {
                    // A step with no child in that direction leaves the node where it is, and
                    // values other than 0 or 1 are skipped; RATE_APP with history [1, 0] ends on
                    // the agree child, since that child has no disagree child.
                    if (step == 0) {
                        if (node.getLeftChild() != null) {
                            node = node.getLeftChild();
                        }
                    } else if (step == 1) {
                        if (node.getRightChild() != null) {
                            node = node.getRightChild();
                        }
                    }
                }
                return node;
            }

            @NonNull
            @Override
            public PlateBindDelegate getBindDelegate(Plate plate) {
                // For INVITE_FB at the head this falls back to SocialSharingDelegate; after a 1
                // step the node's SharingDelegate is returned.
                final PlateBindDelegate delegate = plate.getCurrentNode().getNodeBindDelegate();
                return delegate != null ? delegate : plate.getType().getBindDelegate();
            }

            @NonNull
            @Override
            public ShowLogicCalculator getCalculator(@NotNull Context context, Plate plate) {
                // The (int) cast narrows the plate's counter, and the show limit becomes maxCount.
                return plate.getType().createCalculator(context, (int) plate.getCounter(), plate.getShowTimesLimit());
            }
        }

        public static class Custom extends Strategy {

            @NonNull
            @Override
            public TupleNode getCurrent(Plate plate) {
                // A single leaf whose agree and disagree actions are CustomPlateAction(1) and
                // CustomPlateAction(0), the same 1/0 convention as history steps; it has no
                // children, image, message or OK text, and gets R.string.cancel from the
                // 8-argument constructor.
                return new TupleNode(
                        null,
                        null,
                        new PlatePendingAction.CustomPlateAction(1),
                        new PlatePendingAction.CustomPlateAction(0),
                        new PlatePendingAction.DefaultClose(),
                        null,
                        null,
                        null
                );
            }

            @NonNull
            @Override
            public PlateBindDelegate getBindDelegate(Plate plate) {
                // Builds a new PlateBindDelegate.Custom each call; no node delegate is consulted.
                return new PlateBindDelegate.Custom();
            }

            @NonNull
            @Override
            public ShowLogicCalculator getCalculator(@NotNull Context context, Plate plate) {
                // The custom plate's type goes in the preference-key position and a fixed string
                // in the id position, so each custom type gets its own store while all share that
                // id.
                final String plateId = plate.getCustomPlateInfo().getType();
                final ShowCounter.OrdinalShowCounter counter = new ShowCounter.OrdinalShowCounter(context, plateId, "with_rules_counter_last_visible_plate_id", (int) plate.getCounter(), plate.getShowTimesLimit());
                return new ShowLogicCalculator(counter, new PlateShownChecker.DefaultChecker());
            }
        }
    }
}
