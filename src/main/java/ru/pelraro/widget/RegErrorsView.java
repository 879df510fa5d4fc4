/*
 * Vertical panel that collects error messages and shows them as inflated rows. Callers add
 * messages with addError, then call showErrors to build one row per message in the inner container
 * and make it visible. clearErrors empties both the list and the container and hides it. Both
 * constructors run init first, which creates the list and finds the container.
 */
package ru.pelraro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.R;
import unnamed.ErrorsDisplay;

public class RegErrorsView extends LinearLayout implements ErrorsDisplay
{
    private ArrayList<String> errors;
    private LinearLayout errorContainer;

    public RegErrorsView(Context context)
    {
        this(context, null);
    }

    public RegErrorsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RegErrorsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Добавить ошибку в список
     * @param msg сообщение об ошибке
     */
    @Override
    public void addError(String msg)
    {
        errors.add(msg);
    }

    /**
     * Сбросить список ошибок.
     * После вызова этой функции {@link #showErrors()} будет отображать пустой список.
     */
    @Override
    public void clearErrors() {
        // An empty list skips the whole reset, hiding the container included.
        if(!errors.isEmpty()) {
            errors.clear();
            errorContainer.removeAllViews();
            errorContainer.setVisibility(GONE);
        }
    }

    /**
     * Показывает накопленные ошибки: для каждой добавляется строка с текстом ошибки.
     */
    @Override
    public void showErrors()
    {
        // Rows already in the container are kept, so calling showErrors twice without clearErrors
        // between shows each message twice.
        View divider = null;
        for(int i = 0; i < errors.size(); i++){
            final RelativeLayout layout = (RelativeLayout)LayoutInflater
                    .from(getContext()).inflate(R.layout.reg_error_item, null);
            // Inflated without a parent, the row loses its root layout parameters, so width and
            // height are set here.
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            final TextView error = (TextView)layout.findViewById(R.id.error_text);
            divider = layout.findViewById(R.id.error_divider);
            error.setText(errors.get(i));
            errorContainer.addView(layout);
        }
        // делитель под последней строкой - лишний
        if(divider != null) {
            divider.setVisibility(View.GONE);
        }
        // The container is made visible even when there were no messages.
        errorContainer.setVisibility(View.VISIBLE);
    }


    public void init()
    {
        setOrientation(VERTICAL);
        // Хранилище ошибок
        errors = new ArrayList<>();
        // Корневой layout для ошибок
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the layout and returns this view. The local
        // named errors, which shadows the field, is therefore the panel itself, and the container
        // is searched within it.
        final LinearLayout errors = (LinearLayout)inflater.inflate(R.layout.reg_errors, this);
        errorContainer = (LinearLayout)errors.findViewById(R.id.errors_container);
    }

}
