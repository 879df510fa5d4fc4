/*
 * Tutorial page that shows a text and an image whose resource ids come from the "param_string" and
 * "param_drawable" int arguments; the arguments must be set before the view is created.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tormail.mail.ru.R;

public class TutorialPageFragment extends PermissionAwareFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_page, null);
        ((TextView) view.findViewById(R.id.text)).setText(getArguments().getInt("param_string"));
        ((ImageView) view.findViewById(R.id.image)).setImageResource(getArguments().getInt("param_drawable"));
        return view;
    }
}
