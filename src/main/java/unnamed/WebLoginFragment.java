/*
 * Builds its layout in code and creates no web view: a centred vertical LinearLayout holds the
 * network error text and an OK button.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sign-in through a provider's web page. The providers' sign-in pages are outside services this
 * build cannot reach: the screen tells the user that sign-in is not available here and goes back
 * to the list of services.
 */
public class WebLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(inflater.getContext());
        // The id lets other code find the text view in this layout through R.id.error_text.
        text.setId(R.id.error_text);
        text.setText(R.string.network_error);
        root.addView(text);
        Button back = new Button(inflater.getContext());
        // android.R.string.ok is the platform's own string, so the button needs no app resource.
        back.setText(android.R.string.ok);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getFragmentManager is null once the fragment is detached. With an empty back
                // stack the button does nothing, so the screen closes only when it was added to
                // the back stack.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        root.addView(back);
        return root;
    }
}
