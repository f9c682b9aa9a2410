/*
 * Lets the signed-in user change their display name. onCreate fills the input with the name held
 * by AccountManager, and the text watcher shows the submit button only while the text differs from
 * that name. Tapping submit sends the field's text through the injected UserService. On success
 * the new name goes to the in-memory current user, the matching local data-source row, the
 * analytics profile and saved account state, and the button is then hidden. On failure the base
 * callback runs first and an error message follows.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dornevan.app.R;
import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.UpdateNameActivityModule;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.user.UserService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.BryqHud;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class UpdateNameActivity extends BaseActivity {
    /**
     * Set by dependency injection, not by this class; getModules supplies the module list this
     * activity offers.
     */
    @Inject UserService userService;
    private EditText nameInput;
    private BryqHud loadingHud;
    private Button submitLink;
    private MyTextWatcher textWatcher = new MyTextWatcher();
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);
        UI.configureActionBar(getActionBar(), getLayoutInflater(), this, getString(R.string.title_activity_update_name));

        nameInput = (EditText) findViewById(R.id.nameInput);
        submitLink = (Button) findViewById(R.id.submitLink);
        loadingHud = (BryqHud) findViewById(R.id.loadingHud);

        // A null stored name leaves the field empty, and the watcher keeps the submit button
        // hidden for empty text.
        if (AccountManager.getInstance().getCurrentUser().name == null) {
            Timber.d("the current users name is null for some reason");
            nameInput.setText("");
        } else{
            Timber.d(AccountManager.getInstance().getCurrentUser().name);
            nameInput.setText(AccountManager.getInstance().getCurrentUser().name);
        }

        // The listener is attached after the initial setText, so filling the field does not run
        // afterTextChanged; the button's first state comes from the layout.
        nameInput.addTextChangedListener(textWatcher);

        inflater = getLayoutInflater();

        submitLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,Object> userData = new HashMap<>();
                userData.put("user[bryq_username]", nameInput.getText().toString());

                // The callbacks read nameInput again instead of a captured value, so what gets
                // stored is whatever the field holds when the response arrives.
                userService.performUserUpdateWithData(nameInput.getText().toString(), new UserCallback(UpdateNameActivity.this) {
                    @Override
                    public void success(UserResponse userResponse, Response response) {
                        // Updating the in-memory name first means the watcher now treats the
                        // current text as unchanged.
                        AccountManager.getInstance().getCurrentUser().name = nameInput.getText().toString();
                        BryqDataSource dataSource = BryqDataSource.getInstance(context);
                        // The local row is found by the current user's normalized phone; the next
                        // line needs such a row to exist.
                        User u = dataSource.findUserByPhone(AccountManager.getInstance().getCurrentUser().normalizedPhone());
                        u.name = nameInput.getText().toString();
                        dataSource.updateUser(u);

                        //update profile
                        AnalyticsManager.getInstance(context).updateProfile(u);
                        // Persists the in-memory current user after its name was changed above.
                        AccountManager.getInstance().saveCurrentUser();

                        ToastUtil tu = new ToastUtil(UpdateNameActivity.this, inflater);
                        tu.showToast(getString(R.string.name_changed_success_toast));
                        // Hidden because the text now equals the stored name, matching what the
                        // watcher would decide.
                        submitLink.setEnabled(false);
                        UI.gone(submitLink);
                        loadingHud.setVisibility(View.GONE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The base UserCallback handling runs before the activity-specific message
                        // is shown.
                        super.failure(error);
                        showError("An error occurred saving your information. Please check your connection and try again.");
                    }
                });

            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_name, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_update_name;
    }

    @Override
    protected BryqHud delegateBryqHudToParentForDismisal() {
        return this.loadingHud;
    }

    @Override
    protected Object[] getModules() {
        return new Object[] {new UpdateNameActivityModule()};
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    public class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The trimmed length only rejects blank input; the comparison with the stored name is
            // untrimmed and case-sensitive. With the stored name "Ana", typing "Ana " enables the
            // button, "Ana" hides it, and "   " hides it.
            if (nameInput.getText().toString().trim().length() > 0 && !nameInput.getText().toString().equals(AccountManager.getInstance().getCurrentUser().name)) {
                submitLink.setEnabled(true);
                UI.visible(submitLink);
            } else {
                submitLink.setEnabled(false);
                UI.gone(submitLink);
            }
        }

    }

}
