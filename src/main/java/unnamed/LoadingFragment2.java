/*
 * Placeholder gallery page that shows only a centred progress spinner on black. It reports itself
 * as unavailable, ignores action listeners, and supplies an always-shown immerse effect.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.pelraro.util.immerse.ImmerseEffect;

public class LoadingFragment2 extends PermissionAwareFragment implements BoolProvider, ActionListenerHolder, ImmerseEffectProvider {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorDrawable backgroundColor = new ColorDrawable(Color.BLACK);
        // Paints the whole activity window black, not just this fragment's view.
        getActivity().getWindow().getDecorView().setBackgroundDrawable(backgroundColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the view in code instead of inflating a layout: a full-size RelativeLayout with
        // one ProgressBar centred in it.
        RelativeLayout layout = new RelativeLayout(getActivity(), null, 0);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(new ProgressBar(getActivity()), progressBarParams);
        return layout;
    }

    @Override
    public void setListener(ActionListener listener) {
        // Noop
    }

    @Override
    public boolean isAvailable() {
        // Always false, so callers treat this page as not ready to show content.
        return false;
    }

    @Override
    public ImmerseEffect getImmerseEffect() {
        return ImmerseEffect.createAlwaysShownEffect();
    }
}
