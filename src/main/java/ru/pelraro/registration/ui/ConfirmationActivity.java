/*
 * Hosts one of two confirmation fragments, a code screen or a question screen, in a single
 * container. It picks the first one from the "confirmation_action" intent extra. Each fragment is
 * created on first use and cached, so switching back shows the same instance. The soft keyboard is
 * hidden before every swap. Subclasses can supply their own code fragment by overriding
 * createConfirmationCodeFragment.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import unnamed.R;

public abstract class ConfirmationActivity extends BaseRegistrationConfirmActivity
        implements ConfirmSwitcherInterface
{
    /**
     * Cached code-confirmation fragment, created on the first switch to it.
     */
    private Fragment mPhone;
    private Fragment mQuestion;

    public void onCreate(Bundle inst)
    {
        super.onCreate(inst);
        setContentView(R.layout.confirmation_activity);
        initActionBar();
        initFragments();
    }

    private void initFragments()
    {
        if (getIntent() != null)
        {
            // Only the value "confirmation_code_action" selects the code screen. Any other value
            // selects the question screen, and a missing intent falls back to the code screen.
            if (getIntent().getStringExtra("confirmation_action").equals("confirmation_code_action"))
            {
                switchToCodeFragment();
            } else
            {
                switchToQuestionFragment();
            }
        } else
        {
            switchToCodeFragment();
        }
    }

    @Override
    public void switchToCodeFragment()
    {
        if (mPhone == null)
        {
            mPhone = createConfirmationCodeFragment();
        }
        hideKeyboard();

        FragmentManager oFragmentManager = getSupportFragmentManager();
        FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
        // replace removes whatever fragment the container holds, so one screen is shown at a time.
        // commit applies the change asynchronously.
        oTransaction.replace(R.id.fragment_container, mPhone);
        oTransaction.commit();
    }

    /**
     * Factory hook, called at most once per activity instance because the result is cached in
     * mPhone.
     */
    public ConfirmationCodeFragment createConfirmationCodeFragment()
    {
    	return new ConfirmationCodeFragment();
    }

    @Override
    public void switchToQuestionFragment()
    {
        if (mQuestion == null)
        {
            mQuestion = new ConfirmationQuestionFragment();
        }
        hideKeyboard();

        FragmentManager oFragmentManager = getSupportFragmentManager();
        FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
        oTransaction.replace(R.id.fragment_container, mQuestion);
        oTransaction.commit();
    }

    private void hideKeyboard()
    {
        InputMethodManager iManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null)
        {
            iManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
