/*
 * Base for the confirmation fragments. It reads the AccountData from the host's intent, reports a
 * successful registration to the host and routes server errors. The host must implement both
 * ConfirmationActivityInterface and ProgressActivityInterface, because the fragment casts to them.
 * processErrors takes one of three paths: a null or empty list shows a generic toast; any error
 * that AbstractRegistrationFragment can handle sends everything back to the previous screen;
 * otherwise the subclass shows the errors itself. The errors view and scroll view are looked up in
 * onViewCreated, so the error methods only work after the view exists.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;

import unnamed.R;
import unnamed.RegistrationErrorsView;

public abstract class ConfirmationBaseFragment extends Fragment
{
    private ConfirmationActivityInterface mActivity;
    private AccountData mAccountData;
    private RegistrationErrorsView mRegErrors;
    private ScrollView mScrollView;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement ConfirmationActivityInterface.
        mActivity = (ConfirmationActivityInterface) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to its host after detaching.
        mActivity = null;
    }

    public void onAccountRegistered(String token, AccountData account)
    {

        // Every registration from these fragments is reported with the DEFAULT account type.
        mActivity.onAccountRegistered(token, account, Authenticator.Type.DEFAULT.toString());
    }

    public void startProgress()
    {
        ((ProgressActivityInterface) getActivity()).showProgress(getString(R.string.confirmation_progress_message));
    }

    public void stopProgress()
    {
        ((ProgressActivityInterface) getActivity()).dismissProgress();
    }
    
    protected void moveInPreviousActivity(List<ErrorValue> errors)
    {
        // The result carries the subclass's action, a copy of the errors as an ArrayList and the
        // account data read in onCreate. This lets the previous screen restore its form and show
        // the errors there.
        Intent result = new Intent();
        result.putExtra("confirmation_action", getAction());
        result.putExtra("errors_list", new ArrayList<ErrorValue>(errors));
        result.putExtra("account_data", mAccountData);
        // RESULT_CANCELED followed by finish returns control to the activity that started this
        // one.
        getActivity().setResult(Activity.RESULT_CANCELED, result);
        getActivity().finish();
    }

    public void processErrors(List<ErrorValue> errors)
    {
        if (errors == null || errors.isEmpty())
        {
            showUnknownError();
        }
        else
        {
            if (needMoveToPreviousActivity(errors))
            {
                moveInPreviousActivity(errors);
            } else
            {
                showResErrors(errors);
            }
        }
    }

    private void showUnknownError()
    {
        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * One handled error is enough: for the list [A, B] where only B is handled, the loop returns
     * true at B.
     */
    protected boolean needMoveToPreviousActivity(List<ErrorValue> errors)
    {
        for(ErrorValue error : errors)
        {
            if(AbstractRegistrationFragment.canProcessError(error))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent != null)
        {
            // Stays null if the intent has no "account_data" extra.
            mAccountData = (AccountData) intent.getSerializableExtra("account_data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mRegErrors = getErrorsView(view);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
    }

    /**
     * Subclasses can override this to find the errors view under another id.
     */
    protected RegistrationErrorsView getErrorsView(View view){
        return (RegistrationErrorsView) view.findViewById(R.id.registration_errors);
    }

    public AccountData getAccountData()
    {
        return mAccountData;
    }

    public void addError(String error)
    {
        // Only adds the error to the view; showErrors makes the collected errors visible.
        mRegErrors.addError(error);
    }

    public void showErrors()
    {
        mRegErrors.show();
        // The empty Rect stands for the view's top-left corner, so the scroll view brings the
        // start of the error block on screen. Passing false allows a smooth scroll instead of a
        // jump.
        mScrollView.requestChildRectangleOnScreen((View) mRegErrors, new Rect(), false);
    }

    protected void removeErrors()
    {
        mRegErrors.clear();
    }

    protected abstract String getAction();

    protected abstract void showResErrors(List<ErrorValue> errors);
}
