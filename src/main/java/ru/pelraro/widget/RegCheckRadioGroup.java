/*
 * Radio group whose selection can be validated: checkValue passes the checked button id to the
 * ValueChecker and returns false when no checker is set.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import ru.pelraro.registration.ui.Checkable;
import ru.pelraro.registration.ui.ValueChecker;

public class RegCheckRadioGroup extends RadioGroup implements Checkable<Integer> {

    private ValueChecker<Integer> valueChecker;

    public RegCheckRadioGroup(Context context) {
        super(context);
    }

    public RegCheckRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean checkValue() {
        // RadioGroup reports -1 as the id when no button is checked, so the checker sees that
        // value for an empty choice.
        return valueChecker != null && valueChecker.isValid(getContext(), getCheckedRadioButtonId());
    }

    @Override
    public void setValueChecker(ValueChecker<Integer> checker) {
        this.valueChecker = checker;
    }

}
