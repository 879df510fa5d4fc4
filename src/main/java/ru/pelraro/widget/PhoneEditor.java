/*
 * Phone number input that filters typed characters, offers the default region's calling code on
 * focus, and receives text changes from a PhoneTextWatcher. onPhoneTextChanged parses the text
 * with libphonenumber for the device's default country. It reports changes of validity to the
 * length listener and rewrites a valid number in international format. The static helpers build a
 * sample hint and mask the tail digits of a number.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import ru.pelraro.registration.ui.Checkable;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.ui.ValueChecker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.PhoneTextWatcher;

/**
 * Захардкоженный EditText с заданным форматом телефона.
 */
@LogConfig(logTag = "PhoneEditor", logLevel = Level.V)
public class PhoneEditor extends EditText implements PhoneTextWatcher.Listener, Checkable<String>
{
	private static final Log log = Log.getLog(PhoneEditor.class);
    private ValueChecker<String> valueChecker;

    /**
     * Валиден ли номер или нет
     */
    private boolean phoneValid;

    /**
     * Слушатель изменения статуса (валиден/невалиден) номера телефона
     */
    private PhoneTextLengthChanged lengthListener;

	public PhoneEditor(Context context) {
		this(context, null);
	}

	public PhoneEditor(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public PhoneEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

    public void setLengthListener(PhoneTextLengthChanged lengthListener) {
        this.lengthListener = lengthListener;
    }

	/**
	 * setFilters replaces the filter array with the single phone filter; the hint is a sample
	 * mobile number for the default locale.
	 */
	public void init()
	{
		setInputType(InputType.TYPE_CLASS_PHONE);
		super.setFilters(new InputFilter[]{new PhoneInputFilter()});
        addTextChangedListener(new PhoneTextWatcher(this));
        setOnFocusChangeListener(focusListener);
        setHint(getExampleNumber(getContext()));
	}

    /**
     * Слушатель фокуса.
     * Если фокус получен и поле пустое, то устанавливается текст
     * "+код_страны". Для Росии: "+7".
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // For a locale country such as RU the library gives 7, so the field becomes "+7" with
            // the cursor after it. A result of 0 means the library knows no code for the region,
            // and the field stays empty.
            if (hasFocus) {
                if (PhoneEditor.this.getText().toString().equals("")) {
                    final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                    String countryCode = Locale.getDefault().getCountry();
                    int code = util.getCountryCodeForRegion(countryCode);
                    if (code != 0) {
                        PhoneEditor.this.setText("+" + code);
                        PhoneEditor.this.setSelection(("+" + code).length());
                    }
                }

            }
        }
    };

    /**
     * Returns the library's example mobile number for the default locale's country in
     * international format, or an empty string when it has none for that region.
     */
    public static String getExampleNumber(Context context)
    {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String countryCode = Locale.getDefault().getCountry();
        Phonenumber.PhoneNumber example =  util.getExampleNumberForType(countryCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        if (example == null) {
            return "";
        }
        return util.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

	public String getDigits()
	{
        // Drops every non-digit, plus sign included: "+7 912-345" gives "7912345".
        final String REGEX_NOTDIGITS = "[^0-9]"; // Все символы, которые не цифры
        return getText().toString().replaceAll(REGEX_NOTDIGITS, "");
	}

    /** Входная строка номера телефона. Может быть как с форматированием,
     * так и без
     * @param number номер телефона как input.
     * @param keepDigits кол-во последних цифр, которые заменяются на maskChar
     * @param maskChar символ, на который заменяются keepDigits последних цифр
     */
    public static String maskNumber(String number, int keepDigits, char maskChar)
    {
        // Parsing with the default country first normalises the number to international format; if
        // parsing fails, the text is masked as given.
        try {
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String countryCode = Locale.getDefault().getCountry();
            Phonenumber.PhoneNumber num = util.parse(number, countryCode);
            number = util.format(num, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            log.w("Unable to parse phone masked phone number");
        }

        // Walking from the end, each digit is replaced by maskChar and counted; once keepDigits
        // digits are masked, the untouched prefix is put back in front. With keepDigits 4 and text
        // "+7 912 345-67-89", maskChar '*' gives "+7 912 345-**-**". With fewer digits than
        // keepDigits, every digit is masked.
        if(keepDigits != 0) {
            StringBuilder result = new StringBuilder();
            int includedDigits = 0;
            for (int i = number.length() - 1; i >= 0; i--) {
                char c = number.charAt(i);
                if(Character.isDigit(c))
                {
                    c = maskChar;
                    includedDigits += 1;
                }
                result.insert(0, c);
                if(includedDigits >= keepDigits)
                {
                    result.insert(0, number.substring(0, i));
                    break;
                }
            }

            return result.toString();
        }

        return number;
    }

    @Override
    public void onPhoneTextChanged(String s) {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber num = null;
        try {
            String countryCode = Locale.getDefault().getCountry();
            // Text that cannot be parsed leaves num null, which counts as invalid.
            num = util.parse(s, countryCode);
        } catch (NumberParseException ignored) {
        }
        final boolean masptr = num != null && util.isValidNumber(num);

        // The listener hears only about transitions between valid and invalid, not about every
        // keystroke.
        if(phoneValid != masptr)
        {
            phoneValid = masptr;
            lengthListener.onPhoneValidationChanged(masptr);
        }

        // Если номер полностью введен, то форматируем его
        if(phoneValid) {
            String res = util.format(num, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // setText notifies the text watchers again; comparing first means the second pass
            // finds the text already formatted and stops there.
            if(!TextUtils.equals(res, s)) {
                setText(res);
                setSelection(res.length());
            }
        }
    }

	/**
	 * Cleans each inserted chunk. The regex drops a leading character other than a digit or plus,
	 * and any later character other than a digit, hyphen or space. It collapses a run of hyphens
	 * and spaces to its first character, so "+7--12a" becomes "+7-12". Only the inserted text is
	 * examined, so "leading" means the start of the chunk.
	 */
	private static class PhoneInputFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			final String input = source.toString();
			final String REGEX_INVALID = "^[^0-9+]|(?!^)[^0-9\\- ]|([- ])[- ]+"; // Все символы кроме цифр, +-. Все кроме "+" и " - " вначале строки
			final String result = input.replaceAll(REGEX_INVALID, "$1");
			// Номер содержит максимум 15 цифр

			// result содержит все допустимые символы, осталось отбросить лишние цифры
            if(result.length() <= 15)
			{
				return result;
			}

            // Cuts the chunk just before its 16th digit; a chunk longer than 15 characters but
            // with at most 15 digits is returned whole.
            int count = 0;
            for (int i = 0; i < result.length(); i++) {
                if (Character.isDigit(result.charAt(i)))
                {
                    if(++count > 15) {
                        return result.substring(0, i);
                    }
                }
                }


			return result;
		}
	}

    /**
     * The number typed, without its formatting.
     */
    @Override
    public String getPhoneNumber() {
        // Keeps digits and plus signs: "+7 912-345" gives "+7912345".
        return getText().toString().replaceAll("[^+0-9]", "");
    }

    @Override
    public boolean checkValue() {
        // False while no checker has been set; otherwise the checker judges the raw text,
        // formatting included.
        return valueChecker != null && valueChecker.isValid(getContext(), getText().toString());
    }

    @Override
    public void setValueChecker(ValueChecker<String> checker) {
        this.valueChecker = checker;
    }

}
