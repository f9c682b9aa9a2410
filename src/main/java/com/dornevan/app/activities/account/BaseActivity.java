/*
 * Abstract base for the account-flow activities. onCreate sets the layout from getContentView and
 * builds a per-activity Dagger graph from the application's graph, ServicesModule and the
 * subclass's getModules. It then injects the six service fields into getActivity() and binds views
 * with ButterKnife. Subclasses supply the layout, the activity instance and the extra modules. The
 * class also provides an error-dialog helper and generateIntent, which picks the next account
 * screen from the type of the data it is given.
 */
package com.dornevan.app.activities.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dornevan.app.BryqApplication;
import com.dornevan.app.R;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.ServicesModule;
import com.dornevan.app.network.AccountService;
import com.dornevan.app.network.Data;
import com.dornevan.app.network.ThreadService;
import com.dornevan.app.user.UserService;
import com.dornevan.app.views.BryqHud;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import javax.inject.Inject;

public abstract class BaseActivity extends Activity {

    /**
     * This graph is held only between onCreate and onDestroy.
     */
    private ObjectGraph scoppedObjectGraph;

    public interface GoToNextStep {
        void goToNextStep(Object ... data);
    }

    @Inject
    protected AccountService accountService;

    @Inject
    protected UserService userService;

    @Inject
    protected ThreadService threadService;

    @Inject
    protected PhoneNumberUtil phoneNumberUtil;

    @Inject
    protected Bus bus;

    @Inject
    protected AnalyticsManager analyticsManager;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // setContentView must come first, because ButterKnife.inject below looks up the bound
        // views in this layout.
        setContentView(getContentView());

        // The subclass modules are added on top of ServicesModule, so they can depend on its
        // bindings.
        scoppedObjectGraph = getBaseObjectGraph().plus(new ServicesModule()).plus(getModules());

        scoppedObjectGraph.inject(getActivity());

        injectViews(getActivity());
	}

    private void injectViews(Activity activity) {
        ButterKnife.inject(activity);
    }

    protected abstract int getContentView();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the reference lets the scoped graph and the objects it created be collected
        // along with the activity.
        scoppedObjectGraph = null;
    }

    protected abstract Activity getActivity();

    protected abstract Object[] getModules();


	private ObjectGraph getBaseObjectGraph() {
        return ((BryqApplication)getApplication()).getObjectGraph();
	}


    protected void showError(String errorMessage) {
        // A subclass that calls showError must override delegateBryqHudToParentForDismisal to
        // return its HUD, which is hidden before the dialog appears.
        delegateBryqHudToParentForDismisal().setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(errorMessage)
                .setPositiveButton(getResources().getString(R.string.alert_button_ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The default returns null, so subclasses that use showError override it.
     */
    protected BryqHud delegateBryqHudToParentForDismisal()
    {
        return null;
    }

    protected Intent generateIntent(Activity baseActivity, Object data) {

        Intent intent = null;
        Class clazz = data.getClass();

        // Matching is on the runtime class: a Data instance leads to PhoneConfirmationActivity and
        // a User to NamePhotoActivity. A subclass of either fails isAssignableFrom in this
        // direction, and any other type returns a null intent.
        if(clazz.isAssignableFrom(Data.class)) {
            Data newData = (Data)data;
            intent = new Intent(baseActivity, PhoneConfirmationActivity.class);
            intent.putExtra("checkToken", newData.getCheckToken());
            // The phone number and country code are read from views of baseActivity, so this
            // branch needs a layout containing phoneInput and countryCodeTextView.
            intent.putExtra("phoneNumber", ((EditText)baseActivity.findViewById(R.id.phoneInput)).getText().toString());
            // substring(1) drops the first character of the label, so "+44" becomes "44". An empty
            // label throws StringIndexOutOfBoundsException.
            intent.putExtra("countryCode", ((TextView)baseActivity.findViewById(R.id.countryCodeTextView)).getText().toString().substring(1));
            intent.putExtra("newUser", newData.isNewUser());
            // FLAG_ACTIVITY_CLEAR_TOP: if PhoneConfirmationActivity is already in the task, the
            // activities above it are finished and it comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if(clazz.isAssignableFrom(User.class)) {
            User user = (User)data;
            intent = new Intent(baseActivity, NamePhotoActivity.class);
            intent.putExtra("userId", user.pubId);
            intent.putExtra("userPhone", user.phone);
            intent.putExtra("userToken", user.getAccessToken());
        }

        return intent;
    }

}
