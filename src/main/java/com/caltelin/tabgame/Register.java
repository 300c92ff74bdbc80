/*
 * Registration screen. doRegister checks that the terms box is ticked, then asynchronously sends
 * the REGISTER use case with parameters from RegisterViewAdapter plus test-account flags. On
 * success the response goes to the view adapter and a confirmation alert is shown whose event
 * finishes the activity. On error the response also goes to the view adapter, and the button is
 * enabled again. The terms link opens either the PrivacyPolicy screen or the configured URL,
 * depending on a boolean resource, and an intent extra can hide the home button.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.RegisterViewAdapter;

public class Register extends DefaultBackgroundActivity implements View.OnClickListener {
    private final static String LOG_TAG = Register.class.getCanonicalName();

    /**
     * Boolean intent extra: false makes the header home button invisible; an absent extra or true
     * keeps it visible.
     */
    public static final String KEY_SHOW_HOMEBUTTON = "KEY_SHOW_HOMEBUTTON";


    private JsonClient<PersonResponse, PersonResponseFactory> client;
    private Button registerButton;
    private TextView agbLink;
    private RegisterViewAdapter viewAdapter;
    private boolean showHomeButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        // The client and the view adapter are created together, and only while the client is still
        // null.
        if (this.client == null) {
            this.client = new JsonClient<PersonResponse, PersonResponseFactory>(new PersonResponseFactory());
            this.viewAdapter = new RegisterViewAdapter(this);
        }

        this.registerButton = (Button) findViewById(R.id.register_register);
        this.agbLink = (TextView) findViewById(R.id.register_agb_text);

        // Shown as an HTML anchor to getAgbLink; taps are handled by onClick, since no link
        // movement method is set.
        agbLink.setText(Html.fromHtml(" <a href='" +
            getAgbLink() + "'>" + getString(R.string.register_agb_link_text) + "</a>"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset to true on every resume, then overridden by the intent extra if extras are
        // present.
        showHomeButton = true;
        validateHomeButton();

        registerButton.setOnClickListener(this);
        // Enabled again on every resume because doRegister disables it.
        registerButton.setEnabled(true);
            this.agbLink.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        registerButton.setOnClickListener(null);
        agbLink.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        Util.singleButtonVibration(view.getContext());
        if (view.getId() ==  R.id.register_register) {
            doRegister();

        } else if (view.getId() == R.id.register_agb_text) {
            // The use_privacy_policy resource chooses between the in-app PrivacyPolicy screen and
            // opening the terms URL with ACTION_VIEW.
            if(getResources().getBoolean(R.bool.use_privacy_policy)) {
                startActivity(new Intent(this, PrivacyPolicy.class));
            } else {
                startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(getAgbLink())));
            }
        }
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.INVISIBLE;
    }

    public String getAgbLink() {
        return getString(R.string.target_agb_link);
    }

    private void validateHomeButton() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d(LOG_TAG, "----showHomeButton: " + extras.getBoolean(
                KEY_SHOW_HOMEBUTTON, true));
            // Defaults to true when extras exist but this key is absent.
            showHomeButton = extras.getBoolean(KEY_SHOW_HOMEBUTTON, true);
        }

        if (showHomeButton) {
            findViewById(R.id.header_home).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the button but keeps its space in the header.
            findViewById(R.id.header_home).setVisibility(View.INVISIBLE);
        }
    }

    protected void doRegister() {
        // Disabled while a request is pending; the unticked-box path, onSuccess and onError each
        // enable it again.
        registerButton.setEnabled(false);

        CheckBox checkAgb = (CheckBox) findViewById(R.id.register_checkAGB);
        if (!checkAgb.isChecked()) {
            Util.showAlertOkay(this, getString(R.string.register_accept), "");
    		registerButton.setEnabled(true);
            return;
        }

        AbstractResponseHandler<PersonResponse> responseHandler = new AbstractResponseHandler<PersonResponse>(this) {

            @Override
            public void onSuccess(PersonResponse success) throws ResponseHandlerException {
                viewAdapter.pushSuccessResponse(success);
        		registerButton.setEnabled(true);
                // The alert's event finishes this activity after a successful registration.
                Util.showAlertOkayWithoutTitle(getActivity(), getActivity().getString(R.string.register_msg_ok), new MyEvent(){
                    @Override
                    public void call() {
                        Register.this.finish();
                    }
                });
            }

            @Override
            public void onError(ErrorResponse errorResponse) throws ResponseHandlerException {
                viewAdapter.processErrorResponse(errorResponse);
        		registerButton.setEnabled(true);
            }

        };

        // Parameters are filled from the view adapter first, then is_test_account is always added
        // as false.
        client.clearAndSetParameters(viewAdapter);
        client.setParameter("is_test_account", Boolean.FALSE.toString());

        String testToken = SettingsPreference.getTestToken();
        // Example: with a stored test token, takeovertestdata is true and testtoken is sent; with
        // an empty or null token, only takeovertestdata false is sent.
        if (!TextUtils.isEmpty(testToken)) {
            client.setParameter("takeovertestdata", Boolean.TRUE.toString());
            client.setParameter("testtoken", testToken);
        } else {
            client.setParameter("takeovertestdata", Boolean.FALSE.toString());
        }

        // The request is sent asynchronously; its result arrives in the handler above.
        client.sendAsync(ServerUrlMapper.UseCase.REGISTER, responseHandler);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_register);
    }
}
