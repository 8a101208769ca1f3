/*
 * Edits the custom server addresses kept in default SharedPreferences under offlinemodepref,
 * baseurlpref and imagebaseurlpref. The screen loads the saved values, and the switch decides
 * whether the two fields can be edited. Each switch change or keystroke calls updateEffective,
 * which previews the API and image addresses that would result. Save validates only when the
 * switch is on, then stores the normalized values; Reset turns the switch off, clears both fields
 * and stores that at once.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.url;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.common.DsUi;

public class UrlSettingActivity extends PocketClinicalBaseActivity {

    private Context con;

    private Switch switchCustom;
    private EditText editBaseUrl, editImageBaseUrl;
    private TextView txtEffective;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.con = this;

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = DsUi.screen(this, dataContainer, R.drawable.ic_ds_link,
                "URL setting", "Server address for login and online setting");

        View screen = layoutInflater.inflate(R.layout.card_url, container, false);
        container.addView(screen);

        switchCustom = (Switch) screen.findViewById(R.id.switchOffline);
        editBaseUrl = (EditText) screen.findViewById(R.id.editBaseUrl);
        editImageBaseUrl = (EditText) screen.findViewById(R.id.editImageBaseUrl);
        txtEffective = (TextView) screen.findViewById(R.id.txtEffective);

        // Load the saved values
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        boolean custom = sp.getBoolean("offlinemodepref", false);
        switchCustom.setChecked(custom);
        editBaseUrl.setText(sp.getString("baseurlpref", ""));
        editImageBaseUrl.setText(sp.getString("imagebaseurlpref", ""));
        // The switch listener is attached only later, so loading the saved state does not run it,
        // and the fields and preview are set by hand here.
        setFieldsEnabled(custom);
        updateEffective();

        // Tapping the row toggles the switch
        screen.findViewById(R.id.rowUrlCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the switch runs its listener below, which updates the fields and the
                // preview.
                switchCustom.setChecked(!switchCustom.isChecked());
            }
        });

        switchCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFieldsEnabled(isChecked);
                updateEffective();
            }
        });

        // One watcher serves both fields, since every edit just recomputes the preview.
        TextWatcher typed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateEffective();
            }
        };
        editBaseUrl.addTextChangedListener(typed);
        editImageBaseUrl.addTextChangedListener(typed);

        screen.findViewById(R.id.btnSaveUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        screen.findViewById(R.id.btnResetUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the default server
                switchCustom.setChecked(false);
                editBaseUrl.setText("");
                editImageBaseUrl.setText("");
                setFieldsEnabled(false);
                // Unlike Save, Reset stores at once, with empty strings for both addresses and no
                // validation.
                persist(false, "", "");
                updateEffective();
                Toast.makeText(con, "Reset to the default server.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setFieldsEnabled(boolean enabled) {
        editBaseUrl.setEnabled(enabled);
        editImageBaseUrl.setEnabled(enabled);
        editBaseUrl.setAlpha(enabled ? 1.0f : 0.5f);
        editImageBaseUrl.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private String normalized(EditText edit) {
        // Trims whitespace, then strips every trailing slash: a value ending in "api//" ends in
        // "api", and an entry of only slashes becomes empty.
        String value = edit.getText().toString().trim();
        // Drop trailing slashes
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /* Shows which addresses the app will use. */
    private void updateEffective() {
        boolean custom = switchCustom.isChecked();
        String base = normalized(editBaseUrl);
        String images = normalized(editImageBaseUrl);

        // The API line uses the typed base only when the switch is on and the field is not empty;
        // otherwise it shows the built-in default.
        String server = custom && base.length() > 0 ? base : "https://api.pos-server.example";
        String picture;
        if (custom) {
            // Images fall back to the base, then to the default: with the switch on, an empty
            // image field and a base set, both lines show the base.
            picture = images.length() > 0 ? images : (base.length() > 0 ? base : "https://api.pos-server.example");
        } else {
            picture = "https://api.pos-server.example";
        }
        txtEffective.setText("API     " + server + "\nImages  " + picture);
    }

    private boolean validHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private void saveSettings() {
        boolean custom = switchCustom.isChecked();
        String base = normalized(editBaseUrl);
        String images = normalized(editImageBaseUrl);

        // With the switch off nothing is checked and the normalized text is stored as it stands.
        if (custom) {
            if (base.length() == 0) {
                // setError marks the field and the return stops before anything is stored.
                editBaseUrl.setError("Enter the base URL");
                return;
            }
            if (!validHttp(base)) {
                editBaseUrl.setError("Start with http:// or https://");
                return;
            }
            // The image field is optional; when it is filled it has to be a URL too
            if (images.length() > 0 && !validHttp(images)) {
                editImageBaseUrl.setError("Start with http:// or https://");
                return;
            }
        }

        persist(custom, base, images);
        // Fields are rewritten with the normalized text so the screen matches what was stored.
        editBaseUrl.setText(base);
        editImageBaseUrl.setText(images);
        updateEffective();
        Toast.makeText(con, "URL setting saved.", Toast.LENGTH_SHORT).show();
    }

    private void persist(boolean custom, String base, String images) {
        // commit writes synchronously, before the toast appears; its result is not checked.
        PreferenceManager.getDefaultSharedPreferences(con)
                .edit()
                .putBoolean("offlinemodepref", custom)
                .putString("baseurlpref", base)
                .putString("imagebaseurlpref", images)
                .commit();
    }
}
