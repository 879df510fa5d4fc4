package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.FrameLayout;

import ru.pelraro.fragments.mailbox.NewFilterFragment;

import tormail.mail.ru.R;

import unnamed.EditFilterFragment;
import unnamed.FilterEditFragment;

/**
 * Hosts a filter of an account: a new one (@string/action_add_filter), one being edited
 * (@string/action_edit_filter) or, opened directly, the view of one filter.
 */
public class FilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, createFragment(getIntent()));
        }
    }

    private Fragment createFragment(Intent intent) {
        String accountName = intent.getStringExtra("account_name");
        if (TextUtils.equals(intent.getAction(), getString(R.string.action_add_filter))) {
            return NewFilterFragment.newInstance(accountName, intent.getStringArrayExtra("from_emails"));
        } else if (TextUtils.equals(intent.getAction(), getString(R.string.action_edit_filter))) {
            return EditFilterFragment.newInstance(intent.getStringExtra("filter_id"), accountName);
        }
        return FilterEditFragment.fromIntent(intent);
    }
}
