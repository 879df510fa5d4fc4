/*
 * Registration screen that uses its own layout and, once the base class has set up the screen,
 * loads a background image into the view with the picture_background id, falling back to the main
 * background colour.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.widget.ImageView;

import ru.pelraro.registration.RegistrationActivity;

import tormail.mail.ru.R;

import unnamed.ImageBackgroundLoader;

public class MailRuRegistrationActivity extends RegistrationActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.registration_libverify;
    }
}
